/*
 * Carries one report request's parameters as a plain mutable bean: caller identity and
 * credentials, the organisation and report to run, filters, output URLs, many display toggles,
 * chart and table sizing, a schedule and drill-anywhere inputs. Each getter returns its field as
 * stored and each setter overwrites it, with no validation, copying or cross-field checks, so any
 * value, null included, comes back exactly as given. Callers build it with the implicit no-arg
 * constructor and then set only what they need. Fields not set keep the defaults declared below.
 */
package com.brinorix.mi.web.service;

import java.io.Serializable;

/**
 *  This is a data transport class that models the request from the end user.
 *  The boolean fields are initialized to their "default" true or false state.
 */
public class ReportServiceRequest implements Serializable {
	/**
	 * Being static, this revision-control string is not written when an instance is serialized,
	 * and it has no getter or setter pair.
	 */
	public static final String cvsId = "$Id: ReportServiceRequest.java,v 1.27 2012-06-22 02:04:51 user1 Exp $";

	/**
	 * Every String and Integer field here starts null, so a reader must treat null as "not set"
	 * for each value it uses.
	 */
	private String sessionId = null;
	private String loginId = null;
	private String password = null;
	/**
	 * orgId and orgRef are separate fields; nothing here requires either one or checks that they
	 * agree.
	 */
	private Integer orgId = null;
	private String orgRef = null;
	private Integer reportId = null;
	private String objectName = null;
	private String reportRequest = null;
	private String languageCode = null;
	private String distributionText = null;

	// chart image
	private String imageURL = null;
	/**
	 * Kept beside imageURL under the chart image heading, but each has its own setter and neither
	 * is checked against the other.
	 */
	private String imageType = null;

	private String binaryURL = null;

	private String linkURL = null;

	/**
	 * Stored and returned by reference, so changing the elements after setFilters also changes
	 * what getFilters returns; null and an empty array are both accepted.
	 */
	private ReportFilter[] filters = null;

	/**
	 * The true initialisers matter because they differ from the Java default: a fresh request
	 * shows the title, alerts, drill-down and drill-through stacks, series selection, tabs, page
	 * selection, charts, sort and co-display, and has GIS navigation on.
	 */
	private boolean showTitle = true;
	/**
	 * Links, time slider, single-page mode and alert images start off; these explicit false values
	 * repeat the language default.
	 */
	private boolean showLinks = false;
	private boolean showAlerts = true;
	private boolean showDrillDownStack = true;
	private boolean showDrillThroughStack = true;
	private boolean showSeriesSelection = true;
	private boolean showTabs = true;
	private boolean showPageSelection = true;
	private boolean showTimeSlider = false;
	private boolean singlePage = false;
	private boolean showAlertImages = false;
	private boolean showCharts = true;
	private boolean showSort = true;
	private boolean showCoDisplay = true;
	private boolean gisNavigation = true;
	
	/**
	 * Null leaves the sort column unset; any Integer, zero or negative included, is stored with no
	 * range check.
	 */
	private Integer sortColumn = null;
	private String alterationCommand = null;

	/**
	 * A second set of user credentials, separate from loginId and password; the class keeps both
	 * sets and does not choose between them.
	 */
	private String reportUserId = null;
	private String reportUserPassword = null;
	private String reportClientReferenceId = null;
	/**
	 * Held by reference like the filter arrays, so later edits to its elements show through
	 * getReportOptions.
	 */
	private String [] reportOptions = null;
	private String reportBroadcastSubject = null;
	private String reportBroadcastContent = null;
	private ReportComment reportComment = null;

	// dashboard report service members
	private Integer dashboardTabId = null;
	/**
	 * Dashboard filters sit beside the report filters array; both can be set at once and neither
	 * replaces the other.
	 */
	private DashboardFilter[] dashboardFilters = null;
	
	// chart and table dimensions
	private Integer chartWidth = null;
	/**
	 * Width and height are boxed so that null can mean no size was given; no unit or bound is
	 * enforced here.
	 */
	private Integer chartHeight = null;
	/**
	 * Unlike the other sizing fields, this starts at FALSE rather than null, so getFitTableWidth
	 * returns non-null until a caller sets null; unboxing a null result into a boolean throws
	 * NullPointerException.
	 */
	private Boolean fitTableWidth = Boolean.FALSE;
	private Integer absoluteTableWidth = null;

	private String chartPlacementCode = null;
	
	private boolean activeCharts = false;
	
	/**
	 * Held by reference, so changes made to the ScheduleRecord after setSchedule are seen through
	 * getSchedule.
	 */
	private ScheduleRecord schedule = null;

	private String multiReportTag = null;
	private String linkFormatterClass = null;
	// drill anywhere fields
	private Integer drillAnywhereFieldId = null;
	/**
	 * Set separately from drillAnywhereFieldId; nothing checks that both are present together.
	 */
	private String drillAnywhereCellValue = null;
	private boolean showAlertLegendTable = false;
	/**
	 * Starts true like the display toggles above, while the neighbouring legend-table and
	 * multi-chart flags start false.
	 */
	private boolean showTimeUnitSelection = true;
	private boolean multiChartEnabled = false;
	/**
	 * Null when not set; no range is applied to the scale.
	 */
	private Integer chartScale = null;
	private String dataFormattingOptionsType = null;


	public DashboardFilter[] getDashboardFilters() {
		return dashboardFilters;
	}

	public void setDashboardFilters(DashboardFilter[] dashboardFilters) {
		this.dashboardFilters = dashboardFilters;
	}

	public Integer getDashboardTabId() {
		return dashboardTabId;
	}

	public void setDashboardTabId(Integer dashboardTabId) {
		this.dashboardTabId = dashboardTabId;
	}

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public Integer getOrgId() {
		return orgId;
	}

	public void setOrgId(Integer orgId) {
		this.orgId = orgId;
	}

	public String getOrgRef() {
		return orgRef;
	}

	public void setOrgRef(String orgRef) {
		this.orgRef = orgRef;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getReportRequest() {
		return reportRequest;
	}

	/**
	 * The parameter is named reportFormat, but the value goes unchanged into reportRequest, which
	 * getReportRequest returns.
	 */
	public void setReportRequest(String reportFormat) {
		this.reportRequest = reportFormat;
	}

	public Integer getReportId() {
		return reportId;
	}

	public void setReportId(Integer reportId) {
		this.reportId = reportId;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	public ReportFilter[] getFilters() {
		return filters;
	}

	public void setFilters(ReportFilter[] filters) {
		this.filters = filters;
	}

	public String getImageURL() {
		return imageURL;
	}

	/**
	 * Assigns without "this." because the parameter is named url and does not shadow the field.
	 */
	public void setImageURL(String url) {
		imageURL = url;
	}

	public boolean isShowAlertImages() {
		return showAlertImages;
	}

	public void setShowAlertImages(boolean showAlertImages) {
		this.showAlertImages = showAlertImages;
	}

	public boolean isShowAlerts() {
		return showAlerts;
	}

	public void setShowAlerts(boolean showAlerts) {
		this.showAlerts = showAlerts;
	}

	public boolean isShowCharts() {
		return showCharts;
	}

	public void setShowCharts(boolean showCharts) {
		this.showCharts = showCharts;
	}

	public boolean isShowLinks() {
		return showLinks;
	}

	public void setShowLinks(boolean showLinks) {
		this.showLinks = showLinks;
	}

	public boolean isShowTitle() {
		return showTitle;
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	public Integer getSortColumn() {
		return sortColumn;
	}

	public void setSortColumn(Integer sortColumn) {
		this.sortColumn = sortColumn;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getAlterationCommand() {
		return alterationCommand;
	}

	public void setAlterationCommand(String alterationCommand) {
		this.alterationCommand = alterationCommand;
	}

	public boolean isShowSort() {
		return showSort;
	}

	public void setShowSort(boolean showSort) {
		this.showSort = showSort;
	}

	public String getLinkURL() {
		return linkURL;
	}

	public void setLinkURL(String linkURL) {
		this.linkURL = linkURL;
	}

	public String getBinaryURL() {
		return binaryURL;
	}

	public void setBinaryURL(String binaryURL) {
		this.binaryURL = binaryURL;
	}

	public String getReportUserId() {
		return reportUserId;
	}

	public void setReportUserId(String reportUserId) {
		this.reportUserId = reportUserId;
	}

	public String getReportUserPassword() {
		return reportUserPassword;
	}

	public void setReportUserPassword(String reportUserPassword) {
		this.reportUserPassword = reportUserPassword;
	}

	public String getReportClientReferenceId() {
		return reportClientReferenceId;
	}

	public void setReportClientReferenceId(String reportClientReferenceId) {
		this.reportClientReferenceId = reportClientReferenceId;
	}

	public String getImageType() {
		return imageType;
	}

	public void setImageType(String imageType) {
		this.imageType = imageType;
	}

	public boolean isSinglePage() {
		return singlePage;
	}

	public void setSinglePage(boolean singlePage) {
		this.singlePage = singlePage;
	}

	public String[] getReportOptions() {
		return reportOptions;
	}

	public void setReportOptions(String[] reportOptions) {
		this.reportOptions = reportOptions;
	}

	public String getReportBroadcastSubject() {
		return reportBroadcastSubject;
	}

	public void setReportBroadcastSubject(String reportBroadcastSubject) {
		this.reportBroadcastSubject = reportBroadcastSubject;
	}

	public String getReportBroadcastContent() {
		return reportBroadcastContent;
	}

	public void setReportBroadcastContent(String reportBroadcastContent) {
		this.reportBroadcastContent = reportBroadcastContent;
	}

	public ReportComment getReportComment() {
		return reportComment;
	}

	public void setReportComment(ReportComment reportComment) {
		this.reportComment = reportComment;
	}

	/**
	 * The accessors for the drill stacks, series selection and co-display are declared setter
	 * first; order has no effect, and each pair touches only its own field.
	 */
	public void setShowDrillDownStack(boolean showDrillDownStack) {
		this.showDrillDownStack = showDrillDownStack;
	}

	public boolean isShowDrillDownStack() {
		return showDrillDownStack;
	}

	public void setShowDrillThroughStack(boolean showDrillThroughStack) {
		this.showDrillThroughStack = showDrillThroughStack;
	}

	public boolean isShowDrillThroughStack() {
		return showDrillThroughStack;
	}

	public void setShowSeriesSelection(boolean showSeriesSelection) {
		this.showSeriesSelection = showSeriesSelection;
	}

	public boolean isShowSeriesSelection() {
		return showSeriesSelection;
	}

	public boolean isShowTabs() {
		return showTabs;
	}

	public void setShowTabs(boolean showTabs) {
		this.showTabs = showTabs;
	}


	public boolean isShowPageSelection() {
		return showPageSelection;
	}


	public void setShowPageSelection(boolean showPageSelection) {
		this.showPageSelection = showPageSelection;
	}

	public void setSchedule(ScheduleRecord schedule) {
		this.schedule = schedule;
	}

	public ScheduleRecord getSchedule() {
		return schedule;
	}

	public boolean isShowTimeSlider() {
		return showTimeSlider;
	}

	public void setShowTimeSlider(boolean showTimeSlider) {
		this.showTimeSlider = showTimeSlider;
	}

	public void setShowCoDisplay(boolean showCoDisplay) {
		this.showCoDisplay = showCoDisplay;
	}

	public boolean isShowCoDisplay() {
		return showCoDisplay;
	}

	public Integer getChartWidth() {
		return chartWidth;
	}

	public void setChartWidth(Integer chartWidth) {
		this.chartWidth = chartWidth;
	}

	public Boolean getFitTableWidth() {
		return fitTableWidth;
	}

	/**
	 * Accepts null, which replaces the FALSE default.
	 */
	public void setFitTableWidth(Boolean fitTableWidth) {
		this.fitTableWidth = fitTableWidth;
	}

	public String getChartPlacementCode() {
		return chartPlacementCode;
	}

	public void setChartPlacementCode(String chartPlacementCode) {
		this.chartPlacementCode = chartPlacementCode;
	}

	public Integer getAbsoluteTableWidth() {
		return absoluteTableWidth;
	}

	public void setAbsoluteTableWidth(Integer absoluteTableWidth) {
		this.absoluteTableWidth = absoluteTableWidth;
	}

	public String getDistributionText() {
		return distributionText;
	}

	public void setDistributionText(String distributionText) {
		this.distributionText = distributionText;
	}

	public boolean isActiveCharts() {
		return activeCharts;
	}

	public void setActiveCharts(boolean activeCharts) {
		this.activeCharts = activeCharts;
	}

	public boolean isGisNavigation() {
		return gisNavigation;
	}

	/**
	 * The parameter is named gisMapClick, but it is written straight into gisNavigation, which
	 * isGisNavigation returns.
	 */
	public void setGisNavigation(boolean gisMapClick) {
		this.gisNavigation = gisMapClick;
	}

	public String getMultiReportTag() {
		return multiReportTag;
	}

	public void setMultiReportTag(String multiReportTag) {
		this.multiReportTag = multiReportTag;
	}

	public Integer getDrillAnywhereFieldId() {
		return drillAnywhereFieldId;
	}

	public void setDrillAnywhereFieldId(Integer drillAnywhereFieldId) {
		this.drillAnywhereFieldId = drillAnywhereFieldId;
	}

	public String getDrillAnywhereCellValue() {
		return drillAnywhereCellValue;
	}

	public void setDrillAnywhereCellValue(String drillAnywhereCellValue) {
		this.drillAnywhereCellValue = drillAnywhereCellValue;
	}
	public Integer getChartHeight() {
		return chartHeight;
	}

	public void setChartHeight(Integer chartHeight) {
		this.chartHeight = chartHeight;
	}

	public String getLinkFormatterClass() {
		return linkFormatterClass;
	}

	public void setLinkFormatterClass(String linkFormatterClass) {
		this.linkFormatterClass = linkFormatterClass;
	}

	public boolean isShowAlertLegendTable() {
		return showAlertLegendTable;
	}

	public void setShowAlertLegendTable(boolean showAlertLegendTable) {
		this.showAlertLegendTable = showAlertLegendTable;
	}

	public boolean isShowTimeUnitSelection() {
		return showTimeUnitSelection;
	}

	public void setShowTimeUnitSelection(boolean showTimeUnitSelection) {
		this.showTimeUnitSelection = showTimeUnitSelection;
	}

	public boolean isMultiChartEnabled() {
		return multiChartEnabled;
	}

	public void setMultiChartEnabled(boolean multiChartEnabled) {
		this.multiChartEnabled = multiChartEnabled;
	}

	public Integer getChartScale() {
		return chartScale;
	}

	public void setChartScale(Integer chartScale) {
		this.chartScale = chartScale;
	}

	/**
	 * A free-form String; no set of allowed values is checked here.
	 */
	public String getDataFormattingOptionsType() {
		return dataFormattingOptionsType;
	}

	public void setDataFormattingOptionsType(String dataFormattingOptionsType) {
		this.dataFormattingOptionsType = dataFormattingOptionsType;
	}
}
