package edu.melvatix.cs.aqualab.cattle;

import edu.melvatix.cs.aqualab.cattle.exception.CattleInitException;

/**
 * Helper program for FilesystemInteraction's lock testing.
 *
 * <p>Attempts to init a ReportManager, and returns
 * with error code 1 if the root is already locked,
 * 2 on any other error, otherwise 0 if it succeeds.
 *
 */
public class FilesystemLockerProg {

    protected static final int SUCCESSFULLY_LOCKED_ROOT = 0;
    protected static final int ROOT_ALREADY_LOCKED = 1;
    protected static final int OTHER_ERROR = 2;

    /**
     * The result is reported only through the exit code, which the parent test reads with
     * waitFor().
     */
    public static void main(String args[]) {
        int retval = 0;

        try {
            ReportManager.init(Common.HOST, Common.INVALID_PORT,
                Common.USE_SSL, Common.PROJECT, Common.WORKING_DIR, true);
        } catch (final CattleInitException cie) {
            // A lock conflict is recognised only by this message prefix; if the message wording
            // changes, the outcome becomes OTHER_ERROR (2).
            if (cie.getMessage().startsWith("Couldn't lock")) {
                retval = ROOT_ALREADY_LOCKED;
            } else {
                cie.printStackTrace();
                retval = OTHER_ERROR;
            }
        } catch (final Throwable t) {
            t.printStackTrace();
            retval = OTHER_ERROR;
        }

        System.exit(retval);
    }
}
