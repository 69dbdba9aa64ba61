/*
 * Turns a license file into an IPLicense: readFile joins the file's content lines, decrypt
 * Base64-decodes that text and runs it through RSA with the embedded public key, fromByteArray
 * deserializes the result, and the license is then checked against this machine's addresses and
 * the current date. getLicense is the only public entry point and never throws; any failure along
 * this path, from a missing file to a wrong address or a past expiry, is printed and replaced by
 * the default license. The class is a stateless holder of static methods.
 */
package ru.ip.server.license;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class IPLicenseChecker  {

	/**
	 * Base64 text of an X.509-encoded RSA public key, decoded in getPublicKey.
	 */
	private static final String RSA_PUBLIC_KEY = "MIIIIjANBgkqhkiG9w0BAQEFAAOCCA8AMIIICgKCCAEAgb/QR+ObbsIliOLU3nXV2Tg8oTyRBF5msYrIDmKfbLdW3h/5tjt1/qSAe8KZj345xXn8szfZuPILLucZfxGKWnFEXLmizqRnJqBRU7Cu0eSYXvMGatTA8aw9cZMsqX+idP+PVQVJFQ3dpH8pkglSu+YV53A2kj7u4R4Cjzqpr2O3BP87KVxLAUK/eb09uiMu+Pgm28AxAk/uypKMBf/FJGltALvBuIFbDE2XnSUdIymp3wFFpSKR2VqInf4PlG9gv8FGl8tH1Orc3mgggCYF+0ICPmPvq6MAoRwmm9epkXWYuFGVkK0DyFILNgip/yD/cbBN7PryqG97zv0z/p/bJs8+6IX6RH0LnwbOtQ9JR8hoaycEUNO3rKAWWxKv+1XQbX14QjW5fCVsaLKIt84ULOwFmAJCwi5pSmV7iwsK9uDzKIfsfzYPJAlzXQMEpgTlV/1JqWTEdcKSGVyKEDp8SKGgLly8HLLK9gbkvv4JRWi56OBFdZ+9nXoXqy49GUur3tSqwAqMIV0Ax2/YQxqojDxg5svMW/viqm+9UZYgBXlH0XwYecVNBvESQNjqdvvFI1Kkf5SF0SXDwsDFzcqrNg2DGcpZo2hy1YxcZM4tZlsUrZWgQRAyb/qvbLpT4/fIBC+0CtAf6/C0btrQ5kikNa2ds3aEmfoxJ0xrpT/ySmohIXnNJsgOTmDrcdpa8MSqMCwFNkYC0RVS+iazy/vBna9C23Gv/QnRAckxkSeGulrzwi+gfMsFps5aKvCrHYa66mtAEEoqP4Fi2cmJ/SvK8nxTw/ScJ8zXNL9l12rW8h4sZrU5LaVWur6en61L9wi8SDsGzVMay/Fl1VJq0ALtI08LwlRDoWRWxoXqzUJ/Q70r8J4Vq2pwbw0CYZEPj5lMy8iwXm90HHliJy9rRK+FmwGZoKalyhTcD6hTZUeludsRwhXMudqMGqtuHKuQtBNPbY5TbBQD6NZyD8zz696qbeqymK+UykHACSpGXoWnmHNBgEdN9D88kN32ID8e55PMDrxx2ZR4GA7AUF0kv1PE+dsOt1WMpuwQRfj6/m5TyiRXQVCf+D0/SOe5L5SWbZWkxuNuSqUQk4/5MPtFMfY3rzSvhZqAzk3zGD6QPUQKwuNJrkH4IXCzGP5asP6N08sQ9GS9HnY/tbg6ho+emU5WQ9MKdpMbXYPaV7xcoqvucIa57VHFajOBWmn2qOTz3atpvXCkp1MOY1kOHlx9muo5qm1mXuxO592I+qTeSWcdrBd4jGLgDEqDFxVdzCf/R+yTJfQDAJP+auBJORq9CcnnnkVANDnDYTCKk2OgtZcGtDZLw4e2o7apWWy6ODNB9ZDqm0bX6/gBLUiXlgBIx0OwhE+ZSZFh0Nc6S/jcZqPT8M1oIMdHr4zTPIqND2WfBUkQj8ua9lhJ7U4kYHxh78XgQo8WLYhrIBc4z/mDzvOKVct9wnb4mNSot49UGCCUV+fiA6XbQ4APKDWeCiqWSZGDxKPOjDXctbBH2ZMLRqnkprljj4CAwf58AWWx9JWz4RahtCWb1IvMe1Lt3KiVUHRb1Skm2/9amWa8d54AE0QNszZc+sN3VYNW9hT371nGXgqOHPpBe/LlonytbFd7VVhfgKwmMFO8Mk01Sg0XpaWCqCftOQ/B7YDdLrZ6SJz/RqSCbu503mHHEgV9dq6FXCy+46/FDiwxijPFZSuTvQuWLCepApuXCf+msm2+hkrSneLQLJhcABftoGfCjs1UGn2o2EqI+RRjoMAeFu8Z54agnJPPiiwjSd2bd5Joe6Pc3xI90y0TuWdYKxHn91n+MOl3iaZQKpGwU/ky+EntZkF9UEGTttOewiRi3i8JbBDLHyyFPcleeHYBUO1+fs9PjE8NjdSbEKSU30gfiTyu07N5dx19auC2Fdv04onlbafoCUmPquYngG+z9cvVpbBX3ClYyOjJmIvDLEeefYzkdJuwjAPqcmQGe1aa6e9IISO4R57MchYhsKMSnrfSwRhMYZBvQLdERZ8Ied+z9ApDeYRokbk61hX57msVj65UApgHDcTmJblYut8rWVn4M9yZxKq2YqPQnkW0IY2IqWcoPexFrqlpGNOVDVUwHqjHSD4+IS1DvhxurQtavNz4jX1Gw9PGstporym+6WK20RsGG1sWLjkVkt0XlMSKWWT8c5xAqs7GRmD0DtdAMivvRjIEakCy7HDVZ9ISXiZSz7ZjxWHK5wlYt7ewac5cHPSiXeu31FqVEt8gRdhNY9KivyCAn0tfL6huhQaDSkkvx9ZazrXc5za707Z5Hdsn85DE2MFhjvPNZizAPRfUbNJjtLLtTh5fHSYSWjL6nzHZoDUnl2BCrHkf+ZNCUyPbcX4lw/uCI9qiZ4h3KpMrSNJjEVd/GHs02k/R1q81eNeNyyJZV3c+VDfMp1Gl8lUx1UWQzhKYmpGxTfIPUpLa6JL7jFolIlGXhHwqi/DCgCf1nypTqPX6yZoo6OzltHO1yxcC0/bMFWN9RIdK2NMJj8Fo1zzR9B0vCykqEWvJcaa6h/7ErQnan3U0XNq2EVx5moGs9y9tNRgf4ecB+x1JclEyQqDP30UnOsOomH7nTtuhQtE3Y3kgsl5R84J5fMx1sSJzq0E/unW90L4UZCiv6DSZ7bCL/EP5Seb7Js+cNUUeqNp8ViOlSYdyBubRlfyuBbgsu3P56//zQRvGCpYXoAI5DL6SrBmFN1N+ip06azYZEVbK8B8b67kCAwEAAQ==";
	/**
	 * Rebuilds the key from the Base64 text on every call; nothing caches it.
	 */
	private static PublicKey getPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.getDecoder().decode(RSA_PUBLIC_KEY
        		.getBytes()));
        KeyFactory kf = KeyFactory.getInstance("RSA");
        return kf.generatePublic(spec);
	}

	/**
	 * Private so the class is used only through its static methods.
	 */
	private IPLicenseChecker() {  }

	private static Object fromByteArray(byte[] data) throws IOException, ClassNotFoundException {
		ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
		// Reads exactly one object from the bytes; anything after it is ignored.
		Object o = ois.readObject();
		ois.close();
		return o;
	}

	private static byte[] decrypt(String msg) 
			throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, 
			IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException 
	{
		// Decrypting with the public key means that input not produced with the matching private
		// key fails the padding check and throws BadPaddingException.
		Cipher cipher = Cipher.getInstance("RSA");
		cipher.init(Cipher.DECRYPT_MODE, getPublicKey());
		// The basic Base64 decoder throws IllegalArgumentException on characters outside its
		// alphabet, which is why readFile strips line breaks.
		return cipher.doFinal(Base64.getDecoder().decode(msg));
	}

	private static IPLicense decryptLicense(String licKey) throws Exception {
		byte[] messageBytes = decrypt(licKey);
		// A ClassCastException follows if the object is not an IPLicense; getLicense catches it
		// like any other error.
		return (IPLicense) fromByteArray(messageBytes);
	}

	/**
	 * Читает и проверяет файл лицензии; при ошибке возвращает лицензию по умолчанию.
	 * @param fileName
	 * @return
	 */
	public static IPLicense getLicense(String fileName) {
		// Each step throws on failure, so address and expiry are validated only once the license
		// has decrypted and deserialized.
		try {
			String licData = readFile(fileName);
			IPLicense lic = decryptLicense(licData);
			validateAddress(lic.getType(), lic.getAddress());
			validateExpirationDate(lic.getExpirationDate());
			return lic;
		} catch (FileNotFoundException e) {
			// FileNotFoundException is an IOException, so this catch must stay ahead of the
			// general one to print the missing-file message.
			System.out.println("License file '" + fileName + "' not found! Using Default IPLicense.");
			System.out.println("Checker Flags: -" + e.getMessage() +" -" + e.getCause());
		} catch (Exception e) {
			System.out.println("Invalid IPLicense found '" + fileName + "'! Using Default IPLicense.");
			System.out.println("Checker Flags: -" + e.getMessage()  + " -" + e.getCause());
		} 
		// Reached only after a caught failure, because the success path returns inside the try.
		return IPLicense.getDefaultLicense();
	}
	
	private static String readFile(String fileName) throws IOException {
		File f = new File(fileName);
		try (BufferedReader b = new BufferedReader(new FileReader(f))) {
	        StringBuilder sb = new StringBuilder();
	        String readLine = "";
	        // Lines are appended without separators, so a Base64 body wrapped over several lines
	        // rejoins into one string.
	        while ((readLine = b.readLine()) != null){
	        	// Blank lines and lines starting with '#' are skipped, letting the file carry
	        	// comment headers around the key text.
	        	if (readLine == null || readLine.isEmpty() || readLine.startsWith("#")) continue;
	            sb.append(readLine);
	        }
			return sb.toString();
		}
	}

	
	/**
	 * Passes by returning normally and fails by throwing. For type "ipaddress" the address must
	 * equal one of this host's addresses exactly; for "hostname" both names pass through
	 * getHostNameByFQDN and are compared ignoring case; any other type throws at once. If the
	 * local check fails, the cluster node list is tried before the final exception.
	 */
	private final static void validateAddress(String type, String address) throws IPLicenseException {
		if (address == null) throw new IPLicenseException("IPLicenseChecker: EmptyAddress");
		// Calling equalsIgnoreCase on the literal tolerates a null type, which then falls to the
		// final else and throws.
		if ("ipaddress".equalsIgnoreCase(type)) {
			List<String> ipAddressList = IPLicenseUtils.getHostAddressList();
			for (String ipAddress : ipAddressList) {
				if (address.equals(ipAddress)) return;
			}
		} else if ("hostname".equalsIgnoreCase(type)) {
			String licHostname = IPLicenseUtils.getHostNameByFQDN(address);
			String hostname = IPLicenseUtils.getHostNameByFQDN(IPLicenseUtils.getHostName());
			if (licHostname.equalsIgnoreCase(hostname)) return;
			System.out.println("-ihn");
		} else {
			throw new IPLicenseException("utp");
		}
		// Reached only when no local check returned, so a license bound to another cluster node is
		// still accepted.
		List<String> clusterNodes = IPLicenseUtils.getClusterNodes();
		for (String cnode : clusterNodes) {
            // Only the text before the first ':' is compared, ignoring case, so "node2:x" matches
            // address "NODE2"; an entry made only of colons splits to an empty array and is
            // skipped.
            List<String> addressPair = Arrays.asList(cnode.split(":"));
            if (addressPair.isEmpty()) continue;
            if (address.equalsIgnoreCase(addressPair.get(0))) {
            	System.out.println("OK Cluster License Server is: " + addressPair.get(0));
            	return;
            }
		}
		throw new IPLicenseException("wa11");
	}

	/**
	 * isAfter is strict, so a license is still valid on its expiry day and fails from the next
	 * day, going by the system clock.
	 */
	private final static void validateExpirationDate(LocalDate expDate) throws IPLicenseException {
		if (expDate != null) {
			LocalDate crrDate = LocalDate.now();
			if (crrDate.isAfter(expDate)) {
				System.out.println("-lex");
				throw new IPLicenseException("lex");
			}
		}		
	}
	
}
