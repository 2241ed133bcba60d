package com.brinorix.mi.models;

/**
 * Data source reached through a JNDI data source name.
 */
public interface JndiConnectionModel extends SourceConnectionModel {

	public String getDataSource();
}
