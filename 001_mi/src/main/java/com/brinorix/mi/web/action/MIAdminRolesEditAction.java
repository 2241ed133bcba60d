package com.brinorix.mi.web.action;

import com.brinorix.data.AccessClassListBean;
import com.brinorix.data.EntityBean;
import com.brinorix.data.OrgFunctionBean;
import com.brinorix.data.OrgRoleActionBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.LicenceControl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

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
 * MIAdminRolesEditAction.java
 */
public final class MIAdminRolesEditAction extends Action {
	
    private static final String versionId = "$Id: MIAdminRolesEditAction.java,v 1.16 2013/12/12 03:22:39 tdoe Exp $";

    /**
     * The Log4J Logger object used for logging this class
     */
    static Category log = Category.getInstance(MIAdminRolesEditAction.class.getName());
    
	/**
	 * The execute method will be called to process all MIAdminRolesEditAction HTTP requests.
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
		
		log.info("MIAdminRolesEditAction entered");
		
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
            // Return to beginning of function pathway (menu/view/home)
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
		
	    if (actionName.equals("cancel")) {
	    	// Clear selections
	    	mForm.setAclList(null);
	    	mForm.setChk(null);
	    	mForm.setOrb(null);
	    	mForm.setEdit(-1);
	    	session.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY", "ROLES");
	    	forwardName = "MIAdminConsole";
	    } else if (actionName.equals("save")) {
	    	// Save/Update the item

	    	// Do not allow to save a role if there is a primary org mismatch.
	    	// A change status of 2 marks a newly added role.
	    	boolean primaryOrgMatch = true;
	    	if (mForm.getOrb().getEBChangeStat() != EntityBean.EBC_INSERT)
	    		primaryOrgMatch = sb.getPersonSearchIpOrg().equals(mForm.getOrb().getIpOwner());
	    	
	    	if (!primaryOrgMatch) {
	    		ActionErrors errors = new ActionErrors();
	    		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.contentmanagement.edit.noaccess"));
	    		saveErrors(request, errors);
	    		resetToken(request);
	    		saveToken(request);
	    		af = new ActionForward (mapping.getInput());
	    		return af;
	    	}
	    	
	    	// Request updates the submitted values FIRST.
	    	if (request.getParameter("chk") == null) {
	    		mForm.setChk(null); // Non selection = null
	    	}
	    	// Lets update the Accesslist
		    Map<String,String> selected = new HashMap<String, String>();
		    String[] chk = mForm.getChk();
		    if (chk != null) {
				for (int i=0; i<chk.length; i++) {
					selected.put(chk[i], chk[i]);
				}
		    }	    	
	        ArrayList<AccessClassListBean> list = new ArrayList<AccessClassListBean>();
	        AccessClassListBean report = null;
	        AccessClassListBean sess = null;
	        boolean findReports = false; // Track if access classes MIREPORT Reports specified
            boolean noReports = false;   // Track if no MIREPORT REPORTS specified (at all)
            boolean findDashboard = false; //Track if the function code REPORTDASHBOARD is specified
            boolean findNamedUser = false; //Track if the function code NAMEDUSER is specified
	        for (OrgFunctionBean orf : mForm.getFunctionList()) {
	        	// Check if the function has been SELECTED for this Role
	        	if (selected.containsKey(orf.getFunctionCode()+"|ON") || orf.getFunctionCode().equals("MIREPORT")) {
		        	AccessClassListBean acl = new AccessClassListBean();
		        	acl.setFunctionName(orf.getFunctionCode());
		        	acl.setFunctionTypeCode(orf.getFunctionTypeCode());
		        	// MENU & REPORT functions (None, CUD) only
		        	if (orf.getMenuFlag() != null && orf.getMenuFlag()) {
		        		StringBuffer accBuff = new StringBuffer(); // Build the access list (CRUD)
		        		// Create...
		        		if (selected.containsKey(orf.getFunctionCode()+"|C")) {
		        			accBuff.append("C");
		        		}
		        		// Read......
		        		// Always set for selected menu/report functions.
		        		accBuff.append("R");
		        		// Update..
		        		if (selected.containsKey(orf.getFunctionCode()+"|U")) {
		        			accBuff.append("U");
		        		}
		        		// Delete...
		        		if (selected.containsKey(orf.getFunctionCode()+"|D")) {
		        			accBuff.append("D");
		        		}
		        		acl.setAccessLevelCode(accBuff.toString());
		        	} else {
		        		// Function FIELDS have fixed access levels
		        		acl.setAccessLevelCode("CRUD");
		        	}
		        	// Check if MIREPORT SPECIFIED
		        	if (acl.getFunctionName().equals("MIREPORT")) {
		        		// Only set to true if CREATE or UPDATE MIREPORT REPORTS
		        		if (acl.getAccessLevelCode().contains("C") || acl.getAccessLevelCode().contains("U")) {
		        			findReports = true;
		        		} else {
		        			// Else only VIEW MIREPORT REPORTS (All Views)
		        			noReports = true;
		        		}
		        	}
		        	// Check if Dashboard was set
		        	if (acl.getFunctionName().equals("REPORTDASHBOARD")) {
		        		findDashboard = true;
		        	}
		        	// Check if Named User was set
		        	if (acl.getFunctionName().equals("NAMEDUSER")) {
		        		findNamedUser = true;
		        	}
		        	list.add(acl);
	        	}
	        }
	        mForm.setAclList(list); // Save list into the form (list is deleted otherwise)
            // Lets update the Report Column List
            String cols[] = request.getParameter("rptListCols").split("\\|", -1);
            ArrayList<OrgRoleActionBean> orderList = new ArrayList<OrgRoleActionBean>();
            OrgRoleActionBean ora = null;
            for (int i=0; i< cols.length; i++) {
            	if (cols[i].trim().length() != 0) {
		            ora = new OrgRoleActionBean();
		            ora.setIpOrg(mForm.getOrb().getIpOrg());
		            ora.setRoleCode(mForm.getOrb().getRoleCode());
		            ora.setActionTypeCode("RPTLISTCOLUMN");
		            ora.setActionCode(cols[i]);
		            ora.setAccessId(new Integer(i+1));
		            orderList.add(ora);
            	}
            }
            // Now check if we are supposed to update the Storyboard tab
            if (mForm.getStoryboardId() != null && mForm.getStoryboardId().intValue() > 0) {
	            ora = new OrgRoleActionBean();
	            ora.setIpOrg(mForm.getOrb().getIpOrg());
	            ora.setAccessId(mForm.getStoryboardId());
	            ora.setActionCode("STORYBOARD");
	            ora.setActionTypeCode("HELP");
	            ora.setRoleCode(mForm.getOrb().getRoleCode());
	            orderList.add(ora);
            }
            mForm.setOrgRoleActionList(orderList);
            
            // Validate the role 
            if(mForm.getOrb().getEBChangeStat() != EntityBean.EBC_INSERT){
	            ActionErrors errors = MIAdminProcess.validateRole(mForm.getOrb().getRoleCode(), findReports, noReports, findDashboard, findNamedUser);
	        	if (errors != null) {
	        		// report the error
	                saveErrors(request, errors);
	                saveToken(request);
	                af = mapping.findForward("success");
	                return af;
	        	}
            }
		
	        // Pass this to the Admin Process to check (save) update
	    	ActionErrors errors = MIAdminProcess.saveRole(mForm.getOrb(), mForm.getRefShortDesc(), mForm.getRefLongDesc(), mForm.getAclList(), mForm.getOrgRoleActionList(), mForm.getOrgRoleList(), sb);
	    	if (errors != null) {
	    		// report the error
	            saveErrors(request, errors);
	            saveToken(request);
	            af = mapping.findForward("failure");
	            return af;
	    	}
        	// Clear selections
	    	// (Have to clear the original list as well (to save paths)
			try {LicenceControl.getInstance().reloadLicenceDetails(null);} catch (Exception e) {}
	    	mForm.setAclList(null);
	    	mForm.setChk(null);
	    	mForm.setOrb(null);
	    	mForm.setEdit(-1);
	    	// Return to display, so values can be re-displayed
	    	session.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY", "ROLES");
	    	forwardName = "MIAdminConsole";
	    } else if (actionName.equals("removeCols")) {
        	String cols[] = request.getParameter("subAction").split("\\|", -1);
            Map<String,OrgRoleActionBean> orgActionList = new LinkedHashMap<String, OrgRoleActionBean>();
	        for (OrgRoleActionBean ora : mForm.getOrgRoleActionList()) {
	        	if (!"RPTLISTCOLUMN".equals(ora.getActionTypeCode())) {
	        		orgActionList.put(ora.getActionTypeCode() + "|" + ora.getActionCode(), ora);
	        		continue;
	        	}
	        	orgActionList.put(ora.getActionCode(), ora);
	        }
	        for (String col : cols) {
	        	orgActionList.remove(col);
	        }
	        mForm.setOrgRoleActionList(new ArrayList<OrgRoleActionBean>(orgActionList.values()));
        	forwardName = "success";
	    } else if (actionName.equals("addCols")) {
        	String cols[] = request.getParameter("subAction").split("\\|", -1);
        	int highestAccessId = -1;
	    	for (OrgRoleActionBean ora : mForm.getOrgRoleActionList()) {
	    		if (ora.getAccessId() > highestAccessId) {
	    			highestAccessId = ora.getAccessId();
	    		}
	    	}
	    	OrgRoleActionBean ora = null;
	    	// Refresh the List of Columns 
			for (String col : cols) {
	        	ora = new OrgRoleActionBean();
	    		ora.setActionTypeCode("RPTLISTCOLUMN");
	    		ora.setActionCode(col);
	    		ora.setAccessId(++highestAccessId);
	    		mForm.getOrgRoleActionList().add(ora);
			}
        	forwardName = "success";
        } else if (actionName.startsWith("topNav")) {
	        // Remove the Dataset bean from session
	        session.removeAttribute(mapping.getName());
        }	    
	    
	    // Lets save the token (in-case we were processing a submit request)
	    saveToken(request);

	    log.info("MIAdminRolesEditAction exiting with action: " + forwardName);
	    af = mapping.findForward(forwardName);
		return af;
	}

}
