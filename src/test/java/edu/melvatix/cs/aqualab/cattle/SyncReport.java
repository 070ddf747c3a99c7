/*
 * JUnit 3 tests of ReportManager.sendSync against the collector.example collector on port 443 and
 * against a local server that sends canned replies. Each test reinitializes the manager first. The
 * tests check success, HTTP status, the reply JSON, exceptions carried in the result, and names
 * refused before sending.
 */
package edu.melvatix.cs.aqualab.cattle;

import edu.melvatix.cs.aqualab.cattle.exception.CattleStateException;
import org.json.simple.JSONObject;

import junit.framework.TestCase;

public class SyncReport extends TestCase {

	private ReportManager mReportManager;

	@Override
	public void setUp() {
		// Reset before init so that every test starts from the same configuration.
		ReportManager.reset();
		ReportManager.init("collector.example", 443, true,
				"dummy", Common.WORKING_DIR, true);
		mReportManager = ReportManager.getInstance();
		assertNotNull(mReportManager);
	}

	private Report createDummyReport() {
		Report report = new Report("dummy");

		JSONObject jsonData = report.getJSONObject();
		jsonData.put("foo", "bar");

		return report;
	}

	public void test_validReport() {
		Report report = createDummyReport();

		ReportResult rr = mReportManager.sendSync(report);

		if (!rr.success) {
			fail(rr.toString());
		}
	}

	public void test_missingKey() {
		Report report = new Report("dummy");

		ReportResult rr = mReportManager.sendSync(report);

		assertEquals(false, rr.success);
		// The collector is expected to name the missing required key in its error.
		assertEquals(true, rr.response.containsKey("error"));
		assertEquals("missing required key foo", rr.response.get("error"));
	}

	public void test_unreachablePort() {
		Report report = createDummyReport();
		// Only this report's port is overridden, and the connection failure is returned in the
		// result rather than thrown.
		report.mPort = Common.INVALID_PORT;

		ReportResult rr = mReportManager.sendSync(report);

		assertEquals(false, rr.success);
		assertNotNull(rr.exception);
	}

	/**
	 * Names the collector could not route are refused before any connection is tried.
	 */
	public void test_invalidNames() {
		Report badDataset = new Report("dummy/nope");
		Report badProject = new Report("dum.my", "dummy");

		for (Report report : new Report[] { badDataset, badProject }) {
			try {
				mReportManager.sendSync(report);
				fail("sendSync accepted " + report);
			} catch (CattleStateException e) {
				// good
			}
			// The attempt count staying at 0 shows the report was refused before any delivery
			// attempt.
			assertEquals(0, report.attempts);
		}
	}

	/**
	 * A 200 reply whose body is empty or not JSON is a failure, not an exception.
	 */
	public void test_replyWithoutJSONObject() throws Exception {
		// Two canned replies, one for each loop pass. The manager is then re-pointed at localhost,
		// while mReportManager keeps the instance fetched in setUp.
		int port = Common.serveReplies("HTTP/1.0 200 OK\r\n\r\n", "HTTP/1.0 200 OK\r\n\r\nnot json\r\n");
		ReportManager.init("localhost", port, false, "dummy", Common.WORKING_DIR, true);

		for (int i = 0; i < 2; i++) {
			ReportResult rr = mReportManager.sendSync(createDummyReport());

			assertEquals(false, rr.success);
			assertEquals(200, rr.HTTPStatus);
			assertNull(rr.response);
		}
	}

	public void test_invalidDataset() {
		// The name passes validation because it has only letters, but the collector does not know
		// it, so a 404 is expected.
		Report report = new Report("dummynope");

		ReportResult rr = mReportManager.sendSync(report);

		assertEquals(false, rr.success);
		assertEquals(404, rr.HTTPStatus);
	}
}
