package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.UtilInteger;

import javax.servlet.http.HttpServletRequest;

/**
 * Answers the "suggestionSearch" request of a filter's entry field on a dashboard tab: the values
 * of a filter of one of the tab's reports whose text contains what the user typed.
 * <p>
 * Request parameters: reportId (else the form's display report), filterId (else the form's
 * filter), searchText and rowlimit; the answer is that of {@link ReportFilterSuggestionListBuilder}.
 */
public class DashboardFilterSuggestionListBuilder
{
	private DashboardFilterSuggestionListBuilder()
	{
	}

	public static AjaxResult buildSuggestionsResult(HttpServletRequest request, MIForm form, SessionBean sessionBean,
			DashboardTabForm dashTab) throws Exception
	{
		Integer reportId = UtilInteger.TryParse(request.getParameter("reportId"));
		if (reportId == null)
		{
			reportId = form.getDisplayReportId();
		}
		ReportWrapperBean rwb = reportId == null ? null : dashTab.getReport(reportId);
		Integer filterId = UtilInteger.TryParse(request.getParameter("filterId"));
		if (filterId == null && form.getFilter() != null)
		{
			filterId = form.getFilter().getFilterId();
		}
		return ReportFilterSuggestionListBuilder.buildSuggestionsResult(request, rwb, filterId, sessionBean);
	}
}
