package com.brinorix.mi.interfaces.birt;

/**
 * An output format the report design engine can render a report to.
 */
public interface BirtEmitter {

	/**
	 * The format (e.g. pdf, html, xls), as it is asked for.
	 */
	public String getFormatType();

	/**
	 * The MIME type of the output.
	 */
	public String getMimeType();
}
