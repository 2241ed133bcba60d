/*
 * Carries one posted set of axis settings as plain fields, filled through fromJSON, where Gson
 * binds each JSON key to the private field of the same name by reflection. The getters hand back
 * those fields, so the class adds no defaults or checks: a key missing from the JSON leaves its
 * field null, and keys matching no field are dropped. Because binding goes by field name, renaming
 * a field stops that setting from being read from posted JSON, while getter names can change
 * freely. The class has no setters, so after fromJSON returns an instance holds just what the JSON
 * held.
 */
package com.brinorix.mi.models.report;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Axis format settings posted by the chart format page, read from JSON to be saved.
 */
public class ChartAxisFormatModelSaveImpl implements ChartAxisFormatModel {
	/**
	 * Integer, not int, so an absent reportId stays null instead of becoming 0 and can be told
	 * apart from a real id.
	 */
	private Integer reportId;
	private Integer chartId;
	/**
	 * Field names are the JSON keys and must match exactly, case included: a posted xtitle binds
	 * here, a posted xTitle does not.
	 */
	private String xtitle;
	private String ytitle;
	private String secondaryyaxistitle;
	private String categoryaxistitlestyle;
	private String categoryaxistitlefontfamily;
	private String categoryaxistitlefontsize;
	private String categoryaxistitlefontcolour;
	private String categoryaxistitlefontweight;
	private String categoryaxistitlefontstyle;
	private String rangeaxistitlestyle;
	private String rangeaxistitlefontfamily;
	private String rangeaxistitlefontsize;
	private String rangeaxistitlefontcolour;
	private String rangeaxistitlefontweight;
	private String rangeaxistitlefontstyle;
	private String showxaxis;
	private String xaxiscolour;
	private String xaxisthickness;
	private String xaxismargin;
	private String axisrotation;
	private String categoryspacing;
	private String axisspacing;
	private String xaxislabelsstyle;
	private String xaxislabelsfontfamily;
	private String xaxislabelsfontsize;
	private String xaxislabelsfontcolour;
	private String xaxislabelsfontweight;
	private String xaxislabelsfontstyle;
	private String pivotxorder;
	private String showyaxis;
	private String showyaxisarrow;
	private String yaxiscolour;
	private String yaxisthickness;
	private String yprefix;
	private String ysuffix;
	private String ydecimalplaces;
	private String desiredtrend;
	private String axislocation;
	private String yaxislabelsstyle;
	private String yaxislabelsfontfamily;
	private String yaxislabelsfontsize;
	private String yaxislabelsfontcolour;
	private String yaxislabelsfontweight;
	private String yaxislabelsfontstyle;
	private String secondaryyprefix;
	private String secondaryysuffix;
	private String secondaryydecimalplaces;
	private String yaxiscontrol;
	private String axislowerrange;
	private String axisupperrange;
	private String yaxisscale;
	/**
	 * Spelled yRefLine, with a capital R unlike its neighbours, so the posted key must be yRefLine
	 * too; Gson reads the String element type from the declared generic type and builds an
	 * ArrayList.
	 */
	private ArrayList<String> yRefLine;
	private String domainaxislowerrange;
	private String domainaxisupperrange;
	private String xaxisscale;
	private String xreflinevalue;
	private String axislowerrange2;
	private String axisupperrange2;
	private String yaxisscale2;
	private String xabbreviatename;
	/**
	 * Gson uses the declared CustomValue<Integer> type to build each element, so entries arrive as
	 * CustomValue objects rather than raw maps.
	 */
	private ArrayList<CustomValue<Integer>> axisList;
	/**
	 * An Integer, so a JSON number or a numeric string such as "12" binds, while text such as abc
	 * makes fromJSON throw a JsonSyntaxException.
	 */
	private Integer fieldId;
	private String dataOutputCode;
	private String chartType;
	private String dataSetType;
	private Integer selectedField;
	private String xaxisdefault;
	private String yaxisdefault;
	private String hidenegativeyprefix;
	private String xverticalaxistitle;

	/**
	 * @param json the model as JSON
	 * @return the model, or null for null or empty input
	 */
	public static ChartAxisFormatModel fromJSON(String json) {
		// A new Gson with default settings on each call, so keys bind to field names exactly and
		// malformed JSON raises JsonSyntaxException to the caller; the return type shows callers
		// only the interface.
		return new Gson().fromJson(json, ChartAxisFormatModelSaveImpl.class);
	}

	/**
	 * No-argument constructor that Gson can use to create the instance before setting fields;
	 * every field starts null.
	 */
	public ChartAxisFormatModelSaveImpl() {
	}

	@Override
	public Integer getReportId() {
		// Null when the posted JSON had no reportId, so a caller that needs the report has to
		// check.
		return reportId;
	}

	@Override
	public Integer getChartId() {
		return chartId;
	}

	@Override
	public String getXtitle() {
		// Titles come back as posted, with no trimming or escaping here.
		return xtitle;
	}

	@Override
	public String getYtitle() {
		return ytitle;
	}

	@Override
	public String getSecondaryyaxistitle() {
		return secondaryyaxistitle;
	}

	@Override
	public String getCategoryaxistitlestyle() {
		return categoryaxistitlestyle;
	}

	@Override
	public String getCategoryaxistitlefontfamily() {
		return categoryaxistitlefontfamily;
	}

	@Override
	public String getCategoryaxistitlefontsize() {
		return categoryaxistitlefontsize;
	}

	@Override
	public String getCategoryaxistitlefontcolour() {
		return categoryaxistitlefontcolour;
	}

	@Override
	public String getCategoryaxistitlefontweight() {
		return categoryaxistitlefontweight;
	}

	@Override
	public String getCategoryaxistitlefontstyle() {
		return categoryaxistitlefontstyle;
	}

	@Override
	public String getRangeaxistitlestyle() {
		return rangeaxistitlestyle;
	}

	@Override
	public String getRangeaxistitlefontfamily() {
		return rangeaxistitlefontfamily;
	}

	@Override
	public String getRangeaxistitlefontsize() {
		return rangeaxistitlefontsize;
	}

	@Override
	public String getRangeaxistitlefontcolour() {
		return rangeaxistitlefontcolour;
	}

	@Override
	public String getRangeaxistitlefontweight() {
		return rangeaxistitlefontweight;
	}

	@Override
	public String getRangeaxistitlefontstyle() {
		return rangeaxistitlefontstyle;
	}

	@Override
	public String getShowxaxis() {
		return showxaxis;
	}

	@Override
	public String getXaxiscolour() {
		// Colours, like the other style values, are the exact posted strings; their format is
		// whatever the page sent.
		return xaxiscolour;
	}

	@Override
	public String getXaxisthickness() {
		return xaxisthickness;
	}

	@Override
	public String getXaxismargin() {
		return xaxismargin;
	}

	@Override
	public String getAxisrotation() {
		return axisrotation;
	}

	@Override
	public String getCategoryspacing() {
		return categoryspacing;
	}

	@Override
	public String getAxisspacing() {
		return axisspacing;
	}

	@Override
	public String getXaxislabelsstyle() {
		return xaxislabelsstyle;
	}

	@Override
	public String getXaxislabelsfontfamily() {
		return xaxislabelsfontfamily;
	}

	@Override
	public String getXaxislabelsfontsize() {
		return xaxislabelsfontsize;
	}

	@Override
	public String getXaxislabelsfontcolour() {
		return xaxislabelsfontcolour;
	}

	@Override
	public String getXaxislabelsfontweight() {
		return xaxislabelsfontweight;
	}

	@Override
	public String getXaxislabelsfontstyle() {
		return xaxislabelsfontstyle;
	}

	@Override
	public String getPivotxorder() {
		return pivotxorder;
	}

	@Override
	public String getShowyaxis() {
		return showyaxis;
	}

	@Override
	public String getShowyaxisarrow() {
		return showyaxisarrow;
	}

	@Override
	public String getYaxiscolour() {
		return yaxiscolour;
	}

	@Override
	public String getYaxisthickness() {
		return yaxisthickness;
	}

	@Override
	public String getYprefix() {
		return yprefix;
	}

	@Override
	public String getYsuffix() {
		return ysuffix;
	}

	@Override
	public String getYdecimalplaces() {
		// A String, so a posted number such as 2 arrives as the text "2", which Gson converts, and
		// a consumer must parse it back.
		return ydecimalplaces;
	}

	@Override
	public String getDesiredtrend() {
		return desiredtrend;
	}

	@Override
	public String getAxislocation() {
		return axislocation;
	}

	@Override
	public String getYaxislabelsstyle() {
		return yaxislabelsstyle;
	}

	@Override
	public String getYaxislabelsfontfamily() {
		return yaxislabelsfontfamily;
	}

	@Override
	public String getYaxislabelsfontsize() {
		return yaxislabelsfontsize;
	}

	@Override
	public String getYaxislabelsfontcolour() {
		return yaxislabelsfontcolour;
	}

	@Override
	public String getYaxislabelsfontweight() {
		return yaxislabelsfontweight;
	}

	@Override
	public String getYaxislabelsfontstyle() {
		return yaxislabelsfontstyle;
	}

	@Override
	public String getSecondaryyprefix() {
		return secondaryyprefix;
	}

	@Override
	public String getSecondaryysuffix() {
		return secondaryysuffix;
	}

	@Override
	public String getSecondaryydecimalplaces() {
		return secondaryydecimalplaces;
	}

	@Override
	public String getYaxiscontrol() {
		return yaxiscontrol;
	}

	@Override
	public String getAxislowerrange() {
		// Range limits are text too; a posted 10.5 comes back as "10.5", and nothing here checks
		// that the lower limit is below the upper one.
		return axislowerrange;
	}

	@Override
	public String getAxisupperrange() {
		return axisupperrange;
	}

	@Override
	public String getYaxisscale() {
		return yaxisscale;
	}

	@Override
	public ArrayList<String> getYRefLine() {
		// Returns the list Gson built, not a copy, so a change made by one caller is seen by every
		// later reader of this model.
		return yRefLine;
	}

	@Override
	public String getDomainaxislowerrange() {
		return domainaxislowerrange;
	}

	@Override
	public String getDomainaxisupperrange() {
		return domainaxisupperrange;
	}

	@Override
	public String getXaxisscale() {
		return xaxisscale;
	}

	@Override
	public String getXreflinevalue() {
		return xreflinevalue;
	}

	@Override
	public String getAxislowerrange2() {
		return axislowerrange2;
	}

	@Override
	public String getAxisupperrange2() {
		return axisupperrange2;
	}

	@Override
	public String getYaxisscale2() {
		return yaxisscale2;
	}

	@Override
	public String getXabbreviatename() {
		return xabbreviatename;
	}

	@Override
	public ArrayList<CustomValue<Integer>> getAxisList() {
		// The same list on every call: null when the key was absent, empty when the JSON held [].
		return axisList;
	}

	@Override
	public Integer getFieldId() {
		return fieldId;
	}

	@Override
	public String getDataOutputCode() {
		return dataOutputCode;
	}

	@Override
	public String getChartType() {
		return chartType;
	}

	@Override
	public String getDataSetType() {
		return dataSetType;
	}

	@Override
	public Integer getSelectedField() {
		return selectedField;
	}

	@Override
	public String getXaxisdefault() {
		return xaxisdefault;
	}

	@Override
	public String getYaxisdefault() {
		return yaxisdefault;
	}

	@Override
	public String getHidenegativeyprefix() {
		return hidenegativeyprefix;
	}

	@Override
	public String getXverticalaxistitle() {
		// Each getter mirrors one field one for one, so adding a setting means a field here, a
		// getter in ChartAxisFormatModel and the same key in the posted JSON.
		return xverticalaxistitle;
	}
}
