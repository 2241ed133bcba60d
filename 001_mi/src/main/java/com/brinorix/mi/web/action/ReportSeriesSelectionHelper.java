/*
 * Builds AJAX JSON results for a chart's series and aggregation selectors. Each public method
 * first resolves a SelectionContext from the reportId and chartId request parameters, using the
 * report found through HttpReportMap. When that fails, it returns an empty result. Series tabs and
 * options are delegated to ReportSeriesSelection, while the aggregation choices are turned into a
 * JSON array here.
 */
package com.brinorix.mi.web.action;

import com.brinorix.mi.data.ReportSeriesSelection;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.TimeUnit;
import com.brinorix.mi.models.report.ReportAggregationSelectionViewModel;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.LanguageInfoImpl;
import com.brinorix.util.UtilInteger;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ReportSeriesSelectionHelper {

	public static AjaxResult getSeriesSelectionTabs(MIForm miForm, HttpServletRequest request, HttpReportMap reportMap) throws JSONException {

		SelectionContext seriesContext = resolveSelectionContext(miForm, request, reportMap);
		if (null != seriesContext)
			return AjaxResult.createJSONResult(ReportSeriesSelection.getSeriesSelectionTabbedInfoJSON(seriesContext.report, seriesContext.chartId, seriesContext.language));
		else
			return AjaxResult.emptyResult();
	}

	public static AjaxResult getSeriesSelectionOptions(MIForm miForm, HttpServletRequest request, HttpReportMap reportMap) throws JSONException {

		SelectionContext seriesContext = resolveSelectionContext(miForm, request, reportMap);
		if (null != seriesContext) {
			return AjaxResult.createJSONResult(ReportSeriesSelection.getSeriesSelectionOptionsJSON(seriesContext.report, seriesContext.chartId, seriesContext.language));

		} else
			return AjaxResult.emptyResult();
	}

	public static AjaxResult getAggregationSelection(MIForm miForm, HttpServletRequest request, HttpReportMap reportMap) throws JSONException {

		// Passes null selected units through to the view model.
		return getAggregationSelection(miForm, request, reportMap, null);

	}

	public static AjaxResult getAggregationSelection(MIForm miForm, HttpServletRequest request, HttpReportMap reportMap, List<TimeUnit> selectedUnits) throws JSONException {

		SelectionContext seriesContext = resolveSelectionContext(miForm, request, reportMap);
		// An empty result is also returned when the report offers no aggregation selection.
		if (null != seriesContext && null != seriesContext.report && null != seriesContext.chartId) {

			ReportAggregationSelectionViewModel aggSelection = new ReportAggregationSelectionViewModel(seriesContext.report, seriesContext.chartId, selectedUnits);
			if (aggSelection.getReportHasAggregationSelection()) {

				JSONArray selectionArray = new JSONArray();
				String selectedId = aggSelection.getSelectedKey();
				Map selectionValues = aggSelection.getSelectionValuesMap();
				// Each TimeUnit option becomes one object keyed by its text. It has fixed colours
				// and a display name looked up by the same text. Its selected flag is true only
				// when that text equals the selected key; e.g. options A and B with selected key
				// "B" mark only B.
				for (TimeUnit selectionOption : aggSelection.getSelectionOptions()) {
					String id = selectionOption.toString();
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("id", id);
					jsonObject.put("backgroundColor", "#009eec");
					jsonObject.put("color", "white");
					jsonObject.put("selected", id.equals(selectedId));
					jsonObject.put("displayName", selectionValues.get(id));
					selectionArray.put(jsonObject);
				}
				return AjaxResult.createJSONResult(selectionArray);

			}
		} 
		return AjaxResult.emptyResult();
	}

	/**
	 * Returns a context only if reportId parses, the report map finds that report, and chartId
	 * parses. Otherwise it returns null, which callers turn into an empty result.
	 */
	private static SelectionContext resolveSelectionContext(MIForm miForm, HttpServletRequest request, HttpReportMap reportMap) throws JSONException {

		SelectionContext selectionContext = new SelectionContext();
		boolean success = false;

		Integer reportId = UtilInteger.TryParse(request.getParameter("reportId"));
		if (null != reportId) {

			ReportWrapperBean rwb = reportMap.reportMapFindReport(miForm, request, reportId);
			if (null != rwb) {

				Integer chartId = UtilInteger.TryParse(request.getParameter("chartId"));
				if (null != chartId) {

					selectionContext.report = rwb;
					// The language comes from the request, so labels follow the caller's locale
					// settings.
					selectionContext.language = new LanguageInfoImpl(request);
					selectionContext.chartId = chartId;
					success = true;
				}
			}
		}

		return success ? selectionContext : null;
	}

	/**
	 * Carries the report, chart id and language that one selection request needs; all three are
	 * set together.
	 */
	private static class SelectionContext {

		ReportWrapperBean report;
		Integer chartId;
		LanguageInfo language;
	}
}
