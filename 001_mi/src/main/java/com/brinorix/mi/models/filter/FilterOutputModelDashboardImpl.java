package com.brinorix.mi.models.filter;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.web.form.DashboardTabForm;

/**
 * One filter of a report on a dashboard tab, as the dashboard's filter panel shows it, with its
 * place in the panel.
 */
public class FilterOutputModelDashboardImpl extends FilterOutputModelImpl {

	private final Integer dashboardId;
	private final int groupIndex;
	private final int filterIndex;

	/**
	 * @param rfb the filter
	 * @param sb the current session
	 * @param rwb the report the filter belongs to
	 * @param dashboardTab the dashboard tab
	 * @param groupIndex the filter group the filter is shown in
	 * @param filterIndex the filter's place within its group
	 */
	public FilterOutputModelDashboardImpl(ReportFilterBean rfb, SessionBean sb, ReportWrapperBean rwb, DashboardTabForm dashboardTab, int groupIndex,
			int filterIndex) {
		super(rfb, rwb, sb, "DASHBOARD");
		this.dashboardId = dashboardTab.getRgb().getGroupId();
		this.groupIndex = groupIndex;
		this.filterIndex = filterIndex;
	}

	public Integer getDashboardId() {
		return dashboardId;
	}

	public int getGroupIndex() {
		return groupIndex;
	}

	public int getFilterIndex() {
		return filterIndex;
	}
}
