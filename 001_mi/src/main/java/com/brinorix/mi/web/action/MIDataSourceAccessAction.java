/*
 * Handles submissions from the data source access page: it edits the list of access entries held
 * on the MI form and, when the user navigates away, checks and saves that list. After the MIREPORT
 * logon check and a Struts transaction token check, the "action" request parameter picks a branch.
 * deleteMember flags an entry for deletion. addPerson, addUserAccess and addGroup append READ
 * entries for the form's current source. MIAdminConsole only leaves a session marker. Any other
 * action saves the list through MIAdminProcess and maps to the next wizard page. Edits stay on the
 * form as change-flagged beans until such a save.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.EntityBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIGroupProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.Const;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;

import java.io.IOException;
import java.util.ArrayList;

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
 * Struts shares one Action instance across requests, so all per-request state lives in locals and
 * in the form bean.
 */
public final class MIDataSourceAccessAction extends Action {

    private static final String rcsVersion = "$Id: MIDataSourceAccessAction.java,v 1.21 2013/12/12 03:22:39 jdoe Exp $";

    /**
     * Static Category variable *
     */
    static Category logger = Category.getInstance(MIDataSourceAccessAction.class.getName());

    /**
     * Process the request.
     *
     * @param mapping   The ActionMapping used to select this instance
     * @param form      The ActionForm bean for this request (if any)
     * @param request   The HTTP request we are processing
     * @param response  The HTTP response we are creating
     * @throws IOException if an input/output error occurs
     * @throws ServletException if a servlet error occurs
     */
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
            throws IOException, ServletException {

        ActionErrors errors = null;
        HttpSession session = request.getSession();
        logger.info("MIDataSourceAccessAction entered");

        // A missing session bean is replaced by an empty one, so the logon check below still runs
        // and can redirect.
        SessionBean sessionData = (SessionBean) session.getAttribute("SessionData");
        if (sessionData == null) {
            sessionData = new SessionBean();
        }

        // A non-null result is a redirect target; the errors the check left on the session bean
        // are saved for that page.
        String fwd = AuthUtil.checkLogonFunction(sessionData, request, "MIREPORT");
        if (fwd != null) {
            saveErrors(request, sessionData.getErrors());
            return (new ActionForward(fwd, false));
        }

        // Rejects a repeated or stale submission. The token is reset and a fresh one saved so that
        // the redisplayed input page can be submitted again.
        if (!isTokenValid(request)) {
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE,
                       new ActionError("error.transaction.token"));
            saveErrors(request, errors);
            resetToken(request);
            saveToken(request);
            return (new ActionForward(mapping.getInput()));
        }

        MIForm mif = (MIForm) form;
        String action = request.getParameter("action");

        logger.debug("==> Requested action: " + action);

        if (action.equals("deleteMember")) {
            // subAction carries an access group id, not a row index. A missing or unparsable value
            // leaves -1, which is reported as no selection.
            int i = -1;
            try {
                i = Integer.parseInt(request.getParameter("subAction"));
            } catch (Exception e) {
                // deliberately blank
            }
            if (i < 0) {
                errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE,
                           new ActionError("error.noselection"));
                saveErrors(request, errors);
                saveToken(request);
                return (mapping.findForward("success"));
            }

            AccessLevelBean acBean = null;
            // Matches on group id alone, whatever the subject code, so the first entry with that
            // id is the one marked.
            for (int z = 0; z < mif.getAccessLevelList().size(); z++) {
                AccessLevelBean candidate = mif.getAccessLevelList().get(z);
                if (candidate.getAccessGroupId().equals(i)) {
                    acBean = candidate;
                    break;
                }
            }

            // The entry stays in the list flagged EBC_DELETE so the later save can delete it; an
            // id with no matching entry changes nothing.
            if (acBean != null) {
                acBean.setEBChangeStat(EntityBean.EBC_DELETE);
            }
            action="success";

        } else if (action.equals("addPerson")) {
            // Each person picked in the search results gets a READ entry unless a PERSON entry for
            // them already exists that is not flagged for deletion.
            ArrayList alpb = mif.getSearchList();
            PersonSearchBean psbb = null;
            // New entries are collected here and appended only after every person is checked, so
            // an access-check failure part-way through adds none of them.
            ArrayList newlst = new ArrayList();
            for (Object anAlpb : alpb) {
                psbb = (PersonSearchBean) anAlpb;
                mif.setName(psbb.getIpPerson(), psbb.getFullName());

                // check for duplicate access
                boolean exists = false;

                // Entries flagged for deletion are skipped, so re-adding such a person creates a
                // second entry next to the flagged one.
                for (Object aMif : mif.getAccessLevelList()) {
                    AccessLevelBean ac = (AccessLevelBean) aMif;
                    if (ac.getEBChangeStat() == EntityBean.EBC_DELETE) {
                        continue;
                    }

                    if ("PERSON".equals(ac.getAccessSubjectCode()) &&
                            ac.getAccessGroupId().equals(psbb.getIpPerson())) {
                        exists = true;
                        break;
                    }
                }
                if (exists) {
                    continue;
                }
                AccessLevelBean newAclb = new AccessLevelBean();
                newAclb.setEntityTypeCode("REPORTVIEWSOURCE");
                newAclb.setEntityId(mif.getRvsb().getSourceId());
                newAclb.setAccessLevelCode("READ");
                newAclb.setAccessSubjectCode("PERSON");
                newAclb.setAccessGroupId(psbb.getIpPerson());
                newlst.add(newAclb);

                try {
                    // If the person fails the data source access check for the form's primary org,
                    // they are still added, but their id is flagged in the warning map.
                    if (!MIAdminProcess.checkDataSourceAccess(mif.getIpPrimaryOrg(),
                            newAclb.getAccessGroupId())) {
                        mif.getWarningMap().put(newAclb.getAccessGroupId(), Boolean.TRUE);
                    }
                } catch (ActionErrorsException aee) {
                    saveErrors(request, aee.getErrors());
                    saveToken(request);
                    return (mapping.findForward("success"));
                }
            }
            mif.getAccessLevelList().addAll(newlst);
            // Errors only when people were selected and every one already had access; an empty
            // search list falls through to success.
            if (newlst.size() == 0 && alpb.size() > 0) {
                errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE,
                           new ActionError("error.content.access.exists"));
                saveErrors(request, errors);
                saveToken(request);
                return (mapping.findForward("success"));
            }
            // Clearing alb drops the current selection on the form.
            mif.setAlb(null);
            action="success";

        }else if ("addUserAccess".equals(action)) {

            try {
                // Builds the subject from the form's user-access fields; its subject type may be
                // PERSON or another code, and it drives the matching below.
                PersonSearchBean psbb = PersonSearchBean.newPersonSearchBean(mif.getUserAccessEntityId(),
                        mif.getUserAccessEntityType(), mif.getUserAccessEntityDescription());

                boolean exists = false; 
                boolean undeleted = false;

                // Unlike addPerson, entries flagged for deletion are matched too. A flagged match
                // is revived as EBC_UPDATE instead of being duplicated, and the page is shown with
                // no error.
                for (Object anAlpb : mif.getAccessLevelList()) {
                    AccessLevelBean ac = (AccessLevelBean) anAlpb;
                    if (psbb.getSubjectType().equals(ac.getAccessSubjectCode()) &&
                            ac.getAccessGroupId().equals(psbb.getIpPerson())) {
                        if (ac.getEBChangeStat() == EntityBean.EBC_DELETE) {


                            ac.setEBChangeStat(EntityBean.EBC_UPDATE);
                            undeleted = true;
                        }
                        exists = true;
                        break;

                    }
                }

                if (exists) {
                    if (!undeleted) {
                        errors = new ActionErrors();
                        errors.add(ActionErrors.GLOBAL_MESSAGE,
                                new ActionError("error.content.access.exists"));
                        saveErrors(request, errors);
                        saveToken(request);
                    }
                    return (mapping.findForward("success"));
                }

                AccessLevelBean newAclb = new AccessLevelBean();
                newAclb.setAccessGroupId(psbb.getIpPerson());
                newAclb.setAccessSubjectCode(psbb.getSubjectType());
                newAclb.setEntityDescription(psbb.getFullName());
                newAclb.setEntityId(mif.getRvsb().getSourceId());
                newAclb.setEntityTypeCode("REPORTVIEWSOURCE");
                newAclb.setAccessLevelCode("READ");
                // Here a failed access check only flags a warning, while an ActionErrorsException
                // from it reaches the catch below.
                if (!MIAdminProcess.checkDataSourceAccess(mif.getIpPrimaryOrg(), newAclb.getAccessGroupId())) {
                    mif.getWarningMap().put(newAclb.getAccessGroupId(), Boolean.TRUE);
                }

                // Only PERSON subjects get an email address loaded, and it is stored on the search
                // bean kept in the access map.
                if ("PERSON".equals(newAclb.getAccessSubjectCode())) {
                    String email = MIReportProcess.loadEmailAddress(null, psbb.getIpPerson());
                    psbb.setEmailAddress(email);
                }
                mif.getAccessLevelList().add(newAclb);

                // The access map, keyed by subject id, keeps the search bean holding this
                // subject's name and, for a person, their email.
                mif.getAccessMap().put(psbb.getIpPerson(), psbb);

                // Sorts by EntityDescription ignoring case, which is why the new entry's
                // description is set above; the other add branches do not re-sort.
                UtilComparator uc = new UtilComparator("EntityDescription");
                uc.setCaseSensitive(false);
                UtilArray.sortList(mif.getAccessLevelList(), uc);

                action = "success";
                mif.setAlb(null);

            } catch (ActionErrorsException aee) {
                saveErrors(request, aee.getErrors());
                saveToken(request);
                return (mapping.findForward("success"));
            } catch (Exception e) {
                logger.error(e, e);
                errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE,
                        new ActionError("error.process"));
                saveErrors(request, errors);
                saveToken(request);
                return (mapping.findForward("failure"));
            }

        } else if (action.equals("addGroup")) {

            // Refuses the group chosen in alb if a live GROUP entry with the same id already
            // exists.
            for (Object aMif : mif.getAccessLevelList()) {
                AccessLevelBean ac = (AccessLevelBean) aMif;
                if (ac.getEBChangeStat() == EntityBean.EBC_DELETE) {
                    continue;
                }

                if ("GROUP".equals(ac.getAccessSubjectCode()) &&
                        ac.getAccessGroupId().equals(mif.getAlb().getAccessGroupId())) {
                    errors = new ActionErrors();
                    errors.add(ActionErrors.GLOBAL_MESSAGE,
                               new ActionError("error.content.access.exists"));
                    saveErrors(request, errors);
                    saveToken(request);
                    return (mapping.findForward("success"));
                }
            }


            AccessLevelBean newAclb = new AccessLevelBean();
            newAclb.setEntityTypeCode("REPORTVIEWSOURCE");
            newAclb.setEntityId(mif.getRvsb().getSourceId());
            newAclb.setAccessLevelCode("READ");
            newAclb.setAccessSubjectCode("GROUP");
            newAclb.setAccessGroupId(mif.getAlb().getAccessGroupId());
            mif.getAccessLevelList().add(newAclb);

            // set the description for the new ACL
            PersonSearchBean psb = new PersonSearchBean();
            psb.setSubjectType("GROUP");
            psb.setIpPerson(newAclb.getAccessGroupId());
            String gDesc = null;
            try {
                gDesc = MIGroupProcess.loadGroupName(null, newAclb.getAccessGroupId());
            } catch (ActionErrorsException e) {
                logger.error(e,e); // swallow exception
            }
            psb.setFullName(gDesc);
            mif.getAccessMap().put(newAclb.getAccessGroupId(), psb);

            mif.setAlb(null);
            action = "success";
        } else if ("MIAdminConsole".equals(action)) {

            // They want to go back to the admin console.  We need to put a marker here in the session so the
            // admin console knows which part to expand.
            session.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY", "DATA_SOURCES");
            
        } else {


            // Every remaining action (back, next, topNav links and so on) first validates and
            // saves the list, then maps the action to a page.
            OrgCache orgCache = null;
            try {
                orgCache = OrgCache.getInstance();
            } catch (Exception e) {
                logger.error("Erorr getting OrgCache instance: " + e);
                e.printStackTrace();
                errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE,
                        new ActionError("error.process"));
                saveErrors(request, errors);
                return (mapping.findForward("failure"));
            }

            // parseBoolean yields false for a missing parameter or any value other than "true" in
            // any letter case, so the less strict DELETE rule applies then.
            boolean restrictSourceAccess =
                    Boolean.parseBoolean(orgCache.getOrgParm(Const.UNO, "RESTRICT_SOURCE_ACCESS"));

            // Saving needs at least one entry not flagged for deletion with level OWNER when
            // access is restricted, or DELETE otherwise. For example, one READ entry plus one
            // DELETE entry flagged EBC_DELETE gives found2 false and the editreq error.
            boolean found2 = false;
            AccessLevelBean alb2 = null;
            for (int z = 0; z < mif.getAccessLevelList().size(); z++) {
                alb2 = mif.getAccessLevelList().get(z);
                if (alb2.getEBChangeStat() == EntityBean.EBC_DELETE) {
                    continue;
                } else {
                    if (restrictSourceAccess) {
                        if ("OWNER".equals(alb2.getAccessLevelCode())) {
                            found2 = true;
                            break;
                        }
                    } else {
                        if ("DELETE".equals(alb2.getAccessLevelCode())) {
                            found2 = true;
                            break;
                        }
                    }
                }
            }

            if (!found2) {
                errors = new ActionErrors();
                if (restrictSourceAccess) {
                    errors.add(ActionErrors.GLOBAL_MESSAGE,
                            new ActionError("error.content.access.editreq.owner"));
                } else {
                    errors.add(ActionErrors.GLOBAL_MESSAGE,
                            new ActionError("error.content.access.editreq"));
                }
                saveErrors(request, errors);
                saveToken(request);
                return (mapping.findForward("success"));
            }

            // A null result means the save succeeded; otherwise its errors go to the failure
            // forward.
            errors = MIAdminProcess.saveDataSourceAccess(mif, sessionData);
            if (errors != null) {
                saveErrors(request, errors);
                saveToken(request);
                return (mapping.findForward("failure"));
            }

            if (action.equals("back")) {
                action = "MIDataSourceEditV71";
            }

            // next goes to the filter step if the role has SOURCEFILTER and the form asks for
            // source filtering. Otherwise it goes to the client step when the primary org's
            // CLIENTORGS is YES and the logged-in org equals the person-search org. Failing both,
            // it goes to the summary.
            if (action.equals("next")) {
                boolean clientOrgs = "YES".equals(
                        orgCache.getOrgParm(mif.getIpPrimaryOrg(), "CLIENTORGS"));
                if (sessionData.getCurrRole().hasFunction("SOURCEFILTER") &&
                        mif.isSourceFilter()) {
                    action = "MIDataSourceFilter";
                } else if (clientOrgs && sessionData.getOrgBean().getIpOrg().equals(sessionData.getPersonSearchIpOrg())) {
                    action = "MIDataSourceClient";
                } else {
                    action = "MIDataSourceSummary";
                }
            }
            // Leaving through top navigation removes the session attribute named after this
            // mapping's form bean, discarding the wizard's state.
            if (action.startsWith("topNav")) {
                session.removeAttribute(mapping.getName());
            }
        }
        // The forward is looked up by the final action value, so each value reaching here needs a
        // matching forward in the mapping.
        saveToken(request);
        logger.info("MIDataSourceAccessAction exiting with action: " + action);
        return (mapping.findForward(action));
    }

}
