/*
 * Holds one report filter row and turns it into three outputs: a readable label for report
 * renderers, a SQL predicate for the generated query, and an in-memory yes/no test used to
 * evaluate alerts against cell values. Most setters record a change status so persistence code can
 * tell unchanged, updated, inserted and deleted rows apart, and a new bean starts as an insert.
 * The display and prompt methods look up field templates, report fields and format records by
 * FilterId and FieldId through a ReportWrapperBean or FilterContext, so those ids must be set
 * before they are called. SQL generation also reads ConvertedDataType, which only its own setter
 * fills, to render literal values.
 */
package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.mi.custom.format.OrgRefCodeFormatter;
import com.brinorix.mi.olap.OlapMemberValue;
import com.brinorix.mi.olap.OlapUtil;
import com.brinorix.mi.process.MIReportGeneratorProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportFilterProcess;
import com.brinorix.mi.process.UserInputParametersProcess;
import com.brinorix.mi.util.DataFormatter;
import com.brinorix.mi.util.DatePeriod;
import com.brinorix.mi.util.FilterContext;
import com.brinorix.mi.util.NumericWidgetSettings;
import com.brinorix.mi.util.PredefDateUtil;
import com.brinorix.mi.util.ReportLevelFilterContext;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.pool.DBType;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.OrgCache;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.UtilString;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * The EBC_* change codes used throughout come from the EntityBean interface, which also requires
 * the primary key and change-status methods below. Natural ordering comes from compareTo and uses
 * SortOrder alone.
 */
public class ReportFilterBean 
implements Serializable,EntityBean,Comparable<ReportFilterBean> 
{
    //CVS Version Information
    public static final String cvsId = "$Id: ReportFilterBean.java,v 1.184 2014/12/02 22:58:45 devuser Exp $";

    /**
     * Parameterized Constructor
     */
    public ReportFilterBean(Integer filterId,
                            Integer reportId,
                            String columnOperator,
                            String whereClauseOperator,
                            Integer bracketsBefore,
                            Integer bracketsAfter,
                            String valueDataOne,
                            String valueUnitCode,
                            String valueDataTwo,
                            Integer sortOrder,
                            String filterAlertCode,
                            String operatorColumnName,
                            String groupDescription,
                            Boolean editableFlag,
                            String deliveryFilterCode,
                            Integer broadcastId,
                            Integer fieldId,
                            Integer fieldTemplateId,
                            Integer alertId,
                            Integer compareFieldId,
                            Integer compareTemplateId,
                            Integer cacheDocumentId,
                            String filterUUID,
                            Integer viewLevelCachedFilterGroupId) 
    {
        // Fields are assigned directly rather than through the setters, so construction never
        // touches the change status, which keeps its initial EBC_INSERT. A row rebuilt from
        // storage must be passed to resetEBChangeStat before the setters will record any edit as
        // an update.
        FilterId = filterId;
        ReportId = reportId;
        ColumnOperator = columnOperator;
        WhereClauseOperator = whereClauseOperator;
        BracketsBefore = bracketsBefore;
        BracketsAfter = bracketsAfter;
        ValueDataOne = valueDataOne;
        ValueUnitCode = valueUnitCode;
        ValueDataTwo = valueDataTwo;
        SortOrder = sortOrder;
        FilterAlertCode = filterAlertCode;
        OperatorColumnName = operatorColumnName;
        GroupDescription = groupDescription;
        EditableFlag = editableFlag;
        DeliveryFilterCode = deliveryFilterCode;
        BroadcastId = broadcastId;
        FieldId = fieldId;
        FieldTemplateId = fieldTemplateId;
        AlertId = alertId;
        CompareFieldId = compareFieldId;
        CompareTemplateId = compareTemplateId;
        CacheDocumentId = cacheDocumentId;
        FilterUUID = filterUUID;
        // Only this parameter has the same spelling as its field, so the explicit this is needed
        // here and nowhere else in the constructor.
        this.viewLevelCachedFilterGroupId = viewLevelCachedFilterGroupId;
    }

    /**
     * Default Constructor
     */
    public ReportFilterBean()
    {
        //empty
    }

    //log4j Category
    private static final Category log 
        = Category.getInstance(ReportFilterBean.class);

    //Member variables
    private Integer FilterId = null;
    /**
     * Part of the primary key together with FilterId. getFilterDisplayString compares it with the
     * report header's id and, when they differ, puts the related report's name in front of the
     * field name.
     */
    private Integer ReportId = null;
    /**
     * Operator code such as EQUAL, BETWEEN, INLIST, CONTAINS, ISNULL, EQUALCOLUMN or LINKFILTER.
     * Nearly every method branches on it. An unrecognised code makes alertMatch return false, and
     * getSQLFilterString emits no operator text for it.
     */
    private String ColumnOperator = null;
    /**
     * Joins this filter to the previous one. getFilterDisplayString lower-cases it when
     * displayAndOrOperator is true, so a null value there makes the whole description empty,
     * because the resulting exception is caught and turned into "".
     */
    private String WhereClauseOperator = null;
    /**
     * Number of opening parentheses placed before this predicate in both the SQL and the display
     * text. Null counts as zero.
     */
    private Integer BracketsBefore = null;
    /**
     * Number of closing parentheses placed after this predicate. It follows the same null-as-zero
     * rule as BracketsBefore.
     */
    private Integer BracketsAfter = null;
    /**
     * First operand. Depending on the operator it holds a single value, an encoded list for
     * INLIST/NOTINLIST that ReportFilterProcess.getFilterListElements splits, a PREDEF date code,
     * a SYSDATE/SYSTIME offset, a MIN or MAX placeholder, or a numeric-range band index.
     */
    private String ValueDataOne = null;
    /**
     * Unit for SYSDATE/SYSTIME offsets: YEARS, MONTHS, WEEKS, QUARTERS, SECONDS, MINUTES or HOURS.
     * dateCompare treats any other value, null included, as days.
     */
    private String ValueUnitCode = null;
    /**
     * Upper bound for BETWEEN and NOTBETWEEN. When ValueDataOne is null and this is non-empty,
     * isAccessFilter reports an access filter, and the display methods match this value against
     * the report's access filters.
     */
    private String ValueDataTwo = null;
    /**
     * Position among the report's filters. compareTo orders by it and treats null as 0.
     */
    private Integer SortOrder = null;
    /**
     * Kind of row. Codes tested in this class are FILTER, PARAMETERFILTER, ALERT, SIMPLEALERT, KPI
     * and BROADCASTFILTER. getAlertColour returns this code unless it is KPI.
     */
    private String FilterAlertCode = null;
    /**
     * Kept, copied and printed, but no logic in this class reads it.
     */
    private String OperatorColumnName = null;
    /**
     * Aggregation function code. A non-blank value makes hasAggregation true, which rules out date
     * predefs and prompt overrides. For FILTER rows it also wraps the column in the generated SQL.
     * For KPI rows getAlertColour returns this field instead.
     */
    private String GroupDescription = null;
    private Boolean EditableFlag = null;
    private String  DeliveryFilterCode = null;
    private Integer BroadcastId = null;
    private Integer FieldId = null;
    private Integer FieldTemplateId = null;
    private Integer AlertId = null;
    private Integer CompareFieldId = null;
    private Integer CompareTemplateId = null;
    /**
     * Change-tracked like the other ids but not used by any logic in this class.
     */
    private Integer CacheDocumentId = null;
    private String FilterUUID = null;
    /**
     * A non-null, non-zero value marks a view-level cached filter. For such a filter
     * getDisplayString may show the matching master-report filter instead of its own values.
     */
    private Integer viewLevelCachedFilterGroupId = null;
    /**
     * If true then this filter bean is a transient entity and should not be saved to the database.
     */
    private boolean transientBean = false;
    
    /**
     * Not passed through the constructor and not change-tracked. duplicate copies it across
     * explicitly.
     */
    private String OriginalDataTypeCode = null;
    
    /**
     * Type code that getSQLFilterString passes to UtilString.toSQL for every literal it writes,
     * apart from predef and current-time values, which use the template's converted type. Only its
     * setter fills it, so it must be set before SQL is generated.
     */
    private String ConvertedDataType = null;

    /**
     * A plain flag. Setting it does not affect the change status, and duplicate does not copy it.
     */
    private boolean ignore = false;
    
    /**
     * Copied by duplicate. The display methods take an alternative label from the DESCRIPTION
     * format record, not from this field.
     */
    private String filterAltDescription = null;
    
    /**
     * Not change-tracked, and duplicate does not copy it, so a copy starts with false.
     */
    private boolean childHidden = false;
    
    /**
     * Not change-tracked. duplicate copies it across explicitly.
     */
    private String overrideAggregation = null;

    // Implement the EntityBean interface
    // (note that ReportId is included in the primary key)
    public String getPrimaryKey()
    {
        // Both ids must be non-null, because toString is called on each. Example: FilterId 12 and
        // ReportId 7 give "12|7".
        return FilterId.toString() + "|" + ReportId.toString();
    }

    // 0 = unchanged, 1 = update, 2 = insert, 3 = delete
    private byte ReportFilterChangeStat = EBC_INSERT;
    /**
     * The status starts at EBC_INSERT, so a freshly built bean counts as an insert until
     * resetEBChangeStat marks it unchanged.
     */
    @Override
    public byte getEBChangeStat()
    { return ReportFilterChangeStat; }

    /**
     * Replaces the status with no checks. duplicate uses it to give the copy the source's status.
     */
    public void setEBChangeStat( byte changeStat )
    { ReportFilterChangeStat = changeStat; }

    /**
     * After this call, the first setter that really changes a value moves the status to
     * EBC_UPDATE.
     */
    public void resetEBChangeStat()
    { ReportFilterChangeStat = EBC_UNCHANGED; }


    /**
     * Returns the FilterId
     */
    public Integer getFilterId() { return FilterId; }

    /**
     * Assigns the FilterId
     */
    public void setFilterId(Integer FilterId)
    {
        // When the status is UNCHANGED, the value is stored and the status becomes EBC_UPDATE only
        // if old and new differ, either by one being null or by being unequal. An equal value is
        // ignored. In any other status the value is stored and the status kept, so an insert stays
        // an insert. Example: unchanged with 5, setting 5 does nothing, and setting 6 stores 6 and
        // marks an update.
        if (ReportFilterChangeStat == EBC_UNCHANGED) {
            // The condition means: not both null, and then either side is null or the two are
            // unequal.
            if ((this.FilterId != null  ||  FilterId != null)  &&
                (this.FilterId == null  || 
                 FilterId == null  ||  
                 !FilterId.equals(this.FilterId)) )

            {
                this.FilterId = FilterId;
                ReportFilterChangeStat = EBC_UPDATE;
            }
        }
        else
        {
            this.FilterId = FilterId;
        }
    }
    
    public Integer getCacheDocumentId() { return CacheDocumentId; }

    public void setCacheDocumentId(Integer CacheDocumentId)
    {
        // Follows the same change-tracking rule as setFilterId.
        if (ReportFilterChangeStat == EBC_UNCHANGED) {
            if ((this.CacheDocumentId != null  ||  CacheDocumentId != null)  &&
                (this.CacheDocumentId == null  || 
                 CacheDocumentId == null  ||  
                 !CacheDocumentId.equals(this.CacheDocumentId)) )

            {
                this.CacheDocumentId = CacheDocumentId;
                ReportFilterChangeStat = EBC_UPDATE;
            }
        }
        else
        {
            this.CacheDocumentId = CacheDocumentId;
        }
    }

    /**
     * Whether this filter has an aggregation function
     */
    public boolean hasAggregation() 
    {
        // Whitespace counts as no aggregation. For example, " " trims to an empty string, so the
        // method returns false.
        if ((getGroupDescription() != null)  &&
            (getGroupDescription().trim().length() > 0))
        {
            return true;
        }
        return false;
    }

    
    /**
     * Returns the ReportId
     */
    public Integer getReportId() { return ReportId; }

    /**
     * Assigns the ReportId
     */
    public void setReportId(Integer ReportId)
    {
        // Changing ReportId also changes the text that getPrimaryKey returns.
        if (ReportFilterChangeStat == EBC_UNCHANGED) {
            if ((this.ReportId != null  ||  ReportId != null)  &&
                (this.ReportId == null  || 
                 ReportId == null  ||  
                 !ReportId.equals(this.ReportId)) )

            {
                this.ReportId = ReportId;
                ReportFilterChangeStat = EBC_UPDATE;
            }
        }
        else
        {
            this.ReportId = ReportId;
        }
    }

    /**
     * Returns the ColumnOperator
     */
    public String getColumnOperator() { return ColumnOperator; }

    /**
     * Assigns the ColumnOperator
     */
    public void setColumnOperator(String ColumnOperator)
    {
        // String setters add one rule to the Integer pattern. Under UNCHANGED, moving from null to
        // a blank value is not a change, and the field is left null. Example: old null with new "
        // " leaves the field null and the status unchanged. Old "EQUAL" with new null stores null
        // and marks an update.
        if (ReportFilterChangeStat == EBC_UNCHANGED) {
            // The middle clause is false only when the old value is null and the new one is
            // non-null but blank after trimming.
            if ((this.ColumnOperator != null  ||  ColumnOperator != null)  &&
                (this.ColumnOperator != null  ||  ColumnOperator == null  || !ColumnOperator.trim().equals("")) &&
                (this.ColumnOperator == null  || 
                 ColumnOperator == null  ||  
                 !ColumnOperator.equals(this.ColumnOperator)) )

            {
                this.ColumnOperator = ColumnOperator;
                ReportFilterChangeStat = EBC_UPDATE;
            }
        }
        else
        {
            this.ColumnOperator = ColumnOperator;
        }
    }

    /**
     * Returns the WhereClauseOperator
     */
    public String getWhereClauseOperator() { return WhereClauseOperator; }

    /**
     * Assigns the WhereClauseOperator
     */
    public void setWhereClauseOperator(String WhereClauseOperator)
    {
        // Follows the same string rule as setColumnOperator, including ignoring a blank value when
        // the field is still null.
        if (ReportFilterChangeStat == EBC_UNCHANGED) {
            if ((this.WhereClauseOperator != null  ||  WhereClauseOperator != null)  &&
                (this.WhereClauseOperator != null  ||  WhereClauseOperator == null  || !WhereClauseOperator.trim().equals("")) &&
                (this.WhereClauseOperator == null  || 
                 WhereClauseOperator == null  ||  
                 !WhereClauseOperator.equals(this.WhereClauseOperator)) )

            {
                this.WhereClauseOperator = WhereClauseOperator;
                ReportFilterChangeStat = EBC_UPDATE;
            }
        }
        else
        {
            this.WhereClauseOperator = WhereClauseOperator;
        }
    }

    /**
     * True if this is a parameter (as opposed to a regular filter)
     */
    public boolean isParameter()
    {
        // An exact, case-sensitive match. isUserPrompt uses it to fetch the template through the
        // parameter lookup, and parameters then decide prompting from ValueDataOne alone.
        return "PARAMETERFILTER".equals( FilterAlertCode );
    }

    /**
     * Returns the BracketsBefore
     */
    public Integer getBracketsBefore() { return BracketsBefore; }

    /**
     * Assigns the BracketsBefore
     */
    public void setBracketsBefore(Integer BracketsBefore)
    {
        if (ReportFilterChangeStat == EBC_UNCHANGED) {
            if ((this.BracketsBefore != null  ||  BracketsBefore != null)  &&
                (this.BracketsBefore == null  || 
                 BracketsBefore == null  ||  
                 !BracketsBefore.equals(this.BracketsBefore)) )

            {
                this.BracketsBefore = BracketsBefore;
                ReportFilterChangeStat = EBC_UPDATE;
            }
        }
        else
        {
            this.BracketsBefore = BracketsBefore;
        }
    }

    /**
     * Returns the BracketsAfter
     */
    public Integer getBracketsAfter() { return BracketsAfter; }

    /**
     * Assigns the BracketsAfter
     */
    public void setBracketsAfter(Integer BracketsAfter)
    {
        if (ReportFilterChangeStat == EBC_UNCHANGED) {
            if ((this.BracketsAfter != null  ||  BracketsAfter != null)  &&
                (this.BracketsAfter == null  || 
                 BracketsAfter == null  ||  
                 !BracketsAfter.equals(this.BracketsAfter)) )

            {
                this.BracketsAfter = BracketsAfter;
                ReportFilterChangeStat = EBC_UPDATE;
            }
        }
        else
        {
            this.BracketsAfter = BracketsAfter;
        }
    }
    /**
     * Returns the ValueDataOne
     */
    public String getValueDataOne() { return ValueDataOne; }

    /**
     * Assigns the ValueDataOne
     */
    public void setValueDataOne(String ValueDataOne)
    {
        // setListElements writes the encoded list through this setter, so list edits are
        // change-tracked too. Under UNCHANGED, setting a blank value while the field is null is
        // ignored.
        if (ReportFilterChangeStat == EBC_UNCHANGED) {
            if ((this.ValueDataOne != null  ||  ValueDataOne != null)  &&
                (this.ValueDataOne != null  ||  ValueDataOne == null  || !ValueDataOne.trim().equals("")) &&
                (this.ValueDataOne == null  || 
                 ValueDataOne == null  ||  
                 !ValueDataOne.equals(this.ValueDataOne)) )

            {
                this.ValueDataOne = ValueDataOne;
                ReportFilterChangeStat = EBC_UPDATE;
            }
        }
        else
        {
            this.ValueDataOne = ValueDataOne;
        }
    }
    /**
     * Returns the ValueUnitCode
     */
    public String getValueUnitCode() { return ValueUnitCode; }

    /**
     * Assigns the ValueUnitCode
     */
    public void setValueUnitCode(String ValueUnitCode)
    {
        // Follows the same string rule as setColumnOperator.
        if (ReportFilterChangeStat == EBC_UNCHANGED) {
            if ((this.ValueUnitCode != null  ||  ValueUnitCode != null)  &&
                (this.ValueUnitCode != null  ||  ValueUnitCode == null  || !ValueUnitCode.trim().equals("")) &&
                (this.ValueUnitCode == null  || 
                 ValueUnitCode == null  ||  
                 !ValueUnitCode.equals(this.ValueUnitCode)) )

            {
                this.ValueUnitCode = ValueUnitCode;
                ReportFilterChangeStat = EBC_UPDATE;
            }
        }
        else
        {
            this.ValueUnitCode = ValueUnitCode;
        }
    }
    /**
     * Returns the ValueDataTwo
     */
    public String getValueDataTwo() { return ValueDataTwo; }

    /**
     * Assigns the ValueDataTwo
     */
    public void setValueDataTwo(String ValueDataTwo)
    {
        // Follows the same string rule, so a blank upper bound never replaces a null one while the
        // bean is unchanged.
        if (ReportFilterChangeStat == EBC_UNCHANGED) {
            if ((this.ValueDataTwo != null  ||  ValueDataTwo != null)  &&
                (this.ValueDataTwo != null  ||  ValueDataTwo == null  || !ValueDataTwo.trim().equals("")) &&
                (this.ValueDataTwo == null  || 
                 ValueDataTwo == null  ||  
                 !ValueDataTwo.equals(this.ValueDataTwo)) )

            {
                this.ValueDataTwo = ValueDataTwo;
                ReportFilterChangeStat = EBC_UPDATE;
            }
        }
        else
        {
            this.ValueDataTwo = ValueDataTwo;
        }
    }
    /**
     * Returns the SortOrder
     */
    public Integer getSortOrder() { return SortOrder; }

    /**
     * Assigns the SortOrder
     */
    public void setSortOrder(Integer SortOrder)
    {
        if (ReportFilterChangeStat == EBC_UNCHANGED) {
            if ((this.SortOrder != null  ||  SortOrder != null)  &&
                (this.SortOrder == null  || 
                 SortOrder == null  ||  
                 !SortOrder.equals(this.SortOrder)) )

            {
                this.SortOrder = SortOrder;
                ReportFilterChangeStat = EBC_UPDATE;
            }
        }
        else
        {
            this.SortOrder = SortOrder;
        }
    }
    /**
     * Returns the FilterAlertCode
     */
    public String getFilterAlertCode() { return FilterAlertCode; }

    /**
     * Assigns the FilterAlertCode
     */
    public void setFilterAlertCode(String FilterAlertCode)
    {
        // Follows the same string rule. Note that isParameter, getAlertColour and
        // isBroadcastDeliveryRule all key off this value.
        if (ReportFilterChangeStat == EBC_UNCHANGED) {
            if ((this.FilterAlertCode != null  ||  FilterAlertCode != null)  &&
                (this.FilterAlertCode != null  ||  FilterAlertCode == null  || !FilterAlertCode.trim().equals("")) &&
                (this.FilterAlertCode == null  || 
                 FilterAlertCode == null  ||  
                 !FilterAlertCode.equals(this.FilterAlertCode)) )

            {
                this.FilterAlertCode = FilterAlertCode;
                ReportFilterChangeStat = EBC_UPDATE;
            }
        }
        else
        {
            this.FilterAlertCode = FilterAlertCode;
        }
    }
    /**
     * Returns the OperatorColumnName
     */
    public String getOperatorColumnName() { return OperatorColumnName; }

    /**
     * Assigns the OperatorColumnName
     */
    public void setOperatorColumnName(String OperatorColumnName)
    {
        if (ReportFilterChangeStat == EBC_UNCHANGED) {
            if ((this.OperatorColumnName != null  ||  OperatorColumnName != null)  &&
                (this.OperatorColumnName != null  ||  OperatorColumnName == null  || !OperatorColumnName.trim().equals("")) &&
                (this.OperatorColumnName == null  || 
                 OperatorColumnName == null  ||  
                 !OperatorColumnName.equals(this.OperatorColumnName)) )

            {
                this.OperatorColumnName = OperatorColumnName;
                ReportFilterChangeStat = EBC_UPDATE;
            }
        }
        else
        {
            this.OperatorColumnName = OperatorColumnName;
        }
    }
    /**
     * Returns the GroupDescription
     */
    public String getGroupDescription() { return GroupDescription; }

    /**
     * Assigns the GroupDescription
     */
    public void setGroupDescription(String GroupDescription)
    {
        // Follows the same string rule. A blank value stored here in another status still counts
        // as no aggregation in hasAggregation.
        if (ReportFilterChangeStat == EBC_UNCHANGED) {
            if ((this.GroupDescription != null  ||  GroupDescription != null)  &&
                (this.GroupDescription != null  ||  GroupDescription == null  || !GroupDescription.trim().equals("")) &&
                (this.GroupDescription == null  || 
                 GroupDescription == null  ||  
                 !GroupDescription.equals(this.GroupDescription)) )

            {
                this.GroupDescription = GroupDescription;
                ReportFilterChangeStat = EBC_UPDATE;
            }
        }
        else
        {
            this.GroupDescription = GroupDescription;
        }
    }
    /**
     * Returns the EditableFlag
     */
    public Boolean getEditableFlag() { return EditableFlag; }

    /**
     * Assigns the EditableFlag
     */
    public void setEditableFlag(Boolean EditableFlag)
    {
        if (ReportFilterChangeStat == EBC_UNCHANGED) {
            if ((this.EditableFlag != null  ||  EditableFlag != null)  &&
                (this.EditableFlag == null  || 
                 EditableFlag == null  ||  
                 !EditableFlag.equals(this.EditableFlag)) )

            {
                this.EditableFlag = EditableFlag;
                ReportFilterChangeStat = EBC_UPDATE;
            }
        }
        else
        {
            this.EditableFlag = EditableFlag;
        }
    }
    
    public String getDeliveryFilterCode() { return DeliveryFilterCode; }

    public void setDeliveryFilterCode(String DeliveryFilterCode)
    {
        // Written as two branches but gives the same string rule as the other setters. From null,
        // only a non-blank value counts as a change. From non-null, any different value, null
        // included, counts. Example: null to "" leaves null and the status unchanged, while "A" to
        // null stores null and marks an update.
        if (getEBChangeStat() == EBC_UNCHANGED)
        {
            if ( this.DeliveryFilterCode == null  &&
                      DeliveryFilterCode != null  &&
                      DeliveryFilterCode.trim().length() > 0 )
            {
                this.DeliveryFilterCode = DeliveryFilterCode;
                setEBChangeStat( EBC_UPDATE );
            }
            else if ( (this.DeliveryFilterCode != null  &&
                      DeliveryFilterCode == null)  ||
                      (this.DeliveryFilterCode != null  &&
                      DeliveryFilterCode != null  &&
                      !this.DeliveryFilterCode.equals(DeliveryFilterCode)) )
            {
                this.DeliveryFilterCode = DeliveryFilterCode;
                setEBChangeStat( EBC_UPDATE );
            }
        }
        else
        {
            this.DeliveryFilterCode = DeliveryFilterCode;
        }
    }

    public Integer getBroadcastId() { return BroadcastId; }

    public void setBroadcastId(Integer BroadcastId)
    {
        // The same Integer rule, written as three explicit cases: null to value, value to null,
        // and two unequal values.
        if (getEBChangeStat() == EBC_UNCHANGED)
        {
            if ( (this.BroadcastId == null  &&  BroadcastId != null)  ||
                 (this.BroadcastId != null  &&  BroadcastId == null)  ||
                 (this.BroadcastId != null  &&  BroadcastId != null  &&  !this.BroadcastId.equals(BroadcastId)) )
            {
                this.BroadcastId = BroadcastId;
                setEBChangeStat( EBC_UPDATE );
            }
        }
        else
        {
            this.BroadcastId = BroadcastId;
        }
    }

    public Integer getFieldId() { return FieldId; }

    public void setFieldId(Integer FieldId)
    {
        if (getEBChangeStat() == EBC_UNCHANGED)
        {
            if ( (this.FieldId == null  &&  FieldId != null)  ||
                 (this.FieldId != null  &&  FieldId == null)  ||
                 (this.FieldId != null  &&  FieldId != null  &&  !this.FieldId.equals(FieldId)) )
            {
                this.FieldId = FieldId;
                setEBChangeStat( EBC_UPDATE );
            }
        }
        else
        {
            this.FieldId = FieldId;
        }
    }

    public Integer getAlertId() { return AlertId; }

    public void setAlertId(Integer AlertId)
    {
        if (getEBChangeStat() == EBC_UNCHANGED)
        {
            if ( (this.AlertId == null  &&  AlertId != null)  ||
                 (this.AlertId != null  &&  AlertId == null)  ||
                 (this.AlertId != null  &&  AlertId != null  &&  !this.AlertId.equals(AlertId)) )
            {
                this.AlertId = AlertId;
                setEBChangeStat( EBC_UPDATE );
            }
        }
        else
        {
            this.AlertId = AlertId;
        }
    }

    public Integer getCompareFieldId() { return CompareFieldId; }

    public void setCompareFieldId(Integer CompareFieldId)
    {
        if (getEBChangeStat() == EBC_UNCHANGED)
        {
            if ( (this.CompareFieldId == null  &&  CompareFieldId != null)  ||
                 (this.CompareFieldId != null  &&  CompareFieldId == null)  ||
                 (this.CompareFieldId != null  &&  CompareFieldId != null  &&  !this.CompareFieldId.equals(CompareFieldId)) )
            {
                this.CompareFieldId = CompareFieldId;
                setEBChangeStat( EBC_UPDATE );
            }
        }
        else
        {
            this.CompareFieldId = CompareFieldId;
        }
    }

    public Integer getCompareTemplateId() { return CompareTemplateId; }

    public void setCompareTemplateId(Integer CompareTemplateId)
    {
        if (getEBChangeStat() == EBC_UNCHANGED)
        {
            if ( (this.CompareTemplateId == null  &&  CompareTemplateId != null)  ||
                 (this.CompareTemplateId != null  &&  CompareTemplateId == null)  ||
                 (this.CompareTemplateId != null  &&  CompareTemplateId != null  &&  !this.CompareTemplateId.equals(CompareTemplateId)) )
            {
                this.CompareTemplateId = CompareTemplateId;
                setEBChangeStat( EBC_UPDATE );
            }
        }
        else
        {
            this.CompareTemplateId = CompareTemplateId;
        }
    }

    public Integer getFieldTemplateId() { return FieldTemplateId; }

    public void setFieldTemplateId(Integer FieldTemplateId)
    {
        if (getEBChangeStat() == EBC_UNCHANGED)
        {
            if ( (this.FieldTemplateId == null  &&  FieldTemplateId != null)  ||
                 (this.FieldTemplateId != null  &&  FieldTemplateId == null)  ||
                 (this.FieldTemplateId != null  &&  FieldTemplateId != null  &&  !this.FieldTemplateId.equals(FieldTemplateId)) )
            {
                this.FieldTemplateId = FieldTemplateId;
                setEBChangeStat( EBC_UPDATE );
            }
        }
        else
        {
            this.FieldTemplateId = FieldTemplateId;
        }
    }
    
    public String getFilterUUID() { return FilterUUID; }

    public void setFilterUUID(String FilterUUID)
    {
        // Same two-branch string rule as setDeliveryFilterCode: a blank UUID never replaces a null
        // one while the bean is unchanged.
        if (getEBChangeStat() == EBC_UNCHANGED)
        {
            if ( this.FilterUUID == null  &&
                      FilterUUID != null  &&
                      FilterUUID.trim().length() > 0 )
            {
                this.FilterUUID = FilterUUID;
                setEBChangeStat( EBC_UPDATE );
            }
            else if ( (this.FilterUUID != null  &&
                      FilterUUID == null)  ||
                      (this.FilterUUID != null  &&
                      FilterUUID != null  &&
                      !this.FilterUUID.equals(FilterUUID)) )
            {
                this.FilterUUID = FilterUUID;
                setEBChangeStat( EBC_UPDATE );
            }
        }
        else
        {
            this.FilterUUID = FilterUUID;
        }
    }


    /**
     * Utility method to create a copy of this bean
     */
    public ReportFilterBean duplicate()
    {
        // Every constructor field is rebuilt from its int, boolean or string content, so the copy
        // shares no wrapper or String objects with this bean. Null fields stay null.
        ReportFilterBean bean =
            new ReportFilterBean (
                ( FilterId == null ? null : new Integer( FilterId.intValue() ) ),
                ( ReportId == null ? null : new Integer( ReportId.intValue() ) ),
                ( ColumnOperator == null ? null : new String( ColumnOperator ) ),
                ( WhereClauseOperator == null ? null : new String( WhereClauseOperator ) ),
                ( BracketsBefore == null ? null : new Integer( BracketsBefore.intValue() ) ),
                ( BracketsAfter == null ? null : new Integer( BracketsAfter.intValue() ) ),
                ( ValueDataOne == null ? null : new String( ValueDataOne ) ),
                ( ValueUnitCode == null ? null : new String( ValueUnitCode ) ),
                ( ValueDataTwo == null ? null : new String( ValueDataTwo ) ),
                ( SortOrder == null ? null : new Integer( SortOrder.intValue() ) ),
                ( FilterAlertCode == null ? null : new String( FilterAlertCode ) ),
                ( OperatorColumnName == null ? null : new String( OperatorColumnName ) ),
                ( GroupDescription == null ? null : new String( GroupDescription ) ),
                ( EditableFlag == null ? null : new Boolean( EditableFlag.booleanValue() ) ),
                ( DeliveryFilterCode == null ? null : new String( DeliveryFilterCode ) ),
                ( BroadcastId == null ? null : new Integer( BroadcastId.intValue() ) ),
                ( FieldId == null ? null : new Integer( FieldId.intValue() ) ),
                ( FieldTemplateId == null ? null : new Integer( FieldTemplateId.intValue() ) ),
                ( AlertId == null ? null : new Integer( AlertId.intValue() ) ),
                ( CompareFieldId == null ? null : new Integer( CompareFieldId.intValue() ) ),
                ( CompareTemplateId == null ? null : new Integer( CompareTemplateId.intValue() ) ),
                ( CacheDocumentId == null ? null : new Integer ( CacheDocumentId.intValue() ) ),
                ( FilterUUID == null ? null : new String(FilterUUID) ),
                ( viewLevelCachedFilterGroupId == null ? null : new Integer(viewLevelCachedFilterGroupId.intValue()))
               );

        // The copy takes this bean's change status, so duplicating an unchanged bean gives an
        // unchanged copy whose later edits are tracked as updates. The ignore, childHidden and
        // transientBean flags are not carried over and keep their defaults.
        bean.setEBChangeStat( ReportFilterChangeStat );
        bean.setOriginalDataTypeCode(OriginalDataTypeCode);
        bean.setConvertedDataType(ConvertedDataType);
        bean.setFilterAltDescription(filterAltDescription);
        bean.setOverrideAggregation(overrideAggregation);
        return bean;
    }

    /**
     * String representation of this bean
     */
    @Override
    public String toString()
    {
        // Fields are listed in constructor order, one per line. A status byte outside the four
        // known codes adds no status text after the header.
        StringBuffer buffer = new StringBuffer( 1024 );
        buffer.append( "ReportFilter Bean Contents:\n" );
        switch (ReportFilterChangeStat) {
            case EBC_UNCHANGED:
                    buffer.append( "Change Stat: UNCHANGED" );
                    break;
            case EBC_UPDATE:
                    buffer.append( "Change Stat: UPDATE" );
                    break;
            case EBC_INSERT:
                    buffer.append( "Change Stat: INSERT" );
                    break;
            case EBC_DELETE:
                    buffer.append( "Change Stat: DELETE" );
                    break;
            default:
            // no default
        }

        buffer.append( "\nFilterId: " );
        buffer.append( this.FilterId );
        buffer.append( "\nReportId: " );
        buffer.append( this.ReportId );
        buffer.append( "\nColumnOperator: " );
        buffer.append( this.ColumnOperator );
        buffer.append( "\nWhereClauseOperator: " );
        buffer.append( this.WhereClauseOperator );
        buffer.append( "\nBracketsBefore: " );
        buffer.append( this.BracketsBefore );
        buffer.append( "\nBracketsAfter: " );
        buffer.append( this.BracketsAfter );
        buffer.append( "\nValueDataOne: " );
        buffer.append( this.ValueDataOne );
        buffer.append( "\nValueUnitCode: " );
        buffer.append( this.ValueUnitCode );
        buffer.append( "\nValueDataTwo: " );
        buffer.append( this.ValueDataTwo );
        buffer.append( "\nSortOrder: " );
        buffer.append( this.SortOrder );
        buffer.append( "\nFilterAlertCode: " );
        buffer.append( this.FilterAlertCode );
        buffer.append( "\nOperatorColumnName: " );
        buffer.append( this.OperatorColumnName );
        buffer.append( "\nGroupDescription: " );
        buffer.append( this.GroupDescription );
        buffer.append( "\nEditableFlag: " );
        buffer.append( this.EditableFlag );
        buffer.append( "\nDeliveryFilterCode: " );
        buffer.append( this.DeliveryFilterCode );
        buffer.append( "\nBroadcastId: " );
        buffer.append( this.BroadcastId );
        buffer.append( "\nFieldId: " );
        buffer.append( this.FieldId );
        buffer.append( "\nFieldTemplateId: " );
        buffer.append( this.FieldTemplateId );
        buffer.append( "\nAlertId: " );
        buffer.append( this.AlertId );
        buffer.append( "\nCompareFieldId: " );
        buffer.append( this.CompareFieldId );
        buffer.append( "\nCompareTemplateId: " );
        buffer.append( this.CompareTemplateId );
        buffer.append( "\nCacheDocumentId: ");
        buffer.append( this.CacheDocumentId );
        buffer.append( "\nFilterUUID: ");
        buffer.append( this.FilterUUID );
        buffer.append( "\nViewLevelCachedFilterGroupId: ");
        buffer.append( this.viewLevelCachedFilterGroupId );
        

        return buffer.toString();
    }


    /**
     * Display string for the value(s) of this filter, suitable for use by a report renderer.
     * The aggregation code selects percentage and column comparison formats.
     */
    public String getDisplayString( ReportWrapperBean bean, String aggregationCode )
    {
        // Expands lists in full and uses the default resource lookup, because the locale passed on
        // is null.
        return getDisplayString( bean, true, aggregationCode, null );
    }
    
    public String getDisplayString( ReportWrapperBean bean, String aggregationCode , Locale locale)
    {
        return getDisplayString( bean, true, aggregationCode, locale );
    }

    /**
     * A predef date range needs a between operator and no aggregation. A null operator returns
     * false before any equals call is made on it.
     */
    public boolean canUseBetweenDatePredef(){
    	if(ColumnOperator == null) return false;
    	return ( ColumnOperator.equals("BETWEEN") || ColumnOperator.equals("NOTBETWEEN") ) && 
    		   (GroupDescription == null || GroupDescription.trim().length() ==0);
    }
    
    /**
     * Single-date predefs apply only to the six plain comparison operators, and only when there is
     * no aggregation.
     */
    public boolean canUseSingleDatePredef(){
    	if(ColumnOperator == null) return false;
    	return ( ColumnOperator.equals("GREATER") || ColumnOperator.equals("GREATEREQUAL") || 
    			ColumnOperator.equals("LESS") || ColumnOperator.equals("LESSEQUAL") || 
    			ColumnOperator.equals("EQUAL") || ColumnOperator.equals("NOTEQUAL") ) &&
    			(GroupDescription == null || GroupDescription.trim().length() ==0);	
    }
    /**
     * Display string for the value(s) of this filter, suitable for use by a report renderer.
     * The aggregation code selects percentage and column comparison formats.
     */
    public String getDisplayString
    ( ReportWrapperBean bean,
      boolean expandList,
      String aggregationCode )
    {
        // Passes a null locale, so resource texts come from the default lookup.
        return getDisplayString( bean, expandList, aggregationCode, null );
    }
    
    /**
     * Display string for the value(s) of this filter, suitable for use by a report renderer.
     * The aggregation code selects percentage and column comparison formats.
     */
    public String getDisplayString
    ( ReportWrapperBean bean,
      boolean expandList,
      String aggregationCode,
      Locale locale )
    {
    	// Any exception in the steps below, including a field template missing from the map, is
    	// logged and becomes an empty string, so callers never see a failure from this method.
    	try {

    		// For a view-level cached filter in a sub-report that is linked to a master filter
    		// group, the label comes from the first master filter with the same field template id,
    		// rendered against the master. If no master filter matches, rendering continues with
    		// this bean.
    		if (bean.getMaster() != null && isViewLevelCachedFilter() && new ReportLevelFilterContext(bean).isLinkedSubqueryFilterGroupFilter(getFilterId())) {
    			for (ReportFilterBean masterFilter : ((Map<Integer, ReportFilterBean>) bean.getMaster().getFilters()).values()) {
    				if (!masterFilter.getFieldTemplateId().equals(getFieldTemplateId())) {
    					continue;
    				}
    				return masterFilter.getDisplayString(bean.getMaster(), expandList, aggregationCode, locale);
    			}
    		}

    		// When FieldId belongs to an appended child query, every later lookup (templates,
    		// fields, access filters, filter context) uses that sub-report instead of the report
    		// that was passed in.
    		Integer appendChildReportId = bean.getAppendChildReportId(FieldId);

    		if(appendChildReportId != null){
    			bean = bean.getSubQueryReports().get(appendChildReportId);
    		}

    		// A template missing for FieldTemplateId makes the next check throw, and the outer
    		// catch then returns "".
    		ReportFieldTemplateBean fieldTemplate = bean.getReportFieldTemplates().get(FieldTemplateId);

    		// Filter-only fields that are neither parameters nor optional filters are not rendered
    		if( "FILTER".equals(fieldTemplate.getFieldTypeCode()) && 
    				!"PARAMETER".equals(fieldTemplate.getRefRltshpTypeCode()) &&
    				!"OPTIONALFILTER".equals(fieldTemplate.getRefRltshpTypeCode())){
    			return "";
    		}
    		
    		// In drag-and-drop SQL reports, a filter whose ValueDataTwo equals an access filter's
    		// second value is shown by that access filter's name rather than by its values.
    		if (bean.isDragDropSql() && ValueDataTwo != null && ValueDataTwo.trim().length() > 0)
            {
                for (RefCodeUtilBean accessFilterBean : bean.getAccessFilters(Const.UNO)) {
                    if (ValueDataTwo.equals(accessFilterBean.getValue2())) {
                        return UtilString.getResourceString("mi.text.access.filter.name", new Object[] {accessFilterBean.getValue3()});
                    }
                }
            }

    		// These operators take no operand, so there is nothing to show.
    		if ("ISNULL".equals(ColumnOperator)  ||
    				"ISNOTNULL".equals(ColumnOperator) ||
    				"ISEMPTYSTRING".equals(ColumnOperator) ||
    				"ISNOTEMPTYSTRING".equals(ColumnOperator) ||
    				"MINIMUMDATE".equals(ColumnOperator) ||
    				"MAXIMUMDATE".equals(ColumnOperator))
    		{
    			return "";
    		}

    		// Column-comparison and geometry operators show the other column's name instead. That
    		// is the report field's heading when CompareFieldId is set and found; otherwise the
    		// compare template's short description when CompareTemplateId is set and found;
    		// otherwise "".
    		if ("COMPARECOLUMN".equals(aggregationCode) || 
    				"EQUALCOLUMN".equals( ColumnOperator ) ||
    				"NOTEQUALCOLUMN".equals( ColumnOperator ) ||
    				"LESSCOLUMN".equals( ColumnOperator ) ||
    				"GREATERCOLUMN".equals( ColumnOperator ) ||
    				"LESSEQUALCOLUMN".equals( ColumnOperator ) ||
    				"GREATEREQUALCOLUMN".equals( ColumnOperator ) ||
    				"CONTAINSGEOMETRY".equals( ColumnOperator ) ||
    				"TOUCHESGEOMETRY".equals( ColumnOperator ) ||
    				"WITHINGEOMETRY".equals( ColumnOperator ) ||
    				"OVERLAPSGEOMETRY".equals( ColumnOperator ) ||
    				"CROSSESGEOMETRY".equals( ColumnOperator ) ||
    				"INTERSECTSGEOMETRY".equals( ColumnOperator ))
    		{
    			if ( CompareFieldId == null  ||  Const.ZERO.equals( CompareFieldId ) )
    			{
    				if (CompareTemplateId != null && !Const.ZERO.equals(CompareTemplateId)) {
    					ReportFieldTemplateBean compareTemplateBean = bean.getReportFieldTemplates().get(CompareTemplateId);
    					if (compareTemplateBean != null) {
    						return compareTemplateBean.getShortDescription();
    					}
    				}

    				return "";
    			}
    			ReportFieldBean compareFieldBean =
    					bean.getFields().get( CompareFieldId );
    			if ( compareFieldBean != null )
    				return compareFieldBean.getColumnHeading();
    			else
    				return "";
    		}

    		// Whether or not the current filter is an alert
    		boolean alertFlag = "ALERT".equals( FilterAlertCode )  ||
    				"SIMPLEALERT".equals( FilterAlertCode );
    		// A user prompt that is still unanswered shows a bracketed placeholder from
    		// mi.text.userprompt instead of values. Alerts and broadcast delivery rules never get
    		// the placeholder.
    		if (!alertFlag && !isBroadcastDeliveryRule() && isUserPrompt(fieldTemplate, bean) && isPromptIncomplete(fieldTemplate, bean))
            {
                return "[" + UtilString.getResourceString(locale, "mi.text.userprompt") + "]";
            }

    		boolean betweenFlag =
    				"BETWEEN".equals( ColumnOperator )  ||
    				"NOTBETWEEN".equals( ColumnOperator );
    		boolean inListFlag =
    				"INLIST".equals( ColumnOperator )  ||
    				"NOTINLIST".equals( ColumnOperator );

    		// Accumulates the filter string in spans of values/operators
    		StringBuffer buffer = new StringBuffer();
    		ReportFieldBean fb = null;
    		// A FieldId of 0 or null means there is no report field, and the formatting calls
    		// below then receive a null field bean.
    		if ( FieldId != null  &&  !Const.ZERO.equals( FieldId ) )
    			fb = bean.getFields().get( FieldId );

    		// Percentage aggregations format the operand or operands as numbers with a percent
    		// sign, add an "of total", "of max" or "of column" phrase, and return without the
    		// generic formatting below.
    		if ( "PERCENTOFTOTAL".equals( aggregationCode )  ||
    				"PERCENTOFMAX".equals( aggregationCode )  ||
    				"PERCENTOFCOLUMN".equals( aggregationCode ) )
    		{
    			try
    			{
    				// Example: "12.3456" has scale 4 and becomes 12.35, while "5" keeps scale 0
    				// and shows as "5%". A non-numeric value throws, the empty catch swallows it,
    				// and whatever is already in the buffer is returned.
    				BigDecimal value = new BigDecimal( ValueDataOne );

    				// Round the displayed value to two decimal places
    				if ( value.scale() > 2 )
    					value = value.setScale( 2, RoundingMode.HALF_UP );
    				buffer.append( value.toString() );

    				buffer.append( "%" );
    				if ( betweenFlag )
    				{
    					buffer.append( " " );
    					buffer.append( UtilString.getResourceString( locale, "mi.text.and" ) );
    					buffer.append( " " );
    					value = new BigDecimal( ValueDataTwo );

    					// Round the displayed value to two decimal places
    					if ( value.scale() > 2 )
    						value = value.setScale( 2, RoundingMode.HALF_UP );
    					buffer.append( value.toString() );

    					buffer.append( "%" );
    				}

    				// Descriptive text for the percentage
    				if ( "PERCENTOFTOTAL".equals( aggregationCode ))
    				{
    					buffer.append( " " );
    					buffer.append( UtilString.getResourceString( locale, "mi.text.of.total" ) );
    				}
    				else if ( "PERCENTOFMAX".equals( aggregationCode ))
    				{
    					buffer.append( " " );
    					buffer.append( UtilString.getResourceString( locale, "mi.text.of.max" ) );
    				}
    				else if ( "PERCENTOFCOLUMN".equals( aggregationCode ))
    				{
    					// The compared column is named by the same rule as the column operators
    					// above, and an unknown column gives an empty name inside the
    					// mi.text.of.fieldname message.
    					String fieldName = null;
    					if ( CompareFieldId == null  ||  Const.ZERO.equals( CompareFieldId ) )
    					{
    						if (CompareTemplateId != null && !Const.ZERO.equals(CompareTemplateId)) {
    							ReportFieldTemplateBean compareTemplateBean = bean.getReportFieldTemplates().get(CompareTemplateId);
    							if (compareTemplateBean != null) {
    								fieldName = compareTemplateBean.getShortDescription();
    							}
    						}
    					} else {
    						ReportFieldBean fb1 =
    								bean.getFields().get( CompareFieldId );
    						if ( fb1 != null )
    							fieldName = fb1.getColumnHeading();
    					}

    					if ( fieldName == null )
    						fieldName = "";

    					buffer.append( " " );
    					buffer.append( UtilString.getResourceString( locale, "mi.text.of.fieldname",
    							new Object[] { fieldName } ) );
    				}
    			}
    			catch ( Exception e )
    			{
    				// Do nothing
    			}
    			return buffer.toString();
    		}

    		// Computed before the alert branch so that the between tail further down can also skip
    		// the second operand when a predef code names the whole period.
    		boolean predefDateFlag = isPredefDate(fieldTemplate, bean);

    		// Alerts on some custom formatted fields display the original value
    		boolean valueWritten = false;
    		// For alerts on organisation-coded fields, or fields whose custom formatter compares
    		// against the formatted value, the raw stored value is shown instead of formatted
    		// text.
    		if ( fb != null  &&  alertFlag ){

    			boolean compareAgainstOrigValue = false;
    			if ( OrgRefCodeFormatter.class.getName().equals(fb.getCustomDataType()) ){
    				compareAgainstOrigValue = true;
    			} else if ( UserInputParametersProcess.getCustomFormatter(fb.getCustomDataType()).compareConditionalAgainstFormattedValue() ){
    				compareAgainstOrigValue = true;
    			}

    			if (compareAgainstOrigValue){
    				if ( inListFlag ){
    					// List
    					buffer.append("(");
    					// Without expansion, the list is shown as "(" plus the mi.text.seebelow
    					// text plus ")".
    					if ( expandList ){
    						ArrayList<String> listItems = getListElements();
    						boolean appendCommaFlag = false;
    						// Blank items are skipped, and commas go only between written items.
    						// For example, items "a", "", "b" give "(a, b)".
    						for ( int listItemIndex = 0; listItemIndex < listItems.size(); listItemIndex++ ){
    							if ( !UtilString.isNullOrEmpty( listItems.get( listItemIndex ) ) ){
    								if ( appendCommaFlag ){
    									buffer.append( ", " );
    								}
    								buffer.append( listItems.get( listItemIndex ) );
    								appendCommaFlag = true;
    							}
    						}
    					} else {
    						buffer.append( UtilString.getResourceString("mi.text.seebelow") );
    					}
    					buffer.append(")");
    				} else {
    					//otherwise just append the original value
    					if (!UtilString.isNullOrEmpty( ValueDataOne )){
    						buffer.append( ValueDataOne );
    					}
    				}

    				valueWritten = true;
    			}
    		}

    		// Predef codes are shown by the DatePeriod's name. Without a predef, or when there is
    		// an aggregation, the value goes through DataFormatter with the report's filter
    		// context.
    		if ( !valueWritten ){

    			//Check whether the predefFlag has been set
    			if ( predefDateFlag  && (getGroupDescription() == null || getGroupDescription().trim().length() == 0)){
    				//Handle predefs if enabled
    				if(canUseBetweenDatePredef()){
    					// Between operators look the code up among between periods first, then
    					// among between time periods. An unknown code appends nothing.
    					DatePeriod period = PredefDateUtil.getInstance().getAllBetweenPeriods().get(ValueDataOne);
    					if (period != null) {
    						buffer.append(period.getName());
    					} else {
    						period = PredefDateUtil.getInstance().getAllBetweenTimePeriods().get(ValueDataOne);
    						if (period != null) {
    							buffer.append(period.getName());
    						}
    					}
    				}else if(canUseSingleDatePredef()){
    					// Single comparisons use the single-period table. An unknown code leaves
    					// the text empty.
    					DatePeriod period = PredefDateUtil.getInstance().getAllSinglePeriods().get(ValueDataOne);
    					if (period != null) {
    						buffer.append(period.getName());
    					}
    				}
    			} else {
    				// Otherwise use the value
    				buffer.append( DataFormatter.formatStringValue(
    						ValueDataOne, bean.getFilterContext(), 2,
    						fieldTemplate,
    						fb,
    						this, null,
    						inListFlag, expandList ) );
    			}

    		}

    		// The second operand is added only for between operators without a predef, because a
    		// predef code already names the whole period.
    		if ( betweenFlag && !predefDateFlag )
    		{
    			buffer.append( " " );
    			buffer.append( UtilString.getResourceString( locale, "mi.text.and" ) );
    			buffer.append( " " );
    			buffer.append( DataFormatter.formatStringValue(
    					ValueDataTwo, bean.getFilterContext(),
    					2, fieldTemplate,
    					fb, this, null, inListFlag, expandList ) );
    		}

    		return buffer.toString();
    	} catch (Exception e) {
    		log.error(e);
    		e.printStackTrace();
    		return "";
    	}

    }

    /**
     * Full description of the filter (field, operator and values), suitable for use by a report renderer.
     */
    public String getFilterDisplayString
    ( ReportWrapperBean bean,
      boolean displayAndOrOperator, 
      boolean displayBrackets,
      Integer linkOffsetValue, 
      String linkOffsetUnit,
      Integer filterLinkOffsetId,
      LanguageInfo languageInfo )
    {
        // Includes the field name, unlike the nested link renderings, which turn it off.
        return getFilterDisplayString(bean, displayAndOrOperator, displayBrackets, true, linkOffsetValue, linkOffsetUnit, filterLinkOffsetId, languageInfo);
    }
    
    public String getFilterDisplayString
    ( ReportWrapperBean bean,
      boolean displayAndOrOperator, 
      boolean displayBrackets,
      boolean displayName,
      Integer linkOffsetValue, 
      String linkOffsetUnit,
      Integer filterLinkOffsetId,
      LanguageInfo languageInfo )
    {

    	// Builds text of the form "and ( <function> (<field>) <operator> <value> and <value> )".
    	// Each part is switched by a flag or by the operator. Linked filters are rendered
    	// recursively with the join operator, brackets and name all turned off, so only their
    	// operator and value text is added.
    	TranslationCache translationCache = TranslationCache.getInstance(languageInfo);

    	ReportFieldTemplateBean fieldTemplate = null;
        // Parameter filters find their template through the parameter lookup, and others through
        // the filter lookup. If that yields nothing, the template of the report field is used.
        if ("PARAMETERFILTER".equals(FilterAlertCode)) {
            fieldTemplate = bean.getTemplateForParamFilter( FilterId );
        }
        else {
            fieldTemplate = bean.getTemplateForFilter( FilterId );
        }
        // fb stays null for filter-only fields. That changes both how the field is named and
        // whether operator and values are shown below.
        ReportFieldBean fb = bean.getFields().get( FieldId );

        if (fieldTemplate == null  &&  fb != null) {
            fieldTemplate = bean.getTemplateForField( fb.getFieldId() );
        }

        StringBuffer buffer = new StringBuffer();
        // The lookups above sit outside this try, so a failure in them reaches the caller, while
        // failures from here on give "".
        try
        {
            RefCodeList refCodeList = RefCodeList.getInstance(languageInfo);
            
            if (displayAndOrOperator) {
                buffer.append( WhereClauseOperator.toLowerCase() );
                buffer.append( " " );
            }

            if (displayBrackets) {
                // Example: BracketsBefore 2 adds "( ( " before the field name.
                if ( (BracketsBefore != null) )
                {
                    // Open Brackets
                    for ( int i = 0; i < BracketsBefore; ++i )
                    {
                        buffer.append( "( " );
                    }
                }
            }

            if (displayName) {
                if ((GroupDescription != null)  &&
                        (GroupDescription.trim().length() > 0))
                {
                    buffer.append( refCodeList.getRefCodeDesc( "GROUPFUNCTION", GroupDescription ) );
                    buffer.append( " (" );
                }

                // filter field
                // if original filter not in this report; grab it
                if(!bean.getReportHeader().getReportId().equals( ReportId)) {
                    // A filter whose ReportId differs from the current report comes from a related
                    // report. When that report is known, its translated name and ": " come first.
                    ReportWrapperBean relatedReport = bean.getRelatedReports().get( ReportId );
                    if ( relatedReport  != null) {
                        buffer.append( translationCache.getReportName( relatedReport.getReportHeader().getPublishUUID(),
                                relatedReport.getReportHeader().getReportName()) );
                        buffer.append( ": " );
                    }
                }

                // allow for altDescription in filter
                ReportFormatBean filterAltDescription = bean.getFormatForFilter( getFilterId(), "DESCRIPTION" );
                // A DESCRIPTION format record gives the filter an alternative label, translated
                // through the cache and keyed by the report's publish UUID and FilterId.
                String filterDescription = null;
                if ( filterAltDescription != null ) {
                    filterDescription =  
                        translationCache.getReportFilterName( bean.getReportHeader().getPublishUUID(), 
                                FilterId, filterAltDescription.getDescription() );
                }

                // Without a report field, the naming order is: the alternative label if non-blank,
                // else the view field description for filter-only templates, else the view field
                // name.
                if (fb == null)
                {
                    if ( filterDescription != null && filterDescription.trim().length() > 0)
                    {
                        buffer.append(filterDescription);
                    }
                    else if ( "FILTER".equals(fieldTemplate.getFieldTypeCode()) ) {
                        // get description from view if field is only a filter
                        buffer.append( translationCache.getViewFieldDesc(bean.getReportView().getPublishUUID(), 
                                fieldTemplate.getFieldTemplateId(), fieldTemplate.getShortDescription() ));
                    }
                    else {
                        buffer.append( translationCache.getViewFieldName(bean.getReportView().getPublishUUID(), 
                                fieldTemplate.getFieldTemplateId(), fieldTemplate.getShortDescription()));
                    }
                }
                else
                {
                    // With a report field, the translated report field name is used, so any
                    // heading set in the report wins over the view's names.
                    buffer.append( translationCache.getReportFieldName(bean.getReportHeader().getPublishUUID(), fb, fieldTemplate, 
                            bean.getReportView().getPublishUUID()) );
                }

                if ((GroupDescription != null)  &&
                        (GroupDescription.trim().length() > 0))
                {
                    buffer.append( ")" );
                }
            }
            
            // Built once and used both for the linked sub-query check and for sanitizing values.
            FilterContext filterContext = new ReportLevelFilterContext(bean);

            // A link filter shows the values of the master report filter it points at through
            // CompareFieldId. When that filter is an open user prompt, the master's prompt filter
            // is rendered instead.
            if ("LINKFILTER".equals(ColumnOperator))
            {
                String dataType = fieldTemplate.getConvertedDataType();

                // COUNT and COUNTDISTINCT produce numbers whatever the field type, so they never
                // take the date branch.
                if ( "COUNT".equals( GroupDescription ) ||
                        "COUNTDISTINCT".equals( GroupDescription ) )
                {
                    // A count or count distinct produces a numeric value
                    dataType = "NUMERIC";
                }

                // In a stand-alone report the bean is its own master, so links resolve within the
                // same report.
                ReportWrapperBean masterBean = bean;
                if (bean.getMaster() != null) {
                    masterBean = bean.getMaster();
                }

                // For date and timestamp links, MIReportGeneratorProcess.doDateLinkOffset applies
                // the link offset value and unit to the linked value and returns a filter to
                // display. Nothing is appended when there is no link filter or no result.
                if ("DATE".equals(dataType) || "TIMESTAMP".equals(dataType)) {
                    /** Need to create a new filter to calculate and display date link value
                     *  if date field has an offset value
                     */
                    ReportFilterBean linkFilter = masterBean.getFilterBean(CompareFieldId);
                    // obtain prompt filter if link filter is a user filter
                    boolean promptFilter = linkFilter != null && linkFilter.isUserPrompt( masterBean.getTemplateForFilter(CompareFieldId), masterBean);
                    if (promptFilter) {
                        linkFilter = masterBean.getPromptFilter( CompareFieldId );
                    }

                    ReportFilterBean dateLinkValue = linkFilter == null ? null : MIReportGeneratorProcess.
                            doDateLinkOffset( this, linkFilter, masterBean,
                                    linkOffsetValue, linkOffsetUnit, filterLinkOffsetId );
                    if (dateLinkValue != null) {
                        buffer.append(dateLinkValue.getFilterDisplayString(masterBean, false, false, false, linkOffsetValue, linkOffsetUnit, filterLinkOffsetId, languageInfo));
                    }
                } else {
                    ReportFilterBean linkFilter = masterBean.getFilterBean( this.getCompareFieldId() );
                    ReportFieldTemplateBean linkTemplate = masterBean.getTemplateForFilter(CompareFieldId);
                    if (linkFilter != null  &&  linkFilter.isUserPrompt( linkTemplate, masterBean ))
                    {
                        linkFilter = masterBean.getPromptFilter( CompareFieldId );
                    }
                    if (linkFilter != null) {
                        buffer.append(linkFilter.getFilterDisplayString(masterBean, false, false, false, linkOffsetValue, linkOffsetUnit, filterLinkOffsetId, languageInfo));
                    }
                }
            }
            else if (filterContext.isLinkedSubqueryFilterGroupFilter(FilterId)) { // this filter is a linked sub query filter group filter
                // A sub-query filter tied to a master filter group shows the linked master
                // filter's values, rendered against the master report.
                ReportFilterBean linkedFilter = filterContext.getLinkedMasterFilterGroupFilterForSubQueryFilter(FilterId);
                if (linkedFilter != null) {
                    buffer.append(linkedFilter.getFilterDisplayString(bean.getMaster(), false, false, false, linkOffsetValue, linkOffsetUnit, filterLinkOffsetId, languageInfo));
                }
            }
            else {

                // Operator and values are shown when a report field exists, when the template is
                // not filter-only, or for stored-procedure and third-party reports. Otherwise only
                // the name and brackets appear.
                if (fb != null  ||
                        (!"FILTER".equals(fieldTemplate.getFieldTypeCode()))  ||
                        bean.isStoredProcedure() || bean.isThirdParty())
                {
                    // A numeric-range prompt supplies its own operator with the chosen band, so
                    // the generic operator text is left out.
                    boolean numericRange = isNumericRange(bean);
                    if (!numericRange) {
                        buffer.append( " " );
                        buffer.append( refCodeList.getRefCodeDesc( "OPERATOR", ColumnOperator ) );
                    }

                    // Access filters hide their value behind a [source filter] marker.
                    if (bean.isDragDropSql() && ValueDataTwo != null && ValueDataTwo.trim().length() > 0)
                    {
                        buffer.append(" [");
                        buffer.append(UtilString.getResourceString("mi.text.source.filter"));
                        buffer.append("]");
                    }
                    else if ("ISNULL".equals(ColumnOperator)  ||
                            "ISNOTNULL".equals(ColumnOperator) ||
                            "ISEMPTYSTRING".equals(ColumnOperator) ||
                            "ISNOTEMPTYSTRING".equals(ColumnOperator))
                    {
                        // Do nothing
                    }
                    else
                    {
                        // These flags are local to the value branch. They decide list formatting
                        // and whether a second operand follows.
                        boolean inListFlag =
                                "INLIST".equals( ColumnOperator )  ||
                                "NOTINLIST".equals( ColumnOperator );
                        boolean betweenFlag =
                                "BETWEEN".equals( ColumnOperator )  ||
                                "NOTBETWEEN".equals( ColumnOperator );
                        boolean columnOpFlag =
                                "EQUALCOLUMN".equals( ColumnOperator ) ||
                                "NOTEQUALCOLUMN".equals( ColumnOperator ) ||
                                "GREATERCOLUMN".equals( ColumnOperator ) ||
                                "GREATEREQUALCOLUMN".equals( ColumnOperator ) ||
                                "LESSCOLUMN".equals( ColumnOperator ) ||
                                "LESSEQUALCOLUMN".equals( ColumnOperator ) ||
                                "CONTAINSGEOMETRY".equals( ColumnOperator ) ||
                                "TOUCHESGEOMETRY".equals( ColumnOperator ) ||
                                "WITHINGEOMETRY".equals( ColumnOperator ) ||
                                "OVERLAPSGEOMETRY".equals( ColumnOperator ) ||
                                "CROSSESGEOMETRY".equals( ColumnOperator ) ||
                                "INTERSECTSGEOMETRY".equals( ColumnOperator );

                        //Check if predefDate
                        boolean predefDateFlag = isPredefDate(fieldTemplate, bean);

                        // Whether the first/second value is a MIN or MAX placeholder
                        boolean filterCanUseMinMaxDate = 
                                bean.filterCanUseMinMaxOption( FilterId );
                        // MIN and MAX placeholders count only when the report allows them for this
                        // FilterId. They are resolved by ReportFilterProcess.getMinMaxFilterValue,
                        // which also receives the link offset arguments, and the result is made
                        // HTML-safe before formatting.
                        boolean minDate =
                                filterCanUseMinMaxDate 
                                && ( "MIN".equals( ValueDataOne ) || "MAX".equals( ValueDataOne ) );
                        boolean maxDate =
                                filterCanUseMinMaxDate
                                && ( "MIN".equals( ValueDataTwo ) || "MAX".equals( ValueDataTwo ) );
                        // Column operators show the report's own description of the filter in
                        // place of a value.
                        if (columnOpFlag) {
                            buffer.append( " " );
                            buffer.append (bean.getFilterDescription(FilterId, languageInfo));
                        } else {
                            buffer.append( " " );
                            if ( minDate  )
                            {
                                String min = ReportFilterProcess.getMinMaxFilterValue(bean,FilterId,ValueDataOne,linkOffsetValue, filterLinkOffsetId, linkOffsetUnit);
                                String minStr = DataFormatter.formatStringValue(UtilString.makeHtmlSafe(min), bean,
                                        2, fieldTemplate,
                                        fb, this, null,
                                        inListFlag, true );

                                if (minStr != null) {
                                    buffer.append(minStr);
                                }
                            }
                            else if ( predefDateFlag )
                            {
                            	if(canUseBetweenDatePredef()){
                            		DatePeriod period = PredefDateUtil.getInstance().getAllBetweenPeriods().get(ValueDataOne);
                            		if (period != null) {
                            			buffer.append(period.getName());
                            		} else {
                            			period = PredefDateUtil.getInstance().getAllBetweenTimePeriods().get(ValueDataOne);
                            			if (period != null) {
                            				buffer.append(period.getName());
                            			}
                            		}
                            	}else if(canUseSingleDatePredef()){
                            		DatePeriod period = PredefDateUtil.getInstance().getAllSinglePeriods().get(ValueDataOne);
                            		if (period != null) {
                            			buffer.append(period.getName());
                            		}
                            	}

                            }
                            else if ( ValueDataOne != null 
                                    && ValueDataOne.startsWith("SYSDATE") 
                                    && bean.isPeriodTravesal() )
                            {
                                // In a period-traversal report, a SYSDATE operand shows the
                                // traversal's VALUE1 date rather than the relative expression,
                                // formatted with the traversal filter.
                                String timeString = DataFormatter.formatValue((Date)(bean.getPeriodTraversalAttributes()).get("VALUE1"),
                                        bean, 2,
                                        fieldTemplate, bean.getFilters().get(bean.getPeriodTravesal()), (Map) null);
                                if (timeString != null) {
                                    buffer.append(timeString);
                                }
                            }
                            else if (numericRange) {
                                // The stored value is a band index into the widget's options.
                                // Example: min 0, interval 10, 6 options. Index 0 gives "less than
                                // 0", index 5 gives "greater than" the max, and index 3 gives the
                                // band from 0 + 10 × 2 = 20 to 20 + 10 − 1 = 29.
                                NumericWidgetSettings nws = new NumericWidgetSettings( bean, this );
                                // A non-integer stored value throws here, and the whole
                                // description then becomes "".
                                int selection = Integer.parseInt( ValueDataOne );
                                int last = nws.getOptions().size() - 1;
                                // The first band reads as less than the widget minimum. The local
                                // named max holds that minimum.
                                if (selection == 0) {

                                    buffer.append(" ");
                                    buffer.append( refCodeList.getRefCodeDesc( "OPERATOR", "LESS" ) );
                                    buffer.append(" ");
                                    String max = DataFormatter.formatValue(nws.getMin(), bean,
                                                                    2, fieldTemplate,
                                                                    this, null);
                                    if (max != null) {
                                        buffer.append(max);
                                    }
                                } else if (selection == last) {
                                    buffer.append(" ");
                                    buffer.append( refCodeList.getRefCodeDesc( "OPERATOR", "GREATER" ) );
                                    buffer.append(" ");
                                    String min = DataFormatter.formatValue(nws.getMax(), bean,
                                                    2, fieldTemplate,
                                                    this, null);
                                    if (min != null) {
                                        buffer.append(min);
                                    }
                                    
                                } else {
                                    // A middle band's end is capped at the widget maximum, so the
                                    // final partial band never runs past it.
                                    BigDecimal start = nws.getInterval().multiply( new BigDecimal( selection - 1 ) ).add( nws.getMin() );
                                    BigDecimal end = start.add( nws.getInterval() ).subtract( new BigDecimal( "1" ) );
                                    if (end.compareTo(nws.getMax()) > 0) {
                                        end = nws.getMax();
                                    }

                                    
                                    buffer.append( " " );
                                    buffer.append( refCodeList.getRefCodeDesc( "OPERATOR", ColumnOperator ) );
                                    buffer.append( " " );
                                    String min = DataFormatter.formatValue(start, bean,
                                                    2, fieldTemplate,
                                                    this, null);
                                    if (min != null) {
                                        buffer.append(min);
                                    }
                                    buffer.append( " " );
                                    buffer.append( UtilString.getResourceString("mi.text.and") );
                                    buffer.append( " " );
                                    String max = DataFormatter.formatValue(end, bean,
                                                    2, fieldTemplate,
                                                    this, null);
                                    if (max != null) {
                                        buffer.append(max);
                                    }
                                }
                            } else {

                                // Plain values are mapped from OLAP member keys where needed and
                                // made HTML-safe before formatting.
                                String minStr = DataFormatter.formatStringValue(
                                        sanitizeFilterValue(ValueDataOne, filterContext, fieldTemplate, fb, linkOffsetUnit, inListFlag),
                                                        bean,
                                                        2,
                                                        fieldTemplate,
                                                        fb,
                                                        this,
                                                        null,
                                                        inListFlag,
                                                        true );
                                if (minStr != null) {
                                    buffer.append(minStr);
                                }

                            }

                        }
                        // The second operand follows only for between operators that are neither
                        // predef nor numeric range, since those already show a complete span.
                        if (betweenFlag &&
                                !predefDateFlag && !numericRange)
                        {
                            buffer.append( " " );
                            buffer.append( UtilString.getResourceString( "mi.text.and" ) );
                            buffer.append( " " );
                            // SYSDATE as the upper bound in a period-traversal report shows the
                            // traversal's VALUE2 date.
                            if (ValueDataTwo != null  &&  ValueDataTwo.startsWith("SYSDATE")
                                    && bean.isPeriodTravesal() )
                            {
                                String timeString = DataFormatter.formatValue((Date)bean.getPeriodTraversalAttributes().get("VALUE2"),
                                                                    bean, 2,
                                                                    fieldTemplate, bean.getFilters().get(bean.getPeriodTravesal()), (Map) null);
                                if (timeString != null) { buffer.append(timeString); }
                            }
                            else if ( maxDate )
                            {
                                String max = ReportFilterProcess.getMinMaxFilterValue(bean, FilterId, ValueDataTwo,linkOffsetValue, filterLinkOffsetId, linkOffsetUnit);
                                String maxStr = DataFormatter.formatStringValue(UtilString.makeHtmlSafe(max), bean, 2, fieldTemplate, fb, this, null, inListFlag, true);
                                if (maxStr != null) {
                                    buffer.append(maxStr);
                                }
                            }
                            else
                            {
                                String maxStr = DataFormatter.formatStringValue(sanitizeFilterValue(ValueDataTwo, filterContext, fieldTemplate, fb, linkOffsetUnit, inListFlag),
                                                bean, 2, fieldTemplate, fb, this, null, inListFlag, true);
                                if (maxStr != null) {
                                    buffer.append(maxStr);
                                }
                            }

                        }
                    }
                }
            }
            // Closing brackets honour the same flag as the opening ones, so nested renderings with
            // the flags off add neither.
            if ( displayBrackets && BracketsAfter != null )
            {
                // Close Brackets
                for ( int i = 0; i < BracketsAfter; ++i )
                {
                    buffer.append( " )" );
                }
            }
        }
        catch (Exception e)
        {

        	// The whole description collapses to "" on any failure after the initial lookups.
        	log.warn(e);
            e.printStackTrace();
            return "";
        }
        return buffer.toString();
    }

    /**
     * For OLAP sources, dimension member keys are replaced by the member's converted value, or by
     * its caption when there is no converted value; keys with no member are kept. Measures and
     * non-OLAP sources keep the raw text. List values are split, mapped item by item and
     * re-encoded. The result always passes through UtilString.makeHtmlSafe.
     */
    private String sanitizeFilterValue(String value, FilterContext filterContext, ReportFieldTemplateBean fieldTemplate, ReportFieldBean fb, String functionName, boolean isListFlag) throws Exception {
    	if (filterContext.isOlapSource() && !"MEASURE".equals(fieldTemplate.getFieldTypeCode())) {

    		// Map OLAP member keys to their converted values or captions
    		Map<String,OlapMemberValue> members = OlapUtil.getMembers(null, fieldTemplate, functionName);
    		if (isListFlag) {
    			List<String> convertedValue = new ArrayList<String>();
    			for (String currValue :ReportFilterProcess.getFilterListElements(value)) {
    				OlapMemberValue member = members.get(currValue);
    				convertedValue.add(member == null ? currValue : (member.getConvertedValue() != null ? member.getConvertedValue().toString() : member.getCaption()));
    			}
    			value = ReportFilterProcess.convertFilterListElements(convertedValue);
        	} else {
	    		OlapMemberValue ckToCVMapping = members.get(value);
	    		if (ckToCVMapping != null) {
	    			if (ckToCVMapping.getConvertedValue() != null) {
	    				value = ckToCVMapping.getConvertedValue().toString();
	    			} else {
	    				value = ckToCVMapping.getCaption();
	    			}
	    		}
        	}
    	}
    	return UtilString.makeHtmlSafe(value);
    }


    /**
     * Decides whether one cell value satisfies this filter for alert evaluation. The value is
     * first normalised: an OLAP member becomes its converted value or caption, strings are
     * trimmed, and organisation codes become their descriptions. Then come the null-test and text
     * operators, list operators and column comparisons. Last, a signed comparison against
     * ValueDataOne and ValueDataTwo is tested by the relational operator. With a null bean, column
     * operators end as false.
     */
    public boolean alertMatch(Object value, ReportWrapperBean bean, Object[] reportRowData) {
        int result1 = 0;
        int result2 = 0;

        // A member with a converted value compares by that value, so numeric members go through
        // the numeric path below.
        if (value instanceof OlapMemberValue) {
            OlapMemberValue member = (OlapMemberValue)value;
            if (member.getConvertedValue() != null) {
                value = member.getConvertedValue();
            } else {
                value = member.getCaption();
            }
        }

        // Trim strings and resolve organisation reference codes to their descriptions
        if (value != null  &&  value instanceof String) {
        	// Trimming means " abc " and "abc" match alike under every operator that follows.
        	value = ((String)value).trim();
        	String stringValue = (String)value;

        	// Any failure while resolving the organisation code, such as a missing field or a
        	// missing REFTYPECODE parameter, makes the match false.
        	try {
        		if (bean != null) {
        			ReportFieldBean field = bean.getFields().get( FieldId );
        			if (OrgRefCodeFormatter.class.getName().equals(field.getCustomDataType())) {
        				ReportFieldParameterBean orgParam = bean.getMergedFieldParameters(FieldId, OrgRefCodeFormatter.class.getName()).get("REFTYPECODE");
        				String refCode = orgParam.getParameterValue();
        				RefCodeUtilBean result = OrgCache.getInstance().getOrgRefCode(bean.getSource().getIpOrg(), refCode, stringValue);
        				if (result != null) {
        					value = result.getValue3();
        				}
        			}
        		}
        	} catch (Exception e) {
        		return false;
        	}
        }

        // ISNOTEMPTYSTRING is also true for null, whereas ISEMPTYSTRING needs a non-null value
        // whose text is empty.
        if ( "ISNULL".equals( ColumnOperator ) )
            return (value == null);
        else if ( "ISNOTNULL".equals( ColumnOperator ) )
            return (value != null);
        else if ( "ISNOTEMPTYSTRING".equals( ColumnOperator ) )
            return (value == null  ||  !"".equals(value));
        else if ( "ISEMPTYSTRING".equals( ColumnOperator ) )
            return (value != null  &&  "".equals(value.toString()));
        else if ( "CONTAINS".equals( ColumnOperator ) )
        {
            // Text operators fold both sides to upper case. A null pattern becomes "", which every
            // non-null value contains. Example: "Smithson" CONTAINS "smith" is true.
            String compare = ValueDataOne;
            if ( compare == null )
                compare = "";
            compare = compare.toUpperCase();

            return (value != null 
                    && (value.toString().toUpperCase().indexOf(compare) >= 0));
        }
        else if ( "NOTCONTAINS".equals( ColumnOperator ) )
        {
            // The negative text operators are true for a null value, mirroring the positive ones,
            // which are false for null.
            String compare = ValueDataOne;
            if ( compare == null )
                compare = "";
            compare = compare.toUpperCase();

            return (value == null
                    || (value.toString().toUpperCase().indexOf(compare) < 0));
        }
        else if ( "STARTSWITH".equals( ColumnOperator ) )
        {
            // Because every string starts with "", a null pattern matches any non-null value here
            // too.
            String compare = ValueDataOne;
            if ( compare == null )
                compare = "";
            compare = compare.toUpperCase();

            return (value != null
                    && (value.toString().toUpperCase().startsWith(compare)));
        }
        else if ( "NOTSTARTSWITH".equals( ColumnOperator ) )
        {
            String compare = ValueDataOne;
            if ( compare == null )
                compare = "";
            compare = compare.toUpperCase();

            return (value == null
                    || (!value.toString().toUpperCase().startsWith(compare)));
        }
        else if ( "ENDSWITH".equals( ColumnOperator ) )
        {
            String compare = ValueDataOne;
            if ( compare == null )
                compare = "";
            compare = compare.toUpperCase();

            return (value != null
                    && (value.toString().toUpperCase().endsWith(compare)));
        }
        else if ( "NOTENDSWITH".equals( ColumnOperator ) )
        {
            String compare = ValueDataOne;
            if ( compare == null )
                compare = "";
            compare = compare.toUpperCase();

            return (value == null
                    || (!value.toString().toUpperCase().endsWith(compare)));
        }
        else if ( "INLIST".equals( ColumnOperator ) )
        {
            // Numbers are compared by BigDecimal value first, so 5 matches the item "5.0". An item
            // that does not parse falls back to the case-insensitive text check.
            if ( value == null )
                return false;

            ArrayList<String> listItems = getListElements();

            for ( String listItem : listItems )
            {
                if (value instanceof Number) {
                    try {
                        if ( (new BigDecimal( value.toString() ))
                                 .compareTo( new BigDecimal(listItem) ) == 0 )
                            return true;
                    } catch (Exception e) {
                        //just ignore the conversion
                    }
                }

                if ( value.toString().toUpperCase()
                      .equalsIgnoreCase(listItem) )
                    return true;
            }
            return false;
        }
        else if ( "NOTINLIST".equals( ColumnOperator ) )
        {
            // A null value is never in the list, so NOTINLIST is true for it. This branch compares
            // by text only.
            if ( value == null )
                return true;

            ArrayList<String> listItems = getListElements();
            for ( int i = 0; i < listItems.size(); ++i )
            {
                if ( value.toString().toUpperCase()
                      .equalsIgnoreCase( listItems.get(i) ) )
                    return false;
            }
            return true;
        }
        else if ( ColumnOperator != null  &&
            ( ColumnOperator.endsWith("COLUMN")) &&
            (bean != null ))
        {
            // Column operators read the compared column from the same row, located through
            // bean.findColumn by CompareFieldId. With no row or no compare field, they cannot
            // match.
            if ( reportRowData == null )
                return false;

            if ( getCompareFieldId() == null  || CompareFieldId.intValue() == 0 )
                return false;

            int index = bean.findColumn( getCompareFieldId() );
            Object columnValue = reportRowData[ index ];

            // EQUALCOLUMN treats two nulls as equal. NOTEQUALCOLUMN treats exactly one null as
            // unequal and two nulls as equal.
            if ( "EQUALCOLUMN".equals(getColumnOperator()) )
            {
                if (value == null  &&  columnValue == null)
                    return true;
            }
            else if ( "NOTEQUALCOLUMN".equals(getColumnOperator()) )
            {
                if (value == null  &&  columnValue == null)
                    return false;
                if (value == null  ||  columnValue == null)
                    return true;
            }

            try
            {
                // A null column value next to a non-null cell makes the conversion throw, and the
                // match is then false. Other value types leave result1 at 0.
                if (value instanceof Number)
                    result1
                        = (new BigDecimal( value.toString() ))
                            .compareTo( new BigDecimal( columnValue.toString() ) );
                else if (value instanceof String)
                    result1 = ((String)value).compareToIgnoreCase(columnValue.toString());
                else if (value instanceof Date)
                    result1 = dateCompare(value, columnValue.toString());
                else if (value instanceof Boolean)
                    result1 = (((Boolean)value).equals( columnValue ) ? 0 : 1);
            }
            catch (Exception e)
            { return false; }

            if ( "EQUALCOLUMN".equals( ColumnOperator ) )
                return (result1 == 0);
            else if ( "NOTEQUALCOLUMN".equals(ColumnOperator) )
                return (result1 != 0);
            else if ( "LESSCOLUMN".equals(ColumnOperator) )
                return (result1 < 0);
            else if ( "LESSEQUALCOLUMN".equals(ColumnOperator) )
                return (result1 <= 0);
            else if ( "GREATERCOLUMN".equals(ColumnOperator) )
                return (result1 > 0);
            else if ( "GREATEREQUALCOLUMN".equals(ColumnOperator) )
                return (result1 >= 0);
        }

        // All remaining operators compare against stored values, which a null cell can never
        // satisfy.
        if ( value == null )
            return false;

        try
        {
            // ValueDataOne must parse as a number, or the whole test is false. Infinite doubles
            // compare as below or above any bound without being parsed.
            if (value instanceof Number) {
                BigDecimal bd;
                bd = new BigDecimal(ValueDataOne);
                if (value instanceof Double  &&  ((Double)value).isInfinite()) {
                    if ( ((Double) value).doubleValue() == Double.NEGATIVE_INFINITY)
                        result1 = -1;
                    else
                        result1 = 1;
                }
                else {
                    BigDecimal bd1;
                    bd1 = new BigDecimal(value.toString()); 
                    result1 = bd1.compareTo(bd);
                    // When a second bound parses, result1 and result2 are swapped if needed so
                    // that result1 holds the larger. The three additions swap the two ints without
                    // a temporary. Example: 7 against bounds 10 and 5 gives −1 and 1, swapped to 1
                    // and −1, so BETWEEN still holds with the bounds given high first.
                    if (null != ValueDataTwo) {
                        try {
                            bd = new BigDecimal(ValueDataTwo);
                            result2 = bd1.compareTo(bd);
                            if (result1 < result2) {
                                result1 = result1 + result2;
                                result2 = result1 - result2;
                                result1 = result1 - result2;
                            }
                        } catch (Exception e) { }
                    }
                }
            }
            else if (value instanceof String) {

                // Strings compare case-insensitively against each bound and are not reordered.
                String stringValue = (String)value;

                result1 = stringValue.compareToIgnoreCase(ValueDataOne);
                if (ValueDataTwo != null) {
                    result2 = stringValue.compareToIgnoreCase(ValueDataTwo);
                }
            }
            else if (value instanceof Date) {
                // A null or unparseable second date throws inside the inner try, which leaves
                // result2 at 0.
                result1 = dateCompare(value, ValueDataOne);
                try {
                    result2 = dateCompare(value, ValueDataTwo);
                    if (result1 < result2) {
                        result1 = result1 + result2;
                        result2 = result1 - result2;
                        result1 = result1 - result2;
                    }
                } catch (Exception e) { }
            }
            else if (value instanceof Boolean)
                result1 = (((Boolean)value).equals((new Boolean(ValueDataOne))) ? 0 : 1);
        }
        catch (Exception e)
        { return false; }

        // The signed results are mapped to the relational operators. BETWEEN needs result1 ≥ 0 and
        // result2 ≤ 0, which makes both bounds inclusive.
        if ( "EQUAL".equals( ColumnOperator ) )
            return (result1 == 0);
        else if ( "NOTEQUAL".equals( ColumnOperator ) )
            return (result1 != 0);
        else if ( "LESS".equals( ColumnOperator ) )
            return (result1 < 0);
        else if ( "LESSEQUAL".equals( ColumnOperator ) )
            return (result1 <= 0);
        else if ( "GREATER".equals( ColumnOperator ) )
            return (result1 > 0);
        else if ( "GREATEREQUAL".equals( ColumnOperator ) )
            return (result1 >= 0);
        else if ( "BETWEEN".equals( ColumnOperator ) )
            return (result1 >= 0  &&  result2 <= 0);
        else if ( "NOTBETWEEN".equals( ColumnOperator ) )
            return (result1 < 0  ||  result2 > 0);

        return false;
    }

    /**
     * A null value is rejected here before alertMatch runs without bean or row, so column
     * operators cannot match through this overload.
     */
    public boolean alertValueMatch( Object value )
    {
        if ( value == null )
            return false;

        return alertMatch( value, null, null );
    }

    /**
     * Single-operand form. With no upper bound, result2 stays 0.
     */
    public boolean alertValueMatch( Object value, Object filterValue )
    {
        return alertValueMatch( value, filterValue, null );
    }

    /**
     * Compares against the given operands instead of the stored ones, still using ColumnOperator.
     * Strings compare only with the first operand, and bounds are not reordered. A null
     * filterValue1 makes toString throw, so the result is false.
     */
    public boolean alertValueMatch( 
        Object value, 
        Object filterValue1,
        Object filterValue2 )
    {
        int result1 = 0;
        int result2 = 0;

        if ( value == null )
            return false;

        try
        {
            if (value instanceof Number)
            {
                BigDecimal bd1 = new BigDecimal( value.toString() );
                result1
                    = bd1.compareTo( new BigDecimal( filterValue1.toString() ) );

                if (filterValue2 != null)
                    result2 = bd1.compareTo( new BigDecimal( filterValue2.toString() ) );
            }
            else
            if (value instanceof String)
                result1 = ((String)value).compareToIgnoreCase(filterValue1.toString());
            else
            if (value instanceof Date)
            {
                result1 = dateCompare(value, filterValue1.toString());
                if (filterValue2 != null)
                    result2 = dateCompare(value, filterValue2.toString());
            }
            else
            if (value instanceof Boolean)
                result1 = (((Boolean)value).equals( new Boolean( filterValue1.toString() ) ) ? 0 : 1);
        }
        catch (Exception e)
        { return false; }

        if ( "EQUAL".equals( ColumnOperator ) )
            return (result1 == 0);
        else if ( "NOTEQUAL".equals( ColumnOperator ) )
            return (result1 != 0);
        else if ( "LESS".equals( ColumnOperator ) )
            return (result1 < 0);
        else if ( "LESSEQUAL".equals( ColumnOperator ) )
            return (result1 <= 0);
        else if ( "GREATER".equals( ColumnOperator ) )
            return (result1 > 0);
        else if ( "GREATEREQUAL".equals( ColumnOperator ) )
            return (result1 >= 0);
        else if ( "BETWEEN".equals( ColumnOperator ) )
            return ( result1 >= 0  &&  result2 <= 0 );
        else if ( "NOTBETWEEN".equals( ColumnOperator ) )
            return ( result1 < 0  ||  result2 > 0  );

        return false;
    }

    /**
     * Returns the sign of value minus the compared date. Both the relative and the literal forms
     * are converted to the cell's SQL date type first, so their granularity matches.
     */
    private int dateCompare( Object fvalue, String compare )
    throws Exception
    {
        if ( (fvalue instanceof Date) == false )
            throw new Exception("Object is not a date type");

        Date compareValue;
        Date value = (Date)fvalue;

        // The text needs a sign and a number after the seven-letter prefix. Example: "SYSDATE-3"
        // has "-" as its sign and 3 as its amount, giving −3. With ValueUnitCode DAYS the
        // comparison point is now minus three days. A bare "SYSDATE" makes substring throw.
        if ( compare.startsWith("SYSDATE")  ||  compare.startsWith("SYSTIME") )
        {
            GregorianCalendar cal = new GregorianCalendar();
            int valueAmount
                = Integer.parseInt( compare.substring(8) );

            if ( "-".equals( compare.substring(7, 8) ) )
                valueAmount = -valueAmount;

            // WEEKS adds seven days per unit and QUARTERS three months per unit. Any other unit,
            // null included, counts as days.
            if ( "YEARS".equals(ValueUnitCode) )
                cal.add(Calendar.YEAR, valueAmount);
            else if ( "MONTHS".equals(ValueUnitCode) )
                cal.add(Calendar.MONTH, valueAmount);
            else if ( "WEEKS".equals(ValueUnitCode) )
                cal.add(Calendar.DAY_OF_YEAR, 7 * valueAmount);
            else if ( "QUARTERS".equals(ValueUnitCode) )
                cal.add(Calendar.MONTH, 3 * valueAmount);
            else if ( "SECONDS".equals(ValueUnitCode) )
                cal.add(Calendar.SECOND, valueAmount);
            else if ( "MINUTES".equals(ValueUnitCode) )
                cal.add(Calendar.MINUTE, valueAmount);
            else if ( "HOURS".equals(ValueUnitCode) )
                cal.add(Calendar.HOUR, valueAmount);
            else // DAYS or Invalid
                cal.add(Calendar.DAY_OF_YEAR, valueAmount);

            compareValue = cal.getTime();
            // The computed instant takes the cell's SQL type, so the normalisation step below
            // leaves the cell alone.
            if (value instanceof java.sql.Date)
                compareValue = new java.sql.Date(compareValue.getTime());
            else if (value instanceof Timestamp)
                compareValue = new Timestamp(compareValue.getTime());
            else if (value instanceof java.sql.Time)
                compareValue = new java.sql.Time(compareValue.getTime());
        }
        else
        {
            // Try timestamp, then time, then date
            try
            {
                // Literal text is tried as a timestamp, then as a time, then as a date. The first
                // parse that succeeds fixes the comparison granularity.
                compareValue = UtilString.timestampValueOf( compare );
            }
            catch (Exception dex)
            {
                try
                {
                    compareValue = UtilString.timeValueOf(compare);
                }
                catch (Exception tex)
                {
                    compareValue = UtilString.dateValueOf(compare);
                }
            }
        }

        // The cell is rebuilt through the text form of the parsed type. For java.sql.Date that
        // drops the time of day, so a timestamp cell checked against "2020-01-05" compares whole
        // days.
        if ( compareValue instanceof java.sql.Date )
        {
            if (value instanceof java.sql.Date == false)
                value = java.sql.Date.valueOf((new java.sql.Date(value.getTime())).toString());
        }
        else
        if ( compareValue instanceof java.sql.Timestamp )
        {
            if (value instanceof java.sql.Timestamp == false)
                value = java.sql.Timestamp.valueOf((new java.sql.Timestamp(value.getTime())).toString());
        }
        else
        if ( compareValue instanceof java.sql.Time )
        {
            if (value instanceof java.sql.Time == false)
                value = java.sql.Time.valueOf((new java.sql.Time(value.getTime())).toString());
        }

        return value.compareTo( compareValue );
    }

    @Deprecated
    public boolean isPredefDate(ReportFieldTemplateBean template, ReportWrapperBean bean) {
        // Wraps the report in a report-level filter context so that only one implementation holds
        // the rules.
        return isPredefDate(template, new ReportLevelFilterContext(bean));
    }
    /**
     * A filter with an aggregation or without a template is never a predef date. For a user
     * prompt, it also needs FILTERPROMPT and FILTERVALUES format records, a prompt style other
     * than DIRECT, a value choice of PREDEF, and either no value or a PREDEF code. Otherwise a
     * stored value starting with PREDEF is enough. In both cases the type must be DATE or
     * TIMESTAMP.
     */
    public boolean isPredefDate(ReportFieldTemplateBean template, FilterContext bean) {
        if (hasAggregation()) {
            return false;
        }
        
        if (template == null) {
            return false;
        }
        
        ReportFormatBean userPrompt = bean.getFormatForFilter( getFilterId(), "FILTERPROMPT" );
        ReportFormatBean userChoice = bean.getFormatForFilter( getFilterId(), "FILTERVALUES");
        String dataType = template.getConvertedDataType();
        if ( "COUNT".equals( GroupDescription ) ||
                "COUNTDISTINCT".equals( GroupDescription ) )
        {
            // A count or count distinct produces a numeric value
            dataType = "NUMERIC";
        }
        if (!isBroadcastDeliveryRule() && isUserPrompt(template, bean))
        {
            if(userPrompt!=null && userChoice!=null && !userPrompt.getFormatCode().equals("DIRECT") &&
                (ValueDataOne == null  ||  ValueDataOne.startsWith("PREDEF"))  && 
                userChoice.getFormatCode().equals("PREDEF")  &&  !hasAggregation() &&
                ("DATE".equals(dataType) || "TIMESTAMP".equals(dataType)))
            {
                return true;
            }
            return false;
        }
        else
        {
            if (ValueDataOne != null  &&  ValueDataOne.startsWith("PREDEF")  &&  !hasAggregation() &&
                    ("DATE".equals(dataType) || "TIMESTAMP".equals(dataType)))
            {
                return true;
            }
            return false;
        }
    }

    public boolean isPromptIncomplete(ReportWrapperBean bean) {
        // Wraps the report in a report-level filter context.
        return isPromptIncomplete(new ReportLevelFilterContext(bean));
    }

    public boolean isPromptIncomplete(FilterContext context) {
        // Resolves the template by FilterId through the context's filter lookup.
        return isPromptIncomplete(context.getTemplateForFilter(FilterId), context);
    }

    @Deprecated
    public boolean isPromptIncomplete(ReportFieldTemplateBean templateBean, ReportWrapperBean bean) {
        return isPromptIncomplete(templateBean, new ReportLevelFilterContext(bean));
    }

    /**
     * Only user prompts can be incomplete. Column, link and null-test operators have nothing to
     * fill in. Predef prompts need a value, between prompts need both bounds, lists need at least
     * one non-blank item, and everything else needs a non-blank first value.
     */
    public boolean isPromptIncomplete(ReportFieldTemplateBean templateBean, FilterContext bean) {

        //static & dynamic filters cannot be "incomplete" since there's no prompt from the user
        if(isUserPrompt(templateBean, bean))
        {
            if( ("EQUALCOLUMN".equals( ColumnOperator ) ||
                    "NOTEQUALCOLUMN".equals( ColumnOperator ) ||
                    "LESSCOLUMN".equals( ColumnOperator ) ||
                    "GREATERCOLUMN".equals( ColumnOperator ) ||
                    "LESSEQUALCOLUMN".equals( ColumnOperator ) ||
                    "GREATEREQUALCOLUMN".equals( ColumnOperator ) ||
                    "CONTAINSGEOMETRY".equals( ColumnOperator ) ||
                    "TOUCHESGEOMETRY".equals( ColumnOperator ) ||
                    "WITHINGEOMETRY".equals( ColumnOperator ) ||
                    "OVERLAPSGEOMETRY".equals( ColumnOperator ) ||
                    "CROSSESGEOMETRY".equals( ColumnOperator ) ||
                    "INTERSECTSGEOMETRY".equals( ColumnOperator )))
            {
                //cases where only a column is selected, hence no user prompt is present
                return false;
            }
            else if("LINKFILTER".equals(ColumnOperator))
            {
                // no prompt necessary
                return false;
            }
            else if ( isPredefDate(templateBean, bean) )
            {
                // A predef prompt is complete as soon as any period code is chosen.
                return ((ValueDataOne == null) || (ValueDataOne.trim().length() == 0));
            }
            else if ((ValueDataOne != null)  &&  ValueDataOne.startsWith("PREDEF_") )
            {
                //predefined date, not incomplete
                return false;
            }
            else if( "ISNULL".equals( ColumnOperator )  ||
                    "ISNOTNULL".equals( ColumnOperator ) ||
                    "ISEMPTYSTRING".equals( ColumnOperator ) ||
                    "ISNOTEMPTYSTRING".equals( ColumnOperator ) ||
                    "MINIMUMDATE".equals( ColumnOperator ) ||
                    "MAXIMUMDATE".equals( ColumnOperator ) )
            {
                //nothing to fill in, so this prompt can't be incomplete
                return false;
            }
            else if("BETWEEN".equals( ColumnOperator )  ||
                    "NOTBETWEEN".equals( ColumnOperator ) )
            {
            	ReportFormatBean userPrompt = bean.getFormatForFilter( getFilterId(), "FILTERPROMPT" );
            	// Slider and range prompts store one band or position in ValueDataOne, so only
            	// that value is required. It is checked without trimming.
            	if(userPrompt!=null && (userPrompt.getFormatCode().equals("NUMERIC_SLIDER") || userPrompt.getFormatCode().equals("NUMERIC_RANGE")) ) {
            		return ((ValueDataOne == null) || (ValueDataOne.length() == 0));
            	} else {
            		return ((ValueDataOne == null) || (ValueDataOne.trim().length() == 0)
                            || (ValueDataTwo == null) || (ValueDataTwo.trim().length() == 0));            		
            	}                
            }
            else if("INLIST".equals( ColumnOperator )  ||
                    "NOTINLIST".equals( ColumnOperator ) )
            {
                // Example: the items "", " " make the prompt incomplete, while "", "x" make it
                // complete.
                ArrayList<String> listElements = getListElements();
                if(listElements == null)
                {
                    return true;
                }
                for (String listElement : listElements) {
                    if((listElement != null) && (listElement.trim().length()>0))
                    {
                        return false;
                    }
                }
                //all prompts were empty
                return true;
            }
            else
            {
                //check for blank values
                return ((ValueDataOne == null) || (ValueDataOne.trim().length() == 0));
            }
        }
        else
        {
            return false;
        }
    }


    @Deprecated
    public boolean isUserPrompt(ReportWrapperBean bean) {
        // Wraps the report in a report-level filter context.
        return isUserPrompt(new ReportLevelFilterContext(bean));
    }

    public boolean isUserPrompt(FilterContext bean) {
        ReportFieldTemplateBean templateBean = null;
        
        //params views use paramtemplateid
        if(isParameter()){
            // Parameters store their template under a separate parameter lookup, so using the
            // filter lookup for them would miss it.
            templateBean = bean.getTemplateForParamFilter(FilterId);
        }else{
            templateBean = bean.getTemplateForFilter(FilterId);
        }
        return isUserPrompt(templateBean, bean);
    }
    
    @Deprecated
    public boolean isUserPrompt(ReportFieldTemplateBean templateBean, ReportWrapperBean bean) {
        return isUserPrompt(templateBean, new ReportLevelFilterContext(bean));
    }

    /**
     * The checks run in order and the first match decides. A filter is a user prompt only when
     * none of the exclusions apply. Then a parameter prompts when ValueDataOne is null or "". An
     * ordinary filter prompts when there is no USERPROMPT format record, or when the record's code
     * is TRUE (any case) and its entity code is non-null.
     */
    public boolean isUserPrompt(ReportFieldTemplateBean templateBean, FilterContext bean) {
        

        // Filters linked to a master filter group take their value from the master, so they never
        // prompt on their own.
        if (bean.isLinkedSubqueryFilterGroupFilter(getFilterId())) {
            return false;
        }
        // Access filters in drag-and-drop SQL reports are applied by the system and are not shown
        // to the user.
        if (bean.isDragDropSql() && isAccessFilter()) {
            return false;
        }

        // GIS geometry filters never prompt.
        if(templateBean != null && "GISGEOMETRY".equals(templateBean.getConvertedDataType())){
        	return false;//GIS filters will only use the design time filter
        }
    	
        if( "EQUALCOLUMN".equals( ColumnOperator ) ||
            "NOTEQUALCOLUMN".equals( ColumnOperator ) ||
            "LESSCOLUMN".equals( ColumnOperator ) ||
            "GREATERCOLUMN".equals( ColumnOperator ) ||
            "LESSEQUALCOLUMN".equals( ColumnOperator ) ||
            "GREATEREQUALCOLUMN".equals( ColumnOperator ))
        { return false; } // no prompt necessary
    
        else
        if( "CONTAINSGEOMETRY".equals( ColumnOperator ) ||
            "TOUCHESGEOMETRY".equals( ColumnOperator ) ||
            "WITHINGEOMETRY".equals( ColumnOperator ) ||
            "OVERLAPSGEOMETRY".equals( ColumnOperator ) ||
            "CROSSESGEOMETRY".equals( ColumnOperator ) ||
            "INTERSECTSGEOMETRY".equals( ColumnOperator ))
        { return false; } // no prompt necessary
        else
        if ( "ISNULL".equals( ColumnOperator )  ||
                 "ISNOTNULL".equals( ColumnOperator ) ||
                 "ISEMPTYSTRING".equals( ColumnOperator ) ||
                 "ISNOTEMPTYSTRING".equals( ColumnOperator ) ||
                 "MINIMUMDATE".equals( ColumnOperator ) ||
                 "MAXIMUMDATE".equals( ColumnOperator ))
        { return false; } // no prompt necessary
        else if ( templateBean != null && "FILTER".equals(templateBean.getFieldTypeCode()) && !"PARAMETER".equals(templateBean.getRefRltshpTypeCode()) &&
                                                        !"OPTIONALFILTER".equals(templateBean.getRefRltshpTypeCode()))
        { return false; } 
        else if ("LINKFILTER".equals(ColumnOperator)){
            // A link filter takes its value from the master report, so it never prompts.
            return false;
        }
        else
        if (bean.isStoredProcedure() && bean.getAccessFilterCode() != null &&
            (bean.getAccessFilterCode().equals(templateBean.getAccessFilterCode()) ||
            bean.getAccessFilterCode().contains(templateBean.getAccessFilterCode() + "|")))
        { return false; } // this filter is used for access filtering
        else
            if(isParameter()){
                //parameters get their behavour from ValueDataOne
                return ((ValueDataOne == null) || "".equals(ValueDataOne));
            }else{
                // Having no USERPROMPT record means the default behaviour, which is to prompt.
                ReportFormatBean userPrompt = bean.getFormatForFilter( FilterId, "USERPROMPT" );
                if ( userPrompt == null )
                { return true; } // user prompt
                else
                {
                    if (userPrompt.getEntityCode() != null) {
                        return "TRUE".equalsIgnoreCase(userPrompt.getFormatCode());
                    } else {
                        return false;
                    }
                }
            }
    }

    /**
     * True only when the ALLOWOMIT format record's code is DEFAULT, in any case. Without the
     * record the result is false.
     */
    public boolean isOmitByDefault(ReportWrapperBean bean){
    	ReportFormatBean allowOmit = bean.getFormatForFilter( FilterId, "ALLOWOMIT" );

        if ( allowOmit == null )
        { return false; }
        else{
            if(allowOmit.getFormatCode().equalsIgnoreCase("DEFAULT")){
        		return true;
            }
            else
        	return false;
        }
    }   
    
    @Deprecated
    public boolean isMandatory(ReportWrapperBean bean) {
        return isMandatory(new ReportLevelFilterContext(bean));
    }

    /**
     * Stored-procedure and third-party parameters are always mandatory. Otherwise the ALLOWOMIT
     * format code must read MANDATORY in any case, and a missing record or null code means
     * optional.
     */
    public boolean isMandatory(FilterContext bean) {
        if ((bean.isStoredProcedure() || bean.isThirdParty()) &&
            "PARAMETER".equals( bean.getTemplateForFilter(FilterId).getRefRltshpTypeCode() )) {
            return true;
        }
        else {
            ReportFormatBean allowOmit = bean.getFormatForFilter( FilterId, "ALLOWOMIT" );
            if ( allowOmit == null )
            { return false; }
            else{
                if(null != allowOmit.getFormatCode() && allowOmit.getFormatCode().equalsIgnoreCase("MANDATORY")){
                    return true;
                }
                else
                    return false;
            }
        }
    }    
    
    /**
     * Returns null for any operator other than INLIST or NOTINLIST. getListElement and
     * setListElement rely on a list operator being set.
     */
    public ArrayList<String> getListElements(){
        if(!"INLIST".equals( ColumnOperator ) && !"NOTINLIST".equals( ColumnOperator ))
        {
            return null;
        }
        return ReportFilterProcess.getFilterListElements( ValueDataOne );
    }
    
    /**
     * Silently ignored for non-list operators. Otherwise the list is re-encoded and written
     * through setValueDataOne, so the edit is change-tracked.
     */
    public void setListElements(List<String> listElements){
        if(!"INLIST".equals( ColumnOperator ) && !"NOTINLIST".equals( ColumnOperator ))
        {
            return;
        }
        setValueDataOne(ReportFilterProcess.convertFilterListElements(listElements));
    }
    
    public String getListElement( int element ){
        // Only valid with a list operator and an index that exists. Otherwise getListElements
        // returns null or the index is out of range, and the call throws.
        return getListElements().get(element);
    }
    
    public void setListElement( int element, String elementValue ){
        // A read-modify-write: the encoded list is decoded, changed at one index and stored back
        // as a whole.
        ArrayList<String> currentList = getListElements();
        currentList.set(element, elementValue);
        setListElements(currentList);
    }
    
    /**
     * Method generates report SQL for filter.
     */
    public String getSQLFilterString( ReportFieldTemplateBean templ, String wherePrefix, DBAction db, 
                                      String funcName,
                                      String quoteStr, GregorianCalendar tzCal )
    throws Exception
    {
        // Produces, for example, "AND ((" + quoted column + " = " + literal + "))" when
        // wherePrefix is "AND" and there is one bracket on each side. The extra inner pair always
        // wraps the field and its condition. Values go through UtilString.toSQL with
        // ConvertedDataType.
        StringBuffer SQLBuffer = new StringBuffer();
        Integer dbConSource = db.getSourceId();
        if (wherePrefix != null) {
			SQLBuffer.append( wherePrefix );
			SQLBuffer.append( " " );
        }
        if (quoteStr == null)
            quoteStr = "";

        // A two-character quote string supplies different opening and closing symbols. For
        // example, "[]" gives [NAME], while a single quote character is used on both sides.
        String startSymb = quoteStr;
        String endSymb = quoteStr;
        if (quoteStr.length() == 2) {
            startSymb = quoteStr.substring(0, 1);
            endSymb = quoteStr.substring(1, 2);
        }

        // Null for non-list operators. It is only iterated in the list branch, where it is always
        // non-null.
        ArrayList<String> listElements = getListElements();

        int before = 0;
        int after = 0;
        int i = 0;

        if (BracketsBefore != null)
        { before = BracketsBefore.intValue(); }
        if (BracketsAfter != null)
        { after = BracketsAfter.intValue(); }

        // Opening brackets
        for (i = 0; i < before; i++)
        {
            SQLBuffer.append( "(" );
        }
        // Field description
        SQLBuffer.append( "(" );
        // For filter-only templates, the template's SQL clause is the whole condition: no operator
        // or value is added, giving "(" + clause + ")".
        if ("FILTER".equals(templ.getFieldTypeCode()))
        {
            SQLBuffer.append( templ.getSQLClause() );  // $NON-NLS-1$
        } else {

            boolean usingDatePredefFatFilter = false;
            boolean functionApplied = false;

            // For FILTER rows an aggregation code wraps the column and takes precedence over
            // funcName. Example: GroupDescription SUM gives SUM(quoted column).
            if ( "FILTER".equals( FilterAlertCode )  &&
                ( GroupDescription != null  &&  GroupDescription.trim().length() > 0 ))
            {
                SQLBuffer.append( GroupDescription );
                SQLBuffer.append( "(" );
                functionApplied = true;
            } else if ((funcName != null)  &&  (funcName.trim().length() > 0)) {
                SQLBuffer.append( funcName );
                SQLBuffer.append( "(" );
                functionApplied = true;
            }

            // Expression-based templates contribute their SQL clause unquoted instead of a quoted
            // column name.
            if("CUSTOMFUNCTION".equals(templ.getRefRltshpTypeCode()) || "CALCFIELD".equals(templ.getRefRltshpTypeCode()) || "SQL".equals(templ.getRefRltshpTypeCode()))
            {
                SQLBuffer.append(templ.getSQLClause());
            }
            else{
                SQLBuffer.append( startSymb );
                SQLBuffer.append( templ.getColumnName() );  // $NON-NLS-1$
                SQLBuffer.append( endSymb );
            }
            if (functionApplied) {
                SQLBuffer.append( ")" );
            }

            //date fields can be selected special icon, so manually create ValueDataOne as such and check for it
            if (("DATE".equals(templ.getConvertedDataType())  ||  "TIMESTAMP".equals(templ.getConvertedDataType()))  &&
                    (ValueDataOne != null)  &&  ValueDataOne.startsWith("PREDEF"))
            {
                // A PREDEF value on a date or timestamp template stands for both ends of the
                // period. MIReportGeneratorProcess supplies the left expression here and the right
                // one for BETWEEN.
                usingDatePredefFatFilter = true; // whole time period is in ValueDataOne variable
            }
            // Operator switch
            if ( "EQUAL".equals( ColumnOperator ) )
                SQLBuffer.append( " = " );   // $NON-NLS-1$
            else if ( "NOTEQUAL".equals( ColumnOperator ) )
            {
                // Microsoft Access gets "<>" for not-equal, and other databases get "!=".
                if ( db.getDbType() == DBType.ACCESS )
                    SQLBuffer.append( " <> " );   // $NON-NLS-1$
                else
                    SQLBuffer.append( " != " );   // $NON-NLS-1$
            }
            else if ( "GREATER".equals( ColumnOperator ) )
                SQLBuffer.append( " > " );    // $NON-NLS-1$
            else if ( "LESS".equals( ColumnOperator ) )
                SQLBuffer.append( " < " );    // $NON-NLS-1$
            else if ( "GREATEREQUAL".equals( ColumnOperator ) )
                SQLBuffer.append( " >= " );   // $NON-NLS-1$
            else if ( "LESSEQUAL".equals( ColumnOperator ) )
                SQLBuffer.append( " <= " );   // $NON-NLS-1$
            else if ( "BETWEEN".equals( ColumnOperator ) )
                SQLBuffer.append( " BETWEEN " );  // $NON-NLS-1$
            else if ( "NOTBETWEEN".equals( ColumnOperator ) )
                SQLBuffer.append( " NOT BETWEEN " );  // $NON-NLS-1$
            else if ( "ISNULL".equals( ColumnOperator ) )
                SQLBuffer.append( " IS NULL " );  //$NON-NLS-1$
            else if ( "ISNOTNULL".equals( ColumnOperator ) )
                SQLBuffer.append( " IS NOT NULL " );  //$NON-NLS-1$
            else if ("ISEMPTYSTRING".equals( ColumnOperator ) )
            {
                // The empty-string test compares against an empty VARCHAR literal produced by
                // toSQL for this source.
                SQLBuffer.append(" = ");
                SQLBuffer.append(UtilString.toSQL( "VARCHAR", "", dbConSource ));
            }
            else if ("ISNOTEMPTYSTRING".equals( ColumnOperator ) )
            {
                SQLBuffer.append(" != ");
                SQLBuffer.append(UtilString.toSQL( "VARCHAR", "", dbConSource ));
            }
            else if ( "INLIST".equals( ColumnOperator ) )
            {
                SQLBuffer.append( " IN " );   //$NON-NLS-1$
            }
            else if ( "NOTINLIST".equals( ColumnOperator ) )
            {
                SQLBuffer.append( " NOT IN " );   //$NON-NLS-1$
            }

            // List operators write each element as a typed literal, separated by commas. Example:
            // items a and b give "IN (" + literal a + ", " + literal b + ")".
            if ( "INLIST".equals( ColumnOperator )  ||
                "NOTINLIST".equals( ColumnOperator ) ) {
                 boolean first = true;
                 SQLBuffer.append("(");
                 for ( int cLoop = 0; cLoop < listElements.size(); cLoop++ )
                 {
                     if ( first )
                         first = false;
                     else
                         SQLBuffer.append( ", " );
                     SQLBuffer.append( UtilString.toSQL( ConvertedDataType, listElements.get( cLoop ), dbConSource));
                 }
                 SQLBuffer.append(")");
            }

            else
            if ( "CONTAINS".equals( ColumnOperator )  ||
                 "LIKE".equals( ColumnOperator )  ||
                 "STARTSWITH".equals( ColumnOperator )  ||
                 "ENDSWITH".equals( ColumnOperator ) )
            {
                // Pattern operators build the LIKE pattern before quoting. Example: CONTAINS "ab"
                // passes "%ab%" to toSQL, and STARTSWITH passes "ab%".
                SQLBuffer.append( " LIKE ");  //$NON-NLS-1$
                if ( "CONTAINS".equals( ColumnOperator ) )
                    SQLBuffer.append( UtilString.toSQL( ConvertedDataType, '%' + ValueDataOne + '%', dbConSource ) );
                else
                if ( "LIKE".equals( ColumnOperator ) )
                    SQLBuffer.append( UtilString.toSQL( ConvertedDataType, ValueDataOne, dbConSource ) );
                else
                if ( "STARTSWITH".equals( ColumnOperator ) )
                    SQLBuffer.append( UtilString.toSQL( ConvertedDataType, ValueDataOne + '%', dbConSource ) );
                else
                if ( "ENDSWITH".equals( ColumnOperator ) )
                    SQLBuffer.append( UtilString.toSQL( ConvertedDataType, '%' + ValueDataOne, dbConSource ) );
            }
            else
            if ( "NOTCONTAINS".equals( ColumnOperator )  ||
                 "NOTSTARTSWITH".equals( ColumnOperator )  ||
                 "NOTLIKE".equals( ColumnOperator )  ||
                 "NOTENDSWITH".equals( ColumnOperator ) )
            {
                SQLBuffer.append( " NOT LIKE ");  //$NON-NLS-1$
                if ( "NOTCONTAINS".equals( ColumnOperator ) )
                    SQLBuffer.append( UtilString.toSQL( ConvertedDataType, '%' + ValueDataOne + '%', dbConSource ) );
                else
                if ( "NOTLIKE".equals( ColumnOperator ) )
                    SQLBuffer.append( UtilString.toSQL( ConvertedDataType, ValueDataOne, dbConSource ) );
                else
                if ( "NOTSTARTSWITH".equals( ColumnOperator ) )
                    SQLBuffer.append( UtilString.toSQL( ConvertedDataType, ValueDataOne + '%', dbConSource ) );
                else
                if ( "NOTENDSWITH".equals( ColumnOperator ) )
                    SQLBuffer.append( UtilString.toSQL( ConvertedDataType, '%' + ValueDataOne, dbConSource ) );
            }
            else
            if ( !"ISNULL".equals( ColumnOperator )  &&
                 !"ISNOTNULL".equals( ColumnOperator ) &&
                 !"ISEMPTYSTRING".equals( ColumnOperator ) &&
                 !"ISNOTEMPTYSTRING".equals( ColumnOperator ) )
            {
                // Remaining operators take one right-hand value: a predef start expression, a
                // current-time expression for SYSDATE/SYSTIME on DATE templates, or the plain
                // literal.
                log.debug(" ======================> Value of ValueDataOne: " + ValueDataOne);

                //Predef behaviour
                if(usingDatePredefFatFilter){
                    SQLBuffer.append(
                        UtilString.toSQL(templ.getConvertedDataType(), MIReportGeneratorProcess.getPredefDateLeftExpr( null, ValueDataOne ), dbConSource));
                }else if (("DATE".equals(templ.getConvertedDataType()))  &&
                    ValueDataOne != null && (ValueDataOne.startsWith("SYSDATE") || ValueDataOne.startsWith("SYSTIME") ))
                {
                    // Without a unit, SYSDATE offsets count in days and SYSTIME offsets in
                    // seconds.
                    String timeUnit = getValueUnitCode();
                    if(timeUnit == null)
                        timeUnit= (ValueDataOne.startsWith("SYSDATE") ? "DAYS" : "SECONDS");
                    SQLBuffer.append( MIReportGeneratorProcess.getCurrentTimeSQL( dbConSource, ValueDataOne, tzCal, timeUnit));
                }
                else {
                    SQLBuffer.append( UtilString.toSQL( ConvertedDataType, ValueDataOne, dbConSource ) );
                }
            }

            // Between operators add the upper bound. It follows the same three cases, with the
            // predef end expression taken from the same ValueDataOne.
            if ( "BETWEEN".equals( ColumnOperator )  ||
                 "NOTBETWEEN".equals( ColumnOperator ) )
            {
                SQLBuffer.append( " AND " );  // $NON-NLS-1$

                //Predef behaviour
                if(usingDatePredefFatFilter){
                    String rightHandExpr = MIReportGeneratorProcess.getPredefDateRightExpr( null, ValueDataOne );
                    SQLBuffer.append( UtilString.toSQL( templ.getConvertedDataType(), rightHandExpr, dbConSource ) );
                }else if (("DATE".equals(templ.getConvertedDataType()))  &&
                        ((ValueDataTwo != null)  &&
                        (ValueDataTwo.startsWith("SYSDATE") || ValueDataTwo.startsWith("SYSTIME") )))
                {
                    String timeUnit = getValueUnitCode();
                    if(timeUnit == null)
                        timeUnit = (ValueDataTwo.startsWith("SYSDATE") ? "DAYS" : "SECONDS");
                    SQLBuffer.append( MIReportGeneratorProcess.getCurrentTimeSQL( dbConSource, ValueDataTwo, tzCal,  timeUnit));
                }
                else {
                    SQLBuffer.append( UtilString.toSQL( ConvertedDataType, ValueDataTwo, dbConSource ) );
                }
            }

        }
        // Closes the inner pair opened before the field description. The closing brackets follow.
        SQLBuffer.append( ")" );
        // Close Brackets
        for (i = 0; i < after; i++)
        {
            SQLBuffer.append( ")" );
        }
        return SQLBuffer.toString();
    }

    
    /**
     * Decides whether users may override this filter's value. BIRT and Jasper reports never may.
     * Third-party filters must be enabled through MIReportProcess. Only dimensions, or filter-only
     * templates in stored-procedure or third-party reports, qualify, and even then not when an
     * aggregation is applied or the type is BOOLEAN.
     */
    public boolean allowPrompt(ReportWrapperBean reportBean) {
    	if (reportBean.isBirt() || reportBean.isJasper()) {
    		// BIRT will set their own prompts
    		return false;
    	}

        ReportFieldTemplateBean filterBean = reportBean.getTemplateForFilter( getFilterId() );
		if (reportBean.isThirdParty() && !MIReportProcess.isThirdPartyFilterValueEnabled(reportBean.getSource().getSourceId(), reportBean.getReportView().getViewName(), filterBean.getColumnName())) {
			return false;
		}
        
        if ("DIMENSION".equals(filterBean.getFieldTypeCode()) ||
            ("FILTER".equals(filterBean.getFieldTypeCode()) && reportBean.isStoredProcedure()) || 
            ("FILTER".equals(filterBean.getFieldTypeCode()) && reportBean.isThirdParty()) ) {
            if (hasAggregation()) {
                return false;  // no way to override filter (user specified value) if an aggregation function applied
            }
            if("BOOLEAN".equals(filterBean.getConvertedDataType())) {
                return false;  // no way to override filter for boolean value
            }
            return true;
        }
        return false;
    }

	public boolean isIgnore() {
		return ignore;
	}

	public void setIgnore( boolean ignore )
	{
	    this.ignore = ignore;
	}
	
    public String getAlertColour() {
        // KPI rows keep their colour in GroupDescription. All other rows use the alert code
        // itself.
        if ("KPI".equals(FilterAlertCode)) {
            return GroupDescription;
        }
        return FilterAlertCode;
    }
    
    public String getOriginalDataTypeCode() {
        return OriginalDataTypeCode;
    }

    public void setOriginalDataTypeCode( final String originalDataTypeCode ) {
        OriginalDataTypeCode = originalDataTypeCode;
    }
    
    public String getConvertedDataType() {
        return ConvertedDataType;
    }

    public void setConvertedDataType( final String convertedDataType ) {
        ConvertedDataType = convertedDataType;
    }
    
    /**
     * Example: SortOrder 5 against a null SortOrder gives 5 − 0 = 5, so this filter sorts after
     * the other one.
     */
    @Override
    public int compareTo(ReportFilterBean anotherReportFilterBean) {
        return ((SortOrder == null ? 0 : SortOrder.intValue()) - 
                (anotherReportFilterBean.getSortOrder() == null ? 0 : anotherReportFilterBean.getSortOrder().intValue()));
    }

    public String getFilterAltDescription()
    {
        return filterAltDescription;
    }

    public void setFilterAltDescription( final String filterAltDescription ) 
    {
        this.filterAltDescription = filterAltDescription;
    }

    public boolean getChildHidden() { return childHidden; }

    public void setChildHidden( final boolean childHidden ) {
        this.childHidden = childHidden;
    }
	
    public boolean isBetween() {
		return "BETWEEN".equals( ColumnOperator ) ||
		"NOTBETWEEN".equals( ColumnOperator );
	}
    
    public boolean isInList() {
		return "INLIST".equals( ColumnOperator ) ||
		"NOTINLIST".equals( ColumnOperator );
	}
    
    /**
     * True only when the template's type, with COUNT or COUNTDISTINCT counted as numeric, is
     * NUMERIC and the FILTERPROMPT format code is NUMERIC_RANGE. A missing template or format
     * record gives false.
     */
    public boolean isNumericRange(ReportWrapperBean reportBean) {
    	ReportFieldTemplateBean templateBean = reportBean.getTemplateForFilter(FilterId);
        if (templateBean ==  null) {
            return false;
        }
        String dataType = templateBean.getConvertedDataType();
        if ("COUNT".equals(GroupDescription) || "COUNTDISTINCT".equals(GroupDescription)) {
            dataType = "NUMERIC";
        }
        if (!"NUMERIC".equals(dataType)) {
        	return false;
        }
		ReportFormatBean userPrompt = reportBean.getFormatForFilter( FilterId, "FILTERPROMPT" );
		if(userPrompt == null){
			return false;
		}else{
			return "NUMERIC_RANGE".equals(userPrompt.getFormatCode());
		}
    }
    
    public boolean isViewLevelCachedFilter() {
    	// A group id of zero means not cached, the same as null.
    	return null != viewLevelCachedFilterGroupId && !Const.ZERO.equals(viewLevelCachedFilterGroupId);
    }

	public Integer getViewLevelCachedFilterGroupId() {
		return viewLevelCachedFilterGroupId;
	}

	public void setViewLevelCachedFilterGroupId(Integer viewLevelCachedFilterGroupId) {
		// Under UNCHANGED, any difference marks an update, including non-null to null, because
		// equals(null) is false. Since the type is Integer, there is no blank-value rule.
		if (ReportFilterChangeStat == EBC_UNCHANGED) {
	        if (   (this.viewLevelCachedFilterGroupId == null && viewLevelCachedFilterGroupId != null)  ||
	        	   (this.viewLevelCachedFilterGroupId != null && !this.viewLevelCachedFilterGroupId.equals(viewLevelCachedFilterGroupId))) {
	        	   

	            this.viewLevelCachedFilterGroupId = viewLevelCachedFilterGroupId;
	            ReportFilterChangeStat = EBC_UPDATE;
	        }
	    }
	    else
	    {
	        this.viewLevelCachedFilterGroupId = viewLevelCachedFilterGroupId;
	    }
	}
	
	/**
	 * @return transientBean  If true, then this is a transient entity and should not be saved.
	 */
	public boolean isTransientBean() {
		return transientBean;
	}

	/**
	 * Set this to indicate that this is not a persistent entity and therefore should not be saved.
	 * @param transientBean  If true, then this is a transient entity and should not be saved.
	 */
	public void setTransientBean(boolean transientBean) {
		this.transientBean = transientBean;
	}
	
	public String getOverrideAggregation() 
	{
        return overrideAggregation;
    }

    public void setOverrideAggregation( final String overrideAggregation ) 
    {
        this.overrideAggregation = overrideAggregation;
    }

	public boolean isAccessFilter() {
		// Example: ValueDataOne null with ValueDataTwo "X" gives true. Any non-null first value
		// gives false whatever the second holds.
		return ValueDataOne == null && !UtilString.isNullOrEmpty(ValueDataTwo);
	}
    public boolean isInclusiveFilter() { 
    	// Every operator outside this negative list counts as inclusive, including a null operator
    	// and the null-test operators such as ISNOTNULL.
    	return !"NOTEQUAL".equals(ColumnOperator) &&
    		   !"NOTINLIST".equals(ColumnOperator) &&
    		   !"NOTBETWEEN".equals(ColumnOperator) &&
    		   !"NOTCONTAINS".equals(ColumnOperator) &&
    		   !"NOTSTARTSWITH".equals(ColumnOperator) &&
    		   !"NOTENDSWITH".equals(ColumnOperator) &&
    		   !"NOTLIKE".equals(ColumnOperator);
    }
    
    public boolean isDateRange(FilterContext filterContext){
    	// A date range needs a DEFCHOICE format record whose code is not blank after trimming.
    	ReportFormatBean defaultChoice = filterContext.getFormatForFilter( FilterId, "DEFCHOICE" );
    	return defaultChoice !=null && defaultChoice.getFormatCode()!=null && !defaultChoice.getFormatCode().trim().isEmpty();
    }
    
    @Deprecated
    public boolean isDateRange(ReportWrapperBean reportBean){
    	// Wraps the report in a report-level filter context.
    	return isDateRange(new ReportLevelFilterContext(reportBean));
    }

	public boolean isBroadcastDeliveryRule() {
		// Broadcast delivery rules skip the prompt placeholder in getDisplayString and the prompt
		// branch of isPredefDate.
		return "BROADCASTFILTER".equals(FilterAlertCode);
	}
}    // EOF ReportFilterBean.java
