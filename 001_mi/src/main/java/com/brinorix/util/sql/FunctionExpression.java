package com.brinorix.util.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * A call of an SQL function (e.g. an aggregate): NAME(param, param, ...).
 */
public class FunctionExpression extends AbstractExpression {

	private String functionName = null;
	private boolean lowerCase = false;
	private List<Expression> params = new ArrayList<Expression>();

	/**
	 * @param functionName the name of the function
	 */
	public FunctionExpression(String functionName) {
		this(functionName, false);
	}

	/**
	 * @param functionName the name of the function
	 * @param lowerCase    true when the name is written in lower case (for databases that need
	 *                     it)
	 */
	public FunctionExpression(String functionName, boolean lowerCase) {
		this.functionName = functionName;
		this.lowerCase = lowerCase;
	}

	/**
	 * The name of the function as it was given.
	 */
	public String getFunctionName() {
		return functionName;
	}

	/**
	 * Adds a parameter after the ones added before.
	 */
	public void addParam(Expression param) {
		params.add(param);
	}

	/**
	 * The parameters (Expressions) in order.
	 */
	public List<Expression> getParams() {
		return params;
	}

	public String toSQL(SqlOptions options) throws SqlFragmentException {
		if (functionName == null) {
			throw new SqlFragmentException("Missing function name");
		}
		StringBuilder sql = new StringBuilder();
		sql.append(lowerCase ? functionName.toLowerCase() : functionName).append("(");
		for (int i = 0; i < params.size(); i++) {
			if (i > 0) {
				sql.append(", ");
			}
			sql.append(toSQL(params.get(i), "function parameter", options));
		}
		sql.append(")");
		return sql.toString();
	}
}
