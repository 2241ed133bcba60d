package com.brinorix.mi.models.report;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportWrapperBean;

/**
 * Legend format settings of a chart: whether and where it shows, its title font, background and border. Values are read from the CHART formats stored for the chart.
 */
public class ChartLegendFormatModelImpl extends AbstractChartFormatModelImpl implements ChartLegendFormatModel {

	/**
	 * @param rwb the report
	 * @param chartId the chart
	 * @param sb the current session
	 */
	public ChartLegendFormatModelImpl(ReportWrapperBean rwb, Integer chartId, SessionBean sb) {
		super(rwb, chartId);
	}

	@Override
	public String getShowlegend() {
		return format("SHOWLEGEND");
	}

	@Override
	public String getLegendposition() {
		return format("LEGENDPOSITION");
	}

	@Override
	public String getLegendtitlestyle() {
		return format("LEGENDTITLESTYLE");
	}

	@Override
	public String getLegendtitlefontfamily() {
		return format("LEGENDTITLEFONTFAMILY");
	}

	@Override
	public String getLegendtitlefontsize() {
		return format("LEGENDTITLEFONTSIZE");
	}

	@Override
	public String getLegendtitlefontcolour() {
		return format("LEGENDTITLEFONTCOLOUR");
	}

	@Override
	public String getLegendtitlefontweight() {
		return format("LEGENDTITLEFONTWEIGHT");
	}

	@Override
	public String getLegendtitlefontstyle() {
		return format("LEGENDTITLEFONTSTYLE");
	}

	@Override
	public String getLegendfontfamily() {
		return format("LEGENDFONTFAMILY");
	}

	@Override
	public String getLegendfontsize() {
		return format("LEGENDFONTSIZE");
	}

	@Override
	public String getLegendfontcolour() {
		return format("LEGENDFONTCOLOUR");
	}

	@Override
	public String getLegendbackgroundcolour() {
		return format("LEGENDBACKGROUNDCOLOUR");
	}

	@Override
	public String getLegendborderstyle() {
		return format("LEGENDBORDERSTYLE");
	}

	@Override
	public String getLegendbordercolour() {
		return format("LEGENDBORDERCOLOUR");
	}

	@Override
	public String getLegendborderwidth() {
		return format("LEGENDBORDERWIDTH");
	}

	@Override
	public String getShowannotationkey() {
		return format("SHOWANNOTATIONKEY");
	}
}
