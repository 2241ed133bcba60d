/*
 * Serializable description of one report column: its name, display name, type and length, display
 * and filter flags, filter links, default values and numeric limits. Instances sort by SortOrder
 * through compareTo, so Collections.sort or Arrays.sort on a group of columns puts them in that
 * order. Nearly all fields are wrapper types that start null; only NumberOfDecimals is a primitive
 * and starts at 0.
 */
package com.brinorix.mi.web.service;

import java.io.Serializable;
import java.math.BigDecimal;

public class ReportSchema implements Serializable, Comparable  {
	 public static final String cvsId = "$Id: ReportSchema.java,v 1.14 2012-03-08 00:27:09 devuser2 Exp $";
	 
	 /** Name of this field */
	 private String ColumnName = null;
	 /** Display name of this field */
	 private String DisplayName = null;
	 /** Data type of this field */
	 private String DataType = null;
	 /** Length of this field */
	 private String ColumnLength = null;
	 /**
      * Determines if this field should be hidden in the detail display
      */
     private Boolean Hidden = null;
     /**
      * Determines if this field should have a filter for this column
      */
     private Boolean Prompt = null;
     /**
      * Determines if this field should have a filter for this column
      */
     private Boolean AllowPrompt = null;
     /**
      * Determines if this field should have a delete option for filters for this column
      */
     private Boolean FilterOmittable = null;
     /**
      * FK from the FilterDefinition
      */
     private Integer FilterId = null;
     /**
      * Primary Key ReportFieldId from the ReportField table
      */
     private Integer FieldId = null;
     /**
      * Allow Multiple selections, Single select, etc.
      */
     private String FilterType = null;
     /**
      * Drop Down Box, Text input?
      */
     private String FilterDisplayType = null;
     /**
      * Are these field values stored in the db
      */
     private Boolean CachedValues = null;
   
     /**
      * Field order on interface
      */
     private Integer SortOrder = null;
     
     /**
      * Kept separately from FilterId; nothing in this class relates the two ids or checks them.
      */
     private Integer ParentFilterId = null;
     
     /**
      * Both defaults are plain text and are not parsed against DataType, so a reader of a numeric
      * column must convert them itself.
      */
     private String DefaultValue1 = null;
     private String DefaultValue2 = null;
     
     private String ValueUnitCode = null;
     
     /**
      * The limits are stored as given, including null; nothing here checks that the minimum is
      * below the maximum or that either matches NumberOfDecimals.
      */
     private BigDecimal MinimumValue = null;
     private BigDecimal MaximumValue = null;
     private int NumberOfDecimals = 0;
     
     @Override
	public String toString() {
	   return ColumnName + " (" + DataType + ")";
     }
   
     /**
      * The length is held as a String, so any numeric use needs parsing by the caller.
      */
     public String getColumnLength() {
         return ColumnLength;
     }

     public void setColumnLength(String columnLength) {
         ColumnLength = columnLength;
     }

     public String getColumnName() {
         return ColumnName;
     }

     public void setColumnName(String columnName) {
       ColumnName = columnName;
     }

    public String getDataType() {
      return DataType;
    }

    public void setDataType(String dataType) {
      DataType = dataType;
    }

    public String getDisplayName() {
      return DisplayName;
    }

    public void setDisplayName(String displayName) {
      DisplayName = displayName;
    }

    /**
     * The Boolean getters can return null as well as TRUE or FALSE, so callers unboxing them into
     * boolean must check for null first.
     */
    public Boolean getHidden() {
      return Hidden;
    }

    public void setHidden(Boolean hidden) {
      Hidden = hidden;
    }

    public Boolean getPrompt() {
      return Prompt;
    }

    public void setPrompt(Boolean prompt) {
      this.Prompt = prompt;
    }

    public Integer getFilterId() {
      return FilterId;
    }

    public void setFilterId(Integer filterId) {
      FilterId = filterId;
    }

    public String getFilterType() {
      return FilterType;
    }

    public void setFilterType(String filterType) {
      FilterType = filterType;
    }

    public String getFilterDisplayType() {
      return FilterDisplayType;
    }

    public void setFilterDisplayType(String filterDisplayType) {
      FilterDisplayType = filterDisplayType;
    }

    public Boolean getCachedValues() {
      return CachedValues;
    }

    public void setCachedValues(Boolean cachedValues) {
      CachedValues = cachedValues;
    }
    
    public void setFilterOmittable(Boolean filterOmittable) {
          FilterOmittable = filterOmittable;
        }

    public Boolean getFilterOmittable() {
      return FilterOmittable;
    }
    
    public void setAllowPrompt(Boolean allowPrompt) {
    	AllowPrompt = allowPrompt;
    }

    public Boolean getAllowPrompt() {
    	return AllowPrompt;
    }
    
    public Integer getSortOrder() {
    	return SortOrder;
    }

    public void setSortOrder(Integer sortOrder) {
        SortOrder = sortOrder;
    }

	/**
	 * Compares SortOrder values only: a column with SortOrder 2 against one with 5 returns a
	 * negative number, so it sorts first. Both SortOrder values must be non-null, and the argument
	 * must be a ReportSchema or the cast fails. Equal orders return 0, and stable sorts such as
	 * Collections.sort keep those columns in their input order.
	 */
	public int compareTo(Object rs) {
		
		return this.SortOrder.compareTo(((ReportSchema)rs).getSortOrder());
	}

	public Integer getParentFilterId() {
		
		return ParentFilterId;
	}

	public void setParentFilterId(Integer parentFilterId) {
		
		ParentFilterId = parentFilterId;
	}

	public String getDefaultValue1() {
		return DefaultValue1;
	}

	public void setDefaultValue1(String defaultValue1) {
		DefaultValue1 = defaultValue1;
	}

	public String getDefaultValue2() {
		return DefaultValue2;
	}

	public void setDefaultValue2(String defaultValue2) {
		DefaultValue2 = defaultValue2;
	}

	public String getValueUnitCode() {
		return ValueUnitCode;
	}

	public void setValueUnitCode(String valueUnitCode) {
		ValueUnitCode = valueUnitCode;
	}

	public BigDecimal getMinimumValue() {
		return MinimumValue;
	}

	public void setMinimumValue(BigDecimal minimumValue) {
		MinimumValue = minimumValue;
	}

	public BigDecimal getMaximumValue() {
		return MaximumValue;
	}

	public void setMaximumValue(BigDecimal maximumValue) {
		MaximumValue = maximumValue;
	}

	public int getNumberOfDecimals() {
		return NumberOfDecimals;
	}

	public void setNumberOfDecimals(int numberOfDecimals) {
		NumberOfDecimals = numberOfDecimals;
	}

	public Integer getFieldId() {
		return FieldId;
	}

	public void setFieldId(Integer fieldId) {
		FieldId = fieldId;
	}

}
