/*
 * Holds a license's customer id, binding type, bound address and a string map of properties, and
 * decodes those properties on demand: user count as an integer, modules as name-to-count pairs,
 * roles as name-to-module lists, a developer flag and an expiration date. Every getter re-parses
 * the raw strings on each call, so nothing is cached. Instances are created locally only by
 * getDefaultLicense; otherwise they come from Java deserialization.
 */
package ru.ip.server.license;

import com.google.common.base.Splitter;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class IPLicense implements Serializable {

	/**
	 * Keys into the properties map; the values stored under them are raw strings that the getters
	 * below parse.
	 */
	public static final String USER_COUNT = "uc";
	public static final String IS_DEVELOPER = "dv";
	public static final String EXPIRATION_DATE = "ed";
	public static final String MODULES = "md";
	public static final String ROLES = "rls";
	
	/**
	 * Kept fixed so that serialized licenses still deserialize after the class is recompiled.
	 */
	private static final long serialVersionUID = -987040396366374379L;

	private String customerId;
	private String type;
	private String address;
	// values
	private Map<String, String> properties = new HashMap<>();
	
	public IPLicense(String customerId, String type, String address) {
		super();
		this.customerId = customerId;
		this.type = type;
		this.address = address;
		properties = new HashMap<>();
	}
	
	public String getCustomerId() {
		return customerId;
	}
	
	public String getAddress() {
		return address;
	}
	
	public String getType() {
		return type;
	}
	
	public Integer getUserCount() {
		// parseInt rejects null, so a missing or non-numeric user count throws
		// NumberFormatException here.
		return Integer.parseInt(properties.get(USER_COUNT));
	}
	
	public Map<String, String> getModules() {
		String modulesString = getProperty(MODULES);
		if (modulesString == null || modulesString.isEmpty()) return new HashMap<>();
		// The whole string is upper-cased before splitting, so "Module1=3,m2=5" yields {MODULE1=3,
		// M2=5}; Guava's map splitter throws IllegalArgumentException on an entry without '=' or
		// on a repeated key.
		return Splitter.on(',').withKeyValueSeparator('=').split(modulesString.toUpperCase()); 
	}
	
	public Map<String, List<String>> getRoleModulesMap() {
		String rolesString = getProperty(ROLES);  // rls=ROLEA=M1;M2,ROLEB=M1;M3,ROLEC=M1;MX
		if (rolesString == null || rolesString.isEmpty()) return new HashMap<>();
		// Upper-casing first means "rolea=m1;m2" becomes ROLEA mapped to the list [M1, M2] once
		// the ';' split below runs.
		Map<String, String> roleModulesJoined = Splitter.on(',').withKeyValueSeparator('=').split(rolesString.toUpperCase());
		Map<String, List<String>> roleModules = new HashMap<>();
		roleModulesJoined.forEach((role, joinedModules) -> {  // ROLEA=M1;M2
			// Arrays.asList returns a fixed-size list, so callers cannot add or remove modules
			// from it.
			roleModules.put(role, Arrays.asList(joinedModules.split(";")));
		});
		return roleModules;
	}
	
	public List<String> getRoleModules(String roleName) {  // rls=ROLEA=M1;M2,ROLEB=M1;M3,ROLEC=M1;MX
		if (roleName == null) return new ArrayList<>();
		// The name is upper-cased to match the upper-cased keys; an unknown role gives null, while
		// a null name gives an empty list.
		return getRoleModulesMap().get(roleName.toUpperCase());
	}
	
	public Integer getModule(String moduleName) {
		if (moduleName == null || moduleName.isEmpty()) return 0;
		// An address of exactly "default" grants 5 of any non-empty module name without consulting
		// the modules property.
		if ("default".equals(address)) return 5;
		String strCount = getModules().get(moduleName.toUpperCase());
		// Unlisted modules count as 0; a listed but non-numeric count throws
		// NumberFormatException.
		if (strCount == null || strCount.isEmpty()) return 0;
		return Integer.parseInt(strCount);
	}
	
	public String getProperty(String name) {
		return properties.get(name);
	}
	
	public Boolean isDeveloper() {
		String isDv = properties.get(IS_DEVELOPER);
		// Accepts "1" or any value whose lower-cased form starts with "t", so "true", "T" and "Tx"
		// all count as developer; anything else, including a missing key, is false.
		if (isDv != null && ("1".equals(isDv) || isDv.toLowerCase().startsWith("t"))) return true;
		return false;
	}	

	public Boolean isDefault() {
		return "default".equalsIgnoreCase(address);
	}

	public LocalDate getExpirationDate() {
		String strValue = properties.get(EXPIRATION_DATE);
		if (strValue != null && !strValue.isEmpty()) {
			// Only a four-digit year, two-digit month and two-digit day joined by dashes parse;
			// any other form throws DateTimeParseException.
			return LocalDate.parse(strValue, DateTimeFormatter.ofPattern("yyyy-MM-dd"));
		}
		// Null means no expiry, and IPLicenseChecker skips the date check for it.
		return null;
	}
	
	public void printInfo() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("Address:    " + getAddress()).append("\n");
		stringBuilder.append("Expiration: " + properties.get(EXPIRATION_DATE)).append("\n");
		// getUserCount throws here as well when the user count property is absent.
		stringBuilder.append("Max Users:  " + getUserCount()).append("\n");
		stringBuilder.append("Modules:\n");
		getModules().forEach((k,v)-> {
			stringBuilder.append("  " + k + "=" + v).append("\n");
		});
		System.out.println("IPLicenseInfo:\n" + stringBuilder.toString());
	}
	
	
	public static final IPLicense getDefaultLicense() {
		// Fallback license with a null type and no expiry or module list: the "default" address
		// makes isDefault true and getModule return 5, it allows 5 users and is not a developer
		// license.
		IPLicense lic = new IPLicense("000000", null, "default");
		lic.properties.put(IPLicense.USER_COUNT, "5");
		lic.properties.put(IPLicense.IS_DEVELOPER, "f");
		return lic;
	}	
}
