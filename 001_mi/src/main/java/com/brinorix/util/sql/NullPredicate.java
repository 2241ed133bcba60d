package com.brinorix.util.sql;

/**
 * A null test: subject IS [NOT] NULL.
 */
public class NullPredicate extends Predicate {

	public NullPredicate() {
	}

	/**
	 * @param subject the expression tested
	 * @param not     true for IS NOT NULL
	 */
	public NullPredicate(Expression subject, boolean not) {
		setSubject(subject);
		setNot(not);
	}

	public String toSQL(SqlOptions options) throws SqlFragmentException {
		return subjectSQL(options) + (isNot() ? " IS NOT NULL" : " IS NULL");
	}
}
