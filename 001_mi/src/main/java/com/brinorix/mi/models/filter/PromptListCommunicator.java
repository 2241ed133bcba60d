package com.brinorix.mi.models.filter;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.web.action.JavascriptModuleCommunicator;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AjaxResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers a prompt list's request for the options of one filter (request parameter filterId),
 * optionally only those whose label contains the request parameter searchText, in pages of
 * pageSize options starting at startIndex.
 */
public class PromptListCommunicator implements JavascriptModuleCommunicator {

	private final ReportFilterDataSource dataSource;
	private final Integer filterId;
	private final String searchText;
	private final int startIndex;
	private final int pageSize;

	/**
	 * @param request the prompt list's request
	 * @param dataSource the source of the filter
	 * @throws NumberFormatException when filterId is not a number
	 */
	public PromptListCommunicator(HttpServletRequest request, ReportFilterDataSource dataSource) throws Exception {
		this.dataSource = dataSource;
		this.filterId = Integer.valueOf(request.getParameter("filterId"));
		String search = request.getParameter("searchText");
		this.searchText = search == null || search.trim().length() == 0 ? null : search.trim().toLowerCase();
		this.startIndex = parse(request.getParameter("startIndex"), 0);
		this.pageSize = parse(request.getParameter("pageSize"), -1);
	}

	/**
	 * Communicator for the filters of the report on the user's form.
	 */
	public static PromptListCommunicator reportCommunicator(HttpServletRequest request, SessionBean sessionBean, MIForm form) throws Exception {
		return new PromptListCommunicator(request, new ReportFilterDataSourceImp(form, sessionBean, form.getRwb()));
	}

	private static int parse(String value, int defaultValue) {
		try {
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * @return the matching options (key, value, label) and how many matched in all
	 */
	public AjaxResult reply() {
		Collection<ReportFilterValueModel> values = dataSource.getPromptValues(filterId);
		List<ReportFilterValueModel> matches = new ArrayList<ReportFilterValueModel>();
		if (values != null) {
			for (ReportFilterValueModel value : values) {
				if (searchText == null || (value.getLabel() != null && value.getLabel().toLowerCase().contains(searchText))) {
					matches.add(value);
				}
			}
		}
		JSONArray options = new JSONArray();
		int end = pageSize < 0 ? matches.size() : Math.min(matches.size(), startIndex + pageSize);
		for (int i = Math.max(0, startIndex); i < end; i++) {
			ReportFilterValueModel value = matches.get(i);
			JSONObject option = new JSONObject();
			option.put("key", value.getKey());
			option.put("value", value.getValue());
			option.put("label", value.getLabel());
			options.put(option);
		}
		JSONObject result = new JSONObject();
		result.put("filterId", filterId);
		result.put("total", matches.size());
		result.put("options", options);
		return AjaxResult.createJSONResult(result);
	}
}
