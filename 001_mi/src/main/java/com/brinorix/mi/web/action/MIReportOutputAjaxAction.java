/*
 * Serves the Ajax requests behind the report output screen: handleAction reads the "action"
 * request parameter and runs the matching branch, which answers with JSON, plain text, an empty
 * result or a redirect to a JSP fragment. All state lives in the session's "MIForm" attribute.
 * That includes the map of report contexts keyed by report key, the id of the displayed report,
 * one primary background listener plus sub-listeners keyed by UUID, and the working lists used by
 * the bookmark privacy, annotation and broadcast dialogs. The overridden hooks let the base class
 * turn a key such as "17", "drill-42" or "popup-42" into a context, a report id and the matching
 * HTML and render options. The "initialiseReport" action creates the display context and sets the
 * display report id, and many later actions read the report back through that display context.
 */
package com.brinorix.mi.web.action;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.brinorix.data.PersonBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.AccessGroupBean;
import com.brinorix.mi.charting.ChartUtil;
import com.brinorix.mi.data.BroadcastWrapperBean;
import com.brinorix.mi.data.DashboardDefinitionBean;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.models.DashboardInfoModelImpl;
import com.brinorix.mi.models.DiscussionGroupInfoModelImpl;
import com.brinorix.mi.models.ReportInfoModelImpl;
import com.brinorix.mi.models.StoryboardInfoModelImpl;
import com.brinorix.mi.models.filter.BreadcrumbDrillItemModel;
import com.brinorix.mi.models.filter.BreadcrumbDrillItemModelApplyImpl;
import com.brinorix.mi.models.filter.FilterOutputListModel;
import com.brinorix.mi.models.filter.FilterOutputListModelApplyImpl;
import com.brinorix.mi.models.filter.FilterOutputListModelReportImpl;
import com.brinorix.mi.models.filter.FilterOutputModel;
import com.brinorix.mi.models.filter.FilterOutputModelApplyImpl;
import com.brinorix.mi.models.filter.FilterOutputModelImpl;
import com.brinorix.mi.models.report.GroupedDataModelImpl;
import com.brinorix.mi.models.report.GroupedDataModelReportImpl;
import com.brinorix.mi.models.report.RecipientModel;
import com.brinorix.mi.models.report.ReportBookmarkModel;
import com.brinorix.mi.models.report.ReportBookmarkModelImpl;
import com.brinorix.mi.models.report.ReportBookmarkModelSaveImpl;
import com.brinorix.mi.models.report.ReportBroadcastEditModelImpl;
import com.brinorix.mi.models.report.ReportBroadcastEditModelReportImpl;
import com.brinorix.mi.models.report.ReportBroadcastModel;
import com.brinorix.mi.models.report.ReportBroadcastModelReportImpl;
import com.brinorix.mi.models.report.ReportDefinitionModel;
import com.brinorix.mi.models.report.ReportDefinitionModelImpl;
import com.brinorix.mi.models.report.ReportDefinitionModelReportImpl;
import com.brinorix.mi.models.report.ReportDrillDownModelReportImpl;
import com.brinorix.mi.models.report.ReportInstanceModelReportImpl;
import com.brinorix.mi.models.report.ReportSaveInfoModelImpl;
import com.brinorix.mi.models.report.ReportSaveInfoModelReportImpl;
import com.brinorix.mi.models.report.ReportSnapshotModel;
import com.brinorix.mi.models.report.ReportSnapshotModelImpl;
import com.brinorix.mi.models.report.ReportSnapshotModelSaveImpl;
import com.brinorix.mi.process.BookmarkProcess;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIGroupProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.process.ReportBroadcastProcess;
import com.brinorix.mi.process.ReportDataProcess;
import com.brinorix.mi.process.ReportDefinitionProcess;
import com.brinorix.mi.process.ReportFilterProcess;
import com.brinorix.mi.process.ReportFormatProcess;
import com.brinorix.mi.process.ReportHeaderProcess;
import com.brinorix.mi.process.ReportRunner;
import com.brinorix.mi.process.ReportSaveProcess;
import com.brinorix.mi.process.StoryboardProcess;
import com.brinorix.mi.servlet.TaskScheduler;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroup;
import com.brinorix.mi.timeline.process.DiscussionGroupProcess;
import com.brinorix.mi.util.DashboardDefinitionCache;
import com.brinorix.mi.util.DrillAnywhereObject;
import com.brinorix.mi.util.PromptFilter;
import com.brinorix.mi.util.background.BackgroundCancellationException;
import com.brinorix.mi.util.background.EmailListener;
import com.brinorix.mi.util.background.ExecutionQueue;
import com.brinorix.mi.util.background.InboxListener;
import com.brinorix.mi.util.background.QueueItem;
import com.brinorix.mi.util.background.QueueListener;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.web.viewmodels.ReportDataAdvancedAnalyticalFunctionViewModel;
import com.brinorix.process.PersonProcess;
import com.brinorix.report.ReportContext;
import com.brinorix.report.ReportContextNonSessionImpl;
import com.brinorix.report.ReportContextSessionImpl;
import com.brinorix.report.render.options.CoDisplayHtmlOutputOptions;
import com.brinorix.report.render.options.CoDisplayRenderOptions;
import com.brinorix.report.render.options.DrillPopupHtmlOutputOptions;
import com.brinorix.report.render.options.HtmlOutputOptions;
import com.brinorix.report.render.options.RenderOptions;
import com.brinorix.report.render.options.ReportOutputHtmlOutputOptions;
import com.brinorix.report.render.options.ReportOutputRenderOptions;
import com.brinorix.report.render.options.ReportOutputRenderPopupOptions;
import com.brinorix.report.result.ReportDataValue;
import com.brinorix.report.result.ReportResultSetUtil;
import com.brinorix.report.result.modifier.FormatResultSetModifier;
import com.brinorix.servlet.SysSessionListener;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.Const;
import com.brinorix.util.DateStr;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilInteger;
import com.brinorix.util.UtilString;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AjaxAction to provide report interface
 */
public class MIReportOutputAjaxAction extends AbstractReportOutputAjaxAction {
	
	/** Logging */
	private static final Logger logger = Logger.getLogger(MIReportOutputAjaxAction.class.getName());
	
	
	protected boolean checkLogon() {	
		return true;
	}
	
	
	/**
	 * Function code handed to the base class for its logon check; the same code is returned
	 * whatever action is requested.
	 */
	protected String checkLogonFunction() {
		return "MIREPORT";
	}


	/**
	 * Reads from the single per-session map in MIForm that holds every report context, keyed by
	 * report key. getOutputOptions and getRenderOptions treat a null result as an unknown key.
	 */
	@Override
	protected ReportContext getContext(HttpSession session, String key) {
		MIForm form = (MIForm)session.getAttribute("MIForm");
		return form.getReportContextMap().get(key);
	}


	/**
	 * A context stored under an existing key replaces the old one, so re-initialising or
	 * re-drilling the same report leaves one entry per key.
	 */
	@Override
	protected void setContext(HttpSession session, String key, ReportContext context) {
		MIForm form = (MIForm)session.getAttribute("MIForm");
		form.getReportContextMap().put(key, context);
	}


	/**
	 * Chooses the HTML options in a fixed order. The key prefix is tested before the identity
	 * comparison, so any "drill-" or "popup-" key gets popup options. For example, "drill-42"
	 * gives DrillPopupHtmlOutputOptions, the key of the displayed report (say "17") gives
	 * ReportOutputHtmlOutputOptions, and a co-display child registered as "23" gives
	 * CoDisplayHtmlOutputOptions. The comparison with the display context uses == so it matches
	 * only the very same context object.
	 */
	@Override
	protected HtmlOutputOptions getOutputOptions(HttpServletRequest request, String key) {
		HttpSession session = request.getSession();
		ReportContext context = getContext(session, key);
		if (context == null) return null;
		ReportContext rcDisplay = getCurrentDisplayReportContext(session);
		if (key.startsWith("drill-") || key.startsWith("popup-")) {
			return new DrillPopupHtmlOutputOptions(request, key);
		} else if (context == rcDisplay) {
			return new ReportOutputHtmlOutputOptions(request, context, key);
		} else {
			return new CoDisplayHtmlOutputOptions(request, context, key);
		}
	}


	/**
	 * Follows the same three-way choice as getOutputOptions. Co-display render options receive
	 * both the displayed report and the child report, so the child can be rendered alongside its
	 * parent.
	 */
	@Override
	protected RenderOptions getRenderOptions(HttpServletRequest request, String key) {
		ReportContext context = getContext(request.getSession(), key);
		if (context == null) return null;
		ReportContext rcDisplay = getCurrentDisplayReportContext(request.getSession());
		if (key.startsWith("drill-") || key.startsWith("popup-")) {
			return new ReportOutputRenderPopupOptions(request.getSession());
		} else if (context == rcDisplay) {
			return new ReportOutputRenderOptions(request.getSession(), context);
		} else {
			return new CoDisplayRenderOptions(request.getSession(), rcDisplay.getReport(), context.getReport());
		}
	}


	/**
	 * The display context is stored under the plain string form of the display report id, for
	 * example "17", so this key and the key given to setContext in initialiseReport must agree.
	 */
	@Override
	protected String getCurrentDisplayReportKey(HttpSession session) {
		MIForm form = (MIForm)session.getAttribute("MIForm");
		return form.getDisplayReportId().toString();
	}


	/**
	 * Stores the numeric id parsed by getReportIdForReportKey, so a prefixed key such as
	 * "popup-17" records display id 17.
	 */
	@Override
	protected void setCurrentDisplayReportKey(HttpSession session, String key) {
		MIForm form = (MIForm)session.getAttribute("MIForm");
		form.setDisplayReportId(getReportIdForReportKey(key));
	}


	/**
	 * Turns a report key into a report id. "drill-42" and "popup-42" both give 42. A popup key
	 * that contains SNAPSHOT or BOOKMARK instead loads that saved instance and returns the report
	 * it belongs to. The "drill-" prefix is stripped first, so a drill key that wraps a popup key
	 * is handled too. A key left non-numeric after stripping makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	@Override
	protected Integer getReportIdForReportKey(String key) {
		if (key.startsWith("drill-")) key = key.substring(6);
		if (key.startsWith("popup-")) {
			if(key.contains("SNAPSHOT") || key.contains("BOOKMARK")){
				
				try {
					// Both "SNAPSHOT-" and "BOOKMARK-" are 9 characters long, so index + 9 is
					// where the instance id starts. For example, "popup-SNAPSHOT-99" gives index
					// 6, and substring(15) gives "99". When both words appear, the BOOKMARK
					// position wins because it is checked second.
					Integer index = 0;
					if(key.contains("SNAPSHOT"))
						index = key.lastIndexOf("SNAPSHOT-");
					if(key.contains("BOOKMARK"))
						index = key.lastIndexOf("BOOKMARK-");
					
					// The load failure is a checked ActionErrorsException; it is rethrown as
					// IllegalStateException because this overridden method declares no checked
					// exceptions.
					ReportInstanceBean	bookmark = BookmarkProcess.loadBookmarkById(null, Integer.parseInt(key.substring(index + 9)));
					return bookmark.getReportId();
				} catch (ActionErrorsException e) {
					throw new IllegalStateException(e);
				}
				
			}
			// Removes the 6-character "popup-" prefix before the numeric parse below.
			key = key.substring(6);
		}
		return Integer.valueOf(key);
	}


	/**
	 * A null uuid, or one equal to the primary listener's UUID, returns the primary listener
	 * (which may itself be null). Any other uuid is looked up among the sub-listeners and gives
	 * null if it is not there.
	 */
	@Override
	protected QueueListener getBackgroundListener(HttpSession session, String key, String uuid) {
		MIForm form = (MIForm)session.getAttribute("MIForm");
		QueueListener listener = form.getBackgroundListener();
		if (uuid == null || ((listener != null) && (listener.getUUID().toString().equals(uuid)))) {
			return listener;
		} else {
			return form.getBackgroundSubListeners().get(uuid);
		}
	}


	/**
	 * The first listener registered becomes the primary one, and later ones are filed as
	 * sub-listeners until the primary is cleared.
	 */
	@Override
	protected void registerBackgroundListener(HttpSession session, String key, QueueListener listener) {
		MIForm form = (MIForm)session.getAttribute("MIForm");
		if (form.getBackgroundListener() == null) {
			form.setBackgroundListener(listener);
		} else {
			form.addBackgroundSubListener(listener);
		}
	}


	/**
	 * The primary listener is cleared only when no sub-listeners remain; while any exist it stays
	 * in place. Any other uuid removes that sub-listener.
	 */
	@Override
	protected void unregisterBackgroundListener(HttpSession session, String key, String uuid) {
		MIForm form = (MIForm)session.getAttribute("MIForm");
		QueueListener listener = form.getBackgroundListener();
		if (uuid == null || ((listener != null) && (listener.getUUID().toString().equals(uuid)))) {
			if ((form.getBackgroundSubListeners() == null) || (form.getBackgroundSubListeners().isEmpty())) {
				form.setBackgroundListener(null);
			}
		} else {
			form.removeBackgroundListener(uuid);
		}
	}


	/**
	 * A null uuid always addresses the primary listener in getBackgroundListener.
	 */
	private QueueListener currentBackgroundListener(HttpSession session) {
		return getBackgroundListener(session, null, null);
	}
	

	/**
	 * Registers the listener as primary when none is set, otherwise as a sub-listener.
	 */
	private void attachBackgroundListener(HttpSession session, QueueListener listener) {
		registerBackgroundListener(session, null, listener);
	}


	/**
	 * Clears the primary listener, but only when no sub-listeners remain, following the rules in
	 * unregisterBackgroundListener.
	 */
	private void detachBackgroundListener(HttpSession session) {
		unregisterBackgroundListener(session, null, null);
	}

	
	/**
	 * Builds a fresh map from UUID string to listener. The primary listener is included only when
	 * requested and present, and the sub-listeners are copied in after it, so a sub-listener with
	 * the same UUID would replace the primary entry.
	 */
	private Map<String, QueueListener> getAllBackgroundListeners(HttpSession session, boolean primary) {
		MIForm form = (MIForm)session.getAttribute("MIForm");
		Map<String, QueueListener> listenerMap = new HashMap<String, QueueListener>();
		QueueListener listener = form.getBackgroundListener();
		if (primary && (listener != null)) {
			listenerMap.put(listener.getUUID().toString(), listener);
		}
		listenerMap.putAll(form.getBackgroundSubListeners());
		return listenerMap;
	}
	
	
	/**
	 * Prepares the target of a drill-through. The model's "r" gives the drill report id and its
	 * optional "l" gives the values to drill on (null when absent). A loaded target is cached in
	 * the source report's related reports, so later drills reuse it. Its result set is cleared so
	 * it runs again with the new drill values, and it is linked to the source as its parent. The
	 * context is stored under "drill-" plus the id, so a second drill to the same report replaces
	 * the first, and the returned key is what the caller uses to fetch that popup's output.
	 */
	@Override
	protected String setupDrillPopup(HttpServletRequest request, ReportContext rcThis, String key, JSONObject ucModel) throws Exception {
		Integer drillReportId = ucModel.getInt("r");
		JSONArray drillValues = ucModel.optJSONArray("l");
		HttpSession session = request.getSession();
		SessionBean sessionBean = (SessionBean)session.getAttribute("SessionData");
		ReportWrapperBean rwbThis = rcThis.getReport();
		ReportWrapperBean rwbDrill = rwbThis.getRelatedReports().get(drillReportId);
		if (rwbDrill == null) {
			rwbDrill = loadReport(drillReportId, sessionBean);
			rwbThis.getRelatedReports().put(drillReportId, rwbDrill);
		}
		MIReportProcess.setupReportForDrillThrough(rcThis, rwbDrill, drillValues);
		rwbDrill.setResultSet(null);
		rwbDrill.setParent(rcThis.getReport());
		String popupKey = "drill-" + drillReportId;
		// A non-session context is built from the source context and keeps the source's run mode.
		ReportContext rcDrill = new ReportContextNonSessionImpl(rcThis, rwbDrill, rcThis.getReportRunMode());
		setContext(session, popupKey, rcDrill);
		return popupKey;
	}
	
	/**
	 * Dispatches on the "action" parameter through one if/else chain. A missing or unrecognised
	 * action returns null, and so do several branches whose preconditions fail: "loadContentInfo"
	 * with an unknown type or id, and "createAdvAnalyticalFunction" with an unknown field.
	 * Failures reported by the process classes are raised through throwErrors or
	 * ActionErrorsException instead of being returned.
	 */
	@Override
	protected AjaxResult handleAction(final ActionMapping mapping, final ActionForm frm, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		HttpSession session = request.getSession();
		final SessionBean sessionBean = (SessionBean)session.getAttribute("SessionData");
		final MIForm form = (MIForm)frm;
		String action = request.getParameter("action");
		
		logger.debug("==> Requested action: " + action);
		
		if (action == null) {
			logger.warn("Invalid request");
			return null;
		} else if (action.equals("initialiseReport")) {
			// Initial report loader 
			String reportKey = request.getParameter("reportKey");
			// Loads and registers the report only when the requested key differs from the current
			// display key; re-initialising the displayed report reuses its existing context. The
			// new context is stored under the request's own key, and both rwb and currentRwb on
			// the form point to the freshly loaded report.
			if (!reportKey.equals(getCurrentDisplayReportKey(session))) {
				ReportWrapperBean rwb = loadReport(getReportIdForReportKey(reportKey), sessionBean);
				setContext(session, reportKey, new ReportContextSessionImpl(rwb, request.getRemoteHost(), ReportRunner.RunMode.Report, sessionBean));
				setCurrentDisplayReportKey(session, reportKey);
				form.setRwb(rwb);
				form.setCurrentRwb(rwb);
			}
			// Reads the report back through the display context, so the code below works the same
			// whether it was just loaded or reused.
			ReportWrapperBean rwb = getCurrentDisplayReportContext(session).getReport();
			
			// The expert flag is reset on every initialisation. It is then set only when the
			// report requires an expert and the user is that person, or is a member of that group.
			form.setExpert(false);
			if ((rwb.getCmb() != null) && (rwb.getCmb().requiresExpert())) {
				if ("PERSON".equals(rwb.getCmb().getExpertTypeCode())) {
					if (sessionBean.getPrsnBean().getIpPerson().equals(rwb.getCmb().getExpertId())) {
						form.setExpert(true);
					}
				} else if ("GROUP".equals(rwb.getCmb().getExpertTypeCode()) && MIAdminProcess.isUserMemberOfGroup(null, sessionBean.getPrsnBean().getIpPerson(), rwb.getCmb().getExpertId())) {
					form.setExpert(true);
				}
			}
			
			// retrieve the list of users who have private access to the report
			form.setAlternativeRecipients(MIReportProcess.getPrivateReportAccessList(null, rwb.getReportHeader(),
					form.getUsersWithEditAccess(), sessionBean));
			
			// Refreshes the form's parent-report, replace and clone-header state for this report.
			applyReportHeaderState(form, sessionBean, rwb);			

			// Each co-display child gets its prompt filter values from the parent's filters
			// through the associate field mappings, and is then registered as a CoDisplay context
			// under its child report id. That registration is what sends it into the co-display
			// branch of getOutputOptions. Children that are not loaded in the related-report map
			// are skipped, and a mapping is copied only when both the child and the parent filter
			// exist.
			for (ReportAssociateBean rab : rwb.getRabList()) {
				if ("CODISPLAY".equals(rab.getRltshpTypeCode()) || "CODISPLAYFILTER".equals(rab.getRltshpTypeCode())) {
					ReportWrapperBean rwbChild = rwb.getRelatedReports().get(rab.getChildReportId());
					if (rwbChild == null) continue;
					for (ReportAssociateFieldBean raf : rab.getReportAssociateFields()) {
						ReportFilterBean rfbChild = rwbChild.getPromptFilter(raf.getChildFilterId());
						ReportFilterBean rfbParent = rwb.getPromptFilter(raf.getParentFieldId());
						if ((rfbChild != null) && (rfbParent != null)) {
							rfbChild.setValueDataOne(rfbParent.getValueDataOne());
							rfbChild.setValueDataTwo(rfbParent.getValueDataTwo());
							rfbChild.setIgnore(rfbParent.isIgnore());
						}
					}
					setContext(session, rab.getChildReportId().toString(), new ReportContextSessionImpl(rwbChild, request.getRemoteHost(),
							ReportRunner.RunMode.CoDisplay, sessionBean));
				}
			}
			
			// Starts both ends of the annotation date range at the current date.
			form.setAnnoStart(new DateStr(new Date()));
			form.setAnnoEnd(new DateStr(new Date()));
			
			// When the report has prompt or parameter prompt filters, and either its
			// TITLE/WAITFORPROMPT format is "TRUE" or it is a draft, the run error
			// RUN_NODISPLAYFILTERS is set on it before the output page is rendered.
			if (rwb.hasPromptFilters() || rwb.hasParamPromptFilters()) {

				ReportFormatBean rfb = rwb.getReportFormat("TITLE", null, "WAITFORPROMPT");
				boolean checkForPrompts = ((rfb != null) && ("TRUE".equals(rfb.getFormatCode())));

				if (checkForPrompts || rwb.isDraftStatus()) {
					rwb.setRunError(ReportWrapperBean.RunError.RUN_NODISPLAYFILTERS);
				}
			}
			
			return AjaxResult.createRedirect("/includes/MIReportOutputTemplate.jsp", false);
		} else if ("saveReportDefinition".equals(action)) {
			// The posted model is applied and saved only for draft reports. The target is searched
			// for through the whole related-report tree of form.getRwb(), so a co-display child
			// can be edited too. After saving, the context registered under that report's id is
			// flagged as updated and its result-set modifiers are reapplied. The response echoes
			// the model: the applied model for drafts, the posted one unchanged otherwise.
			ReportDefinitionModel model = ReportDefinitionModelImpl.fromJSON(request.getParameter("json"));
			ReportWrapperBean rwb = findRelatedReport(form.getRwb(), model.getReportId());
			if (rwb.isDraftStatus()) {
				model = ReportDefinitionProcess.applyReportModel(rwb, model, sessionBean);
				throwErrors(ReportSaveProcess.saveReport(rwb, sessionBean));
				ReportContext rc = getContext(session, rwb.getReportId().toString());
				rc.reportStateUpdated();
				ReportResultSetUtil.reApplyModifiers(rc);
			}
			return AjaxResult.createResult(new JSONObject(model).toString(), "application/json");
		} else if ("loadReportSaveInfo".equals(action)) {
			// The report is chosen by the "reportId" parameter, searched for among the form's
			// report and its related reports.
			ReportWrapperBean rwb = findRequestedReport(request);
			ReportSaveInfoModelReportImpl model = new ReportSaveInfoModelReportImpl(rwb, sessionBean);
			return AjaxResult.createResult(new JSONObject(model).toString(), "application/json");
		} else if ("loadGroupedData".equals(action)) {
			// A field that belongs to an appended child report is resolved to that child and to
			// the child's own field id before the field is looked up. Full value lists are loaded
			// only for fields whose converted data type is TEXT; for any other type the model is
			// built with a null list.
			ReportWrapperBean rwbMain = findRequestedReport(request);
			Integer fieldId = Integer.valueOf(request.getParameter("fieldId"));
			ReportWrapperBean rwbOriginal = rwbMain;
			Integer childReportId = rwbMain.getAppendChildReportId(fieldId);
			if (childReportId != null) {
				rwbMain = rwbMain.getRelatedReports().get(childReportId);
				fieldId = rwbOriginal.getAppendChildFieldId(fieldId);
			}
			ReportFieldBean rfb = rwbMain.getFields().get(fieldId);
			List<String> allGroupedData = null;
			if ("TEXT".equals(rfb.getConvertedDataType())) {
				allGroupedData = ReportFilterProcess.loadGroupedColumnValues(null, form, rwbMain, fieldId);
			}
			GroupedDataModelReportImpl model = new GroupedDataModelReportImpl(rwbMain, fieldId, sessionBean, allGroupedData);
			return AjaxResult.createResult(new JSONObject(model).toString(), "application/json");
		} else if ("saveGroupedData".equals(action)) {
			// Applies the posted grouping to the report found by "reportId" and returns no body.
			ReportWrapperBean rwb = findRequestedReport(request);
			GroupedDataModelImpl model = GroupedDataModelImpl.fromJSON(request.getParameter("json"));
			ReportDefinitionProcess.applyGroupedFieldModel(rwb, model);
			return AjaxResult.emptyResult();
		} else if ("loadReportDrillDown".equals(action)) {
			ReportWrapperBean rwb = findRequestedReport(request);
			ReportDrillDownModelReportImpl model = new ReportDrillDownModelReportImpl(rwb);
			return AjaxResult.createResult(new JSONObject(model).toString(), "application/json");
		} else if (action.equals("saveReport")) {
			// Saves the report with the requested status, either in place or as a new report when
			// saveType is "saveAs". A fresh session context is then registered under
			// form.getRwb()'s report id, so the id the save leaves there is the one used. The
			// response body is {"submitAction":"runreport"} only for the "activate" and
			// "requestApproval" statuses; otherwise it is an empty string.
			String status = request.getParameter("status");
			ReportDefinitionModel definitionModel = ReportDefinitionModelImpl.fromJSON(request.getParameter("reportJson"));
			ReportSaveInfoModelImpl infoModel = ReportSaveInfoModelImpl.fromJSON(request.getParameter("saveJson"));
			boolean saveAs = "saveAs".equals(request.getParameter("saveType"));
			throwErrors(ReportSaveProcess.saveReport(form, sessionBean, status, definitionModel, infoModel, saveAs));
			ReportWrapperBean rwb = form.getRwb();
			ReportContext rc = new ReportContextSessionImpl(rwb, request.getRemoteHost(), ReportRunner.RunMode.Report, sessionBean);
			setContext(session, rwb.getReportId().toString(), rc);
			String json = "";
			if ("activate".equals(status) || "requestApproval".equals(status)) {
				JSONObject j = new JSONObject();
				j.put("submitAction", "runreport");
				json = j.toString();
			}
			return AjaxResult.createResult(json, "application/json");
		} else if (action.equals("getReportInfo")) {
			// Passes the displayed report and the requested page to the info page through request
			// attributes.
			request.setAttribute("ReportInfoRWB", getCurrentDisplayReportContext(session).getReport());
			request.setAttribute("ReportInfoPage", request.getParameter("page"));
			return AjaxResult.createRedirect("/MIPreReportInfo.i4", false);
		} else if (action.equals("toggleFavourite")) {
			// Matches favourites by report id. When no match is found the report is added through
			// the process call, which is given the form's favourite list. When a match is found it
			// is deleted in storage and then removed from the in-memory list, so the list stays in
			// step without a reload.
			ReportWrapperBean rwb = getCurrentDisplayReportContext(session).getReport();
			
			ReportHeaderBean rhbFound = null;
			for (ReportHeaderBean rhb : form.getFavouriteList()) {
				if (rhb.getReportId().equals(rwb.getReportId())) {
					rhbFound = rhb;
					break;
				}
			}
			
			if (rhbFound == null) {
				throwErrors(MIReportProcess.addFavourite(rwb.getReportId(), form.getIpPerson(), form.getFavouriteList(), sessionBean));
			} else {
				throwErrors(MIReportProcess.deleteFavourite(rhbFound.getReportId(), sessionBean));
				form.getFavouriteList().remove(rhbFound);
			}			
			
			// Sets the form flag to reload favourites and marks the request with
			// FavouriteAdded=true.
			form.setReloadFavourites(true);
			request.setAttribute("FavouriteAdded", "true");
			return AjaxResult.emptyResult();
		} else if (action.equals("refreshMenuLinks")) {
			return AjaxResult.createRedirect("/includes/MIReportMenuLinks.jsp", false);
		} else if ("loadFilterOutput".equals(action)) {
			// Clears all chart brushing on the displayed report before building the filter list
			// model returned to the client.
			ReportWrapperBean rwb = getCurrentDisplayReportContext(session).getReport();
			ChartUtil.clearAllBrushing(rwb);
			FilterOutputListModelReportImpl model = new FilterOutputListModelReportImpl(rwb, sessionBean);
			return AjaxResult.createResult(new JSONObject(model).toString(), "application/json");
		} else if (action.equals("setFilterLocation")) {
			// Stores the requested prompt filter location as the mapped format
			// "REPORT||PROMPTFILTERDISPLAY" on the report for the given key, then persists the
			// formats. Any errors from the save are raised under the Struts global message key.
			String key = request.getParameter("reportKey");
			ReportContext rc = getContext(session, key);
			ReportWrapperBean rwb = rc.getReport();
			rwb.setMappedFormat("REPORT||PROMPTFILTERDISPLAY", request.getParameter("location"));
			ActionErrors errors = ReportFormatProcess.saveReportFormats(rwb, false);
			if (errors != null) {
				throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", errors);
			}
			return AjaxResult.emptyResult();
		} else if (action.equals("updateFilterListDefinition")) {
			// Clears the run error and the result set so the next render runs the report again.
			// The posted sort order of the filter list is applied only to drafts, and the response
			// carries the rebuilt list model with status "success".
			ReportWrapperBean rwb = getCurrentDisplayReportContext(session).getReport();
			rwb.setRunError(ReportWrapperBean.RunError.RUN_NOERROR);
			rwb.setResultSet(null);
			FilterOutputListModel model = FilterOutputListModelApplyImpl.fromJson(request.getParameter("json"));
			if (rwb.isDraftStatus()) {
				MIReportProcess.applyFilterListSortFromModel(null, rwb, model, sessionBean);
			}
			JSONObject json = new JSONObject();
			FilterOutputListModelReportImpl outModel = new FilterOutputListModelReportImpl(rwb, sessionBean);
			json.put("model", new JSONObject(outModel));
			json.put("status", "success");
			
			return AjaxResult.createResult(json.toString(), "application/json");
		} else if (action.equals("updateFilterDefinition")) {
			// Also resets the last-run bookmark to Const.ZERO, so the changed filters no longer
			// count as the selected bookmark. The posted filter is applied only to drafts, and a
			// true result from that call triggers a refresh of the report's cached filters. The
			// response holds the whole list when refreshList is "true". Otherwise it holds the
			// single updated filter model, or "deleted" when the posted model was a delete.
			ReportWrapperBean rwb = getCurrentDisplayReportContext(session).getReport();
			rwb.setRunError(ReportWrapperBean.RunError.RUN_NOERROR);
			rwb.setResultSet(null);
			rwb.setLastRunBookmarkId(Const.ZERO);
			FilterOutputModel filterOutputModel = FilterOutputModelApplyImpl.fromJSON(request.getParameter("json"));
			boolean prevFilter = false;
			if (rwb.isDraftStatus()) {
				prevFilter = MIReportProcess.applyFilterFromOutputModel(rwb, filterOutputModel, sessionBean);
			}
			
			JSONObject json = new JSONObject();
			
			if (prevFilter)
				MIReportProcess.refreshReportCachedFilters(rwb);
			
			if ("true".equals(request.getParameter("refreshList"))) {
				FilterOutputListModelReportImpl outModel = new FilterOutputListModelReportImpl(rwb, sessionBean);
				json.put("list", new JSONObject(outModel));
			} else if (!filterOutputModel.isDelete()) {
				FilterOutputModelImpl outModel = new FilterOutputModelImpl(rwb.getPromptFilter(filterOutputModel.getFilterId()), rwb, sessionBean);
				json.put("model", new JSONObject(outModel));
			} else {
				json.put("deleted", "true");
			}
			json.put("status", "success");
			
			return AjaxResult.createResult(json.toString(), "application/json");
		} else if (action.equals("applyFilters")) {
			// The current tabbed-section title value is read from the existing result set, so it
			// has to be captured before the result set is cleared below.
			ReportWrapperBean rwb = getCurrentDisplayReportContext(session).getReport();
			rwb.setRunError(ReportWrapperBean.RunError.RUN_NOERROR);
			
			// remember the currently selected tabbed section title
			ReportFieldBean sectionTitleField = rwb.getTabbedSectionField();
			if (sectionTitleField != null) {
				ReportDataValue rdv = getCurrentSectionTitleReportDataValue(rwb.getResultSet(), sectionTitleField.getFieldId(), rwb.getReportDisplayOffset());
				if (rdv != null)
					rwb.setPreviousSelectedSectionTitleDataValue(rdv);
			}
						
			rwb.setResultSet(null);
			rwb.setLastRunBookmarkId(Const.ZERO);
			
			// Applies the posted filter values, then clears the slider start and end dates, so the
			// next run covers the full filtered range.
			FilterOutputListModel model = FilterOutputListModelApplyImpl.fromJson(request.getParameter("json"));
			MIReportProcess.applyReportFiltersFromModel(rwb, model);
			// clear the slider range
			rwb.setSliderStartDate(null);
			rwb.setSliderEndDate(null);			
			JSONObject json = new JSONObject();
			json.put("status", "success");
			
			return AjaxResult.createResult(json.toString(), "application/json");
		} else if (action.equals("updateCache")) {
			// Applies the filter values without clearing the result set, then returns fresh models
			// for only the child filters listed in "childFilters", a JSON array of ids such as
			// [12,15].
			ReportWrapperBean rwb = getCurrentDisplayReportContext(session).getReport();
			FilterOutputListModel model = FilterOutputListModelApplyImpl.fromJson(request.getParameter("json"));
			MIReportProcess.applyReportFiltersFromModel(rwb, model);
			String childFilterIds = request.getParameter("childFilters");
			// Gson needs a TypeToken here to keep the ArrayList<Integer> element type, which is
			// otherwise lost to erasure.
			ArrayList<Integer> arrChild = new Gson().fromJson(childFilterIds, new TypeToken<ArrayList<Integer>>(){}.getType());
			JSONObject jsonAr = MIReportProcess.getUpdatedFilterModels(rwb, arrChild, sessionBean);

			return AjaxResult.createResult(jsonAr.toString(), "application/json");
		} else if ("applyDrillModels".equals(action)) {
			// Like applyFilters, the selected section title is captured before the drill change
			// invalidates the current output.
			ReportWrapperBean rwb = getCurrentDisplayReportContext(session).getReport();
			// remember the currently selected tabbed section title
			ReportFieldBean sectionTitleField = rwb.getTabbedSectionField();
			if (sectionTitleField != null) {
				ReportDataValue rdv = getCurrentSectionTitleReportDataValue(rwb.getResultSet(), sectionTitleField.getFieldId(), rwb.getReportDisplayOffset());
				if (rdv != null)
					rwb.setPreviousSelectedSectionTitleDataValue(rdv);
			}
			ReportContext rc = getContext(session, rwb.getReportId().toString());
			List<BreadcrumbDrillItemModel> models = parseDrillItems(request.getParameter("json"));
			// For DRILLDOWN the drill map is rebuilt from the posted breadcrumb. An item with a
			// value stores it under its template id, as a {uniqueName, value} pair for OLAP
			// sources and as the plain value otherwise. An item with an empty value marks its
			// child templates for removal. Removals run after the loop, so they win over values
			// set by any item, whatever its position in the list.
			if ("DRILLDOWN".equals(rwb.getReportHeader().getDrillCode())) {
				Set<Integer> removeTemplateIds = new HashSet<Integer>();
				rwb.getDrillDownMap().clear();
				for (BreadcrumbDrillItemModel model : models) {
					if (UtilString.isNullOrEmpty(model.getValue())) {
						if (model.getChildTemplateIds() != null) {
							removeTemplateIds.addAll(model.getChildTemplateIds());
						}
					} else {
						if (rwb.isOlapSource()) {
							rwb.getDrillDownMap().put(model.getTemplateId(), new String[]{model.getUniqueName(), model.getValue()});
						} else {
							rwb.getDrillDownMap().put(model.getTemplateId(), model.getValue());
						}
					}
				}
				
				for (Integer templateId : removeTemplateIds) {
					rwb.getDrillDownMap().remove(templateId);
				}
			} else if ("DRILLANYWHERE".equals(rwb.getReportHeader().getDrillCode())) {
				// For DRILLANYWHERE the items with values are linked into a chain. An item without
				// a value hides every later item until one flagged as parent resets the flag. For
				// example, A(value), B(null), C(value), D(parent, value) gives the chain A then D.
				// Each linked item takes the first of its child template ids, and an empty list of
				// items sets the chain to null.
				DrillAnywhereObject first = null;
				DrillAnywhereObject doa = null;
				boolean isFirst = true;
				boolean hidePrevious = false;
				for (BreadcrumbDrillItemModel model : models) {
					if (model.isParent()) {
						hidePrevious = false;
					}
					if (model.getValue() != null && hidePrevious == false) {
						DrillAnywhereObject drillAnywhere = new DrillAnywhereObject(model.getFieldId(), model.getTemplateId(), model.getValue(),
								model.getChildTemplateIds().get(0), model.getUniqueName());
						if (isFirst) {
							doa = drillAnywhere;
							first = doa;
							isFirst = false;
						} else {
							doa.setNextDrillAnywhere(drillAnywhere);
						}
						doa = drillAnywhere;
					} else {
						hidePrevious = true;
					}
				}
				rwb.setDrillAnywhereObject(first);
			}
			
			// Flags the context registered under the report id as updated after the drill state
			// changes.
			rc.reportStateUpdated();
			
			JSONObject json = new JSONObject();
			json.put("status", "success");
			
			return AjaxResult.createResult(json.toString(), "application/json");
		} else if (action.equals("setAnnoVisTo")) {
			// "editingAnno" is an index into the report's date annotations. The viewer lists are
			// cleared and rebuilt by loading every person and group id stored on that annotation.
			int num = Integer.parseInt(request.getParameter("editingAnno"));
			ReportWrapperBean rwbReport = form.getCurrentRwb();
			ReportWrapperBean.DateAnnotation anno = rwbReport.getDateAnnotations().get(num);
			
			form.getAnnoVisTo().clear();
			form.getAnnoVisToGroups().clear();
			for (Integer ipPerson : anno.getVisToUsers()) {
				PersonBean personBean = new PersonBean();
				PersonProcess.loadPerson(null, ipPerson, personBean);
				form.getAnnoVisTo().add(personBean);
			}
			for (Integer ipGroup : anno.getVisToGroups()) {
				AccessGroupBean group = MIGroupProcess.loadGroup(null, ipGroup);
				form.getAnnoVisToGroups().add(group);
			}
			return AjaxResult.createRedirect("/includes/annotations/annoviewers.jsp", false);
			
		} else if (action.equals("resetAnnoVisTo")) {
			// Empties both viewer lists and re-renders the viewer fragment.
			form.getAnnoVisTo().clear();
			form.getAnnoVisToGroups().clear();
			return AjaxResult.createRedirect("/includes/annotations/annoviewers.jsp", false);
		} else if (action.equals("selectAnnoLinkFilter")) {
			// Matches prompt filters on their UUID, or, at VIEW annotation level, on the field
			// template id given as a string. When several filters match, the options of the last
			// one that loads successfully are kept. A filter whose options fail to load leaves the
			// list from the earlier filters, which starts empty.
			String filterId = request.getParameter("annoFilterLink");
			form.setAnnoFilterLink(filterId);

			ReportWrapperBean rwbReport = form.getCurrentRwb();
			form.setAnnoFilterPossibleVal(new ArrayList<String>());
			ArrayList<String> opts;
			if (filterId != null) {
				for (ReportFilterBean rfb : rwbReport.getPromptFilters()) {
					if ((rfb.getFilterUUID() != null && rfb.getFilterUUID().equals(filterId))
							|| ("VIEW".equals(form.getAnnoLevel())
							&& rfb.getFieldTemplateId().toString().equals(filterId))) {
						PromptFilter promFilter = MIReportProcess.getPromptFilter(rwbReport,
								rfb.getFilterId(), sessionBean);
						opts = null;
						try {
							opts = MIReportProcess.getPromptFilterOptions(rwbReport, promFilter,
									sessionBean, false, false);
							form.setAnnoFilterPossibleVal(opts);
						} catch (ActionErrorsException e) {
							// ignore filters whose options cannot be loaded
						}
					}
				}
			}
			return AjaxResult.createRedirect("/includes/annotations/annosetupfilters.jsp", false);
		} else if (action.equals("setAnnoFilterValue")) {
			// Only records the chosen value on the form before re-rendering the filter setup
			// fragment.
			String val = request.getParameter("annoFilterVal");
			form.getCurrentRwb();
			form.setAnnoFilterVal(val);
			return AjaxResult.createRedirect("/includes/annotations/annosetupfilters.jsp", false);
		} else if (action.equals("addNewAnnoTag")) {
			// The display map takes a tag normalised by dropping all characters that are not
			// letters or digits and upper-casing the rest. For example, "Q3 review!" becomes
			// "Q3REVIEW". saveAnnoTag, by contrast, is given the raw subAction text.
			String newTag = request.getParameter("subAction");
			ReportWrapperBean rwb = form.getRwb();
			String reportId = Integer.toString(rwb.getReportHeader().getReportId());
			if(!form.getDisplayReportId().equals(rwb.getReportHeader().getReportId()))
				form.getCurrentRwb();
			
			newTag = newTag.replaceAll(" ", "").replaceAll("[^a-zA-Z0-9]", "").toUpperCase();
			
			// The displayed-tag map is keyed by the report id as a string, and each report's inner
			// map is created on first use.
			if(form.getAnnoTagDisplay().get(reportId)==null)
				form.getAnnoTagDisplay().put(reportId, new HashMap<String, String>());
			
			form.getAnnoTagDisplay().get(reportId).put(newTag, "true");
			
			// A false result from the save sets tagExists=TRUE on the request for the JSP
			// fragment.
			if (!MIReportProcess.saveAnnoTag(form.getIpOrg(), request.getParameter("subAction"))) {
				request.setAttribute("tagExists", "TRUE");
			}
			
			// Reloads the org's TAG codes, and adds the primary org's TAG codes when that org
			// differs from the form's org and has GLOBALANNOTATIONS set to "YES". Any exception
			// here is swallowed, and the tag list keeps whatever state it reached.
			try {
				OrgCache oc = OrgCache.getInstance();
				
				form.setTagList(oc.getOrgRefCodes(form.getIpOrg(), "TAG"));
			
				Integer globalOrg = MIAdminProcess.getPrimaryOrg(null, sessionBean.getPersonSearchIpOrg());
				
				if (globalOrg != null && !globalOrg.equals(form.getIpOrg())) {
					if ("YES".equals(oc.getOrgParm(globalOrg, "GLOBALANNOTATIONS"))) {
						form.getTagList().addAll(oc.getOrgRefCodes(globalOrg, "TAG"));
					}
				}
			} catch (Exception exception) {
				
			}
			
			return AjaxResult.createRedirect("/includes/annotations/annotag.jsp", false);
		} else if (action.equals("loadReportMetadata")) {
			// Copies the report header's tags onto the form before showing the metadata editor.
			form.setTags(form.getRwb().getReportHeader().getTags());
			return AjaxResult.createRedirect("/includes/MIReportEditMetadata.jsp", false);
		} else if (action.equals("loadTranslation")) {
			// The onclick value is URL-encoded as UTF-8 so it can travel as a query parameter.
			return AjaxResult.createRedirect("/includes/TranslationImport.jsp?onclick=" + URLEncoder.encode("javascript:;", "UTF-8"), false);
		} else if ("loadReportBookmark".equals(action)) {
			// A missing or unparsable bookmarkId becomes null. That leads to the blank
			// ORGANISATION bookmark below, used for creating a new bookmark.
			Integer bookmarkId = null;
			try {
				bookmarkId = Integer.valueOf(request.getParameter("bookmarkId"));
			} catch (Exception e) {}
			ReportWrapperBean rwb = getCurrentDisplayReportContext(session).getReport();
			ReportBookmarkModelImpl model = null;
			if (bookmarkId != null) {
				// Only bookmarks already loaded on the displayed report are searched; a found one
				// also loads its private access list for the model.
				for (ReportInstanceBean bookmark : rwb.getBookmarks()) {
					if (bookmarkId.equals(bookmark.getReportInstanceId())) {
						List<PersonSearchBean> users = BookmarkProcess.loadBookmarkPrivateAccessPsbList(null, bookmark);
						model = new ReportBookmarkModelImpl(rwb, bookmark, users, sessionBean.getPersonSearchIpOrg());
						break;
					}
				}
			}
			if (model == null) {
				ReportInstanceBean bookmark = new ReportInstanceBean();
				bookmark.setRequestTypeCode("ORGANISATION");
				model = new ReportBookmarkModelImpl(rwb, bookmark, null, sessionBean.getPersonSearchIpOrg());
			}
			return AjaxResult.createJSONResult(model);
		} else if ("saveReportBookmark".equals(action)) {
			ReportContext rc = getCurrentDisplayReportContext(session);
			ReportWrapperBean rwb = rc.getReport();
			ReportBookmarkModel model = ReportBookmarkModelSaveImpl.fromJson(request.getParameter("json"));
			ArrayList<PersonSearchBean> users = null;
			boolean isPublic;
			// When the org parameter PRIVATEREPORTSHARE is true, a bookmark marked private but
			// with no users is still saved as public, and a private one keeps its recipient list.
			// Without that parameter only the private flag decides, and the user list stays null.
			if (Boolean.parseBoolean(OrgCache.getInstance().getOrgParm(form.getIpOrg(), 
					"PRIVATEREPORTSHARE"))) {
				if (!model.isPrivateBookmark() || model.getUsers().isEmpty()) {
					isPublic = true;
				} else {
					isPublic = false;
					users = new ArrayList<PersonSearchBean>();
					for (RecipientModel recipModel : model.getUsers()) {
						users.add(new PersonSearchBean(recipModel.getRecipientId(), recipModel.getName(),  recipModel.getSubjectType()));
					}
				}
			} else {
				isPublic = !model.isPrivateBookmark();
			}
			ReportInstanceBean instance = BookmarkProcess.createBookmark(null, rwb, model.getBookmarkName(), 
					model.getBookmarkDesc(), isPublic, users, form.getIpOrg(), form.getIpPerson());
			// The new bookmark is inserted at the head of the in-memory list, so it shows first
			// without reloading the list.
			rc.getReport().getBookmarks().add(0, instance);
			ReportInstanceModelReportImpl outModel = 
					new ReportInstanceModelReportImpl(rwb, instance, sessionBean, form);
			return AjaxResult.createJSONResult(outModel);
		} else if (action.equals("deleteBookmark")) {
			// Deletes the bookmark by the display report id, then reloads the bookmarks of
			// form.getCurrentRwb() from storage.
			Integer bookmarkId = Integer.valueOf(request.getParameter("bookmarkId"));
			throwErrors(BookmarkProcess.deleteBookmark(
									null,
									form.getIpPrimaryOrg(),
									form.getDisplayReportId(),
									bookmarkId,
									"BOOKMARK",
									sessionBean.getPersonSearchIpOrg()));
			throwErrors(BookmarkProcess.loadReportBookmarks(null, form.getCurrentRwb(), form.getIpPerson(), form.getIpOrg()));
			return AjaxResult.emptyResult();
		} else if (action.equals("selectBookmark")) {
			// Records the bookmark as the last run and clears the last instance and the result
			// set. It then applies the bookmark's saved settings, checks the filter values and
			// flags the context, in that order, so the next render runs with the bookmark's
			// filters.
			Integer bookmarkId = Integer.valueOf(request.getParameter("bookmarkId"));
			ReportContext rc = getCurrentDisplayReportContext(session);
			ReportWrapperBean rwb = rc.getReport();
			rwb.setLastRunBookmarkId(bookmarkId);
			rwb.setLastRunInstance(null);
			rwb.setResultSet(null);
			throwErrors(BookmarkProcess.setupReportForBookmark(null, rwb, bookmarkId));
			ReportFilterProcess.checkFilterValues(rwb, sessionBean);
			rc.reportStateUpdated();
			return AjaxResult.emptyResult();
		} else if ("loadReportSnapshot".equals(action)) {
			// Mirrors loadReportBookmark for snapshots: an unparsable id or an unknown snapshot
			// gives a blank ORGANISATION snapshot model.
			Integer snapshotId = null;
			try {
				snapshotId = Integer.valueOf(request.getParameter("snapshotId"));
			} catch (Exception e) {}
			ReportWrapperBean rwb = getCurrentDisplayReportContext(session).getReport();
			ReportSnapshotModelImpl model = null;
			if (snapshotId != null) {
				for (ReportInstanceBean snapshot : rwb.getSnapshots()) {
					if (snapshotId.equals(snapshot.getReportInstanceId())) {
						List<PersonSearchBean> users = BookmarkProcess.loadBookmarkPrivateAccessPsbList(null, snapshot);
						model = new ReportSnapshotModelImpl(rwb, snapshot, users, sessionBean.getPersonSearchIpOrg());
						break;
					}
				}
			}
			if (model == null) {
				ReportInstanceBean snapshot = new ReportInstanceBean();
				snapshot.setRequestTypeCode("ORGANISATION");
				model = new ReportSnapshotModelImpl(rwb, snapshot, null, sessionBean.getPersonSearchIpOrg());
			}
			return AjaxResult.createJSONResult(model);
		} else if ("saveReportSnapshot".equals(action)) {
			ReportContext rc = getCurrentDisplayReportContext(session);
			ReportWrapperBean rwb = rc.getReport();
			ReportSnapshotModel model = ReportSnapshotModelSaveImpl.fromJson(request.getParameter("json"));
			boolean isPublic;
			ArrayList<PersonSearchBean> users = null;
			// Uses the same PRIVATEREPORTSHARE privacy rules as saveReportBookmark.
			if (Boolean.parseBoolean(OrgCache.getInstance().getOrgParm(form.getIpOrg(), 
					"PRIVATEREPORTSHARE"))) {
				if (!model.isPrivateSnapshot() || model.getUsers().isEmpty()) {
					isPublic = true;
				} else {
					isPublic = false;
					users = new ArrayList<PersonSearchBean>();
					for (RecipientModel recipModel : model.getUsers()) {
						users.add(new PersonSearchBean(recipModel.getRecipientId(), recipModel.getName(),  recipModel.getSubjectType()));
					}
				}
			} else {
				isPublic = !model.isPrivateSnapshot();
			}
			ReportInstanceBean instance = BookmarkProcess.createSnapshot(null, rwb, model.getSnapshotName(), 
					model.getSnapshotDesc(), isPublic, users, form.getIpOrg(), form.getIpPerson(), null);
			// As with bookmarks, the new snapshot goes to the front of the in-memory list.
			rc.getReport().getSnapshots().add(0, instance);
			ReportInstanceModelReportImpl outModel = 
					new ReportInstanceModelReportImpl(rwb, instance, sessionBean, form);
			return AjaxResult.createJSONResult(outModel);
		} else if (action.equals("deleteSnapshot")) {
			// Snapshots are deleted through the bookmark process with type "SNAPSHOT", and the
			// instances are then reloaded.
			Integer snapshotId = Integer.valueOf(request.getParameter("snapshotId"));
			throwErrors(BookmarkProcess.deleteBookmark(
									null,
									form.getIpPrimaryOrg(),
									form.getDisplayReportId(),
									snapshotId,
									"SNAPSHOT",
									sessionBean.getPersonSearchIpOrg()));
			throwErrors(BookmarkProcess.loadReportBookmarks(null, form.getCurrentRwb(), form.getIpPerson(), form.getIpOrg()));
			return AjaxResult.emptyResult();
		} else if (action.equals("preSaveAs")) {
			// Prepares the save-as dialog: the privacy list is cleared, and the header's tags are
			// copied into a new HashMap, so adding or removing tags in the dialog does not change
			// that map.
			ReportWrapperBean rwb = getCurrentDisplayReportContext(session).getReport();
			form.setCurrentRwb(rwb);
			form.setBookmarkPrivacyList(null);
			form.setTags(new HashMap<String, RefCodeUtilBean>(rwb.getReportHeader().getTags()));
			return AjaxResult.createRedirect("/includes/ReportSaveAs.jsp", false);
		} else if (action.equals("saveAsReport")) {
			String name = request.getParameter("saveAsRptName");
			String desc = request.getParameter("saveAsRptDesc");
			String category = request.getParameter("saveAsRptCat");
			String subCategory = request.getParameter("saveAsRptSubCat");
			ArrayList<PersonSearchBean> users = form.getBookmarkPrivacyList();
			Map<String, RefCodeUtilBean> tags = form.getTags();
			boolean isPublic;
			// With PRIVATEREPORTSHARE the new report is public exactly when the privacy list built
			// by bookmarkAddPrivacy is empty. Otherwise the "bookmarkSecurity" parameter decides,
			// and only "PRIVATE" makes it private. The new report id is returned as plain text.
			if (Boolean.parseBoolean(OrgCache.getInstance().getOrgParm(form.getIpOrg(), 
					"PRIVATEREPORTSHARE"))) {
				users = form.getBookmarkPrivacyList();
				isPublic = (users.size() == 0);
			} else {
				isPublic = !"PRIVATE".equals(request.getParameter("bookmarkSecurity"));
			}
			
			Integer newReportId = MIReportProcess.saveReportAs(null, form.getCurrentRwb(), name, desc, category,
					subCategory, isPublic, users, tags.keySet(), sessionBean);
			return AjaxResult.createResult(newReportId.toString(), "text/plain");
		} else if (action.equals("bookmarkAddPrivacy")) {
			// subAction has the form type|id|name, for example "GROUP|45|Sales team". The name
			// runs to the end of the string, so it may itself contain '|'. An entry with the same
			// type and id is not added twice.
			String actionStr = request.getParameter("subAction");
			int pos = actionStr.indexOf('|');
			String subjectType = actionStr.substring(0, pos);
			int pos1 = actionStr.indexOf('|', pos + 1);
			Integer ipSubject = Integer.valueOf(actionStr.substring(pos + 1, pos1));
			String fullName = actionStr.substring(pos1 + 1);
			boolean inList = false;
			for (PersonSearchBean psb : form.getBookmarkPrivacyList()) {
				if (subjectType.equals(psb.getSubjectType()) && ipSubject.equals(psb.getIpPerson())) {
					inList = true;
					break;
				}
			}
			if (!inList) {
				PersonSearchBean psb = new PersonSearchBean();
				psb.setSubjectType(subjectType);
				psb.setIpPerson(ipSubject);
				psb.setFullName(fullName);
				form.getBookmarkPrivacyList().add(psb);
			}
			return AjaxResult.createRedirect("/includes/BookmarkPrivacy.jsp", false);
		} else if (action.equals("bookmarkDelPrivacy")) {
			// subAction has the form type|id. The list is walked backwards so removing by index
			// does not skip the next entry, and every matching entry is removed.
			String actionStr = request.getParameter("subAction");
			int pos = actionStr.indexOf('|');
			String subjectType = actionStr.substring(0, pos);
			Integer ipSubject = Integer.valueOf(actionStr.substring(pos + 1));
			for (int i = form.getBookmarkPrivacyList().size() - 1; i >= 0; --i) {
				PersonSearchBean psb = form.getBookmarkPrivacyList().get(i);
				if (subjectType.equals(psb.getSubjectType()) && ipSubject.equals(psb.getIpPerson())) {
					form.getBookmarkPrivacyList().remove(i);
				}
			}
			return AjaxResult.createRedirect("/includes/BookmarkPrivacy.jsp", false);
		} else if (action.equals("setSortField")) {
			// An unparsable fieldId becomes null, and an empty direction also clears the field,
			// which removes the sort. Drafts change their stored sort; other reports get only an
			// override sort. Reapplying the modifiers sorts the existing result set without
			// running the report again.
			ReportContext rc = getContext(session, request.getParameter("reportKey"));
			ReportWrapperBean rwb = rc.getReport();
			Integer fieldId = null;
			try {
				fieldId = Integer.valueOf(request.getParameter("fieldId"));
			} catch (Exception e) {}
			String direction = request.getParameter("direction");
			if ("".equals(direction)) fieldId = null;
			if (rwb.isDraftStatus()) {
				rwb.setSortField(fieldId, direction);
			} else {
				rwb.setOverrideSortFieldId(fieldId);
				rwb.setOverrideSortDirection(direction);
			}
			ReportResultSetUtil.reApplyModifiers(rc);
			return AjaxResult.emptyResult();
		} else if (action.equals("resetFieldFormat")) {
			ReportContext rc = getCurrentDisplayReportContext(session);
			ReportWrapperBean rwb = rc.getReport();
			// After the field's format is reset, the existing result set is formatted again so the
			// output reflects it without a rerun.
			Integer fieldId = Integer.valueOf(request.getParameter("fieldId"));
			throwErrors(ReportDefinitionProcess.resetFieldFormat(rwb, fieldId, sessionBean, true));
			rc.reportStateUpdated();
			FormatResultSetModifier.formatResultSet(rc);
			return AjaxResult.emptyResult();
		} else if (action.equals("drillUp")) {
			// Walks from the clicked field's template along getChildFieldTemplateId while the next
			// template has a drill-down value, and removes the value of the last template reached.
			// For example, with A leading to B leading to C, and values held for B and C, clicking
			// A's field removes C. The result set is then cleared so the report runs again.
			ReportContext rc = getContext(session, request.getParameter("reportKey"));
			ReportWrapperBean rwb = rc.getReport();
			Integer fieldId = Integer.valueOf(request.getParameter("fieldId"));
			ReportFieldTemplateBean targetTemplate = rwb.getTemplateForField(fieldId);
			ReportFieldTemplateBean removeTemplate = null;
			do {
				ReportFieldTemplateBean parentTemplate = rwb.getReportFieldTemplates().get(targetTemplate.getChildFieldTemplateId());
				if ((parentTemplate != null) && (rwb.getDrillDownMap().get(parentTemplate.getFieldTemplateId()) != null)) {
					targetTemplate = parentTemplate;
				} else {
					removeTemplate = targetTemplate;
					break;
				}
			} while (true);
			rwb.getDrillDownMap().remove(removeTemplate.getFieldTemplateId());
			rc.reportStateUpdated();
			rwb.setResultSet(null);
			return AjaxResult.emptyResult();
		} else if (action.equals("toggleDrillAnywhere")) {
			ReportContext rc = getCurrentDisplayReportContext(session);
			ReportWrapperBean rwb = rc.getReport();
			Integer fieldId = Integer.valueOf(request.getParameter("fieldId"));
			ReportFormatBean rfb = null;
			rfb = rwb.getReportFormat("REPORTFIELD", fieldId, "DRILLANYWHEREENABLED");
			String newValue;
			// A missing DRILLANYWHEREENABLED format counts as enabled, so the first toggle stores
			// "FALSE". The field's drill-anywhere chain is reset and the result set cleared after
			// the change.
			if ((rfb == null) || ("TRUE".equals(rfb.getFormatCode()))) {
				newValue = "FALSE";
			} else {
				newValue = "TRUE";
			}
			throwErrors(ReportFormatProcess.saveSingularGenericReportFormat(rwb, "REPORTFIELD", fieldId, "DRILLANYWHEREENABLED", newValue, 0, null, true));
			rwb.resetDrillAnywhereObject(fieldId);
			rc.reportStateUpdated();
			rwb.setResultSet(null);
			return AjaxResult.emptyResult();
		} else if ("loadReportBroadcast".equals(action)) {
			// An unparsable broadcastId becomes null. When subscription is true, the user's own
			// subscription replaces any broadcast found by id. The wrapper is kept on the form,
			// and saveReportBroadcast, editDeliveryRules and reloadDeliveryRules check against it.
			ReportContext rc = getContext(session, request.getParameter("reportKey"));
			Integer broadcastId = null;
			try {
				broadcastId = Integer.valueOf(request.getParameter("broadcastId"));
			} catch (Exception e) {}
			boolean isSubscription = Boolean.parseBoolean(request.getParameter("subscription"));
			ReportBroadcastBean broadcast = null;
			if (broadcastId != null) {
				for (ReportBroadcastBean b : rc.getReport().getBroadcastList()) {
					if (broadcastId.equals(b.getBroadcastId())) {
						broadcast = b;
						break;
					}
				}
			}
			if (isSubscription) {
				broadcast = rc.getReport().getSubscriptionMap().get(sessionBean.getPrsnBean().getIpPerson());
			}
			BroadcastWrapperBean bwb = null;
			if (broadcast == null) {
				// A new broadcast's delivery type is forced to "ftp", "task" or "email", and
				// stored upper-cased, for example "TASK". Task broadcasts also get MEDIUM priority
				// and delivery rules set to YES.
				String deliveryType = request.getParameter("deliveryType");
				if (! ("ftp".equals(deliveryType) || "task".equals(deliveryType))) {
					deliveryType = "email";
				}
				broadcast = new ReportBroadcastBean();
				broadcast.setBroadcastTypeCode(deliveryType.toUpperCase());
				broadcast.setBroadcastCode("HTML");
				broadcast.setRequestTypeCode(isSubscription ? "SUBSCRIBE" : "BROADCAST");
				broadcast.setDeliveryRuleTypeCode("NO");
				broadcast.setStatusNotificationCode("NO");
				broadcast.setReportId(rc.getReport().getReportId());
				if ("task".equals(deliveryType)) {
					broadcast.setPriorityCode("MEDIUM");
					broadcast.setDeliveryRuleTypeCode("YES");
				}
				bwb = new BroadcastWrapperBean();
				bwb.setRbb(broadcast);
				// For new non-subscription broadcasts, BROADCASTFAILURETASK turns on failure
				// notification to the group named by BROADCASTFAILUREGROUP. That happens only when
				// the group id parses and the group belongs to the form's org.
				if (!isSubscription) {
					OrgCache orgCache = OrgCache.getInstance();
					if (Boolean.parseBoolean(orgCache.getOrgParm(form.getIpOrg(), "BROADCASTFAILURETASK"))) {
						Integer taskGroupId = null;
						try {
							taskGroupId = Integer.valueOf(orgCache.getOrgParm(form.getIpOrg(), "BROADCASTFAILUREGROUP"));
						} catch (Exception e) {}
						if (taskGroupId != null) {
							AccessGroupBean group = MIGroupProcess.loadGroup(null, taskGroupId);
							if ((group != null) && (form.getIpOrg().equals(group.getIpOrg()))) {
								broadcast.setStatusNotificationCode("YES");
								broadcast.setIpStatusNotify(taskGroupId);
								bwb.setNotificationGroupName(group.getShortDescription());
							}
						}
					}
				}
			} else {
				bwb = ReportBroadcastProcess.loadBroadcastDetails(null, broadcast);
			}
			form.setBwb(bwb);
			ReportBroadcastEditModelReportImpl model = new ReportBroadcastEditModelReportImpl(sessionBean, rc.getReport(), bwb);
			return AjaxResult.createResult(new JSONObject(model).toString(), "application/json");
		} else if ("saveReportBroadcast".equals(action)) {
			ReportContext rc = getContext(session, request.getParameter("reportKey"));
			Integer broadcastId = null;
			try {
				broadcastId = Integer.valueOf(request.getParameter("broadcastId"));
			} catch (Exception e) {}
			boolean isSubscription = Boolean.parseBoolean(request.getParameter("subscription"));
			// Requires a wrapper prepared by loadReportBroadcast. The request must match its
			// broadcast id, and a subscription request must match a SUBSCRIBE wrapper. The posted
			// edit model is saved and the details reloaded for the response; with no wrapper a
			// plain Exception is thrown.
			BroadcastWrapperBean bwb = form.getBwb();
			if ((bwb != null) && (bwb.getRbb() != null)) {
				if ((broadcastId != null) && (!broadcastId.equals(bwb.getRbb().getBroadcastId()))) {
					throw new Exception("BroadcastWrapperBean was not for expected broadcastId: " + broadcastId);
				}
				if (isSubscription && !"SUBSCRIBE".equals(bwb.getRbb().getRequestTypeCode())) {
					throw new Exception("BroadcastWrapperBean was not for expected subscription");
				}
				ReportWrapperBean rwb = rc.getReport();
				ReportBroadcastProcess.saveBroadcast(null, rwb, bwb,
						ReportBroadcastEditModelImpl.fromJSON(request.getParameter("json")), sessionBean);
				bwb = ReportBroadcastProcess.loadBroadcastDetails(null, bwb.getRbb());
				ReportBroadcastEditModelReportImpl outModel = new ReportBroadcastEditModelReportImpl(sessionBean, rwb, bwb);
				return AjaxResult.createResult(new JSONObject(outModel).toString(), "application/json");
			}
			throw new Exception("BroadcastWrapperBean is not set up");
		} else if (action.equals("deleteBroadcast")) {
			ReportContext rc = getContext(session, request.getParameter("reportKey"));
			// Deletes by id through the report for the given key and returns no body.
			Integer broadcastId = Integer.valueOf(request.getParameter("broadcastId"));
			throwErrors(ReportBroadcastProcess.deleteBroadcast(rc.getReport(), broadcastId, sessionBean.getPersonSearchIpOrg()));
			return AjaxResult.emptyResult();
		} else if (action.equals("deleteSubscription")) {
			// Only the current user's subscription is deleted, both in storage and from the
			// report's subscription map; when the user has none, nothing happens.
			ReportWrapperBean rwb = getContext(session, request.getParameter("reportKey")).getReport();
			ReportBroadcastBean broadcast = rwb.getSubscriptionMap().get(sessionBean.getPrsnBean().getIpPerson());
			if (broadcast != null) {
				throwErrors(ReportBroadcastProcess.deleteBroadcast(null, rwb, broadcast, sessionBean.getPersonSearchIpOrg()));
				rwb.getSubscriptionMap().remove(sessionBean.getPrsnBean().getIpPerson());
			}
			return AjaxResult.emptyResult();
		} else if (action.equals("subscribeBroadcast") || action.equals("unsubscribeBroadcast")) {
			ReportContext rc = getContext(session, request.getParameter("reportKey"));
			Integer broadcastId = Integer.valueOf(request.getParameter("broadcastId"));
			ReportWrapperBean rwb = rc.getReport();
			ReportBroadcastBean broadcast = null;
			for (ReportBroadcastBean b : rwb.getBroadcastList()) {
				if (broadcastId.equals(b.getBroadcastId())) {
					broadcast = b;
					break;
				}
			}
			if (broadcast == null) {
				logger.warn("Broadcast not found: " + broadcastId);
				throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"));
			}
			// The user is added as a PERSON recipient with delivery type NOTIFY for TASK
			// broadcasts and SUBSCRIBED for all others. Unsubscribing removes that recipient, and
			// either way the refreshed broadcast model is returned.
			if (action.equals("subscribeBroadcast")) {
				String deliveryType = "SUBSCRIBED";
				if ("TASK".equals(broadcast.getBroadcastTypeCode())) {
					deliveryType = "NOTIFY";
				}
				ReportBroadcastProcess.addBroadcastRecipient(null, broadcastId, "PERSON",
						sessionBean.getPrsnBean().getIpPerson(), deliveryType);
				
			} else {
				ReportBroadcastProcess.removeBroadcastRecipient(null, broadcastId,
						"PERSON", sessionBean.getPrsnBean().getIpPerson());
			}
			BroadcastWrapperBean bwb = ReportBroadcastProcess.loadBroadcastDetails(null, broadcast);
			ReportBroadcastModelReportImpl model = new ReportBroadcastModelReportImpl(sessionBean, rwb, bwb);
			return AjaxResult.createJSONResult(new JSONObject(model));
						
			
		} else if (action.equals("runBroadcastSchedule")) {
			ReportContext rc = getContext(session, request.getParameter("reportKey"));
			Integer broadcastId = Integer.valueOf(request.getParameter("broadcastId"));
			ReportWrapperBean rwb = rc.getReport();
			ReportBroadcastBean broadcast = null;
			for (ReportBroadcastBean b : rwb.getBroadcastList()) {
				if (broadcastId.equals(b.getBroadcastId())) {
					broadcast = b;
					break;
				}
			}
			if (broadcast == null) {
				logger.warn("Broadcast not found: " + broadcastId);
				throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"));
			}
			// Puts the broadcast's scheduled task on the task scheduler queue at once and returns
			// the broadcast model.
			BroadcastWrapperBean bwb = ReportBroadcastProcess.loadBroadcastDetails(null, broadcast);
			TaskScheduler.getInstance().addTaskToQueue(bwb.getTsb());
			ReportBroadcastModelReportImpl model = new ReportBroadcastModelReportImpl(sessionBean, rwb, bwb);
			return AjaxResult.createJSONResult(new JSONObject(model));
			
		} else if (action.equals("refreshBroadcast")) {
			ReportContext rc = getContext(session, request.getParameter("reportKey"));
			Integer broadcastId = Integer.valueOf(request.getParameter("broadcastId"));
			ReportWrapperBean rwb = rc.getReport();
			ReportBroadcastBean broadcast = null;
			for (ReportBroadcastBean b : rwb.getBroadcastList()) {
				if (broadcastId.equals(b.getBroadcastId())) {
					broadcast = b;
					break;
				}
			}
			// When the id is not in the broadcast list, the user's own subscription is accepted
			// only if it has that same id; otherwise the request fails with the generic process
			// error.
			if (broadcast == null) {
				broadcast = rwb.getSubscriptionMap().get(form.getIpPerson());
				if ((broadcast == null) || (! broadcastId.equals(broadcast.getBroadcastId())))
					broadcast = null;
			}
			if (broadcast == null) {
				logger.warn("Broadcast not found: " + broadcastId);
				throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"));
			}
			BroadcastWrapperBean bwb = ReportBroadcastProcess.loadBroadcastDetails(null, broadcast);
			ReportBroadcastModelReportImpl model = new ReportBroadcastModelReportImpl(sessionBean, rwb, bwb);
			return AjaxResult.createJSONResult(new JSONObject(model));
			
		} else if (action.equals("editDeliveryRules")) {
			Integer broadcastId = null;
			try {
				broadcastId = Integer.valueOf(request.getParameter("broadcastId"));
			} catch (Exception e) {}
			// Keeps the wrapper's current delivery rule filters on the form, so
			// reloadDeliveryRules can put that value back on the wrapper.
			BroadcastWrapperBean bwb = form.getBwb();
			if ((bwb != null) && (bwb.getRbb() != null)) {
				if ((broadcastId != null) && (!broadcastId.equals(bwb.getRbb().getBroadcastId()))) {
					throw new Exception("BroadcastWrapperBean was not for expected broadcastId: " + broadcastId);
				}
				form.setSaveDeliveryRules(bwb.getDeliveryRuleFilters());
				return AjaxResult.emptyResult();
			}
			throw new Exception("BroadcastWrapperBean is not set up");
		} else if (action.equals("reloadDeliveryRules")) {
			ReportContext rc = getContext(session, request.getParameter("reportKey"));
			Integer broadcastId = null;
			try {
				broadcastId = Integer.valueOf(request.getParameter("broadcastId"));
			} catch (Exception e) {}
			ReportWrapperBean rwb = rc.getReport();
			BroadcastWrapperBean bwb = form.getBwb();
			if ((bwb != null) && (bwb.getRbb() != null)) {
				if ((broadcastId != null) && (!broadcastId.equals(bwb.getRbb().getBroadcastId()))) {
					throw new Exception("BroadcastWrapperBean was not for expected broadcastId: " + broadcastId);
				}
				// Puts the value kept by editDeliveryRules back on the wrapper and returns only
				// the rebuilt filter logic HTML.
				bwb.setDeliveryRuleFilters(form.getSaveDeliveryRules());
				ReportBroadcastModel outModel = new ReportBroadcastModelReportImpl(sessionBean, rwb, bwb);
				JSONObject outJson = new JSONObject();
				outJson.put("filterLogicHtml", outModel.getFilterLogicHtml());
				return AjaxResult.createJSONResult(outJson);
			}
			throw new Exception("BroadcastWrapperBean is not set up");
		} else if (action.equals("updateFilterAggregation")) {
			BroadcastWrapperBean bwb = form.getBwb();
			// "index" picks a delivery rule filter on the form's wrapper, and "aggregation" is
			// stored as its group description.
			int num = Integer.parseInt(request.getParameter("index"));
			ReportFilterBean rfb = bwb.getDeliveryRuleFilters().get(num);
			rfb.setGroupDescription(request.getParameter("aggregation"));
			return AjaxResult.emptyResult();
		} else if ("distributeReport".equals(action)) {
			this.getCurrentDisplayReportKey(session);
			ReportContext rcDisplay = this.getCurrentDisplayReportContext(session);

			String filterValues = request.getParameter("filterValues");
			// A non-empty "filterValues" parameter replaces the default view type "DEFAULT". The
			// only recipient is the current user, with the email address loaded for them.
			String viewType = "DEFAULT";
			if(!UtilString.isNullOrEmpty(filterValues)) {
				viewType = filterValues;
			}
			
			String method = request.getParameter("method");
			
			ReportWrapperBean rwb = rcDisplay.getReport();
			List<PersonSearchBean> recipients = new ArrayList<PersonSearchBean>();
			PersonSearchBean psb = new PersonSearchBean(sessionBean.getPrsnBean());
			recipients.add(psb);
			psb.setEmailAddress(MIReportProcess.loadEmailAddress(null, sessionBean.getPrsnBean().getIpPerson()));
			
			ExecutionQueue queue = ExecutionQueue.getInstance();
			QueueListener listener = currentBackgroundListener(session);
			Map<String, QueueListener> listenerMap = getAllBackgroundListeners(session, true);
			// Checks the primary listener and all sub-listeners; when all are Complete, or there
			// are none, it answers "complete" and nothing is swapped.
			boolean allComplete = true;
			if ((listenerMap != null) && (!listenerMap.isEmpty())) {
				for (QueueListener l : listenerMap.values()) {
					if (!QueueItem.State.Complete.equals(l.getState())) {
						allComplete = false;
					}
				}
			}
			if (allComplete) {
				return AjaxResult.createResult("complete", "text/html");
			}
			
			// swap the running listener for one that delivers the result
			if ("inbox".equals(method)) {
				// The listener is replaced on its queue item before the primary is detached from
				// the session, because replaceListener is handed the current primary. The result
				// then goes to the user's inbox instead of the screen; a missing queue item is
				// only logged.
				if (listener != null) {
					QueueItem item = queue.getAllItems().get(listener.getQueueItemUuid());
					if (item == null) {
						logger.warn("QueueItem not found in listener: " + listener.getUUID().toString());
					}
					listener = new InboxListener(rwb, sessionBean, recipients, viewType);
					if (item != null) item.replaceListener(currentBackgroundListener(session), listener);
					detachBackgroundListener(session);
				}
			} else if ("email".equals(method)) {
				// The email path works like the inbox path, but uses an EmailListener built from
				// the form's email broadcast settings and the user's language, time zone and host.
				if (listener != null) {
					QueueItem item = queue.getAllItems().get(listener.getQueueItemUuid());
					if (item == null) {
						logger.warn("QueueItem not found in listener: " + listener.getUUID().toString());
					}
					listener = new EmailListener(psb,
							form.getEmailRbb(), sessionBean.getPreferredLanguage(), sessionBean.isMultiLanguage(),
							sessionBean.getUserLocalTimeZoneCode(), 
							session.getServletContext(),
							sessionBean.getRemoteHost(), 
							viewType,
							sessionBean.getPersonSearchIpOrg());
					if (item != null) item.replaceListener(currentBackgroundListener(session), listener);
					detachBackgroundListener(session);
				}
			}
			return AjaxResult.emptyResult();
		
		} else if ("removeQueueItem".equals(action)) {
			// Cancels all queued work for the session and returns the JSON state of the listener
			// that was primary before removal.
			QueueListener listener = removeQueueItem(session);
			return AjaxResult.createResult(getJsonListenerOutput(request, null, listener, null, false).toString(), "application/json");
		} else if (action.equals("advAnalyticalFunctionSaved")) {
			// Clears the result set and flags the context so the report runs again with the saved
			// function.
			ReportContext rcDisplay = getCurrentDisplayReportContext(session);
			ReportWrapperBean rwb = rcDisplay.getReport();
			rwb.setResultSet(null);
			rcDisplay.reportStateUpdated();
			
			return AjaxResult.emptyResult();
		} else if (action.equals("refreshHistoryList")) {
			ReportContext rcDisplay = getCurrentDisplayReportContext(session);
			// A null history becomes an empty JSON array, so the client always receives an array.
			ReportDefinitionModelReportImpl model = new ReportDefinitionModelReportImpl(rcDisplay.getReport(), sessionBean, form);
			List<?> outList = model.getHistory();
			if (outList == null) {
				outList = new ArrayList<Object>();
			}
			return AjaxResult.createJSONResult(new JSONArray(outList).toString());
		} else if (action.equals("checkReportName")) {
			ReportContext rcDisplay = getCurrentDisplayReportContext(session);
			// An empty name answers "" without a lookup. Otherwise the trimmed name is checked
			// within the user's org, passing the report's own id and, when set and non-zero, its
			// parent id. The answer is "exists" on a match and "" otherwise.
			String name = request.getParameter("reportName");
			boolean exists = false;
			if (!UtilString.isNullOrEmpty(name)) {
				name = name.trim();
				List<Integer> reportIds = new ArrayList<Integer>();
				ReportWrapperBean rwb = rcDisplay.getReport();
				reportIds.add(rwb.getReportId());
				Integer parentReportId = rwb.getReportHeader().getParentReportId();
				if (parentReportId != null && !Const.ZERO.equals(parentReportId)) {
					reportIds.add(parentReportId);
				}
				exists = (MIReportProcess.findExistingReportIdByName(null, sessionBean.getPersonSearchIpOrg(), name, reportIds) != null);
			}
			return AjaxResult.createResult(exists ? "exists" : "", "text/plain");
			
		} else if (action.equals("updateBroadcastSettings")) {
			// toggles the broadcast and subscribe settings of the data source and the report
			ReportContext rc = getContext(session, request.getParameter("reportKey"));
			// Each pair of source and report flags is written only when the model allows it. The
			// model is then rebuilt from the updated source and header, so the response shows the
			// stored state, not the posted parameters.
			ReportDefinitionModel model = new ReportDefinitionModelReportImpl(rc.getReport(), sessionBean, form);
			if (model.isBroadcastCanBeEnabledForSource()) {
				boolean broadcastSource = Boolean.parseBoolean(request.getParameter("broadcastEnabledForSource"));
				boolean subscribeSource = Boolean.parseBoolean(request.getParameter("subscribeEnabledForSource"));
				ReportViewSourceBean rvs = MIAdminProcess.updateDataSourceBroadcast(null, rc.getReport().getReportHeader().getSourceId(), broadcastSource, subscribeSource);
				rc.getReport().setSource(rvs);
			}
			if (model.isBroadcastCanBeEnabledForReport()) {
				boolean broadcastReport = Boolean.parseBoolean(request.getParameter("broadcastEnabledForReport"));
				boolean subscribeReport = Boolean.parseBoolean(request.getParameter("subscribeEnabledForReport"));
				ReportHeaderBean rhb = ReportHeaderProcess.updateReportBroadcast(null, rc.getReport().getReportId(), broadcastReport, subscribeReport, sessionBean.getPrsnBean().getIpPerson());
				rc.getReport().setReportHeader(rhb);
			}
			model = new ReportDefinitionModelReportImpl(rc.getReport(), sessionBean, form);
			JSONObject obj = new JSONObject();
			obj.put("broadcastEnabledForSource", model.isBroadcastEnabledForSource());
			obj.put("subscribeEnabledForSource", model.isSubscribeEnabledForSource());
			obj.put("broadcastEnabledForReport", model.isBroadcastEnabledForReport());
			obj.put("subscribeEnabledForReport", model.isSubscribeEnabledForReport());
			obj.put("userBroadcastAllowed", model.isUserBroadcastAllowed());
			obj.put("userSubscribeAllowed", model.isUserSubscribeAllowed());
			obj.put("userFtpBroadcastAllowed", model.isUserFtpBroadcastAllowed());
			obj.put("userTaskBroadcastAllowed", model.isUserTaskBroadcastAllowed());
			
			return AjaxResult.createJSONResult(obj);
			
		} else if ("loadContentInfo".equals(action)) {
			// An unparsable contentId becomes null, and the branch then falls through to return
			// null.
			Integer contentId = null;
			try {
				contentId = Integer.parseInt(request.getParameter("contentId"));
			} catch (Exception e) {}
			String contentType = request.getParameter("contentType");
			String origin = request.getParameter("origin");
			if ("REPORT".equals(contentType) && contentId != null) {
				// With origin "DASHBOARD" the report comes from the current dashboard tab,
				// otherwise from the form. If that is not the requested report, the related
				// reports are tried and then a direct load.
				ReportWrapperBean rwb = null;
				if(!UtilString.isNullOrEmpty(origin)){
					if ("DASHBOARD".equals(origin)) {
						rwb = form.getCurrentTab().getReport(contentId);
					}else{
						rwb = form.getRwb();
					}
				}else{
					rwb = form.getRwb();
				}
				if ((rwb == null) || (rwb.getReportId() == null) || (!rwb.getReportId().equals(contentId))) {
					rwb = (rwb != null) ? rwb.getRelatedReports().get(contentId) : null;
					if (rwb == null) {
						rwb = MIReportProcess.loadReport(null, contentId);
					}
				}
				return AjaxResult.createJSONResult(new ReportInfoModelImpl(rwb, sessionBean, form.getNameMap()));
			} else if ("STORYBOARD".equals(contentType) && contentId != null) {
				// Storyboards, dashboards and discussion groups are loaded by id; dashboards come
				// from the definition cache.
				StoryboardBean storyboardBean = new StoryboardProcess().loadStoryboardBean(null, null, contentId, null, null, null);
				return AjaxResult.createJSONResult(new StoryboardInfoModelImpl(storyboardBean, sessionBean));
			} else if ("DASHBOARD".equals(contentType) && contentId != null) {
				
				DashboardDefinitionCache dashCache = DashboardDefinitionCache.getInstance();
				DashboardDefinitionBean defBean = dashCache.getDashboardDefinition(contentId, null);
				DashboardTabForm dashForm = new DashboardTabForm(defBean.getDashboardTab());
				return AjaxResult.createJSONResult(new DashboardInfoModelImpl(dashForm, sessionBean));
			} else if ("DISCUSSIONGROUP".equals(contentType) && contentId != null) {
				
				DiscussionGroup dg = DiscussionGroupProcess.loadDiscussionGroup(null, contentId, sessionBean);
				return AjaxResult.createJSONResult(new DiscussionGroupInfoModelImpl(dg, sessionBean));
			}
			
		} else if(action.equals("createAdvAnalyticalFunction")) {
			// The field is cloned unless it already has an analytical function, and the template
			// is registered under the clone's template id. The form then holds the field, its
			// template, the report being edited and the dialog view model. An unparsable id or an
			// unknown field or template falls through to return null.
			ReportWrapperBean report = form.getCurrentRwb();
			Integer fieldId = UtilInteger.TryParse(request.getParameter("fieldId"));
			if(null != fieldId) {
				ReportFieldBean db = report.getFields().get(fieldId);
				ReportFieldTemplateBean tempBean = (null == db) ? null : report.getReportFieldTemplates().get(db.getFieldTemplateId());
				if(null != db && null != tempBean) {
					// clone the field unless it already has an analytical function
					if(null == report.getAnalyticalFunction(db.getFieldId())) {
						db = ReportDataProcess.createClonedFieldForReport(db, report); 
						report.addReportFieldTemplate(db.getFieldTemplateId(), tempBean);
					}
					form.setRfb(db);
					form.setRftb(tempBean);
					
					form.setEditRwb(report);
					form.setAdvAnalyticalFunctionViewModel        // view model for the advanced function dialog
						(new ReportDataAdvancedAnalyticalFunctionViewModel
								(form, sessionBean, report, db, tempBean));
					
					return AjaxResult.createRedirect("/MIPreAdvanced.i4", false);
				}
				
			}
			
		} else if(action.equals("getAdvancedAnalyticFunctionPageJS")) {
			return AjaxResult.createRedirect("/includes/AdvAnalyticalFunctionJS.jsp", false);
		} else if(action.equals("refreshCachedFilters")) {
			// Uses the current report when the display report id differs from the form's main
			// report. View-level cached filters are refreshed only for users with edit access to
			// the view.
			ReportWrapperBean report = form.getRwb();
			if(!form.getDisplayReportId().equals(report.getReportHeader().getReportId()))
				report = form.getCurrentRwb();
			throwErrors(MIReportProcess.refreshReportCachedFilters(report));
			if(MIViewProcess.hasEditAccessForView(report.getReportView(), sessionBean)) {
				throwErrors(MIReportProcess.refreshViewCachedFilters(report));
			}
			return AjaxResult.createJSONResult(new FilterOutputListModelReportImpl(report, sessionBean));		
		} else if(action.equals("suggestionSearch")) {
				// Delegates to the suggestion list builder, which produces the whole result.
				return ReportFilterSuggestionListBuilder.buildSuggestionsResult(request, form, sessionBean);
		} else if(action.equals("addFavBookmark")) {
			// Toggles the bookmark's favourite state for the displayed report, then reloads the
			// favourites onto the form.
			Integer bookmark = Integer.valueOf(request.getParameter("instanceId"));
			BookmarkProcess.addRemoveBookmarkFavourite(form.getDisplayReportId(), bookmark, sessionBean);	
			MIReportProcess.loadFavourites(form, sessionBean);
			return AjaxResult.emptyResult();
		} else if(action.equals("addPersonAnno")) {
			// subAction is the person or group id, and subSubAction "GROUP" selects a group;
			// anything else means a person. A subject already in the list is not loaded or added
			// again.
			Integer ipSubject = Integer.valueOf(request.getParameter("subAction"));
			String perOrGrp = request.getParameter("subSubAction");
			
			if("GROUP".equals(perOrGrp)) {
				AccessGroupBean grp;
				boolean inList = false;
				
				for (AccessGroupBean bnk : form.getAnnoVisToGroups()) {
					if (bnk.getAccessGroupId().equals(ipSubject)) {
						inList = true;
						break;
					}
				}
				
				if(!inList) {
					grp = MIGroupProcess.loadGroup(null, ipSubject);
					form.getAnnoVisToGroups().add(grp);
				}			 	
			}
			else{
				boolean inList = false;
				for (PersonBean bnk : form.getAnnoVisTo()) {
					if (bnk.getIpPerson().equals(ipSubject)) {
						inList = true;
						break;
					}
				}
				
				if(!inList) {
					PersonBean prsn = new PersonBean();
					PersonProcess.loadPerson(null, ipSubject, prsn);
					form.getAnnoVisTo().add(prsn);
				}			 	
			}
			
			return AjaxResult.createRedirect("/includes/annotations/annoviewers.jsp", false);
	   
		} else if(action.equals("annoDelPerson")) {
			// Removes the first viewer whose id matches, from the group or person list as chosen
			// by subSubAction.
			Integer ipSubject = Integer.valueOf(request.getParameter("subAction"));
			String perOrGrp = request.getParameter("subSubAction");
			
			if("GROUP".equals(perOrGrp)) {
				AccessGroupBean prsnDel = null;
				for (AccessGroupBean bnk : form.getAnnoVisToGroups()) {
					if (bnk.getAccessGroupId().equals(ipSubject)) {
						prsnDel = bnk;
						break;
					}
				}
				if(prsnDel!=null)
					form.getAnnoVisToGroups().remove(prsnDel);
			}
			else{
				PersonBean prsnDel = null;
				for (PersonBean bnk : form.getAnnoVisTo()) {
					if (bnk.getIpPerson().equals(ipSubject)) {
						prsnDel = bnk;
						break;
					}
				}
				if(prsnDel!=null)
					form.getAnnoVisTo().remove(prsnDel);
			}
			
			return AjaxResult.createRedirect("/includes/annotations/annoviewers.jsp", false);
	    }
	
		// Reached by unmatched actions and by the branches above that fall through.
		return null;
	}

	/**
	 * Returns null when the request, a parseable "reportId" or the session form is missing,
	 * otherwise searches the form's report tree.
	 */
	private ReportWrapperBean findRequestedReport(HttpServletRequest request) {
		if (request == null) return null;
		String reportIdStr = request.getParameter("reportId");
		if (reportIdStr == null) return null;
		Integer reportId = null;
		try {
			reportId = Integer.valueOf(reportIdStr);
		} catch (Exception e) {
			return null;
		}
		MIForm form = (MIForm)request.getSession().getAttribute("MIForm");
		if (form == null) return null;
		return findRelatedReport(form.getRwb(), reportId);
	}

	
	
	/**
	 * Depth-first search: the report itself, then its direct related reports, then recursively the
	 * related reports of each of those. It returns null when the id is nowhere in the tree.
	 * requestedReportId must be non-null for the first equals call.
	 */
	private ReportWrapperBean findRelatedReport(ReportWrapperBean rwb, Integer requestedReportId) {
		
		if (requestedReportId.equals(rwb.getReportId())) return rwb;
		ReportWrapperBean found = rwb.getRelatedReports().get(requestedReportId);
		if (found != null) return found;
		for (ReportWrapperBean wrapped : rwb.getRelatedReports().values()) {
			found = findRelatedReport(wrapped, requestedReportId);
			if (found != null) return found;
		}
		return null;
	}
	
	
	/**
	 * A parent header is loaded when the parent id is non-null and not Const.ZERO; the replace
	 * flag is FALSE either way.
	 */
	private void applyReportHeaderState(MIForm form, SessionBean sessionBean, ReportWrapperBean rwb) throws ActionErrorsException {
		// is there a parent?
		if ((rwb.getReportHeader().getParentReportId() != null) && !Const.ZERO.equals(rwb.getReportHeader().getParentReportId())) {
			form.setParent(MIReportProcess.loadReportHeader(null, rwb.getReportHeader().getParentReportId()));
			form.setReplace(Boolean.FALSE);
		} else {
			form.setParent(null);
			form.setReplace(Boolean.FALSE);
		}
		
		// is there a clone
		form.setCloneRhb(null);
		// A clone header is offered only for OPEN reports. It is shown when the user last modified
		// the clone, or when the clone is CORPORATE, the user has SEECORPDRAFT and the clone's
		// last modifier is not logged in.
		if ("OPEN".equals(rwb.getReportHeader().getReportStatusCode())) {

			ReportHeaderBean clone = MIReportProcess.loadCloneReportHeader(null, rwb.getReportId());
			if (clone != null) {
				boolean setCloneRhb = false;
				if (sessionBean.getPrsnBean().getIpPerson().equals(clone.getIpLastModifier())) {
					setCloneRhb = true;
				} else if ("CORPORATE".equals(clone.getExternalAccessCode()) &&
						sessionBean.hasFunction("SEECORPDRAFT") && (! SysSessionListener.isUserLoggedIn(clone.getIpLastModifier()))) {
					setCloneRhb = true;
				}
				if (setCloneRhb) form.setCloneRhb(clone);
			}
		}
	}


	/**
	 * Removes the queue item of every registered listener and ignores cancellation exceptions. The
	 * listener is unregistered in the finally block even when removal fails. Map order is not
	 * fixed, and the primary is kept while sub-listeners remain, so the closing detach clears it
	 * once they are gone. The returned listener is the primary captured before any removal.
	 */
	@Override
	protected QueueListener removeQueueItem(HttpSession session) {
		ExecutionQueue queue = ExecutionQueue.getInstance();
		QueueListener listener = currentBackgroundListener(session);
		Map<String, QueueListener> listenerMap = getAllBackgroundListeners(session, true);
		if (listenerMap != null) {
			for (QueueListener l : listenerMap.values()) {
				try {
					queue.removeQueueItem(l.getQueueItemUuid());
				} catch (BackgroundCancellationException bce) {
				} catch (CancellationException ce) {
				} finally {
					unregisterBackgroundListener(session, null, l.getUUID().toString());
				}
			}
			detachBackgroundListener(session);
		}
		
		return listener;
	}
	
	
	/**
	 * Gson cannot create the BreadcrumbDrillItemModel interface itself, so each array element is
	 * passed to BreadcrumbDrillItemModelApplyImpl.fromJSON through a registered deserializer. A
	 * null or empty json string makes Gson return null, which is passed on to the caller.
	 * Arrays.asList gives a fixed-size list backed by the array.
	 */
	private List<BreadcrumbDrillItemModel> parseDrillItems(String json) {
		GsonBuilder builder = new GsonBuilder();
		JsonDeserializer<BreadcrumbDrillItemModel> drillItemDeserializer = new JsonDeserializer<BreadcrumbDrillItemModel>() {
			@Override
			public BreadcrumbDrillItemModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
					throws JsonParseException {
				return BreadcrumbDrillItemModelApplyImpl.fromJSON(json.toString());
			}
		};
		builder.registerTypeAdapter(BreadcrumbDrillItemModel.class, drillItemDeserializer);
		BreadcrumbDrillItemModel[] result = builder.create().fromJson(json, BreadcrumbDrillItemModel[].class);
		if (result != null) {
			return Arrays.asList(result);
		} else {
			return null;
		}
	}
	
}
