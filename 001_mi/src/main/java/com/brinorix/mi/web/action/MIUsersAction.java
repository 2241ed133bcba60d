/*
 * Handles the user-administration screen as a Struts action: it checks the licence and the
 * caller's logon and rights, rejects repeated submits through the Struts transaction token, then
 * branches on the request parameter "action". The branches cover search, paging, create, edit,
 * update, password change, delete, sort, unblock and profile image upload. Most work is handed to
 * MIAdminProcess and related process classes. The MIForm carries state between requests: the
 * loaded and filtered search results, the checked row indexes, the page start and the person being
 * edited. Paging, edit and delete read row indexes into those search results, so the list must
 * already be loaded. Each branch either returns early to a named forward after saving errors, or
 * leaves a forward name in action, which the shared tail uses after saving a fresh token.
 */
package com.brinorix.mi.web.action;

import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.data.OrgRoleBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIClientProcess;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.mi.process.MIUserProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.Const;
import com.brinorix.util.LicenceControl;
import com.brinorix.util.ObjectByReference;
import com.brinorix.util.OrgCache;
import com.brinorix.util.PasswordValidation;
import com.brinorix.util.UtilString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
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
import org.json.JSONException;
import org.json.JSONObject;

public final class MIUsersAction extends Action {
	private static final String revisionId = "$Id: MIUsersAction.java,v 1.37 2013/12/16 06:17:49 builder Exp $";

   // -------------------------------------------------------------- Constants

	static Category logger=Category.getInstance(MIUsersAction.class.getName());
   // --------------------------------------------------------- Public Methods

	public ActionForward execute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
					throws IOException, ServletException {

		String action = null;
		ActionErrors errors = null;
		HttpSession session = request.getSession();
		logger.info("MIUsersAction entered");

        // Start the licencing control
        boolean expired = false;

        // Stays null if the licence singleton cannot be obtained; the result of isValid() below
        // then decides whether the licence is treated as expired.
        LicenceControl lc = null;
        try {
            lc = LicenceControl.getInstance();
        } catch (Exception e) {
            expired = true;
        }

        // Check the licence is OK
        expired = !lc.isValid();

        // The session bean holds the logged-on user's organisation, role and functions; an empty
        // bean is used when none is stored, so the logon checks below decide where to send the
        // request.
        SessionBean sb = (SessionBean) session.getAttribute("SessionData");

        if (sb == null) {
            sb = new SessionBean();
        }

        String onError = null;

        // With an expired licence only a plain logon check is made, passing the expired flag;
        // otherwise the user must also hold the "USERS" function. A non-null result is the forward
        // to send the user to, and the errors collected on the session bean go with it.
        if (expired) {
            onError = AuthUtil.checkLogon(sb, request, true /*expired*/);
        } else {
            onError = AuthUtil.checkLogonFunction(sb, request, "USERS");
        }

        if (onError != null) {
            saveErrors(request, sb.getErrors());
            return (new ActionForward(onError, false));
        }
        // prevent multiple form submit
        if (!isTokenValid(request)) {
        	errors = new ActionErrors();
        	errors.add(ActionErrors.GLOBAL_MESSAGE,
        			new ActionError("error.transaction.token"));
        	saveErrors(request, errors);
        	resetToken(request);
        	saveToken(request);
        	return(new ActionForward(mapping.getInput()));
        }        
        // Records which admin console section was last opened, for use by other pages that read
        // this session key.
        session.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY", "USERS");
        
		MIForm myForm = (MIForm) form;

		// Extract attributes we will need
		action = request.getParameter("action");
		logger.debug("==> Requested action: "+action);
		
		if (action.equals("search")) {
			// Filters the loaded users into the search results, limiting visible roles when the
			// user holds "RESTRICTROLES"; the view then restarts at the first row.
			errors = MIAdminProcess.filterUsers(myForm, sb.hasFunction("RESTRICTROLES"));
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			myForm.setPageStart(0);
			action = "success";
			
		} else if (action.equals("back")) {
			// Moves one page back and clamps the start into the range 0 to rows-1. Example: start
			// 20, page size 10, 25 rows gives 10; with no rows, -10 becomes -1 and then 0.
			int newStart = myForm.getPageStart()-myForm.getPageSize();
			int maxRows = myForm.getSearchResults().size();
			if (newStart >= maxRows) {
				newStart = maxRows -1;
			}
			if (newStart < 0) {
				newStart = 0;
			}
			myForm.setPageStart(newStart);			
			action = "success";
			
		} else if (action.equals("forward")) {
			// Moves one page forward with the same clamping. Example: start 20, page size 10, 25
			// rows gives 30, which is clamped to 24, the last row. The upper clamp runs first, so
			// an empty list still ends at 0.
			int newStart = myForm.getPageStart()+myForm.getPageSize();
			int maxRows = myForm.getSearchResults().size();
			if (newStart >= maxRows) {
				newStart = maxRows-1;
			}
			if (newStart < 0) {
				newStart = 0;
			}
			myForm.setPageStart(newStart);			
			action = "success";
			
		} else if (action.equals("create")) {
			// Clears the entry fields for a new user. action stays "create", so the shared tail
			// forwards to the "create" mapping.
			myForm.setPb(null);
			myForm.setEmail(null);
			myForm.setEmail2(null);
			myForm.setPassword(null);
			myForm.setPassword2(null);
			myForm.setUserid(null);
			myForm.setRegion(null);
			// The new person starts in the organisation's local time zone.
			myForm.getPb().setLocalTimeZoneCode(sb.getOrgBean().getLocalTimeZoneCode());
			errors = MIAdminProcess.loadRoles(myForm, sb);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			// Uses the default role for the primary/current organisation pair, falling back to the
			// primary organisation's default when that pair has none.
			String roleCode = MIAdminProcess.getDefaultRole(myForm.getIpPrimaryOrg(), myForm.getIpOrg());
			if (roleCode == null) {
				roleCode = MIAdminProcess.getDefaultRole(myForm.getIpPrimaryOrg());
			}
			myForm.setRoleCode(roleCode);
			
		} else if (action.equals("cancelCreate")) {
			action = "success";

		} else if (action.equals("createUser")) {
			
			String email =  myForm.getEmail();
			
			// Email must be typed twice identically before anything else is checked.
			if (!email.equals(myForm.getEmail2())) {
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE,
						new ActionError("error.email.match"));
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("create");
			}
			
			String p1 = myForm.getPassword();
			String p2 = myForm.getPassword2();
			
			// Both password entries must be present and equal; only then is the trimmed password
			// run through the strength rules, whose messages are shown on the create page.
			if ((p1 == null) || (!p1.equals(p2))) {
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE,
						new ActionError("error.password.match"));
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("create");
			}
			errors = PasswordValidation.generateActionErrors(
					PasswordValidation.validatePassword(null, null, myForm.getPassword().trim(), false));
			if (errors != null) {
				saveErrors(request, errors);
				return mapping.findForward("create");
			}
			String loginName = email;
			OrgCache oc;
			try {
				oc = OrgCache.getInstance();
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Cannot create org cache..");
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("errors.process"));
				saveErrors(request,errors);
				saveToken(request);
				return(mapping.findForward("failure"));
			}
			
			// When the primary organisation has parameter "USERID" set to "YES", the login name is
			// a separately entered user id and must be non-blank. Otherwise the email is the login
			// name and is copied into the user id field.
			boolean userIdFlag = "YES".equals(oc.getOrgParm(myForm.getIpPrimaryOrg(), "USERID"));
			
			if (userIdFlag) {
				loginName = myForm.getUserid();
				if ((loginName == null) || (loginName.trim().length() == 0)) {
					errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.userid.missing"));
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("create");
				}
			} else {
				myForm.setUserid(email);
			}
			
			ObjectByReference obr = new ObjectByReference();
			
			// Looks up the login name; obr receives the existing person's id, or stays null when
			// the name is free.
			errors = MIAdminProcess.checkExistingUser(loginName,obr);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			
			if (obr.value() != null) {	
				errors = new ActionErrors();
				// Check whether the existing login belongs to a user in the current list
				boolean found = false;
				// The message depends on whether the taken login belongs to someone in this form's
				// user list, matched case-insensitively on username in user-id mode or email
				// otherwise. Not found gives "error.client.alreadyexist"; found gives
				// "error.userid.alreadyexist".
				for (PersonSearchBean pb:(ArrayList<PersonSearchBean>) myForm.getUserList()) {
					String emailstr = "";
					if (userIdFlag) {
						emailstr = pb.getUsername();
					} else {
						emailstr = pb.getEmailAddress();
					}
					if (loginName.equalsIgnoreCase(emailstr)) {
						found = true;
					}
				}
				if (!found) {
					errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.client.alreadyexist"));
				} else {
					errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.userid.alreadyexist"));
				}
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("create");
			}
			try {
				// In user-id mode the email is no longer the login, so it is checked separately
				// for uniqueness.
				if (userIdFlag) {
					if (MIAdminProcess.checkExistingEmail(null,email) != null) {
						errors = new ActionErrors();
						errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.email.alreadyexist"));
						saveErrors(request, errors);
						saveToken(request);
						return mapping.findForward("create");
					}
				}
			} catch (ActionErrorsException aee) {
				saveErrors(request, aee.getErrors());
				saveToken(request);
				return mapping.findForward("create");
			}
			// After the user is created, the list is reloaded, re-sorted and re-filtered with the
			// search text and role cleared, so the new user appears. The selection is reset and
			// paging restarts at 0.
			errors = MIAdminProcess.createUser(myForm, sb);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("create");
			}

			errors = MIAdminProcess.loadUsers(myForm, sb);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}

			errors = MIAdminProcess.sortUsers(myForm);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			
			myForm.setSearchString(null);
			myForm.setSearchRole(null);

			errors = MIAdminProcess.filterUsers(myForm, sb.hasFunction("RESTRICTROLES"));
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			
			myForm.setChk(null);
			myForm.setPageStart(0);
			
			action = "success";

		} else if (action.equals("edit") || action.equals("editUser")) {
			
			// Start from a blank sheet
			myForm.setPassword(null);
			myForm.setPassword2(null);
			myForm.setUserid(null);
			
			PersonSearchBean obj = new PersonSearchBean();
			
			// "edit" takes the first checked row, whose value is an index into the current search
			// results; "editUser" instead takes the person id directly from the "subAction"
			// parameter.
			if (action.equals("edit")) {
				// Check that something has been selected
				String[] selected = myForm.getChk();
				if ((selected == null) || (selected.length == 0)) {
					errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE,
							new ActionError("error.noselection"));
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("success");
				}
				int subscript = Integer.parseInt(selected[0]);
				obj = (PersonSearchBean) myForm.getSearchResults().get(subscript);
			} else {
				obj.setIpPerson(Integer.parseInt(request.getParameter("subAction")));
			}
			
			// Loads the person into the form, then the group roles they can be assigned to. The
			// group step reads the group list left on the form.
			errors = MIAdminProcess.loadUser(myForm, obj.getIpPerson(), sb);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}

			// Then load the list of group roles that this person can be assigned to
			errors = MIUserProcess.loadUserGroups(myForm, obj.getIpPerson(), myForm.getGroupList());
			if (errors != null) {
	        	saveErrors(request,errors);
				saveToken(request);
	        	return(mapping.findForward("failure"));
			}
			
			// Load the list of client orgs if appropriate
		    try {
		    	// Client organisations are loaded only when the primary organisation has
		    	// "CLIENTORGS" set to "YES" and the current role may read them; otherwise the
		    	// form's existing client org list is left as it is.
		    	if ("YES".equals(OrgCache.getInstance().getOrgParm(myForm.getIpPrimaryOrg(),"CLIENTORGS"))) {
		    		if (sb.getCurrRole().isCRUD("CLIENTORGS","R")) {
		    			myForm.setClientOrgList(
		    					MIClientProcess.loadUserLoginClientOrgs(null, 
		    							myForm.getIpPrimaryOrg(), obj.getIpPerson()));
		    		}
		    	}
		    } catch (ActionErrorsException aee) {
		    	saveErrors(request, aee.getErrors());
				saveToken(request);
		        return(mapping.findForward("failure"));
		    } catch (Exception e) {
		        errors = new ActionErrors();
		        errors.add(ActionErrors.GLOBAL_MESSAGE,
		        		new ActionError("error.process"));
		    	saveErrors(request, errors);
				saveToken(request);
		        return(mapping.findForward("failure"));
		    }
			// Edit flows end on the "details" page.
			action = "details";
			
		} else if (action.equals("cancelEdit")) {
			action = "success";

		} else if (action.equals("updateUser")) {
			
		   	OrgCache oc;
	    	try {
	    		oc = OrgCache.getInstance();
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		logger.error("Cannot create org cache..");
	    		errors = new ActionErrors();
	    		errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("errors.process"));
	    		saveErrors(request,errors);
				saveToken(request);
	    		return(mapping.findForward("failure"));
	    	}
	 		
			boolean userIdFlag = "YES".equals(oc.getOrgParm(myForm.getIpPrimaryOrg(),"USERID"));
		 
        	// Same login-name rule as creation: user id in "USERID" mode, otherwise the email,
        	// which is also copied into the user id.
        	String loginId = myForm.getEmail();
        	if (userIdFlag == true) {	        		
            	loginId = myForm.getUserid();
        	} else {
        		myForm.setUserid(myForm.getEmail());
        	}
			
			ObjectByReference obr = new ObjectByReference();
			
			errors = MIAdminProcess.checkExistingUser(loginId,obr);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			
			Integer userinuse = (Integer)obr.value();

			// A login already in use is accepted only when it belongs to the person being edited,
			// so saving without changing the login does not report a clash. The email check below
			// follows the same rule.
			if ((userinuse != null) && (!userinuse.equals(myForm.getPb().getIpPerson()))) {
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE,
						new ActionError("error.userid.alreadyexist"));			
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("details");
			}			

			try {
				if (userIdFlag == true) {        		
				   	Integer uinuse = MIAdminProcess.checkExistingEmail(null, myForm.getEmail());	        		
					if ((uinuse != null) && (!uinuse.equals(myForm.getPb().getIpPerson()))) {
						errors = new ActionErrors();
						errors.add(ActionErrors.GLOBAL_MESSAGE,
								new ActionError("error.email.alreadyexist"));			
						saveErrors(request, errors);
						saveToken(request);
						return mapping.findForward("details");
					}			
	        	}			
			} catch (ActionErrorsException aee) {
				saveErrors(request, aee.getErrors());
				saveToken(request);
				return mapping.findForward("details");
			}
			
			
			// After saving, the list is reloaded, sorted and filtered with the search cleared, as
			// after creation. The page start is left unchanged here.
			errors = MIAdminProcess.saveUser(myForm, sb);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			
			errors = MIAdminProcess.loadUsers(myForm, sb);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			
			errors = MIAdminProcess.sortUsers(myForm);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			
			myForm.setSearchString(null);
			myForm.setSearchRole(null);
			
			errors = MIAdminProcess.filterUsers(myForm, sb.hasFunction("RESTRICTROLES"));
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			
			myForm.setChk(null);
			action = "success";

		} else if (action.equals("changePassword")) {
			
			String p1 = myForm.getPassword();
			String p2 = myForm.getPassword2();
			
			if ((p1 == null) || (!p1.equals(p2))) {
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE,
						new ActionError("error.password.match"));
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("details");
			}
			errors = PasswordValidation.generateActionErrors(
					PasswordValidation.validatePassword(null, null, myForm.getPassword().trim(), false));
			if (errors != null) {
				saveErrors(request, errors);
				return mapping.findForward("details");
			}
			
			// Sets the new password for the person on the form, scoped by the session organisation
			// and its person-search organisation. On success a message is placed on the request
			// and the fields are cleared, so the password is not redisplayed.
			errors = MIAdminProcess.updateUserPassword(sb.getOrgBean().getIpOrg(), sb.getPersonSearchIpOrg(), 
					myForm.getPb().getIpPerson(), p1, true);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			request.setAttribute("submitok","Password updated successfully");
			myForm.setPassword(null);
			myForm.setPassword2(null);
			action = "details";
			
		} else if (action.equals("delete")) {
			// This branch only validates the selection; action stays "delete", so it forwards to
			// the confirmation mapping, and removal happens in "confirmDelete".
			String[] selected = myForm.getChk();
			if ((selected == null) || (selected.length == 0)) {
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.noselection"));
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("success");
			}
			
			Map<String,Integer> roleCount = new HashMap<String,Integer>();
			ContentManagementBean cmb = null;
			PersonSearchBean pb = null;
			int subscript;
			OrgCache oc;
			try {
				oc = OrgCache.getInstance();
			} catch (Exception e) {
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));			
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}

			// Counts selected users per role, and stops at the first selected user who is an
			// approver for a content category. The message names the user and the description of
			// the category's "RPTSUBCATEGORY" code.
			for (int i=0; i < selected.length; i++) {
				subscript = Integer.parseInt(selected[i]);
				pb = (PersonSearchBean)myForm.getSearchResults().get(subscript);
				Integer rc =  roleCount.get(pb.getRoleCode());
				if (rc == null) {
					rc = 1;
				} else {
					rc++;
				}
				roleCount.put(pb.getRoleCode(), rc);
				
				try {
					cmb = MIAdminProcess.getApprovalCategory(null, pb.getIpPerson());
				} catch (ActionErrorsException aee) {
					saveErrors(request, aee.getErrors());
					saveToken(request);
					return mapping.findForward("success");
				}
				if (cmb != null) {
					errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE,
							new ActionError("error.user.approver",
									pb.getFullName(),
									oc.getOrgRefCodeDesc(cmb.getIpOrg(), "RPTSUBCATEGORY", cmb.getContentCode())));
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("success");
				}				
			}

			// Counts every row of the search results per role. Each selected index points into
			// these same results, so any role counted above is also counted here.
			Map<String,Integer> roleCountAll = new HashMap<String,Integer>();
			for (int i=0; i < myForm.getSearchResults().size(); i++) {
				pb = (PersonSearchBean) myForm.getSearchResults().get(i);
				Integer rca =  roleCountAll.get(pb.getRoleCode());
				if (rca == null) {
					rca = 1;
				} else {
					rca++;
				}
				roleCountAll.put(pb.getRoleCode(), rca);
			}
			

			errors = MIAdminProcess.loadRoles(myForm, sb);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			
				
			// A mandatory role may not lose all of its listed holders. Example: two listed users
			// hold a mandatory role and both are selected, so the selected count 2 is not less
			// than the listed count 2, and the delete is refused.
			for (OrgRoleBean orb:myForm.getOrgRoleList()) {
				if ((orb.getMandatoryFlag() != null) && (orb.getMandatoryFlag().booleanValue() == true)) {
					Integer rc = roleCount.get(orb.getRoleCode());
					Integer rca = roleCountAll.get(orb.getRoleCode());
					if ((rc != null) && (rc >= rca)) {
						errors = new ActionErrors();
						errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.role.mandatory",orb.getShortDescription()));
						saveErrors(request, errors);
						saveToken(request);
						return mapping.findForward("success");
					}
				}
			}			
		} else if (action.equals("cancelDelete")) {
			action = "success";
			
		} else if (action.equals("confirmDelete")) {
			
			// Now we need to delete them.
			
			errors = MIAdminProcess.deleteUsers(myForm, sb);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}			
			try {
				LicenceControl.getInstance().reloadLicenceDetails(null);
			} catch (Exception e) {
		        errors = new ActionErrors();
		        errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.process"));			
				saveErrors(request, errors);
				saveToken(request);
		        return mapping.findForward("failure");
			}
			
			// Reload the list
			myForm.setChk(null);
			errors = MIAdminProcess.loadUsers(myForm, sb);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			
			errors = MIAdminProcess.sortUsers(myForm);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			errors = MIAdminProcess.filterUsers(myForm, sb.hasFunction("RESTRICTROLES"));
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			myForm.setPageStart(0);
			action = "success";

		} else if (action.equals("sort")) {
			String sortCode = request.getParameter("subAction");
			// Choosing the same column twice in a row flips the order by appending "-". Example:
			// "name" then "name" gives "name-"; a third "name" does not equal "name-", so it goes
			// back to "name".
			if ((sortCode == null) || (!sortCode.equals(myForm.getSortCode()))) {
				myForm.setSortCode(sortCode);
			} else {
				myForm.setSortCode(sortCode+"-");
			}
			errors = MIAdminProcess.sortUsers(myForm);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			errors = MIAdminProcess.filterUsers(myForm, sb.hasFunction("RESTRICTROLES"));
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			action = "success";
			
		} else if (action.equals("export")) {
			
		} else if (action.equals("unblockUser")) {
	    	try {
				// The form's login attempt count is reset only if the unblock call succeeds; any
				// exception leads to the failure page.
				MIAdminProcess.unblockUser(null, myForm.getPb().getIpPerson());
				myForm.setLoginAttempts(Const.ZERO);
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		logger.error("Cannot unblock user.");
	    		errors = new ActionErrors();
	    		errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("errors.process"));
	    		saveErrors(request,errors);
				saveToken(request);
	    		return(mapping.findForward("failure"));
	    	}
			
			action = "details";

		} else if (action.equals("uploadImage")) {
			// Upload the image, validate it and get preliminary info.
			JSONObject imageJSON = new JSONObject();
			try {
				// The reply is a JSON object whose "result" is "success" or "failure". A missing
				// upload, blank file name or non-positive size fails without a message and clears
				// the upload.
				if ((myForm.getUpload() == null) || (myForm.getUpload().getFileName() == null)
						|| (myForm.getUpload().getFileName().trim().length() <= 0)
						|| (myForm.getUpload().getFileSize() <= 0)) {
					// no file...
					imageJSON.put("result", "failure");							
					myForm.setUpload(null);
				} else {
					String fileName = myForm.getUpload().getFileName();
					// Only ".jpg" and ".png" names are accepted, in any letter case. The parse
					// step returns null on success and fills in the image width and height; on
					// parse failure the upload is kept on the form, while a wrong extension clears
					// it.
					if (fileName.toLowerCase().endsWith(".jpg")
							|| fileName.toLowerCase().endsWith(".png")) {
						ReportImageItemBean item = new ReportImageItemBean();
						item.setImageTypeCode("PROFILE");
						item.setImageName("User profile image");
						if (MIImageProcess.ParseImage(myForm.getUpload(), item) == null) {
							imageJSON.put("result", "success");							
							imageJSON.put("fileName", myForm.getUpload().getFileName());
							imageJSON.put("fileSize", myForm.getUpload().getFileSize());
							imageJSON.put("contentType", myForm.getUpload().getContentType());
							imageJSON.put("imageWidth", item.getImageWidth());
							imageJSON.put("imageHeight", item.getImageHeight());
						} else {
							imageJSON.put("result", "failure");							
							imageJSON.put("message",UtilString.getResourceString(request, "error.geopack.filetype"));
						}
					} else {				
						imageJSON.put("result", "failure");							
						imageJSON.put("message",UtilString.getResourceString(request, "error.geopack.filetype"));
						myForm.setUpload(null);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The page reads these request attributes to show the upload outcome on the details
			// view.
			request.setAttribute("UploadComplete","true"); 
			request.setAttribute("imageJSON", imageJSON.toString());
			action = "details";													
		} else if (action.startsWith("topNav")) {
			// Dropping the form bean from the session makes the next visit to this screen start
			// with a fresh form; the "topNav..." value itself is used as the forward name.
			session.removeAttribute(mapping.getName()); // remove form bean
		}

		
		// Every branch that reaches here issues a new token, then forwards to the mapping named by
		// action, which for create, delete and topNav is still the requested action name.
		saveToken(request);
		logger.info("MIUsersAction exiting with action: "+action);
		// Forward to the view
		return (mapping.findForward(action));

	} // end of execute()
} // end of MIUsersAction
