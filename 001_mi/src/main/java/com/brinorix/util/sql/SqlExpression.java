package com.brinorix.util.sql;

/**
 * A fragment of SQL text that is written as it is.
 */
public class SqlExpression extends AbstractExpression {

	private String sql = null;

	/**
	 * @param sql the SQL text
	 */
	public SqlExpression(String sql) {
		this.sql = sql;
	}

	public String toSQL(SqlOptions options) throws SqlFragmentException {
		if (sql == null) {
			throw new SqlFragmentException("Missing SQL");
		}
		return sql;
	}
}
