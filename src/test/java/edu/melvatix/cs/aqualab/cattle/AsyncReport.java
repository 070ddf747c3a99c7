package edu.melvatix.cs.aqualab.cattle;

import edu.melvatix.cs.aqualab.cattle.filesystem.Filesystem;
import edu.melvatix.cs.aqualab.cattle.filesystem.FilesystemImpl;

import java.util.Set;

import junit.framework.TestCase;

/**
 * Each test points the filesystem at WORKING_DIR and clears old reports before init, so only
 * reports sent by that test are read back.
 */
public class AsyncReport extends TestCase {
    Filesystem filesystem = FilesystemImpl.getInstance();

    public void test_validAsyncReport() {
        Common.setValidRoot(filesystem);
        filesystem.deleteAllReports();

        ReportManager.init(Common.HOST, Common.PORT, Common.USE_SSL, Common.PROJECT, Common.WORKING_DIR, true);
        final ReportManager r = ReportManager.getInstance();

        Report badreport = new Report(Common.PROJECT);
        badreport.getJSONObject().put("foo", "bar");
        // A synchronous send first checks the server is reachable, so a server that is down fails
        // here with a clear message instead of at the later assertion.
        final ReportResult result = r.sendSync(badreport);
        if (!result.success) {
            fail("Server does not appear to be up: " + result.toString());
        }

        //should succeed
        Report report = new Report(Common.PROJECT);
        report.getJSONObject().put("foo", "bar");
        r.send(report);
        try {
            // Gives the background sender ASYNC_WAIT (2000 ms) to try delivery before the disk is
            // checked.
            Thread.sleep(Common.ASYNC_WAIT);
        } catch (InterruptedException e) {
        }
        final Set<Report> reports = filesystem.readReports();

        // A report that was delivered is expected to be gone from disk.
        assertFalse(reports.contains(report));
    }

    public void test_invalidPortAsyncReport() {
        Common.setValidRoot(filesystem);
        filesystem.deleteAllReports();

        ReportManager.init(Common.HOST, Common.INVALID_PORT, Common.USE_SSL, Common.PROJECT, Common.WORKING_DIR, true);
        final ReportManager r = ReportManager.getInstance();

        final Report report = new Report(Common.PROJECT);
        report.getJSONObject().put("foo", "bar");
        r.send(report);

        try {
            Thread.sleep(Common.ASYNC_WAIT);
        } catch (InterruptedException e) {
        }
        final Set<Report> reports = filesystem.readReports();

        // Nothing listens on INVALID_PORT, so the report must stay queued on disk with at least
        // one failed attempt counted.
        assertTrue(reports.contains(report));
        // Taking the first report is meaningful only because deleteAllReports() left this as the
        // only one.
        final Report usedReport = reports.iterator().next();
        assertTrue(usedReport.attempts > 0);
    }

    public void test_doubleAsyncSubmit() {
        //ensure that if we send two identical reports
        //asynchronously (pointing to the same object), we
        //never throw a concurrent modification exception.

        //set up a ReportManager that's pointing to
        //an invalid port, so our failing reports
        //are requeued
        Common.setValidRoot(filesystem);
        filesystem.deleteAllReports();

        ReportManager.init(Common.HOST, Common.INVALID_PORT,
            Common.USE_SSL, Common.PROJECT, Common.WORKING_DIR, true);
        final ReportManager r = ReportManager.getInstance();

        final Report report = new Report(Common.PROJECT);
        report.getJSONObject().put("foo", "bar");

        // The same object is sent twice with no sleep, so both copies are expected on disk as soon
        // as send() returns: 2 files, then 3 after the third send.
        r.send(report);
        r.send(report);

        Set<Report> reports = filesystem.readReports();
        assertTrue(reports.contains(report));
        assertTrue(reports.size() == 2);

        //try to catch ConcurrentModifiedException
        r.send(report);
        reports = filesystem.readReports();
        assertTrue(reports.contains(report));
        assertTrue(reports.size() == 3);

        filesystem.deleteAllReports();
    }

    public void test_discardOnServerValidationError() {
        //reports that fail validation on the server should be discarded

        Common.setValidRoot(filesystem);
        filesystem.deleteAllReports();

        //set up a report manager that calls into a port that isn't listening
        ReportManager.init(Common.HOST, Common.INVALID_PORT,
            Common.USE_SSL, Common.PROJECT, Common.WORKING_DIR, true);
        final ReportManager r = ReportManager.getInstance();

        //this should requeue the report
        final Report transientErrorReport = new Report(Common.PROJECT);
        transientErrorReport.getJSONObject().put("foo", "bar");
        r.send(transientErrorReport);
        try {
            Thread.sleep(Common.ASYNC_WAIT);
        } catch (InterruptedException e) {
        }

        //make sure the report exists in the filesystem
        Set<Report> reports = filesystem.readReports();
        assertTrue(reports.contains(transientErrorReport));

        //set up a report manager that calls into a regular port
        ReportManager.init(Common.HOST, Common.PORT,
            Common.USE_SSL, Common.PROJECT, Common.WORKING_DIR, true);

        //this should discard the report
        final Report permanentErrorReport = new Report(Common.PROJECT);
        r.send(permanentErrorReport);
        try {
            Thread.sleep(Common.ASYNC_WAIT);
        } catch (InterruptedException e) {
        }

        //this report should have been discarded
        reports = filesystem.readReports();
        assertFalse(reports.contains(permanentErrorReport));
    }

    public void test_discardOnMaxAttempts() {
        //reports that fail to send should be discarded after n attempts
        final long revert_intv = Const.BASE_INTERVAL_MS;
        final int revert_max = Const.MAX_REPORT_ATTEMPTS;
        Const.BASE_INTERVAL_MS = 300;
        Const.MAX_REPORT_ATTEMPTS = 3;

        Common.setValidRoot(filesystem);
        filesystem.deleteAllReports();

        //set up a report manager that calls into a port that isn't listening
        ReportManager.init(Common.HOST, Common.INVALID_PORT,
            Common.USE_SSL, Common.PROJECT, Common.WORKING_DIR, true);
        final ReportManager r = ReportManager.getInstance();

        //this report should be discarded
        final Report tryAndTryandFailReport = new Report(Common.PROJECT);
        r.send(tryAndTryandFailReport);
        try {
            Thread.sleep(10000);
        } catch (InterruptedException e) {
        }

        //this report should have been discarded
        Set<Report> reports = filesystem.readReports();
        try {
            assertFalse(reports.contains(tryAndTryandFailReport));
        } finally {
            //reset those troublesome parameters
            Const.BASE_INTERVAL_MS = revert_intv;
            Const.MAX_REPORT_ATTEMPTS = revert_max;
        }
    }

    public void test_keepOn404() {
        //reports sent to a nonexistent dataset should be kept
        Common.setValidRoot(filesystem);
        filesystem.deleteAllReports();

        ReportManager.init(Common.HOST, Common.PORT,
            Common.USE_SSL, Common.PROJECT, Common.WORKING_DIR, true);
        final ReportManager r = ReportManager.getInstance();

        // The server is reachable, but this dataset does not exist; such a report must stay on
        // disk for retry, unlike one that fails validation.
        final Report permanentErrorReport = new Report(Common.INVALID_DATASET);
        r.send(permanentErrorReport);
        try {
            Thread.sleep(Common.ASYNC_WAIT);
        } catch (InterruptedException e) {
        }

        //this report should not have been discarded
        final Set<Report> reports = filesystem.readReports();
        assertTrue(reports.contains(permanentErrorReport));
    }

    public void test_reconnectAfterBrokenConnection() throws Exception {
        // The server resets the first connection after reading its request and answers on the
        // second; the shared connection must not stay on the broken one.
        final int port = Common.serveReplies(null, "HTTP/1.0 200 OK\r\n\r\n{\"stored\":1}\r\n");
        Common.setValidRoot(filesystem);
        filesystem.deleteAllReports();

        ReportManager.init("localhost", port, false, Common.PROJECT, Common.WORKING_DIR, true);
        final ReportManager r = ReportManager.getInstance();
        final Report report = new Report(Common.PROJECT);

        assertNotNull(r.sendPersistentInternal(report).exception);
        final ReportResult result = r.sendPersistentInternal(report);
        assertTrue(result.toString(), result.success);
    }
}
