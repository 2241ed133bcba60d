/*
 * Serializable grouping of one dashboard tab's ReportGroupBeanV1 with its entities and access
 * grants, as read from a version 1 export file.
 */
package com.brinorix.mi.xml.v1;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A dashboard tab with its entities and access levels in a version 1 export file.
 */
public class DashboardTabExportBeanV1 implements Serializable {

	private ArrayList<AccessExportBeanV1> accessList = new ArrayList<AccessExportBeanV1>();
	/**
	 * ImportUtilV1.initialiseOptions gives each entity a SKIP sub-option keyed by its list index,
	 * so reordering this list after options are set would attach them to the wrong entity.
	 */
	private ArrayList<ReportGroupEntityBeanV1> entities = new ArrayList<ReportGroupEntityBeanV1>();
	private ReportGroupBeanV1 rgb = null;

	public ArrayList<AccessExportBeanV1> getAccessList() {
		return accessList;
	}

	public void setAccessList(ArrayList<AccessExportBeanV1> accessList) {
		this.accessList = accessList;
	}

	public ArrayList<ReportGroupEntityBeanV1> getEntities() {
		return entities;
	}

	public void setEntities(ArrayList<ReportGroupEntityBeanV1> entities) {
		this.entities = entities;
	}

	public ReportGroupBeanV1 getRgb() {
		return rgb;
	}

	public void setRgb(ReportGroupBeanV1 rgb) {
		this.rgb = rgb;
	}

}
