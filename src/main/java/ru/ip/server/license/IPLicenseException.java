/*
 * Checked failure raised by license validation, printed with a leading dash as it is created.
 */
package ru.ip.server.license;

public class IPLicenseException extends Exception {

	private static final long serialVersionUID = 6722292549118751847L;

	IPLicenseException(String exText) {
		super(exText);
		System.out.println("-" + exText);
	}

}
