package com.brinorix.mi.reportsummary;

import com.brinorix.util.UtilString;

/**
 * The primary metric of a report summary: the total of a metric field, shown large, optionally
 * with a target. The target is a fixed number (TARGETNO) or, when a date field is chosen
 * (TARGETDATE), the value of the previous period (PREVIOUSDATEPERIOD: DAY, WEEK, MONTH, QUARTER or
 * YEAR). TARGETINDICATOR gives the desired direction against the target: UP, DOWN or RANGE; with
 * none (or NONE) no target is shown.
 */
public class ReportSummaryPrimaryMetric extends ReportSummaryEntityBase {

	static final String DISPLAYNAME = "DISPLAYNAME";
	static final String TEXTINDICATOR = "TEXTINDICATOR";
	static final String FONTSIZE = "FONTSIZE";
	static final String FONTSTYLE = "FONTSTYLE";
	static final String HORZALIGN = "HORZALIGN";
	static final String TARGETDATE = "TARGETDATE";
	static final String TARGETNO = "TARGETNO";
	static final String PREVIOUSDATEPERIOD = "PREVIOUSDATEPERIOD";
	static final String VERTALIGN = "VERTALIGN";
	static final String TARGETINDICATOR = "TARGETINDICATOR";
	static final String METRIC = "METRIC";
	static final String DESCRIPTIONINDICATOR = "DESCRIPTIONINDICATOR";

	public ReportSummaryPrimaryMetric() {
		super(new String[] { DISPLAYNAME, TEXTINDICATOR, FONTSIZE, FONTSTYLE, HORZALIGN, TARGETDATE, TARGETNO, PREVIOUSDATEPERIOD, VERTALIGN, TARGETINDICATOR,
				METRIC, DESCRIPTIONINDICATOR });
	}

	public void setSettings(String displayName, String textIndicator, String fontSize, String fontStyle, String horzAlign, String targetDate, String targetNo,
			String previousDatePeriod, String vertAlign, String targetIndicator, String metric, String descriptionIndicator) {
		setValue(DISPLAYNAME, displayName);
		setValue(TEXTINDICATOR, textIndicator);
		setValue(FONTSIZE, fontSize);
		setValue(FONTSTYLE, fontStyle);
		setValue(HORZALIGN, horzAlign);
		setValue(TARGETDATE, targetDate);
		setValue(TARGETNO, targetNo);
		setValue(PREVIOUSDATEPERIOD, previousDatePeriod);
		setValue(VERTALIGN, vertAlign);
		setValue(TARGETINDICATOR, targetIndicator);
		setValue(METRIC, metric);
		setValue(DESCRIPTIONINDICATOR, descriptionIndicator);
	}

	public ReportSummarySetting getMetric() {
		return getSetting(METRIC);
	}

	public ReportSummarySetting getDisplayTitle() {
		return getSetting(DISPLAYNAME);
	}

	/**
	 * The text shown beside the target value; null when no target is shown.
	 */
	public ReportSummarySetting getTargetDisplayTitle() {
		return hasTarget() ? getSetting(TEXTINDICATOR) : null;
	}

	public ReportSummarySetting getTargetDate() {
		return getSetting(TARGETDATE);
	}

	public ReportSummarySetting getTargetNo() {
		return getSetting(TARGETNO);
	}

	public ReportSummarySetting getPreviousDatePeriod() {
		return getSetting(PREVIOUSDATEPERIOD);
	}

	public ReportSummarySetting getTargetIndicator() {
		return getSetting(TARGETINDICATOR);
	}

	public ReportSummarySetting getFontStyle() {
		return getSetting(FONTSTYLE);
	}

	/**
	 * Whether a target is shown: a desired direction is chosen.
	 */
	public boolean hasTarget() {
		String indicator = getSetting(TARGETINDICATOR).getSelectedValue();
		return !UtilString.isNullOrEmpty(indicator) && !"NONE".equals(indicator);
	}

	public String validate() {
		String result = required(METRIC, "mi.text.metric");
		if (result == null && !UtilString.isNullOrEmpty(getSetting(TARGETNO).getSelectedValue())) {
			try {
				Double.parseDouble(getSetting(TARGETNO).getSelectedValue().trim());
			} catch (NumberFormatException e) {
				result = "validation" + UtilString.getResourceString("mi.text.required.field", new Object[] { UtilString.getResourceString("mi.text.target") });
			}
		}
		return result;
	}

	public ReportSummaryEntityInterface cloneEntity() {
		return copyTo(new ReportSummaryPrimaryMetric());
	}
}
