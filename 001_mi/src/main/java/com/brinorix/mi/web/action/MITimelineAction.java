/*
 * Runs the timeline page's commands: after the "MIREPORT" logon check and the transaction token
 * check, it dispatches on the "action" request parameter. Some actions redirect to
 * "/MIPreTimeline.i4" for a person. Others act on a timeline item found in the session form's item
 * map by the id in "subAction", such as accepting or rejecting connection requests and discussion
 * invitations. "downloadFile" streams a discussion document through the "PDFoutput" forward, and
 * the remaining actions may rename the action and fall through to a forward of that name. Errors
 * from the item actions save the errors and a new token and forward to "failure".
 */
package com.brinorix.mi.web.action;

import com.brinorix.content.data.DocumentItemDisplayBean;
import com.brinorix.data.PDFBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.timeline.TimelineUtil;
import com.brinorix.mi.timeline.content.TimelineContentItem;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroupInviteItem;
import com.brinorix.mi.timeline.content.user.UserConnectionRequestFromItem;
import com.brinorix.mi.timeline.process.ConnectionsSaveProcess;
import com.brinorix.mi.timeline.process.DiscussionPeopleSaveProcess;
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

public final class MITimelineAction extends Action {

    private static final String versionId = "$Id: MITimelineAction.java,v 1.18 2013/06/05 03:18:48 devuser Exp $";
    
    private static Logger logger = Logger.getLogger(MITimelineAction.class.getName());
    
    /**
     * Executes the requested timeline action. Parameter "action" is request scoped and selects
     * the operation to perform.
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
        ActionErrors errors = null;
        HttpSession session = request.getSession();
        
        logger.info("MITimelineAction entered");
        
        //Authenticate the user
        SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
        
        // A missing session bean is replaced by an empty one so the logon check has an object to
        // inspect; the replacement is not stored in the session.
        if (sessionBean == null) {
            sessionBean = new SessionBean();
        }
        
        String redirect = AuthUtil.checkLogonFunction(sessionBean, request, "MIREPORT");
        // A non-null path means the logon check failed, so the session bean's errors are copied to
        // the request and the request is forwarded there without a redirect.
        if (redirect != null) {
            this.saveErrors(request, sessionBean.getErrors());
            return new ActionForward(redirect, false);
        }
       
        // A request whose token does not match the session's is rejected. Here the error goes to
        // session scope, and the token is reset and saved again so the entry page can issue a
        // valid one.
        if (!isTokenValid(request)) {
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
            saveErrors(session, errors);
            this.resetToken(request);
            this.saveToken(request);      
            ActionForward forward = mapping.findForward("MITimelineEntry");
            return forward;
        }
        //---------------------------
        // Process the given command
        //---------------------------
        TimelineForm timelineForm = (TimelineForm) form;
        String action = request.getParameter("action");
        
        logger.debug("==> Requested action: " + action);
        // TimelineUtil fills actionResult. Errors are saved but processing continues. A returned
        // action name replaces "action" and falls through to the final forward, and a forward is
        // returned directly. If neither is set, the forward named "openContent" is used.
        if ("openContent".equals(action)) {
        	
        	TimelineUtil.TimelineActionResult actionResult = new TimelineUtil.TimelineActionResult();
        	
        	errors = TimelineUtil.executeOpenContentAction(sessionBean, timelineForm, 
        			mapping, form, request, response, actionResult);
        	if (errors != null) {
        		this.saveErrors(request, errors);
        		this.saveToken(request);
        	}
        	
        	if (actionResult.getActionName() != null) {
        		action = actionResult.getActionName();
        	} else if (actionResult.getActionForward() != null) {
        		return actionResult.getActionForward();
        	}

        } else if ("viewUserTimeline".equals(action) || "viewUserTasks".equals(action)) {
        	String subAction = request.getParameter("subAction");
        	// subAction holds the person id; for example "42" leads to a redirect to
        	// "/MIPreTimeline.i4?id=42". A non-numeric value makes Integer.valueOf throw
        	// NumberFormatException.
        	Integer ipPerson = Integer.valueOf(subAction);
        	String targetPage = "/MIPreTimeline.i4?id=" + ipPerson;
        	// The filter is cleared before leaving the timeline, and "viewUserTasks" also asks for
        	// the task layout on arrival.
        	timelineForm.resetFilter();
        	if (action.equals("viewUserTasks")) {
        		timelineForm.setInitialTimelineLayout("TASKMANAGEMENT");
        	}
        	return new ActionForward(targetPage, true);        	
        } else if ("switchTab".equals(action)) {
            String subAction = request.getParameter("subAction");
            
            //If we tied to switch to the timeline tab but we are not viewing our own timeline
            //then redirect the user to their main timeline to switch to the correct tab.
            if ("timeline".equals(subAction) && 
            		!timelineForm.getSubjectIpPerson().equals(timelineForm.getIpPerson())) {
            	return new ActionForward("/MIPreTimeline.i4?id=" + timelineForm.getSubjectIpPerson(), true);
            }
            
            // Any other tab name becomes the forward name; for example subAction "settings"
            // forwards by the mapping "settings".
            action = subAction;
        } else if ("acceptConnectionRequest".equals(action)) {
            String eventId = request.getParameter("subAction");
            // If the id is absent or names another kind of item, nothing is changed and the
            // redirect below still happens.
            TimelineContentItem contentItem = timelineForm.getItemMap().get(eventId);
            if (contentItem instanceof UserConnectionRequestFromItem) {
                // The request is accepted for the person who sent it, taken as the event's source.
                errors = ConnectionsSaveProcess.acceptConnectionRequest(sessionBean, 
                        ((UserConnectionRequestFromItem) contentItem).getEvent().getIpSource());
                if (errors != null) {
                    saveErrors(request, errors);
                    saveToken(request);
                    return mapping.findForward("failure");
                } 
            }
            return new ActionForward("/MIPreTimeline.i4?id=" + timelineForm.getSubjectIpPerson(), true);
            
        } else if ("rejectConnectionRequest".equals(action)) {
            String eventId = request.getParameter("subAction");
            TimelineContentItem contentItem = timelineForm.getItemMap().get(eventId);
            // Rejection follows the same lookup and type check as acceptance.
            if (contentItem instanceof UserConnectionRequestFromItem) {
                errors = ConnectionsSaveProcess.rejectConnectionRequest(sessionBean, 
                        ((UserConnectionRequestFromItem) contentItem).getEvent().getIpSource());
                if (errors != null) {
                    saveErrors(request, errors);
                    saveToken(request);
                    return mapping.findForward("failure");
                } 
            }
            return new ActionForward("/MIPreTimeline.i4?id=" + timelineForm.getSubjectIpPerson(), true);            
        } else if ("acceptDiscussionInvitation".equals(action)) {
            
            String eventId = request.getParameter("subAction");
            TimelineContentItem contentItem = timelineForm.getItemMap().get(eventId);
            // The invitation is answered by the id of the group the item refers to.
            if (contentItem instanceof DiscussionGroupInviteItem) {
                errors = DiscussionPeopleSaveProcess.acceptDiscussionInvitation(
                        ((DiscussionGroupInviteItem) contentItem).getGroup().getGroupId(), sessionBean);

                if (errors != null) {
                    saveErrors(request, errors);
                    saveToken(request);
                    return mapping.findForward("failure");
                }
            }
            return new ActionForward("/MIPreTimeline.i4?id=" + timelineForm.getSubjectIpPerson(), true);            
        } else if ("rejectDiscussionInvitation".equals(action)) {
            String eventId = request.getParameter("subAction");
            TimelineContentItem contentItem = timelineForm.getItemMap().get(eventId);
            // Rejection follows the same lookup and type check as acceptance.
            if (contentItem instanceof DiscussionGroupInviteItem) {
                errors = DiscussionPeopleSaveProcess.rejectDiscussionInvitation(
                        ((DiscussionGroupInviteItem) contentItem).getGroup().getGroupId(), sessionBean);
                
                if (errors != null) {
                    saveErrors(request, errors);
                    saveToken(request);
                    return mapping.findForward("failure");
                }
            }
            return new ActionForward("/MIPreTimeline.i4?id=" + timelineForm.getSubjectIpPerson(), true);            
        } else if ("addConnection".equals(action)) {
            String ipPerson = request.getParameter("subAction");
            // addConnection can report errors either by throwing or by returning them; both paths
            // save the errors and a new token and forward to "failure".
            try {
                errors = TimelineUtil.addConnection(Integer.valueOf(ipPerson), timelineForm, sessionBean);
            } catch (ActionErrorsException ex) {
                this.saveErrors(request, ex.getErrors());
                saveToken(request);
                return mapping.findForward("failure");
            }
            if (errors != null) {
                saveErrors(request, errors);
                saveToken(request);
                return mapping.findForward("failure");
            } else {
                return new ActionForward("/MIPreTimeline.i4?id=" + timelineForm.getSubjectIpPerson(), true);
            }
        } else if ("downloadFile".equals(action)) {
        	// subAction holds the document id, parsed with Integer.parseInt.
        	Integer ipDocument = Integer.parseInt(request.getParameter("subAction"));
            DocumentCache documentCache = DocumentCache.getInstance();

            DocumentItemDisplayBean doc = documentCache.getDocumentMetaData(ipDocument);
            // The download is allowed only when the metadata exists, its type is
            // "DISCUSSIONDOCUMENT" and its organisation equals the session's person-search
            // organisation; otherwise a no-access error is shown.
            if (doc == null || !"DISCUSSIONDOCUMENT".equals(doc.getDocumentTypeCode())
                    || !sessionBean.getPersonSearchIpOrg().equals(doc.getIpOrg())) {
                errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.contentmanagement.read.noaccess"));
                saveErrors(request, errors);
                saveToken(request);
                return mapping.findForward("failure");
            }
            // The bytes are wrapped in a PDFBean marked as an attachment, and the document type
            // code is passed to setContentType. The bean is put on the request for the "PDFoutput"
            // forward to write out.
            byte[] blob = documentCache.getDocumentData(ipDocument);
            PDFBean bean = new PDFBean(doc.getFileName(), blob);
            bean.setContentType(doc.getDocumentTypeCode());
            bean.setAttachment(true);
            request.setAttribute("PDFBean", bean);            
            return mapping.findForward("PDFoutput");
        }

        // Actions that fall through, possibly renamed by "openContent" or "switchTab", save a new
        // token for the next page and forward by that name.
        this.saveToken(request);
        logger.info("MITimelineAction exiting with action: " + action);        
        return mapping.findForward(action);

    }
    
}
