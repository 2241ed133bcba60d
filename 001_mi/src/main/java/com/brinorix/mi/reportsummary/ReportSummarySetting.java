package com.brinorix.mi.reportsummary;

import java.io.Serializable;

/**
 * One setting of a report summary or of one of its entities: the name it is stored under (the
 * format code of a ReportSummaryFormat row, or the format type of a report format) and the value
 * chosen for it.
 */
public class ReportSummarySetting implements Serializable {

	private String idName = null;
	private String selectedValue = null;

	public ReportSummarySetting(String idName, String selectedValue) {
		this.idName = idName;
		this.selectedValue = selectedValue;
	}

	public String getIdName() {
		return idName;
	}

	public String getSelectedValue() {
		return selectedValue;
	}

	public void setSelectedValue(String selectedValue) {
		this.selectedValue = selectedValue;
	}

	/**
	 * A copy holding the same name and value.
	 */
	public ReportSummarySetting copy() {
		return new ReportSummarySetting(idName, selectedValue);
	}
}
