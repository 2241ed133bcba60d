/*
 * Holds one report group record as a serializable bean whose private fields all start as null and
 * are reached only through matching get/set pairs. Dates use java.sql.Date, the last-modified
 * stamp is a BigDecimal, and identifiers are Integer wrappers. No method converts between these
 * types or checks any value, so null stands for not set throughout.
 */
package com.brinorix.mi.xml.v1;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;

/**
 * A dashboard tab (report group) in a version 1 export file.
 */
public class ReportGroupBeanV1 implements Serializable {

	private String accessCode = null;
	private String audience = null;
	private String categoryCode = null;
	private String editSessionId = null;
	/**
	 * java.sql.Date is mutable and the setter keeps the caller's object, so a later setTime on
	 * that object also changes the value held here. The same holds for startDate.
	 */
	private Date endDate = null;
	private Integer groupId = null;
	private String groupTypeCode = null;
	/**
	 * The Ip-prefixed getters give the bean properties ipLastModifier and ipOwner, because
	 * introspection lowers only the first letter after get.
	 */
	private Integer ipLastModifier = null;
	private Integer ipOwner = null;
	private String languageCode = null;
	/**
	 * A number rather than a date, stored as given. BigDecimal is immutable, so sharing it with
	 * the caller cannot alter this bean's value.
	 */
	private BigDecimal lastModifiedGMTDateTime = null;
	private String longDescription = null;
	private String ownerTypeCode = null;
	/**
	 * Only an Integer, and the bean does not check it against groupId or any other record.
	 */
	private Integer parentGroupId = null;
	private String shortDescription = null;
	private Date startDate = null;
	/**
	 * Code fields such as this one accept any string, including an empty one, with no check
	 * against a known set.
	 */
	private String statusCode = null;
	private String styleCode = null;
	private String subCategoryCode = null;

	public String getAccessCode() {
		return accessCode;
	}

	public void setAccessCode(String accessCode) {
		this.accessCode = accessCode;
	}

	public String getAudience() {
		return audience;
	}

	public void setAudience(String audience) {
		this.audience = audience;
	}

	public String getCategoryCode() {
		return categoryCode;
	}

	public void setCategoryCode(String categoryCode) {
		this.categoryCode = categoryCode;
	}

	public String getEditSessionId() {
		return editSessionId;
	}

	public void setEditSessionId(String editSessionId) {
		this.editSessionId = editSessionId;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Integer getGroupId() {
		return groupId;
	}

	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}

	public String getGroupTypeCode() {
		return groupTypeCode;
	}

	public void setGroupTypeCode(String groupTypeCode) {
		this.groupTypeCode = groupTypeCode;
	}

	public Integer getIpLastModifier() {
		return ipLastModifier;
	}

	public void setIpLastModifier(Integer ipLastModifier) {
		this.ipLastModifier = ipLastModifier;
	}

	public Integer getIpOwner() {
		return ipOwner;
	}

	public void setIpOwner(Integer ipOwner) {
		this.ipOwner = ipOwner;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	public BigDecimal getLastModifiedGMTDateTime() {
		return lastModifiedGMTDateTime;
	}

	public void setLastModifiedGMTDateTime(BigDecimal lastModifiedGMTDateTime) {
		this.lastModifiedGMTDateTime = lastModifiedGMTDateTime;
	}

	public String getLongDescription() {
		return longDescription;
	}

	public void setLongDescription(String longDescription) {
		this.longDescription = longDescription;
	}

	public String getOwnerTypeCode() {
		return ownerTypeCode;
	}

	public void setOwnerTypeCode(String ownerTypeCode) {
		this.ownerTypeCode = ownerTypeCode;
	}

	public Integer getParentGroupId() {
		return parentGroupId;
	}

	public void setParentGroupId(Integer parentGroupId) {
		this.parentGroupId = parentGroupId;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}

	public String getStyleCode() {
		return styleCode;
	}

	public void setStyleCode(String styleCode) {
		this.styleCode = styleCode;
	}

	public String getSubCategoryCode() {
		return subCategoryCode;
	}

	public void setSubCategoryCode(String subCategoryCode) {
		this.subCategoryCode = subCategoryCode;
	}

}
