package com.brinorix.mi.models.report;

/**
 * The output of a chart could not be built, for example because the chart does not exist.
 */
public class ChartOutputException extends Exception {
	private static final long serialVersionUID = 1L;

	public ChartOutputException(String message) {
		super(message);
	}

	public ChartOutputException(String message, Throwable cause) {
		super(message, cause);
	}
}
