package com.zaldetra.bhd.smartreporting.dto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A report read from the repository: its fields, the names each field of its view can take in the
 * SQL (by field template id), its column names (lower case) with their display names, and, once the
 * SQL is parsed, the display name behind each column alias.
 */
public class Report {

	private int reportId;
	private String reportName;
	private Collection<ReportField> reportField = new ArrayList<>();
	private Map<Integer, List<String>> refFieldNames = new HashMap<>();
	private Map<String, String> columnMap = new HashMap<>();
	private Map<String, String> calColumnMappings = new HashMap<>();

	public int getReportId() {
		return reportId;
	}

	public void setReportId(int reportId) {
		this.reportId = reportId;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public Collection<ReportField> getReportField() {
		return reportField;
	}

	public Map<Integer, List<String>> getRefFieldNames() {
		return refFieldNames;
	}

	public Map<String, String> getColumnMap() {
		return columnMap;
	}

	public Map<String, String> getCalColumnMappings() {
		return calColumnMappings;
	}

	public void setCalColumnMappings(Map<String, String> calColumnMappings) {
		this.calColumnMappings = calColumnMappings;
	}

	@Override
	public String toString() {
		return "Report [reportId=" + reportId + ", reportName=" + reportName + ", reportField=" + reportField + "]";
	}
}
