/*
 * Tests that ReportManager sends the library's messages to a logger supplied by the caller. The
 * first test installs a Logger that formats each message into mMessages. The second test attaches
 * a handler to a java.util.logging logger and checks both the line it receives and that nothing
 * arrives once debug mode is off. JUnit 3 creates a new instance for each test method, so
 * mMessages starts empty in each test.
 */
package edu.melvatix.cs.aqualab.cattle;

import edu.melvatix.cs.aqualab.cattle.logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import junit.framework.TestCase;

/**
 * The library's messages reach the logger a caller hands to ReportManager.setLogger.
 */
public class LoggerRedirection extends TestCase {

    private final List<String> mMessages = new ArrayList<String>();

    public void test_setLogger() {
        ReportManager.setLogger(new Logger() {
            public void error(String tag, String message, Object... args) {
                mMessages.add(String.format(message, args));
            }

            public void warn(String tag, String message, Object... args) {
                mMessages.add(String.format(message, args));
            }

            public void debug(String tag, String message, Object... args) {
                mMessages.add(String.format(message, args));
            }
        });

        ReportManager.setReportingEnabled(true);

        // setReportingEnabled(true) is expected to produce exactly one message, in this formatted
        // form.
        assertEquals(Arrays.asList("setReportingEnabled(true)"), mMessages);
    }

    /**
     * A java.util.logging logger gets "label:tag:level message", in debug mode only.
     */
    public void test_setJavaLogger() {
        final java.util.logging.Logger logger = java.util.logging.Logger.getLogger("cattle-test");
        // This keeps the records from also reaching the console handlers of the parent loggers.
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                // getMessage returns the record's raw text without parameter substitution, so the
                // assertion expects the full line to be built before it is logged.
                mMessages.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        ReportManager.setLogger(logger, "app");

        ReportManager.setDebugMode(true);
        ReportManager.setReportingEnabled(true);
        assertEquals(Arrays.asList("app:Cattle:debug setReportingEnabled(true)"), mMessages);

        // The list is cleared so that only messages logged after debug mode is switched off are
        // counted.
        mMessages.clear();
        ReportManager.setDebugMode(false);
        ReportManager.setReportingEnabled(true);
        assertTrue(mMessages.isEmpty());
    }
}
