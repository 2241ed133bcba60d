package com.brinorix.mi.database.jdbc;

import java.sql.Connection;

/**
 * A connection to a columnar database (DBType COLUMNAR), which loads a cached view in bulk rather
 * than row by row through INSERT statements.
 */
public interface ColumnarConnection extends Connection {

	/**
	 * Runs a query on another connection and loads its rows into a table of this database,
	 * creating the table from the given column names and java.sql.Types codes.
	 *
	 * @param source         the connection the query runs on
	 * @param maxRows        the most rows to load
	 * @param compression    the column compression to store with (for example "rle")
	 * @param selectSQL      the query whose columns match the given names and types, in order
	 * @param tableName      the table to load
	 * @param columns        the column names of the table
	 * @param types          the java.sql.Types code of each column
	 * @param incrementIndex the position of the incremental load column in the query, or -1
	 * @return the largest value loaded in the incremental load column, or null when there is none
	 */
	Object bulkLoad(Connection source, int maxRows, String compression, String selectSQL, String tableName,
			String[] columns, Integer[] types, int incrementIndex) throws Exception;
}
