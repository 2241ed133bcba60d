/*
 * Handles commands from the discussion group page for a logged-in user with the MIREPORT function,
 * after checking the Struts transaction token. Each action either sets up request attributes and
 * forwards to a named mapping, or redirects to a pre-action URL that reloads the discussion group
 * or the timeline page. Results include joining or leaving a discussion, opening a report preview
 * from a JSON content reference, and streaming a discussion document as a download. Later steps
 * read the discussion group and person from the TimelineForm.
 */
package com.brinorix.mi.web.action;

import com.brinorix.content.data.DocumentItemDisplayBean;
import com.brinorix.data.PDFBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.BookmarkProcess;
import com.brinorix.mi.timeline.TimelineUtil;
import com.brinorix.mi.timeline.process.DiscussionSaveProcess;
import com.brinorix.mi.web.form.TimelineForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.DocumentCache;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.json.JSONObject;

/**
 * Implementation of <strong>Action</strong> that handles the discussion group page.
 */

public final class MIDiscussionGroupAction extends Action {
	private static final String revisionTag = "$Id: MIDiscussionGroupAction.java,v 1.9 2013/10/11 02:58:05 jsmith Exp $";

	// Define logger
	private static Logger logger =
	Logger.getLogger(MIDiscussionGroupAction.class.getName());
	
	
	public ActionForward execute(ActionMapping mapping,
								ActionForm form,
								HttpServletRequest request,
								HttpServletResponse response)
	throws IOException, ServletException {
		
		ActionMessages messages = null;
		HttpSession session = request.getSession();
		
		logger.info("MIDiscussionGroupAction entered");
		
		/* Authenticate */
		SessionBean sessionBean =
			(SessionBean) session.getAttribute("SessionData");
		if (sessionBean == null) {
			sessionBean = new SessionBean();
		}
		String logonForward =
			AuthUtil.checkLogonFunction(sessionBean, request, "MIREPORT");
		if (logonForward != null) {
			saveErrors(request, sessionBean.getErrors());
			return new ActionForward(logonForward, false);
		}
		
		/* On submission of a command check that we have a valid token and 
		 * prevent multiple selections
		 */
		if (!this.isTokenValid(request)) {
			ActionErrors errors = new ActionErrors();
			errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
			saveErrors(request, errors);
			resetToken(request);					
			saveToken(request);						  
			// On a bad token the user goes back to the input page with an error, and a new token
			// is saved for the next submit.
			return (new ActionForward(mapping.getInput()));
		}
		
		TimelineForm dgForm = (TimelineForm) form;
		
		String action = request.getParameter("action");
		
		logger.debug("==> Requested action: " + action);
		
		if (action.equals("openContent")) {
			TimelineUtil.TimelineActionResult result = new TimelineUtil.TimelineActionResult();
			// TimelineUtil fills result with either a forward name or a complete ActionForward;
			// errors are saved, but handling still goes on to use the result.
			ActionErrors errors = TimelineUtil.executeOpenContentAction(sessionBean, dgForm, mapping, form, request, response, result);
			if (errors != null) {
				saveErrors(request, errors);					
				saveToken(request);						  
			}
			// A forward name from the result becomes the action used at the end, so a token is
			// saved on that path too.
			if (result.getActionName() != null) {
				action = result.getActionName();
			} else if (result.getActionForward() != null) {
				return result.getActionForward();
			}
		} else if (action.equals("maximiseReport")) {
			
			// subAction carries a JSON object with contentType and contentId, e.g.
			// {"contentType":"REPORT","contentId":12} sets ReportId 12.
			JSONObject jsonPayload = new JSONObject(request.getParameter("subAction"));
			String contentType = jsonPayload.getString("contentType");
			
			if ("SNAPSHOT".equals(contentType)) {
				Integer ipContent = jsonPayload.getInt("contentId");
				Integer ipReport;
				try {
					// Both snapshots and bookmarks are looked up as bookmarks to find the report
					// they belong to; the content id is also passed on so the preview can show
					// that snapshot or bookmark.
					ipReport = BookmarkProcess.loadBookmarkById(null, ipContent).getReportId();
				} catch (ActionErrorsException aee) {
					saveErrors(request, messages);					
					saveToken(request);						  
					return mapping.findForward("failure");
				}
				
				request.setAttribute("ReportId", ipReport);
				request.setAttribute("SnapshotId", ipContent);
				
			} else if ("BOOKMARK".equals(contentType)) {
				Integer ipContent = jsonPayload.getInt("contentId");
				Integer ipReport;
				try {
					ipReport = BookmarkProcess.loadBookmarkById(null, ipContent).getReportId();
				} catch (ActionErrorsException aee) {
					saveErrors(request, messages);					
					saveToken(request);						  
					return mapping.findForward("failure");
				}
				
				request.setAttribute("ReportId", ipReport);
				request.setAttribute("BookmarkId", ipContent);
			} else if ("REPORT".equals(contentType)) {
				Integer ipReport = jsonPayload.getInt("contentId");
				request.setAttribute("ReportId", ipReport);
			} else {
				// An unknown content type is only logged, and the preview forward is still used.
				logger.warn("Unexpected type: " + contentType);
			}
			action = "reportpreview";
		} else if (action.equals("acceptDiscussionInvitation") || action.equals("joinDiscussion")) {
			// Adds the discussion group to the current person's favourites; accepting an
			// invitation and joining both do this.
			ActionErrors errors = DiscussionSaveProcess.addDiscussionFavourite(dgForm.getDiscussion().getGroupId(), sessionBean.getPrsnBean().getIpPerson());
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return (mapping.findForward("failure"));
			}
			
			String url = "/MIPreDiscussionGroup.i4?id=" + dgForm.getDiscussion().getGroupId();
			dgForm.resetFilter();
			// Redirects with true, so the browser reloads the group through the pre-action URL;
			// the form's filter is cleared first.
			return new ActionForward(url, true);
		} else if (action.equals("rejectDiscussionInvitation")) {
			// Rejecting an invitation removes the group from the current person's favourites.
			ActionErrors errors = DiscussionSaveProcess.deleteDiscussionFavourite(dgForm.getDiscussion().getGroupId(), sessionBean.getPrsnBean().getIpPerson());
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return (mapping.findForward("failure"));
			}
			
			String url = "/MIPreDiscussionGroup.i4?id=" + dgForm.getDiscussion().getGroupId();
			dgForm.resetFilter();
			return new ActionForward(url, true);
		} else if (action.equals("viewUserTimeline")) {
			if (sessionBean.hasFunction("TIMELINE")) {
				Integer ipPerson = Integer.valueOf(request.getParameter("subAction"));
				String url = "/MIPreTimeline.i4";
				// The id parameter is added only when the person chosen differs from the form's
				// person, so the form's own person's timeline is opened without it.
				if (!ipPerson.equals(dgForm.getIpPerson())) {
					url += "?id=" + ipPerson;
				}
				dgForm.resetFilter();
				return new ActionForward(url, true);
			} else {
				// Without the TIMELINE function the current page is shown again.
				action = "success";
			}
		} else if (action.equals("switchTab")) {
			// The tab name becomes the forward name; only "discussion" is redirected to reload the
			// group page.
			action = request.getParameter("subAction");
			if (action.equals("discussion")) {
				return new ActionForward("/MIPreDiscussionGroup.i4?id=" + dgForm.getDiscussion().getGroupId(), true);
			}
		} else if ("downloadFile".equals(action)) {
			// Allow download of a file
			Integer ipDocument = Integer.parseInt(request.getParameter("subAction"));
			DocumentItemDisplayBean fileInfo = DocumentCache.getInstance().getDocumentMetaData(ipDocument);
			// Download only goes ahead when the metadata exists, the document type is
			// DISCUSSIONDOCUMENT and the document's org equals the org being searched; otherwise a
			// no-access error goes to the failure page.
			if (fileInfo == null || !"DISCUSSIONDOCUMENT".equals(fileInfo.getDocumentTypeCode())
					|| !sessionBean.getPersonSearchIpOrg().equals(fileInfo.getIpOrg())) {
				ActionErrors errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.contentmanagement.read.noaccess"));
				saveErrors(request, errors);
				saveToken(request);
				return (mapping.findForward("failure"));
			}

    		byte[] data = DocumentCache.getInstance().getDocumentData(ipDocument);
    		PDFBean pb = new PDFBean(fileInfo.getFileName(), data);
    		pb.setContentType(fileInfo.getDocumentTypeCode());
    		// Marks the output as an attachment so the file is offered as a download and not shown
    		// inline; the PDFoutput forward reads the bean from the request.
    		pb.setAttachment(true);
    		  
    		// Add to request
    		request.setAttribute("PDFBean", pb);
    		return (mapping.findForward("PDFoutput"));
		} else if ("refresh".equals(action)) {
			// Refresh redirects to the pre-action URL so the group is loaded again.
			return new ActionForward("/MIPreDiscussionGroup.i4?id=" + dgForm.getDiscussion().getGroupId(), true);
		} else {
			// Any other action drops the session copy of the form and is used directly as the
			// forward name.
			session.removeAttribute(mapping.getName());
		}

		// Add page token
		saveToken(request);
		
		logger.info("MIDiscussionGroupAction exiting with action: " + action);
		return (mapping.findForward(action));
	}
}
