/*
 * Supplies HTTP credentials for every camera from one process-wide Authenticator. Camera settings
 * are registered by host and port with addCameraConfig. When a URL connection is challenged,
 * getPasswordAuthentication looks up the settings that match the requesting host and port. Loading
 * the class installs an instance as the JVM default, so the class must be loaded before the first
 * challenge it is meant to answer.
 */
package com.cybevel.ipcamera.domain;

import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.util.concurrent.ConcurrentHashMap;

public class SharedAuthenticator extends Authenticator {

	/**
	 * Map key made of host and numeric port, compared by value so that a freshly built key finds
	 * an entry already in the map.
	 */
	public static class HostPort{
		public String host;
		public int port;
		
		public HostPort(CameraConfig config){
			// A port string that cannot be parsed becomes 0, so that config only matches requests
			// made on port 0.
			int port = 0;
			try {
				port = Integer.parseInt(config.port);
			} catch (Exception e) {
			}
			init(config.host, port);
		}
		public HostPort(String host, int port){
			init(host, port);
		}
		public void init(String host, int port) {
			this.host = host;
			this.port = port;
		}
		@Override
		public boolean equals(Object o) {
			if (o instanceof HostPort){
				HostPort other = (HostPort) o;
				boolean sameHost = (other.host == null && this.host == null) || (other.host.equals(this.host));
				return sameHost && (this.port == other.port);
			}
			return super.equals(o);
		}
		@Override
		public int hashCode(){
			return this.host.hashCode() + this.port;
		}
	}
	/**
	 * Shared by all threads that make requests; adding a config under an existing host and port
	 * replaces the earlier one.
	 */
	private static ConcurrentHashMap<HostPort, CameraConfig> hostsMap = new ConcurrentHashMap<SharedAuthenticator.HostPort, CameraConfig>();

	static {
		Authenticator.setDefault(new SharedAuthenticator());
	}

	public static void addCameraConfig(CameraConfig config) {
		synchronized (hostsMap) {
			hostsMap.put(new HostPort(config), config);
		}
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {

		CameraConfig config = null;
		String host;
		InetAddress site;
		int port = getRequestingPort();
		site = getRequestingSite();
		if (site != null) {
			host = site.getHostName();
			// First tries the resolved host name, e.g. "cam.local" on port 8080.
			config = hostsMap.get(new HostPort(host, port));

			// fall back to the numeric address
			if (config == null) {
				host = site.getHostAddress();
				config = hostsMap.get(new HostPort(host, port));
			}
		} else {
			host = getRequestingHost();
			config = hostsMap.get(new HostPort(host, port));
		}
		// With no match, the base Authenticator answers, which gives no credentials.
		return (config != null) ? new PasswordAuthentication(config.user,
				config.password.toCharArray()) : super
				.getPasswordAuthentication();
	}

}
