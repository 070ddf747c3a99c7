package edu.melvatix.cs.aqualab.cattle;

import java.util.regex.Pattern;

public class Validate {

	/**
	 * Each letter, digit or hyphen may be followed by at most one dot. This rejects leading or
	 * doubled dots and allows one trailing root dot. Label length is not checked.
	 */
	private static final Pattern RE_HOST = Pattern.compile("^([A-Za-z0-9\\-]\\.?)+$");

	/**
	 * One or more ASCII letters or digits; the empty string is rejected.
	 */
	private static final Pattern RE_PATH_COMPONENT = Pattern.compile("^[A-Za-z0-9]+$");

	public static boolean validateHost(String host) {
		return RE_HOST.matcher(host).matches();
	}

	public static boolean validatePort(int port) {
		// Accepts 1 through 65535; 0 is rejected.
		if (port > 0 && port < Math.pow(2, 16)) {
			return true;
		}
		return false;
	}

	/**
	 * Checks that the supplied string is valid for use as a project name.
	 * 
	 * Project names can contain A-Z, a-z, 0-9.
	 */
	public static boolean validateProject(String project) {
		return RE_PATH_COMPONENT.matcher(project).matches();
	}

	/**
	 * Checks that the supplied string is valid for use as a dataset name.
	 * 
	 * Dataset names can contain A-Z, a-z, 0-9.
	 */
	public static boolean validateDataset(String dataset) {
		return validateProject(dataset);
	}

}
