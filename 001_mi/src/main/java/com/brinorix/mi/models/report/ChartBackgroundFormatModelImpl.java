/*
 * Reads a chart's background settings through the inherited format method: each getter passes one
 * fixed upper-case code and returns what comes back. The class keeps no state of its own; the
 * report and chart it works on, and the getReportId and getChartId the interface needs, come from
 * the superclass. It implements the same interface as ChartBackgroundFormatModelSaveImpl, which
 * carries these settings as posted JSON, so a consumer can take either.
 */
package com.brinorix.mi.models.report;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportWrapperBean;

/**
 * Background format settings of a chart: chart and plot background colours, gradients, images, borders and grid lines. Values are read from the CHART formats stored for the chart.
 */
public class ChartBackgroundFormatModelImpl extends AbstractChartFormatModelImpl implements ChartBackgroundFormatModel {

	/**
	 * @param rwb the report
	 * @param chartId the chart
	 * @param sb the current session
	 */
	public ChartBackgroundFormatModelImpl(ReportWrapperBean rwb, Integer chartId, SessionBean sb) {
		// The report and chart are kept by the superclass; this class stores neither.
		super(rwb, chartId);
	}

	@Override
	public String getBackgroundstyle() {
		// Each code is the getter's name after get, upper-cased, so getBackgroundstyle reads
		// BACKGROUNDSTYLE; new settings should keep that pattern so getter and code stay easy to
		// match.
		return format("BACKGROUNDSTYLE");
	}

	@Override
	public String getBackgroundcolour() {
		return format("BACKGROUNDCOLOUR");
	}

	@Override
	public String getBackgroundcolour2() {
		// Codes ending in 2 are settings of their own, read by a separate lookup from their base
		// codes.
		return format("BACKGROUNDCOLOUR2");
	}

	@Override
	public String getBackgroundgradientstyle() {
		return format("BACKGROUNDGRADIENTSTYLE");
	}

	@Override
	public String getBorderstyle() {
		return format("BORDERSTYLE");
	}

	@Override
	public String getBordercolour() {
		return format("BORDERCOLOUR");
	}

	@Override
	public String getBorderwidth() {
		return format("BORDERWIDTH");
	}

	@Override
	public String getPlotbackgroundstyle() {
		return format("PLOTBACKGROUNDSTYLE");
	}

	@Override
	public String getPlotbackgroundcolour() {
		return format("PLOTBACKGROUNDCOLOUR");
	}

	@Override
	public String getPlotbackgroundcolour2() {
		return format("PLOTBACKGROUNDCOLOUR2");
	}

	@Override
	public String getPlotbackgroundgradientstyle() {
		return format("PLOTBACKGROUNDGRADIENTSTYLE");
	}

	@Override
	public String getPlotborderstyle() {
		return format("PLOTBORDERSTYLE");
	}

	@Override
	public String getPlotbordercolour() {
		return format("PLOTBORDERCOLOUR");
	}

	@Override
	public String getPlotborderwidth() {
		return format("PLOTBORDERWIDTH");
	}

	@Override
	public String getChartbgimg() {
		// Image settings come back as the text the format holds, with nothing loaded or checked
		// here.
		return format("CHARTBGIMG");
	}

	@Override
	public String getChartbgimgopacity() {
		return format("CHARTBGIMGOPACITY");
	}

	@Override
	public String getPlotbgimg() {
		return format("PLOTBGIMG");
	}

	@Override
	public String getPlotbgimgopacity() {
		return format("PLOTBGIMGOPACITY");
	}

	@Override
	public String getBackgroundimagelocation() {
		return format("BACKGROUNDIMAGELOCATION");
	}

	@Override
	public String getShowgridlines() {
		return format("SHOWGRIDLINES");
	}

	@Override
	public String getRadargrid() {
		return format("RADARGRID");
	}

	@Override
	public String getRadarticks() {
		return format("RADARTICKS");
	}

	@Override
	public String getOutlinecolour() {
		return format("OUTLINECOLOUR");
	}

	@Override
	public String getOutlineopacity() {
		return format("OUTLINEOPACITY");
	}

	@Override
	public String getShadowsize() {
		// The codes here match the getters of ChartBackgroundFormatModel one for one, 25 beside
		// the two ids.
		return format("SHADOWSIZE");
	}
}
