package com.brinorix.mi.data;

import com.brinorix.mi.manager.ReportFilterManager;
import com.brinorix.util.DBAction;

import java.util.Map;
import java.util.TreeMap;

/**
 * Loads the view level filter groups of a report with their filters.
 */
public class ReportViewLevelFilterGroupDataSource {

	/**
	 * The view level filter groups a report uses, keyed by the filter id of each group's container
	 * filter, each with the group's filters (transient copies of the stored ones).
	 */
	public Map<Integer, ReportViewLevelFilterGroupBean> getGroups(DBAction dba, Integer reportId) throws Exception {
		ReportFilterManager filterManager = new ReportFilterManager();
		Map<Integer, ReportFilterBean> containers =
			filterManager.selectFilterMap(dba, reportId, ReportViewLevelFilterGroupBean.FILTER_ALERT_CODE);

		Map<Integer, ReportViewLevelFilterGroupBean> groups = new TreeMap<Integer, ReportViewLevelFilterGroupBean>();
		for (ReportFilterBean container : containers.values()) {
			ReportViewLevelFilterGroupBean group = new ReportViewLevelFilterGroupBean(container);
			group.setFilterGroupFilters(filterManager.selectViewLevelFilters(dba, group));
			groups.put(container.getFilterId(), group);
		}
		return groups;
	}
}
