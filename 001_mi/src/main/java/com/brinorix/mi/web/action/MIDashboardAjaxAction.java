/*
 * Serves the dashboard's AJAX requests and supplies the report map that the shared report-output
 * base class uses to find, store and render dashboard reports. Report keys take the form
 * group-entity or group-entity-drill. Two-part keys resolve to contexts held on the session tab
 * form whose group id matches. Three-part keys resolve to entries in the MIForm's report context
 * map. handleAction dispatches on the action parameter: it first saves any edited dashboard group,
 * then changes the current DashboardTabForm and answers with text, XML carrying a
 * refreshReportList script, JSON, or a JSP redirect. Filter, drill, brushing and slider changes go
 * through the tab's applyAnalytic methods, and buildReportJsonArray turns the changed report ids
 * into refresh entries ordered by dependency.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.EntityBean;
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportGroupFormatBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.data.UserSelectionOption;
import com.brinorix.mi.models.MenuModel;
import com.brinorix.mi.models.dashboard.DashReportMenuModel;
import com.brinorix.mi.models.dashboard.DashReportModelImpl;
import com.brinorix.mi.models.dashboard.DashboardSaveModelImpl;
import com.brinorix.mi.models.dashboard.DashboardSecurityModel;
import com.brinorix.mi.models.dashboard.DashboardSecurityModelSaveImpl;
import com.brinorix.mi.models.filter.DashboardFilterDataSource;
import com.brinorix.mi.models.filter.DashboardResetFiltersResult;
import com.brinorix.mi.models.filter.FilterOutputListModelApplyImpl;
import com.brinorix.mi.models.filter.FilterOutputListModelDashboardImpl;
import com.brinorix.mi.models.filter.ReportFilterModel;
import com.brinorix.mi.models.filter.ReportFilterModelFactory;
import com.brinorix.mi.models.filter.ReportFilterModelJSONAdapator;
import com.brinorix.mi.models.filter.ReportFiltersModel;
import com.brinorix.mi.models.util.ViewModelUtils;
import com.brinorix.mi.process.BookmarkProcess;
import com.brinorix.mi.process.MIFilterPromptProcess;
import com.brinorix.mi.process.ReportFilterProcess;
import com.brinorix.mi.process.ReportFormatProcess;
import com.brinorix.mi.process.ReportHeaderProcess;
import com.brinorix.mi.process.StoryboardProcess;
import com.brinorix.mi.util.CheckedValueCollectionModel;
import com.brinorix.mi.util.DashThumbnailCache;
import com.brinorix.mi.util.DashboardHelpItem;
import com.brinorix.mi.util.PromptFilter;
import com.brinorix.mi.util.ReportFilterUtils;
import com.brinorix.mi.web.viewmodels.ReportLevelFilterPromptViewModel;
import com.brinorix.process.PersonProcess;
import com.brinorix.report.result.ReportResultSetUtil;
import com.brinorix.servlet.SysSessionListener;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.LanguageInfoImpl;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;
import com.brinorix.util.UtilInteger;
import com.brinorix.util.UtilString;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.LinkedHashMap;
import javax.servlet.http.HttpServletResponse;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONException;
import com.brinorix.ip.process.PeopleSearchProcess;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.models.dashboard.DashboardSecurityModelImpl;
import com.brinorix.mi.models.filter.PromptListCommunicator;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIUsageStatsProcess;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.util.background.QueueItem;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Enumeration;
import com.brinorix.mi.process.ReportChartProcess;
import com.brinorix.mi.util.background.ExecutionQueue;
import com.brinorix.mi.util.background.ReportQueueItem;
import com.brinorix.mi.web.form.DashboardTabForm.AnalyticBrushingBetweenContainer;
import com.brinorix.mi.web.form.DashboardTabForm.AnalyticBrushingContainer;
import com.brinorix.mi.web.form.DashboardTabForm.AnalyticBrushingInlistContainer;
import com.brinorix.mi.web.form.DashboardTabForm.AnalyticBrushingOmitContainer;
import com.brinorix.mi.web.form.DashboardTabForm.AnalyticSliderContainer;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.SortedSet;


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

	/**
	 * Names the session attribute in which updateFilterModel and invokeFilterViewMethod collect
	 * ids of reports awaiting a refresh, and from which updateReportsForFilters drains them. Those
	 * branches spell the same string out literally, so renaming it means changing them too.
	 */
	private static final String reportIdsSessionKey = "MIDashboardAjaxAction.ReportIds";
	/**
	 * Answers true to the base action's logon-check hook; checkLogonFunction below supplies
	 * MIREPORT as the function code for that check.
	 */
	protected boolean checkLogon() { return true; }	

	protected String checkLogonFunction() { return "MIREPORT"; }

	/**
	 * Orders ids by the column number and then the sequence number of the entity with that entity
	 * id in the tab's entity list. Refresh lists sorted with it therefore come out in layout
	 * order. Only entities that currently have a report are considered.
	 */
	private class EntityOrderComparator implements Comparator<Integer> {
	
		private DashboardTabForm tabForm = null;
	
		public EntityOrderComparator (DashboardTabForm tabForm) {
	
			this.tabForm = tabForm;
		}

		@Override
		public int compare(Integer o1, Integer o2)
		{
			// Equal ids short-circuit, so the entity scan runs only for distinct pairs.
			if (o1.equals(o2))
				return 0;

			// An id with no matching entity keeps -1 for both values, so it sorts ahead of every
			// placed report, and two such ids compare as equal.
			int column1 = -1;
			int column2 = -1;
			int seq1 = -1;
			int seq2 = -1;

			ReportGroupEntityBean entity = null;

			for (Iterator iter = tabForm.getEntityList().iterator(); iter.hasNext();)
			{
				entity = (ReportGroupEntityBean) iter.next();
				
				// Entities with no report attached cannot give a position, so they are skipped
				// even when their id matches.
				if ( tabForm.getReportIdForEntity(entity) == null )
					continue;
				
				// o1 and o2 differ here, so one entity matches at most one of them. The scan runs
				// to the end, so a later entity with the same id overwrites the earlier values.
				if (o1.equals(entity.getEntityId()))
				{
					column1 = entity.getColumnNumber();
					seq1 = entity.getSequenceNumber();
				}
				else if (o2.equals(entity.getEntityId()))
				{
					column2 = entity.getColumnNumber();
					seq2 = entity.getSequenceNumber();
				}
			}
			// Example: o1 at column 2 sequence 1 and o2 at column 1 sequence 3 give 2 - 1 = 1, so
			// o2 sorts first. When the columns are equal, the sequence difference decides.
			int result = column1 - column2;
			if (result == 0)
				result = seq1 - seq2;

			return result;
		}
	}
	
	/**
	 * Splits a report key of the form group-entity or group-entity-drill into Integers. Any parse
	 * failure is swallowed. The result holds whatever parts were read before the failure, or is
	 * null when the first two are missing.
	 */
	private Integer[] parseReportKey(String key) {

		// Parse out from a String: <GroupId-EntityId[-DrillId]>
		Integer reportId = null;
		Integer entityId = null;
		Integer drillIndex = null;
		
		try {
			
			int pos = key.indexOf('-');
			// Example: for 12-34-56, pos is 2 and reportId becomes 12. A key with no dash gives
			// pos -1, substring throws, and the catch leaves reportId null.
			reportId = Integer.valueOf(key.substring(0,pos));
			
			int pos1 = key.indexOf('-',pos+1);
			
			// With no second dash, everything after the first dash is the entity id, so 12-34
			// gives entity 34 and no drill index.
			if (pos1 < 0) {
				
				entityId = Integer.valueOf(key.substring(pos+1));
				
			} else {
				
				entityId = Integer.valueOf(key.substring(pos+1,pos1));
				// For 12-34-56 this parses 56. If this part is not numeric, entityId is already
				// set, so 12-34-x falls back to the two-element result rather than null.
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

		// The array length tells callers which store a key maps to: two elements for a tab-level
		// report, three for a drill-through report.
		if (drillIndex == null) {
			
			return new Integer[] {reportId, entityId};
			
		} else {
			
			return new Integer[] {reportId, entityId, drillIndex};
		}
	}

	/**
	 * Returns the tab in the session MIForm whose report group id equals the given id. It returns
	 * null when the form is missing or no tab matches; the first match wins.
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
		
		// Resolves a key to its context. Unparseable keys give null. Three-part keys read the
		// MIForm map by the whole key string. Two-part keys read the context held on the matching
		// tab under the entity id.
		Integer parts[] = parseReportKey(key);
		
		if (parts == null) {
			
			return null;
		}
		
		if (parts.length == 3) {
			
			 MIForm formBean = (MIForm)session.getAttribute("MIForm");
			 return formBean.getReportContextMap().get(key);
			 
		} else {
	
			// This case, return report info inside tab form
			
			DashboardTabForm tabForm = findTabByGroupId(session,parts[0]);
			
			if (tabForm == null) {
				
				return null;
			}
			
			return tabForm.getReportContext(parts[1]);
		}
	}

	/**
	 * Mirror of getContext: a three-part key stores the context in the MIForm map under the full
	 * key, a two-part key stores it on the tab under the entity id. Unparseable keys, and keys
	 * whose tab is not found, are dropped without error.
	 */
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

	/**
	 * Builds render options for the keyed report. It returns null when the context, key, tab,
	 * MIForm or session data is missing, or when the dashboard helper object cannot be built.
	 */
	@Override
	protected RenderOptions getRenderOptions(HttpServletRequest request, String key) {
		
		HttpSession session = request.getSession();
		
		// The context is looked up first, so a key with no stored report ends the method before
		// any other work.
		ReportContext context = getContext(session, key);
		
		if (context == null) {
			
			return null;
		}
		
		Integer parts[] = parseReportKey(key);
		
		if (parts == null) {
			
			return null;
		}
		
		// Drill-through reports, which have three-part keys, render with plain default options and
		// no dashboard state.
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
			
			// A failure while building DashboardUtilObject is logged with its stack trace and
			// becomes a null result rather than an exception.
			try {
			
				dbu = new DashboardUtilObject(formBean, tabForm, sessionBean);
				
			} catch (Exception e) {
				 
				logger5.error("Error: " + e,e);
				 return null;
			}
			
			// Tab reports get dashboard-aware options built from the session, the tab, the helper
			// object and the report itself.
			return new DashRenderOptions(session, tabForm, dbu, context.getReport());
		}
	}

	/**
	 * Follows the same resolution as getRenderOptions but produces HTML output options: popup
	 * options for drill-through keys, dashboard HTML options for tab reports.
	 */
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
		
		// Drill-through reports are shown in a popup, so their output options take the request and
		// the full three-part key.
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
	
	/**
	 * Dashboards keep no single current report in the session, so no key is ever returned, and
	 * setting one is rejected with UnsupportedOperationException.
	 */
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
		
		// Returns the last numeric part of the key: 12-34 gives 34 and 12-34-56 gives 56. An
		// unparseable key gives null.
		Integer parts[] = parseReportKey(key);
		
		if (parts == null) {
			
			return null;
		}
		
		return parts[parts.length-1];
	}
	
	/*
	 * BACKGROUND PROCESSING LISTENER
	 * Stored in tab form
	 */
	@Override
	protected QueueListener getBackgroundListener(HttpSession session, String key, String listenerKey) {
		// Background listeners live on the tab found by the key's group id, in a map keyed by
		// listener key. A bad key or a missing tab gives null.
		Integer parts[] = parseReportKey(key);
		
		if (parts == null) {
			
			return null;
		}
		
		DashboardTabForm tabForm = findTabByGroupId(session,parts[0]);
		
		if (tabForm == null) {
			
			return null;
		}		
		
		return tabForm.getBackgroundListeners().get(listenerKey);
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
		
		// Listeners are stored under the string form of their UUID, the same key that
		// getBackgroundReportStatus and findRunningListenerUuid use to find or remove them.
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
		
		// An unknown listener key or a missing tab leaves the tab's listener map unchanged.
		tabForm.removeBackgroundListener(listenerKey);		
	}

	/**
	 * Lets the base class apply the selection first, then asks the current tab which reports the
	 * first series value affects. Returns a refreshReports array, or null when no series was given
	 * or nothing changed.
	 */
	@Override
	protected JSONObject applySeriesSelection(HttpSession session, ReportWrapperBean report, Integer entityId, String[] series) throws Exception {
		
		super.applySeriesSelection(session, report, entityId, series);
		
		if (series.length > 0) {
			
			MIForm formBean = (MIForm)session.getAttribute("MIForm");
			DashboardTabForm tabForm = formBean.getCurrentTab();
			SessionBean sessionBean = (SessionBean)session.getAttribute("SessionData");
			// Only series[0] is passed to the tab; further entries are ignored here.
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

	/**
	 * After the base class handles the command, a SETDATES command turns the report's slider range
	 * into filter values for the reports linked to it by slider associates and returns their
	 * refresh list. Every other command returns null.
	 */
	@Override
	protected JSONObject runReportCommand(HttpSession session, ReportWrapperBean report, SessionBean sessionBean, String command) throws ActionErrorsException {

		super.runReportCommand(session, report, sessionBean, command);
		
		// The -1 limit keeps trailing empty fields, so SETDATES| still splits into two parts; only
		// the first part is checked.
		String[] parts = command.split("\\|",-1);
		String mainCommand = parts[0];
		
		if ("SETDATES".equals(mainCommand)) {
			
			MIForm formBean = (MIForm)session.getAttribute("MIForm");			
			DashboardTabForm tabForm = formBean.getCurrentTab();
			// Do slider.
			ArrayList <DashboardTabForm.AnalyticSliderContainer> sliderCriteria = getSliderFilterValues(report.getSliderStartDate(),report.getSliderEndDate(), tabForm, report);

			// An empty criteria list means no slider associates lead from this report, and the
			// method falls through to null.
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
	
	/**
	 * Runs a report through the generator with the dashboard's linked result filters attached,
	 * then sets up its annotations. Reports that fail the dashboard check are skipped without an
	 * error.
	 */
	@Override
	protected void rerunReport(HttpSession session, ReportContext context, QueueListener listener, boolean doWait, RenderOptions renderOptions) throws ActionErrorsException {
		
		MIForm formBean = (MIForm)session.getAttribute("MIForm");
		DashboardTabForm tabForm = formBean.getCurrentTab();		
		ReportWrapperBean report = context.getReport ();	
		
		if (!DashboardProcess.checkReportForDash(tabForm, report)) {
			
			return;
		}
		
		// Installed before the run so the generator sees the tab's linked result-set filters for
		// this report.
		report.setReportResultDataSetFilters(new DashboardLinkedReportResultFilterSet(tabForm));
		
		MIReportGeneratorProcess.runReport(context, listener, doWait, renderOptions);

		// Comes after runReport so it works on the context as the run left it.
		AnnotationProcess.setupAnnotations(context);						
	}

	/**
	 * After the base class records the brush selection, builds one criteria container per brush
	 * associate of this report and applies them to the tab. Returns the refresh list with
	 * refreshFilters set, or null when the report has no usable brush associates.
	 */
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

	/**
	 * Produces the JSON model for one rendered report. Render options and the report component
	 * come from the execution result when present and are rebuilt otherwise. The slider range is
	 * reapplied to linked reports before the model is serialized.
	 */
	@Override
	protected JSONObject getOutputModel(HttpServletRequest request, ReportExecutionResult results, String key, HtmlOutputOptions outputOptions)
			throws Exception {
		
		ReportContext reportContext = results.getReportContext();
		RenderOptions renderOptions = results.getRenderOptions();
		
		// When the result carries no render options, they are derived again from the key, as for a
		// fresh render.
		if (renderOptions == null) {
			
			renderOptions = getRenderOptions(request,key);
		}
		
		ReportComponent reportComp = results.getReportComponent();
		
		// A missing component is created from the context and render options so the output model
		// always has one to describe.
		if (reportComp == null) {
			
			// May have been created separately
			reportComp = ReportComponent.create(reportContext, renderOptions);
		}
		
		ReportOutputModelDashImpl reportOutput = new ReportOutputModelDashImpl(reportContext, reportComp, renderOptions, outputOptions);

		DashboardTabForm currentTab =  ((MIForm)request.getSession().getAttribute("MIForm")).getCurrentTab();
		
		ReportWrapperBean rep = reportContext.getReport();
		
		// Both slider ends must be set; a half-set range is not reapplied.
		if (rep.getSliderStartDate() != null && rep.getSliderEndDate() != null) {
			
			// Only a report that is the parent of a SLIDERFILTER associate on the current tab
			// pushes its range onward. The ids that applyAnalyticSlider returns are not used here.
			if (!currentTab.getAssociates("SLIDERFILTER",rep.getReportId(),null).isEmpty()) {
				
				// Reapply the slider that has been set to its associated reports.
				
				ArrayList <DashboardTabForm.AnalyticSliderContainer> sliderCriteria = getSliderFilterValues(rep.getSliderStartDate(),rep.getSliderEndDate(), 
															currentTab, rep);

				if (sliderCriteria.size()>0) {
					
					currentTab.applyAnalyticSlider(sliderCriteria, (SessionBean)request.getSession().getAttribute("SessionData"));
				}
			}
		}
		
		// org.json's bean constructor builds the object from the model's getters. The key is added
		// so the client can match the output to its report slot.
		JSONObject jsonOutput = new JSONObject(reportOutput);
		jsonOutput.put("key",key);
		
		return jsonOutput;		
	}


	/**
	 * Handles link clicks of three types. drilldown applies drill values from the encoded link
	 * info; resetDrill and drillUp rebuild the drill filters from the report's drill-down map.
	 * Each returns refreshReports and refreshFilters for the other affected reports, or null.
	 */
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

			// Brushing is reapplied with the now-empty selection so linked reports lose this
			// report's brush filter. The ids it returns are merged into the refresh list below.
			List <Integer> legalReports = tabForm.applyAnalyticBrushing(setupAnalyticBrushing (tabForm, report),
					sessionBean, report);
			
			Map <String,String> criteria = new HashMap<String, String> ();

			List<JSONObject> drillValues = new ArrayList <JSONObject> ();

			// The link info is Base64-encoded UTF-8 JSON holding either one drill object or an
			// array of them; a leading bracket tells the two apart.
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
				
				// Each drill object carries t, the next field template id; f, the field id; and v,
				// the value. Example: report 12 with f 5, t 40 and v East gives
				// analyticFilter|12|DRILL|5|40|value1 = East.
				Integer nextValueId = drillVal.getInt("t");
				Integer entityId = drillVal.getInt("f");
				Object value = drillVal.get("v");
	
				criteria.put("analyticFilter|" + report.getReportId() + "|DRILL|" + entityId + "|" + nextValueId + "|value1", value.toString());
			}
			
			// All drill criteria are applied in one call, which returns the ids of reports whose
			// filters changed.
			List<Integer> toRefresh = tabForm.applyAnalyticFilters(criteria, sessionBean);
			
			// Adds the brush-affected reports without creating duplicates.
			for (Integer reportId: legalReports) {
				
				if (!toRefresh.contains(reportId)) {
					toRefresh.add(reportId);
				}
			}
	
			// The clicked report is not refreshed through this list.
			toRefresh.remove(report.getReportId());
			
			// When only the clicked report was affected, the method ends with null.
			if (toRefresh.size()>0) {
			
				// Sorted by column and sequence so the client refreshes reports in layout order.
				Collections.sort(toRefresh, new EntityOrderComparator(tabForm));
	
				JSONArray reports = buildReportJsonArray(toRefresh, formBean, tabForm, sessionBean);
	
				JSONObject ret = new JSONObject();
				ret.put("refreshReports", reports);
				ret.put("refreshFilters", true);
	
				return ret;
			}
			
		} else if ("resetDrill".equals(linkType)) {
			
			// Only reports whose drill code is DRILLDOWN take part; the others fall through to
			// null.
			if ("DRILLDOWN".equals(report.getReportHeader().getDrillCode())) {

				// The map holds one drill filter entry for each level of each drill hierarchy,
				// with the value from the report's drill down map.
				
				Map <String, String> criteria = new HashMap <String,String> ();
				
				for (ReportFieldBean rFieldValue: report.getFields().values()) {
	
					ReportFieldTemplateBean rFieldTemplateObj = report.getTemplateForField(rFieldValue.getFieldId());
					
					// Fields whose template has no child, or a child id of zero, head no drill
					// chain and are skipped.
					if (rFieldTemplateObj.getChildFieldTemplateId() == null || Const.ZERO.equals(rFieldTemplateObj.getChildFieldTemplateId())) {
	
						continue;
					}
					
					String filterKey = "analyticFilter|" + report.getReportId() + "|DRILL|"
							+ rFieldValue.getFieldId() + "|" + rFieldTemplateObj.getFieldTemplateId() + "|value1";
					String value;
					
					// OLAP reports keep String arrays in the drill-down map and the first element
					// is used; other reports keep plain Strings. A missing entry gives a null
					// value, which clears that level.
					if (report.isOlapSource()) {
						
						String[] olapResets = ((String[])report.getDrillDownMap().get (rFieldTemplateObj.getFieldTemplateId()));
						value = olapResets == null ? null : olapResets[0];
						
					} else {
						
						value = ((String)report.getDrillDownMap().get (rFieldTemplateObj.getFieldTemplateId()));
					}
					
					criteria.put(filterKey, value);
					
					// Walks down the template chain and writes one entry per level. Example:
					// template 10 with child 11, 11 with child 12, and 12 with child 0 give
					// entries for 10, 11 and 12, each holding its drill-down map value.
					while (rFieldTemplateObj.getChildFieldTemplateId()!=null && !Const.ZERO.equals(rFieldTemplateObj.getChildFieldTemplateId())) {
	
						ReportFieldTemplateBean temp = report.getReportFieldTemplates().get(rFieldTemplateObj.getChildFieldTemplateId());
					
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
				
				// Applying the map sets every drill level at once; the clicked report is then
				// taken out of the refresh list.
				List<Integer> toRefresh = tabForm.applyAnalyticFilters(criteria, sessionBean);
				toRefresh.remove(report.getReportId());
				
				// There is no emptiness check on this path, so an empty list still produces a
				// reply with an empty refreshReports array.
				Collections.sort(toRefresh, new EntityOrderComparator(tabForm));

				JSONArray reports = buildReportJsonArray(toRefresh, formBean, tabForm, sessionBean);

				JSONObject ret = new JSONObject();
				ret.put("refreshReports", reports);
				ret.put("refreshFilters", true);

				return ret;
			}
		} else if ("drillUp".equals(linkType)) {

			// Builds the same per-level drill entries as resetDrill, but tracks the current and
			// child template ids explicitly while walking the chain.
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
					
					// The loop condition reads the child id taken before each step, so the last
					// template reached is still written even though its own child id is zero or
					// null.
					while (childFieldTemplateId!=null && !Const.ZERO.equals(childFieldTemplateId)) {
						
						rFieldTemplateObj = report.getReportFieldTemplates().get(rFieldTemplateObj.getChildFieldTemplateId());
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
				// A set merges the ids returned by brushing and by the drill filters without
				// duplicates; the clicked report is then removed.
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

	/**
	 * Prepares a drill-through report for a popup and returns its key. The attributes give r, the
	 * drill report id, and optionally l, an array of entity filters to apply.
	 */
	@Override
	protected String setupDrillPopup(HttpServletRequest request, ReportContext reportContext, String key, JSONObject drillAttributes) throws Exception {
		
		Integer drillId = drillAttributes.getInt("r");		
		JSONArray entityFilters = drillAttributes.optJSONArray("l");

		HttpSession session = request.getSession();
		SessionBean sessionBean = (SessionBean)session.getAttribute("SessionData");
		
		ReportWrapperBean rpb = reportContext.getReport();
		
		// Drill reports are cached in the parent's related-report map, so the definition is loaded
		// from storage only on first use.
		ReportWrapperBean drRep = rpb.getRelatedReports().get(drillId);
		
		if (drRep == null) {
			
			drRep = loadReport(drillId,sessionBean);
			rpb.getRelatedReports().put(drillId,drRep);
		}
		
		// Set up the drill through report with the entity filters of the drill.
			
		MIReportProcess.setupReportForDrillThrough (reportContext, drRep, entityFilters);

		// Clearing the result set leaves the drill report with no rows from an earlier popup. The
		// parent link ties it back to the report it was drilled from.
		drRep.setResultSet(null);
		drRep.setParent(reportContext.getReport());

		// Appending the drill id to a two-part key gives a three-part key: 12-34 with drill 56
		// gives 12-34-56. setContext therefore stores the context in the MIForm's map rather than
		// on the tab.
		String drKey  = key + "-" + drillId;
		
		setContext(session, drKey, new ReportContextNonSessionImpl(reportContext,drRep,reportContext.getReportRunMode()));
		return drKey;
		
	}
	
	/**
	 * Dispatches on the request's action parameter. Most branches either fill result and
	 * resultType and fall through to the end, or return an AjaxResult directly. A branch that
	 * leaves result null ends in an error.process action error.
	 */
	@Override
	protected AjaxResult handleAction(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception
	{
		String result = null;
		// XML is the default reply type; branches that reply with text or JSON override it.
		String resultType = "text/xml";
		ActionErrors errors = null;
		HttpSession session = request.getSession();
		SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
		MIForm miform = (MIForm) form;
		// Most branches use the current tab without a null check; only updateDashThumbnail,
		// loadFilterOutput and the PDF branch test it for null.
		DashboardTabForm dashTab = miform.getCurrentTab();				
		
		String subAction, subSubAction;
		String tabId;
		int pos;
		String action = request.getParameter("action");
		logger5.debug("==> Requested action: " + action);		
		// A request without an action parameter fails at once with error.process.
		if (action == null)
		{
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
		}
				
		// Every action except the status poll getReportStateAjax first saves pending edits to the
		// current dashboard group. Groups with id zero are skipped.
		if (!"getReportStateAjax".equals(action) && (dashTab != null) && !Const.ZERO.equals(dashTab.getRgb().getGroupId()))
		{
			// If dashboard group was edited, save it
			ReportGroupBean rgb = dashTab.getRgb();
			if (rgb.getEBChangeStat() == EntityBean.EBC_UPDATE)
			{					
				errors = DashboardProcess.saveReportGroup(null, rgb, sessionBean);
				if (errors != null)
					throw new ActionErrorsException(errors);
				// Resetting the change status keeps the same edits from being saved again on the
				// next request.
				rgb.resetEBChangeStat();
			}
		}					
		
		if (action.equals("applySortField"))
		{
			// applySortField sets the sort on one tab report and reapplies the result modifiers to
			// its rows, replying with an empty text body.
			Integer reportId = Integer.valueOf(request.getParameter("reportId"));
			Integer fieldId = Integer.valueOf(request.getParameter("fieldId"));
			String direction = request.getParameter("direction");
			
			ReportContext ctx = dashTab.getReportContext(reportId);
			ReportWrapperBean rwb = ctx.getReport();
			
			// set the sort field and direction
			if(UtilString.isNullOrEmpty(direction)) fieldId = null; // null out the field if direction is being reset (means no sort)
			// An empty direction clears the sort by passing a null field id.
			rwb.setSortField(fieldId, direction);
			
			// refresh the result set with this new sort info
			ReportResultSetUtil.reApplyModifiers(ctx);
			
			result = "";
			resultType = "text/plain";
		}
		else if (action.equals("dashboardWidth"))
		{
			// dashboardWidth stores the client window width on the session. A non-numeric value is
			// reported as ERROR plus the exception message, still as an ordinary text reply.
			String width = request.getParameter("subAction");
			try
			{
				sessionBean.setUserWindowWidth(Integer.parseInt(width));
				result = "OK";
			}
			catch (Exception e)
			{
				result = "ERROR: " + e.getMessage();
			}
			
			resultType = "text/plain";
		}
		else if (action.equals("drillAnywhereMenu"))
		{
			// drillAnywhereMenu builds XML that lists the drill-anywhere categories of one report
			// and the field entries of each category.
			StringBuilder xml = new StringBuilder();
			
			// Arguments: drill field | drill report field id [| existing filter]
			String drillInfo = request.getParameter("drillReportArgs");
			// split without a limit drops trailing empty strings, so x|5| gives two items and no
			// existing filter; only exactly three items pass the third one along.
			String[] items = drillInfo.split("\\|");
			int rptId = Integer.parseInt(request.getParameter("drillReportId"));
			ReportWrapperBean rwb = dashTab.getReport(rptId);
			
			String yesterdrillField = items[0];
			Integer drillReportFieldId = Integer.valueOf(items[1]);
			
			String existingFilter = null;
			if (items.length == 3)
				existingFilter = items[2];
			
			// Returns a map from category name to a list of field strings.
			Map<String, ? extends List<String>> fieldList = MIReportProcess.generateDrillAnywhereData(
					miform,rwb,drillReportFieldId,yesterdrillField,sessionBean,null,existingFilter);
			
			// Categories are sorted by name so the category list and the field list below follow
			// the same order and the client can pair them by position.
			List<String> orderedCategoryListList = new ArrayList<String>(fieldList.keySet());
			Collections.sort(orderedCategoryListList);
			
			xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
			xml.append("<info>");

			xml.append("<categorylist>"); //list of categories
				
			// Commas go between category names and not after the last one. Example: A, B and C
			// give A,B,C.
			int catcount = 1;
			for (String cat: orderedCategoryListList)
			{
				xml.append(UtilString.xmlEscape(cat, false));
				
				if (catcount < orderedCategoryListList.size())
					xml.append(",");
				catcount++;
			}
			xml.append("</categorylist>");
			
			xml.append("<fieldList>"); //fields of each category
			
			// Each field string is followed by an ampersand and each category's run of fields by a
			// pipe. Example: A with f1 and f2 and B with f3 give f1&f2&|f3&| before XML escaping.
			for (String rfn: orderedCategoryListList) {
				
				List<String> fidList =  fieldList.get(rfn);
				
				for (String fid:fidList){
						xml.append(UtilString.xmlEscape(fid+"&", false));
					
				}
				xml.append("|");

			}
			
			xml.append("</fieldList>");
			
			xml.append("</info>");
			
			// Characters not allowed in XML are stripped from the finished text.
			result = UtilString.stripNonValidXMLCharacters(xml.toString());
			
		}

		else if (action.equals("refreshAnalyticFilters"))
		{
			return AjaxResult.createRedirect("/includes/MIDashAnalyticFilters.jsp", false);
		}
		else if (action.equals("drillUp"))
		{
			// drillUp steps one level back in a report's drill-down map for the given field,
			// clears the report's data and marks its state as changed.
			Integer reportId = Integer.valueOf(request.getParameter("reportId"));
			Integer fieldId = Integer.valueOf(request.getParameter("fieldId"));
			
			ReportContext ctx = dashTab.getReportContext(reportId);
			ReportWrapperBean rwb = ctx.getReport();
			
			ReportFieldBean rfb = rwb.getFields().get(fieldId);
			ReportFieldTemplateBean rfields = rwb.getReportFieldTemplates().get(rfb.getFieldTemplateId());
			
			// check if it is already drilled down
			if (rwb.getDrillDownMap().get(rfields.getFieldTemplateId()) != null)
			{
				// Moves along child templates while each one is drilled, remembering the last
				// drilled one. Example: chain 10, 11, 12 with 10 and 11 drilled removes the entry
				// for 11; with only 10 drilled, 10 is removed.
				Integer ctxId = rfields.getFieldTemplateId();
				
				// go up until the top drill down
				while (true)
				{
					rfields = rwb.getReportFieldTemplates().get(rfields.getChildFieldTemplateId());
					if (rfields == null)
						break;

					// stop at top var sub
					if (rwb.getDrillDownMap().get(rfields.getFieldTemplateId()) == null)
						break;					
					
					ctxId = rfields.getFieldTemplateId();
				}						
				
				rwb.getDrillDownMap().remove(ctxId);												
			}
			
			// Both the result set and the data set are dropped so nothing from the deeper drill
			// level is kept.
			rwb.setResultSet(null);
			rwb.setDataSet(null);
			
			ctx.reportStateUpdated();
			
			result = "";
			resultType = "text/plain";

		}
		
		else if (action.equals("hideField"))
		{
			// hideField hides one column by writing DISPLAYCOLUMN=FALSE through the column-format
			// save path, then sets the report header back to OPEN and saves it.
			Integer reportId = Integer.valueOf(request.getParameter("reportId"));
			Integer fieldId = Integer.valueOf(request.getParameter("fieldId"));

			ReportContext ctx = miform.getCurrentTab().getReportContext(reportId);
			ReportWrapperBean rwb = ctx.getReport();
			
			// Format maps left over from an earlier field are discarded before they are filled for
			// this field.
			miform.setFormatMap(null);
			miform.setFormatParameterMap(null);
			
			errors = ReportFormatProcess.populateFieldFormatMap(miform.getFormatMap(), miform.getFormatParameterMap(),
					rwb, fieldId, sessionBean);
			if (errors != null)
				throw new ActionErrorsException(errors);
			
			miform.getFormatMap().put("DISPLAYCOLUMN", "FALSE");				
			// saveColumnFormat receives only the form, so the display report, the current report,
			// the field id and the report are set on the form first.
			miform.setDisplayReportId(reportId);
			miform.setCurrentRwb(rwb);
			miform.setFormatFieldId(fieldId);
			miform.setRwb(rwb);
			
			errors = ReportFormatProcess.saveColumnFormat(miform);
			if (errors != null)
				throw new ActionErrorsException(errors);
			
			// The header status goes back to OPEN and is saved under the current person.
			rwb.getReportHeader().setReportStatusCode("OPEN");
			ReportHeaderProcess.saveReportHeader(rwb.getReportHeader(), sessionBean.getPrsnBean().getIpPerson());
			
			ctx.reportStateUpdated();			
		
			result = "";
			resultType = "text/plain";
		}
		else if ("addLinkedReportResultField".equals(action))
		{
			// Linked data setup: adds a field row to the current view model and redraws the setup
			// panel.
			miform.getCurrentLinkedDataSetupViewModel().addField();
			
			return AjaxResult.createRedirect("/includes/LinkedDataSetup.jsp", false);
		}
		else if ("removeLinkedReportResultField".equals(action))
		{
			subAction = request.getParameter("subAction");
			// A non-numeric index parses to null and no field is removed, but the panel is still
			// redrawn.
			Integer fieldIndex = UtilInteger.TryParse(subAction);
			if (null != fieldIndex)
				miform.getCurrentLinkedDataSetupViewModel().removeField(fieldIndex);
			
			return AjaxResult.createRedirect("/includes/LinkedDataSetup.jsp", false);
		}
		else if (action.equals("setDashTimeUnit"))
		{
			
			// setDashTimeUnit applies a time-unit code and returns XML whose javascript element
			// calls refreshReportList with the reports that setupTimeUnit returns.
			String code = request.getParameter("subAction");
			List rwbList = new ArrayList();

			// A blank code leaves the unit unchanged and refreshes an empty list.
			if(code != null && code.trim().length() > 0){
				dashTab.setCurrentTimeUnitSelection(code);				
				rwbList = DashboardProcess.setupTimeUnit(dashTab);
			}
			
			StringBuffer sb = new StringBuffer();
			
			String generatedScript = "refreshReportList(" + this.buildReportJsonArrayWithRequest(rwbList,miform,dashTab,sessionBean,
					request) + ");";
					
			sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
			sb.append("<info>\n");
			sb.append("<javascript>");
			sb.append(UtilString.xmlEscape(generatedScript, false));
			sb.append("</javascript>\n");
			sb.append("</info>\n");							
			
		
			result = UtilString.stripNonValidXMLCharacters(sb.toString());			
		}
		else if (action.equals("resetDrillAjax"))
		{
			// resetDrillAjax clears every drill level of one report by applying null values for
			// each level, then returns a script that refreshes the affected reports and the filter
			// panel.
			Integer reportId = Integer.valueOf(request.getParameter("subAction"));
			ReportWrapperBean rwb = miform.getCurrentTab().getReport(reportId);
			Map<String, String> formatMap = new HashMap<String,String>();
			Integer parentFieldId = null;
			
			String elementName = null;
			
			// Only DRILLDOWN reports have levels to clear; for other reports the map stays empty
			// and applyAnalyticFilters is given nothing to change.
			if ("DRILLDOWN".equals(rwb.getReportHeader().getDrillCode())){
				//get all fields, find associated ftm and add to format a 0 value of drills
				for (ReportFieldBean  rfb :rwb.getFields().values()){
					ReportFieldTemplateBean rftm = rwb.getTemplateForField(rfb.getFieldId());
					//only do if this field is the parent of drill down
					if (rftm.getChildFieldTemplateId() != null
							&& !Const.ZERO.equals(rftm.getChildFieldTemplateId())){
						parentFieldId = rfb.getFieldId();
						// Every level key uses the parent field id of the chain head plus that
						// level's template id, the same key shape that applyLink builds.
						elementName = "analyticFilter|" + rwb.getReportId() + "|DRILL|" 
							+ parentFieldId + "|" + rftm.getFieldTemplateId() + "|value1";
						
						formatMap.put(elementName, null);
						while (rftm.getChildFieldTemplateId() != null	&& 
								!Const.ZERO.equals(rftm.getChildFieldTemplateId())){
							//the child fields
							rftm = rwb.getReportFieldTemplates().get(rftm.getChildFieldTemplateId());
							elementName = "analyticFilter|" + rwb.getReportId() + "|DRILL|" 
								+ parentFieldId + "|" + rftm.getFieldTemplateId() + "|value1";
							
							formatMap.put(elementName, null);
							
						}
					}
				}
			}
			// The changed reports come back as ids and are sorted into layout order before the
			// script is built.
			List<Integer> changedList = dashTab.applyAnalyticFilters(formatMap, sessionBean);
						
	
			Collections.sort(changedList,new EntityOrderComparator(dashTab));
			
			
			
			StringBuffer sb = new StringBuffer();
			sb.append("refreshReportList(");
			sb.append(this.buildReportJsonArrayWithRequest(changedList,miform,dashTab,sessionBean,
				request));
			sb.append(");\n");  
			sb.append("refreshAnalyticFilters();\n");
			
			StringBuffer sbOut = new StringBuffer();
			
			sbOut.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
			sbOut.append("<info>\n");
			sbOut.append("<javascript>");
			sbOut.append(UtilString.xmlEscape(sb.toString(), false));
			sbOut.append("</javascript>\n");
			sbOut.append("</info>\n");							
		
			result = UtilString.stripNonValidXMLCharacters(sbOut.toString());
			
		}
		
		else if (action.equals("resetAnalyticDrill"))
		{
			// resetAnalyticDrill resets all analytic filters on the tab, collapses any exploded
			// other section, and refreshes the union of both sets of reports.
			List<Integer> changedList = dashTab.resetAnalyticFilters(sessionBean);
			
			// Merge linked report entities
			 Map<Integer,Integer> linkedReportIdMap = new HashMap<Integer,Integer>();
			 // The map is used as a set: key and value are the same id, so duplicates collapse.
			 for (Integer entityId:changedList){
					linkedReportIdMap.put(entityId,entityId);
			}
			// ReportEntityBean also contains linked reports, these must be included
			 ReportGroupEntityBean tmpREB = null;
			 ReportWrapperBean tmpRWB = null;
			 for (int i = 0; i < dashTab.getEntityList().size(); i++)
			 {
				 tmpREB = dashTab.getEntityList().get(i);
				 tmpRWB = dashTab.getReportForEntity(tmpREB);
				 
				 // Reports with an exploded other section are collapsed and added to the refresh
				 // list even when their filters did not change.
				 if (tmpRWB != null && tmpRWB.getOtherSectionExploded())
				 {
					tmpRWB.setOtherSectionExploded(false);
					
					linkedReportIdMap.put(tmpRWB.getReportHeader().getReportId(), tmpRWB.getReportHeader().getReportId());

				 }
			 }
			
		
			 // Setup Reports for filter options and refresh filters			 
			 List<Integer> linkedReportIds = new ArrayList<Integer>(linkedReportIdMap.keySet());		
			

		 	// Sorted into layout order with the entity comparator before the refresh script is
		 	// built.
		 	UtilArray.sortList(linkedReportIds,new EntityOrderComparator(dashTab));
				
			StringBuffer sb = new StringBuffer();
			sb.append("refreshReportList(");
			sb.append(this.buildReportJsonArrayWithRequest(linkedReportIds,miform,dashTab,sessionBean,
				request));
			sb.append(");\n"); 
			
			sb.append("refreshAnalyticFilters();\n");

			StringBuffer sbOut = new StringBuffer();
			
			sbOut.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
			sbOut.append("<info>\n");
			sbOut.append("<javascript>");
			sbOut.append(UtilString.xmlEscape(sb.toString(), false));
			sbOut.append("</javascript>\n");
			sbOut.append("</info>\n");
			
			result = UtilString.stripNonValidXMLCharacters(sbOut.toString());			
		}
		else if (action.equals("saveRefreshAF") || action.equals("refreshFilters") || "suggestionsPrefetch".equals(action))
		{
			// saveRefreshAF, refreshFilters and suggestionsPrefetch all apply the posted analytic
			// filter values. The prefetch returns nothing; the other two redraw the filter panel.
			dashTab.applyAnalyticFilters(getAnalyticFilterParams(request), sessionBean);

			if ("suggestionsPrefetch".equals(action))
				return AjaxResult.emptyResult();
			else
				return AjaxResult.createRedirect("/includes/MIDashAnalyticFilters.jsp", false);
		}
		else if (action.equals("updateAnalyticFilters"))
		{				
			// updateAnalyticFilters applies the posted filter values and returns XML script that
			// refreshes the changed reports in layout order and then the filter panel.
			List<Integer> changedList = dashTab.applyAnalyticFilters(getAnalyticFilterParams(request), sessionBean);
			
			UtilArray.sortList(changedList,new EntityOrderComparator(dashTab));
			
			
			StringBuffer sb = new StringBuffer();
			sb.append("refreshReportList(");
			sb.append(this.buildReportJsonArrayWithRequest(changedList,miform,dashTab,sessionBean,
			request));
			sb.append(");\n"); 
			sb.append("refreshAnalyticFilters();\n");

			StringBuffer sbOut = new StringBuffer();
			
			sbOut.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
			sbOut.append("<info>\n");
			sbOut.append("<javascript>");
			sbOut.append(UtilString.xmlEscape(sb.toString(), false));
			sbOut.append("</javascript>\n");
			sbOut.append("</info>\n");
			
			result = UtilString.stripNonValidXMLCharacters(sbOut.toString());						
		}
		else if (action.equals("addAFListElement"))
		{
			// addAFListElement applies the posted values first so entries typed into the list
			// survive, then appends a blank entry to the prompt filter's list. The subAction holds
			// the report id at index 1 and the filter id at index 3.
			dashTab.applyAnalyticFilters(getAnalyticFilterParams(request), sessionBean);
			
			subAction = request.getParameter("subAction");
			String[] items = subAction.split("\\|");
			Integer reportId = Integer.valueOf(items[1]);
			Integer filterId = Integer.valueOf(items[3]);
			ReportWrapperBean rwb = dashTab.getReport(reportId);
			ReportFilterBean rfb = rwb.getPromptFilter(filterId);
			ArrayList<String> valueList = rfb.getListElements();
			
			// Filters without a list-element collection are left as they are.
			if (valueList != null)
			{
				valueList.add("");
				rfb.setListElements(valueList);
			}			
			
			return AjaxResult.createRedirect("/includes/MIDashAnalyticFilters.jsp", false);
		}
		else if (action.equals("deleteAFListElement"))
		{
			// deleteAFListElement applies the posted values, then removes the list entry whose
			// index is the subAction's fifth part. An index outside the list removes nothing.
			dashTab.applyAnalyticFilters(getAnalyticFilterParams(request), sessionBean);
			
			subAction = request.getParameter("subAction");
			String[] items = subAction.split("\\|");
			Integer reportId = Integer.valueOf(items[1]);
			Integer filterId = Integer.valueOf(items[3]);
			ReportWrapperBean rwb = dashTab.getReport(reportId);
			ReportFilterBean rfb = rwb.getPromptFilter(filterId);
			ArrayList<String> valueList = rfb.getListElements();
			
			if (valueList != null)
			{
				pos = Integer.parseInt(items[4]);
				if (pos >= 0 && pos < valueList.size())
					valueList.remove(pos);
				rfb.setListElements(valueList);
			}			
			
			return AjaxResult.createRedirect("/includes/MIDashAnalyticFilters.jsp", false);
		}
		else if (action.equals("changeTemplate"))
		{
			// changeTemplate switches one report between table and chart display in the tab's
			// in-memory template map; nothing is saved.
			Integer reportId = Integer.valueOf(request.getParameter("reportId"));
			
			// Toggle between report and chart display
			DashboardUtilObject duo = new DashboardUtilObject(miform, dashTab, sessionBean);
			String curDisplay = duo.getDisplayTemplate(reportId);
			String newDisplay;
			if ("REPORT".equals(curDisplay))
			{
				// Toggle to last chart display
				Integer subtabId = null;
				// A missing or non-numeric subTabId falls back to zero when the stored display
				// format is looked up.
				try {
					subtabId = Integer.valueOf(request.getParameter("subTabId"));				
				} catch (Exception ignore){}
				if (subtabId == null)
					subtabId = Const.ZERO;
				
				// Get stored format
				newDisplay = null;
				ReportGroupFormatBean rgfb = dashTab.getFormatBean("REPORTGROUP", subtabId, "REPORT", reportId, "DEFAULTDISPLAY");
				if (rgfb != null)
					newDisplay = rgfb.getFormatValue();
				
				// With no stored default, or one that is itself REPORT, the report switches to
				// CHART.
				if (UtilString.isNullOrEmpty(newDisplay) || "REPORT".equals(newDisplay) )
					newDisplay = "CHART";
			}
			else
			{
				// Any display other than REPORT switches back to the table.
				newDisplay = "REPORT";
			}
			
			dashTab.getReportTemplateMap().put(reportId, newDisplay);			
			return AjaxResult.emptyResult();			
		}
		else if (action.equals("deleteDraftReport"))
		{
			// deleteDraftReport: the subAction carries the report id at index 1 and a width at
			// index 2. The report is deleted through the form's checkbox array, which is cleared
			// afterwards.
			subAction = request.getParameter("subAction");
			String[] items = subAction.split("\\|");
			String width = items[2];
			miform.setReportChk(new String[] {items[1]});
			
			errors = MIReportProcess.deleteReports(miform, null);
			if (errors != null)
				throw new ActionErrorsException(errors);
			
			miform.setReportChk(null);			

			// The org parameter MYREPORTSLOCATION decides which panel is redrawn: LEFTSIDENAV gets
			// the side-nav draft list, any other value gets the my-reports panel at the passed
			// width.
			if ("LEFTSIDENAV".equals(OrgCache.getInstance().getOrgParm(miform.getIpOrg(), "MYREPORTSLOCATION")))
			{
				return AjaxResult.createRedirect("/includes/MyReportsDraft.jsp", false);
			}
			
			return AjaxResult.createRedirect("/includes/MIMyReports.jsp?page=dashboard&width=" + width, false);						
		}
		else if (action.equals("deleteDraftStoryboard"))
		{
			// deleteDraftStoryboard finds the draft storyboard with the matching version id,
			// removes it from the form's list and deletes it.
			subAction = request.getParameter("subAction");
			String[] items = subAction.split("\\|");
			String width = items[2];
			Integer id = Integer.parseInt(items[1]);
			
			StoryboardProcess proc = new StoryboardProcess();
			
			// Get bean
			StoryboardBean sb = null;
			for (StoryboardBean b : miform.getStoryboards())
			{
				if (id.equals(b.getVersionId()) && "DRAFT".equals(b.getStatusCode()))
				{
					miform.getStoryboards().remove(b);
					sb = b;				
					// Breaking right after the removal ends the loop before the iterator touches
					// the changed list again.
					break;
				}
			}
			
			// When no draft matched, nothing is deleted and the panel is still redrawn.
			if (sb != null)
			{
				errors = proc.deleteStoryboard(sb, sessionBean);
				if (errors != null)
					throw new ActionErrorsException(errors);
			}
			
			if ("LEFTSIDENAV".equals(OrgCache.getInstance().getOrgParm(miform.getIpOrg(), "MYREPORTSLOCATION")))
			{
				return AjaxResult.createRedirect("/includes/MyReportsDraft.jsp", false);
			}
			
			return AjaxResult.createRedirect("/includes/MIMyReports.jsp?page=dashboard&width=" + width, false);									
		}
		else if (action.equals("saveAnalyticFilters"))
		{
			// saveAnalyticFilters saves the tab's format beans and redraws the filter editor.
			errors = DashboardProcess.saveGroupFormats(dashTab);
			if (errors != null)
				throw new ActionErrorsException(errors);
			
			return AjaxResult.createRedirect("/includes/dashboard/dashboardEditFilters.jsp", false);									
		}
		else if (action.equals("moveFilter"))
		{
			// Move the filter key and resave the display order of all filters
			String moveKey = request.getParameter("subAction");
			// moveFilter moves one filter key, dragging a closed group's members along, to just
			// after a destination key, then rewrites DASHDISPLAYORDER for every key and saves.
			String destKey = request.getParameter("subSubAction");
			// The client sends the text null when the filter is dropped at the top.
			if ("null".equals(destKey))
				destKey = null;
			
			// Build order list
			@SuppressWarnings("unchecked")
			List<String> filterList = (List<String>) dashTab.getAnalyticFilterKeys();
			List<String> moveKeys = new ArrayList<String>();
			
			// Check if need to drag other entries along to destination
			pos = filterList.indexOf(moveKey);
			int endPos;
			// Keys are pipe separated, with the type at index 2 and the id at index 3. A key not
			// in the list leaves moveKeys empty, so removeAll returns false and nothing is moved
			// or saved.
			if (pos >= 0)
			{
				endPos = -1;
				String[] entityDetails = moveKey.split("\\|", -1);
				// Moving a closed filter group takes every key up to the next group key with it.
				// Example: in G1 (closed), F1, F2, G2, F3, moving G1 moves G1, F1 and F2.
				if ("FILTERGROUP".equals(entityDetails[2]) && "CLOSED".equals(dashTab.getFilterGroupState(Integer.valueOf(entityDetails[3]))))
				{
					// Find next filter
					for (int i = pos + 1; i < filterList.size(); i++)
					{
						entityDetails = filterList.get(i).split("\\|", -1);
						if ("FILTERGROUP".equals(entityDetails[2]))
						{
							endPos = i;
							break;
						}
					}
					// With no later group, the move runs to the end of the list.
					if (endPos < 0)
						endPos = filterList.size();
				}
				
				if (endPos < 0)
					moveKeys.add(moveKey);
				else
					moveKeys.addAll(filterList.subList(pos, endPos));				
			}						
			
			if (filterList.removeAll(moveKeys))
			{
				// Put string at destination
				int destPos = -1;
				// A null or blank destination inserts at the front.
				if (destKey == null || destKey.trim().length() == 0)
					destPos = 0;
				else
				{
					// Check if need to drag other entries along from destination
					destPos = filterList.indexOf(destKey) + 1;
					
					// Insertion goes just after the destination key; if that key is a closed
					// group, it moves past the group's members to the next group key or the end.
					// Example: in G2 (closed), F3, G3 with destination G2, the keys go in before
					// G3.
					String[] entityDetails = destKey.split("\\|", -1);
					if ("FILTERGROUP".equals(entityDetails[2]) && "CLOSED".equals(dashTab.getFilterGroupState(Integer.valueOf(entityDetails[3]))))
					{
						// Find next filter
						boolean found = false;
						for (int i = destPos; i < filterList.size(); i++)
						{
							entityDetails = filterList.get(i).split("\\|", -1);
							if ("FILTERGROUP".equals(entityDetails[2]))
							{
								destPos = i;
								found = true;
								break;
							}
						}
						if (!found)
							destPos = filterList.size();
					}
				}
				filterList.addAll(destPos, moveKeys);
				
				// Resave filter orders
				String entityTypeCode, componentTypeCode;
				Integer entityId, componentId;
				// Every key gets its 1-based list position as its display order; the key's type
				// decides which entity and component the order format belongs to.
				for (int i = 0; i < filterList.size(); i++)
				{
					String key = filterList.get(i);
					String[] entityDetails = key.split("\\|", -1);
					
					if ("DRILL".equals(entityDetails[2]))
					{
						entityTypeCode = "REPORT";
						entityId = Integer.valueOf(entityDetails[1]);
						componentTypeCode = "REPORTFIELD";
						componentId = Integer.valueOf(entityDetails[3]);
					}
					else if ("FILTER".equals(entityDetails[2]))
					{
						entityTypeCode = "REPORT";
						entityId = Integer.valueOf(entityDetails[1]);
						componentTypeCode = "FILTER";
						componentId = Integer.valueOf(entityDetails[3]);
					}
					else if ("PARAMETER".equals(entityDetails[2]))
					{
						entityTypeCode = "REPORT";
						entityId = Integer.valueOf(entityDetails[1]);
						componentTypeCode = "PARAMETER";
						componentId = Integer.valueOf(entityDetails[3]);
					}
					else if ("FILTERGROUP".equals(entityDetails[2]))
					{
						// Filter groups belong to the dashboard group itself rather than to a
						// report, so the report part of the key is not used.
						entityTypeCode = "REPORTGROUP";
						entityId = dashTab.getRgb().getGroupId();
						componentTypeCode = "FILTERGROUP";
						componentId = Integer.valueOf(entityDetails[3]);						
					}
					else
					{
						// Keys of any other type keep no display order.
						continue;
					}		

					ReportGroupFormatBean rgfb = dashTab.getFormatBean(entityTypeCode, entityId, componentTypeCode, componentId, "DASHDISPLAYORDER");
					// A missing format bean is created and added to the tab's format list before
					// its value is set.
					if (rgfb == null)
					{
						// Create format and add to list
						rgfb = new ReportGroupFormatBean();
						rgfb.setGroupId(dashTab.getRgb().getGroupId());
						rgfb.setEntityTypeCode(entityTypeCode);
						rgfb.setEntityId(entityId);
						rgfb.setComponentTypeCode(componentTypeCode);
						rgfb.setComponentId(componentId);
						rgfb.setFormatKey("DASHDISPLAYORDER");
						dashTab.getFormatList().add(rgfb);
					}
					
					// Example: the third key in the list gets DASHDISPLAYORDER 3.
					rgfb.setFormatValue(String.valueOf(i + 1));		
				}
				
				errors = DashboardProcess.saveGroupFormats(dashTab);
				if (errors != null)
					throw new ActionErrorsException(errors);
			}
			
			return AjaxResult.createRedirect("/includes/dashboard/dashboardEditFilters.jsp", false);			
		}
		else if (action.equals("loadFilterProperties"))
		{
			// loadFilterProperties opens the properties panel for the key in subAction, which goes
			// into the URL as given.
			String editKey = request.getParameter("subAction");
			return AjaxResult.createRedirect("/includes/MIDashFilterProperties.jsp?key=" + editKey, false);
		}
		else if (action.equals("saveFilterProperties"))
		{
			// saveFilterProperties writes the edited description, list, default and group-state
			// formats to the tab, saves them, and on analytic dashboards then resets the analytic
			// filters.
			saveFilterEdits(request, dashTab);
			
			// Update formats
			errors = DashboardProcess.saveGroupFormats(dashTab);
			if (errors != null)
				throw new ActionErrorsException(errors);
			
			// Analytic dashboards must reload their filters
			if ("ANALYTIC".equals(dashTab.getRgb().getGroupTypeCode()))
			{
				dashTab.resetAnalyticFilters(sessionBean);
			}
			
			return AjaxResult.createRedirect("/includes/dashboard/dashboardEditFilters.jsp", false);									
		}
		else if (action.equals("addAFListElementDef"))
		{
			// addAFListElementDef keeps the pending edits, then appends a blank entry to the
			// stored DEFAULTVALUE1 list of one filter. Here the subAction holds the report id,
			// component code and component id at indexes 2, 3 and 4.
			saveFilterEdits(request, dashTab);
			
			subAction = request.getParameter("subAction");
			String[] items = subAction.split("\\|", -1);
			Integer reportId = Integer.valueOf(items[2]);
			String componentCode = items[3];
			Integer componentId = Integer.valueOf(items[4]);
			ReportGroupFormatBean rgfb = dashTab.getFormatBean("REPORT", reportId, componentCode, componentId, "DEFAULTVALUE1");
			// The stored value is converted to a list and back, so the blank entry is saved in the
			// same encoded form.
			ArrayList<String> valueList = ReportFilterProcess.getFilterListElements(rgfb.getFormatValue());
			
			if (valueList != null)
			{
				valueList.add("");
				rgfb.setFormatValue(ReportFilterProcess.convertFilterListElements(valueList));
			}
			
			String filterEditKey = request.getParameter("filterEditKey");
			return AjaxResult.createRedirect("/includes/MIDashFilterProperties.jsp?key=" + filterEditKey, false);
		}
		else if (action.equals("deleteAFListElementDef"))
		{
			saveFilterEdits(request, dashTab);
			
			subAction = request.getParameter("subAction");
			String[] items = subAction.split("\\|", -1);
			Integer reportId = Integer.valueOf(items[2]);
			String componentCode = items[3];
			Integer componentId = Integer.valueOf(items[4]);			
			ReportGroupFormatBean rgfb = dashTab.getFormatBean("REPORT", reportId, componentCode, componentId, "DEFAULTVALUE1");
			ArrayList<String> valueList = ReportFilterProcess.getFilterListElements(rgfb.getFormatValue());
			
			if (valueList != null)
			{
				// Index 5 of the subAction is the entry to remove; an index at or beyond the list
				// size removes nothing.
				pos = Integer.parseInt(items[5]);
				if (pos < valueList.size())
				{
					valueList.remove(pos);
					rgfb.setFormatValue(ReportFilterProcess.convertFilterListElements(valueList));
				}				
			}
			
			String filterEditKey = request.getParameter("filterEditKey");
			return AjaxResult.createRedirect("/includes/MIDashFilterProperties.jsp?key=" + filterEditKey, false);						
		}
		else if (action.equals("addFilterGroup"))
		{
			// Must apply filters and scan for highest group id
			dashTab.applyAnalyticFilters(getAnalyticFilterParams(request), sessionBean);
			
			// addFilterGroup applies the posted filters, then scans all filter keys for the
			// highest filter group id and the highest display order, and adds a new group one
			// above each under the posted name.
			@SuppressWarnings("unchecked")
			List<String> fList = dashTab.getAnalyticFilterKeys();
			Integer groupId = null;
			int maxGroupId = 0, order = 0, maxOrder = 0;
			ReportGroupFormatBean rgfb;
						
			for (String fKey : fList)
			{				
				String[] entityDetails = fKey.split("\\|", -1);
				if ("FILTERGROUP".equals(entityDetails[2]))
				{
					groupId = Integer.parseInt(entityDetails[3]);
					if (groupId > maxGroupId)
						maxGroupId = groupId;
					rgfb = dashTab.getFormatBean("REPORTGROUP", dashTab.getRgb().getGroupId(), "FILTERGROUP", groupId, "DASHDISPLAYORDER");				
				}				
				else if ("DRILL".equals(entityDetails[2]))
				{
					// Drill keys store their order under REPORTFIELD; other report keys use their
					// type part as the component code.
					rgfb = dashTab.getFormatBean("REPORT", Integer.valueOf(entityDetails[1]), "REPORTFIELD", Integer.valueOf(entityDetails[3]), "DASHDISPLAYORDER");
				}
				else
				{
					rgfb = dashTab.getFormatBean("REPORT", Integer.valueOf(entityDetails[1]), entityDetails[2], Integer.valueOf(entityDetails[3]), "DASHDISPLAYORDER");
				}
				
				order = 0;
				try {
					// A missing format bean or a non-numeric value throws inside the try and
					// counts as order 0.
					order = Integer.parseInt(rgfb.getFormatValue());
				} catch (Exception ignore){}
				if (order > maxOrder)
					maxOrder = order;
			}
			
			rgfb = new ReportGroupFormatBean();
			rgfb.setGroupId(dashTab.getRgb().getGroupId());
			rgfb.setEntityTypeCode("REPORTGROUP");
			rgfb.setEntityId(dashTab.getRgb().getGroupId());
			rgfb.setComponentTypeCode("FILTERGROUP");
			// Example: existing groups 1 and 3 with a highest order of 7 give group 4 with order
			// 8.
			rgfb.setComponentId(maxGroupId + 1);
			rgfb.setFormatKey("DASHDISPLAYORDER");
			rgfb.setFormatValue(String.valueOf(maxOrder + 1));
			dashTab.getFormatList().add(rgfb);
			
			// A second format bean stores the group's display name under DESCRIPTION.
			rgfb = new ReportGroupFormatBean();
			rgfb.setGroupId(dashTab.getRgb().getGroupId());
			rgfb.setEntityTypeCode("REPORTGROUP");
			rgfb.setEntityId(dashTab.getRgb().getGroupId());
			rgfb.setComponentTypeCode("FILTERGROUP");
			rgfb.setComponentId(maxGroupId + 1);
			rgfb.setFormatKey("DESCRIPTION");
			rgfb.setFormatValue(request.getParameter("newFilterGroupName"));
			dashTab.getFormatList().add(rgfb);
			
			errors = DashboardProcess.saveGroupFormats(dashTab);
			if (errors != null)
				throw new ActionErrorsException(errors);
		
			return AjaxResult.createRedirect("/includes/dashboard/dashboardEditFilters.jsp", false);
		}
		else if (action.equals("loadFilterGroupHtml"))
		{
			// A missing or non-numeric group id is sent to the JSP as the text null.
			Integer groupId = null;
			try {
				groupId = Integer.valueOf(request.getParameter("subAction"));
			} catch (Exception ignore){}
			return AjaxResult.createRedirect("/includes/MIDashAnalyticFilterGroup.jsp?groupId=" + groupId, false);
		}
		else if (action.equals("deleteFilterGroup"))
		{
			// deleteFilterGroup flags every dashboard-level format bean of that filter group for
			// deletion, whatever its format key, and then saves the formats.
			String filterEditKey = request.getParameter("filterEditKey");
			String[] items = filterEditKey.split("\\|", -1);
			
			if ("FILTERGROUP".equals(items[2]))
			{
				Integer groupId = Integer.valueOf(items[3]);
				for (ReportGroupFormatBean rgfb : (List<ReportGroupFormatBean>) dashTab.getFormatList())
				{
					if ("REPORTGROUP".equals(rgfb.getEntityTypeCode()) && dashTab.getRgb().getGroupId().equals(rgfb.getEntityId())
						&& "FILTERGROUP".equals(rgfb.getComponentTypeCode()) && groupId.equals(rgfb.getComponentId()))
					{
						rgfb.setEBChangeStat(EntityBean.EBC_DELETE);
					}
				}
				
				errors = DashboardProcess.saveGroupFormats(dashTab);
				if (errors != null)
					throw new ActionErrorsException(errors);				
			}
			
			return AjaxResult.createRedirect("/includes/dashboard/dashboardEditFilters.jsp", false);						
		}
		else if (action.equals("deleteFav"))
		{
			// deleteFav: the subAction gives the content type code, content id and width. The
			// favourite is deleted, the favourites are reloaded, and the reload flag is cleared
			// because the form now holds fresh data.
			subAction = request.getParameter("subAction");
			String[] items = subAction.split("\\|");
			String width = items[2];
			Integer id = Integer.parseInt(items[1]);
			
			PersonFavouriteBean pfb = new PersonFavouriteBean();
			pfb.setIpPerson(miform.getIpPerson());
			pfb.setContentTypeCode(items[0]);
			pfb.setContentId(id);
			pfb.setFavouriteTypeCode("FAVOURITE");
			pfb.setEBChangeStat(EntityBean.EBC_DELETE);
									
			errors = MIReportProcess.savePersonFavourite(null, pfb, sessionBean);
			if (errors != null)
				throw new ActionErrorsException(errors);					
			
			// Load Favourites
			errors = MIReportProcess.loadFavourites(miform, sessionBean);
			if (errors != null)
				throw new ActionErrorsException(errors);
					
			miform.setReloadFavourites(false);		
			
			// Deleting a favourite, refresh bar
			if ("LEFTSIDENAV".equals(OrgCache.getInstance().getOrgParm(miform.getIpOrg(), "MYREPORTSLOCATION")))
			{
				return AjaxResult.createRedirect("/includes/MyReportsFavourites.jsp", false);
			}
			
			return AjaxResult.createRedirect("/includes/MIMyReports.jsp?page=dashboard&width=" + width, false);			
		}
		
		else if (action.equals("checkReportBookmarks"))
		{
			// checkReportBookmarks loads a fresh copy of the report and its bookmarks for the
			// current person and org. A non-empty list renders the bookmark menu; otherwise an
			// empty text body clears it.
			subAction = request.getParameter("subAction");	
			Integer reportId = Integer.valueOf(subAction);						
			
			ReportWrapperBean rwb = new ReportWrapperBean();
			errors = MIReportProcess.loadReport(null, reportId, rwb);
			if (errors != null)
				throw new ActionErrorsException(errors);
			
			errors = BookmarkProcess.loadReportBookmarks(null, rwb, miform.getIpPerson(), miform.getIpOrg());
			if (errors != null)
				throw new ActionErrorsException(errors);					
			
			if (rwb.getBookmarks().size() > 0)
			{
				// Bookmarks found, load menu			
				request.setAttribute("DashReport", rwb);
				return AjaxResult.createRedirect("/includes/MIDashRptBookmarks.jsp", false);
			}
			
			// No bookmarks found, just erase menu
			result = "";
			resultType = "text/plain";
		}
		else if (action.equals("updateDashThumbnail"))
		{
			// updateDashThumbnail refreshes the cached thumbnail of the current tab when there is
			// one; the reply is always empty.
			if (dashTab != null)
			{				
				DashThumbnailCache.instance().updateDashThumbnail(dashTab,false, miform.getIpPrimaryOrg());
			}
			
			result = "";
			resultType = "text/plain";
		}
		else if (action.equals("updateReportsForFilters"))
		{
			// updateReportsForFilters returns the report ids collected by earlier filter-model
			// calls as a refresh array, then clears the stored list so the next round starts
			// empty.
			List<Integer> rptIds = (List<Integer>) session.getAttribute("MIDashboardAjaxAction.ReportIds");
			if (rptIds == null)
				rptIds = new ArrayList<Integer>();
			
			result = this.buildReportJsonArrayWithRequest(rptIds, miform, dashTab, sessionBean, request).toString();
			resultType = "application/json";
			session.removeAttribute("MIDashboardAjaxAction.ReportIds");
		}
		else if (action.equals("updateFilterModel"))
		{
			// updateFilterModel applies a JSON array of filter values to a filter model over the
			// tab, applies whatever the model left unapplied, records the changed report ids in
			// the session, and returns the model as JSON.
			DashboardFilterDataSource ds = new DashboardFilterDataSource(dashTab, sessionBean);
			ReportFiltersModel model = new ReportFiltersModel(ds);
		
			String valuesString = request.getParameter("filterValues");
			
			try
			{
				// Applies all filter values at once
				ReportFilterModelJSONAdapator.applyValues(model, new JSONArray(valuesString));
			}
			catch (JSONException e)
			{
				// JSON parsing failures and adapter failures are both logged and rethrown through
				// logErrorWithException.
				throw logErrorWithException(logger5, "Error forming JSON filters object: " + e.getMessage(), e);
			} catch (ReportFilterModelJSONAdapator.ReportFilterJSONAdapatorException e) {
				throw logErrorWithException(logger5, "Error applying filter values: " + e.getMessage(), e);
			}
						
			List<Integer> rptIds = (List<Integer>) session.getAttribute("MIDashboardAjaxAction.ReportIds");
			if (rptIds == null)
				rptIds = new ArrayList<Integer>();			
			
			// Apply the filter values that have not been applied yet
			rptIds.addAll(dashTab.applyAnalyticFilters(ds.getUnappliedFilterValues(), sessionBean));
			// Resetting the unapplied values keeps the same data source from applying them a
			// second time.
			ds.resetUnappliedFilterValues();
			// An empty id list removes the attribute rather than storing an empty list.
			if (rptIds.size() == 0)
				session.removeAttribute("MIDashboardAjaxAction.ReportIds");
			else
				session.setAttribute("MIDashboardAjaxAction.ReportIds", rptIds);
			
			result = new JSONObject(model).toString();
			resultType = "application/json";
		}
		else if (action.equals("resetSidenavFilters"))
		{
			// resetSidenavFilters resets the analytic filters and returns the fresh filter model
			// together with the changed report ids, the group ids and, for each changed report,
			// its prerequisite reports.
			List<Integer> changedList = dashTab.resetAnalyticFilters(sessionBean);

			DashboardFilterDataSource ds = new DashboardFilterDataSource(dashTab, sessionBean);		
			ReportFiltersModel model = new ReportFiltersModel(ds);	
			
			Integer enclosingGroupId = dashTab.getRgb().getGroupId();
			// Without subtabs there is no current subtab id, so the enclosing group id stands in
			// for it.
			Integer selectedGroupId = dashTab.getCurrentSubtabId();
			
			// Setup selectedGroupId if we are in no tab option mode
			if ( selectedGroupId == null )
			{
				selectedGroupId = enclosingGroupId;
			}

			DashboardUtilObject prerequisiteDuo = new DashboardUtilObject(miform, dashTab, sessionBean);
			// A linked map keeps the prerequisite lists in the order of the changed report ids.
			Map<Integer, List<ReportWrapperBean>> prerequisiteMap = new LinkedHashMap<Integer, List<ReportWrapperBean>>();
			
			// Prepare prerequisite rwbs
			for (Integer rptId : changedList)
			{
				List<ReportWrapperBean> rwbList = new ArrayList<ReportWrapperBean>();
				for (Integer prerequisiteId : prerequisiteDuo.getPrerequisiteRunReports(dashTab, rptId))
					rwbList.add(dashTab.getReport(prerequisiteId));
				prerequisiteMap.put(rptId, rwbList);
			}
			
			return AjaxResult.createJSONResult(
				new DashboardResetFiltersResult
				(
					model, 
					changedList, 
					enclosingGroupId, 
					selectedGroupId, 
					prerequisiteMap
				)
			);
		}
		else if (action.equals("refreshFiltersViewModel"))
		{
			DashboardFilterDataSource ds = new DashboardFilterDataSource(dashTab, sessionBean);
			ReportFiltersModel model = new ReportFiltersModel(ds);
			return AjaxResult.createJSONResult(model);	
		}
		else if (action.equals("refreshFilterViewModel"))
		{
			// refreshFilterViewModel builds the model of one filter by id.
			Integer filterId = Integer.valueOf(request.getParameter("filterId"));
			return AjaxResult.createJSONResult(
				ReportFilterModelFactory.createFilterModelInstance(
					new DashboardFilterDataSource(dashTab, sessionBean),
					filterId
				)
			);
		}
		else if (action.equals("invokeFilterViewMethod"))
		{
			// invokeFilterViewMethod runs the method described by the posted JSON on one filter
			// model, then applies and records the unapplied values in the same way as
			// updateFilterModel.
			Integer filterId = Integer.valueOf(request.getParameter("filterId"));
			String invocationString = request.getParameter("json");
			
			DashboardFilterDataSource ds = new DashboardFilterDataSource(dashTab, sessionBean); 
			ReportFilterModel model = ReportFilterModelFactory.createFilterModelInstance(ds, filterId);
			
			ViewModelUtils.invokeMethod(new JSONObject(invocationString), model);
			
			List<Integer> rptIds = (List<Integer>) session.getAttribute("MIDashboardAjaxAction.ReportIds");
			if (rptIds == null)
				rptIds = new ArrayList<Integer>();
			
			// Apply any filter values left unapplied by the invoked method
			rptIds.addAll(dashTab.applyAnalyticFilters(ds.getUnappliedFilterValues(), sessionBean));
			ds.resetUnappliedFilterValues();
			
			if (rptIds.size() == 0)
				session.removeAttribute("MIDashboardAjaxAction.ReportIds");
			else
				session.setAttribute("MIDashboardAjaxAction.ReportIds", rptIds);
			
			return AjaxResult.createJSONResult(model);
		}
		else if (action.equals("getReportInfo"))
		{			
			// getReportInfo hands the tab's report to the info page through a request attribute.
			request.setAttribute("ReportInfoRWB", dashTab.getReport(Integer.valueOf(request.getParameter("reportId"))));
			return AjaxResult.createRedirect("/MIPreReportInfo.i4", false);
		}
		else if (action.equals("deleteBookmarkFav"))
		{
			// deleteBookmarkFav deletes a report-bookmark favourite by id, reloads the favourites
			// and redraws the panel; the my-reports variant is drawn at a fixed width of 200.
			subAction = request.getParameter("subAction");
			Integer id = Integer.valueOf(subAction);
			
			PersonFavouriteBean pfb = new PersonFavouriteBean();
			pfb.setIpPerson(miform.getIpPerson());
			pfb.setContentTypeCode("REPORTBOOKMARK");
			pfb.setContentId(id);
			pfb.setEBChangeStat(EntityBean.EBC_DELETE);
									
			errors = MIReportProcess.savePersonFavourite(null, pfb, sessionBean);
			if (errors != null)
				throw new ActionErrorsException(errors);					
			
			// Load Favourites
			errors = MIReportProcess.loadFavourites(miform, sessionBean);
			if (errors != null)
				throw new ActionErrorsException(errors);
					
			miform.setReloadFavourites(false);	
			
			// Deleting a favourite, refresh bar
			if ("LEFTSIDENAV".equals(OrgCache.getInstance().getOrgParm(miform.getIpOrg(), "MYREPORTSLOCATION")))
			{
				return AjaxResult.createRedirect("/includes/MyReportsFavourites.jsp", false);
			}
			
			return AjaxResult.createRedirect("/includes/MIMyReports.jsp?page=dashboard&width=200", false);								
		}
		else if ("loadDashEditPanel".equals(action)) 
		{
			// loadDashEditPanel chooses an edit panel by subAction and prepares form state for it;
			// an unknown panel name leaves result null.
			String panelToLoad = request.getParameter("subAction");
			
			if ("save".equals(panelToLoad))
			{
				DashboardProcess.loadSelectedCategory(miform, dashTab);
				
				return AjaxResult.createRedirect("/includes/dashboard/dashboardEditSave.jsp", false);
			}
			else if ("layout".equals(panelToLoad)) {
				String redirect = null;
				// An empty subtab map means the dashboard has no subtabs, so no subtab id is
				// passed.
				if (dashTab.getSubtabMap().isEmpty() == true ) //no tab option mode
				{
					redirect = "/includes/dashboard/dashboardEditLayout.jsp";

				}
				else
				{
					redirect = "/includes/dashboard/dashboardEditLayout.jsp?" +
							"selectedSubtabId="+ dashTab.getCurrentSubtabId();
				}
				return AjaxResult.createRedirect(redirect, false);
			}
			else if ("analytic".equals(panelToLoad))
			{
				// Opening the analytic panel clears the selected associate, both drill maps and
				// any linked-data view models.
				miform.setRab(null);
				miform.setDashDrillMap(null);
				miform.setDashChildDrillMap(null);
				miform.clearLinkedDataSetupViewModels();				
				
				return AjaxResult.createRedirect("/includes/MIDashboardAnalytic.jsp", false);
			}	
			else if ("filters".equals(panelToLoad))
			{
				return AjaxResult.createRedirect("/includes/dashboard/dashboardEditFilters.jsp", false);
			}	
			else if ("series".equals(panelToLoad))
			{
				// series loads the dashboard's series-selection master and picks a default child
				// report and its field links.
				miform.setSeriesSelReport(null);
				Integer entityId = dashTab.getRgb().getGroupId();	
				// Get series master, if any
				Integer selReport = null;
				dashTab.setDashAction("SETUPSERIESSELECTION");
				try
				{
					ReportAssociateBean rabean = DashboardProcess.loadSSLinkMaster(entityId, null);
					// A master exists only when its parent report id is set and non-zero;
					// otherwise the master selection is cleared.
					if (rabean != null && rabean.getParentReportId() != null && rabean.getParentReportId().intValue() != 0)
					{						
						// Clear previous auto-associations						
						miform.setSeriesSelMaster(Integer.toString(rabean.getParentReportId()));
						miform.setSeriesSelDefault(Integer.toString(rabean.getHyperlinkFieldId()));
						miform.getLinkedReports().clear();			
						
						// Sort the reports by row and column
						ArrayList<ReportGroupEntityBean> al = new ArrayList<ReportGroupEntityBean>();
								
						// Only REPORT and BOOKMARK entities outside row 0 are candidates.
						for (Iterator iter = (Iterator) dashTab.getEntityList().iterator(); iter
								.hasNext();) 
						{
							ReportGroupEntityBean rgeb = (ReportGroupEntityBean) iter.next();
							if (("REPORT".equals(rgeb.getEntityTypeCode()) || "BOOKMARK".equals(rgeb.getEntityTypeCode()))
								&& rgeb.getRowNumber().intValue() != 0)
								al.add(rgeb);
						}	
						// Sorted by row, then column, then sequence, so the first linkable report
						// in layout order becomes the default.
						UtilArray.sortList(al, new UtilComparator(new String[] {"RowNumber", "ColumnNumber", "SequenceNumber"}));
						
						// Loop through once to determine and pick default child report
						ArrayList lrkSeries;
						// selReport is still null at this point, so this search always runs.
						if (selReport == null) // A series selection must be specified
						{
							for (Iterator iter = al.iterator(); iter.hasNext();) 
							{
								ReportGroupEntityBean rgeb = (ReportGroupEntityBean) iter.next();
								ReportWrapperBean report = dashTab.getReportForEntity(rgeb);							
								if (report != null)
								{
																		
									lrkSeries = DashboardProcess.createLinkableSeries(report,new LanguageInfoImpl(null,false));
	
									// The master itself is skipped; the first other report with
									// linkable series is chosen.
									if ((rabean.getParentReportId() != null) && (!(report.getReportHeader().getReportId().equals(rabean.getParentReportId()))))
									 {
										// report is not master and has a valid hyperlink
								
										if ((lrkSeries != null) && (lrkSeries.size() > 0))
										{
											// If no selreport defined, choose this one
											miform.setSeriesSelReport(report.getReportHeader().getReportId());
											selReport = report.getReportHeader().getReportId();
											break;
										}
									}
								}
							}
						}
						
						// Loop through again to determine which reports have existing definitions
						for (Iterator iter = al.iterator(); iter.hasNext();) 
						{
							ReportGroupEntityBean rgeb = (ReportGroupEntityBean) iter.next();
							ReportWrapperBean report = dashTab.getReportForEntity(rgeb);							
							if (report != null)
							{
								// Each report with saved links to the master is marked as linked.
								ArrayList<ReportAssociateFieldBean> fl = DashboardProcess.loadSSLinks(entityId, report.getReportHeader().getReportId(), rabean.getParentReportId(), null);
								if ((fl != null) && (fl.size() > 0))									
								{
									miform.getLinkedReports().add(report.getReportHeader().getReportId());					
								}							
							}
						}															
					
						miform.getSeriesMap().clear();
						if (rabean != null && selReport != null)
						{
							ArrayList<ReportAssociateFieldBean> fl = DashboardProcess.loadSSLinks(entityId, selReport, rabean.getParentReportId(), null);
							if (fl != null)
							{
								for (ReportAssociateFieldBean bean : fl)
								{
									// The series map goes from parent field id to child filter id,
									// both as strings.
									miform.getSeriesMap().put(bean.getParentFieldId().toString(), bean.getChildFilterId().toString());
								}	
							}
													
						}								
					}
					else
					{
						miform.setSeriesSelMaster(null);
					}
				}
				catch(ActionErrorsException ex){
					// Errors are saved on the request and the panel is still rendered.
					saveErrors(request, ex.getErrors());
					saveToken(request);
				}
								
				return AjaxResult.createRedirect("/includes/MIDashboardSeriesSel.jsp", false);
			}	
			else if ("security".equals(panelToLoad))
			{
				return AjaxResult.createRedirect("/includes/MIDashEditMenuSecurity.jsp", false);
			}	
			else if ("settings".equals(panelToLoad))
			{
				return AjaxResult.createRedirect("/includes/dashboard/dashboardEditSettings.jsp", false);
			}
			else if ("refresh".equals(panelToLoad))
			{
				String redirect = null;
				if (dashTab.getSubtabMap().isEmpty() == true ) //no tab option mode
				{
					redirect = "/includes/dashboard/dashboardRefreshSettings.jsp";

				}
				else
				{
					redirect = "/includes/dashboard/dashboardRefreshSettings.jsp?"+ 
					    "selectedSubtabId=" + dashTab.getCurrentSubtabId();					
				}
				return AjaxResult.createRedirect(redirect, false);
			}
		}
		else if ("refreshDashSave".equals(action))
		{
			// refreshDashSave applies a posted access code, makes sure ACCESSLEVEL dashboards have
			// at least the editing user with DELETE access, saves the group, and reloads its
			// category for the save panel.
			String accessCode = request.getParameter("currentTab.rgb.accessCode");
			if (accessCode != null )
			{
				dashTab.getRgb().setAccessCode(accessCode);
			}
			if ("ACCESSLEVEL".equals(dashTab.getRgb().getAccessCode()))
			{
				// With no access entries yet, the logged-on person is added with DELETE access on
				// REPORTVIEW and the access list is saved.
				if (dashTab.getAccessMap().size() == 0 ){
					//if there is no access defined then give the logged in user full access
					
					PersonSearchBean psb = new PersonSearchBean(sessionBean.getPrsnBean());
					psb.setEmailAddress(MIReportProcess.loadEmailAddress(null, sessionBean.getPrsnBean().getIpPerson()));
					miform.getAccessMap().put(psb.getIpPerson(), psb);
					AccessLevelBean alb = new AccessLevelBean();
					alb.setAccessGroupId(psb.getIpPerson());
					alb.setAccessSubjectCode("PERSON");
					alb.setAccessLevelCode("DELETE");
					alb.setEntityTypeCode("REPORTVIEW");
					dashTab.addToAccessMap(alb);
					DashboardProcess.saveDashboardTabAccess(dashTab, null);
				}
			}
			else
			{
				// Any other access code drops the form's access list.
				miform.setAccessLevelList(null);
			}
			ActionErrors Errors = DashboardProcess.saveReportGroup(null, dashTab.getRgb(), sessionBean);
			if (Errors != null)
			{
				throw new ActionErrorsException(Errors);

			}
			else
			{
				miform.getCurrentTab().setRgb(dashTab.getRgb());
			}
			
			DashboardProcess.loadSelectedCategory(miform, dashTab);

			return AjaxResult.createRedirect("/includes/dashboard/dashboardEditSave.jsp", false);
			
			
		}
		else if (action.equals("selectAnalyticChildReport"))
		{
			// selectAnalyticChildReport saves the drill formats of the current selection before
			// switching to the new child report, then builds the child's drill map against the
			// parent.
			errors = DashboardProcess.saveAnalyticDrillFormats(miform);
			if (errors != null)
				throw new ActionErrorsException(errors);
			
			miform.getRab().setChildReportId(Integer.valueOf(request.getParameter("subAction")));
			HashMap childDrillMap = new HashMap();
			DashboardProcess.setupAnalyticChildReport(dashTab, dashTab.getReport(miform.getRab().getParentReportId()), dashTab.getReport(miform.getRab().getChildReportId()), childDrillMap);
			miform.setDashChildDrillMap(childDrillMap);
			
			return AjaxResult.createRedirect("/includes/MIDashboardAnalytic.jsp", false);			
		}
		else if (action.equals("selectAnalyticParentReport"))
		{
			// Save current selection if there was one before
			if (miform.getRab().getParentReportId() != null && !Const.ZERO.equals(miform.getRab().getParentReportId()))
			{				
				// Formats are saved only when a parent report was already selected.
				errors = DashboardProcess.saveAnalyticDrillFormats(miform);
				if (errors != null)
					throw new ActionErrorsException(errors);
			}
			
			// Choosing a new parent clears the child selection and rebuilds the parent's drill
			// map.
			miform.getRab().setParentReportId(Integer.valueOf(request.getParameter("subAction")));
			miform.getRab().setChildReportId(null);
			ReportWrapperBean rwb = dashTab.getReport(miform.getRab().getParentReportId());
			HashMap drillMap = new HashMap();				
			DashboardProcess.setupAnalyticParentReport(dashTab, rwb, drillMap);					
			miform.setDashDrillMap(drillMap);
			
			return AjaxResult.createRedirect("/includes/MIDashboardAnalytic.jsp", false);					
		}
		else if (action.equals("refreshAnalyticSetup"))
		{
			// Save current selection if there was one before						
			errors = DashboardProcess.saveAnalyticDrillFormats(miform);
			if (errors != null)
				throw new ActionErrorsException(errors);
						
			return AjaxResult.createRedirect("/includes/MIDashboardAnalytic.jsp", false);					
		}
		else if (action.equals("toggleLinkDrill"))
		{			
			// toggleLinkDrill stores the drill-linking switch of the selected parent report as a
			// dashboard format keyed LINKDRILLFILTERS plus the report id, creating the bean when
			// needed.
			ReportWrapperBean rwb = dashTab.getReport(miform.getRab().getParentReportId());
			String draft = request.getParameter("currentTab.hasDrillLinking");
			
			ReportGroupFormatBean rgfb = dashTab.getFormatBean("REPORTGROUP", 0, "FILTER", 0, "LINKDRILLFILTERS|" + rwb.getReportHeader().getReportId());
			if (rgfb != null)
			{
				rgfb.setFormatValue(draft);
			}
			else
			{
				rgfb = new ReportGroupFormatBean(dashTab.getRgb().getGroupId(), "REPORTGROUP", Integer.valueOf(0), "FILTER", Integer.valueOf(0), "LINKDRILLFILTERS|" + rwb.getReportHeader().getReportId(), draft);
				dashTab.getFormatList().add(rgfb);
			}
			
			DashboardProcess.saveGroupFormats(dashTab);
			
			// Turning linking off also deletes that parent's DRILLFILTER and DRILLDOWN associates.
			if ("false".equals(draft))
			{
				// Also remove all associates
				for (ReportAssociateBean rab : dashTab.getAssociateList())
				{
					if (("DRILLFILTER".equals(rab.getPlacementCode()) || "DRILLDOWN".equals(rab.getPlacementCode()))
						&& rwb.getReportHeader().getReportId().equals(rab.getParentReportId()))
						DashboardProcess.deleteAssociate(dashTab, rab);							
				}
			}
			
			return AjaxResult.createRedirect("/includes/MIDashboardAnalytic.jsp", false);								
		}
		else if (action.equals("toggleTimeSlider"))
		{
			DashboardProcess.saveGroupFormats(dashTab);
			return AjaxResult.createRedirect("/includes/MIDashboardAnalytic.jsp", false);			
		}
		else if (action.equals("toggleBrushLinks"))
		{
			// toggleBrushLinks works like toggleLinkDrill for the SHOWBRUSHFILTERS switch; turning
			// it off deletes the parent's BRUSHFILTER associates.
			ReportWrapperBean rwb = dashTab.getReport(miform.getRab().getParentReportId());
			ReportGroupFormatBean rgfb = dashTab.getFormatBean("REPORTGROUP", 0, "FILTER", 0, "SHOWBRUSHFILTERS|" + rwb.getReportHeader().getReportId());
			String draft = request.getParameter("currentTab.hasBrushLinking");
			if (rgfb != null)
			{
				rgfb.setFormatValue(draft);
			}
			else
			{
				rgfb = new ReportGroupFormatBean(dashTab.getRgb().getGroupId(), "REPORTGROUP", Integer.valueOf(0), "FILTER", Integer.valueOf(0), "SHOWBRUSHFILTERS|" + rwb.getReportHeader().getReportId(), draft);
				dashTab.getFormatList().add(rgfb);
			}
			
			DashboardProcess.saveGroupFormats(dashTab);
			
			if (draft.equals("false"))
			{
				// Also remove all brush associates
				for (ReportAssociateBean rab : dashTab.getAssociateList())
				{
					if (("BRUSHFILTER".equals(rab.getPlacementCode()))
						&& rwb.getReportHeader().getReportId().equals(rab.getParentReportId()))
						DashboardProcess.deleteAssociate(dashTab, rab);							
				}
			}
			
			return AjaxResult.createRedirect("/includes/MIDashboardAnalytic.jsp", false);								
		}
		else if (action.equals("saveAnalyticLink"))
		{
			// saveAnalyticLink: drill-format errors are saved on the request instead of thrown, so
			// the link save still runs; link-save errors do throw.
			if (miform.getRab().getParentReportId() != null && !Const.ZERO.equals(miform.getRab().getParentReportId()))
			{
				// Check if current report has had changes
				errors = DashboardProcess.saveAnalyticDrillFormats(miform);
				if (errors != null)
				{
					saveErrors(request, errors);
					saveToken(request);
				}
			}
				
			errors = DashboardProcess.saveAnalyticalLink(miform, sessionBean);
			if (errors != null)
				throw new ActionErrorsException(errors);
			
			// After saving, the child selection and its drill map are cleared.
			miform.getRab().setChildReportId(null);
			miform.setDashChildDrillMap(null);
			return AjaxResult.createRedirect("/includes/MIDashboardAnalytic.jsp", false);	
		}
		else if (action.equals("resetAnalyticLinks"))
		{
			// resetAnalyticLinks resets the analytic links and then clears the child selection and
			// its drill map, as after a save.
			errors = DashboardProcess.resetAnalyticalLinks(miform);
			if (errors != null)
				throw new ActionErrorsException(errors);
			
			miform.getRab().setChildReportId(null);
			miform.setDashChildDrillMap(null);
			return AjaxResult.createRedirect("/includes/MIDashboardAnalytic.jsp", false);								
		}
		else if (action.equals("closeAnalyticChildReport"))
		{
			errors = DashboardProcess.saveAnalyticDrillFormats(miform);
			if (errors != null)
				throw new ActionErrorsException(errors);
			
			miform.getRab().setChildReportId(null);
			return AjaxResult.createRedirect("/includes/MIDashboardAnalytic.jsp", false);	
		}
		else if (action.equals("changeStyle"))
		{
			// changeStyle: the subAction gives a group id and a style code. Entities of that group
			// are pulled into the style's column count, the entity list and the group are saved,
			// and the layout panel is redrawn.
			subAction = request.getParameter("subAction");
			String[] items = subAction.split("\\|");
			Integer groupId = Integer.parseInt(items[0]);
			String styleCode = items[1];
			
			int maxColumns;
			// SINGLE allows one column, THREE allows three, and any other code allows two.
			if ("SINGLE".equals(styleCode))
				maxColumns = 1;
			else if ("THREE".equals(styleCode))
				maxColumns = 3;
			else
				maxColumns = 2;
			
			// Limit the report columns to the new style
			ReportGroupBean rgb;
			ReportGroupEntityBean rgeb;
						
			for (Iterator iter = (Iterator) dashTab.getEntityList().iterator(); iter
					.hasNext();) 
			{
				rgeb = (ReportGroupEntityBean) iter.next();
				if (!groupId.equals(rgeb.getGroupId()))
					continue;
					
				// On KPI dashboards, entities with no row or in rows 0 or 2 keep their columns.
				if ("KPI".equals(dashTab.getRgb().getGroupTypeCode()) && 
					(rgeb.getRowNumber() == null || rgeb.getRowNumber().intValue() == 0 || rgeb.getRowNumber().intValue() == 2))
					continue;

				// Example: the THREE style moves an entity in column 4 to column 3; columns within
				// range are left alone.
				if (rgeb.getColumnNumber().intValue() > maxColumns)
				{
					rgeb.setColumnNumber(new Integer(maxColumns));
				}							
			}
			
			// Save report list
			errors = DashboardProcess.saveReportGroupEntities(null, dashTab.getEntityList());
			if (errors != null)
				throw new ActionErrorsException(errors);
			
			rgb = null;
			// With subtabs the style belongs to the subtab with that group id; otherwise it
			// belongs to the main group.
			if (!dashTab.getSubtabMap().isEmpty())
			{
				// Update subtab
				rgb = dashTab.getSubtabMap().get(groupId);
				rgb.setStyleCode(styleCode);
			}
			else
			{
				// Update main group
				rgb = dashTab.getRgb();
				rgb.setStyleCode(styleCode);
			}
				
			errors = DashboardProcess.saveReportGroup(null, rgb, sessionBean);
			if (errors != null)
				throw new ActionErrorsException(errors);
			
			return AjaxResult.createRedirect("/includes/dashboard/dashboardEditLayout.jsp?selectedSubtabId="
					+ groupId, false);
		}
		else if (action.equals("updateSubtabName"))
		{
			// updateSubtabName: the subAction is split on pipes into group id and name, so a name
			// containing a pipe keeps only the text before it.
			subAction = request.getParameter("subAction");
			String[] items = subAction.split("\\|");
			Integer groupId = Integer.parseInt(items[0]);
			String name = items[1];
			
			ReportGroupBean rgb = dashTab.getSubtabMap().get(groupId);
			rgb.setShortDescription(name);
				
			errors = DashboardProcess.saveReportGroup(null, rgb, sessionBean);
			if (errors != null)
				throw new ActionErrorsException(errors);
			
			return AjaxResult.createRedirect("/includes/dashboard/dashboardSubtabList.jsp?selectedSubtabId="
					+ groupId, false);				
		}
		else if (action.equals("changeEditSubtab"))
		{
			Integer groupId = Integer.parseInt(request.getParameter("subAction"));	
			return AjaxResult.createRedirect("/includes/dashboard/dashboardEditLayout.jsp?selectedSubtabId="
					+ groupId, false);	
		}
		else if (action.equals("seriesSelDefaultSelect"))
		{
			// seriesSelDefaultSelect parses the master and child filter ids from the form; a parse
			// failure leaves the default 0.
			String selMaster = miform.getSeriesSelMaster();
			String selDefault = miform.getSubAction();
			Integer master = 0;
			Integer childFilter = 0;
			Integer entityId = dashTab.getRgb().getGroupId();					
			try
			{
				master = Integer.parseInt(selMaster);
				childFilter = Integer.parseInt(selDefault);						
			}
			catch(Exception ex){}
		
			ActionErrors linkErrors = DashboardProcess.setupSSLinkMaster(entityId, master, childFilter);
			if (linkErrors != null)
				throw new ActionErrorsException(linkErrors);
			
			return AjaxResult.createRedirect("/includes/MIDashboardSeriesSel.jsp", false);
		}	
		else if (action.equals("seriesSelMasterSelect"))
		{
			// Default master report
			String selMaster = miform.getSubAction();
			// seriesSelMasterSelect: an empty selection clears the master and the default.
			// Otherwise existing links are cleared and the first linkable non-master report in
			// layout order becomes the selected child.
			Integer master = 0;
			Integer entityId = dashTab.getRgb().getGroupId();							
			try
			{
				master = Integer.parseInt(selMaster);						
			}
			catch(Exception ex){}
			if (miform.getSubAction().length() == 0)
			{
				miform.setSeriesSelMaster(null);					
				miform.setSeriesSelDefault(null);
			} 
			else
			{
				miform.setSeriesSelMaster(miform.getSubAction());
			
				ReportWrapperBean selReport = null;
				try
				{
					// The dashboard's existing series links are cleared before the new master is
					// set up.
					DashboardProcess.clearSSLinks(entityId);
					miform.getLinkedReports().clear();
					ArrayList<ReportGroupEntityBean> al = new ArrayList<ReportGroupEntityBean>();
							
					for (Iterator iter = (Iterator) dashTab.getEntityList().iterator(); iter
							.hasNext();) 
					{
						ReportGroupEntityBean rgeb = (ReportGroupEntityBean) iter.next();
						if (("REPORT".equals(rgeb.getEntityTypeCode()) || "BOOKMARK".equals(rgeb.getEntityTypeCode()))
							&& rgeb.getRowNumber().intValue() != 0)
							al.add(rgeb);
					}	
					UtilArray.sortList(al, new UtilComparator(new String[] {"RowNumber", "ColumnNumber", "SequenceNumber"}));
					
					ReportWrapperBean report;
					ArrayList lrkSeries;
					for (Iterator iter = al.iterator(); iter.hasNext();) 
					{
						ReportGroupEntityBean rgeb = (ReportGroupEntityBean) iter.next();
						report = dashTab.getReportForEntity(rgeb);							
						if (report == null)
							continue;
						
						lrkSeries = DashboardProcess.createLinkableSeries(report,new LanguageInfoImpl(null,false));
											
						if ((!(report.getReportHeader().getReportId().equals(master))))
						 {
							// report is not master and has a valid hyperlink
					
							if ((lrkSeries != null) && (lrkSeries.size() > 0))
							{
								// If no selreport defined, choose this one
								miform.setSeriesSelReport(report.getReportHeader().getReportId());
								selReport = report;
								break;
							}
						}							
					}
		
					miform.getSeriesMap().clear();
					if (selReport != null)
					{
						ArrayList<ReportAssociateFieldBean> fl = DashboardProcess.loadSSLinks(entityId, selReport.getReportHeader().getReportId(), master, null);
						if (fl != null)
						{
							for (ReportAssociateFieldBean bean : fl)
							{
								miform.getSeriesMap().put(bean.getParentFieldId().toString(), bean.getChildFilterId().toString());
							}	
						}												
					}
				}						
				catch(Exception ex){ex.printStackTrace();}
			}
			
			// The master is saved with no default child filter in either case; with an empty
			// selection the master is 0.
			ActionErrors linkErrors = DashboardProcess.setupSSLinkMaster(entityId, master, null);
			if (linkErrors != null)
				throw new ActionErrorsException(linkErrors);
			return AjaxResult.createRedirect("/includes/MIDashboardSeriesSel.jsp", false);
		}		
		else if (action.equals("setSelectionSeries"))
		{
			// Save the selected report
			Integer entityId = dashTab.getRgb().getGroupId();
			// setSelectionSeries selects a child report and loads its saved field links to the
			// master; a parse failure leaves the map empty.
			String targetName = miform.getSubAction();
			Integer reportId = null;
			Integer master = null;
			try
			{
				reportId = Integer.parseInt(targetName);		
				master = Integer.parseInt(miform.getSeriesSelMaster());
				miform.setSeriesSelReport(reportId);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
			miform.getSeriesMap().clear();
			if (reportId != null && master != null)
			{
				ArrayList<ReportAssociateFieldBean> fl = DashboardProcess.loadSSLinks(entityId, reportId, master, null);
				if (fl != null)
				{
					for (ReportAssociateFieldBean bean : fl)
					{
						miform.getSeriesMap().put(bean.getParentFieldId().toString(), bean.getChildFilterId().toString());
					}	
				}
										
			}
			
			return AjaxResult.createRedirect("/includes/MIDashboardSeriesSel.jsp", false);			
		}
		else if (action.equals("checkDashboardUsers"))
		{
				
			// checkDashboardUsers checks whether the current user may edit, whether someone else
			// is editing, and whether others hold this dashboard as a favourite. It redirects to a
			// warning page or replies NOWARN.
			Integer checkType = Integer.parseInt(request.getParameter("subAction"));
			String accessType = request.getParameter("subSubAction");
			if ("edit".equals(accessType))
			{
				// A tab that is no longer editable for this person raises
				// error.reports.dash.tab.refreshedit.
				if (!DashboardProcess.checkTabExistsEditable(sessionBean.getPrsnBean().getIpPerson(),dashTab.getRgb().getGroupId()))
				{
					errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.dash.tab.refreshedit"));
					if (errors != null)
						throw new ActionErrorsException(errors);
				}
				//check whether someone is already editing it
				
				Integer editIp = DashboardProcess.checkUserEditing(dashTab.getRgb().getPublishUUID(),dashTab.getRgb().getGroupId());
		
				PersonSearchBean psb = null;
				// A null or -1 editor means nobody is editing.
				if (editIp != null && editIp.intValue() != -1)
				{
					psb = PersonProcess.loadPersonSearchBean(null,editIp);
					miform.getNameMap().put(psb.getIpPerson(), psb.getFullName());
					if (!editIp.equals(sessionBean.getPrsnBean().getIpPerson()))
					{
						// Another person's edit blocks users without DRAFTDASHBOARDS; users with
						// that function are blocked only while that person is still logged in.
						if (!sessionBean.hasFunction("DRAFTDASHBOARDS"))
						{
							return AjaxResult.createRedirect("/includes/DashboardAlreadyBeingEdited.jsp?editor="+ editIp, false);
						} 
						else if (SysSessionListener.isUserLoggedIn(editIp))
						{
							return AjaxResult.createRedirect("/includes/DashboardAlreadyBeingEdited.jsp?editor="+ editIp +"&type=userloggedin", false);	
						}
					}
					
				}							
			}
			errors = DashboardProcess.loadDashboardFavourites(null, miform, checkType, sessionBean.getPrsnBean().getIpPerson(),false);		

			if (errors != null)
				throw new ActionErrorsException(errors);
			
			
			// If others hold this dashboard as a favourite, the user is sent to the warning page
			// with a JavaScript call chosen by the access type.
			if (miform.getContentFavouriteList().size() != 0)
			{
				StringBuffer sb = new StringBuffer();
				
				//send to warning page
				sb.append("?entityId=");
				sb.append(checkType);
				sb.append("&mode="+accessType);
				sb.append("&contentType=dashboard");
				if ("edit".equals(accessType))
				{
					sb.append("&jsCall=on_submit('editTab')");
				}
				else if ("delete".equals(accessType))
				{
					sb.append("&jsCall=on_submit('confirmDeleteCorpTab')");
				}
				return AjaxResult.createRedirect("/includes/MIDashboardEditWarning.jsp"
						+ sb.toString(), false);
			}
			
			result = "NOWARN";
			
		}
		else if (action.equals("closeSeriesSelLink"))
		{
			// Get current report
			Integer entityId = dashTab.getRgb().getGroupId();
			// closeSeriesSelLink reloads the field links between the currently selected child
			// report and the master.
			Integer reportId = null;
			Integer master = null;
			try
			{
				reportId = miform.getSeriesSelReport();
				master = Integer.parseInt(miform.getSeriesSelMaster());
				miform.setSeriesSelReport(reportId);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			
			miform.getSeriesMap().clear();
			if (reportId != null && master != null)
			{
				ArrayList<ReportAssociateFieldBean> fl = DashboardProcess.loadSSLinks(entityId, reportId, master, null);
				if (fl != null)
				{
					for (ReportAssociateFieldBean bean : fl)
					{
						miform.getSeriesMap().put(bean.getParentFieldId().toString(), bean.getChildFilterId().toString());
					}	
				}
										
			}										
			
			return AjaxResult.createRedirect("/includes/MIDashboardSeriesSel.jsp", false);						
		}
		else if (action.equals("saveSeriesSelLink"))
		{			
			// saveSeriesSelLink counts a child report as linked when any series map value is
			// non-blank, updates the linked set to match, and saves the links.
			Integer entityId = dashTab.getRgb().getGroupId();				
			Integer master = Integer.parseInt(miform.getSeriesSelMaster());
			
						
			// If any values are not null; then create a link; otherwise delete the link
			boolean hasValues = false;
			for (String value : miform.getSeriesMap().values())
			{
				if (value != null && value.trim().length() > 0)
				{
					hasValues = true;
					break;
				}
			}
			if (hasValues)
			{
				miform.getLinkedReports().add(miform.getSeriesSelReport());
			}
			else
			{
				miform.getLinkedReports().remove(miform.getSeriesSelReport());
			}
			
			errors = DashboardProcess.saveSSLinks(entityId, miform.getSeriesSelReport(), master, miform.getSeriesMap());
			if (errors != null)
				throw new ActionErrorsException(errors);
			
			// Flag save was successful
			return AjaxResult.createRedirect("/includes/MIDashboardSeriesSel.jsp?save=true", false);						
		}
		else if (action.equals("notifyLastModifier"))
		{			
			// notifyLastModifier sends a message about the current dashboard to the person whose
			// id is in subAction and replies with an empty text body.
			subAction = request.getParameter("subAction");	
			Integer ipPerson = Integer.valueOf(subAction);						
						
			// Send message
			DashboardProcess dashProc = new DashboardProcess();	
			errors = dashProc.notifyLastModifier(dashTab.getRgb().getGroupId(), ipPerson, sessionBean);
			if (errors != null)
				throw new ActionErrorsException(errors);
			
			result = "";
			resultType = "text/plain";			
		}
		else if (action.equals("saveUnitSelection")){
		
			// saveUnitSelection saves the formats first, then reads DEFAULTUNIT and UNITSELECTION
			// back through mapped keys of the form REPORTGROUP|id|||KEY.
			errors = DashboardProcess.saveGroupFormats(dashTab);
			if (errors != null)
				throw new ActionErrorsException(errors);
			
			// pull format values
			String defaultCode = dashTab.getMappedFormat("REPORTGROUP|" + dashTab.getRgb().getGroupId() + "|||DEFAULTUNIT");
			String unselected = dashTab.getMappedFormat("REPORTGROUP|" + dashTab.getRgb().getGroupId() + "|||UNITSELECTION");
			
			// ON lets the user choose and starts at the default unit; any other value turns the
			// selector off.
			if("ON".equals(unselected)){
				//user can change selector
				dashTab.setCurrentTimeUnitSelection(defaultCode);
				dashTab.setHasTimeUnitSelection(true);
				
			} else {
				//user can not change selector
				dashTab.setHasTimeUnitSelection(false);
			}
							
			DashboardProcess.setupTimeUnit(dashTab);
						
			return AjaxResult.createRedirect("/includes/dashboard/dashboardEditSettings.jsp", false);
		}
		else if(action.equals("addUserAccess"))
		{
				
			// addUserAccess adds the chosen member with READ access unless that id is already in
			// the list, in which case the reply is INLIST.
			Integer memberId = Integer.parseInt(miform.getUserAccessEntityId());
			String memberType = miform.getUserAccessEntityType();
			miform.getUserAccessEntityDescription();
	
			
			boolean hasMemberAccessMap = false;
			
			// check if already existing in access list
			for (int i = 0; i < miform.getAccessLevelList().size(); i++)
			{
				AccessLevelBean alb = miform.getAccessLevelList().get(i);
				if (alb.getAccessGroupId().equals(memberId))
				{
					hasMemberAccessMap = true;
					result = "INLIST";
					break;
				}
			}
			
			// add to access level list
			if (!hasMemberAccessMap)
			{
				AccessLevelBean alb = new AccessLevelBean();
				alb.setAccessGroupId(memberId);
				alb.setAccessSubjectCode(memberType);
				alb.setAccessLevelCode("READ");
				alb.setEntityTypeCode("REPORTGROUP");
							
				miform.getAccessLevelList().add(alb);
				subAction = request.getParameter("subAction");					
				// The subAction is appended to the JSP path as given.
				return AjaxResult.createRedirect("/includes/UserAccessList.jsp"+subAction, false);
			}
		}
		else if (action.equals("deleteMemberAccess"))
		{
			// deleteMemberAccess flags the first access entry with that member id for deletion.
			Integer memberId = Integer.parseInt(miform.getUserAccessEntityId());
			
			for (int i = 0; i < miform.getAccessLevelList().size(); i++)
			{
				AccessLevelBean rcb = miform.getAccessLevelList().get(i);
				if (rcb.getAccessGroupId().equals(memberId))
				{
					rcb.setEBChangeStat(EntityBean.EBC_DELETE);
					break;
				}
			}
			
			subAction = request.getParameter("subAction");			
			return AjaxResult.createRedirect("/includes/UserAccessList.jsp"+subAction, false);
		}
		else if (action.equals("saveAccessList"))
		{				
			// saveAccessList copies the form's list to the tab and saves it only when at least one
			// entry grants DELETE; otherwise error.content.access.editreq is raised.
			dashTab.setAccessMapFromList(miform.getAccessLevelList());
			boolean hasDelete = false;
			for (AccessLevelBean alb:dashTab.getAccessMapAsList()){
				if (alb.getAccessLevelCode().equals("DELETE")){
					hasDelete = true;
					break;
				}
			}
			
			if (!hasDelete)
			{
				logger5.error("Error: No delete ");
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.content.access.editreq"));
				if (errors != null)
					throw new ActionErrorsException(errors);
			} else {
				DashboardProcess.saveDashboardTabAccess(dashTab, null);
			
				
				// The form is given a new list built from the saved map.
				miform.setAccessLevelList(new ArrayList<AccessLevelBean>(dashTab.getAccessMapAsList()));
						
				result = "success";
			}
		} 
		else if (action.equals("addSubtab"))
		{
			// addSubtab adds a subtab and opens the layout panel on the subtab at the position
			// equal to the new subtab count.
			errors = DashboardProcess.addSubtab(null, dashTab, sessionBean);
			if (errors != null)
				throw new ActionErrorsException(errors);
			
			ReportGroupBean rgb = dashTab.getSubtab(dashTab.getSubtabMap().size());
			return AjaxResult.createRedirect("/includes/dashboard/dashboardEditLayout.jsp?selectedSubtabId="
					+ rgb.getGroupId(), false);				
		}
		else if (action.equals("changeSubtab"))
		{
			// Set the new current subtab			
			dashTab.setCurrentSubtabId(Integer.parseInt(request.getParameter("subAction")));	

			// Reset the dash utility object to the selected tabs objects
			DashboardUtilObject duo = new DashboardUtilObject(miform, dashTab, sessionBean);
			// The helper object is rebuilt for the new subtab and the help items are reloaded,
			// with the help index reset to -1, which means no item is showing.
			miform.getCurrentTab().setDuo(duo);
			// Reset help items
			miform.setTabHelpItems(DashboardProcess.getHelpItems(miform.getCurrentTab(), sessionBean, miform, false));
			miform.setTabHelpIndex(-1);
			return AjaxResult.createRedirect("/includes/dashboard/dashboardContent.jsp", false);		
			
		}	
		else if(action.equals("changeTab"))
		{	
			// Kill background listeners
			removeAllBackgroundListeners(dashTab);
			
			// changeTab stops the old tab's background runs and switches the form to the new tab.
			// Unless the new tab is a draft, it loads and prepares the tab, applies stored
			// filters, logs an event and counts a hit.
			tabId = request.getParameter("subAction");
			Integer newTabId = Integer.valueOf(tabId);
			
			// save currentTab 
			miform.setPrevTabId(miform.getTabId());
			// change to new tab
			miform.setTabId(newTabId);
			
			// Allow id to be set but not use any further data
			if (!"DRAFT".equals(miform.getCurrentTab().getRgb().getStatusCode()))
			{			
				// dashTab still refers to the old tab until it is read again here, after setTabId.
				dashTab = miform.getCurrentTab();
				dashTab.setFiltersSeen(false);
				
				DashboardProcess.loadDashboardTabAccess(miform, dashTab.getRgb());
				// Load source filter values
				try {
					miform.setSourceFilterValues(ReportFilterProcess.loadSourceFilterValues(null, miform.getIpPerson()));
				}
				catch (ActionErrorsException e)
				{
					throw e;
				}
				
				// Load the tab data if not done so previously
				boolean entitiesLoaded = dashTab.isEntitiesLoaded();
				// Entities are loaded from storage only on the first visit; later visits reuse
				// them.
				if (!entitiesLoaded)
				{
					errors = DashboardProcess.loadDashboardTab(null, dashTab, sessionBean);			
					if (errors != null)
						throw new ActionErrorsException(errors);
				}
				miform.setTags(dashTab.getTags());

				miform.setRwb(null);
				// Prepare objects for usage
				DashboardProcess.populateDashboardReports(null, dashTab, sessionBean);			
				DashboardProcess.setupSSelDefaults(dashTab);
				//use to select correct units and load options
				DashboardProcess.setupTimeUnit(dashTab);

				// Reset help items
				miform.setTabHelpItems(DashboardProcess.getHelpItems(miform.getCurrentTab(), sessionBean, miform, true ));
				miform.setTabHelpIndex(-1);
				
				// Setup analytic filter on initial tab load
				if (!entitiesLoaded && "ANALYTIC".equals(dashTab.getRgb().getGroupTypeCode()))
				{
					// Analytic filters are reset only on the first load, so a revisited tab keeps
					// its filter state.
					try {
						dashTab.resetAnalyticFilters(sessionBean);						
					}
					catch (ActionErrorsException e)
					{
						throw new ActionErrorsException(errors);
					}						
				}
				if ("ANALYTIC".equals(dashTab.getRgb().getGroupTypeCode()))
				{
					
					//Is there any session stored filters?
					Map<String,String> sessionFilters = ((Map<String,String>)session.getAttribute(MIRunDashboardAction.FILTERS_KEY));
					// Filters passed through the session are removed before use, so they apply to
					// one tab load only.
					session.removeAttribute(MIRunDashboardAction.FILTERS_KEY);
					if (sessionFilters != null)
					{
						try {
							dashTab.applyAnalyticFilters(sessionFilters,sessionBean);
						}
						catch (ActionErrorsException e)
						{
							throw new ActionErrorsException(errors);
						}	
					}
				} 
				//pick up any tab stored filters
				try {
					// Filter values stored with the tab are applied on every load.
					dashTab.applyAnalyticFilters(new DashboardFilterDataSource(dashTab, sessionBean).getFilterValues(), sessionBean);
				}
				catch (ActionErrorsException e)
				{
					throw new ActionErrorsException(errors);
				}	
				
				// Build util object sets of data
				DashboardUtilObject duo = new DashboardUtilObject(miform, dashTab, sessionBean);
				miform.getCurrentTab().setDuo(duo);
				
				// Create event for this
				Map<String,Object> params = new HashMap<String,Object>();
				// The event parameters name the requesting person and the dashboard's id, type,
				// status and name.
				params.put("requestortype", "PERSON");
				params.put("requestor", miform.getIpPerson());
				params.put("dashboardid", dashTab.getRgb().getGroupId());
				params.put("dashboardtype", dashTab.getRgb().getGroupTypeCode());	
				params.put("dashboardstatus", dashTab.getRgb().getStatusCode());
				params.put("dashboardname", dashTab.getRgb().getShortDescription());

				MIReportProcess.createEvent(null, "REPORT", "DASHBOARD", params, miform.getIpPerson(), dashTab.getRgb().getGroupId(),miform.getIpOrg(),sessionBean.getRemoteHost(),dashTab.getRgb().getGroupId());
				
				//increment hit count on loading tab
				errors = DashboardProcess.updateHitCount(dashTab.getRgb());
				if (errors != null)
				{
					throw new ActionErrorsException(errors);
				}
				
				return AjaxResult.createRedirect("/includes/dashboard/dashboardContent.jsp", false);				
			}
			
			// Redirect
			result = "draftTabRedirect";
			// Draft tabs only get the new tab id and a draftTabRedirect reply; their data is not
			// loaded.
			resultType = "text/plain";
		}
		else if (action.equals("loadDashboardTabBar"))
		{	
			return AjaxResult.createRedirect("/includes/dashboard/dashboardTabs.jsp", false);				
		}
		else if (action.equals("loadDateTimeUnitSelection"))
		{
			return AjaxResult.createRedirect("/includes/dashboard/dashboardUnitSelection.jsp", false);				
		}
		else if (action.equals("loadAssociatedReportPanel"))
		{
			return AjaxResult.createRedirect("/includes/dashboard/dashboardAssociatedReports.jsp", false);				
		}
		else if (action.equals("refreshDashboardMenus"))
		{
			return AjaxResult.createRedirect("/includes/dashboard/dashboardMenusJS.jsp", false);				
		}
		else if (action.equals("addReport") || action.equals("addReportBookmark"))
		{
			// Kill all background listeners
			removeAllBackgroundListeners(dashTab);
			
			// addReport and addReportBookmark: the subAction lists report ids separated by pipes,
			// and one call adds them all, with the bookmark flag set by the action name.
			subAction = request.getParameter("subAction");
			String[] reportIds = subAction.split("\\|", -1);			
			
			boolean isBookmark = false;	
			if (action.equals("addReportBookmark"))
				isBookmark = true;
			
			errors = DashboardProcess.addReport(miform, reportIds, sessionBean, isBookmark);
			if (errors != null)
			{
				logger5.debug(errors.toString());
				throw new ActionErrorsException(errors);
			}
						
			// subSubAction is an optional spacer width for the content page; a missing value is
			// sent as empty.
			subSubAction = request.getParameter("subSubAction");			
			if (subSubAction == null)
				subSubAction = "";	
			
			return AjaxResult.createRedirect("/includes/dashboard/dashboardContent.jsp?" +
					 "reportListSpacerWidth=" + subSubAction, false);					
		}
		else if ("changeDefaultDisplay".equals(action)) 
		{
			// changeDefaultDisplay stores the chosen template as DEFAULTDISPLAY for the current
			// subtab and also in the in-memory template map.
			Integer reportId = Integer.valueOf(request.getParameter("reportId"));
			String display = request.getParameter("template");
			
			ReportGroupFormatBean rgfb = dashTab.getFormatBean("REPORTGROUP", dashTab.getCurrentSubtabId(), "REPORT", reportId, "DEFAULTDISPLAY");					
			if (rgfb != null)
				rgfb.setFormatValue(display);
			else
			{
				rgfb = new ReportGroupFormatBean(dashTab.getRgb().getGroupId(), "REPORTGROUP", dashTab.getCurrentSubtabId(), "REPORT", reportId, "DEFAULTDISPLAY", display);					
				dashTab.getFormatList().add(rgfb);
			}	
			
			DashboardProcess.saveGroupFormats(dashTab);
			
			// Save for dashboard usage
			dashTab.getReportTemplateMap().put(reportId, display);					
			
			return AjaxResult.emptyResult();				
		}
		else if ("dismissHelp".equals(action))
		{
			// dismissHelp records the help item as seen in the session and stores it as DISMISSED;
			// for dashboard items the dashboard and subtab are recorded instead.
			DashboardHelpItem item = (DashboardHelpItem) miform.getTabHelpItems().get(miform.getTabHelpIndex());
			
			//put help id in session 
			if (item.getIdentifier() != null)
			{
				sessionBean.getSeenHelps().add(item.getIdentifier());
				sessionBean.getSeenHelpsSession().add(item.getIdentifier());
			}
			
			if (item.getItemType() == DashboardHelpItem.ItemType.GENERIC)
			{
				DashboardProcess.markHelpSeen(item.getIdentifier(), "GENERIC", sessionBean, "DISMISSED");
			}
			else
			{			
				String dashHelpId = dashTab.getRgb().getPublishUUID();
				
				if (dashTab.isSubtabs())
				{
					// With subtabs, the help id is the publish UUID plus a pipe and the subtab id,
					// so each subtab tracks its own help.
					dashHelpId += "|" + dashTab.getCurrentSubtabId();
				}
				
				//put help id in session 
				sessionBean.getSeenHelps().add(dashHelpId);
				sessionBean.getSeenHelpsSession().add(dashHelpId);
				
				DashboardProcess.markHelpSeen(dashHelpId, "DASHBOARD", sessionBean, "DISMISSED");
			}				
			// Don't require page reload
			result = "";
			resultType = "text/plain";							
		}
		else if ("moveToPreviousHelpItem".equals(action))
		{
			// Display previous help item
			if (miform.getTabHelpIndex() > 0)
			{
				miform.setTabHelpIndex(miform.getTabHelpIndex() - 1);
			}
			// The index never goes below 0 here; the reply is the anchor id of the item at the
			// index.
			DashboardHelpItem item = (DashboardHelpItem) miform.getTabHelpItems().get(miform.getTabHelpIndex());
			result = item.getAnchorObjectId();
			resultType = "text/plain";				
		}
		else if ("moveToNextHelpItem".equals(action))
		{
			// moveToNextHelpItem replies with an empty text body when there are no help items.
			if (miform.getTabHelpItems().size() == 0)
			{
				result = "";
				resultType = "text/plain";												
			}
			else
			{
				// Index -1 means no item is showing yet; otherwise a GENERIC item passed with
				// subAction seen is recorded as COMPLETE.
				if (miform.getTabHelpIndex() != -1)
				{	
					DashboardHelpItem item = (DashboardHelpItem) miform.getTabHelpItems().get(miform.getTabHelpIndex());
					if (item.getItemType() == DashboardHelpItem.ItemType.GENERIC && "seen".equals(request.getParameter("subAction")))
					{
						DashboardProcess.markHelpSeen(item.getIdentifier(), "GENERIC", sessionBean, "COMPLETE");
						sessionBean.getSeenHelps().add(item.getIdentifier());
						sessionBean.getSeenHelpsSession().add(item.getIdentifier());
					}
				}
				
				// Get next index
				miform.setTabHelpIndex(miform.getTabHelpIndex() + 1);
				
				// If this item when plus one exceeds list size, close all menus
				if (miform.getTabHelpIndex() > (miform.getTabHelpItems().size() - 1))
				{
					// Stepping past the last item ends the tour; with subAction seen, the
					// dashboard help is marked COMPLETE.
					if ("seen".equals(request.getParameter("subAction")))
					{
						String dashHelpId = dashTab.getRgb().getPublishUUID();
						
						if (dashTab.isSubtabs())
						{
							dashHelpId += "|" + dashTab.getCurrentSubtabId();
						}
						
						//mark as seen
						DashboardProcess.markHelpSeen(dashHelpId, "DASHBOARD", sessionBean, "COMPLETE");
						//put help id in session 
						sessionBean.getSeenHelps().add(dashHelpId);
						sessionBean.getSeenHelpsSession().add(dashHelpId);
						
						
					}
					result = "";
				}
				else
				{
					DashboardHelpItem item = (DashboardHelpItem) miform.getTabHelpItems().get(miform.getTabHelpIndex());
					result = item.getAnchorObjectId();							
				}
				resultType = "text/plain";
			}
		}
		else if ("showNextHelpItem".equals(action))
		{
			return AjaxResult.createRedirect("/includes/dashhelp.jsp", false);				
		}
		else if ("manualShowHelps".equals(action))
		{
			// manualShowHelps reloads the help items with an extra flag and resets the index to
			// -1.
			miform.setTabHelpItems(DashboardProcess.getHelpItems(miform.getCurrentTab(), sessionBean, miform, true , true));
			miform.setTabHelpIndex(-1);
			resultType = "text/plain";
			result = "";
		}
		else if (action.equals("moveLeft"))
		{
			// Move tab one place to the left
			errors = DashboardProcess.moveTabLeft(miform, sessionBean);
			// moveLeft and moveRight move the tab, then regenerate the helper object's visible tab
			// list when a helper exists, and redraw the tab bar.
			if (errors != null)
			{
				logger5.debug(errors.toString());
				throw new ActionErrorsException(errors);
			}
			
			// Reset the duo visible tabs
			if (miform.getCurrentTab().getDuo() != null )
			{
				miform.getCurrentTab().getDuo().generateVisibleTabs(miform);
			}
						
			return AjaxResult.createRedirect("/includes/dashboard/dashboardTabs.jsp", false);				
		}
		else if (action.equals("moveRight"))
		{
			// Move tab one place to the right
			errors = DashboardProcess.moveTabRight(miform, sessionBean);
			if (errors != null)
			{
				logger5.debug(errors.toString());
				throw new ActionErrorsException(errors);
			}
			
			// Reset the duo visible tabs
			if (miform.getCurrentTab().getDuo() != null )
			{
				miform.getCurrentTab().getDuo().generateVisibleTabs(miform);
			}
						
			return AjaxResult.createRedirect("/includes/dashboard/dashboardTabs.jsp", false);				
		}
		else if ("refreshDashTab".equals(action))
		{
			// Prepare for new data
			removeAllBackgroundListeners(dashTab);
			
			// refreshDashTab: the subAction may be reportId|template to record a template change,
			// for example 12|CHART. Formats are then saved and the series selection list is
			// rebuilt.
			subAction = request.getParameter("subAction");
			// capture template change
			pos = subAction.indexOf('|');
			// Without a pipe, no template change is recorded.
			if (pos != -1)
			{
				dashTab.getReportTemplateMap().put(Integer.valueOf(subAction.substring(0, pos)), subAction.substring(pos + 1));
			}
						
			DashboardProcess.saveGroupFormats(dashTab);
			
			// Rebuild the series selection list
			errors = DashboardProcess.reloadSeriesSel(dashTab);
			if (errors != null)
			{
				logger5.debug(errors.toString());
				throw new ActionErrorsException(errors);
			}
			
			return AjaxResult.createRedirect("/includes/dashboard/dashboardContent.jsp", false);				
		}
		else if ("saveSubtabOption".equals(action))
		{
			subAction = request.getParameter("subAction");
			// saveSubtabOption: only the exact text true turns the option on, and the text false
			// also deletes every subtab.
			boolean subtabOption = "true".equals(subAction);
			errors = DashboardProcess.saveSubtabOption(dashTab, subtabOption, null);
			if (errors != null)
			{
				logger5.debug(errors.toString());
				throw new ActionErrorsException(errors);
			}
			if ("false".equals(subAction))
			{
				// Remove all subtabs when the option is turned off
				DashboardProcess.deleteAllSubtabs(dashTab, sessionBean, null);
			}
			
			// The redirect selects subtab 1.
			ReportGroupBean rgb = dashTab.getSubtab(Integer.valueOf(1));
			return AjaxResult.createRedirect("/includes/dashboard/dashboardSubtabList.jsp?selectedSubtabId="
					+ rgb.getGroupId(), false);					
		}		
		else if (action.equals("moveReport"))
		{
			// moveReport: the subAction gives the report id, source number, target number and
			// sequence, passed to moveReportEntity in that order.
			subAction = request.getParameter("subAction");
			
			String[] items = subAction.split("\\|", -1);
			Integer reportId = Integer.valueOf(items[0]);
			Integer sourceEntityNumber = Integer.valueOf(items[1]);
			Integer targetEntityNumber = Integer.valueOf(items[2]);
			int seqNum = Integer.parseInt(items[3]);
			
			try
			{
				moveReportEntity(miform, reportId, sourceEntityNumber, targetEntityNumber, seqNum);						
			}
			catch (ActionErrorsException e)
			{
				logger5.debug(e.toString());
				throw e;
			}
			
			// Display all the reports
			return AjaxResult.createRedirect("/includes/dashboard/dashboardContent.jsp", false);						
		}
		else if ("close".equals(action) || "closenow".equals(action))
		{
			// Kill all background listeners
			removeAllBackgroundListeners(dashTab);
			
			// Remove the report
			errors = DashboardProcess.removeReportFromDashboard(dashTab, Integer.valueOf(request.getParameter("subAction")), sessionBean);
			// close and closenow both stop the tab's background runs and remove the report named
			// by subAction.
			if (errors != null)
			{
				logger5.debug(errors.toString());
				throw new ActionErrorsException(errors);
			}
						
			return AjaxResult.createRedirect("/includes/dashboard/dashboardContent.jsp", false);								
		}
		else if (action.equals("moveEntity"))
		{
			// moveEntity reorders subtabs. The subtab entity at the destination index is read
			// before reordering, so the redirect selects the subtab that sat there beforehand.
			subAction = request.getParameter("subAction");
			
			String[] items = subAction.split("\\|");
			String moveId = items[0];
			int sourceNumber = Integer.parseInt(items[1]);
			int destNumber = Integer.parseInt(items[2]);
			ReportGroupEntityBean subtabReb = dashTab.getSubtabEntityMapAsList().get(destNumber);
			
			errors = DashboardProcess.reorderSubtabs(moveId, sourceNumber, destNumber, dashTab);
			if (errors != null)
			{
				logger5.debug(errors.toString());
				throw new ActionErrorsException(errors);
			}
			
			return AjaxResult.createRedirect("/includes/dashboard/dashboardEditLayout.jsp?selectedSubtabId="
					+ subtabReb.getEntityId(), false);				
		}	
		else if ("deleteSubtab".equals(action))
		{
			Integer groupId = Integer.parseInt(request.getParameter("subAction"));
			
			// The last remaining subtab cannot be deleted.
			if (dashTab.getSubtabEntityMap().size() < 2)
			{
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.subtab.delete.last"));
				throw new ActionErrorsException(errors);
			}
			
			errors = DashboardProcess.deleteSubtab(dashTab, groupId, sessionBean);
			if (errors != null)
			{
				logger5.debug(errors.toString());
				throw new ActionErrorsException(errors);
			}
			
			return AjaxResult.createRedirect("/includes/dashboard/dashboardEditLayout.jsp?selectedSubtabId="
				+ dashTab.getCurrentSubtabId(), false);	
		}
		 else if ("reloadSubtabBar".equals(action))
		 {
			return AjaxResult.createRedirect("/includes/dashboard/subtabMenu.jsp", false);
		 }
		 else if ("reloadEditFilterList".equals(action))
		 {
			return AjaxResult.createRedirect("/includes/dashboard/dashboardEditFilterList.jsp?selectedFilterKey="
					+ request.getParameter("subAction"), false);		
		 }	
		 else if ("reloadDashEditToolbar".equals(action))
		 {
			return AjaxResult.createRedirect("/includes/MIDashEditMenu.jsp", false);
		 }
		 else if ("changeUrl".equals(action))
		 {
			// changeUrl replies with the internal run URL minus its first character.
			result = dashTab.getInternalRunURL(miform.getIpPrimaryOrg(), miform.getIpOrg(), false, false, true).substring(1);
			resultType = "text/plain";
		 }		
		 else if ("refreshFilterPopupValues".equals(action))
		 {
			//check if this is calling for initialization of filter popup
			if ("GET".equals(request.getMethod()))
			{
				// refreshFilterPopupValues over GET builds the option rows of one prompt filter,
				// with checked states taken from the form's check set.
				Integer popupRid = UtilInteger.TryParse(request.getParameter("reportid"));
				Integer popupFid = UtilInteger.TryParse(request.getParameter("filterid"));
				// A missing row limit becomes 0.
				Integer popupMaxRows = UtilInteger.TryParse(request.getParameter("rowlimit"), Integer.valueOf(0));
				if ((null != popupRid) && (null != popupFid))
				{
					//Find report using the supplied reportid
					ReportWrapperBean rwb = dashTab.getReport(popupRid);
					// Find filter using the supplied filterid
					PromptFilter filter = MIReportProcess.getPromptFilter(rwb, popupFid, sessionBean);
					// Initialize the value collection data return structure
					CheckedValueCollectionModel cvc = new CheckedValueCollectionModel(filter.isList(), popupMaxRows, request.getParameter("searchstr"));
					// Create prompts using the supplied values
					List<UserSelectionOption> options = MIReportProcess.getPromptFilterUserOptions(rwb, filter, sessionBean, false, false);
					
					// Map the options by id
					Map<String, UserSelectionOption> optionsMap = new HashMap<String, UserSelectionOption>();					
					for (UserSelectionOption option : options)
						optionsMap.put(option.getId(), option);
					
					Set<String> chkset = miform.getChkSet();

					int rowCounter = 0;
					for (UserSelectionOption option : options)
					{
						String chkValue = option.getId();
						String chkText = option.getLabel();
						String internalvalue = option.getValue();
						// Rows are numbered from 1 in option order.
						boolean chkSelected = chkset.contains(option.getId());
						++rowCounter;
						cvc.addRow(chkValue, chkText, internalvalue, chkSelected, rowCounter);
					}
					return AjaxResult.createJSONResult(cvc.toString());
					
				} else {
					//Bad request - Return empty data structure
					CheckedValueCollectionModel cvc = new CheckedValueCollectionModel(true, 0);
					return AjaxResult.createJSONResult(cvc.toString());
				}
			} else if ("POST".equals(request.getMethod()))
			{
				//Service the submit function which will pass the checkbox data as 
				//a JSON string with the form of [{id:xxx,checked:xxx},{id:xxx,checked:xxx},...]
				//where xxx represents the values for id (the unique idendifier for the checkbox object) and 
				//checked (the value 'true' or 'false' indicating the checked state of the checkbox object
				String jsonString =  request.getParameter("data");
				// POST: the posted array of id and checked pairs updates the form's check set
				// before the selections are persisted.
				if (!UtilString.isNullOrEmpty(jsonString))
				{
					JSONArray jsonArray = new JSONArray(jsonString);
					for (int i = 0; i < jsonArray.length(); i++)
					{
						JSONObject obj = jsonArray.getJSONObject(i);
						String id = obj.getString("id");
						boolean checked = obj.getBoolean("checked");
						miform.setChk(id, checked);
					}
				}

				return persistPopupSelectionValues(request, sessionBean, miform, dashTab);
			}	
		 }
		 else if ("suggestionSearch".equals(action))
		 {
			 return DashboardFilterSuggestionListBuilder.buildSuggestionsResult(request, miform, sessionBean, dashTab);
		 }
		 else if ("loadPdfPopupDashboard".equals(action))
		 {
		 	// Build a report wrapper bean for the current report or current tab and
		 	// store it on the form so that MIReportPdfoptions can be used to generate the page.
		 	subAction = request.getParameter("subAction");
		 	// loadPdfPopupDashboard: the subAction's first part is REPORT or another scope, and
		 	// the chosen report wrapper is stored as the popup report for the PDF options page.
		 	String[] items = subAction.split("\\|");

		 	ReportWrapperBean rwb = null;
		 	String pdfExportType = null;
		 	if ("REPORT".equals(items[0]))
		 	{
		 		Integer cachedReportId = null;
		 		// A missing or non-numeric report id falls back to the form's display report id.
		 		try { cachedReportId = Integer.valueOf(items[1]); } catch (Exception ignore) { }
		 		
		 		if (null == cachedReportId)
		 			cachedReportId = miform.getDisplayReportId();
		 		
		 		rwb = miform.getRwb();
		 		// The form's report is used if its id matches, then the form's current report,
		 		// then the tab's report with that id.
		 		if (null == rwb || null == rwb.getReportHeader() || !cachedReportId.equals(rwb.getReportHeader().getReportId()))
		 		{
		 			rwb = miform.getCurrentRwb();
			 		if ((null == rwb || null == rwb.getReportHeader() || !cachedReportId.equals(rwb.getReportHeader().getReportId())) && null != dashTab)
			 		{
	 					rwb = dashTab.getReport(cachedReportId);
			 		}
		 		}
		 		pdfExportType = "REPORT";
		 	} else {
			 	// Must create a report wrapper bean based on the current tab
				rwb = DashboardProcess.buildReportFromTab(miform.getCurrentTab(), "pdf");
                // A tab export that builds no report, on a subtab with no entities, raises
                // error.reports.none.subtab.export.
                if(null == rwb && dashTab.isSubtabs()) {
					if(dashTab.getEntityList(dashTab.getCurrentSubtabId()).isEmpty()){
						errors = new ActionErrors();
						errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.none.subtab.export"));
						if (errors != null)
						{
							throw new ActionErrorsException(errors);

						}
					}
                }
                
		 		pdfExportType = "TAB";
		 	}
		 	miform.setPopupRwb(rwb);
		 	
			return AjaxResult.createRedirect("/includes/MIReportPdfoptions.jsp?exportType=" + pdfExportType, false);		
		 }
		 else if ("getPromptListOptionsInfo".equals(action))
		 {
			 return createPromptListCommunicator(request, dashTab, sessionBean).reply();
		 }
		 else if (action.equals("cancelPdfGeneration"))
		 {
			result = "";
			resultType = "text/plain";
		 }
		 else if ("loadSeriesOptions".equals(action))
		 {
			return ReportSeriesSelectionHelper.getSeriesSelectionOptions(miform, request, this);
		 }
		 else if ("loadUnitOptions".equals(action))
		 {
			return ReportSeriesSelectionHelper.getAggregationSelection(miform, request, this, dashTab.getAvailableTimeUnits());
		 }
		 else if ("loadSeriesInfo".equals(action))
		 {
			return ReportSeriesSelectionHelper.getSeriesSelectionTabs(miform, request, this);
		 }
		 else if ("loadReportMenu".equals(action))
		 {
			// loadReportMenu replies with an empty result when no menu is built.
			MenuModel menu = DashReportMenuModel.createDashReportMenu(
				dashTab, 
				Integer.valueOf(request.getParameter("reportId")), 
				sessionBean
			);
			if ( menu == null)
			{
				return AjaxResult.emptyResult();
			}
			JSONObject json = new JSONObject(menu);
			result = json.toString();
			resultType = "application/json";
			
		 }
		 else if ("loadRefreshSettingPanel".equals(action))
		 {
			// Update the formats first
			DashboardProcess.saveGroupFormats(dashTab); 
			subAction = request.getParameter("subAction"); 
			// The subAction is the subtab id and the report id separated by a pipe.
			String[] reportIdItems = subAction.split("\\|"); 
			return AjaxResult.createRedirect("/includes/dashboard/dashboardRefreshInner.jsp?selectedSubtabId="
					+ reportIdItems[0] + "&selectedReportId=" + reportIdItems[1], false);
		 } 
		 else if (action.equals("getReportStateAjax"))
		 {	
			// getReportStateAjax reports the state of the background run whose listener id is in
			// subSubAction; this action skips the group auto-save at the top.
			Integer reportId = Integer.valueOf(request.getParameter("subAction"));						
			String bgId = request.getParameter("subSubAction");
			
			ReportWrapperBean rwb = dashTab.getReport(reportId);
			Integer groupId = dashTab.getRgb().getGroupId();
			Integer subtabId = dashTab.getCurrentSubtabId();
			if (subtabId == null)
			{
				subtabId = groupId;
			}
			
			result = getBackgroundReportStatus(miform, rwb, sessionBean, session,dashTab, errors, dashTab.getBackgroundListeners().get(bgId));
		}
		else if ("loadFilterOutput".equals(action))
		{
			// Without a current tab there are no filters to describe, so the reply is empty.
			if (dashTab == null)
			{
				return AjaxResult.emptyResult();
			}			
			FilterOutputListModelDashboardImpl filtersModel = new FilterOutputListModelDashboardImpl(dashTab, sessionBean);
			return AjaxResult.createJSONResult(new JSONObject(filtersModel));
		}	
		else if ("applyFilters".equals(action))
		{
			// applyFilters turns the posted filter output model into filter values, applies them,
			// and replies with the refresh array for the changed reports.
			FilterOutputListModelApplyImpl m = FilterOutputListModelApplyImpl.fromJson(request.getParameter("json"));
			List<Integer> ids = dashTab.applyAnalyticFilters(DashboardProcess.applyDashboardFiltersFromModel(m, dashTab), sessionBean);
			return AjaxResult.createResult(buildReportJsonArrayWithRequest(ids,miform,dashTab,sessionBean,
					request).toString(), "application/json");
		}
		else if ("updateCache".equals(action))
		{
			// updateCache applies the model as applyFilters does, then returns the updated models
			// of the filters listed in childFilters.
			FilterOutputListModelApplyImpl m = FilterOutputListModelApplyImpl.fromJson(request.getParameter("json"));
			dashTab.applyAnalyticFilters(DashboardProcess.applyDashboardFiltersFromModel(m, dashTab), sessionBean);
			
			String refreshedFilters = request.getParameter("childFilters");
			// Gson needs the TypeToken to keep the list's element type through erasure.
			Type listType = new TypeToken<ArrayList<Integer>>(){}.getType();
			ArrayList<Integer> filterIds = new Gson().fromJson(refreshedFilters, listType);
			
			return AjaxResult.createResult(DashboardProcess.getUpdatedFilterModels(dashTab, filterIds, sessionBean).toString(), "application/json");
		}
		else if ("refreshCachedFilters".equals(action))
		{
			// refreshCachedFilters refreshes cached prompt values only for reports whose filters
			// have refreshable cached values, then returns the filter output model.
			for (ReportContext rc : dashTab.getReportContexts())
			{
				ReportWrapperBean rwb = rc.getReport();
				if (ReportFilterUtils.hasRefreshableCachedValues(rwb.getPromptFilters(), rwb.getFilterContext()))
				{
					MIReportProcess.refreshReportCachedFilters(rwb);
				}
			}

			FilterOutputListModelDashboardImpl filtersModel = new FilterOutputListModelDashboardImpl(dashTab, sessionBean);
			return AjaxResult.createJSONResult(new JSONObject(filtersModel));
		}
		else if ("promptCondition".equals(action))
		{
			MIFilterPromptProcess proc = new MIFilterPromptProcess();
			Integer reportId = Integer.parseInt(request.getParameter("reportId"));
			// The form's report is replaced only when it is a different report; the display report
			// id is set in both cases.
			if (miform.getRwb() == null || !reportId.equals(miform.getRwb().getReportId()))
			{
				miform.setRwb(dashTab.getReport(reportId));
				miform.setDisplayReportId(reportId);
			}
			miform.setDisplayReportId(reportId);
			proc.generateFilterPrompt(miform, request.getParameter("subAction"), sessionBean);
			request.setAttribute("FilterPromptViewModel", ReportLevelFilterPromptViewModel.createInstance(miform, sessionBean));
			return AjaxResult.createRedirect("/includes/MIFilterPrompt.jsp", false);
		}
		else if ("promptValues".equals(action))
		{
			// promptValues runs the shared prompt-values action and then resets that prompt filter
			// on the form's report.
			AjaxResult ajaxResult = new ReportFilterPrompt(request, miform, sessionBean).reportPromptValuesAction(false);
			miform.getRwb().resetPromptFilter(miform.getFilter().getFilterId());
			return ajaxResult;
		}
		else if ("loadDashboardSubscribers".equals(action))
		{
			DashboardSecurityModel model = buildDashboardSecurityModel(dashTab.getRgb(), sessionBean, null, miform, null, null);
			miform.setPersonList(model.getSubscriberList());
			return AjaxResult.createResult(new JSONObject(model).toString(), "application/json");
		}
		else if ("saveDashboardSubscribers".equals(action))
		{
			// saveDashboardSubscribers keeps the search text and page from the posted model so the
			// rebuilt model shows the same page after saving.
			DashboardSecurityModel model = DashboardSecurityModelSaveImpl.fromJSON(request.getParameter("json"));
			String searchText = model.getSearchText();
			Integer searchPage = model.getSearchPage();
			ArrayList affectedPeople = new ArrayList();
			DashboardProcess.saveSubscriberList(dashTab.getRgb(), model.getSubscriberList(), sessionBean, miform.getIpPrimaryOrg(), affectedPeople);
			model = buildDashboardSecurityModel(dashTab.getRgb(), sessionBean, null, miform, searchText, searchPage);
			return AjaxResult.createResult(new JSONObject(model).toString(), "application/json");
		}
		else if ("loadDashReportModel".equals(action))
		{
			ReportGroupEntityBean reb = dashTab.getEntityForReport(Integer.valueOf(request.getParameter("reportId")));
			DashboardUtilObject duo = new DashboardUtilObject(miform, dashTab, sessionBean);
			DashReportModelImpl model = new DashReportModelImpl(dashTab, duo, reb, sessionBean);
			return AjaxResult.createResult(new JSONObject(model).toString(), "application/json");
		}
		else if ("resizeReport".equals(action))
		{
			// resizeReport rounds the posted height to the nearest integer and clamps negatives to
			// 0, so 120.6 gives 121 and -5 gives 0; the entity list is then saved.
			Integer reportId = Integer.valueOf(request.getParameter("reportId"));
			int height = Math.round(Float.parseFloat(request.getParameter("height")));		
			ReportGroupEntityBean reb = dashTab.getEntityForReport(reportId);
			
			if(height < 0)
				height = 0;
			
			reb.setPortalHeight(height);
			errors = DashboardProcess.saveReportGroupEntities(null, dashTab.getEntityList());
			throwErrors(errors);
			
			return AjaxResult.emptyResult();
		}
		else if ("loadDashboardSave".equals(action))
		{
			DashboardSaveModelImpl model = new DashboardSaveModelImpl(dashTab.getRgb(), sessionBean);
			return AjaxResult.createResult(new JSONObject(model).toString(), "application/json");
		}		
		else if ("applyUnitSelection".equals(action))
		{
			
			// applyUnitSelection applies a non-blank unit and sends back the reports that
			// setupTimeUnit returns as a refresh array; a blank unit gives an empty reply.
			String code = request.getParameter("unit");

			if(!UtilString.isNullOrEmpty(code)){
				dashTab.setCurrentTimeUnitSelection(code);
				List rptIds = DashboardProcess.setupTimeUnit(dashTab);
				return AjaxResult.createResult(buildReportJsonArrayWithRequest(rptIds, miform, dashTab,
						sessionBean, request).toString(), "application/json");
			}
			else
			{
				return AjaxResult.emptyResult();
			}
		}
		else
		{
			// Unknown actions are only logged; result stays null and the check below turns that
			// into error.process.
			logger5.debug("action: " + action);						
		}
		
		if (result == null)
		{
			logger5.debug("Result is null");				
			
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
		}
		
		return AjaxResult.createResult(result, resultType);
	}

    /** The size of a page. */
    private static final Integer pageSize = 30;

    /**
     * Builds the security model for this page.
     * 
     * @param group the group
     * @param usrBean the user bean
     * @param subscriberList the subscriber list
     * @param tabSearchForm the tab search form
     * @param searchText the people search text
     * @param pageNum the pagination page number
     * @return the DashboardSecurityModel object
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private DashboardSecurityModel buildDashboardSecurityModel(ReportGroupBean group,
                                                               SessionBean usrBean,
                                                               List<PersonSearchBean> subscriberList,
                                                               MIForm tabSearchForm,
                                                               String searchText,
                                                               Integer pageNum) throws ActionErrorsException
    {
        // readSet and personalList are filled by the load call; readSet is then looked up by the
        // group id for the model.
        Map readSet = new HashMap();
        List personalList = new ArrayList();
        MIAdminProcess.loadIndividualCorpDashboard(group, null, null, readSet, personalList);
        //has the currently logged in user read this dashboard already
        Map readFlag = MIUsageStatsProcess.loadUniqueDashboardReadForUsers(group.getGroupId());

        //add page info to dashboard
        DashboardSecurityModel dsm =
            new DashboardSecurityModelImpl(personalList, (List) readSet.get(group.getGroupId()), group.getAccessCode(),
                                           usrBean.getPrsnBean(), readFlag, usrBean);

        //build the subscriber list
        tabSearchForm.setPersonList(dsm.getSubscriberList());
        //calculate pagination
        Integer currentPage = 0;
        Integer pSize = pageSize;
        if (pageNum != null)
        {
            currentPage = pageNum;
        }
        if (searchText == null)
        {
            searchText = "";
        }
        
        // The search runs with the current page and the page size of 30, and its results replace
        // the subscriber list.
        List<PersonSearchBean> persons = 
            PeopleSearchProcess.searchUsers(tabSearchForm, usrBean, searchText, currentPage, pageSize);
        ((DashboardSecurityModelImpl) dsm).setSubscriberList(persons);
        ((DashboardSecurityModelImpl) dsm).setTotalNumberOfSubscribers(persons.size());
        
        // The list is cut to the page size times the pages so far. Example: page 1 allows 30 * 2 =
        // 60 entries; with no page given, 30.
        Integer numberOfSubs = pSize * (currentPage + 1);
        if (dsm.getSubscriberList().size() > numberOfSubs)
        {
            ((DashboardSecurityModelImpl) dsm).setSubscriberList(dsm.getSubscriberList().subList(0, numberOfSubs));
        }
        return dsm;
    }

    

    /**
     * This returns the status of a background report running.
     */
    private String getBackgroundReportStatus(MIForm tabSearchForm, ReportWrapperBean reportWrapperBean,
                                             SessionBean sessionBean, HttpSession session, DashboardTabForm tabForm,
                                             ActionErrors errors, QueueListener listener)
        throws ActionErrorsException
    {

        // Runs only when no errors were passed in; a non-null errors argument is thrown as an
        // ActionErrorsException.
        if (errors == null)
        {
            Integer groupId = tabForm.getRgb().getGroupId(); // this is the parent tab id
            Integer findGroupId = tabForm.getCurrentSubtabId();
            if (findGroupId == null)
            {
                findGroupId = groupId;
            }
            // no listener means the background run is gone
            if (listener == null)
            {
                // A missing listener means the run is no longer tracked; it is reported as
                // cancelled without a listener id.
                String ret =
                    "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" + "<info><state>"
                        + "cancelled"
                        + "</state></info>\n";
                return UtilString.stripNonValidXMLCharacters(ret);
            }

            // Queued and running states leave the listener registered so the client can poll again
            // with its id.
            if (listener.getState() == QueueItem.State.Queued)
            {
                String ret =
                    "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" + "<info><state>"
                        + "queued" + "</state>\n" + "<listenerId>" + listener.getUUID()
                        + "</listenerId>\n" + "</info>";
                return UtilString.stripNonValidXMLCharacters(ret);
            }
            else if (listener.getState() == QueueItem.State.Running)
            {
                String ret =
                    "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" + "<info><state>"
                        + "running" + "</state>\n" + "<listenerId>" + listener.getUUID()
                        + "</listenerId>\n" + "</info>";

                return UtilString.stripNonValidXMLCharacters(ret);
            }
            else if (listener.getState() == QueueItem.State.Failure)
            {

                // Listeners are registered under their UUID string.
                tabForm.removeBackgroundListener(listener.getUUID().toString());

                String ret =
                    "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" + "<info><state>"
                        + "failure" + "</state>\n" + "<listenerId>" + listener.getUUID()
                        + "</listenerId>\n" + "</info>";

                return UtilString.stripNonValidXMLCharacters(ret);
            }
            else if (listener.getState() == QueueItem.State.Complete)
            {
                // done/complete, clean up
                tabForm.removeBackgroundListener(listener.getUUID().toString());
                // A completed run removes its listener and sets up date-annotation visibility for
                // the report.
                MIReportProcess.setupDateAnnotationVisibility(tabSearchForm, tabSearchForm.getIpOrg(),
                                                              reportWrapperBean, sessionBean);

                // now make sure we're on the right tab, not some other tab along the way ...
                ReportGroupEntityBean currEntity = tabForm.getEntityForReport(reportWrapperBean.getReportId());

                // only return the success xml when we're viewing this tab
                if (tabForm.isSubtabs() && tabForm.getCurrentSubtabId() != null
                    && !currEntity.getGroupId().equals(tabForm.getCurrentSubtabId()))
                {

                    // When the report belongs to a subtab other than the one showing, an empty
                    // state is returned; when it is on the showing tab the method returns null.
                    final String ret =
                        "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" + "<info><state></state>\n" + "<listenerId>"
                            + listener.getUUID() + "</listenerId></info>\n";

                    return UtilString.stripNonValidXMLCharacters(ret);
                }
                else
                {
                    return null;
                }

            }
            else
            {
                //cancelled or something went wrong so cancel
                tabForm.removeBackgroundListener(listener.getUUID().toString());

                // Any other state removes the listener and is reported as cancelled.
                final String ret =
                    "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n" + "<info><state>"
                        + "cancelled" + "</state>\n" + "<listenerId>" + listener.getUUID()
                        + "</listenerId></info>\n";

                return UtilString.stripNonValidXMLCharacters(ret);
            }

        }
        else
        {
            // error
            if (errors != null)
            {
                throw new ActionErrorsException(errors);
            }
        }
        return null;
    }

    /**
     * Builds the communicator that answers prompt-list requests over the tab's filter data source.
     * If construction throws, the failure is logged as a warning and an empty communicator answers
     * instead.
     */
    private JavascriptModuleCommunicator createPromptListCommunicator(HttpServletRequest request,
                                                                      DashboardTabForm tabForm, SessionBean sessionBean)
    {

        // Build a prompt data source for this report.
        DashboardFilterDataSource dataSource = new DashboardFilterDataSource(tabForm, sessionBean);

        try
        {
            return new PromptListCommunicator(request, dataSource);
        }
        catch (Exception e)
        {
            logger5.warn("Failed to create prompt list communicator.", e);
            return new EmptyJavascriptModuleCommunicator();
        }
    }


    /**
     * Persist current list selection values and perform filter action.
     * 
     * @param request the http request
     * @param usrBean the user bean
     * @param tabSearchForm the tab search form
     * @param tabForm the tab form
     * @return AjaxResult the result of the ajax call
     */
    @SuppressWarnings("unchecked")
    public AjaxResult persistPopupSelectionValues(HttpServletRequest request, SessionBean usrBean,
                                                  MIForm tabSearchForm, DashboardTabForm tabForm)
        throws ActionErrorsException
    {

        // A missing applyCheckedValues parameter reads as false, which gives an empty reply.
        boolean applyFilters = Boolean.valueOf(request.getParameter("applyCheckedValues"));

        if (applyFilters)
        {
            Integer reportId = UtilInteger.TryParse(request.getParameter("reportid"));
            Integer fieldId = UtilInteger.TryParse(request.getParameter("filterid"));

            // Both ids must be present and non-zero for the selection to be applied.
            if (!UtilInteger.isNullOrZero(reportId) && !UtilInteger.isNullOrZero(fieldId))
            {

                Map<String, String> filterParams = new HashMap<String, String>();
                // The checked ids are joined with pipes into one value. Example: report 12, filter
                // 5 and ids a and b give analyticFilter|12|FILTER|5|value1 = a|b, in the set's
                // iteration order.
                filterParams.put("analyticFilter|" + reportId + "|FILTER|" + fieldId + "|value1",
                                 UtilString.join(tabSearchForm.getChkSet(), "|"));

                tabForm.applyAnalyticFilters(filterParams, usrBean);
            }

            return AjaxResult.createRedirect("/includes/MIDashAnalyticFilters.jsp", false);
        }
        else
        {

            return AjaxResult.emptyResult();
        }
    }

    private void moveReportEntity(MIForm tabSearchForm, Integer entityId, Integer toColId, Integer groupId,
                                  int sequence) throws ActionErrorsException
    {
        // Moves a report entity to a new row, column and sequence, renumbers the sequences of the
        // lists it leaves and enters, then saves the whole entity list.
        DashboardTabForm tabForm = tabSearchForm.getCurrentTab();

        ReportGroupEntityBean movingEntity = tabForm.getEntityForReport(entityId);
        // The entity's row number is compared with toColId and its column number with groupId.
        Integer sourceColumnId = movingEntity.getRowNumber();
        List<ReportGroupEntityBean> srcList =
            tabForm.getEntities(sourceColumnId, movingEntity.getColumnNumber(), null, false);
        List<ReportGroupEntityBean> mergeList = null;

        // Same list: the entity is taken out and the rest are numbered from 1, with numbers at or
        // past the target shifted up by one to leave the slot free. Example: A, B, C, D with B
        // moved to 3 gives A 1, C 2, B 3, D 4.
        if (sourceColumnId.equals(toColId) && movingEntity.getColumnNumber().equals(groupId))
        {
            int oldIndex = srcList.indexOf(movingEntity);
            srcList.remove(oldIndex);
            for (int x = 0; x < srcList.size(); x++)
            {
                ReportGroupEntityBean report = srcList.get(x);
                int id = x + 1;

                // we want to shift every report after the line we're dragging to, down 1 spot so
                // we dont have duplicate sorting numbers
                if (id >= sequence)
                {
                    id++;
                }

                report.setSequenceNumber(id); // set it to be the same as the order they are
                // in right now.
            }
            movingEntity.setSequenceNumber(sequence);
        }
        else
        {
            // Different list: the source list closes up from 1, and the target list is numbered
            // with the slot at the target sequence left open for the moved entity.
            mergeList = tabForm.getEntities(toColId, groupId, null, false);
            srcList.remove(movingEntity);

            for (int x = 0; x < srcList.size(); x++)
            {
                srcList.get(x).setSequenceNumber(x + 1);
            }

            for (int x = 0; x < mergeList.size(); x++)
            {
                ReportGroupEntityBean bean = mergeList.get(x);
                int val = x + 1;
                if (val >= sequence)
                {
                    val++;
                }
                bean.setSequenceNumber(val);
            }

            // The moved entity takes the target row, column and sequence.
            movingEntity.setRowNumber(toColId);
            movingEntity.setColumnNumber(groupId);
            movingEntity.setSequenceNumber(sequence);
        }
        ActionErrors errors = DashboardProcess.saveReportGroupEntities(null, tabForm.getEntityList());

        if (errors != null)
        {
            throw new ActionErrorsException(errors);
        }

    }

    /**
     * Applies a series selection to the tab and returns a refreshReportList call for the affected
     * reports, or an empty string when none changed.
     */
    @SuppressWarnings("rawtypes")
    private String buildSeriesRefreshScript(MIForm tabSearchForm, DashboardTabForm tabForm, SessionBean sessionBean,
                                            ReportWrapperBean rsb, String searchValue, HttpServletRequest request)
        throws ActionErrorsException, JSONException, Exception
    {
        StringBuilder retVal = new StringBuilder();
        
        ArrayList selSeries = tabForm.applySeriesSelection(rsb, searchValue);
        if (selSeries.size() > 0)
        {
            retVal.append("refreshReportList(");
            retVal.append(buildReportJsonArrayWithRequest(selSeries,tabSearchForm, tabForm, sessionBean, request));
            retVal.append(");\n");
        }
        return retVal.toString();
    }

    /**
     * Splits on pipes that are not escaped by a backslash and keeps the backslashes in the pieces.
     * Example: a\|b|c gives a\|b and c. A trailing empty piece is dropped, so a| gives just a.
     */
    private ArrayList<String> splitEscapedPipes(String info)
    {
        int lastPos = 0;
        int i = 0;
        ArrayList<String> various = new ArrayList<String>();
        for (i = 0; i < info.length(); i++)
        {
            char ch = info.charAt(i);
            if (ch == '\\')
            {
                // Skipping the character after a backslash keeps an escaped pipe from acting as a
                // separator.
                i++;
                continue;
            }
            if (ch == '|')
            {
                various.add(info.substring(lastPos, i));
                lastPos = i + 1;
            }
        }
        if (lastPos < i)
        {
            various.add(info.substring(lastPos));
        }
        return various;
    }

    /**
     * Builds the XML shown in place of a draft report: users who may edit get a link that runs the
     * report, others a link that notifies the last modifier. The links, javascript and style
     * elements are left empty.
     */
    private String buildDraftReportMessage(MIForm tabSearchForm, ReportWrapperBean rsb, SessionBean sessionBean)
        throws ActionErrorsException
    {
        StringBuffer sbReport = new StringBuffer();
        if (canUserEdit(rsb.getReportHeader(), tabSearchForm.getIpOrg(), sessionBean))
        {
            sbReport.append("<div title=\"" + UtilString.getResourceString("mi.text.draftreport.activate") + "\">");
            sbReport.append("<a href=\"javascript:runReport('" + rsb.getReportHeader().getReportId() + "');\">");
            sbReport.append("<div class=\"draftReportMessageBox\">");
            sbReport.append("<div class=\"draftReportImage\"></div>");
            sbReport.append("<div class=\"draftReportTextMessageBox\">");
            sbReport.append("<div class=\"draftReportTopText\">"
                + UtilString.getResourceString("mi.text.draftreport.explanation") + "</div>");
            sbReport.append("<div class=\"draftReportText\">"
                + UtilString.getResourceString("mi.text.draftreport.activate") + "</div>");
            sbReport.append("</div>");
            sbReport.append("</div>");
            sbReport.append("</a>");
            sbReport.append("</div>");
        }
        else
        {
            sbReport.append("<div title=\"" + UtilString.getResourceString("mi.text.draftreport.notify") + "\">");
            sbReport.append("<a href=\"javascript:notifyLastModifier('" + rsb.getReportHeader().getReportId() + "');\">");
            sbReport.append("<div class=\"draftReportMessageBox\">");
            sbReport.append("<div class=\"draftReportImage\"></div>");
            sbReport.append("<div class=\"draftReportTextMessageBox\">");
            sbReport.append("<div class=\"draftReportTopText\">"
                + UtilString.getResourceString("mi.text.draftreport.explanation") + "</div>");
            sbReport.append("<div class=\"draftReportText\">"
                + UtilString.getResourceString("mi.text.draftreport.notify") + "</div>");
            sbReport.append("</div>");
            sbReport.append("</div>");
            sbReport.append("</a>");
            sbReport.append("</div>");
        }

        StringBuffer retBuffer = new StringBuffer();
        retBuffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
        retBuffer.append("<info>\n");

        // add report
        retBuffer.append("<report>");
        // The HTML fragment is escaped into the report element.
        String xml = UtilString.xmlEscape(sbReport.toString(), false); // false, since its already html
        retBuffer.append(xml);
        retBuffer.append("</report>\n");

        // add links
        retBuffer.append("<links>");
        retBuffer.append("</links>\n");

        // add javascript

        retBuffer.append("<javascript>");
        retBuffer.append("</javascript>\n");

        // add css
        retBuffer.append("<style>");
        retBuffer.append("</style>\n");

        retBuffer.append("</info>\n");

        return UtilString.stripNonValidXMLCharacters(retBuffer.toString());

    }

    /**
     * Determines if a user has permission to edit the specified report.
     * 
     * @param rhb the report header object
     * @param ipOrg the org the report is being edited from
     * @param sessionBean the session bean
     * @return boolean value if a user can edit the report or not
     * @throws ActionErrorsException
     */
    public static boolean canUserEdit(ReportHeaderBean rhb, Integer ipOrg, SessionBean sessionBean)
        throws ActionErrorsException
    {
        // Edit permission goes through ordered checks and returns false at the first that fails;
        // only a report passing all of them returns true. The first check needs update access to
        // the report's org, category and subcategory.
        if (!sessionBean.hasKBAccess(rhb.getIpOrg(), "REPORT", rhb.getCategoryCode(),
                                     rhb.getSubCategoryCode(), "UPDATE"))
        {
            return false;
        }

        // only the master org may edit reports with update type I4
        boolean inMaster = sessionBean.getOrgBean().getIpOrg().intValue() == 1;

        if (!inMaster && rhb.getUpdateTypeCode().equals("I4"))
        {
            return false;
        }

        // JAVA reports need update access on their report view; SQL reports need update access on
        // their source and the RUNTYPE function.
        if ("JAVA".equals(rhb.getActionFamilyCode()) && !sessionBean.hasRVAccess(rhb.getViewId(), "UPDATE"))
            return false;

        if ("SQL".equals(rhb.getActionFamilyCode())
            && !sessionBean.checkSourceAccess(rhb.getSourceId(), "UPDATE"))
            return false;

        if ("SQL".equals(rhb.getActionFamilyCode()) && !sessionBean.getCurrRole().hasFunction("RUNTYPE"))
            return false;

        // the report must belong to the editing org
        if (!rhb.getIpOrg().equals(ipOrg))
        {
            return false; // to avoid edit & save by user
        }
        
        // To check Corporate reports edit by Non Admin
        if ("CORPORATE".equals(rhb.getExternalAccessCode())
            && !sessionBean.getCurrRole().isCRUD("REPORTCORPORATE", null, "U"))
        {
            return false;
        }
        
        // To check Corporate draft reports edit by without access
        if ("CORPORATE".equals(rhb.getExternalAccessCode())
            && !rhb.getIpLastModifier().equals(sessionBean.getPrsnBean().getIpPerson())
            && rhb.isDraft() && !sessionBean.getCurrRole().hasFunction("SEECORPDRAFT"))
        {
            return false;
        }
        
        // Corporate reports last modified by another user who is still logged in
        if (sessionBean.hasFunction("SEECORPDRAFT") 
            && "CORPORATE".equals(rhb.getExternalAccessCode())
            && !rhb.getIpLastModifier().equals(sessionBean.getPrsnBean().getIpPerson()) 
            && SysSessionListener.isUserLoggedIn(rhb.getIpLastModifier()))
        {
            return false;
        }

        

        // Without the SUBQUERIES function, any SUBQUERY associate in the cached report definition
        // denies editing.
        if (!sessionBean.hasFunction("SUBQUERIES"))
        {
            // see if it has query in it
            for (ReportAssociateBean rab : ReportDefinitionCache.getInstance().getReportDefinition(rhb.getReportId())
                .getRabList())
            {
                if ("SUBQUERY".equals(rab.getRltshpTypeCode()))
                {
                    return false;
                }
            }

        }

        // Personal reports require private-report edit access for the current person.
        if ("PERSONAL".equals(rhb.getExternalAccessCode())
            && !MIReportProcess.doesUserHavePrivateReportEditAccess(null, rhb.getReportId(),sessionBean.getPrsnBean().getIpPerson()))
        {

            return false;
        }

        return true;
    }

    /**
     * Gets the field id for a template.
     * 
     * @param reportWrapperBean the report
     * @param templateId the id of the template
     * @return the field id
     */
    private Integer findFieldIdForTemplate(ReportWrapperBean reportWrapperBean, Integer templateId)
    {
        // Returns the field whose template chain contains templateId, following child templates
        // from each field's own template. Example: a field on template 10 with child 11 matches
        // templateId 11; no match gives null.
        Integer fieldId = null;
        for (ReportFieldBean fieldBean : reportWrapperBean.getFields().values())
        {

            ReportFieldTemplateBean reportFieldTemplateBean =
                reportWrapperBean.getReportFieldTemplates().get(fieldBean.getFieldTemplateId());
            while (reportFieldTemplateBean != null)
            {
                if (templateId.equals(reportFieldTemplateBean.getFieldTemplateId()))
                {
                    fieldId = fieldBean.getFieldId();
                    return fieldId;
                }

                reportFieldTemplateBean =
                    reportWrapperBean.getReportFieldTemplates().get(reportFieldTemplateBean.getChildFieldTemplateId());
            }
        }
        return null;
    }

    /**
     * Collects the URL-decoded analytic filter values from the request parameters, keyed by parameter name.
     * @return the string map.
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> getAnalyticFilterParams(HttpServletRequest request)
    {
        // Collects parameters named like analyticFilter|12|FILTER|5|value1, ending in value1 or
        // value2, and passes each value through URLDecoder, so a plus sign becomes a space and
        // percent escapes are decoded.
        final Enumeration<String> e = request.getParameterNames();

        Map<String, String> filterParams = new HashMap<String, String>();

        String k = null;
        while (e.hasMoreElements())
        {
            k = e.nextElement();

            if (k.startsWith("analyticFilter|")
                && (k.endsWith("|value1") || k.endsWith("|value2")))
            {
                try
                {
                    String value = URLDecoder.decode(request.getParameter(k), "UTF-8");
                    filterParams.put(k, value);
                }
                catch (UnsupportedEncodingException e1)
                {
                    // this cant happen
                }
            }
        }

        return filterParams;
    }

    /**
     * Writes the filter-properties form into format beans on the tab: DESCRIPTION always;
     * LISTDISPLAY and LISTSIZE for dropdown lists; DEFAULTVALUE1 and DEFAULTVALUE2 for prompt
     * filters and parameters; DATEUNITCODE for date prompts; DEFAULTGROUPSTATE for filter groups.
     * Each bean is found or created.
     */
    private void saveFilterEdits(HttpServletRequest request, DashboardTabForm tabForm) {
        String filterKey = request.getParameter("filterEditKey");
        // filterEditKey is pipe separated: index 1 is the report id, index 2 the type and index 3
        // the component id. Example: x|12|FILTER|5 gives entity REPORT 12 and component FILTER 5.
        String[] filterKeyParts = filterKey.split("\\|", -1);
        SessionBean sessionBean = (SessionBean) request.getSession().getAttribute("SessionData");
        String componentType = null, entityType = null;
        Integer entityId = null, componentId = Integer.valueOf(filterKeyParts[3]);
        // DRILL keys store under REPORTFIELD, FILTER and PARAMETER keys under their own type, and
        // FILTERGROUP keys under the dashboard group with the report part ignored.
        if ("DRILL".equals(filterKeyParts[2])) {
            entityType = "REPORT";
            entityId = Integer.valueOf(filterKeyParts[1]);
            componentType = "REPORTFIELD";
        }
        else if ("FILTER".equals(filterKeyParts[2]) || "PARAMETER".equals(filterKeyParts[2])) {
            entityType = "REPORT";
            entityId = Integer.valueOf(filterKeyParts[1]);
            componentType = filterKeyParts[2];
        }
        else if ("FILTERGROUP".equals(filterKeyParts[2])) {
            entityType = "REPORTGROUP";
            entityId = tabForm.getRgb().getGroupId();
            componentType = "FILTERGROUP";
        }

        ReportWrapperBean report = null;
        // Only report-level keys need the report, to find its prompt filter or parameter.
        if ("REPORT".equals(entityType)) {
            report = tabForm.getReport(entityId);
        }

        String description = request.getParameter("filterEditDesc");
        ReportGroupFormatBean descriptionFormat = tabForm.getFormatBean(entityType, entityId, componentType, componentId, "DESCRIPTION");
        if (descriptionFormat == null) {
            descriptionFormat = new ReportGroupFormatBean();
            descriptionFormat.setGroupId(tabForm.getRgb().getGroupId());
            descriptionFormat.setEntityTypeCode(entityType);
            descriptionFormat.setEntityId(entityId);
            descriptionFormat.setComponentTypeCode(componentType);
            descriptionFormat.setComponentId(componentId);
            descriptionFormat.setFormatKey("DESCRIPTION");
            tabForm.getFormatList().add(descriptionFormat);
        }
        descriptionFormat.setFormatValue(description);

        PromptFilter pf = null;
        // Drill and filter-group keys have no prompt, so pf stays null and only the description
        // and group state are written.
        if ("FILTER".equals(filterKeyParts[2])) {
            pf = MIReportProcess.getPromptFilter(report, Integer.valueOf(filterKeyParts[3]), sessionBean);
        }
        else if ("PARAMETER".equals(filterKeyParts[2])) {
            pf = MIReportProcess.getPromptParameter(report, Integer.valueOf(filterKeyParts[3]), sessionBean);
        }

        // List display and list size are kept only for prompts shown as a dropdown list of
        // multiple values.
        if (pf != null && pf.isDropdownList() && pf.isList()) {
            String listDisplay = request.getParameter("filterEditListDisplay");
            ReportGroupFormatBean listDisplayFormat = tabForm.getFormatBean(entityType, entityId, componentType, componentId, "LISTDISPLAY");
            if (listDisplayFormat == null) {
                listDisplayFormat = new ReportGroupFormatBean();
                listDisplayFormat.setGroupId(tabForm.getRgb().getGroupId());
                listDisplayFormat.setEntityTypeCode(entityType);
                listDisplayFormat.setEntityId(entityId);
                listDisplayFormat.setComponentTypeCode(componentType);
                listDisplayFormat.setComponentId(componentId);
                listDisplayFormat.setFormatKey("LISTDISPLAY");
                tabForm.getFormatList().add(listDisplayFormat);
            }
            listDisplayFormat.setFormatValue(listDisplay);

            String listSize = request.getParameter("filterEditListSize");
            ReportGroupFormatBean listSizeFormat = tabForm.getFormatBean(entityType, entityId, componentType, componentId, "LISTSIZE");
            if (listSizeFormat == null) {
                listSizeFormat = new ReportGroupFormatBean();
                listSizeFormat.setGroupId(tabForm.getRgb().getGroupId());
                listSizeFormat.setEntityTypeCode(entityType);
                listSizeFormat.setEntityId(entityId);
                listSizeFormat.setComponentTypeCode(componentType);
                listSizeFormat.setComponentId(componentId);
                listSizeFormat.setFormatKey("LISTSIZE");
                tabForm.getFormatList().add(listSizeFormat);
            }
            listSizeFormat.setFormatValue(listSize);
        }

        if (pf != null) {
            String defaultValue1 = null;
            try {
                // Default values are posted as default|key|value1 and default|key|value2 and are
                // URL-decoded again before they are stored.
                defaultValue1 = URLDecoder.decode(request.getParameter("default|" + filterKey + "|value1"), "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                // should not happen
            }

            ReportGroupFormatBean defaultValue1Format = tabForm.getFormatBean(entityType, entityId, componentType, componentId, "DEFAULTVALUE1");
            if (defaultValue1Format == null) {
                defaultValue1Format = new ReportGroupFormatBean();
                defaultValue1Format.setGroupId(tabForm.getRgb().getGroupId());
                defaultValue1Format.setEntityTypeCode(entityType);
                defaultValue1Format.setEntityId(entityId);
                defaultValue1Format.setComponentTypeCode(componentType);
                defaultValue1Format.setComponentId(componentId);
                defaultValue1Format.setFormatKey("DEFAULTVALUE1");
                tabForm.getFormatList().add(defaultValue1Format);
            }
            defaultValue1Format.setFormatValue(defaultValue1);

            String defaultValue2 = null;
            try {
                defaultValue2 = URLDecoder.decode(request.getParameter("default|" + filterKey + "|value2"), "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                // should not happen
            }

            ReportGroupFormatBean defaultValue2Format = tabForm.getFormatBean(entityType, entityId, componentType, componentId, "DEFAULTVALUE2");
            if (defaultValue2Format == null) {
                defaultValue2Format = new ReportGroupFormatBean();
                defaultValue2Format.setGroupId(tabForm.getRgb().getGroupId());
                defaultValue2Format.setEntityTypeCode(entityType);
                defaultValue2Format.setEntityId(entityId);
                defaultValue2Format.setComponentTypeCode(componentType);
                defaultValue2Format.setComponentId(componentId);
                defaultValue2Format.setFormatKey("DEFAULTVALUE2");
                tabForm.getFormatList().add(defaultValue2Format);
            }
            defaultValue2Format.setFormatValue(defaultValue2);

            // Date prompts also keep the relative date unit code; a missing code is stored as
            // null.
            if (pf.getDisplay() == PromptFilter.Display.DATE) {
                String unitCode = request.getParameter("default|" + filterKey + "|unitCode");
                try {
                    if (unitCode != null) {
                        unitCode = URLDecoder.decode(unitCode, "UTF-8");
                    }
                }
                catch (UnsupportedEncodingException e) {
                    // should not happen
                }

                ReportGroupFormatBean unitCodeFormat = tabForm.getFormatBean(entityType, entityId, componentType, componentId, "DATEUNITCODE");
                if (unitCodeFormat == null) {
                    unitCodeFormat = new ReportGroupFormatBean();
                    unitCodeFormat.setGroupId(tabForm.getRgb().getGroupId());
                    unitCodeFormat.setEntityTypeCode(entityType);
                    unitCodeFormat.setEntityId(entityId);
                    unitCodeFormat.setComponentTypeCode(componentType);
                    unitCodeFormat.setComponentId(componentId);
                    unitCodeFormat.setFormatKey("DATEUNITCODE");
                    tabForm.getFormatList().add(unitCodeFormat);
                }
                unitCodeFormat.setFormatValue(unitCode);
            }
        }

        if ("FILTERGROUP".equals(filterKeyParts[2])) {
            String defaultState = request.getParameter("filterEditGroupState");
            // Any state other than CLOSED is stored as OPEN.
            if (!"CLOSED".equals(defaultState)) {
                defaultState = "OPEN";
            }

            ReportGroupFormatBean defaultGroupStateFormat = tabForm.getFormatBean(entityType, entityId, componentType, componentId, "DEFAULTGROUPSTATE");
            if (defaultGroupStateFormat == null) {
                defaultGroupStateFormat = new ReportGroupFormatBean();
                defaultGroupStateFormat.setGroupId(tabForm.getRgb().getGroupId());
                defaultGroupStateFormat.setEntityTypeCode(entityType);
                defaultGroupStateFormat.setEntityId(entityId);
                defaultGroupStateFormat.setComponentTypeCode(componentType);
                defaultGroupStateFormat.setComponentId(componentId);
                defaultGroupStateFormat.setFormatKey("DEFAULTGROUPSTATE");
                tabForm.getFormatList().add(defaultGroupStateFormat);
            }
            defaultGroupStateFormat.setFormatValue(defaultState);
        }
    }

    /**
     * Builds one brushing container per BRUSHFILTER associate whose parent is this report, that
     * has field links, and whose child report is on the tab. Only the first field link is used,
     * and the child's dashboard filter is preferred over its prompt filter.
     */
    public ArrayList<AnalyticBrushingContainer> setupAnalyticBrushing(DashboardTabForm tabForm, ReportWrapperBean reportWrapper) {
        ArrayList<AnalyticBrushingContainer> abContainers = new ArrayList<AnalyticBrushingContainer>();

        for (ReportAssociateBean associate : tabForm.getAssociateList()) {
            if (!"BRUSHFILTER".equals(associate.getPlacementCode()) || !(reportWrapper.getReportHeader().getReportId().equals(associate.getParentReportId())) ||
                associate.getReportAssociateFields().size() == 0) {
                continue;
            }

            ReportWrapperBean child = tabForm.getReport(associate.getChildReportId());
            if (child == null) {
                continue;
            }

            ReportFilterBean filter = null;
            ReportAssociateFieldBean field = associate.getReportAssociateFields().get(0);

            if (child.getDashFilters().get(field.getChildFilterId()) != null) {
                filter = child.getDashFilters().get(field.getChildFilterId());
            }
            else if (child.getPromptFilter(field.getChildFilterId()) != null) {
                filter = child.getPromptFilter(field.getChildFilterId());
            }

            // Brush values come from the parent field as a sorted set. An empty set gives an omit
            // container; INLIST and NOTINLIST filters get every value; any other operator gets the
            // first and last. Example: values 3, 7 and 9 give between 3 and 9.
            SortedSet<Comparable<?>> brushValues = ReportChartProcess.getBrushValuesForField(reportWrapper.getFields().get(field.getParentFieldId()), reportWrapper);
            ReportFieldBean parentField = reportWrapper.getFields().get(field.getParentFieldId());
            if (brushValues == null || brushValues.size() == 0) {
                AnalyticBrushingContainer abc = new AnalyticBrushingOmitContainer(associate.getParentReportId(), field.getParentFieldId(), associate.getChildReportId(),
                    field.getChildFilterId(), parentField.getGroupFunctionCode());
                abContainers.add(abc);
            }
            else if ("INLIST".equals(filter.getColumnOperator()) || "NOTINLIST".equals(filter.getColumnOperator())) {
                // include all possible values
                AnalyticBrushingContainer abc =
                    new AnalyticBrushingInlistContainer(associate.getParentReportId(), field.getParentFieldId(), associate.getChildReportId(), field.getChildFilterId(),
                        parentField.getGroupFunctionCode(), (SortedSet) brushValues);
                abContainers.add(abc);
            }
            else {
                // use first and last value for "between"
                AnalyticBrushingContainer abc =
                    new AnalyticBrushingBetweenContainer(associate.getParentReportId(), field.getParentFieldId(), associate.getChildReportId(), field.getChildFilterId(),
                        parentField.getGroupFunctionCode(), brushValues.first(), brushValues.last());
                abContainers.add(abc);
            }
        }

        return abContainers;
    }

    /**
     * Turns a slider range into one container per SLIDERFILTER associate of this report. The start
     * and end are epoch milliseconds, formatted according to the child filter's converted data
     * type.
     */
    public ArrayList<AnalyticSliderContainer> getSliderFilterValues(String startTime, String endTime, DashboardTabForm tabForm, ReportWrapperBean reportWrapper) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        // Long.parseLong throws NumberFormatException for non-numeric text; the dates are
        // formatted in the JVM's default time zone.
        Date startDate = new Date(Long.parseLong(startTime));
        Date endDate = new Date(Long.parseLong(endTime));
        ArrayList<ReportAssociateBean> associates = tabForm.getAssociateList();
        ArrayList<AnalyticSliderContainer> sfContainers = new ArrayList<AnalyticSliderContainer>();
        for (ReportAssociateBean associate : associates) {
            if (!"SLIDERFILTER".equals(associate.getPlacementCode()) || !(reportWrapper.getReportHeader().getReportId().equals(associate.getParentReportId())) ||
                associate.getReportAssociateFields().size() == 0) {
                continue;
            }

            ReportWrapperBean child = tabForm.getReport(associate.getChildReportId());
            if (child == null) {
                continue;
            }

            ReportFilterBean filter = null;
            if (child.getDashFilters().get(associate.getReportAssociateFields().get(0).getChildFilterId()) != null) {
                filter = child.getDashFilters().get(associate.getReportAssociateFields().get(0).getChildFilterId());
            }
            else if (child.getPromptFilter(associate.getReportAssociateFields().get(0).getChildFilterId()) != null) {
                filter = child.getPromptFilter(associate.getReportAssociateFields().get(0).getChildFilterId());
            }


            // TIMESTAMP uses date and time, TIME only the time, and DATE only the date. The
            // formatter carries over between iterations, so an associate whose type matches none
            // of these uses the previous one.
            if ("TIMESTAMP".equals(filter.getConvertedDataType())) {
                dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }
            else if ("TIME".equals(filter.getConvertedDataType())) {
                dateFormatter = new SimpleDateFormat("HH:mm:ss");
            }
            else if ("DATE".equals(filter.getConvertedDataType())) {
                dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
            }

            AnalyticSliderContainer sfc =
                new AnalyticSliderContainer(associate.getParentReportId(), associate.getChildReportId(), associate.getReportAssociateFields().get(0).getChildFilterId(),
                    dateFormatter.format(startDate), dateFormatter.format(endDate));

            sfContainers.add(sfc);
        }

        return sfContainers;
    }

    /**
     * Delegates to buildReportJsonArray with the same ids, form, tab and session data.
     */
    private JSONArray buildReportJsonArrayWithRequest(Collection<Integer> reportIds, MIForm mif, DashboardTabForm tabForm, SessionBean sessionBean, HttpServletRequest request) throws Exception {
        return buildReportJsonArray(reportIds, mif, tabForm, sessionBean);
    }

    /**
     * Builds the client refresh list: adds the linked-data children of the given reports, orders
     * them all by dependency, and emits one object per report with its dashboard, subtab, any
     * running listener id and its prerequisite reports.
     */
    private JSONArray buildReportJsonArray(Collection<Integer> reportIds, MIForm mif, DashboardTabForm tabForm, SessionBean sessionBean) throws Exception {
        // include all linked data children in the set
        Set<Integer> linkedChildren = tabForm.getLinkedDataChildReports(reportIds);
        // A set removes duplicates between the given ids and their linked children.
        Set<Integer> allReportIds = new HashSet<Integer>(reportIds);
        allReportIds.addAll(linkedChildren);

        // sort them by their dependencies
        List<Integer> reportIdsToRun = new ArrayList<Integer>(allReportIds);
        DashboardUtilObject dashUtilObj = new DashboardUtilObject(mif, tabForm, sessionBean);
        // The list is sorted in place by the helper before the JSON entries are built in that
        // order.
        dashUtilObj.sortReportListByDepenencies(tabForm, reportIdsToRun);

        // create the json objects
        List<JSONObject> rtnReportList = new ArrayList<JSONObject>();
        QueueListener listener = null;

        Integer mainTabId = tabForm.getRgb().getGroupId();
        Integer currentSubtabId = tabForm.getCurrentSubtabId();
        // Without subtabs, the main group id is sent as the subtab id.
        if (null == currentSubtabId) {
            currentSubtabId = mainTabId;
        }

        for (Integer reportId : reportIdsToRun) {
            JSONObject report = new JSONObject();
            report.put("reportId", reportId);
            // refreshTime is always -1 in these entries.
            report.put("refreshTime", -1);
            report.put("dashId", mainTabId);
            report.put("subTabId", currentSubtabId);

            // org.json's put with a null value removes the key, so reports with no running
            // background job carry no listenerId.
            String listenerUuid = findRunningListenerUuid(tabForm, reportId);
            report.put("listenerId", listenerUuid);

            report.put("prereqReport", dashUtilObj.getPrerequisiteRunReports(tabForm, reportId));
            rtnReportList.add(report);
        }

        return new JSONArray(rtnReportList);
    }

    /**
     * Collects every report reachable from this one through drill, filter and slider associates,
     * drops the report itself, and sorts the rest in layout order.
     */
    private List<Integer> collectDrillReportIds(MIForm mif, DashboardTabForm tabForm, ReportWrapperBean reportWrapper) {
        Set<Integer> reportIds = new HashSet<Integer>();
        collectDrillChildReports(mif, tabForm, reportWrapper, reportIds);
        reportIds.remove(reportWrapper.getReportHeader().getReportId());

        List<Integer> reportIdsToRun = new ArrayList<Integer>(reportIds);
        UtilArray.sortList(reportIdsToRun, new EntityOrderComparator(tabForm));

        return reportIdsToRun;
    }

    /**
     * Depth-first collection: DRILLDOWN, DRILLFILTER, FILTER and SLIDERFILTER associates name
     * child reports, and ids already in allIds are not revisited, so cycles end.
     */
    private void collectDrillChildReports(MIForm mif, DashboardTabForm tabForm, ReportWrapperBean reportWrapper, Set<Integer> allIds) {
        Set<Integer> idsToProcess = new HashSet<Integer>();
        List<ReportAssociateBean> associates = tabForm.getAssociates("DRILLDOWN", reportWrapper.getReportHeader().getReportId(), null);
        for (ReportAssociateBean associate : associates) {
            if (!allIds.contains(associate.getChildReportId())) {
                idsToProcess.add(associate.getChildReportId());
                allIds.add(associate.getChildReportId());
            }
        }

        associates = tabForm.getAssociates("DRILLFILTER", reportWrapper.getReportHeader().getReportId(), null);
        for (ReportAssociateBean associate : associates) {
            if (!allIds.contains(associate.getChildReportId())) {
                idsToProcess.add(associate.getChildReportId());
                allIds.add(associate.getChildReportId());
            }
        }

        associates = tabForm.getAssociates("FILTER", reportWrapper.getReportHeader().getReportId(), null);
        for (ReportAssociateBean associate : associates) {
            if (!allIds.contains(associate.getChildReportId())) {
                idsToProcess.add(associate.getChildReportId());
                allIds.add(associate.getChildReportId());
            }
        }

        associates = tabForm.getAssociates("SLIDERFILTER", reportWrapper.getReportHeader().getReportId(), null);
        for (ReportAssociateBean associate : associates) {
            if (!allIds.contains(associate.getChildReportId())) {
                idsToProcess.add(associate.getChildReportId());
                allIds.add(associate.getChildReportId());
            }
        }

        for (Integer childReportId : idsToProcess) {
            // Children are looked up on the form's current tab; ids with no report there are
            // collected but not followed.
            ReportWrapperBean child = mif.getCurrentTab().getReport(childReportId);
            if (null != child) {
                collectDrillChildReports(mif, tabForm, child, allIds);
            }
        }
    }

    /**
     * Looks up a report on the current tab; if the tab returns a report with a different id, the
     * id is looked up among that report's related reports, such as cached drill reports.
     */
    @Override
    public ReportWrapperBean reportMapFindReport(MIForm mif, HttpServletRequest request, Integer reportId) {
        ReportWrapperBean report = mif.getCurrentTab().getReport(reportId);
        if (!reportId.equals(report.getReportHeader().getReportId())) {
            report = report.getRelatedReports().get(reportId);
        }

        return report;
    }

    /**
     * Returns the UUID of the first tab listener whose queue item is a report run for this report,
     * or null when there is none.
     */
    private String findRunningListenerUuid(DashboardTabForm tabForm, Integer reportId) {
        String listenerUuid = null;
        ExecutionQueue queue = ExecutionQueue.getInstance();
        Set<String> listeners = new HashSet<String>(tabForm.getBackgroundListeners().keySet());
        for (String listenerId : listeners) {
            QueueListener listener = tabForm.getBackgroundListeners().get(listenerId);
            // Each listener's queue item is fetched from the shared execution queue by its item
            // UUID to learn which report it runs.
            QueueItem item = queue.getAllItems().get(listener.getQueueItemUuid());
            if (item instanceof ReportQueueItem && reportId.equals(((ReportQueueItem) item).getReportId())) {
                listenerUuid = listener.getUUID().toString();
                break;
            }
        }

        return listenerUuid;
    }

    /**
     * Stops every background run on the tab. The keys are copied first because each removal
     * changes the tab's listener map during the loop.
     */
    private void removeAllBackgroundListeners(DashboardTabForm tabForm) {
        Set<String> listeners = new HashSet<String>(tabForm.getBackgroundListeners().keySet());
        for (String listenerId : listeners) {
            removeBackgroundListener(tabForm, listenerId);
        }
    }

    /**
     * Removes the listener's queue item from the execution queue and the listener from the tab; an
     * unknown id is ignored.
     */
    private void removeBackgroundListener(DashboardTabForm tabForm, String listenerId) {
        ExecutionQueue queue = ExecutionQueue.getInstance();
        QueueListener listener = tabForm.getBackgroundListeners().get(listenerId);
        if (listener != null) {
            queue.removeQueueItem(listener.getQueueItemUuid());
            tabForm.removeBackgroundListener(listenerId);
        }
    }

    /**
     * Stops all background runs on the current tab of the session's form and always returns null.
     */
    @Override
    protected QueueListener removeQueueItem(HttpSession session) {
        MIForm mif = (MIForm) session.getAttribute("MIForm");
        DashboardTabForm tabForm = mif.getCurrentTab();
        removeAllBackgroundListeners(tabForm);
        return null;
    }

	/**
 * An AJAX action dealing with Dashboard interactions.
 */
}
