package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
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
 * Struts action for applying source field changes to a view. "cancel" and the CLOSE edit type
 * return to the data source page. REMOVE runs two passes: changed fields, then fields missing from
 * or newly added to the view.
 */
public final class MIViewFieldChangeAction extends Action {

    static Category log = Category.getInstance(MIViewFieldChangeAction.class.getName());


    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
            throws IOException, ServletException {

        // Extract attributes we will need
        //-----------------------------------------------------------------------------
        HttpSession session = request.getSession();

        log.info("MIViewFieldChangeAction entered");

        //This section is your generic action header and should be
        //used for all actions.  It checks that the user is
        //authorised, as well as acquiring the SessionBean
        //-----------------------------------------------------------------------------

        SessionBean sess = (SessionBean) session.getAttribute("SessionData");
        if (sess == null) {
            sess = new SessionBean();
        }

        // Verify the logon and function access. If this fails, return the ActionForward object
        // which will forward control to the error page.  Session will contain the
        // the proper  error messages.
        String forw = AuthUtil.checkLogonFunction(sess, request, "DATAVIEW");
        if (forw != null) {
            saveErrors(request, sess.getErrors());
            return (new ActionForward(forw, false));
        }


        //check the struts transaction token
        //-----------------------------------------------------------------------------
        if (!isTokenValid(request)) {
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
            saveErrors(request, errors);
            resetToken(request);
            saveToken(request);
            return (new ActionForward(mapping.getInput()));
        }

        //-----------------------------------------------------------------------------


        // Standard Struts parameter aquisition is limited to the default use for the structs
        // so we need to get the Parameter from the request ourselves
        //-----------------------------------------------------------------------------
        MIForm mif = (MIForm) form;

        String btnPushed = request.getParameter("action");
        log.debug("==> Requested action: " + btnPushed);
        //-----------------------------------------------------------------------------

        if (btnPushed.equals("cancel")) {
            // Exit page without any verification
            forw = "MIDataSource";

        } else if (btnPushed.equals("edit")) {

            // Process according to selected edit type
            if ("CLOSE".equals(mif.getEditType())) {
                forw = "MIDataSource";
            } else if ("REMOVE".equals(mif.getEditType())) {

                // Each entry maps a field id to a map holding the template under "rftb" and the
                // column type under "colType".
                if (mif.getViewFieldChanges() != null) {
                    // get the list of templates to process
                    Set fIds = mif.getViewFieldChanges().keySet();
                    Map fieldTypeMap = new HashMap();
                    List reportList = new ArrayList();

                    for (Iterator it = fIds.iterator(); it.hasNext();) {
                        Integer fieldId = (Integer)it.next();
                        Map fieldMap = (Map) mif.getViewFieldChanges().get(fieldId);
                        ReportFieldTemplateBean rftbTempl = (ReportFieldTemplateBean)fieldMap.get("rftb");
                        fieldTypeMap.put(fieldId, (String) fieldMap.get("colType"));

                        // check if there are any OPEN reports affected and include them in the process as well
                        ArrayList rhbList = (ArrayList)mif.getResultMap().get(rftbTempl.getFieldTemplateId());
                        for (Iterator rhbit = rhbList.iterator(); rhbit.hasNext();) {
                            ReportHeaderBean elem = (ReportHeaderBean)rhbit.next();
                            // Ignore report if has changes
                            if (elem.getReportStatusCode().equals("OPEN") && !reportList.contains(elem.getReportId())) {
                                reportList.add(elem.getReportId());
                            }
                        }
                    }

                    // Process the view, including removing fields from records and tables for OPEN reports
                    ActionErrors errors = MIViewProcess.removeFieldsAndTables(mif, fieldTypeMap, reportList, true);
                    // If this pass fails, the missing-field pass below is not run.
                    if (errors != null) {
                        saveErrors(request, errors);
                        saveToken(request);
                        return (mapping.findForward("failure"));
                    }
                }

                // For fields that are missing (not on this view anymore), or newly added, only
                // the records need to be updated
                if (mif.getViewFieldMissing() != null) {
                    Set fIds = mif.getViewFieldMissing().keySet();

                    Map fieldTypeMap = new HashMap();
                    List reportList = new ArrayList();

                    for (Iterator it = fIds.iterator(); it.hasNext();) {
                        Integer fieldId = (Integer)it.next();
                        ReportFieldTemplateBean rftbTempl = mif.getViewFieldMissing().get(fieldId);
                        // Missing fields carry no column type, so an empty string stands in the
                        // type map.
                        fieldTypeMap.put(fieldId,"");

                        // check if there are any OPEN reports affected and include them in the process as well
                        ArrayList rhbList = (ArrayList)mif.getResultMap().get(rftbTempl.getFieldTemplateId());
                        // The OPEN report collection works the same way as in the changed-field
                        // pass.
                        for (Iterator rhbit = rhbList.iterator(); rhbit.hasNext();) {
                            ReportHeaderBean elem = (ReportHeaderBean)rhbit.next();
                            // Ignore report if has changes
                            if (elem.getReportStatusCode().equals("OPEN") && !reportList.contains(elem.getReportId())) {
                                reportList.add(elem.getReportId());
                            }
                        }
                    }
                    ActionErrors errors = MIViewProcess.removeFieldsAndTables(mif, fieldTypeMap, reportList, false);
                    if (errors != null) {
                        saveErrors(request, errors);
                        saveToken(request);
                        return (mapping.findForward("failure"));
                    }
                }
                // The result map is dropped only after both passes succeed, and then the view edit
                // page is shown.
                mif.setResultMap(null);
                forw = "MIViewEdit";
            }
        }


        //to avoid forward back issues, if there is not an error the token should be saved
        //-----------------------------------------------------------------------------
        saveToken(request);
        //-----------------------------------------------------------------------------

        //finally return the forward
        //-----------------------------------------------------------------------------
        log.info("MIViewFieldChangeAction exiting with action: " + forw);

        return (mapping.findForward(forw));
    }
}
