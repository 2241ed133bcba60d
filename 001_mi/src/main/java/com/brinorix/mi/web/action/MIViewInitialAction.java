/*
 * Handles the first step of building a report view. The request's "action" parameter picks a
 * branch. Some branches reload choices on the shared MIForm (source, view type, category, selected
 * object) and return to the same page. The remaining branches validate the choices, work out a
 * quoted view name, save the view as a draft and forward to the page for that view type. State
 * passes between requests through the MIForm and the session's SessionBean, and the value finally
 * left in action is used as the forward name.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.thirdparty.interfaces.AbstractDataSet;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.Const;

import java.io.IOException;
import java.util.Map;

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
 * Keeps no per-request fields; everything a request needs comes from the form, the request and the
 * session.
 */
public final class MIViewInitialAction extends Action {
    private static final String revisionId = "$Id$";

    static Category log = Category.getInstance(MIViewInitialAction.class.getName());

    /**
     * Returns the error page from the permission check, the mapping input when the token check
     * fails, or the forward named by the final value of action.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        ActionErrors errors = null;
        HttpSession session = request.getSession();

        String action = null;

        log.info("MIViewInitialAction entered");

        // A missing session bean is replaced by an empty one so the permission check below still
        // runs and can reject the request instead of failing on null.
        SessionBean data = (SessionBean) session.getAttribute("SessionData");
        if (data == null)
            data = new SessionBean();

        // User needs permission for this option - if not display a message and
        // redirect
        String errorPage = AuthUtil.checkLogonFunction(data, request, "MIREPORT");

        // A non-null page means access is refused; errors gathered on the session bean are shown
        // and the browser is redirected (the true flag) to that page, without saving a new token.
        if (errorPage != null) {
            saveErrors(request, data.getErrors());
            return (new ActionForward(errorPage, true));
        }

        // Check if Transaction token is valid
        if (!isTokenValid(request)) {
            // The token rejects a form submitted twice or out of order; it is reset and saved
            // again so the redisplayed input page carries a valid token for the next try.
            ActionErrors errors2 = new ActionErrors();
            errors2.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
            saveErrors(request, errors2);

            resetToken(request);
            saveToken(request);

            return (new ActionForward(mapping.getInput()));
        }

        MIForm rvForm = (MIForm) form;

        action = request.getParameter("action");
        log.debug("==> Requested action: " + action);

        // Set the desc for the current pending approver if there is one.
        // we cannot rely on the value saved to the desc bean cause this will not be correct in the new
        // org context
        if (rvForm.getRvb().getIpApprover() != null && !Const.ZERO.equals(rvForm.getRvb().getIpApprover())) {
            // The name is only recorded when the request supplies one; a null or ZERO approver
            // skips this step.
            if (request.getParameter("approverName") != null) {
                rvForm.setName(rvForm.getRvb().getIpApprover(), request.getParameter("approverName"));
            }
        }

        // Choosing a source clears any earlier view selection, then reloads the search results for
        // that source and the chosen view type.
        if (action.equals("setSource")) {
            log.debug("Setting Source to sourceId: " + rvForm.getRvb().getSourceId());

            rvForm.setExistingViewIndex(null);
            rvForm.setReplaceViewIndex(null);

            // No source, or the ZERO placeholder, clears the results and loads nothing.
            if (rvForm.getRvb().getSourceId() == null || rvForm.getRvb().getSourceId().equals(Const.ZERO)) {
                rvForm.setSearchResults(null);
            } else {
                ReportViewSourceBean sourceBean = rvForm.getDataSourceList().get(rvForm.getRvb().getSourceId());

                DBConnectionManager pool = DBConnectionManager.getInstance();
                // A pool with no status or UNKNOWN status is connected on demand; an exception
                // while connecting is treated as a null status, so it falls into the unavailable
                // branch below.
                DBConnectionManager.PoolStatus status = pool.getStatus(sourceBean.getSourceId());
                if (status == null || status == DBConnectionManager.PoolStatus.UNKNOWN) {
                    try {
                        status = pool.connectPool(null, sourceBean.getSourceId());
                    } catch (Exception e) {
                        status = null;
                    }
                }

                // Any status other than AVAILABLE, including null, deselects the source and
                // returns to the same page with the source name in the message.
                if (status != DBConnectionManager.PoolStatus.AVAILABLE) {
                    rvForm.getRvb().setSourceId(null);
                    ActionErrors errors2 = new ActionErrors();
                    errors2.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.datasource.unavailable.name", sourceBean
                            .getSourceName()));
                    saveErrors(request, errors2);

                    saveToken(request);

                    return (mapping.findForward("success"));
                }

                // Relational sources load tables, procedures or a subselect check, depending on
                // the view type; every other source loads third-party data sets or cubes.
                if (sourceBean.isRelationalSource()) {
                    if (rvForm.getRvb().getViewTypeCode().equals("EXISTING")) {
                        MIReportProcess.loadTables(rvForm, rvForm.getRvb().getSourceId());
                    } else if (rvForm.getRvb().getViewTypeCode().equals("PROCEDURE")) {
                        errors = MIReportProcess.loadProcedures(null, null, rvForm.getRvb().getSourceId(), rvForm
                                .getSearchResults());
                    } else if (rvForm.getRvb().getViewTypeCode().equals("FREEHANDSQL")) {
                        // Free-hand SQL needs subselect support from the source's JDBC info; if
                        // that info can't be read, the support is treated as missing and an error
                        // is raised.
                        boolean supportSS = true;

                        try {
                            supportSS = pool.getJDBCInfo(sourceBean.getSourceId()).supportsSubSelect();
                        } catch (Exception e) {
                            supportSS = false;
                        }

                        if (!supportSS) {
                            errors = new ActionErrors();
                            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.view.freehandsql.notsupported"));
                        }
                    }
                } else {
                    if (rvForm.getRvb().getViewTypeCode().equals("THIRDPARTY"))
                        errors = MIReportProcess.loadThirdPartyDataSets(sourceBean, rvForm.getSearchResults());
                    else
                        errors = MIReportProcess.loadCubes(rvForm, sourceBean);
                }

                // Errors from any loader or from the subselect check stop here and redisplay the
                // page.
                if (errors != null) {
                    saveErrors(request, errors);

                    saveToken(request);

                    return (mapping.findForward("success"));
                }

                // Preselects the first result so that "next" has index "0" to work from.
                if ((rvForm.getSearchResults().size()) > 0)
                    rvForm.setExistingViewIndex("0");
            }

            // Every outcome of setSource that gets this far returns to the same page.
            action = "success";
        } else if (action.equals("topNavLogoff")) {

        } else if (action.equals("selectView")) {
            // subAction is a zero-based index into the search results; a missing or non-numeric
            // value throws NumberFormatException.
            int viewIndex = Integer.parseInt(request.getParameter("subAction"));

            Map viewValues = (Map) rvForm.getSearchResults().get(viewIndex);

            String seperator = MIReportProcess.getIdentifierQuoteString(rvForm.getRvb().getSourceId());
            String preSep = seperator;
            String postSep = seperator;

            // A two-character quote string such as "[]" splits into "[" before the name and "]"
            // after it, while a one-character string wraps both sides with the same character.
            if (seperator.length() == 2) {
                // Separate opening and closing quote characters
                preSep = seperator.substring(0, 1);
                postSep = seperator.substring(1, 2);
            }

            // Worked example: schema SALES, table ORDERS and quote string "[]" give
            // [SALES].[ORDERS].
            String schema = (String) viewValues.get("TABLE_SCHEM");

            if (schema == null) {
                schema = "";
            } else {
                schema = preSep + schema + postSep;
            }

            String viewName = (String) viewValues.get("TABLE_NAME");

            if (viewName == null) {
                viewName = "";
            } else {
                viewName = preSep + viewName + postSep;
            }

            String tmpString = null;

            // With no schema only the quoted table name is kept, with no leading dot.
            if (schema == null || schema.trim().length() == 0) {
                tmpString = viewName;
            } else {
                tmpString = schema + "." + viewName;
            }

            rvForm.getRvb().setViewName(tmpString);
            rvForm.getRvb().setViewStatusCode("DRAFT");

            action = "success";
        } else if (action.equals("cancel")) {
            // Records which admin console section to open before forwarding to MIAdminConsole.
            session.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY", "DATA_VIEWS");
            action = "MIAdminConsole";
        } else if (action.equals("refreshSources")) {
            // Check for the flag as this menu option behaves both as a refresh and a toggle for hidden
            // data sources

            if (!"true".equalsIgnoreCase(request.getParameter("showAllSources"))) {
                // Only a missing or non-"true" flag turns hidden sources off; a "true" value
                // leaves the setting as it is instead of setting it.
                rvForm.setShowAllSources(false);
            }

            // The source is cleared so the user picks again from the refreshed list.
            rvForm.getRvb().setSourceId(null);

            action = "success";
        } else if (action.equals("changetype")) {
            // Changing the view type also clears the source, because the objects loaded for a
            // source depend on the type.
            rvForm.getRvb().setSourceId(null);
            action = "success";
        } else if (action.equals("refresh")) {
            // Copies the temporary category choice onto the view bean.
            rvForm.getRvb().setCategoryCode(rvForm.getTempCatCode());
            action = "success";
        } else if (action.equals("clearFile")) {
            rvForm.setUpload(null);
            action = "success";
        } else if (action.equals("refreshCategories")) {
            // Reloads the category descriptions; a failure forwards to "failure".
            errors = MIReportProcess.loadViewCatDescs(rvForm, false);

            if (errors != null) {
                saveErrors(request, errors);
                saveToken(request);

                return (mapping.findForward("failure"));
            }

            // The lookup key is the source's org, a bar, then the category code, for example org
            // 12 and code SALES give "12|SALES"; with no matching source the key starts with the
            // bar.
            ReportViewSourceBean rvsb = rvForm.getDataSourceList().get(rvForm.getRvb().getSourceId());

            String desc = "";
            if (rvsb != null) {
                desc = rvsb.getIpOrg().toString();
            }

            String key = desc + "|" + rvForm.getRvb().getCategoryCode();

            // A category that has no description for this org is cleared so that an invalid choice
            // is not carried forward.
            if (!rvForm.getViewCatDescs().containsKey(key))
                rvForm.getRvb().setCategoryCode(null);

            action = "success";
        } else {
            // Every other action, "next" included, saves the view as a draft; "next" also
            // validates the choices and picks the next page by view type.
            ReportViewBean rvb = rvForm.getRvb();

            // Ensure user has sufficient permissions to create views in this source or may create data sources
            if (!data.checkSourceAccess(rvb.getSourceId(), "UPDATE")
                    && !data.getCurrRole().isCRUD("DATASOURCEADMIN", "C")) {
                ActionErrors errors2 = new ActionErrors();
                errors2.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.view.noaccess.create.source"));
                saveErrors(request, errors2);

                saveToken(request);

                return (mapping.findForward("success"));
            }

            ReportViewSourceBean sourceBean = rvForm.getDataSourceList().get(rvb.getSourceId());

            // Default cache period
            int cacheSecs = 0;
            if (rvForm.getDefaultCache() != null) {
                // The default cache is given in hours and stored in seconds, for example 2 becomes
                // 7200; a null default stores 0.
                cacheSecs = rvForm.getDefaultCache().intValue() * 3600;
            }
            rvb.setDefaultCachePeriod(new Integer(cacheSecs));

            // Clears the cached tables and templates so the next page builds them afresh.
            rvForm.setAvailableTables(null);
            rvForm.setTemplateMap(null);

            // Next Action is Specific to Source Type
            if (action.equals("next")) {

                // Composite views need create permission on the source; every type except IMPORT
                // and CUBE must also have a category.
                if (rvb.getViewTypeCode().equals("COMPOSITE") && !MIViewProcess.checkCreatePermission(null, sourceBean)) {
                    ActionErrors errors2 = new ActionErrors();
                    errors2.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.source.createaccess"));
                    saveErrors(request, errors2);

                    saveToken(request);

                    return (mapping.findForward("success"));
                } else if (!"IMPORT".equals(rvForm.getRvb().getViewTypeCode())
                        && !"CUBE".equals(rvForm.getRvb().getViewTypeCode())) {
                    if ((rvForm.getRvb().getCategoryCode() == null) || (rvForm.getRvb().getCategoryCode().equals(""))) {
                        ActionErrors errors2 = new ActionErrors();
                        errors2.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.nocategory"));
                        saveErrors(request, errors2);

                        saveToken(request);

                        return (mapping.findForward("success"));
                    }
                }

                if ("COMPOSITE".equals(rvb.getViewTypeCode())) {
                    // Initialise schedule builder with defaults
                    rvForm.setSwb(null);
                    // Composite Views can be scheduled once a week, by default
                    rvForm.getSwb().setAdvanced(true);
                    // The schedule uses the timezone of the form's source bean.
                    rvForm.getSwb().getTsb().setLocalTimezoneCode(rvForm.getRvsb().getLocalTimezoneCode());
                    rvForm.getSwb().getTsb().setFrequencyTypeCode("WEEKLY");
                    // Shedule on a Saturday at 05:30 pm
                    rvForm.getSwb().setDayOfWeek("SATURDAY");
                    rvForm.getSwb().getStartTime().set(17, 30, 0, null);
                    rvForm.getSwb().setMinutes(30);
                    rvForm.getSwb().getTsb().setFrequencyUnit(new Integer(1));
                }

                // Check if pool is unavailable - if so, display message and do not continue
                try {
                    // Only an UNAVAILABLE status stops here; an exception is logged and the flow
                    // carries on.
                    if (DBConnectionManager.getInstance().connectPool(null, rvForm.getRvb().getSourceId()) == DBConnectionManager.PoolStatus.UNAVAILABLE) {
                        ActionErrors errors2 = new ActionErrors();
                        errors2.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.datasource.unavailable.name", sourceBean
                                .getSourceName()));
                        saveErrors(request, errors2);

                        saveToken(request);

                        return (mapping.findForward("success"));
                    }
                } catch (Exception ex) {
                    log.warn("Error getting connection pool status: " + ex, ex);
                }

                if ("EXISTING".equals(rvb.getViewTypeCode()) || "PROCEDURE".equals(rvb.getViewTypeCode())
                        || "VIEW".equals(rvb.getViewTypeCode()) || "TABLE".equals(rvb.getViewTypeCode())) {
                    // A two-character quote string gives separate opening and closing characters,
                    // as in selectView.
                    String seperator = MIReportProcess.getIdentifierQuoteString(rvForm.getRvb().getSourceId());
                    String preSep = seperator;
                    String postSep = seperator;
                    if (seperator.length() == 2) {
                        preSep = seperator.substring(0, 1);
                        postSep = seperator.substring(1, 2);
                    }

                    String schema = null;
                    String viewName = null;
                    int viewIndex;

                    if ("EXISTING".equals(rvb.getViewTypeCode())) {
                        log.debug("Loading Existing View...");
                        // The index comes from setSource or selectView; a null index throws
                        // NumberFormatException, which the PROCEDURE and THIRDPARTY branches guard
                        // against.
                        viewIndex = Integer.parseInt(rvForm.getExistingViewIndex());

                        Map viewValues = (Map) rvForm.getSearchResults().get(viewIndex);

                        schema = (String) viewValues.get("TABLE_SCHEM");
                        if (schema == null) {
                            schema = "";
                        } else {
                            schema = preSep + schema + postSep;
                        }

                        viewName = (String) viewValues.get("TABLE_NAME");
                        if (viewName == null) {
                            viewName = "";
                        } else {
                            viewName = preSep + viewName + postSep;
                        }

                        String tmpString = null;

                        if (schema == null || schema.trim().length() == 0) {
                            tmpString = viewName;
                        } else {
                            tmpString = schema + "." + viewName;
                        }

                        rvForm.getRvb().setViewName(tmpString);
                        // The view type is replaced by the metadata's TABLE_TYPE (such as TABLE or
                        // VIEW), so the saved view records the object kind instead of EXISTING.
                        rvForm.getRvb().setViewTypeCode((String) viewValues.get("TABLE_TYPE"));

                        action = "MIViewFields";
                    } else if ("PROCEDURE".equals(rvb.getViewTypeCode())) {
                        log.debug("Loading Stored Procedure...");
                        // With no procedure chosen, the same page is shown again, and no new token
                        // is saved on this return.
                        if (rvForm.getExistingViewIndex() == null || rvForm.getExistingViewIndex().length() == 0)
                            return (mapping.findForward("success"));
                        viewIndex = Integer.parseInt(rvForm.getExistingViewIndex());

                        Map viewValues = (Map) rvForm.getSearchResults().get(viewIndex);

                        schema = (String) viewValues.get("PROCEDURE_SCHEM");
                        if (schema == null) {
                            schema = "";
                        } else {
                            schema = preSep + schema + postSep;
                        }

                        // Store Procedure Name and use for Description
                        viewName = (String) viewValues.get("PROCEDURE_NAME");
                        // The description keeps the procedure name without quotes.
                        String description = viewName;
                        if (viewName == null) {
                            viewName = "";
                        } else {
                            viewName = preSep + viewName + postSep;
                        }

                        String tmpString = null;

                        if (schema == null || schema.trim().length() == 0) {
                            tmpString = viewName;
                        } else {
                            tmpString = schema + "." + viewName;
                        }

                        rvForm.getRvb().setViewName(tmpString);
                        rvForm.getRvb().setViewDescription(description);

                        action = "MIViewProcedure";
                    } else {
                        // Assume existing table that has been manually keyed - for example, a view
                        int dot = rvForm.getRvb().getViewName().indexOf('.');

                        if (dot >= 0) {
                            rvForm.getRvb().getViewName().substring(0, dot);
                            rvForm.getRvb().getViewName().substring(dot + 1);
                        } else {
                            rvForm.getRvb().getViewName();
                        }

                        // The manually keyed name is kept as entered.
                        action = "MIViewFields";
                    }

                    // Clears procedure data left from an earlier object so the fields or procedure
                    // page starts empty.
                    rvForm.getProcedureColumns().clear();
                    rvForm.getProcedureMeta().clear();
                    rvForm.getProcedureParameters().clear();
                } else if ("CUBE".equals(rvb.getViewTypeCode())) {
                    // The cube name comes from the TABLE_NAME entry and is also used as its
                    // description.
                    int viewIndex = Integer.parseInt(rvForm.getExistingViewIndex());
                    Map viewValues = (Map) rvForm.getSearchResults().get(viewIndex);
                    rvForm.getRvb().setViewName((String) viewValues.get("TABLE_NAME"));
                    rvForm.getRvb().setViewDescription(rvForm.getRvb().getViewName());
                    action = "MIViewFields";
                } else if (rvb.getViewTypeCode().equals("DRAGANDDROP")) {
                    rvForm.getRvb().setResultBuildCode("OPTIMISE");
                    action = "MIViewDrag";
                } else if (rvb.getViewTypeCode().equals("FREEHANDSQL")) {
                    action = "MIViewSQL";
                } else if (rvb.getViewTypeCode().equals("COMPOSITE")) {
                    action = "MIViewDrag";
                } else if (rvb.getViewTypeCode().equals("PROCEDURE")) {
                    action = "MIViewProcedure";
                } else if (rvb.getViewTypeCode().equals("THIRDPARTY")) {
                    log.debug("Loading Third Party dataset...");
                    if (rvForm.getExistingViewIndex() == null || rvForm.getExistingViewIndex().length() == 0)
                        return (mapping.findForward("success"));
                    int viewIndex = Integer.parseInt(rvForm.getExistingViewIndex());
                    // For third-party sources the search results hold data set objects, not maps.
                    AbstractDataSet dataSet = (AbstractDataSet) rvForm.getSearchResults().get(viewIndex);
                    rvForm.getRvb().setViewName(dataSet.getDataSetName());
                    rvForm.getRvb().setViewDescription(dataSet.getDataSetName());
                    action = "MIViewThirdParty";
                }
            }

            // Top navigation leaves the builder, so the form stored under the mapping's name is
            // dropped from the session.
            if (action.startsWith("topNav")) {
                session.removeAttribute(mapping.getName());
            }

            // SAVE VIEW DETAILS
            rvb.setViewStatusCode("DRAFT");

            // Defaults fill any text still missing before the save; the access code is always set
            // to UNSECURE.
            if (rvb.getViewName() == null)
                rvb.setViewName("New View");

            if (rvb.getViewDescription() == null)
                rvb.setViewDescription("New View");

            if (rvb.getBusinessDescription() == null)
                rvb.setBusinessDescription("New View");

            rvb.setAccessCode("UNSECURE");

            // A failed save, or for cubes a failed metadata save, forwards to "failure" after a
            // new token is saved.
            errors = MIViewProcess.saveView(null, rvForm, data, true, true);
            if (errors != null) {
                saveErrors(request, errors);

                saveToken(request);

                return (mapping.findForward("failure"));
            } else if (rvForm.getRvb().getViewTypeCode().equals("CUBE")) {
                // Save Cube Meta Data
                errors = MIViewProcess.saveCubeMetaData(rvForm);
                if (errors != null) {
                    saveErrors(request, errors);
                    saveToken(request);
                    return (mapping.findForward("failure"));
                }
            }
        }
        // Save the token to protect against transaction replay
        saveToken(request);

        log.info("MIViewInitialAction exiting with action: " + action);

        // After "next" the forward is the page for the view type; otherwise it is "success",
        // "MIAdminConsole" or the unchanged action name.
        return (mapping.findForward(action));

    }
}
