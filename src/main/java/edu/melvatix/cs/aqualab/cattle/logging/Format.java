package edu.melvatix.cs.aqualab.cattle.logging;

/**
 * Human-readable figures for log messages.
 */
public class Format {

    /**
     * Rounds down to the largest familiar unit that fits, e.g. 90000 ms gives "1 minute".
     */
    public static String approximateFamiliarInterval(long ms) {
        long seconds = ms / 1000;
        if (seconds < 60) {
            return count(seconds, "second");
        }
        long minutes = seconds / 60;
        if (minutes < 60) {
            return count(minutes, "minute");
        }
        long hours = minutes / 60;
        if (hours < 24) {
            return count(hours, "hour");
        }
        return count(hours / 24, "day");
    }

    private static String count(long n, String unit) {
        return n + " " + unit + (n == 1 ? "" : "s");
    }
}
