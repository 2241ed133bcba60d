/*
 * Plain bean: the no-argument constructor leaves both fields null for setter-based filling, and
 * the two-argument form sets both at once.
 */
package com.brinorix.mi.web.service;

/**
 * Report id and display name pair.
 */
public class RelatedReport {
	
	private Integer reportId;
	private String displayName;

	public RelatedReport() { }
	public RelatedReport(Integer reportId, String displayName) {
		this.reportId = reportId;		
		this.displayName = displayName;		
	}
	
	public Integer getReportId() {
		return reportId;
	}
	public void setReportId(Integer value) {
		this.reportId = value;
	}

	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String value) {
		this.displayName = value;
	}

}
