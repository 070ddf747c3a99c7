package edu.melvatix.cs.aqualab.cattle.logging;

/**
 * Hands the library's messages to the current Logger, which writes to standard error until
 * setLogger replaces it.
 */
public class Logging {

    private static final String TAG = "Cattle";

    private static Logger sLogger = new Logger() {
        public void error(String tag, String message, Object... args) {
            print(tag, "error", message, args);
        }

        public void warn(String tag, String message, Object... args) {
            print(tag, "warn", message, args);
        }

        public void debug(String tag, String message, Object... args) {
            print(tag, "debug", message, args);
        }

        private void print(String tag, String level, String message, Object... args) {
            System.err.println(tag + ":" + level + " " + format(message, args));
        }
    };

    public static void setLogger(Logger logger) {
        sLogger = logger;
    }

    public static void error(String message, Object... args) {
        sLogger.error(TAG, message, args);
    }

    public static void warn(String message, Object... args) {
        sLogger.warn(TAG, message, args);
    }

    public static void debug(String message, Object... args) {
        sLogger.debug(TAG, message, args);
    }

    /**
     * A message without args is taken as it is, so a '%' in it does not break formatting.
     */
    private static String format(String message, Object... args) {
        return args.length == 0 ? message : String.format(message, args);
    }
}
