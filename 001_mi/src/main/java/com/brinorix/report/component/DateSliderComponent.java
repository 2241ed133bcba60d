package com.brinorix.report.component;

import com.brinorix.mi.charting.DateSliderInfo;
import com.brinorix.report.ReportContext;
import com.brinorix.report.render.options.RenderOptions;

import java.io.Serializable;

/**
 * The date slider shown under a time series chart, for narrowing the dates the chart shows.
 */
public class DateSliderComponent implements Serializable {

	private static final long serialVersionUID = 1L;

	private DateSliderInfo dsi = null;
	private Integer chartId = null;

	protected DateSliderComponent(Integer chartId, DateSliderInfo dsi) {
		this.chartId = chartId;
		this.dsi = dsi;
	}

	/**
	 * @return the slider of the chart, null when the chart has none
	 */
	public static DateSliderComponent create(ReportContext context, RenderOptions renderOptions, Integer chartId, int width) {
		DateSliderInfo dsi = DateSliderInfo.create(context, chartId, width, true);
		if (dsi == null) {
			return null;
		}
		return new DateSliderComponent(chartId, dsi);
	}

	public DateSliderInfo getDsi() {
		return dsi;
	}

}
