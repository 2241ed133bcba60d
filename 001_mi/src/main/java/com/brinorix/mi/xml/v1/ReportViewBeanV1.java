/*
 * Holds the flat record of one view as thirty-five nullable fields, each with a getter and setter
 * that store and return the value unchanged, with no validation or defaulting. The fields are
 * capitalized while the accessors follow JavaBeans naming, so tools that work through getters and
 * setters see names such as accessCode, while tools that read fields directly see AccessCode.
 * Because every field is a wrapper or object type, an unset value is null and can be told apart
 * from zero.
 */
package com.brinorix.mi.xml.v1;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Date;

/**
 * A view in a version 1 export file.
 */
public class ReportViewBeanV1 implements Serializable {

	/**
	 * Codes are free-form Strings, and this bean enforces no list of allowed values, so any text,
	 * including an empty one, is kept as given.
	 */
	private String AccessCode = null;
	/**
	 * Kept as a BigDecimal, apart from the java.sql.Date fields below; nothing here converts
	 * between the two forms or keeps them consistent.
	 */
	private BigDecimal ApprovedDateTime = null;
	private String Audience = null;
	private String BusinessDescription = null;
	private String CategoryCode = null;
	private String ChangeDesc = null;
	/**
	 * java.sql.Date is mutable and the setter stores the caller's reference, so changing that Date
	 * object afterwards changes what this bean returns.
	 */
	private Date CreationDate = null;
	/**
	 * Integer fields such as this one return null when unset, and assigning that result to an int
	 * unboxes it and throws NullPointerException.
	 */
	private Integer DefaultCachePeriod = null;
	private String DefaultFilterCode = null;
	private String DisplayProperties = null;
	private String ImpactTestCode = null;
	private BigDecimal ImpactTestDateTime = null;
	/**
	 * The Ip-prefixed fields hold Integer values only; nothing here links them to other beans or
	 * checks what they refer to.
	 */
	private Integer IpApprover = null;
	private Integer IpCreator = null;
	private Integer IpLastModifier = null;
	private Integer IpTester = null;
	/**
	 * The last-modified state is split across three fields of different types (Date, BigDecimal
	 * and Integer), each set on its own, so a caller that updates one has to set the others itself
	 * to keep them matching.
	 */
	private Date LastModifiedDate = null;
	private BigDecimal LastModifiedGMTDateTime = null;
	private Integer LastModifiedTime = null;
	/**
	 * Other views are referenced only by Integer id, never by object, so serializing this bean
	 * does not pull in the referenced view.
	 */
	private Integer OriginalViewId = null;
	private Integer ParentViewId = null;
	private Integer SQLDocumentId = null;
	/**
	 * The SQL is stored as given, with no parsing or trimming.
	 */
	private String SQLText = null;
	private Integer SourceId = null;
	private String TechnicalDescription = null;
	private String TestSQLCode = null;
	private BigDecimal TestSQLDateTime = null;
	private String TimeDimensionRequiredCode = null;
	/**
	 * Changes only through setVersionNumber; nothing here increments it when other fields change.
	 */
	private Integer VersionNumber = null;
	private String ViewDescription = null;
	private Integer ViewId = null;
	private String ViewName = null;
	/**
	 * Stored as given, and the bean puts no bounds on it, so null, zero or negative values all
	 * pass through unchanged.
	 */
	private Integer ViewRowLimit = null;
	private String ViewStatusCode = null;
	private String ViewTypeCode = null;

	public String getAccessCode() {
		return AccessCode;
	}

	public void setAccessCode(String accessCode) {
		this.AccessCode = accessCode;
	}

	public BigDecimal getApprovedDateTime() {
		return ApprovedDateTime;
	}

	public void setApprovedDateTime(BigDecimal approvedDateTime) {
		this.ApprovedDateTime = approvedDateTime;
	}

	public String getAudience() {
		return Audience;
	}

	public void setAudience(String audience) {
		this.Audience = audience;
	}

	public String getBusinessDescription() {
		return BusinessDescription;
	}

	public void setBusinessDescription(String businessDescription) {
		this.BusinessDescription = businessDescription;
	}

	public String getCategoryCode() {
		return CategoryCode;
	}

	public void setCategoryCode(String categoryCode) {
		this.CategoryCode = categoryCode;
	}

	public String getChangeDesc() {
		return ChangeDesc;
	}

	public void setChangeDesc(String changeDesc) {
		this.ChangeDesc = changeDesc;
	}

	/**
	 * Returns the stored reference, not a copy, so a caller that mutates the returned Date changes
	 * the bean too.
	 */
	public Date getCreationDate() {
		return CreationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.CreationDate = creationDate;
	}

	public Integer getDefaultCachePeriod() {
		return DefaultCachePeriod;
	}

	public void setDefaultCachePeriod(Integer defaultCachePeriod) {
		this.DefaultCachePeriod = defaultCachePeriod;
	}

	public String getDefaultFilterCode() {
		return DefaultFilterCode;
	}

	public void setDefaultFilterCode(String defaultFilterCode) {
		this.DefaultFilterCode = defaultFilterCode;
	}

	public String getDisplayProperties() {
		return DisplayProperties;
	}

	public void setDisplayProperties(String displayProperties) {
		this.DisplayProperties = displayProperties;
	}

	public String getImpactTestCode() {
		return ImpactTestCode;
	}

	public void setImpactTestCode(String impactTestCode) {
		this.ImpactTestCode = impactTestCode;
	}

	public BigDecimal getImpactTestDateTime() {
		return ImpactTestDateTime;
	}

	public void setImpactTestDateTime(BigDecimal impactTestDateTime) {
		this.ImpactTestDateTime = impactTestDateTime;
	}

	public Integer getIpApprover() {
		return IpApprover;
	}

	public void setIpApprover(Integer ipApprover) {
		this.IpApprover = ipApprover;
	}

	public Integer getIpCreator() {
		return IpCreator;
	}

	public void setIpCreator(Integer ipCreator) {
		this.IpCreator = ipCreator;
	}

	public Integer getIpLastModifier() {
		return IpLastModifier;
	}

	public void setIpLastModifier(Integer ipLastModifier) {
		this.IpLastModifier = ipLastModifier;
	}

	public Integer getIpTester() {
		return IpTester;
	}

	public void setIpTester(Integer ipTester) {
		this.IpTester = ipTester;
	}

	public Date getLastModifiedDate() {
		return LastModifiedDate;
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		this.LastModifiedDate = lastModifiedDate;
	}

	/**
	 * JavaBeans introspection lowers only the first letter here, giving the property
	 * lastModifiedGMTDateTime, because the second letter is lowercase.
	 */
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

	public Integer getOriginalViewId() {
		return OriginalViewId;
	}

	public void setOriginalViewId(Integer originalViewId) {
		this.OriginalViewId = originalViewId;
	}

	public Integer getParentViewId() {
		return ParentViewId;
	}

	public void setParentViewId(Integer parentViewId) {
		this.ParentViewId = parentViewId;
	}

	/**
	 * The first two letters after get are both capitals, so JavaBeans introspection keeps the
	 * property name SQLDocumentId instead of lowering it to sQLDocumentId; the same holds for
	 * SQLText.
	 */
	public Integer getSQLDocumentId() {
		return SQLDocumentId;
	}

	public void setSQLDocumentId(Integer sQLDocumentId) {
		this.SQLDocumentId = sQLDocumentId;
	}

	public String getSQLText() {
		return SQLText;
	}

	public void setSQLText(String sQLText) {
		this.SQLText = sQLText;
	}

	public Integer getSourceId() {
		return SourceId;
	}

	public void setSourceId(Integer sourceId) {
		this.SourceId = sourceId;
	}

	public String getTechnicalDescription() {
		return TechnicalDescription;
	}

	public void setTechnicalDescription(String technicalDescription) {
		this.TechnicalDescription = technicalDescription;
	}

	public String getTestSQLCode() {
		return TestSQLCode;
	}

	public void setTestSQLCode(String testSQLCode) {
		this.TestSQLCode = testSQLCode;
	}

	public BigDecimal getTestSQLDateTime() {
		return TestSQLDateTime;
	}

	public void setTestSQLDateTime(BigDecimal testSQLDateTime) {
		this.TestSQLDateTime = testSQLDateTime;
	}

	public String getTimeDimensionRequiredCode() {
		return TimeDimensionRequiredCode;
	}

	public void setTimeDimensionRequiredCode(String timeDimensionRequiredCode) {
		this.TimeDimensionRequiredCode = timeDimensionRequiredCode;
	}

	public Integer getVersionNumber() {
		return VersionNumber;
	}

	public void setVersionNumber(Integer versionNumber) {
		this.VersionNumber = versionNumber;
	}

	public String getViewDescription() {
		return ViewDescription;
	}

	public void setViewDescription(String viewDescription) {
		this.ViewDescription = viewDescription;
	}

	public Integer getViewId() {
		return ViewId;
	}

	public void setViewId(Integer viewId) {
		this.ViewId = viewId;
	}

	public String getViewName() {
		return ViewName;
	}

	public void setViewName(String viewName) {
		this.ViewName = viewName;
	}

	public Integer getViewRowLimit() {
		return ViewRowLimit;
	}

	public void setViewRowLimit(Integer viewRowLimit) {
		this.ViewRowLimit = viewRowLimit;
	}

	public String getViewStatusCode() {
		return ViewStatusCode;
	}

	public void setViewStatusCode(String viewStatusCode) {
		this.ViewStatusCode = viewStatusCode;
	}

	public String getViewTypeCode() {
		return ViewTypeCode;
	}

	public void setViewTypeCode(String viewTypeCode) {
		this.ViewTypeCode = viewTypeCode;
	}

}
