package com.brinorix.util.sql;

/**
 * A comparison of the subject with another expression: subject = expression, &lt;&gt;, &lt;,
 * &gt;, &lt;= or &gt;=. A negated comparison is written NOT (...).
 */
public class BasicPredicate extends Predicate {

	/**
	 * The comparison operators; NONE is no operator yet.
	 */
	public enum Operator {
		NONE(null), EQUAL("="), NOTEQUAL("<>"), LESS("<"), GREATER(">"), LESSEQUAL("<="), GREATEREQUAL(">=");

		private final String sql;

		private Operator(String sql) {
			this.sql = sql;
		}
	}

	private Operator operator = Operator.NONE;
	private Expression rhsExpression = null;

	public BasicPredicate() {
	}

	/**
	 * @param subject       the left-hand side
	 * @param operator      the comparison
	 * @param rhsExpression the right-hand side
	 */
	public BasicPredicate(Expression subject, Operator operator, Expression rhsExpression) {
		setSubject(subject);
		this.operator = operator;
		this.rhsExpression = rhsExpression;
	}

	public Operator getOperator() {
		return operator;
	}

	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	/**
	 * The right-hand side of the comparison.
	 */
	public Expression getRhsExpression() {
		return rhsExpression;
	}

	public void setRhsExpression(Expression rhsExpression) {
		this.rhsExpression = rhsExpression;
	}

	public String toSQL(SqlOptions options) throws SqlFragmentException {
		if (operator == null || operator.sql == null) {
			throw new SqlFragmentException("Missing comparison operator");
		}
		String sql = subjectSQL(options) + " " + operator.sql + " " + AbstractExpression.toSQL(rhsExpression, "right-hand side", options);
		return isNot() ? "NOT (" + sql + ")" : sql;
	}
}
