/*
 * Drives the SQL entry screen for an SQL-based report, dispatching on the action request
 * parameter. Each request must pass the MIREPORT function check and the Struts transaction token
 * check. It can then reopen a reactivated report, search or expand the table catalog held on the
 * form, validate or save the SQL, or leave the page. Saving changed SQL regenerates the report's
 * view and then discards its bookmarks, summary and cached data. Leaving requires stored SQL and a
 * row limit within the source's limit, except that going to report entry with no SQL deletes the
 * report. Every exit after the token check saves a new token.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.BookmarkProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIReportSummaryProcess;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.process.ReportHeaderProcess;
import com.brinorix.mi.reportsummary.ReportSummary;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.Const;
import com.brinorix.util.UtilString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * A struts Action manages the SQL entry screens of privileged user of add data/report
 * 
 */
public final class MIReportSQLAction extends Action {

    private static final String revisionId = "$Id: MIReportSQLAction.java,v 1.42 2014/11/05 06:12:46 devuser Exp $";

    // Define the logger
    static Category logger = Category.getInstance(MIReportSQLAction.class.getName());

    /**
     * Method execute
     * 
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return ActionForward
     * @throws IOException
     * @throws ServletException
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {

        // Extract attributes we will need
        HttpSession session = request.getSession();
        logger.info("MIReportSQLAction entered");
        // A missing session bean is replaced by an empty one, so the function check below always
        // has an object to examine.
        SessionBean sessionData = (SessionBean) session.getAttribute("SessionData");
        if (sessionData == null) {
            sessionData = new SessionBean();
        }
        // Filter to check function permission
        String forwardRedirect = AuthUtil.checkLogonFunction(sessionData, request, "MIREPORT");
        if (forwardRedirect != null) {
            saveErrors(request, sessionData.getErrors());
            return new ActionForward(forwardRedirect, false);
        }

        // A missing or stale token, as from a double submit or the back button, returns the user
        // to the input page with an error. The token is reset and reissued so the next submit from
        // that page is accepted.
        if (!isTokenValid(request)) {
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
            saveErrors(request, errors);
            resetToken(request);
            saveToken(request);
            return new ActionForward(mapping.getInput());
        }

        MIForm miForm = (MIForm) form; // Get access to the form bean
        String forward = null;
        String action = request.getParameter("action"); // Requested action
        // A missing action counts as success, which matches no named branch below and falls into
        // the leave-page checks in the final else.
        if (action == null)
            action = "success";
        logger.debug("==> Requested action: " + action);
        // For a reactivated report, leaving by reportentry or topNavLogoff first sets the header
        // status to OPEN, records the current person as last modifier and saves the header, before
        // the branch for that action runs.
        if ((action.equals("reportentry") || action.equals("topNavLogoff")) && miForm.getReactivate()) {
            miForm.setInEdit(true);
            miForm.getRwb().getReportHeader().setReportStatusCode("OPEN");
            miForm.getRwb().getReportHeader().setIpLastModifier(sessionData.getPrsnBean().getIpPerson());
            ReportHeaderProcess.saveReportHeader(miForm);
        }

        // keeping properties for request parameters here
        miForm.setDisplay(request.getParameter("display"));
        miForm.setCurrentOpen(request.getParameter("currentOpen"));

        // Reinitialize if need be
        miForm.setSqlError(false);

        if (action.equals("refresh")) {
            action = "success";
        } else if (action.equals("search")) {
            // perform the search; populate the search results
            ArrayList<Map<String, Object>> searchResults = new ArrayList<Map<String, Object>>();
            for (Map.Entry<String, Map<String, Object>> entry : miForm
                    .getAvailableTables().entrySet()) {
                String entryKey = entry.getKey();
                Map<String, Object> entryValue = entry.getValue();
                String schema_name = (String) entryValue.get("TABLE_SCHEM");
                String table_name = (String) entryValue.get("TABLE_NAME");
                if (table_name == null) {
                    table_name = entryKey;
                }
                ActionErrors errors = MIViewProcess.loadColumns(miForm, miForm.getRwb().getReportHeader().getSourceId(),
                        table_name);
                if (errors != null) {
                    saveErrors(request, errors);
                    saveToken(request);
                    return mapping.findForward("failure");
                }
                // A table whose name contains the search text is returned whole; otherwise only
                // its matching columns are kept. For example, searching cust against ORDERS with
                // columns ID and CUST_ID returns ORDERS with only CUST_ID.
                if (containsIgnoreCase(table_name, miForm.getSearchString())) {
                    searchResults.add(entryValue);
                } else {
                    // The column map and the table entry are copied, so trimming non-matching
                    // columns leaves the catalog on the form unchanged.
                    Map<String, String> tableCols = new LinkedHashMap<String, String>(
                            (Map<String, String>) entryValue.get("COLUMN_INFO"));
                    Iterator<Map.Entry<String, String>> fkIt = tableCols.entrySet().iterator();
                    while (fkIt.hasNext()) {
                        Map.Entry<String, String> foreignKeyEntry = fkIt.next();
                        String columnName = foreignKeyEntry.getKey();
                        String description = foreignKeyEntry.getValue();
                        if (!containsIgnoreCase(columnName, miForm.getSearchString())) {
                            fkIt.remove();
                        }
                    }
                    if (!tableCols.isEmpty()) {
                        Map<String, Object> resultValue = new LinkedHashMap<String, Object>(entryValue);
                        resultValue.put("COLUMN_INFO", tableCols);
                        searchResults.add(resultValue);
                    } else if ("OPEN".equals(miForm.getToggleStatus().get("folderDiv" + table_name))) {
                        miForm.getToggleStatus().remove("folderDiv" + table_name);
                    }
                }
            }
            miForm.setSearchResults(searchResults);
            action = "success";
        } else if (action.equals("validateSQL")) {
            ActionErrors errors = validateSQL(request, miForm, false);
            if (errors != null) {
                saveErrors(request, errors);
                saveToken(request);
                return mapping.findForward("failure");
            }
            action = "success";
        } else if (action.equals("toggleFolder")) {
            // to open and close the tables/views in the catalog
            String subAction = request.getParameter("subAction");
            // The table key arrives in subAction and is upper-cased for the lookup, so only
            // entries keyed in upper case are found.
            Map<String, Object> tableInfo = miForm.getAvailableTables().get(subAction.toUpperCase());
            String schema_name = (String) tableInfo.get("TABLE_SCHEM");
            String table_name = (String) tableInfo.get("TABLE_NAME");
            if (table_name == null) {
                table_name = subAction;
            }
            String newStatus;
            // The folder flips between OPEN and CLOSED; an absent or unknown status counts as
            // closed, so the folder opens.
            if ("OPEN".equals(miForm.getToggleStatus().get("folderDiv" + table_name))) {
                newStatus = "CLOSED";
            } else {
                newStatus = "OPEN";
            }
            // Columns are fetched only when a folder is being opened and has no COLUMN_INFO yet.
            if ("OPEN".equals(newStatus) && (Map<String, String>) tableInfo.get("COLUMN_INFO") == null) {
                // load columns then
                ActionErrors errors = MIViewProcess.loadColumns(miForm, miForm.getRwb().getReportHeader().getSourceId(),
                        table_name);
                if (errors != null) {
                    saveErrors(request, errors);
                    saveToken(request);
                    return mapping.findForward("failure");
                }
            }
            // All folderDiv entries are removed before the new status is stored, so at most one
            // folder is tracked at a time and opening one closes the others; other toggle keys are
            // kept.
            Iterator<String> it = miForm.getToggleStatus().keySet().iterator();
            Object removedKey = null;
            while (it.hasNext()) {
                String key = it.next();
                if (key.startsWith("folderDiv"))
                    it.remove();
            }
            miForm.getToggleStatus().put("folderDiv" + table_name, newStatus);

            action = "success";
        } else if (action.equals("clearValid")) {
            miForm.setSqlError(false);
            action = "success";
        } else if (action.equals("reportentry")) {
            String sql = ReportHeaderProcess.getViewSqlForReport(miForm.getRwb().getReportHeader());
            if (sql == null || sql.trim().equals("")) {
                // There is no valid SQL on this report, so the report is deleted on leaving this page
                ActionErrors errors = MIReportProcess
                        .deleteReport(null, miForm.getRwb().getReportHeader(), miForm.getIpPerson(), miForm.getIpPrimaryOrg(), miForm.getIpOrg());
                if (errors != null) {
                    saveErrors(request, errors);
                    saveToken(request);
                    return mapping.findForward("failure");
                }
            } else {
                Integer maxRowCount = miForm.getRvsb().getMaxRowCount();
                Integer maxRowReturnedCount = miForm.getRwb().getReportHeader().getMaxRowReturnedCount();
                // When the source has a non-zero row limit, the report's limit must be set,
                // non-zero and no larger than it. For example, with a source limit of 1000, a
                // report limit of 0 or 5000 is clamped to 1000, a message is shown and the screen
                // is redisplayed so the user can confirm; a limit of 500 passes and the header is
                // saved.
                if (maxRowCount != null && !Const.ZERO.equals(maxRowCount)
                        && (maxRowReturnedCount == null || Const.ZERO.equals(maxRowReturnedCount)
                                || (maxRowReturnedCount.compareTo(maxRowCount) > 0))) {
                    miForm.getRwb().getReportHeader().setMaxRowReturnedCount(maxRowCount);
                    ActionErrors errors = new ActionErrors();
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.maxrowlimit", maxRowCount));
                    saveErrors(request, errors);
                    saveToken(request);
                    // don't jump but let the user verify he wants to save with the different max row count
                    return mapping.findForward("success");
                } else {
                    ActionErrors errors = ReportHeaderProcess.saveReportHeader(miForm);
                    if (errors != null) {
                        saveErrors(request, errors);
                        saveToken(request);
                        return mapping.findForward("failure");
                    }
                }
            }
            // After the save succeeds, or the empty report is deleted, the request forwards to
            // reportentry.
            action = "reportentry";
        } else if (action.equals("editSQL")) {
            miForm.setEditSql(true);
            action = "success";
        } else if (action.equals("cancelEdit")) {
            // Cancelling puts the stored view SQL back into the form, discarding the unsaved edit.
            String sql = ReportHeaderProcess.getViewSqlForReport(miForm.getRwb().getReportHeader());
            miForm.setEditSql(false);
            miForm.setSql(sql);
            action = "success";
        } else if (action.equals("saveSQL")) {
            // Validation runs as manual, so the error flag is set only by a database error or
            // missing filter information; in that case the user stays on this screen.
            ActionErrors errors = validateSQL(request, miForm, true);
            if (errors != null) {
                saveErrors(request, errors);
                saveToken(request);
                return mapping.findForward("failure");
            }
            if (miForm.isSqlError()) {
                action = "success";
            } else {
                String sql = ReportHeaderProcess.getViewSqlForReport(miForm.getRwb().getReportHeader());
                // The view is regenerated only when no SQL is stored or the trimmed text differs;
                // saving identical SQL keeps the bookmarks, summary and cached data.
                if (sql == null || !sql.trim().equals(miForm.getSql().trim())) {
                    errors = MIViewProcess.generateViewForSQLReport(miForm, null, miForm.getRwb(), sessionData, miForm
                            .getSql().trim());
                    if (errors != null) {
                        saveErrors(request, errors);
                        saveToken(request);
                        return mapping.findForward("failure");
                    }
                    // Bookmarks are deleted only after the view has been regenerated, so a failed
                    // regeneration leaves them in place; they, the summary and the cached data
                    // sets all belong to the old query.
                    errors = BookmarkProcess.deleteAllBookmarks(null, miForm.getIpPrimaryOrg(), miForm.getRwb()
                            .getReportHeader().getReportId(), miForm.getIpOrg());
                    if (errors != null) {
                        saveErrors(request, errors);
                        saveToken(request);
                        return mapping.findForward("failure");
                    }

                    miForm.getRwb().setBookmarks(null);

                    // delete saved summary and result set
                    MIReportSummaryProcess.deleteSummary(miForm.getRwb());
                    miForm.getRwb().setReportSummary(new ReportSummary());
                    miForm.getRwb().setDataSet(null);
                    miForm.getRwb().setResultSet(null);
                }
                // A successful save forwards to MIReportSQL whether or not the SQL changed.
                action = "MIReportSQL";

            }
        } else if ("resetFilters".equals(action)) {
            // Filter info is cleared and the SQL is revalidated as manual; the user stays on the
            // SQL screen either way.
            miForm.setFilterInfo(null);
            ActionErrors errors = validateSQL(request, miForm, true);
            if (errors != null) {
                saveErrors(request, errors);
                saveToken(request);
                return mapping.findForward("failure");
            }
            action = "success";
        } else {
            // Any other action means leaving the page, and the same row-limit clamp used for
            // reportentry applies first.
            Integer maxRowCount = miForm.getRvsb().getMaxRowCount();
            Integer maxRowReturnedCount = miForm.getRwb().getReportHeader().getMaxRowReturnedCount();
            if (maxRowCount != null && !Const.ZERO.equals(maxRowCount)
                    && (maxRowReturnedCount == null || Const.ZERO.equals(maxRowReturnedCount) || (maxRowReturnedCount
                            .compareTo(maxRowCount) > 0))) {
                miForm.getRwb().getReportHeader().setMaxRowReturnedCount(maxRowCount);
                ActionErrors errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.maxrowlimit", maxRowCount));
                saveErrors(request, errors);
                saveToken(request);
                // don't jump but let the user verify he wants to save with the different max row count
                return mapping.findForward("success");
            }
            // User is attempting to leave this page, make sure they have entered and validates some SQL
            String sql = ReportHeaderProcess.getViewSqlForReport(miForm.getRwb().getReportHeader());
            // Without stored SQL the user cannot leave. If they are editing non-blank text, the
            // message asks them to validate it; otherwise it asks them to enter SQL.
            if (sql == null || sql.trim().length() == 0) {
                ActionErrors errors = new ActionErrors();
                if (miForm.isEditSql() && miForm.getSql() != null && miForm.getSql().trim().length() > 0) {
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.validate.sql.msg"));
                } else {
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.entersql"));
                }
                saveErrors(request, errors);
                saveToken(request);
                return mapping.findForward("success");
            }

            // The next action maps to the reportfields forward; any other action is used directly
            // as the forward name.
            if (action.equals("next")) {
                action = "reportfields";
            }
            // else we are getting out of the page
            if (action.startsWith("topNav")) {
                session.removeAttribute(mapping.getName());
            }
        }
        saveToken(request);

        logger.info("MIReportSQLAction exiting with action: " + action);
        forward = action;
        return mapping.findForward(forward);

    }

    /**
     * validate the SQL entered on the form
     * 
     * @param request
     * @param miForm
     * @param isManual
     * @return ActionErrors if the validation process itself fails, null otherwise; validation messages are saved to the
     *         request and flagged on the form
     */
    public ActionErrors validateSQL(HttpServletRequest request, MIForm miForm, boolean isManual) {
        SessionBean sessionData = (SessionBean) request.getSession().getAttribute("SessionData");
        ActionErrors errors = null;
        // Call the actual validation routine
        errors = MIReportProcess.validateSQL(miForm.getRwb().getSource().getSourceId(), miForm, miForm.getSql(), false,
                true,
                false);
        // The process-level check fills the form's result map; a non-null return means the check
        // itself failed and is passed straight back.
        if (errors != null) {
            return errors;
        }
        if ("ERROR".equals(miForm.getResultMap().get("RESULT"))) {
            // Report the DBMS message, unless the user may not see it
            errors = new ActionErrors();
            // Users with HIDEDBMSMSG get a generic invalid-SQL message; others see the database
            // error text converted to HTML, both under the CALCFORMULA key.
            if (sessionData.hasFunction("HIDEDBMSMSG")) {
                errors.add("CALCFORMULA", new ActionError("mi.text.sqlinvalid"));
            } else {
                errors.add(
                        "CALCFORMULA",
                        new ActionError("error.reports.SQL.validate", UtilString.textToHtml(((String) miForm
                                .getResultMap().get("ERROR")))));
            }
            saveErrors(request, errors);
            miForm.setSqlError(true);
        }
        // Missing filter info also flags the SQL as in error, but its message is added only if no
        // database error was reported, so at most one message is saved.
        if ("TRUE".equals(miForm.getResultMap().get("FILTERINFOREQUIRED"))) {
            miForm.setSqlError(true);
            if (errors == null) {
                errors = new ActionErrors();
                errors.add("CALCFORMULA", new ActionError("mi.text.sqlfiltertypesmissing"));
                saveErrors(request, errors);
            }
        }
        // A non-manual call, such as the validateSQL action, always leaves the flag set, even for
        // valid SQL; only manual calls can end with it clear.
        if (!isManual) {
            miForm.setSqlError(true);
        }
        // Findings reach the caller through the saved errors and the form flag, never through the
        // return value.
        return null;
    }

    /**
     * Matches by lower-casing both strings; for example, CUST_ID contains cust.
     */
    private boolean containsIgnoreCase(String str, String searchStr) {
        return str.toLowerCase().contains(searchStr.toLowerCase());
    }

}
