/*
 * Carries everything one remoteReportCall answers, as a mutable JavaBean with no logic: each field
 * is read and replaced directly by its own getter and setter. The stub registers this class with
 * the Axis bean serializer and deserializer under the name ReportServiceResponse, and that bean
 * mapping works from the accessor pairs, so renaming an accessor changes the element it reads or
 * writes. A response the server leaves partly empty comes back with null in the object-typed
 * fields and false in the three primitive booleans. Arrays and nested beans are handed over by
 * reference, so editing an array taken from a getter edits the response itself.
 */
package com.brinorix.mi.web.service;

import java.io.Serializable;

/**
 * The response of the report web service: status, error code and messages, the session, the report's
 * details and whatever the requested operation returns (schema, results, rendered content, charts,
 * comments, selections).
 */
public class ReportServiceResponse implements Serializable {

	/**
	 * This class does not tie statusCode to errorCode, and either may be null, so a caller decides
	 * success from whichever of them the server fills.
	 */
	private String statusCode;
	/**
	 * Boxed, so it is null when the server sends no code; unboxing it without a null check throws
	 * NullPointerException.
	 */
	private Integer errorCode;
	/**
	 * Null rather than an empty array when no messages arrive.
	 */
	private String[] messages;
	private String sessionId;
	/**
	 * Both ids are kept apart; nothing here makes them equal or derives one from the other.
	 */
	private Integer reportId;
	private Integer displayedReportId;
	private String reportName;
	private String reportDescription;
	private String author;
	private String category;
	private String subCategory;
	private String contentType;
	private String lastRunStatus;
	/**
	 * Kept as BigDecimal with whatever scale arrives, so compare it with compareTo:
	 * BigDecimal.equals also compares scale, which makes 1.0 and 1.00 unequal.
	 */
	private java.math.BigDecimal lastRunTime;
	private Integer lastRunDuration;
	private String formatCode;
	private Integer averageRunTime;
	private Integer reportUsage;
	private String authoringMode;
	/**
	 * Primitive, so a response without this value reads false; absent and false cannot be told
	 * apart.
	 */
	private boolean dashboardEnabled;
	private String dataOutput;
	private String reportTemplate;
	private String reportStyle;
	private String preRunFilterString;
	private ScheduleRecord schedule;
	private String tags;
	private String datasource;
	private String viewName;
	/**
	 * Held as text; no date parsing or format check happens here.
	 */
	private String lastModifiedDate;
	private String drillCode;
	/**
	 * Boxed unlike the other flags: null, true and false are three distinct states.
	 */
	private Boolean canDrill;
	/**
	 * Java allows no field named private, so the field name differs from the property; the
	 * accessors isPrivate and setPrivate give the bean property the name private.
	 */
	private boolean privateReport;
	private boolean canSubscribeToReport;
	/**
	 * Both sort values are boxed, so null means unset; no range or column count is checked here.
	 */
	private Integer selectedSortColumn;
	private Integer selectedSortOrder;
	/**
	 * Each selection array is null when the server sends none; readers must check before looping.
	 */
	private BreadCrumb[] breadcrumbs;
	private SeriesSelection[] seriesSelection;
	private TimeAggregationSelection[] timeAggregationSelection;
	private ReportTabSelection[] reportTabSelection;
	private ReportPageSelection[] reportPageSelection;
	private TimeSliderSelection[] timeSliderSelection;
	private SortableTableColumn[] sortableColumns;
	private RelatedReports relatedReports;
	private GISMap[] gisMap;
	private GMap[] googleMaps;
	/**
	 * Held as a String, not bytes; any encoding is left to whoever writes and reads it.
	 */
	private String binaryData;
	private ReportChart[] charts;
	private ReportBinaryObject[] binaryObjects;
	/**
	 * Schema and rows are separate arrays; nothing here checks that each row's values line up with
	 * these columns.
	 */
	private ReportSchema[] columns;
	private ReportRow[] results;
	private ReportComment[] comments;

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public Integer getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(Integer errorCode) {
		this.errorCode = errorCode;
	}

	public String[] getMessages() {
		// Returns the stored array itself, not a copy.
		return messages;
	}

	public void setMessages(String[] messages) {
		// Keeps the caller's array, so later changes to it show through this response.
		this.messages = messages;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public Integer getReportId() {
		return reportId;
	}

	public void setReportId(Integer reportId) {
		this.reportId = reportId;
	}

	public Integer getDisplayedReportId() {
		return displayedReportId;
	}

	public void setDisplayedReportId(Integer displayedReportId) {
		this.displayedReportId = displayedReportId;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public String getReportDescription() {
		return reportDescription;
	}

	public void setReportDescription(String reportDescription) {
		this.reportDescription = reportDescription;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getSubCategory() {
		return subCategory;
	}

	public void setSubCategory(String subCategory) {
		this.subCategory = subCategory;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getLastRunStatus() {
		return lastRunStatus;
	}

	public void setLastRunStatus(String lastRunStatus) {
		this.lastRunStatus = lastRunStatus;
	}

	public java.math.BigDecimal getLastRunTime() {
		return lastRunTime;
	}

	public void setLastRunTime(java.math.BigDecimal lastRunTime) {
		this.lastRunTime = lastRunTime;
	}

	public Integer getLastRunDuration() {
		return lastRunDuration;
	}

	public void setLastRunDuration(Integer lastRunDuration) {
		this.lastRunDuration = lastRunDuration;
	}

	public String getFormatCode() {
		return formatCode;
	}

	public void setFormatCode(String formatCode) {
		this.formatCode = formatCode;
	}

	public Integer getAverageRunTime() {
		return averageRunTime;
	}

	public void setAverageRunTime(Integer averageRunTime) {
		this.averageRunTime = averageRunTime;
	}

	public Integer getReportUsage() {
		return reportUsage;
	}

	public void setReportUsage(Integer reportUsage) {
		this.reportUsage = reportUsage;
	}

	public String getAuthoringMode() {
		return authoringMode;
	}

	public void setAuthoringMode(String authoringMode) {
		this.authoringMode = authoringMode;
	}

	public boolean isDashboardEnabled() {
		return dashboardEnabled;
	}

	public void setDashboardEnabled(boolean dashboardEnabled) {
		this.dashboardEnabled = dashboardEnabled;
	}

	public String getDataOutput() {
		return dataOutput;
	}

	public void setDataOutput(String dataOutput) {
		this.dataOutput = dataOutput;
	}

	public String getReportTemplate() {
		return reportTemplate;
	}

	public void setReportTemplate(String reportTemplate) {
		this.reportTemplate = reportTemplate;
	}

	public String getReportStyle() {
		return reportStyle;
	}

	public void setReportStyle(String reportStyle) {
		this.reportStyle = reportStyle;
	}

	public String getPreRunFilterString() {
		return preRunFilterString;
	}

	public void setPreRunFilterString(String preRunFilterString) {
		this.preRunFilterString = preRunFilterString;
	}

	public ScheduleRecord getSchedule() {
		return schedule;
	}

	public void setSchedule(ScheduleRecord schedule) {
		this.schedule = schedule;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getDatasource() {
		return datasource;
	}

	public void setDatasource(String datasource) {
		this.datasource = datasource;
	}

	public String getViewName() {
		return viewName;
	}

	public void setViewName(String viewName) {
		this.viewName = viewName;
	}

	public String getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(String lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public String getDrillCode() {
		return drillCode;
	}

	public void setDrillCode(String drillCode) {
		this.drillCode = drillCode;
	}

	/**
	 * May return null; unboxing into a boolean needs a null check first.
	 */
	public Boolean getCanDrill() {
		return canDrill;
	}

	public void setCanDrill(Boolean canDrill) {
		this.canDrill = canDrill;
	}

	public boolean isPrivate() {
		return privateReport;
	}

	public void setPrivate(boolean privateReport) {
		this.privateReport = privateReport;
	}

	/**
	 * Uses the get prefix on a primitive boolean, which JavaBeans introspection accepts, so the
	 * property is still canSubscribeToReport.
	 */
	public boolean getCanSubscribeToReport() {
		return canSubscribeToReport;
	}

	public void setCanSubscribeToReport(boolean canSubscribeToReport) {
		this.canSubscribeToReport = canSubscribeToReport;
	}

	public Integer getSelectedSortColumn() {
		return selectedSortColumn;
	}

	public void setSelectedSortColumn(Integer selectedSortColumn) {
		this.selectedSortColumn = selectedSortColumn;
	}

	public Integer getSelectedSortOrder() {
		return selectedSortOrder;
	}

	public void setSelectedSortOrder(Integer selectedSortOrder) {
		this.selectedSortOrder = selectedSortOrder;
	}

	public BreadCrumb[] getBreadcrumbs() {
		return breadcrumbs;
	}

	public void setBreadcrumbs(BreadCrumb[] breadcrumbs) {
		this.breadcrumbs = breadcrumbs;
	}

	public SeriesSelection[] getSeriesSelection() {
		return seriesSelection;
	}

	public void setSeriesSelection(SeriesSelection[] seriesSelection) {
		this.seriesSelection = seriesSelection;
	}

	public TimeAggregationSelection[] getTimeAggregationSelection() {
		return timeAggregationSelection;
	}

	public void setTimeAggregationSelection(TimeAggregationSelection[] timeAggregationSelection) {
		this.timeAggregationSelection = timeAggregationSelection;
	}

	public ReportTabSelection[] getReportTabSelection() {
		return reportTabSelection;
	}

	public void setReportTabSelection(ReportTabSelection[] reportTabSelection) {
		this.reportTabSelection = reportTabSelection;
	}

	public ReportPageSelection[] getReportPageSelection() {
		return reportPageSelection;
	}

	public void setReportPageSelection(ReportPageSelection[] reportPageSelection) {
		this.reportPageSelection = reportPageSelection;
	}

	public TimeSliderSelection[] getTimeSliderSelection() {
		return timeSliderSelection;
	}

	public void setTimeSliderSelection(TimeSliderSelection[] timeSliderSelection) {
		this.timeSliderSelection = timeSliderSelection;
	}

	public SortableTableColumn[] getSortableColumns() {
		return sortableColumns;
	}

	public void setSortableColumns(SortableTableColumn[] sortableColumns) {
		this.sortableColumns = sortableColumns;
	}

	public RelatedReports getRelatedReports() {
		return relatedReports;
	}

	public void setRelatedReports(RelatedReports relatedReports) {
		this.relatedReports = relatedReports;
	}

	public GISMap[] getGisMap() {
		return gisMap;
	}

	public void setGisMap(GISMap[] gisMap) {
		this.gisMap = gisMap;
	}

	public GMap[] getGoogleMaps() {
		return googleMaps;
	}

	public void setGoogleMaps(GMap[] googleMaps) {
		this.googleMaps = googleMaps;
	}

	public String getBinaryData() {
		return binaryData;
	}

	public void setBinaryData(String binaryData) {
		this.binaryData = binaryData;
	}

	public ReportChart[] getCharts() {
		return charts;
	}

	public void setCharts(ReportChart[] charts) {
		this.charts = charts;
	}

	public ReportBinaryObject[] getBinaryObjects() {
		return binaryObjects;
	}

	public void setBinaryObjects(ReportBinaryObject[] binaryObjects) {
		this.binaryObjects = binaryObjects;
	}

	public ReportSchema[] getColumns() {
		return columns;
	}

	public void setColumns(ReportSchema[] columns) {
		this.columns = columns;
	}

	public ReportRow[] getResults() {
		return results;
	}

	public void setResults(ReportRow[] results) {
		// Stores the reference; results and columns are set independently and may disagree in
		// length.
		this.results = results;
	}

	public ReportComment[] getComments() {
		return comments;
	}

	public void setComments(ReportComment[] comments) {
		// Same reference rule as the other arrays: null when the server returns no comments.
		this.comments = comments;
	}

}
