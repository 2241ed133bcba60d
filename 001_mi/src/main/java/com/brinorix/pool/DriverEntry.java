package com.brinorix.pool;

import java.io.Serializable;

/**
 * A JDBC driver the server knows: its class and, for a driver loaded from a plug-in group, the
 * group.
 */
public class DriverEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String groupUUID;

	/**
	 * @param name the driver class
	 * @param groupUUID the plug-in group it comes from (null: the class path)
	 */
	public DriverEntry(String name, String groupUUID) {
		this.name = name;
		this.groupUUID = groupUUID;
	}

	public String getName() {
		return name;
	}

	public String getGroupUUID() {
		return groupUUID;
	}
}
