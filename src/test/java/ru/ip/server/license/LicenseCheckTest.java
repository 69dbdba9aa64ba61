/*
 * Drives the license checker on files in a temporary folder, reads what it prints and reaches its
 * private checks by reflection. For both a missing file and one that does not decrypt, getLicense
 * prints a message and returns the default license. validateAddress and validateExpirationDate
 * refuse by throwing IPLicenseException, whose message is a short code that the tests compare.
 */
package ru.ip.server.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reading, decrypting and validating a license file, and the manual check in src/main.
 */
public class LicenseCheckTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set inside lambdas, which cannot assign local variables, so the result is kept in a field.
	 */
	private IPLicense license;

	/**
	 * Swaps System.out for an in-memory stream while run executes and returns the captured text;
	 * the finally block restores the real stream even if run throws.
	 */
	private String printed(Runnable run) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			run.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	@Test
	public void missingFileGivesDefaultLicense() {
		String fileName = new File(folder.getRoot(), "none.txt").getPath();
		String out = printed(() -> license = IPLicenseChecker.getLicense(fileName));
		assertTrue(out, out.contains("License file '" + fileName + "' not found! Using Default IPLicense."));
		assertTrue(license.isDefault());
	}

	@Test
	public void fileThatIsNoLicenseGivesDefaultLicense() throws Exception {
		// "QUJD" + "REVG" is Base64 once comment and blank lines are skipped and the rest joined
		File file = folder.newFile("lic.txt");
		Files.write(file.toPath(), Arrays.asList("# license", "", "QUJD", "REVG"), StandardCharsets.UTF_8);
		String out = printed(() -> license = IPLicenseChecker.getLicense(file.getPath()));
		assertTrue(out, out.contains("Invalid IPLicense found '" + file.getPath() + "'! Using Default IPLicense."));
		// Output mentioning base64 would mean the joined lines never reached decryption as valid
		// input.
		assertFalse("the file must reach decryption as Base64: " + out, out.contains("base64"));
		assertTrue(license.isDefault());
	}

	@Test
	public void manualCheckPrintsDefaultLicense() {
		// With no arguments the manual check looks for IPLicense_45.txt in the working directory;
		// none exists, so it prints the default license's user count of 5.
		String out = printed(() -> IPLicenseCheckerTest.main(new String[0]));
		assertTrue(out, out.contains("IPLicense_45.txt' not found! Using Default IPLicense."));
		assertTrue(out, out.contains("getUserCount: 5"));
		assertTrue(out, out.contains("Max Users:  5"));
	}

	static void validateAddress(String type, String address) throws Throwable {
		invoke("validateAddress", new Class<?>[] { String.class, String.class }, type, address);
	}

	/**
	 * Returns the message of the IPLicenseException the method throws. Other exceptions propagate,
	 * and no exception fails the test, so the trailing return is there only for the compiler.
	 */
	static String refusal(Class<?>[] types, String name, Object... args) throws Throwable {
		try {
			invoke(name, types, args);
		} catch (IPLicenseException e) {
			return e.getMessage();
		}
		fail(name + Arrays.toString(args) + " passed");
		return null;
	}

	private static void invoke(String name, Class<?>[] types, Object... args) throws Throwable {
		Method method = IPLicenseChecker.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		try {
			method.invoke(null, args);
		} catch (InvocationTargetException e) {
			// Unwraps the reflective wrapper so callers see the checker's own exception.
			throw e.getCause();
		}
	}

	@Test
	public void addressIsCheckedAgainstThisHost() throws Throwable {
		Class<?>[] types = { String.class, String.class };
		// The mac type is refused even with this host's own name.
		assertEquals("utp", refusal(types, "validateAddress", "mac", IPLicenseUtils.getHostName()));
		assertEquals("wa11", refusal(types, "validateAddress", "ipaddress", "no-such-address"));
		assertEquals("wa11", refusal(types, "validateAddress", "hostname", "no-such-host"));
		validateAddress("hostname", IPLicenseUtils.getHostName());
		validateAddress("ipaddress", "127.0.0.1");
	}

	@Test
	public void expiryDateItselfIsStillValid() throws Throwable {
		Class<?>[] types = { LocalDate.class };
		assertEquals("lex", refusal(types, "validateExpirationDate", LocalDate.now().minusDays(1)));
		// Today's date passes while yesterday's fails, so the expiry day itself still counts as
		// valid.
		invoke("validateExpirationDate", types, LocalDate.now());
	}
}
