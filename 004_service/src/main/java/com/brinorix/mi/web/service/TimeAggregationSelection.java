/*
 * Describes one time-granularity option for a report: a display string and a separate key, the
 * report id, a link and a selected flag.
 */
package com.brinorix.mi.web.service;

public class TimeAggregationSelection {
	private String granularityString;
	/**
	 * Stored independently of granularityString; nothing keeps the two in step.
	 */
	private String granularityStringKey;
	private Integer reportId;
	private String hyperLink;
	/**
	 * A boxed Boolean, so null is possible as well as true and false.
	 */
	private Boolean selected;

	public String getGranularityString() {
		return granularityString;
	}

	public void setGranularityString(String granularityString) {
		this.granularityString = granularityString;
	}

	public Integer getReportId() {
		return reportId;
	}

	public void setReportId(Integer reportId) {
		this.reportId = reportId;
	}

	public String getHyperLink() {
		return hyperLink;
	}

	public void setHyperLink(String hyperLink) {
		this.hyperLink = hyperLink;
	}

	public Boolean getSelected() {
		return selected;
	}

	public void setSelected(Boolean selected) {
		this.selected = selected;
	}

	public String getGranularityStringKey() {
		return granularityStringKey;
	}

	public void setGranularityStringKey(String granularityStringKey) {
		this.granularityStringKey = granularityStringKey;
	}
}
