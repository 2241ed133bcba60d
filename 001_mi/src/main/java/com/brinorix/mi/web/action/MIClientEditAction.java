/*
 * Handles each submission of the page that views or edits an existing client organisation, as a
 * Struts action. The licence, logon and token checks match the add action, but no right is
 * required up front. The "U" right on CLIENTORGS decides whether "save" may run and whether paging
 * and search return to "edit" or "view". "save" checks mandatory fields, refuses a reference id
 * that is changed to one already in use, updates the organisation and then rewrites its user
 * access. User-list, filter and paging branches change the MIForm state that carries over between
 * requests.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.OrganisationDisplayBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIClientProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.PersonProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.LicenceControl;
import com.brinorix.util.UtilComparator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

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

public final class MIClientEditAction extends Action
{

	private static final String versionTag	= "$Id: MIClientEditAction.java,v 1.8 2014/07/21 06:19:56 devuser Exp $";

	static Category					log		= Category.getInstance(MIClientEditAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException
	{
		SessionBean userBean = null;
		HttpSession session = request.getSession();

		log.info("MIClientEditAction entered");

		// lc is set when licence control is unavailable or invalid, and it then selects the weaker
		// logon-only check.
		boolean lc = false;
		LicenceControl lic = null;
		try
		{
			lic = LicenceControl.getInstance();
		} catch (Exception e)
		{
			lc = true;
		}
		if (!lic.isValid())
			lc = true;

		// Authenticate and authorise
		userBean = (SessionBean) session.getAttribute("SessionData");
		// An empty bean stands in for a missing session bean, so the checks below always have a
		// bean to record errors on.
		if (userBean == null)
			userBean = new SessionBean();
		String lgn = null;
		if (lc)
		{
			// Licence control not in place - simply test for valid user
			lgn = AuthUtil.checkLogon(userBean, request, true);
		} else
		{
			lgn = AuthUtil.checkLogonFunction(userBean, request, "CLIENTORGS");
		}
		// A failed check yields a path, which is forwarded to (not redirected) with the bean's
		// errors.
		if (lgn != null)
		{
			// Authentication failed
			saveErrors(request, userBean.getErrors());
			return new ActionForward(lgn, false);
		}

		// Clean form processor - prevent back button
		if (!isTokenValid(request))
		{
			// After a stale-token error, users with the "U" right go back to "edit" and others to
			// "view". The token is reissued so the next submit passes.
			ActionErrors ae = new ActionErrors();
			ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
			saveErrors(request, ae);
			resetToken(request);
			saveToken(request);
			if (userBean.getCurrRole().isCRUD("CLIENTORGS", "U"))
				return mapping.findForward("edit");
			else
				return mapping.findForward("view");

		}

		MIForm adf = (MIForm) form;

		// Determine the requested action from additional parameter
		String action = request.getParameter("action");
		log.debug("==> Requested action: " + action);

		// Each branch sets the forward name used at the end unless it returns early.
		if (action.equals("cancel"))
		{
			// Cancel - return to the list page
			action = "MIClients";
		} else if (action.equals("save"))
		{
			// Saving is the only branch that requires the "U" right; without it the user goes to
			// "failure".
			if (!userBean.getCurrRole().isCRUD("CLIENTORGS", "U"))
			{
				// Function failed
				ActionErrors ae = new ActionErrors();
				ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.logon.invalid.function"));
				saveErrors(request, ae);
				saveToken(request);
				return mapping.findForward("failure");
			}

			// Save organisation
			// Validate mandatory organisation fields are present
			OrganisationDisplayBean orig = adf.getClientOrg();
			// A blank or whitespace-only name sends the user back to "edit" with
			// error.missing.field.
			if (orig.getOrgName() == null || orig.getOrgName().trim().length() == 0)
			{
				ActionErrors ae = new ActionErrors();
				ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.missing.field"));
				saveErrors(request, ae);
				saveToken(request);
				return mapping.findForward("edit");
			}
			// The reference id is mandatory only when the organisation being saved is not the
			// primary organisation itself.
			if (!adf.getIpPrimaryOrg().equals(orig.getIpOrg()))
			{
				if (orig.getInternalReferenceId() == null || orig.getInternalReferenceId().trim().length() == 0)
				{
					ActionErrors ae = new ActionErrors();
					ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.missing.field"));
					saveErrors(request, ae);
					saveToken(request);
					return mapping.findForward("edit");
				}
			}

			try
			{
				// The stored record is reloaded to compare reference ids, with null treated as
				// empty, so null versus "" counts as unchanged. The duplicate lookup runs only
				// when the id really changed, so an unchanged client never matches itself.
				OrganisationDisplayBean original = MIClientProcess.loadClientOrg(null, adf.getIpPrimaryOrg(), orig.getIpOrg());
				String origRef = original.getInternalReferenceId();
				if (origRef == null)
					origRef = "";
				String newRef = orig.getInternalReferenceId();
				if (newRef == null)
					newRef = "";

				// Ensure internalReferenceId is not changed to an existing organisation
				if (!origRef.equals(newRef))
				{
					if (MIClientProcess.findClientOrg(null, adf.getIpPrimaryOrg(), newRef) != null)
					{
						ActionErrors ae = new ActionErrors();
						ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.client.refid.exists"));
						saveErrors(request, ae);
						saveToken(request);
						return mapping.findForward("edit");
					}
				}

				// Update organisation bean
				MIClientProcess.updateClientOrg(null, adf.getIpPrimaryOrg(), orig);

				// Set up user access
				ActionErrors ae = MIClientProcess.updateClientUserAccess(null, adf.getIpPrimaryOrg(), orig.getIpOrg(), (ArrayList<PersonSearchBean>) adf.getUserList(), userBean);
				// Access is written only after the organisation update succeeds. Returned errors
				// go to "failure", while exceptions from anywhere in this block return to "edit".
				if (ae != null)
				{
					saveErrors(request, ae);
					saveToken(request);
					return mapping.findForward("failure");
				}
			} catch (ActionErrorsException aee)
			{
				saveErrors(request, aee.getErrors());
				saveToken(request);
				return mapping.findForward("edit");
			}

			action = "MIClients";

		} else if (action.equals("addUsers"))
		{
			// Add users
			HashSet existing = new HashSet();
			// Existing subjects are keyed by username for LDAP and by person id string otherwise,
			// the same form as userAccessEntityId.
			PersonSearchBean psb = null;
			for (int i = 0; i < adf.getUserList().size(); i++)
			{
				psb = (PersonSearchBean) adf.getUserList().get(i);
				if (psb.getSubjectType().equals("LDAP"))
					existing.add(psb.getUsername());
				else
					existing.add(psb.getIpPerson().toString());
			}

			// Get the group name if required
			String groupName = null;
			// For LDAP entries the display name comes from the form's LDAP group list.
			if ("LDAP".equals(adf.getUserAccessEntityType()))
				groupName = MIClientProcess.getLDAPGroupName(adf.getUserAccessEntityId(), adf.getLdapGroups());

			// Create the new subjects, if not exists already
			ArrayList newSubjects = new ArrayList();
			// A subject already listed is not added again; the list is only re-sorted and
			// refiltered.
			if (!existing.contains(adf.getUserAccessEntityId()))
			{
				try
				{
					// Errors carried by the exception are shown when present, otherwise
					// error.noselection; either way the user returns to "edit".
					PersonSearchBean subject = createSubjectBean(adf.getUserAccessEntityId(), adf.getUserAccessEntityType(), groupName);
					newSubjects.add(subject);
				} catch (Exception e)
				{
					log.error("Unable to load selected user access entity", e);
					ActionErrors ae = null;
					if (e instanceof ActionErrorsException)
						ae = ((ActionErrorsException) e).getErrors();
					if (ae == null || ae.isEmpty())
					{
						ae = new ActionErrors();
						ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.noselection"));
					}
					saveErrors(request, ae);
					saveToken(request);
					return mapping.findForward("edit");
				}
			}

			// Only PERSON subjects get role codes, which the role filter matches on.
			if ("PERSON".equals(adf.getUserAccessEntityType()))
				MIClientProcess.loadUserRoles(adf.getIpPrimaryOrg(), newSubjects);

			// Add all new subjects
			adf.getUserList().addAll(newSubjects);
			// Sorting is case-insensitive by last name, then first name. The refilter also resets
			// paging, and this branch always returns to "edit".
			UtilComparator uc = new UtilComparator(new String[] { "LastName", "FirstName" });
			uc.setCaseSensitive(false);
			Collections.sort(adf.getUserList(), uc);
			filterSearchResults(adf);
			action = "edit";

		} else if (action.equals("removeUsers"))
		{
			// Remove selected users
			String[] chk = adf.getChk();
			// With no ticked entries, nothing is removed and error.noselection is shown.
			if (chk == null || chk.length == 0)
			{
				ActionErrors ae = new ActionErrors();
				ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.noselection"));
				saveErrors(request, ae);
				saveToken(request);
				return mapping.findForward("edit");
			}

			// Hash the listed users by username or IpPerson
			HashMap existing = new HashMap();
			// Each ticked value is looked up by the same key used when adding; values not in the
			// list are ignored.
			PersonSearchBean psb = null;
			for (int i = 0; i < adf.getUserList().size(); i++)
			{
				psb = (PersonSearchBean) adf.getUserList().get(i);
				if (psb.getSubjectType().equals("LDAP"))
					existing.put(psb.getUsername(), psb);
				else
					existing.put(psb.getIpPerson().toString(), psb);
			}

			// Remove each selected user from list
			ArrayList removed = new ArrayList();
			for (int i = 0; i < chk.length; i++)
			{
				psb = (PersonSearchBean) existing.get(chk[i]);
				if (psb != null)
				{
					removed.add(psb);
				}
			}
			// The selection is cleared so it does not reappear, and the results are refiltered.
			// This branch always returns to "edit".
			adf.getUserList().removeAll(removed);
			adf.setChk(null);
			filterSearchResults(adf);
			action = "edit";

		} else if (action.equals("back"))
		{
			// Reduce page start by pagesize
			int newStart = adf.getPageStart() - adf.getPageSize();
			// Paging back stops at 0; start 10 with size 20 gives -10, which is stored as 0.
			if (newStart < 0)
				newStart = 0;
			adf.setPageStart(newStart);
			// Paging and search branches return to "edit" for roles with the "U" right, otherwise
			// to "view".
			if (userBean.getCurrRole().isCRUD("CLIENTORGS", "U"))
				action = "edit";
			else
				action = "view";

		} else if (action.equals("forward"))
		{
			// Increase page start by pagesize
			int newStart = adf.getPageStart() + adf.getPageSize();
			// A forward step past the results keeps the current start: 15 results, size 10, start
			// 10 would become 20, so it stays at 10.
			if (newStart >= adf.getSearchResults().size())
				newStart = adf.getPageStart();
			if (newStart < 0)
				newStart = 0;
			adf.setPageStart(newStart);
			if (userBean.getCurrRole().isCRUD("CLIENTORGS", "U"))
				action = "edit";
			else
				action = "view";

		} else if (action.equals("clearSearch"))
		{
			// Reset search to all users
			adf.setSearchText(null);
			adf.setSearchRole(null);
			// The search fields are cleared and the whole user list is shown without filtering.
			adf.setSearchResults(adf.getUserList());
			adf.setPageStart(0);
			if (userBean.getCurrRole().isCRUD("CLIENTORGS", "U"))
				action = "edit";
			else
				action = "view";

		} else if (action.equals("search"))
		{

			// Perform search based on text and role
			filterSearchResults(adf);
			if (userBean.getCurrRole().isCRUD("CLIENTORGS", "U"))
				action = "edit";
			else
				action = "view";

		} else if (action.startsWith("topNav"))
		{
			// Discard form data held in the session
			session.removeAttribute(mapping.getName());
		}

		// Clean form processor - prevent back button
		saveToken(request);

		// For "topNav..." values the parameter is used unchanged as the forward name, after the
		// session copy of the form was removed.
		log.info("MIClientEditAction exiting with action: " + action);
		// Perform requested action
		return mapping.findForward(action);
	}

	/**
	 * Keeps only entries that pass both filters: trimmed text found case-insensitively in the full
	 * name, and a role equal to the role code. A blank value disables its filter, and paging
	 * restarts at 0.
	 */
	private void filterSearchResults(MIForm adf)
	{
		String searchText = adf.getSearchText();
		if (searchText != null)
			searchText = searchText.trim().toLowerCase();
		if (searchText != null && searchText.length() == 0)
			searchText = null;

		String searchRole = adf.getSearchRole();
		if (searchRole != null && searchRole.trim().length() == 0)
			searchRole = null;

		adf.setPageStart(0);
		ArrayList searchResults = new ArrayList();
		PersonSearchBean psb = null;
		for (int i = 0; i < adf.getUserList().size(); i++)
		{
			psb = (PersonSearchBean) adf.getUserList().get(i);

			if (searchText == null || psb.getFullName().toLowerCase().contains(searchText))
			{
				if (searchRole == null || searchRole.equals(psb.getRoleCode()))
					searchResults.add(psb);
			}
		}
		adf.setSearchResults(searchResults);
	}

	/**
	 * PERSON loads the stored person from a numeric id, and a non-numeric id throws. LDAP builds a
	 * bean named entirely after the group, with the id as its username. Any other type returns
	 * null.
	 */
	private PersonSearchBean createSubjectBean(String userEntityId, String userEntityType, String userEntityName) throws Exception
	{
		PersonSearchBean newSubject = null;
		if ("PERSON".equals(userEntityType))
		{
			newSubject = PersonProcess.loadPersonSearchBean(null, new Integer(userEntityId));
		} else if ("LDAP".equals(userEntityType))
		{
			newSubject = new PersonSearchBean();

			newSubject.setSubjectType(userEntityType);

			// Set names
			newSubject.setFullName(userEntityName);
			newSubject.setFirstName(userEntityName);
			newSubject.setLastName(userEntityName);

			// Set the username
			newSubject.setUsername(userEntityId);
		}

		return newSubject;
	}
}
