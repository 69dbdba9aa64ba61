/*
 * Builds a per-host AES key and collects identifiers of the running machine. getKey reduces the
 * host name to its first label, derives a factor from that label's length, filters a fixed
 * template string with the factor and hashes what is left into the key. So machines whose short
 * names have the same length modulo 3 get the same key. getHostAddressList and getClusterNodes
 * return empty or partial lists instead of throwing.
 */
package ru.ip.server.license;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.security.Key;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

public class IPLicenseUtils {
    final static String DATE_FORMAT = "yyyy-MM-dd";
    final static String ALPHABET = "<LICENSE_KEY_TEMPLATE>";

    final static Key getKey() throws Exception {
        String srcKey = ALPHABET;

        String hostName = getHostName();
        StringBuilder sb = new StringBuilder();
        // getHostName returns a fallback name on lookup failure, so only an empty name reaches the
        // exception.
        if (hostName != null && !hostName.isEmpty()) {
            hostName = getHostNameByFQDN(hostName);
            // The factor is always 1, 2 or 3. For example, "db01.example" becomes "db01", and 4 %
            // 3 + 1 gives 2. With a factor of 1 the whole template is kept.
            final int xFactor = hostName.length() % 3 + 1;

            // keep only the template characters selected by the host-dependent factor
            for (int k = 0; k < srcKey.length(); k++) {
                char kc = srcKey.charAt(k);
                // A character is kept if its index or its char code is divisible by the factor.
                if (kc % xFactor == 0 || k % xFactor == 0)
                    sb.append(kc);
            }
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] thedigest = md.digest(sb.toString().getBytes());
            // MD5 yields 16 bytes, so the result is a 128-bit AES key.
            SecretKeySpec sks = new SecretKeySpec(thedigest, "AES");
            return sks;
        }

        throw new UnknownHostException();
    }

    public static String getHostNameByFQDN(String fqdn) {
        int dotIdx = fqdn.indexOf('.');
        // Requiring an index above zero means a name that starts with a dot is returned unchanged.
        if (dotIdx > 0) {
            return fqdn.substring(0, dotIdx);
        }
        return fqdn;
    }

    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {}
        return "unknownHost";
    }

    public static List<String> getHostAddressList() {
        List<String> addressList = new ArrayList<String>();
        try {
            // This collects every address of every interface, loopback and IPv6 included. If
            // enumeration fails, the addresses gathered so far are returned.
            for (final Enumeration < NetworkInterface > networkInterfaces = NetworkInterface.getNetworkInterfaces(); networkInterfaces.hasMoreElements();) {
                final NetworkInterface ni = networkInterfaces.nextElement();
                for (final InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    final String address = ia.getAddress().getHostAddress();
                    if (address != null && !address.isEmpty()) {
                        addressList.add(address);
                    }
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return addressList;
    }

    @SuppressWarnings({
            "rawtypes",
            "unchecked"
    })
    public static List<String> getClusterNodes() {
        try {
            // The class is looked up by reflection, so any failure here gives an empty list.
            final Class c = Class.forName("ru.ip.server.SystemProperties");
            final Method method = c.getDeclaredMethod("getClusterNodes");
            final Object clusterNodes = method.invoke(null);
            if (clusterNodes != null) {
                // Commas and semicolons both separate entries, and spaces are dropped, so "a, b;c"
                // becomes [a, b, c]. An empty string gives a list holding one empty entry.
                final String clusterNodesStr = clusterNodes.toString().replace(",", ";").replace(" ", "");
                return Arrays.asList(clusterNodesStr.split(";"));
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<String>();
    }
}
