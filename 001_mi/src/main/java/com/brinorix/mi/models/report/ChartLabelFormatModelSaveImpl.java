/*
 * Holds label settings posted as JSON, filled by Gson through the private fields. Each JSON key
 * must match a field name exactly, for example "labelbordercolour" or "numbervaluefontsize". Keys
 * left out stay null. Values are kept as posted text with no checking, and each getter returns its
 * field unchanged for the code that saves it.
 */
package com.brinorix.mi.models.report;

import com.google.gson.Gson;

/**
 * Data label format settings of a chart: which labels show, their style, background, border and fonts posted by the chart format page, read from JSON to be saved.
 */
public class ChartLabelFormatModelSaveImpl implements ChartLabelFormatModel {
	/**
	 * Report and chart ids come from the posted JSON, naming the chart these settings belong to.
	 */
	private Integer reportId;
	private Integer chartId;
	/**
	 * The four display fields say which labels show: the overall switch, then category, value and
	 * percentage.
	 */
	private String labeldisplay;
	private String labeldisplaycategory;
	private String labeldisplayvalue;
	private String labeldisplaypercentage;
	private String labelfields;
	private String labeltitlestyle;
	private String labeltitlehideline;
	private String labeltitleshadowcolour;
	private String labelbackgroundstyle;
	private String labelbackgroundcolour;
	/**
	 * Second background colour, posted apart from the first.
	 */
	private String labelbackgroundcolour2;
	private String labelbackgroundgradientstyle;
	private String labelborderstyle;
	private String labelbordercolour;
	private String labelborderwidth;
	/**
	 * The value fields and the number value fields below are two separate font sets with their own
	 * keys.
	 */
	private String valuestyle;
	private String valuefontfamily;
	private String valuefontsize;
	private String valuefontcolour;
	private String valuefontweight;
	private String valuefontstyle;
	/**
	 * Number value fonts are posted under their own keys rather than sharing the value font ones.
	 */
	private String numbervaluestyle;
	private String numbervaluefontfamily;
	private String numbervaluefontsize;
	private String numbervaluefontcolour;
	private String numbervaluefontweight;
	private String numbervaluefontstyle;
	/**
	 * The last four fields carry the pie, bar, stacked total and series label settings, each as
	 * one text value.
	 */
	private String pielabel;
	private String barlabel;
	private String stackedtotal;
	private String serieslabel;

	/**
	 * @param json the model as JSON
	 * @return the model, or null for null or empty input
	 */
	public static ChartLabelFormatModel fromJSON(String json) {
		// A plain Gson with no adapters; JSON numbers or booleans posted for these String fields
		// are read as their text, so true becomes "true".
		return new Gson().fromJson(json, ChartLabelFormatModelSaveImpl.class);
	}

	/**
	 * Gson can create the object through this no-argument constructor before it sets the fields.
	 */
	public ChartLabelFormatModelSaveImpl() {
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
	public String getLabeldisplay() {
		// This getter and the others return exactly what was posted, or null when the key was
		// absent.
		return labeldisplay;
	}

	@Override
	public String getLabeldisplaycategory() {
		return labeldisplaycategory;
	}

	@Override
	public String getLabeldisplayvalue() {
		return labeldisplayvalue;
	}

	@Override
	public String getLabeldisplaypercentage() {
		return labeldisplaypercentage;
	}

	@Override
	public String getLabelfields() {
		return labelfields;
	}

	@Override
	public String getLabeltitlestyle() {
		return labeltitlestyle;
	}

	@Override
	public String getLabeltitlehideline() {
		return labeltitlehideline;
	}

	@Override
	public String getLabeltitleshadowcolour() {
		return labeltitleshadowcolour;
	}

	@Override
	public String getLabelbackgroundstyle() {
		return labelbackgroundstyle;
	}

	@Override
	public String getLabelbackgroundcolour() {
		return labelbackgroundcolour;
	}

	@Override
	public String getLabelbackgroundcolour2() {
		return labelbackgroundcolour2;
	}

	@Override
	public String getLabelbackgroundgradientstyle() {
		return labelbackgroundgradientstyle;
	}

	@Override
	public String getLabelborderstyle() {
		return labelborderstyle;
	}

	@Override
	public String getLabelbordercolour() {
		return labelbordercolour;
	}

	@Override
	public String getLabelborderwidth() {
		return labelborderwidth;
	}

	@Override
	public String getValuestyle() {
		return valuestyle;
	}

	@Override
	public String getValuefontfamily() {
		return valuefontfamily;
	}

	@Override
	public String getValuefontsize() {
		return valuefontsize;
	}

	@Override
	public String getValuefontcolour() {
		return valuefontcolour;
	}

	@Override
	public String getValuefontweight() {
		return valuefontweight;
	}

	@Override
	public String getValuefontstyle() {
		return valuefontstyle;
	}

	@Override
	public String getNumbervaluestyle() {
		return numbervaluestyle;
	}

	@Override
	public String getNumbervaluefontfamily() {
		return numbervaluefontfamily;
	}

	@Override
	public String getNumbervaluefontsize() {
		return numbervaluefontsize;
	}

	@Override
	public String getNumbervaluefontcolour() {
		return numbervaluefontcolour;
	}

	@Override
	public String getNumbervaluefontweight() {
		return numbervaluefontweight;
	}

	@Override
	public String getNumbervaluefontstyle() {
		return numbervaluefontstyle;
	}

	@Override
	public String getPielabel() {
		return pielabel;
	}

	@Override
	public String getBarlabel() {
		return barlabel;
	}

	@Override
	public String getStackedtotal() {
		return stackedtotal;
	}

	@Override
	public String getSerieslabel() {
		// Like every other getter here, this one does no conversion, so the caller must interpret
		// the text.
		return serieslabel;
	}
}
