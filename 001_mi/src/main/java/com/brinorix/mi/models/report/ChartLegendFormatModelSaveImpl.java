/*
 * Holds legend settings posted as JSON, filled by Gson through the private fields. Each JSON key
 * must match a field name exactly, such as "legendposition". Keys left out stay null. Values are
 * kept as posted text with no conversion, and each getter returns its field unchanged.
 */
package com.brinorix.mi.models.report;

import com.google.gson.Gson;

/**
 * Legend format settings of a chart: whether and where it shows, its title font, background and border posted by the chart format page, read from JSON to be saved.
 */
public class ChartLegendFormatModelSaveImpl implements ChartLegendFormatModel {
	/**
	 * Report and chart ids come from the posted JSON and name the chart these settings are for.
	 */
	private Integer reportId;
	private Integer chartId;
	/**
	 * Kept as text, so a posted true is held as "true" and not as a boolean.
	 */
	private String showlegend;
	private String legendposition;
	/**
	 * The legend title style and fonts are set apart from the legend body fonts that follow.
	 */
	private String legendtitlestyle;
	private String legendtitlefontfamily;
	private String legendtitlefontsize;
	private String legendtitlefontcolour;
	private String legendtitlefontweight;
	private String legendtitlefontstyle;
	/**
	 * The legend body fonts are separate from the title fonts above.
	 */
	private String legendfontfamily;
	private String legendfontsize;
	private String legendfontcolour;
	private String legendbackgroundcolour;
	private String legendborderstyle;
	private String legendbordercolour;
	private String legendborderwidth;
	private String showannotationkey;

	/**
	 * @param json the model as JSON
	 * @return the model, or null for null or empty input
	 */
	public static ChartLegendFormatModel fromJSON(String json) {
		// A plain Gson with no adapters; malformed JSON makes it throw a JsonSyntaxException.
		return new Gson().fromJson(json, ChartLegendFormatModelSaveImpl.class);
	}

	/**
	 * Gson can create the object through this no-argument constructor before it sets the fields.
	 */
	public ChartLegendFormatModelSaveImpl() {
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
	public String getShowlegend() {
		return showlegend;
	}

	@Override
	public String getLegendposition() {
		return legendposition;
	}

	@Override
	public String getLegendtitlestyle() {
		return legendtitlestyle;
	}

	@Override
	public String getLegendtitlefontfamily() {
		return legendtitlefontfamily;
	}

	@Override
	public String getLegendtitlefontsize() {
		return legendtitlefontsize;
	}

	@Override
	public String getLegendtitlefontcolour() {
		return legendtitlefontcolour;
	}

	@Override
	public String getLegendtitlefontweight() {
		return legendtitlefontweight;
	}

	@Override
	public String getLegendtitlefontstyle() {
		return legendtitlefontstyle;
	}

	@Override
	public String getLegendfontfamily() {
		return legendfontfamily;
	}

	@Override
	public String getLegendfontsize() {
		return legendfontsize;
	}

	@Override
	public String getLegendfontcolour() {
		return legendfontcolour;
	}

	@Override
	public String getLegendbackgroundcolour() {
		return legendbackgroundcolour;
	}

	@Override
	public String getLegendborderstyle() {
		return legendborderstyle;
	}

	@Override
	public String getLegendbordercolour() {
		return legendbordercolour;
	}

	@Override
	public String getLegendborderwidth() {
		return legendborderwidth;
	}

	@Override
	public String getShowannotationkey() {
		// Returned as posted, or null when the JSON has no such key.
		return showannotationkey;
	}
}
