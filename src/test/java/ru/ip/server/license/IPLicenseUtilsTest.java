package ru.ip.server.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * This host's names and addresses.
 */
public class IPLicenseUtilsTest {

	@Test
	public void hostNameIsCutAtFirstDot() {
		assertEquals("node1", IPLicenseUtils.getHostNameByFQDN("node1.example.com"));
		assertEquals("node1", IPLicenseUtils.getHostNameByFQDN("node1"));
		assertTrue(IPLicenseUtils.getHostAddressList().contains("127.0.0.1"));
	}
}
