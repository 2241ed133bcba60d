package com.brinorix.mi.data;

import com.brinorix.data.AccessLevelBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stored definition of one dashboard tab as the dashboard cache keeps it: the tab's report
 * group, its sub tabs (by group id) with their entity rows, the sub tab format, the entities on
 * the tab and its sub tabs, the bookmarks they show, the access list, the report associations
 * (analytic and series selection) and the tab formats.
 */
public class DashboardDefinitionBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private ReportGroupBean dashboardTab;
	private Map<Integer,ReportGroupBean> subtabs = new HashMap<Integer,ReportGroupBean>();
	private Map<Integer,ReportGroupEntityBean> subtabEntityBeans = new HashMap<Integer,ReportGroupEntityBean>();
	private ReportGroupFormatBean subtabIndicator;
	private ArrayList<ReportGroupEntityBean> entityList;
	private boolean entitiesLoaded;
	private Map<Integer,ReportInstanceBean> bookmarkMap;
	private List<AccessLevelBean> accessList;
	private ArrayList<ReportAssociateBean> associateList;
	private ArrayList<ReportAssociateBean> ssAssociateList;
	private ArrayList<ReportGroupFormatBean> formatList;

	public DashboardDefinitionBean() {
	}

	public ReportGroupBean getDashboardTab() {
		return dashboardTab;
	}

	public void setDashboardTab(ReportGroupBean dashboardTab) {
		this.dashboardTab = dashboardTab;
	}

	public Map<Integer,ReportGroupBean> getSubtabs() {
		return subtabs;
	}

	public Map<Integer,ReportGroupEntityBean> getSubtabEntityBeans() {
		return subtabEntityBeans;
	}

	public ReportGroupFormatBean getSubtabIndicator() {
		return subtabIndicator;
	}

	public void setSubtabIndicator(ReportGroupFormatBean subtabIndicator) {
		this.subtabIndicator = subtabIndicator;
	}

	public ArrayList<ReportGroupEntityBean> getEntityList() {
		return entityList;
	}

	public void setEntityList(ArrayList<ReportGroupEntityBean> entityList) {
		this.entityList = entityList;
	}

	public void setEntitiesLoaded(boolean entitiesLoaded) {
		this.entitiesLoaded = entitiesLoaded;
	}

	public Map<Integer,ReportInstanceBean> getBookmarkMap() {
		return bookmarkMap;
	}

	public void setBookmarkMap(Map<Integer,ReportInstanceBean> bookmarkMap) {
		this.bookmarkMap = bookmarkMap;
	}

	public List<AccessLevelBean> getAccessList() {
		return accessList;
	}

	public void setAccessList(List<AccessLevelBean> accessList) {
		this.accessList = accessList;
	}

	public ArrayList<ReportAssociateBean> getAssociateList() {
		return associateList;
	}

	public void setAssociateList(ArrayList<ReportAssociateBean> associateList) {
		this.associateList = associateList;
	}

	public ArrayList<ReportAssociateBean> getSsAssociateList() {
		return ssAssociateList;
	}

	public void setSsAssociateList(ArrayList<ReportAssociateBean> ssAssociateList) {
		this.ssAssociateList = ssAssociateList;
	}

	public ArrayList<ReportGroupFormatBean> getFormatList() {
		return formatList;
	}

	public void setFormatList(ArrayList<ReportGroupFormatBean> formatList) {
		this.formatList = formatList;
	}

}
