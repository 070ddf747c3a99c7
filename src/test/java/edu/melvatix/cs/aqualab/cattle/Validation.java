/*
 * Checks Validate's host, port and project rules against lists of inputs that must be accepted and
 * inputs that must be rejected. Each list is tested in one direction only, and the first mismatch
 * fails with the offending value.
 */
package edu.melvatix.cs.aqualab.cattle;

import junit.framework.TestCase;

public class Validation extends TestCase {

	public void test_host() {
		String[] valid = { // Basic assumptions
				"google.com", "GOOGLE.COM", "abc123.com", "123abc.com",
				"a-z.com", "com",
				// Trailing root label
				"google.com.",
		};

		// In the host pattern each character may be followed by at most one dot, so a leading dot,
		// a doubled dot or an underscore fails to match.
		String[] invalid = { ".google.com", "g{oogle.com", "a_z.com",
				"google..com", "google.com.." };

		for (String v : valid) {
			if (!Validate.validateHost(v)) {
				fail(String.format("valid host rejected: %s", v));
			}
		}

		for (String iv : invalid) {
			if (Validate.validateHost(iv)) {
				fail(String.format("invalid host accepted: %s", iv));
			}
		}
	}

	public void test_port() {
		int[] valid = { 1, 80, 443, 8080, 53533, 65535 };
		// Accepted ports are 1 to 65535; the values 0 and 65536 test both boundaries.
		int[] invalid = { -1, 0, 65536, 80000000 };

		for (int i = 0; i < valid.length; i++) {
			if (!Validate.validatePort(valid[i])) {
				fail(String.format("valid port rejected: %d", valid[i]));
			}
		}

		for (int i = 0; i < invalid.length; i++) {
			if (Validate.validatePort(invalid[i])) {
				fail(String.format("invalid port accepted: %d", invalid[i]));
			}
		}
	}

	public void test_project() {
		String[] valid = { "dummy", "dummy123", "123dummy", "DUMMY", "dUMMy" };
		// Only letters and digits match, so any slash, ampersand or dot rejects the name.
		String[] invalid = { "/dummy", "dummy/", "/dummy/", "dum&my", "dum.my", "dummy." };

		for (String v : valid) {
			if (!Validate.validateProject(v)) {
				fail(String.format("valid project rejected: %s", v));
			}
		}

		for (String v : invalid) {
			if (Validate.validateProject(v)) {
				fail(String.format("invalid project accepted: %s", v));
			}
		}
	}

}
