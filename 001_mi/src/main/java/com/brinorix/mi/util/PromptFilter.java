/*
 * Holds one filter as it is put to the user for a value: how it is displayed, where its options
 * come from, its operator, its current and default first and second values, and the numeric limits
 * and decimals of those values. Beyond plain accessors, a few methods derive answers from these
 * fields: whether the formatter is a date, timestamp or numeric kind, the operator text to show,
 * whether the display is a list of options, and a date view of the values. New instances start as
 * a TEXT display with no list values, showing the operator and with no dependencies.
 */
package com.brinorix.mi.util;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A filter as the user is prompted for it: how it is shown, its operator, its current and
 * default values and the limits of those values.
 */
public class PromptFilter implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * How the prompt is shown.
	 */
	public enum Display
	{
		TEXT,
		NUMERIC,
		NUMERIC_SLIDER,
		NUMERIC_RANGE,
		DATE,
		DATERANGE,
		TIME,
		TIMESTAMP,
		BOOLEAN,
		DIAL,
		CHECKBOX_LIST,
		POPUP_LIST,
		CACHED_DROPDOWN,
		CACHED_QUERY_DROPDOWN,
		ACCESS_FILTER_DROPDOWN,
		ORGREFCODE_DROPDOWN,
		PREDEF_DATE_DROPDOWN
	}

	/**
	 * Where the values offered by the prompt come from.
	 */
	public enum ListValues
	{
		NONE,
		CACHED,
		CACHED_QUERY,
		ACCESS_FILTER,
		ORGREFCODE,
		PREDEF_DATE
	}

	private Integer filterId;
	private String filterUUID;
	private Integer parentFilterId;
	private String parentAccessFilterCode;
	private String description;
	private String columnName;
	private String nativeType;
	private String formatter;
	private String operator;
	private String decoratedOperator;
	/**
	 * Starts true; only the setter changes it.
	 */
	private boolean displaysOperator = true;
	/**
	 * Defaults to TEXT but may be set to null; isDropdownList answers false for null.
	 */
	private Display display = Display.TEXT;
	private ListValues listValueType = ListValues.NONE;
	/**
	 * Kept as text whatever the filtered type; ParamDialTag trims value1 and parses it as a
	 * number, falling back to the lowest value when it does not parse.
	 */
	private String value1;
	private String value2;
	private String defaultValue1;
	private String defaultValue2;
	private String valueUnitCode;
	/**
	 * Either limit may stay null. ParamDialTag then uses zero for the lowest and the lowest for
	 * the highest, and NumericWidgetSettings takes from here only the limits its own formats leave
	 * unset.
	 */
	private BigDecimal minimumValue;
	private BigDecimal maximumValue;
	/**
	 * ParamDialTag treats a negative count as zero decimals when it rounds the shown value half
	 * up.
	 */
	private int numberOfDecimals;
	/**
	 * ParamDialTag writes this as the dial's colour attribute only when it is not null.
	 */
	private String colour;
	private boolean allowCSVEntry;
	private boolean canOmit;
	private boolean omitted;
	private boolean between;
	private boolean list;
	private boolean parameter;
	private boolean datePreset;
	private boolean dateRange;
	/**
	 * A Boolean rather than a boolean, so the setter accepts null; hasDependencies() reads null as
	 * false.
	 */
	private Boolean hasDependencies = Boolean.FALSE;

	public PromptFilter()
	{
	}

	public Integer getFilterId()
	{
		return filterId;
	}

	public void setFilterId(Integer filterId)
	{
		this.filterId = filterId;
	}

	public String getFilterUUID()
	{
		return filterUUID;
	}

	public void setFilterUUID(String filterUUID)
	{
		this.filterUUID = filterUUID;
	}

	public Integer getParentFilterId()
	{
		return parentFilterId;
	}

	public void setParentFilterId(Integer parentFilterId)
	{
		this.parentFilterId = parentFilterId;
	}

	public String getParentAccessFilterCode()
	{
		return parentAccessFilterCode;
	}

	public void setParentAccessFilterCode(String parentAccessFilterCode)
	{
		this.parentAccessFilterCode = parentAccessFilterCode;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}


	public void setColumnName(String columnName)
	{
		this.columnName = columnName;
	}

	/**
	 * @return the data type of the filtered column: TEXT, NUMERIC, DATE, TIME, TIMESTAMP ...
	 */
	public String getNativeType()
	{
		return nativeType;
	}

	public void setNativeType(String nativeType)
	{
		this.nativeType = nativeType;
	}

	/**
	 * @return the formatter (class name or data type) of the filtered field
	 */
	public String getFormatter()
	{
		return formatter;
	}

	public void setFormatter(String formatter)
	{
		this.formatter = formatter;
	}

	private boolean formatterIs(String simpleName)
	{
		// Matches the bare class name or any name ending in a dot and that name: DateFormatter and
		// a.b.DateFormatter match, MyDateFormatter does not, and a null formatter never matches.
		return formatter != null && (formatter.equals(simpleName) || formatter.endsWith("." + simpleName));
	}

	public boolean isDateFormatter()
	{
		return formatterIs("DateFormatter");
	}

	public boolean isDatePartFormatter()
	{
		return formatterIs("DatePartFormatter");
	}

	public boolean isTimestampFormatter()
	{
		return formatterIs("TimestampFormatter");
	}

	public boolean isNumericFormatter()
	{
		return formatterIs("NumericFormatter");
	}

	public String getOperator()
	{
		return operator;
	}

	public void setOperator(String operator)
	{
		this.operator = operator;
	}

	/**
	 * @return the operator as shown to the user; the operator itself when none is set
	 */
	public String getDecoratedOperator()
	{
		// Falls back to the plain operator only while no decorated text is set; an empty string
		// set here is returned as it is.
		return decoratedOperator != null ? decoratedOperator : operator;
	}

	public void setDecoratedOperator(String decoratedOperator)
	{
		this.decoratedOperator = decoratedOperator;
	}


	public void setDisplaysOperator(boolean displaysOperator)
	{
		this.displaysOperator = displaysOperator;
	}

	public Display getDisplay()
	{
		return display;
	}

	public void setDisplay(Display display)
	{
		this.display = display;
	}

	public ListValues getListValueType()
	{
		return listValueType;
	}

	public void setListValueType(ListValues listValueType)
	{
		this.listValueType = listValueType;
	}

	/**
	 * @return true when the values are chosen from a list of options
	 */
	public boolean isDropdownList()
	{
		// Needed because a switch on a null enum throws NullPointerException.
		if (display == null)
			return false;
		switch (display)
		{
			// Every dropdown and list display counts; TEXT and the numeric, slider, range, date,
			// time, boolean and dial displays fall to the default.
			case CACHED_DROPDOWN:
			case CACHED_QUERY_DROPDOWN:
			case ACCESS_FILTER_DROPDOWN:
			case ORGREFCODE_DROPDOWN:
			case PREDEF_DATE_DROPDOWN:
			case CHECKBOX_LIST:
			case POPUP_LIST:
				return true;
			default:
				return false;
		}
	}

	public String getValue1()
	{
		return value1;
	}

	public void setValue1(String value1)
	{
		this.value1 = value1;
	}

	public String getValue2()
	{
		return value2;
	}

	public void setValue2(String value2)
	{
		this.value2 = value2;
	}

	public String getDefaultValue1()
	{
		return defaultValue1;
	}

	public void setDefaultValue1(String defaultValue1)
	{
		this.defaultValue1 = defaultValue1;
	}

	public String getDefaultValue2()
	{
		return defaultValue2;
	}

	public void setDefaultValue2(String defaultValue2)
	{
		this.defaultValue2 = defaultValue2;
	}

	/**
	 * @return the unit of a relative date value (DAYS, MONTHS ...)
	 */
	public String getValueUnitCode()
	{
		return valueUnitCode;
	}

	public void setValueUnitCode(String valueUnitCode)
	{
		this.valueUnitCode = valueUnitCode;
	}

	/**
	 * @return the values as dates
	 */
	public PromptFilterDate getDatePromptFilter()
	{
		// Builds a new object on each call from both current and default values and the unit; it
		// differs from getTimeStampPromptFilter only in passing false as the last argument.
		return new PromptFilterDate(value1, value2, defaultValue1, defaultValue2, valueUnitCode, false);
	}

	/**
	 * @return the values as timestamps
	 */
	public PromptFilterDate getTimeStampPromptFilter()
	{
		return new PromptFilterDate(value1, value2, defaultValue1, defaultValue2, valueUnitCode, true);
	}

	public BigDecimal getMinimumValue()
	{
		return minimumValue;
	}

	public void setMinimumValue(BigDecimal minimumValue)
	{
		this.minimumValue = minimumValue;
	}

	public BigDecimal getMaximumValue()
	{
		return maximumValue;
	}

	public void setMaximumValue(BigDecimal maximumValue)
	{
		this.maximumValue = maximumValue;
	}

	public int getNumberOfDecimals()
	{
		return numberOfDecimals;
	}

	public void setNumberOfDecimals(int numberOfDecimals)
	{
		this.numberOfDecimals = numberOfDecimals;
	}

	public String getColour()
	{
		return colour;
	}


	public boolean getAllowCSVEntry()
	{
		return allowCSVEntry;
	}

	public void setAllowCSVEntry(boolean allowCSVEntry)
	{
		this.allowCSVEntry = allowCSVEntry;
	}

	public boolean canOmit()
	{
		return canOmit;
	}

	public void setCanOmit(boolean canOmit)
	{
		this.canOmit = canOmit;
	}

	public boolean isOmitted()
	{
		return omitted;
	}

	public void setOmitted(boolean omitted)
	{
		this.omitted = omitted;
	}

	public boolean isBetween()
	{
		return between;
	}

	public void setBetween(boolean between)
	{
		this.between = between;
	}

	public boolean isList()
	{
		return list;
	}

	public void setList(boolean list)
	{
		this.list = list;
	}

	public boolean isParameter()
	{
		return parameter;
	}

	public void setParameter(boolean parameter)
	{
		this.parameter = parameter;
	}

	public boolean isDatePreset()
	{
		return datePreset;
	}

	public void setDatePreset(boolean datePreset)
	{
		this.datePreset = datePreset;
	}

	public boolean isDateRange()
	{
		return dateRange;
	}

	public void setDateRange(boolean dateRange)
	{
		this.dateRange = dateRange;
	}

	/**
	 * @return true when other prompts depend on this one's value
	 */
	public boolean hasDependencies()
	{
		// Compares with Boolean.TRUE so a null from the setter gives false instead of failing on
		// unboxing.
		return Boolean.TRUE.equals(hasDependencies);
	}

	public void setHasDependencies(Boolean hasDependencies)
	{
		this.hasDependencies = hasDependencies;
	}
}
