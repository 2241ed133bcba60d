/*
 * Holds one report tab entry: report id, title, link, a selected flag and a position index, each
 * read and written directly with no checks.
 */
package com.brinorix.mi.web.service;

public class ReportTabSelection {
	private Integer reportId;
	private String tabTitle;
	private String hyperLink;
	/**
	 * A boxed Boolean, so it may be null, while the int index defaults to 0 when never set.
	 */
	private Boolean selected;
	private int index;
	
	public Integer getReportId() {
		return reportId;
	}
	public void setReportId(Integer reportId) {
		this.reportId = reportId;
	}
	public String getTabTitle() {
		return tabTitle;
	}
	public void setTabTitle(String tabTitle) {
		this.tabTitle = tabTitle;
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
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	


}
