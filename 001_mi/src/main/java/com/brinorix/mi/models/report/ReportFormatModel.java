/*
 * Describes the read-only styling and export settings of a report, grouped into data cell fonts,
 * row shading and highlighting, header, title and description styling, padding and spacing,
 * borders, paging, five sort slots, custom headers and footers, CSV, PDF, column locks and XLS
 * options. Every setting except getCustomValues is returned as a String, so sizes, colours and
 * yes/no flags all arrive as text and callers must interpret them. The interface builds on
 * ReportComponentModel.
 */
package com.brinorix.mi.models.report;

import java.util.ArrayList;
import java.util.Map;

/**
 * Exposes formatting and styling information about a report.
 */
public interface ReportFormatModel extends ReportComponentModel {

	String getDataStyle();

	String getDataFontFamily();

	String getDataFontSize();

	String getDataFontColour();

	String getDataFontWeight();

	String getDataFontStyle();

	String getDataTextDecoration();

	String getDataFontWhiteSpace();

	/**
	 * Row shading, alternate row colour and row highlight settings are given as separate getters,
	 * each returning a String.
	 */
	String getRowShading();

	String getAltRowColour();

	String getRowHighlight();

	String getRowHighlightColour();

	String getMeasureLocation();

	String getCrossTabColumns();

	String getHeaderStyle();

	String getHeaderFontFamily();

	String getHeaderFontSize();

	String getHeaderFontColour();

	String getHeaderFontWeight();

	String getHeaderFontStyle();

	String getHeaderTextDecoration();

	String getHeaderTextAlign();

	String getHeaderFontWhiteSpace();

	String getHeaderBackgroundColour();

	/**
	 * Header and row heights, like the padding and spacing getters below, come back as strings and
	 * are not parsed here.
	 */
	String getHeaderHeight();

	String getRowHeight();

	String getHeaderPaddingLeft();

	String getHeaderPaddingRight();

	String getHeaderPaddingTop();

	String getHeaderPaddingBottom();

	String getCellPaddingLeft();

	String getCellPaddingRight();

	String getCellPaddingTop();

	String getCellPaddingBottom();

	String getHorizontalCellSpacing();

	String getVerticalCellSpacing();

	String getPerPage();

	String getLeftBorder();

	String getRightBorder();

	String getTopBorder();

	String getBottomBorder();

	String getBorderColour();

	String getBorderWidth();

	String getTitleStyle();

	String getTitleDisplay();

	String getTitleFontFamily();

	String getTitleFontSize();

	String getTitleFontColour();

	String getTitleFontWeight();

	String getTitleFontStyle();

	String getTitleTextDecoration();

	String getTitleTextAlign();

	String getDescDisplay();

	String getDescFontFamily();

	String getDescFontSize();

	String getDescFontColour();

	String getDescFontWeight();

	String getDescFontStyle();

	String getDescTextDecoration();

	String getDescTextAlign();

	String getBorderStyle();

	String getTitleBorderWidth();

	String getTitleBorderColour();

	String getTitleBackgroundColour();

	/**
	 * Five numbered sort slots; slot n pairs getSortColnByField with getSortDirectionn of the same
	 * number.
	 */
	String getSortCol1ByField();

	String getSortCol2ByField();

	String getSortCol3ByField();

	String getSortCol4ByField();

	String getSortCol5ByField();

	String getSortDirection1();

	String getSortDirection2();

	String getSortDirection3();

	String getSortDirection4();

	String getSortDirection5();

	String getAllowChangeSort();

	/**
	 * The custom header and footer flag sits with the left, centre and right header and footer
	 * texts that follow.
	 */
	String getCustomHdrFtr();

	String getLeftHeader();

	String getCentreHeader();

	String getRightHeader();

	String getLeftFooter();

	String getCentreFooter();

	String getRightFooter();

	/**
	 * The only non-String member: a map from string keys to lists of CustomValue entries.
	 */
	Map<String, ArrayList<CustomValue>> getCustomValues();

	/**
	 * CSV export options: quote escaping, quoting of commas, whether headings are included, and
	 * the character set.
	 */
	String getCsvEscapeQuotes();

	String getCsvQuoteCommas();

	String getCsvIncludeHeadings();

	String getCsvCharset();

	String getPdfPageSize();

	String getPdfOrientation();

	String getPdfUseDefaults();

	String getPdfContentWidth();

	String getPdfScaleToFit();

	String getPdfFitWidth();

	String getPdfPageBreakSection();

	String getPdfPageBreakCodisplays();

	/**
	 * The secured flag and the password are separate getters, both returned as strings.
	 */
	String getPdfIsSecured();

	String getPdfSecurePassword();

	String getPdfCustomMaxImageSizes();

	String getPdfExportTabbedCodisplays();

	String getPdfMaxWidth();

	String getPdfMaxHeight();

	String getPdfCustomHeaderFooterSizes();

	String getPdfHeaderSize();

	String getPdfFooterSize();

	String getPdfCustomCodisplaySizes();

	String getPdfCodisplayLeftSize();

	String getPdfCodisplayRightSize();

	String getPdfCjkFont();

	/**
	 * Header and column locks, followed by the XLS keep-formatting option, close the set of export
	 * settings.
	 */
	String getHeaderLock();

	String getColumnLock();

	String getXlsKeepFormatting();

}
