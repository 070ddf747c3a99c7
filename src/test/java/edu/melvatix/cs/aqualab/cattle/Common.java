package edu.melvatix.cs.aqualab.cattle;

import edu.melvatix.cs.aqualab.cattle.filesystem.Filesystem;

/**
 * Common values and routines for Cattle unit tests
 *
 */
public class Common {
    /**
     * Set this to 'true' to talk to our local testing/dev reports
     * server.
     */
    private static final boolean USE_DEV_SERVER = false;

    public static final String HOST = USE_DEV_SERVER ? "203.0.113.14" : "reports.example";
    public static final int PORT = 443;
    /**
     * No listener is expected on this port, so sends fail and reports remain queued on disk.
     */
    public static final int INVALID_PORT = 444;
    public static final String PROJECT = "dummy";
    public static final String DATASET = USE_DEV_SERVER ? "test" : "dummy";
    public static final String INVALID_DATASET = "dummynope";
    public static final boolean USE_SSL = true;

    /**
     * All tests write report files into the system temp directory and delete them there.
     */
    public static final String WORKING_DIR = System.getProperty("java.io.tmpdir");

    /**
     * How long the async tests wait for the background sender before checking the disk.
     */
    public static final long ASYNC_WAIT = 2000; // milliseconds

    protected static void setValidRoot(Filesystem filesystem) {
        filesystem.setRoot(WORKING_DIR);
    }
}
