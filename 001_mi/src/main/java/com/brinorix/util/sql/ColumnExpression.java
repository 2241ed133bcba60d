package com.brinorix.util.sql;

/**
 * A column, optionally qualified by the table (or alias) it is read from.
 */
public class ColumnExpression extends AbstractExpression {

	private String table = null;
	private String columnIdentifier = null;

	/**
	 * @param columnIdentifier the column
	 */
	public ColumnExpression(String columnIdentifier) {
		this(null, columnIdentifier);
	}

	/**
	 * @param table            the table or alias the column is qualified with, or null
	 * @param columnIdentifier the column
	 */
	public ColumnExpression(String table, String columnIdentifier) {
		this.table = table;
		this.columnIdentifier = columnIdentifier;
	}

	public String getColumnIdentifier() {
		return columnIdentifier;
	}

	public String toSQL(SqlOptions options) throws SqlFragmentException {
		if (columnIdentifier == null) {
			throw new SqlFragmentException("Missing column");
		}
		return table == null ? columnIdentifier : table + "." + columnIdentifier;
	}
}
