/*
 * Holds one filter exactly as the panel posted it, with no link to the report. Gson creates it
 * through the no-argument constructor and sets each field whose name matches a JSON key. The
 * filter list model's type adapter calls Gson the same way for each element of its filterModels
 * array. Nothing is computed, so every getter returns only what the JSON carried.
 */
package com.brinorix.mi.models.filter;

import com.brinorix.mi.models.report.CustomValue;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * One filter posted by the filter panel to be applied, read from JSON.
 */
public class FilterOutputModelApplyImpl implements FilterOutputModel {
	/**
	 * Each field name doubles as its JSON key, so renaming a field changes the expected JSON.
	 */
	private String filterName;
	private String displayOperator;
	private String operator;
	private Integer filterId;
	private Integer reportId;
	private String nativeType;
	/**
	 * A primitive boolean that is missing from the JSON stays false, so an omitted flag cannot be
	 * told apart from one posted as false.
	 */
	private boolean between;
	private boolean list;
	/**
	 * Gson reads the element type from the field's generic signature, so each option is built as a
	 * CustomValue of String.
	 */
	private ArrayList<CustomValue<String>> filterOptions;
	private Integer parentFilterId;
	private boolean autoComplete;
	private boolean mandatory;
	/**
	 * Integer fields that the JSON omits stay null rather than zero.
	 */
	private Integer filterGroupId;
	private Integer sortOrder;
	private String inputType;
	private String valueOne;
	private String valueTwo;
	private ArrayList<String> valueList;
	private boolean allowPrompt;
	/**
	 * The bounds are parsed into BigDecimal, so decimal input keeps its exact digits.
	 */
	private BigDecimal minValue;
	private BigDecimal maxValue;
	private String filterPrompt;
	private String controlClassName;
	private boolean cached;
	private String filterType;
	private String defaultValueOne;
	private String defaultValueTwo;
	private ArrayList<String> defaultValueList;
	private Integer listSize;
	private String filterValues;
	private boolean delete;
	private String runType;
	private boolean inputChange;
	private boolean alwaysVisible;
	private boolean linkParentData;
	private ArrayList<CustomValue<Integer>> possibleParentFilters;
	private boolean inclusiveFilter;
	private boolean parameter;
	private boolean csvEntry;
	private String valueOneDisplay;
	private String valueTwoDisplay;
	private Integer viewLevelFilterGroupId;

	/**
	 * @param json the filter as JSON
	 * @return the model, or null for null or empty input
	 */
	public static FilterOutputModel fromJSON(String json) {
		// A new Gson is built on each call. Malformed JSON throws Gson's JsonSyntaxException
		// instead of returning null.
		return new Gson().fromJson(json, FilterOutputModelApplyImpl.class);
	}

	/**
	 * Gson calls this constructor to create the instance before it sets any fields.
	 */
	public FilterOutputModelApplyImpl() {
	}

	@Override
	public String getFilterName() {
		return filterName;
	}

	@Override
	public String getDisplayOperator() {
		return displayOperator;
	}

	@Override
	public String getOperator() {
		return operator;
	}

	@Override
	public Integer getFilterId() {
		return filterId;
	}

	@Override
	public Integer getReportId() {
		return reportId;
	}

	@Override
	public String getNativeType() {
		return nativeType;
	}

	@Override
	public boolean isBetween() {
		return between;
	}

	@Override
	public boolean isList() {
		return list;
	}

	@Override
	public List<CustomValue<String>> getFilterOptions() {
		// This returns the deserialized list itself, which is null when the key was absent. Unlike
		// the list model's getFilterModels, no empty list is substituted.
		return filterOptions;
	}

	@Override
	public Integer getParentFilterId() {
		return parentFilterId;
	}

	@Override
	public boolean isAutoComplete() {
		return autoComplete;
	}

	@Override
	public boolean isMandatory() {
		return mandatory;
	}

	@Override
	public Integer getFilterGroupId() {
		return filterGroupId;
	}

	@Override
	public Integer getSortOrder() {
		return sortOrder;
	}

	@Override
	public String getInputType() {
		return inputType;
	}

	@Override
	public String getValueOne() {
		return valueOne;
	}

	@Override
	public String getValueTwo() {
		return valueTwo;
	}

	@Override
	public List<String> getValueList() {
		// The list is null when no valueList key was posted, so callers must check before
		// iterating.
		return valueList;
	}

	@Override
	public boolean isAllowPrompt() {
		return allowPrompt;
	}

	@Override
	public BigDecimal getMinValue() {
		return minValue;
	}

	@Override
	public BigDecimal getMaxValue() {
		return maxValue;
	}

	@Override
	public String getFilterPrompt() {
		return filterPrompt;
	}

	@Override
	public String getControlClassName() {
		return controlClassName;
	}

	@Override
	public boolean isCached() {
		return cached;
	}

	@Override
	public String getFilterType() {
		return filterType;
	}

	@Override
	public String getDefaultValueOne() {
		return defaultValueOne;
	}

	@Override
	public String getDefaultValueTwo() {
		return defaultValueTwo;
	}

	@Override
	public List<String> getDefaultValueList() {
		return defaultValueList;
	}

	@Override
	public Integer getListSize() {
		return listSize;
	}

	@Override
	public String getFilterValues() {
		return filterValues;
	}

	@Override
	public boolean isDelete() {
		return delete;
	}

	@Override
	public String getRunType() {
		return runType;
	}

	@Override
	public boolean isInputChange() {
		return inputChange;
	}

	@Override
	public boolean isAlwaysVisible() {
		return alwaysVisible;
	}

	@Override
	public boolean isLinkParentData() {
		return linkParentData;
	}

	@Override
	public List<CustomValue<Integer>> getPossibleParentFilters() {
		// Like the other list getters, this may return null when the key was not posted.
		return possibleParentFilters;
	}

	@Override
	public boolean isInclusiveFilter() {
		return inclusiveFilter;
	}

	@Override
	public boolean isParameter() {
		return parameter;
	}

	@Override
	public boolean isCsvEntry() {
		return csvEntry;
	}

	@Override
	public String getValueOneDisplay() {
		return valueOneDisplay;
	}

	@Override
	public String getValueTwoDisplay() {
		return valueTwoDisplay;
	}

	@Override
	public Integer getViewLevelFilterGroupId() {
		return viewLevelFilterGroupId;
	}
}
