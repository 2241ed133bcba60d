package com.brinorix.mi.models;

import java.util.List;
import java.util.Map;

/**
 * JDBC connection of a data source: database type, connection parameters, schema, row limit, isolation level, write and schedule permissions and a secondary pool.
 */
public interface JdbcConnectionModel extends SourceConnectionModel {

	public List<Map<String, Object>> getConnectionParameters();

	public String getDatabaseType();

	public String getSchema();

	public String getIsolationLevel();

	public boolean isMaxRowsLimited();

	public Integer getMaxRowsCount();

	public boolean isWritable();

	public boolean isCsvDefault();

	public boolean isBroadcastPermitted();

	public boolean isSubscriptionPermitted();

	public ConnectionPoolModel getSecondaryConnectionPool();
}
