/*
 * Manual run of the checker: loads a license from a fixed local path through getLicense and prints
 * each decoded property, then printInfo. Because getLicense falls back to the default license, a
 * missing or invalid file shows default values rather than an error.
 */
package ru.ip.server.license;

public class IPLicenseCheckerTest {

	public static void main(String[] args) {
		try {
			System.out.println("------------ IPLicenseCheckerTest -------------");
			
			String fileName = "/Users/jdoe/IPData/LicGeneratorResults/test/IPLicense_45.txt";
			IPLicense ipLic = IPLicenseChecker.getLicense(fileName);
			
			System.out.println("IP: " + ipLic.getAddress());
			System.out.println("Type: " + ipLic.getType());
			System.out.println("ExpDate: " + ipLic.getExpirationDate());
			System.out.println("getModules: " + ipLic.getModules());
			System.out.println("getUserCount: " + ipLic.getUserCount());
			System.out.println("M1: " + ipLic.getModule("Module1"));
			System.out.println("RoleModules: " + ipLic.getRoleModulesMap());
			
			ipLic.printInfo();

		} catch (Exception e) {
			// Catches what the getters throw, such as a missing user count or a malformed module
			// count.
			e.printStackTrace();
		}
	}


	
}
