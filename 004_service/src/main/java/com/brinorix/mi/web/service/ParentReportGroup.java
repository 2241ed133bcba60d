/*
 * Pairs a report group with its sub tabs, each an AdministrationReportGroup, under a reportGroupId
 * of its own.
 */
package com.brinorix.mi.web.service;

import java.io.Serializable;

/**
 * A report group with its sub tabs as exchanged by the administration web service.
 */
public class ParentReportGroup implements Serializable {

	/**
	 * This id is stored apart from reportGroup's own reportGroupId, and the bean neither keeps the
	 * two equal nor checks that they match.
	 */
	private Integer reportGroupId;
	private AdministrationReportGroup reportGroup;
	private AdministrationReportGroup[] reportGroupSubTabs;

	public Integer getReportGroupId() {
		return reportGroupId;
	}

	public void setReportGroupId(Integer reportGroupId) {
		this.reportGroupId = reportGroupId;
	}

	public AdministrationReportGroup getReportGroup() {
		return reportGroup;
	}

	public void setReportGroup(AdministrationReportGroup reportGroup) {
		this.reportGroup = reportGroup;
	}

	public AdministrationReportGroup[] getReportGroupSubTabs() {
		return reportGroupSubTabs;
	}

	public void setReportGroupSubTabs(AdministrationReportGroup[] reportGroupSubTabs) {
		this.reportGroupSubTabs = reportGroupSubTabs;
	}

}
