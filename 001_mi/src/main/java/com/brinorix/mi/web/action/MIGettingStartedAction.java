/*
 * Struts action for the getting-started page that decides where a user holding the STORYBOARD
 * function goes next. After the logon and function check, the "action" parameter picks one of
 * three paths. "openDash" sends the user to the dashboard or the report area, depending on the
 * role's functions. "openStoryboard" redirects to run the storyboard already on the form. Any
 * other value loads the role's storyboard and registers it as a favourite for a session content
 * locator. Paths that do not redirect save a transaction token and forward by name through the
 * mapping.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.content.StoryboardItem;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.timeline.FavouriteContentLocator;
import com.brinorix.mi.web.form.TimelineForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Getting started allows user to add the favourite storyboard
 * @struts.action
 */
public final class MIGettingStartedAction extends Action {

	private static final String rcsId = "$Id: MIGettingStartedAction.java,v 1.4 2013/05/21 01:12:15 jdoe Exp $";
	
    private static Logger log = Logger.getLogger(MIGettingStartedAction.class.getName());
    
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        HttpSession session = request.getSession();
        // Every branch that reaches the final findForward sets this name.
        String nav = "";
        log.info("MIGettingStartedAction entered");
    	
        String action = request.getParameter("action");
        	
        // initial state
        SessionBean sess = (SessionBean)session.getAttribute("SessionData");
        // A fresh bean stands in when the session has none; it is not stored back in the session.
        if(sess==null)
            sess = new SessionBean();
        
        // A non-null result is the page to forward to when the logon or function check fails.
        String redir = AuthUtil.checkLogonFunction(sess, request, "STORYBOARD");
        if(redir!=null) {
        	saveErrors(request, sess.getErrors());
        	return new ActionForward(redir, false);
        }
        
        TimelineForm tform = (TimelineForm) form;

        if("openDash".equals(action)) {
        	// Users whose current role has REPORTDASHBOARD go to the MIDashboard forward; all
        	// others go to the MIREPORT forward.
        	if(sess.getCurrRole().hasFunction("REPORTDASHBOARD")) {
        		nav = "MIDashboard";
        	} else {
        		nav = "MIREPORT";
        	}
        } else if("openStoryboard".equals(action)) {
        	// The UUID comes from the storyboard bean already held on the form; the client is
        	// redirected and no token is saved on this path.
        	String url = "/RunStoryboard.i4?storyboardUUID="+tform.getStoryboardBean().getStoryboardUUID();
        	return new ActionForward(url, true);
        } else {
        	// Report Actions
	        try {
	        	// If the lookup throws, setStoryboardBean is skipped and the form keeps the bean
	        	// it held before; the null check below then decides the forward.
	        	tform.setStoryboardBean(MIAdminProcess.getRoleStoryboardBean(null, sess));
			} catch (ActionErrorsException e) {
				log.error(e, e);
			}
			if(tform.getStoryboardBean()==null) {
				// A role without a storyboard starts at report entry.
				nav = "reportentry";
				
	        	// Storyboard Actions
			} else {
	        	StoryboardItem item = new StoryboardItem();
	        	item.setSb(tform.getStoryboardBean());
	        	// Each pass through this branch adds one more item to the form's favourite list.
	        	tform.getFavouriteItemList().add(item);
	        	// The locator wraps the whole form and is stored in the session under
	        	// ContentItemLocator.
	        	session.setAttribute("ContentItemLocator", new FavouriteContentLocator(tform));
	        	nav = "success";
			}
        }
        
        // The token is saved on every path except the storyboard redirect and the failed logon
        // check.
        saveToken(request);
        log.info("MIGettingStartedAction exiting");
        return  mapping.findForward(nav);
		
    }
}
