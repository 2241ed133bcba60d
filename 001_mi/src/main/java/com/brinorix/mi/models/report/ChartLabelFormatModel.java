/*
 * Lists a chart's label format settings as string getters, one for each stored format. One
 * implementation reads stored CHART formats and another holds values posted as JSON, so both sides
 * share the same names: getValuefontsize maps to code VALUEFONTSIZE in the stored model and to key
 * "valuefontsize" in posted JSON.
 */
package com.brinorix.mi.models.report;

/**
 * Data label format settings of a chart: which labels show, their style, background, border and fonts. A null value means the setting is not stored.
 */
public interface ChartLabelFormatModel {
	/**
	 * Report and chart ids tell which chart the settings belong to.
	 */
	public Integer getReportId();

	public Integer getChartId();

	public String getLabeldisplay();

	public String getLabeldisplaycategory();

	public String getLabeldisplayvalue();

	public String getLabeldisplaypercentage();

	public String getLabelfields();

	public String getLabeltitlestyle();

	public String getLabeltitlehideline();

	public String getLabeltitleshadowcolour();

	public String getLabelbackgroundstyle();

	public String getLabelbackgroundcolour();

	/**
	 * A second background colour, kept apart from the first.
	 */
	public String getLabelbackgroundcolour2();

	public String getLabelbackgroundgradientstyle();

	public String getLabelborderstyle();

	public String getLabelbordercolour();

	public String getLabelborderwidth();

	/**
	 * The value settings and the number value settings below are two separate font sets, each with
	 * its own codes.
	 */
	public String getValuestyle();

	public String getValuefontfamily();

	public String getValuefontsize();

	public String getValuefontcolour();

	public String getValuefontweight();

	public String getValuefontstyle();

	public String getNumbervaluestyle();

	public String getNumbervaluefontfamily();

	public String getNumbervaluefontsize();

	public String getNumbervaluefontcolour();

	public String getNumbervaluefontweight();

	public String getNumbervaluefontstyle();

	public String getPielabel();

	public String getBarlabel();

	public String getStackedtotal();

	public String getSerieslabel();
}
