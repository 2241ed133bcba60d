package com.brinorix.mi.models;

/**
 * Reporting services data source: its URL and domain.
 */
public interface SsrsConnectionModel extends SourceConnectionModel {

	public String getConnectionURL();

	public String getConnectionDomain();
}
