package com.brinorix.mi.web.action;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.DashboardLinkedReportResultFilterSet;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.models.report.ReportOutputModelDashImpl;
import com.brinorix.mi.process.AnnotationProcess;
import com.brinorix.mi.process.DashboardProcess;
import com.brinorix.mi.process.MIReportGeneratorProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.util.DashboardUtilObject;
import com.brinorix.mi.util.background.QueueListener;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.report.ReportContext;
import com.brinorix.report.ReportContextNonSessionImpl;
import com.brinorix.report.component.ReportComponent;
import com.brinorix.report.render.options.DashHtmlOutputOptions;
import com.brinorix.report.render.options.DashRenderOptions;
import com.brinorix.report.render.options.DrillPopupHtmlOutputOptions;
import com.brinorix.report.render.options.HtmlOutputOptions;
import com.brinorix.report.render.options.RenderOptions;
import com.brinorix.report.result.ReportExecutionResult;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Base64;
import com.brinorix.util.Const;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MIDashboardAjaxAction carries out AJAX processing for Dashboard displays.
 * 
 * The MIForm object is stored in the HTTP Session under the key "MIForm".
 * MIForm contains a List of DashboardTabForm objects, one for each tab.
 * 
 * The MIDashboardAjaxAction generates and returns JSON objects, for example with the keys
 * "refreshReports" and "refreshFilters".
 */

public final class MIDashboardAjaxAction extends AbstractReportOutputAjaxAction implements HttpReportMap {

	private static final String cvsRevisionId="$Id: MIDashboardAjaxAction.java,v 1.293 2014/12/02 00:49:28 devuser Exp $";

	private final static Logger logger5 = Logger.getLogger(MIDashboardAjaxAction.class);
	private static final Integer defaultValue = 30;

	private static final String reportIdsSessionKey = "MIDashboardAjaxAction.ReportIds";
	protected boolean checkLogon() { return true; }	

	protected String checkLogonFunction() { return "MIREPORT"; }

	/**
	 * Orders entity ids by their layout on the tab, column first and then sequence. Entities with
	 * no report, or not on the tab, keep -1 and sort first. For example, col 1/seq 2 against col
	 * 1/seq 0 gives 0, then 2 - 0 = 2, so the second comes first.
	 */
	private class EntityOrderComparator implements Comparator<Integer> {
	
		private DashboardTabForm tabForm = null;
	
		public EntityOrderComparator (DashboardTabForm tabForm) {
	
			this.tabForm = tabForm;
		}
	
		@Override
		public int compare (Integer entityId1, Integer entityId2) {
		
			if (entityId1.equals(entityId2)) {
				return 0;
			}
			
			int col1=-1; int col2=-1;
			int seq1=-1; int seq2=-1;
			
			for (ReportGroupEntityBean bean: tabForm.getEntityList()) {
				
				if (tabForm.getReportIdForEntity(bean) == null) {
					
					continue;
				}
				
				if (entityId1.equals(bean.getEntityId())) {
				
					col1 = bean.getColumnNumber();
					seq1 = bean.getSequenceNumber();
					
				} else if (entityId2.equals(bean.getEntityId())) {
					
					col2 = bean.getColumnNumber();
					seq2 = bean.getSequenceNumber();
				}
			}
			
			int ret = col1 - col2;
			
			if (ret == 0) {
				
				ret = seq1 - seq2;
			}
			
			return ret;
		}
	}
	
	/**
	 * Parses "GroupId-EntityId[-DrillId]": "12-34" gives {12, 34} and "12-34-5" gives {12, 34, 5}.
	 * A key with no dash, a leading dash or a non-numeric group or entity part gives null. A bad
	 * third part still gives two parts, because entityId is set before the drill part fails:
	 * "12-34-x" and "12-34-5-6" both give {12, 34}.
	 */
	private Integer[] parseReportKey(String key) {

		// Parse out from a String: <GroupId-EntityId[-DrillId]>
		Integer reportId = null;
		Integer entityId = null;
		Integer drillIndex = null;
		
		try {
			
			int pos = key.indexOf('-');
			reportId = Integer.valueOf(key.substring(0,pos));
			
			int pos1 = key.indexOf('-',pos+1);
			
			if (pos1 < 0) {
				
				entityId = Integer.valueOf(key.substring(pos+1));
				
			} else {
				
				entityId = Integer.valueOf(key.substring(pos+1,pos1));
				drillIndex = Integer.valueOf(key.substring(pos1+1));
			}
			
		} catch (Exception e) {
			
			// Fall out, the key is invalid
		}
		
		if (reportId == null) {
			
			return null;
		}
		
		if (entityId == null) {
			
			return null;
		}

		if (drillIndex == null) {
			
			return new Integer[] {reportId, entityId};
			
		} else {
			
			return new Integer[] {reportId, entityId, drillIndex};
		}
	}

	/**
	 * Matches on the tab's report group id. Gives null when there is no MIForm in the session or
	 * no tab matches.
	 */
	private DashboardTabForm findTabByGroupId(HttpSession session, Integer reportGroupId) {
		
		 MIForm formBean = (MIForm)session.getAttribute("MIForm");
		 
		 if (formBean==null) {
			 
			 return null;
		 }
		
		for (DashboardTabForm toCheck: formBean.getTabList()) {
			
			if (reportGroupId.equals(toCheck.getRgb().getGroupId())) {
				
				return toCheck;
			}
		}
		
		return null;
	}	
	/*
	 * REPORT MAP FOR DASHBOARDS
	 * Report Keys are Strings in form of <GroupId-EntityId[-DrillId]>.
	 * At the entity level, the report contexts are in DashboardTabForm.
	 * At the drill through level, they are stored in the report context map of the MIForm.
	 */
	
	@Override
	protected ReportContext getContext(HttpSession session, String key) {
		
		Integer parts[] = parseReportKey(key);
		
		if (parts == null) {
			
			return null;
		}
		
		// Three parts mean a drill-through report, kept in the MIForm context map under the full
		// key. Two parts resolve through the tab whose group id is parts[0], by entity id.
		if (parts.length == 3) {
			
			 MIForm formBean = (MIForm)session.getAttribute("MIForm");
			 return (ReportContext)formBean.getReportContextMap().get(key);
			 
		} else {
	
			// This case, return report info inside tab form
			
			DashboardTabForm tabForm = findTabByGroupId(session,parts[0]);
			
			if (tabForm == null) {
				
				return null;
			}
			
			return tabForm.getReportContext(parts[1]);
		}
	}

	@Override
	protected void setContext(HttpSession session, String key, ReportContext context) {
		
		Integer parts[] = parseReportKey(key);
		
		if (parts == null) {
			
			return;
		}
		
		if (parts.length == 3) {
			
			 MIForm formBean = (MIForm)session.getAttribute("MIForm");
			 formBean.getReportContextMap().put(key,context);
			 
		} else {
		
			// This case, store report info in Tab Form
			
			DashboardTabForm tabForm = findTabByGroupId(session,parts[0]);
			
			if (tabForm != null) {
				
				tabForm.setReportContext(parts[1],context);
			}
		}
	}

	@Override
	protected RenderOptions getRenderOptions(HttpServletRequest request, String key) {
		
		HttpSession session = request.getSession();
		
		ReportContext context = getContext(session, key);
		
		if (context == null) {
			
			return null;
		}
		
		Integer parts[] = parseReportKey(key);
		
		if (parts == null) {
			
			return null;
		}
		
		// Drill-through reports render with plain options. Entity reports need the tab, MIForm and
		// SessionData; any of them missing, or a DashboardUtilObject that fails to build, gives
		// null.
		if (parts.length == 3) {
			
			// Drill through report
			
			return new RenderOptions();
			
		} else {

			DashboardTabForm tabForm = findTabByGroupId(session,parts[0]);
			
			if (tabForm == null) {
				
				return null;
			}
			
			MIForm formBean = (MIForm)session.getAttribute("MIForm");
			SessionBean sessionBean = (SessionBean)session.getAttribute("SessionData");
			
			if (formBean==null||sessionBean==null) {
				
				return null;
			}
			
			DashboardUtilObject dbu = null;
			
			try {
			
				dbu = new DashboardUtilObject(formBean, tabForm, sessionBean);
				
			} catch (Exception e) {
				 
				logger5.error("Error: " + e,e);
				 return null;
			}
			
			return new DashRenderOptions(session, tabForm, dbu, context.getReport());
		}
	}

	@Override
	protected HtmlOutputOptions getOutputOptions(HttpServletRequest request, String key) {

		HttpSession session = request.getSession();
		
		ReportContext context = getContext(session, key);
		
		if (context == null) {
			
			return null;
		}
		
		Integer parts[] = parseReportKey(key);
		
		if (parts == null) {
			
			return null;
		}
		
		// Drill-through output uses popup options tied to the full three-part key.
		if (parts.length == 3) {
			
			// Drill through report
			
			return new DrillPopupHtmlOutputOptions(request, key);
			
		} else {

			DashboardTabForm tabForm = findTabByGroupId(session,parts[0]);
			
			if (tabForm == null) {
				
				return null;
			}
			
			MIForm formBean = (MIForm)session.getAttribute("MIForm");
			SessionBean sessionBean = (SessionBean)session.getAttribute("SessionData");
			
			if (formBean==null||sessionBean==null) {
				
				return null;
			}

			DashboardUtilObject dbu = null;

			try {
				
				dbu = new DashboardUtilObject(formBean, tabForm, sessionBean);
				
			} catch (Exception e) {
				
				logger5.error("Error: " + e,e);
				
				return null;
			}

			return new DashHtmlOutputOptions(request, context, key, tabForm, dbu);
		}
	}

	
	/*
	 * CURRENT DISPLAY REPORT GROUP
	 */
	
	@Override
	protected void setCurrentDisplayReportKey(HttpSession session, String key) {
		// Not supported for dashboards.
		
		throw new UnsupportedOperationException();
	}
	
	@Override
	protected String getCurrentDisplayReportKey(HttpSession session) {
		// Return null, not attached to session
		return null;
	}

	/*
	 * MISC
	 */
	
	@Override
	protected Integer getReportIdForReportKey(String key) {
		
		Integer parts[] = parseReportKey(key);
		
		if (parts == null) {
			
			return null;
		}
		
		// Gives the last part: the entity id for "12-34" (34) and the drill id for "12-34-5" (5).
		return parts[parts.length-1];
	}
	
	/*
	 * BACKGROUND PROCESSING LISTENER
	 * Stored in tab form
	 */
	@Override
	protected QueueListener getBackgroundListener(HttpSession session, String key, String listenerKey) {
		Integer parts[] = parseReportKey(key);
		
		if (parts == null) {
			
			return null;
		}
		
		// Listeners live on the tab of the key's group, including for drill keys. They are
		// registered under the listener's UUID string, which is the listenerKey expected on lookup
		// and removal.
		DashboardTabForm tabForm = findTabByGroupId(session,parts[0]);
		
		if (tabForm == null) {
			
			return null;
		}		
		
		return (QueueListener)tabForm.getBackgroundListeners().get(listenerKey);
	}

	@Override
	protected void registerBackgroundListener(HttpSession session, String key, QueueListener listener) {
		Integer parts[] = parseReportKey(key);
		
		if (parts == null) {
			
			return;
		}
		
		DashboardTabForm tabForm = findTabByGroupId(session,parts[0]);
		
		if (tabForm == null) {
			
			return;
		}			
		
		tabForm.addBackgroundListener(listener.getUUID().toString(), listener);
	}

	@Override
	protected void unregisterBackgroundListener(HttpSession session, String key,
			String listenerKey) {
		
		Integer parts[] = parseReportKey(key);
		
		if (parts == null) {
			
			return;
		}
		
		DashboardTabForm tabForm = findTabByGroupId(session,parts[0]);
		
		if (tabForm == null) {
			
			return;
		}		
		
		tabForm.removeBackgroundListener(listenerKey);		
	}

	@Override
	protected JSONObject applySeriesSelection(HttpSession session, ReportWrapperBean report, Integer entityId, String[] series) throws Exception {
		
		super.applySeriesSelection(session, report, entityId, series);
		
		// Only the first series is passed to the tab. An empty array does no tab work and returns
		// null.
		if (series.length > 0) {
			
			MIForm formBean = (MIForm)session.getAttribute("MIForm");
			DashboardTabForm tabForm = formBean.getCurrentTab();
			SessionBean sessionBean = (SessionBean)session.getAttribute("SessionData");
			List<Integer> toRefresh =  tabForm.applySeriesSelection(report,series[0]);		
			
			if (toRefresh.size()>0) {				
				
				JSONArray reports = buildReportJsonArray(toRefresh, formBean, tabForm, sessionBean);
				JSONObject ret = new JSONObject();
				ret.put("refreshReports", reports);
				
				return ret;
			}
		}
		
		return null; 		        		
	}

	@Override
	protected JSONObject runReportCommand(HttpSession session, ReportWrapperBean report, SessionBean sessionBean, String command) throws ActionErrorsException {

		super.runReportCommand(session, report, sessionBean, command);
		
		// A limit of -1 keeps trailing empty fields, so "SETDATES|a|" splits into three parts.
		// Only the first part is read here.
		String[] parts = command.split("\\|",-1);
		String mainCommand = parts[0];
		
		if ("SETDATES".equals(mainCommand)) {
			
			MIForm formBean = (MIForm)session.getAttribute("MIForm");			
			DashboardTabForm tabForm = formBean.getCurrentTab();
			// Do slider.
			ArrayList <DashboardTabForm.AnalyticSliderContainer> sliderCriteria = getSliderFilterValues(report.getSliderStartDate(),report.getSliderEndDate(), tabForm, report);

			if (sliderCriteria.size()>0) {
				
				List<Integer> toRefresh = tabForm.applyAnalyticSlider(sliderCriteria, sessionBean);
				
				try {
				
					JSONArray reports = buildReportJsonArray(toRefresh, formBean, tabForm, sessionBean);
					JSONObject ret = new JSONObject();
					ret.put("refreshReports", reports);
					ret.put("refreshFilters", true);
					
					return ret;
					
				} catch (ActionErrorsException aee) {
					
					throw aee;
					
				} catch (Exception e) {

					logger5.error("Error: " + e, e );
					throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE",new ActionError("error.process"),e);
				}
			}
		}
		
		return null;
	}
	
	@Override
	protected void rerunReport(HttpSession session, ReportContext context, QueueListener listener, boolean doWait, RenderOptions renderOptions) throws ActionErrorsException {
		
		MIForm formBean = (MIForm)session.getAttribute("MIForm");
		DashboardTabForm tabForm = formBean.getCurrentTab();		
		ReportWrapperBean report = context.getReport ();	
		
		// Reports the tab rejects are left unrun. The linked filter set must be attached before
		// the run so filters from other tab reports apply to this result.
		if (!DashboardProcess.checkReportForDash(tabForm, report)) {
			
			return;
		}
		
		report.setReportResultDataSetFilters(new DashboardLinkedReportResultFilterSet(tabForm));
		
		MIReportGeneratorProcess.runReport(context, listener, doWait, renderOptions);

		// Annotations are set up after the run because they attach to the context just produced.
		AnnotationProcess.setupAnnotations(context);						
	}

	@Override
	protected JSONObject applyBrushing(HttpSession session, ReportWrapperBean report, String theme, String groupKey) throws Exception {

		super.applyBrushing(session, report, theme, groupKey);		
		
		MIForm formBean = (MIForm)session.getAttribute("MIForm");
		DashboardTabForm tabForm = formBean.getCurrentTab();
		SessionBean sessionBean = (SessionBean)session.getAttribute("SessionData");
		ArrayList<DashboardTabForm.AnalyticBrushingContainer> brushingCriteria = setupAnalyticBrushing (tabForm, report);
		
		if (brushingCriteria.size()>0) {
			
			List<Integer> toRefresh = tabForm.applyAnalyticBrushing(brushingCriteria, sessionBean, report);
			JSONArray reports = buildReportJsonArray(toRefresh, formBean, tabForm, sessionBean);
			JSONObject ret = new JSONObject();
			ret.put("refreshReports", reports);
			ret.put("refreshFilters", true);
			
			return ret;
		}
		
		return null;
	}

	@Override
	protected JSONObject getOutputModel(HttpServletRequest request, ReportExecutionResult results, String key, HtmlOutputOptions outputOptions)
			throws Exception {
		
		ReportContext reportContext = results.getReportContext();
		RenderOptions renderOptions = results.getRenderOptions();
		
		// Falls back to options built from the key when the result carries none. The component is
		// likewise created when the result has none.
		if (renderOptions == null) {
			
			renderOptions = getRenderOptions(request,key);
		}
		
		ReportComponent reportComp = results.getReportComponent();
		
		if (reportComp == null) {
			
			// May have been created separately
			reportComp = ReportComponent.create(reportContext, renderOptions);
		}
		
		ReportOutputModelDashImpl reportOutput = new ReportOutputModelDashImpl(reportContext, reportComp, renderOptions, outputOptions);

		DashboardTabForm currentTab =  ((MIForm)request.getSession().getAttribute("MIForm")).getCurrentTab();
		
		ReportWrapperBean rep = reportContext.getReport();
		
		// Both slider dates must be set. The slider is reapplied to the reports associated with
		// this one on the current tab, but their refresh list is discarded; the JSON covers only
		// this report plus its "key".
		if (rep.getSliderStartDate() != null && rep.getSliderEndDate() != null) {
			
			if (!currentTab.getAssociates("SLIDERFILTER",rep.getReportId(),null).isEmpty()) {
				
				// Reapply the slider that has been set to its associated reports.
				
				ArrayList <DashboardTabForm.AnalyticSliderContainer> sliderCriteria = getSliderFilterValues(rep.getSliderStartDate(),rep.getSliderEndDate(), 
															currentTab, rep);

				if (sliderCriteria.size()>0) {
					
					currentTab.applyAnalyticSlider(sliderCriteria, (SessionBean)request.getSession().getAttribute("SessionData"));
				}
			}
		}
		
		JSONObject jsonOutput = new JSONObject(reportOutput);
		jsonOutput.put("key",key);
		
		return jsonOutput;		
	}


	@Override
	protected JSONObject applyLink(HttpSession session, ReportContext reportContext, String linkType,
		String encodedLinkInfo, JSONObject brushingAttributes) throws Exception {

		super.applyLink(session, reportContext, linkType, encodedLinkInfo, brushingAttributes);

		MIForm formBean = (MIForm)session.getAttribute("MIForm");
		DashboardTabForm tabForm = formBean.getCurrentTab();
		SessionBean sessionBean = (SessionBean)session.getAttribute("SessionData");
		ReportWrapperBean report = reportContext.getReport ();
		
		if ("drilldown".equals(linkType)) {
			
			// Clear the brushing of this report before applying the drill values.
			
			report.getBrushableDomainSelection().clear();
			report.getBrushableRangeSelection().clear();

			List <Integer> legalReports = tabForm.applyAnalyticBrushing(setupAnalyticBrushing (tabForm, report),
					sessionBean, report);
			
			Map <String,String> criteria = new HashMap<String, String> ();

			List<JSONObject> drillValues = new ArrayList <JSONObject> ();

			// The link info is Base64 of UTF-8 JSON, either one object or an array of objects.
			// Each holds "f" (entity), "t" (next field template) and "v" (value).
			String decodedVal = Base64.decodeToUTF8String(encodedLinkInfo);
			
			if (decodedVal.startsWith("[")) {
				
				// Array
				
				JSONArray drillValArray = new JSONArray(decodedVal);
				
				for (int i=0; i<drillValArray.length(); i++) {
					
					drillValues.add(drillValArray.getJSONObject(i));
				}
				
			} else {

				// Single value
				
				JSONObject drillVal = new JSONObject(decodedVal);
				
				drillValues.add(drillVal);				
			}
			
			for (JSONObject drillVal: drillValues) {
				
				Integer nextValueId = drillVal.getInt("t");
				Integer entityId = drillVal.getInt("f");
				Object value = drillVal.get("v");
	
				// Report 7, f=3, t=9 gives the key "analyticFilter|7|DRILL|3|9|value1". A later
				// value with the same f and t replaces an earlier one.
				criteria.put("analyticFilter|" + report.getReportId() + "|DRILL|" + entityId + "|" + nextValueId + "|value1", value.toString());
			}
			
			List<Integer> toRefresh = tabForm.applyAnalyticFilters(criteria, sessionBean);
			
			// Merges the brushing and filter results without duplicates. The source report is
			// dropped below because it refreshes itself.
			for (Integer reportId: legalReports) {
				
				if (!toRefresh.contains(reportId)) {
					toRefresh.add(reportId);
				}
			}
	
			toRefresh.remove(report.getReportId());
			
			if (toRefresh.size()>0) {
			
				Collections.sort(toRefresh, new EntityOrderComparator(tabForm));
	
				JSONArray reports = buildReportJsonArray(toRefresh, formBean, tabForm, sessionBean);
	
				JSONObject ret = new JSONObject();
				ret.put("refreshReports", reports);
				ret.put("refreshFilters", true);
	
				return ret;
			}
			
		} else if ("resetDrill".equals(linkType)) {
			
			if ("DRILLDOWN".equals(report.getReportHeader().getDrillCode())) {

				// The map holds one drill filter entry for each level of each drill hierarchy,
				// with the value from the report's drill down map.
				
				Map <String, String> criteria = new HashMap <String,String> ();
				
				for (ReportFieldBean rFieldValue: report.getFields().values()) {
	
					ReportFieldTemplateBean rFieldTemplateObj = report.getTemplateForField(rFieldValue.getFieldId());
					
					if (rFieldTemplateObj.getChildFieldTemplateId() == null || Const.ZERO.equals(rFieldTemplateObj.getChildFieldTemplateId())) {
	
						continue;
					}
					
					String filterKey = "analyticFilter|" + report.getReportId() + "|DRILL|"
							+ rFieldValue.getFieldId() + "|" + rFieldTemplateObj.getFieldTemplateId() + "|value1";
					String value;
					
					if (report.isOlapSource()) {
						
						String[] olapResets = ((String[])report.getDrillDownMap().get (rFieldTemplateObj.getFieldTemplateId()));
						value = olapResets == null ? null : olapResets[0];
						
					} else {
						
						value = ((String)report.getDrillDownMap().get (rFieldTemplateObj.getFieldTemplateId()));
					}
					
					criteria.put(filterKey, value);
					
					while (rFieldTemplateObj.getChildFieldTemplateId()!=null && !Const.ZERO.equals(rFieldTemplateObj.getChildFieldTemplateId())) {
	
						ReportFieldTemplateBean temp = (ReportFieldTemplateBean)report.getReportFieldTemplates().get(rFieldTemplateObj.getChildFieldTemplateId());
					
						filterKey = "analyticFilter|" + report.getReportId() + "|DRILL|"
								+ rFieldValue.getFieldId() + "|" + temp.getFieldTemplateId() + "|value1";
	
						rFieldTemplateObj = temp;
	
						if (report.isOlapSource()) {
							String[] olapResets = ((String[])report.getDrillDownMap().get (rFieldTemplateObj.getFieldTemplateId()));
							value = olapResets == null ? null : olapResets[0];
						} else {
							value = ((String)report.getDrillDownMap().get (rFieldTemplateObj.getFieldTemplateId()));
						}
	
						criteria.put(filterKey, value);
					}
				}
				
				// Unlike drilldown and drillUp, this branch answers even when nothing remains to
				// refresh, sending an empty "refreshReports" array.
				List<Integer> toRefresh = tabForm.applyAnalyticFilters(criteria, sessionBean);
				toRefresh.remove(report.getReportId());
				
				Collections.sort(toRefresh, new EntityOrderComparator(tabForm));

				JSONArray reports = buildReportJsonArray(toRefresh, formBean, tabForm, sessionBean);

				JSONObject ret = new JSONObject();
				ret.put("refreshReports", reports);
				ret.put("refreshFilters", true);

				return ret;
			}
		} else if ("drillUp".equals(linkType)) {

			if ("DRILLDOWN".equals(report.getReportHeader().getDrillCode())) {

				// The map holds one drill filter entry for each level of each drill hierarchy,
				// with the value from the report's drill down map.
				
				Map <String, String> criteria = new HashMap <String,String> ();
				
				for (ReportFieldBean rFieldValue: report.getFields().values()) {

					ReportFieldTemplateBean rFieldTemplateObj = report.getTemplateForField(rFieldValue.getFieldId());
					Integer currentFieldTemplateId = rFieldTemplateObj.getFieldTemplateId();
					Integer childFieldTemplateId = rFieldTemplateObj.getChildFieldTemplateId();
					
					if (childFieldTemplateId == null || Const.ZERO.equals(childFieldTemplateId)) {

						continue;
					}
					
					String filterKey = "analyticFilter|" + report.getReportId() + "|DRILL|"
							+ rFieldValue.getFieldId() + "|" + currentFieldTemplateId + "|value1";
					String value;

					if (report.isOlapSource()) {
						
						String[] olapResets = ((String[])report.getDrillDownMap().get (currentFieldTemplateId));
						value = olapResets == null ? null : olapResets[0];
						
					} else {
						
						value = ((String)report.getDrillDownMap().get (currentFieldTemplateId));
					}
					
					criteria.put(filterKey, value);
					
					while (childFieldTemplateId!=null && !Const.ZERO.equals(childFieldTemplateId)) {
						
						rFieldTemplateObj = (ReportFieldTemplateBean)report.getReportFieldTemplates().get(rFieldTemplateObj.getChildFieldTemplateId());
						currentFieldTemplateId = rFieldTemplateObj.getFieldTemplateId();
						childFieldTemplateId = rFieldTemplateObj.getChildFieldTemplateId();
					
						filterKey = "analyticFilter|" + report.getReportId() + "|DRILL|"
								+ rFieldValue.getFieldId() + "|" + currentFieldTemplateId + "|value1";

						if (report.isOlapSource()) {
							String[] olapResets = ((String[])report.getDrillDownMap().get (currentFieldTemplateId));
							value = olapResets == null ? null : olapResets[0];
						} else {
							value = ((String)report.getDrillDownMap().get (currentFieldTemplateId));
						}

						criteria.put(filterKey, value);
					}
				}
				
				// Clear the brushing of this report and reapply brushing and drill filters.
				report.getBrushableDomainSelection().clear();
				report.getBrushableRangeSelection().clear();
				ArrayList <DashboardTabForm.AnalyticBrushingContainer> acs = setupAnalyticBrushing(tabForm, report);
				Set<Integer> legalReports = new HashSet<Integer> ();
				
				legalReports.addAll(tabForm.applyAnalyticBrushing(acs, sessionBean, report));
				legalReports.addAll(tabForm.applyAnalyticFilters(criteria, sessionBean));
				
				legalReports.remove(report.getReportId());

				if (legalReports.size()>0) {
					
					List <Integer> toRefresh = new ArrayList <Integer> (legalReports);

					Collections.sort(toRefresh, new EntityOrderComparator(tabForm));

					JSONArray reports = buildReportJsonArray(toRefresh, formBean, tabForm, sessionBean);

					JSONObject ret = new JSONObject();
					ret.put("refreshReports", reports);
					ret.put("refreshFilters", true);

					return ret;
				}
			}
		}
			
		return null;
	}

	@Override
	protected String setupDrillPopup(HttpServletRequest request, ReportContext reportContext, String key, JSONObject drillAttributes) throws Exception {
		
		// "r" is required and throws if absent. "l" is optional and gives null when missing.
		Integer drillId = drillAttributes.getInt("r");		
		JSONArray entityFilters = drillAttributes.optJSONArray("l");

		HttpSession session = request.getSession();
		SessionBean sessionBean = (SessionBean)session.getAttribute("SessionData");
		
		ReportWrapperBean rpb = reportContext.getReport();
		
		// The drill report is cached on the parent's related reports, so it is loaded only once
		// per parent. Its result set is cleared below so the next run queries again.
		ReportWrapperBean drRep = (ReportWrapperBean)rpb.getRelatedReports().get(drillId);
		
		if (drRep == null) {
			
			drRep = loadReport(drillId,sessionBean);
			rpb.getRelatedReports().put(drillId,drRep);
		}
		
		// Set up the drill through report with the entity filters of the drill.
			
		MIReportProcess.setupReportForDrillThrough (reportContext, drRep, entityFilters);

		drRep.setResultSet(null);
		drRep.setParent(reportContext.getReport());

		// Appends the drill id to the parent key, so "12-34" becomes "12-34-5". parseReportKey
		// reads this as three parts, and setContext stores it in the MIForm map rather than the
		// tab.
		String drKey  = key + "-" + drillId;
		
		setContext(session, drKey, new ReportContextNonSessionImpl(reportContext,drRep,reportContext.getReportRunMode()));
		return drKey;
		
	}
		
}
