/*
 * Builds the list of extra items an export would pull in. For each item ticked on the form, it
 * asks ExportDependencyProcess for that item's dependencies and merges every result into one map.
 * It then drops any dependency that is already ticked and stores what is left on the form as the
 * prompt list, with every entry pre-checked. A failure on any item stops the whole run with errors
 * and a fresh token.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.ExportDependencyProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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

public final class MIPreAdminExportSummaryAction extends Action {


    private static final String revisionId = "$Id$";

    static Category log = Category.getInstance(MIPreAdminExportSummaryAction.class.getName());

    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
            throws IOException, ServletException {

        ActionErrors errors = null;
        HttpSession session = request.getSession();
        log.info("MIPreAdminExportSummaryAction entered");

        SessionBean sessionData = (SessionBean) session.getAttribute("SessionData");
        if (sessionData == null) {
            sessionData = new SessionBean();
        }
        String forwardURL = AuthUtil.checkLogonFunction(sessionData, request, "MIREPORT");
        if (forwardURL != null) {
            saveErrors(request, sessionData.getErrors());
            return new ActionForward(forwardURL, false);
        }

        MIForm miForm = (MIForm) form;
        // Keys and values are the same string, so the later containsValue test works as a
        // membership test on the ticked items.
        Map exportItems = new HashMap();
        for (String exportItem : miForm.getExportItems()) {
            exportItems.put(exportItem, exportItem);
        }

        Map allDependencies = new HashMap();
        Map dependencies = null;

        ExportDependencyProcess depProcess = new ExportDependencyProcess();
        for (String exportItem : miForm.getExportItems()) {
            try {
                // Results are merged with putAll, so a dependency key returned for several items
                // is kept once, with the value from the last item that returned it.
                dependencies = depProcess.getDependencies(miForm, exportItem, sessionData);
            }
            catch (ActionErrorsException e) {
                saveErrors(request, e.getErrors());
                saveToken(request);
                return (mapping.findForward("failure"));
            }
            catch (Exception e) {
                log.error("Error: " + e);
                e.printStackTrace();
                errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
                saveErrors(request, errors);
                saveToken(request);
                return (mapping.findForward("failure"));
            }
            if (dependencies != null) {
                allDependencies.putAll(dependencies);
            }
        }

        // Removing through the iterator over values() deletes the whole entry from
        // allDependencies, so ticked items never reach the prompt list.
        Iterator it = allDependencies.values().iterator();
        String value = null;
        while (it.hasNext()) {
            value = (String) it.next();
            if (exportItems.containsValue(value)) {
                log.debug("Removing content, as it is already in the list..." + value);
                it.remove();
            }
        }

        // The prompt list follows HashMap iteration order, and the positions held in chk refer to
        // that order.
        miForm.setExportPromptList(new ArrayList(allDependencies.values()));

        // The check boxes hold position strings, not item values. For three prompts the array is
        // {"0","1","2"}, so every prompt starts ticked.
        String[] items = new String[allDependencies.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = String.valueOf(i);
        }
        miForm.setChk(items);

        saveToken(request);
        log.info("MIPreAdminExportSummaryAction exiting");

        return (mapping.findForward("success"));

    }
}
