/*
 * Answers one web service call in three stages: it settles the web service user, then the report
 * user, then runs the handler named by the request's report request string. Three session
 * attributes carry state from call to call: the report user, a map of loaded reports keyed by
 * report id, and the id of the report displayed. startReport resets the map and the displayed id,
 * runCommand moves the displayed id, and the other handlers read both through displayedReport. A
 * WebserviceException becomes a FAILURE response with its error code. Any other Throwable becomes
 * a RemoteException, and in both cases the finally block still releases the request and the
 * session.
 */
package com.brinorix.mi.web.service;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.StaffMemberRoleBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.manager.TaskScheduleManager;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportBroadcastRecipientBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ReportBroadcastManager;
import com.brinorix.mi.models.activityStream.ActivityCommentModelImpl;
import com.brinorix.mi.models.comments.ReportCommentModel;
import com.brinorix.mi.models.comments.ReportCommentsModel;
import com.brinorix.mi.process.ActivityStreamProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportBroadcastProcess;
import com.brinorix.mi.process.ReportFilterProcess;
import com.brinorix.mi.process.ReportRunner;
import com.brinorix.mi.util.BroadcastProcessResult;
import com.brinorix.mi.util.WebServiceReportUtil;
import com.brinorix.mi.util.WebServicesSessionManager;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.PersonProcess;
import com.brinorix.report.ReportContext;
import com.brinorix.report.ReportContextSessionImpl;
import com.brinorix.report.render.options.RenderOptions;
import com.brinorix.report.result.ReportResultSet;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Base64;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.LicenceControl;
import com.brinorix.util.i4DateTime;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;

/**
 * Title: ReportService <br>
 * Description: The report web service (/services/ReportService). The web service user given by
 * loginId/password (or the session of an earlier call) is authenticated and must hold the
 * WEBSERVICES function; the report is then loaded and run for the report user
 * (reportUserId/reportUserPassword, by default the web service user), who must have read access to
 * it (error 66 otherwise). The session keeps the report user, the reports loaded and the report
 * displayed, so that a COMMAND (drill, tab, page, sort) changes what the next HTML request shows.
 * Requests: SCHEMA (the report's columns and prompt filters; starts the report afresh), HTML (runs
 * the report displayed with the given filter values and returns its rows, as results and as an HTML
 * table), COMMAND, GETDISPLAYEDREPORTID, FILTEROPTIONS (the values a prompt filter offers),
 * GETCOMMENTS, LEAVECOMMENT, DELETECOMMENT, SUBSCRIBEDETAILS, SUBSCRIBE, UNSUBSCRIBE, DISTRIBUTEINBOX
 * and SENDTOEMAIL. Any other request answers error 20. <br>
 */
public class ReportService extends YellowfinWebService implements ReportServiceInterface {

	static Logger log = Logger.getLogger(ReportService.class.getName());

	/**
	 * Passed as the two leading numeric arguments of MIReportProcess.loadReportId when a report is
	 * found by its execution object name.
	 */
	private static final Integer ONE = new Integer(1);

	/** Session attributes: the report user, the reports loaded (by id) and the report displayed. */
	private static final String REPORT_SESSION = "REPORTSESSION";
	/**
	 * Holds a Map<Integer, ReportWrapperBean> keyed by report id. startReport replaces it whole,
	 * and doReportCommand receives it. runCommand only displays an id that is a key of this map.
	 */
	private static final String REPORTS = "REPORTS";
	/**
	 * Holds the Integer id of the report displayed. displayedReport serves this report for as long
	 * as the requested report id is a key of the REPORTS map.
	 */
	private static final String DISPLAYED_REPORT = "DISPLAYEDREPORTID";

	/**
	 * Constructor - normal operation
	 */
	public ReportService() {
		super();
	}

	/**
	 * Constructor for in-process use (ReportServiceClient in internal mode).
	 */
	public ReportService(boolean isInternal) {
		// When isInternal is set, remoteReportCall skips the login and WEBSERVICES checks and uses
		// internalsessionbean as the web service user.
		super(isInternal);
	}

	/**
	 * The response always carries the messages gathered, unless a Throwable other than
	 * WebserviceException ends the call. The session id is set only on success, so a client has to
	 * keep the id from an earlier successful call.
	 */
	@Override
	public ReportServiceResponse remoteReportCall(ReportServiceRequest request) throws RemoteException {
		log.debug("Entering remoteReportCall()");
		ReportServiceResponse response = new ReportServiceResponse();
		ArrayList<String> messages = new ArrayList<String>();
		WebServicesSessionManager wss = null;
		String sessionId = request.getSessionId();
		// PENDING marks that no handler has chosen a status yet. After the handler runs, a
		// response still PENDING becomes SUCCESS, and any other status a handler set is kept.
		response.setStatusCode("PENDING");

		try {
			wss = WebServicesSessionManager.getInstance();

			/* Check licence is valid */
			if (!LicenceControl.getInstance().isValid())
				throw new WebserviceException(9);

			// A stale session id is dropped. The call then authenticates afresh and gets a new
			// session without the old session's reports, displayed report or report user.
			if (sessionId != null && !wss.sessionValid(sessionId, true)) {
				log.debug("Session " + sessionId + " is no longer valid");
				sessionId = null;
			}

			// the web service user
			SessionBean sessionbean = null;
			if (sessionId == null) {
				// Credentials are checked only when the service is neither unsecured nor internal.
				// Otherwise internalsessionbean stands in as the web service user with no password
				// check.
				if (!isUnSecureWebservice && !isInternal) {
					log.debug("Authenticating User " + request.getLoginId());
					MIForm mif = new MIForm();
					sessionbean = authenticate(null, request.getLoginId(), request.getPassword(), request.getOrgId(), request.getOrgRef(), mif, false, false, true);
					// A failed login answers error 1. A login whose current role lacks the
					// WEBSERVICES function answers error 2.
					if (sessionbean == null || sessionbean.getPrsnBean() == null) {
						messages.add("Failure Authenticating User: " + request.getLoginId());
						throw new WebserviceException(1);
					}
					StaffMemberRoleBean smr = sessionbean.getCurrRole();
					if (smr == null || !smr.hasFunction("WEBSERVICES")) {
						log.debug("User does not have WEBSERVICES function");
						messages.add("Authenticated User does not have access to WEBSERVICES function");
						throw new WebserviceException(2);
					}
					messages.add("Successfully Authenticated User: " + request.getLoginId());
				} else {
					sessionbean = this.internalsessionbean;
				}
				// The web service user is stored under SESSION so that later calls with this
				// session id read it back instead of logging in again.
				sessionId = wss.newSession(true);
				wss.setSessionAttribute(sessionId, "SESSION", sessionbean);
			} else {
				log.debug("Using existing session for " + request.getLoginId());
				// On a reused session, loginId is only logged; the stored web service user is used
				// whatever credentials the request carries.
				sessionbean = (SessionBean) wss.getSessionAttribute(sessionId, "SESSION");
			}

			// the report user: the report is loaded and run with this user's access
			SessionBean reportSession = (SessionBean) wss.getSessionAttribute(sessionId, REPORT_SESSION);
			// A request naming a reportUserId re-authenticates that user on every call. Without
			// one, the previous report user of the session is kept, and failing that the web
			// service user is used. For example, a call with reportUserId "x" followed by one
			// without it still runs as "x".
			if (request.getReportUserId() != null) {
				reportSession = authenticateReportUser(null, request, false);
				if (reportSession == null) {
					messages.add("Failure Authenticating User: " + request.getReportUserId());
					throw new WebserviceException(1);
				}
			} else if (reportSession == null) {
				reportSession = sessionbean;
			}
			// Stored on every call so that the report user chosen stays with the session.
			wss.setSessionAttribute(sessionId, REPORT_SESSION, reportSession);
			// Paired with unregisterRequest in the finally block, which runs on every outcome.
			registerRequest(reportSession);

			String reportRequest = request.getReportRequest();
			log.debug("Processing report request: " + reportRequest);
			ReportWrapperBean rwb = null;
			// SCHEMA always loads the report afresh through startReport, so any drill, tab or page
			// state held in the session is discarded.
			if ("SCHEMA".equals(reportRequest)) {
				rwb = startReport(wss, sessionId, request, reportSession);
				setReportDetails(response, rwb);
				response.setColumns(getSchema(rwb));
				loadSubscriptions(rwb);
				response.setSchedule(ReportBroadcastProcess.loadSubscription(null, rwb, reportSession.getPrsnBean().getIpPerson()));
				// Subscribing is offered only when the report user's current role has BROADCAST
				// and the report has a source that isPermitted(2) accepts.
				response.setCanSubscribeToReport(reportSession.getCurrRole() != null && reportSession.getCurrRole().hasFunction("BROADCAST")
						&& rwb.getSource() != null && rwb.getSource().isPermitted(2));
			} else if ("GETDISPLAYEDREPORTID".equals(reportRequest)) {
				// Every request other than SCHEMA works on the report the session displays, which
				// may be a report reached by an earlier COMMAND rather than the requested one.
				rwb = displayedReport(wss, sessionId, request, reportSession);
				setReportDetails(response, rwb);
				response.setDisplayedReportId(rwb.getReportHeader().getReportId());
			} else if ("HTML".equals(reportRequest)) {
				rwb = displayedReport(wss, sessionId, request, reportSession);
				setReportDetails(response, rwb);
				runReport(request, response, rwb, reportSession);
			} else if ("COMMAND".equals(reportRequest)) {
				rwb = runCommand(wss, sessionId, request, reportSession);
				setReportDetails(response, rwb);
				response.setDisplayedReportId(rwb.getReportHeader().getReportId());
			} else if ("FILTEROPTIONS".equals(reportRequest)) {
				rwb = displayedReport(wss, sessionId, request, reportSession);
				setReportDetails(response, rwb);
				response.setResults(getFilterOptions(request, rwb, reportSession));
			} else if ("GETCOMMENTS".equals(reportRequest)) {
				rwb = displayedReport(wss, sessionId, request, reportSession);
				setReportDetails(response, rwb);
				response.setComments(getComments(rwb, reportSession));
			} else if ("LEAVECOMMENT".equals(reportRequest)) {
				rwb = displayedReport(wss, sessionId, request, reportSession);
				setReportDetails(response, rwb);
				leaveComment(request, rwb, reportSession);
				response.setComments(getComments(rwb, reportSession));
			} else if ("DELETECOMMENT".equals(reportRequest)) {
				rwb = displayedReport(wss, sessionId, request, reportSession);
				setReportDetails(response, rwb);
				// The deletion is refused with error 47 unless the comment is one of this report's
				// and is the report user's own, or the user holds DISCUSSIONADMIN.
				if (!isOwnComment(request, rwb, reportSession)) {
					throw new WebserviceException(47);
				}
				deleteComment(request);
				response.setComments(getComments(rwb, reportSession));
			} else if ("SUBSCRIBEDETAILS".equals(reportRequest)) {
				rwb = displayedReport(wss, sessionId, request, reportSession);
				setReportDetails(response, rwb);
				loadSubscriptions(rwb);
				response.setSchedule(ReportBroadcastProcess.loadSubscription(null, rwb, reportSession.getPrsnBean().getIpPerson()));
			} else if ("SUBSCRIBE".equals(reportRequest)) {
				rwb = displayedReport(wss, sessionId, request, reportSession);
				setReportDetails(response, rwb);
				subscribe(request, rwb, reportSession);
				response.setSchedule(ReportBroadcastProcess.loadSubscription(null, rwb, reportSession.getPrsnBean().getIpPerson()));
			} else if ("UNSUBSCRIBE".equals(reportRequest)) {
				rwb = displayedReport(wss, sessionId, request, reportSession);
				setReportDetails(response, rwb);
				unsubscribe(rwb, reportSession);
			} else if ("DISTRIBUTEINBOX".equals(reportRequest)) {
				rwb = displayedReport(wss, sessionId, request, reportSession);
				setReportDetails(response, rwb);
				distributeToInbox(request, rwb, reportSession, messages);
			} else if ("SENDTOEMAIL".equals(reportRequest)) {
				rwb = displayedReport(wss, sessionId, request, reportSession);
				setReportDetails(response, rwb);
				sendToEmail(request, rwb, reportSession, messages);
			} else {
				// An unrecognised request string, including null, answers error 20.
				messages.add("Unknown Or Unsupported Request: " + reportRequest);
				throw new WebserviceException(20);
			}

			messages.add("Web Service Request Complete");
			if ("PENDING".equals(response.getStatusCode())) {
				response.setStatusCode("SUCCESS");
			}
			response.setErrorCode(new Integer(0));
			response.setSessionId(sessionId);
		} catch (WebserviceException e) {
			log.info("WebserviceException caught: " + e.getErrorCode() + "(" + e.getErrorString() + ")");
			response.setErrorCode(new Integer(e.getErrorCode()));
			response.setStatusCode("FAILURE");
		} catch (Throwable t) {
			log.error("Error running report request: " + t, t);
			throw new RemoteException("Error running report request: " + t, t);
		} finally {
			unregisterRequest();
			if (sessionId != null && wss != null) {
				wss.markSessionInUse(sessionId, false);
			}
		}
		response.setMessages(messages.toArray(new String[messages.size()]));
		log.debug("remoteReportCall() completed with status: " + response.getStatusCode());
		return response;
	}

	/**
	 * Loads the report named by id, or else by execution object name, and checks that the report
	 * user may read it (66) and that it is open (23).
	 */
	private ReportWrapperBean loadReport(ReportServiceRequest request, SessionBean reportSession) throws Exception {
		// A report id in the request wins. The object name is looked up only when no id is given,
		// and finding neither answers 23.
		Integer reportId = request.getReportId();
		if (reportId == null && request.getObjectName() != null) {
			reportId = MIReportProcess.loadReportId(null, ONE, ONE, request.getObjectName(), false);
		}
		if (reportId == null) {
			throw new WebserviceException(23);
		}
		ReportWrapperBean rwb = new ReportWrapperBean();
		ActionErrors errors = MIReportProcess.loadReport(null, reportId, rwb);
		// A load that reports errors and a header left without an id both count as report not
		// found (23).
		if (errors != null || rwb.getReportHeader().getReportId() == null) {
			log.debug("Report not found: " + reportId);
			throw new WebserviceException(23);
		}
		// Read access is checked against the report user, not the web service user.
		if (!rwb.getReportHeader().userHasReadAccess(reportSession)) {
			log.debug("Report is not available to this user: " + reportId);
			throw new WebserviceException(66);
		}
		// A draft report and a report whose status code is anything but OPEN answer the same 23 as
		// a missing report.
		if (rwb.isDraftStatus() || !"OPEN".equals(rwb.getReportHeader().getReportStatusCode())) {
			log.debug("Report is not open: " + reportId);
			throw new WebserviceException(23);
		}
		return rwb;
	}

	/**
	 * Loads the requested report afresh: it becomes the only report of the session and the one
	 * displayed.
	 */
	private ReportWrapperBean startReport(WebServicesSessionManager wss, String sessionId, ReportServiceRequest request,
			SessionBean reportSession) throws Exception {
		// Loading runs before the session is touched, so a failed load leaves the previous reports
		// and displayed report in place.
		ReportWrapperBean rwb = loadReport(request, reportSession);
		// A new map holding only this report replaces the old one, so reports reached by earlier
		// drills are dropped.
		Map<Integer, ReportWrapperBean> reports = new HashMap<Integer, ReportWrapperBean>();
		reports.put(rwb.getReportHeader().getReportId(), rwb);
		wss.setSessionAttribute(sessionId, REPORTS, reports);
		wss.setSessionAttribute(sessionId, DISPLAYED_REPORT, rwb.getReportHeader().getReportId());
		return rwb;
	}

	/**
	 * The report the session displays when the requested report is one of the session's reports
	 * (a command may have led from it to another); otherwise the requested report, loaded afresh.
	 */
	@SuppressWarnings("unchecked")
	private ReportWrapperBean displayedReport(WebServicesSessionManager wss, String sessionId, ReportServiceRequest request,
			SessionBean reportSession) throws Exception {
		Map<Integer, ReportWrapperBean> reports = (Map<Integer, ReportWrapperBean>) wss.getSessionAttribute(sessionId, REPORTS);
		Integer displayed = (Integer) wss.getSessionAttribute(sessionId, DISPLAYED_REPORT);
		// The displayed report is served only when the map and the displayed id exist, the report
		// is in the map, the current report user can still read it, and the request names no
		// report or names one already in the map. For example, with reports {10, 25} and 25
		// displayed after a drill from 10, a request for 10 gets 25, while a request for 40 loads
		// 40 afresh.
		if (reports != null && displayed != null && reports.get(displayed) != null
				&& reports.get(displayed).getReportHeader().userHasReadAccess(reportSession)
				&& (request.getReportId() == null || reports.containsKey(request.getReportId()))) {
			return reports.get(displayed);
		}
		return startReport(wss, sessionId, request, reportSession);
	}

	/**
	 * Runs the request's alteration command (DRILL, TAB, PAGE, SORT, parts separated by |) on the
	 * session's reports; the report the command leads to becomes the one displayed.
	 */
	@SuppressWarnings("unchecked")
	private ReportWrapperBean runCommand(WebServicesSessionManager wss, String sessionId, ReportServiceRequest request,
			SessionBean reportSession) throws Exception {
		// Called first so that the session holds a reports map, possibly a new one from
		// startReport. The map is read only afterwards for that reason.
		ReportWrapperBean current = displayedReport(wss, sessionId, request, reportSession);
		Map<Integer, ReportWrapperBean> reports = (Map<Integer, ReportWrapperBean>) wss.getSessionAttribute(sessionId, REPORTS);
		// A missing command answers 47, even though the displayed report may already have been
		// loaded afresh and stored.
		if (request.getAlterationCommand() == null) {
			throw new WebserviceException(47);
		}
		Integer displayId;
		try {
			// The command works on the whole session map and returns the id to display. A failure
			// is rethrown as error -2, carrying the exception.
			displayId = MIReportProcess.doReportCommand(reportSession, request.getAlterationCommand(), reports);
		} catch (ActionErrorsException e) {
			log.debug("Command failed: " + request.getAlterationCommand());
			throw new WebserviceException(e, -2);
		}
		// If the command names no report, or one that is not in the map, the displayed id is left
		// unchanged and the current report is returned.
		if (displayId == null || reports.get(displayId) == null) {
			return current;
		}
		wss.setSessionAttribute(sessionId, DISPLAYED_REPORT, displayId);
		return reports.get(displayId);
	}

	/**
	 * Called in every branch before the handler's own work, so these details appear even on a
	 * response that later fails.
	 */
	private void setReportDetails(ReportServiceResponse response, ReportWrapperBean rwb) {
		ReportHeaderBean rhb = rwb.getReportHeader();
		response.setReportId(rhb.getReportId());
		response.setReportName(rhb.getReportName());
		response.setReportDescription(rhb.getReportDescription());
		response.setCategory(rhb.getCategoryCode());
		response.setSubCategory(rhb.getSubCategoryCode());
		response.setReportTemplate(rhb.getReportTemplateCode());
		response.setDataOutput(rhb.getDataOutputCode());
		response.setDrillCode(rhb.getDrillCode());
		response.setAverageRunTime(rhb.getAverageRunTime());
		response.setReportUsage(rhb.getHitCount());
	}

	/**
	 * The report's columns in sort order, then its prompt filters (prompt true, with their filter
	 * id).
	 */
	private ReportSchema[] getSchema(ReportWrapperBean rwb) {
		ArrayList<ReportSchema> columns = new ArrayList<ReportSchema>();

		// Fields are copied into a list so that sorting does not reorder the report's own field
		// collection.
		List<ReportFieldBean> fields = new ArrayList<ReportFieldBean>(rwb.getFields().values());
		Collections.sort(fields, new Comparator<ReportFieldBean>() {
			public int compare(ReportFieldBean a, ReportFieldBean b) {
				// A null sort order counts as 0. For example, orders null, 2 and 1 come out as
				// null, 1, 2.
				int sa = a.getSortOrder() != null ? a.getSortOrder().intValue() : 0;
				int sb = b.getSortOrder() != null ? b.getSortOrder().intValue() : 0;
				return sa - sb;
			}
		});
		for (ReportFieldBean field : fields) {
			ReportSchema column = new ReportSchema();
			ReportFieldTemplateBean template = rwb.getTemplateForField(field.getFieldId());
			column.setFieldId(field.getFieldId());
			column.setDisplayName(field.getColumnHeading());
			// Hidden is true only when the hide flag is Boolean.TRUE; a null flag gives false.
			column.setHidden(Boolean.valueOf(Boolean.TRUE.equals(field.getHideFlag())));
			column.setSortOrder(field.getSortOrder());
			column.setPrompt(Boolean.FALSE);
			// Without a field template, the column name and data type stay unset.
			if (template != null) {
				column.setColumnName(template.getColumnName());
				column.setDataType(template.getDataTypeCode());
			}
			columns.add(column);
		}

		// Prompt filters are appended after every column in the order getPromptFilters gives.
		// Their display name comes from the template's short description rather than a column
		// heading.
		for (ReportFilterBean filter : rwb.getPromptFilters()) {
			ReportSchema column = new ReportSchema();
			ReportFieldTemplateBean template = rwb.getTemplateForFilter(filter.getFilterId());
			column.setFilterId(filter.getFilterId());
			column.setFieldId(filter.getFieldId());
			column.setFilterType(filter.getWhereClauseOperator());
			column.setSortOrder(filter.getSortOrder());
			column.setPrompt(Boolean.TRUE);
			if (template != null) {
				column.setColumnName(template.getColumnName());
				column.setDisplayName(template.getShortDescription());
				column.setDataType(template.getDataTypeCode());
			}
			columns.add(column);
		}
		return columns.toArray(new ReportSchema[columns.size()]);
	}

	/**
	 * Sets the request's filter values on the report's prompt filters; a filter the request omits
	 * is left out of the run.
	 */
	private static void applyFilters(ReportServiceRequest request, ReportWrapperBean rwb) {
		// The report bean is kept in the session, so a filter the request does not mention keeps
		// the value and ignore flag set on it by an earlier call.
		if (request.getFilters() == null) {
			return;
		}
		for (ReportFilter rf : request.getFilters()) {
			// An entry is skipped when it is null, has no filter id, or is not omitted but has no
			// value. For example, {id 5, omitted} marks filter 5 ignored, {id 5, value "A"} sets
			// "A", and {id 5} with no value changes nothing.
			if (rf == null || rf.getFilterId() == null || (!Boolean.TRUE.equals(rf.getIsOmitted()) && rf.getDataValue() == null))
				continue;
			ReportFilterBean filter = rwb.getPromptFilter(rf.getFilterId());
			// A filter id that is not one of the report's prompt filters is silently passed over.
			if (filter != null) {
				filter.setIgnore(Boolean.TRUE.equals(rf.getIsOmitted()));
				// An omitted filter keeps its old value but is flagged to be ignored.
				if (!filter.isIgnore()) {
					filter.setValueDataOne(rf.getDataValue());
				}
			}
		}
	}

	/**
	 * Sets the given values on the report's prompt filters, runs the report and returns its rows:
	 * as results (the values of each row) and, Base64-encoded, as an HTML table. The selections
	 * (breadcrumbs, series, time units, tabs, pages, time slider, sortable columns) follow the
	 * request's show flags.
	 */
	private void runReport(ReportServiceRequest request, ReportServiceResponse response, ReportWrapperBean rwb, SessionBean reportSession)
			throws Exception {
		applyFilters(request, rwb);

		HttpServletRequest servletRequest = getServletRequest();
		// With no servlet request, as in internal use, the report context gets a null remote host.
		ReportContext reportContext = new ReportContextSessionImpl(rwb, servletRequest != null ? servletRequest.getRemoteHost() : null,
				ReportRunner.RunMode.Report, reportSession);
		// The run time covers only ReportRunner.runReport. lastRunTime is the start time in epoch
		// milliseconds, and the duration is cast to int.
		long start = System.currentTimeMillis();
		ActionErrors errors = new ReportRunner(reportContext).runReport();
		// Any errors from the run answer error -2 with nothing else filled in.
		if (errors != null) {
			log.debug("Error running report " + rwb.getReportHeader().getReportId());
			throw new WebserviceException("Error running report", -2);
		}
		long duration = System.currentTimeMillis() - start;
		response.setLastRunStatus("SUCCESS");
		response.setLastRunDuration(new Integer((int) duration));
		response.setLastRunTime(new BigDecimal(start));

		// A null result set gives an empty table and an empty results array.
		ReportResultSet resultSet = rwb.getResultSet();
		ArrayList<ReportRow> rows = new ArrayList<ReportRow>();
		StringBuffer html = new StringBuffer();
		html.append("<table class=\"reportTable\">");
		if (resultSet != null) {
			if (request.isShowTitle()) {
				html.append("<caption>").append(htmlSafe(rwb.getReportHeader().getReportName())).append("</caption>");
			}
			html.append("<tr>");
			for (String label : resultSet.getColumnLabels()) {
				html.append("<th>").append(htmlSafe(label)).append("</th>");
			}
			html.append("</tr>");
			// Each value is turned into text with toString. A null stays null in the results but
			// becomes an empty cell in the HTML, since htmlSafe maps null to "".
			for (Object[] raw : resultSet.getRawData()) {
				String[] values = new String[raw.length];
				html.append("<tr>");
				for (int i = 0; i < raw.length; i++) {
					values[i] = raw[i] != null ? raw[i].toString() : null;
					html.append("<td>").append(htmlSafe(values[i])).append("</td>");
				}
				html.append("</tr>");
				ReportRow row = new ReportRow();
				row.setDataValue(values);
				rows.add(row);
			}
		}
		html.append("</table>");
		response.setResults(rows.toArray(new ReportRow[rows.size()]));
		response.setContentType("text/html");
		// The HTML is encoded as UTF-8 bytes and then Base64, with content type text/html.
		response.setBinaryData(Base64.encodeBytes(html.toString().getBytes("UTF-8")));

		// One RenderOptions instance is shared by every selection lookup below.
		RenderOptions ro = new RenderOptions();
		// Breadcrumbs are returned when either the drill-down flag or the drill-through flag is
		// set.
		if (request.isShowDrillDownStack() || request.isShowDrillThroughStack())
			response.setBreadcrumbs(WebServiceReportUtil.getReportBreadcrumbs(reportContext, ro).toArray(new BreadCrumb[0]));
		if (request.isShowSeriesSelection())
			response.setSeriesSelection(WebServiceReportUtil.getReportSeriesSelection(reportContext, ro).toArray(new SeriesSelection[0]));
		if (request.isShowTimeUnitSelection())
			response.setTimeAggregationSelection(WebServiceReportUtil.getReportTimeAggregations(reportContext, ro).toArray(new TimeAggregationSelection[0]));
		if (request.isShowTabs())
			response.setReportTabSelection(WebServiceReportUtil.getReportSectionTabs(reportContext, ro).toArray(new ReportTabSelection[0]));
		if (request.isShowPageSelection())
			response.setReportPageSelection(WebServiceReportUtil.getReportPages(reportContext, ro).toArray(new ReportPageSelection[0]));
		if (request.isShowTimeSlider())
			response.setTimeSliderSelection(WebServiceReportUtil.getTimeSliderSelection(reportContext, ro).toArray(new TimeSliderSelection[0]));
		if (request.isShowSort())
			response.setSortableColumns(WebServiceReportUtil.getSortableTableColumns(reportContext).toArray(new SortableTableColumn[0]));
	}

	/**
	 * The values the prompt filter named by the request's object name offers, with the other
	 * filters of the request applied: each row holds the value and its text.
	 */
	private static ReportRow[] getFilterOptions(ReportServiceRequest request, ReportWrapperBean rwb, SessionBean reportSession)
			throws Exception {
		Integer filterId;
		try {
			// The object name carries the filter id as a number. A null name fails in trim and a
			// non-number fails in parsing; both are RuntimeExceptions that become error 47. For
			// example, " 12 " gives 12.
			filterId = Integer.valueOf(request.getObjectName().trim());
		} catch (RuntimeException e) {
			throw new WebserviceException(47);
		}
		// The id must name a prompt filter of the report, or the call answers 47.
		if (rwb.getPromptFilter(filterId) == null) {
			throw new WebserviceException(47);
		}
		// This writes to the session's report bean, so filter values sent with FILTEROPTIONS also
		// stay in force for the next HTML run.
		applyFilters(request, rwb);
		List<Object[]> values = ReportFilterProcess.loadFilterValues(null, rwb, reportSession.getPrsnBean().getIpPerson(), filterId, true, true,
				reportSession.getOrgBean().getIpOrg(), reportSession.getPersonSearchIpOrg(), null);
		ReportRow[] rows = new ReportRow[values.size()];
		for (int i = 0; i < values.size(); i++) {
			Object[] value = values.get(i);
			// A null row becomes a row with no values.
			String[] data = new String[value == null ? 0 : value.length];
			for (int j = 0; j < data.length; j++) {
				data[j] = value[j] == null ? null : value[j].toString();
			}
			rows[i] = new ReportRow();
			rows[i].setDataValue(data);
		}
		return rows;
	}

	/**
	 * The comments on the report and their responses, each comment followed by its responses.
	 */
	private static ReportComment[] getComments(ReportWrapperBean rwb, SessionBean reportSession) throws ActionErrorsException {
		ReportCommentsModel model = new ReportCommentsModel(new MIForm(), reportSession, rwb);
		ArrayList<ReportComment> comments = new ArrayList<ReportComment>();
		// Responses are flattened to follow their parent, and parentCommentId lets a client
		// rebuild the tree. For example, comment A with responses B and C, then comment D, gives
		// A, B, C, D.
		for (ReportCommentModel comment : model.getComments()) {
			comments.add(toReportComment(comment));
			for (ReportCommentModel response : comment.getResponses()) {
				comments.add(toReportComment(response));
			}
		}
		return comments.toArray(new ReportComment[comments.size()]);
	}

	private static ReportComment toReportComment(ReportCommentModel model) {
		ReportComment comment = new ReportComment();
		comment.setReportId(model.getReportId());
		comment.setCommentId(model.getCommentId());
		comment.setParentCommentId(model.getParentCommentId());
		comment.setAuthorId(model.getAuthorId());
		comment.setAuthor(model.getAuthorName());
		comment.setComment(model.getText());
		// Any comment not marked resolved is reported as OPEN.
		comment.setStatusCode(model.isResolved() ? "RESOLVED" : "OPEN");
		// A timestamp of 0 or less leaves both dates null. Otherwise the last activity date is
		// simply the comment date.
		if (model.getTimestamp() > 0) {
			comment.setCommentDate(new Timestamp(model.getTimestamp()).toString());
			comment.setLastActivityDate(comment.getCommentDate());
		}
		return comment;
	}

	/**
	 * Saves the request's comment on the report, or as a response to its parent comment; the author
	 * is the report user unless the comment names one.
	 */
	private static void leaveComment(ReportServiceRequest request, ReportWrapperBean rwb, SessionBean reportSession) throws Exception {
		ReportComment comment = request.getReportComment();
		// A missing comment or missing text answers 47.
		if (comment == null || comment.getComment() == null) {
			throw new WebserviceException(47);
		}
		// The report id is overwritten with the displayed report's id, so the comment always lands
		// on the report the session shows.
		comment.setReportId(rwb.getReportHeader().getReportId());
		if (comment.getAuthorId() == null) {
			comment.setAuthorId(reportSession.getPrsnBean().getIpPerson());
		}
		MIForm mif = new MIForm();
		mif.setRwb(rwb);
		ActivityCommentModelImpl model = new ActivityCommentModelImpl(comment);
		// A parent id that is null or Const.ZERO makes a new top-level comment; any other parent
		// id saves a response.
		if (comment.getParentCommentId() == null || Const.ZERO.equals(comment.getParentCommentId())) {
			ActivityStreamProcess.saveCommentReport(null, model, reportSession, mif, rwb, reportSession.getPersonSearchIpOrg());
		} else {
			ActivityStreamProcess.saveCommentResponseReport(model, reportSession, mif);
		}
	}

	/**
	 * Whether the request's comment is one of the report's comments and was written by the report user,
	 * or the report user may administer discussions.
	 */
	private static boolean isOwnComment(ReportServiceRequest request, ReportWrapperBean rwb, SessionBean reportSession)
			throws ActionErrorsException {
		ReportComment target = request.getReportComment();
		// No comment id gives false, which remoteReportCall answers with 47.
		if (target == null || target.getCommentId() == null) {
			return false;
		}
		Integer ipPerson = reportSession.getPrsnBean().getIpPerson();
		// Only comments of this report, responses included, are searched, so a comment id from
		// another report never matches.
		for (ReportComment c : getComments(rwb, reportSession)) {
			if (target.getCommentId().equals(c.getCommentId())
					&& ((ipPerson != null && ipPerson.equals(c.getAuthorId())) || reportSession.hasFunction("DISCUSSIONADMIN"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Marks the request's comment deleted.
	 */
	private static void deleteComment(ReportServiceRequest request) throws Exception {
		ReportComment comment = request.getReportComment();
		if (comment == null || comment.getCommentId() == null) {
			throw new WebserviceException(47);
		}
		// Any errors from marking the comment deleted answer -2.
		ActionErrors errors = ActivityStreamProcess.markCommentDeleted(null, comment.getCommentId(), null);
		if (errors != null) {
			throw new WebserviceException("Error deleting comment", -2);
		}
	}

	/**
	 * Reads the report's current subscriptions, by recipient.
	 */
	private static void loadSubscriptions(ReportWrapperBean rwb) throws Exception {
		DBAction dba = null;
		try {
			// The database connection is opened here and released in the finally block, even when
			// the select fails.
			dba = new DBAction();
			rwb.setSubscriptionMap(new ReportBroadcastManager().selectReportBroadcastSubscriptions(dba, rwb.getReportHeader().getReportId()));
		} finally {
			DBAction.safeDisconnect(dba, log);
		}
	}

	/**
	 * Subscribes the report user to the report with the request's schedule, or changes the
	 * schedule of the user's subscription.
	 */
	private static void subscribe(ReportServiceRequest request, ReportWrapperBean rwb, SessionBean reportSession) throws Exception {
		ScheduleRecord schedule = request.getSchedule();
		// A schedule with a frequency type is required, or the call answers 47.
		if (schedule == null || schedule.getFrequencyTypeCode() == null) {
			throw new WebserviceException(47);
		}
		Integer ipPerson = reportSession.getPrsnBean().getIpPerson();
		// Subscriptions are reloaded first so that the lookup by report user sees the current
		// database state.
		loadSubscriptions(rwb);
		ReportBroadcastBean rbb = rwb.getSubscriptionMap().get(ipPerson);
		ReportBroadcastRecipientBean rbrb = new ReportBroadcastRecipientBean();
		TaskScheduleBean tsb = null;
		// For an existing subscription, the first task schedule found for its broadcast id is
		// reused. When none is found, a new schedule is built below.
		if (rbb != null) {
			DBAction dba = null;
			try {
				dba = new DBAction();
				List<TaskScheduleBean> schedules = new TaskScheduleManager().selectTaskSchedules(dba, "BROADCAST", "BROADCASTID", rbb.getBroadcastId());
				if (!schedules.isEmpty()) {
					tsb = schedules.get(0);
				}
			} finally {
				DBAction.safeDisconnect(dba, log);
			}
			rbrb.resetEBChangeStat();
		} else {
			// A new subscription starts today (GMT), runs to Const.HIGH_DATE and lists the report
			// user as its only recipient.
			rbb = new ReportBroadcastBean();
			rbb.setReportId(rwb.getReportHeader().getReportId());
			rbb.setFileName(rwb.getReportHeader().getReportName());
			rbb.setRequestTypeCode("SUBSCRIBE");
			rbb.setBroadcastTypeCode("EMAIL");
			rbb.setDeliveryRuleTypeCode("NO");
			rbb.setStatusNotificationCode("NO");
			rbb.setRecipientSourceCode("LIST");
			rbb.setStartDate(i4DateTime.getCurrentDate("GMT"));
			rbb.setEndDate(Const.HIGH_DATE);
			rbrb.setRecipientId(ipPerson);
			rbrb.setRecipientTypeCode("PERSON");
			rbrb.setSubscriptionCode("OPTIONAL");
		}
		if (tsb == null) {
			tsb = new TaskScheduleBean();
			tsb.setIpOrg(reportSession.getPersonSearchIpOrg());
			tsb.setScheduleSubjectCode("BROADCAST");
			tsb.setScheduleUnitCode("BROADCASTID");
			tsb.setScheduleIsOn(Boolean.TRUE);
		}
		// These settings apply to new and existing subscriptions alike. The subject defaults to
		// the report name and the format to HTML.
		rbb.setSubjectLine(schedule.getSubject() != null ? schedule.getSubject() : rwb.getReportHeader().getReportName());
		rbb.setBodyText(schedule.getBodyText());
		rbb.setBroadcastCode(schedule.getFormat() != null ? schedule.getFormat() : "HTML");
		tsb.setFrequencyTypeCode(schedule.getFrequencyTypeCode());
		tsb.setFrequencyCode(schedule.getFrequencyCode());
		tsb.setFrequencyUnit(schedule.getFrequencyUnit());
		tsb.setScheduledLocalRunTime(schedule.getAdvancedTime());
		tsb.setLocalTimezoneCode(schedule.getAdvancedTimezoneCode());

		// Any errors from saving the subscription answer -2.
		ActionErrors errors = ReportBroadcastProcess.saveSubscription(rbb, rbrb, tsb, rwb, ipPerson);
		if (errors != null) {
			throw new WebserviceException("Error saving subscription", -2);
		}
	}

	/**
	 * Ends the report user's subscription to the report.
	 */
	private static void unsubscribe(ReportWrapperBean rwb, SessionBean reportSession) throws Exception {
		Integer ipPerson = reportSession.getPrsnBean().getIpPerson();
		loadSubscriptions(rwb);
		// Without a subscription for the report user nothing happens and the call still succeeds.
		ReportBroadcastBean broadcast = rwb.getSubscriptionMap().get(ipPerson);
		if (broadcast != null) {
			ActionErrors errors = ReportBroadcastProcess.deleteBroadcast(null, rwb, broadcast, reportSession.getPersonSearchIpOrg());
			if (errors != null) {
				throw new WebserviceException("Error ending subscription", -2);
			}
			// The entry is removed only after the delete succeeds, keeping the in-memory map in
			// step with the database.
			rwb.getSubscriptionMap().remove(ipPerson);
		}
	}

	/**
	 * The active people named by user id in the request's report options; names that are no user
	 * are added to unknown.
	 */
	private static List<PersonSearchBean> findRecipients(ReportServiceRequest request, SessionBean reportSession, List<String> unknown)
			throws Exception {
		// Null or empty report options answer 47.
		if (request.getReportOptions() == null || request.getReportOptions().length == 0) {
			throw new WebserviceException(47);
		}
		Set<Integer> ipPersons = new HashSet<Integer>();
		// Blank names are skipped and names are trimmed before lookup in the report user's org.
		// The set ensures that a user named twice is sent to once.
		for (String userId : request.getReportOptions()) {
			if (userId == null || userId.trim().length() == 0)
				continue;
			Integer ipPerson = findUser(null, userId.trim(), reportSession.getOrgBean().getIpOrg());
			if (ipPerson == null) {
				unknown.add(userId.trim());
			} else {
				ipPersons.add(ipPerson);
			}
		}
		List<PersonSearchBean> recipients = new ArrayList<PersonSearchBean>();
		if (!ipPersons.isEmpty()) {
			// Inactive users are dropped without a message.
			for (PersonSearchBean person : PersonProcess.loadPersonSearchBeans(null, ipPersons).values()) {
				if (person.isActive()) {
					recipients.add(person);
				}
			}
		}
		return recipients;
	}

	/**
	 * Sends the report to the inboxes of the users named in the report options, with the
	 * distribution text as message.
	 */
	private static void distributeToInbox(ReportServiceRequest request, ReportWrapperBean rwb, SessionBean reportSession, List<String> messages)
			throws Exception {
		List<String> unknown = new ArrayList<String>();
		List<PersonSearchBean> recipients = findRecipients(request, reportSession, unknown);
		// Unknown names only add messages. The call fails with 8 only when no recipient is left.
		for (String userId : unknown) {
			messages.add("User not found: " + userId);
		}
		if (recipients.isEmpty()) {
			throw new WebserviceException(8);
		}
		// Any errors from the distribution answer -2.
		ActionErrors errors = MIReportProcess.distributeReport(rwb, reportSession, recipients, true, request.getDistributionText(), null);
		if (errors != null) {
			throw new WebserviceException("Error distributing report", -2);
		}
	}

	/**
	 * E-mails the report with the request's subject and content to the users named in the report
	 * options; when the alteration command is TRUE, a name that is no user but an e-mail address is
	 * sent to as well.
	 */
	private void sendToEmail(ReportServiceRequest request, ReportWrapperBean rwb, SessionBean reportSession, List<String> messages) throws Exception {
		// The alteration command is reused as a flag here: "TRUE" in any case lets unknown e-mail
		// addresses through.
		boolean allowAnonymous = "TRUE".equalsIgnoreCase(request.getAlterationCommand());
		List<String> unknown = new ArrayList<String>();
		List<PersonSearchBean> recipients = findRecipients(request, reportSession, unknown);
		for (String name : unknown) {
			// A name counts as an address when '@' appears after its first character. For example,
			// "a@b" is accepted and "@b" is not.
			if (allowAnonymous && name.indexOf('@') > 0) {
				PersonSearchBean address = new PersonSearchBean();
				address.setSubjectType("PERSON");
				address.setFullName(name);
				address.setEmailAddress(name);
				recipients.add(address);
			} else {
				messages.add("User not found: " + name);
			}
		}
		if (recipients.isEmpty()) {
			throw new WebserviceException(8);
		}

		ReportBroadcastBean rbb = new ReportBroadcastBean();
		rbb.setReportId(rwb.getReportHeader().getReportId());
		rbb.setBroadcastTypeCode("EMAIL");
		rbb.setBroadcastCode("HTML");
		// A missing subject or content is sent as an empty string.
		rbb.setSubjectLine(request.getReportBroadcastSubject() != null ? request.getReportBroadcastSubject() : "");
		rbb.setBodyText(request.getReportBroadcastContent() != null ? request.getReportBroadcastContent() : "");

		// The sender is the report user, with the e-mail address looked up by person id.
		PersonSearchBean sender = new PersonSearchBean();
		sender.setSubjectType("PERSON");
		sender.setIpPerson(reportSession.getPrsnBean().getIpPerson());
		sender.setFullName(reportSession.getPrsnBean().getFormattedFullName());
		sender.setFirstName(reportSession.getPrsnBean().getFirstName());
		sender.setLastName(reportSession.getPrsnBean().getLastName());
		sender.setEmailAddress(MIReportProcess.loadEmailAddress(null, reportSession.getPrsnBean().getIpPerson()));

		HttpServletRequest servletRequest = getServletRequest();
		// With no servlet request, the e-mail process gets a null servlet context.
		ServletContext context = servletRequest != null ? servletRequest.getServletContext() : null;
		BroadcastProcessResult result = new ReportBroadcastProcess().emailReportAdhoc(null, rwb, rbb, recipients, false,
				reportSession.getUserLocalTimeZoneCode(), sender, context, reportSession.getRemoteHost(), true, null,
				reportSession.getPersonSearchIpOrg());
		// A null result counts as success. A failed result adds its description to the messages
		// before answering -2.
		if (result != null && !result.isSuccess()) {
			messages.add(result.getDescription());
			throw new WebserviceException("Error sending report", -2);
		}
	}

	/**
	 * Escapes the four characters < > & and the double quote for use in HTML text, and turns null
	 * into "". For example, "a<b" gives "a&lt;b".
	 */
	private static String htmlSafe(String text) {
		if (text == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '<')
				sb.append("&lt;");
			else if (c == '>')
				sb.append("&gt;");
			else if (c == '&')
				sb.append("&amp;");
			else if (c == '"')
				sb.append("&quot;");
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
