/*
 * Holds one report entry of an exported dashboard: its numeric id, its name and a
 * ReportGroupEntityBean. The class only stores and returns these values through plain getters and
 * setters, with no checks.
 */
package com.brinorix.mi.xml.v4;

import com.brinorix.mi.data.ReportGroupEntityBean;

import java.io.Serializable;

/**
 * A report placed on an exported dashboard.
 */
public class DashboardReportExportBeanV4 implements Serializable {

	private int reportId;
	private String reportName = null;
	/**
	 * Starts null, so a reader must allow for an entry with no entity set.
	 */
	private ReportGroupEntityBean entity = null;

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

	public ReportGroupEntityBean getEntity() {
		return entity;
	}

	public void setEntity(ReportGroupEntityBean entity) {
		this.entity = entity;
	}

}
