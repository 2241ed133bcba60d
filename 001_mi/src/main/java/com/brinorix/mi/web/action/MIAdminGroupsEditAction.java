/*
 * Handles each post from the access-group edit screen. After a logon check for the MIREPORT
 * function and a transaction-token check, it reads the request's action parameter, edits the
 * member list and report-tab list held in the shared MIForm, and forwards to a mapping named after
 * the outcome. Members and tabs are never taken out of their lists here: deleting only sets their
 * change status to EBC_DELETE, and every duplicate test skips entries so marked, so a deleted
 * subject can be added again. Edits stay in the form until the save action passes it to
 * MIAdminProcess.saveGroup. Each return after the token check saves a fresh token first, so the
 * next post from the page is accepted.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.EntityBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.AccessGroupBean;
import com.brinorix.ip.data.AccessGroupMembersBean;
import com.brinorix.ip.process.PeopleSearchProcess;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.Const;
import com.brinorix.util.OrgCache;
import com.brinorix.util.i4DateTime;

import java.io.IOException;
import java.sql.Date;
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

public final class MIAdminGroupsEditAction extends Action
{
private static final String revisionId = "$Id$";

	static Category logger = Category.getInstance(MIAdminGroupsEditAction.class.getName());

	/**
	 * The action parameter selects one branch, and most branches rewrite action to success or
	 * MIAdminConsole. The final findForward uses whatever string action then holds, so an action
	 * that matches no branch, such as topNav..., is looked up as a forward name itself.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		ActionErrors errors = null;
		HttpSession session = request.getSession();

        logger.info("MIAdminGroupsEditAction entered");
		
		// Load Session
        SessionBean session_data = (SessionBean) session.getAttribute("SessionData");
        // A missing session bean is replaced by an empty one, so the logon check below always
        // receives a bean.
        if(session_data == null)
            session_data = new SessionBean();

		// Ensure user has permission to run reports
    	String fwd = AuthUtil.checkLogonFunction(session_data, request, "MIREPORT");
		// A non-null result is the path to send the user to. The errors gathered in the session
		// bean are shown there, and the token is not renewed.
		if (fwd != null) { 
			saveErrors(request, session_data.getErrors());
			return new ActionForward(fwd, false) ; 
		} 
		else if (!isTokenValid(request)) {
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
			saveErrors(request, errors);
			resetToken(request);
			saveToken(request);
			return new ActionForward(mapping.getInput());
		}

		MIForm f 			= (MIForm) form; 
		
		String action = request.getParameter("action");
		logger.debug("==> Requested action: "+action);
		
		// an EB change status of 3 marks an entry as deleted
		if(action.equals("cancel"))
		{
			// Stores which console section to reopen before forwarding to MIAdminConsole; edits
			// made in the form are not saved.
			session.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY", "USER_GROUPS");
			action = "MIAdminConsole";
		}
		else if(action.equals("clear"))
		{
			// The pending entry is cleared and its defaults are set through getAgmb, giving a
			// non-excluded PERSON entry with no chosen person or LDAP code.
			f.setAgmb(null);
			f.getAgmb().setExcludeFlag(Boolean.FALSE);
			f.getAgmb().setSubjectTypeCode("PERSON");
			f.setEntityId(null);
			f.setLdapCode(null);
			action ="success";
		}
		else if(action.equals("addUserAccess"))
		{
			// first make sure the subject isn't already a member
			try {
				// Builds a subject from the search pick; its subject type decides which key the
				// duplicate check below compares.
				PersonSearchBean sub = PersonSearchBean.newPersonSearchBean(
						f.getUserAccessEntityId(),
						f.getUserAccessEntityType(),
						f.getUserAccessEntityDescription());
						
				boolean found = false;
				for(AccessGroupMembersBean a : f.getMemberList())
				{
					// A live member matches when its subject type is the same and then, by type:
					// ROLE compares the role code with the member's subject code; LDAP compares
					// the role code with the member's internal reference id, and a member with no
					// reference id never matches; any other type compares the person id with the
					// subject id. Example: an LDAP pick with code X matches a live LDAP member
					// whose reference id is X.
					if(a.getEBChangeStat()!= EntityBean.EBC_DELETE && sub.getSubjectType().equals(a.getSubjectTypeCode()) && (("ROLE".equals(sub.getSubjectType())) ? sub.getRoleCode().equals(a.getSubjectCode()) : ("LDAP".equals(sub.getSubjectType())) ? a.getInternalReferenceId() != null && a.getInternalReferenceId().equals(sub.getRoleCode()) : sub.getIpPerson().equals(a.getSubjectId())))
					{
						found = true;
						break;
					}
				}
				// A duplicate returns to the edit page through success with
				// error.group.member.exists, and the list is left unchanged.
				if (found) {
					errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.group.member.exists"));	
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("success");
				}
				// okay to add at least
				AccessGroupMembersBean agmb = newMemberFromSearch(sub);
				// The new member takes the id of the group being edited from the form's group
				// bean.
				agmb.setAccessGroupId(f.getAgb().getAccessGroupId());
				f.getMemberList().add(agmb);
				action ="success";
			}catch(Exception e) {
				logger.error("Unable to add member from search selection", e);
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
		}
		else if(action.equals("searchPerson"))
		{
			try {
				// Fills the form's search list from the search criteria; errors raised there go to
				// the failure forward.
				PeopleSearchProcess.fillSearchList(f, session_data);
			} catch(ActionErrorsException e) {
				saveErrors(request, e.getErrors());
				saveToken(request);
				return mapping.findForward("failure");
			}
			ArrayList<PersonSearchBean> searchList = f.getSearchList();
			
			Integer ae = null;
			// One GMT date serves as the start date for every member added in this pass.
			Date today = i4DateTime.getCurrentDate("GMT");
			
			// New members are collected first and appended after the loop, so each search row is
			// checked only against members that were in the list before this search.
			ArrayList<AccessGroupMembersBean> toAddList = new ArrayList<AccessGroupMembersBean>();
			for(PersonSearchBean sub : searchList)
			{
				boolean found = false;
				for(AccessGroupMembersBean a : f.getMemberList())
				{
					// Only live PERSON members are compared, by subject id against the search
					// row's person id.
					if(a.getEBChangeStat()!=EntityBean.EBC_DELETE && "PERSON".equals(a.getSubjectTypeCode()) && a.getSubjectId().equals(sub.getIpPerson()))
					{
						found = true;
						break;
					}
				}
				// add each person who is not a member yet
				if(!found)
				{
					AccessGroupMembersBean agm = new AccessGroupMembersBean();
					agm.setAccessGroupId(f.getAgb().getAccessGroupId());
					agm.setSubjectTypeCode("PERSON");
					agm.setSubjectId(sub.getIpPerson());
					agm.setStartDate(today);
					agm.setEndDate(Const.HIGH_DATE);
					agm.setExcludeFlag(Boolean.FALSE);
					agm.setSubjectDescription(sub.getFullName());
					toAddList.add(agm);
				}
			}
			//is there anybody to add?  if not, this is an error occurence (otherwise just add)
			f.getMemberList().addAll(toAddList);
			// An empty search result reports nothing and just reloads the page. Only a non-empty
			// result in which everyone is already a member gives the duplicate error. Example:
			// three found, all of them members, gives the error; zero found gives none.
			if(toAddList.size() == 0)
			{
				if(searchList.size() > 0) { // every selected person is already a member
					errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.group.member.exists"));	
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("success");
				}
			}
				
			action ="success";
		}
		else if(action.equals("addMemberGroup"))
		{
			Integer ae = null;
			try { ae = Integer.valueOf(request.getParameter("subAction")); } catch (Exception e) { /* missing or non-numeric group id is ignored */ }
			// An id that is missing, or equal to Const.ZERO, adds nothing but still forwards to
			// success.
			if(ae != null && !Const.ZERO.equals(ae))
			{
				for(AccessGroupMembersBean a : f.getMemberList())
				{
					if(a.getEBChangeStat() != EntityBean.EBC_DELETE && "GROUP".equals(a.getSubjectTypeCode()) && a.getSubjectId().equals(ae))
					{
						errors = new ActionErrors();
						errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.group.member.exists"));	
						saveErrors(request, errors);
						saveToken(request);
						return mapping.findForward("success");
					}
				}
				AccessGroupMembersBean agm = new AccessGroupMembersBean();
				agm.setAccessGroupId(f.getAgb().getAccessGroupId());
				agm.setSubjectTypeCode("GROUP");
				agm.setSubjectId(ae);
				agm.setStartDate(i4DateTime.getCurrentDate("GMT"));
				agm.setEndDate(Const.HIGH_DATE);
				agm.setExcludeFlag(Boolean.FALSE);
				// The description comes from the first entry in the form's group list with the
				// same id; with no match it stays unset.
				for(AccessGroupBean b : f.getGroupList())
				{
					if(ae.equals(b.getAccessGroupId()))
					{
						agm.setSubjectDescription(b.getShortDescription());
						break;
					}
				}
				f.getMemberList().add(agm);
			}
			action ="success";
		}
		else if (action.equals("addMemberRole"))
		{
			String newRole = request.getParameter("subAction");
			// A blank or missing role code adds nothing.
			if(newRole != null && newRole.trim().length()>0)
			{
				for(AccessGroupMembersBean a : f.getMemberList())
				{
					if(a.getEBChangeStat() != EntityBean.EBC_DELETE && "ROLE".equals(a.getSubjectTypeCode()) && newRole.equals(a.getSubjectCode())) {
						errors = new ActionErrors();
						errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.group.member.exists"));	
						saveErrors(request, errors);
						saveToken(request);
						return mapping.findForward("success");
					}
				}
				AccessGroupMembersBean agm = new AccessGroupMembersBean();
				agm.setAccessGroupId(f.getAgb().getAccessGroupId());
				agm.setSubjectTypeCode("ROLE");
				agm.setSubjectCode(newRole);
				agm.setStartDate(i4DateTime.getCurrentDate("GMT"));
				agm.setEndDate(Const.HIGH_DATE);
				agm.setExcludeFlag(Boolean.FALSE);
				try {
					// The role's display text is looked up for the form's primary org.
					agm.setSubjectDescription(OrgCache.getInstance().getOrgRefCodeDesc(f.getIpPrimaryOrg(), "ROLE", newRole));
				} catch (Exception e) {/* the description is left empty */}
				f.getMemberList().add(agm);
			}
			action ="success";
		}
		else if( action.equals("addMemberLdapGroup"))
		{
			String newRole = request.getParameter("subAction");
			if(newRole != null && newRole.trim().length()>0)
			{
				for(AccessGroupMembersBean a : f.getMemberList())
				{
					// A live LDAP member counts as a duplicate when its subject code and its
					// reference id are each either null or equal to the new code. A member with
					// both of them null therefore matches any code.
					if(a.getEBChangeStat() != EntityBean.EBC_DELETE && "LDAP".equals(a.getSubjectTypeCode()) && (a.getSubjectCode() == null || newRole.equals(a.getSubjectCode())) && (a.getInternalReferenceId() == null || newRole.equals(a.getInternalReferenceId())) ) {
						errors = new ActionErrors();
						errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.group.member.exists"));	
						saveErrors(request, errors);
						saveToken(request);
						return mapping.findForward("success");
					}
				}
				AccessGroupMembersBean agm = new AccessGroupMembersBean();
				agm.setAccessGroupId(f.getAgb().getAccessGroupId());
				agm.setSubjectTypeCode("LDAP");
				// LDAP members keep their group code in the internal reference id, not the subject
				// code, which is the field the duplicate checks read.
				agm.setSubjectCode(null);
				agm.setInternalReferenceId(newRole);
				agm.setStartDate(i4DateTime.getCurrentDate("GMT"));
				agm.setEndDate(Const.HIGH_DATE);
				agm.setExcludeFlag(Boolean.FALSE);
				
				RefCodeUtilBean ldapGrp = null;
				// The LDAP group list pairs the code in value2 with the description in value3; the
				// first match is used.
				for(int x = 0; x < f.getLdapGroups().size(); x++)
				{
					RefCodeUtilBean b = f.getLdapGroups().get(x);
					if(newRole.equals(b.getValue2()))
					{
						agm.setSubjectDescription(b.getValue3());
						break;
					}
				}
				
				f.getMemberList().add(agm);
			}			
			action ="success";
		}
		else if (action.equals("addTab"))
		{
			boolean found = false;
			for(ReportGroupEntityBean rge : f.getGroupTabList())
			{
				// A tab counts as present only when a live REPORTGROUP entry has the selected
				// tab's id. An entry marked deleted does not block adding the tab again as a new
				// entry.
				if("REPORTGROUP".equals(rge.getEntityTypeCode()) && f.getReportTab().equals(rge.getEntityId()))
				{
					if(rge.getEBChangeStat() != EntityBean.EBC_DELETE)
					{
						found = true;
						break;
					}
				}
			}
			if(!found)
			{
				ReportGroupEntityBean rge = new ReportGroupEntityBean();
				rge.setEntityTypeCode("REPORTGROUP");
				rge.setEntityId(f.getReportTab());
				// The new tab goes after the highest sequence among live tabs. Example: live tabs
				// at 1 and 4 plus a deleted tab at 7 give sequence 5.
				int maxSeq = 0;
				for(ReportGroupEntityBean t : f.getGroupTabList())
				{
					if(t.getEBChangeStat() != EntityBean.EBC_DELETE && t.getSequenceNumber().intValue() > maxSeq)
						maxSeq = t.getSequenceNumber();
				}
				rge.setSequenceNumber(maxSeq +1);
				// The start date comes from the system clock, not from the GMT date used for
				// members.
				rge.setStartDate(new java.sql.Date(System.currentTimeMillis()));
				rge.setPortletStatusCode("DEFAULT");
				f.getGroupTabList().add(rge);
			}
			action ="success";
		}
		else if(action.equals("deleteTab"))
		{
			// subAction carries the report group id to remove. Every live REPORTGROUP tab with
			// that id is marked deleted and left in the list.
			Integer ae = Integer.valueOf(request.getParameter("subAction"));
			for(ReportGroupEntityBean rge : f.getGroupTabList())
			{
				if("REPORTGROUP".equals(rge.getEntityTypeCode()) && rge.getEBChangeStat() != EntityBean.EBC_DELETE && ae.equals(rge.getEntityId()))
				{
					rge.setEBChangeStat(EntityBean.EBC_DELETE);
				}
			}
			action ="success";
		}
		else if(action.equals("add"))
		{
			boolean found = false;
			// check for submissions for addition of duplicate using the input drop down
			for(int x =0 ; x < f.getMemberList().size(); x++)
			{
				AccessGroupMembersBean a = f.getMemberList().get(x);
				// The duplicate check for the entry form compares by type. PERSON uses the form's
				// entityId. GROUP and ROLE use the pending bean's id or code. LDAP uses the same
				// null-or-equal rule as addMemberLdapGroup, against the form's ldapCode. Any other
				// type counts as a duplicate as soon as the types match.
				if(a.getEBChangeStat() != EntityBean.EBC_DELETE && a.getSubjectTypeCode().equals(f.getAgmb().getSubjectTypeCode()) &&
				( 
					("PERSON").equals(a.getSubjectTypeCode()) ?  a.getSubjectId().equals(f.getEntityId())
					: ("GROUP").equals(a.getSubjectTypeCode()) ? a.getSubjectId().equals(f.getAgmb().getSubjectId())
					: ("ROLE").equals(a.getSubjectTypeCode()) ? a.getSubjectCode().equals(f.getAgmb().getSubjectCode())
					: ("LDAP").equals(a.getSubjectTypeCode()) ? ( (a.getSubjectCode() == null || a.getSubjectCode().equals(f.getLdapCode())) && (a.getInternalReferenceId() == null || a.getInternalReferenceId().equals(f.getLdapCode())) )
					: true
				))
				{ found = true; break; }
			}
			if(found) {
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.group.member.exists"));	
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("success");
			}

			// get latest from the input drop down
			AccessGroupMembersBean agm = f.getAgmb();
			if("PERSON".equals(agm.getSubjectTypeCode())) {
				agm.setSubjectId(f.getEntityId());
				agm.setSubjectCode(null);
				// get description
				agm.setSubjectDescription(f.getName(agm.getSubjectId()));
			}
			else if("GROUP".equals(agm.getSubjectTypeCode())) {
				agm.setSubjectCode(null);
				AccessGroupBean b = null;
				// The description is looked up in getGroups, a different list from the
				// getGroupList that addMemberGroup searches.
				for(int p= 0 ; p < f.getGroups().size(); p++)
				{
					b = f.getGroups().get(p);
					if(b.getAccessGroupId().equals(agm.getSubjectId()))
					{
						agm.setSubjectDescription(b.getShortDescription());
						break;
					}
				}
			}
			else if("ROLE".equals(agm.getSubjectTypeCode()))
			{
				agm.setSubjectId(null);
				try {
					agm.setSubjectDescription(OrgCache.getInstance().getOrgRefCodeDesc(f.getIpPrimaryOrg(), "ROLE", agm.getSubjectCode()));
				} catch (Exception e) { logger.error(e);}
			}
			else if("LDAP".equals(agm.getSubjectTypeCode()))
			{
				agm.setSubjectCode(null);
				agm.setInternalReferenceId(f.getLdapCode());
				agm.setSubjectId(null);
									
				RefCodeUtilBean ldapGrp = null;
				for(int x = 0; x < f.getLdapGroups().size(); x++)
				{
					RefCodeUtilBean b = f.getLdapGroups().get(x);
					if(b.getValue2().equals(agm.getInternalReferenceId()))
					{
						agm.setSubjectDescription(b.getValue3());
						break;
					}
				}
			}
		
			// Adds the same object that was the pending entry. The reset below puts in a new
			// pending bean but keeps the chosen subject type, so the next entry starts on that
			// type.
			f.getMemberList().add(agm);
			// reset
			f.setAgmb(null); 
			f.getAgmb().setExcludeFlag(Boolean.FALSE); 
			f.getAgmb().setSubjectTypeCode(agm.getSubjectTypeCode());
			f.setEntityId(null);
			f.setLdapCode(null);

			action ="success";
		}
		else if(action.equals("delete") || action.equals("deleteMember"))
		{
			// Checkbox values are positions in the member list, given as strings.
			String[] chk = f.getChk();
			if(action.equals("deleteMember")) // a single member given by subAction
			{
				chk = new String[] { f.getSubAction() };
			}
			
			if(chk != null && chk.length != 0)
			{
				// mark the selected members as deleted
				for(int q = 0; q < chk.length; q++)
				{
					// Each value is parsed as an index into the member list. The member stays in
					// the list with delete status, so the positions of the other members stay
					// valid. Example: chk of "0" and "2" marks the first and third members.
					int sel = Integer.parseInt(chk[q]);
					f.getMemberList().get(sel).setEBChangeStat(EntityBean.EBC_DELETE); 
				}
				f.setChk(null);
			}
			else
			{
				// No selection gives error.noselection and leaves the list unchanged.
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.noselection"));	
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("success");
			}
			action ="success";
		}
		else if(action.equals("save"))
		{
			// A null result means the save succeeded. Any errors go to the failure forward with
			// the form's edits still in place.
			ActionErrors e = MIAdminProcess.saveGroup(f,session_data);
			if(e != null)
			{
				saveErrors(request, e);
				saveToken(request);
				return mapping.findForward("failure");
			}
			else
			{
				// On success the dashboard reload flag is set and the console reopens at the user
				// groups section.
				f.setReloadDashboard(true);
				session.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY", "USER_GROUPS");
				action = "MIAdminConsole";
			}
		}
		else if(action.startsWith("topNav"))
		{
			// Leaving through top navigation removes the session attribute named after this
			// mapping's form, dropping the unsaved edits.
			session.removeAttribute(mapping.getName());
		}

		saveToken(request);
        logger.info("MIAdminGroupsEditAction exiting with action: "+action);
        return mapping.findForward(action);
	}

	/**
	 * Builds a member from a search pick with today's GMT start date, the high end date and no
	 * exclusion; the subject type decides where the key goes.
	 */
	private AccessGroupMembersBean newMemberFromSearch(PersonSearchBean insert)
	{
		AccessGroupMembersBean agm = new AccessGroupMembersBean();
		agm.setSubjectTypeCode(insert.getSubjectType());
		agm.setSubjectDescription(insert.getFullName());
		agm.setStartDate(i4DateTime.getCurrentDate("GMT"));
		agm.setEndDate(Const.HIGH_DATE);
		agm.setExcludeFlag(Boolean.FALSE);
		
		if("ROLE".equals(insert.getSubjectType()))
		{
			// ROLE and LDAP members carry Const.ZERO as subject id. Their key is the role code,
			// held in the subject code for ROLE and in the internal reference id for LDAP.
			agm.setSubjectId(Const.ZERO);
			agm.setSubjectCode(insert.getRoleCode());
		}
		else if("GROUP".equals(insert.getSubjectType()))
		{
			// GROUP and PERSON picks both store the search row's person id as the subject id; any
			// other type gets no key.
			agm.setSubjectId(insert.getIpPerson());
		}
		else if("PERSON".equals(insert.getSubjectType()))
		{
			agm.setSubjectId(insert.getIpPerson());
		}
		else if("LDAP".equals(insert.getSubjectType()))
		{
			agm.setSubjectId(Const.ZERO);
			agm.setInternalReferenceId(insert.getRoleCode());
		}		
		return agm;
	}
	
}
