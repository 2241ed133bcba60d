package com.brinorix.sources;

/**
 * A report server (SQL Server Reporting Services) reached over HTTP.
 */
public class SSRSSourcePlatformImplementation extends WebSourcePlatformImplementation {

	private static final long serialVersionUID = 1L;

	public String getSourceConnectionMethodCode() {
		return "SSRS";
	}

	public String getConnectionDisplayIcon() {
		return "images/datasource/ssrs.png";
	}

	public String getPlatformName() {
		return "SSRS";
	}
}
