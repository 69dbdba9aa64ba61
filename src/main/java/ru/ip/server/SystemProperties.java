package ru.ip.server;

/**
 * Server settings read by the license checker; here the cluster nodes, from the Java system
 * property "clusterNodes".
 */
public class SystemProperties {

	/**
	 * The cluster's nodes as host:port, separated by ',' or ';', e.g.
	 * -DclusterNodes=node1:8080,node2:8080; null when unset.
	 */
	public static String getClusterNodes() {
		// Read on every call, so a property set later takes effect.
		return System.getProperty("clusterNodes");
	}

}
