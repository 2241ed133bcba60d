package com.brinorix.util.sql;

/**
 * A WHEN clause of a simple CASE expression: WHEN value THEN result.
 */
public class SimpleWhenClause {

	private Expression condition = null;
	private Expression result = null;

	public SimpleWhenClause() {
	}

	/**
	 * @param condition the value the CASE expression is compared with
	 * @param result    the result when it equals the value
	 */
	public SimpleWhenClause(Expression condition, Expression result) {
		this.condition = condition;
		this.result = result;
	}

	/**
	 * The value the CASE expression is compared with.
	 */
	public Expression getCondition() {
		return condition;
	}

	public void setCondition(Expression condition) {
		this.condition = condition;
	}

	/**
	 * The result when the CASE expression equals the value.
	 */
	public Expression getResult() {
		return result;
	}

	public void setResult(Expression result) {
		this.result = result;
	}

	/**
	 * The SQL text of the clause.
	 *
	 * @throws SqlFragmentException when the value or the result is missing
	 */
	public String toSQL(SqlOptions options) throws SqlFragmentException {
		return "WHEN " + AbstractExpression.toSQL(condition, "WHEN value", options) + " THEN "
				+ AbstractExpression.toSQL(result, "THEN result", options);
	}
}
