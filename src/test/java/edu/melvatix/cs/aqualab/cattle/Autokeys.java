/*
 * Tests the keys that ReportManager writes into each report it queues: the built-in "+client" and
 * "+clienttstamp", user callables registered in the map from getAutokeys, user overrides of the
 * built-in keys, a callable that throws, and a callable's single evaluation per report. The
 * manager points at INVALID_PORT, so every sent report stays on disk. Each test reads it back with
 * readReports and inspects its JSON. setUp points the filesystem at the working dir, empties it
 * and calls reinit before each test.
 */
package edu.melvatix.cs.aqualab.cattle;

import edu.melvatix.cs.aqualab.cattle.filesystem.Filesystem;
import edu.melvatix.cs.aqualab.cattle.filesystem.FilesystemImpl;
import org.json.simple.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.TestCase;

import org.junit.Before;
import org.junit.Test;

public class Autokeys extends TestCase {
    /**
     * Replaced on every reinit with the freshly initialised singleton.
     */
    private ReportManager mReportManager = null;
    private Filesystem filesystem = FilesystemImpl.getInstance();

    /**
     * Resets the singleton before init so the manager is built again, aimed at a port where
     * delivery fails and sent reports remain in the working dir.
     */
    private void reinit() {
        ReportManager.reset();
        ReportManager.init(Common.HOST, Common.INVALID_PORT,
            Common.USE_SSL, Common.PROJECT, Common.WORKING_DIR, true);
        mReportManager = ReportManager.getInstance();
    }

    @Before
    @Override
    protected void setUp() {
        Common.setValidRoot(filesystem);
        filesystem.deleteAllReports();
        reinit();
    }

    @Test
    public void test_builtinAutokeys() {
        filesystem.deleteAllReports();
        reinit();
        final Report report = new Report(Common.DATASET);
        mReportManager.send(report);

        // The directory was just emptied, so the single report on disk is the one sent above.
        final Report readReport = filesystem.readReports().iterator().next();
        final JSONObject reportData = readReport.getJSONObject();
        assertTrue(reportData.containsKey("+client"));
        assertTrue(reportData.containsKey("+clienttstamp"));

        filesystem.deleteAllReports();
    }

    @Test
    public void test_userAutokeys() {
        filesystem.deleteAllReports();
        reinit();
        // The returned map is changed in place, and the test expects the manager to call these
        // callables when the next report is sent.
        final Map<String, Callable<Object>> autokeys = ReportManager.getAutokeys();
        autokeys.put("first", new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return 1;
            }
        });
        autokeys.put("second", new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return "second";
            }
        });

        final Report report = new Report(Common.DATASET);
        mReportManager.send(report);

        final Report readReport = filesystem.readReports().iterator().next();
        final JSONObject reportData = readReport.getJSONObject();
        assertTrue(reportData.containsKey("+client"));
        assertTrue(reportData.containsKey("+clienttstamp"));
        assertTrue(reportData.containsKey("first"));
        assertTrue(reportData.containsKey("second"));
        // Passes only if the value read back from disk equals Integer 1, so a Long or a string
        // would fail.
        assertEquals(1, reportData.get("first"));
        assertEquals("second", reportData.get("second"));

        filesystem.deleteAllReports();
    }

    @Test
    public void test_overrideBuiltinAutokeys() {
        filesystem.deleteAllReports();
        reinit();
        final UUID nullUUID = new UUID(0, 0);
        final Map<String, Callable<Object>> autokeys = ReportManager.getAutokeys();
        // A user callable registered under a built-in key is expected to replace the manager's own
        // value for that key.
        autokeys.put("+client", new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return nullUUID;
            }
        });
        autokeys.put("+clienttstamp", new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return 0;
            }
        });

        final Report report = new Report(Common.DATASET);
        mReportManager.send(report);

        final Report readReport = filesystem.readReports().iterator().next();
        final JSONObject reportData = readReport.getJSONObject();
        assertTrue(reportData.containsKey("+client"));
        assertTrue(reportData.containsKey("+clienttstamp"));
        // Compared through toString, so the check holds whether the stored value is a UUID or its
        // string form.
        assertEquals(nullUUID.toString(), reportData.get("+client").toString());
        assertEquals(0, reportData.get("+clienttstamp"));

        filesystem.deleteAllReports();
    }

    @Test
    public void test_failingAutokey() {
        // The exception's text is stored under the key, and the report is still queued.
        ReportManager.getAutokeys().put("broken", new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                throw new IllegalStateException("no value");
            }
        });

        mReportManager.send(new Report(Common.DATASET));

        final JSONObject reportData = filesystem.readReports().iterator().next().getJSONObject();
        // The expected text is Throwable.toString(): the class name, a colon and a space, then the
        // message.
        assertEquals("java.lang.IllegalStateException: no value", reportData.get("broken"));
        assertTrue(reportData.containsKey("+client"));

        filesystem.deleteAllReports();
    }

    @Test
    public void test_autokeysEvaluatedOnce() {
        filesystem.deleteAllReports();
        reinit();
        final AtomicInteger counter = new AtomicInteger(0);
        final Map<String, Callable<Object>> autokeys = ReportManager.getAutokeys();
        // The callable returns 0 on its first call and a higher number on each later call, so
        // finding 0 shows it ran once for this report.
        autokeys.put("should_be_zero", new Callable<Object>() {
            public Object call() throws Exception {
                return counter.getAndIncrement();
            }
        });

        final Report report = new Report(Common.DATASET);
        // Captured in whole seconds just before send; the equality check below assumes send stays
        // within the same second.
        final long sentAtSeconds = System.currentTimeMillis() / 1000;
        mReportManager.send(report);

        final Report readReport = filesystem.readReports().iterator().next();
        final JSONObject reportData = readReport.getJSONObject();

        // Sleeping a second after the read-back means a value recomputed on access would no longer
        // match sentAtSeconds or 0.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }

        assertTrue(reportData.containsKey("+clienttstamp"));
        assertTrue(reportData.containsKey("should_be_zero"));
        // sentAtSeconds is boxed as a Long, so the stored timestamp must be a Long of the same
        // seconds.
        assertEquals(sentAtSeconds, reportData.get("+clienttstamp"));
        assertEquals(0, reportData.get("should_be_zero"));

        filesystem.deleteAllReports();
    }
}
