package com.brinorix.util.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * A searched CASE expression: CASE WHEN condition THEN result ... ELSE result END.
 */
public class SearchedCaseExpression extends AbstractExpression {

	private List<SearchedWhenClause> whenClauseList = new ArrayList<SearchedWhenClause>();
	private Expression elseExpression = null;

	public SearchedCaseExpression() {
	}

	/**
	 * Adds a WHEN clause after the ones added before.
	 */
	public void addWhenClause(SearchedWhenClause whenClause) {
		whenClauseList.add(whenClause);
	}

	/**
	 * The WHEN clauses in order.
	 */
	public List<SearchedWhenClause> getWhenClauseList() {
		return whenClauseList;
	}

	/**
	 * The ELSE result, or null when there is none.
	 */
	public Expression getElseExpression() {
		return elseExpression;
	}

	public void setElseExpression(Expression elseExpression) {
		this.elseExpression = elseExpression;
	}

	public String toSQL(SqlOptions options) throws SqlFragmentException {
		if (whenClauseList.isEmpty()) {
			throw new SqlFragmentException("Missing WHEN clause");
		}
		StringBuilder sql = new StringBuilder("CASE");
		for (SearchedWhenClause whenClause : whenClauseList) {
			sql.append(" ").append(whenClause.toSQL(options));
		}
		if (elseExpression != null) {
			sql.append(" ELSE ").append(elseExpression.toSQL(options));
		}
		sql.append(" END");
		return sql.toString();
	}
}
