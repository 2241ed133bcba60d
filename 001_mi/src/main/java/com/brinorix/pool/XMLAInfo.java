/*
 * Holds the catalog, data source and provider details an XMLA server reports, as XMLAUtil reads
 * them. Fields are set only by the constructor and read through the getters.
 */
package com.brinorix.pool;

import java.io.Serializable;

/**
 * What an XMLA server reports about its data source.
 */
public class XMLAInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String catalog;
	private String dataSourceName;
	private String dataSourceDescription;
	private String providerName;
	/**
	 * Provider type names joined by commas, or empty when the server reports none.
	 */
	private String providerType;

	public XMLAInfo(String catalog, String dataSourceName, String dataSourceDescription, String providerName,
			String providerType) {
		this.catalog = catalog;
		this.dataSourceName = dataSourceName;
		this.dataSourceDescription = dataSourceDescription;
		this.providerName = providerName;
		this.providerType = providerType;
	}

	public String getCatalog() {
		return catalog;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public String getDataSourceDescription() {
		return dataSourceDescription;
	}

	public String getProviderName() {
		return providerName;
	}

	public String getProviderType() {
		return providerType;
	}
}
