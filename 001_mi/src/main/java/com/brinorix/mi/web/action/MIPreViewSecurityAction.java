/*
 * Struts action that checks the MIREPORT logon and then loads a view's security entries through
 * MIViewProcess. It resolves each entry's subject into a PersonSearchBean stored in the form's
 * access map, keyed by getIpPerson(). It walks view-level access (getAccessLevelList) first and
 * column-level access (getColAccessList) second, and both passes write into the same map. So a
 * subject found in both lists keeps the entry from the column pass. PERSON subjects are built from
 * a loaded PersonBean plus its email address; every other subject code is treated as a group.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.PersonBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.AccessGroupBean;
import com.brinorix.mi.process.MIGroupProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.PersonProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.StringHolder;

import java.io.IOException;
import java.sql.Connection;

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

/**
 * This action loads the information for previewing security data
 * for a particular view.
 */
public final class MIPreViewSecurityAction extends Action {
    private static final String revisionId = "$Id: MIPreViewSecurityAction.java,v 1.8 2013/10/04 03:49:39 asmith Exp $";
    
    static Category logger = Category.getInstance(MIPreViewSecurityAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        Connection con = null;
        HttpSession session = request.getSession();

        logger.info("MIPreViewSecurityAction entered");

        MIForm reportForm = (MIForm)form;

        SessionBean sess = (SessionBean)session.getAttribute("SessionData");
        if (sess == null) {
            sess = new SessionBean();
        }
        
        String checkLogonResult = AuthUtil.checkLogonFunction(sess, request, "MIREPORT");
        if (checkLogonResult != null) {
            saveErrors(request, sess.getErrors());
            return new ActionForward(checkLogonResult, false);
        }

        // The two access lists are read only after this load returns no errors; a non-null result
        // saves the errors and a fresh token, then forwards to failure.
        ActionErrors errors = MIViewProcess.loadViewSecurity(reportForm);
        if (errors != null) {
            saveErrors(request, errors);
            saveToken(request);
            return mapping.findForward("failure");
        }
        
        // These holders are reused across iterations. psbean is reset to null before each group
        // lookup, so a failed lookup cannot store the previous subject a second time.
        AccessGroupBean agbean = null;
        PersonBean pbean = null;
        PersonSearchBean psbean = null;

        // Load person/group names and email addresses for view and column security
        for (int i=0; i < reportForm.getAccessLevelList().size(); i++) {
        	AccessLevelBean abean = reportForm.getAccessLevelList().get(i);
            // The literal sits on the left, so a null subject code falls to the group branch
            // instead of throwing.
            if ("PERSON".equals(abean.getAccessSubjectCode())) {
            	pbean = new PersonBean();
            	PersonProcess.loadPerson(con, abean.getAccessGroupId(), pbean);
            	psbean = new PersonSearchBean(pbean);
            	// The email holder is looked up by the person id read back from the loaded bean,
            	// not by the entry's access group id.
            	StringHolder sh = MIReportProcess.loadEmailAddress(con, pbean.getIpPerson());
            	psbean.setEmailAddress(sh);
            } else {
	            psbean = null;
	            try {
	            	// An ActionErrorsException from the group load is logged and swallowed. That
	            	// case, like a null group result, leaves psbean null, so the entry is skipped
	            	// below.
	            	agbean = MIGroupProcess.loadGroup(null, abean.getAccessGroupId());
	            	if (agbean != null) {
		            	psbean = new PersonSearchBean();
		            	psbean.setFullName(agbean.getShortDescription());
		            	// For groups the access group id goes into the ipPerson field, so people
		            	// and groups share one key space in the access map.
		            	psbean.setIpPerson(abean.getAccessGroupId());
		            	psbean.setIpOrg(agbean.getIpOrg());
		            	psbean.setSubjectType("GROUP");
	            	}
	            } catch(ActionErrorsException axe) {
	    			logger.error(axe);
	            }
            }
            if (psbean != null) {
            	reportForm.getAccessMap().put(psbean.getIpPerson(), psbean);
            }
        }
        // Column-level entries follow the same pattern. Here the group branch loads only a name,
        // sets no ipOrg and catches any Exception, using continue to skip the put.
        for (int i=0; i < reportForm.getColAccessList().size(); i++) {
        	AccessLevelBean abean = (AccessLevelBean)reportForm.getColAccessList().get(i);
            if ("PERSON".equals(abean.getAccessSubjectCode())) {
            	pbean = new PersonBean();
            	PersonProcess.loadPerson(con, abean.getAccessGroupId(), pbean);
            	psbean = new PersonSearchBean(pbean);
            	StringHolder sh = MIReportProcess.loadEmailAddress(con, pbean.getIpPerson());
            	psbean.setEmailAddress(sh);
            } else {
				try {
					// If loadGroupName returns without throwing, the entry is stored even when the
					// returned name is null.
					String groupName = MIGroupProcess.loadGroupName(null, abean.getAccessGroupId());
	            	psbean = new PersonSearchBean();
	            	psbean.setFullName(groupName);
	            	psbean.setIpPerson(abean.getAccessGroupId());
	            	psbean.setSubjectType("GROUP");
				} catch (Exception e) {
					logger.error(e);
					continue;
				}
            }
            // This line needs no null check: every path that reaches it has just assigned psbean,
            // because the failing group path continues past it.
            reportForm.getAccessMap().put(psbean.getIpPerson(), psbean);
        }
        
        logger.info("MIPreViewSecurityAction exiting");
        return  mapping.findForward("success");
    }
}
