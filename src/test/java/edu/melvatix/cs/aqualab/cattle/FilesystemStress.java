/*
 * Stress-tests the disk usage limit under a large backlog. It sets a 10 MiB limit and a 5000 ms
 * loop delay, queues 1000 copies of a 3001-key report, waits, and sends one small report. It then
 * waits again, shuts the manager down, and sums the sizes of the report files left under its own
 * /tmp directory, expecting no more than the limit.
 */
package edu.melvatix.cs.aqualab.cattle;

import edu.melvatix.cs.aqualab.cattle.filesystem.FilesystemImpl;
import org.json.simple.JSONObject;

import java.io.File;

import junit.framework.TestCase;

public class FilesystemStress extends TestCase {

    /**
     * Adds keys "0" to size-1 beside "foo", all mapped to "bar", so size 3000 gives 3001 entries
     * and size 1 gives 2.
     */
    public JSONObject getReport(int size) {
        final JSONObject ret = new JSONObject();
        ret.put("foo", "bar");

        for (Integer i = 0; i < size; i++) {
            ret.put(i.toString(), "bar");
        }

        return ret;
    }

    public void test_limitNumberOfBytes() {
        ReportManager.init(Common.HOST, Common.PORT, Common.USE_SSL,
            Common.PROJECT, "/tmp/wranglerBug/reports", true,
            FilesystemImpl.getInstance());
        final ReportManager r = ReportManager.getInstance();

        // 10 * 1024 * 1024 = 10485760 bytes, the same bound the final assertion checks.
        ReportManager.setDiskUsageLimit(10 * 1024 * 1024);
        ReportManager.setThreadLoopDelay(5000);

        final JSONObject big = getReport(3000);
        getReport(80);
        final JSONObject small = getReport(1);

        for (int i = 0; i < 1000; i++) {
            final Report report = new Report(Common.PROJECT);
            // All 1000 reports share this one big JSONObject instance.
            report.setJSONObject(big);
            r.send(report);
        }

        try {
            Thread.sleep(10000);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        final Report report = new Report(Common.PROJECT);
        report.setJSONObject(small);
        r.send(report);

        try {
            Thread.sleep(40000);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        // The manager is shut down before the remaining files are measured.
        ReportManager.shutdown();

        long reportBytes = 0;
        for (final File file : FilesystemImpl.getInstance().readReportsFiles()) {
            reportBytes += file.length();
        }
        assertTrue(reportBytes <= 10 * 1024 * 1024);
    }
}
