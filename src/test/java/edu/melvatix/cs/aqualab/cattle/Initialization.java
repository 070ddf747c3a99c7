package edu.melvatix.cs.aqualab.cattle;

import edu.melvatix.cs.aqualab.cattle.exception.CattleStateException;

import junit.framework.TestCase;

/**
 * Create ReportManager with valid and invalid arguments, expecting
 * success and failure, respectively
 *
 */

public class Initialization extends TestCase {

    public void test_validInit() {
        //reset first in case we're coming off of another test of the same type
        ReportManager.reset();
        ReportManager.init(Common.HOST, Common.PORT, Common.USE_SSL, Common.PROJECT, Common.WORKING_DIR, true);
    }

    /**
     * Each null argument must make init throw CattleStateException. fail() inside the try is not
     * caught by that handler, so an accepted null fails the test.
     */
    public void test_nullArgs() {
        ReportManager.reset();

        try {
            // Only one reset precedes the three calls, so each rejected init is expected to leave
            // the manager uninitialised.
            ReportManager.init(null, Common.PORT, Common.USE_SSL, Common.PROJECT, Common.WORKING_DIR, true);
            fail("init accepted a null host");
        } catch (final CattleStateException e) {
            // good
        }

        try {
            ReportManager.init(Common.HOST, Common.PORT, Common.USE_SSL, null, Common.WORKING_DIR, true);
            fail("init accepted a null project");
        } catch (final CattleStateException e) {
            // good
        }

        try {
            ReportManager.init(Common.HOST, Common.PORT, Common.USE_SSL, Common.PROJECT, null, true);
            fail("init accepted a null working directory");
        } catch (final CattleStateException e) {
            // good
        }
    }
}
