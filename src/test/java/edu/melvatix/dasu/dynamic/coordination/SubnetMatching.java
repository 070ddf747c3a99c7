/*
 * Tests SubnetManager's longest-prefix lookup: an address matches the most specific registered
 * subnet that contains it, and the /0 route catches everything else.
 */
package edu.melvatix.dasu.dynamic.coordination;

import junit.framework.TestCase;

public class SubnetMatching extends TestCase {

	public void test_longestPrefixMatch() {
		SubnetManager manager = new SubnetManager();
		manager.addSubnet("0.0.0.0/0");
		manager.addSubnet("10.0.0.0/8");
		manager.addSubnet("10.1.0.0/16");

		assertEquals("10.1.0.0/16", manager.getLongestPrefixMatch("10.1.2.3"));
		assertEquals("10.0.0.0/8", manager.getLongestPrefixMatch("10.2.3.4"));
		assertEquals("0.0.0.0/0", manager.getLongestPrefixMatch("192.0.2.1"));

		// Without a default route, an address outside every prefix has no match.
		SubnetManager noDefault = new SubnetManager();
		noDefault.addSubnet("10.0.0.0/8");
		assertNull(noDefault.getLongestPrefixMatch("192.0.2.1"));
	}
}
