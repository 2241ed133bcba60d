package com.brinorix.util.sql;

/**
 * A range condition: subject [NOT] BETWEEN lower AND upper. A range that excludes its bounds is
 * written as two comparisons.
 */
public class BetweenPredicate extends Predicate {

	private boolean inclusive = true;
	private Expression lhs = null;
	private Expression rhs = null;

	/**
	 * @param inclusive true when the bounds belong to the range (BETWEEN)
	 */
	public BetweenPredicate(boolean inclusive) {
		this.inclusive = inclusive;
	}

	/**
	 * A range that includes its bounds.
	 *
	 * @param subject the expression tested
	 * @param not     true for NOT BETWEEN
	 * @param lhs     the lower bound
	 * @param rhs     the upper bound
	 */
	public BetweenPredicate(Expression subject, boolean not, Expression lhs, Expression rhs) {
		setSubject(subject);
		setNot(not);
		this.lhs = lhs;
		this.rhs = rhs;
	}

	/**
	 * The lower bound.
	 */
	public Expression getLhs() {
		return lhs;
	}

	public void setLhs(Expression lhs) {
		this.lhs = lhs;
	}

	/**
	 * The upper bound.
	 */
	public Expression getRhs() {
		return rhs;
	}

	public void setRhs(Expression rhs) {
		this.rhs = rhs;
	}

	public String toSQL(SqlOptions options) throws SqlFragmentException {
		String subject = subjectSQL(options);
		String lower = AbstractExpression.toSQL(lhs, "lower bound", options);
		String upper = AbstractExpression.toSQL(rhs, "upper bound", options);
		if (inclusive) {
			return subject + (isNot() ? " NOT" : "") + " BETWEEN " + lower + " AND " + upper;
		}
		String sql = "(" + subject + " > " + lower + " AND " + subject + " < " + upper + ")";
		return isNot() ? "NOT " + sql : sql;
	}
}
