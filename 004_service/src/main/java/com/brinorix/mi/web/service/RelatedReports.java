/*
 * Pairs a report id with its RelatedReport entries.
 */
package com.brinorix.mi.web.service;

public class RelatedReports {
	
	private Integer reportId;
	private RelatedReport[] relatedReports;

	public RelatedReports() { }
	public RelatedReports(Integer reportId, RelatedReport[] relatedReports) {
		
		this.reportId = reportId;		
		this.relatedReports = relatedReports;		
	}
	
	public Integer getReportId() {
		return reportId;
	}
	public void setReportId(Integer value) {
		this.reportId = value;
	}

	public RelatedReport[] getRelatedReports() {
		// Lazily stores an empty array, so callers never see null and later calls return that same
		// instance.
		if(null==relatedReports) {
			relatedReports = new RelatedReport[0];
		}
		return relatedReports;
	}
	public void setRelatedReports(RelatedReport[] value) {
		this.relatedReports = value;
	}

}
