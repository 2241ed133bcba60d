/*
 * Holds a page's report id, title, link and a selected flag. Every field, the Boolean flag
 * included, starts null, so callers testing selected must handle null as well as true and false.
 */
package com.brinorix.mi.web.service;

/**
 * This data object contains information about an available report page.
 */

public class ReportPageSelection {
	private Integer reportId;
	private String pageTitle;
	private String hyperLink;
	private Boolean selected;
	
	public Integer getReportId() {
		return reportId;
	}
	public void setReportId(Integer reportId) {
		this.reportId = reportId;
	}
	public String getPageTitle() {
		return pageTitle;
	}
	public void setPageTitle(String pageTitle) {
		this.pageTitle = pageTitle;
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
	
	
}
