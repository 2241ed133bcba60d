/*
 * Describes one filter as a read-only set of values shared by every filter panel model: the report
 * and dashboard list models build one per prompt filter from the report's filter beans, and the
 * apply model fills one from the JSON the panel posts back. Because both directions use the same
 * getters, a value the panel shows can be read back under the same name when it is posted. The
 * interface holds no state of its own, and each implementation decides where a value comes from.
 */
package com.brinorix.mi.models.filter;

import com.brinorix.mi.models.report.CustomValue;

import java.math.BigDecimal;
import java.util.List;

/**
 * One report filter as the filter panel shows and posts it: its operator, values, the options it offers and how it is entered.
 */
public interface FilterOutputModel {
	public String getFilterName();

	public String getDisplayOperator();

	public String getOperator();

	public Integer getFilterId();

	public Integer getReportId();

	public String getNativeType();

	public boolean isBetween();

	public boolean isList();

	public List<CustomValue<String>> getFilterOptions();

	public Integer getParentFilterId();

	public boolean isAutoComplete();

	public boolean isMandatory();

	public Integer getFilterGroupId();

	public Integer getSortOrder();

	public String getInputType();

	public String getValueOne();

	public String getValueTwo();

	public List<String> getValueList();

	public boolean isAllowPrompt();

	public BigDecimal getMinValue();

	public BigDecimal getMaxValue();

	public String getFilterPrompt();

	public String getControlClassName();

	public boolean isCached();

	public String getFilterType();

	public String getDefaultValueOne();

	public String getDefaultValueTwo();

	public List<String> getDefaultValueList();

	public Integer getListSize();

	public String getFilterValues();

	public boolean isDelete();

	public String getRunType();

	public boolean isInputChange();

	public boolean isAlwaysVisible();

	public boolean isLinkParentData();

	public List<CustomValue<Integer>> getPossibleParentFilters();

	public boolean isInclusiveFilter();

	public boolean isParameter();

	public boolean isCsvEntry();

	public String getValueOneDisplay();

	public String getValueTwoDisplay();

	public Integer getViewLevelFilterGroupId();
}
