package com.brinorix.mi.models.report;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;

/**
 * Title format settings of a chart: the title text, where it comes from, its style, font and alignment. Values are read from the CHART formats stored for the chart.
 */
public class ChartTitleFormatModelImpl extends AbstractChartFormatModelImpl implements ChartTitleFormatModel {

	/**
	 * @param rwb the report
	 * @param chartId the chart
	 * @param sb the current session
	 */
	public ChartTitleFormatModelImpl(ReportWrapperBean rwb, Integer chartId, SessionBean sb) {
		super(rwb, chartId);
	}

	/**
	 * @return the stored description of the given CHART format of this chart, or null
	 */
	private String description(String code) {
		ReportFormatBean bean = rwb.getReportFormat("CHART", null, code, null, chartId);
		return bean == null ? null : bean.getDescription();
	}

	@Override
	public String getTitle() {
		return description("TITLE");
	}

	@Override
	public String getCharttitlesource() {
		return format("CHARTTITLESOURCE");
	}

	@Override
	public String getCharttitlestyle() {
		return format("CHARTTITLESTYLE");
	}

	@Override
	public String getCharttitlealignment() {
		return format("CHARTTITLEALIGNMENT");
	}

	@Override
	public String getTitlestyle() {
		return format("TITLESTYLE");
	}

	@Override
	public String getTitlefontfamily() {
		return format("TITLEFONTFAMILY");
	}

	@Override
	public String getTitlefontsize() {
		return format("TITLEFONTSIZE");
	}

	@Override
	public String getTitlefontcolour() {
		return format("TITLEFONTCOLOUR");
	}

	@Override
	public String getTitlefontweight() {
		return format("TITLEFONTWEIGHT");
	}

	@Override
	public String getTitlefontstyle() {
		return format("TITLEFONTSTYLE");
	}

	@Override
	public String getHorizontalalign() {
		return format("HORIZONTALALIGN");
	}

	@Override
	public String getVerticalalign() {
		return format("VERTICALALIGN");
	}
}
