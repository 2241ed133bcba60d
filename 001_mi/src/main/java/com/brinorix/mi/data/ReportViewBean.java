/*
 * Holds one report view's stored attributes as a serializable entity bean and records whether it
 * needs inserting or updating. A new bean starts in UC_INSERT. While the status is anything other
 * than UC_UNCHANGED, every setter stores its argument as given. Once resetEBChangeStat has set
 * UC_UNCHANGED, a setter stores a value only when it differs from the current one, and then raises
 * the status to UC_UPDATE. The full constructor and duplicate fill fields directly, bypassing that
 * comparison; duplicate also carries over the status and the editable and cached flags.
 * parseViewName splits the view name into catalog, schema and view parts using the quote string
 * for the view's source, and falls back to splitting on bare dots.
 */
package com.brinorix.mi.data;

import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.util.UtilString;

import java.sql.Timestamp;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Class containing report view definitions
 */

public class ReportViewBean implements java.io.Serializable, com.brinorix.data.EntityBean {

  private static final String cvsId =
      "$Id: ReportViewBean.java,v 1.20 2014/05/01 05:27:16 devel Exp $";

  private static final org.apache.log4j.Logger log =
      org.apache.log4j.Logger.getLogger(ReportViewBean.class.getName());

  /**
   * Leaves every attribute at its field default, so the bean starts with status UC_INSERT, filter
   * text suggestions FALSE and auto refresh TRUE.
   */
  public ReportViewBean() {
  }

  /**
   * Class to support the extraction of the view definition from the view name
   */
  public class ViewDefinition {
    /**
     * This is an inner, not static, class, so each instance belongs to an enclosing
     * ReportViewBean, as when parseViewName builds one. The fields are public and mutable, and
     * SchemaName or CatalogName is null when the name had fewer parts.
     */
    public String SchemaName;
    public String CatalogName;
    public String ViewName;

    /**
     * Argument order is schema, catalog, view, which is not the catalog-first order of a qualified
     * name; parseViewName therefore passes regex group 2 before group 1.
     */
    public ViewDefinition(String schemaName, String catalogName, String viewName) {
      this.SchemaName = schemaName;
      this.CatalogName = catalogName;
      this.ViewName = viewName;
    }
  }

  /**
   * full constructor
   */
  public ReportViewBean(
          Integer ViewId,
          String ViewName,
          String ViewDescription,
          String ViewStatusCode,
          String DefaultFilterCode,
          Integer SourceId,
          String AccessCode,
          String ViewTypeCode,
          String SQLText,
          String BusinessDescription,
          String TechnicalDescription,
          Integer IpApprover,
          java.sql.Date CreationDate,
          Integer IpCreator,
          Integer IpLastModifier,
          java.math.BigDecimal LastModifiedGMTDateTime,
          java.sql.Date LastModifiedDate,
          Integer LastModifiedTime,
          Integer ParentViewId,
          String TimeDimensionRequiredCode,
          Integer DefaultCachePeriod,
          Integer IpTester,
          java.math.BigDecimal ImpactTestDateTime,
          String ImpactTestCode,
          java.math.BigDecimal TestSQLDateTime,
          String TestSQLCode,
          java.math.BigDecimal ApprovedDateTime,
          Integer SQLDocumentId,
          Integer OriginalViewId,
          Integer VersionNumber,
          String Audience,
          String ChangeDesc,
          String DisplayProperties,
          Integer ViewRowLimit,
          String CategoryCode,
          String ResultBuildCode,
          String ResultUpdateCode,
          Integer querySequence,
          String querySequenceType,
          Integer tableSize2,
          String PublishUUID,
          Timestamp TranslationTimestamp,
          String TranslationStatusCode,
          Timestamp PublishTimestamp,
          Boolean filterTextSuggestionsEnabled,
          Boolean autoRefreshEnabled
  ) {
    // Every field is assigned directly, without the comparison the setters make, so the status
    // stays at UC_INSERT from its initializer. A null passed for either Boolean flag replaces its
    // default, though the getters still report FALSE or TRUE for a null.
    this.ViewId = ViewId;
    this.ViewName = ViewName;
    this.ViewDescription = ViewDescription;
    this.ViewStatusCode = ViewStatusCode;
    this.DefaultFilterCode = DefaultFilterCode;
    this.SourceId = SourceId;
    this.AccessCode = AccessCode;
    this.ViewTypeCode = ViewTypeCode;
    this.SQLText = SQLText;
    this.BusinessDescription = BusinessDescription;
    this.TechnicalDescription = TechnicalDescription;
    this.IpApprover = IpApprover;
    this.CreationDate = CreationDate;
    this.IpCreator = IpCreator;
    this.IpLastModifier = IpLastModifier;
    this.LastModifiedGMTDateTime = LastModifiedGMTDateTime;
    this.LastModifiedDate = LastModifiedDate;
    this.LastModifiedTime = LastModifiedTime;
    this.ParentViewId = ParentViewId;
    this.TimeDimensionRequiredCode = TimeDimensionRequiredCode;
    this.DefaultCachePeriod = DefaultCachePeriod;
    this.IpTester = IpTester;
    this.ImpactTestDateTime = ImpactTestDateTime;
    this.ImpactTestCode = ImpactTestCode;
    this.TestSQLDateTime = TestSQLDateTime;
    this.TestSQLCode = TestSQLCode;
    this.ApprovedDateTime = ApprovedDateTime;
    this.SQLDocumentId = SQLDocumentId;
    this.OriginalViewId = OriginalViewId;
    this.VersionNumber = VersionNumber;
    this.Audience = Audience;
    this.ChangeDesc = ChangeDesc;
    this.DisplayProperties = DisplayProperties;
    this.ViewRowLimit = ViewRowLimit;
    this.CategoryCode = CategoryCode;
    this.ResultBuildCode = ResultBuildCode;
    this.ResultUpdateCode = ResultUpdateCode;
    this.querySequence = querySequence;
    this.querySequenceType = querySequenceType;
    // The tableSize2 parameter is stored into tableSize; duplicate passes tableSize in this
    // position.
    this.tableSize = tableSize2;
    this.PublishUUID = PublishUUID;
    this.TranslationTimestamp = TranslationTimestamp;
    this.TranslationStatusCode = TranslationStatusCode;
    this.PublishTimestamp = PublishTimestamp;
    this.filterTextSuggestionsEnabled = filterTextSuggestionsEnabled;
    this.autoRefreshEnabled = autoRefreshEnabled;
  }

  /**
   * Java runs these initializers before the body of either constructor, even though they appear
   * after it. With the full constructor they are overwritten at once; only the no-arg constructor
   * keeps them.
   */
  private Integer ViewId = null;
  private String ViewName = null;
  private String ViewDescription = null;
  private String ViewStatusCode = null;
  private String DefaultFilterCode = null;
  private Integer SourceId = null;
  private String AccessCode = null;
  private String ViewTypeCode = null;
  private String SQLText = null;
  private String BusinessDescription = null;
  private String TechnicalDescription = null;
  private Integer IpApprover = null;
  private java.sql.Date CreationDate = null;
  private Integer IpCreator = null;
  private Integer IpLastModifier = null;
  private java.math.BigDecimal LastModifiedGMTDateTime = null;
  private java.sql.Date LastModifiedDate = null;
  private Integer LastModifiedTime = null;
  private Integer ParentViewId = null;
  private String TimeDimensionRequiredCode = null;
  private Integer DefaultCachePeriod = null;
  private String DisplayProperties = null;
  private Integer IpTester = null;
  private java.math.BigDecimal ImpactTestDateTime = null;
  private String ImpactTestCode = null;
  private java.math.BigDecimal TestSQLDateTime = null;
  private String TestSQLCode = null;
  private java.math.BigDecimal ApprovedDateTime = null;
  private Integer SQLDocumentId = null;
  private Integer OriginalViewId = null;
  private Integer VersionNumber = null;
  private String Audience = null;
  private String ChangeDesc = null;
  private String CategoryCode = null;
  private Integer ViewRowLimit = null;
  private String ResultBuildCode = null;
  private String ResultUpdateCode = null;
  private Integer querySequence = null;
  private String querySequenceType = null;
  private Integer tableSize = null;
  private String PublishUUID = null;
  private Timestamp TranslationTimestamp = null;
  private String TranslationStatusCode = null;
  private Timestamp PublishTimestamp = null;
  /**
   * A null in filterTextSuggestionsEnabled is read back as FALSE by getFilterTextSuggestions, and
   * a null in autoRefreshEnabled is read back as TRUE by getAutoRefresh.
   */
  private Boolean filterTextSuggestionsEnabled = Boolean.FALSE;
  private Boolean autoRefreshEnabled = Boolean.TRUE;

  //-------------------------------------------------------------------------
  // Implementation methods for EntityBean interface implementation
  //-------------------------------------------------------------------------

  /**
   * returns primary key for the implementing EntityBean
   */
  public String getPrimaryKey() {
    // The key is the decimal text of ViewId, so an id of 42 gives "42"; a bean with no id yet
    // returns null.
    return (ViewId == null) ? null : ViewId.toString();
  }

  /**
   * bean change status indicator
   */
  private byte ReportViewChangeStat = com.brinorix.data.EntityBean.UC_INSERT;

  /**
   * method to get the current change status of the EntityBean
   *
   * @return byte indicating current change status
   */
  @Override
  public byte getEBChangeStat() {
    // Starts as UC_INSERT for every new bean; each setter reads it to decide between storing
    // freely and comparing first.
    return ReportViewChangeStat;
  }

  /**
   * method to set the current change status of the EntityBean
   */
  public void setEBChangeStat(byte changeState) {
    // Any byte is accepted unchecked. A value outside the four constants makes toString print no
    // status text, and any value other than UC_UNCHANGED makes the setters store without
    // comparing.
    ReportViewChangeStat = changeState;
  }

  /**
   * method to reset the current change status of the EntityBean
   */
  public void resetEBChangeStat() {
    // After this call the setters compare before storing. Resetting once the bean has been filled
    // lets only later differing values raise UC_UPDATE.
    ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UNCHANGED;
  }

  /*
   * Indicates whether the ReportView is editable
   */
  private boolean editable = true;

  //--------------------------------------------------------------------------
  // Getter and setter for database attributes
  //--------------------------------------------------------------------------
  public Integer getViewId() {
    return ViewId;
  }

  public void setViewId(Integer ViewId) {
    // Outside UC_UNCHANGED the id is stored as given. Otherwise it is stored, and the status
    // raised, only when the values differ. Both null leaves everything alone, one null counts as a
    // change, and two ids are compared with equals, so 7 over 7 is ignored while 8 over 7 marks
    // UC_UPDATE.
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.ViewId = ViewId;
    else {
      if (((this.ViewId != null) || (ViewId != null)) && // either of these are non-null?
              ((this.ViewId == null) || (ViewId == null) || // one of these is null?
                      !ViewId.equals(this.ViewId))) {
        this.ViewId = ViewId;
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }
    }
  }

  public String getViewName() {
    return ViewName;
  }

  public void setViewName(String ViewName) {
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.ViewName = ViewName;
    else {
      // The middle clause treats a blank argument as equal to a null field. With ViewName null,
      // passing "  " fails that clause because the trimmed text is empty, so nothing is stored and
      // the status stays UC_UNCHANGED. Once the field holds text, a blank or null argument is a
      // change and is stored. Non-blank values compare exactly, so "Sales" over "sales" or over
      // "Sales " is an update.
      if (((this.ViewName != null) || (ViewName != null)) && // either of these are non-null?
              ((this.ViewName != null) || (ViewName == null) || // first is non-null second is null?
                      !ViewName.trim().equals(""))      &&
              ((this.ViewName == null) || (ViewName == null) || // one of these is null?
                      !ViewName.equals(this.ViewName))) {
        this.ViewName = ViewName;
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }
    }
  }

  public String getViewDescription() {
    return ViewDescription;
  }

  public void setViewDescription(String ViewDescription) {
    // In UC_INSERT or UC_UPDATE none of the blank handling below applies, so a whitespace-only
    // description is stored even over a null one.
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.ViewDescription = ViewDescription;
    else {
      if (((this.ViewDescription != null) || (ViewDescription != null)) && // either of these are non-null?
              ((this.ViewDescription != null) || (ViewDescription == null) || // first is non-null second is null?
                      !ViewDescription.trim().equals(""))      &&
              ((this.ViewDescription == null) || (ViewDescription == null) || // one of these is null?
                      !ViewDescription.equals(this.ViewDescription))) {
        this.ViewDescription = ViewDescription;
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }
    }
  }

  public String getViewStatusCode() {
    return ViewStatusCode;
  }

  public void setViewStatusCode(String ViewStatusCode) {
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.ViewStatusCode = ViewStatusCode;
    else {
      // Codes are compared case-sensitively by String.equals, so a code differing from the current
      // one only in case is stored and marks UC_UPDATE.
      if (((this.ViewStatusCode != null) || (ViewStatusCode != null)) && // either of these are non-null?
              ((this.ViewStatusCode != null) || (ViewStatusCode == null) || // first is non-null second is null?
                      !ViewStatusCode.trim().equals(""))      &&
              ((this.ViewStatusCode == null) || (ViewStatusCode == null) || // one of these is null?
                      !ViewStatusCode.equals(this.ViewStatusCode))) {
        this.ViewStatusCode = ViewStatusCode;
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }
    }
  }

  public String getDefaultFilterCode() {
    return DefaultFilterCode;
  }

  public void setDefaultFilterCode(String DefaultFilterCode) {
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.DefaultFilterCode = DefaultFilterCode;
    else {
      if (((this.DefaultFilterCode != null) || (DefaultFilterCode != null)) && // either of these are non-null?
              ((this.DefaultFilterCode != null) || (DefaultFilterCode == null) || // first is non-null second is null?
                      !DefaultFilterCode.trim().equals(""))      &&
              ((this.DefaultFilterCode == null) || (DefaultFilterCode == null) || // one of these is null?
                      !DefaultFilterCode.equals(this.DefaultFilterCode))) {
        this.DefaultFilterCode = DefaultFilterCode;
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }
    }
  }

  public Integer getSourceId() {
    return SourceId;
  }

  public void setSourceId(Integer SourceId) {
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.SourceId = SourceId;
    else {
      // SourceId also selects the quote string that parseViewName() uses, so changing it can
      // change how ViewName is split.
      if (((this.SourceId != null) || (SourceId != null)) && // either of these are non-null?
              ((this.SourceId == null) || (SourceId == null) || // one of these is null?
                      !SourceId.equals(this.SourceId))) {
        this.SourceId = SourceId;
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }
    }
  }

  public String getAccessCode() {
    return AccessCode;
  }

  public void setAccessCode(String AccessCode) {
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.AccessCode = AccessCode;
    else {
      if (((this.AccessCode != null) || (AccessCode != null)) && // either of these are non-null?
              ((this.AccessCode != null) || (AccessCode == null) || // first is non-null second is null?
                      !AccessCode.trim().equals(""))      &&
              ((this.AccessCode == null) || (AccessCode == null) || // one of these is null?
                      !AccessCode.equals(this.AccessCode))) {
        this.AccessCode = AccessCode;
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }
    }
  }

  public String getViewTypeCode() {
    return ViewTypeCode;
  }

  public void setViewTypeCode(String ViewTypeCode) {
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.ViewTypeCode = ViewTypeCode;
    else {
      if (((this.ViewTypeCode != null) || (ViewTypeCode != null)) && // either of these are non-null?
              ((this.ViewTypeCode != null) || (ViewTypeCode == null) || // first is non-null second is null?
                      !ViewTypeCode.trim().equals(""))      &&
              ((this.ViewTypeCode == null) || (ViewTypeCode == null) || // one of these is null?
                      !ViewTypeCode.equals(this.ViewTypeCode))) {
        this.ViewTypeCode = ViewTypeCode;
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }
    }
  }

  public String getSQLText() {
    return SQLText;
  }

  public void setSQLText(String SQLText) {
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.SQLText = SQLText;
    else {
      // The whole SQL text is compared with equals, so even a whitespace-only edit such as an
      // added trailing newline counts as a change and marks UC_UPDATE.
      if (((this.SQLText != null) || (SQLText != null)) && // either of these are non-null?
              ((this.SQLText != null) || (SQLText == null) || // first is non-null second is null?
                      !SQLText.trim().equals(""))      &&
              ((this.SQLText == null) || (SQLText == null) || // one of these is null?
                      !SQLText.equals(this.SQLText))) {
        this.SQLText = SQLText;
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }
    }
  }

  public String getBusinessDescription() {
    return BusinessDescription;
  }

  public void setBusinessDescription(String BusinessDescription) {
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.BusinessDescription = BusinessDescription;
    else {
      if (((this.BusinessDescription != null) || (BusinessDescription != null)) && // either of these are non-null?
              ((this.BusinessDescription != null) || (BusinessDescription == null) || // first is non-null second is null?
                      !BusinessDescription.trim().equals(""))      &&
              ((this.BusinessDescription == null) || (BusinessDescription == null) || // one of these is null?
                      !BusinessDescription.equals(this.BusinessDescription))) {
        this.BusinessDescription = BusinessDescription;
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }
    }
  }

  public String getTechnicalDescription() {
    return TechnicalDescription;
  }

  public void setTechnicalDescription(String TechnicalDescription) {
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.TechnicalDescription = TechnicalDescription;
    else {
      if (((this.TechnicalDescription != null) || (TechnicalDescription != null)) && // either of these are non-null?
              ((this.TechnicalDescription != null) || (TechnicalDescription == null) || // first is non-null second is null?
                      !TechnicalDescription.trim().equals(""))      &&
              ((this.TechnicalDescription == null) || (TechnicalDescription == null) || // one of these is null?
                      !TechnicalDescription.equals(this.TechnicalDescription))) {
        this.TechnicalDescription = TechnicalDescription;
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }
    }
  }

  public Integer getIpApprover() {
    return IpApprover;
  }

  public void setIpApprover(Integer IpApprover) {
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.IpApprover = IpApprover;
    else {
      if (((this.IpApprover != null) || (IpApprover != null)) && // either of these are non-null?
              ((this.IpApprover == null) || (IpApprover == null) || // one of these is null?
                      !IpApprover.equals(this.IpApprover))) {
        this.IpApprover = IpApprover;
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }
    }
  }

  public java.sql.Date getCreationDate() {
    return CreationDate;
  }

  /**
   * java.sql.Date.toString gives the yyyy-mm-dd form, and setStrCreationDate compares incoming
   * text against exactly this form.
   */
  public String getStrCreationDate() {
    return (CreationDate == null) ? null : CreationDate.toString();
  }

  public void setCreationDate(java.sql.Date CreationDate) {
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.CreationDate = CreationDate;
    else {
      if (((this.CreationDate != null) || (CreationDate != null)) && // either of these are non-null?
              ((this.CreationDate == null) || (CreationDate == null) || // one of these is null?
                      !CreationDate.equals(this.CreationDate))) {
        this.CreationDate = CreationDate;
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }
    }
  }

  public void setStrCreationDate(String CreationDate) {
    // Outside UC_UNCHANGED the text goes straight to UtilString.dateValueOf, null included, with
    // no blank check.
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.CreationDate = UtilString.dateValueOf(CreationDate);
    else {
      // The raw text is compared with CreationDate.toString() before any parsing. Text for the
      // same day in another format, or with surrounding spaces, therefore counts as a change and
      // is parsed again. A blank string over a null date is ignored, as in the String setters.
      if (
              ((this.CreationDate != null)  || (CreationDate != null)) && // either of these are non-null?
                      ((this.CreationDate != null)  || (CreationDate == null) || !CreationDate.trim().equals(""))                   &&
                      ((this.CreationDate == null)  || (CreationDate == null) || !CreationDate.equals(this.CreationDate.toString()))) {
        // A null argument clears the date without calling dateValueOf; any other text, including a
        // blank one over an existing date, is handed to it.
        this.CreationDate = (CreationDate == null) ? null : UtilString.dateValueOf(CreationDate);
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }
    }
  }

  public Integer getIpCreator() {
    return IpCreator;
  }

  public void setIpCreator(Integer IpCreator) {
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.IpCreator = IpCreator;
    else {
      if (((this.IpCreator != null) || (IpCreator != null)) && // either of these are non-null?
              ((this.IpCreator == null) || (IpCreator == null) || // one of these is null?
                      !IpCreator.equals(this.IpCreator))) {
        this.IpCreator = IpCreator;
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }
    }
  }

  public Integer getIpLastModifier() {
    return IpLastModifier;
  }

  public void setIpLastModifier(Integer IpLastModifier) {
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.IpLastModifier = IpLastModifier;
    else {
      if (((this.IpLastModifier != null) || (IpLastModifier != null)) && // either of these are non-null?
              ((this.IpLastModifier == null) || (IpLastModifier == null) || // one of these is null?
                      !IpLastModifier.equals(this.IpLastModifier))) {
        this.IpLastModifier = IpLastModifier;
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }
    }
  }

  public java.math.BigDecimal getLastModifiedGMTDateTime() {
    return LastModifiedGMTDateTime;
  }

  public String getStrLastModifiedGMTDateTime() {
    // BigDecimal.toString can use exponent notation, for example "1E+3" for a value of negative
    // scale; setStrLastModifiedGMTDateTime compares incoming text against this same form.
    return (LastModifiedGMTDateTime == null) ? null : LastModifiedGMTDateTime.toString();
  }

  public void setLastModifiedGMTDateTime(java.math.BigDecimal LastModifiedGMTDateTime) {
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.LastModifiedGMTDateTime = LastModifiedGMTDateTime;
    else {
      // BigDecimal.equals also compares scale, so 1.5 over 1.50 counts as a change and marks
      // UC_UPDATE, even though compareTo would call the two equal.
      if (((this.LastModifiedGMTDateTime != null) || (LastModifiedGMTDateTime != null)) && // either of these are non-null?
              ((this.LastModifiedGMTDateTime == null) || (LastModifiedGMTDateTime == null) || // one of these is null?
                      !LastModifiedGMTDateTime.equals(this.LastModifiedGMTDateTime))) {
        this.LastModifiedGMTDateTime = LastModifiedGMTDateTime;
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }
    }
  }

  public void setStrLastModifiedGMTDateTime(String LastModifiedGMTDateTime) {
    // Null or whitespace-only text stores null. Other text goes to new BigDecimal, which throws
    // NumberFormatException for text that is not a decimal number, and the field is then not
    // assigned.
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.LastModifiedGMTDateTime = (LastModifiedGMTDateTime == null || LastModifiedGMTDateTime.trim().length() == 0) ? null : new java.math.BigDecimal(LastModifiedGMTDateTime);
    else {
      // The trimmed text is compared with the stored value's toString, which keeps scale. Over a
      // stored 1.50, "1.5" counts as a change and is parsed, while "1.50" is ignored.
      if (
              ((this.LastModifiedGMTDateTime != null)  || (LastModifiedGMTDateTime != null)) && // either of these are non-null?
                      ((this.LastModifiedGMTDateTime != null)  || (LastModifiedGMTDateTime == null) || !LastModifiedGMTDateTime.trim().equals("")) &&
                      ((this.LastModifiedGMTDateTime == null)  || (LastModifiedGMTDateTime == null) || !LastModifiedGMTDateTime.trim().equals(this.LastModifiedGMTDateTime.toString()))) {
        this.LastModifiedGMTDateTime = (LastModifiedGMTDateTime == null || LastModifiedGMTDateTime.trim().equals("")) ? null : new java.math.BigDecimal(LastModifiedGMTDateTime);
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }
    }
  }

  public java.sql.Date getLastModifiedDate() {
    return LastModifiedDate;
  }

  public String getStrLastModifiedDate() {
    return (LastModifiedDate == null) ? null : LastModifiedDate.toString();
  }

  public void setLastModifiedDate(java.sql.Date LastModifiedDate) {
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.LastModifiedDate = LastModifiedDate;
    else {
      // java.sql.Date.equals compares the underlying millisecond values, so two dates for the same
      // day that carry different times of day count as different.
      if (((this.LastModifiedDate != null) || (LastModifiedDate != null)) && // either of these are non-null?
              ((this.LastModifiedDate == null) || (LastModifiedDate == null) || // one of these is null?
                      !LastModifiedDate.equals(this.LastModifiedDate))) {
        this.LastModifiedDate = LastModifiedDate;
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }
    }
  }

  public void setStrLastModifiedDate(String LastModifiedDate) {
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.LastModifiedDate = UtilString.dateValueOf(LastModifiedDate);
    else {
      // Same text-against-toString comparison as setStrCreationDate, applied to LastModifiedDate.
      if (
              ((this.LastModifiedDate != null)  || (LastModifiedDate != null)) && // either of these are non-null?
                      ((this.LastModifiedDate != null)  || (LastModifiedDate == null) || !LastModifiedDate.trim().equals("")) &&
                      ((this.LastModifiedDate == null)  || (LastModifiedDate == null) || !LastModifiedDate.equals(this.LastModifiedDate.toString()))) {
        this.LastModifiedDate = (LastModifiedDate == null) ? null : UtilString.dateValueOf(LastModifiedDate);
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }
    }
  }

  public Integer getLastModifiedTime() {
    return LastModifiedTime;
  }

  public void setLastModifiedTime(Integer LastModifiedTime) {
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.LastModifiedTime = LastModifiedTime;
    else {
      if (((this.LastModifiedTime != null) || (LastModifiedTime != null)) && // either of these are non-null?
              ((this.LastModifiedTime == null) || (LastModifiedTime == null) || // one of these is null?
                      !LastModifiedTime.equals(this.LastModifiedTime))) {
        this.LastModifiedTime = LastModifiedTime;
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }
    }
  }

  public Integer getParentViewId() {
    return ParentViewId;
  }

  public void setParentViewId(Integer ParentViewId) {
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.ParentViewId = ParentViewId;
    else {
      if (((this.ParentViewId != null) || (ParentViewId != null)) && // either of these are non-null?
              ((this.ParentViewId == null) || (ParentViewId == null) || // one of these is null?
                      !ParentViewId.equals(this.ParentViewId))) {
        this.ParentViewId = ParentViewId;
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }
    }
  }

  public String getTimeDimensionRequiredCode() {
    return TimeDimensionRequiredCode;
  }

  public void setTimeDimensionRequiredCode(String timeDimensionRequiredCode) {
    if (getEBChangeStat() != com.brinorix.data.EntityBean.UC_UNCHANGED)
      TimeDimensionRequiredCode = timeDimensionRequiredCode;
    else {
      // The same rule as the combined tests above, written as three explicit cases. Null to
      // non-blank, non-null to null, or unequal text marks UC_UPDATE; null to blank is ignored. It
      // goes through getEBChangeStat and setEBChangeStat rather than the field, which here behaves
      // the same.
      if (((TimeDimensionRequiredCode == null) && (timeDimensionRequiredCode != null) && (timeDimensionRequiredCode.trim().length() > 0)) ||
              ((TimeDimensionRequiredCode != null) && (timeDimensionRequiredCode == null)) ||
              ((TimeDimensionRequiredCode != null) && (timeDimensionRequiredCode != null) && (!TimeDimensionRequiredCode.equals(timeDimensionRequiredCode)))) {
        TimeDimensionRequiredCode = timeDimensionRequiredCode;
        setEBChangeStat(com.brinorix.data.EntityBean.UC_UPDATE);
      }
    }
  }

  /**
   * maximum number of rows the query may return
   */
  public Integer getViewRowLimit() {
    return ViewRowLimit;
  }

  public void setViewRowLimit(Integer viewRowLimit) {
    if (getEBChangeStat() != com.brinorix.data.EntityBean.UC_UNCHANGED)
      ViewRowLimit = viewRowLimit;
    else {
      // An Integer needs no blank check, so any move from null to a value counts. For example,
      // null to 500 marks UC_UPDATE, while 500 over 500 does not.
      if (((ViewRowLimit == null) && (viewRowLimit != null)) ||
              ((ViewRowLimit != null) && (viewRowLimit == null)) ||
              ((ViewRowLimit != null) && (viewRowLimit != null) && (!ViewRowLimit.equals(viewRowLimit)))) {
        ViewRowLimit = viewRowLimit;
        setEBChangeStat(com.brinorix.data.EntityBean.UC_UPDATE);
      }
    }
  }

  public Integer getDefaultCachePeriod() {
    return DefaultCachePeriod;
  }

  public void setDefaultCachePeriod(Integer defaultCachePeriod) {
    if (getEBChangeStat() != com.brinorix.data.EntityBean.UC_UNCHANGED)
      DefaultCachePeriod = defaultCachePeriod;
    else {
      // Same three-case comparison as setViewRowLimit; clearing a set period to null is a change.
      if (((DefaultCachePeriod == null) && (defaultCachePeriod != null)) ||
              ((DefaultCachePeriod != null) && (defaultCachePeriod == null)) ||
              ((DefaultCachePeriod != null) && (defaultCachePeriod != null) && (!DefaultCachePeriod.equals(defaultCachePeriod)))) {
        DefaultCachePeriod = defaultCachePeriod;
        setEBChangeStat(com.brinorix.data.EntityBean.UC_UPDATE);
      }
    }
  }

  public String getResultBuildCode() {
    return ResultBuildCode;
  }

  public void setResultBuildCode(String resultBuildCode) {
    if (getEBChangeStat() != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.ResultBuildCode = resultBuildCode;
    else {
      if (((ResultBuildCode == null) && (resultBuildCode != null) && (resultBuildCode.trim().length() > 0)) ||
              ((ResultBuildCode != null) && (resultBuildCode == null)) ||
              ((ResultBuildCode != null) && (resultBuildCode != null) && (!ResultBuildCode.equals(resultBuildCode)))) {
        this.ResultBuildCode = resultBuildCode;
        setEBChangeStat(com.brinorix.data.EntityBean.UC_UPDATE);
      }
    }
  }

  public String getResultUpdateCode() {
    return ResultUpdateCode;
  }

  public void setResultUpdateCode(String resultUpdateCode) {
    if (getEBChangeStat() != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.ResultUpdateCode = resultUpdateCode;
    else {
      if (((ResultUpdateCode == null) && (resultUpdateCode != null) && (resultUpdateCode.trim().length() > 0)) ||
              ((ResultUpdateCode != null) && (resultUpdateCode == null)) ||
              ((ResultUpdateCode != null) && (resultUpdateCode != null) && (!ResultUpdateCode.equals(resultUpdateCode)))) {
        this.ResultUpdateCode = resultUpdateCode;
        setEBChangeStat(com.brinorix.data.EntityBean.UC_UPDATE);
      }
    }
  }

  /**
   * Publish API UUID
   */
  public String getPublishUUID() {
    return this.PublishUUID;
  }

  public void setPublishUUID(String publishUUID) {
    if (getEBChangeStat() != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.PublishUUID = publishUUID;
    else {
      // A UUID string compares case-sensitively, so the same UUID written in upper case over lower
      // case is recorded as a change.
      if (((this.PublishUUID == null) && (publishUUID != null) && (publishUUID.trim().length() > 0)) ||
              ((this.PublishUUID != null) && (publishUUID == null)) ||
              ((this.PublishUUID != null) && (publishUUID != null) && (!this.PublishUUID.equals(publishUUID)))) {
        this.PublishUUID = publishUUID;
        setEBChangeStat(com.brinorix.data.EntityBean.UC_UPDATE);
      }
    }
  }

  /**
   * Publish API Timestamp
   */
  public Timestamp getPublishTimestamp() {
    return this.PublishTimestamp;
  }

  public void setPublishTimestamp(Timestamp publishTimestamp) {
    if (getEBChangeStat() != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.PublishTimestamp = publishTimestamp;
    else {
      // Timestamp.equals(Timestamp) includes the nanosecond part, so two timestamps that differ
      // only below the millisecond still mark UC_UPDATE.
      if (((this.PublishTimestamp == null) && (publishTimestamp != null)) ||
              ((this.PublishTimestamp != null) && (publishTimestamp == null)) ||
              ((this.PublishTimestamp != null) && (publishTimestamp != null) && (!this.PublishTimestamp.equals(publishTimestamp)))) {
        this.PublishTimestamp = publishTimestamp;
        setEBChangeStat(com.brinorix.data.EntityBean.UC_UPDATE);
      }
    }
  }

  //--------------------------------------------------------------------------
  // Methods
  //--------------------------------------------------------------------------

  /**
   * Method to return a duplicate copy of this bean
   */
  public ReportViewBean duplicate() {

    // Each field is built anew from its value: boxed numbers and Booleans through their
    // constructors, BigDecimals through their text so scale is kept, dates by clone and timestamps
    // from getTime. The argument order must match the full constructor's parameter list exactly. A
    // shift between neighbours of the same type would still compile but would put values into the
    // wrong fields.
    ReportViewBean retBean = new ReportViewBean(
            ViewId == null ? null : new Integer(ViewId.intValue()),
            ViewName == null ? null : new String(ViewName),
            ViewDescription == null ? null : new String(ViewDescription),
            ViewStatusCode == null ? null : new String(ViewStatusCode),
            DefaultFilterCode == null ? null : new String(DefaultFilterCode),
            SourceId == null ? null : new Integer(SourceId.intValue()),
            AccessCode == null ? null : new String(AccessCode),
            ViewTypeCode == null ? null : new String(ViewTypeCode),
            SQLText == null ? null : new String(SQLText),
            BusinessDescription == null ? null : new String(BusinessDescription),
            TechnicalDescription == null ? null : new String(TechnicalDescription),
            IpApprover == null ? null : new Integer(IpApprover.intValue()),
            CreationDate == null ? null : (java.sql.Date) CreationDate.clone(),
            IpCreator == null ? null : new Integer(IpCreator.intValue()),
            IpLastModifier == null ? null : new Integer(IpLastModifier.intValue()),
            LastModifiedGMTDateTime == null ? null : new java.math.BigDecimal(LastModifiedGMTDateTime.toString()),
            LastModifiedDate == null ? null : (java.sql.Date) LastModifiedDate.clone(),
            LastModifiedTime == null ? null : new Integer(LastModifiedTime.intValue()),
            ParentViewId == null ? null : new Integer(ParentViewId.intValue()),
            TimeDimensionRequiredCode == null ? null : new String(TimeDimensionRequiredCode),
            DefaultCachePeriod == null ? null : new Integer(DefaultCachePeriod.intValue()),
            IpTester == null ? null : new Integer(IpTester.intValue()),
            ImpactTestDateTime == null ? null : new java.math.BigDecimal(ImpactTestDateTime.toString()),
            ImpactTestCode == null ? null : new String(ImpactTestCode),
            TestSQLDateTime == null ? null : new java.math.BigDecimal(TestSQLDateTime.toString()),
            TestSQLCode == null ? null : new String(TestSQLCode),
            ApprovedDateTime == null ? null : new java.math.BigDecimal(ApprovedDateTime.toString()),
            SQLDocumentId == null ? null : new Integer(SQLDocumentId.intValue()),
            OriginalViewId == null ? null : new Integer(OriginalViewId.intValue()),
            VersionNumber == null ? null : new Integer(VersionNumber.intValue()),
            Audience == null ? null : new String(Audience),
            ChangeDesc == null ? null : new String(ChangeDesc),
            DisplayProperties == null ? null : new String(DisplayProperties),
            ViewRowLimit == null ? null : new Integer(ViewRowLimit.intValue()),
            CategoryCode == null ? null : new String(CategoryCode),
            ResultBuildCode == null ? null : new String(ResultBuildCode),
            ResultUpdateCode == null ? null : new String(ResultUpdateCode),
            querySequence == null ? null : new Integer(querySequence.intValue()),
            querySequenceType == null ? null : new String(querySequenceType),
            tableSize == null ? null : new Integer(tableSize.intValue()),
            PublishUUID == null ? null : new String(PublishUUID),
            TranslationTimestamp == null ? null : new Timestamp(TranslationTimestamp.getTime()),
            TranslationStatusCode == null ? null : new String(TranslationStatusCode),
            PublishTimestamp == null ? null : new Timestamp(PublishTimestamp.getTime()),
            filterTextSuggestionsEnabled == null ? null : new Boolean(filterTextSuggestionsEnabled.booleanValue()),
            autoRefreshEnabled == null ? null : new Boolean(autoRefreshEnabled.booleanValue())
    );
    // The constructor leaves the copy at UC_INSERT, so the source's status is copied afterwards;
    // without this, a copy of an unchanged bean would report UC_INSERT.
    retBean.setEBChangeStat(ReportViewChangeStat);
    // editable and cached are not constructor parameters, so they are copied here by their
    // setters.
    retBean.setEditable(editable);
    retBean.setCached(cached);

    return retBean;
  }


  /**
   * Method to get an easy formatted string of the bean
   */
  @Override
  public String toString() {

    // The initial capacity of 1024 only presizes the buffer, which grows as needed for a long
    // SQLText.
    StringBuffer str = new StringBuffer(1024);

    str.append("ReportView Bean Contents:\n");

    // A status that is none of the four constants matches no case and adds no status text, so the
    // header is followed directly by the ViewId line.
    switch ((int) ReportViewChangeStat) {
      case (int) com.brinorix.data.EntityBean.UC_UNCHANGED:
        str.append("Change Stat: UNCHANGED");
        break;
      case (int) com.brinorix.data.EntityBean.UC_UPDATE:
        str.append("Change Stat: UPDATE");
        break;
      case (int) com.brinorix.data.EntityBean.UC_INSERT:
        str.append("Change Stat: INSERT");
        break;
      case (int) com.brinorix.data.EntityBean.UC_DELETE:
        str.append("Change Stat: DELETE");
        break;
    }

    // Null fields print as "null" through StringBuffer.append, and SQLText is printed whole, line
    // breaks included.
    str.append("\nViewId: ");
    str.append(ViewId);
    str.append("\nViewName: ");
    str.append(ViewName);
    str.append("\nViewDescription: ");
    str.append(ViewDescription);
    str.append("\nViewStatusCode: ");
    str.append(ViewStatusCode);
    str.append("\nDefaultFilterCode: ");
    str.append(DefaultFilterCode);
    str.append("\nSourceId: ");
    str.append(SourceId);
    str.append("\nAccessCode: ");
    str.append(AccessCode);
    str.append("\nViewTypeCode: ");
    str.append(ViewTypeCode);
    str.append("\nSQLText: ");
    str.append(SQLText);
    str.append("\nBusinessDescription: ");
    str.append(BusinessDescription);
    str.append("\nTechnicalDescription: ");
    str.append(TechnicalDescription);
    str.append("\nIpApprover: ");
    str.append(IpApprover);
    str.append("\nCreationDate: ");
    str.append(CreationDate);
    str.append("\nIpCreator: ");
    str.append(IpCreator);
    str.append("\nIpLastModifier: ");
    str.append(IpLastModifier);
    str.append("\nLastModifiedGMTDateTime: ");
    str.append(LastModifiedGMTDateTime);
    str.append("\nLastModifiedDate: ");
    str.append(LastModifiedDate);
    str.append("\nLastModifiedTime: ");
    str.append(LastModifiedTime);
    str.append("\nParentViewId: ");
    str.append(ParentViewId);
    str.append("\nTimeDimensionRequiredCode: ");
    str.append(TimeDimensionRequiredCode);
    str.append("\nDefaultCachePeriod: ");
    str.append(DefaultCachePeriod);
    str.append("\nIpTester: ");
    str.append(IpTester);
    str.append("\nImpactTestDateTime: ");
    str.append(ImpactTestDateTime);
    str.append("\nImpactTestCode: ");
    str.append(ImpactTestCode);
    str.append("\nTestSQLDateTime: ");
    str.append(TestSQLDateTime);
    str.append("\nTestSQLCode: ");
    str.append(TestSQLCode);
    str.append("\nApprovedDateTime: ");
    str.append(ApprovedDateTime);
    str.append("\nSQLDocumentId: ");
    str.append(SQLDocumentId);
    str.append("\nOriginalViewId: ");
    str.append(OriginalViewId);
    str.append("\nVersionNumber: ");
    str.append(VersionNumber);
    str.append("\nAudience: ");
    str.append(Audience);
    str.append("\nChangeDesc: ");
    str.append(ChangeDesc);
    str.append("\nDisplayProperties: ");
    str.append(DisplayProperties);
    str.append("\nViewRowLimit: ");
    str.append(ViewRowLimit);
    str.append("\nCategoryCode: ");
    str.append(CategoryCode);
    str.append("\nResultBuildCode: ");
    str.append(ResultBuildCode);
    str.append("\nResultUpdateCode: ");
    str.append(ResultUpdateCode);
    str.append("\nQuerySequence: ");
    str.append(querySequence);
    str.append("\nQuerySequenceType: ");
    str.append(querySequenceType);
    str.append("\nTableSize: ");
    str.append(tableSize);
    str.append("\nPublishUUID: ");
    str.append(PublishUUID);
    str.append("\nTranslationTimestamp: ");
    str.append(TranslationTimestamp);
    str.append("\nTranslationStatusCode: ");
    str.append(TranslationStatusCode);
    str.append("\nPublishTimestamp: ");
    str.append(PublishTimestamp);
    // The raw fields are printed, so a null flag shows as null here even though the getters report
    // FALSE or TRUE for it.
    str.append("\nFilterTextSuggestions: ");
    str.append(filterTextSuggestionsEnabled);
    str.append("\nAutoRefresh: ");
    str.append(autoRefreshEnabled);
    return (str.toString());
  }

  /*
   * the date that a view was approved
   */

  public java.math.BigDecimal getApprovedDateTime() {
    return ApprovedDateTime;
  }

  public void setApprovedDateTime(java.math.BigDecimal ApprovedDateTime) {
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.ApprovedDateTime = ApprovedDateTime;
    else {
      // Same scale-sensitive BigDecimal comparison as setLastModifiedGMTDateTime.
      if (((this.ApprovedDateTime != null) || (ApprovedDateTime != null)) && // either of these are non-null?
              ((this.ApprovedDateTime == null) || (ApprovedDateTime == null) || // one of these is null?
                      !ApprovedDateTime.equals(this.ApprovedDateTime))) {
        this.ApprovedDateTime = ApprovedDateTime;
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }
    }
  }

  /*
   * permitted audience with access to the view
   */

  public String getAudience() {
    return Audience;
  }

  public void setAudience(String Audience) {
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.Audience = Audience;
    else {
      if (((this.Audience != null) || (Audience != null)) && // either of these are non-null?
              ((this.Audience != null) || (Audience == null) || // first is non-null second is null?
                      !Audience.trim().equals(""))      &&
              ((this.Audience == null) || (Audience == null) || // one of these is null?
                      !Audience.equals(this.Audience))) {
        this.Audience = Audience;
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }
    }
  }

  /*
   * text description of change
   */

  public String getChangeDesc() {
    return ChangeDesc;
  }

  public void setChangeDesc(String ChangeDesc) {
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.ChangeDesc = ChangeDesc;
    else {
      if (((this.ChangeDesc != null) || (ChangeDesc != null)) && // either of these are non-null?
              ((this.ChangeDesc != null) || (ChangeDesc == null) || // first is non-null second is null?
                      !ChangeDesc.trim().equals(""))      &&
              ((this.ChangeDesc == null) || (ChangeDesc == null) || // one of these is null?
                      !ChangeDesc.equals(this.ChangeDesc))) {
        this.ChangeDesc = ChangeDesc;
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }
    }
  }

  /*
   * code identifying the status of the impact test for the current SQL select statement
   */

  public String getImpactTestCode() {
    return ImpactTestCode;
  }

  public void setImpactTestCode(String ImpactTestCode) {
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.ImpactTestCode = ImpactTestCode;
    else {
      // A blank code over a null one is ignored, but a blank code over a set one is stored and
      // marks UC_UPDATE.
      if (((this.ImpactTestCode != null) || (ImpactTestCode != null)) && // either of these are non-null?
              ((this.ImpactTestCode != null) || (ImpactTestCode == null) || // first is non-null second is null?
                      !ImpactTestCode.trim().equals(""))      &&
              ((this.ImpactTestCode == null) || (ImpactTestCode == null) || // one of these is null?
                      !ImpactTestCode.equals(this.ImpactTestCode))) {
        this.ImpactTestCode = ImpactTestCode;
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }
    }
  }

  /*
   * the date that a view SQL was impact tested
   */

  public java.math.BigDecimal getImpactTestDateTime() {
    return ImpactTestDateTime;
  }

  public void setImpactTestDateTime(java.math.BigDecimal ImpactTestDateTime) {
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.ImpactTestDateTime = ImpactTestDateTime;
    else {
      if (((this.ImpactTestDateTime != null) || (ImpactTestDateTime != null)) && // either of these are non-null?
              ((this.ImpactTestDateTime == null) || (ImpactTestDateTime == null) || // one of these is null?
                      !ImpactTestDateTime.equals(this.ImpactTestDateTime))) {
        this.ImpactTestDateTime = ImpactTestDateTime;
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }

    }
  }

  /*
   * tester for the view
   */

  public Integer getIpTester() {
    return IpTester;
  }

  public void setIpTester(Integer IpTester) {
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.IpTester = IpTester;
    else {
      if (((this.IpTester != null) || (IpTester != null)) && // either of these are non-null?
              ((this.IpTester == null) || (IpTester == null) || // one of these is null?
                      !IpTester.equals(this.IpTester))) {
        this.IpTester = IpTester;
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }
    }
  }

  /*
   * the original source ViewId for a view version
   */

  public Integer getOriginalViewId() {
    return OriginalViewId;
  }

  public void setOriginalViewId(Integer OriginalViewId) {
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.OriginalViewId = OriginalViewId;
    else {
      if (((this.OriginalViewId != null) || (OriginalViewId != null)) && // either of these are non-null?
              ((this.OriginalViewId == null) || (OriginalViewId == null) || // one of these is null?
                      !OriginalViewId.equals(this.OriginalViewId))) {
        this.OriginalViewId = OriginalViewId;
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }
    }
  }

  public Integer getSQLDocumentId() {
    return SQLDocumentId;
  }

  public void setSQLDocumentId(Integer SQLDocumentId) {
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.SQLDocumentId = SQLDocumentId;
    else {
      if (((this.SQLDocumentId != null) || (SQLDocumentId != null)) && // either of these are non-null?
              ((this.SQLDocumentId == null) || (SQLDocumentId == null) || // one of these is null?
                      !SQLDocumentId.equals(this.SQLDocumentId))) {
        this.SQLDocumentId = SQLDocumentId;
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }
    }
  }

  /*
   * code identifying the status of the SQL test for the current SQL select statement
   */

  public String getTestSQLCode() {
    return TestSQLCode;
  }

  public void setTestSQLCode(String TestSQLCode) {
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.TestSQLCode = TestSQLCode;
    else {
      if (((this.TestSQLCode != null) || (TestSQLCode != null)) && // either of these are non-null?
              ((this.TestSQLCode != null) || (TestSQLCode == null) || // first is non-null second is null?
                      !TestSQLCode.trim().equals(""))      &&
              ((this.TestSQLCode == null) || (TestSQLCode == null) || // one of these is null?
                      !TestSQLCode.equals(this.TestSQLCode))) {
        this.TestSQLCode = TestSQLCode;
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }
    }
  }

  /*
   * the date that a view SQL was tested
   */

  public java.math.BigDecimal getTestSQLDateTime() {
    return TestSQLDateTime;
  }

  public void setTestSQLDateTime(java.math.BigDecimal TestSQLDateTime) {
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.TestSQLDateTime = TestSQLDateTime;
    else {
      if (((this.TestSQLDateTime != null) || (TestSQLDateTime != null)) && // either of these are non-null?
              ((this.TestSQLDateTime == null) || (TestSQLDateTime == null) || // one of these is null?
                      !TestSQLDateTime.equals(this.TestSQLDateTime))) {
        this.TestSQLDateTime = TestSQLDateTime;
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }
    }
  }

  public Integer getVersionNumber() {
    return VersionNumber;
  }

  public void setVersionNumber(Integer VersionNumber) {
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.VersionNumber = VersionNumber;
    else {
      // Equal version numbers leave the status alone, so applying the version a bean already has
      // does not mark it UC_UPDATE.
      if (((this.VersionNumber != null) || (VersionNumber != null)) && // either of these are non-null?
              ((this.VersionNumber == null) || (VersionNumber == null) || // one of these is null?
                      !VersionNumber.equals(this.VersionNumber))) {
        this.VersionNumber = VersionNumber;
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }
    }
  }

  /*
   * View display properties
   */
  public String getDisplayProperties() {
    return DisplayProperties;
  }

  public void setDisplayProperties(String DisplayProperties) {
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.DisplayProperties = DisplayProperties;
    else {
      // The stored text is compared whole, so reordered or reformatted text that means the same
      // properties still counts as a change.
      if (((this.DisplayProperties != null) || (DisplayProperties != null)) && // either of these are non-null?
              ((this.DisplayProperties != null) || (DisplayProperties == null) || // first is non-null second is null?
                      !DisplayProperties.trim().equals(""))      &&
              ((this.DisplayProperties == null) || (DisplayProperties == null) || // one of these is null?
                      !DisplayProperties.equals(this.DisplayProperties))) {
        this.DisplayProperties = DisplayProperties;
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }
    }
  }

  /**
   * the category code of the view
   */
  public String getCategoryCode() {
    return CategoryCode;
  }

  public void setCategoryCode(String categoryCode) {
    if (this.ReportViewChangeStat != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.CategoryCode = categoryCode;
    else {
      if (((this.CategoryCode != null) || (categoryCode != null)) && // either of these are non-null?
              ((this.CategoryCode != null) || (categoryCode == null) || // first is non-null second is null?
                      !categoryCode.trim().equals(""))      &&
              ((this.CategoryCode == null) || (categoryCode == null) || // one of these is null?
                      !categoryCode.equals(this.CategoryCode))) {
        this.CategoryCode = categoryCode;
        this.ReportViewChangeStat = com.brinorix.data.EntityBean.UC_UPDATE;
      }
    }
  }

  /**
   * Indicates whether the ReportView is editable
   */
  public boolean isEditable() {
    return this.editable;
  }

  /**
   * Sets the editable state of the ReportView
   */
  public void setEditable(boolean editable) {
    // The flag is outside change tracking and is not a constructor argument, so setting it never
    // alters the status, and duplicate copies it separately.
    this.editable = editable;
  }


  /**
   * Method to extract the view definition fields from the view name
   */
  public ViewDefinition parseViewName() {
    // Asks MIReportProcess.getIdentifierQuoteString for the quote string of this view's SourceId
    // and delegates to the one-argument form. SourceId may be null here, and what that lookup
    // returns then decides the split.
    return parseViewName(MIReportProcess.getIdentifierQuoteString(SourceId));
  }

  /**
   * Like editable, this flag is outside change tracking and is carried over only by the explicit
   * setCached call in duplicate.
   */
  private boolean cached = false;

  public ViewDefinition parseViewName(String quote) {
    // When ViewName is set, quote must be non-null, because its length is read next.
    if (ViewName == null) {
      return null; //no view name to parse
    }

    String open = quote;
    String close = quote;
    // A two-character quote is treated as a pair of open and close marks, so "[]" gives open "["
    // and close "]". Any other length, including a single character or an empty string, is used
    // whole on both sides.
    if (quote.length() == 2) {
      open = quote.substring(0, 1);
      close = quote.substring(1);
    }
    // The delimiters are passed through UtilString.regexpEscape before being spliced into the
    // pattern; a bracket or other regex metacharacter spliced in raw would change the pattern's
    // meaning.
    open = UtilString.regexpEscape(open);
    close = UtilString.regexpEscape(close);

    // The pattern allows up to three quoted parts separated by dots. With double quotes,
    // "C"."S"."V" gives groups C, S and V; "S"."V" gives group 1 null, then S and V; "V" alone
    // leaves groups 1 and 2 null. With an empty quote the pattern reduces to the simple one below.
    Pattern fullPattern = Pattern.compile("(?:(?:" + open + "(.*)" + close + "\\.)?" + open + "(.*)" + close + "\\.)?" + open + "(.*)" + close);
    //with double quotes the full pattern looks like
    //(?:(?:"(.*)"\.)?"(.*)"\.)?"(.*)"
    Matcher matcher = fullPattern.matcher(ViewName);
    // matches() requires the whole name to fit, so an unquoted or only partly quoted name falls
    // through to the simple pattern.
    if (matcher.matches()) {
      // Group 1 is the catalog and is null when fewer than three parts were given; group 2 becomes
      // the schema and is null when only one part was given.
      if (matcher.group(1) == null) {
        return new ViewDefinition(matcher.group(2), null, matcher.group(3));
      } else {
        return new ViewDefinition(matcher.group(2), matcher.group(1), matcher.group(3));
      }
    }

    // Greedy groups with backtracking make the last two dots the separators. "A.B.C.D" gives
    // catalog A.B, schema C and view D, while "S.V" gives schema S with a null catalog.
    Pattern simplePattern = Pattern.compile("(?:(?:(.*)\\.)?(.*)\\.)?(.*)");
    //simple pattern looks like
    //(?:(?:(.*)\.)?(.*)\.)?(.*)
    Matcher simpleMatcher = simplePattern.matcher(ViewName);
    // The trailing (.*) accepts any text without a line terminator. This match fails only when
    // ViewName holds one, because . does not match line terminators without DOTALL; that case
    // reaches the last return with the name unsplit.
    if (simpleMatcher.matches()) {
      if (simpleMatcher.group(1) == null) {
        return new ViewDefinition(simpleMatcher.group(2), null, simpleMatcher.group(3));
      } else {
        return new ViewDefinition(simpleMatcher.group(2), simpleMatcher.group(1), simpleMatcher.group(3));
      }
    }

    //was a completely unwieldy ViewName
    return new ViewDefinition(null, null, ViewName);
  }

  public Integer getQuerySequence() {
    return this.querySequence;
  }

  public void setQuerySequence(Integer newQuerySequence) {
    // Same three-case comparison as setViewRowLimit, written as an else-if chain; with no blank
    // check, null to 0 counts as a change.
    if (getEBChangeStat() != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.querySequence = newQuerySequence;
    else if ((this.querySequence == null && newQuerySequence != null) ||
            (this.querySequence != null && newQuerySequence == null) ||
            (this.querySequence != null && newQuerySequence != null && !this.querySequence.equals(newQuerySequence))) {
      this.querySequence = newQuerySequence;
      setEBChangeStat(com.brinorix.data.EntityBean.UC_UPDATE);
    }
  }

  public String getQuerySequenceType() {
    return this.querySequenceType;
  }

  public void setQuerySequenceType(String newQuerySequenceType) {
    // Null to blank is ignored as in the other String setters, but once the field is set, any
    // different text, blank included, is stored.
    if (getEBChangeStat() != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.querySequenceType = newQuerySequenceType;
    else if ((this.querySequenceType == null && newQuerySequenceType != null && newQuerySequenceType.trim().length() > 0) ||
            (this.querySequenceType != null && newQuerySequenceType == null) ||
            (this.querySequenceType != null && newQuerySequenceType != null && !this.querySequenceType.equals(newQuerySequenceType))) {
      this.querySequenceType = newQuerySequenceType;
      setEBChangeStat(com.brinorix.data.EntityBean.UC_UPDATE);
    }
  }

  public Integer getTableSize() {
    return this.tableSize;
  }

  public void setTableSize(Integer newTableSize) {
    if (getEBChangeStat() != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.tableSize = newTableSize;
    else if ((this.tableSize == null && newTableSize != null) ||
            (this.tableSize != null && newTableSize == null) ||
            (this.tableSize != null && newTableSize != null && !this.tableSize.equals(newTableSize))) {
      this.tableSize = newTableSize;
      setEBChangeStat(com.brinorix.data.EntityBean.UC_UPDATE);
    }
  }

  /**
   * Indicates whether the ReportView is cached
   */
  public boolean isCached() {
    return this.cached;
  }

  /**
   * Sets whether the ReportView is cached
   */
  public void setCached(boolean cached) {
    this.cached = cached;
  }

  public Timestamp getTranslationTimestamp() {
    return this.TranslationTimestamp;
  }

  public void setTranslationTimestamp(Timestamp translationTimestamp) {
    // Timestamp equality includes nanoseconds, as in setPublishTimestamp.
    if (getEBChangeStat() != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.TranslationTimestamp = translationTimestamp;
    else if ((this.TranslationTimestamp == null && translationTimestamp != null) ||
            (this.TranslationTimestamp != null && translationTimestamp == null) ||
            (this.TranslationTimestamp != null && translationTimestamp != null && !this.TranslationTimestamp.equals(translationTimestamp))) {
      this.TranslationTimestamp = translationTimestamp;
      setEBChangeStat(com.brinorix.data.EntityBean.UC_UPDATE);
    }
  }

  public String getTranslationStatusCode() {
    return this.TranslationStatusCode;
  }

  public void setTranslationStatusCode(String translationStatusCode) {
    if (getEBChangeStat() != com.brinorix.data.EntityBean.UC_UNCHANGED)
      this.TranslationStatusCode = translationStatusCode;
    else if ((this.TranslationStatusCode == null && translationStatusCode != null && translationStatusCode.trim().length() > 0) ||
            (this.TranslationStatusCode != null && translationStatusCode == null) ||
            (this.TranslationStatusCode != null && translationStatusCode != null && !this.TranslationStatusCode.equals(translationStatusCode))) {
      this.TranslationStatusCode = translationStatusCode;
      setEBChangeStat(com.brinorix.data.EntityBean.UC_UPDATE);
    }
  }

  public Boolean getFilterTextSuggestions() {
    // Never returns null, because a stored null reads as FALSE, so unboxing the result cannot
    // throw NullPointerException.
    return null!=filterTextSuggestionsEnabled?filterTextSuggestionsEnabled:Boolean.FALSE;
  }

  public void setFilterTextSuggestions(Boolean filterTextSuggestions) {
    if (getEBChangeStat() != com.brinorix.data.EntityBean.UC_UNCHANGED) {
      this.filterTextSuggestionsEnabled = filterTextSuggestions;
    } else if (filterTextSuggestions == null ? this.filterTextSuggestionsEnabled != null : !filterTextSuggestions.equals(this.filterTextSuggestionsEnabled)) {
      this.filterTextSuggestionsEnabled = filterTextSuggestions;
      setEBChangeStat(com.brinorix.data.EntityBean.UC_UPDATE);
    }
  }

  public Boolean getAutoRefresh() {
    // A stored null reads as TRUE, matching the field's default.
    return null != autoRefreshEnabled ? autoRefreshEnabled : Boolean.TRUE;
  }

  /**
   * Same value comparison as setFilterTextSuggestions. Passing null over TRUE stores null,
   * while getAutoRefresh still reports TRUE.
   */
  public void setAutoRefresh(Boolean autoRefresh) {
    if (getEBChangeStat() != com.brinorix.data.EntityBean.UC_UNCHANGED) {
      this.autoRefreshEnabled = autoRefresh;
    } else if (autoRefresh == null ? this.autoRefreshEnabled != null : !autoRefresh.equals(this.autoRefreshEnabled)) {
      this.autoRefreshEnabled = autoRefresh;
      setEBChangeStat(com.brinorix.data.EntityBean.UC_UPDATE);
    }
  }

  public String getFilterTextSuggestionsStr() {
    // getFilterTextSuggestions never returns null, so the unboxing in this conditional cannot
    // throw.
    return getFilterTextSuggestions() ? "TRUE" : "FALSE";
  }

  public void setFilterTextSuggestionsStr(String filterTextSuggestions) {
    // Only the exact text "TRUE" gives TRUE; "true", "yes" and null all pass FALSE, so this setter
    // never stores null.
    setFilterTextSuggestions("TRUE".equals(filterTextSuggestions));
  }

  public String getAutoRefreshStr() {
    return getAutoRefresh() ? "TRUE" : "FALSE";
  }

  public void setAutoRefreshStr(String autoRefresh) {
    // Same exact-match rule as setFilterTextSuggestionsStr, so a null argument sets FALSE here
    // rather than the TRUE that a null field reads as.
    setAutoRefresh("TRUE".equals(autoRefresh));
  }
}
