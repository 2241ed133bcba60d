package com.brinorix.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * The network addresses of this server.
 */
public class UtilAddress {

	private UtilAddress() {
	}

	/**
	 * Every address of every network interface of this server.
	 */
	public static ArrayList<InetAddress> getAllLocalAddresses() {
		ArrayList<InetAddress> list = new ArrayList<InetAddress>();
		try {
			for (Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces(); nis != null && nis.hasMoreElements();) {
				NetworkInterface ni = nis.nextElement();
				for (Enumeration<InetAddress> as = ni.getInetAddresses(); as.hasMoreElements();) {
					list.add(as.nextElement());
				}
			}
		} catch (SocketException e) {
			// no interface can be listed: only what the host name gives
			try {
				list.add(InetAddress.getLocalHost());
			} catch (Exception e2) {
				list.add(InetAddress.getLoopbackAddress());
			}
		}
		return list;
	}

	/**
	 * The host names (and addresses) of this server.
	 *
	 * @param withoutLoopback whether loop-back addresses are left out
	 */
	public static ArrayList<String> getAllLocalHostNames(boolean withoutLoopback) {
		ArrayList<String> names = new ArrayList<String>();
		for (InetAddress a : getAllLocalAddresses()) {
			if (withoutLoopback && a.isLoopbackAddress()) continue;
			String name = a.getCanonicalHostName();
			if (!names.contains(name)) names.add(name);
			String addr = a.getHostAddress();
			if (!names.contains(addr)) names.add(addr);
		}
		return names;
	}
}
