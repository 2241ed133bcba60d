package com.brinorix.mi.reportsummary;

/**
 * A secondary metric of a report summary: the total of a metric field, optionally compared with
 * the total of another metric field (SECONDARYMETRIC) by an arrow when IMAGEINDICATOR is not
 * "false". ICONINDICATOR gives the desired direction of the comparison (UP, the default, or DOWN).
 */
public class ReportSummarySecondaryMetric extends ReportSummaryEntityBase {

	static final String SECONDARYMETRIC = "SECONDARYMETRIC";
	static final String DISPLAYNAME = "DISPLAYNAME";
	static final String IMAGEINDICATOR = "IMAGEINDICATOR";
	static final String ICONINDICATOR = "ICONINDICATOR";
	static final String METRIC = "METRIC";
	static final String DESCRIPTIONINDICATOR = "DESCRIPTIONINDICATOR";

	public ReportSummarySecondaryMetric() {
		super(new String[] { SECONDARYMETRIC, DISPLAYNAME, IMAGEINDICATOR, ICONINDICATOR, METRIC, DESCRIPTIONINDICATOR });
	}

	public void setSettings(String secondaryMetric, String displayName, String imageIndicator, String iconIndicator, String metric, String descriptionIndicator) {
		setValue(SECONDARYMETRIC, secondaryMetric);
		setValue(DISPLAYNAME, displayName);
		setValue(IMAGEINDICATOR, imageIndicator);
		setValue(ICONINDICATOR, iconIndicator);
		setValue(METRIC, metric);
		setValue(DESCRIPTIONINDICATOR, descriptionIndicator);
	}

	public ReportSummarySetting getMetric() {
		return getSetting(METRIC);
	}

	public ReportSummarySetting getDisplayTitle() {
		return getSetting(DISPLAYNAME);
	}

	public ReportSummarySetting getSecondaryMetric() {
		return getSetting(SECONDARYMETRIC);
	}

	public ReportSummarySetting getImageIndicator() {
		return getSetting(IMAGEINDICATOR);
	}

	public ReportSummarySetting getIconIndicator() {
		return getSetting(ICONINDICATOR);
	}

	public String validate() {
		return required(METRIC, "mi.text.metric");
	}

	public ReportSummaryEntityInterface cloneEntity() {
		return copyTo(new ReportSummarySecondaryMetric());
	}
}
