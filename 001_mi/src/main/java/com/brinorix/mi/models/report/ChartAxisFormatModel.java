/*
 * Declares every axis setting of one chart as a getter, so code that saves or draws axis
 * formatting can read a set of settings through one type. ChartAxisFormatModelSaveImpl fills it by
 * binding posted JSON to fields of the same names. Apart from the two ids, the field ids and the
 * two lists, each value is a String, numbers such as sizes, thickness, decimal places and range
 * limits included, so a consumer parses them itself.
 */
package com.brinorix.mi.models.report;

import java.util.ArrayList;

/**
 * Format settings of a chart's axes: titles, fonts, colours, scales and ranges. A null value means the setting is not stored.
 */
public interface ChartAxisFormatModel {
	/**
	 * With getChartId, this is how a set of settings names its chart; no other getter carries
	 * identity.
	 */
	public Integer getReportId();

	public Integer getChartId();

	public String getXtitle();

	public String getYtitle();

	public String getSecondaryyaxistitle();

	public String getCategoryaxistitlestyle();

	public String getCategoryaxistitlefontfamily();

	public String getCategoryaxistitlefontsize();

	public String getCategoryaxistitlefontcolour();

	public String getCategoryaxistitlefontweight();

	public String getCategoryaxistitlefontstyle();

	public String getRangeaxistitlestyle();

	public String getRangeaxistitlefontfamily();

	public String getRangeaxistitlefontsize();

	public String getRangeaxistitlefontcolour();

	public String getRangeaxistitlefontweight();

	public String getRangeaxistitlefontstyle();

	public String getShowxaxis();

	public String getXaxiscolour();

	public String getXaxisthickness();

	public String getXaxismargin();

	public String getAxisrotation();

	public String getCategoryspacing();

	public String getAxisspacing();

	public String getXaxislabelsstyle();

	public String getXaxislabelsfontfamily();

	public String getXaxislabelsfontsize();

	public String getXaxislabelsfontcolour();

	public String getXaxislabelsfontweight();

	public String getXaxislabelsfontstyle();

	public String getPivotxorder();

	public String getShowyaxis();

	public String getShowyaxisarrow();

	public String getYaxiscolour();

	public String getYaxisthickness();

	public String getYprefix();

	public String getYsuffix();

	public String getYdecimalplaces();

	public String getDesiredtrend();

	public String getAxislocation();

	public String getYaxislabelsstyle();

	public String getYaxislabelsfontfamily();

	public String getYaxislabelsfontsize();

	public String getYaxislabelsfontcolour();

	public String getYaxislabelsfontweight();

	public String getYaxislabelsfontstyle();

	public String getSecondaryyprefix();

	public String getSecondaryysuffix();

	public String getSecondaryydecimalplaces();

	public String getYaxiscontrol();

	public String getAxislowerrange();

	public String getAxisupperrange();

	public String getYaxisscale();

	/**
	 * A list rather than one value, so several reference values can be held; a consumer has to
	 * handle both a null list and an empty one.
	 */
	public ArrayList<String> getYRefLine();

	public String getDomainaxislowerrange();

	public String getDomainaxisupperrange();

	public String getXaxisscale();

	public String getXreflinevalue();

	/**
	 * A second trio beside getAxislowerrange, getAxisupperrange and getYaxisscale, each read on
	 * its own getter.
	 */
	public String getAxislowerrange2();

	public String getAxisupperrange2();

	public String getYaxisscale2();

	public String getXabbreviatename();

	/**
	 * Each entry pairs an Integer with a String in a CustomValue, the same type
	 * ChartCombiFormatModel uses for the parts of a combination chart.
	 */
	public ArrayList<CustomValue<Integer>> getAxisList();

	public Integer getFieldId();

	public String getDataOutputCode();

	public String getChartType();

	public String getDataSetType();

	public Integer getSelectedField();

	public String getXaxisdefault();

	public String getYaxisdefault();

	public String getHidenegativeyprefix();

	public String getXverticalaxistitle();
}
