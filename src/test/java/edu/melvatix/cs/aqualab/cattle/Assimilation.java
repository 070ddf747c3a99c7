/*
 * Tests two ReportManager settings applied after init. The client UUID is checked both in the
 * "+client" field of a report left on disk and in the UUID the filesystem stores. The thread name
 * prefix is checked by looking for the prefixed reporting thread among live threads. Each test
 * resets the singleton manager before calling init.
 */
package edu.melvatix.cs.aqualab.cattle;

import edu.melvatix.cs.aqualab.cattle.filesystem.FilesystemImpl;
import edu.melvatix.cs.aqualab.cattle.logging.Logging;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import junit.framework.TestCase;

public class Assimilation extends TestCase {

    public void test_setClientUUID() {
        ReportManager.reset();
        // Nothing listens on INVALID_PORT, so the report stays on disk to be read back.
        ReportManager.init(Common.HOST, Common.INVALID_PORT, Common.USE_SSL, Common.PROJECT, Common.WORKING_DIR, true);
        FilesystemImpl.getInstance().deleteAllReports();
        final UUID u = UUID.randomUUID();
        ReportManager.setClientUUID(u);
        final ReportManager r = ReportManager.getInstance();
        Report badreport = new Report(Common.PROJECT);
        r.send(badreport);
        Logging.warn(badreport.getBody());

        // Reads back this report's own file, whatever else lies in the working dir.
        badreport = FilesystemImpl.getInstance().readReport(FilesystemImpl.getInstance().mkFilename(badreport));
        assertNotNull(badreport);
        Logging.warn(badreport.getBody());

        // The UUID is stored in the report as a string, so it is compared with u.toString(), while
        // readClientUUID returns a UUID object.
        final String client = (String) badreport.getJSONObject().get("+client");

        assertEquals(u.toString(), client);
        assertEquals(u, FilesystemImpl.getInstance().readClientUUID());


    }

    public void test_setThreadNamePrefix() {
        final String prefix = "test-";

        Common.setValidRoot(FilesystemImpl.getInstance());
        FilesystemImpl.getInstance().deleteAllReports();

        ReportManager.reset();
        ReportManager.init(Common.HOST, Common.PORT,
            Common.USE_SSL, Common.PROJECT, Common.WORKING_DIR, true);
        // The prefix is set between init and getInstance, and the test expects a live thread named
        // prefix plus REPORTING_THREAD_NAME, here test-CattleReportingThread.
        ReportManager.setThreadNamePrefix(prefix);
        ReportManager.getInstance();

        // enumerate copies the current group's live threads into an array sized by activeCount.
        final Thread threads[] = new Thread[Thread.activeCount()];
        Thread.enumerate(threads);
        final Set<String> threadNames = new HashSet<String>();

        for (final Thread t : threads) {
          threadNames.add(t.getName());
        }

        assertTrue(threadNames.contains(prefix + Const.REPORTING_THREAD_NAME));
    }

}
