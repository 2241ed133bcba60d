package com.brinorix.util.sql;

/**
 * A condition on an expression (its subject): a comparison, BETWEEN, IN, LIKE or IS NULL, which
 * may be negated.
 */
public abstract class Predicate {

	private Expression subject = null;
	private boolean not = false;

	/**
	 * The expression the condition is on.
	 */
	public Expression getSubject() {
		return subject;
	}

	public void setSubject(Expression subject) {
		this.subject = subject;
	}

	/**
	 * Whether the condition is negated.
	 */
	public boolean isNot() {
		return not;
	}

	public void setNot(boolean not) {
		this.not = not;
	}

	/**
	 * The SQL text of the condition.
	 *
	 * @param options the options of the text, or null
	 * @throws SqlFragmentException when a part of the condition is missing
	 */
	public abstract String toSQL(SqlOptions options) throws SqlFragmentException;

	/**
	 * The SQL text of the subject.
	 *
	 * @throws SqlFragmentException when the subject is missing
	 */
	protected String subjectSQL(SqlOptions options) throws SqlFragmentException {
		return AbstractExpression.toSQL(subject, "subject", options);
	}
}
