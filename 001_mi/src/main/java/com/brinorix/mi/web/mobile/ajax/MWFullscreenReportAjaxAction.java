/*
 * Serves the mobile web fullscreen report view as a Struts AJAX action that dispatches on the
 * "action" request parameter. Handlers either run and render a report into one JSON payload (HTML,
 * CSS, charts, filters, GIS maps, comments, navigation), or change sort, paging and drill state on
 * the displayed report's ReportWrapperBean. Others update the filter, aggregation and GIS map view
 * models. Most handlers find the report through createReportContext, which uses the form's
 * displayed report id, while runReport uses the requested report id. Filter, GIS map and comments
 * models are shared across requests through session attributes, and drill handlers mark report
 * state updated and clear the cached result set.
 */
package com.brinorix.mi.web.mobile.ajax;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.charting.ChartUtil;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.export.MobileExporter;
import com.brinorix.mi.models.comments.ReportCommentsModel;
import com.brinorix.mi.models.filter.PromptListCommunicator;
import com.brinorix.mi.models.filter.ReportFilterDataSource;
import com.brinorix.mi.models.filter.ReportFilterDataSourceImp;
import com.brinorix.mi.models.filter.ReportFilterModel;
import com.brinorix.mi.models.filter.ReportFilterModelFactory;
import com.brinorix.mi.models.filter.ReportFilterModelJSONAdapator;
import com.brinorix.mi.models.filter.ReportFiltersModel;
import com.brinorix.mi.models.filter.ResetFiltersResult;
import com.brinorix.mi.models.report.GISMapModel;
import com.brinorix.mi.models.report.GISMapsModel;
import com.brinorix.mi.models.report.ReportAggregationSelectionViewModel;
import com.brinorix.mi.models.util.ViewModelUtils;
import com.brinorix.mi.process.CachedFilterProcess;
import com.brinorix.mi.process.MIReportGeneratorProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.util.DrillAnywhereObject;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.report.ReportContext;
import com.brinorix.report.component.GoogleMapChartComponent;
import com.brinorix.report.component.ReportChartComponent;
import com.brinorix.report.component.ReportComponent;
import com.brinorix.report.render.CSSRenderer;
import com.brinorix.report.render.HtmlComponentRenderer;
import com.brinorix.report.render.options.MobileWebHtmlOutputOptions;
import com.brinorix.report.render.options.MobileWebRenderOptions;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.Base64;
import com.brinorix.util.Const;
import com.brinorix.util.HttpUtils;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Every handler returns an AjaxResult or throws an exception built by logErrorWithException or an
 * ActionErrorsException.
 */
public class MWFullscreenReportAjaxAction extends MWAjaxAction {

	private static final Logger LOG = Logger.getLogger(MWFullscreenReportAjaxAction.class);

	/**
	 * Session key for the GISMapsModel; getGISMapsModel reads the previous model from it and
	 * stores a new one on every call.
	 */
	private static final String GIS_MAP_MODELS_SESSION_KEY = "GISMapModels";
	/**
	 * Session key for the ReportFiltersModel; only getFiltersModel writes it, and applyFilters
	 * fails if nothing is stored yet, so a run or filter request must come first.
	 */
	private static final String FILTERS_MODEL_SESSION_KEY = "FiltersModel";
	/**
	 * Session key for the ReportCommentsModel, written only by runReport.
	 */
	private static final String COMMENTS_MODEL_SESSION_KEY = "CommentsModel";

	@Override
	protected AjaxResult runAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// Each request must name exactly one handler; a missing name is logged and thrown instead
		// of falling into the unknown-action branch.
		String action = request.getParameter("action");
		if (null == action) {
			throw logErrorWithException(LOG, "'action' not specified.");
		}

		// Stays null for modifyGISMap and can be null from setGISLayerSelection; the check after
		// the dispatch turns that into an empty result.
		AjaxResult result = null;

		if ("RunReport".equals(action)) {
			result = runReport(request);

		} else if ("Sort".equals(action)) {
			result = sortReport(request);
			
		} else if ("SetPageOffset".equals(action)) {
			result = setPageOffset(request);

		} else if ("RunCommand".equals(action)) {
			result = runCommand(request);

		} else if ("RunLinks".equals(action)) {
			result = runLinks(request);

		} else if ("DrillAnywhereMenu".equals(action)) {
			result = buildDrillAnywhereMenu(request);
			
		} else if("ModifyGISMap".equals(action)){
			// Returns nothing, so this branch always ends with the empty result built below.
			modifyGISMap(request);
			
		} else if ("ApplyFilters".equals(action)) {
			result = applyFilters(request);
			
		} else if ("ResetFilters".equals(action)) {
			result = resetFilters(request);
			
		} else if ("InvokeFilterViewMethod".equals(action)) {
			result = invokeFilterViewMethod(request);
			
		} else if ("SetAggregationSelection".equals(action)) {
			result = setAggregationSelection(request);
			
		} else if ("SetGISLayerSelection".equals(action)) {
			result = setGISLayerSelection(request);
		} else if ("RefreshCachedFilters".equals(action)) {
			result = refreshCachedFilters2(request);
		} else if ("getPromptListOptionsInfo".equals(action)) {
			// The prompt-list branch builds its reply from the form and session data and returns
			// it directly, skipping the null check below.
			MIForm miForm = HttpUtils.getForm(request);
			SessionBean sessionData = (SessionBean)request.getSession().getAttribute("SessionData");
			PromptListCommunicator plc = PromptListCommunicator.reportCommunicator(request, sessionData, miForm);
			return plc.reply();

		} else {
			// An unrecognised action name is logged and thrown, so clients get an error rather
			// than an empty reply.
			throw logErrorWithException(LOG, "Unknown action: '" + action + "'.");
		}

		// Gives the client an empty body instead of null when a handler has nothing to send back.
		if (null == result) {
			result = AjaxResult.createResult("", "");
		}
		return result;
	}
	
	// context of the report currently displayed in the form
	private ReportContext createReportContext(HttpServletRequest request) throws ActionErrorsException {
		// Every handler except runReport and the prompt-list branch uses this, so they act on the
		// report id held in the form and not on a request parameter.
		return HttpUtils.getCreateReportContext(request, HttpUtils.getForm(request).getDisplayReportId());
	}
	
	/**
	 * Builds the filter model picked by "filterId", calls the method described by the "json"
	 * parameter on it through ViewModelUtils, and returns the changed model as JSON.
	 */
	private AjaxResult invokeFilterViewMethod(HttpServletRequest request) throws Exception{
		ReportFilterModel filterModel = createFilterModel(request, createReportContext(request));
		
		String json = HttpUtils.getParameter(request, "json", null);
		
		JSONObject jsonObject = new JSONObject(json);
		
		ViewModelUtils.invokeMethod(jsonObject, filterModel);
		
		return AjaxResult.createJSONResult(filterModel);
	}
	
	/**
	 * Refreshes the report's cached filters, then returns a newly built filters model, which
	 * getFiltersModel also stores in the session.
	 */
	private AjaxResult refreshCachedFilters2(HttpServletRequest request) throws ActionErrorsException {
		ReportContext reportContext = createReportContext(request);
		ReportWrapperBean report = reportContext.getReport();

		new CachedFilterProcess(report).refreshCachedFilters();

		return AjaxResult.createJSONResult(new ResetFiltersResult(getFiltersModel(request, reportContext)));
	}
	
	/**
	 * Applies layer on/off choices to the currently displayed map only; "selectionDetails" is a
	 * JSON array such as [{"id":3,"enabled":false}], which disables layer 3.
	 */
	private AjaxResult setGISLayerSelection(HttpServletRequest request) throws ActionErrorsException{
		ReportContext reportContext = createReportContext(request);
		
		GISMapsModel gisMapsModel = getGISMapsModel(request, reportContext);
		
		// Nothing changes if no map is displayed or the index has no model, and the client still
		// gets the empty result.
		if(null != gisMapsModel){
			Integer displayedMapIndex = gisMapsModel.getDisplayedMapIndex();
			
			if(null != displayedMapIndex){
				GISMapModel gisMapModel = gisMapsModel.getMapModel(displayedMapIndex);
				
				if(null != gisMapModel){
					String selectionDetails = HttpUtils.getParameter(request, "selectionDetails", null);
					
					if(null != selectionDetails){
						try {
							JSONArray selectionDetails2 = new JSONArray(selectionDetails);
							
							for(int i=0; i<selectionDetails2.length(); i++){
								JSONObject jo = selectionDetails2.getJSONObject(i);
								
								int id = jo.getInt("id");
								boolean enabled = jo.getBoolean("enabled");
								
								gisMapModel.setLayerEnabled(request, id, enabled);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							return null;
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Builds a fresh aggregation view model for the report's default chart, sets the key from
	 * "selectedKey" (null when the parameter is missing) and returns the model as JSON.
	 */
	private AjaxResult setAggregationSelection(HttpServletRequest request) throws ActionErrorsException{
		
		ReportContext reportContext = createReportContext(request);
		
		ReportWrapperBean report = reportContext.getReport();
		
		ReportAggregationSelectionViewModel aggregationSelection = new ReportAggregationSelectionViewModel(report, report.getDefaultChartId());
		
		String selectedKey = HttpUtils.getParameter(request, "selectedKey", null);
		
		aggregationSelection.setSelectedKey(selectedKey);
		
		return AjaxResult.createJSONResult(aggregationSelection);
	}
	
	/**
	 * Updates zoom and centre on one map or on all maps, depending on "mapIndex".
	 */
	private void modifyGISMap(HttpServletRequest request) throws ActionErrorsException{
		ReportContext reportContext = createReportContext(request);
		
		GISMapsModel gisMapsModel = getGISMapsModel(request, reportContext);
		
		if(null != gisMapsModel){
			// A missing or unparsable index defaults to -1, which selects every map instead of
			// one.
			Integer mapIndex = HttpUtils.tryParseInteger(request, "mapIndex", -1);
			
			List<GISMapModel> gisMapModelList = new LinkedList<GISMapModel>();
			
			// A non-negative index must name an existing map; it also becomes the displayed map
			// that setGISLayerSelection later works on.
			if(mapIndex >= 0){
				GISMapModel mapModel = gisMapsModel.getMapModel(mapIndex);
				
				if(null == mapModel)
					throw logErrorWithException(LOG, "Requested GISMapModel does not exist, map index was: " + mapIndex);
				
				gisMapModelList.add(mapModel);
				
				gisMapsModel.setDisplayedMapIndex(mapIndex);
			}
			else{
				for(int i=0; i<gisMapsModel.getMapCount(); i++)
					gisMapModelList.add(gisMapsModel.getMapModel(i));
			}
			
			for(GISMapModel mapModel : gisMapModelList){
				
				// Each of "zoom", "x" and "y" falls back to the map's current value, so a request
				// carrying only "zoom" keeps the centre as it is; zoom2 and zoom3 hold the x and y
				// centre values.
				Double zoom1 = HttpUtils.tryParseDouble(request, "zoom", mapModel.getZoomMagnification());
				Double zoom2 = HttpUtils.tryParseDouble(request, "x", mapModel.getZoomx());
				Double zoom3 = HttpUtils.tryParseDouble(request, "y", mapModel.getZoomy());
				
				mapModel.setZoomMagnification(zoom1);
				mapModel.setZoom(zoom2, zoom3);
			}
			
			
		}
	}
	
	/**
	 * Builds a filters model, calls reset on it, then builds a second model for the response; that
	 * second model is the one left in the session.
	 */
	private AjaxResult resetFilters(HttpServletRequest request) throws ActionErrorsException{
		ReportContext reportContext = createReportContext(request);
		
		getFiltersModel(request, reportContext).reset();
		
		return AjaxResult.createJSONResult(new ResetFiltersResult(getFiltersModel(request, reportContext)));
	}
	
	/**
	 * Applies client filter values to the session's filters model and returns a freshly built
	 * model so the client sees the stored result.
	 */
	private AjaxResult applyFilters(HttpServletRequest request) throws ActionErrorsException{
		HttpSession session = request.getSession();
		
		ReportFiltersModel filtersModel = (ReportFiltersModel)session.getAttribute(FILTERS_MODEL_SESSION_KEY);
		
		if(null == filtersModel)
			throw logErrorWithException(LOG, "Filters view model does not exist");
		
		String filterValues = HttpUtils.getParameter(request, "filterValues", null);
		
		if(null == filterValues)
			throw logErrorWithException(LOG, "filterValues parameter not found");
		
		Integer reportId = HttpUtils.getForm(request).getDisplayReportId();
		
		if(null == reportId)
			throw logErrorWithException(LOG, "reportId parameter not found");
		
		ReportContext reportContext = createReportContext(request);
		
		// If the session model belongs to a different report than the one displayed, it is rebuilt
		// for the displayed report before values are applied.
		if(!reportId.equals(filtersModel.getReportId()))
			filtersModel = getFiltersModel(request, reportContext);
		
		JSONArray filterValuesJSONArray = null;
		
		try {
			// Parsing and applying are two steps with their own error messages, so a malformed
			// array is told apart from values the adapter rejects.
			filterValuesJSONArray = new JSONArray(new JSONTokener(filterValues));
		} catch (JSONException e) {
			throw logErrorWithException(LOG, "Error forming JSON filters object: " + e.getMessage(), e);
		}
		
		
		try {
			ReportFilterModelJSONAdapator.applyValues(filtersModel, filterValuesJSONArray);
		} catch (JSONException e) {
			throw logErrorWithException(LOG, "Error forming JSON filters object: " + e.getMessage(), e);
		} catch (ReportFilterModelJSONAdapator.ReportFilterJSONAdapatorException e) {
			throw logErrorWithException(LOG, "Error applying filter values: " + e.getMessage(), e);
		}
		
		// Returns a newly built model, not the one the values were applied to; the new model also
		// replaces the session entry.
		return AjaxResult.createJSONResult(getFiltersModel(request, reportContext));
	}

	/**
	 * Sets or clears the override sort on the displayed report; "sortColumn" is a position in the
	 * result set, not a field id.
	 */
	private AjaxResult sortReport(HttpServletRequest request) throws ActionErrorsException {
		String sortDirectionString = HttpUtils.getParameter(request, "sortDirection", null);
		Integer sortColumnExport = HttpUtils.tryParseInteger(request, "sortColumn");

		if (null == sortColumnExport) {
			throw logErrorWithException(LOG, "'sortColumn' not specified or invalid.");
		}

		String sortDirection = null;
		if ("DESC".equals(sortDirectionString)) {
			sortDirection = "DESCENDING";

		} else if ("ASC".equals(sortDirectionString)) {
			sortDirection = "ASCENDING";
		}

		ReportContext reportContext = createReportContext(request);
		ReportWrapperBean report = reportContext.getReport();

		Integer sortColumn = null;
		// Example: field ids {12, 40, 7}, sortColumn=1 and sortDirection=DESC give an override on
		// field 40, DESCENDING; an index of 3 or -1 gives none.
		if (null != sortDirection && sortColumnExport >= 0 && sortColumnExport < report.getResultSet().getFieldIds().length) {
			sortColumn = report.getResultSet().getFieldIds()[sortColumnExport];
		}

		// Any unknown direction or out-of-range index clears both overrides together, so a field
		// is never kept without a direction.
		if (null == sortColumn) {
			sortDirection = null;
		}

		report.setOverrideSortFieldId(sortColumn);
		report.setOverrideSortDirection(sortDirection);

		return AjaxResult.createResult("", "");
	}

	/**
	 * Passes the raw "cmd" string on to HttpUtils for the displayed report; only its presence is
	 * checked here.
	 */
	private AjaxResult runCommand(HttpServletRequest request) throws ActionErrorsException {
		String command = HttpUtils.getParameter(request, "cmd", null);
		if (null == command) {
			throw logErrorWithException(LOG, "'cmd' not specified or invalid.");
		}

		HttpUtils.doReportCommandForDisplayedReport(request, command);

		return AjaxResult.createResult("", "");
	}

	/**
	 * Runs one link action from the "links" JSON array; only the first element is handled and any
	 * others are ignored.
	 */
	private AjaxResult runLinks(HttpServletRequest request) throws ActionErrorsException {
		String linksString = HttpUtils.getParameter(request, "links", null);
		if (null == linksString) {
			throw logErrorWithException(LOG, "'links' not specified or invalid.");
		}

		JSONArray links = new JSONArray(linksString);
		// An empty array changes nothing and still returns an empty result.
		if (links.length() > 0) {
			ReportContext reportContext = createReportContext(request);

			JSONObject link = links.getJSONObject(0);
			String type = link.getString("type");
			// "data" is optional; it is null when absent, which the resetDrill and drillUp
			// branches read as "all levels".
			String data = link.optString("data", null);
			try {
				handleLink(request, reportContext, type, data, link);

			} catch (ActionErrorsException e) {
				throw e;

			} catch (Exception e) {
				throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"), e);
			}
		}

		return AjaxResult.emptyResult();
	}

	/**
	 * Changes drill state by link type; most types decode "data" from Base64 into JSON before
	 * reading it.
	 */
	private void handleLink(HttpServletRequest request, ReportContext reportContext, String type, String dataStringBase64, JSONObject link)
			throws Exception {

		// Drilldown data is one JSON object or an array of them, each holding "t" (field template
		// id), "v" (value) and optionally "c".
		if ("drilldown".equals(type)) {
			String dataString = Base64.decodeToUTF8String(dataStringBase64);
			List<JSONObject> dates = new ArrayList<JSONObject>();
			if (dataString.startsWith("[")) {
				JSONArray dateArray = new JSONArray(dataString);
				for (int ln = 0; ln < dateArray.length(); ln++) {
					dates.add(dateArray.getJSONObject(ln));
				}

			} else {
				dates.add(new JSONObject(dataString));
			}

			ReportWrapperBean report = reportContext.getReport();

			JSONObject link1;
			for (Iterator<JSONObject> iter = dates.iterator(); iter.hasNext();) {
				link1 = iter.next();

				// get fieldTemplateId to drill
				Integer fieldTemplateId = link1.getInt("t");

				// get value, which should be drilled to
				Object fieldValue = link1.get("v");

				// optional code stored together with the value
				String currencyId = link1.optString("c", null);
				// With a "c" code the map keeps value and code as a two-element pair; either way a
				// repeated template id overwrites its earlier entry.
				if (null != currencyId) {
					Map<Integer, String[]> map = (Map) report.getDrillDownMap();
					map.put(fieldTemplateId, new String[] { fieldValue.toString(), currencyId });

				} else {
					Map<Integer, Object> map = (Map) report.getDrillDownMap();
					map.put(fieldTemplateId, fieldValue);
				}
			}

			// Marking the state updated and dropping the result set follow every change to drill
			// state here, as in resetDrill, drillUp and drillanywhere.
			reportContext.reportStateUpdated();
			report.setResultSet(null);

		} else if ("resetDrill".equals(type)) {
			ReportWrapperBean report = reportContext.getReport();

			// if no data has been specified, reset all drilldown and drill anywhere levels
			if (dataStringBase64 == null) {
				report.setDrillDownMap(null);
				report.resetDrillAnywhereObject();
			} else {
				// clear this level and all lower levels
				String dataString = Base64.decodeToUTF8String(dataStringBase64);
				JSONObject json = new JSONObject(dataString);

				// "f" is a report field id; its template is the start of a chain linked by child
				// template ids.
				Integer reportFieldId = json.getInt("f");
				ReportFieldTemplateBean rft = report.getTemplateForField(reportFieldId);

				// remove this drilldown and every one after it
				while (rft != null) {
					report.getDrillDownMap().remove(rft.getFieldTemplateId());
					rft = report.getReportFieldTemplates().get(rft.getChildFieldTemplateId());
				}
				// reset drill anywhere for this report field
				report.resetDrillAnywhereObject(reportFieldId);
			}

			// Resetting any drill also collapses the exploded other section.
			report.setOtherSectionExploded(false);

			reportContext.reportStateUpdated();
			report.setResultSet(null);

		} else if ("drillUp".equals(type)) {
			ReportWrapperBean report = reportContext.getReport();

			// Drill-up works differently for plain drill-down reports and drill-anywhere reports;
			// for any other drill code nothing is removed, but the state is still marked updated.
			if ("DRILLDOWN".equals(report.getReportHeader().getDrillCode())) {
				// remove only one level
				if (dataStringBase64 == null) {
					// Tracks templates removed in this pass so a parent is not treated as the
					// lowest level once its child is gone.
					Set<Integer> alreadyRemoved = new HashSet<Integer>();
					// remove the lowest level from each drilldown
					List<Integer> ids = new ArrayList<Integer>((Set) report.getDrillDownMap().keySet());
					// Example: map holds A and its child B. If B comes first it is removed and
					// recorded, and A is then kept through alreadyRemoved; if A comes first it is
					// kept because B is still in the map. Either way only B goes.
					for (Integer nextId : ids) {
						ReportFieldTemplateBean rft = report.getReportFieldTemplates().get(nextId);
						// the item has a child and we found that in the list, we leave this one in
						if (rft.getChildFieldTemplateId() != null && report.getDrillDownMap().containsKey(rft.getChildFieldTemplateId())
								|| alreadyRemoved.contains(rft.getChildFieldTemplateId())) {
							continue;
						} else {
							report.getDrillDownMap().remove(nextId);
							alreadyRemoved.add(nextId);
						}
					}
				} else {
					String dataString = Base64.decodeToUTF8String(dataStringBase64);
					JSONObject json = new JSONObject(dataString);

					// Here "t" is a field template id; the level it names stays, and only the
					// levels below it are removed.
					Integer reportFieldId = json.getInt("t");
					// remove a specific level
					ReportFieldTemplateBean rft = report.getReportFieldTemplates().get(reportFieldId);
					// we want to remove from the child of this
					if (rft != null) {
						rft = report.getReportFieldTemplates().get(rft.getChildFieldTemplateId());
					}
					// remove each item from there
					while (rft != null) {
						report.getDrillDownMap().remove(rft.getFieldTemplateId());
						rft = report.getReportFieldTemplates().get(rft.getChildFieldTemplateId());
					}
				}

			} else if ("DRILLANYWHERE".equals(report.getReportHeader().getDrillCode())) {
				// if no param passed, drill up every report field
				if (dataStringBase64 == null) {
					// With no data every report field goes up one drill-anywhere step.
					Set<Integer> fieldIds = report.getFields().keySet();
					for (Integer id : fieldIds) {
						report.drillAnywhereUp(id);
					}
				} else {
					String dataString = Base64.decodeToUTF8String(dataStringBase64);
					JSONObject json = new JSONObject(dataString);

					Integer reportFieldId = json.getInt("t");
					// With data, "t" is a report field id whose drill-anywhere history is rewound.
					report.rewindDrillAnywhere(reportFieldId);
				}
			}

			reportContext.reportStateUpdated();
			report.setResultSet(null);

		} else if ("drillanywhere".equals(type)) {
			// Data carries "f" (report field id), "v" (value) and, for OLAP sources, "u"; the
			// target report "drillTo" comes from the link object itself.
			String dataString = Base64.decodeToUTF8String(dataStringBase64);
			JSONObject dateObjectFull = new JSONObject(dataString);

			Integer reportFieldId = dateObjectFull.getInt("f");
			Object value = dateObjectFull.get("v");
			Integer newReportId = link.getInt("drillTo");

			ReportWrapperBean report = reportContext.getReport();
			String valueUnitCode = null;
			Integer newReportFt;
			DrillAnywhereObject lastDrillAnywhereObject = report.getLastDrillAnywhereObject(reportFieldId);

			// The first drill on a field starts from the field's own template, and later drills
			// continue from the template reached by the last drill.
			if (lastDrillAnywhereObject == null) {
				// no drill anywhere done yet for this field, take the template of the field itself
				ReportFieldBean rfb = report.getFields().get(reportFieldId);
				newReportFt = rfb.getFieldTemplateId();
			} else {
				newReportFt = lastDrillAnywhereObject.getNewReportFieldTemplateId();
			}

			if (report.isOlapSource()) {
				// Only OLAP sources need a unit code, and for them a missing "u" throws.
				valueUnitCode = dateObjectFull.getString("u");
			}
			report.setNextDrillAnywhereObject(new DrillAnywhereObject(reportFieldId, newReportFt, value.toString(), newReportId, valueUnitCode));
			report.setLastRunBookmarkId(Const.ZERO);

			reportContext.reportStateUpdated();
			report.setResultSet(null);

		} else if ("drillother".equals(type)) {
			// Only the flag is set; unlike the other drill types the result set is not cleared
			// here.
			reportContext.getReport().setOtherSectionExploded(true);

		} else if ("drillthrough".equals(type)) {
			// Decoded data holds "r" (target report) and optional "l", a list of field mappings
			// with "f" and any of "v1", "v2", "vu".
			String dataString = Base64.decodeToUTF8String(dataStringBase64);
			JSONObject data2 = new JSONObject(dataString);

			Integer reportId = reportContext.getReport().getReportId();
			Integer toReportId = data2.getInt("r");
			// Example: report 5, r=9 and l=[{"f":3,"v1":"x"}] give "DRILL|5|9|DRILL|3=" followed
			// by "x" encoded with UtilString.URLEncode.
			String cmd = "DRILL|" + reportId + "|" + toReportId + "|DRILL";

			JSONArray reportLinkFieldMaps = data2.optJSONArray("l");

			if (null != reportLinkFieldMaps) {
				for (int ln = 0; ln < reportLinkFieldMaps.length(); ln++) {
					JSONObject reportLinkFieldMap = reportLinkFieldMaps.getJSONObject(ln);
					Integer fromReportFieldId = reportLinkFieldMap.getInt("f");

					if (reportLinkFieldMap.has("v1"))
						cmd += ("|" + fromReportFieldId + "=" + UtilString.URLEncode(reportLinkFieldMap.getString("v1")));
					
					if (reportLinkFieldMap.has("v2"))
						cmd += ("|" + fromReportFieldId + "V2=" + UtilString.URLEncode(reportLinkFieldMap.getString("v2")));
					
					if (reportLinkFieldMap.has("vu"))
						cmd += ("|" + fromReportFieldId + "VALUEUNITCODE=" + UtilString.URLEncode(reportLinkFieldMap.getString("vu")));
				}
			}

			HttpUtils.doReportCommandForDisplayedReport(request, cmd);

		} else {
			// Thrown as a plain Exception, which runLinks wraps into an ActionErrorsException.
			throw new Exception("Unsupported link type: " + type);
		}
	}
	
	/**
	 * Stores "reportDisplayOffset" on the displayed report; the value is only checked to be an
	 * integer, not against a range.
	 */
	private AjaxResult setPageOffset(HttpServletRequest request) throws ActionErrorsException{
		ReportContext reportContext = createReportContext(request);

		ReportWrapperBean report = reportContext.getReport();

		Integer reportDisplayOffset = HttpUtils.tryParseInteger(request, "reportDisplayOffset");
		if (null == reportDisplayOffset) {
			throw logErrorWithException(LOG, "'reportDisplayOffset' not specified or invalid.");
		}

		report.setReportDisplayOffset(reportDisplayOffset);

		return AjaxResult.createResult("", "");
	}
	
	/**
	 * Builds the drill-anywhere menu JSON from a command such as "DRILLANYWHERE|12|abc|34", which
	 * gives 12, 34 and "abc" to MobileExporter.
	 */
	private AjaxResult buildDrillAnywhereMenu(HttpServletRequest request) throws ActionErrorsException {
		String command = HttpUtils.getParameter(request, "cmd", null);
		if (null == command) {
			throw logErrorWithException(LOG, "'cmd' not specified or invalid.");
		}

		// The prefix is removed only when it is at the very start; without it the command must
		// already be the three-part form.
		if (0 == command.indexOf("DRILLANYWHERE|")) {
			command = command.substring("DRILLANYWHERE|".length());
		}

		// String.split drops trailing empty parts, so "12|abc|" gives two parts and is rejected.
		String[] dependencies = command.split("\\|");
		if (3 != dependencies.length) {
			throw logErrorWithException(LOG, "Incorrect drill anywhere menu format: '" + command + "'.");
		}

		try {
			MIForm form = HttpUtils.getForm(request);
			SessionBean sd = (SessionBean) request.getSession().getAttribute("SessionData");
			String menu = MobileExporter.getDrillAnywhereMenu(form, Integer.parseInt(dependencies[0]), Integer.parseInt(dependencies[2]), dependencies[1], sd).toString();
			return AjaxResult.createResult(menu, "text/x-json");

		} catch (Exception e) {
			throw logErrorWithException(LOG, "Error generating drill anywhere menu using input: '" + command + "', " + e.getMessage() + ".", e);
		}
	}

	/**
	 * Runs (or skips running) the requested report, renders it to HTML and CSS, and packs it with
	 * all view models into one JSON result.
	 */
	private AjaxResult runReport(HttpServletRequest request) throws ActionErrorsException {

		MIForm miForm = HttpUtils.getForm(request);
		HttpSession session = request.getSession();
		SessionBean sessionData = (SessionBean)session.getAttribute("SessionData");
		// Uses the requested report id, unlike the other handlers, which use the displayed one.
		ReportContext reportContext = HttpUtils.getCreateReportContext(request, HttpUtils.getRequestedReportId(request));
		ReportWrapperBean report = reportContext.getReport();

		final MobileWebRenderOptions options = new MobileWebRenderOptions(request, reportContext);

		// Related reports are loaded once and the report's flag marks them as loaded.
		if(!report.isRelatedreportsloaded())
			MIReportProcess.loadRelatedReports(null, report, sessionData, false, true);

		// Check for draft status or wait for prompts format
		ReportFormatBean format = report.getReportFormat("TITLE||WAITFORPROMPT");
		// hasFormat is true when the report is a draft or its WAITFORPROMPT format code is "TRUE";
		// otherwise it is false.
		boolean hasFormat = !"DRAFT".equals(report.getReportHeader().getReportStatusCode()) && (format == null || !"TRUE".equals(format.getFormatCode())) ? false : true;

		// The run is skipped only on the opening request of such a report; it then renders with
		// RUN_NODISPLAYFILTERS as its run error.
		if (!"true".equals(request.getParameter("openingReport")) || !hasFormat) {
			ActionErrors actionErrors = MIReportGeneratorProcess.runReport(reportContext, null, true, options);
			if (null != actionErrors) {
				throw new ActionErrorsException(actionErrors);
			}

		} else {
			report.setRunError(ReportWrapperBean.RunError.RUN_NODISPLAYFILTERS);
		}

		MobileWebHtmlOutputOptions outputOptions = new MobileWebHtmlOutputOptions(request, reportContext.getReport().getReportId().toString());

		// Rendering happens even when the run was skipped, so the client always gets HTML and CSS.
		ReportComponent reportComponent = ReportComponent.create(reportContext, options);
		HtmlComponentRenderer renderer = new HtmlComponentRenderer(reportContext, options, outputOptions);
		renderer.render(reportComponent);
		String reportString = renderer.getHtml();

		String css = new CSSRenderer(reportContext).renderCSS(options, outputOptions);

		try {
			JSONObject jo = new JSONObject();
			jo.put("reportId", report.getReportHeader().getReportId());
			jo.put("displayedReportId", miForm.getDisplayReportId());
			jo.put("reportName", report.getReportHeader().getReportName());
			jo.put("reportHTML", reportString);
			jo.put("css", css);

			// Building the GIS and filters models here also stores fresh copies in the session for
			// the follow-up map and filter actions.
			GISMapsModel gisMapsModel = getGISMapsModel(request, reportContext);

			ReportFiltersModel filtersModel = getFiltersModel(request, reportContext);
			ReportCommentsModel commentsModel = new ReportCommentsModel(HttpUtils.getForm(request), sessionData, report);
			session.setAttribute(COMMENTS_MODEL_SESSION_KEY, commentsModel);

			jo.put("reportMode", options.getReportDisplayTemplate());

			String reportTemplate = report.getReportHeader().getReportTemplateCode();

			// A report-and-chart template without a usable chart is sent as "REPORT".
			if ("REPORTANDCHART".equals(reportTemplate) && !report.hasUsableChart()) {
				reportTemplate = "REPORT";
			}

			if (null != reportTemplate) {
				jo.put("reportTemplateMode", reportTemplate);
			}

			MobileExporter.addRelatedReports(jo, report, sessionData);
			// Sorting, paging, series and breadcrumb data are added only after an error-free run,
			// so a skipped opening run leaves them out.
			if (report.getRunError() == ReportWrapperBean.RunError.RUN_NOERROR) {
				MobileExporter.addSortableTableColumns(jo, reportContext);
				MobileExporter.addReportPages(jo, reportContext.getReport(), options);
				MobileExporter.addSeriesSelection(jo, reportContext, options);
				MobileExporter.addBreadCrumbs(jo, reportContext, options);
			}

			// org.json's bean constructor serialises each view model through its public getters.
			jo.put("GISMaps", new JSONObject(gisMapsModel));
			jo.put("Filters", new JSONObject(filtersModel));
			jo.put("Comments", new JSONObject(commentsModel));
			jo.put("AggregationSelection", new JSONObject(new ReportAggregationSelectionViewModel(report, report.getDefaultChartId())));

			JSONArray chartArray = new JSONArray();

			// One entry per chart component; "animation" is true when the chart has an SVG image
			// key, and map charts add a "gmap" object.
			for (ReportChartComponent chartComponent : reportComponent.getAllChartComponents()) {
				JSONObject chartJson = new JSONObject();

				chartJson.put("chartId", chartComponent.getChartId());
				chartJson.put("animation", chartComponent.getSvgChartImgKey() != null);
				chartJson.put("chartScale", chartComponent.getChart().getScale());
				chartJson.put("sectionIndex", chartComponent.getChart().getSectionIndex());

				if (chartComponent instanceof GoogleMapChartComponent) {
					chartJson.put("gmap", ((GoogleMapChartComponent) chartComponent).toJSONObject());
				}

				chartArray.put(chartJson);
			}

			jo.put("charts", chartArray);

			// Active-chart flags are sent only when enabled for the report's client organisation.
			if (ChartUtil.isActiveChartsEnabled(reportContext.getIpClientOrg())) {
				jo.put("activeCharts", true);
				jo.put("activeChartsStyle", ChartUtil.getActiveChartsStyle(reportContext.getIpClientOrg()));
			}

			return AjaxResult.createJSONResult(jo);

		} catch (JSONException e) {
			throw logErrorWithException(LOG, e.getMessage(), e);
		}
	}
	
	/**
	 * Always builds a new model from a new data source and overwrites the session entry, so
	 * callers get current data and any earlier model in the session is dropped.
	 */
	private ReportFiltersModel getFiltersModel(HttpServletRequest request, ReportContext reportContext) throws ActionErrorsException{
		HttpSession session = request.getSession();
		
		ReportFilterDataSource filterDataSource = createFilterDataSource(request, reportContext);
		
		ReportFiltersModel filtersModel = new ReportFiltersModel(filterDataSource);
		
		session.setAttribute(FILTERS_MODEL_SESSION_KEY, filtersModel);
		
		return filtersModel;
	}
	
	/**
	 * Passes the previous session model into the new one's constructor, then replaces the session
	 * entry with the new model.
	 */
	private GISMapsModel getGISMapsModel(HttpServletRequest request, ReportContext reportContext) throws ActionErrorsException{
		HttpSession session = request.getSession();
		
		SessionBean sd = (SessionBean)session.getAttribute("SessionData");
		
		GISMapsModel existingModel = (GISMapsModel)session.getAttribute(GIS_MAP_MODELS_SESSION_KEY);
		
		GISMapsModel gisMapsModel = new GISMapsModel(sd, reportContext, existingModel);
		
		session.setAttribute(GIS_MAP_MODELS_SESSION_KEY, gisMapsModel);
		
		return gisMapsModel;
	}
	
	/**
	 * "filterId" is passed on as null when missing or not an integer; the factory decides the
	 * result.
	 */
	private ReportFilterModel createFilterModel(HttpServletRequest request, ReportContext reportContext) throws ActionErrorsException, Exception{
		ReportFilterDataSource filterDataSource = createFilterDataSource(request, reportContext);

		Integer filterId = HttpUtils.tryParseInteger(request, "filterId");

		return ReportFilterModelFactory.createFilterModelInstance(filterDataSource, filterId);
	}
	
	/**
	 * Builds a new data source on each call from the form, session data and the context's report.
	 */
	private ReportFilterDataSource createFilterDataSource(HttpServletRequest request, ReportContext reportContext) throws ActionErrorsException {
		HttpSession session = request.getSession();
		
		MIForm miForm = HttpUtils.getForm(request);
		
		SessionBean sd = (SessionBean) session.getAttribute("SessionData");
		
		return new ReportFilterDataSourceImp(miForm, sd, reportContext.getReport());
	}
}
