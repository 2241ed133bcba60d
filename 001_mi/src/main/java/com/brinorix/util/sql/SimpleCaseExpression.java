package com.brinorix.util.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple CASE expression: CASE expression WHEN value THEN result ... ELSE result END.
 */
public class SimpleCaseExpression extends AbstractExpression {

	private Expression expression = null;
	private List<SimpleWhenClause> whenClauseList = new ArrayList<SimpleWhenClause>();
	private Expression elseExpression = null;

	public SimpleCaseExpression() {
	}

	/**
	 * The expression compared with the values of the WHEN clauses.
	 */
	public Expression getExpression() {
		return expression;
	}

	public void setExpression(Expression expression) {
		this.expression = expression;
	}

	/**
	 * Adds a WHEN clause after the ones added before.
	 */
	public void addWhenClause(SimpleWhenClause whenClause) {
		whenClauseList.add(whenClause);
	}

	/**
	 * The WHEN clauses in order.
	 */
	public List<SimpleWhenClause> getWhenClauseList() {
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
		StringBuilder sql = new StringBuilder("CASE ");
		sql.append(toSQL(expression, "CASE expression", options));
		for (SimpleWhenClause whenClause : whenClauseList) {
			sql.append(" ").append(whenClause.toSQL(options));
		}
		if (elseExpression != null) {
			sql.append(" ELSE ").append(elseExpression.toSQL(options));
		}
		sql.append(" END");
		return sql.toString();
	}
}
