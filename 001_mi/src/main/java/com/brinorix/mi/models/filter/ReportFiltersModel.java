package com.brinorix.mi.models.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All prompt filters of a data source as a page shows them, in their groups and in sort order.
 */
public class ReportFiltersModel {

	protected final transient ReportFilterDataSource dataSource;

	/**
	 * @param dataSource the source of the filters
	 */
	public ReportFiltersModel(ReportFilterDataSource dataSource) {
		this.dataSource = dataSource;
	}

	public Integer getReportId() {
		return dataSource.getReportId();
	}

	/**
	 * @return one entry per group: groupId, name and filters (the group's filter models)
	 */
	public List<Map<String, Object>> getFilterGroups() {
		List<Map<String, Object>> groups = new ArrayList<Map<String, Object>>();
		for (Integer groupId : dataSource.getFilterGroups()) {
			Map<String, Object> group = new LinkedHashMap<String, Object>();
			group.put("groupId", groupId);
			group.put("name", dataSource.getFilterGroupName(groupId));
			List<ReportFilterModel> filters = new ArrayList<ReportFilterModel>();
			for (Integer filterId : dataSource.getFilterIdsForGroup(groupId)) {
				filters.add(ReportFilterModelFactory.createFilterModelInstance(dataSource, filterId));
			}
			group.put("filters", filters);
			groups.add(group);
		}
		return groups;
	}

	/**
	 * @return true when a filter takes its options from cached values
	 */
	public boolean isHasCachedFilterValues() {
		return dataSource.hasCachedFilterValues();
	}

	public boolean isHasRefreshableCachedFilterValues() {
		return dataSource.hasRefreshableCachedFilterValues();
	}

	public boolean isCanHaveHidden() {
		return Boolean.TRUE.equals(dataSource.canHaveHidden());
	}

	/**
	 * Sets the values of one filter.
	 * @return true when the values were taken
	 */
	public boolean applyValues(Integer filterId, String value1, String value2, String unit) {
		return Boolean.TRUE.equals(dataSource.setPromptValueData(filterId, value1, value2, unit));
	}

	/**
	 * Puts every filter back to its default values.
	 */
	public void reset() {
		for (Integer filterId : dataSource.getFilterIds()) {
			dataSource.resetPromptValues(filterId);
		}
	}
}
