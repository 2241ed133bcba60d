/*
 * Selects one access group from the groups already on the form and loads its members. The group is
 * found by the groupId request parameter or, failing that, by the index parameter. If neither
 * yields a group, a generic error is returned with "failure". The chosen group is duplicated onto
 * the form, and MIAdminProcess then loads every user in it. No transaction token is saved on any
 * path.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.AccessGroupBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;

import java.io.IOException;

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

public final class MIPreAdminGroupsMembersAction extends Action {


    private static final String revisionId = "$Id: MIPreAdminGroupsMembersAction.java,v 1.5 2009/06/16 01:15:14 devuser Exp $";

    static Category log = Category.getInstance(MIPreAdminGroupsMembersAction.class.getName());

    public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws IOException, ServletException {

        ActionErrors errors = null;
        HttpSession session = request.getSession();
        log.info("MIPreAdminGroupsMembersAction entered");

        SessionBean sessionData = (SessionBean)session.getAttribute("SessionData");
        if (sessionData == null){
            sessionData = new SessionBean();
        }
        String forwardURL = AuthUtil.checkLogonFunction(sessionData, request, "MIREPORT");
        if (forwardURL != null){
            saveErrors(request,sessionData.getErrors());
            return new ActionForward(forwardURL, false);
        }

        MIForm miForm = (MIForm)form;
        AccessGroupBean groupForView = null;

        // First look the group up by its id
        try {
            // A missing or non-numeric groupId throws here, and the empty catch swallows it.
            // groupForView stays null, so the index lookup is tried next.
            Integer groupId = Integer.valueOf(request.getParameter("groupId"));
            AccessGroupBean agb = null;
            for (int i = 0; i < miForm.getGroups().size(); i++) {
                agb = miForm.getGroups().get(i);
                // The first group with a matching id wins, because the loop breaks there.
                if (agb.getAccessGroupId().equals(groupId)) {
                    groupForView = agb;
                    break;
                }
            }
        }
        catch (Exception e) {
        }

        // Otherwise fall back to the list index
        if (groupForView == null) {
            try {
                // A bad number or an index outside 0 to size-1 throws. For example, index 5 with
                // three groups ends in the catch, and groupForView stays null.
                int groupIndex = Integer.parseInt(request.getParameter("index"));
                groupForView = miForm.getGroups().get(groupIndex);
            }
            catch (Exception e) {
            }

        }

        if (groupForView == null) {
            log.error("Group not specified");
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
            saveErrors(request, errors);
            return mapping.findForward("failure");
        }

        // The form keeps the duplicate rather than the list entry, and the member load below uses
        // that duplicate's id.
        miForm.setAgb(groupForView.duplicate());

        // Errors are returned rather than thrown; on this failure no token is saved either.
        errors = MIAdminProcess.loadEveryUserInGroup(miForm, miForm.getAgb().getAccessGroupId());
        if (errors != null) {
            saveErrors(request,errors);
            return mapping.findForward("failure");
        }

        log.info("MIPreAdminGroupsMembersAction exiting");

        // Forward control to the specified success URI
        return (mapping.findForward("success"));

    }
}
