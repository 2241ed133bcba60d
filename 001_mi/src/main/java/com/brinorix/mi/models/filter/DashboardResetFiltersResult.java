package com.brinorix.mi.models.filter;

import com.brinorix.mi.data.ReportWrapperBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answer to a request to reset a dashboard's filters: the filters as they now are, the reports the
 * reset changed, the tab and sub tab shown and, for each changed report, the reports that must run
 * before it.
 */
public class DashboardResetFiltersResult extends ResetFiltersResult {

	private final List<Integer> changedReportIds;
	private final Integer enclosingGroupId;
	private final Integer selectedGroupId;
	private final Map<Integer, List<Integer>> prerequisiteReportIds = new LinkedHashMap<Integer, List<Integer>>();

	/**
	 * @param filters the dashboard's filters
	 * @param changedReportIds the reports whose filters the reset changed
	 * @param enclosingGroupId the dashboard tab
	 * @param selectedGroupId the sub tab shown
	 * @param prerequisites the reports to run first, keyed by changed report
	 */
	public DashboardResetFiltersResult(ReportFiltersModel filters, List<Integer> changedReportIds, Integer enclosingGroupId, Integer selectedGroupId,
			Map<Integer, List<ReportWrapperBean>> prerequisites) {
		super(filters);
		this.changedReportIds = changedReportIds;
		this.enclosingGroupId = enclosingGroupId;
		this.selectedGroupId = selectedGroupId;
		for (Map.Entry<Integer, List<ReportWrapperBean>> entry : prerequisites.entrySet()) {
			List<Integer> ids = new ArrayList<Integer>();
			if (entry.getValue() != null) {
				for (ReportWrapperBean rwb : entry.getValue()) {
					ids.add(rwb.getReportId());
				}
			}
			prerequisiteReportIds.put(entry.getKey(), ids);
		}
	}

	public List<Integer> getChangedReportIds() {
		return changedReportIds;
	}

	public Integer getEnclosingGroupId() {
		return enclosingGroupId;
	}

	public Integer getSelectedGroupId() {
		return selectedGroupId;
	}

	public Map<Integer, List<Integer>> getPrerequisiteReportIds() {
		return prerequisiteReportIds;
	}
}
