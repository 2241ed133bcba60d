package com.brinorix.mi.models;

/**
 * OLAP data source: its connection URL, data source and catalog.
 */
public interface OlapConnectionModel extends SourceConnectionModel {

	public String getConnectionURL();

	public String getDataSource();

	public String getCatalog();
}
