package com.brinorix.mi.models.report;

/**
 * Settings of a field that splits a report into sections: whether sections are tabs or pages and how their titles look. A null value means the setting is not stored.
 */
public interface SectionFormatModel {
	public Integer getReportId();

	public Integer getSectionId();

	public String getSectiontab();

	public String getSectionpage();

	public String getBreakstyle();

	public String getDatafontfamily();

	public String getDatafontsize();

	public String getDatafontcolour();

	public String getDatafontweight();

	public String getDatafontstyle();

	public String getBackgroundcolour();

	public String getTextalign();
}
