package edu.melvatix.cs.aqualab.cattle;

import edu.melvatix.cs.aqualab.cattle.exception.CattleInitException;
import edu.melvatix.cs.aqualab.cattle.filesystem.Filesystem;
import edu.melvatix.cs.aqualab.cattle.filesystem.FilesystemImpl;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import junit.framework.TestCase;

/**
 * Test Filesystem interactions.
 *
 */
public class FilesystemInteractions extends TestCase {
    /**
     * This instance is shared by every test, so each test sets the root again before using it.
     */
    Filesystem filesystem = FilesystemImpl.getInstance();

    //@ returns silently or throws AssertionError on failure
    //# tests setRoot() by calling it with a good and a bad value
    public void test_setRoot() {

        //test valid root
        Common.setValidRoot(filesystem);

        //test invalid root
        final String bad_root = "/dev/null/totes_fake";

        // A directory that cannot be created, even by root, must be rejected with
        // CattleInitException; returning from the catch block is the pass path.
        try {
            filesystem.setRoot(bad_root);
        } catch (final CattleInitException cie) {
            return;
        }

        fail("setRoot() accepted the invalid root " + bad_root);
    }

    //@ returns silently or throws AssertionError on failure
    //# ensures isRootUsable() works
    public void test_isRootUsable() {
        Common.setValidRoot(filesystem);
        assertTrue(filesystem.isRootUsable());
    }

    //@ returns silently or throws AssertionError on failure
    //# ensures writeReport() works
    public void test_writeReport() {
        Common.setValidRoot(filesystem);

        filesystem.deleteAllReports();

        final Report report = new Report(Common.PROJECT, Common.PROJECT);
        report.getJSONObject().put("foo", "writeReport");
        filesystem.writeReport(report);

        // The file name comes from mkFilename() and is resolved against WORKING_DIR, the root set
        // above.
        final File report_file = new File(Common.WORKING_DIR, filesystem.mkFilename(report));
        assertTrue(report_file.exists());
        filesystem.deleteAllReports();
    }

    //@ returns silently or throws AssertionError on failure
    //# ensures that 1) readReports() works and 2) that a written
    //# report can be read back
    public void test_readSingleReport() {
        Common.setValidRoot(filesystem);

        filesystem.deleteAllReports();

        final Report report = new Report(Common.PROJECT, Common.PROJECT);
        report.getJSONObject().put("foo", "readReports");
        filesystem.writeReport(report);

        final Set<Report> reports = filesystem.readReports();
        assertEquals(1, reports.size());

        // Indexing the array is safe only because the size was just checked to be 1.
        final Report read_report = (Report) reports.toArray()[0];
        assertEquals(report.getBody(), read_report.getBody());

        filesystem.deleteAllReports();
    }

    //@ returns silently or throws AssertionError on failure
    //# ensures that deleteReport() works
    public void test_deleteReport() {
        Common.setValidRoot(filesystem);

        final Report report = new Report(Common.PROJECT, Common.PROJECT);
        report.getJSONObject().put("foo", "deleteReport");

        filesystem.writeReport(report);
        filesystem.deleteReport(report);

        final File report_file = new File(Common.WORKING_DIR, filesystem.mkFilename(report));
        assertFalse(report_file.exists());

    }

    //@ returns silently or throws AssertionError on failure
    //# ensures that deleteAllReports() works
    public void test_deleteAllReports() {
        Common.setValidRoot(filesystem);
        filesystem.deleteAllReports();

        Set<Report> reports = filesystem.readReports();
        assertEquals(0, reports.size());

        final Report report1 = new Report(Common.PROJECT, Common.PROJECT);
        final Report report2 = new Report(Common.PROJECT, Common.PROJECT);
        final Report report3 = new Report(Common.PROJECT, Common.PROJECT);

        report1.getJSONObject().put("foo", "deleteAllReports1");
        report2.getJSONObject().put("foo", "deleteAllReports2");
        report3.getJSONObject().put("foo", "deleteAllReports3");

        filesystem.writeReport(report1);
        filesystem.writeReport(report2);
        filesystem.writeReport(report3);
        filesystem.deleteAllReports();

        reports = filesystem.readReports();
        assertEquals(0, reports.size());

    }

    public void test_diskUsage() {
        Common.setValidRoot(filesystem);
        filesystem.deleteAllReports();

        // we're using a bogus port here so our reports requeue
        ReportManager.init(Common.HOST, Common.INVALID_PORT, Common.USE_SSL, Common.PROJECT, Common.WORKING_DIR, true);
        final ReportManager r = ReportManager.getInstance();
        //2 kB disk usage limit
        ReportManager.setDiskUsageLimit(2048);

        final Report report = new Report(Common.PROJECT, Common.PROJECT);
        // The same Report object is changed and resent each round, one second apart.
        for (int i = 0; i < 5; i++) {
            report.getJSONObject().put("i", i);
            r.send(report);
            try {
                Thread.sleep(1000);
            } catch (final InterruptedException e) {
            }
        }

        //make sure that readReports() never aborts,
        //even after a bunch of calls.
        for (int i = 0; i < 5; i++) {
            filesystem.readReports();
        }

        final Set<Report> reports = filesystem.readReports();
        assertEquals(2, reports.size());

        final Set<Integer> is = new HashSet<Integer>();
        for (final Report r1 : reports) {
            is.add((Integer) r1.getJSONObject().get("i"));
        }

        //the last two things should still be on the disk
        assertTrue(is.contains(3));
        assertTrue(is.contains(4));

        filesystem.deleteAllReports();
    }

    public void test_rootLocking() throws InterruptedException, IOException {
        //ensure that two simultaneous ReportManagers pointing to the
        //same directory can't coexist.
        //We spawn a new process so as to preserve the invariant
        //of only one ReportManager per process.

        Common.setValidRoot(filesystem);

        final String classpath = System.getProperty("java.class.path");
        final String helperClass = FilesystemLockerProg.class.getCanonicalName();
        final String[] cmd = { "java", "-classpath", classpath, helperClass };

        // The child inits a ReportManager on the same root and is expected to exit 1
        // (ROOT_ALREADY_LOCKED) because the root is already locked.
        final int retval = Runtime.getRuntime().exec(cmd).waitFor();
        assertEquals(1, retval);
    }



}
