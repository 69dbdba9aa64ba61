/*
 * Checks how a host name is cut down, that the local address list includes loopback, and how the
 * clusterNodes setting is split into nodes that the address check accepts.
 */
package ru.ip.server.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * This host's names and addresses, and the cluster nodes from the "clusterNodes" setting.
 */
public class IPLicenseUtilsTest {

	@After
	public void clearClusterNodes() {
		// Clears the property after each test, so a failed assertion cannot leave nodes set for
		// later tests in the same JVM.
		System.clearProperty("clusterNodes");
	}

	@Test
	public void hostNameIsCutAtFirstDot() {
		assertEquals("node1", IPLicenseUtils.getHostNameByFQDN("node1.example.com"));
		assertEquals("node1", IPLicenseUtils.getHostNameByFQDN("node1"));
		assertTrue(IPLicenseUtils.getHostAddressList().contains("127.0.0.1"));
	}

	@Test
	public void clusterNodeIsAcceptedAsAddress() throws Throwable {
		// Commas and semicolons both separate entries and surrounding spaces are trimmed, giving
		// three nodes.
		System.setProperty("clusterNodes", "node1:8080, node2:8080;node3");
		assertEquals(Arrays.asList("node1:8080", "node2:8080", "node3"), IPLicenseUtils.getClusterNodes());
		// "node2" passes even though its entry reads "node2:8080".
		LicenseCheckTest.validateAddress("hostname", "node2");
		System.clearProperty("clusterNodes");
		// With the property unset the list is empty, not null.
		assertTrue(IPLicenseUtils.getClusterNodes().isEmpty());
	}
}
