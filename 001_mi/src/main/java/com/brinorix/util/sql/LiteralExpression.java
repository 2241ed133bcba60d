package com.brinorix.util.sql;

/**
 * A literal value, held as its SQL text (a number, or text already quoted). A null literal is
 * written as NULL.
 */
public class LiteralExpression extends AbstractExpression {

	private String strLiteral = null;

	/**
	 * @param strLiteral the SQL text of the value
	 */
	public LiteralExpression(String strLiteral) {
		this.strLiteral = strLiteral;
	}

	/**
	 * The SQL text of the value.
	 */
	public String getStrLiteral() {
		return strLiteral;
	}

	public String toSQL(SqlOptions options) {
		return strLiteral == null ? "NULL" : strLiteral;
	}
}
