package com.brinorix.util.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * A list condition: subject [NOT] IN (value, value, ...).
 */
public class InPredicate extends Predicate {

	private List<Expression> exprList = new ArrayList<Expression>();

	public InPredicate() {
	}

	/**
	 * @param subject the expression tested
	 * @param not     true for NOT IN
	 */
	public InPredicate(Expression subject, boolean not) {
		setSubject(subject);
		setNot(not);
	}

	/**
	 * Adds a value to the list.
	 */
	public void addLiteral(LiteralExpression literal) {
		exprList.add(literal.convertToExpression());
	}

	/**
	 * The values of the list (Expressions) in order.
	 */
	public List<Expression> getExprList() {
		return exprList;
	}

	public String toSQL(SqlOptions options) throws SqlFragmentException {
		StringBuilder sql = new StringBuilder(subjectSQL(options));
		sql.append(isNot() ? " NOT IN (" : " IN (");
		for (int i = 0; i < exprList.size(); i++) {
			if (i > 0) {
				sql.append(", ");
			}
			sql.append(AbstractExpression.toSQL(exprList.get(i), "list value", options));
		}
		sql.append(")");
		return sql.toString();
	}
}
