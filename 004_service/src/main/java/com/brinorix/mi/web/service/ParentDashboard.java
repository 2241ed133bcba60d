/*
 * Holds a dashboard's group id and name plus its tabs as three separate string arrays rather than
 * one array of tab objects.
 */
package com.brinorix.mi.web.service;

import java.io.Serializable;

/**
 * A dashboard with its tabs as exchanged by the administration web service.
 */
public class ParentDashboard implements Serializable {

	private Integer dashboardGroupId;
	private String dashboardName;
	/**
	 * Tab ids are strings here, while AdministrationReportGroup uses an Integer id; nothing here
	 * checks that tabIds, tabNames and statusCodes have the same length.
	 */
	private String[] tabIds;
	private String[] tabNames;
	private String[] statusCodes;

	public Integer getDashboardGroupId() {
		return dashboardGroupId;
	}

	public void setDashboardGroupId(Integer dashboardGroupId) {
		this.dashboardGroupId = dashboardGroupId;
	}

	public String getDashboardName() {
		return dashboardName;
	}

	public void setDashboardName(String dashboardName) {
		this.dashboardName = dashboardName;
	}

	public String[] getTabIds() {
		return tabIds;
	}

	public void setTabIds(String[] tabIds) {
		this.tabIds = tabIds;
	}

	public String[] getTabNames() {
		return tabNames;
	}

	public void setTabNames(String[] tabNames) {
		this.tabNames = tabNames;
	}

	public String[] getStatusCodes() {
		return statusCodes;
	}

	public void setStatusCodes(String[] statusCodes) {
		this.statusCodes = statusCodes;
	}

}
