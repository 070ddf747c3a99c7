package edu.melvatix.cs.aqualab.cattle.example;

import edu.melvatix.cs.aqualab.cattle.Report;
import edu.melvatix.cs.aqualab.cattle.ReportManager;
import edu.melvatix.cs.aqualab.cattle.ReportResult;
import org.json.simple.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public class ContrivedExampleProgram {
	
	private static final String HOST = "collector.example";
	private static final int PORT = 443;
	private static final String PROJECT = "dummy";
	private static final String DATASET = "dummy";
	/**
	 * Queued reports are kept under the JVM's temporary directory.
	 */
	private static final String WORKING_DIR = System.getProperty("java.io.tmpdir");

	private static ReportManager sReportManager;

	public static void main(String[] args) {
		// This is some pretty contrived example. It just shows how the library
		// is used and how some features work.
		
		System.out.println("Setting up...");
		setUp();

		/*
		 * Retrieve a reference to the manager.
		 */
		sReportManager = ReportManager.getInstance();

		/*
		 * This is how data is sent. First, we create a report and populate it
		 * the JSON object.
		 */
		Report pingReport = new Report(DATASET);
		JSONObject reportData = pingReport.getJSONObject();
		reportData.put("foo", "Contrived examples are the best!");

		/*
		 * Send a report synchronously and stop if it fails.
		 */
		ReportResult result = sReportManager.sendSync(pingReport);
		// Shut down before returning, so the manager is stopped on the failure path too.
		if (!result.success) {
			System.out.println("sendSync failed: " + result.toString());
			shutdown();
			return;
		}

		/*
		 * Send a few reports asynchronously; they are delivered in the
		 * background.
		 */
		for (int i = 0; i < 5; i++) {
			System.out.println("Sending report " + String.valueOf(i));

			Report ithReport = new Report(DATASET);
			ithReport.getJSONObject().put("foo", "bar");

			sReportManager.send(ithReport);

			// Pauses are 0, 500, 1000, 1500 and 499 ms, since 2000 % 1501 = 499.
			long sleepFor = i * 500 % 1501;
			try {
				Thread.sleep(sleepFor);
			} catch (InterruptedException e) {
				// pass
			}
		}

		/*
		 * Give the background delivery some time, then stop the manager
		 * explicitly with ReportManager.shutdown().
		 */
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			// pass
		}

		shutdown();
	}

	private static void setUp() {
		/*
		 * Register an autokey whose value is computed by a callable.
		 */
		Map<String, Callable<Object>> autokeys = ReportManager.getAutokeys();
		// The counter is shared across calls, so the first call returns "three is now 3", the next
		// "three is now 4", and so on.
		final AtomicInteger largeValueOfThree = new AtomicInteger(3);
		autokeys.put("largeValueOfThree", new Callable<Object>() {
			public Object call() throws Exception {
				int three = largeValueOfThree.getAndIncrement();
				return "three is now " + String.valueOf(three);
			}
		});

		// Autokeys are registered above, before init is called.
		ReportManager.init(HOST, PORT, true, PROJECT, WORKING_DIR, true);

		/*
		 * Use the all-zero client UUID.
		 */
		UUID nullUUID = new UUID(0, 0);
		ReportManager.setClientUUID(nullUUID);

		/*
		 * Limit disk usage to 1 MiB.
		 */
		ReportManager.setDiskUsageLimit((long) Math.pow(2, 20));

		/*
		 * Prefix for the names of the library's background threads.
		 */
		ReportManager.setThreadNamePrefix("ContrivedExample-");

		/*
		 * Reduced to 1s for testing purposes. How often the reporting thread
		 * tries to deliver reports.
		 */
		ReportManager.setThreadLoopDelay(1000);
	}

	private static void shutdown() {
		System.out.println("Shutting down...");

		ReportManager.shutdown();

		System.out.print("Exiting!");
	}

}
