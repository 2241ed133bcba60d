package com.brinorix.mi.reportsummary;

/**
 * A dimension of a report summary: a ring chart of a metric field's values per value of a
 * dimension field. Its title is its description (DESCRIPTIONINDICATOR). With SIXMONTHINDICATOR
 * "true" and a date field (TARGETDATE), only the rows of the last six months of the data count.
 */
public class ReportSummaryDimension extends ReportSummaryEntityBase {

	static final String DIMENSION = "DIMENSION";
	static final String TARGETDATE = "TARGETDATE";
	static final String SIXMONTHINDICATOR = "SIXMONTHINDICATOR";
	static final String METRIC = "METRIC";
	static final String DESCRIPTIONINDICATOR = "DESCRIPTIONINDICATOR";

	public ReportSummaryDimension() {
		super(new String[] { DIMENSION, TARGETDATE, SIXMONTHINDICATOR, METRIC, DESCRIPTIONINDICATOR });
	}

	public void setSettings(String dimension, String targetDate, String sixMonthIndicator, String metric, String descriptionIndicator) {
		setValue(DIMENSION, dimension);
		setValue(TARGETDATE, targetDate);
		setValue(SIXMONTHINDICATOR, sixMonthIndicator);
		setValue(METRIC, metric);
		setValue(DESCRIPTIONINDICATOR, descriptionIndicator);
	}

	public ReportSummarySetting getDimension() {
		return getSetting(DIMENSION);
	}

	public ReportSummarySetting getMetric() {
		return getSetting(METRIC);
	}

	public ReportSummarySetting getTargetDate() {
		return getSetting(TARGETDATE);
	}

	public ReportSummarySetting getSixMonthIndicator() {
		return getSetting(SIXMONTHINDICATOR);
	}

	public ReportSummarySetting getDisplayTitle() {
		return getSetting(DESCRIPTIONINDICATOR);
	}

	public String validate() {
		String result = required(DIMENSION, "mi.text.dimension");
		if (result == null) {
			result = required(METRIC, "mi.text.metric");
		}
		return result;
	}

	public ReportSummaryEntityInterface cloneEntity() {
		return copyTo(new ReportSummaryDimension());
	}
}
