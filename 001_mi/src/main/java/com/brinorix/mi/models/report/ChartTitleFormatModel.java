package com.brinorix.mi.models.report;

/**
 * Title format settings of a chart: the title text, where it comes from, its style, font and alignment. A null value means the setting is not stored.
 */
public interface ChartTitleFormatModel {
	public Integer getReportId();

	public Integer getChartId();

	public String getTitle();

	public String getCharttitlesource();

	public String getCharttitlestyle();

	public String getCharttitlealignment();

	public String getTitlestyle();

	public String getTitlefontfamily();

	public String getTitlefontsize();

	public String getTitlefontcolour();

	public String getTitlefontweight();

	public String getTitlefontstyle();

	public String getHorizontalalign();

	public String getVerticalalign();
}
