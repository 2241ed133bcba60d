package com.brinorix.mi.models.report;

/**
 * Legend format settings of a chart: whether and where it shows, its title font, background and border. A null value means the setting is not stored.
 */
public interface ChartLegendFormatModel {
	public Integer getReportId();

	public Integer getChartId();

	public String getShowlegend();

	public String getLegendposition();

	public String getLegendtitlestyle();

	public String getLegendtitlefontfamily();

	public String getLegendtitlefontsize();

	public String getLegendtitlefontcolour();

	public String getLegendtitlefontweight();

	public String getLegendtitlefontstyle();

	public String getLegendfontfamily();

	public String getLegendfontsize();

	public String getLegendfontcolour();

	public String getLegendbackgroundcolour();

	public String getLegendborderstyle();

	public String getLegendbordercolour();

	public String getLegendborderwidth();

	public String getShowannotationkey();
}
