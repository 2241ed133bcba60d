package com.brinorix.util.sql;

/**
 * An SQL statement made for a query, and how it is to be read.
 */
public class SQLGenerationResult {

	private final String sql;
	private final boolean aggregationInsteadOfDistinct;

	/**
	 * @param sql                          the statement
	 * @param aggregationInsteadOfDistinct true when the statement groups its rows (an aggregate) in
	 *                                     place of selecting distinct rows
	 */
	public SQLGenerationResult(String sql, boolean aggregationInsteadOfDistinct) {
		this.sql = sql;
		this.aggregationInsteadOfDistinct = aggregationInsteadOfDistinct;
	}

	public String getSql() {
		return sql;
	}

	public boolean isAggregationInsteadOfDistinct() {
		return aggregationInsteadOfDistinct;
	}
}
