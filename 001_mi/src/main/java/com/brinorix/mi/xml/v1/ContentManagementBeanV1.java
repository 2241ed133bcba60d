/*
 * Serializable holder for one ContentManagement row as carried in a version 1 export file, where
 * each field pairs with a getter and setter that copy the value without conversion or checks. Its
 * flags and numbers use the wrapper types Boolean and Integer, so each can be null, which keeps a
 * value missing from the file apart from false or zero. ReportCategoryExportBeanV1 holds one of
 * these as its cmb, next to the descriptions and access list of the same category.
 */
package com.brinorix.mi.xml.v1;

import java.io.Serializable;

/**
 * A report category or subcategory (ContentManagement row) in a version 1 export file.
 */
public class ContentManagementBeanV1 implements Serializable {

	/**
	 * Field names start with a capital letter while the accessors follow the usual bean naming, so
	 * any code that reaches these fields by name rather than through the accessors must use the
	 * capitalised spelling.
	 */
	private String AccessLevelCode = null;
	/**
	 * The three Boolean flags here and below hold null, true or false, and a caller that unboxes
	 * one to boolean must handle null first or a NullPointerException follows.
	 */
	private Boolean AcknowledgeChangeFlag = null;
	private Boolean ApprovalFlag = null;
	/**
	 * The archive, delete and review settings each come as a pair of an Integer value and a String
	 * code, stored independently, so one of a pair may be set while the other is null.
	 */
	private Integer ArchivePeriodUnit = null;
	private String ArchivePeriodUnitCode = null;
	private String ContentCode = null;
	private String ContentEntityCode = null;
	private Integer ContentManagementId = null;
	private String ContentTypeCode = null;
	private Integer DeletePeriodUnit = null;
	private String DeletePeriodUnitCode = null;
	private Integer ExpertId = null;
	private String ExpertTypeCode = null;
	private Integer IpOrg = null;
	private String LoginAccessCode = null;
	/**
	 * MaxDisplayCount and MaxSize are nullable Integers as well, so a caller must check for null
	 * before using them as int values.
	 */
	private Integer MaxDisplayCount = null;
	private Integer MaxSize = null;
	private Integer ReviewPeriodUnit = null;
	private String ReviewPeriodUnitCode = null;
	private String SortOrderCode = null;
	private String StatusCode = null;
	private Boolean VersionHistoryRequiredFlag = null;

	public String getAccessLevelCode() {
		return AccessLevelCode;
	}

	public void setAccessLevelCode(String accessLevelCode) {
		this.AccessLevelCode = accessLevelCode;
	}

	public Boolean getAcknowledgeChangeFlag() {
		return AcknowledgeChangeFlag;
	}

	public void setAcknowledgeChangeFlag(Boolean acknowledgeChangeFlag) {
		this.AcknowledgeChangeFlag = acknowledgeChangeFlag;
	}

	public Boolean getApprovalFlag() {
		return ApprovalFlag;
	}

	public void setApprovalFlag(Boolean approvalFlag) {
		this.ApprovalFlag = approvalFlag;
	}

	public Integer getArchivePeriodUnit() {
		return ArchivePeriodUnit;
	}

	public void setArchivePeriodUnit(Integer archivePeriodUnit) {
		this.ArchivePeriodUnit = archivePeriodUnit;
	}

	public String getArchivePeriodUnitCode() {
		return ArchivePeriodUnitCode;
	}

	public void setArchivePeriodUnitCode(String archivePeriodUnitCode) {
		this.ArchivePeriodUnitCode = archivePeriodUnitCode;
	}

	public String getContentCode() {
		return ContentCode;
	}

	public void setContentCode(String contentCode) {
		this.ContentCode = contentCode;
	}

	public String getContentEntityCode() {
		return ContentEntityCode;
	}

	public void setContentEntityCode(String contentEntityCode) {
		this.ContentEntityCode = contentEntityCode;
	}

	public Integer getContentManagementId() {
		return ContentManagementId;
	}

	/**
	 * The id is passed through unchanged, and no setter in this class checks that values are
	 * positive or agree with each other.
	 */
	public void setContentManagementId(Integer contentManagementId) {
		this.ContentManagementId = contentManagementId;
	}

	public String getContentTypeCode() {
		return ContentTypeCode;
	}

	public void setContentTypeCode(String contentTypeCode) {
		this.ContentTypeCode = contentTypeCode;
	}

	public Integer getDeletePeriodUnit() {
		return DeletePeriodUnit;
	}

	public void setDeletePeriodUnit(Integer deletePeriodUnit) {
		this.DeletePeriodUnit = deletePeriodUnit;
	}

	public String getDeletePeriodUnitCode() {
		return DeletePeriodUnitCode;
	}

	public void setDeletePeriodUnitCode(String deletePeriodUnitCode) {
		this.DeletePeriodUnitCode = deletePeriodUnitCode;
	}

	public Integer getExpertId() {
		return ExpertId;
	}

	public void setExpertId(Integer expertId) {
		this.ExpertId = expertId;
	}

	public String getExpertTypeCode() {
		return ExpertTypeCode;
	}

	public void setExpertTypeCode(String expertTypeCode) {
		this.ExpertTypeCode = expertTypeCode;
	}

	public Integer getIpOrg() {
		return IpOrg;
	}

	public void setIpOrg(Integer ipOrg) {
		this.IpOrg = ipOrg;
	}

	public String getLoginAccessCode() {
		return LoginAccessCode;
	}

	public void setLoginAccessCode(String loginAccessCode) {
		this.LoginAccessCode = loginAccessCode;
	}

	public Integer getMaxDisplayCount() {
		return MaxDisplayCount;
	}

	public void setMaxDisplayCount(Integer maxDisplayCount) {
		this.MaxDisplayCount = maxDisplayCount;
	}

	public Integer getMaxSize() {
		return MaxSize;
	}

	public void setMaxSize(Integer maxSize) {
		this.MaxSize = maxSize;
	}

	public Integer getReviewPeriodUnit() {
		return ReviewPeriodUnit;
	}

	public void setReviewPeriodUnit(Integer reviewPeriodUnit) {
		this.ReviewPeriodUnit = reviewPeriodUnit;
	}

	public String getReviewPeriodUnitCode() {
		return ReviewPeriodUnitCode;
	}

	public void setReviewPeriodUnitCode(String reviewPeriodUnitCode) {
		this.ReviewPeriodUnitCode = reviewPeriodUnitCode;
	}

	public String getSortOrderCode() {
		return SortOrderCode;
	}

	public void setSortOrderCode(String sortOrderCode) {
		this.SortOrderCode = sortOrderCode;
	}

	public String getStatusCode() {
		return StatusCode;
	}

	public void setStatusCode(String statusCode) {
		this.StatusCode = statusCode;
	}

	public Boolean getVersionHistoryRequiredFlag() {
		return VersionHistoryRequiredFlag;
	}

	public void setVersionHistoryRequiredFlag(Boolean versionHistoryRequiredFlag) {
		this.VersionHistoryRequiredFlag = versionHistoryRequiredFlag;
	}

}
