package com.brinorix.util.sql;

/**
 * Thrown when a part of an SQL syntax tree cannot be turned into SQL text, because a part it
 * needs is missing (e.g. a predicate without an operator).
 */
public class SqlFragmentException extends Exception {

	private static final long serialVersionUID = 1L;

	public SqlFragmentException(String message) {
		super(message);
	}
}
