package edu.melvatix.cs.aqualab.cattle;

import edu.melvatix.cs.aqualab.cattle.filesystem.Filesystem;
import edu.melvatix.cs.aqualab.cattle.filesystem.FilesystemImpl;

import java.util.Set;

import junit.framework.TestCase;

public class GlobalDisable extends TestCase {
    Filesystem filesystem = FilesystemImpl.getInstance();

    public void test_EnableDisableReenable() {
        //ensure that disabling and reenabling using the global kill
        //switch actually works
        Common.setValidRoot(filesystem);
        filesystem.deleteAllReports();

        ReportManager.init(Common.HOST, Common.PORT, Common.USE_SSL, Common.PROJECT, Common.WORKING_DIR, true);
        final ReportManager r = ReportManager.getInstance();

        //do a working sync submit
        final Report report = new Report(Common.PROJECT);
        report.getJSONObject().put("foo", "EnableDisableReenable");
        ReportResult result = r.sendSync(report);
        assertTrue(result.success);
        assertTrue(result.HTTPStatus == 200);

        //do a broken async submit
        report.mPort = Common.INVALID_PORT;
        r.send(report);
        // Read straight after send(), so exactly one file is expected as soon as send() returns.
        Set<Report> reports = filesystem.readReports();
        assertTrue(reports.size() == 1);
        filesystem.deleteAllReports();

        //disable reporting and ensure that both sync and async submits
        //do _not_ write to the filesystem
        ReportManager.setReportingEnabled(false);

        //sync
        result = r.sendSync(report);
        assertTrue(result.success);
        assertTrue(result.HTTPStatus == ReportResult.HTTP_STATUS_NEVER_SENT);

        //async
        r.send(report);
        reports = filesystem.readReports();
        assertTrue(reports.size() == 0);

        //reenable, do a working sync submit, then broken async submit
        ReportManager.setReportingEnabled(true);
        // The report's port is restored after re-enabling so the synchronous send can reach the
        // server again.
        report.mPort = Common.PORT;
        result = r.sendSync(report);
        assertTrue(result.success);
        assertTrue(result.HTTPStatus == 200);

        report.mPort = Common.INVALID_PORT;
        r.send(report);
        reports = filesystem.readReports();
        assertTrue(reports.size() == 1);
        filesystem.deleteAllReports();
    }



}
