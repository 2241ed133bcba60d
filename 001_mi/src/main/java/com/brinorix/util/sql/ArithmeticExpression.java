package com.brinorix.util.sql;

/**
 * Two expressions joined by an arithmetic operator. No brackets are added: an operand that needs
 * them has them set on its Expression.
 */
public class ArithmeticExpression extends AbstractExpression {

	/**
	 * The arithmetic operators; NONE is no operator yet.
	 */
	public enum Operator {
		NONE(null), PLUS("+"), MINUS("-"), MULTIPLY("*"), DIVIDE("/");

		private final String sql;

		private Operator(String sql) {
			this.sql = sql;
		}
	}

	private Expression lhs = null;
	private Operator operator = Operator.NONE;
	private Expression rhs = null;

	public ArithmeticExpression(Expression lhs, Operator operator, Expression rhs) {
		this.lhs = lhs;
		this.operator = operator;
		this.rhs = rhs;
	}

	public Expression getLhs() {
		return lhs;
	}

	public void setLhs(Expression lhs) {
		this.lhs = lhs;
	}

	public Operator getOperator() {
		return operator;
	}

	public Expression getRhs() {
		return rhs;
	}

	public void setRhs(Expression rhs) {
		this.rhs = rhs;
	}

	public String toSQL(SqlOptions options) throws SqlFragmentException {
		if (operator == null || operator.sql == null) {
			throw new SqlFragmentException("Missing arithmetic operator");
		}
		return toSQL(lhs, "left operand", options) + " " + operator.sql + " " + toSQL(rhs, "right operand", options);
	}
}
