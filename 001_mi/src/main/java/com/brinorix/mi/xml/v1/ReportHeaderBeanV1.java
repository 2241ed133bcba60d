/*
 * Holds one report header as a serializable bean with many private fields, each starting as null
 * and read and written only through its own get/set pair. No method checks, converts or relates
 * values, so a header carries whatever mix of ids, codes, flags, SQL text and timestamps was set.
 * Dates appear in three forms side by side (java.sql.Date, BigDecimal and Integer), and nothing
 * here keeps them in step. Field names start with a capital letter while accessors follow get/set
 * naming. Bean tools therefore use the accessor names, and default serialization uses the field
 * names.
 */
package com.brinorix.mi.xml.v1;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;

/**
 * A report header in a version 1 export file.
 */
public class ReportHeaderBeanV1 implements Serializable {

	/**
	 * Renaming this or any other field changes the default serialized form, so objects written
	 * before the change no longer restore it. Renaming the accessor changes the bean property name
	 * instead.
	 */
	private String AccessCode = null;
	private String AccessFilterCode = null;
	private String ActionFamilyCode = null;
	/**
	 * java.sql.Date is mutable and the setter stores the caller's object, so a later setTime on
	 * that object also changes this value. The same goes for LastModifiedDate and PublishDate.
	 */
	private Date ApprovalDate = null;
	/**
	 * A BigDecimal number, not a date. The bean does no conversion and never derives it from
	 * ApprovalDate or ApprovalTime.
	 */
	private BigDecimal ApprovalGMTDateTime = null;
	/**
	 * An Integer kept apart from ApprovalDate, and nothing here combines the two or checks its
	 * range.
	 */
	private Integer ApprovalTime = null;
	/**
	 * Integer counters here and below, such as HitCount and MaxRowReturnedCount, default to null
	 * rather than 0. Arithmetic on them must check for null before unboxing.
	 */
	private Integer AverageRunTime = null;
	private String BroadcastAccessCode = null;
	private String CategoryCode = null;
	private String ChartPlacementCode = null;
	private String ChartTypeCode = null;
	/**
	 * A Boolean with three states that is null when not set, and unboxing that null in a boolean
	 * test throws NullPointerException. RelatedReportsFlag and RowGrandTotalFlag behave the same
	 * way.
	 */
	private Boolean ColumnGrandTotalFlag = null;
	private String DataOutputCode = null;
	private String DisplayMethodCode = null;
	private String DrillCode = null;
	private String ExecutionObjectName = null;
	private String ExternalAccessCode = null;
	private String ExternalSecurityCode = null;
	private Integer HitCount = null;
	/**
	 * Getters starting with Ip give properties such as ipApprover, because bean introspection
	 * lowers just the first letter after get.
	 */
	private Integer IpApprover = null;
	private Integer IpLastModifier = null;
	private Integer IpOrg = null;
	private Integer IpOwner = null;
	private Date LastModifiedDate = null;
	/**
	 * Like ApprovalGMTDateTime, this is held as an immutable BigDecimal and is set independently
	 * of LastModifiedDate and LastModifiedTime.
	 */
	private BigDecimal LastModifiedGMTDateTime = null;
	private Integer LastModifiedTime = null;
	private Integer MaxRowReturnedCount = null;
	/**
	 * The header and footer strings are kept as given, including null and empty values.
	 */
	private String PageFooter = null;
	private String PageHeader = null;
	/**
	 * Only an Integer. The bean does not compare it with ReportId or look up the parent.
	 */
	private Integer ParentReportId = null;
	private Date PublishDate = null;
	/**
	 * A plain Integer, and this bean enforces no unit or minimum.
	 */
	private Integer RefreshTime = null;
	private Boolean RelatedReportsFlag = null;
	private String ReportChargeCode = null;
	private String ReportDescription = null;
	/**
	 * Compare ids such as this one with equals, because == on boxed Integer values matches
	 * reliably only in the small cached range.
	 */
	private Integer ReportId = null;
	private String ReportName = null;
	private String ReportStatusCode = null;
	private String ReportTemplateCode = null;
	private String RoleCode = null;
	private Boolean RowGrandTotalFlag = null;
	/**
	 * Stored as plain text, and nothing here parses, trims or checks it.
	 */
	private String SQLText = null;
	private String ScheduleTypeCode = null;
	private Integer SourceId = null;
	private String SubCategoryCode = null;
	private String TimeDimensionCode = null;
	private String UpdateTypeCode = null;
	/**
	 * Only an Integer, and no link to any view object is held or checked here.
	 */
	private Integer ViewId = null;
	private Integer XMLDocumentId = null;

	/**
	 * Each getter returns the stored reference directly and each setter overwrites it, so the last
	 * value set wins and nothing is merged.
	 */
	public String getAccessCode() {
		return AccessCode;
	}

	public void setAccessCode(String accessCode) {
		this.AccessCode = accessCode;
	}

	public String getAccessFilterCode() {
		return AccessFilterCode;
	}

	public void setAccessFilterCode(String accessFilterCode) {
		this.AccessFilterCode = accessFilterCode;
	}

	public String getActionFamilyCode() {
		return ActionFamilyCode;
	}

	public void setActionFamilyCode(String actionFamilyCode) {
		this.ActionFamilyCode = actionFamilyCode;
	}

	public Date getApprovalDate() {
		return ApprovalDate;
	}

	public void setApprovalDate(Date approvalDate) {
		this.ApprovalDate = approvalDate;
	}

	public BigDecimal getApprovalGMTDateTime() {
		return ApprovalGMTDateTime;
	}

	public void setApprovalGMTDateTime(BigDecimal approvalGMTDateTime) {
		this.ApprovalGMTDateTime = approvalGMTDateTime;
	}

	public Integer getApprovalTime() {
		return ApprovalTime;
	}

	public void setApprovalTime(Integer approvalTime) {
		this.ApprovalTime = approvalTime;
	}

	public Integer getAverageRunTime() {
		return AverageRunTime;
	}

	public void setAverageRunTime(Integer averageRunTime) {
		this.AverageRunTime = averageRunTime;
	}

	public String getBroadcastAccessCode() {
		return BroadcastAccessCode;
	}

	public void setBroadcastAccessCode(String broadcastAccessCode) {
		this.BroadcastAccessCode = broadcastAccessCode;
	}

	public String getCategoryCode() {
		return CategoryCode;
	}

	public void setCategoryCode(String categoryCode) {
		this.CategoryCode = categoryCode;
	}

	public String getChartPlacementCode() {
		return ChartPlacementCode;
	}

	public void setChartPlacementCode(String chartPlacementCode) {
		this.ChartPlacementCode = chartPlacementCode;
	}

	public String getChartTypeCode() {
		return ChartTypeCode;
	}

	public void setChartTypeCode(String chartTypeCode) {
		this.ChartTypeCode = chartTypeCode;
	}

	public Boolean getColumnGrandTotalFlag() {
		return ColumnGrandTotalFlag;
	}

	public void setColumnGrandTotalFlag(Boolean columnGrandTotalFlag) {
		this.ColumnGrandTotalFlag = columnGrandTotalFlag;
	}

	public String getDataOutputCode() {
		return DataOutputCode;
	}

	public void setDataOutputCode(String dataOutputCode) {
		this.DataOutputCode = dataOutputCode;
	}

	public String getDisplayMethodCode() {
		return DisplayMethodCode;
	}

	public void setDisplayMethodCode(String displayMethodCode) {
		this.DisplayMethodCode = displayMethodCode;
	}

	public String getDrillCode() {
		return DrillCode;
	}

	public void setDrillCode(String drillCode) {
		this.DrillCode = drillCode;
	}

	public String getExecutionObjectName() {
		return ExecutionObjectName;
	}

	public void setExecutionObjectName(String executionObjectName) {
		this.ExecutionObjectName = executionObjectName;
	}

	public String getExternalAccessCode() {
		return ExternalAccessCode;
	}

	public void setExternalAccessCode(String externalAccessCode) {
		this.ExternalAccessCode = externalAccessCode;
	}

	public String getExternalSecurityCode() {
		return ExternalSecurityCode;
	}

	public void setExternalSecurityCode(String externalSecurityCode) {
		this.ExternalSecurityCode = externalSecurityCode;
	}

	public Integer getHitCount() {
		return HitCount;
	}

	public void setHitCount(Integer hitCount) {
		this.HitCount = hitCount;
	}

	public Integer getIpApprover() {
		return IpApprover;
	}

	public void setIpApprover(Integer ipApprover) {
		this.IpApprover = ipApprover;
	}

	public Integer getIpLastModifier() {
		return IpLastModifier;
	}

	public void setIpLastModifier(Integer ipLastModifier) {
		this.IpLastModifier = ipLastModifier;
	}

	public Integer getIpOrg() {
		return IpOrg;
	}

	public void setIpOrg(Integer ipOrg) {
		this.IpOrg = ipOrg;
	}

	public Integer getIpOwner() {
		return IpOwner;
	}

	public void setIpOwner(Integer ipOwner) {
		this.IpOwner = ipOwner;
	}

	public Date getLastModifiedDate() {
		return LastModifiedDate;
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		this.LastModifiedDate = lastModifiedDate;
	}

	public BigDecimal getLastModifiedGMTDateTime() {
		return LastModifiedGMTDateTime;
	}

	public void setLastModifiedGMTDateTime(BigDecimal lastModifiedGMTDateTime) {
		this.LastModifiedGMTDateTime = lastModifiedGMTDateTime;
	}

	public Integer getLastModifiedTime() {
		return LastModifiedTime;
	}

	public void setLastModifiedTime(Integer lastModifiedTime) {
		this.LastModifiedTime = lastModifiedTime;
	}

	public Integer getMaxRowReturnedCount() {
		return MaxRowReturnedCount;
	}

	public void setMaxRowReturnedCount(Integer maxRowReturnedCount) {
		this.MaxRowReturnedCount = maxRowReturnedCount;
	}

	public String getPageFooter() {
		return PageFooter;
	}

	public void setPageFooter(String pageFooter) {
		this.PageFooter = pageFooter;
	}

	public String getPageHeader() {
		return PageHeader;
	}

	public void setPageHeader(String pageHeader) {
		this.PageHeader = pageHeader;
	}

	public Integer getParentReportId() {
		return ParentReportId;
	}

	public void setParentReportId(Integer parentReportId) {
		this.ParentReportId = parentReportId;
	}

	public Date getPublishDate() {
		return PublishDate;
	}

	public void setPublishDate(Date publishDate) {
		this.PublishDate = publishDate;
	}

	public Integer getRefreshTime() {
		return RefreshTime;
	}

	public void setRefreshTime(Integer refreshTime) {
		this.RefreshTime = refreshTime;
	}

	public Boolean getRelatedReportsFlag() {
		return RelatedReportsFlag;
	}

	public void setRelatedReportsFlag(Boolean relatedReportsFlag) {
		this.RelatedReportsFlag = relatedReportsFlag;
	}

	public String getReportChargeCode() {
		return ReportChargeCode;
	}

	public void setReportChargeCode(String reportChargeCode) {
		this.ReportChargeCode = reportChargeCode;
	}

	public String getReportDescription() {
		return ReportDescription;
	}

	public void setReportDescription(String reportDescription) {
		this.ReportDescription = reportDescription;
	}

	public Integer getReportId() {
		return ReportId;
	}

	public void setReportId(Integer reportId) {
		this.ReportId = reportId;
	}

	public String getReportName() {
		return ReportName;
	}

	public void setReportName(String reportName) {
		this.ReportName = reportName;
	}

	public String getReportStatusCode() {
		return ReportStatusCode;
	}

	public void setReportStatusCode(String reportStatusCode) {
		this.ReportStatusCode = reportStatusCode;
	}

	public String getReportTemplateCode() {
		return ReportTemplateCode;
	}

	public void setReportTemplateCode(String reportTemplateCode) {
		this.ReportTemplateCode = reportTemplateCode;
	}

	public String getRoleCode() {
		return RoleCode;
	}

	public void setRoleCode(String roleCode) {
		this.RoleCode = roleCode;
	}

	public Boolean getRowGrandTotalFlag() {
		return RowGrandTotalFlag;
	}

	public void setRowGrandTotalFlag(Boolean rowGrandTotalFlag) {
		this.RowGrandTotalFlag = rowGrandTotalFlag;
	}

	/**
	 * With two capitals after get, introspection keeps the property name as SQLText rather than
	 * lowering the first letter.
	 */
	public String getSQLText() {
		return SQLText;
	}

	public void setSQLText(String sQLText) {
		this.SQLText = sQLText;
	}

	public String getScheduleTypeCode() {
		return ScheduleTypeCode;
	}

	public void setScheduleTypeCode(String scheduleTypeCode) {
		this.ScheduleTypeCode = scheduleTypeCode;
	}

	public Integer getSourceId() {
		return SourceId;
	}

	public void setSourceId(Integer sourceId) {
		this.SourceId = sourceId;
	}

	public String getSubCategoryCode() {
		return SubCategoryCode;
	}

	public void setSubCategoryCode(String subCategoryCode) {
		this.SubCategoryCode = subCategoryCode;
	}

	public String getTimeDimensionCode() {
		return TimeDimensionCode;
	}

	public void setTimeDimensionCode(String timeDimensionCode) {
		this.TimeDimensionCode = timeDimensionCode;
	}

	public String getUpdateTypeCode() {
		return UpdateTypeCode;
	}

	public void setUpdateTypeCode(String updateTypeCode) {
		this.UpdateTypeCode = updateTypeCode;
	}

	public Integer getViewId() {
		return ViewId;
	}

	public void setViewId(Integer viewId) {
		this.ViewId = viewId;
	}

	/**
	 * The same rule gives the property XMLDocumentId. The setter's parameter xMLDocumentId lowers
	 * only the first letter and matters only inside that method.
	 */
	public Integer getXMLDocumentId() {
		return XMLDocumentId;
	}

	public void setXMLDocumentId(Integer xMLDocumentId) {
		this.XMLDocumentId = xMLDocumentId;
	}

}
