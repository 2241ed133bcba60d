package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.manager.EventManager;
import com.brinorix.mi.timeline.process.DiscussionContentLoadProcess;
import com.brinorix.mi.timeline.process.DiscussionGroupProcess;
import com.brinorix.mi.timeline.process.DiscussionPeopleLoadProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.web.form.TimelineForm;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.UtilInteger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
 * Discussion group view
 */
public final class MIPreDiscussionGroupAction extends Action {

	private static final String cvsVersion = "$Id: MIPreDiscussionGroupAction.java,v 1.12 2013/07/01 03:30:38 mjones Exp $";

	private static Logger log = Logger.getLogger(MIPreDiscussionGroupAction.class.getName());
	
	/**
	 * Shows one discussion group. The caller is redirected to /MIPreTimeline.i4 when the role
	 * lacks DISCUSSIONGROUPS, when no group id can be read, or when the load finds no group. A
	 * loader error instead goes to "failure".
	 */
	public ActionForward execute
	(ActionMapping mapping,
	 ActionForm	form,
	 HttpServletRequest request,
	 HttpServletResponse response)
	throws IOException, ServletException
	{

		// Extract attributes and parameters we will jeed
		String af = null;
		HttpSession session = request.getSession();

		log.info("MIPreDiscussionGroupAction entered");

		// Check Permissions - If not allowed to see page we will be logged on or popup error
		af = null;
		// Get Session Bean
		SessionBean sBean = (SessionBean) session.getAttribute("SessionData");
		if (sBean == null)
			sBean = new SessionBean();
		
		af = AuthUtil.checkLogonFunction(sBean, request, "MIREPORT");

		// If invalid
		if (af != null) {
			// Login or Popup Error
			saveErrors(request, sBean.getErrors());
			return (new ActionForward(af, false));
		}

		TimelineForm tlForm = (TimelineForm) form;

		// The role check comes after the logon check, and a failure redirects to the timeline
		// rather than showing an error.
		if (!sBean.getCurrRole().hasFunction("DISCUSSIONGROUPS")) {
			log.warn("No role access");
			return (new ActionForward("/MIPreTimeline.i4", true)); 
		}
		
		String actionParam = request.getParameter("action");
		String subActionParam = request.getParameter("subAction");
		ActionErrors errs = null;

		// Get the id from the command directly or from the subAction (for encoded links)
		Integer groupId = null;

		// subAction is used only with action=viewDiscussionGroup and only when it parses to a
		// number other than the -1 default. For example, subAction=42 gives 42, while
		// subAction=abc or -1 falls back to the id parameter. A missing or non-numeric id leaves
		// groupId null.
		if ("viewDiscussionGroup".equals(actionParam) && !UtilInteger.TryParse(subActionParam, Integer.valueOf(-1)).equals(-1))
			groupId = UtilInteger.TryParse(request.getParameter("subAction"));
		else
			try { groupId = Integer.valueOf(request.getParameter("id")); } catch (Exception e) {}
		
		//set the navigation state here as this action can be reached by direct navigation
		MIForm mForm = (MIForm) session.getAttribute("MIForm");
		// Navigation state is set before the null check, so a redirected request still records
		// this page.
		mForm.setNavigationCurrentPage("discussionGroups");
		if (groupId != null)
			mForm.setNavigationCurrentItem(groupId.toString());
		
		if (groupId == null) {
			log.warn("GroupId not specifed");
			return (new ActionForward("/MIPreTimeline.i4", true)); 
		}

		// We always refetch the Discussion Group data
		if ((errs = DiscussionGroupProcess.loadDiscussionGroup(tlForm, sBean, groupId, true)) != null) {
			saveErrors(request, errs);
			saveToken(request);
			return mapping.findForward("failure");
		}

		// A load can succeed yet leave no group id. The user is then sent back to the timeline.
		if (tlForm.getDiscussion().getGroupId() == null)
			return (new ActionForward("/MIPreTimeline.i4", true));

		// Load the Discussion Group content items
		if ((errs = DiscussionContentLoadProcess.loadContentItems(tlForm)) != null) {
			saveErrors(request, errs);
			saveToken(request);
			return mapping.findForward("failure");
		}

		// We always refetch the Discussion Group people data
		if ((errs = DiscussionPeopleLoadProcess.loadDiscussionGroupPeople(tlForm, sBean)) != null) {
			saveErrors(request, errs);
			saveToken(request);
			return mapping.findForward("failure");
		}

		//viewed event
		List<KeyValuePair> params = new ArrayList<KeyValuePair>();
		params.add(new KeyValuePair("groupName", tlForm.getDiscussion().getDgb().getGroupName()));
		
		// The view event is recorded only after all three loads succeed.
		EventManager.createEvent(null, "DISCUSSIONGROUP", 
									"GROUPVIEW", params, 
									sBean.getPrsnBean().getIpPerson(), 
									groupId, sBean.getPersonSearchIpOrg(), 
									sBean.getRemoteHost(), groupId);
			
		// Clear any previous messages
		tlForm.resetUserMessage();

		// Create user page refresh token
		saveToken(request);

		log.info("MIPreDiscussionGroupAction exiting");
		return (mapping.findForward("success"));
	}
}
