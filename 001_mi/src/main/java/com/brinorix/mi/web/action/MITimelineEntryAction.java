/*
 * Prepares the timeline session form and picks the first page to show. After the "MIREPORT" logon
 * check, it builds a TimelineForm through TimelineLoadProcess, stores it in the session as
 * "TimelineForm", refreshes the user's access through LogonProcess, and preloads the user's own
 * data into the form. It stops with "failure" at the first error. It then chooses by mapping path
 * and role function: the discussion group entry redirects to a group or to the group browse page,
 * and the other entries forward to "settings" or "timeline".
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.ip.process.LogonProcess;
import com.brinorix.mi.timeline.process.TimelineLoadProcess;
import com.brinorix.mi.web.form.TimelineForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.Const;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class MITimelineEntryAction extends Action {

    private static final String versionId = "$Id: MITimelineEntryAction.java,v 1.8 2014/04/30 02:20:56 devuser Exp $";
    
    private static Logger logger = Logger.getLogger(MITimelineEntryAction.class.getName());
    
    /**
     * Sets up the timeline form and forwards to the timeline, settings or discussion page.
     * 
     * @param mapping
     *            The ActionMapping used to select this instance
     * @param form
     *            The optional ActionForm bean for this request (if any)
     * @param request
     *            The HTTP request we are processing
     * @param response
     *            The HTTP response we are processing
     * @exception IOException
     *                if an input/output error occurs
     * @exception ServletException
     *                if a servlet exception occurs
     */
    public ActionForward execute(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws IOException, ServletException {

        
    //---------------------------
    // Initial setup
    //---------------------------
    HttpSession session = request.getSession();
                
        logger.info("MITimelineEntryAction entered");
        
        //Authenticate the user
        SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
        
        // A missing session bean is replaced by an empty one for the logon check and is not stored
        // in the session.
        if (sessionBean == null) {
            sessionBean = new SessionBean();
        }
        
        String redirect = AuthUtil.checkLogonFunction(sessionBean, request, "MIREPORT");
        // A failed check copies the session bean's errors to the request and forwards to the
        // returned path without a redirect.
        if (redirect != null) {
            this.saveErrors(request, sessionBean.getErrors());
            return new ActionForward(redirect, false);
        }
        
        ActionErrors errors = null;

        TimelineForm tmlf; 
        try {
        	tmlf = TimelineLoadProcess.setupFormForTimeline(sessionBean);
        } catch (ActionErrorsException ex) {
            this.saveErrors(request, ex.getErrors());
            saveToken(request);
            return mapping.findForward("failure");        	
        }
        // The form is put in the session before the access refresh and the preload, so it stays
        // there even when either of them fails.
        session.setAttribute("TimelineForm", tmlf);

    	errors = LogonProcess.refreshUserAccessYellowfin(null, sessionBean);
		if (errors != null) {
			this.saveErrors(request, errors);
			this.saveToken(request);
			return mapping.findForward("failure");
		}
    	
        try {
        	// Data is preloaded for the logged-on person's own id, taken from the session bean's
        	// person bean.
        	TimelineLoadProcess.preloadUserDataForTimeline(tmlf, sessionBean, sessionBean.getPrsnBean().getIpPerson());
        } catch (ActionErrorsException ex) {
            this.saveErrors(request, ex.getErrors());
            saveToken(request);
            return mapping.findForward("failure");        	        	
        }
        
        String action = null;
        
        boolean hasTimeline = sessionBean.getCurrRole().hasFunction("TIMELINE");
        // The discussion branch needs both this mapping path and the "DISCUSSIONGROUPS" function;
        // otherwise the checks below decide. GroupId and DiscussionTab are read as request
        // attributes, so they must be set on the request before this action runs.
        if ("/MIDiscussionGroupEntry".equals(mapping.getPath()) && sessionBean.getCurrRole().hasFunction("DISCUSSIONGROUPS")) {
            Integer groupId = (Integer) request.getAttribute("GroupId");
            String discussionTab = (String) request.getAttribute("DiscussionTab");
            // A null or zero group id sends the user to the discussion group browse page instead.
            if (groupId == null || Const.ZERO.equals(groupId)) {
            	return new ActionForward("/MINavigationAction.i4?action=NavViewBrowse&subAction=DISCUSSIONGROUPS", true);
            } else {
            	// For example group 7 with tab "files" gives
            	// "/MIPreDiscussionGroup.i4?id=7&discussionTab=files"; the tab value is appended
            	// without encoding.
            	String targetUrl = "/MIPreDiscussionGroup.i4?id=" + groupId;
            	if (discussionTab != null) {
            		targetUrl += "&discussionTab=" + discussionTab;
            	}
            	return new ActionForward(targetUrl, true);
            }
        } else if ("/MITimelineSettingsEntry".equals(mapping.getPath()) && sessionBean.getCurrRole().hasFunction("USERPROFILE")) {
        	action = "settings"; 
        } else if (hasTimeline) {
        	action = "timeline";
        } else if (sessionBean.getCurrRole().hasFunction("USERPROFILE")) {
        	action = "settings";
        }

        // A new token is saved so the page shown next can pass MITimelineAction's token check.
        // When the role has neither "TIMELINE" nor "USERPROFILE", action is still null when passed
        // to findForward.
        this.saveToken(request);
        logger.info("MITimelineEntryAction exiting with action: " + action);  
        
        return mapping.findForward(action);
        
    }
    
}
