package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.UserSelectionOption;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.util.PromptFilter;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.UtilInteger;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers the "suggestionSearch" request of a filter's entry field: the values of the filter
 * (the choices its prompt offers) whose text contains what the user typed.
 * <p>
 * Request parameters: filterId (else the form's filter), searchText (all values when empty) and
 * rowlimit (the most suggestions sent; all when missing or 0). The answer is
 * {"filterId": ..., "search": ..., "suggestions": [{"id", "label", "value"}, ...]}.
 */
public class ReportFilterSuggestionListBuilder
{
	private static final Logger logger = Logger.getLogger(ReportFilterSuggestionListBuilder.class);

	private ReportFilterSuggestionListBuilder()
	{
	}

	/**
	 * The suggestions for a filter of the report shown on the form (its current report when the
	 * display report is not the form's report).
	 */
	public static AjaxResult buildSuggestionsResult(HttpServletRequest request, MIForm form, SessionBean sessionBean)
			throws Exception
	{
		ReportWrapperBean rwb = form.getRwb();
		if (rwb != null && form.getDisplayReportId() != null && form.getCurrentRwb() != null
				&& !form.getDisplayReportId().equals(rwb.getReportHeader().getReportId()))
		{
			rwb = form.getCurrentRwb();
		}
		Integer filterId = UtilInteger.TryParse(request.getParameter("filterId"));
		if (filterId == null && form.getFilter() != null)
		{
			filterId = form.getFilter().getFilterId();
		}
		return buildSuggestionsResult(request, rwb, filterId, sessionBean);
	}

	/**
	 * The suggestions for a filter of a report.
	 */
	static AjaxResult buildSuggestionsResult(HttpServletRequest request, ReportWrapperBean rwb, Integer filterId,
			SessionBean sessionBean) throws Exception
	{
		String search = request.getParameter("searchText");
		search = search == null ? "" : search.trim();
		String searchLower = search.toLowerCase();
		int limit = UtilInteger.TryParse(request.getParameter("rowlimit"), Integer.valueOf(0)).intValue();

		JSONArray suggestions = new JSONArray();
		PromptFilter filter = (rwb == null || filterId == null) ? null : MIReportProcess.getPromptFilter(rwb, filterId, sessionBean);
		if (filter != null)
		{
			List<UserSelectionOption> options = MIReportProcess.getPromptFilterUserOptions(rwb, filter, sessionBean, false, false);
			for (UserSelectionOption option : options)
			{
				if (limit > 0 && suggestions.length() >= limit)
					break;
				String label = option.getLabel() == null ? option.getValue() : option.getLabel();
				if (searchLower.length() > 0 && (label == null || label.toLowerCase().indexOf(searchLower) < 0))
					continue;
				JSONObject suggestion = new JSONObject();
				suggestion.put("id", option.getId());
				suggestion.put("label", label == null ? JSONObject.NULL : label);
				suggestion.put("value", option.getValue() == null ? JSONObject.NULL : option.getValue());
				suggestions.put(suggestion);
			}
		}
		else
		{
			logger.debug("No filter " + filterId + " for suggestions");
		}

		JSONObject result = new JSONObject();
		result.put("filterId", filterId == null ? JSONObject.NULL : filterId);
		result.put("search", search);
		result.put("suggestions", suggestions);
		return AjaxResult.createJSONResult(result);
	}
}
