package com.brinorix.mi.reportsummary;

import java.io.Serializable;

/**
 * A value that can be chosen for a report summary setting (e.g. a field of the report): the text
 * shown for it and the key stored.
 */
public class ReportSummarySettingValue implements Serializable {

	private String display = null;
	private String key = null;

	public ReportSummarySettingValue(String display, String key) {
		this.display = display;
		this.key = key;
	}

	public String getDisplay() {
		return display;
	}

	public String getKey() {
		return key;
	}
}
