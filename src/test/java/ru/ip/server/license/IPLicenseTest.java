/*
 * Checks the license the checker falls back to, and how a license turns its string properties into
 * grants. Properties normally arrive only from a signed file, so a helper builds a plain license
 * and writes pairs straight into its private map. The assertions show that module and role keys
 * are stored upper-cased and looked up without regard to case. With properties present, an unknown
 * module counts as 0 and an unknown role gives null.
 */
package ru.ip.server.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The default license and the grants a license reads from its properties.
 */
public class IPLicenseTest {

	@Test
	public void defaultLicenseGrantsFiveOfEverything() {
		IPLicense lic = IPLicense.getDefaultLicense();
		assertTrue(lic.isDefault());
		assertEquals(Integer.valueOf(5), lic.getUserCount());
		assertEquals(Integer.valueOf(5), lic.getModule("Module1"));
		// An empty module name gets 0 even from the default license, which grants 5 to a named
		// module.
		assertEquals(Integer.valueOf(0), lic.getModule(""));
		assertFalse(lic.isDeveloper());
		assertNull(lic.getExpirationDate());
	}

	/** Only a vendor-signed file brings properties, so the test fills them by reflection. */
	@SuppressWarnings("unchecked")
	private static IPLicense license(String... keyValues) throws Exception {
		IPLicense lic = new IPLicense("000001", "ipaddress", "127.0.0.1");
		Field field = IPLicense.class.getDeclaredField("properties");
		field.setAccessible(true);
		Map<String, String> properties = (Map<String, String>) field.get(lic);
		// Arguments go in key, value pairs; an odd count makes keyValues[i + 1] run past the end
		// and throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < keyValues.length; i += 2) {
			properties.put(keyValues[i], keyValues[i + 1]);
		}
		return lic;
	}

	@Test
	public void grantsComeFromProperties() throws Exception {
		// "m1=3,m2=0" yields M1 and M2, and "roleA=m1;m2" gives role ROLEA the modules M1 and M2:
		// roles are split on ',' but a role's modules on ';'.
		IPLicense lic = license(IPLicense.USER_COUNT, "7", IPLicense.MODULES, "m1=3,m2=0",
				IPLicense.ROLES, "roleA=m1;m2,roleB=m3", IPLicense.EXPIRATION_DATE, "2030-01-31");
		assertFalse(lic.isDefault());
		assertEquals(Integer.valueOf(7), lic.getUserCount());
		Map<String, String> modules = new HashMap<>();
		modules.put("M1", "3");
		modules.put("M2", "0");
		assertEquals(modules, lic.getModules());
		assertEquals(Integer.valueOf(3), lic.getModule("m1"));
		// Once properties are set, a module absent from the list counts 0 rather than the default
		// 5.
		assertEquals(Integer.valueOf(0), lic.getModule("m9"));
		assertEquals(Arrays.asList("M1", "M2"), lic.getRoleModules("rolea"));
		assertEquals(Arrays.asList("M3"), lic.getRoleModulesMap().get("ROLEB"));
		assertNull(lic.getRoleModules("roleC"));
		assertEquals(LocalDate.of(2030, 1, 31), lic.getExpirationDate());
	}

	@Test
	public void developerFlagAcceptsOneOrTrue() throws Exception {
		assertTrue(license(IPLicense.IS_DEVELOPER, "1").isDeveloper());
		assertTrue(license(IPLicense.IS_DEVELOPER, "true").isDeveloper());
		// Here "f" reads as false, while the two lines above show that "1" and "true" both set the
		// flag.
		assertFalse(license(IPLicense.IS_DEVELOPER, "f").isDeveloper());
	}
}
