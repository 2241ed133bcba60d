/*
 * Holds one posted set of background settings in fields that Gson fills by name in fromJSON; the
 * getters return the fields untouched. A key absent from the JSON leaves its field null and
 * unknown keys are ignored, so the field names here are the JSON contract and renaming one stops
 * that setting from binding. Both ids are Integers, so absent ids read as null rather than 0.
 */
package com.brinorix.mi.models.report;

import com.google.gson.Gson;

/**
 * Background format settings of a chart: chart and plot background colours, gradients, images, borders and grid lines posted by the chart format page, read from JSON to be saved.
 */
public class ChartBackgroundFormatModelSaveImpl implements ChartBackgroundFormatModel {
	private Integer reportId;
	private Integer chartId;
	private String backgroundstyle;
	private String backgroundcolour;
	private String backgroundcolour2;
	private String backgroundgradientstyle;
	private String borderstyle;
	private String bordercolour;
	/**
	 * A posted number such as 2 binds to this String as the text "2", since Gson converts it, so
	 * the page may send either form.
	 */
	private String borderwidth;
	private String plotbackgroundstyle;
	private String plotbackgroundcolour;
	private String plotbackgroundcolour2;
	private String plotbackgroundgradientstyle;
	private String plotborderstyle;
	private String plotbordercolour;
	private String plotborderwidth;
	private String chartbgimg;
	private String chartbgimgopacity;
	private String plotbgimg;
	private String plotbgimgopacity;
	private String backgroundimagelocation;
	private String showgridlines;
	private String radargrid;
	private String radarticks;
	private String outlinecolour;
	private String outlineopacity;
	private String shadowsize;

	/**
	 * @param json the model as JSON
	 * @return the model, or null for null or empty input
	 */
	public static ChartBackgroundFormatModel fromJSON(String json) {
		// Default Gson, so malformed JSON throws JsonSyntaxException to the caller; the declared
		// return type shows callers only the interface.
		return new Gson().fromJson(json, ChartBackgroundFormatModelSaveImpl.class);
	}

	/**
	 * No-argument constructor for Gson; every field starts null until the JSON sets it.
	 */
	public ChartBackgroundFormatModelSaveImpl() {
	}

	@Override
	public Integer getReportId() {
		// Null when the JSON carried no reportId; nothing here falls back to another source.
		return reportId;
	}

	@Override
	public Integer getChartId() {
		return chartId;
	}

	@Override
	public String getBackgroundstyle() {
		return backgroundstyle;
	}

	@Override
	public String getBackgroundcolour() {
		return backgroundcolour;
	}

	@Override
	public String getBackgroundcolour2() {
		return backgroundcolour2;
	}

	@Override
	public String getBackgroundgradientstyle() {
		return backgroundgradientstyle;
	}

	@Override
	public String getBorderstyle() {
		return borderstyle;
	}

	@Override
	public String getBordercolour() {
		return bordercolour;
	}

	@Override
	public String getBorderwidth() {
		return borderwidth;
	}

	@Override
	public String getPlotbackgroundstyle() {
		return plotbackgroundstyle;
	}

	@Override
	public String getPlotbackgroundcolour() {
		return plotbackgroundcolour;
	}

	@Override
	public String getPlotbackgroundcolour2() {
		return plotbackgroundcolour2;
	}

	@Override
	public String getPlotbackgroundgradientstyle() {
		return plotbackgroundgradientstyle;
	}

	@Override
	public String getPlotborderstyle() {
		return plotborderstyle;
	}

	@Override
	public String getPlotbordercolour() {
		return plotbordercolour;
	}

	@Override
	public String getPlotborderwidth() {
		return plotborderwidth;
	}

	@Override
	public String getChartbgimg() {
		// The image value is whatever text was posted; nothing checks it here.
		return chartbgimg;
	}

	@Override
	public String getChartbgimgopacity() {
		return chartbgimgopacity;
	}

	@Override
	public String getPlotbgimg() {
		return plotbgimg;
	}

	@Override
	public String getPlotbgimgopacity() {
		return plotbgimgopacity;
	}

	@Override
	public String getBackgroundimagelocation() {
		return backgroundimagelocation;
	}

	@Override
	public String getShowgridlines() {
		return showgridlines;
	}

	@Override
	public String getRadargrid() {
		return radargrid;
	}

	@Override
	public String getRadarticks() {
		return radarticks;
	}

	@Override
	public String getOutlinecolour() {
		return outlinecolour;
	}

	@Override
	public String getOutlineopacity() {
		return outlineopacity;
	}

	@Override
	public String getShadowsize() {
		// The 27 fields map one for one onto the 27 getters of ChartBackgroundFormatModel.
		return shadowsize;
	}
}
