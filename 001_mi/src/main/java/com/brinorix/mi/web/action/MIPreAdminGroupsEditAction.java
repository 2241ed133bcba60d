/*
 * Prepares the edit page for the admin access group held on the form. It loads the corporate tabs,
 * then branches on the group's change status. A group being inserted gets default type, org,
 * manager and DRAFT status, plus empty member and tab data. An existing group has its members and
 * meta tabs loaded by id. The action then resets the member-entry fields and loads the org's LDAP
 * groups, before saving a token and forwarding to "success".
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.EntityBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.AccessGroupBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.process.DashboardProcess;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class MIPreAdminGroupsEditAction extends Action {


    private static final String revisionId = "$Id$";

    static Category log = Category.getInstance(MIPreAdminGroupsEditAction.class.getName());

    public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws IOException, ServletException {

        ActionErrors errors = null;
        HttpSession session = request.getSession();
        log.info("MIPreAdminGroupsEditAction entered");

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
        List corpTabList = null;
        try {
            // A failure here is thrown as ActionErrorsException and ends the action before the
            // group is touched.
            corpTabList = DashboardProcess.loadCorpTabsAndCheckSecurity(null, sessionData, null, true);
            miForm.setCorpTabList(corpTabList);
        }
        catch (ActionErrorsException e) {
            saveErrors(request,e.getErrors());
            saveToken(request);
            return (mapping.findForward("failure"));
        }


        AccessGroupBean agb = miForm.getAgb();

        // A change status of 2 marks a newly inserted group
        if (agb.getEBChangeStat() == EntityBean.EBC_INSERT) {
            // The new group is owned by the form's org, managed by the form's person, and starts
            // as a draft.
            agb.setGroupTypeCode("ADMIN");
            agb.setIpOrg(miForm.getIpOrg());
            agb.setIpManager(miForm.getIpPerson());
            agb.setStatusCode("DRAFT");
            // Nulling these stops a previous group's members and tabs from showing on the new
            // group's page.
            miForm.setMemberList(null);
            miForm.setGroupMetaTab(null);
            miForm.setGroupTabList(null);
        }
        else {
            // Members go into the form's existing member list. Errors come back as a return value
            // here, while the tab loader below throws them instead.
            errors = MIAdminProcess.loadAdminGroup(null, miForm.getAgb().getAccessGroupId(), miForm.getIpPrimaryOrg(), miForm.getMemberList(), 0);
            if (errors != null) {
                saveErrors(request,errors);
                saveToken(request);

                return (mapping.findForward("failure"));
            }

            ArrayList groupTabList = new ArrayList();
            ReportGroupBean reportGroupBean = null;
            try {
                reportGroupBean = MIAdminProcess.loadGroupMetaTabs(miForm.getAgb().getAccessGroupId(), groupTabList);
            }
            catch (ActionErrorsException aee) {
                saveErrors(request,aee.getErrors());
                saveToken(request);
                return (mapping.findForward("failure"));
            }

            // Both are set only after the tab load succeeds, so a failure returns with the form's
            // earlier tab data still in place.
            miForm.setGroupMetaTab(reportGroupBean);
            miForm.setGroupTabList(groupTabList);

        }

        // The member bean is reset and then given defaults through getAgmb, so a new member entry
        // starts as a PERSON that is not excluded.
        miForm.setAgmb(null);
        miForm.getAgmb().setExcludeFlag(Boolean.FALSE);
        miForm.getAgmb().setSubjectTypeCode("PERSON");
        miForm.setLdapCode(null);
        miForm.setChk(null);
        miForm.setEntityId(null);
        miForm.setReportTab(null);

        // LDAP groups for the primary org are loaded into the form's own list.
        MIAdminProcess.loadAdminLDAPGroups(miForm.getIpPrimaryOrg(), miForm.getLdapGroups(), false);

        // Save the transaction token, to handle submittal problems
        saveToken(request);

        log.info("MIPreAdminGroupsEditAction exiting");

        // Forward control to the specified success URI
        return (mapping.findForward("success"));

    }
}
