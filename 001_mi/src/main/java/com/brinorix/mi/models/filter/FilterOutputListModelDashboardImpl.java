package com.brinorix.mi.models.filter;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.report.ReportContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The prompt filters of the reports on a dashboard tab, report by report, as the dashboard's
 * filter panel shows them.
 */
public class FilterOutputListModelDashboardImpl implements FilterOutputListModel {

	private final DashboardTabForm dashboardTab;
	private final SessionBean sb;

	/**
	 * @param dashboardTab the dashboard tab
	 * @param sb the current session
	 */
	public FilterOutputListModelDashboardImpl(DashboardTabForm dashboardTab, SessionBean sb) {
		this.dashboardTab = dashboardTab;
		this.sb = sb;
	}

	/**
	 * @return the dashboard tab's id
	 */
	@Override
	public Integer getReportId() {
		return dashboardTab.getRgb().getGroupId();
	}

	@Override
	public List<FilterOutputModel> getFilterModels() {
		List<FilterOutputModel> models = new ArrayList<FilterOutputModel>();
		int groupIndex = 0;
		for (ReportContext context : dashboardTab.getReportContexts()) {
			ReportWrapperBean rwb = context.getReport();
			rwb.ensurePromptFilters();
			int filterIndex = 0;
			for (ReportFilterBean rfb : rwb.getPromptFilters()) {
				models.add(new FilterOutputModelDashboardImpl(rfb, sb, rwb, dashboardTab, groupIndex, filterIndex++));
			}
			groupIndex++;
		}
		return models;
	}

	@Override
	public String getFilterLocation() {
		return "DASHBOARD";
	}
}
