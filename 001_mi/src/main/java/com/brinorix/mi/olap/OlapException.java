package com.brinorix.mi.olap;

/**
 * A failure talking to an OLAP cube or turning its results into report rows.
 */
public class OlapException extends Exception {
	private static final long serialVersionUID = 1L;

	public OlapException(String message) {
		super(message);
	}

	public OlapException(String message, Throwable cause) {
		super(message, cause);
	}

	public OlapException(Throwable cause) {
		super(cause);
	}
}
