package com.brinorix.util.sql;

/**
 * A pattern condition: subject [NOT] LIKE pattern. The pattern is held as its SQL text.
 */
public class LikePredicate extends Predicate {

	private String value = null;

	public LikePredicate() {
	}

	/**
	 * @param subject the expression tested
	 * @param not     true for NOT LIKE
	 * @param value   the pattern
	 */
	public LikePredicate(Expression subject, boolean not, String value) {
		setSubject(subject);
		setNot(not);
		this.value = value;
	}

	/**
	 * The pattern.
	 */
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String toSQL(SqlOptions options) throws SqlFragmentException {
		if (value == null) {
			throw new SqlFragmentException("Missing LIKE pattern");
		}
		return subjectSQL(options) + (isNot() ? " NOT LIKE " : " LIKE ") + value;
	}
}
