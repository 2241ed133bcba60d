package com.brinorix.mi.widgetcanvas;

/**
 * A widget canvas could not be read from or written to the repository.
 */
public class WidgetDataSourceException extends Exception {

	public WidgetDataSourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
