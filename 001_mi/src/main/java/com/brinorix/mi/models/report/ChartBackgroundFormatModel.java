package com.brinorix.mi.models.report;

/**
 * Background format settings of a chart: chart and plot background colours, gradients, images, borders and grid lines. A null value means the setting is not stored.
 */
public interface ChartBackgroundFormatModel {
	public Integer getReportId();

	public Integer getChartId();

	public String getBackgroundstyle();

	public String getBackgroundcolour();

	public String getBackgroundcolour2();

	public String getBackgroundgradientstyle();

	public String getBorderstyle();

	public String getBordercolour();

	public String getBorderwidth();

	public String getPlotbackgroundstyle();

	public String getPlotbackgroundcolour();

	public String getPlotbackgroundcolour2();

	public String getPlotbackgroundgradientstyle();

	public String getPlotborderstyle();

	public String getPlotbordercolour();

	public String getPlotborderwidth();

	public String getChartbgimg();

	public String getChartbgimgopacity();

	public String getPlotbgimg();

	public String getPlotbgimgopacity();

	public String getBackgroundimagelocation();

	public String getShowgridlines();

	public String getRadargrid();

	public String getRadarticks();

	public String getOutlinecolour();

	public String getOutlineopacity();

	public String getShadowsize();
}
