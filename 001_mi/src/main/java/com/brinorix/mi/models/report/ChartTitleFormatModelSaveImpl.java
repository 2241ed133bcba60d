package com.brinorix.mi.models.report;

import com.google.gson.Gson;

/**
 * Title format settings of a chart: the title text, where it comes from, its style, font and alignment posted by the chart format page, read from JSON to be saved.
 */
public class ChartTitleFormatModelSaveImpl implements ChartTitleFormatModel {
	private Integer reportId;
	private Integer chartId;
	private String title;
	private String charttitlesource;
	private String charttitlestyle;
	private String charttitlealignment;
	private String titlestyle;
	private String titlefontfamily;
	private String titlefontsize;
	private String titlefontcolour;
	private String titlefontweight;
	private String titlefontstyle;
	private String horizontalalign;
	private String verticalalign;

	/**
	 * @param json the model as JSON
	 * @return the model, or null for null or empty input
	 */
	public static ChartTitleFormatModel fromJSON(String json) {
		return new Gson().fromJson(json, ChartTitleFormatModelSaveImpl.class);
	}

	public ChartTitleFormatModelSaveImpl() {
	}

	@Override
	public Integer getReportId() {
		return reportId;
	}

	@Override
	public Integer getChartId() {
		return chartId;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getCharttitlesource() {
		return charttitlesource;
	}

	@Override
	public String getCharttitlestyle() {
		return charttitlestyle;
	}

	@Override
	public String getCharttitlealignment() {
		return charttitlealignment;
	}

	@Override
	public String getTitlestyle() {
		return titlestyle;
	}

	@Override
	public String getTitlefontfamily() {
		return titlefontfamily;
	}

	@Override
	public String getTitlefontsize() {
		return titlefontsize;
	}

	@Override
	public String getTitlefontcolour() {
		return titlefontcolour;
	}

	@Override
	public String getTitlefontweight() {
		return titlefontweight;
	}

	@Override
	public String getTitlefontstyle() {
		return titlefontstyle;
	}

	@Override
	public String getHorizontalalign() {
		return horizontalalign;
	}

	@Override
	public String getVerticalalign() {
		return verticalalign;
	}
}
