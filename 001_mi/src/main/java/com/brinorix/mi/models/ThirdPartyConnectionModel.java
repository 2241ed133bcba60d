package com.brinorix.mi.models;

import java.util.List;
import java.util.Map;

/**
 * Data source reached through a third-party connector: its type and connection parameters.
 */
public interface ThirdPartyConnectionModel extends SourceConnectionModel {

	public String getDatabaseType();

	public List<Map<String, Object>> getConnectionParameters();
}
