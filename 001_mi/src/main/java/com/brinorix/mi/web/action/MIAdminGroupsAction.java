/*
 * Dispatches the access group list page's buttons: create, view, members, edit, delete with its
 * confirm and cancel steps, and top navigation. Each request first does the SessionBean lookup,
 * the MIREPORT logon check and the transaction token check. Create, view, members, edit, delete
 * and confirmDelete each first ask the current role's isCRUD for the needed ACCESSGROUP right.
 * When that right is refused, the request logs a warning, shows an access denied message and
 * redisplays the list through the success forward. Groups are picked by index from the form's
 * groups list, either from the subAction parameter or from the first checked box, and placed on
 * the form as agb for the edit or members page. Successful deletion and cancel both mark the
 * USER_GROUPS section in the session and return to the admin console.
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

public final class MIAdminGroupsAction extends Action {
  private static final String cvsId = "$Id$";
		
	static Category log = Category.getInstance(MIAdminGroupsAction.class.getName());

	public ActionForward execute(ActionMapping mapping,ActionForm form,HttpServletRequest request,HttpServletResponse response) throws IOException, ServletException 
  {

		ActionForward forward = null;
		ActionErrors errors = null;
		HttpSession session = request.getSession();
		log.info("MIAdminGroupsAction entered");
		
		SessionBean sessionData = (SessionBean)session.getAttribute("SessionData");
		
		if(sessionData == null){
		  sessionData = new SessionBean();
		}
		
		// Check if a logon is required for this request
		String logonForward = AuthUtil.checkLogonFunction(sessionData,request,"MIREPORT");
		if(logonForward != null){
		  saveErrors(request, sessionData.getErrors());
		  return new ActionForward(logonForward,false);
		}

		// A failed token check replaces the old token with a fresh one and returns to the input
		// page without running any branch.
		if (! isTokenValid(request)) {
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.transaction.token"));
			saveErrors(request,errors);
			resetToken(request);
			saveToken(request);
			forward = new ActionForward(mapping.getInput());
			return forward;
		}
		
		MIForm actForm = (MIForm) form;
		
		String action = request.getParameter("action");
		
		log.debug("==> Requested action: "+action);
		
		if(action.equals("create")){
			if(sessionData.getCurrRole().isCRUD("ACCESSGROUP","C") == false){
				log.warn("User "+sessionData.getPrsnBean().getIpPerson()+" tried to view access group without correct permissions");
				if(errors == null){
					errors = new ActionErrors();
				}
				errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("mi.text.access.denied"));
				saveErrors(request,errors);
				forward = mapping.findForward("success");
				return forward;
			}
			// Create opens the edit page with agb cleared, whereas view and edit supply a listed
			// group.
			actForm.setAgb(null);
			action = "MIAdminGroupsEdit";
			
		}else if(action.equals("view")){
			// Viewing needs either the update or the read right, and access is refused only when
			// the role has neither.
			if(sessionData.getCurrRole().isCRUD("ACCESSGROUP","U") == false && sessionData.getCurrRole().isCRUD("ACCESSGROUP","R") == false){
				log.warn("User "+sessionData.getPrsnBean().getIpPerson()+" tried to view access group without correct permissions");
				if(errors == null){
					errors = new ActionErrors();
				}
				errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("mi.text.access.denied"));
				saveErrors(request,errors);
				forward = mapping.findForward("success");
				return forward;
			}
			try {
				// subAction holds a zero-based index into the groups list, so "3" picks the fourth
				// group. A missing or non-numeric value, or an out-of-range index, is caught below
				// and reported as error.process.
				int idx = Integer.parseInt(request.getParameter("subAction"));
				AccessGroupBean temp = actForm.getGroups().get(idx);
				// Stores duplicate() of the entry, while the members branch below stores the entry
				// as the list returns it.
				actForm.setAgb(temp.duplicate()); 
		    action = "MIAdminGroupsEdit";
			}catch(Exception e){
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.process"));
				saveErrors(request,errors);
				saveToken(request);
				forward = mapping.findForward("success");
				return forward;
			}
		}else if(action.equals("members")){
			if(sessionData.getCurrRole().isCRUD("ACCESSGROUP","U") == false && sessionData.getCurrRole().isCRUD("ACCESSGROUP","R") == false){
				log.warn("User "+sessionData.getPrsnBean().getIpPerson()+" tried to view access group without correct permissions");
				if(errors == null){
					errors = new ActionErrors();
				}
				errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("mi.text.access.denied"));
				saveErrors(request,errors);
				forward = mapping.findForward("success");
				return forward;
			}
			try {
				int idx = Integer.parseInt(request.getParameter("subAction"));
				AccessGroupBean temp = actForm.getGroups().get(idx);
				actForm.setAgb(temp);
				action = "MIAdminGroupsMembers";
			}catch(Exception e){
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.process"));
				saveErrors(request,errors);
				saveToken(request);
				forward = mapping.findForward("success");
				return forward;
			}
    }else if(action.equals("edit")){
			// Editing needs the update right alone; unlike view, read access is not enough.
			if(sessionData.getCurrRole().isCRUD("ACCESSGROUP","U") == false){
				log.warn("User "+sessionData.getPrsnBean().getIpPerson()+" tried to view access group without correct permissions");
				if(errors == null){
					errors = new ActionErrors();
				}
				errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("mi.text.access.denied"));
				saveErrors(request,errors);
				forward = mapping.findForward("success");
				return forward;
			}
			// Only the first ticked box is used, so chk {"2","5"} opens the group at index 2 and
			// ignores the rest.
			String[] chk = actForm.getChk();
			if(chk == null || chk.length == 0){
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.noselection"));
				saveErrors(request,errors);
				saveToken(request);
				forward = mapping.findForward("success");
				return forward;
			}
			try {
				int idx = Integer.parseInt(chk[0]);
				AccessGroupBean temp = actForm.getGroups().get(idx);
				actForm.setAgb(temp.duplicate());
				action = "MIAdminGroupsEdit";
			}catch(Exception e){
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.process"));
				saveErrors(request,errors);
				saveToken(request);
				forward = mapping.findForward("success");
				return forward;
			}
    }else if(action.equals("delete")){
			if(sessionData.getCurrRole().isCRUD("ACCESSGROUP","D") == false){
				log.warn("User "+sessionData.getPrsnBean().getIpPerson()+" tried to view access group without correct permissions");
				if(errors == null){
					errors = new ActionErrors();
				}
				errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("mi.text.access.denied"));
				saveErrors(request,errors);
				forward = mapping.findForward("success");
				return forward;
			}
			
			// Delete only checks that something is ticked and then follows the "delete" forward;
			// the removal itself happens on confirmDelete.
			String[] chk = actForm.getChk();
			if(chk == null || chk.length == 0){
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.noselection"));
				saveErrors(request,errors);
				saveToken(request);
				forward = mapping.findForward("success");
				return forward;
			}
			
    }else if(action.equals("confirmDelete")) {
			if(sessionData.getCurrRole().isCRUD("ACCESSGROUP","D") == false){
				log.warn("User "+sessionData.getPrsnBean().getIpPerson()+" tried to view access group without correct permissions");
				if(errors == null){
					errors = new ActionErrors();
				}
				errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("mi.text.access.denied"));
				saveErrors(request,errors);
				forward = mapping.findForward("success");
				return forward;
			}
			
			// deleteGroups returns null on success; any errors are shown through the failure
			// forward with a new token.
			errors = MIAdminProcess.deleteGroups(actForm,sessionData);
			if(errors != null){
				saveErrors(request,errors);
				saveToken(request);
				forward = mapping.findForward("failure");
				return forward;
			}
			// Stores USER_GROUPS under the open-section session key before forwarding to the
			// console, as the cancel path also does.
			session.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY","USER_GROUPS");
      action = "MIAdminConsole";
      
		}else if(action.equals("cancelDelete")) {
			session.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY","USER_GROUPS");
      action = "MIAdminConsole";
      
      
		}else if(action.startsWith("topNav")){
		  // Top navigation removes the session-held form stored under this mapping's form name.
		  session.removeAttribute(mapping.getName());
		} 
		
		saveToken(request);
		
		log.info("MIAdminGroupsAction exiting with action: "+action);
		
		// The action value, possibly rewritten above, is the forward name; for example, "members"
		// has become MIAdminGroupsMembers by this point.
		forward = mapping.findForward(action);
		return forward;
	}
}
