/*
 * Serves the dashboard commands of a JavaScript embedding API. Each request carries a cmd
 * parameter that routeRequest maps to one handler; with no cmd, the client script itself is
 * returned. The handlers share one per-session map of loaded DashboardTabForm objects, filled by
 * ensureDashLoaded. Nearly every dashboard command calls it first, so access checks and loading
 * run once per session and dashboard UUID unless a reload is asked for. Most handlers answer with
 * a JavaScript call back into the client dash object, carrying a JSON payload of HTML fragments
 * and report placeholders; the image and download commands answer with binary data. Logon failures
 * travel up as LogonRequiredException to routeRequest, which turns them into a logon-form call.
 */
package com.brinorix.mi.jsapi;

import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.mi.charting.Sparklines;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportGroupFormatBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.export.HtmlFilterExporter;
import com.brinorix.mi.interfaces.IconSet;
import com.brinorix.mi.models.PdfLayoutModelDashImpl;
import com.brinorix.mi.process.DashboardProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportFilterProcess;
import com.brinorix.mi.process.ReportRunner;
import com.brinorix.mi.util.DataFormatter;
import com.brinorix.mi.util.FormatTables;
import com.brinorix.mi.util.PromptFilter;
import com.brinorix.mi.util.ReportLevelFilterContext;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.report.ReportContext;
import com.brinorix.report.ReportContextSessionImpl;
import com.brinorix.report.render.DocxReportRenderer;
import com.brinorix.report.render.XlsRenderer;
import com.brinorix.report.render.options.DocRenderOptions;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DSTCache;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.LanguageInfoImpl;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;

import java.awt.Color;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dashboard handling for jsapi2
 *
 */
public class JsAPI2DashHandler {

    private static final String VERSION_ID = "$Id: JsAPI2DashHandler.java,v 1.37 2014/09/01 03:04:51 devuser Exp $";
    private static final Logger LOG = Logger.getLogger(JsAPI2DashHandler.class.getName());

    /**
     * Shared Integer 1. It is the argument to getExternalApiURL, the person id used when a report
     * runs for a guest or without session data, and the two further id arguments that
     * ensureReportRun always passes to ReportRunner.
     */
    private static final Integer ONE_ID = new Integer(1);

    /**
     * Session attribute name under which ensureDashLoaded keeps its map from dashboard UUID to
     * loaded DashboardTabForm. Because the constant is public, other code holding the session can
     * reach the same cached forms through this key.
     */
    public static final String DASHBOARDS_KEY = "EXTAPI-Dashboards";

    /**
     * Handle a dashboard API request
     * @param req The API request
     * @return A response object
     * @throws JsAPIException on error
     */
    public JsAPIResponse handleRequest(JsAPIRequest req) throws JsAPIException{

        // Ensure the session exists
        ArrayList<Cookie> cookies = new JsAPI2AuthHandler().ensureSession(req);

        // ensureSession runs before routing, so each handler finds a session already in place.
        // routeRequest catches every exception itself and always returns a response, so the
        // cookies from ensureSession are added to error scripts as well as to successful results.
        JsAPIResponse response = routeRequest(req);

        // Add any new cookies
        if(cookies != null) {
            for(Cookie co : cookies) response.addCookie(co);
        }

        return response;
    }


    /**
     * Dispatches on cmd and turns every failure into a text/javascript response. A
     * LogonRequiredException becomes a call that shows the logon form with the reqId and dashUUID
     * it carries. Any other exception becomes a call to the page's apiError hook, or a plain alert
     * when that hook is not defined. An unknown cmd raises INVALID_CMD, which reaches the page
     * through that second path.
     */
    private JsAPIResponse routeRequest(JsAPIRequest req) throws JsAPIException {
        try {

            String command = req.getRequest().getParameter("cmd");
            if(command != null) {

                // Handle commands
                if(command.equals("loadDash")) {
                    return loadDash(req);
                } else if(command.equals("commonCss")) {
                    return loadCommonCss(req);
                } else if(command.equals("loadFilterGroup")) {
                    return loadFilterGroup(req);
                } else if(command.equals("resetFilters")) {
                    return resetFilters(req);
                } else if(command.equals("applyFilters")) {
                    return applyFilters(req);
                } else if(command.equals("xls") || command.equals("xlsx") || command.equals("pdf") || command.equals("doc")) {
                    // All four export formats share one preparation step: prepareExport runs every
                    // report the export needs. The file itself is fetched later with cmd=download,
                    // whose fmt parameter picks the renderer.
                    return prepareExport(req);
                } else if(command.equals("download")) {
                    return downloadReport(req);
                } else if(command.equals("kpiicon")) {
                    return getKpiIcon(req);
                } else if(command.equals("sparkline")) {
                    return getSparkline(req);
                } else if(command.equals("bullet")) {
                    return getBulletChart(req);
                } else if(command.equals("loaddashfilters")) {
                    return loadDashFilters(req);
                } else if(command.equals("switchgran")) {
                    return switchGranularity(req);
                } else if(command.equals("drilldown")) {
                    return drillDown(req);
                } else {
                    // Any cmd value not listed above ends here, and the catch below reports it to
                    // the page as a JavaScript error call rather than an HTTP error.
                    throw new JsAPIException(JsAPIErrorCode.INVALID_CMD);
                }

            } else {

                // Load the API script
                String apiScript = getDashAPI(req);
                // Without cmd the request loads the API script. An optional callback is appended
                // as a call taking the arg parameter, so the page can run code once the script has
                // arrived and been evaluated.
                String callback = req.getRequest().getParameter("callback");
                String arg = req.getRequest().getParameter("arg");
                // The callback name is written into the script as it stands, so it must be a
                // dotted identifier path with optional numeric indexes. myApp.ready and
                // handlers[2].done pass; alert(1) or a name containing a semicolon fails the
                // match, and the script is then sent with no call appended.
                if(callback != null && callback.trim().length() > 0 && callback.trim().matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*|\\[\\d+\\])*")) {
                    // valueToString writes arg as a quoted JSON string, or as null when the
                    // parameter is missing, so the argument stays one JavaScript literal whatever
                    // text it holds.
                    apiScript = apiScript + "\n"
                            + callback + "(" + JSONObject.valueToString(arg) + ");\n";
                }
                return new JsAPIResponse(apiScript, "text/javascript");
            }

        } catch(LogonRequiredException e) {
            String errorScript = null;
            try {
                // toJsonInfo includes only the reqId and dashUUID that were set, so the client can
                // repeat the same load after logon. If building that object fails, the logon form
                // is still shown, with an empty object.
                errorScript = "yellowfin.dash.showLogonForm(" + e.toJsonInfo() + ");";
            } catch(JSONException je) {
                errorScript = "yellowfin.dash.showLogonForm({});";
            }
            return new JsAPIResponse(errorScript, "text/javascript");
        } catch(Exception e) {
            // Only a JsAPIException keeps its own error code and details. Any other exception is
            // reported as OTHER_ERROR, and its message is not included in the script.
            JsAPIException je = null;
            if(e instanceof JsAPIException) je = (JsAPIException)e;
            else je = new JsAPIException(JsAPIErrorCode.OTHER_ERROR);
            String errorScript = 
                  "if (window.yellowfin && window.yellowfin.apiError) {\n"
                + "   yellowfin.apiError(" + je.toJSON() + ");\n"
                + "} else {\n"
                + "   alert('" + UtilString.convertToJavaScriptString("Javascript API error: " + je.getErrorCode().getDesc(), false) + "');\n"
                + "}\n";
            return new JsAPIResponse(errorScript, "text/javascript");
        }
    }


    /**
     * Retrieve the dashboard javascript API
     */
    public String getDashAPI(JsAPIRequest req) throws JsAPIException {

        try {

            String apiFile = "/js/jsapi/dash.js";

            // The dash.js resource is passed through processScript before it is returned. Any
            // failure in loading or processing it is logged and raised as OTHER_ERROR, which
            // routeRequest reports as a script error.
            return req.processScript(req.loadResource(apiFile));

        } catch(Exception e) {
            LOG.error("Error: " + e, e);
            throw new JsAPIException(JsAPIErrorCode.OTHER_ERROR, e);
        }
    }


    /**
     * Builds the layout of a standard dashboard in these steps: optional logon, loading through
     * ensureDashLoaded, presetting analytic filters from the URL, working out column widths, and
     * rendering an HTML table of empty, sized report placeholders. A JSON list tells the client
     * which report goes in which placeholder. KPI dashboards are handed to loadKpiDash. Coded
     * errors end as a load-error callback carrying reqId; LogonRequiredException passes up to
     * routeRequest.
     */
    private JsAPIResponse loadDash(JsAPIRequest req) throws LogonRequiredException {

        String reqId = null;
        String script = null;
        ArrayList<Cookie> cookies = null;

        try {
            try {

                HttpSession session = req.getRequest().getSession();

                // Any credentials supplied?
                String username = req.getRequest().getParameter("username");
                String password = req.getRequest().getParameter("password");
                String scrambledLogin = req.getRequest().getParameter("token");
                // Logon is attempted when either a non-blank username or a non-blank token is
                // supplied; a password alone does not trigger it. Cookies from the logon are kept
                // so that each success response below can carry them.
                if((username != null && username.trim().length() > 0) || (scrambledLogin != null && scrambledLogin.trim().length() > 0)) {
                    // Try to log on
                    JsAPI2AuthHandler authHandler = new JsAPI2AuthHandler();
                    Map<String, Object> logonResponse = authHandler.logonUser(req, username, password, scrambledLogin);
                    cookies = (ArrayList<Cookie>)logonResponse.get("COOKIES");
                }

                // Logged in?
                SessionBean sessionBean = (SessionBean)session.getAttribute("SessionData");

                // reqId is checked first because every error callback echoes it back for matching.
                // A blank reqId is rejected as INVALID_REQUEST and a blank dashUUID as
                // NO_DASHUUID.
                reqId = req.getRequest().getParameter("reqId");
                if(reqId == null || reqId.trim().length() == 0) {
                    LOG.debug("No reqId specified");
                    throw new JsAPIException(JsAPIErrorCode.INVALID_REQUEST);
                }

                String dashUUID = req.getRequest().getParameter("dashUUID");
                if(dashUUID == null || dashUUID.trim().length() == 0) {
                    LOG.debug("No dashUUID specified");
                    throw new JsAPIException(JsAPIErrorCode.NO_DASHUUID);
                }

                // reload=true on the URL skips the cached form and rebuilds it. On that path
                // ensureDashLoaded also resets time-unit defaults and analytic filters. Any other
                // value, or no value, parses as false.
                DashboardTabForm tabForm = ensureDashLoaded(req, reqId, dashUUID, Boolean.parseBoolean(req.getRequest().getParameter("reload")));

                TranslationCache tcache = TranslationCache.getInstance(sessionBean);

                if("KPI".equals(tabForm.getRgb().getGroupTypeCode())) {
                    // KPI dashboards use a separate layout. The logon cookies are copied here
                    // because loadKpiDash builds its own response and never sees them.
                    JsAPIResponse response = loadKpiDash(req);
                    if(cookies != null) {
                        for(Cookie co : cookies) response.addCookie(co);
                    }
                    return response;
                }

                // Check tab filters
                if("ANALYTIC".equals(tabForm.getRgb().getGroupTypeCode())) {

                    // Put values into a map and use to fill filters
                    Map<String, String> filterValues = new HashMap<String, String>();
                    PromptFilter filter = null;
                    ArrayList<String> valueList = null;
                    // For analytic dashboards, URL parameters named yfFilter followed by a filter
                    // key preset that filter before the layout is built. Keys with no matching
                    // parameter are skipped and keep their current values.
                    for(String key : tabForm.getAnalyticFilterKeys()) {
                        String value = req.getRequest().getParameter("yfFilter" + key);
                        if(value == null) continue;

                        // A key that resolves to no report filter or parameter, such as a drill
                        // key or a key whose report is missing, is passed on as one value.
                        filter = findPromptFilter(tabForm, key);
                        if(filter == null) {
                            filterValues.put("yfFilter" + key + "|value1", value);
                            continue;
                        }

                        // Filters that are not ranges, predefined date dropdowns and numeric
                        // ranges take the raw text as value1. Only the remaining between filters
                        // have their text split into two bounds.
                        if(!filter.isBetween()
                            || filter.getDisplay() == PromptFilter.Display.PREDEF_DATE_DROPDOWN
                            || filter.getDisplay() == PromptFilter.Display.NUMERIC_RANGE) {
                            filterValues.put("yfFilter" + key + "|value1", value);
                            continue;
                        }

                        // Parse into list
                        valueList = ReportFilterProcess.getFilterListElements(value);
                        if(valueList.size() > 0) filterValues.put("yfFilter" + key + "|value1", valueList.get(0));
                        if(valueList.size() > 1) filterValues.put("yfFilter" + key + "|value2", valueList.get(1));
                    }

                    // Apply the filters
                    tabForm.applyAnalyticFilters(filterValues, sessionBean);
                }

                // What width?
                int width = sessionBean.getUserDashWidth(); // Default
                // The user's stored dashboard width is the default. A missing or non-numeric width
                // parameter makes parseInt throw, and the empty catch keeps that default.
                try { width = Integer.parseInt(req.getRequest().getParameter("width")); } catch(Exception e) {}
                int availableWidth = width;
                int colWidths[] = null;
                int gutterWidth = 20;
                ArrayList<ReportGroupEntityBean> cellEntities = null;

                ReportGroupBean rgb = null;
                // With no subtabs, the tab's own style code decides the columns; otherwise the
                // style of the currently selected subtab does.
                if(tabForm.getSubtabMap().isEmpty()) {
                    rgb = tabForm.getRgb();
                } else {
                    rgb = tabForm.getSubtabMap().get(tabForm.getCurrentSubtabId());
                }

                // Work out column sizes
                if("SINGLE".equals(rgb.getStyleCode())) {
                    // Each layout takes a 20px gutter out of the width for every gap between
                    // columns and shares what is left. With width 1000: TWO gives 490 and 490,
                    // THREE gives 320 three times, NARROWWIDE gives 980*12/32=367 and
                    // 980*20/32=612, and WIDENARROW gives the same pair reversed.
                    colWidths = new int[] { width };
                } else if("TWO".equals(rgb.getStyleCode())) {
                    availableWidth -= gutterWidth;
                    colWidths = new int[] { availableWidth / 2, availableWidth / 2 };
                } else if("THREE".equals(rgb.getStyleCode())) {
                    availableWidth -= gutterWidth * 2;
                    colWidths = new int[] { availableWidth / 3, availableWidth / 3, availableWidth / 3 };
                } else if("NARROWWIDE".equals(rgb.getStyleCode())) {
                    availableWidth -= gutterWidth;
                    colWidths = new int[] { (availableWidth * 12) / 32, (availableWidth * 20) / 32 };
                } else if("WIDENARROW".equals(rgb.getStyleCode())) {
                    availableWidth -= gutterWidth;
                    colWidths = new int[] { (availableWidth * 20) / 32, (availableWidth * 12) / 32 };
                }

                // Divide out any remaining amounts
                int allWidths = 0;
                // Integer division can leave a few pixels unassigned, and they are added to the
                // last column. In the NARROWWIDE example 367+612=979, so the last column grows to
                // 613 and the columns fill the 980 available pixels again.
                for(int i = 0; i < colWidths.length; i++) allWidths += colWidths[i];
                colWidths[colWidths.length - 1] += (availableWidth - allWidths);

                // Build the html
                int colSpan = (colWidths.length * 2 - 1);
                // Content cells alternate with gutter cells, so n columns take 2n-1 table cells.
                // Full-width rows span all of them: 1 for SINGLE, 3 for a two-column style, 5 for
                // THREE.
                StringBuilder html = new StringBuilder();
                html.append("<table width=\"" + width + "\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\n");

                // Find table entities
                ArrayList<ReportGroupEntityBean> topEntities = tabForm.getEntities(1, null, "REPORT", true);
                // Section 1 holds full-width reports stacked in one cell, section 2 is spread
                // across the columns, and section 3 is full width again. For the full-width
                // sections no column number is passed to getEntities.
                boolean hasTop = topEntities.size() > 0;
                ArrayList<ReportGroupEntityBean> midEntities = null;
                ArrayList<ReportGroupEntityBean> bottomEntities = null;

                // Render report placeholders
                JSONObject jcfg = null;
                ArrayList<JSONObject> jcfgList = new ArrayList<JSONObject>();
                if(hasTop) {
                    html.append("  <tr>\n");
                    html.append("    <td colspan=\"" + colSpan + "\">\n");
                    html.append("      <div>\n");
                    for(int i = 0; i < topEntities.size(); i++) {
                        ReportGroupEntityBean ent = topEntities.get(i);
                        // Only an empty div of the right size is written here. The client fills it
                        // later using the matching entry in the reports list built next to it.
                        html.append(renderReportPlaceholder(req, tabForm, ent, width));

                        // Each config gives the client the element id to fill, built from the same
                        // pattern as the div id in renderReportPlaceholder, together with width,
                        // portal height and the row and column position.
                        jcfg = new JSONObject();
                        jcfg.put("reportId", ent.getEntityId());
                        jcfg.put("elementId", "yfDash" + dashUUID + "Rpt" + ent.getEntityId());
                        jcfg.put("width", width);
                        jcfg.put("height", ent.getPortalHeight());
                        jcfg.put("row", 1);
                        jcfg.put("col", 1);
                        jcfgList.add(jcfg);

                        // Reports sharing a cell are separated by a line break, with none after
                        // the last one.
                        if(i < topEntities.size() - 1) html.append("<br />\n");
                    }
                    html.append("      </div>\n");
                    html.append("    </td>\n");
                    html.append("  </tr>\n");
                }
                midEntities = tabForm.getEntities(2, null, "REPORT", true);
                boolean hasMid = midEntities.size() > 0;
                if(hasMid) {
                    // A blank spacer row is written only between sections that are both present. A
                    // dashboard with only section 2 therefore starts directly with its column row.
                    if(hasTop) {
                        html.append("  <tr>\n");
                        html.append("    <td colspan=\"" + colSpan + "\">&nbsp;</td>\n");
                        html.append("  </tr>\n");
                    }
                    html.append("  <tr>\n");
                    for(int i = 0; i < colWidths.length; i++) {
                        // getEntities numbers columns from 1, while the col value sent to the
                        // client is the zero-based loop index.
                        cellEntities = tabForm.getEntities(2, i + 1, "REPORT", true);
                        if(i > 0) html.append("    <td width=\"" + gutterWidth + "\">&nbsp;</td>\n");
                        html.append("    <td width=\"" + colWidths[i] + "\" valign=\"top\">\n");
                        html.append("      <div>\n");
                        for(int j = 0; j < cellEntities.size(); j++) {
                            ReportGroupEntityBean ent = cellEntities.get(j);
                            html.append(renderReportPlaceholder(req, tabForm, ent, colWidths[i]));

                            jcfg = new JSONObject();
                            jcfg.put("reportId", ent.getEntityId());
                            jcfg.put("elementId", "yfDash" + dashUUID + "Rpt" + ent.getEntityId());
                            jcfg.put("width", colWidths[i]);
                            jcfg.put("height", ent.getPortalHeight());
                            jcfg.put("row", 2);
                            jcfg.put("col", i);
                            jcfgList.add(jcfg);

                            if(j < cellEntities.size() - 1) html.append("<br />\n");
                        }
                        html.append("      </div>\n");
                        html.append("    </td>\n");
                    }
                    html.append("  </tr>\n");
                }
                bottomEntities = tabForm.getEntities(3, null, "REPORT", true);
                boolean hasBottom = bottomEntities.size() > 0;
                if(hasBottom) {
                    if(hasTop || hasMid) {
                        html.append("  <tr>\n");
                        html.append("    <td colspan=\"" + colSpan + "\">&nbsp;</td>\n");
                        html.append("  </tr>\n");
                    }
                    html.append("  <tr>\n");
                    html.append("    <td colspan=\"" + colSpan + "\">\n");
                    html.append("      <div>\n");
                    for(int j = 0; j < bottomEntities.size(); j++) {
                        ReportGroupEntityBean ent = bottomEntities.get(j);
                        html.append(renderReportPlaceholder(req, tabForm, ent, width));

                        jcfg = new JSONObject();
                        jcfg.put("reportId", ent.getEntityId());
                        jcfg.put("elementId", "yfDash" + dashUUID + "Rpt" + ent.getEntityId());
                        jcfg.put("width", width);
                        jcfg.put("height", ent.getPortalHeight());
                        jcfg.put("row", 3);
                        jcfg.put("col", 1);
                        jcfgList.add(jcfg);

                        if(j < bottomEntities.size() - 1) html.append("<br />\n");
                    }
                    html.append("      </div>\n");
                    html.append("    </td>\n");
                    html.append("  </tr>\n");
                }
                html.append("</table>\n");

                // Send the javascript back
                JSONObject jdash = new JSONObject();
                // The payload bundles the layout HTML with the side panels. It carries the info
                // panel, the filter panel (null unless the dashboard is analytic and has filters),
                // the filter list, the export links, the time-unit selector (null unless enabled)
                // and the embed link, both raw and xml-escaped for use inside markup.
                jdash.put("reqId", reqId);
                jdash.put("dashUUID", dashUUID);
                jdash.put("success", Boolean.TRUE);
                jdash.put("rundate", new java.util.Date());
                jdash.put("html", html.toString());
                jdash.put("reports", jcfgList);
                jdash.put("dashTitle", tcache.getDashboardTabName(tabForm.getRgb().getPublishUUID(), tabForm.getRgb().getShortDescription()));
                jdash.put("dashDesc", tcache.getDashboardTabDescription(tabForm.getRgb().getPublishUUID(), tabForm.getRgb().getLongDescription()));
                jdash.put("infohtml", buildDashInfoHtml(tabForm, sessionBean));
                jdash.put("filterhtml", buildFilterPanel(req, tabForm));
                jdash.put("filters", buildAnalyticFilterList(tabForm, sessionBean));
                jdash.put("exporthtml", buildExportLinks(req, tabForm));
                jdash.put("timeselhtml", buildTimeUnitSelector(req, tabForm));
                jdash.put("embedLink", tabForm.getExternalApiURL(ONE_ID));
                jdash.put("embedLinkEsc", UtilString.xmlEscape(tabForm.getExternalApiURL(ONE_ID), true));
                // The payload is inlined as the argument of a dashLoaded call. The response is
                // script the page runs directly, not JSON data it has to parse.
                script = "yellowfin.dash.dashLoaded(" + jdash + ");";
                JsAPIResponse response = new JsAPIResponse(script, "text/javascript");
                if(cookies != null) {
                    for(Cookie co : cookies) response.addCookie(co);
                }
                return response;

            } catch(JsAPIException e) {
                // Coded API errors and logon requests pass through unchanged. Any other exception
                // is logged and wrapped as OTHER_ERROR so that the outer catch can report it.
                throw e;
            } catch(LogonRequiredException e) {
                throw e;
            } catch(Exception e) {
                LOG.error("Error: " + e, e);
                throw new JsAPIException(JsAPIErrorCode.OTHER_ERROR, e);
            }

        } catch(JsAPIException e) {
            // A coded failure becomes a dashLoadError callback. The error info has reqId added so
            // the client can match it to the request it made.
            try {
                JSONObject jjerr = e.getInfo();
                jjerr.put("reqId", reqId);
                return new JsAPIResponse("yellowfin.dash.dashLoadError(" + jjerr + ");", "text/javascript");
            } catch(JSONException je) {
                // If the error object cannot be built, an empty object is sent so the client
                // callback still runs.
                return new JsAPIResponse("yellowfin.dash.dashLoadError({});", "text/javascript");
            }
        }
    }

    // Load dash for KPI-only
    private JsAPIResponse loadKpiDash(JsAPIRequest req) throws LogonRequiredException {

        // Lays out a KPI dashboard: report columns above and below a table of KPI rows taken from
        // section 2, column 1. It repeats loadDash's request checks and width handling, but has no
        // logon step and reads no filters from the URL. Here NARROWWIDE and WIDENARROW split by
        // thirds instead of 12/32 and 20/32. With width 1000, NARROWWIDE gives 980/3=326 and
        // 1960/3=653, and the last column becomes 654 once the leftover pixel is added.
        String reqId = null;
        String script = null;

        try {
            try {

                HttpSession session = req.getRequest().getSession();

                // Logged in?
                SessionBean sessionBean = (SessionBean)session.getAttribute("SessionData");

                reqId = req.getRequest().getParameter("reqId");
                if(reqId == null || reqId.trim().length() == 0) {
                    LOG.debug("No reqId specified");
                    throw new JsAPIException(JsAPIErrorCode.INVALID_REQUEST);
                }

                String dashUUID = req.getRequest().getParameter("dashUUID");
                if(dashUUID == null || dashUUID.trim().length() == 0) {
                    LOG.debug("No dashUUID specified");
                    throw new JsAPIException(JsAPIErrorCode.NO_DASHUUID);
                }

                DashboardTabForm tabForm = ensureDashLoaded(req, reqId, dashUUID, Boolean.parseBoolean(req.getRequest().getParameter("reload")));

                TranslationCache tcache = TranslationCache.getInstance(sessionBean);

                // What width?
                int width = sessionBean.getUserDashWidth(); // Default
                try { width = Integer.parseInt(req.getRequest().getParameter("width")); } catch(Exception e) {}
                int availableWidth = width;
                int colWidths[] = null;
                int gutterWidth = 20;
                ArrayList<ReportGroupEntityBean> cellEntities = null;

                ReportGroupBean rgb = null;
                if(tabForm.getSubtabMap().isEmpty()) {
                    rgb = tabForm.getRgb();
                } else {
                    rgb = tabForm.getSubtabMap().get(tabForm.getCurrentSubtabId());
                }

                // Work out column sizes
                if("SINGLE".equals(rgb.getStyleCode())) {
                    // The same styles as in loadDash, but the narrow/wide pair splits 1:2 here.
                    // The 20px gutter is still removed for each gap between columns.
                    colWidths = new int[] { width };
                } else if("TWO".equals(rgb.getStyleCode())) {
                    availableWidth -= gutterWidth;
                    colWidths = new int[] { availableWidth / 2, availableWidth / 2 };
                } else if("THREE".equals(rgb.getStyleCode())) {
                    availableWidth -= gutterWidth * 2;
                    colWidths = new int[] { availableWidth / 3, availableWidth / 3, availableWidth / 3 };
                } else if("NARROWWIDE".equals(rgb.getStyleCode())) {
                    availableWidth -= gutterWidth;
                    colWidths = new int[] { availableWidth / 3, (availableWidth * 2) / 3 };
                } else if("WIDENARROW".equals(rgb.getStyleCode())) {
                    availableWidth -= gutterWidth;
                    colWidths = new int[] { (availableWidth * 2) / 3, availableWidth / 3 };
                }

                // Divide out any remaining amounts
                int allWidths = 0;
                for(int i = 0; i < colWidths.length; i++) allWidths += colWidths[i];
                // Leftover pixels from integer division go to the last column, as in loadDash.
                // With THREE at width 1001, three columns of 320 leave 1, so the last becomes 321.
                colWidths[colWidths.length - 1] += (availableWidth - allWidths);

                // Build the html
                int colSpan = (colWidths.length * 2 - 1);
                StringBuilder html = new StringBuilder();
                JSONObject jcfg = null;
                ArrayList<JSONObject> jcfgList = new ArrayList<JSONObject>();

                // The top report section entities are laid out in columns in a <table>
                ArrayList<ReportGroupEntityBean> topEntities = tabForm.getEntities(Integer.valueOf(1), null, "REPORT", true);
                boolean hasTop = topEntities.size() > 0;
                // Each populated section gets its own table. Sections here are separated by line
                // breaks rather than by spacer rows, and an empty section writes nothing.
                if(hasTop) {
                    html.append("<table width=\"" + width + "\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\n");
                    html.append("  <tr>\n");
                    for(int i = 0; i < colWidths.length; i++) {
                        // Unlike loadDash, section 1 here is spread across the columns. Column
                        // numbers start at 1 for getEntities but are sent zero-based as col.
                        cellEntities = tabForm.getEntities(1, i + 1, "REPORT", true);
                        if(i > 0) html.append("    <td width=\"" + gutterWidth + "\">&nbsp;</td>\n");

                        html.append("    <td width=\"" + colWidths[i] + "\" valign=\"top\">\n");
                        html.append("      <div>\n");
                        for(int j = 0; j < cellEntities.size(); j++) {
                            ReportGroupEntityBean ent = cellEntities.get(j);
                            html.append(renderReportPlaceholder(req, tabForm, ent, colWidths[i]));

                            jcfg = new JSONObject();
                            jcfg.put("reportId", ent.getEntityId());
                            jcfg.put("elementId", "yfDash" + dashUUID + "Rpt" + ent.getEntityId());
                            jcfg.put("width", colWidths[i]);
                            jcfg.put("height", ent.getPortalHeight());
                            jcfg.put("row", 1);
                            jcfg.put("col", i);
                            jcfgList.add(jcfg);

                            if(j < cellEntities.size() - 1) html.append("<br />\n");
                        }
                        html.append("      </div>\n");
                        html.append("    </td>\n");
                    }
                    html.append("  </tr>\n");
                    html.append("</table>\n");
                }

                // What are the KPIs?
                ArrayList<ReportGroupEntityBean> kpiEntities = tabForm.getEntities(2, 1, "REPORT", true);
                // Only entities in section 2, column 1 become KPI rows. Each one is written as one
                // row of the KPI table by renderKpiRow.
                boolean hasKpi = kpiEntities.size() > 0;

                // Add the KPI box
                if(hasKpi) {
                    if(hasTop) html.append("<br />\n");
                    // The eight header cells line up with the eight cells renderKpiRow writes for
                    // each row: alert, title, trend, actual, target, variance, percentage and last
                    // run.
                    html.append("<table border=\"0\" cellpadding=\"2\" cellspacing=\"1\" width=\"100%\">\n");
                    html.append("  <tr>\n");
                    html.append("    <td class=\"yfDashKpiTitleCell\" align=\"center\">&nbsp;</td>\n");
                    html.append("    <td class=\"yfDashKpiTitleCell\" align=\"center\">" + UtilString.getResourceString("mi.text.title") + "</td>\n");
                    html.append("    <td class=\"yfDashKpiTitleCell\" align=\"center\">" + UtilString.getResourceString("mi.text.trend") + "</td>\n");
                    html.append("    <td class=\"yfDashKpiTitleCell\" align=\"center\">" + UtilString.getResourceString("mi.text.actual") + "</td>\n");
                    html.append("    <td class=\"yfDashKpiTitleCell\" align=\"center\">" + UtilString.getResourceString("mi.text.target") + "</td>\n");
                    html.append("    <td class=\"yfDashKpiTitleCell\" align=\"center\">" + UtilString.getResourceString("mi.text.variance") + "</td>\n");
                    html.append("    <td class=\"yfDashKpiTitleCell\" align=\"center\">" + UtilString.getResourceString("mi.text.percentageoftotal") + "</td>\n");
                    html.append("    <td class=\"yfDashKpiTitleCell\" align=\"center\">" + UtilString.getResourceString("mi.text.lastrun") + "</td>\n");
                    html.append("  </tr>\n");
                    // Rows appear in the order getEntities returns them. An entity whose report is
                    // not on the tab adds no row.
                    for(ReportGroupEntityBean ent : kpiEntities) {
                        html.append(renderKpiRow(req, tabForm, ent));
                    }
                    // The closing row draws a scale under the seventh column. Six cells' worth of
                    // empty space comes first, then a 150px ruler labelled 0% to 150 that matches
                    // the 150px width of the bullet images from getBulletChart, then an empty cell
                    // under the last-run column.
                    html.append("  <tr>\n");
                    html.append("    <td colspan=\"6\">&nbsp;</td>\n");
                    html.append("    <td class=\"yfDashKpiCell\" align=\"center\">\n");
                    html.append("      <div style=\"width: 100%; height: 90%;\">\n");
                    html.append("        <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" style=\"border-top: #000000 1px solid;\" width=\"145\">\n");
                    html.append("          <tr>\n");
                    html.append("            <td width=\"33%\" style=\"border-left: #000000 1px solid; height: 3px; line-height: 3px;\">&nbsp;</td>\n");
                    html.append("            <td width=\"34%\" style=\"border-left: #000000 1px solid; border-right: #000000 1px solid; height: 3px; line-height: 3px;\">&nbsp;</td>\n");
                    html.append("            <td width=\"33%\" style=\"border-right: #000000 1px solid; height: 3px; line-height: 3px;\">&nbsp;</td>\n");
                    html.append("          </tr>\n");
                    html.append("        </table>\n");
                    html.append("        <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"150\">\n");
                    html.append("          <tr>\n");
                    html.append("            <td class=\"yfDashKpiCell\" width=\"18%\" align=\"left\">0%</td>\n");
                    html.append("            <td class=\"yfDashKpiCell\" width=\"32%\" align=\"center\">50</td>\n");
                    html.append("            <td class=\"yfDashKpiCell\" width=\"32%\" align=\"center\">100</td>\n");
                    html.append("            <td class=\"yfDashKpiCell\" width=\"18%\" align=\"right\">150</td>\n");
                    html.append("          </tr>\n");
                    html.append("        </table>\n");
                    html.append("      </div>\n");
                    html.append("    </td>\n");
                    html.append("    <td>&nbsp;</td>\n");
                    html.append("  </tr>\n");
                    html.append("</table>\n");
                }

                ArrayList<ReportGroupEntityBean> bottomEntities = tabForm.getEntities(Integer.valueOf(3), null, "REPORT", true);
                boolean hasBottom = bottomEntities.size() > 0;
                if(hasBottom) {
                    // A line break separates the bottom table from whichever earlier section was
                    // written. When neither exists, the bottom table comes first.
                    if(hasTop || hasKpi) html.append("<br />\n");
                    html.append("<table width=\"" + width + "\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\n");
                    html.append("  <tr>\n");
                    for(int i = 0; i < colWidths.length; i++) {
                        cellEntities = tabForm.getEntities(3, i + 1, "REPORT", true);
                        if(i > 0) html.append("    <td width=\"" + gutterWidth + "\">&nbsp;</td>\n");
                        html.append("    <td width=\"" + colWidths[i] + "\" valign=\"top\">\n");
                        html.append("      <div>\n");

                        for(int j = 0; j < cellEntities.size(); j++) {
                            ReportGroupEntityBean ent = cellEntities.get(j);
                            html.append(renderReportPlaceholder(req, tabForm, ent, colWidths[i]));

                            jcfg = new JSONObject();
                            jcfg.put("reportId", ent.getEntityId());
                            jcfg.put("elementId", "yfDash" + dashUUID + "Rpt" + ent.getEntityId());
                            jcfg.put("width", colWidths[i]);
                            jcfg.put("height", ent.getPortalHeight());
                            jcfg.put("row", 3);
                            jcfg.put("col", i);
                            jcfgList.add(jcfg);

                            if(j < cellEntities.size() - 1) html.append("<br />\n");
                        }

                        html.append("      </div>\n");
                        html.append("    </td>\n");
                    }
                    html.append("  </tr>\n");
                    html.append("</table>\n");
                }

                // Send the javascript back
                JSONObject jdash = new JSONObject();
                jdash.put("reqId", reqId);
                jdash.put("dashUUID", dashUUID);
                // kpi=true tells the client this is the KPI layout. Unlike loadDash, no time-unit
                // selector HTML is included.
                jdash.put("kpi", Boolean.TRUE);
                jdash.put("success", Boolean.TRUE);
                jdash.put("rundate", new java.util.Date());
                jdash.put("html", html.toString());
                jdash.put("reports", jcfgList);
                jdash.put("dashTitle", tcache.getDashboardTabName(tabForm.getRgb().getPublishUUID(), tabForm.getRgb().getShortDescription()));
                jdash.put("dashDesc", tcache.getDashboardTabDescription(tabForm.getRgb().getPublishUUID(), tabForm.getRgb().getLongDescription()));
                jdash.put("infohtml", buildDashInfoHtml(tabForm, sessionBean));
                jdash.put("filterhtml", buildFilterPanel(req, tabForm));
                jdash.put("filters", buildAnalyticFilterList(tabForm, sessionBean));
                jdash.put("exporthtml", buildExportLinks(req, tabForm));
                jdash.put("embedLink", tabForm.getExternalApiURL(ONE_ID));
                jdash.put("embedLinkEsc", UtilString.xmlEscape(tabForm.getExternalApiURL(ONE_ID), true));
                script = "yellowfin.dash.dashLoaded(" + jdash + ");";
                return new JsAPIResponse(script, "text/javascript");

            } catch(JsAPIException e) {
                throw e;
            } catch(LogonRequiredException e) {
                throw e;
            } catch(Exception e) {
                LOG.error("Error: " + e, e);
                throw new JsAPIException(JsAPIErrorCode.OTHER_ERROR, e);
            }

        } catch(JsAPIException e) {
            try {
                JSONObject jjerr = e.getInfo();
                jjerr.put("reqId", reqId);
                return new JsAPIResponse("yellowfin.dash.dashLoadError(" + jjerr + ");", "text/javascript");
            } catch(JSONException je) {
                return new JsAPIResponse("yellowfin.dash.dashLoadError({});", "text/javascript");
            }
        }
    }

    private PromptFilter findPromptFilter(DashboardTabForm tabForm, String key) {

        // Keys split on the pipe character. Segment 1 holds the report id, segment 2 the kind and
        // segment 3 the filter or parameter id. For a key shaped like p|42|FILTER|7, this returns
        // prompt filter 7 of report 42. The -1 limit keeps trailing empty segments, so the
        // positions stay fixed. Other kinds, or a report missing from the tab, give null.
        String keyParts [] = key.split("\\|", -1);
        if("FILTER".equals(keyParts[2])) {
            ReportWrapperBean rpt = tabForm.getReport(Integer.valueOf(keyParts[1]));
            if(rpt != null) {
                return MIReportProcess.getPromptFilter(rpt, Integer.valueOf(keyParts[3]), new LanguageInfoImpl(null, false));
            }
        } else if("PARAMETER".equals(keyParts[2])) {
            ReportWrapperBean rpt = tabForm.getReport(Integer.valueOf(keyParts[1]));
            if(rpt != null) {
                return MIReportProcess.getPromptParameter(rpt, Integer.valueOf(keyParts[3]), new LanguageInfoImpl(null, false));
            }
        }

        return null;
    }

    // Build a list of analytic filters for the dash, and return as a JSON list
    private ArrayList<JSONObject> buildAnalyticFilterList(DashboardTabForm tabForm, SessionBean sessionBean) throws ActionErrorsException, JSONException {

        // List of reference parent ids
        Map<Integer, Integer> parentIds = new HashMap<Integer, Integer>();
        // Makes two passes over the analytic filter keys. The first collects the ids of filters
        // that some other filter names as its parent. The second emits one JSON object per key, in
        // key order; a filter found in the first pass is marked with dependencies=true. The second
        // pass also adds type-specific fields and, for dropdown lists, the selectable values.
        PromptFilter filter = null;
        String keyParts [] = null;
        ReportWrapperBean rpt = null;
        for(String key : tabForm.getAnalyticFilterKeys()) {
            // Only FILTER keys can have a parent. The other kinds are skipped in this first pass.
            keyParts = key.split("\\|", -1);
            if(!"FILTER".equals(keyParts[2])) continue;

            rpt = tabForm.getReport(Integer.valueOf(keyParts[1]));
            filter = MIReportProcess.getPromptFilter(rpt, Integer.valueOf(keyParts[3]), sessionBean);
            // Filters without a parent add nothing. The map acts as a set, with the parent id as
            // both key and value.
            if(filter == null || filter.getParentFilterId() == null) continue;
            parentIds.put(filter.getParentFilterId(), filter.getParentFilterId());
        }

        // The JSON objects are added in the same order as getAnalyticFilterKeys, so the client
        // sees the same order as the filter panel.
        ArrayList<JSONObject> filters = new ArrayList<JSONObject>();
        JSONObject jfilter = null;
        ArrayList<Object> valueList = null;
        Integer fgid = null;
        String state = null;
        boolean between = false;
        boolean list = false;
        boolean hasDep = false;
        boolean displayed = true;
        for(String key : tabForm.getAnalyticFilterKeys()) {

            jfilter = new JSONObject();
            jfilter.put("key", key);
            keyParts = key.split("\\|", -1);
            jfilter.put("type", keyParts[2]);
            // These variables are declared outside the loop, so they are reset for each key.
            // Otherwise a group or text entry would inherit the flags of the filter before it.
            between = false;
            list = false;
            hasDep = false;
            displayed = true;
            filter = null;

            if("FILTERGROUP".equals(keyParts[2])) {
                // A group entry sends its id and its open or closed state. loaded is true only for
                // OPEN, because buildFilterPanel renders the inner filters of open groups only.
                fgid = Integer.valueOf(keyParts[3]);
                state = tabForm.getFilterGroupState(fgid);
                jfilter.put("groupId", fgid);
                jfilter.put("state", state);
                jfilter.put("loaded", "OPEN".equals(state));
            } else if("FILTER".equals(keyParts[2])) {
                rpt = tabForm.getReport(Integer.valueOf(keyParts[1]));
                filter = MIReportProcess.getPromptFilter(rpt, Integer.valueOf(keyParts[3]), sessionBean);
                // A multi-value dropdown is shown as checkboxes when the dashboard's LISTDISPLAY
                // format for this filter is CHECKBOX. setDisplay changes the filter object before
                // its display value is written below.
                if (filter.isDropdownList() && filter.isList()) {
                    ReportGroupFormatBean format = tabForm.getFormatBean("REPORT", rpt.getReportHeader().getReportId(), "FILTER", filter.getFilterId(), "LISTDISPLAY");
                    if (format != null) {
                        if ("CHECKBOX".equals(format.getFormatValue()))
                            filter.setDisplay(PromptFilter.Display.CHECKBOX_LIST);
                        else if ("POPUP".equals(format.getFormatValue()))
                            {} // Popup lists are left as dropdowns here
                    }
                }
                jfilter.put("display", filter.getDisplay().toString());
                jfilter.put("nativeType", filter.getNativeType());
                between = filter.isBetween();
                list = filter.isList();
                // displayed follows the report's own setting for this filter. Hidden filters still
                // appear in the list, flagged with displayed=false.
                displayed = rpt.shouldDisplayFilter(filter.getFilterId());
                hasDep = parentIds.containsKey(filter.getFilterId());
            } else if("PARAMETER".equals(keyParts[2])) {
                rpt = tabForm.getReport(Integer.valueOf(keyParts[1]));
                filter = MIReportProcess.getPromptParameter(rpt, Integer.valueOf(keyParts[3]), sessionBean);
                jfilter.put("display", filter.getDisplay().toString());
                between = filter.isBetween();
                list = filter.isList();
            } else {
                // Any other kind, DRILL included, is listed as a TEXT entry, with between, list
                // and dependencies left false.
                jfilter.put("display", "TEXT");
            }

            // The description comes from getFilterLabel, the untranslated label, not the
            // translated one that buildFilterItemHtml shows in the panel.
            jfilter.put("description", getFilterLabel(tabForm, key));
            jfilter.put("between", between);
            jfilter.put("list", list);
            jfilter.put("dependencies", hasDep);
            jfilter.put("displayed", displayed);
            // Dropdown options are fetched for the current organisation, person and client
            // reference. Min/max options are included only when the role has the FILTERMINMAX
            // function. A null result is sent as an empty list, so listValues is an array whenever
            // it is present. rpt here is the report set by the FILTER or PARAMETER branch above.
            if(filter != null && filter.isDropdownList()) {
                valueList = MIReportProcess.getPromptFilterOptions(rpt, filter, sessionBean.getOrgBean().getIpOrg(),
                        sessionBean.getPrsnBean().getIpPerson(), sessionBean.getClientReferenceId(),
                        sessionBean.getCurrRole().hasFunction("FILTERMINMAX"), false);
                if(valueList == null) valueList = new ArrayList<Object>();
                jfilter.put("listValues", valueList);
            }
            filters.add(jfilter);
        }

        return filters;
    }

    /**
     * Class to hold exceptions relating to logon
     */
    private class LogonRequiredException extends Exception {
        /**
         * Both values are optional. toJsonInfo writes only the ones that are non-null, and
         * routeRequest passes that object to the logon form so the same dashboard can be requested
         * again after logon.
         */
        String reqId = null;
        String dashUUID = null;

        public LogonRequiredException(String pReqId, String pDashUUID) {
            reqId = pReqId;
            dashUUID = pDashUUID;
        }

        public JSONObject toJsonInfo() throws JSONException{
            JSONObject jinfo = new JSONObject();
            if(reqId != null) jinfo.put("reqId", reqId);
            if(dashUUID != null) jinfo.put("dashUUID", dashUUID);
            return jinfo;
        }
    }

    /**
     * Ensure a dashboard is loaded.
     * @param req The relevant request
     * @param reqId The request ID returned if the dashboard fails to load
     * @param dashUUID The dashboard UUID
     * @param reload Reload forced if true
     * @throws Exception on error
     */
    public DashboardTabForm ensureDashLoaded(JsAPIRequest req, String reqId, String dashUUID, boolean reload) throws Exception {

        // Returns the session's cached tab form for dashUUID, or loads, checks and caches a new
        // one. Callers also rely on it as the logon check: with no session data it throws
        // LogonRequiredException before anything else happens. With reload=true the cache is not
        // read, and the new form replaces the old entry.
        HttpSession session = req.getRequest().getSession();

        // Logged in?
        SessionBean sessionBean = (SessionBean)session.getAttribute("SessionData");
        if(sessionBean == null) {
            LOG.debug("User is not logged in");
            throw new LogonRequiredException(reqId, dashUUID);
        }

        // Find the map caching dashboard definitions
        Map<String, DashboardTabForm> dashMap = null;
        // Locking on the class makes check-and-create of the per-session map one step. Without it,
        // two parallel requests in one session could each install their own map, and one of them
        // would lose its entries. Reads and writes on the map are then guarded by the map's own
        // lock.
        synchronized(JsAPI2DashHandler.class) {
            dashMap = (Map<String, DashboardTabForm>)session.getAttribute(DASHBOARDS_KEY);
            if(dashMap == null) {
                dashMap = new HashMap<String, DashboardTabForm>();
                session.setAttribute(DASHBOARDS_KEY, dashMap);
            }
        }

        // Is the dashboard cached and allowed to return cached data?
        DashboardTabForm tabForm = null;
        // Without reload the cached form is used as it is, including any filters, drill values or
        // time unit set by earlier requests.
        if(!reload) {
            synchronized(dashMap) { tabForm = dashMap.get(dashUUID); }
        }

        // Only a cache miss or a reload reaches the loading steps below. Access rights and status
        // are checked when a form is built, not on the later requests that the cache serves.
        if(tabForm == null) {

            // Load the dashboard info
            ReportGroupBean rgb = DashboardProcess.loadTabDefinitionByUUID(null, dashUUID);

            // An unknown UUID is reported as DASH_NOT_FOUND. Both the UUID and reqId go into the
            // error details so the client can match the failure.
            if(rgb == null) {
                // Error: no such dash
                ArrayList<KeyValuePair> details = new ArrayList<KeyValuePair>();
                details.add(new KeyValuePair("dashUUID", dashUUID));
                details.add(new KeyValuePair("reqId", reqId));
                throw new JsAPIException(JsAPIErrorCode.DASH_NOT_FOUND, details);
            }

            // Organisation dashboards check access rights, others must be owned by the user
            boolean hasAccess = false;
            // Organisation dashboards are checked for READ access. Any other dashboard must be
            // owned by the logged-on person, compared by person id.
            if("ORGANISATION".equals(rgb.getOwnerTypeCode())) {
                hasAccess = DashboardProcess.checkCorpTabAccess(null, rgb, sessionBean, "READ");
            } else {
                hasAccess = sessionBean.getPrsnBean().getIpPerson().equals(rgb.getIpOwner());
            }

            // A guest without access is asked to log on as someone else. A named user without
            // access gets NO_DASHACCESS, since logging on again would not change the result.
            if(!hasAccess) {
                if(sessionBean.getCurrRole().isGuest()) {
                    // User will need to log in as someone else
                    LOG.debug("Dashboard is not available to guest user");
                    throw new LogonRequiredException(reqId, dashUUID);
                } else {
                    // Logged in but just no access
                    LOG.debug("Dashboard is not available to this user");
                    ArrayList<KeyValuePair> details = new ArrayList<KeyValuePair>();
                    details.add(new KeyValuePair("dashUUID", dashUUID));
                    details.add(new KeyValuePair("reqId", reqId));
                    throw new JsAPIException(JsAPIErrorCode.NO_DASHACCESS, details);
                }
            }

            // Is the dashboard OK to run?
            if("DRAFT".equals(rgb.getStatusCode())) {
                // Only OPEN dashboards load. DRAFT has its own error code, and any other status is
                // reported as not found.
                LOG.debug("Dashboard is in draft mode");
                ArrayList<KeyValuePair> details = new ArrayList<KeyValuePair>();
                details.add(new KeyValuePair("dashUUID", dashUUID));
                details.add(new KeyValuePair("reqId", reqId));
                throw new JsAPIException(JsAPIErrorCode.DASH_IN_DRAFT, details);
            } else if(!"OPEN".equals(rgb.getStatusCode())) {
                LOG.debug("Dashboard is not open: " + rgb.getStatusCode());
                ArrayList<KeyValuePair> details = new ArrayList<KeyValuePair>();
                details.add(new KeyValuePair("dashUUID", dashUUID));
                details.add(new KeyValuePair("reqId", reqId));
                throw new JsAPIException(JsAPIErrorCode.DASH_NOT_FOUND, details);
            }

            // Load favourite info
            PersonFavouriteBean pb = new PersonFavouriteBean();
            // The person's favourite record for this dashboard is looked up. It is stored on the
            // form next to the definition before the tab is loaded.
            pb.setIpPerson(sessionBean.getPrsnBean().getIpPerson());
            pb.setContentTypeCode("REPORTGROUP");
            pb.setContentId(rgb.getGroupId());
            pb.setFavouriteTypeCode("REPORTDASHBOARD");
            pb = MIReportProcess.loadPersonFavourite(null, pb);

            // Save to form to pass along
            tabForm = new DashboardTabForm();
            tabForm.setRgb(rgb);
            tabForm.setPfb(pb);

            // Load the tab
            if(DashboardProcess.loadDashboardTab(null, tabForm, sessionBean) != null) {
                // loadDashboardTab and populateDashboardReports report failure by returning
                // non-null. Either failure raises ERROR_LOADING_DASH, and the form is not cached.
                LOG.debug("Error loading dashboard");
                ArrayList<KeyValuePair> details = new ArrayList<KeyValuePair>();
                details.add(new KeyValuePair("dashUUID", dashUUID));
                details.add(new KeyValuePair("reqId", reqId));
                throw new JsAPIException(JsAPIErrorCode.ERROR_LOADING_DASH, details);
            }

            // Reports are populated only after the tab itself has loaded, since this call fills
            // the same form the previous step set up.
            if(DashboardProcess.populateDashboardReports(null, tabForm, sessionBean) != null) {
                LOG.debug("Error loading dashboard");
                ArrayList<KeyValuePair> details = new ArrayList<KeyValuePair>();
                details.add(new KeyValuePair("dashUUID", dashUUID));
                details.add(new KeyValuePair("reqId", reqId));
                throw new JsAPIException(JsAPIErrorCode.ERROR_LOADING_DASH, details);
            }

            // Setup default time unit and analytic filter details?
            if(reload) {
                // Only a forced reload resets time-unit defaults and analytic filters here. A
                // first load after a cache miss skips this step.
                DashboardProcess.setupSSelDefaults(tabForm);
                tabForm.resetAnalyticFilters(sessionBean);
            }

            // Save the dashboard
            synchronized(dashMap) { dashMap.put(dashUUID, tabForm); }
        }

        // The same form object is shared by every later request for this UUID in the session, so
        // changes made through it by filter and drill handlers last until the next reload.
        return tabForm;
    }

    /**
     * Ensure a report is run
     * @param req The request
     * @param tabForm The tab form containing the report
     * @param reportId The ReportId to run
     * @return The rpt after running
     * @throws Exception on error
     */
    public ReportWrapperBean ensureReportRun(JsAPIRequest req, DashboardTabForm tabForm, Integer reportId) throws Exception {

        // Runs a report of the tab only when it has no data set yet, then returns it; later calls
        // return the report without running it again. A report id that is not on the tab gives
        // null. A run that returns error messages raises ERROR_RUNNING_REPORT, and a successful
        // run is recorded on the session bean.
        ReportWrapperBean rpt = tabForm.getReport(reportId);
        if(rpt == null) return null;
        
        // Has the report been run?
        if(rpt.getDataSet() == null) {

            // Session data is read only when the report actually needs running. Reports that
            // already have data return without touching the session.
            HttpSession session = req.getRequest().getSession();
            SessionBean sessionBean = (SessionBean)session.getAttribute("SessionData");
            String personType = null;
            Integer personId = null;
            String timeZone = null;
            // Guests and callers without session data run the report as organisation 1 with no
            // time zone. Named users run it as themselves, in their local time zone.
            if(sessionBean == null || sessionBean.getCurrRole().isGuest()) {
                personType = "ORGANISATION";
                personId = ONE_ID;
            } else {
                personType = "PERSON";
                personId = sessionBean.getPrsnBean().getIpPerson();
                timeZone = sessionBean.getUserLocalTimeZoneCode();
            }

            ReportRunner reportRunner = new ReportRunner(rpt, personId, personType, ONE_ID, ONE_ID, req.getRequest().getRemoteHost(), ReportRunner.RunMode.Dashboard, timeZone);
            // runReport signals failure by returning error messages instead of throwing. Any
            // non-null result counts as a failed run.
            ActionErrors errorMessage = reportRunner.runReport();
            if(errorMessage != null) {
                LOG.debug("Error running report");
                throw new JsAPIException(JsAPIErrorCode.ERROR_RUNNING_REPORT);
            }
            // Only successful runs are recorded. A failed run leaves the data set empty, so the
            // next call tries again.
            sessionBean.setReportRun(reportId);
        }
        
        return rpt;
    }

    private JsAPIResponse loadCommonCss(JsAPIRequest req) throws Exception {

        // The shared dashboard stylesheet is returned exactly as loaded, with a text/css content
        // type.
        StringBuilder css = new StringBuilder();
        css.append(req.loadResource("/css/jsapi/dash.css"));

        return new JsAPIResponse(css.toString(), "text/css");
    }


    private String renderReportPlaceholder(JsAPIRequest req, DashboardTabForm tabForm, ReportGroupEntityBean entity, int width) {

        // A report missing from the tab yields an empty string. The callers in loadDash and
        // loadKpiDash still add their JSON config for that entity.
        ReportWrapperBean rpt = tabForm.getReport(entity.getEntityId());
        if(rpt == null) return "";

        StringBuilder html = new StringBuilder();
        html.append("<div>\n");

        // What size?
        String rptDivId = "yfDash" + tabForm.getRgb().getPublishUUID() + "Rpt" + entity.getEntityId();
        // The div is 2px narrower than its column and 35px taller than the entity's portal height.
        // A 490px column with portal height 300 gives a 488x335 div.
        String divStyle = "width: " + (width - 2) + "px; height: " + (entity.getPortalHeight() + 35) + "px;";

        // The id uses the dashboard's publish UUID and entity id, the same pattern as the
        // elementId that loadDash and loadKpiDash send, so the client can find the div it must
        // fill.
        html.append("  <div class=\"yfDashReport\" id=\"" + rptDivId + "\" style=\"" + divStyle + "\"></div>\n");

        html.append("</div>\n");

        return html.toString();
    }


    private String renderKpiRow(JsAPIRequest req, DashboardTabForm tabForm, ReportGroupEntityBean entity) throws Exception {

        // Writes one KPI table row of eight cells from the report's last run instance. KPI values
        // come from the instance's parameter map, with ALERT and TREND added under those keys.
        // With no run instance the map is empty, so the row has no alert, trend image, bullet
        // image or last-run date.
        StringBuilder html = new StringBuilder();
        HttpSession session = req.getRequest().getSession();
        SessionBean sessionBean = (SessionBean)session.getAttribute("SessionData");
        TranslationCache tcache = TranslationCache.getInstance(sessionBean);

        Integer reportId = entity.getEntityId();
        ReportWrapperBean rpt = tabForm.getReport(reportId);
        if(rpt == null) return "";

        ReportInstanceBean rin = rpt.getLastRunInstance();
        Map<String, String> kpis = new HashMap<String, String>();
        if(rin == null) {
            kpis = new HashMap<String, String>();
        } else {
            kpis = rin.getKpiParameters();
            if(kpis == null) kpis = new HashMap<String, String>();
            kpis.put("ALERT", rin.getAlertCode());
            kpis.put("TREND", rin.getTrendCode());
        }

        html.append("  <tr>\n");

        // Alert
        html.append("    <td class=\"yfDashKpiCell\" align=\"center\">\n");
        // ALERT is a pipe-separated code. ICON|set|name points an image at this handler's kpiicon
        // command. CELL, BAR and TEXT draw a 15px box filled with the second segment as a CSS
        // colour, for example CELL|#CC0000, or an empty outlined box when that segment is blank or
        // absent.
        String alertInfo = kpis.get("ALERT");
        if(alertInfo != null) {
            String alertParts[] = alertInfo.split("\\|", -1);
            if("ICON".equals(alertParts[0])) {
                // The set and icon names go into the URL as they are. The whole URL is then
                // xml-escaped for the src attribute.
                String imgUrl = req.getBaseURL()
                    + "?api=dash&cmd=kpiicon"
                    + "&set=" + alertParts[1]
                    + "&icon=" + alertParts[2];
                html.append("      <img src=\"" + UtilString.xmlEscape(imgUrl, true) + "\" alt=\"\" border=\"0\" align=\"absmiddle\" />\n");
            } else if("CELL".equals(alertParts[0]) || "BAR".equals(alertParts[0]) || "TEXT".equals(alertParts[0])) {
                // The colour counts only when a second segment exists and is not blank; otherwise
                // the td gets no style at all.
                boolean colour = alertParts.length > 1 && alertParts[1] != null && alertParts[1].trim().length() > 0;
                html.append("      <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" style=\"width: 15px; height: 15px; border: 1px solid black;\"><tr><td"+ (colour ? " style=\"background-color: " + alertParts[1] + ";\"" : "") + "></td></tr></table>\n");
            }
        }
        html.append("    </td>\n");

        // KPI title
        html.append("    <td class=\"yfDashKpiCell\">\n");
        html.append(UtilString.xmlEscape(tcache.getReportName(rpt.getReportHeader().getPublishUUID(), rpt.getReportHeader().getReportName()), false));
        html.append("    </td>\n");

        // Format for ACTUAL + TARGET
            // What format should we use for actual+target (matches ACTUAL)
        ReportFormatBean rfb = rpt.getReportFormat("KPI", null, "METRICFIELD");
        // The METRICFIELD format value is the id of the report field whose formatting applies to
        // the actual value. Without it actualFormat stays null and the actual cell is blank.
        Integer fieldFID = rfb == null ? null : rfb.getFormatValue();
        String actualFormat = null;
        if(fieldFID != null) actualFormat = formatKpiValue(rpt, kpis.get("ACTUAL"), fieldFID);

            // What is formatting for TARGET?
        rfb = rpt.getReportFormat("KPI", null, "TARGETTYPE");
        // TARGETTYPE decides how the target is formatted. FIELD uses the field named by the
        // TARGETFIELD format, and MANUAL reuses the actual field's format. Any other type leaves
        // the target cell blank.
        String targetType = rfb == null ? null : rfb.getFormatCode();
        String targetFormat = null;
        if("FIELD".equals(targetType)) {
            rfb = rpt.getReportFormat("KPI", null, "TARGETFIELD");
            Integer targetFID = rfb == null ? null : rfb.getFormatValue();
            if(targetFID != null) targetFormat = formatKpiValue(rpt, kpis.get("TARGET"), targetFID);
        } else if("MANUAL".equals(targetType)) {
            if(fieldFID != null) targetFormat = formatKpiValue(rpt, kpis.get("TARGET"), fieldFID);
        }

        // Trend
        html.append("    <td class=\"yfDashKpiCell\" align=\"center\">\n");
        // The sparkline image is requested only when there is a run with KPI values. Its URL names
        // the dashboard and report so getSparkline can find the cached form.
        if(rin != null && kpis.size() > 0) {
            String sparkUrl = req.getBaseURL()
                    + "?api=dash&cmd=sparkline"
                    + "&dashUUID=" + tabForm.getRgb().getPublishUUID()
                    + "&reportId=" + reportId;
            html.append("      <img src=\"" + UtilString.xmlEscape(sparkUrl, true) + "\" alt=\"\" border=\"0\" />\n");
        }
        html.append("    </td>\n");

        // nullToSpace followed by trim turns a missing formatted value into an empty cell instead
        // of the text null.
        html.append("    <td class=\"yfDashKpiCell\" align=\"right\">" + UtilString.nullToSpace(actualFormat).trim() + "</td>\n");
        html.append("    <td class=\"yfDashKpiCell\" align=\"right\">" + UtilString.nullToSpace(targetFormat).trim() + "</td>\n");

        html.append("    <td class=\"yfDashKpiCell\" align=\"right\">");
        // VARIANCE is formatted with the actual field's formatting. VARIANCEPCT is rounded to a
        // whole number by DecimalFormat's default half-even rounding, so 12.5 shows as 12% and
        // 13.5 as 14%. The percentage appears only in the tooltip over the variance.
        String variance = kpis.get("VARIANCE");
        if(variance != null) variance = formatKpiValue(rpt, variance, fieldFID);
        String variancePercent = kpis.get("VARIANCEPCT");
        if(variancePercent != null) {
            BigDecimal percentDec = new BigDecimal(variancePercent);
            NumberFormat format = new DecimalFormat("0");
            variancePercent = format.format(percentDec) + "%";
        }
        if(variance == null) {
            html.append("&nbsp;");
        } else {
            String varTip = UtilString.getResourceString("mi.text.variance") + ": " + variance;
            if(variancePercent != null) varTip += " \n" + UtilString.getResourceString("mi.text.percentage") + ": " + variancePercent;
            html.append("<span title=\"" + UtilString.xmlEscape(varTip, true) + "\">" + variance + "</span>");
        }
        html.append("</td>\n");

        // Percent of target
        html.append("    <td class=\"yfDashKpiCell\" align=\"center\">\n");
        // Percent of target is actual divided by target at 50 decimal places, times 100, shown as
        // a whole number. Actual 45 with target 60 gives 75%; actual 1 with target 3 gives 33%. It
        // is computed only when both values parse and the target is above zero. Otherwise the
        // tooltip is empty, but the bullet image is still requested.
        if(kpis.get("ACTUAL") == null || kpis.get("TARGET") == null) {
            html.append("      &nbsp;\n");
        } else {
            String percent = "";
            BigDecimal actDec = null;
            try { actDec = new BigDecimal(kpis.get("ACTUAL")); } catch(Exception e) { actDec = null; }
            BigDecimal targDec = null;
            try { targDec = new BigDecimal(kpis.get("TARGET")); } catch(Exception e) { targDec = null; }
            if(actDec != null && targDec != null && targDec.doubleValue() > 0.0) {
                // The result keeps at least the actual value's scale, with negative scales counted
                // as 0. Because the final format has no decimals, this affects only the BigDecimal
                // before formatting, not the text shown.
                int srcScale = actDec.scale();
                if(srcScale < 0) srcScale = 0;
                BigDecimal percentDec = actDec.divide(targDec, 50, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100)).stripTrailingZeros();
                if(percentDec.scale() < srcScale) percentDec = percentDec.setScale(srcScale);
                NumberFormat format = new DecimalFormat("0");
                percent = format.format(percentDec) + "%";
            }
            String bulletUrl = req.getBaseURL()
                    + "?api=dash&cmd=bullet"
                    + "&dashUUID=" + tabForm.getRgb().getPublishUUID()
                    + "&reportId=" + reportId;
            html.append("      <img src=\"" + UtilString.xmlEscape(bulletUrl, true) + "\" alt=\"\" border=\"0\" title=\"" + UtilString.xmlEscape(percent, true) + "\" />\n");
        }
        html.append("    </td>\n");

        // Last run date
        html.append("    <td class=\"yfDashKpiCell\" align=\"right\">");
        if(rin == null || rin.getReportGMTDateTime() == null) {
            html.append("&nbsp;");
        } else {
            // The run time is stored in GMT. It is moved into the user's local zone on both the
            // calendar and the formatter, so the date shown is the user's calendar day, which can
            // differ from the GMT day near midnight.
            Calendar rptCal = i4DateTime.getAsCalendar(rin.getReportGMTDateTime(), "GMT");
            SimpleDateFormat df = sessionBean.makeDateFormatter("d", "M", "yyyy", "-");
            TimeZone javaTimeZone = TimeZone.getTimeZone(DSTCache.getJavaTimeZoneID(sessionBean.getUserLocalTimeZoneCode()));
            if(javaTimeZone == null) javaTimeZone = TimeZone.getDefault();
            rptCal.setTimeZone(javaTimeZone);
            df.setTimeZone(javaTimeZone);
            html.append(df.format(rptCal.getTime()));
        }
        html.append("</td>\n");

        html.append("  </tr>\n");

        return html.toString();
    }

    private String formatKpiValue(ReportWrapperBean rpt, String value, Integer fieldId) throws Exception {
        // Formats a raw KPI string with the formatting of report field fieldId through
        // DataFormatter. It returns null when the field, or the field's template, is not in the
        // report; the callers print that as a blank cell.
        ReportFieldBean rfb = rpt.getFields().get(fieldId);
        if(rfb == null) return null;
        ReportFieldTemplateBean rftb = rpt.getReportFieldTemplates().get(rfb.getFieldTemplateId());
        if(rftb == null) return null;

        return new DataFormatter(new ReportLevelFilterContext(rpt), rftb, rfb, false, null, null).formatStringValue(value, 1);
    }


    private JsAPIResponse loadFilterGroup(JsAPIRequest req) throws JsAPIException {

        // Returns the HTML of one filter group's inner filters, used when the client expands a
        // closed group. groupId must be a non-zero integer; a missing or unparsable one is
        // reported as NO_REPORTID. A LogonRequiredException from ensureDashLoaded falls into the
        // generic catch here and is reported as OTHER_ERROR.
        String reqId = null;
        String script = null;

        try {
            try {

                reqId = req.getRequest().getParameter("reqId");
                if(reqId == null || reqId.trim().length() == 0) {
                    LOG.debug("No reqId specified");
                    throw new JsAPIException(JsAPIErrorCode.INVALID_REQUEST);
                }

                String dashUUID = req.getRequest().getParameter("dashUUID");
                if(dashUUID == null || dashUUID.trim().length() == 0) {
                    LOG.debug("No dashUUID specified");
                    throw new JsAPIException(JsAPIErrorCode.NO_DASHUUID);
                }

                Integer groupId = null;
                // A missing or non-numeric groupId leaves null, which the check below rejects
                // together with zero.
                try { groupId = Integer.valueOf(req.getRequest().getParameter("groupId")); } catch(Exception e) { groupId = null; }
                if(groupId == null || Const.ZERO.equals(groupId)) {
                    LOG.debug("No reportId specified");
                    throw new JsAPIException(JsAPIErrorCode.NO_REPORTID);
                }

                // Load the dash
                DashboardTabForm tabForm = ensureDashLoaded(req, reqId, dashUUID, false);

                // Reverse engineer the filter key
                String filterKey = null;
                // The group's full key is recovered by matching its id against the FILTERGROUP
                // keys. When nothing matches, filterKey stays null and buildFilterGroupHtml
                // receives null.
                for(String key : tabForm.getAnalyticFilterKeys()) {
                    String keyParts[] = key.split("\\|", -1);
                    if(!"FILTERGROUP".equals(keyParts[2])) continue;
                    if(groupId.equals(Integer.valueOf(keyParts[3]))) {
                        filterKey = key;
                        break;
                    }
                }

                // Build the html
                String html = buildFilterGroupHtml(req, tabForm, filterKey);

                // Send the javascript back
                JSONObject jto = new JSONObject();
                jto.put("reqId", reqId);
                jto.put("dashUUID", dashUUID);
                jto.put("groupId", groupId);
                jto.put("html", html);
                script = "yellowfin.dash.filterGroupLoaded(" + jto + ");";
                return new JsAPIResponse(script, "text/javascript");

            } catch(JsAPIException e) {
                throw e;
            } catch(Exception e) {
                LOG.error("Error: " + e, e);
                throw new JsAPIException(JsAPIErrorCode.OTHER_ERROR, e);
            }
            
        } catch(JsAPIException e) {
            try {
                JSONObject jjerr = e.getInfo();
                jjerr.put("reqId", reqId);
                // Same error callback shape as loadDash: the coded error info plus reqId, or an
                // empty object if that cannot be built.
                return new JsAPIResponse("yellowfin.dash.dashLoadError(" + jjerr + ");", "text/javascript");
            } catch(JSONException je) {
                return new JsAPIResponse("yellowfin.dash.dashLoadError({});", "text/javascript");
            }
        }
    }

    /**
     * Build dashboard info html
     * @param tabForm The dashboard tab
     * @param sessionBean The current session data
     * @return The html
     */
    private String buildDashInfoHtml(DashboardTabForm tabForm, SessionBean sessionBean) {

        // Builds the info panel rows in order: dashboard name, then the description only when it
        // is non-blank, then the last-modified date, then the logged-on person with a logon link
        // for guests or a log-off link for everyone else.
        TranslationCache tcache = TranslationCache.getInstance(sessionBean);

        StringBuffer html = new StringBuffer();
        html.append("<div>\n");
        html.append("<table border=\"0\" cellpadding=\"2\" cellspacing=\"1\">\n");
        html.append("  <tr>\n");
        html.append("    <td class=\"yfDashInfoCell\" width=\"100\"><b>");
        html.append(UtilString.getResourceString("mi.text.dashboard"));
        html.append(":</b></td>\n");
        html.append("    <td class=\"yfDashInfoCell\">");
        html.append(UtilString.xmlEscape(tcache.getDashboardTabName(tabForm.getRgb().getPublishUUID(), tabForm.getRgb().getShortDescription()), false));
        html.append("</td>\n");
        html.append("  </tr>\n");

        // The blank check reads the raw long description, while the text shown comes from the
        // translation cache.
        if(tabForm.getRgb().getLongDescription() != null && tabForm.getRgb().getLongDescription().trim().length() > 0) {
            html.append("  <tr>\n");
            html.append("    <td class=\"yfDashInfoCell\"><b>");
            html.append(UtilString.getResourceString("mi.text.description"));
            html.append(":</b></td>\n");
            html.append("    <td class=\"yfDashInfoCell\">");
            html.append(UtilString.xmlEscape(tcache.getDashboardTabDescription(tabForm.getRgb().getPublishUUID(), tabForm.getRgb().getLongDescription()), false));
            html.append("</td>\n");
            html.append("  </tr>\n");
        }

        // Date modified
        html.append("  <tr>\n");
        html.append("    <td class=\"yfDashInfoCell\"><b>");
        html.append(UtilString.getResourceString("mi.text.modified"));
        html.append(":</b></td>\n");
        html.append("    <td class=\"yfDashInfoCell\">");
        // The GMT modification timestamp becomes a Calendar. The date shown is decided by the time
        // zone of the session's formatter.
        SimpleDateFormat df = sessionBean.makeDateFormatter("d", "M", "yyyy");
        Calendar gmtCal = i4DateTime.getAsCalendar(tabForm.getRgb().getLastModifiedGMTDateTime(), "GMT");
        if(df.getTimeZone() != null) gmtCal.setTimeZone(df.getTimeZone());
        html.append(UtilString.xmlEscape(df.format(gmtCal.getTime()), false));
        html.append("</td>\n");
        html.append("  </tr>\n");

        html.append("  <tr>\n");
        html.append("    <td class=\"yfDashInfoCell\"><b>");
        html.append(UtilString.getResourceString("jsapi.text.logged.in.as"));
        html.append(":</b></td>\n");
        html.append("    <td class=\"yfDashInfoCell\">");
        html.append(UtilString.xmlEscape(sessionBean.getPrsnBean().getFormattedFullName(), false));
        if(sessionBean.getCurrRole().isGuest()) {
            // For guests, the link opens the logon form with this dashboard's UUID so the same
            // dashboard can load after logon. The href is xml-escaped because the JSON inside
            // contains double quotes.
            String link = "{\"dashUUID\":\"" + tabForm.getRgb().getPublishUUID() + "\"}";
            link = "javascript:yellowfin.dash.showLogonForm(" + link + ");";
            html.append(" [<a href=\"" + UtilString.xmlEscape(link, true) + "\">");
            
            html.append(UtilString.getResourceString("jsapi.text.login"));
            html.append("</a>]");
        } else {
            // Named users get a log-off link carrying the dashboard UUID inside a single-quoted
            // JavaScript string.
            String link = "javascript:yellowfin.dash.logoff('" + tabForm.getRgb().getPublishUUID() + "');";
            html.append(" [<a href=\"" + UtilString.xmlEscape(link, true) + "\">");
            html.append(UtilString.getResourceString("jsapi.text.logout"));
            html.append("</a>]");
        }
        html.append("</td>\n");
        html.append("  </tr>\n");


        html.append("</table>\n");
        html.append("</div>\n");
        return html.toString();
    }

    /**
     * Build the filter panel html
     * @param tabForm The dashboard tab
     * @return The html if filters are present, null otherwise
     */
    private String buildFilterPanel(JsAPIRequest req, DashboardTabForm tabForm) throws Exception {

        // Only for analytic
        if(!"ANALYTIC".equals(tabForm.getRgb().getGroupTypeCode())) return null;

        // Only if it has some filters
        ArrayList<String> filterKeys = tabForm.getAnalyticFilterKeys();
        // With no analytic filter keys there is no panel at all; null tells the client to show
        // nothing.
        if(filterKeys.size() == 0) return null;

        // Top or bottom?
        String applyFormat = tabForm.getMappedFormat("REPORTGROUP|" + tabForm.getRgb().getGroupId() + "|||APPLYLOCATION");
        // APPLYLOCATION decides where the reset and apply links go: TOP, BOTTOM or BOTH. A missing
        // setting means BOTTOM, and any other value shows no links.
        if(applyFormat == null) applyFormat = "BOTTOM";

        StringBuilder html = new StringBuilder();
        html.append("<div>\n");

        // header
        html.append("  <table border=\"0\" cellpadding=\"2\" cellspacing=\"1\" width=\"100%\">\n");
        html.append("    <tr>\n");
        html.append("      <td class=\"yfDashFilter\">\n");
        html.append("        <b>" + UtilString.getResourceString(req.getRequest(), "jsapi.text.filters") + "</b>\n");
        html.append("      </td>\n");
        html.append("      <td class=\"yfDashFilter\" align=\"right\">\n");
        // The close icon toggles the whole panel on the client, using the dashboard UUID to find
        // it.
        html.append("        <a href=\"javascript:yellowfin.dash.toggleFilters('" + tabForm.getRgb().getPublishUUID() + "');\">");
        html.append("<img src=\"" + UtilString.xmlEscape(req.getBaseURL() + "?cmd=img&fn=list_close.gif", true) + "\" alt=\"\" border=\"0\" title=\"" + UtilString.xmlEscape(UtilString.getResourceString(req.getRequest(), "jsapi.text.close"), true) + "\" />");
        html.append("</a>\n");
        html.append("      </td>\n");
        html.append("    </tr>\n");
        html.append("  </table>\n");
        html.append("</div>\n");

        // Top apply
        if("TOP".equals(applyFormat) || "BOTH".equals(applyFormat)) {
            // The top links use the jsapi resource keys, and the bottom links further down use the
            // mi keys.
            html.append("<div class=\"yfDashFilter\">\n");
            html.append("  <table border=\"0\" cellpadding=\"2\" cellspacing=\"1\" width=\"100%\">\n");
            html.append("    <tr>\n");
            html.append("      <td class=\"yfDashFilter\">\n");
            html.append("        <a href=\"javascript:yellowfin.dash.resetFilters('" + tabForm.getRgb().getPublishUUID() + "');\">");
            html.append(UtilString.getResourceString(req.getRequest(), "jsapi.text.reset"));
            html.append("</a>\n");
            html.append("      </td>\n");
            html.append("      <td class=\"yfDashFilter\" align=\"right\">\n");
            html.append("        <a href=\"javascript:yellowfin.dash.applyFilters('" + tabForm.getRgb().getPublishUUID() + "', true);\">");
            html.append(UtilString.getResourceString(req.getRequest(), "jsapi.text.apply"));
            html.append("</a>\n");
            html.append("      </td>\n");
            html.append("    </tr>\n");
            html.append("  </table>\n");
            html.append("</div>\n");
        }

        // Are there filter groups?
        boolean hasStandard = !"FILTERGROUP".equals(filterKeys.get(0).split("\\|", -1)[2]);
        ArrayList<String> groupFilterKeys = new ArrayList<String>();
        for(String key : filterKeys) {
            if("FILTERGROUP".equals(key.split("\\|", -1)[2])) groupFilterKeys.add(key);
        }

        // Render any standard filters first
        if(hasStandard) {
            // hasStandard is decided from the first key alone: when that key is a group, no
            // ungrouped block is written. Ungrouped filters sit in a container numbered 0, and
            // group containers use the group id, so the client can find each one as yfDash, UUID,
            // filterGroup, id.
            html.append("<div id=\"yfDash" + tabForm.getRgb().getPublishUUID() + "filterGroup" + 0+ "\">\n");
            html.append(buildFilterGroupHtml(req, tabForm, (String)null));
            html.append("</div>\n");
        }

        // How about any groups?
        String keyParts [] = null;
        String groupState = null;
        for(String key : groupFilterKeys) {
            keyParts = key.split("\\|", -1);
            // Each group gets its header item, then its container. A CLOSED group's container is
            // hidden and holds only a non-breaking space; its filters are fetched later through
            // loadFilterGroup.
            groupState = tabForm.getFilterGroupState(Integer.valueOf(keyParts[3]));

            // Add the group item
            html.append(buildFilterItemHtml(req, tabForm, key));

            // Container for the group's filters, hidden when the group is closed
            html.append("<div id=\"yfDash" + tabForm.getRgb().getPublishUUID() + "filterGroup" + keyParts[3] + "\"");
            // The state is checked twice: once to hide the container and once to choose between
            // the placeholder and the real filters.
            if("CLOSED".equals(groupState)) {
                html.append(" style=\"position: relative; display: none;\"");
            }
            html.append(">\n");
            if("CLOSED".equals(groupState)) {
                html.append("&nbsp;");
            } else {
                html.append(buildFilterGroupHtml(req, tabForm, key));
            }
            html.append("</div>\n");

        }

        // Bottom apply
        if("BOTTOM".equals(applyFormat) || "BOTH".equals(applyFormat)) {
            html.append("<div class=\"yfDashFilter\">\n");
            html.append("  <table border=\"0\" cellpadding=\"2\" cellspacing=\"1\" width=\"100%\">\n");
            html.append("    <tr>\n");
            html.append("      <td class=\"yfDashFilter\">\n");
            html.append("        <a href=\"javascript:yellowfin.dash.resetFilters('" + tabForm.getRgb().getPublishUUID() + "');\">");
            html.append(UtilString.getResourceString(req.getRequest(), "mi.text.reset"));
            html.append("</a>\n");
            html.append("      </td>\n");
            html.append("      <td class=\"yfDashFilter\" align=\"right\">\n");
            html.append("        <a href=\"javascript:yellowfin.dash.applyFilters('" + tabForm.getRgb().getPublishUUID() + "', true);\">");
            html.append(UtilString.getResourceString(req.getRequest(), "mi.text.apply"));
            html.append("</a>\n");
            html.append("      </td>\n");
            html.append("    </tr>\n");
            html.append("  </table>\n");
            html.append("</div>\n");
        }

        return html.toString();
    }

    /**
     * Build filter group html
     * @param req The request
     * @param tabForm The dashboard tab
     * @param filterKey Filter group key
     * @return The html for the group
     * @throws Exception on error
     */
    private String buildFilterGroupHtml(JsAPIRequest req, DashboardTabForm tabForm, String filterKey) throws Exception {

        Integer groupId = null;
        // For a group key, the group id is the fourth segment. A null key, or one whose segment
        // does not parse, passes null to getAnalyticFilterKeys. buildFilterPanel uses that null
        // path for the ungrouped filters.
        if(filterKey != null) {
            try {
                groupId = Integer.valueOf(filterKey.split("\\|", -1)[3]);
            } catch(Exception e) {}
        }

        // Each key is rendered through buildFilterItemHtml, so hidden filters and unknown kinds
        // add nothing to the group's HTML.
        ArrayList<String> filterKeys = tabForm.getAnalyticFilterKeys(groupId);
        StringBuilder html = new StringBuilder();
        for(String key : filterKeys) {
            html.append(buildFilterItemHtml(req, tabForm, key));
        }

        return html.toString();
    }


    /**
     * Build html for a filter item
     * @param req The request
     * @param tabForm The dashboard tab to which the filters belong
     * @param filterKey The key identifying the filter
     * @return The html for the filter
     */
    private String buildFilterItemHtml(JsAPIRequest req, DashboardTabForm tabForm, String filterKey) throws Exception {

        // Renders one filter entry: a title table, then for non-group entries the input. The key's
        // kind decides the owner used for format lookups (report or report group), where the label
        // comes from, and the input type. DRILL gets a text box with the current drill value,
        // FILTER and PARAMETER get inputs from HtmlFilterExporter, and FILTERGROUP gets an
        // expand/collapse icon and no input. Unknown kinds and filters the report hides render as
        // an empty string.
        HttpSession session = req.getRequest().getSession();
        SessionBean sessionBean = (SessionBean)session.getAttribute("SessionData");

        TranslationCache tcache = TranslationCache.getInstance(sessionBean);

        // Segment 3 must parse as an integer for every kind, since detailId is built from it
        // before the kind is checked.
        String keyParts [] = filterKey.split("\\|", -1);;
        String label = null;
        PromptFilter filter = null;
        ReportWrapperBean rpt = null;
        String groupState = null;
        String ownerType = null;
        Integer ownerId = null;
        String targetType = null;
        String drillDefault = null;

        // Drill filters have an extra argument: the matching group or detail fieldTemplateId.
        // Other types have the number of the filter in the report in this position
        // This will locate the filter to pull information about
        // For drill items, the field name given is used, as this is the known name
        Integer detailId = Integer.valueOf(keyParts[3]);
        ReportFieldBean detail = null;
        // DRILL keys carry a fifth segment, the id of the template being drilled. Segment 3 is
        // then a report field id rather than a filter number.
        if("DRILL".equals(keyParts[2])) {
            ownerType = "REPORT";
            ownerId = Integer.valueOf(keyParts[1]);
            targetType = "REPORTFIELD";

            // Find to which field/template the original owner belongs
            rpt = tabForm.getReport(ownerId);
            // The drill value shown comes from the report's drill-down map, keyed by the target
            // template's field template id.
            detail = rpt.getFields().get(detailId);
            ReportFieldTemplateBean targetTemplate = rpt.getReportFieldTemplates().get(Integer.valueOf(keyParts[4]));

            Object drillObj = rpt.getDrillDownMap().get(targetTemplate.getFieldTemplateId());
            // A drill-down map value may be a String array, of which the first element is shown,
            // or a single String.
            drillDefault = (drillObj instanceof String[]) ? ((String[]) drillObj)[0] : (String) drillObj;

            // Is it the same?
            if(detail.getFieldTemplateId().equals(targetTemplate.getFieldTemplateId())) {
                // Grab display dependent name
                label = tcache.getReportFieldName(rpt.getReportHeader().getPublishUUID(), detail, targetTemplate, rpt.getReportView().getPublishUUID());
            } else {
                // Use template name
                label = tcache.getViewFieldName(rpt.getReportView().getPublishUUID(), targetTemplate.getFieldTemplateId(), targetTemplate.getShortDescription());
            }
        } else if("FILTER".equals(keyParts[2])) {
            ownerType = "REPORT";
            ownerId = Integer.valueOf(keyParts[1]);
            targetType = "FILTER";
            rpt = tabForm.getReport(ownerId);

            // A filter the report hides produces no HTML at all, so it does not appear in the
            // panel.
            if(!rpt.shouldDisplayFilter(detailId)) return "";

            filter = MIReportProcess.getPromptFilter(rpt, detailId, sessionBean);
            // As in buildAnalyticFilterList, LISTDISPLAY can switch a multi-value dropdown to
            // checkboxes. Here POPUP also switches it to a popup list.
            if (filter.isDropdownList() && filter.isList()) {
                ReportGroupFormatBean listDisplayFormat = tabForm.getFormatBean(ownerType, ownerId, targetType, detailId, "LISTDISPLAY");
                if (listDisplayFormat != null) {
                    if ("CHECKBOX".equals(listDisplayFormat.getFormatValue()))
                        filter.setDisplay(PromptFilter.Display.CHECKBOX_LIST);
                    else if ("POPUP".equals(listDisplayFormat.getFormatValue()))
                        filter.setDisplay(PromptFilter.Display.POPUP_LIST);
                }
            }
            // The prompt's own description is the default label. A DESCRIPTION format below can
            // replace it.
            label = filter.getDescription();
        } else if("PARAMETER".equals(keyParts[2])) {
            ownerType = "REPORT";
            ownerId = Integer.valueOf(keyParts[1]);
            targetType = "PARAMETER";
            rpt = tabForm.getReport(ownerId);
            filter = MIReportProcess.getPromptParameter(rpt, detailId, sessionBean);
            label = filter.getDescription();
        } else if("FILTERGROUP".equals(keyParts[2])) {
            ownerType = "REPORTGROUP";
            // Groups are owned by the report group itself, so their format lookups use the
            // dashboard's group id instead of a report id.
            ownerId = tabForm.getRgb().getGroupId();
            targetType = "FILTERGROUP";
            groupState = tabForm.getFilterGroupState(detailId);
        } else {
            return "";
        }

        // Alternate title, if any
        ReportGroupFormatBean rgfb = tabForm.getFormatBean(ownerType, ownerId, targetType, detailId, "DESCRIPTION");
        // A non-blank DESCRIPTION format on the dashboard replaces the label. Each kind passes the
        // trimmed text to its own translation lookup, keyed by the dashboard and report UUIDs and
        // the filter, field or group id.
        if(rgfb != null && rgfb.getFormatValue() != null && rgfb.getFormatValue().trim().length() > 0) {
            if("PARAMETER".equals(keyParts[2])) {
                label = tcache.getDashboardTabParameterName(tabForm.getRgb().getPublishUUID(), rpt.getReportHeader().getPublishUUID(), filter.getFilterId(), rgfb.getFormatValue().trim());
            } else if("FILTER".equals(keyParts[2])) {
                label = tcache.getDashboardTabFilterName(tabForm.getRgb().getPublishUUID(), rpt.getReportHeader().getPublishUUID(), filter.getFilterId(), rgfb.getFormatValue().trim());
            } else if("DRILL".equals(keyParts[2])) {
                label = tcache.getDashboardTabFieldName(tabForm.getRgb().getPublishUUID(), rpt.getReportHeader().getPublishUUID(), detail.getFieldId(), rgfb.getFormatValue().trim());
            } else if("FILTERGROUP".equals(keyParts[2])) {
                label = tcache.getDashboardTabGroupFilterName(tabForm.getRgb().getPublishUUID(), rgfb.getComponentId(), rgfb.getFormatValue().trim());
            } else {
                label = rgfb.getFormatValue().trim();
            }
        }


        // A fresh exporter is set up for each item. The class names tie the generated inputs to
        // the dashboard stylesheet, and the select-all, select-none, change and click hooks call
        // back into the client with the dashboard UUID and this filter key.
        HtmlFilterExporter export = new HtmlFilterExporter();

        // Bits and pieces
        export.setTextClassName("yfDashFilterInput1");
        export.setSelectClassName("yfDashFilterInput1");
        export.setTimeHClassName("yfDashFilterInput3");
        export.setTimeMClassName("yfDashFilterInput3");
        export.setTimeAMPMClassName("yfDashFilterInput2");
        export.setTimestampClassName("yfDashFilterInput1");
        export.setDateYClassName("yfDashFilterInput2");
        export.setDateMClassName("yfDashFilterInput3");
        export.setDateDClassName("yfDashFilterInput3");
        export.setSliderTextClassName("yfDashFilterText");
        export.setDialTextClassName("yfDashFilterText");
        export.setElementNameIncludeFilterId(false);
        export.setBetweenHtml("<br />To:<br />\n");
        // The filter key goes into these JavaScript strings as it is, between single quotes.
        export.setSelectAllLink("javascript:yellowfin.dash.filterSelectAll('" + tabForm.getRgb().getPublishUUID() + "', '" + filterKey + "', true);");
        export.setSelectNoneLink("javascript:yellowfin.dash.filterSelectAll('" + tabForm.getRgb().getPublishUUID() + "', '" + filterKey + "', false);");
        export.setSelectOnChange("yellowfin.dash.filterChanged('" + tabForm.getRgb().getPublishUUID() + "', '" + filterKey + "');");
        export.setCheckboxOnClick("yellowfin.dash.filterChanged('" + tabForm.getRgb().getPublishUUID() + "', '" + filterKey + "');");;

        // Is the filter mandatory?
        boolean mandatory = false;
        // Only FILTER and PARAMETER entries have a prompt, so only they can be mandatory, when
        // canOmit is false. Mandatory entries get a flag icon.
        if(filter != null) mandatory = !filter.canOmit();

        // Filters can also have linked dependencies
        boolean isDependant = false;
        if("FILTER".equals(keyParts[2])) {
            ReportWrapperBean apprpt = null;
            PromptFilter otherFilter = null;
            for(String key : tabForm.getAnalyticFilterKeys()) {
                String otherKeyParts[] = key.split("\\|", -1);
                if(!"FILTER".equals(otherKeyParts[2])) continue;

                apprpt = tabForm.getReport(Integer.valueOf(otherKeyParts[1]));
                otherFilter = MIReportProcess.getPromptFilter(apprpt, Integer.valueOf(otherKeyParts[3]), sessionBean);
                if(otherFilter == null) continue;
                if(otherFilter.getParentFilterId() == null || !otherFilter.getParentFilterId().equals(detailId)) continue;
                isDependant = true;
                break;
            }
        }

        // Build the divs
        export.setElementPrefix(filterKey);
        // The element prefix and calendar id both embed the full filter key, so the inputs of
        // different filters and reports get distinct names. {which} and {index} stay as literal
        // placeholders in the text handed to the exporter.
        export.setCalendarId(filterKey + "|cal|{which}|{index}");
        // The list size starts at 0. It is set from the LISTSIZE format only for multi-value
        // dropdowns, and a missing or non-numeric setting keeps 0.
        export.setMultiSelectListSize(0);
        if(filter != null && filter.isDropdownList() && filter.isList()) {
            String listSize = tabForm.getMappedFormat(ownerType + "|" + ownerId + "|" + targetType + "|" + detailId + "|" + "LISTSIZE");
            try { export.setMultiSelectListSize(Integer.parseInt(listSize)); } catch(Exception e) {}
        }

        StringBuilder html = new StringBuilder();
        html.append("<div class=\"yfDashFilter");
        // Group entries get an extra CSS class. The yfkey attribute carries the full key so the
        // client can map the element back to its filter.
        if("FILTERGROUP".equals(keyParts[2])) html.append(" yfDashFilterGroup");
        html.append("\"");
        html.append(" yfkey=\"" + filterKey + "\">\n");
        html.append("  <table width=\"100%\" border=\"0\" cellpadding=\"2\" cellspacing=\"1\" style=\"table-layout: fixed;\">\n");
        html.append("    <tr>\n");
        if(mandatory) {
            html.append("      <td width=\"10\" align=\"center\"><img src=\"" + UtilString.xmlEscape(req.getBaseURL() + "?cmd=img&fn=mandate_flag.gif", true) + "\" alt=\"\" border=\"0\" align=\"absmiddle\" /></td>\n");
        }
        // The title cell starts at 190px and loses 15px for the mandatory flag and 20px for a
        // group's toggle icon. A mandatory filter gets 175px and a group 170px.
        int titleWidth = 190;
        if(mandatory) titleWidth -= 15;
        if("FILTERGROUP".equals(keyParts[2])) {
            titleWidth -= 20;
            html.append("      <td width=\"15\" align=\"center\">\n");
            html.append("        <a href=\"javascript:yellowfin.dash.toggleFilterGroup('" + tabForm.getRgb().getPublishUUID() + "', " + detailId + ");\"><img id=\"yfDash" + tabForm.getRgb().getPublishUUID() + "Grp" + detailId + "Img\" src=\"");
            String imgUrl = req.getBaseURL() + "?cmd=img&fn=";
            // A CLOSED group shows the expand icon, and any other state shows collapse. The image
            // id lets the client swap the icon when the group is toggled.
            if("CLOSED".equals(groupState)) {
                imgUrl += "expand.gif";
            } else {
                imgUrl += "collaps.gif";
            }
            html.append(UtilString.xmlEscape(imgUrl, true) + "\" alt=\"\" border=\"0\" align=\"absmiddle\" /></a>\n");
            html.append("      </td>\n");
        }
        String title = label;
        // Filter titles end in a colon and group titles do not. The tooltip holds the full label,
        // since the visible title is cut with an ellipsis at the cell width.
        if(!"FILTERGROUP".equals(keyParts[2])) title += ":";
        html.append("      <td width=\"" + titleWidth + "\">\n");
        html.append("        <div class=\"yfDashFilterTitle\" title=\"" + UtilString.xmlEscape(label, true) + "\" style=\"overflow: hidden; text-overflow: ellipsis; width: " + titleWidth + "px;\">" + UtilString.xmlEscape(title, false) + "</div>\n");
        html.append("      </td>\n");
        html.append("    </tr>\n");
        html.append("  </table>\n");
        if(!"FILTERGROUP".equals(keyParts[2])) {

            // Drill filters show the current drill value in a text box
            if("DRILL".equals(keyParts[2])) {
                // A DRILL entry with no value in the drill-down map shows an empty text box. The
                // name and id are the escaped filter key.
                if(drillDefault == null) drillDefault = "";
                html.append("  <input type=\"text\" class=\"yfDashFilterInput1\" name=\"" + UtilString.xmlEscape(filterKey, true) + "\" id=\"" + UtilString.xmlEscape(filterKey, true) + "\" value=\"" + UtilString.xmlEscape(drillDefault, true) + "\" />\n");
            } else if("FILTER".equals(keyParts[2]) || "PARAMETER".equals(keyParts[2])) {
                // FILTER and PARAMETER inputs are rendered in the report's filter context, with
                // the display set above.
                html.append(export.exportFilter(new ReportLevelFilterContext(rpt), sessionBean, filter));
            }

        }
        html.append("</div>\n");

        return html.toString();
    }


    private JsAPIResponse resetFilters(JsAPIRequest req) throws JsAPIException {

        // Resets the analytic filters to their defaults and returns a new filter panel, the ids of
        // the reports that must reload, and the filter list. Before the reset, group states are
        // set from grps, a comma list of group ids: listed groups become OPEN and all others
        // CLOSED, and entries that are not integers are ignored. As in loadFilterGroup, a logon
        // requirement here is reported as OTHER_ERROR.
        String reqId = null;
        String script = null;

        try {
            try {

                // Must be logged in!
                HttpSession session = req.getRequest().getSession();
                SessionBean sessionBean = (SessionBean)session.getAttribute("SessionData");

                reqId = req.getRequest().getParameter("reqId");
                if(reqId == null || reqId.trim().length() == 0) {
                    LOG.debug("No reqId specified");
                    throw new JsAPIException(JsAPIErrorCode.INVALID_REQUEST);
                }

                String dashUUID = req.getRequest().getParameter("dashUUID");
                if(dashUUID == null || dashUUID.trim().length() == 0) {
                    LOG.debug("No dashUUID specified");
                    throw new JsAPIException(JsAPIErrorCode.NO_DASHUUID);
                }

                // Load the dashboard
                DashboardTabForm tabForm = ensureDashLoaded(req, reqId, dashUUID, false);

                // What groups ought to be enabled?
                Map<Integer, Integer> groupsLoaded = new HashMap<Integer, Integer>();
                Integer iint = null;
                // grps is optional. Without it every group is set to CLOSED.
                String gstr = req.getRequest().getParameter("grps");
                if(gstr != null) {
                    String gparts[] = gstr.split(",", -1);
                    for(int i = 0; i < gparts.length; i++) {
                        try {
                            iint = Integer.valueOf(gparts[i]);
                            groupsLoaded.put(iint, iint);
                        } catch(Exception e) {}
                    }
                }

                // Set states
                String groupKeyParts[] = null;
                for(String groupKey : tabForm.getAnalyticFilterKeys()) {
                    groupKeyParts = groupKey.split("\\|", -1);
                    if(!"FILTERGROUP".equals(groupKeyParts[2])) continue;

                    // Should be open?
                    if(groupsLoaded.containsKey(Integer.valueOf(groupKeyParts[3]))) {
                        // The state map is keyed by the id text as it appears in the key, not by
                        // an Integer.
                        tabForm.getFilterGroupStateMap().put(groupKeyParts[3], "OPEN");
                    } else {
                        tabForm.getFilterGroupStateMap().put(groupKeyParts[3], "CLOSED");
                    }
                }

                // Reset the filters and generate a list of reports needing to be updated
                List<Integer> reportIds = tabForm.resetAnalyticFilters(sessionBean);

                // Build the html
                String html = buildFilterPanel(req, tabForm);

                // Send the javascript back
                JSONObject jto = new JSONObject();
                jto.put("reqId", reqId);
                jto.put("dashUUID", dashUUID);
                jto.put("html", html);
                jto.put("reportIds", reportIds);
                jto.put("filters", buildAnalyticFilterList(tabForm, sessionBean));
                script = "yellowfin.dash.filtersLoaded(" + jto + ");";
                return new JsAPIResponse(script, "text/javascript");

            } catch(JsAPIException e) {
                throw e;
            } catch(Exception e) {
                LOG.error("Error: " + e, e);
                throw new JsAPIException(JsAPIErrorCode.OTHER_ERROR, e);
            }

        } catch(JsAPIException e) {
            try {
                JSONObject jjerr = e.getInfo();
                jjerr.put("reqId", reqId);
                return new JsAPIResponse("yellowfin.dash.dashLoadError(" + jjerr + ");", "text/javascript");
            } catch(JSONException je) {
                return new JsAPIResponse("yellowfin.dash.dashLoadError({});", "text/javascript");
            }
        }
    }


    private JsAPIResponse applyFilters(JsAPIRequest req) throws JsAPIException {

        // Reads the filter values posted from the panel, applies them, and answers like
        // resetFilters: new panel HTML, the reports to reload and the filter list. A group's state
        // comes from the parameter yfFilter plus the key plus |state. When that parameter is
        // missing, null is stored for the group.
        String reqId = null;
        String script = null;

        try {
            try {

                // Must be logged in!
                HttpSession session = req.getRequest().getSession();
                SessionBean sessionBean = (SessionBean)session.getAttribute("SessionData");

                reqId = req.getRequest().getParameter("reqId");
                if(reqId == null || reqId.trim().length() == 0) {
                    LOG.debug("No reqId specified");
                    throw new JsAPIException(JsAPIErrorCode.INVALID_REQUEST);
                }

                String dashUUID = req.getRequest().getParameter("dashUUID");
                if(dashUUID == null || dashUUID.trim().length() == 0) {
                    LOG.debug("No dashUUID specified");
                    throw new JsAPIException(JsAPIErrorCode.NO_DASHUUID);
                }

                // Load the dashboard
                DashboardTabForm tabForm = ensureDashLoaded(req, reqId, dashUUID, false);

                // Put values into a map and use to fill filters
                Map<String, String> filterValues = new HashMap<String, String>();
                PromptFilter filter = null;
                ArrayList<String> valueList = null;
                for(String key : tabForm.getAnalyticFilterKeys()) {
                    String[] keyParts = key.split("\\|", -1);

                    // Save state of any filter groups
                    if("FILTERGROUP".equals(keyParts[2])) {
                        String value = req.getRequest().getParameter("yfFilter" + key + "|state");
                        tabForm.getFilterGroupStateMap().put(keyParts[3], value);
                        continue;
                    }

                    // Load all other values
                    String value = req.getRequest().getParameter("yfFilter" + key);
                    // Filters with no posted parameter are left out of the map, so they keep their
                    // current values.
                    if(value == null) continue;

                    filter = findPromptFilter(tabForm, key);

                    // Assume a single value and move on if the filter isn't located
                    filterValues.put("yfFilter" + key + "|value1", "");
                    filterValues.put("yfFilter" + key + "|value2", "");
                    // A key that resolves to no report filter or parameter, such as a drill key,
                    // is treated as one value.
                    if(filter == null) {
                        filterValues.put("yfFilter" + key + "|value1", value);
                        continue;
                    }

                    // Predefined date ranges given as explicit values are split like other ranges
                    boolean fixPredefRange = (filter.getDisplay() == PromptFilter.Display.PREDEF_DATE_DROPDOWN
                            && filter.isBetween() & value != null && value.trim().length() > 0
                            && !value.startsWith("PREDEF"));
                    // A predefined-date between filter whose value is non-empty and does not start
                    // with PREDEF is split into two bounds like other ranges; a PREDEF code is
                    // passed whole as value1. Other non-ranges and numeric ranges also take the
                    // raw text as value1.
                    if(!filter.isBetween()
                            || (!fixPredefRange && filter.getDisplay() == PromptFilter.Display.PREDEF_DATE_DROPDOWN)
                            || filter.getDisplay() == PromptFilter.Display.NUMERIC_RANGE) {
                        filterValues.put("yfFilter" + key + "|value1", value);
                        continue;
                    }

                    // Parse into list
                    valueList = ReportFilterProcess.getFilterListElements(value);
                    // The first list element becomes value1 and the second value2. Later elements
                    // are ignored, and a slot not reached keeps the empty value set above.
                    if(valueList.size() > 0) filterValues.put("yfFilter" + key + "|value1", valueList.get(0));
                    if(valueList.size() > 1) filterValues.put("yfFilter" + key + "|value2", valueList.get(1));
                }

                // Apply the filters and generate a list of reports needing to be updated
                List<Integer> reportIds = tabForm.applyAnalyticFilters(filterValues, sessionBean);

                // Build the html
                String html = buildFilterPanel(req, tabForm);

                // Send the javascript back
                JSONObject jto = new JSONObject();
                jto.put("reqId", reqId);
                jto.put("dashUUID", dashUUID);
                jto.put("html", html);
                jto.put("reportIds", reportIds);
                jto.put("filters", buildAnalyticFilterList(tabForm, sessionBean));
                script = "yellowfin.dash.filtersLoaded(" + jto + ");";
                return new JsAPIResponse(script, "text/javascript");

            } catch(JsAPIException e) {
                throw e;
            } catch(Exception e) {
                LOG.error("Error: " + e, e);
                throw new JsAPIException(JsAPIErrorCode.OTHER_ERROR, e);
            }

        } catch(JsAPIException e) {
            try {
                JSONObject jjerr = e.getInfo();
                jjerr.put("reqId", reqId);
                return new JsAPIResponse("yellowfin.dash.dashLoadError(" + jjerr + ");", "text/javascript");
            } catch(JSONException je) {
                return new JsAPIResponse("yellowfin.dash.dashLoadError({});", "text/javascript");
            }
        }
    }


    // Simpler version of buildFilterItemHtml
    private String getFilterLabel(DashboardTabForm tabForm, String filterKey) {

        // Gives a key's label without translation. DRILL uses the field's column heading when the
        // field belongs to the drilled template, and otherwise the template's short description.
        // FILTER and PARAMETER use the prompt description, and FILTERGROUP gives null unless a
        // DESCRIPTION format exists. Any non-blank DESCRIPTION format replaces the label as it
        // stands. Unknown kinds return an empty string.
        String keyParts [] = filterKey.split("\\|", -1);;
        String label = null;
        PromptFilter filter = null;
        ReportWrapperBean rpt = null;
        String ownerType = null;
        Integer ownerId = null;
        String targetType = null;

        // Drill filters have an extra argument: the matching group or detail fieldTemplateId.
        // Other types have the number of the filter in the report in this position
        // This will locate the filter to pull information about
        // For drill items, the field name given is used, as this is the known name
        Integer detailId = Integer.valueOf(keyParts[3]);
        if("DRILL".equals(keyParts[2])) {
            ownerType = "REPORT";
            ownerId = Integer.valueOf(keyParts[1]);
            targetType = "REPORTFIELD";

            // Find to which field/template the original owner belongs
            rpt = tabForm.getReport(ownerId);
            ReportFieldBean detail = rpt.getFields().get(detailId);
            ReportFieldTemplateBean targetTemplate = rpt.getReportFieldTemplates().get(Integer.valueOf(keyParts[4]));

            // Is it the same?
            if(detail.getFieldTemplateId().equals(targetTemplate.getFieldTemplateId())) {
                // Use the field name
                label = detail.getColumnHeading();
            } else {
                // Use template name
                label = targetTemplate.getShortDescription();
            }
        } else if("FILTER".equals(keyParts[2])) {
            ownerType = "REPORT";
            ownerId = Integer.valueOf(keyParts[1]);
            targetType = "FILTER";
            rpt = tabForm.getReport(ownerId);
            // The prompt is built with a language info made from null, not from session data as in
            // buildFilterItemHtml.
            filter = MIReportProcess.getPromptFilter(rpt, detailId, new LanguageInfoImpl(null, false));
            label = filter.getDescription();
        } else if("PARAMETER".equals(keyParts[2])) {
            ownerType = "REPORT";
            ownerId = Integer.valueOf(keyParts[1]);
            targetType = "PARAMETER";
            rpt = tabForm.getReport(ownerId);
            filter = MIReportProcess.getPromptParameter(rpt, detailId, new LanguageInfoImpl(null, false));
            label = filter.getDescription();
        } else if("FILTERGROUP".equals(keyParts[2])) {
            ownerType = "REPORTGROUP";
            ownerId = tabForm.getRgb().getGroupId();
            targetType = "FILTERGROUP";
        } else {
            return "";
        }

        // Alternate title, if any
        ReportGroupFormatBean rgfb = tabForm.getFormatBean(ownerType, ownerId, targetType, detailId, "DESCRIPTION");
        // Unlike buildFilterItemHtml, the override text is used directly, without a translation
        // lookup.
        if(rgfb != null && rgfb.getFormatValue() != null && rgfb.getFormatValue().trim().length() > 0) label = rgfb.getFormatValue().trim();

        return label;
    }



    private String buildExportLinks(JsAPIRequest req, DashboardTabForm tabForm) throws Exception {

        // An export icon is offered for a format only when the role has that export function and
        // at least one report on the tab supports the format. Contexts without a report are
        // skipped. With nothing to offer the result is an empty string, not null.
        StringBuilder html = new StringBuilder();
        HttpSession session = req.getRequest().getSession();
        SessionBean sessionBean = (SessionBean)session.getAttribute("SessionData");

        ReportWrapperBean rpt = null;
        boolean exDoc = false;
        boolean exPdf = false;
        boolean exXls = false;
        // The loop only collects three flags, so one exportable report is enough to offer a format
        // for the whole dashboard.
        for(ReportContext ctx : tabForm.getReportContexts()) {
            rpt = ctx.getReport();
            if(rpt == null) continue;
            if(rpt.canBeExportedToDoc()) exDoc = true;
            if(rpt.canBeExportedToPdf()) exPdf = true;
            if(rpt.canBeExportedToXls()) exXls = true;
        }

        // Docx
        if(sessionBean.getCurrRole().hasFunction("EXPORTDOC") && exDoc) {
            // Each link passes the dashboard UUID and a format code to the client's exportDash;
            // Excel always uses the xlsx code.
            html.append("<a href=\"javascript:yellowfin.dash.exportDash('" + tabForm.getRgb().getPublishUUID() + "', 'doc');\">");
            html.append("<img src=\"" + req.getBaseURL() + "?cmd=img&fn=js_doc.png\" border=\"0\" align=\"absmiddle\" alt=\"\" title=\"" + UtilString.xmlEscape(UtilString.getResourceString("mi.text.exportdocx"), true) + "\" /></a>\n");
        }
    
        // Pdf
        if(sessionBean.getCurrRole().hasFunction("EXPORTPDF") && exPdf) {
            html.append("<a href=\"javascript:yellowfin.dash.exportDash('" + tabForm.getRgb().getPublishUUID() + "', 'pdf');\">");
            html.append("<img src=\"" + req.getBaseURL() + "?cmd=img&fn=js_pdf.png\" border=\"0\" align=\"absmiddle\" alt=\"\" title=\"" + UtilString.xmlEscape(UtilString.getResourceString("mi.text.exportpdf"), true) + "\" /></a>\n");
        }

        // Xlsx
        if(sessionBean.getCurrRole().hasFunction("EXPORTEXCEL") && exXls) {
            html.append("<a href=\"javascript:yellowfin.dash.exportDash('" + tabForm.getRgb().getPublishUUID() + "', 'xlsx');\">");
            html.append("<img src=\"" + req.getBaseURL() + "?cmd=img&fn=js_xls.png\" border=\"0\" align=\"absmiddle\" alt=\"\" title=\"" + UtilString.xmlEscape(UtilString.getResourceString("mi.text.exportxlsx"), true) + "\" /></a>\n");
        }

        return html.toString();
    }

    private JsAPIResponse prepareExport(JsAPIRequest req) throws LogonRequiredException {

        // Makes sure every report the export needs has data before the client downloads it. Each
        // REPORT entity is run, and each BOOKMARK entity runs its bookmarked report; bookmarks
        // missing from the tab's bookmark map are skipped. Success returns exportReady with reqId.
        // Coded errors and other exceptions return exportFailed, and only a logon requirement
        // propagates to routeRequest.
        String reqId = req.getRequest().getParameter("reqId");
        String script = null;

        try {
            // Load the dash
            String dashUUID = req.getRequest().getParameter("dashUUID");
            if(dashUUID == null || dashUUID.trim().length() == 0) throw new JsAPIException(JsAPIErrorCode.NO_DASHUUID);

            // Must be logged in!
            HttpSession session = req.getRequest().getSession();
            SessionBean sessionBean = (SessionBean)session.getAttribute("SessionData");
            // Checking the session here, before ensureDashLoaded, makes sure the
            // LogonRequiredException carries both reqId and dashUUID.
            if(sessionBean == null) throw new LogonRequiredException(reqId, dashUUID);

            DashboardTabForm tabForm = ensureDashLoaded(req, reqId, dashUUID, false);

            // Run all the things
            ReportInstanceBean bm = null;
            // ensureReportRun skips reports that already have data. A report shared by several
            // entities runs only once.
            for(ReportGroupEntityBean ent : tabForm.getEntityList()) {
                if("REPORT".equals(ent.getEntityTypeCode())) {
                    ensureReportRun(req, tabForm, ent.getEntityId());
                } else if("BOOKMARK".equals(ent.getEntityTypeCode())) {
                    bm = tabForm.getBookmarkMap().get(ent.getEntityId());
                    if(bm == null) continue;
                    ensureReportRun(req, tabForm, bm.getReportId());
                }
            }
            // reqId is escaped for the single-quoted JavaScript string. Unlike the other handlers,
            // a missing reqId is not rejected here.
            script = "yellowfin.dash.exportReady('" + UtilString.convertToJavaScriptString(reqId, false) + "');";
        } catch(JsAPIException e) {
            try {
                JSONObject jjerr = e.getInfo();
                jjerr.put("reqId", reqId);
                script = "yellowfin.dash.exportFailed(" + jjerr + ");";
            } catch(JSONException je) {
                script = "yellowfin.dash.exportFailed({});";
            }
        } catch(LogonRequiredException e) {
            throw e;
        } catch(Exception e) {
            // Uncoded exceptions are reported as OTHER_ERROR in the same exportFailed shape,
            // without logging.
            try {
                JsAPIException je = new JsAPIException(JsAPIErrorCode.OTHER_ERROR);
                JSONObject jjerr = je.getInfo();
                jjerr.put("reqId", reqId);
                script = "yellowfin.dash.exportFailed(" + jjerr + ");";
            } catch(JSONException jobsolete) {
                script = "yellowfin.dash.exportFailed({});";
            }
        }

        return new JsAPIResponse(script, "text/javascript");
    }


    private JsAPIResponse downloadReport(JsAPIRequest req) {

        try {
            // Sends the exported dashboard as a file. The tab is taken from the session cache or
            // loaded. buildReportFromTab merges it into one report for the format, and fmt chooses
            // DOC/DOCX, PDF or XLS/XLSX, ignoring case. Any failure, including a logon
            // requirement, becomes an HTTP 500 response with the exception text rather than a
            // script callback.
            byte[] reportData = null;
            String contentType = null;

            // Work out what is needed
            String fmt = req.getRequest().getParameter("fmt");
            String fileName = null;

            // Load the dash
            String dashUUID = req.getRequest().getParameter("dashUUID");
            // Only a missing dashUUID is rejected here; an empty one goes on to ensureDashLoaded.
            if(dashUUID == null) throw new JsAPIException(JsAPIErrorCode.NO_DASHUUID);

            // Must be logged in!
            HttpSession session = req.getRequest().getSession();
            SessionBean sessionBean = (SessionBean)session.getAttribute("SessionData");
            if(sessionBean == null) throw new LogonRequiredException(null, dashUUID);

            // No reqId exists for downloads, so any error details carry a null reqId.
            DashboardTabForm tabForm = ensureDashLoaded(req, null, dashUUID, false);
            
            // Build the report
            ReportWrapperBean rpt = DashboardProcess.buildReportFromTab(tabForm, fmt);

            // One session-bound context is shared by the docx and pdf renderers. The xlsx path
            // renders straight from rpt and the session bean.
            ReportContextSessionImpl ctx = new ReportContextSessionImpl(rpt, req.getRequest().getRemoteHost(), ReportRunner.RunMode.Dashboard, sessionBean);

            // What format?
            if(fmt == null) fmt = "";
            // ext starts as the lower-cased format and is forced to docx or xlsx for those
            // families. fmt=Pdf gives .pdf, fmt=doc gives .docx and fmt=XLS gives .xlsx.
            String ext = fmt.toLowerCase();
            if("DOC".equalsIgnoreCase(fmt) || "DOCX".equalsIgnoreCase(fmt)) {

                // Render as docx
        		DocRenderOptions renderOptions = new DocRenderOptions();
        		PdfLayoutModelDashImpl layoutModel = new PdfLayoutModelDashImpl(tabForm, ctx, null, true);
                DocxReportRenderer renderer = new DocxReportRenderer(ctx, renderOptions, layoutModel, true);
                reportData = renderer.renderReport();

                contentType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                ext = "docx";

            } else if("PDF".equalsIgnoreCase(fmt)) {

                // Render as pdf
                reportData = new MIReportProcess().exportPdf(ctx, new PdfLayoutModelDashImpl(tabForm, ctx, null, true), true, true);

                contentType = "application/pdf";

            } else if("XLS".equalsIgnoreCase(fmt) || "XLSX".equalsIgnoreCase(fmt)) {

                // Always export as xlsx
                reportData = XlsRenderer.render(rpt, sessionBean);
                contentType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                ext = "xlsx";

            } else {

                // Error: bad export type
                LOG.warn("Unknown export format: " + fmt);
                throw new JsAPIException(JsAPIErrorCode.INVALID_REQUEST);

            }

            // A null or zero-length render counts as a failure and becomes the 500 response below.
            if(reportData == null || reportData.length == 0) {
                throw new JsAPIException(JsAPIErrorCode.OTHER_ERROR);
            }

            // Report data is here, return it
            JsAPIResponse resp = new JsAPIResponse(reportData, contentType);

            // Include header with name
            SimpleDateFormat sdf = sessionBean.makeDateFormatter("dd", "MMM", "yyyy", " ");
            // The file name is the dashboard's short description, a dash, today's date from the
            // session's day, short-month and year formatter with spaces, and the extension.
            fileName = buildContentDisposition(tabForm.getRgb().getShortDescription() + " - " + sdf.format(new Date()) + "." + ext);
            resp.addHeader("Content-Disposition", "attachment; " + fileName);

            return resp;

        } catch(Exception e) {
            LOG.error("Error exporting report: " + e, e);
            // The status is 500 for every failure, bad format and logon requirement included, and
            // the body is the exception's text.
            return new JsAPIResponse(500, "Error exporting report: " + e);
        }
    }


    /**
     * Build the file name part of a "Content-Disposition" header field.
     * Non-ASCII names are URL-encoded as UTF-8.
     */
    private String buildContentDisposition(String fileName) {
        // ASCII-only names go out as filename=, quoted only when they contain a space: Sales.pdf
        // stays bare, and Q1 Sales.pdf becomes filename="Q1 Sales.pdf". Any other name uses the
        // extended filename* form with UTF-8 percent-encoding. URLEncoder writes spaces as +,
        // which is replaced by %20, so Café 1.pdf becomes filename*=utf-8''Caf%C3%A9%201.pdf.
        CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();
        String result = null;
        // Only the space character, code 32, triggers quoting. Other characters in a plain name
        // are written as they are.
        if(asciiEncoder.canEncode(fileName)) {
            if(fileName.indexOf((char)32) < 0) {
                result = "filename=" + fileName;
            } else {
                result = "filename=\"" + fileName + "\"";
            }
        } else {
            try {
                String encoded = URLEncoder.encode(fileName, "UTF-8");
                encoded = encoded.replaceAll("\\+", "%20");
                result = "filename*=utf-8''" + encoded;
            } catch(UnsupportedEncodingException uee) {
            }
        }
        return result;
    }


    private String buildTimeUnitSelector(JsAPIRequest req, DashboardTabForm tabForm) throws Exception {

        // Returns null unless the tab has time-unit selection. The MINUNIT and MAXUNIT formats
        // bound the list by position in the table below, and a missing or unknown code widens that
        // end to MILLISECOND or YEAR. With MINUNIT DAY and MAXUNIT QUARTER it writes DAY, WEEK,
        // MONTH and QUARTER. If the minimum lies after the maximum, an empty string is returned.
        if(!tabForm.getHasTimeUnitSelection()) return null;
        
        StringBuilder html = new StringBuilder();
        HttpSession session = req.getRequest().getSession();
        SessionBean sessionBean = (SessionBean)session.getAttribute("SessionData");

        // Units run from finest to coarsest. The min and max bounds are indexes into this order,
        // so the rows must stay sorted.
        String allTimeUnits[][] = {
            { "MILLISECOND", "mi.text.millisecond" },
            { "SECOND", "mi.text.second" },
            { "MINUTE", "mi.text.minute" },
            { "HOUR", "mi.text.hour" },
            { "DAY", "mi.text.day" },
            { "WEEK", "mi.text.period.singular.weeks" },
            { "MONTH", "mi.text.month" },
            { "QUARTER", "mi.text.quarter" },
            { "YEAR", "mi.text.year" }
        };

        // Find the min and max
        String minCode = tabForm.getMappedFormat("REPORTGROUP|" + tabForm.getRgb().getGroupId() + "|||MINUNIT");
        String maxCode = tabForm.getMappedFormat("REPORTGROUP|" + tabForm.getRgb().getGroupId() + "|||MAXUNIT");
        int minIndex = -1;
        int maxIndex = -1;
        for(int i = 0; i < allTimeUnits.length; i++) {
            if(allTimeUnits[i][0].equals(minCode)) minIndex = i;
            if(allTimeUnits[i][0].equals(maxCode)) maxIndex = i;
        }
        // Unknown or missing bounds fall back to the ends of the table, so with neither format set
        // all nine units are offered.
        if(minIndex < 0) minIndex = 0;
        if(maxIndex < 0) maxIndex = allTimeUnits.length - 1;

        String onClick = null;
        // The current unit gets the unitSelected class and no link. Every other unit links to
        // switchGran with its code.
        for(int i = minIndex; i <= maxIndex; i++) {
            html.append("<div class=\"unitSelect ");
            if(allTimeUnits[i][0].equals(tabForm.getCurrentTimeUnitSelection())) {
                html.append("unitSelected" + " \">");
            } else {
                html.append(" \">");
                // The UUID is escaped for the JavaScript string, and the whole script for the href
                // attribute.
                onClick = "javascript:yellowfin.dash.switchGran('" + UtilString.convertToJavaScriptString(tabForm.getRgb().getPublishUUID(), false) + "', '" + allTimeUnits[i][0] + "');";
                html.append("<a href=\"" + UtilString.xmlEscape(onClick, true) + "\">");
            }
            html.append(UtilString.getResourceString(req.getRequest(), allTimeUnits[i][1]));
            if(!allTimeUnits[i][0].equals(tabForm.getCurrentTimeUnitSelection())) html.append("</a>");
            html.append("</div>");
        }

        return html.toString();
    }

    
    private JsAPIResponse getKpiIcon(JsAPIRequest req) {

        // Serves an alert icon by set and name. The icon set's own MIME type is used when image
        // data exists. An unknown set, or an icon without image data, yields a zero-length
        // response typed image/png.
        String iconSetName = req.getRequest().getParameter("set");
        String iconName = req.getRequest().getParameter("icon");

        IconSet iconSet = FormatTables.getIconSet(iconSetName);
        String mimeType = iconSet == null ? null : iconSet.getIconMimeType(iconName);
        byte[] imgData = iconSet == null ? null : iconSet.getIconImageData(iconName);
        // Missing data also resets the MIME type, because a null from getIconMimeType would leave
        // the response without a content type.
        if(imgData == null) {
            imgData = new byte[0];
            mimeType = "image/png";
        }

        return new JsAPIResponse(imgData, mimeType);
    }


    private JsAPIResponse getSparkline(JsAPIRequest req) {

        // Draws the trend line of a KPI report as an 89x24 PNG. It loads the cached tab, runs the
        // report if it has no data, then plots the comma-separated PREVACTUAL values followed by
        // ACTUAL. A missing dashUUID, a bad reportId, a report not on the tab, or any exception
        // yields a zero-length PNG.
        try {
            // Find the reports
            String dashUUID = req.getRequest().getParameter("dashUUID");
            Integer reportId = null;
            // A missing or non-numeric reportId leaves null, which skips straight to the empty
            // image.
            try { reportId = Integer.valueOf(req.getRequest().getParameter("reportId")); } catch(Exception e) { reportId = null; }
            DashboardTabForm tabForm = null;
            ReportWrapperBean rpt = null;
            if(dashUUID != null && reportId != null) {
                tabForm = ensureDashLoaded(req, null, dashUUID, false);
                if(tabForm != null) {
                    rpt = ensureReportRun(req, tabForm, reportId);
                }
            }

            // Is the report found?
            if(rpt != null) {

                // Collect the data
                ArrayList<String> values = new ArrayList<String>();
                // Black is the default, and stays when there is no run, no KPI map, or an unknown
                // trend.
                String lineColourHex = "000000";
                ReportInstanceBean rin = rpt.getLastRunInstance();
                if(rin != null) {
                    Map<String, String> kpis = rin.getKpiParameters();
                    if(kpis != null) {
                        // PREVACTUAL is split on commas: 10,12,15 with ACTUAL 17 gives four points
                        // in that order, the newest last.
                        if(kpis.get("PREVACTUAL") != null) values.addAll(Arrays.asList(kpis.get("PREVACTUAL").split(",")));
                        if(kpis.get("ACTUAL") != null) values.add(kpis.get("ACTUAL").toString());
                        // Good trends, up or down, draw green and bad ones draw red. NOCHANGE is
                        // green only when the report's DESIREDTREND format is also NOCHANGE, and
                        // black otherwise.
                        if("UPGOOD".equals(kpis.get("TREND"))) {
                            lineColourHex = "00CC00";
                        } else if("UPBAD".equals(kpis.get("TREND"))) {
                            lineColourHex = "CC0000";
                        } else if("DOWNGOOD".equals(kpis.get("TREND"))) {
                            lineColourHex = "00CC00";
                        } else if("DOWNBAD".equals(kpis.get("TREND"))) {
                            lineColourHex = "CC0000";
                        } else if("NOCHANGE".equals(kpis.get("TREND"))) {
                            ReportFormatBean rfb = rpt.getReportFormat("KPI", null, "DESIREDTREND");
                            if(rfb != null && "NOCHANGE".equals(rfb.getFormatCode())) {
                                lineColourHex = "00CC00";
                            } else {
                                lineColourHex = "000000";
                            }
                        }
                    }
                }

                // Convert to colours
                Color lineColour = UtilString.getColour("#" + lineColourHex);
                Color hilightColour = UtilString.getColour("#999999");

                // Cut off if too many
                if(values.size() > 30) values.subList(0, values.size() - 30).clear();

                // Before drawing, only the latest 30 points are kept: with 35 values, clearing the
                // sublist view removes the first 5 from the list itself. The image is 89x24, with
                // a black base colour, the trend line colour and a grey highlight.
                byte[] imgData = Sparklines.generateSparkline(values.toArray(new String[0]), 89, 24, Color.BLACK, lineColour, hilightColour, 1);
                return new JsAPIResponse(imgData, "image/png");
            }
        } catch (Exception ex) {
            LOG.error("Error: " + ex, ex);
        }
        return new JsAPIResponse(new byte[0], "image/png");
    }

    private JsAPIResponse getBulletChart(JsAPIRequest req) {

        // Draws a 150x24 bullet image of actual against target, finding and running the report the
        // same way getSparkline does. Values that do not parse as doubles, or any other failure,
        // give a zero-length PNG.
        try {
            // Find the reports
            String dashUUID = req.getRequest().getParameter("dashUUID");
            Integer reportId = null;
            try { reportId = Integer.valueOf(req.getRequest().getParameter("reportId")); } catch(Exception e) { reportId = null; }
            DashboardTabForm tabForm = null;
            ReportWrapperBean rpt = null;
            if(dashUUID != null && reportId != null) {
                tabForm = ensureDashLoaded(req, null, dashUUID, false);
                if(tabForm != null) {
                    rpt = ensureReportRun(req, tabForm, reportId);
                }
            }

            // Is the report found?
            if(rpt != null) {

                // Collect the data
                ReportInstanceBean rin = rpt.getLastRunInstance();
                if(rin != null) {
                    Map<String, String> kpis = rin.getKpiParameters();
                    if(kpis != null) {

                        // Convert
                        String actualStr = kpis.get("ACTUAL").toString();
                        String targetStr = kpis.get("TARGET").toString();
                        try {
                            // A parse failure is caught here and falls through to the empty image
                            // below.
                            double actual = Double.parseDouble(actualStr);
                            double target = Double.parseDouble(targetStr);
                            byte[] imgData = Sparklines.generateBullet(actual, target, 150, 24, 4);
                            return new JsAPIResponse(imgData, "image/png");
                        } catch(Exception e) {}
                    }
                }
            }
        } catch (Exception ex) {
            LOG.error("Error: " + ex, ex);
        }
        return new JsAPIResponse(new byte[0], "image/png");
    }

    private JsAPIResponse loadDashFilters(JsAPIRequest req) {

        // Returns only the analytic filter list of a dashboard, through dashFiltersLoaded. Every
        // failure, logon requirements included, is logged and answered with a null list. reqId is
        // JSON-quoted, or the bare null when missing.
        ArrayList<JSONObject> filters = null;
        String reqId = null;
        String script = null;
        try {
            reqId = req.getRequest().getParameter("reqId");
            if(reqId == null || reqId.trim().length() == 0) {
                LOG.debug("No reqId specified");
                throw new JsAPIException(JsAPIErrorCode.INVALID_REQUEST);
            }

            String dashUUID = req.getRequest().getParameter("dashUUID");
            if(dashUUID == null || dashUUID.trim().length() == 0) {
                LOG.debug("No dashUUID specified");
                throw new JsAPIException(JsAPIErrorCode.NO_DASHUUID);
            }

            DashboardTabForm tabForm = ensureDashLoaded(req, reqId, dashUUID, false);
            HttpSession session = req.getRequest().getSession();
            SessionBean sessionBean = (SessionBean)session.getAttribute("SessionData");

            filters = buildAnalyticFilterList(tabForm, sessionBean);
            // quote and valueToString keep reqId and the filter list valid JavaScript literals
            // inside the call.
            script = "yellowfin.dash.dashFiltersLoaded(" + JSONObject.quote(reqId) + ", " + JSONObject.valueToString(filters) + ");";
        } catch(Exception e) {
            LOG.error("Error loading filters: " + e, e);
            script = "yellowfin.dash.dashFiltersLoaded(" + (reqId == null ? "null" : JSONObject.quote(reqId)) + ", null);";
        }

        return new JsAPIResponse(script, "text/javascript");
    }


    private JsAPIResponse switchGranularity(JsAPIRequest req) throws LogonRequiredException, JsAPIException {

        // Stores the time unit named by gran on the cached form and lets setupTimeUnit apply it,
        // then asks the client to reload the whole dashboard. The unit code is stored as sent,
        // without checking it against the selector's range.
        String reqId = null;
        String script = null;

        try {
            reqId = req.getRequest().getParameter("reqId");
            if(reqId == null || reqId.trim().length() == 0) {
                LOG.debug("No reqId specified");
                throw new JsAPIException(JsAPIErrorCode.INVALID_REQUEST);
            }

            String dashUUID = req.getRequest().getParameter("dashUUID");
            if(dashUUID == null || dashUUID.trim().length() == 0) {
                LOG.debug("No dashUUID specified");
                throw new JsAPIException(JsAPIErrorCode.NO_DASHUUID);
            }

            DashboardTabForm tabForm = ensureDashLoaded(req, reqId, dashUUID, false);
            tabForm.setCurrentTimeUnitSelection(req.getRequest().getParameter("gran"));
            // The unit must be stored on the form before setupTimeUnit runs, since that call reads
            // it from the form.
            DashboardProcess.setupTimeUnit(tabForm);

            JSONObject jdata = new JSONObject();
            jdata.put("reqId", reqId);
            jdata.put("dashUUID", dashUUID);
            script = "yellowfin.dash.reloadDash(" + jdata + ");";
        } catch(JsAPIException e) {
            throw e;
        } catch(LogonRequiredException e) {
            throw e;
        } catch(Exception e) {
            LOG.error("Error: " + e, e);
            throw new JsAPIException(JsAPIErrorCode.OTHER_ERROR, e);
        }

        return new JsAPIResponse(script, "text/javascript");
    }


    private JsAPIResponse drillDown(JsAPIRequest req) throws LogonRequiredException, JsAPIException {

        // Applies a drill-down click on a report. rptcmd is pipe-separated and, from its third
        // segment on, holds pairs of an id and a URL-encoded value. Analytic dashboards whose
        // report is not OLAP-sourced turn each pair into a DRILL analytic filter and reload every
        // report those filters affect. Otherwise the pairs go into the report's own drill-down map
        // and only that report reloads.
        String reqId = null;
        String script = null;

        try {
            reqId = req.getRequest().getParameter("reqId");
            if(reqId == null || reqId.trim().length() == 0) {
                LOG.debug("No reqId specified");
                throw new JsAPIException(JsAPIErrorCode.INVALID_REQUEST);
            }

            String dashUUID = req.getRequest().getParameter("dashUUID");
            if(dashUUID == null || dashUUID.trim().length() == 0) {
                LOG.debug("No dashUUID specified");
                throw new JsAPIException(JsAPIErrorCode.NO_DASHUUID);
            }

            HttpSession session = req.getRequest().getSession();
            SessionBean sessionBean = (SessionBean)session.getAttribute("SessionData");

            DashboardTabForm tabForm = ensureDashLoaded(req, reqId, dashUUID, false);
            
            // reportId must parse as an integer, and the report must be on the tab; any failure
            // here becomes OTHER_ERROR.
            Integer reportId = Integer.valueOf(req.getRequest().getParameter("reportId"));
            ReportWrapperBean rpt = tabForm.getReport(reportId);

            // The rpt command sets the fieldTemplateId to link to, and the drill
            // value to assign to it.
            // There may be multiple values.
            // For analytic dashboards (not olap) the drill pairs are applied as
            // analytic drill filters
            String rptCmdParts[] = req.getRequest().getParameter("rptcmd").split("\\|", -1);
            // On the analytic path the ids in rptcmd are field template ids; on the standard path
            // they are used directly as drill-down map keys.
            List<Integer> reportIds = null;
            if("ANALYTIC".equals(tabForm.getRgb().getGroupTypeCode()) && !rpt.isOlapSource()) {

                // Put values into a map and use to fill filters
                Map<String, String> filterValues = new HashMap<String, String>();
                Integer tid = null;
                String value = null;
                Integer fid = null;
                // Pairs start at index 2. For rptcmd a|b|15|North|22, the pair 15 and North is
                // used, and the trailing 22, having no value, is skipped.
                for(int i = 2; i < rptCmdParts.length; i += 2) {

                    tid = Integer.valueOf(rptCmdParts[i]);
                    if(i + 1 < rptCmdParts.length) {
                        value = UtilString.URLDecode(rptCmdParts[i + 1]);
                    } else {
                        continue;
                    }

                    // Re-write the templateId into a fieldId
                    fid = findFieldIdForTemplate(rpt, tid);
                    // When no field uses the template directly or through its child chain, each
                    // field's template is followed down through child templates for as long as the
                    // drill-down map holds the current template's associated field id. A field
                    // whose final template has tid as its associated field id is taken.
                    if(fid == null) {
                        for(ReportFieldBean rfb : rpt.getFields().values()) {
                            ReportFieldTemplateBean rftb = rpt.getTemplateForField(rfb.getFieldId());
                            while(rpt.getDrillDownMap().containsKey(rftb.getAssociatedFieldId())) rftb = rpt.getReportFieldTemplates().get(rftb.getChildFieldTemplateId());
                            if(rftb.getAssociatedFieldId().equals(tid)) {
                                fid = rfb.getFieldId();
                                break;
                            }
                        }
                    }

                    // The key follows the analytic key layout: report id, DRILL, field id and
                    // template id. buildFilterItemHtml reads these back as segments 1 to 4.
                    filterValues.put("analyticFilter" + "|" + reportId + "|" + "DRILL" + "|" + fid + "|" + tid + "|" + "value1", value);
                }

                // Apply the filters and generate a list of reports needing to be updated
                reportIds = tabForm.applyAnalyticFilters(filterValues, sessionBean);
            } else {

                // Standard drill down
                Integer fid = null;
                String value = null;
                for(int i = 2; i < rptCmdParts.length; i += 2) {
                    // Each id is put into the report's drill-down map with its decoded value,
                    // replacing any earlier value for that id. A trailing id with no value is
                    // ignored.
                    fid = Integer.valueOf(rptCmdParts[i]);
                    if(i + 1 < rptCmdParts.length) {
                        value = UtilString.URLDecode(rptCmdParts[i + 1]);
                        rpt.getDrillDownMap().put(fid, value);
                    }
                }

                // On this path only the drilled report needs reloading, so the list holds just its
                // id.
                reportIds = new ArrayList<Integer>();
                reportIds.add(reportId);
            }

            JSONObject jdata = new JSONObject();
            jdata.put("reqId", reqId);
            jdata.put("dashUUID", dashUUID);
            jdata.put("reports", reportIds);
            script = "yellowfin.dash.reloadReports(" + jdata + ");";
        } catch(JsAPIException e) {
            throw e;
        } catch(LogonRequiredException e) {
            throw e;
        } catch(Exception e) {
            LOG.error("Error: " + e, e);
            throw new JsAPIException(JsAPIErrorCode.OTHER_ERROR, e);
        }

        return new JsAPIResponse(script, "text/javascript");
    }

    private Integer findFieldIdForTemplate(ReportWrapperBean rpt, Integer templateId) {

        // Finds the first field whose template, or any template reached from it through
        // getChildFieldTemplateId, has the given id. Each walk ends when the next child id finds
        // no template. Fields are visited in the iteration order of the report's field map, and
        // null is returned when none matches.
        ReportFieldTemplateBean rftb = null;
        for(ReportFieldBean rfb : rpt.getFields().values()) {
            rftb = rpt.getReportFieldTemplates().get(rfb.getFieldTemplateId());
            while(rftb != null) {
                if(templateId.equals(rftb.getFieldTemplateId())) return rfb.getFieldId();
                rftb = rpt.getReportFieldTemplates().get(rftb.getChildFieldTemplateId());
            }
        }

        // Failure
        return null;
    }
}
