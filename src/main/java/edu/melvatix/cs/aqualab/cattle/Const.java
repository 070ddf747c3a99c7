package edu.melvatix.cs.aqualab.cattle;

/**
 * Cattle constants
 *
 */

public class Const {
    /**
     * The base number of milliseconds between attempts to send failing reports.
     */
    protected static long BASE_INTERVAL_MS = 40 * 1000; // 40 seconds in milliseconds

    /**
     * The maximum number of attempts to send a report before it is discarded.
     */
    protected static int MAX_REPORT_ATTEMPTS = 14;

    /**
     * The name of the reporting thread.
     */
    protected static final String REPORTING_THREAD_NAME = "CattleReportingThread";
    
    /**
     * The path of the keystore resource.
     */
    protected static final String KEYSTORE_PATH = "/wrangler.jks";

    /**
     * The default delay for the reporting loop.
     */
    public static final long DEFAULT_LOOP_DELAY = 400;
}
