/*
 * Carries a source id, an organisation id and a name, set only by the three-argument constructor
 * and read through getters; no setters exist, and the no-argument constructor leaves all three
 * null.
 */
package com.brinorix.mi.models;

import java.io.Serializable;

/**
 * A client organisation's own copy of a data source.
 */
public class ClientSourceModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer sourceId = null;
	private Integer ipOrg = null;
	private String name = null;

	public ClientSourceModel() {
	}

	/**
	 * Stores the arguments unchanged, so nulls are kept as given.
	 */
	public ClientSourceModel(Integer sourceId, Integer ipOrg, String name) {
		this.sourceId = sourceId;
		this.ipOrg = ipOrg;
		this.name = name;
	}

	public Integer getSourceId() {
		return sourceId;
	}

	public Integer getIpOrg() {
		return ipOrg;
	}

	public String getName() {
		return name;
	}
}
