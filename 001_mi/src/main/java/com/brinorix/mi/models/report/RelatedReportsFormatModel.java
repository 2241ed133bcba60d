package com.brinorix.mi.models.report;

/**
 * Settings of a column that links to related reports: how the link is shown and where the related report opens. A null value means the setting is not stored.
 */
public interface RelatedReportsFormatModel {
	public Integer getReportId();

	public Integer getColumnId();

	public String getLinkstyle();

	public String getLinktarget();

	public String getDisplaycolumn();

	public String getTextalign();

	public String getDatafontcolour();
}
