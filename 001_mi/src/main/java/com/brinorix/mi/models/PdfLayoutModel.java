package com.brinorix.mi.models;

/**
 * The page of a PDF or document export: its size, orientation and margins, and how much of it a
 * report takes depending on where it is placed.
 */
public interface PdfLayoutModel {

	/**
	 * @return the page size code, such as A4 or LETTER
	 */
	public String getPageSize();

	/**
	 * @return PORTRAIT or LANDSCAPE
	 */
	public String getOrientation();

	/**
	 * @return true when reports co-displayed on tabs are exported after the report
	 */
	public boolean isExportTabbedCodisplay();

	/**
	 * @param placement where a report is placed: LEFT or RIGHT of another report, or anything
	 *        else for the whole width
	 * @return the width and height, in pixels, the report may take on the page
	 */
	public Integer[] getWidthHeightScaledAmounts(String placement);
}
