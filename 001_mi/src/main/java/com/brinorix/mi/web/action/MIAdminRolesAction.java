package com.brinorix.mi.web.action;

import com.brinorix.data.OrgRoleBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.LicenceControl;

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
 * MIAdminRolesAction.java
 */
public final class MIAdminRolesAction extends Action {
	
    private static final String versionId = "$Id: MIAdminRolesAction.java,v 1.9 2014/06/03 03:57:05 jsmith Exp $";
    
    /**
     * The Log4J Logger object used for logging this class
     */
    static Category log = Category.getInstance(MIAdminRolesAction.class.getName());
    
	/**
	 * The execute method will be called to process all MIAdminRolesAction HTTP requests.
	 * @param mapping ActionMapping drriving the Action
	 * @param form ActionForm := MIForm is the bean for all MI application forms
	 * @param request HttpServletRequest to this action
	 * @param response HttpServletResponse to this action
	 * @return ActionForward returned to Struts based upon request and rules
	 * @throws IOException if an I/O error occurs
	 * @throws ServletException if an exception occurs processing appliction actions
	 * 
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		
	    // Set local variables
	    ActionForward af = null;
		HttpSession session = request.getSession();
		
		log.info("MIAdminRolesAction entered");
		
		// Let's get the Licence Control singleton (initialises if needed)
	    LicenceControl lc = null;
		try {
			lc = LicenceControl.getInstance();
		} catch (Exception e) {		
		}
		// Is the licence valid (shipped and not expired)
	    boolean accessOnly = false;
		if (!lc.isValid()) {
			// Set AccessOnly = True (disable UserInput)
			accessOnly = true;
		}		
		
	    // Lets check to make sure we have a User  
		SessionBean sb = (SessionBean)session.getAttribute("SessionData");
		if (sb == null) {
			sb = new SessionBean();
		}
		// Check authorisation to continue...
		String forwardTo = null;
		if (accessOnly) {
			// AccessOnly :=By-pass other validations
			forwardTo = AuthUtil.checkLogon(sb, request, true);
		} else {
			// Ok lets just check if the user is logged-on and has access to this function
			forwardTo = AuthUtil.checkLogonFunction(sb, request, "YFROLES");
		}
		if (forwardTo != null) {
			saveErrors(request, sb.getErrors());
			af = new ActionForward (forwardTo, false);
			return af;
		}

        // Check the Token (form duplication)
        if (!isTokenValid(request)) {
        	ActionErrors errors = new ActionErrors();
        	errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
        	saveErrors(request, errors);
            resetToken(request);
            saveToken(request);
            // Return to begining of function pathway (menu/view/home)
            String token = mapping.getInput();
            af = new ActionForward (token);
            return af;
        }
        
		// Now lets handle the application function.
	    MIForm mForm = (MIForm) form; 				// Get the High Level Form bean
	    String actionName = request.getParameter("action"); // Get Requested Action (Save, Add..)
	    log.debug("==> Requested action: " + actionName);
	    // Unhandled actions forward to a mapping of the same name
	    String forwardName = actionName;
	    
	    if (actionName.equals("edit") || actionName.equals("editRole")) {
	    	int editIndex = 0;
	    	if (actionName.equals("edit")) {
	    		// Get the item selected for group edit
	    		String[] chk = mForm.getChk();
	    		if (chk == null || chk.length == 0) {
	    			ActionErrors errors = new ActionErrors();
	    			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("errror.noselection"));
	    			saveErrors(request, errors);
	    			saveToken(request);
	    			af = mapping.findForward("success");
	    			return af;
	    		}
	    		editIndex = Integer.parseInt(chk[0]);
	    	} else {
	    		// Get the item selected for single edit
	    		editIndex = Integer.parseInt(request.getParameter("subAction"));
	    	}
	    	// Copy the selected item into the form for editing
	    	OrgRoleBean role = mForm.getOrgRoleList().get(editIndex);
	    	mForm.setOrb(role.duplicate());	    	
	    	mForm.setEdit(editIndex);
	    	forwardName = "MIAdminRolesEdit";
	    } else if (actionName.equals("add")) {
	    	// Create a new (blank) item for the editing
	    	OrgRoleBean role = new OrgRoleBean();
	    	role.setIpOrg(mForm.getIpPrimaryOrg());
	    	role.setIpOwner(sb.getPersonSearchIpOrg());
	    	mForm.setOrb(role);
	    	// Set the edit flag to indicate NEW item
	    	mForm.setEdit(-1);
	    	forwardName = "MIAdminRolesEdit";
	    } else if (actionName.equals("copy")) {
            // Get the item selected to copy
            String[] chk = mForm.getChk();
            if (chk == null || chk.length == 0) {
                ActionErrors errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("errror.noselection"));
                saveErrors(request, errors);
                saveToken(request);
                af = mapping.findForward("success");
                return af;                
            }
            int copyIndex = Integer.parseInt(chk[0]);
            // Copy the selected item into the form for editing
            OrgRoleBean role = mForm.getOrgRoleList().get(copyIndex);
            mForm.setOrb(role);
            // Copy all the access (classes, columns)
            MIAdminProcess.cloneRoleAccessClassLists(mForm);
            // Now set up as all NEW for the copy workflow
            role = new OrgRoleBean();
            role.setIpOrg(mForm.getIpPrimaryOrg());
            role.setIpOwner(mForm.getIpOrg());
            mForm.setOrb(role);
            // Set the edit flag to indicate NEW item
            mForm.setEdit(-2);            
            forwardName = "MIAdminRolesEdit";
        } else if (actionName.equals("delete")) {
	    	// Get the selected items for removal
	    	String[] chk = mForm.getChk();	    	
	    	if (chk == null || chk.length == 0) {
	            // Return, if nothing selected
	    		ActionErrors errors = new ActionErrors();
	    		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.noselection"));
	    		saveErrors(request, errors);
	    		saveToken(request);
	    		af = mapping.findForward("success");
	    		return af;
	    	}
	    	// Pass this to the Admin Process to check (save) update
	    	ActionErrors preDeleteErrors = MIAdminProcess.preDeleteRoles(mForm);
	    	if (preDeleteErrors != null) {
	    		// report the error
	            saveErrors(request, preDeleteErrors);
	            saveToken(request);
	            af = mapping.findForward("failure");
	            return af;
	    	}
	    } else if (actionName.equals("cancelDelete")) {
	    	// Clear chk so we are back in normal editing (as we were)
	    	mForm.setChk(null);
	        forwardName = "success";
	    } else if (actionName.equals("confirmDelete")) {
	    	// Delete These Items
            ArrayList<OrgRoleBean> deleteList = new ArrayList<OrgRoleBean>();
            for (int i = 0; i < mForm.getChk().length; i++) {
		    	 int chkIndex = Integer.parseInt(mForm.getChk()[i]);
		    	 OrgRoleBean whole = mForm.getOrgRoleList().get(chkIndex);
		    	deleteList.add(whole);
            }
	    	// Pass this to the Admin Process to check (save) update
	    	ActionErrors errors = MIAdminProcess.deleteRoles(null, deleteList, sb);
	    	if (errors != null) {
	    		// report the error
	            saveErrors(request, errors);
	            saveToken(request);
	            af = mapping.findForward("failure");
	            return af;
	    	}
	    	// (displayed) values are correctly displayed on return
	    	session.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY", "ROLES");
	    	forwardName = "MIAdminConsole";
	    } else if (actionName.startsWith("topNav")) {
	        // Remove the lists from session
	        session.removeAttribute(mapping.getName());
        }
	    
	    // Lets save the token (in-case we were processing a submit request)
	    saveToken(request);
		
	    log.info("MIAdminRolesAction exiting with action: " + forwardName);
	    af = mapping.findForward(forwardName);
		return af;
	}
}
