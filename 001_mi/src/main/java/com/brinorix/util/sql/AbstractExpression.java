package com.brinorix.util.sql;

/**
 * A node of an SQL expression tree: a literal, a column, an arithmetic expression, a function
 * call, a CASE expression or a fragment of SQL text. It is placed in a tree wrapped in an
 * Expression, which adds the brackets.
 */
public abstract class AbstractExpression {

	/**
	 * The SQL text of this node.
	 *
	 * @param options the options of the text, or null
	 * @throws SqlFragmentException when a part the node needs is missing
	 */
	public abstract String toSQL(SqlOptions options) throws SqlFragmentException;

	/**
	 * Wraps this node in a new Expression (without brackets).
	 */
	public Expression convertToExpression() {
		return new Expression(this);
	}

	/**
	 * The SQL text of an expression that is part of this node.
	 *
	 * @throws SqlFragmentException when the expression is missing
	 */
	protected static String toSQL(Expression expression, String part, SqlOptions options) throws SqlFragmentException {
		if (expression == null) {
			throw new SqlFragmentException("Missing " + part);
		}
		return expression.toSQL(options);
	}
}
