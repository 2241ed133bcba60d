package com.brinorix.util;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportRunner;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.report.ReportContext;
import com.brinorix.report.ReportContextSessionImpl;

/**
 * Request helpers of the AJAX actions: parameters, the session's form and the reports it shows.
 */
public class HttpUtils {

	private HttpUtils() {
	}

	/** A request parameter, or the default when it is missing. */
	public static String getParameter(HttpServletRequest request, String name, String defaultValue) {
		String v = request.getParameter(name);
		return v == null ? defaultValue : v;
	}

	/** An integer request parameter; null when it is missing or no integer. */
	public static Integer tryParseInteger(HttpServletRequest request, String name) {
		return UtilInteger.TryParse(request.getParameter(name));
	}

	public static Integer tryParseInteger(HttpServletRequest request, String name, int defaultValue) {
		Integer i = tryParseInteger(request, name);
		return i == null ? Integer.valueOf(defaultValue) : i;
	}

	/** A decimal request parameter, or the default when it is missing or no number. */
	public static Double tryParseDouble(HttpServletRequest request, String name, Double defaultValue) {
		String v = request.getParameter(name);
		if (v == null) return defaultValue;
		try {
			return Double.valueOf(v.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * The form of the session (session attribute MIForm).
	 *
	 * @throws ActionErrorsException when the session has none (it has expired)
	 */
	public static MIForm getForm(HttpServletRequest request) throws ActionErrorsException {
		HttpSession session = request.getSession(false);
		Object form = session == null ? null : session.getAttribute("MIForm");
		if (!(form instanceof MIForm)) {
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.session.expired"));
		}
		return (MIForm) form;
	}

	private static SessionBean getSessionBean(HttpServletRequest request) throws ActionErrorsException {
		HttpSession session = request.getSession(false);
		Object sb = session == null ? null : session.getAttribute("SessionData");
		if (!(sb instanceof SessionBean)) {
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.session.expired"));
		}
		return (SessionBean) sb;
	}

	/**
	 * The report a request asks for (parameter reportId), else the report the form shows.
	 */
	public static Integer getRequestedReportId(HttpServletRequest request) throws ActionErrorsException {
		Integer id = tryParseInteger(request, "reportId");
		return id != null ? id : getForm(request).getDisplayReportId();
	}

	/**
	 * The context of a report of the session's form, created (and kept in the form) when the form
	 * has none yet.
	 */
	@SuppressWarnings("unchecked")
	public static ReportContext getCreateReportContext(HttpServletRequest request, Integer reportId) throws ActionErrorsException {
		if (reportId == null) {
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
		}
		MIForm form = getForm(request);
		String key = reportId.toString();
		ReportContext context = form.getReportContextMap().get(key);
		if (context != null) return context;
		SessionBean sb = getSessionBean(request);
		DBAction dba = null;
		try {
			dba = new DBAction("Report context");
			ReportWrapperBean rwb = MIReportProcess.loadReport(dba, reportId, sb.getPersonSearchIpOrg());
			if (rwb == null) {
				throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
			}
			context = new ReportContextSessionImpl(rwb, request.getRemoteHost(), ReportRunner.RunMode.Report, sb);
			form.getReportContextMap().put(key, context);
			return context;
		} catch (ActionErrorsException e) {
			throw e;
		} catch (Exception e) {
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"), e);
		} finally {
			DBAction.safeDisconnect(dba, null);
		}
	}

	/**
	 * Runs a report command (drill, related report, ...) on the report the form shows; the form
	 * then shows the report the command leads to.
	 */
	public static void doReportCommandForDisplayedReport(HttpServletRequest request, String command) throws ActionErrorsException {
		MIForm form = getForm(request);
		ReportContext context = getCreateReportContext(request, form.getDisplayReportId());
		Map<Integer, ReportWrapperBean> reports = new HashMap<Integer, ReportWrapperBean>();
		ReportWrapperBean rwb = context.getReport();
		reports.put(rwb.getReportId(), rwb);
		Integer displayId = MIReportProcess.doReportCommand(getSessionBean(request), command, reports);
		if (displayId != null) form.setDisplayReportId(displayId);
	}
}
