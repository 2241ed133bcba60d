package com.brinorix.mi.models.filter;

import com.brinorix.mi.models.DateModel;
import com.brinorix.mi.models.TimeModel;
import com.brinorix.mi.util.PromptFilter;

import java.util.Calendar;
import java.util.Collection;

/**
 * Source of the user prompt filters of a report, dashboard or storyboard: the filters and their
 * groups, their values and the options offered for them. Filters are named by an id that is only
 * meaningful to the source.
 */
public interface ReportFilterDataSource {

	public Integer getReportId();

	public Collection<Integer> getFilterGroups();

	public Collection<Integer> getFilterIdsForGroup(Integer groupId);

	public Collection<Integer> getAllFilterIds(Integer groupId);

	public String getFilterGroupName(Integer groupId);

	public String getFilterDisplayName(Integer id);

	public PromptFilter getPromptFilter(Integer id);

	public Collection<Integer> getFilterIds();

	/**
	 * Sets the values of a filter.
	 * @return true when the values were taken
	 */
	public Boolean setPromptValueData(Integer id, String value1, String value2, String unit);

	/**
	 * Puts a filter back to its default values.
	 * @return true when the reset succeeded
	 */
	public boolean resetPromptValues(Integer id);

	public Boolean getIsAllowPrompt(Integer id);

	public Boolean getIsAllowOmit(Integer id);

	public Boolean getIsOmitted(Integer id);

	public Integer getFilterSortOrder(Integer id);

	public Collection<ReportFilterValueModel> getPromptValues(Integer id);

	public String getFilterTooltip(Integer id);

	public Boolean isBetweenOperator(Integer id);

	public DateModel.DateDisplayFormat getDateDisplayFormat(Integer id);

	public TimeModel.TimeDisplayFormat getTimeDisplayFormat(Integer id);

	public Boolean canHaveHidden();

	public Collection<Integer> getExcludedList();

	public void addExclusion(Integer id);

	public boolean hasCachedFilterValues();

	public boolean hasRefreshableCachedFilterValues();

	public ReportFilterFormatterParams getFilterFormatterParams(Integer filterId);

	public Calendar getUserTimezoneCalendar();

	public Boolean getISCSVEntryEnabled(Integer id);
}
