package com.brinorix.mi.interfaces.birt;

/**
 * An image file a report design refers to (e.g. a page background).
 */
public interface BirtReportImage {

	/**
	 * The path of the image file as the design names it.
	 */
	public String getFileName();
}
