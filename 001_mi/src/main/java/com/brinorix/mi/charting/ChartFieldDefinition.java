package com.brinorix.mi.charting;

/**
 * One field area of a chart type: the resource key of its label, the chart field location
 * (axis code) its fields are stored under, how many fields it takes (-1 for any number), whether
 * the chart needs a field there, which fields may be placed there, the key of its icon and
 * whether the fields there can carry trends and other analytic functions.
 */
public class ChartFieldDefinition {

	/**
	 * Which report fields an area accepts.
	 */
	public enum FieldRule {
		/** any field */
		NONE,
		/** a measure */
		MEASURE,
		/** a field that is not a measure */
		DIMENSION,
		/** a date field */
		DATE,
		/** a geometry field */
		GEOMETRY,
		/** a measure or a date field */
		MEASUREORDATE,
		/** a date field that steps the animation */
		ANIMATION,
		/** a trend on a field already on the chart */
		TREND,
		/** a metric column of a pivot report */
		PIVOTMETRIC,
		/** a non-metric column of a pivot report */
		PIVOTNONMETRIC,
		/** any field except a geometry field from another than the primary geography */
		NONONPRIMARYGEO;
	}

	private String labelKey;
	private String axisCode;
	private int maxFields;
	private boolean required;
	private FieldRule fieldRule;
	private String iconKey;
	private boolean analyticAllowed;

	public ChartFieldDefinition(String labelKey, String axisCode, int maxFields, boolean required, FieldRule fieldRule, String iconKey,
			boolean analyticAllowed) {
		this.labelKey = labelKey;
		this.axisCode = axisCode;
		this.maxFields = maxFields;
		this.required = required;
		this.fieldRule = fieldRule;
		this.iconKey = iconKey;
		this.analyticAllowed = analyticAllowed;
	}

	public String getLabelKey() {
		return labelKey;
	}

	/**
	 * The chart field location of this area, such as X, Y or COLOURCODE.
	 */
	public String getAxisCode() {
		return axisCode;
	}

	/**
	 * The largest number of fields the area takes; -1 for no limit.
	 */
	public int getMaxFields() {
		return maxFields;
	}

	public boolean isRequired() {
		return required;
	}

	public FieldRule getFieldRule() {
		return fieldRule;
	}

	public String getIconKey() {
		return iconKey;
	}

	public boolean isAnalyticAllowed() {
		return analyticAllowed;
	}
}
