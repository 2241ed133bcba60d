package com.brinorix.util.sql;

/**
 * A condition of a WHERE (or WHEN) clause: a predicate, a clause in brackets or a negated clause,
 * followed by a chain of further clauses each joined to the one before by AND or OR. The chain is
 * written in order, without brackets of its own.
 */
public class WhereClause {

	/**
	 * What the clause holds: a predicate, a clause in brackets, or a negated clause.
	 */
	public enum Type {
		PREDICATE, BRACKET, NOT
	}

	/**
	 * How a clause is joined to the next one; NONE is not joined yet.
	 */
	public enum Operator {
		NONE, AND, OR
	}

	private Type type = Type.PREDICATE;
	private Predicate predicate = null;
	private WhereClause where = null;
	private Operator operator = Operator.NONE;
	private WhereClause nextWhere = null;

	/**
	 * A clause of one predicate.
	 */
	public WhereClause(Predicate predicate) {
		this.type = Type.PREDICATE;
		this.predicate = predicate;
	}

	/**
	 * A clause in brackets (BRACKET) or a negated clause (NOT).
	 */
	public WhereClause(Type type, WhereClause where) {
		this.type = type;
		this.where = where;
	}

	public Type getType() {
		return type;
	}

	/**
	 * The predicate of a PREDICATE clause.
	 */
	public Predicate getPredicate() {
		return predicate;
	}

	/**
	 * The inner clause of a BRACKET or NOT clause.
	 */
	public WhereClause getWhere() {
		return where;
	}

	/**
	 * How this clause is joined to the next one.
	 */
	public Operator getOperator() {
		return operator;
	}

	/**
	 * The next clause of the chain, or null.
	 */
	public WhereClause getNextWhere() {
		return nextWhere;
	}

	/**
	 * Joins a clause to the end of the chain of this clause.
	 *
	 * @param next     the clause joined
	 * @param operator AND or OR
	 */
	public void appendWhereClause(WhereClause next, Operator operator) {
		WhereClause last = this;
		while (last.nextWhere != null) {
			last = last.nextWhere;
		}
		last.nextWhere = next;
		last.operator = operator;
	}

	/**
	 * The SQL text of the clause and of the clauses joined to it.
	 *
	 * @param options the options of the text, or null
	 * @throws SqlFragmentException when a part is missing or a clause is joined without AND or OR
	 */
	public String toSQL(SqlOptions options) throws SqlFragmentException {
		StringBuilder sql = new StringBuilder();
		switch (type) {
		case PREDICATE:
			if (predicate == null) {
				throw new SqlFragmentException("Missing predicate");
			}
			sql.append(predicate.toSQL(options));
			break;
		case BRACKET:
		case NOT:
			if (where == null) {
				throw new SqlFragmentException("Missing condition");
			}
			sql.append(type == Type.NOT ? "NOT (" : "(").append(where.toSQL(options)).append(")");
			break;
		}
		if (nextWhere != null) {
			if (operator == null || operator == Operator.NONE) {
				throw new SqlFragmentException("Missing AND or OR");
			}
			sql.append(" ").append(operator.name()).append(" ").append(nextWhere.toSQL(options));
		}
		return sql.toString();
	}
}
