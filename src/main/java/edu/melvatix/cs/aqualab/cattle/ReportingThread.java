/*
 * Runs a background loop that delivers stored reports. Each pass lists the queued report names,
 * reads each report and sends it through the report manager once its backoff delay has passed,
 * then deletes or rewrites it depending on the result. A pass ends early once its sent bytes
 * exceed a static limit, and is followed by cleanup and a full sleep. shutdown() clears the shared
 * volatile flag, and the loop closes the filesystem after it exits.
 */
package edu.melvatix.cs.aqualab.cattle;

import edu.melvatix.cs.aqualab.cattle.filesystem.Filesystem;
import org.json.simple.JSONObject;
import edu.melvatix.cs.aqualab.cattle.logging.Format;
import edu.melvatix.cs.aqualab.cattle.logging.Logging;

import java.util.Random;
import java.util.Set;

public class ReportingThread extends Thread {

	private static final double BACKOFF_RADIX;
	static {
		Random rnd = new Random();
		// nextFloat() is in [0, 1), so the radix lies in [2, 2.015) and is fixed for the whole
		// JVM.
		BACKOFF_RADIX = 2 + 0.015 * rnd.nextFloat();
	}

	// Try to send data every n milliseconds
	protected static Long sLoopDelay = Const.DEFAULT_LOOP_DELAY;

	/**
	 * Defaults to 256 KiB per pass. It is static, so setReportableBytesLimit changes it for every
	 * thread.
	 */
	private static long sAllowableReportBytes = 256 * 1024;

	Filesystem filesystem;

	private ReportManager mReportManager;

	/**
	 * Volatile so that a shutdown() call on another thread is seen by the loop.
	 */
	private volatile boolean mShouldRun = true;

	protected ReportingThread(ReportManager reportManager) {
		setName(Const.REPORTING_THREAD_NAME);

		mReportManager = reportManager;
		filesystem = ReportManager.filesystem;
	}

	/**
	 * Gives last_attempt plus radix^attempts seconds. With a radix near 2, attempts 0 waits about
	 * 1 s and attempts 4 waits about 16 s. The double is truncated to long by the compound
	 * assignment.
	 */
	private long nextAttempt(Report report) {
		// exponential backoff from the last attempt
		long next_attempt = report.last_attempt;
		next_attempt += Math.pow(BACKOFF_RADIX, report.attempts) * 1000;
		return next_attempt;
	}

	@Override
	public void run() {
		Logging.debug("Started.");

		while (mShouldRun) {
			Set<String> queued = filesystem.readReportsNames();
			if (queued.size() > 0) {
				Logging.debug("Number of reports: %d.", queued.size());
			}

			long totalSubmittedBytes = 0;

			for (String reportName : queued) {
				Report report = filesystem.readReport(reportName);
				// Gone since the listing (delivered or deleted meanwhile).
				if (report == null) {
					continue;
				}
				long now = System.currentTimeMillis();

				// The check is strict, so a report whose delay ends exactly now waits for a later
				// visit.
				if (now > nextAttempt(report)) {
					Logging.debug("Report due for delivery: %s", report);

					ReportResult result = mReportManager
							.sendPersistentInternal(report);

					boolean deleteReport = false;
					if (result.success) {
						deleteReport = true;
					} else {
						// Logs only when a real HTTP status other than 200 came back.
						if (result.HTTPStatus > 0 && result.HTTPStatus != 200) {
							Logging.debug("Report %s received a %d",
									report.toString(), result.HTTPStatus);
						}
						JSONObject response = result.response;
						// An "error" key in the server reply discards the report whatever its
						// attempt count.
						if (response != null && response.containsKey("error")) {
							Logging.warn(
									"Discarding report due to server error: %s",
									response.get("error"));
							deleteReport = true;
						} else if (report.attempts == Const.MAX_REPORT_ATTEMPTS) {
							long age = System.currentTimeMillis()
									- report.createdAt;
							Logging.warn(
									"Discarding report after %d attempts (%s): %s",
									report.attempts,
									Format.approximateFamiliarInterval(age),
									report);
							deleteReport = true;
						}
					}

					// Counts every sent report, kept or dropped, and reads the size before any
					// deletion.
					totalSubmittedBytes += filesystem
							.getReportSize(reportName);

					if (deleteReport) {
						filesystem.deleteReport(report);
					} else {
						filesystem.writeReport(report);
					}
				}

				if (!mShouldRun) {
					break;
				}

				// Runs after every listed report, even ones not yet due. Breaking here skips the
				// rest of this pass, but housekeeping and the full sleep still follow.
				if (totalSubmittedBytes > sAllowableReportBytes) {
					Logging.debug(String.format(
							"%,d B already submitted, the limit is %,d... to to sleep...",
							totalSubmittedBytes, sAllowableReportBytes));
					break;
				} else {
					try {
						// 20 times faster than usual period
						Thread.sleep(sLoopDelay / 20);
					} catch (InterruptedException e) {
						// pass
					}
				}
			}

			if (!mShouldRun) {
				break;
			}

			// Housekeeping
			filesystem.cleanReports();

			try {
				Thread.sleep(sLoopDelay);
			} catch (InterruptedException e) {
				// pass
			}
		}

		// Reached only after the loop has stopped, so no pass uses a closed filesystem.
		filesystem.close();
		Logging.debug("Shutting down.");
	}

	protected static void setReportableBytesLimit(long bytes) {
		sAllowableReportBytes = bytes;

		Logging.debug("setReportableBytesLimit: %,d B", bytes);
	}

	/**
	 * The loop is not interrupted; it stops at its next flag check, so a pending sleep runs to its
	 * end. The filesystem is closed once the loop has stopped.
	 */
	public void shutdown() {
		mShouldRun = false;
	}
}
