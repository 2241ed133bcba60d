/*
 * Copies one report's placement on a dashboard tab (column, sequence, height, portlet status) from
 * the group entity bean, adds its translated name, description, template code and chart flag from
 * the report the tab has loaded, and takes the user's permissions from the tab settings object.
 * All of the work happens in the constructor, and the getters only return the copied values, so
 * later changes to the beans passed in are not reflected.
 */
package com.brinorix.mi.models.dashboard;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.DashboardUtilObject;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.web.form.DashboardTabForm;

/**
 * A report as placed on a dashboard tab: where it sits, its height, its name and what the user
 * may do with it there.
 */
public class DashReportModelImpl {

	private Integer reportId = null;
	private Integer groupId = null;
	private String reportName = null;
	private String reportDescription = null;
	private Integer columnNumber = null;
	private Integer sequenceNumber = null;
	private Integer portalHeight = null;
	private String portletStatusCode = null;
	private String reportTemplateCode = null;
	private boolean hasChart = false;
	private boolean canEdit = false;
	private boolean canDistribute = false;
	private boolean allowFavourites = false;
	private boolean allowDrillPopups = false;

	/**
	 * @param dashTab the dashboard tab
	 * @param duo the tab's settings for the user
	 * @param reb the placement of the report on the tab
	 * @param sb the current session
	 */
	public DashReportModelImpl(DashboardTabForm dashTab, DashboardUtilObject duo, ReportGroupEntityBean reb, SessionBean sb) {
		// Placement values are copied as they are, so any of them may be null.
		this.reportId = reb.getEntityId();
		this.groupId = reb.getGroupId();
		this.columnNumber = reb.getColumnNumber();
		this.sequenceNumber = reb.getSequenceNumber();
		this.portalHeight = reb.getPortalHeight();
		this.portletStatusCode = reb.getPortletStatusCode();
		// When the tab has no loaded report for this entity id, the name, description and template
		// code stay null and hasChart stays false. Placement and permissions are still filled in.
		ReportWrapperBean rwb = dashTab.getReport(reb.getEntityId());
		if (rwb != null) {
			// The name comes from the user's translation cache, keyed by the header's publish
			// UUID, with the stored report name also passed in.
			this.reportName = TranslationCache.getInstance(sb).getReportName(rwb.getReportHeader().getPublishUUID(), rwb.getReportHeader().getReportName());
			this.reportDescription = rwb.getReportHeader().getReportDescription();
			this.reportTemplateCode = rwb.getReportHeader().getReportTemplateCode();
			this.hasChart = rwb.hasUsableChart();
		}
		// Either flag is enough: edit mode without update access still gives true.
		this.canEdit = duo.isUpdateAccess() || duo.isEditMode();
		this.canDistribute = duo.isDistribute();
		this.allowFavourites = duo.isAllowFavourites();
		this.allowDrillPopups = duo.isAllowDrillPopups();
	}

	public Integer getReportId() {
		return reportId;
	}

	public Integer getGroupId() {
		return groupId;
	}

	public String getReportName() {
		return reportName;
	}

	public String getReportDescription() {
		return reportDescription;
	}

	public Integer getColumnNumber() {
		return columnNumber;
	}

	public Integer getSequenceNumber() {
		return sequenceNumber;
	}

	public Integer getPortalHeight() {
		return portalHeight;
	}

	public String getPortletStatusCode() {
		return portletStatusCode;
	}

	public String getReportTemplateCode() {
		return reportTemplateCode;
	}

	/**
	 * This is false whenever the tab had no loaded report, whatever the placement says.
	 */
	public boolean isHasChart() {
		return hasChart;
	}

	public boolean isCanEdit() {
		return canEdit;
	}

	public boolean isCanDistribute() {
		return canDistribute;
	}

	public boolean isAllowFavourites() {
		return allowFavourites;
	}

	public boolean isAllowDrillPopups() {
		return allowDrillPopups;
	}
}
