package edu.melvatix.cs.aqualab.cattle.logging;

/**
 * Receives the library's log messages. The message is a format string for the given args.
 */
public interface Logger {
    void error(String tag, String message, Object... args);

    void warn(String tag, String message, Object... args);

    void debug(String tag, String message, Object... args);
}
