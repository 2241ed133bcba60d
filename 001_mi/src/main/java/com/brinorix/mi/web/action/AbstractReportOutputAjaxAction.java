package com.brinorix.mi.web.action;

import com.brinorix.content.process.ContentTagProcess;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.charting.ChartUtil;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.ReportWrapperBean.RunError;
import com.brinorix.mi.models.report.ReportDefinitionModel;
import com.brinorix.mi.models.report.ReportDefinitionModelReportImpl;
import com.brinorix.mi.models.report.ReportDrillAnywhereModelImpl;
import com.brinorix.mi.models.report.ReportDrillDownModelReportImpl;
import com.brinorix.mi.models.report.ReportOutputModelImpl;
import com.brinorix.mi.process.AnnotationProcess;
import com.brinorix.mi.process.BookmarkProcess;
import com.brinorix.mi.process.MIReportGeneratorProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportChartProcess;
import com.brinorix.mi.process.ReportFormatProcess;
import com.brinorix.mi.process.ReportHeaderProcess;
import com.brinorix.mi.process.ReportRunner.RunMode;
import com.brinorix.mi.util.DrillAnywhereObject;
import com.brinorix.mi.util.ReportFieldComparator;
import com.brinorix.mi.util.background.QueueItem;
import com.brinorix.mi.util.background.QueueItem.State;
import com.brinorix.mi.util.background.QueueListener;
import com.brinorix.mi.util.background.ReportListener;
import com.brinorix.mi.widgetcanvas.IconWidget;
import com.brinorix.mi.widgetcanvas.ImageWidget;
import com.brinorix.mi.widgetcanvas.RectangleWidget;
import com.brinorix.mi.widgetcanvas.ReportChartWidget;
import com.brinorix.mi.widgetcanvas.TextWidget;
import com.brinorix.mi.widgetcanvas.WidgetCanvas;
import com.brinorix.mi.widgetcanvas.WidgetCanvasProcess;
import com.brinorix.mi.widgetcanvas.WidgetItem;
import com.brinorix.process.TextProcess;
import com.brinorix.report.ReportContext;
import com.brinorix.report.ReportContextSessionImpl;
import com.brinorix.report.component.MultiChartComponent;
import com.brinorix.report.component.ReportChartComponent;
import com.brinorix.report.component.ReportComponent;
import com.brinorix.report.render.HtmlComponentRenderer;
import com.brinorix.report.render.options.HtmlOutputOptions;
import com.brinorix.report.render.options.RenderOptions;
import com.brinorix.report.result.ReportDataValue;
import com.brinorix.report.result.ReportExecutionResult;
import com.brinorix.report.result.ReportResultSet;
import com.brinorix.report.result.ReportResultSetSection;
import com.brinorix.report.result.ResultUtil;
import com.brinorix.report.result.SimpleValueMatcher;
import com.brinorix.report.result.modifier.FormatResultSetModifier;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.Base64;
import com.brinorix.util.BrowserInfo;
import com.brinorix.util.Const;
import com.brinorix.util.UtilInteger;
import com.brinorix.util.UtilString;
import com.brinorix.web.action.AjaxAction;

import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractReportOutputAjaxAction extends AjaxAction
{
	private static final Logger logger = Logger.getLogger(AbstractReportOutputAjaxAction.class.getName());
	
	/**
	 * Load a report definition for a given reportId.
	 * 
	 * @param reportId
	 *            reportId to load.
	 * @param sessionBean
	 *            session object.
	 * @return loaded report.
	 * @throws ActionErrorsException
	 */
	protected ReportWrapperBean loadReport(Integer reportId, SessionBean sessionBean) throws ActionErrorsException
	{
		ReportWrapperBean report = null;
		// Get report and executable queries
		report = MIReportProcess.loadReport(null, reportId, sessionBean.getPersonSearchIpOrg());
		// Get related reports
		if (report != null) {
			MIReportProcess.loadRelatedReports(null, report, sessionBean, true);
		}
		// Load bookmarks
		throwErrors(BookmarkProcess.loadReportBookmarks(null, report, sessionBean.getPrsnBean().getIpPerson(),
				sessionBean.getPersonSearchIpOrg()));
		throwErrors(BookmarkProcess.loadReportHistory(null, report, sessionBean.getPrsnBean().getIpPerson(), sessionBean
				.getPersonSearchIpOrg()));
		return report;
	}
	
	/**
	 * Load a report definition for a given report view code and report name.
	 * 
	 * @param viewCode
	 *            report view code.
	 * @param reportName
	 *            report name.
	 * @param sessionBean
	 *            session object.
	 * @return loaded report.
	 * @throws ActionErrorsException
	 */
	protected ReportWrapperBean loadReport(String viewCode, String reportName, SessionBean sessionBean) throws ActionErrorsException
	{
		ReportHeaderBean header = ReportHeaderProcess.loadReportHeader(null, viewCode, reportName);
		if (header == null) {
			return null;
		}
		return loadReport(header.getReportId(), sessionBean);
	}
	
	/**
	 * Load a report definition from a report key.
	 * 
	 * @param reportKey
	 * @param request
	 * @return loaded report.
	 */
	protected ReportDefinitionModel loadReportDefinition(String reportKey, HttpServletRequest request) throws ActionErrorsException
	{
		HttpSession session = request.getSession();
		ReportContext context = getContext(session, reportKey);
		SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
		if (context == null) {
			// No context yet, so load the report and store a new context for it
			ReportWrapperBean report = loadReport(getReportIdForReportKey(reportKey), sessionBean);
			context = new ReportContextSessionImpl(report, request.getRemoteHost(), RunMode.Report, sessionBean);
			setContext(session, reportKey, context);
		}
		return new ReportDefinitionModelReportImpl(context.getReport(), sessionBean);
	}
	
	/**
	 * Run the report and set up its annotations.
	 * 
	 * @param session
	 *            session object.
	 * @param context
	 *            report context object.
	 * @param listener
	 *            listener object to be used to capture the result
	 * @param forceRun
	 * 			  force the report to rerun.
	 * @param renderOptions
	 *            render options to render the report.
	 * @throws ActionErrorsException when errors occurred.
	 */
	protected void rerunReport(HttpSession session, ReportContext context, QueueListener listener, boolean forceRun, RenderOptions renderOptions) throws ActionErrorsException
	{
		// Report Run
		MIReportGeneratorProcess.runReport(context, listener, forceRun, renderOptions);
		AnnotationProcess.setupAnnotations(context);
	}
	
	/**
	 * Get the state and model properties of the given listener.
	 * 
	 * @param request
	 *            request object.
	 * @param context
	 *            report context object.
	 * @param listener
	 *            listener object to be queried.
	 * @param reportKey
	 *            key used to identify the report.
	 * @param doNotRegisterListener
	 * 			  treat the listener as complete without querying its state.
	 * @return result object with state, listenerUUID and model properties present.
	 * @throws Exception when errors occurred.
	 */
	protected JSONObject getJsonListenerOutput(HttpServletRequest request, ReportContext context, QueueListener listener, String reportKey, boolean doNotRegisterListener) throws Exception
	{
		JSONObject result = new JSONObject();
		// Null listener is allowed here so don't throw exceptions on a null listener.
		QueueItem.State state = (listener != null && !doNotRegisterListener) ? listener.getState() : State.Complete;
		if (state == null) {
			state = State.Complete;
		}
		result.put("state", state);
		// Populate the listener UUID on each request.
		if (listener != null) {
			result.put("listenerUUID", listener.getUUID().toString());
		}
		result.put("model", "");
		if ((State.Complete.equals(state) || State.Cancelled.equals(state)) && context != null && reportKey != null && listener != null) {
			ReportExecutionResult output = null;
			if (listener instanceof ReportListener) {
				output = ((ReportListener) listener).getResult();
			}
			if (output == null) {
				output = new ReportExecutionResult(context, getRenderOptions(request, reportKey));
			}
			JSONObject theOutputModel = getOutputModel(request, output, reportKey, getOutputOptions(request, reportKey));
			// Populate the report runtime.
			if (context.getReport().getResultSet() == null) {
				theOutputModel.put("reportRunTime", -1);
			} else {
				theOutputModel.put("reportRunTime", System.currentTimeMillis() - listener.getCreationTime());
			}
			result.put("model", theOutputModel);
			// Remove the listener from the session once we've got the result.
			unregisterBackgroundListener(request.getSession(), reportKey, listener.getUUID().toString());
		}
		return result;
	}
	
	/**
	 * Run the given report command for the given report.
	 * 
	 * @param session
	 * @param report
	 * @param sessionBean
	 * @param commandId
	 * @return always null.
	 * @throws ActionErrorsException
	 */
	protected JSONObject runReportCommand(HttpSession session, ReportWrapperBean report, SessionBean sessionBean, String commandId) throws ActionErrorsException
	{
		Map<Integer, ReportWrapperBean> reportMap = new HashMap<Integer, ReportWrapperBean>();
		reportMap.put(report.getReportId(), report);
		MIReportProcess.doReportCommand(sessionBean, commandId, reportMap);
		// No details are returned to the client.
		return null;
	}
	
	/**
	 * Save the size of a chart on re-size.
	 * 
	 * @param report
	 *            report wrapper object.
	 * @param height
	 *            height of chart.
	 * @param width
	 *            width of chart.
	 * @throws ActionErrorsException when errors have occurred.
	 */
	protected void resizeChart(ReportWrapperBean report, int height, int width, Integer chartId) throws ActionErrorsException
	{
		ReportFormatBean reportFormat = new ReportFormatBean();
		reportFormat.setReportId(report.getReportHeader().getReportId());
		reportFormat.setEntityCode("CHART");
		reportFormat.setFormatTypeCode("HEIGHT");
		reportFormat.setFormatValue(height);
		reportFormat.setChartId(chartId);
		throwErrors(ReportFormatProcess.saveReportFormat(null, report, reportFormat, false));
		
		reportFormat.setFormatTypeCode("WIDTH");
		reportFormat.setFormatValue(width);
		throwErrors(ReportFormatProcess.saveReportFormat(null, report, reportFormat, true));
	}
	
	/**
	 * Updates the chart position for the given direction.
	 * 
	 * @param report
	 *            report wrapper object.
	 * @param sessionBean
	 *            session object.
	 * @param direction
	 *            the direction of the swapping that could be (top-left, top-right, right-top, right-bottom, bottom-right, bottom-left, left-bottom, left-top).
	 * @throws ActionErrorsException
	 */
	protected void repositionChart(ReportWrapperBean report, SessionBean sessionBean, String direction) throws ActionErrorsException
	{
		String chartPosition = null;
		String chartPositionRelativeTo = null;
		if ("top-left".equals(direction)) {
			chartPosition = "TOP";
			chartPositionRelativeTo = "LEFT";
		} else if ("top-right".equals(direction)) {
			chartPosition = "TOP";
			chartPositionRelativeTo = "RIGHT";
		} else if ("right-top".equals(direction)) {
			chartPosition = "RIGHT";
			chartPositionRelativeTo = "TOP";
		} else if ("right-bottom".equals(direction)) {
			chartPosition = "RIGHT";
			chartPositionRelativeTo = "BOTTOM";
		} else if ("bottom-right".equals(direction)) {
			chartPosition = "BOTTOM";
			chartPositionRelativeTo = "RIGHT";
		} else if ("bottom-left".equals(direction)) {
			chartPosition = "BOTTOM";
			chartPositionRelativeTo = "LEFT";
		} else if ("left-bottom".equals(direction)) {
			chartPosition = "LEFT";
			chartPositionRelativeTo = "BOTTOM";
		} else if ("left-top".equals(direction)) {
			chartPosition = "LEFT";
			chartPositionRelativeTo = "TOP";
		}
		
		throwErrors(MIReportProcess.updateChartPosition(report, chartPosition, chartPositionRelativeTo, sessionBean));
	}
	
	/**
	 * Update the width of a field that has been resized.
	 * 
	 * @param report
	 *            report wrapper object.
	 * @param fieldId
	 *            fieldId that has been resized.
	 * @param width
	 *            new width of field.
	 * @throws ActionErrorsException when errors have occurred.
	 */
	protected void updateFieldWidth(ReportWrapperBean report, Integer fieldId, int width) throws ActionErrorsException
	{
		ReportFormatBean fieldWidthFormat = new ReportFormatBean();
		fieldWidthFormat.setReportId(report.getReportId());
		fieldWidthFormat.setEntityCode("REPORTFIELD");
		fieldWidthFormat.setEntityId(fieldId);
		fieldWidthFormat.setFormatTypeCode("COLUMNWIDTH");
		fieldWidthFormat.setFormatValue(width);
		throwErrors(ReportFormatProcess.saveReportFormat(null, report, fieldWidthFormat, true));
	}
	
	/**
	 * Move a field so that it is placed after another field.
	 * 
	 * @param report
	 *            report wrapper object.
	 * @param fieldId
	 *            fieldId that has been moved.
	 * @param afterFieldId
	 *            the field id that this field will be placed after. A null(no) value represents the absolute beginning. In other words, the top of the row/column
	 *            list.
	 * @throws ActionErrorsException when errors have occurred.
	 */
	protected void moveField(ReportWrapperBean report, Integer fieldId, Integer afterFieldId) throws ActionErrorsException
	{
		String output = report.getReportHeader().getDataOutputCode();
		List<ReportFieldBean> listOfFields = new ArrayList<ReportFieldBean>();
		
		if ("COLUMN".equals(output)) {
			for (ReportFieldBean field : report.getFields().values()) {
				if ("COLUMN".equals(field.getOutputLocationCode()) || "MEASURE".equals(field.getOutputLocationCode())) {
					listOfFields.add(field);
				}
			}
		} else if ("ROW".equals(output)) {
			for (ReportFieldBean field : report.getFields().values()) {
				if ("ROW".equals(field.getOutputLocationCode()) || "ROWMEASURE".equals(field.getOutputLocationCode())) {
					listOfFields.add(field);
				}
			}
		} else {
			return;
		}
		
		if (listOfFields.isEmpty()) {
			return;
		}
		// Now sort the field list so that we can move them about.
		Collections.sort(listOfFields, new ReportFieldComparator());
		// First remove the field we want from the list
		ReportFieldBean actualField = null;
		for (int i = 0; i < listOfFields.size(); i++) {
			if (listOfFields.get(i).getFieldId().equals(fieldId)) {
				actualField = listOfFields.remove(i);
				break;
			}
		}
		// If we didn't find the field, then just return
		if (actualField == null) {
			return;
		}
		// Now insert the field after the field specified in "afterFieldId".
		if (afterFieldId != null) {
			boolean fieldInserted = false;
			for (int i = 0; i < listOfFields.size(); i++) {
				if (listOfFields.get(i).getFieldId().equals(afterFieldId)) {
					listOfFields.add(i + 1, actualField);
					fieldInserted = true;
					break;
				}
			}
			// If the after field id is not found for some reason, insert it at the end.
			if (!fieldInserted) {
				listOfFields.add(actualField);
			}
		} else {
			listOfFields.add(0, actualField);
		}
		// We want to re-order the fields in case they are now out of sync
		for (int i = 0; i < listOfFields.size(); i++) {
			listOfFields.get(i).setSortOrder(i + 1);
		}
		throwErrors(MIReportProcess.saveReportFields(report));
	}
	
	/**
	 * Delete the specified annotation.
	 * 
	 * @param sessionBean
	 *            session bean.
	 * @param report
	 *            report wrapper object.
	 * @param annoSortOrder
	 *            the index order of the annotation.
	 * @throws ActionErrorsException when errors have occurred.
	 */
	protected void deleteAnnotation(SessionBean sessionBean, ReportWrapperBean report, int annoSortOrder) throws ActionErrorsException
	{
		if (sessionBean.getCurrRole().isCRUD("ANNOTATIONS", "D")) {
			ReportWrapperBean.DateAnnotation annoBean = report.getDateAnnotations().get(annoSortOrder);
			if (annoBean != null) {
				// throw an exception if there's a problem.
				throwErrors(new TextProcess().hardDeleteText(null, annoBean.getTeb().getTextId()));
				report.getDateAnnotations().remove((Integer) annoSortOrder);
				// Remove the annotation from the related reports as well if the level is VIEW or ORGANISATION
				if ("VIEW".equals(annoBean.getLevel()) || "ORGANISATION".equals(annoBean.getLevel())) {
					Integer keyDel = null;
					for (ReportWrapperBean r : report.getRelatedReports().values()) {
						if ("VIEW".equals(annoBean.getLevel())) {
							if (!report.getReportHeader().getViewId().equals(r.getReportHeader().getViewId())) {
								continue;
							}
						}
						keyDel = null;
						for (Integer key : r.getDateAnnotations().keySet()) {
							if ((r.getDateAnnotations().get(key)).getTeb().getTextId().equals(annoBean.getTeb().getTextId())) {
								keyDel = key;
								break;
							}
						}
						if (keyDel != null) {
							r.getDateAnnotations().remove(keyDel);
						}
					}
				}
				
				// Delete from content tags
				ContentTagProcess.deleteContentTag(null, annoBean.getTeb().getIpOrg(), "DATEANNOTAG", annoBean.getTeb().getTextId());
			}
		}
	}
	
	/**
	 * Apply the series selected for the given chart
	 * 
	 * @param report
	 *            report wrapper object.
	 * @param chartId
	 *            chart id for chart that has been changed.
	 * @param selectedSeries
	 *            the selected series.
	 * @return always null.
	 * @throws Exception when errors have occurred.
	 */
	protected JSONObject applySeriesSelection(HttpSession session, ReportWrapperBean report, Integer chartId, String[] selectedSeries) throws Exception
	{
		List<String> list = report.getChartShowSeriesList(chartId);
		list.clear();
		// Create a list from the array and assign it to the list we have for the chart.
		list.addAll(Arrays.asList(selectedSeries));
		report.setShowMetricsSet(!list.isEmpty());
		return null;
	}
	
	/**
	 * Remove the series selected for the given chart
	 * 
	 * @param report
	 *            report wrapper object.
	 * @param chartId
	 *            the chart id to remove the series from.
	 * @param fieldId
	 *            fieldId of series to remove.
	 * @throws Exception when errors have occurred.
	 */
	protected void removeSeriesSelection(ReportWrapperBean report, Integer chartId, Integer fieldId) throws Exception
	{
		List<String> list = report.getChartShowSeriesList(chartId);
		list.remove(fieldId.toString());
		report.setShowMetricsSet(!list.isEmpty());
	}
	
	/**
	 * Apply the brushing action from the given chart
	 * 
	 * @param report
	 *            report wrapper object.
	 * @param mode
	 *            brushing mode.
	 * @param values
	 *            data values passed from charts to brush on.
	 * @return always null.
	 * @throws Exception when errors have occurred.
	 */
	protected JSONObject applyBrushing(HttpSession session, ReportWrapperBean report, String mode, String values) throws Exception
	{
		if (mode.equals("doBrushingInclude") || mode.equals("doBrushingExclude")) {
			if (!UtilString.isNullOrEmpty(values)) {
				String[] valuesArray = values.split("\\|\\|\\|");
				String[] domainValues = valuesArray[0].split("\\|\\|");
				String[] rangeValues;
				if (valuesArray.length > 1) {
					rangeValues = valuesArray[1].split("\\|\\|");
				} else {
					rangeValues = new String[] {};
				}
				boolean numeric = ReportChartProcess.numericBrushing(report);
				if (domainValues != null && domainValues.length > 0) {
					ChartUtil.clearDomainBrushing(report);
					for (String d : domainValues) {
						if (numeric) {
							try {
								Double doubleValue = Double.parseDouble(d);
								report.getBrushableDomainSelection().add(doubleValue);
							} catch (NumberFormatException e) {
								report.getBrushableDomainSelection().add(d);
							}
						} else {
							report.getBrushableDomainSelection().add(d);
						}
					}
				}
				if (rangeValues != null && rangeValues.length > 0) {
					ChartUtil.clearRangeBrushing(report);
					for (String r : rangeValues) {
						if (numeric) {
							try {
								Double doubleValue = Double.parseDouble(r);
								report.getBrushableRangeSelection().add(doubleValue);
							} catch (NumberFormatException e) {
								report.getBrushableRangeSelection().add(r);
							}
						} else {
							report.getBrushableRangeSelection().add(r);
						}
					}
				}
				if (mode.equals("doBrushingInclude")) {
					report.setBrushingExclude(false);
				} else if (mode.equals("doBrushingExclude")) {
					report.setBrushingExclude(true);
				}
			}
		} else if (mode.equals("doBrushingReset")) {
			ChartUtil.clearAllBrushing(report);
		}
		return null;
	}
	
	/**
	 * Apply the link action from the given chart
	 * 
	 * @param session
	 *            session object.
	 * @param context
	 *            report context object.
	 * @param linkType
	 *            type of link action to apply.
	 * @param linkData
	 *            the base64 encoded data for the link.
	 * @param jsonObj
	 * @return always null.
	 * @throws Exception when errors have occurred.
	 */
	protected JSONObject applyLink(HttpSession session, ReportContext context, String linkType, String linkData, JSONObject jsonObj) throws Exception
	{
		ReportWrapperBean report = context.getReport();
		ReportFieldBean tabbedSectionBreakField =  report.getTabbedSectionField();
		if (tabbedSectionBreakField != null && report.getResultSet() != null) {
			ReportDataValue rdv = getCurrentSectionTitleReportDataValue(report.getResultSet(), tabbedSectionBreakField.getFieldId(), report.getReportDisplayOffset());
			if (rdv != null) {
				report.setPreviousSelectedSectionTitleDataValue(rdv);
			}
		}
		
		if ("drilldown".equals(linkType)) {
			String json = Base64.decodeToUTF8String(linkData);
			List<JSONObject> linkDataItems = new ArrayList<JSONObject>();
			if (json.startsWith("[")) {
				JSONArray array = new JSONArray(json);
				for (int i = 0; i < array.length(); i++) {
					linkDataItems.add(array.getJSONObject(i));
				}
			} else {
				linkDataItems.add(new JSONObject(json));
			}
			for (JSONObject linkJson : linkDataItems) {
				Integer t = linkJson.getInt("t");
				Object v = linkJson.get("v");
				String value = (v == null) ? null : v.toString();
				String category = linkJson.optString("c", null);
				if (category != null) {
					report.getDrillDownMap().put(t, new String[] {value, category});
				} else {
					report.getDrillDownMap().put(t, value);
				}
			}
			context.reportStateUpdated();
			report.setResultSet(null);
			report.setSliderStartDate(null);
			report.setSliderEndDate(null);
		} else if ("resetDrill".equals(linkType)) {
			if (linkData == null) {
				report.setDrillDownMap(null);
				report.resetDrillAnywhereObject();
			} else {
				String json = Base64.decodeToUTF8String(linkData);
				JSONObject linkJson = new JSONObject(json);
				Integer f = linkJson.getInt("f");
				report.resetDrillDown(f);
				report.resetDrillAnywhereObject(f);
			}
			report.setOtherSectionExploded(false);
			context.reportStateUpdated();
			report.setResultSet(null);
		} else if ("clearDrill".equals(linkType)) {
			if ("DRILLDOWN".equals(report.getReportHeader().getDrillCode())) {
				Integer t = jsonObj.getInt("templateId");
				report.getDrillDownMap().remove(t);
			} else if ("DRILLANYWHERE".equals(report.getReportHeader().getDrillCode())) {
				Integer templateId = jsonObj.getInt("templateId");
				Integer fieldId = jsonObj.getInt("fieldId");
				report.rewindDrillAnywhereToPrevious(templateId, fieldId);
			}
			context.reportStateUpdated();
			report.setResultSet(null);
		} else if ("drillUp".equals(linkType)) {
			if ("DRILLDOWN".equals(report.getReportHeader().getDrillCode())) {
				if (linkData == null) {
					Set<Integer> done = new HashSet<Integer>();
					for (Object t : new ArrayList<Object>(report.getDrillDownMap().keySet())) {
						ReportFieldTemplateBean templateBean = report.getReportFieldTemplates().get(t);
						if ((templateBean.getChildFieldTemplateId() == null ||
								!report.getDrillDownMap().containsKey(templateBean.getChildFieldTemplateId())) &&
							!done.contains(templateBean.getChildFieldTemplateId())) {
							report.getDrillDownMap().remove(t);
							done.add((Integer) t);
						}
					}
				} else {
					String json = Base64.decodeToUTF8String(linkData);
					JSONObject linkJson = new JSONObject(json);
					Integer t = linkJson.getInt("t");
					ReportFieldTemplateBean templateBean = report.getReportFieldTemplates().get(t);
					if (templateBean != null) {
						templateBean = report.getReportFieldTemplates().get(templateBean.getChildFieldTemplateId());
					}
					while (templateBean != null) {
						report.getDrillDownMap().remove(templateBean.getFieldTemplateId());
						templateBean = report.getReportFieldTemplates().get(templateBean.getChildFieldTemplateId());
					}
				}
			} else if ("DRILLANYWHERE".equals(report.getReportHeader().getDrillCode())) {
				if (linkData == null) {
					Set<Integer> fieldIdKeys = report.getFields().keySet();
					for (Integer fieldId : fieldIdKeys) {
						report.drillAnywhereUp(fieldId);
					}
				} else {
					String json = Base64.decodeToUTF8String(linkData);
					JSONObject linkJson = new JSONObject(json);
					Integer templateId = linkJson.getInt("t");
					report.rewindDrillAnywhere(templateId);
				}
			}
			context.reportStateUpdated();
			report.setResultSet(null);
		} else if ("drillanywhere".equals(linkType)) {
			String json = Base64.decodeToUTF8String(linkData);
			JSONObject linkJson = new JSONObject(json);
			Integer fieldId = linkJson.getInt("f");
			Object v = linkJson.get("v");
			Integer drillTo = jsonObj.getInt("drillTo");
			
			Integer templateId = null;
			DrillAnywhereObject lastDrillAnywhereObject = report.getLastDrillAnywhereObject(fieldId);
			if (lastDrillAnywhereObject == null) {
				templateId = report.getFields().get(fieldId).getFieldTemplateId();
			} else {
				templateId = lastDrillAnywhereObject.getNewReportFieldTemplateId();
			}
			
			String uniqueName = null;
			if (report.isOlapSource()) {
				uniqueName = linkJson.getString("u");
			}
			
			report.setNextDrillAnywhereObject(new DrillAnywhereObject(fieldId, templateId, v.toString(), drillTo, uniqueName));
			report.setLastRunBookmarkId(Const.ZERO);
			context.reportStateUpdated();
			report.setResultSet(null);
		} else if ("drillother".equals(linkType)) {
			report.setOtherSectionExploded(true);
		} else {
			throw new Exception("Unsupported link type: " + linkType);
		}
		return null;
	}
	
	protected ReportDataValue getCurrentSectionTitleReportDataValue(ReportResultSet resultSet, Integer fieldId, Integer reportDisplayOffset) {
		List<ReportDataValue> sectionTitles = new ArrayList<ReportDataValue>();
		int col = resultSet.getColumnForField(fieldId);
		for (ReportResultSetSection section : resultSet.getSections()) {
			sectionTitles.add(section.getData()[0][col]);
		}		
		sectionTitles = ResultUtil.getUniqueValues(sectionTitles, new SimpleValueMatcher(), true);
		return sectionTitles.get(reportDisplayOffset);
	}

	/**
	 * Apply zoom to a gis report map.
	 * 
	 * @param context
	 * @param mode
	 * @param x
	 * @param y
	 * @throws Exception
	 */
	protected void applyGISZoom(ReportContext context, String mode, int x, int y) throws Exception
	{
		ReportWrapperBean report = context.getReport();
		// Zoom state is kept under key 0.
		Integer id = 0;
		if ("RESET".equals(mode)) {
			report.getZoomLevel().remove(id);
			report.getZoomX().remove(id);
			report.getZoomY().remove(id);
			report.getLastMapArea().remove(id);
		} else if ("MOVE".equals(mode)) {
			Integer zoom = report.getZoomLevel().get(id);
			if (zoom == null) {
				zoom = 1;
			}
			double multiple = Math.pow(2.0, zoom - 1);
			Rectangle2D lastMapArea = report.getLastMapArea().get(id);
			if (lastMapArea != null && zoom > 1) {
				report.getZoomX().put(id, lastMapArea.getMinX() + (x / multiple));
				report.getZoomY().put(id, lastMapArea.getMinY() + (y / multiple));
			} else {
				report.getZoomX().put(id, (double) x);
				report.getZoomY().put(id, (double) y);
			}
		} else if ("ZOOMIN".equals(mode)) {
			Integer zoom = report.getZoomLevel().get(id);
			if (zoom == null) {
				zoom = 1;
			}
			zoom = zoom + 1;
			report.getZoomLevel().put(id, zoom);
			
			double multiple = Math.pow(2.0, zoom - 1);
			int divX = x * 2;
			int divY = y * 2;
			Rectangle2D lastMapArea = report.getLastMapArea().get(id);
			if (lastMapArea != null && zoom > 1) {
				report.getZoomX().put(id, lastMapArea.getMinX() + (divX / multiple));
				report.getZoomY().put(id, lastMapArea.getMinY() + (divY / multiple));
			} else {
				report.getZoomX().put(id, (double) divX);
				report.getZoomY().put(id, (double) divY);
			}
		} else if ("ZOOMOUT".equals(mode)) {
			Integer zoom = report.getZoomLevel().get(id);
			if (zoom == null) {
				zoom = 1;
			}
			zoom = zoom - 1;
			report.getZoomLevel().put(id, zoom);
			
			double multiple = Math.pow(2.0, zoom - 1);
			double divX = x / 2.0;
			double divY = y / 2.0;
			Rectangle2D lastMapArea = report.getLastMapArea().get(id);
			if (lastMapArea != null && zoom > 1) {
				report.getZoomX().put(id, lastMapArea.getMinX() + (divX / multiple));
				report.getZoomY().put(id, lastMapArea.getMinY() + (divY / multiple));
			} else {
				report.getZoomX().put(id, divX);
				report.getZoomY().put(id, divY);
			}
		}
	}
	
	/**
	 * Apply navigation to a gis report map.
	 * 
	 * @param context
	 * @param mode
	 * @param w
	 * @param h
	 * @param z
	 * @throws Exception
	 */
	protected void applyGISNav(ReportContext context, String mode, int w, int h, int z) throws Exception
	{
		ReportWrapperBean report = context.getReport();
		Integer id = 0;
		if ("left".equals(mode) || "right".equals(mode)) {
			MIReportProcess.moveLeftOrRight(report, String.valueOf(w - 1), mode); 
		} else if ("up".equals(mode) || "down".equals(mode)) {
			MIReportProcess.moveUpOrDown(report, String.valueOf(h - 1), mode); 
		} else if ("zoomin".equals(mode)) {
			Integer zoom = report.getZoomLevel().get(id);
			if (zoom == null) {
				zoom = 1;
			}
			zoom = zoom + 1;
			if (zoom > 10) {
				zoom = 10;
			}
			report.getZoomLevel().put(id, zoom);
		} else if ("zoomout".equals(mode)) {
			Integer zoom = report.getZoomLevel().get(id);
			if (zoom == null) {
				zoom = 1;
			}
			zoom = zoom - 1;
			if (zoom < 1) {
				zoom = 1;
			}
			report.getZoomLevel().put(id, zoom);
		} else if ("setzoom".equals(mode)) {
			if (z > 10) {
				z = 10;
			}
			if (z < 1) {
				z = 1;
			}
			report.getZoomLevel().put(id, z);
		}
	}
	
	/**
	 * Apply layer change to a gis report map.
	 * 
	 * @param context
	 * @param layerIdJson
	 * @throws Exception
	 */
	protected void applyGISLayers(ReportContext context, JSONArray layerIdJson) throws Exception
	{
		ReportWrapperBean report = context.getReport();
		Set<Integer> visible = new HashSet<Integer>();
		for (int i = 0; i < layerIdJson.length(); i++) {
			visible.add(layerIdJson.getInt(i));
		}
		for (Integer layerId : report.getDisplayLayers().keySet()) {
			report.getDisplayLayers().put(layerId, visible.contains(layerId));
		}
	}
	
	/**
	 * The method which handles the output related actions and returns the ajax result.
	 * 
	 * @param context
	 *            report context.
	 * @param request
	 *            request object.
	 * @return ajax result.
	 * @throws Exception when errors have occurred.
	 */
	protected AjaxResult handleReportAction(ReportContext context, HttpServletRequest request) throws Exception
	{
		String jsonString = request.getParameter("json");
		JSONObject jsonObj = new JSONObject(jsonString);
		HttpSession session = request.getSession();
		SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
		ReportWrapperBean report = context.getReport();
		String type = jsonObj.getString("type");
		if ("command".equals(type)) {
			JSONObject result = runReportCommand(session, report, sessionBean, jsonObj.getString("cmd"));
			if (result == null) {
				return AjaxResult.emptyResult();
			} else {
				return AjaxResult.createJSONResult(result);
			}
		} else if ("resizeChart".equals(type)) {
			Integer width = null;
			Integer height = null;
			Integer chartId = null;
			
			// Width and height may arrive as decimal values, so round them when they cannot be read as integers
			try {
				width = jsonObj.getInt("width");
			} catch (Exception e) {
				try {
					width = new BigDecimal(jsonObj.getString("width")).setScale(0, RoundingMode.HALF_UP).intValue();
				} catch (Exception e2) {
					// Leave the width unset
				}
			}
			try {
				height = jsonObj.getInt("height");
			} catch (Exception e) {
				try {
					height = new BigDecimal(jsonObj.getString("height")).setScale(0, RoundingMode.HALF_UP).intValue();
				} catch (Exception e2) {
					// Leave the height unset
				}
			}
			try {
				chartId = jsonObj.getInt("chartId");
			} catch (Exception e){
				chartId = UtilInteger.TryParse(jsonObj.getString("chartId"), report.getDefaultChartId());
			}
			
			// Resize the chart only if height & width are not null
			if (width != null && height != null) {
				resizeChart(report, height, width, chartId);
			} else {
				logger.warn("Unable to parse chart size parameters");
			}
			// There's no return value
			return AjaxResult.emptyResult();
		} else if ("repositionChart".equals(type)) {
			repositionChart(report, sessionBean, jsonObj.getString("pos"));
			return AjaxResult.emptyResult();
		} else if ("updateFieldWidth".equals(type)) {
			updateFieldWidth(report, jsonObj.getInt("fieldId"), jsonObj.getInt("width"));
			return AjaxResult.emptyResult();
		} else if ("moveField".equals(type)) {
			Integer fieldId = jsonObj.getInt("fieldId");
			Integer afterFieldId = null;
			if (!jsonObj.isNull("afterFieldId")) {
				afterFieldId = jsonObj.getInt("afterFieldId");
			}
			moveField(report, fieldId, afterFieldId);
			return AjaxResult.emptyResult();
		} else if ("deleteAnnotation".equals(type)) {
			deleteAnnotation(sessionBean, report, jsonObj.getInt("annoKey"));
			return AjaxResult.emptyResult();
		} else if ("applySeriesSelection".equals(type)) {
			Integer chartId = jsonObj.getInt("chartId");
			JSONArray jsonArray = jsonObj.getJSONArray("series");
			String[] series = new String[jsonArray.length()];
			for (int i = 0; i < series.length; i++) {
				series[i] = jsonArray.getString(i);
			}
			JSONObject result = applySeriesSelection(request.getSession(), report, chartId, series);
			if (result == null) {
				return AjaxResult.emptyResult();
			} else {
				return AjaxResult.createJSONResult(result);
			}
		} else if ("removeSeriesSelection".equals(type)) {
			removeSeriesSelection(report, jsonObj.getInt("chartId"), jsonObj.getInt("fieldId"));
			return AjaxResult.emptyResult();
		} else if ("brush".equals(type)) {
			JSONObject result = applyBrushing(session, report, jsonObj.getString("mode"), jsonObj.getString("values"));
			if (result == null) {
				return AjaxResult.emptyResult();
			} else {
				return AjaxResult.createJSONResult(result);
			}
		} else if ("link".equals(type)) {
			String linkType = jsonObj.getString("linkType");
			String linkData = jsonObj.optString("linkData", null);
			ChartUtil.clearAllBrushing(report);
			JSONObject result = applyLink(session, context, linkType, linkData, jsonObj);
			if (result == null) {
				return AjaxResult.emptyResult();
			} else {
				return AjaxResult.createJSONResult(result);
			}
		} else if ("zoom".equals(type)) {
			applyGISZoom(context, jsonObj.getString("mode"), jsonObj.optInt("x"), jsonObj.optInt("y"));
			return AjaxResult.emptyResult();
		} else if ("gisnav".equals(type)) {
			applyGISNav(context, jsonObj.getString("mode"), jsonObj.getInt("w"), jsonObj.getInt("h"), jsonObj.optInt("z"));
			return AjaxResult.emptyResult();
		} else if ("gislayers".equals(type)) {
			applyGISLayers(context, jsonObj.getJSONArray("layers"));
			return AjaxResult.emptyResult();
		}
		logger.warn("Warning: unknown action type: " + type);
		return AjaxResult.emptyResult();
	}
	
	/**
	 * The method returns the ReportOutput object in JSON format.
	 * 
	 * @param request
	 *            request object.
	 * @param reportExecutionResult
	 *            the result of running a report.
	 * @param reportKey
	 *            key used to identify the report; also used to get the render options when the result has none.
	 * @param htmlOutputOptions
	 *            html output options.
	 * @return the JSON object of output model.
	 * @throws Exception when errors have occurred.
	 */
	protected JSONObject getOutputModel(HttpServletRequest request, ReportExecutionResult reportExecutionResult, String reportKey, HtmlOutputOptions htmlOutputOptions) throws Exception
	{
		// Get the output model
		RenderOptions renderOptions = reportExecutionResult.getRenderOptions();
		if (renderOptions == null) {
			renderOptions = getRenderOptions(request, reportKey);
		}
		ReportComponent reportComponent = reportExecutionResult.getReportComponent();
		if (reportComponent == null) {
			reportComponent = ReportComponent.create(reportExecutionResult.getReportContext(), renderOptions);
		}
		ReportOutputModelImpl theOutputModel = new ReportOutputModelImpl(reportExecutionResult.getReportContext(), reportComponent, renderOptions, htmlOutputOptions);
		JSONObject jsonObject = new JSONObject(theOutputModel);
		jsonObject.put("key", reportKey);
		return jsonObject;
	}
	/**
	 * Applies the state information present in the object to the multi chart canvas for the report.
	 * @param context
	 * @param canvasObj
	 * @throws Exception when errors occur.
	 * @see WidgetCanvasProcess
	 */
	protected void applyMultiChartCanvasModel(ReportContext context, JSONObject canvasObj) throws Exception
	{
		WidgetCanvasProcess wcp = WidgetCanvasProcess.create();
		ReportWrapperBean report = context.getReport();

		// Get or create a default canvas
		WidgetCanvas canvas = report.getWidgetCanvas();
		if (canvas == null) {
			canvas = wcp.createCanvas(report.getReportId(), "REPORT");
			report.setWidgetCanvas(canvas);
		}
		
		// Set height & width
		canvas.setHeight(canvasObj.getInt("height"));
		canvas.setWidth(canvasObj.getInt("width"));

		JSONArray widgets = canvasObj.optJSONArray("widgets");
		
		// Convenience object for working out if we need to delete a widget or not
		Set<String> uuidSet = new HashSet<String>();  
		
		if (widgets != null) {
			WidgetItem widget;
			for (int c = 0; c < widgets.length(); c++) {
				JSONObject w = widgets.getJSONObject(c);
				String uuid = w.optString("uuid", null);
				if (uuid == null) {
					// This is a new widget
					String type = w.getString("type");
					Class<? extends WidgetItem> widgetType;
					if ("chart".equals(type)) {
						widgetType = ReportChartWidget.class;
					} else if ("text".equals(type)) {
						widgetType = TextWidget.class;
					} else if ("image".equals(type)) {
						widgetType = ImageWidget.class;
					} else if ("icon".equals(type)) {
						widgetType = IconWidget.class;
					} else if ("rectangle".equals(type)) {
						widgetType = RectangleWidget.class;
					} else {
						continue;
					}
					widget = wcp.addNewWidget(canvas, widgetType);
					if ("chart".equals(type)) {
						((ReportChartWidget) widget).setChartId(w.getInt("chartId"));
					}
				} else {
					widget = canvas.getWidget(w.getString("uuid"));
				}
				uuidSet.add(widget.getUUID());
				
				widget.setSize(w.getInt("width"), w.getInt("height"));
				widget.setPosition(w.getInt("left"), w.getInt("top"));
				
				widget.setDrawOrder(w.getInt("drawOrder"));
				widget.setSortOrder(w.optInt("sortOrder"));
				
				switch (widget.getType()) {
					case ICON:
						((IconWidget) widget).setIconColour(w.optString("iconColour", null));
						((IconWidget) widget).setIconName(w.optString("iconName", null));
						break;
					case IMAGE:
						if (w.has("imageId")) {
							((ImageWidget) widget).setImageId(w.getInt("imageId"));
						}
						break;
					case RECTANGLE:
						((RectangleWidget) widget).setBorderColour(w.optString("borderColour", null));
						((RectangleWidget) widget).setFillColour(w.optString("fillColour", null));
						break;
					case TEXT:
						((TextWidget) widget).setInlineHTML(w.optString("inlineHTML", null));
						break;
					default:
						break;
				}
			}
		}
		
		wcp.insertOrUpdateCanvas(canvas);
		
		// Once that's saved, remove the widgets that existed but are no longer on the canvas
		// Do this in two stages to avoid a concurrent modification exception
		List<WidgetItem> widgetsToDelete = new ArrayList<WidgetItem>();
		for (WidgetItem w : canvas.getWidgets()) {
			if (!uuidSet.contains(w.getUUID())) {
				widgetsToDelete.add(w);
			}
		}
		for (WidgetItem w : widgetsToDelete) {
			wcp.removeWidget(canvas, w);
		}
	}
	
	/**
	 * Returns true when the report is not drag and drop SQL, freehand MDX, a stored procedure, third party, Jasper, BIRT or SSRS, and every
	 * advanced subquery it uses is itself such a report.
	 * 
	 * @param report the report to evaluate.
	 * @return true if the report and its advanced subqueries are plain query reports. Otherwise, false (also on any error).
	 */
	private boolean hasOnlyPlainSubqueries(ReportWrapperBean report)
	{
		if (report.isDragDropSql()) {
			return false;
		}
		if (report.isFreehandMDX()) {
			return false;
		}
		if (report.isStoredProcedure()) {
			return false;
		}
		if (report.isThirdParty()) {
			return false;
		}
		if (report.isJasper()) {
			return false;
		}
		if (report.isBirt()) {
			return false;
		}
		if (report.isSSRS()) {
			return false;
		}
		try {
			for (ReportAssociateBean association : report.getSubQueryList()) {
				if (MIReportProcess.isAdvancedSubquery(null, report, association)) {
					if (hasOnlyPlainSubqueries(report.getRelatedReports().get(association.getChildReportId()))) {
						continue;
					}
					return false;
				}
			}
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			return false;
		}
		return true;
	}

	protected abstract ReportContext getContext(HttpSession session, String reportKey);
	protected abstract void setContext(HttpSession session, String reportKey, ReportContext context);
	protected abstract RenderOptions getRenderOptions(HttpServletRequest request, String reportKey);
	protected abstract HtmlOutputOptions getOutputOptions(HttpServletRequest request, String reportKey);
	protected abstract AjaxResult handleAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception;
	protected abstract void setCurrentDisplayReportKey(HttpSession session, String reportKey);
	protected abstract String getCurrentDisplayReportKey(HttpSession session);
	protected abstract Integer getReportIdForReportKey(String reportKey);
	protected abstract String setupDrillPopup(HttpServletRequest request, ReportContext context, String reportKey, JSONObject jsonObj) throws Exception;
	
	/**
	 * Returns the ReportContext associated with the current displayed report.
	 *
	 * @return the ReportContext associated with the current displayed report
	 */
	protected ReportContext getCurrentDisplayReportContext(HttpSession session)
	{
		return getContext(session, getCurrentDisplayReportKey(session));
	}
	
	/**
	 * Retrieve a background listener.
	 * 
	 * @param session
	 *            the session to retrieve the listener from.
	 * @param reportKey
	 *            the report to get the listener from.
	 * @param uuid
	 *            the listener uuid to retrieve.
	 * @return the found listener or null if none found.
	 */
	protected abstract QueueListener getBackgroundListener(HttpSession session, String reportKey, String uuid);
	
	/**
	 * Register a background listener.
	 * 
	 * @param session
	 * @param reportKey
	 * @param listener
	 */
	protected abstract void registerBackgroundListener(HttpSession session, String reportKey, QueueListener listener);
	
	/**
	 * Unregister a background listener. Used to remove an existing listener from session.
	 *
	 * @param session HTTP session.
	 * @param reportKey to use to get the relevant listener from the session.
	 * @param listenerUuid UUID of the listener.
	 */
	protected abstract void unregisterBackgroundListener(HttpSession session, String reportKey, String listenerUuid);
	
	/**
	 * Remove a completed queue item from the session.
	 * 
	 * @param session
	 *            the session to remove it from.
	 * @return the removed item.
	 */ 
	protected abstract QueueListener removeQueueItem(HttpSession session);
	
	/**
	 * Execute the given action and return the result.
	 * 
	 * @param mapping
	 *            action mapping for the action.
	 * @param form
	 *            action form for the action.
	 * @param request
	 *            HTTP request for the action.
	 * @param response
	 *            HTTP response for the action.
	 * @return result from the action.
	 * @throws Exception
	 *             on any error.
	 */
	protected AjaxResult runAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		HttpSession session = request.getSession();
		SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
		String action = request.getParameter("action");
		if (action == null) {
			action = "";
		}
		logger.debug("action: " + action);
		if (action.equals("loadReportDefinition")) {
			ReportDefinitionModel theReportDefinition = loadReportDefinition(request.getParameter("key"), request);
			return AjaxResult.createResult(new JSONObject(theReportDefinition).toString(), "application/json");
		} else if (action.equals("loadOutputModel")) {
			boolean rerun = false;
			String key = request.getParameter("key");
			BigDecimal dpr = null;
			try {
				dpr = new BigDecimal(request.getParameter("dpr"));
			} catch (Exception e) {
			}
			if (dpr != null) {
				BrowserInfo bi = sessionBean.getBrowserInfo();
				if (bi == null) {
					bi = new BrowserInfo(request);
					sessionBean.setBrowserInfo(bi);
				}
				bi.setDevicePixelRatio(dpr);
			}
			ReportContext context = getContext(session, key);
			ReportWrapperBean report = context.getReport();
			ReportResultSet resultSet = report.getResultSet();
			
			RunMode runMode = context.getReportRunMode();
			
			if (runMode == RunMode.EditReport || runMode == RunMode.EditReportDummyData) {
				// Rerun the report for data, manual data and initial loads, or when there is no result set yet
				String refreshType = request.getParameter("refreshType");
				if (refreshType == null) {
					refreshType = "initialData";
				}
				boolean minorRefresh = Boolean.parseBoolean(request.getParameter("minorRefresh"));
				
				// initialData, manualdata, data
				rerun = "data".equals(refreshType) || "manualdata".equals(refreshType) || "initialData".equals(refreshType) || resultSet == null;
				if ("data".equals(refreshType) && hasOnlyPlainSubqueries(report) && !report.isDataRefreshRequired() && resultSet != null) {
					String newSql = MIReportGeneratorProcess.checkSql(report, sessionBean, RunMode.EditReportDummyData);
					if (newSql != null && newSql.equals(report.getLastSQLQuery())) {
						rerun = MIReportProcess.hasAdvancedSubQuerySqlChangedForReport(report, sessionBean);
					}
				}
				if (!rerun && minorRefresh) {
					JSONObject result = new JSONObject();
					result.put("skipRefresh", true);
					return AjaxResult.createResult(result.toString(), "application/json");
				}
				
				if (rerun && report.getFields().isEmpty()) {
					rerun = false;
				}
				if ("manualdata".equals(refreshType) && runMode == RunMode.EditReportDummyData) {
					context.setReportRunMode(RunMode.EditReport);
				}
			} else if (runMode == RunMode.Dashboard && report.isDraftStatus()) {
				report.setResultSet(null);
				report.setRunError(RunError.RUN_DASHBOARD_DRAFT_EDITABLE);
				if (!MIDashboardAjaxAction.canUserEdit(report.getReportHeader(), context.getIpPrimaryOrg(), sessionBean)) {
					report.setRunError(RunError.RUN_DASHBOARD_DRAFT_NOTIFY);
				}
			} else if (report.isCodisplayStopRun()) {
				report.setResultSet(null);
				report.setRunError(RunError.RUN_NODISPLAY);
			} else if (resultSet == null && report.getRunError() == RunError.RUN_NODISPLAYFILTERS) {
				// no action
			} else if (resultSet == null || report.isDataRefreshRequired() || runMode == RunMode.Dashboard) {
				rerun = true;
			} else if (RunError.RUN_REPORT_CANCELLED.equals(report.getRunError())) {
				rerun = true;
			} else if (report.isDragDropSql() || report.isStoredProcedure() || report.isThirdParty()) {
				// all good, has data, no refresh required.
			} else {
				// check SQL
				String checkSql = MIReportGeneratorProcess.checkSql(report, sessionBean, RunMode.EditReportDummyData);
				if (checkSql != null && !checkSql.equals(resultSet.getQuery())) {
					rerun = true;
				}
			}
			
			ReportListener listener = new ReportListener();
			
			if (rerun) {
				report.setDataSet(null);
				report.setResultSet(null);
				registerBackgroundListener(session, key, listener);
				rerunReport(session, context, listener, false, getRenderOptions(request, key));
				report.setDataRefreshRequired(false);
			} else {
				FormatResultSetModifier.formatResultSet(context);
			}
			
			return AjaxResult.createResult(getJsonListenerOutput(request, context, listener, key, !rerun).toString(), "application/json");
		} else if (action.equals("saveMultichart")) {
			String key = request.getParameter("key");
			ReportContext context = getContext(session, key);
			JSONObject canvasObj = null;
			// Check the multiChartCanvas parameter first
			if (!UtilString.isNullOrEmpty(request.getParameter("multiChartCanvas"))) {
				canvasObj = new JSONObject(request.getParameter("multiChartCanvas"));
			} else {
				// Otherwise read it from the json parameter
				canvasObj = new JSONObject(request.getParameter("json")).optJSONObject("multiChartCanvas");	
			}
			if (canvasObj != null) {
				applyMultiChartCanvasModel(context, canvasObj);
			}
			return AjaxResult.createResult(getOutputModel(request, new ReportExecutionResult(context, getRenderOptions(request, key)), key, getOutputOptions(request, key)).toString(), "application/json");
		} else if (action.equals("handleReportAction")) {
			ReportContext context = getContext(session, request.getParameter("key"));
			return handleReportAction(context, request);
		} else if (action.equals("loadDrillDownModel")) {
			ReportContext context = getContext(session, request.getParameter("key"));
			ReportDrillDownModelReportImpl theOutputModel = new ReportDrillDownModelReportImpl(context.getReport());
			return AjaxResult.createResult(new JSONObject(theOutputModel).toString(), "application/json");
		} else if (action.equals("loadDrillAnywhereModel")) {
			ReportContext context = getContext(session, request.getParameter("key"));
			String json = Base64.decodeToUTF8String(request.getParameter("linkData"));
			JSONObject linkJson = new JSONObject(json);
			Integer fieldId = linkJson.getInt("f");
			ReportDrillAnywhereModelImpl theOutputModel = new ReportDrillAnywhereModelImpl(context, fieldId);
			return AjaxResult.createResult(new JSONObject(theOutputModel).toString(), "application/json");
		} else if (action.equals("reRenderChart")) {
			// Get the params from the request
			String key = request.getParameter("key");
			ReportContext context = getContext(session, key);
			Integer chartId = Integer.valueOf(request.getParameter("chartId"));
			int chartHeight = 0;
			try {
				chartHeight = Integer.parseInt(request.getParameter("height"));
			} catch (Exception e) {
				try {
					double doubleValue = Double.parseDouble(request.getParameter("height"));
					chartHeight = Double.valueOf(doubleValue).intValue();
				} catch (Exception e2) {
					logger.error("Unable to parse the height of the chart. Defaulting to 200");
					chartHeight = 200;
				}
			}
			int chartWidth = 0;
			try {
				chartWidth = Integer.parseInt(request.getParameter("width"));
			} catch (Exception e) {
				try {
					double doubleValue = Double.parseDouble(request.getParameter("width"));
					chartWidth = Double.valueOf(doubleValue).intValue();
				} catch (Exception e2) {
					logger.error("Unable to parse the width of the chart. Defaulting to 200");
					chartWidth = 200;
				}
			}
			int section = 0;
			try {
				section = Integer.parseInt(request.getParameter("section"));
			} catch (Exception e) {
			}
			RenderOptions renderOptions = getRenderOptions(request, key);
			ReportChartComponent chartComponent = ReportChartComponent.create(context, renderOptions, section, chartId, true, chartWidth, chartHeight, null, -1);
			HtmlOutputOptions htmlOutputOptions = getOutputOptions(request, key);
			HtmlComponentRenderer reportComponentRenderer = new HtmlComponentRenderer(context, renderOptions, htmlOutputOptions);
			reportComponentRenderer.render(chartComponent); 
			String chartHtml = reportComponentRenderer.getHtml();
			return AjaxResult.createResult(chartHtml, "text/html");
		} else if (action.equals("reRenderMultiChart")) {
			String key = request.getParameter("key");
			ReportContext context = getContext(session, key);
			boolean firstSectionOnly = Boolean.parseBoolean( request.getParameter("firstSectionOnly"));
			ReportResultSet resultSet = context.getReport().getResultSet();
			RenderOptions renderOptions = getRenderOptions(request, key);
			HtmlOutputOptions htmlOutputOptions = getOutputOptions(request, key);
			JSONObject charts = new JSONObject();
			for (int i = 0; i < resultSet.getSections().size(); i++) {
				MultiChartComponent multiChart = MultiChartComponent.create(context, renderOptions, i);
				HtmlComponentRenderer reportComponentRenderer = new HtmlComponentRenderer(context, renderOptions, htmlOutputOptions);
				reportComponentRenderer.render(multiChart); 
				String multiChartHtml = reportComponentRenderer.getHtml();
				charts.put(String.valueOf(i),multiChartHtml);
				if (firstSectionOnly) {
					// stop here
					break;
				}
			}
			return AjaxResult.createResult(charts.toString(), "application/json");
		} else if (action.equals("getListenerState")) {
			// Return the state of a background listener.
			String key = request.getParameter("key");
			QueueListener listener = getBackgroundListener(session, key, request.getParameter("listenerUUID"));
			return AjaxResult.createResult(getJsonListenerOutput(request, getContext(session, key), listener, key, false).toString(), "application/json");
		} else if (action.equals("setupDrillPopup")) {
			// Decode the drill data and set up the drill popup.
			String key = request.getParameter("key");
			String data = request.getParameter("drillData");
			String drillDataDecoded = Base64.decodeToUTF8String(new JSONObject(data).getString("data"));
			JSONObject drillDataJson = new JSONObject(drillDataDecoded);
			return AjaxResult.createResult(setupDrillPopup(request, getContext(session, key), key, drillDataJson), "text/plain");
		} else if ("removeQueueItem".equals(action)) {
			removeQueueItem(session);
			return AjaxResult.emptyResult();
		} else {
			return handleAction(mapping, form, request, response);
		}
	}
}
