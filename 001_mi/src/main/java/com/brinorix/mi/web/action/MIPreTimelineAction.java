package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.ip.process.LogonProcess;
import com.brinorix.mi.process.MIUserProcess;
import com.brinorix.mi.timeline.process.DiscussionLoadProcess;
import com.brinorix.mi.timeline.process.TimelineLoadProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.web.form.TimelineForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.UtilInteger;
import com.brinorix.util.UtilString;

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

/**
 * Action used by the user profile page
 *
 */
public final class MIPreTimelineAction extends Action {
	private static final String rcsVersion =
		"$Id: MIPreTimelineAction.java,v 1.8 2013/07/01 03:30:38 jdoe Exp $";

	private static Logger logger = Logger.getLogger(MIPreTimelineAction.class.getName());
  
	/**
	 * Process the specified HTTP request, and create the corresponding HTTP
	 * response (or forward to another web component that will create it).
	 * Return an <code>ActionForward</code> instance describing where and how
	 * control should be forwarded, or <code>null</code> if the response
	 * has already been completed.
	 *
	 * @param mapping The ActionMapping used to select this instance
	 * @param form The ActionForm bean for this request (if any)
	 * @param request The HTTP request we are processing
	 * @param response The HTTP response we are creating
	 *
	 * @exception IOException if an input/output error occurs
	 * @exception ServletException if a servlet exception occurs
	 */
	public ActionForward execute(ActionMapping mapping,
			                      ActionForm form,
			                      HttpServletRequest request,
			                      HttpServletResponse response)
	                                      throws IOException, ServletException {
		HttpSession session = request.getSession();

		logger.info ("MIPreTimelineAction entered");

		// retrieve the session bean object
		SessionBean psb = (SessionBean) session.getAttribute("SessionData");
		if (null == psb)
			psb = new SessionBean();

		// check that the user has the REPORT role function
		String forwardLoc = AuthUtil.checkLogonFunction(psb, request, "MIREPORT");

		if (forwardLoc != null) {
			saveErrors(request, psb.getErrors());
			// false forwards on the server, so the errors reach the page.
			return new ActionForward(forwardLoc, false);
		}

		MIForm miForm = (MIForm)session.getAttribute("MIForm");
	
		// The profile shown comes from the navigation item unless an "id" parameter is given. A
		// navigation item that does not parse as an integer (TryParse returns -1, as does a
		// literal "-1") is replaced by "id", even when "id" is absent.
		String miProfileIpPerson = miForm.getNavigationCurrentItem();
		
		Integer targetIpPerson = null;
		
		if (!UtilString.isNullOrEmpty(request.getParameter("id"))) {
            miProfileIpPerson = request.getParameter("id");
		} else if (UtilInteger.TryParse(miProfileIpPerson, -1).equals(-1)) {
			miProfileIpPerson = request.getParameter("id");
		}
		
		// A non-numeric id throws inside the try, and any exception other than
		// ActionErrorsException sends the user back to their own timeline. A denied access also
		// clears the navigation item first.
		if (miProfileIpPerson != null) {
			try {
				targetIpPerson = Integer.valueOf(miProfileIpPerson);
				
				// check the user is allowed to access the timeline for the profile they are requesting...
				if (!TimelineLoadProcess.checkUserTimelineAccess(psb, targetIpPerson)) {
					miForm.setNavigationCurrentItem(null);
                    // forward back to the mitimeline screen
                    return mapping.findForward("MITimeline");
				}

			} catch (ActionErrorsException aee) {
				saveErrors(request, aee.getErrors());
				saveToken(request);
				return mapping.findForward("failure");
				
			} catch (Exception e) {
				// forward back to the mitimeline screen to use your own timeline
				return mapping.findForward("MITimeline");
			}
		}
		
		// With no target, the user's own timeline is shown.
		if (targetIpPerson == null)
			targetIpPerson = psb.getPrsnBean().getIpPerson();
		
		boolean isCurrentUser = targetIpPerson.equals(psb.getPrsnBean().getIpPerson());

		ActionErrors errors = LogonProcess.refreshUserAccessYellowfin(null, psb);	
		if(errors != null) {
		    saveErrors(request, errors);
			saveToken(request);
			return mapping.findForward("failure");
	    }  		

		
		TimelineForm tlForm = (TimelineForm) form;

		// load the data required for the timeline
		try {
			TimelineLoadProcess.preloadUserDataForTimeline(tlForm, psb, targetIpPerson);
		} catch (ActionErrorsException aee) {
			saveErrors(request, aee.getErrors());
			saveToken(request);
			return mapping.findForward("failure");
		}
		
		// load the timeline itself
		long endTime = System.currentTimeMillis();
		// Loads the last 7 days: 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms before now.
		long startTime = endTime - (1000l * 60l * 60l * 24l * 7l);
		
		try {
			TimelineLoadProcess.loadUserTimeline(tlForm, psb, startTime, endTime);
		} catch (ActionErrorsException aee) {
			saveErrors(request, aee.getErrors());
			saveToken(request);
			return mapping.findForward("failure");
		}
		
		if (isCurrentUser) {
		    // The previous access time is read before it is overwritten, so the form receives the
		    // last visit. A missing or non-numeric value leaves the last viewed time unset.
		    String lastAccessTs = psb.getUserConfigMap().get("LASTTIMELINEACCESS");
		    try {
		        tlForm.setLastViewedTime(Long.valueOf(lastAccessTs));
		    } catch (Exception e) { }
		    // Only the user's own timeline updates the stored time, kept as epoch milliseconds in
		    // text.
		    psb.getUserConfigMap().put("LASTTIMELINEACCESS", String.valueOf(System.currentTimeMillis()));
		    ActionErrors ae1 = MIUserProcess.saveUserConfig(psb);
		    if (ae1 != null) {
		        saveErrors(request, ae1);
		        saveToken(request);
		        return mapping.findForward("failure");
		    }
		}

		try {
			DiscussionLoadProcess.loadDiscussionGroups(tlForm, psb);
        } catch (ActionErrorsException aee) {
        	saveErrors(request, aee.getErrors());
            saveToken(request);
            return mapping.findForward("failure");
        }

		tlForm.resetUserMessage();
		
		saveToken(request);

		logger.info ("MIPreTimelineAction exiting");

		return mapping.findForward("success");
	}

}
