package com.brinorix.util.sql;

/**
 * An expression of an SQL syntax tree: a node (AbstractExpression), optionally in brackets.
 */
public class Expression {

	private AbstractExpression abstractExpr = null;
	private boolean brackets = false;

	/**
	 * An expression of the given node.
	 */
	public Expression(AbstractExpression abstractExpr) {
		this.abstractExpr = abstractExpr;
	}

	public AbstractExpression getAbstractExpr() {
		return abstractExpr;
	}

	/**
	 * Replaces the node of this expression.
	 */
	public void setAbstractExpr(AbstractExpression abstractExpr) {
		this.abstractExpr = abstractExpr;
	}

	/**
	 * Whether the SQL text is put in brackets.
	 */
	public boolean isBrackets() {
		return brackets;
	}

	public void setBrackets(boolean brackets) {
		this.brackets = brackets;
	}

	/**
	 * The SQL text of the expression.
	 *
	 * @param options the options of the text, or null
	 * @throws SqlFragmentException when a part of the tree is missing
	 */
	public String toSQL(SqlOptions options) throws SqlFragmentException {
		if (abstractExpr == null) {
			throw new SqlFragmentException("Missing expression");
		}
		String sql = abstractExpr.toSQL(options);
		return brackets ? "(" + sql + ")" : sql;
	}

	/**
	 * Checks that the whole tree can be written as SQL.
	 *
	 * @throws SqlFragmentException when a part of the tree is missing
	 */
	public void validate() throws SqlFragmentException {
		toSQL(null);
	}
}
