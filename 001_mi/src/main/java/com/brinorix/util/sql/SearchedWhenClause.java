package com.brinorix.util.sql;

/**
 * A WHEN clause of a searched CASE expression: WHEN condition THEN expression.
 */
public class SearchedWhenClause {

	private WhereClause where = null;
	private Expression expression = null;

	public SearchedWhenClause() {
	}

	/**
	 * The condition.
	 */
	public WhereClause getWhere() {
		return where;
	}

	public void setWhere(WhereClause where) {
		this.where = where;
	}

	/**
	 * The result when the condition holds.
	 */
	public Expression getExpression() {
		return expression;
	}

	public void setExpression(Expression expression) {
		this.expression = expression;
	}

	/**
	 * The SQL text of the clause.
	 *
	 * @throws SqlFragmentException when the condition or the result is missing
	 */
	public String toSQL(SqlOptions options) throws SqlFragmentException {
		if (where == null) {
			throw new SqlFragmentException("Missing WHEN condition");
		}
		return "WHEN " + where.toSQL(options) + " THEN " + AbstractExpression.toSQL(expression, "THEN result", options);
	}
}
