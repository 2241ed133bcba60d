/*
 * Carries one dashboard's descriptions, id, publish UUID and ReportGroupBean, together with the
 * list of reports placed on it.
 */
package com.brinorix.mi.xml.v4;

import com.brinorix.mi.data.ReportGroupBean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A dashboard with the reports placed on it in a version 4 export file.
 */
public class DashboardExportBeanV4 implements Serializable {

	/**
	 * Starts as an empty ArrayList, and getEntityList returns it live, so callers can add entries
	 * in place; setEntityList replaces it, and passing null makes the getter return null.
	 */
	private ArrayList<DashboardReportExportBeanV4> entityList = new ArrayList<DashboardReportExportBeanV4>();
	/**
	 * A primitive int, so an unset id reads as 0 rather than null.
	 */
	private int id;
	private String longDescription = null;
	private String publishUUID = null;
	private String shortDescription = null;
	/**
	 * Starts null and is stored by reference.
	 */
	private ReportGroupBean reportGroup = null;

	public ArrayList<DashboardReportExportBeanV4> getEntityList() {
		return entityList;
	}

	public void setEntityList(ArrayList<DashboardReportExportBeanV4> entityList) {
		this.entityList = entityList;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLongDescription() {
		return longDescription;
	}

	public void setLongDescription(String longDescription) {
		this.longDescription = longDescription;
	}

	public String getPublishUUID() {
		return publishUUID;
	}

	public void setPublishUUID(String publishUUID) {
		this.publishUUID = publishUUID;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public ReportGroupBean getReportGroup() {
		return reportGroup;
	}

	public void setReportGroup(ReportGroupBean reportGroup) {
		this.reportGroup = reportGroup;
	}

}
