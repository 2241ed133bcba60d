/*
 * Serves the report part of a browser script API: each request is routed by its cmd parameter to a
 * handler that loads, runs, filters, renders or exports a report, and the answer is JavaScript
 * that calls back into the client's reports object, CSS, or binary content. Report contexts are
 * cached in the HTTP session by report ID under REPORTS_KEY, while DASHBOARDMAP_KEY maps report
 * IDs to a dashboard UUID so those reports are resolved through the dashboard handler instead.
 * getReportContext loads and access-checks a report, ensureReportRun also runs it when it has no
 * result set, and most handlers go through one of the two. loadReport always runs the report and
 * returns its HTML; the image, stylesheet, filter, series, slider and export commands act on the
 * cached context and load or run it themselves when needed. Most failures become a callback tagged
 * with the request ID, a logon-form call, or a generic API error script.
 */
package com.brinorix.mi.jsapi;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.charting.ChartUtil;
import com.brinorix.mi.charting.GMapImage;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportSeriesSelection;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.SeriesSelectionInfo;
import com.brinorix.mi.export.StyleUtil;
import com.brinorix.mi.models.PdfLayoutModelReportImpl;
import com.brinorix.mi.process.BookmarkProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MITooltipProcess;
import com.brinorix.mi.process.ReportFilterProcess;
import com.brinorix.mi.process.ReportHeaderProcess;
import com.brinorix.mi.process.ReportRunner;
import com.brinorix.mi.util.BinaryObject;
import com.brinorix.mi.util.PromptFilter;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.widgetcanvas.WidgetItem;
import com.brinorix.process.PersonProcess;
import com.brinorix.report.ReportContext;
import com.brinorix.report.ReportContextNonSessionImpl;
import com.brinorix.report.ReportContextSessionImpl;
import com.brinorix.report.component.ChartWidgetComponent;
import com.brinorix.report.component.DateSliderComponent;
import com.brinorix.report.component.GoogleMapChartComponent;
import com.brinorix.report.component.MultiChartComponent;
import com.brinorix.report.component.MultiChartWidgetComponent;
import com.brinorix.report.component.ReportChartComponent;
import com.brinorix.report.component.ReportComponent;
import com.brinorix.report.component.ReportSectionComponent;
import com.brinorix.report.component.SectionChartComponent;
import com.brinorix.report.component.SingleChartComponent;
import com.brinorix.report.render.CSSRenderer;
import com.brinorix.report.render.DocxReportRenderer;
import com.brinorix.report.render.HtmlComponentRenderer;
import com.brinorix.report.render.JsAPIHtmlRenderer;
import com.brinorix.report.render.XlsRenderer;
import com.brinorix.report.render.options.DocRenderOptions;
import com.brinorix.report.render.options.HtmlOutputOptions;
import com.brinorix.report.render.options.JsAPIHtmlOutputOptions;
import com.brinorix.report.render.options.JsAPIRenderOptions;
import com.brinorix.report.render.options.RenderOptions;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.ConstImages;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.OrgCache;
import com.brinorix.util.StringHolder;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler for report display.
 */
public class JsAPI2ReportsHandler
{
    private static final String cvsRevision = "$Id: JsAPI2ReportsHandler.java,v 1.48 2014/10/01 01:17:34 devuser Exp $";
    
    private static final Logger log = Logger.getLogger(JsAPI2ReportsHandler.class.getName());

    /**
     * Boxed 1, passed as the two leading ID arguments of loadReportId and ReportRunner, as the
     * owner ID of guest runs and to getExternalApiURL.
     */
    private static final Integer ONE = new Integer(1);

    /**
     * Session attribute holding a Map from report ID to its ReportContext; getReportContext
     * creates it on first use as a ConcurrentHashMap, and handleReportCommand reads and extends
     * it.
     */
    public static final String REPORTS_KEY = "EXTAPI-Reports";
    /**
     * Session attribute holding a Map from report ID to dashboard UUID. handleLoadReport fills it
     * when a dashUUID parameter is sent and handleReportCommand adds drill targets to it; any
     * report listed here is fetched from its dashboard rather than from the REPORTS_KEY map, and
     * reload then has no effect.
     */
    public static final String DASHBOARDMAP_KEY = "EXTAPI-DashboardMap";

    /**
     * ensureSession runs before dispatch, and any cookies it returns are added to the response of
     * every command, error scripts included.
     */
    public JsAPIResponse handleRequest(JsAPIRequest request) throws JsAPIException
    {
        ArrayList<Cookie> cookies = new JsAPI2AuthHandler().ensureSession(request);
        JsAPIResponse response = dispatchCommand(request);
        if (cookies != null)
        {
            for (Cookie cookie : cookies)
                response.addCookie(cookie);
        }
        return response;
    }
    
    /**
     * Routes on the cmd parameter by exact, case-sensitive match; an unknown value throws
     * INVALID_CMD and a missing one serves the API script itself. Handlers that rethrow
     * JsAPIException or LogonRequiredException, and unchecked failures such as a bad number in
     * drawGmap, end in the catch blocks here, so those outcomes still reach the client as a
     * JavaScript response.
     */
    private JsAPIResponse dispatchCommand(JsAPIRequest request) throws JsAPIException
    {
        try
        {
            String cmd = request.getRequest().getParameter("cmd");
            if (cmd != null)
            {
                if (cmd.equals("loadReportId"))
                {
                    return handleLoadReportId(request);
                }
                else if (cmd.equals("loadReport"))
                {
                    return handleLoadReport(request);
                }
                else if (cmd.equals("img"))
                {
                    return handleImage(request);
                }
                else if (cmd.equals("commonCss"))
                {
                    return handleCommonCss(request);
                }
                else if (cmd.equals("css"))
                {
                    return handleCss(request);
                }
                else if (cmd.equals("cmd"))
                {
                    return handleReportCommand(request);
                }
                else if (cmd.equals("xls") || cmd.equals("xlsx") || cmd.equals("pdf")
                        || cmd.equals("doc") || cmd.equals("csv") || cmd.equals("txt"))
                {
                    // All six export formats share one handler, which only prepares the report;
                    // the file itself is fetched afterwards with cmd=download and an fmt
                    // parameter.
                    return handleExport(request);
                }
                else if (cmd.equals("download"))
                {
                    return handleDownload(request);
                }
                else if (cmd.equals("setfilters"))
                {
                    return handleSetFilters(request);
                }
                else if (cmd.equals("binary"))
                {
                    return handleBinary(request);
                }
                else if (cmd.equals("loadreportfilters"))
                {
                    return handleLoadReportFilters(request);
                }
                else if (cmd.equals("setdateslider"))
                {
                    return handleSetDateSlider(request);
                }
                else if (cmd.equals("selectseries"))
                {
                    return handleSelectSeries(request);
                }
                else if (cmd.equals("switchgran"))
                {
                    return handleSwitchGran(request);
                }
                else if (cmd.equals("drawTooltip"))
                {
                    return handleDrawTooltip(request);
                }
                else if (cmd.equals("drawGmap"))
                {
                    return handleDrawGmap(request);
                }
                // Reached only when no branch matched, since every branch returns.
                throw new JsAPIException(JsAPIErrorCode.INVALID_CMD);
            }
            else
            {
                // With no cmd the response is the reports.js API script after processScript. If a
                // callback parameter names a valid dotted identifier, a call to it is appended
                // with arg JSON-encoded as a string literal: for callback=app.ready and arg=x the
                // tail is app.ready("x");. An absent arg is written by JSONObject.valueToString as
                // null.
                String jsapi = getReportsAPI(request);
                String callback = request.getRequest().getParameter("callback");
                String arg = request.getRequest().getParameter("arg");
                if (callback != null && callback.trim().length() > 0 && isCallbackName(callback.trim()))
                    jsapi += "\n" + callback.trim() + "(" + JSONObject.valueToString(arg) + ");\n";
                return new JsAPIResponse(jsapi, "text/javascript");
            }
        }
        catch (JsAPIException e)
        {
            // A JsAPIException with no per-command error callback lands here: the script calls the
            // page's apiError hook with the exception JSON when that hook exists, and otherwise
            // shows a browser alert with the error code description escaped for a single-quoted
            // literal.
            String script =
                "if (window.yellowfin && window.yellowfin.apiError) {\n" +
                "   yellowfin.apiError(" + e.toJSON() + ");\n" +
                "} else {\n" +
                "   alert('" + UtilString.convertToJavaScriptString("Javascript API error: " + e.getErrorCode().getDesc(), false) + "');\n" +
                "}\n";
            return new JsAPIResponse(script, "text/javascript");
        }
        catch (LogonRequiredException e)
        {
            // The logon form is asked for with the reqId and reportId the exception carries; if
            // building that JSON fails an empty object is passed instead.
            String script;
            try
            {
                script = "yellowfin.reports.showLogonForm(" + e.toJSON() + ");";
            }
            catch (JSONException ex)
            {
                script = "yellowfin.reports.showLogonForm({});";
            }
            return new JsAPIResponse(script, "text/javascript");
        }
        catch (Exception e)
        {
            // Any other exception is reported only as OTHER_ERROR, without its message or cause,
            // through the same hook-or-alert script as above.
            JsAPIException ee = new JsAPIException(JsAPIErrorCode.OTHER_ERROR);
            String script =
                "if (window.yellowfin && window.yellowfin.apiError) {\n" +
                "   yellowfin.apiError(" + ee.toJSON() + ");\n" +
                "} else {\n" +
                "   alert('" + UtilString.convertToJavaScriptString("Javascript API error: " + ee.getErrorCode().getDesc(), false) + "');\n" +
                "}\n";
            return new JsAPIResponse(script, "text/javascript");
        }
    }
    
    /**
     * Accepts a dot-separated chain of Java-style identifiers. The -1 split limit keeps trailing
     * empty segments, so "a.", ".a" and "a..b" all fail on a zero-length part while "app.ready"
     * passes; a part starting with a digit, as in "1x", or holding a character that is not an
     * identifier part or is identifier-ignorable, also fails.
     */
    private static boolean isCallbackName(String name)
    {
        for (String part : name.split("\\.", -1))
        {
            if (part.length() == 0 || !Character.isJavaIdentifierStart(part.charAt(0)))
                return false;
            for (int i = 1; i < part.length(); i++)
            {
                char c = part.charAt(i);
                if (!Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c))
                    return false;
            }
        }
        return true;
    }

    /**
     * Renders a value as a JavaScript literal: null becomes the keyword null, a string of only
     * ASCII digits is emitted bare as a number, and anything else is JSON-quoted. So "42" gives 42
     * while "r-42" gives the quoted string "r-42".
     */
    private static String scriptValue(String value)
    {
        if (value == null)
            return "null";
        if (value.matches("[0-9]+"))
            return value;
        return JSONObject.quote(value);
    }

    /**
     * Reads the reports.js resource and passes it through the request's processScript; any failure
     * is logged and rethrown as OTHER_ERROR with the cause attached, which dispatchCommand turns
     * into the error script.
     */
    public String getReportsAPI(JsAPIRequest request) throws JsAPIException
    {
        try
        {
            String reportsAPI = request.processScript(request.readResource("/js/jsapi/reports.js"));
            return reportsAPI;
        }
        catch (Exception e)
        {
            log.error("Error: " + e, e);
            throw new JsAPIException(JsAPIErrorCode.OTHER_ERROR, e);
        }
    }

    /**
     * Signals that the caller needs an interactive logon; dispatchCommand answers it with a
     * logon-form call. Handlers that catch JsAPIException rethrow this one unchanged so it is not
     * reported as a command error. As a non-static inner class it needs an enclosing handler
     * instance, which every throwing method here has.
     */
    private class LogonRequiredException extends Exception
    {
        String reqId = null;
        Integer reportId = null;
        
        public LogonRequiredException(String reqId, Integer reportId)
        {
            this.reqId = reqId;
            this.reportId = reportId;
        }
        
        /**
         * Builds the payload for the logon form, leaving out reqId or reportId when null, so a
         * download request, which passes a null reqId, yields only reportId.
         */
        public JSONObject toJSON() throws JSONException
        {
            JSONObject obj = new JSONObject();
            if (reqId != null)
                obj.put("reqId", reqId);
            if (reportId != null)
                obj.put("reportId", reportId);
            return obj;
        }
    }
    
    /**
     * Load the specified report into the session if it is not already loaded.
     * 
     * @param request request
     * @param reqId request ID
     * @param reportId report ID
     * @param reload true to force a reload (does not affect dashboards)
     * @return the report context
     * @throws LogonRequiredException if a login is required
     * @throws JsAPIException on error
     */
    @SuppressWarnings("unchecked")
    private ReportContext getReportContext(JsAPIRequest request, String reqId, Integer reportId, boolean reload)
        throws Exception
    {
        HttpSession session = request.getRequest().getSession();
        SessionBean sessionData = (SessionBean)session.getAttribute("SessionData");
        // Every path below needs a logged-in session; without SessionData the caller gets the
        // logon form instead of an error.
        if (sessionData == null)
        {
            log.debug("User is not logged in");
            throw new LogonRequiredException(reqId, reportId);
        }
        
        ReportContext reportContext = null;
        
        // A report registered against a dashboard is taken from that dashboard, so it uses the
        // dashboard's context rather than a standalone one.
        String dashUUID = null;
        Map<Integer, String> dashboardMap = (Map<Integer, String>)session.getAttribute(DASHBOARDMAP_KEY);
        if (dashboardMap != null)
        {
            dashUUID = dashboardMap.get(reportId);
        }
        if (dashUUID == null)
        {
            Map<Integer, ReportContext> reportMap;
            // The get-or-create of the per-session map runs under a class-wide lock so two
            // concurrent requests in one session cannot each install their own map and lose the
            // other's entries; the lock is shared by all sessions but covers only this short step.
            synchronized (JsAPI2ReportsHandler.class)
            {
                reportMap = (Map<Integer, ReportContext>)session.getAttribute(REPORTS_KEY);
                if (reportMap == null)
                {
                    reportMap = new ConcurrentHashMap<Integer, ReportContext>();
                    session.setAttribute(REPORTS_KEY, reportMap);
                }
            }
    
            // With reload the cached context is bypassed and a fresh one replaces it in the map
            // below; otherwise a cached context is reused together with its result set and filter
            // values.
            if (!reload)
                reportContext = reportMap.get(reportId);
            if (reportContext == null)
            {
                ReportWrapperBean rwb = new ReportWrapperBean();
                ActionErrors errors = MIReportProcess.loadReport(null, reportId, rwb);
                // A load that gives no report ID, of a report with no header, means the report does
                // not exist. This is tested before the error case so it gets the more specific code.
                if (rwb.getReportHeader().getReportId() == null && MIReportProcess.loadReportHeader(null, reportId) == null)
                {
                    log.debug("Report not found: " + reportId);
                    throw new JsAPIException(JsAPIErrorCode.REPORT_NOT_FOUND, reqId, reportId);
                }
                if (errors != null)
                {
                    log.debug("Error loading report");
                    throw new JsAPIException(JsAPIErrorCode.ERROR_LOADING_REPORT, reqId, reportId);
                }
        
                // Read access is checked for each freshly loaded report, not for a context found
                // in the map. A guest is sent to the logon form, while a signed-in user without
                // access gets NO_ACCESS.
                if (!rwb.getReportHeader().userHasReadAccess(sessionData))
                {
                    if (sessionData.getCurrRole().isGuest())
                    {
                        log.debug("Report is not available to guest user");
                        throw new LogonRequiredException(reqId, reportId);
                    }
                    else
                    {
                        log.debug("Report is not available to this user");
                        throw new JsAPIException(JsAPIErrorCode.NO_ACCESS, reqId, reportId);
                    }
                }
        
                // Related reports are loaded before the context is built and cached, so a failure
                // here leaves nothing new in the session map.
                errors = MIReportProcess.loadRelatedReports(null, rwb, sessionData, false, false);
                if (errors != null)
                {
                    log.debug("Error loading related reports");
                    throw new JsAPIException(JsAPIErrorCode.ERROR_LOADING_REPORT, reqId, reportId);
                }
        
                // The new context is tied to the caller's remote host and session data and stored
                // under the requested ID, which later commands such as img, css and setfilters use
                // to find it.
                reportContext = new ReportContextSessionImpl(rwb, request.getRequest().getRemoteHost(),
                                ReportRunner.RunMode.Report, sessionData);
                reportMap.put(reportId, reportContext);
            }
        }
        else
        {
            // For dashboard reports loading is delegated to the dashboard handler; a dashboard
            // that cannot be loaded, or that holds no context for this ID, is reported as
            // REPORT_NOT_FOUND.
            JsAPI2DashHandler jsAPI2DashHandler = new JsAPI2DashHandler();
            DashboardTabForm dashboard = jsAPI2DashHandler.ensureDashLoaded(request, reqId, dashUUID, false);
            if (dashboard != null)
                reportContext = dashboard.getReportContext(reportId);
            if (reportContext == null)
            {
                log.debug("Report not found: " + reportId);
                throw new JsAPIException(JsAPIErrorCode.REPORT_NOT_FOUND, reqId, reportId);
            }
        }

        // These checks apply to both sources, cached contexts included: a draft report, or one
        // whose status code is anything other than OPEN, is refused, and a non-open report is
        // reported as not found rather than with a code of its own.
        if (reportContext.getReport().isDraftStatus())
        {
            log.debug("Report is in draft mode");
            throw new JsAPIException(JsAPIErrorCode.REPORT_IN_DRAFT, reqId, reportId);
        }
        if (!"OPEN".equals(reportContext.getReport().getReportHeader().getReportStatusCode()))
        {
            log.debug("Report is not open: " + reportContext.getReport().getReportHeader().getReportStatusCode());
            throw new JsAPIException(JsAPIErrorCode.REPORT_NOT_FOUND, reqId, reportId);
        }
        
        return reportContext;
    }

    /**
     * Ensures the report is loaded into the session, and has been run.
     *
     * @param request request
     * @param reqId request ID
     * @param reportId report ID
     * @param reload true to force a reload (does not affect dashboards)
     * @return the report context
     * @throws LogonRequiredException if a login is required
     * @throws JsAPIException on error
     */
    private ReportContext ensureReportRun(JsAPIRequest request, String reqId, Integer reportId, boolean reload)
        throws Exception
    {
        ReportContext reportContext = getReportContext(request, reqId, reportId, reload);
        if (reportContext == null)
            return null;

        // A report is run only when its context has no result set yet, so repeated image, css or
        // export requests reuse the last run; handleLoadReport runs unconditionally instead.
        // sessionData is non-null here because getReportContext has already required it.
        if (reportContext.getReport().getResultSet() == null)
        {
            SessionBean sessionData = (SessionBean)request.getRequest().getSession().getAttribute("SessionData");
            ReportRunner runner = new ReportRunner(reportContext);
            ActionErrors errors = runner.runReport();
            if (errors != null)
            {
                log.debug("Error running report");
                throw new JsAPIException(JsAPIErrorCode.ERROR_RUNNING_REPORT);
            }
            // The run is recorded against the session only after it succeeds.
            sessionData.setReportRun(reportId);
        }

        return reportContext;
    }
    
    /**
     * Executes a report command string (reportCmd) against the session's loaded reports and tells
     * the client which report to show next, which differs from reportId when the command moves to
     * another report. Validation errors and failures become a reportCmdError callback tagged with
     * reqId; a required logon propagates to dispatchCommand.
     */
    @SuppressWarnings("unchecked")
    private JsAPIResponse handleReportCommand(JsAPIRequest request) throws LogonRequiredException
    {
        String reqId = null;
        Integer reportId = null;
        try
        {
            try
            {
                HttpSession session = request.getRequest().getSession();
                reqId = request.getRequest().getParameter("reqId");
                // reqId is required because every callback echoes it, letting the client match the
                // answer to its request.
                if (reqId == null || reqId.trim().length() == 0)
                {
                    log.debug("No reqId specified");
                    throw new JsAPIException(JsAPIErrorCode.INVALID_REQUEST);
                }
                try
                {
                    // A missing or non-numeric reportId leaves null, and 0 is treated the same
                    // way; both give NO_REPORTID.
                    reportId = Integer.valueOf(request.getRequest().getParameter("reportId"));
                }
                catch (Exception e)
                {}
                if (reportId == null || Const.ZERO.equals(reportId))
                {
                    log.debug("No reportId specified");
                    throw new JsAPIException(JsAPIErrorCode.NO_REPORTID);
                }
                SessionBean sessionData = (SessionBean)session.getAttribute("SessionData");

                // Running the report first puts its context in the session map or dashboard with
                // results before the command sees it; it also raises the logon exception when the
                // session has no SessionData.
                ensureReportRun(request, reqId, reportId, false);
                
                String dashUUID = null;
                Map<Integer, String> dashboardMap = (Map<Integer, String>)session.getAttribute(DASHBOARDMAP_KEY);
                if (dashboardMap != null)
                {
                    dashUUID = dashboardMap.get(reportId);
                }
                Map<Integer, ReportWrapperBean> reports;
                // The command gets a map of report beans: for a standalone report, every report
                // cached in this session; for a dashboard report, every report on that dashboard
                // keyed by its own ID. The session map cannot be null here because
                // getReportContext has created it.
                if (dashUUID == null)
                {
                    Map<Integer, ReportContext> reportMap = (Map<Integer, ReportContext>)session.getAttribute(REPORTS_KEY);
                    reports = new HashMap<Integer, ReportWrapperBean>();
                    for (Integer key : reportMap.keySet())
                        reports.put(key, reportMap.get(key).getReport());
                }
                else
                {
                    JsAPI2DashHandler jsAPI2DashHandler = new JsAPI2DashHandler();
                    DashboardTabForm dashboard = jsAPI2DashHandler.ensureDashLoaded(request, reqId, dashUUID, false);
                    reports = new HashMap<Integer, ReportWrapperBean>();
                    for (ReportContext rc : dashboard.getReportContexts())
                    {
                        ReportWrapperBean rb = rc.getReport();
                        reports.put(rb.getReportId(), rb);
                    }
                }
                    
                String reportCmd = request.getRequest().getParameter("reportCmd");
                Integer displayReportId = null;
                try
                {
                    // doReportCommand receives the beans and returns the ID of the report to
                    // display; a failure it signals with ActionErrorsException becomes
                    // ERROR_RUNNING_CMD.
                    displayReportId = MIReportProcess.doReportCommand(sessionData, reportCmd, reports);
                }
                catch (ActionErrorsException e)
                {
                    throw new JsAPIException(JsAPIErrorCode.ERROR_RUNNING_CMD);
                }
                
                // When the displayed report changes, a context is registered for the target so
                // later requests can address it by its own ID. A target with no context gets a new
                // session context; one that has a context gets a ReportContextNonSessionImpl
                // wrapping the existing context, the bean from the map and its run mode. An ID
                // that is not in the map is left alone.
                if (!reportId.equals(displayReportId))
                {
                    ReportWrapperBean report = reports.get(displayReportId);
                    if (report != null)
                    {
                        if (dashUUID == null)
                        {
                            Map<Integer, ReportContext> reportMap = (Map<Integer, ReportContext>)session.getAttribute(REPORTS_KEY);
                            ReportContext existingContext = reportMap.get(displayReportId);
                            ReportContext reportContext;
                            if (existingContext == null)
                                reportContext = new ReportContextSessionImpl(report, request.getRequest().getRemoteHost(),
                                                ReportRunner.RunMode.Report, sessionData);
                            else
                                reportContext = new ReportContextNonSessionImpl(existingContext, report,
                                                    existingContext.getReportRunMode());
                            reportMap.put(displayReportId, reportContext);
                        }
                        else
                        {
                            // Registering the target against the same dashboard UUID makes
                            // getReportContext resolve it through the dashboard on later requests.
                            dashboardMap.put(displayReportId, dashUUID);
                            JsAPI2DashHandler jsAPI2DashHandler = new JsAPI2DashHandler();
                            DashboardTabForm dashboard = jsAPI2DashHandler.ensureDashLoaded(request, reqId, dashUUID, false);
                            ReportContext existingContext = dashboard.getReportContext(displayReportId);
                            ReportContext reportContext;
                            if (existingContext == null)
                                reportContext = new ReportContextSessionImpl(report, request.getRequest().getRemoteHost(),
                                                    ReportRunner.RunMode.Report, sessionData);
                            else
                                reportContext = new ReportContextNonSessionImpl(existingContext, report,
                                                    existingContext.getReportRunMode());
                            dashboard.setReportContext(displayReportId, reportContext);
                        }
                    }
                }
                
                // displayReportId is returned next to reportId so the client can switch to the
                // report the command chose.
                JSONObject obj = new JSONObject();
                obj.put("reqId", reqId);
                obj.put("reportId", reportId);
                obj.put("displayReportId", displayReportId);
                String script = "yellowfin.reports.reportCmdFinished(" + obj + ");";
                return new JsAPIResponse(script, "text/javascript");
            }
            catch (JsAPIException e)
            {
                //reported as a reportCmdError by the outer handler
                throw e;
            }
            catch (LogonRequiredException e)
            {
                //allow LogonRequiredException to be handled in the caller
                throw e;
            }
            catch (Exception e)
            {
                log.error("Error: " + e, e);
                throw new JsAPIException(JsAPIErrorCode.OTHER_ERROR, e);
            }
        }
        catch (JsAPIException e)
        {
            String script;
            try
            {
                JSONObject exobj = e.getInfo();
                exobj.put("reqId", reqId);
                script = "yellowfin.reports.reportCmdError(" + exobj + ");";
            }
            catch (JSONException ex)
            {
                script = "yellowfin.reports.reportCmdError({});";
            }
            return new JsAPIResponse(script, "text/javascript");
        }
    }
    
    /**
     * Resolves a report ID from a web service name (wsName), or failing that from a report UUID,
     * and passes it to the client together with reqId and wsName. wsName takes precedence when
     * both are sent; with neither, no lookup runs and the script passes null as the ID. A lookup
     * miss gives REPORT_NOT_FOUND and other failures OTHER_ERROR, both as a reportLoadError
     * callback.
     */
    private JsAPIResponse handleLoadReportId(JsAPIRequest request)
    {
        String reqId = request.getRequest().getParameter("reqId");
        String wsName = request.getRequest().getParameter("wsName");
        String reportUUID = request.getRequest().getParameter("reportUUID");
        
        String script = null;
        Integer reportId = null;
        try
        {
            if (wsName != null)
            {
                // The two boxed ones are the leading ID arguments of loadReportId, the same pair
                // handleLoadReport passes.
                reportId = MIReportProcess.loadReportId(null, ONE, ONE, wsName, false);
                if (reportId == null)
                {
                    log.debug("Report not found for wsName: " + wsName);
                    throw new JsAPIException(JsAPIErrorCode.REPORT_NOT_FOUND);
                }
            }
            else if (reportUUID != null)
            {
                reportId = findReportIdByUuid(reportUUID);
                if (reportId == null)
                {
                    log.debug("Report not found for uuid: " + reportUUID);
                    throw new JsAPIException(JsAPIErrorCode.REPORT_NOT_FOUND);
                }
            }
            // reqId and wsName are escaped for single-quoted JavaScript literals while the ID is
            // written bare, giving a number or the word null.
            script = "yellowfin.reports.reportIdLoaded('" +
                UtilString.convertToJavaScriptString(reqId, false) + "', '" +
                UtilString.convertToJavaScriptString(wsName, false) + "', " +
                reportId + ");";
        }
        catch (JsAPIException e)
        {
            try
            {
                JSONObject exobj = e.getInfo();
                exobj.put("reqId", reqId);
                script = "yellowfin.reports.reportLoadError(" + exobj + ");";
            }
            catch (JSONException ex)
            {
                script = "yellowfin.reports.reportLoadError({});";
            }
        }
        catch (Exception e)
        {
            log.error("Error: " + e, e);
            try
            {
                JsAPIException ee = new JsAPIException(JsAPIErrorCode.OTHER_ERROR, e);
                JSONObject exobj = ee.getInfo();
                exobj.put("reqId", reqId);
                script = "yellowfin.reports.reportLoadError(" + exobj + ");";
            }
            catch (JSONException ex)
            {
                script = "yellowfin.reports.reportLoadError({});";
            }
        }
        return new JsAPIResponse(script, "text/javascript");    
    }

    /**
     * Full load of one report for display: optional logon, report resolution, bookmark or filter
     * setup, a fresh run, HTML rendering and a JSON payload of HTML fragments and metadata handed
     * to the reportLoaded callback. The report is run on every call, even when its context already
     * has results. Failures become reportLoadError tagged with reqId, and a required logon reaches
     * dispatchCommand.
     */
    @SuppressWarnings("unchecked")
    private JsAPIResponse handleLoadReport(JsAPIRequest request) throws LogonRequiredException
    {
        String reqId = null;
        Integer reportId  = null;
        try
        {
            try
            {
                HttpSession session = request.getRequest().getSession();

                String username = request.getRequest().getParameter("username");
                String password = request.getRequest().getParameter("password");
                String token = request.getRequest().getParameter("token");
                ArrayList<Cookie> cookies = null;

                // Credentials or a token in the request log the user on before anything else, so
                // the SessionData read just after reflects that logon; the cookies it returns are
                // kept for the final response.
                if ((username != null && username.trim().length() > 0) ||
                    (token != null && token.trim().length() > 0))
                {
                    JsAPI2AuthHandler jsAPIAuthHandler = new JsAPI2AuthHandler();
                    cookies = (ArrayList<Cookie>)jsAPIAuthHandler.logonUser(request, username, password, token).get("COOKIES");
                }
                
                SessionBean sessionData = (SessionBean)session.getAttribute("SessionData");
                
                reqId = request.getRequest().getParameter("reqId");
                if (reqId == null || reqId.trim().length() == 0)
                {
                    log.debug("No reqId specified");
                    throw new JsAPIException(JsAPIErrorCode.INVALID_REQUEST);
                }
                try
                {
                    reportId = Integer.valueOf(request.getRequest().getParameter("reportId"));
                }
                catch (Exception e)
                {}
                String wsName = request.getRequest().getParameter("wsName");
                // A web service name is consulted only when no usable numeric ID was given, so a
                // valid reportId wins over wsName.
                if ((reportId == null || Const.ZERO.equals(reportId)) && wsName != null && wsName.trim().length() > 0)
                {
                    reportId = MIReportProcess.loadReportId(null, ONE, ONE, wsName, false);
                    if (reportId == null)
                    {
                        log.debug("Report not found for wsName: " + wsName);
                        throw new JsAPIException(JsAPIErrorCode.REPORT_NOT_FOUND);
                    }
                }
                if (reportId == null || Const.ZERO.equals(reportId))
                {
                    log.debug("No reportId specified");
                    throw new JsAPIException(JsAPIErrorCode.NO_REPORTID);
                }

                // Registering the dashboard UUID before getReportContext is what makes the context
                // come from the dashboard; the entry stays in the session, so later commands for
                // this report ID also go through that dashboard.
                String dashUUID = request.getRequest().getParameter("dashUUID");
                if (dashUUID != null && dashUUID.trim().length() > 0)
                {
                    Map<Integer, String> dashboardMap = (Map<Integer, String>)session.getAttribute(DASHBOARDMAP_KEY);
                    if (dashboardMap == null)
                    {
                        dashboardMap = new HashMap<Integer, String>();
                        session.setAttribute(DASHBOARDMAP_KEY, dashboardMap);
                    }
                    dashboardMap.put(reportId, dashUUID);
                }
                
                // reload parses as false when absent; canChangeDisplay is true when absent, but
                // any present value other than true, in any letter case, turns it off.
                boolean reload = Boolean.parseBoolean(request.getRequest().getParameter("reload"));
                String p = request.getRequest().getParameter("canChangeDisplay");
                boolean canChangeDisplay = p == null || Boolean.parseBoolean(p);
                
                ReportContext reportContext = getReportContext(request, reqId, reportId, reload);
                ReportWrapperBean report = reportContext.getReport();
                TranslationCache tc = TranslationCache.getInstance(sessionData);
                
                // A snapshot is used only when its instance belongs to this report's header ID;
                // the next run then uses that stored instance. An unknown or foreign UUID is
                // silently ignored.
                String snapshotUUID = request.getRequest().getParameter("snapshotUUID");
                if (snapshotUUID != null)
                {
                    ReportInstanceBean instance = BookmarkProcess.loadBookmarkByUUID(null, snapshotUUID);
                    if (instance != null && instance.getReportId().equals(report.getReportHeader().getReportId()))
                    {
                        report.setNextRunInstance(instance.getReportInstanceId());
                    }
                }
                
                String bookmarkUUID = request.getRequest().getParameter("bookmarkUUID");
                ReportInstanceBean bookmarkUUIDBean = null;
                if (bookmarkUUID != null)
                {
                    // A bookmark that belongs to another report is discarded, as if none were
                    // sent.
                    bookmarkUUIDBean = BookmarkProcess.loadBookmarkByUUID(null, bookmarkUUID);
                    if (bookmarkUUIDBean == null || !bookmarkUUIDBean.getReportId().equals(report.getReportHeader().getReportId()))
                        bookmarkUUIDBean = null;
                }
                
                // A valid bookmark supplies the filter state, so request filter parameters are
                // applied only when there is none. Filters and then parameters are applied with
                // matchByValue, so a dropdown value may be given by its label, and with
                // skipIfMissing, so filters not named in the request keep their current values.
                if (bookmarkUUIDBean != null)
                {
                    ActionErrors errors = BookmarkProcess.setupReportForBookmark(null, report,
                                                bookmarkUUIDBean.getReportInstanceId());
                    if (errors != null)
                    {
                        log.debug("Error setting up bookmark");
                        throw new JsAPIException(JsAPIErrorCode.ERROR_LOADING_REPORT);
                    }
                }
                else
                {
                    for (PromptFilter pf : MIReportProcess.getPromptFilters(report, sessionData))
                    {
                        applyPromptFilter(request, report, pf, true, true);
                    }
                    for (PromptFilter pf : MIReportProcess.getPromptParameters(report, sessionData))
                    {
                        applyPromptFilter(request, report, pf, true, true);
                    }
                }
                
                String ownerType = null;
                Integer ownerId = null;
                String timeZoneCode = null;
                // Signed-in non-guest users run the report as themselves in their own time zone;
                // guests run it as owner type ORGANISATION with ID 1 and a null time zone code.
                if (sessionData != null && !sessionData.getCurrRole().isGuest())
                {
                    ownerType = "PERSON";
                    ownerId = sessionData.getPrsnBean().getIpPerson();
                    timeZoneCode = sessionData.getUserLocalTimeZoneCode();
                }
                else
                {
                    ownerType = "ORGANISATION";
                    ownerId = ONE;
                }
                ReportRunner reportRunner = new ReportRunner(report, ownerId, ownerType, ONE, ONE,
                        request.getRequest().getRemoteHost(), sessionData, ReportRunner.RunMode.Report, timeZoneCode);
                // Unlike ensureReportRun this always runs, so the filter, bookmark and snapshot
                // changes made above take effect.
                ActionErrors errors = reportRunner.runReport();
                if (errors != null)
                {
                    log.debug("Error running report");
                    throw new JsAPIException(JsAPIErrorCode.ERROR_RUNNING_REPORT);
                }
                sessionData.setReportRun(reportId);
                
                // When the run produced a SNAPSHOT instance, the filter, time-selection and GIS
                // navigation fragments are left out of the payload below.
                boolean snapshotRun = report.getLastRunInstance() != null &&
                    "SNAPSHOT".equals(report.getLastRunInstance().getReportStatusCode());

                boolean effectiveSeriesSelectionVisible = true;
                boolean effectiveTimeSelectVisible = true;
                // Inside a dashboard the dashboard decides whether this report's series selection
                // is shown, and a dashboard with its own time-unit selection hides the report's.
                if (dashUUID != null && dashUUID.trim().length() > 0)
                {
                    JsAPI2DashHandler jsAPI2DashHandler = new JsAPI2DashHandler();
                    DashboardTabForm dashboard = jsAPI2DashHandler.ensureDashLoaded(request, reqId, dashUUID, false);
                    if (dashboard != null)
                    {
                        effectiveSeriesSelectionVisible = dashboard.isSeriesSelVisible(report);
                        if (dashboard.getHasTimeUnitSelection())
                            effectiveTimeSelectVisible = false;
                        if ("ANALYTIC".equals(dashboard.getRgb().getGroupTypeCode()))
                        {
                        }
                    }
                }
                
                // Both option objects come from the request's size, display and map parameters.
                // renderer.render must run before getHtml is read, while jsRenderer produces the
                // side fragments from the same component tree.
                JsAPIRenderOptions renderOptions = buildRenderOptions(request, reportContext);
                HtmlOutputOptions outputOptions = buildHtmlOutputOptions(request, reportContext);
                HtmlComponentRenderer renderer = new HtmlComponentRenderer(reportContext, renderOptions, outputOptions);
                ReportComponent reportComponent = ReportComponent.create(reportContext, renderOptions);
                JsAPIHtmlRenderer jsRenderer = new JsAPIHtmlRenderer(reportContext, sessionData, request.getBaseURL(),
                        renderOptions, reportComponent);
                renderer.render(reportComponent);
                
                JSONObject obj = new JSONObject();
                obj.put("reqId", reqId);
                obj.put("reportId", reportId);

                obj.put("success", Boolean.TRUE);
                obj.put("runerror", report.getRunError());
                obj.put("runwarnings", report.getWarnings());
                obj.put("rundate", new Date());
                obj.put("html", renderer.getHtml());
                // The argument is true only for a standalone load, that is when no dashUUID
                // parameter was found in the map.
                obj.put("infohtml", jsRenderer.renderInfo(dashUUID == null));
                if (!snapshotRun)
                    obj.put("filterhtml", jsRenderer.renderFilters());
                obj.put("sectionhtml", jsRenderer.renderSections());
                obj.put("pagehtml", jsRenderer.renderPageLinks());
                if (effectiveSeriesSelectionVisible)
                {
                    obj.put("serieshtml", jsRenderer.renderSeriesSelection());
                    obj.put("seriestype", jsRenderer.getSeriesSelectionType());
                    obj.put("serieschartkey", jsRenderer.getSeriesSelectionChartKey());
                    obj.put("seriesinitialscroll", jsRenderer.getSeriesSelectionInitialScroll());
                }
                obj.put("exporthtml", jsRenderer.renderExport());
                if (effectiveTimeSelectVisible && !snapshotRun)
                    obj.put("timeselhtml", jsRenderer.renderTimeSelection());
                if (!snapshotRun)
                    obj.put("gisnavhtml", jsRenderer.renderGISNav());
                // Title, description and category names go through the translation cache keyed by
                // publish UUID or category code, with the stored text passed in; reportUpdateDate
                // is the GMT last-modified stamp turned into a Date, and reportModifier is the
                // full name loaded for the last modifier's person ID.
                obj.put("reportTitle", tc.getReportName(report.getReportHeader().getPublishUUID(), report.getReportHeader().getReportName()));
                obj.put("reportDesc", tc.getReportDescription(report.getReportHeader().getPublishUUID(), report.getReportHeader().getReportDescription()));
                obj.put("reportUpdateDate", i4DateTime.getAsCalendar(report.getReportHeader().getLastModifiedGMTDateTime(), "GMT").getTime());
                StringHolder prsnName = new StringHolder();
                PersonProcess.loadFullName(null, report.getReportHeader().getIpLastModifier(), prsnName);
                obj.put("reportModifier", prsnName.value());
                OrgCache orgCache = OrgCache.getInstance();
                String tempDesc = orgCache.getOrgRefCodeDesc(report.getCmb().getIpOrg(), "RPTCATEGORY", report.getCmb().getContentTypeCode());
                obj.put("reportCategory", tc.getReportCategoryCode(report.getCmb().getContentTypeCode(), report.getCmb().getIpOrg(), tempDesc));
                tempDesc = orgCache.getOrgRefCodeDesc(report.getCmb().getIpOrg(), "RPTSUBCATEGORY", report.getCmb().getContentCode());
                obj.put("reportSubCategory", tc.getReportSubCategoryCode(report.getCmb().getContentCode(), report.getCmb().getIpOrg(), tempDesc));
                
                obj.put("filters", buildFilterJson(report, sessionData));
                
                // display mirrors the template chosen in buildRenderOptions: REPORT means table,
                // any other template means chart. canChangeDisplay further requires a
                // REPORTANDCHART report with a usable chart, the same case in which
                // buildRenderOptions honours the display parameter.
                if ("REPORT".equals(renderOptions.getReportDisplayTemplate()))
                    obj.put("display", "table");
                else
                    obj.put("display", "chart");
                obj.put("canChangeDisplay", canChangeDisplay &&
                                            "REPORTANDCHART".equals(report.getReportHeader().getReportTemplateCode()) &&
                                            report.hasUsableChart());
                
                // embedLink is built without an instance; embedLinkEsc passes the last run
                // instance and is XML-escaped for use inside markup.
                obj.put("embedLink", report.getExternalApiURL(ONE, false, null, report.getDefaultChartId()));
                obj.put("embedLinkEsc", UtilString.xmlEscape(report.getExternalApiURL(ONE, false, report.getLastRunInstance(), report.getDefaultChartId()), true));

                // Slider data is sent only when createDateSlider finds a single chart in the first
                // section; sideWidths is always 0.
                DateSliderComponent dateSlider = createDateSlider(reportContext, renderOptions, reportComponent);
                if (dateSlider != null)
                {
                    JSONObject slider = new JSONObject();
                    slider.put("lowIndex", dateSlider.getDsi().getStartIndex());
                    slider.put("highIndex", dateSlider.getDsi().getEndIndex());
                    slider.put("lowIndexSet", dateSlider.getDsi().isStartIndexSet());
                    slider.put("highIndexSet", dateSlider.getDsi().isEndIndexSet());
                    slider.put("sideWidths", 0);
                    slider.put("dateFormat", dateSlider.getDsi().getDateFormat());
                    slider.put("dateValues", dateSlider.getDsi().getDateValues());
                    obj.put("slider", slider);
                }
                
                // Map data goes out only when the output options allow interactive maps, which
                // follows the google request parameter, and only when a map chart is found.
                if (outputOptions.isAllowInteractiveGoogleMaps())
                {
                    GoogleMapChartComponent gmc = findGoogleMapComponent(reportComponent);
                    if (gmc != null)
                    {
                        obj.put("gmapData", gmc.toJSONObject());
                    }
                }
                
                // JSONObject.put with a null value leaves the key out, so dashUUID, like any null
                // run error, is absent from a standalone payload.
                obj.put("dashUUID", dashUUID);
                
                String script = "yellowfin.reports.reportLoaded(" + obj + ");";
                JsAPIResponse response = new JsAPIResponse(script, "text/javascript");
                // Cookies from a logon done in this request are attached here; handleRequest adds
                // the ensureSession cookies on top.
                if (cookies != null)
                {
                    for (Cookie cookie : cookies)
                        response.addCookie(cookie);
                }
                return response;
            }
            catch (JsAPIException e)
            {
                //reported as a reportLoadError by the outer handler
                throw e;
            }
            catch (LogonRequiredException e)
            {
                //allow LogonRequiredException to be handled in the caller
                throw e;
            }
            catch (Exception e)
            {
                log.error("Error: " + e, e);
                throw new JsAPIException(JsAPIErrorCode.OTHER_ERROR, e);
            }
        }
        catch (JsAPIException e)
        {
            String script;
            try
            {
                JSONObject exobj = e.getInfo();
                exobj.put("reqId", reqId);
                script = "yellowfin.reports.reportLoadError(" + exobj + ");";
            }
            catch (JSONException ex)
            {
                script = "yellowfin.reports.reportLoadError({});";
            }
            return new JsAPIResponse(script, "text/javascript");
        }
    }

    /**
     * Describes every prompt parameter and then every prompt filter as one JSON object each, in
     * that order, carrying identity, type, display mode, operator, current values and flags. A
     * first pass collects the IDs that some filter names as its parent so those can be flagged
     * too, and dropdown filters also list their options.
     */
    private ArrayList<JSONObject> buildFilterJson(ReportWrapperBean report, SessionBean sessionData) throws Exception
    {
        JSONObject fi = null;
        ArrayList<JSONObject> filters = new ArrayList<JSONObject>();
        
        //build list of filter IDs that other filters have dependencies on
        ArrayList<PromptFilter> allFilters = new ArrayList<PromptFilter>(MIReportProcess.getPromptParameters(report, sessionData));
        allFilters.addAll(MIReportProcess.getPromptFilters(report, sessionData));
        // Used as a set of parent IDs; each value repeats its key.
        Map<Integer, Integer> dependencyFilterIds = new HashMap<Integer, Integer>();
        for (PromptFilter pf : allFilters)
        {
            if (pf.getParentFilterId() != null)
                dependencyFilterIds.put(pf.getParentFilterId(), pf.getParentFilterId());
        }
        
        for (PromptFilter pf : allFilters)
        {
            fi = new JSONObject();
            fi.put("filterId", pf.getFilterId());
            fi.put("filterUUID", pf.getFilterUUID());
            fi.put("nativeType", pf.getNativeType());
            fi.put("formatter", pf.getFormatter());
            fi.put("description", pf.getDescription());
            fi.put("operator", pf.getOperator());
            fi.put("dateRange", pf.isDateRange());
            fi.put("datePreset", pf.isDatePreset());
            fi.put("display", pf.getDisplay());
            fi.put("parentFilterId", pf.getParentFilterId());
            fi.put("parentAccessFilterCode", pf.getParentAccessFilterCode());
            fi.put("value1", pf.getValue1());
            fi.put("value2", pf.getValue2());
            fi.put("valueUnitCode", pf.getValueUnitCode());
            fi.put("list", pf.isList());
            fi.put("between", pf.isBetween());
            // dependencies is true when the filter reports dependencies of its own or another
            // filter names it as parent: if filter 7 names 3 as its parent, filter 3 is flagged
            // through the parent set even when its own hasDependencies is false.
            fi.put("dependencies", pf.hasDependencies() || dependencyFilterIds.containsKey(pf.getFilterId()));
            // Parameters are always shown; filters follow the report's own display setting.
            if (pf.isParameter())
                fi.put("displayed", Boolean.TRUE);
            else
                fi.put("displayed", report.shouldDisplayFilter(pf.getFilterId()));
            
            ArrayList<KeyValuePair> pairs = null;
            if (pf.isDropdownList())
            {
                // Options are fetched with the same flags applyPromptFilter uses when validating;
                // a null list is sent as an empty array so a dropdown always carries listValues.
                pairs = MIReportProcess.getPromptFilterOptions(report, pf, sessionData, false, false);
                if (pairs == null)
                    pairs = new ArrayList<KeyValuePair>();
                fi.put("listValues", pairs);
            }
            filters.add(fi);
        }
        
        return filters;
    }
    
    /**
     * Serves an image of a report named by reportId and key, or one of the web application's
     * /images folder named by fn. Never fails: any error, or a missing image, produces the
     * placeholder PNG. A missing MIME type defaults to image/png.
     */
    private JsAPIResponse handleImage(JsAPIRequest request)
    {
        BinaryObject image = null;
        ReportContext reportContext = null;
        Integer reportId = null;
        try
        {
            // A missing or bad reportId, a needed logon, or any load or run failure is only
            // logged, so the request still falls through to the /images lookup and the
            // placeholder.
            reportId = Integer.valueOf(request.getRequest().getParameter("reportId"));
            reportContext = ensureReportRun(request, null, reportId, false);
            if (reportContext == null)
                log.debug("No report!");
        }
        catch (Exception e)
        {
            log.debug("Error getting report " + reportId + ": " + e, e);
        }
        String imageName = request.getRequest().getParameter("key");
        if (reportContext != null)
        {
            // key names an image embedded in the report context.
            image = reportContext.getEmbeddedImage(imageName);
            if (image == null)
                log.debug("No image!");
        }
        String fileName = request.getRequest().getParameter("fn");
        // The fn fallback is used only when no report image was found. The pattern allows word
        // characters and hyphens in dot-separated parts, so param_button_blue.png passes while
        // ../x.png, a/b.png and a..b fail, which keeps the lookup to files directly inside
        // /images.
        if (image == null && fileName != null && fileName.matches("[\\w-]+(\\.[\\w-]+)*"))
        {
            ServletContext servletContext = request.getRequest().getServletContext();
            try (InputStream in = servletContext.getResourceAsStream("/images/" + fileName))
            {
                if (in != null)
                    image = new BinaryObject(fileName, IOUtils.toByteArray(in), servletContext.getMimeType(fileName));
            }
            catch (IOException e)
            {
                log.debug("Error reading image " + fileName + ": " + e, e);
            }
        }
        if (image == null)
        {
            log.debug("Unable to load report image " + imageName + " for report " + reportId);
            image = new BinaryObject("", ConstImages.UnknownFormatImage, "image/png");
        }

        if (image.getMimeType() == null)
            image.setMimeType("image/png");
        return new JsAPIResponse((byte[])image.getBinaryData(), image.getMimeType());
    }

    private JsAPIResponse handleCommonCss(JsAPIRequest request) throws Exception
    {
        StringBuilder css = new StringBuilder();
        css.append(request.readResource("/css/jsapi/reports.css"));
        css.append(request.readResource("/css/reportoutput.css"));
        
        Map<String, String> m;
        
        m = new HashMap<String, String>();
        m.put("background", "transparent url(" + request.getBaseURL() + "?cmd=img&fn=param_button_black.png) top left no-repeat");
        css.append(StyleUtil.styleMapToCSS(".dialblack", m));

        m = new HashMap<String, String>();
        m.put("background", "transparent url(" + request.getBaseURL() + "?cmd=img&fn=param_button_grey.png) top left no-repeat");
        css.append(StyleUtil.styleMapToCSS(".dialgrey", m));

        m = new HashMap<String, String>();
        m.put("background", "transparent url(" + request.getBaseURL() + "?cmd=img&fn=param_button_blue.png) top left no-repeat");
        css.append(StyleUtil.styleMapToCSS(".dialblue", m));

        m = new HashMap<String, String>();
        m.put("background", "transparent url(" + request.getBaseURL() + "?cmd=img&fn=param_button_dot.png) top left no-repeat");
        css.append(StyleUtil.styleMapToCSS(".dot", m));

        m = new HashMap<String, String>();
        m.put("background", "transparent url(" + request.getBaseURL() + "?cmd=img&fn=slider_bar_sm.gif) repeat-x");
        css.append(StyleUtil.styleMapToCSS(".paramslider", m));

        m = new HashMap<String, String>();
        m.put("background", "transparent url(" + request.getBaseURL() + "?cmd=img&fn=param_slide_blue.png) repeat-x");
        css.append(StyleUtil.styleMapToCSS(".parambarblue", m));

        m = new HashMap<String, String>();
        m.put("background", "transparent url(" + request.getBaseURL() + "?cmd=img&fn=param_slide_grey.png) repeat-x");
        css.append(StyleUtil.styleMapToCSS(".parambargrey", m));

        m = new HashMap<String, String>();
        m.put("background", "transparent url(" + request.getBaseURL() + "?cmd=img&fn=param_slide_black.png) repeat-x");
        css.append(StyleUtil.styleMapToCSS(".parambarblack", m));
        
        return new JsAPIResponse(css.toString(), "text/css");
    }

    /**
     * Report-specific stylesheet from CSSRenderer, built with the same render and output options
     * as the HTML. Any failure to get or run the report yields an empty text/css body rather than
     * an error, so a page linking this stylesheet still loads.
     */
    private JsAPIResponse handleCss(JsAPIRequest request) throws Exception
    {
        ReportContext reportContext = null;
        try
        {
            Integer reportId = Integer.valueOf(request.getRequest().getParameter("reportId"));
            reportContext = ensureReportRun(request, null, reportId, false);
        }
        catch (Exception e)
        {
            log.debug("Error getting report for stylesheet: " + e, e);
        }
        if (reportContext == null)
            return new JsAPIResponse("", "text/css");
        CSSRenderer cssRenderer = new CSSRenderer(reportContext);
        String css = cssRenderer.renderCSS(buildRenderOptions(request, reportContext), buildHtmlOutputOptions(request, reportContext));
        return new JsAPIResponse(css, "text/css");
    }

    /**
     * Turns the request's size and display parameters into render options for this report. height
     * and width are each reduced by 2, so height=302 gives 300, and a missing or non-numeric value
     * leaves 0; fitTableWidth defaults to true when absent.
     */
    private JsAPIRenderOptions buildRenderOptions(JsAPIRequest request, ReportContext reportContext)
    {
        int height = 0;
        int width = 0;
        boolean fitWidth = true;
        try
        {
            height = Integer.parseInt(request.getRequest().getParameter("height")) - 2;
        }
        catch (Exception e)
        {
        }
        try
        {
            width = Integer.parseInt(request.getRequest().getParameter("width")) - 2;
        }
        catch (Exception e)
        {
        }
        String param = request.getRequest().getParameter("fitTableWidth");
        if (param != null)
        {
            fitWidth = Boolean.parseBoolean(param);
        }
        ReportWrapperBean report = reportContext.getReport();
        String reportTemplate = report.getReportHeader().getReportTemplateCode();
        // Only REPORTANDCHART reports have a choice: with a usable chart they render as CHART
        // unless display=table, in any letter case, asks for REPORT, and without one they always
        // render as REPORT. Other template codes pass through unchanged.
        if ("REPORTANDCHART".equals(reportTemplate))
        {
            if (report.hasUsableChart())
            {
                reportTemplate = "CHART";
                String display = request.getRequest().getParameter("display");
                if (display == null)
                    display = "";
                if (display.equalsIgnoreCase("table"))
                    reportTemplate = "REPORT";
            }
            else
            {
                reportTemplate = "REPORT";
            }
        }
        JsAPIRenderOptions renderOptions = new JsAPIRenderOptions(
                request.getRequest().getSession(), report, width, height, fitWidth, reportTemplate);
        return renderOptions;
    }
    
    /**
     * The google parameter enables interactive map output only when it equals true, ignoring case;
     * absent means false.
     */
    private HtmlOutputOptions buildHtmlOutputOptions(JsAPIRequest request, ReportContext reportContext)
    {
        HtmlOutputOptions outputOptions =
            new JsAPIHtmlOutputOptions(reportContext, Boolean.parseBoolean(request.getRequest().getParameter("google")),
                    request.getBaseURL());
        return outputOptions;
    }
    
    /**
     * Prepares an export without producing a file: it runs the report if needed and replies with
     * exportReady, after which the file is fetched with cmd=download. The cmd value that routed
     * here is not read. Other problems become exportFailed tagged with reqId; a
     * LogonRequiredException escapes to dispatchCommand.
     */
    private JsAPIResponse handleExport(JsAPIRequest request) throws LogonRequiredException
    {
        String reqId = request.getRequest().getParameter("reqId");
        Integer reportId  = null;
        String script = null;
        
        try
        {
            try
            {
                reportId = Integer.valueOf(request.getRequest().getParameter("reportId"));
            }
            catch (Exception e)
            {}
            if (reportId == null)
                throw new JsAPIException(JsAPIErrorCode.NO_REPORTID);
            SessionBean sessionData = (SessionBean)request.getRequest().getSession().getAttribute("SessionData");
            if (sessionData == null)
                throw new LogonRequiredException(reqId, reportId);
            
            ensureReportRun(request, reqId, reportId, false);
            
            script = "yellowfin.reports.exportReady('" + UtilString.convertToJavaScriptString(reqId, false) + "');";
        }
        catch (JsAPIException e)
        {
            try
            {
                JSONObject exobj = e.getInfo();
                exobj.put("reqId", reqId);
                script = "yellowfin.reports.exportFailed(" + exobj + ");";
            }
            catch (JSONException ex)
            {
                script = "yellowfin.reports.exportFailed({});";
            }
        }
        catch (LogonRequiredException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // Other failures are reported as OTHER_ERROR without the cause.
            JsAPIException ee = new JsAPIException(JsAPIErrorCode.OTHER_ERROR);
            try
            {
                JSONObject exobj = ee.getInfo();
                exobj.put("reqId", reqId);
                script = "yellowfin.reports.exportFailed(" + exobj + ");";
            }
            catch (JSONException ex)
            {
                script = "yellowfin.reports.exportFailed({});";
            }
        }
        return new JsAPIResponse(script, "text/javascript");    
    }
    
    /**
     * Produces the export file for the fmt parameter from the report's cached run, running it
     * first if there is no result set. Unlike the script handlers it answers every error, a
     * required logon included, with a plain HTTP 500 whose body carries the exception text.
     */
    private JsAPIResponse handleDownload(JsAPIRequest request)
    {
        try
        {
            String fmt = request.getRequest().getParameter("fmt");
            Integer reportId = null;
            try
            {
                reportId = Integer.valueOf(request.getRequest().getParameter("reportId"));
            }
            catch (Exception e)
            {}
            if (reportId == null)
                throw new JsAPIException(JsAPIErrorCode.NO_REPORTID);
            SessionBean sessionData = (SessionBean)request.getRequest().getSession().getAttribute("SessionData");
            if (sessionData == null)
                throw new LogonRequiredException(null, reportId);
            
            ReportContext reportContext = ensureReportRun(request, null, reportId, false);
            ReportWrapperBean report = reportContext.getReport();

            byte[] data = null;
            String mime = null;

            if (fmt == null)
                fmt = "";
            // The extension is the lower-cased fmt, so "PDF" gives "pdf". XLS and XLSX both
            // produce a workbook named .xlsx, and DOC a document named .docx.
            String extension = fmt.toLowerCase();
            if ("DOC".equalsIgnoreCase(fmt))
            {
                // DOC renders through the DOCX renderer using the same report layout model as PDF.
                DocRenderOptions opt = new DocRenderOptions();
                PdfLayoutModelReportImpl m = new PdfLayoutModelReportImpl(reportContext, null, true);
                DocxReportRenderer renderer = new DocxReportRenderer(reportContext, opt, m, false);
                data = renderer.renderReport();
                mime = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                extension = "docx";
            }
            else if ("PDF".equalsIgnoreCase(fmt))
            {
                PdfLayoutModelReportImpl m = new PdfLayoutModelReportImpl(reportContext, null, true);
                data = new MIReportProcess().exportPdf(reportContext, m, false, true);
                mime = "application/pdf";
            }
            else if ("XLS".equalsIgnoreCase(fmt) || "XLSX".equalsIgnoreCase(fmt))
            {
                data = XlsRenderer.render(report, sessionData);
                mime = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                extension = "xlsx";
            }
            else if ("CSV".equalsIgnoreCase(fmt))
            {
                data = MIReportProcess.renderCsv(reportContext);
                mime = "text/comma-separated-values";
            }
            else if ("TXT".equalsIgnoreCase(fmt))
            {
                data = MIReportProcess.renderText(reportContext);
                mime = "text/tab-separated-values";
            }
            else
            {
                log.warn("Unknown export format: " + fmt);
                throw new JsAPIException(JsAPIErrorCode.INVALID_REQUEST);
            }
            // An empty render counts as a failed run instead of being sent as a zero-length file.
            if (data == null || data.length == 0)
                throw new JsAPIException(JsAPIErrorCode.ERROR_RUNNING_REPORT);

            JsAPIResponse response = new JsAPIResponse(data, mime);
            // The file name is the report name, " - ", today's date from the session's day, month
            // and year formatter, and the extension chosen above.
            SimpleDateFormat dateFormatter = sessionData.makeDateFormatter("dd", "MMM", "yyyy", " ");

            String fileName = report.getReportHeader().getReportName() + " - " + dateFormatter.format(new java.util.Date()) + "." + extension;
            // The name can hold any character of the report name, so contentDispositionFilename
            // encodes it before it goes into the attachment header.
            String extendedDisposition = this.contentDispositionFilename(fileName); 
            response.addHeader("Content-Disposition", "attachment; " + extendedDisposition);
            
            return response;
        }
        catch (Exception e)
        {
            log.error("Error exporting report: " + e, e);
            return new JsAPIResponse(500, "Error exporting report: " + e);
        }
    }

    /**
     * Chooses the Content-Disposition filename form. A pure US-ASCII name is sent as
     * filename=name, quoted when it holds a space, so Q1 Report.pdf becomes filename="Q1
     * Report.pdf". Anything else uses the extended filename* form with UTF-8 percent-encoding;
     * URLEncoder writes spaces as +, which are then changed to %20, so Café 1.pdf becomes
     * filename*=utf-8''Caf%C3%A9%201.pdf.
     */
    private String contentDispositionFilename(String fileName)
    {
        CharsetEncoder plainTextEncoder = Charset.forName("US-ASCII").newEncoder();
        String contentDisposition = null;
        if (plainTextEncoder.canEncode(fileName))
        {
            if (fileName.indexOf(' ') < 0)
                contentDisposition = "filename=" + fileName;
            else
                contentDisposition = "filename=\"" + fileName + "\"";
        }
        else
        {
            try
            {
                String filenameRFC = URLEncoder.encode(fileName, "UTF-8");
                filenameRFC = filenameRFC.replaceAll("\\+", "%20");
                contentDisposition = "filename*=utf-8''" + filenameRFC;
            }
            catch (UnsupportedEncodingException e)
            {}
        }
        return contentDisposition;
    }

    /**
     * Replaces the report's filter values from the request and returns the re-rendered filter
     * panel and filter JSON through setFiltersFinished; it does not run the report. matchByValue
     * and skipIfMissing are both false, so a dropdown value must be an option key, and a filter
     * absent from the request is processed from a null value instead of being left alone. Errors
     * become setFiltersError tagged with reqId.
     */
    private JsAPIResponse handleSetFilters(JsAPIRequest request)
        throws LogonRequiredException
    {
        String reqId = null;
        Integer reportId = null;
        String script = null;
        try
        {
            try
            {
                reqId = request.getRequest().getParameter("reqId");
                if (reqId == null || reqId.trim().length() == 0)
                {
                    log.debug("No reqId specified");
                    throw new JsAPIException(JsAPIErrorCode.INVALID_REQUEST);
                }
                try
                {
                    reportId = Integer.valueOf(request.getRequest().getParameter("reportId"));
                }
                catch (Exception e)
                {}
                if (reportId == null || Const.ZERO.equals(reportId))
                {
                    log.debug("No reportId specified");
                    throw new JsAPIException(JsAPIErrorCode.NO_REPORTID);
                }
                SessionBean sessionData = (SessionBean)request.getRequest().getSession().getAttribute("SessionData");
                if (sessionData == null)
                    throw new LogonRequiredException(reqId, reportId);

                ReportContext reportContext = getReportContext(request, reqId, reportId, false);
                ReportWrapperBean report = reportContext.getReport();

                for (PromptFilter pf : MIReportProcess.getPromptFilters(report, sessionData))
                {
                    applyPromptFilter(request, report, pf, false, false);
                }
                for (PromptFilter pf : MIReportProcess.getPromptParameters(report, sessionData))
                {
                    applyPromptFilter(request, report, pf, false, false);
                }
                
                // Only the filter fragment is rendered, from a fresh component tree built on the
                // updated filter state.
                JsAPIRenderOptions renderOptions = buildRenderOptions(request, reportContext);
                ReportComponent reportComponent = ReportComponent.create(reportContext, renderOptions);
                JsAPIHtmlRenderer jsRenderer = new JsAPIHtmlRenderer(reportContext, sessionData,
                        request.getBaseURL(), renderOptions, reportComponent);
                String filterHtml = jsRenderer.renderFilters();
                
                JSONObject obj = new JSONObject();
                obj.put("reqId", reqId);
                obj.put("reportId", reportId);
                obj.put("filterhtml", filterHtml);
                obj.put("filters", buildFilterJson(report, sessionData));
                script = "yellowfin.reports.setFiltersFinished(" + obj + ");";
            }
            catch (JsAPIException e)
            {
                //reported as a setFiltersError by the outer handler
                throw e;
            }
            catch (LogonRequiredException e)
            {
                //allow LogonRequiredException to be handled in the caller
                throw e;
            }
            catch (Exception e)
            {
                log.error("Error: " + e, e);
                throw new JsAPIException(JsAPIErrorCode.OTHER_ERROR, e);
            }
        }
        catch (JsAPIException e)
        {
            try
            {
                JSONObject exobj = e.getInfo();
                exobj.put("reqId", reqId);
                script = "yellowfin.reports.setFiltersError(" + exobj + ");";
            }
            catch (JSONException ex)
            {
                script = "yellowfin.reports.setFiltersError({});";
            }
        }
        return new JsAPIResponse(script, "text/javascript");
    }
    
    /**
     * Stores the slider's start and end strings on the report bean as given, without parsing them
     * or running the report, and answers with reportCmdFinished for the same report, as after a
     * command that kept the display. Errors are rethrown and reported by dispatchCommand's generic
     * API error script rather than a reqId-tagged callback.
     */
    private JsAPIResponse handleSetDateSlider(JsAPIRequest request)
        throws LogonRequiredException, JsAPIException
    {
        String reqId = null;
        Integer reportId = null;
        try
        {
            reqId = request.getRequest().getParameter("reqId");
            if (reqId == null || reqId.trim().length() == 0)
            {
                log.debug("No reqId specified");
                throw new JsAPIException(JsAPIErrorCode.INVALID_REQUEST);
            }
            try
            {
                reportId = Integer.valueOf(request.getRequest().getParameter("reportId"));
            }
            catch (Exception e)
            {}
            if (reportId == null || Const.ZERO.equals(reportId))
            {
                log.debug("No reportId specified");
                throw new JsAPIException(JsAPIErrorCode.NO_REPORTID);
            }
            SessionBean sessionData = (SessionBean)request.getRequest().getSession().getAttribute("SessionData");
            if (sessionData == null)
                throw new LogonRequiredException(reqId, reportId);

            ReportContext reportContext = getReportContext(request, reqId, reportId, false);
            ReportWrapperBean report = reportContext.getReport();

            report.setSliderStartDate(request.getRequest().getParameter("start"));
            report.setSliderEndDate(request.getRequest().getParameter("end"));
            
            JSONObject obj = new JSONObject();
            obj.put("reqId", reqId);
            obj.put("reportId", reportId);
            obj.put("displayReportId", reportId);
            String script = "yellowfin.reports.reportCmdFinished(" + obj + ");";
            return new JsAPIResponse(script, "text/javascript");
        }
        catch (JsAPIException e)
        {
            throw e;
        }
        catch (LogonRequiredException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            log.error("Error: " + e, e);
            throw new JsAPIException(JsAPIErrorCode.OTHER_ERROR, e);
        }
    }
        
    /**
     * Returns the series-selection description for the report's default chart, or null when that
     * chart does not allow visible series selection. When the regular lookup finds nothing it
     * tries the GIS form, which takes the display template the request resolves to.
     */
    private SeriesSelectionInfo getSeriesSelectionInfo(JsAPIRequest request, ReportContext reportContext)
    {
        ReportWrapperBean report = reportContext.getReport();
        Integer chartId = report.getDefaultChartId();
        if (!ChartUtil.isVisibleSeriesSelectionAllowed(report, chartId))
            return null;
        
        SeriesSelectionInfo info = ReportSeriesSelection.getSeriesSelectionInfo(report, chartId);
        if (info == null)
        {
            JsAPIRenderOptions renderOptions = buildRenderOptions(request, reportContext);
            info = ReportSeriesSelection.getGISSeriesSelectionInfo(report, chartId, renderOptions.getReportDisplayTemplate());
        }
        return info;
    }
    
    /**
     * Applies the series chosen by the client (series parameter) to the default chart in a way set
     * by the selection style, and when the report sits on a dashboard lets the dashboard apply the
     * choice to other reports. The response lists the IDs to refresh, this report first; when
     * series selection is unavailable nothing changes but the IDs are still returned.
     */
    @SuppressWarnings("unchecked")
    private JsAPIResponse handleSelectSeries(JsAPIRequest request)
        throws LogonRequiredException, JsAPIException
    {
        String reqId = null;
        Integer reportId = null;
        try
        {
            reqId = request.getRequest().getParameter("reqId");
            if (reqId == null || reqId.trim().length() == 0)
            {
                log.debug("No reqId specified");
                throw new JsAPIException(JsAPIErrorCode.INVALID_REQUEST);
            }
            try
            {
                reportId = Integer.valueOf(request.getRequest().getParameter("reportId"));
            }
            catch (Exception e)
            {}
            if (reportId == null || Const.ZERO.equals(reportId))
            {
                log.debug("No reportId specified");
                throw new JsAPIException(JsAPIErrorCode.NO_REPORTID);
            }
            HttpSession session = request.getRequest().getSession();
            SessionBean sessionData = (SessionBean)session.getAttribute("SessionData");
            if (sessionData == null)
                throw new LogonRequiredException(reqId, reportId);

            ReportContext reportContext = getReportContext(request, reqId, reportId, false);
            ReportWrapperBean report = reportContext.getReport();
            String selectedSereies = request.getRequest().getParameter("series");
            
            SeriesSelectionInfo seriesSelectionInfo = getSeriesSelectionInfo(request, reportContext);
            if (seriesSelectionInfo != null)
            {
                Integer chartId = report.getDefaultChartId();
                switch (seriesSelectionInfo.getType())
                {
                // Single-choice styles replace the shown list with just the chosen series, or
                // empty it when none is sent, and mark the metric choice as set.
                case SINGLECAT:
                case LEFTPANEL:
                case TOPPANEL:
                    report.getChartShowSeriesList(chartId).clear();
                    if (!UtilString.isNullOrEmpty(selectedSereies))
                        report.getChartShowSeriesList(chartId).add(selectedSereies);
                    report.setShowMetricsSet(true);
                    break;
                // For a single pie the chosen series is toggled rather than replacing the list; an
                // empty value changes nothing.
                case SINGLEPIE:
                    if (!UtilString.isNullOrEmpty(selectedSereies))
                        MIReportProcess.toggleChartMetric(chartId, report, selectedSereies);
                    break;
                case MULTIPLE:
                    // Multiple choice takes a filter-style list; empty elements are dropped
                    // walking backwards so each removal does not shift an element not yet visited.
                    // For ["x", "", "y"] the list becomes ["x", "y"], which replaces the shown
                    // list, and "x" is what the dashboard receives below; a list with no non-empty
                    // element clears the shown series.
                    List<String> selectedList = ReportFilterProcess.getFilterListElements(selectedSereies);
                    for (int i = selectedList.size() - 1; i >= 0; i--)
                    {
                        String s = selectedList.get(i);
                        if (UtilString.isNullOrEmpty(s))
                            selectedList.remove(i);
                    }
                    if (selectedList.isEmpty())
                        report.getChartShowSeriesList(chartId).clear();
                    else
                        report.setChartShowSeriesList(chartId, selectedList);
                    report.setShowMetricsSet(true);
                    if (!selectedList.isEmpty())
                        selectedSereies = selectedList.get(0);
                    break;
                default:
                    break;
                }
            }

            List<Integer> reportIds = new ArrayList<Integer>();
            reportIds.add(reportId);
            
            String dashUUID = null;
            Map<Integer, String> dashboardMap = (Map<Integer, String>)session.getAttribute(DASHBOARDMAP_KEY);
            if (dashboardMap != null)
            {
                dashUUID = dashboardMap.get(reportId);
            }
            
            // applySeriesSelection returns the IDs of other dashboard reports affected by the
            // choice, which are appended so the client redraws them too.
            if (dashUUID != null)
            {
                JsAPI2DashHandler jsAPI2DashHandler = new JsAPI2DashHandler();
                DashboardTabForm dashboard = jsAPI2DashHandler.ensureDashLoaded(request, reqId, dashUUID, false);
                reportIds.addAll(dashboard.applySeriesSelection(report, selectedSereies));
            }

            JSONObject obj = new JSONObject();
            obj.put("reqId", reqId);
            obj.put("reportIds", reportIds);
            String script = "yellowfin.reports.seriesSelFinished(" + obj + ");";
            return new JsAPIResponse(script, "text/javascript");
        }
        catch (JsAPIException e)
        {
            throw e;
        }
        catch (LogonRequiredException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            log.error("Error: " + e, e);
            throw new JsAPIException(JsAPIErrorCode.OTHER_ERROR, e);
        }
    }
    
    /**
     * Stores the gran parameter as the user's unit selection on the report bean without running
     * the report, then answers like handleSetDateSlider with reportCmdFinished for the same
     * report. There is no explicit session check here; getReportContext raises the logon exception
     * when SessionData is missing. Errors go to dispatchCommand's generic error script.
     */
    private JsAPIResponse handleSwitchGran(JsAPIRequest request)
        throws LogonRequiredException, JsAPIException
    {
        String reqId = null;
        Integer reportId = null;
        try
        {
            reqId = request.getRequest().getParameter("reqId");
            if (reqId == null || reqId.trim().length() == 0)
            {
                log.debug("No reqId specified");
                throw new JsAPIException(JsAPIErrorCode.INVALID_REQUEST);
            }
            try
            {
                reportId = Integer.valueOf(request.getRequest().getParameter("reportId"));
            }
            catch (Exception e)
            {}
            if (reportId == null || Const.ZERO.equals(reportId))
            {
                log.debug("No reportId specified");
                throw new JsAPIException(JsAPIErrorCode.NO_REPORTID);
            }

            ReportContext reportContext = getReportContext(request, reqId, reportId, false);
            ReportWrapperBean report = reportContext.getReport();

            report.setUserUnitSelection(request.getRequest().getParameter("gran"));
            
            JSONObject obj = new JSONObject();
            obj.put("reqId", reqId);
            obj.put("reportId", reportId);
            obj.put("displayReportId", reportId);
            String script = "yellowfin.reports.reportCmdFinished(" + obj + ");";
            return new JsAPIResponse(script, "text/javascript");
        }
        catch (JsAPIException e)
        {
            throw e;
        }
        catch (LogonRequiredException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            log.error("Error: " + e, e);
            throw new JsAPIException(JsAPIErrorCode.OTHER_ERROR, e);
        }
    }
    
    /**
     * Returns a binary object stored on the report bean under key, for a report brought in through
     * ensureReportRun. Any failure to resolve or run the report is swallowed and, like an unknown
     * key, answered with an empty application/octet-stream body instead of an error; a missing
     * MIME type defaults to application/octet-stream.
     */
    private JsAPIResponse handleBinary(JsAPIRequest request)
    {
        BinaryObject binary = null;
        ReportContext reportContext = null;
        Integer reportId = null;
        try
        {
            reportId = Integer.valueOf(request.getRequest().getParameter("reportId"));
            reportContext = ensureReportRun(request, null, reportId, false);
        }
        catch (Exception e)
        {
        }
        String binaryName = request.getRequest().getParameter("key");
        if (reportContext != null)
            binary = reportContext.getReport().getBinaryObject(binaryName);
        if (binary == null)
        {
            log.debug("Unable to load binary object " + binaryName + " for report " + reportId);
            return new JsAPIResponse(new byte[0], "application/octet-stream");
        }
        if (binary.getMimeType() == null)
            binary.setMimeType("application/octet-stream");
        byte[] data = null;
        // Byte arrays are sent unchanged; String content is encoded with the platform default
        // charset by getBytes().
        if (binary.getBinaryData() instanceof byte[])
            data = (byte[])binary.getBinaryData();
        else if (binary.getBinaryData() instanceof String)
            data = ((String)binary.getBinaryData()).getBytes();
        return new JsAPIResponse(data, binary.getMimeType());
    }

    /**
     * Set prompt filter values from request parameters. Parameter format is "yfFilter&lt;id&gt;" or "yfFilter&lt;uuid&gt;".
     * 
     * @param request request
     * @param report report
     * @param pf prompt filter details
     * @param matchByValue for dropdown filters, replace values that are not option keys with the key of the option
     *                     having that value, rather than eliminating them
     * @param skipIfMissing do not modify the filter unless the parameter is present
     * @throws Exception on error
     */
    private void applyPromptFilter(JsAPIRequest request, ReportWrapperBean report, PromptFilter pf,
            boolean matchByValue, boolean skipIfMissing) throws Exception
    {
        // The numeric ID form is looked up first, so when both yfFilter<id> and yfFilter<uuid> are
        // sent the ID form wins.
        String value = request.getRequest().getParameter("yfFilter" + pf.getFilterId());
        if (value == null)
            value = request.getRequest().getParameter("yfFilter" + pf.getFilterUUID());
        // Without skipIfMissing an absent parameter continues as null, which clears the
        // single-value branches below.
        if (value == null && skipIfMissing)
            return;
        
        SessionBean sessionData = (SessionBean)request.getRequest().getSession().getAttribute("SessionData");

        ReportFilterBean f;
        // Parameters and filters are held in separate collections on the report bean, so the
        // lookup follows the filter's own kind.
        if (pf.isParameter())
            f = report.getParamPromptFilter(pf.getFilterId());
        else
            f = report.getPromptFilter(pf.getFilterId());

        // A predefined-date dropdown value that does not start with PREDEF counts as a custom
        // date: it skips the option check and, when the filter's native type is DATE, is validated
        // as a date in the next branch.
        boolean customDate = PromptFilter.Display.PREDEF_DATE_DROPDOWN.equals(pf.getDisplay()) &&
                                    value != null && !value.startsWith("PREDEF");

        if (pf.isDropdownList() && !customDate)
        {
            //check supplied value or value list against list of available values
            List<KeyValuePair> listOptions = MIReportProcess.getPromptFilterOptions(report, pf, sessionData, false, false);
            // map indexes options by key; vmap, filled only with matchByValue, indexes them by
            // displayed value so a label can be turned back into its key. With an option of key AU
            // and value Australia, AU is kept, Australia becomes AU when matching by value and is
            // dropped otherwise, and Mars is always dropped.
            Map<String, KeyValuePair> map = new HashMap<String, KeyValuePair>();
            Map<String, KeyValuePair> vmap = new HashMap<String, KeyValuePair>();
            for (KeyValuePair option : listOptions)
            {
                map.put(option.getKey(), option);
                if (matchByValue)
                    vmap.put((String) option.getValue(), option);
            }
            
            KeyValuePair match = null;
            if (pf.isList())
            {
                List<String> values = ReportFilterProcess.getFilterListElements(value);
                // Walking backwards lets remove(i) drop an unknown element without skipping the
                // next one; the surviving keys are joined back into the stored list form.
                for (int i = values.size() - 1; i >= 0; i--)
                {
                    if (!map.containsKey(values.get(i)))
                    {
                        match = vmap.get(values.get(i));
                        if (match != null)
                            values.set(i, match.getKey());
                        else
                            values.remove(i);
                    }
                }
                f.setValueDataOne(ReportFilterProcess.convertFilterListElements(values));
            }
            else if (pf.isBetween() && pf.getDisplay() != PromptFilter.Display.PREDEF_DATE_DROPDOWN &&
                                                        pf.getDisplay() != PromptFilter.Display.NUMERIC_RANGE)
            {
                // Range dropdowns keep only the first two elements as low and high bounds, each
                // checked like a single value, and an unmatched bound becomes null.
                // Predefined-date and numeric-range displays are excluded here and handled as
                // single values.
                List<String> values = ReportFilterProcess.getFilterListElements(value);
                if (values.size() > 0)
                {
                    f.setValueDataOne(values.get(0));
                    if (!map.containsKey(f.getValueDataOne()))
                    {
                        match = vmap.get(f.getValueDataOne());
                        if (match != null)
                            f.setValueDataOne(match.getKey());
                        else
                            f.setValueDataOne(null);
                    }
                }
                if (values.size() > 1)
                {
                    f.setValueDataTwo(values.get(1));
                    if (!map.containsKey(f.getValueDataTwo()))
                    {
                        match = vmap.get(f.getValueDataTwo());
                        if (match != null)
                            f.setValueDataTwo(match.getKey());
                        else
                            f.setValueDataTwo(null);
                    }
                }
            }
            else
            {
                // A single dropdown value that is neither a key nor, with matchByValue, a label is
                // cleared to null.
                if (!map.containsKey(value))
                {
                    match = vmap.get(value);
                    if (match != null)
                        value = match.getKey();
                    else
                        value = null;
                }
                f.setValueDataOne(value);
            }
        }
        else if (pf.getDisplay() == PromptFilter.Display.DATE || (pf.getNativeType().equals("DATE") && customDate))
        {
            // Date filters keep only values that UtilString.dateValueOf accepts: failing list
            // elements are removed, failing range bounds and single values become null. The parse
            // result is discarded and the original text is stored.
            if (pf.isList())
            {
                List<String> values = ReportFilterProcess.getFilterListElements(value);
                for (int i = values.size() - 1; i >= 0; i--)
                {
                    try
                    {
                        UtilString.dateValueOf(values.get(i)); 
                    }
                    catch (Exception e)
                    {
                        values.remove(i);
                    }
                }
                f.setValueDataOne(ReportFilterProcess.convertFilterListElements(values));
            }
            else if (pf.isBetween())
            {
                List<String> values = ReportFilterProcess.getFilterListElements(value);
                if (values.size() > 0)
                {
                    f.setValueDataOne(values.get(0));
                    try
                    {
                        UtilString.dateValueOf(f.getValueDataOne()); 
                    }
                    catch (Exception e)
                    {
                        f.setValueDataOne(null);
                    }
                }
                if (values.size() > 1)
                {
                    f.setValueDataTwo(values.get(1));
                    try
                    {
                        UtilString.dateValueOf(f.getValueDataTwo()); 
                    }
                    catch (Exception e)
                    {
                        f.setValueDataTwo(null);
                    }
                }
            }
            else
            {
                try
                {
                    UtilString.dateValueOf(value); 
                }
                catch (Exception e)
                {
                    value = null;
                }
                f.setValueDataOne(value);
            }
        }
        else if (pf.getDisplay() == PromptFilter.Display.BOOLEAN)
        {
            // Boolean.valueOf yields true only for "true" in any letter case, so "yes" or "1" is
            // stored as "false"; an absent value clears the filter.
            if (value == null)
                f.setValueDataOne(null);
            else
                f.setValueDataOne(Boolean.valueOf(value).toString()); 
        }
        else if (pf.getDisplay() == PromptFilter.Display.TIME)
        {
            // Single values, list and range elements are checked with timeValueOf.
            if (pf.isList())
            {
                List<String> values = ReportFilterProcess.getFilterListElements(value);
                for (int i = values.size() - 1; i >= 0; i--)
                {
                    try
                    {
                        UtilString.timeValueOf(values.get(i)); 
                    }
                    catch (Exception e)
                    {
                        values.remove(i);
                    }
                }
                f.setValueDataOne(ReportFilterProcess.convertFilterListElements(values));
            }
            else if (pf.isBetween())
            {
                List<String> values = ReportFilterProcess.getFilterListElements(value);
                if (values.size() > 0)
                {
                    f.setValueDataOne(values.get(0));
                    try
                    {
                        UtilString.timeValueOf(f.getValueDataOne()); 
                    }
                    catch (Exception e)
                    {
                        f.setValueDataOne(null);
                    }
                }
                if (values.size() > 1)
                {
                    f.setValueDataTwo(values.get(1));
                    try
                    {
                        UtilString.timeValueOf(f.getValueDataTwo()); 
                    }
                    catch (Exception e)
                    {
                        f.setValueDataTwo(null);
                    }
                }
            }
            else
            {
                try
                {
                    UtilString.timeValueOf(value); 
                }
                catch (Exception e)
                {
                    value = null;
                }
                f.setValueDataOne(value);
            }
        }
        else if (pf.isList())
        {
            // Other list filters are normalised through a split and rejoin, with no value checks.
            f.setValueDataOne(ReportFilterProcess.convertFilterListElements(ReportFilterProcess.getFilterListElements(value)));
        }
        else if (pf.isBetween())
        {
            // Other range filters take the first two elements unchecked; with no elements the
            // previous bounds stay as they were, and with one element only the low bound changes.
            List<String> values = ReportFilterProcess.getFilterListElements(value);
            if (values.size() > 0)
                f.setValueDataOne(values.get(0));
            if (values.size() > 1)
                f.setValueDataTwo(values.get(1));
        }
        else
        {
            // Any remaining display stores the raw value, null included.
            f.setValueDataOne(value);
        }
        // The ignore flag is set whenever the first value ends up null or blank, so a filter whose
        // values were all cleared or rejected is marked ignored; the second bound plays no part.
        f.setIgnore(f.getValueDataOne() == null || f.getValueDataOne().trim().length() == 0);
    }

    /**
     * Answers reportFiltersLoaded with reqId and the filter JSON from buildFilterJson, without
     * running the report; reportId may be a numeric ID or a report UUID. Every failure, a required
     * logon or a missing reqId included, is only logged and sent as a null filter list, so the
     * callback is always called.
     */
    private JsAPIResponse handleLoadReportFilters(JsAPIRequest request)
    {
        String reqId = null;
        Integer reportId = null;
        String script = null;
        try
        {
            reqId = request.getRequest().getParameter("reqId");
            if (reqId == null || reqId.trim().length() == 0)
            {
                log.debug("No reqId specified");
                throw new JsAPIException(JsAPIErrorCode.INVALID_REQUEST);
            }
            String ri = request.getRequest().getParameter("reportId");
            if (ri != null)
            {
                try
                {
                    reportId = Integer.valueOf(ri);
                }
                catch (Exception e)
                {}
                // A non-numeric value is tried as a UUID: UUID.fromString rejects malformed text
                // before any lookup, and a UUID with no report leaves reportId null, giving
                // NO_REPORTID.
                if (reportId == null)
                {
                    try
                    {
                        UUID.fromString(ri);
                        reportId = findReportIdByUuid(ri);
                    }
                    catch (Exception e)
                    {}
                }
            }
            if (reportId == null || Const.ZERO.equals(reportId))
            {
                log.debug("No reportId specified");
                throw new JsAPIException(JsAPIErrorCode.NO_REPORTID);
            }
            SessionBean sessionData = (SessionBean)request.getRequest().getSession().getAttribute("SessionData");

            ReportContext reportContext = getReportContext(request, reqId, reportId, false);
            ReportWrapperBean report = reportContext.getReport();

            ArrayList<JSONObject> filters = buildFilterJson(report, sessionData);
            
            // reqId goes through scriptValue, so a digit-only reqId such as 12 appears as the
            // number 12 and anything else as a quoted string.
            script = "yellowfin.reports.reportFiltersLoaded(" + scriptValue(reqId) + ", " + JSONObject.valueToString(filters) + ");";
        }
        catch (Exception e)
        {
            log.error("Error loading filters: " + e, e);
            script = "yellowfin.reports.reportFiltersLoaded(" + scriptValue(reqId) + ", null);";
        }
        return new JsAPIResponse(script, "text/javascript");
    }
    
    /**
     * Maps a report UUID to its numeric ID through the report header, returning null when no
     * header matches; lookup errors propagate as ActionErrorsException.
     */
    private Integer findReportIdByUuid(String uuid)
        throws ActionErrorsException
    {
        Integer reportId = null;
        ReportHeaderBean header = ReportHeaderProcess.loadReportHeader(null, uuid);
        if (header != null)
        {
            reportId = header.getReportId();
        }
        return reportId;
    }
    
	/**
	 * Looks only at the first section of the component tree. A slider is created only when that
	 * section's chart is a single chart, using that chart's ID and container width; an empty
	 * section list, a section without a chart, or a multi-chart layout give null.
	 */
	private DateSliderComponent createDateSlider(ReportContext reportContext,
			RenderOptions renderOptions, ReportComponent reportComponent)
    {
        if (reportComponent.getSectionList().isEmpty())
            return null;
        ReportSectionComponent sectionComponent = reportComponent.getSectionList().get(0);
        SectionChartComponent scc = sectionComponent.getChart();
        if (scc == null)
            return null;
        DateSliderComponent dateSlider = null;
        if (scc instanceof SingleChartComponent)
        {
            ReportChartComponent rcc = ((SingleChartComponent)scc).getChartComponent();
            dateSlider = DateSliderComponent.create(reportContext, renderOptions, 
                            rcc.getChartId(), rcc.getContainerWidth());
        }
        return dateSlider;
    }

    /**
     * Finds the map chart sent as gmapData, again in the first section only. A single chart
     * qualifies when it is a map; in a multi-chart layout the widgets are scanned in order and the
     * first chart widget holding a map is returned. Anything else gives null.
     */
    private GoogleMapChartComponent findGoogleMapComponent(ReportComponent reportComponent)
    {
        if (reportComponent.getSectionList().isEmpty())
            return null;
        ReportSectionComponent sectionComponent = reportComponent.getSectionList().get(0);
        SectionChartComponent scc = sectionComponent.getChart();
        if (scc == null)
            return null;
        GoogleMapChartComponent gmap = null;
        if (scc instanceof SingleChartComponent)
        {
            ReportChartComponent rcc = ((SingleChartComponent)scc).getChartComponent();
            if (rcc instanceof GoogleMapChartComponent)
                gmap = (GoogleMapChartComponent)rcc;
        }
        else if (scc instanceof MultiChartComponent)
        {
            List<MultiChartWidgetComponent> widgets = ((MultiChartComponent)scc).getWidgets();
            for (MultiChartWidgetComponent widget : widgets)
            {
                if (widget.getWidget().getType() == WidgetItem.WidgetType.CHART)
                {
                    // The cast relies on widgets of type CHART being ChartWidgetComponent
                    // instances.
                    ReportChartComponent rcc = ((ChartWidgetComponent)widget).getChartComponent();
                    if (rcc instanceof GoogleMapChartComponent)
                    {
                        gmap = (GoogleMapChartComponent)rcc;
                        break;
                    }
                }
            }
        }
        return gmap;
    }
    
    /**
     * Renders tooltip text as a binary image through MITooltipProcess. ipOrg comes from
     * getPersonSearchIpOrg, or Const.UNO when there is no SessionData, so the command also answers
     * without a logged-in session. gmapLabel is passed as true only for the exact, case-sensitive
     * string true. A null result throws OTHER_ERROR, which dispatchCommand returns as a JavaScript
     * error script instead of an image.
     */
    private JsAPIResponse handleDrawTooltip(JsAPIRequest request)
    	throws JsAPIException
    {
        Integer ipOrg = null;
        SessionBean sessionData = (SessionBean)request.getRequest().getSession().getAttribute("SessionData");
        if (sessionData == null)
        {
            log.debug("User is not logged in");
            ipOrg = Const.UNO;
        }
        else
        {
        	ipOrg = sessionData.getPersonSearchIpOrg();
        }
        String param = request.getRequest().getParameter("gmapLabel");
        boolean isGmapsLabel = "true".equals(param);
        String text = request.getRequest().getParameter("text");
        BinaryObject bob = MITooltipProcess.generateTooltip(ipOrg, isGmapsLabel, text);
        if (bob == null)
        	throw new JsAPIException(JsAPIErrorCode.OTHER_ERROR);
        else
        	return new JsAPIResponse((byte[])bob.getBinaryData(), bob.getMimeType());
    }

    /**
     * Draws a map marker image: type=cluster builds a cluster image from the points, max and min
     * counts, any other type a single marker in the given colour. For clusters all three counts
     * must be integers; a missing or non-numeric one throws NumberFormatException, which
     * dispatchCommand turns into a generic error script. A null image becomes an empty body typed
     * image/png.
     */
    private JsAPIResponse handleDrawGmap(JsAPIRequest request)
        	throws JsAPIException
    {
    	BinaryObject bob;
    	String type = request.getRequest().getParameter("type");
    	if ("cluster".equals(type))
    	{
    		int points = Integer.parseInt(request.getRequest().getParameter("points"));
    		int maxPoints = Integer.parseInt(request.getRequest().getParameter("max"));
    		int minPoints = Integer.parseInt(request.getRequest().getParameter("min"));
    		bob = GMapImage.generateGMapClusterImage(points, maxPoints, minPoints);
    	}
    	else
    	{
    	    String colour = request.getRequest().getParameter("colour");
    		bob = GMapImage.generateGMapSingleImage(colour);
    	}
    	
        if (bob == null)
            bob = new BinaryObject(null, new byte[0], "image/png");
        
        return new JsAPIResponse((byte[])bob.getBinaryData(), bob.getMimeType());
    }
}
