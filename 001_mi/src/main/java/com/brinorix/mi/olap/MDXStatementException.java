package com.brinorix.mi.olap;

/**
 * An MDX statement that the cube does not accept.
 */
public class MDXStatementException extends Exception {
	private static final long serialVersionUID = 1L;

	public MDXStatementException(String message) {
		super(message);
	}

	public MDXStatementException(String message, Throwable cause) {
		super(message, cause);
	}
}
