/*
 * Holds one report field template as a mutable bean and tracks whether it must be inserted,
 * updated or deleted. The change stat starts at insert. While the stat is unchanged, each setter
 * stores a value and raises the stat to update only when that value differs from the stored one;
 * in any other stat, setters simply store. Helper predicates classify the field from its data type
 * codes through MIReportProcess, decide drill-anywhere and filter-suggestion eligibility, and
 * resolve a category label from resource strings or OrgCache. duplicate copies every field and the
 * stat into a new bean, and toString renders the stat and most fields as text.
 */
package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;

import java.io.Serializable;
import java.math.BigDecimal;

import org.apache.log4j.Logger;

/**
 * Every column is held in a nullable wrapper, so an unset value stays null rather than taking a
 * primitive default. The change-stat values come from the EBC constants of EntityBean.
 */
public class ReportFieldTemplateBean implements Serializable, EntityBean {
    private static final String cvsId = "$Id: ReportFieldTemplateBean.java,v 1.35 2014/05/15 01:14:43 devuser Exp $";

	/**
	 * Only getEffectiveCategoryDesc uses this logger, to record a failure to obtain the OrgCache
	 * instance.
	 */
	private static final Logger log = Logger.getLogger(ReportFieldTemplateBean.class.getName());

    // No args Constructor
    public ReportFieldTemplateBean() { }

    /** Full Args Constructor */
    public ReportFieldTemplateBean(String inColumnName,
                                   String inGroupCode,
                                   String inShortDescription,
                                   String inLongDescription,
                                   Integer inSortOrder,
                                   String inFieldTypeCode,
                                   String inDataTypeCode,
                                   String inRefTypeCode,
                                   String inRefRltshpTypeCode,
                                   String inFormatCode,
                                   String inValidationFunctionName,
                                   Integer inViewId,
                                   String inReportSymbol,
                                   String inSQLClause,
                                   Integer inHierarchyLevel,
                                   Integer inAssociatedReportId,
                                   String inStatusCode,
                                   String inAccessFilterCode,
                                   Integer inDecimalCount,
                                   Boolean inDisplayPermitted,
                                   Boolean inCalculationPermitted,
                                   Boolean inGroupingPermitted,
                                   Boolean inSortPermitted,
                                   String inAccessCode,
                                   String inDefaultGroupFunctionCode,
                                   Integer inSubViewId,
                                   BigDecimal inModifiedDate,
                                   String inCustomDataType,
                                   String inTrendCode,
                                   Integer inFieldTemplateId,
                                   String inConvertedDataType,
                                   Integer inChildFieldTemplateId,
                                   Integer inSubViewFieldTemplateId,
                                   Integer inOriginalFieldTemplateId,
                                   Integer inAssociatedFieldId,
                                   Boolean inDrillAnywherePermitted,
                                   Boolean inRestrictBySourceFilter,
                                   String inFieldColour,
                                   Boolean inAllowUserEntryFilterSuggestions,
                                   String inFieldUUID,
                                   String inGeoPackFieldRelationshipUUID,
                                   Boolean inIndexed,
                                   String inFilterValueCase
    )
    {
        // Each argument goes straight to its field with no change checks, and the change stat
        // keeps its initial EBC_INSERT. Field initializers such as the null defaults run before
        // this body even though they are declared below it, so they never overwrite these values.
        this.ColumnName = inColumnName;
        this.GroupCode = inGroupCode;
        this.ShortDescription = inShortDescription;
        this.LongDescription = inLongDescription;
        this.SortOrder = inSortOrder;
        this.FieldTypeCode = inFieldTypeCode;
        this.DataTypeCode = inDataTypeCode;
        this.RefTypeCode = inRefTypeCode;
        this.RefRltshpTypeCode = inRefRltshpTypeCode;
        this.FormatCode = inFormatCode;
        this.ValidationFunctionName = inValidationFunctionName;
        this.ViewId = inViewId;
        this.ReportSymbol = inReportSymbol;
        this.SQLClause = inSQLClause;
        this.HierarchyLevel = inHierarchyLevel;
        this.AssociatedReportId = inAssociatedReportId;
        this.StatusCode = inStatusCode;
        this.AccessFilterCode = inAccessFilterCode;
        this.DecimalCount = inDecimalCount;
        this.DisplayPermitted = inDisplayPermitted;
        this.CalculationPermitted = inCalculationPermitted;
        this.GroupingPermitted = inGroupingPermitted;
        this.SortPermitted = inSortPermitted;
        this.AccessCode = inAccessCode;
        this.DefaultGroupFunctionCode = inDefaultGroupFunctionCode;
        this.CustomDataType = inCustomDataType;
        this.SubViewId = inSubViewId;
        
        this.ModifiedDate = inModifiedDate;
        this.TrendCode = inTrendCode;
        this.FieldTemplateId = inFieldTemplateId;
        this.ConvertedDataType = inConvertedDataType;
        this.ChildFieldTemplateId = inChildFieldTemplateId;
        this.SubViewFieldTemplateId = inSubViewFieldTemplateId;
        this.OriginalFieldTemplateId = inOriginalFieldTemplateId;
        this.AssociatedFieldId = inAssociatedFieldId;
        this.DrillAnywherePermitted = inDrillAnywherePermitted;
        this.RestrictBySourceFilter = inRestrictBySourceFilter;
        this.FieldColour = inFieldColour;
        // The raw flag is stored as given. getAllowUserEntryFilterSuggestions later masks it by
        // data type, so the value read back can differ from the one passed here.
        this.AllowUserEntryFilterSuggestions = inAllowUserEntryFilterSuggestions;
        this.FieldUUID = inFieldUUID;
        this.GeoPackFieldRelationshipUUID = inGeoPackFieldRelationshipUUID;
        this.Indexed = inIndexed;
        this.FilterValueCase = inFilterValueCase;
    }

	/**
	 * Every field starts null, and the setters treat null as a value distinct from any string,
	 * number or flag.
	 */
	private String ColumnName = null;
    /**
     * GroupCode picks the branch taken in getEffectiveCategoryDesc: null, the code UNATTACHED, or
     * a code looked up in OrgCache.
     */
    private String GroupCode = null;
    private String ShortDescription = null;
    private String LongDescription = null;
    private Integer SortOrder = null;
    /**
     * FieldTypeCode is compared with DIMENSION and MEASURE case-sensitively in
     * getEffectiveCategoryDesc but case-insensitively in the drill-anywhere checks, so dimension
     * in lower case passes only the latter.
     */
    private String FieldTypeCode = null;
    /**
     * DataTypeCode alone decides isNumeric, isDate, isText, isBinary, isWkb and whether filter
     * suggestions are possible.
     */
    private String DataTypeCode = null;
    private String RefTypeCode = null;
    /**
     * RefRltshpTypeCode decides isCalculatedField and the relationship-type exclusions in the
     * drill-anywhere checks.
     */
    private String RefRltshpTypeCode = null;
    private String FormatCode = null;
    private String ValidationFunctionName = null;
    private Integer ViewId = null;
    private String ReportSymbol = null;
    private String SQLClause = null;
    private Integer HierarchyLevel = null;
    private Integer AssociatedReportId = null;
    private String StatusCode = null;
    private String AccessFilterCode = null;
    private Integer DecimalCount = null;
    /**
     * These permission flags are tri-state (null, TRUE or FALSE), and each setter compares them
     * with equals.
     */
    private Boolean DisplayPermitted = null;
    private Boolean CalculationPermitted = null;
    private Boolean GroupingPermitted = null;
    private Boolean SortPermitted = null;

    private String AccessCode = null;

    private String DefaultGroupFunctionCode = null;

    private Integer SubViewId = null;

    /**
     * BigDecimal equality includes scale, so its setter treats 1.0 and 1.00 as different, and
     * duplicate rebuilds it from its text form so that the copy keeps the same scale.
     */
    private BigDecimal ModifiedDate = null;

    private String CustomDataType = null;

    private String TrendCode = null;

    /**
     * FieldTemplateId is the identity read by getPrimaryKey.
     */
    private Integer FieldTemplateId = null;

    /**
     * ConvertedDataType is read by isBlob, isWkt and both drill-anywhere checks, each time
     * alongside DataTypeCode.
     */
    private String ConvertedDataType = null;

    private Integer ChildFieldTemplateId = null;

    private Integer SubViewFieldTemplateId = null;

    private Integer OriginalFieldTemplateId = null;

    private Integer AssociatedFieldId = null;

    /**
     * Only isAllowDrillAnywhere reads DrillAnywherePermitted, and there a null counts as not
     * permitted.
     */
    private Boolean DrillAnywherePermitted = null;

    private Boolean RestrictBySourceFilter = null;

    private String FieldColour = null;

    /**
     * The getter reads a null here as false.
     */
    private Boolean AllowUserEntryFilterSuggestions = null;
    
    private String FieldUUID = null;
    
    /**
     * Its setter never reads or changes the change stat.
     */
    private String GeoPackFieldRelationshipUUID = null;

    private Boolean Indexed = null;

    /**
     * Its setter compares values without the blank-string rule that most string setters apply.
     */
    private String FilterValueCase = null;

	/**
	 * String.valueOf on a null Integer yields the text "null", so an unset FieldTemplateId
	 * produces the key "null" rather than a null reference.
	 */
	public String getPrimaryKey() { return String.valueOf(FieldTemplateId); }

    // EntityBean data: 0 = unchanged, 1 = update, 2 = insert, 3 = delete
    private byte ReportFieldTemplateChangeStat = EBC_INSERT;
    /**
     * Every setter reads this stat first. While it is anything other than EBC_UNCHANGED, setters
     * assign without comparing and leave the stat alone, so a new bean stays EBC_INSERT and a
     * deleted one stays EBC_DELETE however many fields change.
     */
    public byte getEBChangeStat() { return ReportFieldTemplateChangeStat; }
    /**
     * Any byte is accepted with no range check. duplicate uses this to carry the source stat
     * across, and the later setters record updates through it.
     */
    public void setEBChangeStat(byte inChangeStat) {
        this.ReportFieldTemplateChangeStat = inChangeStat;
    }
    /**
     * Call this once the fields hold their baseline values. Only while the stat is EBC_UNCHANGED
     * do setters compare old and new values and raise the stat to EBC_UPDATE, so calling it before
     * populating the bean would mark that population as updates.
     */
    public void resetEBChangeStat() { this.ReportFieldTemplateChangeStat = EBC_UNCHANGED; }

    // Columnname Accessor methods
    public String getColumnName() { return this.ColumnName; }

    /**
     * Like every string setter here, this stores the value as given while the stat is not
     * EBC_UNCHANGED; otherwise the three-clause test below decides whether anything happens at
     * all.
     */
    public void setColumnName(String inColumnName)
    {
        // Any stat other than EBC_UNCHANGED takes this branch, including EBC_DELETE, so null,
        // blank or identical values are stored as given.
        if (this.ReportFieldTemplateChangeStat != EBC_UNCHANGED) {
            this.ColumnName = inColumnName;
        } else {
            // The test passes only when the two values are not both null, when a value replacing
            // null is not blank, and when two non-null values differ. Traced: null to two spaces
            // fails the second clause and is dropped; null to "A" passes; "A" to null passes; "A"
            // to an empty string passes, because the blank check applies only when the old value
            // is null; "A" to "A" fails the third clause.
            if ((this.ColumnName != null || inColumnName != null) && 
              ((this.ColumnName != null || inColumnName == null) || !(inColumnName.trim().equals(""))) && 
              ((this.ColumnName == null || inColumnName == null) || !(inColumnName.equals(this.ColumnName)))) {
                // Assignment happens only inside the test, so a rejected value, such as a blank
                // replacing null, never reaches the field and the old null remains.
                this.ColumnName = inColumnName;
                // Once EBC_UPDATE is set, later calls to any setter take the unconditional branch,
                // so further changes are stored without comparison.
                this.ReportFieldTemplateChangeStat = EBC_UPDATE;
            }
        }
    }

    // GroupCode Accessor methods
    public String getGroupCode() { return this.GroupCode; }

    /**
     * Resolves the category label for this field. With no GroupCode, the label follows
     * FieldTypeCode: DIMENSION and MEASURE map to resource strings, and any other type, null
     * included, gives null. The code UNATTACHED maps to its own resource string. Any other code is
     * looked up in OrgCache under the FIELDCATEGORY reference type for the given userOrgId.
     */
    public String getEffectiveCategoryDesc(Integer userOrgId) {
        String groupCode = this.GroupCode;
        if (groupCode == null) {
        	// Putting the literal first in equals keeps a null FieldTypeCode from throwing; such a
        	// field falls through to the null return.
        	if ("DIMENSION".equals(FieldTypeCode)) {
        		return UtilString.getResourceString("mi.text.dimensions");
        	}
        	else if ("MEASURE".equals(FieldTypeCode)) {
        		return UtilString.getResourceString("mi.text.metrics");
        	}
        	else {
        		return null;
        	}
        }
        else if ("UNATTACHED".equals(groupCode)) {
        	return UtilString.getResourceString("mi.text.unattached");
        }
        else {
	        OrgCache cache = null;
	    	// A failure to obtain the cache is logged with its stack trace and turned into a null
	    	// label, so callers get null both here and when no field type matches.
	    	try {
	    		cache = OrgCache.getInstance();
	    	}
	    	catch(Exception e) {
	    		log.error("Error: " + e, e);
	    		return null;
	    	}
	        // userOrgId is passed through unchecked, so the same group code can yield a different
	        // label for each organisation.
	        String categoryDesc = cache.getOrgRefCodeDesc(userOrgId, "FIELDCATEGORY", groupCode);
	        return categoryDesc;
        }
    }
    
    /**
     * Uses the same three-clause test as setColumnName. Clearing "X" to null counts as a change
     * and moves getEffectiveCategoryDesc to its type-based branch, while a blank set over null is
     * ignored and leaves that branch in place.
     */
    public void setGroupCode(String inGroupCode) {
        if (this.ReportFieldTemplateChangeStat != EBC_UNCHANGED) {
            this.GroupCode = inGroupCode;
        } else {
            if ((this.GroupCode != null || inGroupCode != null) && 
              ((this.GroupCode != null || inGroupCode == null) || !(inGroupCode.trim().equals(""))) && 
              ((this.GroupCode == null || inGroupCode == null) || !(inGroupCode.equals(this.GroupCode)))) {
                this.GroupCode = inGroupCode;
                this.ReportFieldTemplateChangeStat = EBC_UPDATE;
            }
        }
    }

    // ShortDescription Accessor methods
    public String getShortDescription() { return this.ShortDescription; }

    /**
     * Same three-clause test as setColumnName. A blank description replacing null is dropped only
     * while the stat is EBC_UNCHANGED.
     */
    public void setShortDescription(String inShortDescription) {
        if (this.ReportFieldTemplateChangeStat != EBC_UNCHANGED) {
            this.ShortDescription = inShortDescription;
        } else {
            if ((this.ShortDescription != null || inShortDescription != null) && 
              ((this.ShortDescription != null || inShortDescription == null) || !(inShortDescription.trim().equals(""))) && 
              ((this.ShortDescription == null || inShortDescription == null) || !(inShortDescription.equals(this.ShortDescription)))) {
                this.ShortDescription = inShortDescription;
                this.ReportFieldTemplateChangeStat = EBC_UPDATE;
            }
        }
    }

    // LongDescription Accessor methods
    public String getLongDescription() { return this.LongDescription; }

    /**
     * Same three-clause test as setColumnName; an existing description can still be replaced by an
     * empty string.
     */
    public void setLongDescription(String inLongDescription) {
        if (this.ReportFieldTemplateChangeStat != EBC_UNCHANGED) {
            this.LongDescription = inLongDescription;
        } else {
            if ((this.LongDescription != null || inLongDescription != null) && 
              ((this.LongDescription != null || inLongDescription == null) || !(inLongDescription.trim().equals(""))) && 
              ((this.LongDescription == null || inLongDescription == null) || !(inLongDescription.equals(this.LongDescription)))) {
                this.LongDescription = inLongDescription;
                this.ReportFieldTemplateChangeStat = EBC_UPDATE;
            }
        }
    }

    // SortOrder Accessor methods
    public Integer getSortOrder() { return this.SortOrder; }

    /**
     * Numeric setters drop the blank-string clause. They record an update when exactly one side is
     * null, or when both are non-null and unequal by equals. Traced: 3 to 3 does nothing, 3 to
     * null records an update, null to null does nothing.
     */
    public void setSortOrder(Integer inSortOrder) {
        if (this.ReportFieldTemplateChangeStat != EBC_UNCHANGED) {
            this.SortOrder = inSortOrder;
        } else {        
	        // Integer.equals compares values, so two distinct Integer objects that both hold 7
	        // count as unchanged.
	        if ((this.SortOrder != null || inSortOrder != null) && 
	          ((this.SortOrder == null || inSortOrder == null) || !(inSortOrder.equals(this.SortOrder)))) {
	            this.SortOrder = inSortOrder;
	            this.ReportFieldTemplateChangeStat = EBC_UPDATE;
	        }
        }
    }

    // FieldTypeCode Accessor methods
    public String getFieldTypeCode() { return this.FieldTypeCode; }

    /**
     * Both drill-anywhere checks call equalsIgnoreCase on FieldTypeCode, so they need it non-null;
     * getEffectiveCategoryDesc tolerates null.
     */
    public void setFieldTypeCode(String inFieldTypeCode) {
        if (this.ReportFieldTemplateChangeStat != EBC_UNCHANGED) {
            this.FieldTypeCode = inFieldTypeCode;
        } else {        
	        if ((this.FieldTypeCode != null || inFieldTypeCode != null) && 
	          ((this.FieldTypeCode != null || inFieldTypeCode == null) || !(inFieldTypeCode.trim().equals(""))) && 
	          ((this.FieldTypeCode == null || inFieldTypeCode == null) || !(inFieldTypeCode.equals(this.FieldTypeCode)))) {
	            this.FieldTypeCode = inFieldTypeCode;
	            this.ReportFieldTemplateChangeStat = EBC_UPDATE;
	        }
        }
    }

    // DataTypeCode Accessor methods
    public String getDataTypeCode() { return this.DataTypeCode; }

    /**
     * Changing DataTypeCode can flip every type predicate at once, and also the value read back
     * from getAllowUserEntryFilterSuggestions, because that value depends on
     * isFilterSuggestionsPossible.
     */
    public void setDataTypeCode(String inDataTypeCode) {
        if (this.ReportFieldTemplateChangeStat != EBC_UNCHANGED) {
            this.DataTypeCode = inDataTypeCode;
        } else {        
	        if ((this.DataTypeCode != null || inDataTypeCode != null) && 
	          ((this.DataTypeCode != null || inDataTypeCode == null) || !(inDataTypeCode.trim().equals(""))) && 
	          ((this.DataTypeCode == null || inDataTypeCode == null) || !(inDataTypeCode.equals(this.DataTypeCode)))) {
	            this.DataTypeCode = inDataTypeCode;
	            this.ReportFieldTemplateChangeStat = EBC_UPDATE;
	        }
        }
    }

    // RefTypeCode Accessor methods
    public String getRefTypeCode() { return this.RefTypeCode; }

    public void setRefTypeCode(String inRefTypeCode) {
        if (this.ReportFieldTemplateChangeStat != EBC_UNCHANGED) {
            this.RefTypeCode = inRefTypeCode;
        } else {        
	        if ((this.RefTypeCode != null || inRefTypeCode != null) && 
	          ((this.RefTypeCode != null || inRefTypeCode == null) || !(inRefTypeCode.trim().equals(""))) && 
	          ((this.RefTypeCode == null || inRefTypeCode == null) || !(inRefTypeCode.equals(this.RefTypeCode)))) {
	            this.RefTypeCode = inRefTypeCode;
	            this.ReportFieldTemplateChangeStat = EBC_UPDATE;
	        }
        }
    }

    // RefRltshpTypeCode Accessor methods
    public String getRefRltshpTypeCode() { return this.RefRltshpTypeCode; }

    /**
     * Setting this to GROUPEDVALUES, CALCFIELD or CALCFIELDSIMPLE removes the field from drill
     * anywhere, and CALCFIELDSIMPLE also makes isCalculatedField true.
     */
    public void setRefRltshpTypeCode(String inRefRltshpTypeCode) {
        if (this.ReportFieldTemplateChangeStat != EBC_UNCHANGED) {
            this.RefRltshpTypeCode = inRefRltshpTypeCode;
        } else {        
	        if ((this.RefRltshpTypeCode != null || inRefRltshpTypeCode != null) && 
	          ((this.RefRltshpTypeCode != null || inRefRltshpTypeCode == null) || !(inRefRltshpTypeCode.trim().equals(""))) && 
	          ((this.RefRltshpTypeCode == null || inRefRltshpTypeCode == null) || !(inRefRltshpTypeCode.equals(this.RefRltshpTypeCode)))) {
	            this.RefRltshpTypeCode = inRefRltshpTypeCode;
	            this.ReportFieldTemplateChangeStat = EBC_UPDATE;
	        }
        }
    }

    // FormatCode Accessor methods
    public String getFormatCode() { return this.FormatCode; }

    public void setFormatCode(String inFormatCode) {
        if (this.ReportFieldTemplateChangeStat != EBC_UNCHANGED) {
            this.FormatCode = inFormatCode;
        } else {        
	        if ((this.FormatCode != null || inFormatCode != null) && 
	          ((this.FormatCode != null || inFormatCode == null) || !(inFormatCode.trim().equals(""))) && 
	          ((this.FormatCode == null || inFormatCode == null) || !(inFormatCode.equals(this.FormatCode)))) {
	            this.FormatCode = inFormatCode;
	            this.ReportFieldTemplateChangeStat = EBC_UPDATE;
	        }
        }
    }

    // ValidationFunctionName Accessor methods
    public String getValidationFunctionName() { return this.ValidationFunctionName; }

    public void setValidationFunctionName(String inValidationFunctionName) {
        if (this.ReportFieldTemplateChangeStat != EBC_UNCHANGED) {
            this.ValidationFunctionName = inValidationFunctionName;
        } else {
            if ((this.ValidationFunctionName != null || inValidationFunctionName != null) && 
              ((this.ValidationFunctionName != null || inValidationFunctionName == null) || !(inValidationFunctionName.trim().equals(""))) && 
              ((this.ValidationFunctionName == null || inValidationFunctionName == null) || !(inValidationFunctionName.equals(this.ValidationFunctionName)))) {
                this.ValidationFunctionName = inValidationFunctionName;
                this.ReportFieldTemplateChangeStat = EBC_UPDATE;
            }
        }
    }

    // ViewId Accessor methods
    public Integer getViewId() { return this.ViewId; }

    /**
     * Same null-aware comparison as setSortOrder, with no blank rule.
     */
    public void setViewId(Integer inViewId) {
        if (this.ReportFieldTemplateChangeStat != EBC_UNCHANGED) {
            this.ViewId = inViewId;
        } else {        
	        if ((this.ViewId != null || inViewId != null) && 
	          ((this.ViewId == null || inViewId == null) || !(inViewId.equals(this.ViewId)))) {
	            this.ViewId = inViewId;
	            this.ReportFieldTemplateChangeStat = EBC_UPDATE;
	        }
        }
    }

    // ReportSymbol Accessor methods
    public String getReportSymbol() { return this.ReportSymbol; }

    public void setReportSymbol(String inReportSymbol) {
        if (this.ReportFieldTemplateChangeStat != EBC_UNCHANGED) {
            this.ReportSymbol = inReportSymbol;
        } else {
            if ((this.ReportSymbol != null || inReportSymbol != null) && 
              ((this.ReportSymbol != null || inReportSymbol == null) || !(inReportSymbol.trim().equals(""))) && 
              ((this.ReportSymbol == null || inReportSymbol == null) || !(inReportSymbol.equals(this.ReportSymbol)))) {
                this.ReportSymbol = inReportSymbol;
                this.ReportFieldTemplateChangeStat = EBC_UPDATE;
            }
        }
    }

    // SQLClause Accessor methods
    public String getSQLClause() { return this.SQLClause; }

    public void setSQLClause(String inSQLClause) {
        if (this.ReportFieldTemplateChangeStat != EBC_UNCHANGED) {
            this.SQLClause = inSQLClause;
        } else {
            if ((this.SQLClause != null || inSQLClause != null) && 
              ((this.SQLClause != null || inSQLClause == null) || !(inSQLClause.trim().equals(""))) && 
              ((this.SQLClause == null || inSQLClause == null) || !(inSQLClause.equals(this.SQLClause)))) {
                this.SQLClause = inSQLClause;
                this.ReportFieldTemplateChangeStat = EBC_UPDATE;
            }
        }
    }

    // HierarchyLevel Accessor methods
    public Integer getHierarchyLevel() { return this.HierarchyLevel; }

    /**
     * Same comparison as setSortOrder; a level of 0 is a real value and differs from null.
     */
    public void setHierarchyLevel(Integer inHierarchyLevel) {
        if (this.ReportFieldTemplateChangeStat != EBC_UNCHANGED) {
            this.HierarchyLevel = inHierarchyLevel;
        } else {        
	        if ((this.HierarchyLevel != null || inHierarchyLevel != null) && 
	          ((this.HierarchyLevel == null || inHierarchyLevel == null) || !(inHierarchyLevel.equals(this.HierarchyLevel)))) {
	            this.HierarchyLevel = inHierarchyLevel;
	            this.ReportFieldTemplateChangeStat = EBC_UPDATE;
	        }
        }
    }

    // AssociatedReportId Accessor methods
    public Integer getAssociatedReportId() { return this.AssociatedReportId; }

    public void setAssociatedReportId(Integer inAssociatedReportId) {
        if (this.ReportFieldTemplateChangeStat != EBC_UNCHANGED) {
            this.AssociatedReportId = inAssociatedReportId;
        } else {        
	        if ((this.AssociatedReportId != null || inAssociatedReportId != null) && 
	          ((this.AssociatedReportId == null || inAssociatedReportId == null) || !(inAssociatedReportId.equals(this.AssociatedReportId)))) {
	            this.AssociatedReportId = inAssociatedReportId;
	            this.ReportFieldTemplateChangeStat = EBC_UPDATE;
	        }
        }
    }

    // StatusCode Accessor methods
    public String getStatusCode() { return this.StatusCode; }

    /**
     * Same three-clause test as setColumnName. The code is stored as given, with no check against
     * a list of allowed statuses.
     */
    public void setStatusCode(String inStatusCode) {
        if (this.ReportFieldTemplateChangeStat != EBC_UNCHANGED) {
            this.StatusCode = inStatusCode;
        } else {        
	        if ((this.StatusCode != null || inStatusCode != null) && 
	          ((this.StatusCode != null || inStatusCode == null) || !(inStatusCode.trim().equals(""))) && 
	          ((this.StatusCode == null || inStatusCode == null) || !(inStatusCode.equals(this.StatusCode)))) {
	            this.StatusCode = inStatusCode;
	            this.ReportFieldTemplateChangeStat = EBC_UPDATE;
	        }
        }
    }

    // AccessFilterCode Accessor methods
    public String getAccessFilterCode() { return this.AccessFilterCode; }

    /**
     * Same three-clause test as setColumnName; blank-over-null is ignored while the stat is
     * unchanged.
     */
    public void setAccessFilterCode(String inAccessFilterCode) {
        if (this.ReportFieldTemplateChangeStat != EBC_UNCHANGED) {
            this.AccessFilterCode = inAccessFilterCode;
        } else {        
	        if ((this.AccessFilterCode != null || inAccessFilterCode != null) && 
	          ((this.AccessFilterCode != null || inAccessFilterCode == null) || !(inAccessFilterCode.trim().equals(""))) && 
	          ((this.AccessFilterCode == null || inAccessFilterCode == null) || !(inAccessFilterCode.equals(this.AccessFilterCode)))) {
	            this.AccessFilterCode = inAccessFilterCode;
	            this.ReportFieldTemplateChangeStat = EBC_UPDATE;
	        }
        }
    }

    // DecimalCount Accessor methods
    public Integer getDecimalCount() { return this.DecimalCount; }

    /**
     * Same comparison as setSortOrder. Traced: 2 to 0 records an update, and null to 0 records an
     * update too, since 0 is not null.
     */
    public void setDecimalCount(Integer inDecimalCount) {
        if (this.ReportFieldTemplateChangeStat != EBC_UNCHANGED) {
            this.DecimalCount = inDecimalCount;
        } else {        
	        if ((this.DecimalCount != null || inDecimalCount != null) && 
	          ((this.DecimalCount == null || inDecimalCount == null) || !(inDecimalCount.equals(this.DecimalCount)))) {
	            this.DecimalCount = inDecimalCount;
	            this.ReportFieldTemplateChangeStat = EBC_UPDATE;
	        }
        }
    }

    // DisplayPermitted Accessor methods
    public Boolean getDisplayPermitted() { return this.DisplayPermitted; }

    /**
     * Boolean.equals compares the wrapped values, so Boolean.TRUE and a separately constructed
     * true Boolean count as equal and no update is recorded.
     */
    public void setDisplayPermitted(Boolean inDisplayPermitted) {
        if (this.ReportFieldTemplateChangeStat != EBC_UNCHANGED) {
            this.DisplayPermitted = inDisplayPermitted;
        } else {        
	        if ((this.DisplayPermitted != null || inDisplayPermitted != null) && 
	          ((this.DisplayPermitted == null || inDisplayPermitted == null) || !(inDisplayPermitted.equals(this.DisplayPermitted)))) {
	            this.DisplayPermitted = inDisplayPermitted;
	            this.ReportFieldTemplateChangeStat = EBC_UPDATE;
	        }
        }
    }

    // CalculationPermitted Accessor methods
    public Boolean getCalculationPermitted() { return this.CalculationPermitted; }

    /**
     * Same null-aware Boolean comparison as setDisplayPermitted; null to FALSE counts as a change.
     */
    public void setCalculationPermitted(Boolean inCalculationPermitted) {
        if (this.ReportFieldTemplateChangeStat != EBC_UNCHANGED) {
            this.CalculationPermitted = inCalculationPermitted;
        } else {        
	        if ((this.CalculationPermitted != null || inCalculationPermitted != null) && 
	          ((this.CalculationPermitted == null || inCalculationPermitted == null) || !(inCalculationPermitted.equals(this.CalculationPermitted)))) {
	            this.CalculationPermitted = inCalculationPermitted;
	            this.ReportFieldTemplateChangeStat = EBC_UPDATE;
	        }
        }
    }

    // GroupingPermitted Accessor methods
    public Boolean getGroupingPermitted() { return this.GroupingPermitted; }

    /**
     * Same null-aware Boolean comparison as setDisplayPermitted.
     */
    public void setGroupingPermitted(Boolean inGroupingPermitted) {
        if (this.ReportFieldTemplateChangeStat != EBC_UNCHANGED) {
            this.GroupingPermitted = inGroupingPermitted;
        } else {        
	        if ((this.GroupingPermitted != null || inGroupingPermitted != null) && 
	          ((this.GroupingPermitted == null || inGroupingPermitted == null) || !(inGroupingPermitted.equals(this.GroupingPermitted)))) {
	            this.GroupingPermitted = inGroupingPermitted;
	            this.ReportFieldTemplateChangeStat = EBC_UPDATE;
	        }
        }
    }

    // SortPermitted Accessor methods
    public Boolean getSortPermitted() { return this.SortPermitted; }

    /**
     * Same null-aware Boolean comparison as setDisplayPermitted; TRUE to null counts as a change.
     */
    public void setSortPermitted(Boolean inSortPermitted) {
        if (this.ReportFieldTemplateChangeStat != EBC_UNCHANGED) {
            this.SortPermitted = inSortPermitted;
        } else {
	        if ((this.SortPermitted != null || inSortPermitted != null) && 
	          ((this.SortPermitted == null || inSortPermitted == null) ||	!(inSortPermitted.equals(this.SortPermitted)))) {
	            this.SortPermitted = inSortPermitted;
	            this.ReportFieldTemplateChangeStat = EBC_UPDATE;
	        }
        }
    }

    // AccessCode Accessor methods
    public String getAccessCode() { return this.AccessCode; }

    /**
     * Same three-clause test as setColumnName.
     */
    public void setAccessCode(String inAccessCode) {
        if (this.ReportFieldTemplateChangeStat != EBC_UNCHANGED) {
            this.AccessCode = inAccessCode;
        } else {        
	        if ((this.AccessCode != null || inAccessCode != null) && 
	          ((this.AccessCode != null || inAccessCode == null) || !(inAccessCode.trim().equals(""))) && 
	          ((this.AccessCode == null || inAccessCode == null) || !(inAccessCode.equals(this.AccessCode)))) {
	            this.AccessCode = inAccessCode;
	            this.ReportFieldTemplateChangeStat = EBC_UPDATE;
	        }
        }
    }

    // CustomDataType Accessor methods
    public String getCustomDataType() { return this.CustomDataType; }

    /**
     * Same three-clause test as setColumnName. CustomDataType is not read by any type predicate in
     * this class.
     */
    public void setCustomDataType(String inCustomDataType) {
        if (this.ReportFieldTemplateChangeStat != EBC_UNCHANGED) {
            this.CustomDataType = inCustomDataType;
        } else {        
	        if ((this.CustomDataType != null || inCustomDataType != null) && 
	          ((this.CustomDataType != null || inCustomDataType == null) || !(inCustomDataType.trim().equals(""))) && 
	          ((this.CustomDataType == null || inCustomDataType == null) || !(inCustomDataType.equals(this.CustomDataType)))) {
	            this.CustomDataType = inCustomDataType;
	            this.ReportFieldTemplateChangeStat = EBC_UPDATE;
	        }
        }
    }

    // DefaultGroupFunctionCode Accessor methods
    public String getDefaultGroupFunctionCode() { return this.DefaultGroupFunctionCode; }

    /**
     * Same three-clause test as setColumnName; an empty string can replace an existing code but
     * not a null one.
     */
    public void setDefaultGroupFunctionCode(String inDefaultGroupFunctionCode) {
        if (this.ReportFieldTemplateChangeStat != EBC_UNCHANGED) {
            this.DefaultGroupFunctionCode = inDefaultGroupFunctionCode;
        } else {
	        if ((this.DefaultGroupFunctionCode != null || inDefaultGroupFunctionCode != null) && 
	          ((this.DefaultGroupFunctionCode != null || inDefaultGroupFunctionCode == null) || !(inDefaultGroupFunctionCode.trim().equals("")))	&& 
	          ((this.DefaultGroupFunctionCode == null || inDefaultGroupFunctionCode == null) || !(inDefaultGroupFunctionCode.equals(this.DefaultGroupFunctionCode)))) {
	            this.DefaultGroupFunctionCode = inDefaultGroupFunctionCode;
	            this.ReportFieldTemplateChangeStat = EBC_UPDATE;
	        }
        }
    }    

    // ModifiedDate Accessor methods
    public BigDecimal getModifiedDate() { return this.ModifiedDate; }

    /**
     * BigDecimal.equals also compares scale, so replacing 1.0 with 1.00 counts as a change and
     * records an update even though the two numbers are equal.
     */
    public void setModifiedDate(BigDecimal inModifiedDate) {
        if (this.ReportFieldTemplateChangeStat != EBC_UNCHANGED) {
            this.ModifiedDate = inModifiedDate;
        } else {
	        if ((this.ModifiedDate != null || inModifiedDate != null) && 
	          ((this.ModifiedDate == null || inModifiedDate == null) || !(inModifiedDate.equals(this.ModifiedDate)))) {
	            this.ModifiedDate = inModifiedDate;
	            this.ReportFieldTemplateChangeStat = EBC_UPDATE;
	        }
        }
    }    

    // SubViewId Accessor methods
    public Integer getSubViewId() { return this.SubViewId; }

    /**
     * Same null-aware comparison as setSortOrder.
     */
    public void setSubViewId(Integer inSubViewId) {
        if (this.ReportFieldTemplateChangeStat != EBC_UNCHANGED) {
            this.SubViewId = inSubViewId;
        } else {
	        if ((this.SubViewId != null || inSubViewId != null) && 
		            ((this.SubViewId == null || inSubViewId == null) || !(inSubViewId.equals(this.SubViewId)))) {
		            this.SubViewId = inSubViewId;
		            this.ReportFieldTemplateChangeStat = EBC_UPDATE;
		        }
        }
    }     
    
    /**
     * The type predicates pass only DataTypeCode to MIReportProcess; ConvertedDataType plays no
     * part in these three.
     */
    public boolean isNumeric() {
        return MIReportProcess.isNumeric(this.DataTypeCode);
    }
	
    public boolean isDate() {
        return MIReportProcess.isDate(this.DataTypeCode);
    }
    
    public boolean isText() {
        return MIReportProcess.isText(this.DataTypeCode);                
    }

    /** 
     * A field is considered binary if its datatype code indicates it.
     */
    public boolean isBinary() {
    	return MIReportProcess.isBinary(this.DataTypeCode);
    }
    
    /** A field is considered a binary large object (BLOB) if it is 
     * binary data and is not stored as CLOB with a converted
     * datatype of BINARY.
     */
    public boolean isBlob() {
    	// Traced: when isBinary holds and DataTypeCode is CLOB with ConvertedDataType BINARY, both
    	// negations are false and the result is false. A binary field with any other DataTypeCode
    	// returns true before ConvertedDataType is read.
    	return this.isBinary() && 
    		  ((!this.DataTypeCode.equals("CLOB")) || 
    		   (!this.getConvertedDataType().equals("BINARY")));
    }
    
    /**
     * isWkt needs a text data type together with a geometry converted type, while isWkb looks only
     * at the data type, so a text column whose converted type is geometry counts here and not
     * there.
     */
    public boolean isWkt() {
        return MIReportProcess.isText(this.DataTypeCode) 
           && MIReportProcess.isGeometry(this.ConvertedDataType);
    }
    
    /**
     * Only DataTypeCode is checked, so the converted type cannot make a field count as WKB.
     */
    public boolean isWkb() {
        return MIReportProcess.isGeometry(this.DataTypeCode);
    }
        
    /** Is the field permitted for Drill Anywhere
     */
    public boolean isAllowDrillAnywhere() {
    	
    	// All five conditions must hold: a DIMENSION field type in any letter case, a non-geometry
    	// converted type, a permission flag that is non-null and TRUE, and a non-binary data type.
    	// FieldTypeCode must be non-null, because equalsIgnoreCase is called on it.
    	if (this.getFieldTypeCode().equalsIgnoreCase("DIMENSION") &&
    		(!MIReportProcess.isGeometry(this.ConvertedDataType)) &&
    		(this.DrillAnywherePermitted != null) &&
    		(this.DrillAnywherePermitted.booleanValue()) &&
    		(!MIReportProcess.isBinary(this.DataTypeCode))) {
    		// An otherwise eligible dimension is still refused when its relationship type is
    		// GROUPEDVALUES, CALCFIELD or CALCFIELDSIMPLE. CUSTOMFUNCTIONREPORT and SQLREPORT,
    		// which isCalculatedField counts, are not excluded here.
    		if ((RefRltshpTypeCode != null) &&
        		(("GROUPEDVALUES".equals(this.RefRltshpTypeCode)) ||
        		 ("CALCFIELD".equals(this.RefRltshpTypeCode)) ||
        		 ("CALCFIELDSIMPLE".equals(this.RefRltshpTypeCode)))) {
        		   // Grouped values and calculated fields are excluded
        		   return false;
        		}
    		// This is reached only when no excluded relationship type matched, which includes a
    		// null RefRltshpTypeCode.
    		return true;
    	}
    	return false;
    }
     
    /** Is the field permitted for Drill Anywhere.
     * This version ignores the 'DrillAnywherePermitted'
     * parameter.
     */
    public boolean isAllowDrillAnywhereIgnorePermittedFlag() {
    	
    	// Same as isAllowDrillAnywhere except that DrillAnywherePermitted is never read, so a
    	// dimension whose flag is null or FALSE can still return true here.
    	if (this.getFieldTypeCode().equalsIgnoreCase("DIMENSION") &&
    		(!MIReportProcess.isGeometry(this.ConvertedDataType)) &&
    		(!MIReportProcess.isBinary(this.DataTypeCode))) {
    		if ((RefRltshpTypeCode != null) &&
	    		(("GROUPEDVALUES".equals(this.RefRltshpTypeCode)) ||
	    		 ("CALCFIELD".equals(this.RefRltshpTypeCode)) ||
	    		 ("CALCFIELDSIMPLE".equals(this.RefRltshpTypeCode)))) {
	    		   // Grouped values and calculated fields are excluded
	    		   return false;
	    		}
    		return true;
    	}
    	return false;
    }

    public Boolean getDrillAnywherePermitted() { return this.DrillAnywherePermitted; }

    /**
     * The three explicit cases accept the same changes as the numeric setters: null to a value, a
     * value to null, or two unequal values. The stat is read and written through getEBChangeStat
     * and setEBChangeStat rather than the field directly.
     */
    public void setDrillAnywherePermitted(Boolean inDrillAnywherePermitted) {
        if (this.getEBChangeStat() != EBC_UNCHANGED) {
            this.DrillAnywherePermitted = inDrillAnywherePermitted;
        } else {
            if ((this.DrillAnywherePermitted == null && inDrillAnywherePermitted != null) || 
                (this.DrillAnywherePermitted != null && inDrillAnywherePermitted == null) || 
                (this.DrillAnywherePermitted != null && inDrillAnywherePermitted != null && 
                    !this.DrillAnywherePermitted.equals(inDrillAnywherePermitted))) {
                this.DrillAnywherePermitted = inDrillAnywherePermitted;
                this.setEBChangeStat(EBC_UPDATE);
            }
        }
    }

    public Boolean getRestrictBySourceFilter() { return this.RestrictBySourceFilter; }

    /**
     * Same three explicit cases as setDrillAnywherePermitted.
     */
    public void setRestrictBySourceFilter(Boolean inRestrictBySourceFilter) {
        if (this.getEBChangeStat() != EBC_UNCHANGED) {
            this.RestrictBySourceFilter = inRestrictBySourceFilter;
        } else {
            if ( (this.RestrictBySourceFilter == null   && inRestrictBySourceFilter != null) ||
            	 (this.RestrictBySourceFilter != null   && inRestrictBySourceFilter == null)  ||
            	 (this.RestrictBySourceFilter != null   && inRestrictBySourceFilter != null &&
                  !this.RestrictBySourceFilter.equals(inRestrictBySourceFilter))) {
                this.RestrictBySourceFilter = inRestrictBySourceFilter;
                this.setEBChangeStat(EBC_UPDATE);
            }
        }
    }

    // TrendCode Accessor methods
    public String getTrendCode() { return this.TrendCode; }

    /**
     * A blank string replacing null is ignored, but "A" to an empty string is recorded, because
     * only the null-to-value case checks the trimmed length.
     */
    public void setTrendCode(String inTrendCode) {
        if (this.getEBChangeStat() != EBC_UNCHANGED) {
            this.TrendCode = inTrendCode;
        } else {
            if ((this.TrendCode == null && inTrendCode != null && inTrendCode.trim().length() > 0) ||
                (this.TrendCode != null && inTrendCode == null) ||
                (this.TrendCode != null && inTrendCode != null && !this.TrendCode.equals(inTrendCode))) {
                this.TrendCode = inTrendCode;
                this.setEBChangeStat(EBC_UPDATE);
            }
        }
    }

    // FieldTemplateId Accessor methods
    public Integer getFieldTemplateId() { return this.FieldTemplateId; }

    /**
     * Changing the identity through this setter immediately changes what getPrimaryKey returns.
     */
    public void setFieldTemplateId(Integer inFieldTemplateId) {
        if (this.getEBChangeStat() != EBC_UNCHANGED) {
            this.FieldTemplateId = inFieldTemplateId;
        } else {
            if ((this.FieldTemplateId == null && inFieldTemplateId != null) ||
                (this.FieldTemplateId != null && inFieldTemplateId == null) ||
                (this.FieldTemplateId != null && inFieldTemplateId != null && !this.FieldTemplateId.equals(inFieldTemplateId))) {
                this.FieldTemplateId = inFieldTemplateId;
                this.setEBChangeStat(EBC_UPDATE);
            }
        }
    }

    // ConvertedDataType Accessor methods
    public String getConvertedDataType() { return this.ConvertedDataType; }

    /**
     * Same blank rule as setTrendCode. A change here can flip isBlob, isWkt and both
     * drill-anywhere checks.
     */
    public void setConvertedDataType(String inConvertedDataType) {
        if (this.getEBChangeStat() != EBC_UNCHANGED) {
            this.ConvertedDataType = inConvertedDataType;
        } else {
            if ((this.ConvertedDataType == null && inConvertedDataType != null && inConvertedDataType.trim().length() > 0) ||
                (this.ConvertedDataType != null && inConvertedDataType == null) ||
                (this.ConvertedDataType != null && inConvertedDataType != null && !this.ConvertedDataType.equals(inConvertedDataType))) {
                this.ConvertedDataType = inConvertedDataType;
                this.setEBChangeStat(EBC_UPDATE);
            }
        }
    }

    // ChildFieldTemplateId Accessor methods
    public Integer getChildFieldTemplateId() { return this.ChildFieldTemplateId; }

    /**
     * Same three explicit cases as setDrillAnywherePermitted.
     */
    public void setChildFieldTemplateId(Integer inChildFieldTemplateId) {
        if (this.getEBChangeStat() != EBC_UNCHANGED) {
            this.ChildFieldTemplateId = inChildFieldTemplateId;
        } else {
            if ((this.ChildFieldTemplateId == null && inChildFieldTemplateId != null) ||
                (this.ChildFieldTemplateId != null && inChildFieldTemplateId == null) ||
                (this.ChildFieldTemplateId != null && inChildFieldTemplateId != null && !this.ChildFieldTemplateId.equals(inChildFieldTemplateId))) {
                this.ChildFieldTemplateId = inChildFieldTemplateId;
                this.setEBChangeStat(EBC_UPDATE);
            }
        }
    }

    // AssociatedFieldId Accessor methods
    public Integer getAssociatedFieldId() { return this.AssociatedFieldId; }

    /**
     * Same three explicit cases as setDrillAnywherePermitted.
     */
    public void setAssociatedFieldId(Integer inAssociatedFieldId) {
        if (this.getEBChangeStat() != EBC_UNCHANGED) {
            this.AssociatedFieldId = inAssociatedFieldId;
        } else {
            if ((this.AssociatedFieldId == null && inAssociatedFieldId != null) ||
                (this.AssociatedFieldId != null && inAssociatedFieldId == null) ||
                (this.AssociatedFieldId != null && inAssociatedFieldId != null && !this.AssociatedFieldId.equals(inAssociatedFieldId))) {
                this.AssociatedFieldId = inAssociatedFieldId;
                this.setEBChangeStat(EBC_UPDATE);
            }
        }
    }

    // SubViewFieldTemplateId Accessor methods
    public Integer getSubViewFieldTemplateId() { return this.SubViewFieldTemplateId; }

    /**
     * Same three explicit cases as setDrillAnywherePermitted.
     */
    public void setSubViewFieldTemplateId(Integer inSubViewFieldTemplateId) {
        if (this.getEBChangeStat() != EBC_UNCHANGED) {
            this.SubViewFieldTemplateId = inSubViewFieldTemplateId;
        } else {
            if ((this.SubViewFieldTemplateId == null && inSubViewFieldTemplateId != null) ||
                (this.SubViewFieldTemplateId != null && inSubViewFieldTemplateId == null) ||
                (this.SubViewFieldTemplateId != null && inSubViewFieldTemplateId != null && !this.SubViewFieldTemplateId.equals(inSubViewFieldTemplateId))) {
                this.SubViewFieldTemplateId = inSubViewFieldTemplateId;
                this.setEBChangeStat(EBC_UPDATE);
            }
        }
    }

    // OriginalFieldTemplateId Accessor methods
    public Integer getOriginalFieldTemplateId() { return this.OriginalFieldTemplateId; }

    /**
     * Same three explicit cases as setDrillAnywherePermitted.
     */
    public void setOriginalFieldTemplateId(Integer inOriginalFieldTemplateId) {
        if (this.getEBChangeStat() != EBC_UNCHANGED) {
            this.OriginalFieldTemplateId = inOriginalFieldTemplateId;
        } else {
            if ((this.OriginalFieldTemplateId == null && inOriginalFieldTemplateId != null) ||
                (this.OriginalFieldTemplateId != null && inOriginalFieldTemplateId == null) ||
                (this.OriginalFieldTemplateId != null && inOriginalFieldTemplateId != null && !this.OriginalFieldTemplateId.equals(inOriginalFieldTemplateId))) {
                this.OriginalFieldTemplateId = inOriginalFieldTemplateId;
                this.setEBChangeStat(EBC_UPDATE);
            }
        }
    }

    // Indexed Accessor methods
    public Boolean getIndexed() { return this.Indexed; }

    /**
     * Same three explicit cases as setDrillAnywherePermitted. Indexed is the last field printed by
     * toString.
     */
    public void setIndexed(Boolean inIndexed) {
        if (this.getEBChangeStat() != EBC_UNCHANGED) {
            this.Indexed = inIndexed;
        } else {
            if ((this.Indexed == null && inIndexed != null) ||
                (this.Indexed != null && inIndexed == null) ||
                (this.Indexed != null && inIndexed != null && !this.Indexed.equals(inIndexed))) {
                this.Indexed = inIndexed;
                this.setEBChangeStat(EBC_UPDATE);
            }
        }
    }

    // FieldColour Accessor methods
    public String getFieldColour() { return this.FieldColour; }

    /**
     * Same three-clause test as setColumnName, so a blank colour set over null is dropped while
     * the stat is unchanged.
     */
    public void setFieldColour(String inFieldColour) {
        if (this.ReportFieldTemplateChangeStat != EBC_UNCHANGED) {
            this.FieldColour = inFieldColour;
        } else {
            if ((this.FieldColour != null || inFieldColour != null) && 
              ((this.FieldColour != null || inFieldColour == null) || !(inFieldColour.trim().equals(""))) && 
              ((this.FieldColour == null || inFieldColour == null) || !(inFieldColour.equals(this.FieldColour)))) {
                this.FieldColour = inFieldColour;
                this.ReportFieldTemplateChangeStat = EBC_UPDATE;
            }
        }
    }

    // FieldUUID Accessor methods
    public String getFieldUUID() { return this.FieldUUID; }

    /**
     * Same three-clause test as setColumnName.
     */
    public void setFieldUUID(String inFieldUUID) {
        if (this.ReportFieldTemplateChangeStat != EBC_UNCHANGED) {
            this.FieldUUID = inFieldUUID;
        } else {
            if ((this.FieldUUID != null || inFieldUUID != null) && 
              ((this.FieldUUID != null || inFieldUUID == null) || !(inFieldUUID.trim().equals(""))) && 
              ((this.FieldUUID == null || inFieldUUID == null) || !(inFieldUUID.equals(this.FieldUUID)))) {
                this.FieldUUID = inFieldUUID;
                this.ReportFieldTemplateChangeStat = EBC_UPDATE;
            }
        }
    }

    /** Copy the bean to a duplicate. The new bean will have the same
     * changestat as the copied bean.
     */
	public ReportFieldTemplateBean duplicate() {
		// Each string and wrapper is rebuilt with its own constructor, so the copy shares none of
		// those objects with this bean. AllowUserEntryFilterSuggestions is copied from its getter,
		// not from the raw field: a raw null becomes FALSE, and a raw TRUE on a field whose data
		// type is neither text nor numeric also becomes FALSE.
		ReportFieldTemplateBean duplicate =  new ReportFieldTemplateBean((this.ColumnName == null ? null : new String(this.ColumnName)),
												   (this.GroupCode == null ? null : new String(this.GroupCode)),
												   (this.ShortDescription == null ? null : new String(this.ShortDescription)),
												   (this.LongDescription == null ? null : new String(this.LongDescription)),
												   (this.SortOrder == null ? null : new Integer(this.SortOrder.intValue())),
												   (this.FieldTypeCode == null ? null : new String(this.FieldTypeCode)),
												   (this.DataTypeCode == null ? null : new String(this.DataTypeCode)),
												   (this.RefTypeCode == null ? null : new String(this.RefTypeCode)),
												   (this.RefRltshpTypeCode == null ? null : new String(this.RefRltshpTypeCode)),
												   (this.FormatCode == null ? null : new String(this.FormatCode)),
												   (this.ValidationFunctionName == null ? null : new String(this.ValidationFunctionName)),
												   (this.ViewId == null ? null : new Integer(this.ViewId.intValue())),
												   (this.ReportSymbol == null ? null : new String(this.ReportSymbol)),
												   (this.SQLClause == null ? null : new String(this.SQLClause)),
												   (this.HierarchyLevel == null ? null : new Integer(this.HierarchyLevel.intValue())),
												   (this.AssociatedReportId == null ? null : new Integer(this.AssociatedReportId.intValue())),
												   (this.StatusCode == null ? null : new String(this.StatusCode)),
												   (this.AccessFilterCode == null ? null : new String(this.AccessFilterCode)),
												   (this.DecimalCount == null ? null : new Integer(this.DecimalCount.intValue())),
												   (this.DisplayPermitted == null ? null : new Boolean(this.DisplayPermitted.booleanValue())),
												   (this.CalculationPermitted == null ? null : new Boolean(this.CalculationPermitted.booleanValue())),
												   (this.GroupingPermitted == null ? null : new Boolean(this.GroupingPermitted.booleanValue())),
												   (this.SortPermitted == null ? null : new Boolean(this.SortPermitted.booleanValue())),
												   (this.AccessCode == null ? null : new String(this.AccessCode)),
												   (this.DefaultGroupFunctionCode == null ? null : new String(this.DefaultGroupFunctionCode)),
												   (this.SubViewId == null ? null : new Integer(this.SubViewId.intValue())),
												   (this.ModifiedDate == null ? null : new BigDecimal(this.ModifiedDate.toString())),
												   (this.CustomDataType == null ? null : new String(this.CustomDataType)),
												   (this.TrendCode == null ? null : new String(this.TrendCode)),
												   (this.FieldTemplateId == null ? null : new Integer(this.FieldTemplateId.intValue())),
												   (this.ConvertedDataType == null ? null : new String(this.ConvertedDataType)),
												   (this.ChildFieldTemplateId == null ? null : new Integer(this.ChildFieldTemplateId.intValue())),
												   (this.SubViewFieldTemplateId == null ? null : new Integer(this.SubViewFieldTemplateId.intValue())),
												   (this.OriginalFieldTemplateId == null ? null : new Integer(this.OriginalFieldTemplateId.intValue())),
												   (this.AssociatedFieldId == null ? null : new Integer(this.AssociatedFieldId.intValue())),
												   (this.DrillAnywherePermitted == null ? null : new Boolean(this.DrillAnywherePermitted.booleanValue())),
												   (this.RestrictBySourceFilter == null ? null : new Boolean(this.RestrictBySourceFilter.booleanValue())),
												   (this.FieldColour == null ? null : new String(this.getFieldColour())),
												   new Boolean(this.getAllowUserEntryFilterSuggestions().booleanValue()),
												   (this.FieldUUID == null ? null : new String(this.getFieldUUID())),
												   (this.GeoPackFieldRelationshipUUID == null ? null : new String(this.getGeoPackFieldRelationshipUUID())),
												   (this.Indexed == null ? null : new Boolean(this.Indexed.booleanValue())),
												   (this.FilterValueCase == null ? null : new String(this.FilterValueCase))
                                                   );
        // The constructor leaves the copy at EBC_INSERT, so the source stat is applied afterwards;
        // without this step, a copy of an unchanged bean would report EBC_INSERT.
        duplicate.setEBChangeStat(this.ReportFieldTemplateChangeStat);
        return duplicate;
	}

    /**
     * Prints the change stat and then a subset of fields. ModifiedDate, CustomDataType,
     * AssociatedFieldId, DrillAnywherePermitted, RestrictBySourceFilter, FieldColour,
     * AllowUserEntryFilterSuggestions, FieldUUID, GeoPackFieldRelationshipUUID and FilterValueCase
     * are not printed.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(1024);
        sb.append("ReportFieldTemplate Bean Contents:\n");
        // A stat outside the four cases adds no stat text, and the field list still follows the
        // header.
        switch (ReportFieldTemplateChangeStat) {
            case EBC_UNCHANGED:
                sb.append("Change Stat: UNCHANGED");
                break;
            case EBC_UPDATE:
                sb.append("Change Stat: UPDATE");
                break;
            case EBC_INSERT:
                sb.append("Change Stat: INSERT");
                break;
            case EBC_DELETE:
                sb.append("Change Stat: DELETE");
                break;
        }
        
        // StringBuffer.append writes the text null for a null reference, so unset fields print as
        // null instead of failing.
        sb.append("\nColumnName: "); sb.append(this.ColumnName);
        sb.append("\nGroupCode: "); sb.append(this.GroupCode);
        sb.append("\nShortDescription: "); sb.append(this.ShortDescription);
        sb.append("\nLongDescription: "); sb.append(this.LongDescription);
        sb.append("\nSortOrder: "); sb.append(this.SortOrder);
        sb.append("\nSubViewId: "); sb.append(this.SubViewId);
        sb.append("\nFieldTypeCode: "); sb.append(this.FieldTypeCode);
        sb.append("\nDataTypeCode: "); sb.append(this.DataTypeCode);
        sb.append("\nRefTypeCode: "); sb.append(this.RefTypeCode);
        sb.append("\nRefRltshpTypeCode: "); sb.append(this.RefRltshpTypeCode);
        sb.append("\nFormatCode: "); sb.append(this.FormatCode);
        sb.append("\nValidationFunctionName: "); sb.append(this.ValidationFunctionName);
        sb.append("\nViewId: "); sb.append(this.ViewId);
        sb.append("\nReportSymbol: "); sb.append(this.ReportSymbol);
        sb.append("\nSQLClause: "); sb.append(this.SQLClause);
        sb.append("\nHierarchyLevel: "); sb.append(this.HierarchyLevel);
        sb.append("\nAssociatedReportId: "); sb.append(this.AssociatedReportId);
        sb.append("\nStatusCode: "); sb.append(this.StatusCode);
        sb.append("\nAccessFilterCode: "); sb.append(this.AccessFilterCode);
        sb.append("\nDecimalCount: "); sb.append(this.DecimalCount);
        sb.append("\nDisplayPermitted: "); sb.append(this.DisplayPermitted);
        sb.append("\nCalculationPermitted: "); sb.append(this.CalculationPermitted);
        sb.append("\nGroupingPermitted: "); sb.append(this.GroupingPermitted);
        sb.append("\nSortPermitted: "); sb.append(this.SortPermitted);
        sb.append("\nAccessCode: "); sb.append(this.AccessCode);
        sb.append("\nDefaultGroupFunctionCode: "); sb.append(this.DefaultGroupFunctionCode);
        sb.append("\nTrendCode: "); sb.append(this.TrendCode);
        sb.append("\nFieldTemplateId: "); sb.append(this.FieldTemplateId);
        sb.append("\nConvertedDataType: "); sb.append(this.ConvertedDataType);
        sb.append("\nChildFieldTemplateId: "); sb.append(this.ChildFieldTemplateId);
        sb.append("\nSubViewFieldTemplateId: "); sb.append(this.SubViewFieldTemplateId);
        sb.append("\nOriginalFieldTemplateId: "); sb.append(this.OriginalFieldTemplateId);
        sb.append("\nIndexed: "); sb.append(this.Indexed);
        return sb.toString();
    }

	/** Accessor for AllowUserEntryFilterSuggestions. Will return false 
	 * if non-character/number at the very least.
	 */
	public Boolean getAllowUserEntryFilterSuggestions() {
		// Never returns null, because the boolean result of either branch is autoboxed. Traced: a
		// raw TRUE returns true only when isFilterSuggestionsPossible holds, and a raw FALSE
		// returns false whatever the data type.
		if (AllowUserEntryFilterSuggestions != null) {
			return isFilterSuggestionsPossible() && AllowUserEntryFilterSuggestions.booleanValue();
		} else {
			return Boolean.FALSE.booleanValue();
		}
	}
	
	/**
	 * True when MIReportProcess reports DataTypeCode as text or as numeric; this gates the
	 * suggestions flag.
	 */
	public boolean isFilterSuggestionsPossible() {
		return MIReportProcess.isText(DataTypeCode) || MIReportProcess.isNumeric(DataTypeCode);
	}

	public void setAllowUserEntryFilterSuggestions(Boolean allowUserEntryFilterSuggestions) {
		if (this.ReportFieldTemplateChangeStat != EBC_UNCHANGED) {
            this.AllowUserEntryFilterSuggestions = allowUserEntryFilterSuggestions;
        } else {
            // Compares against the effective getter value, not the raw field. Traced: raw null
            // with FALSE passed is equal, so nothing is stored and the raw value stays null. TRUE
            // passed on a field that is neither text nor numeric differs from the effective FALSE,
            // so TRUE is stored and an update recorded while the getter still returns false.
            // Passing null never equals the non-null getter result, so null is stored and an
            // update recorded.
            if (!getAllowUserEntryFilterSuggestions().equals(allowUserEntryFilterSuggestions)) {
            	this.AllowUserEntryFilterSuggestions = allowUserEntryFilterSuggestions;
                this.setEBChangeStat(EBC_UPDATE);
            }
        }
	}

	public String getGeoPackFieldRelationshipUUID() {
		return GeoPackFieldRelationshipUUID;
	}

	/**
	 * Assigns directly whatever the stat, so a change made while the bean is EBC_UNCHANGED leaves
	 * the stat at EBC_UNCHANGED.
	 */
	public void setGeoPackFieldRelationshipUUID(String geoPackFieldRelationshipUUID) {
		GeoPackFieldRelationshipUUID = geoPackFieldRelationshipUUID;
	}

	public String getFilterValueCase() {
		return FilterValueCase;
	}

	public void setFilterValueCase(String filterValueCase) {
		if (this.ReportFieldTemplateChangeStat != EBC_UNCHANGED) {
            this.FilterValueCase = filterValueCase;
        } else {
            // Null-safe inequality with no blank rule. Unlike the other string setters, null to an
            // empty string counts as a change and records an update, while null to null and equal
            // strings do nothing.
            if (FilterValueCase == null ? filterValueCase != null : !FilterValueCase.equals(filterValueCase)) {
            	this.FilterValueCase = filterValueCase;
                this.setEBChangeStat(EBC_UPDATE);
            }
        }
		
	}

	/**
	 * Counts CALCFIELDSIMPLE, CUSTOMFUNCTIONREPORT and SQLREPORT as calculated. Putting the
	 * literal first in equals makes a null relationship type return false.
	 */
	public boolean isCalculatedField() {
		return ("CALCFIELDSIMPLE".equals(getRefRltshpTypeCode()) ||
				"CUSTOMFUNCTIONREPORT".equals(getRefRltshpTypeCode()) ||
				"SQLREPORT".equals(getRefRltshpTypeCode()));
	}

}
