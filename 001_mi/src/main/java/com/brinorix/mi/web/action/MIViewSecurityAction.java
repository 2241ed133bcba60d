/*
 * Struts action behind the report view security page. After a logon check for the MIREPORT
 * function and a transaction token check, it reads the "action" request parameter and edits two
 * lists on the MIForm: the view access list and the column access list. Add branches build
 * AccessLevelBean entries for people or groups, refuse a live duplicate, and keep each list sorted
 * by description. Delete branches only flag entries with the delete change stat. The remaining
 * actions validate the view, save it and its security through MIViewProcess, and map the action to
 * a forward name. Every path that returns after the token check saves a fresh token for the page's
 * next submit.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.EntityBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.AccessGroupBean;
import com.brinorix.mi.process.MIGroupProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.PersonProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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
 * Struts action that edits the security of a report view.
 */
public final class MIViewSecurityAction extends Action
{
	
	private static final String cvsIdTag =
		"$Id: MIViewSecurityAction.java,v 1.24 2014/09/15 03:54:08 devuser Exp $";

	static Category log =
		Category.getInstance(MIViewSecurityAction.class.getName());
	/**
	 * Processes the report view security edits.
	 * @param mapping The ActionMapping used to select this instance.
	 * @param form The optional ActionForm bean for this request (if any).
	 * @param request The HTTP request we are processing.
	 * @param response The HTTP response we are creating.
	 * @return An ActionForward describing the response.
	 * @exception IOException if an input/output error occurs.
	 * @exception ServletException if a servlet exception occurs.
	 */
	public ActionForward execute(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws IOException, ServletException
	{
		SessionBean logon;
		ActionErrors errors = null;
		HttpSession session = request.getSession();
		String action = null;
		String errorRet = null;

		log.info("MIViewSecurityAction entered");
		
		logon = (SessionBean)session.getAttribute("SessionData");
		// A missing session bean becomes an empty SessionBean, so the function check below runs on
		// it rather than on null.
		if(logon==null) logon = new SessionBean();
		
		// A non-null result is the path to send the user to; the check's errors are kept on the
		// session bean and are copied to the request before leaving.
		errorRet = AuthUtil.checkLogonFunction(logon, request, 
						"MIREPORT");
		if(errorRet!=null)
		{
			saveErrors(request, logon.getErrors());
			return new ActionForward(errorRet,true);	//redirect to errorRet
		}
		
		// A stale or repeated submit fails the Struts token check; a new token is issued and the
		// input page is shown again with the error, so nothing in the form is changed.
		if (!isTokenValid(request))
		{
			errors = new ActionErrors();
			errors.add(
				ActionErrors.GLOBAL_MESSAGE, 
				new ActionError("error.transaction.token"));
			saveErrors(request, errors);
			resetToken(request);
			saveToken(request);
			
			return (new ActionForward(mapping.getInput()));
		}

		MIForm miForm = (MIForm)form;
		
		// The action parameter picks one branch below; most branches rewrite it to the name of the
		// forward returned at the end.
		action = request.getParameter("action");
		log.debug("==> Requested action: " + action);

		if(action.equals("refresh"))
		{
			//in access level edit mode, existing read-only entries
			//are marked as deleted (change stat 3)
			if("ACCESSLEVELEDIT".equals(miForm.getRvb().getAccessCode()))
			{
				for(int i=0;i<miForm.getAccessLevelList().size();i++)
				{
					AccessLevelBean elb =
					miForm.getAccessLevelList().get(i);
					
					if("READ".equals(elb.getAccessLevelCode()))
					{
						elb.setEBChangeStat(EntityBean.EBC_DELETE);
					}
				}
			}
			action = "success";
		}
		else if(action.equals("deleteMember"))
		{
			// subAction carries the access group id of the entry to remove, and a non-numeric
			// value makes parseInt throw NumberFormatException. Every entry with that id is
			// flagged, not only the first.
			int subjectId = Integer.parseInt(request.getParameter("subAction"));

			AccessLevelBean elb;
			AccessLevelBean elb_ret = null;
			for(int i=0;i<miForm.getAccessLevelList().size();i++)
			{
				elb = miForm.getAccessLevelList().get(i);
				if(elb.getAccessGroupId().equals(subjectId))
				{
					elb.setEBChangeStat(EntityBean.EBC_DELETE);
				}
			}
			// Clearing alb and alb2 drops the group selections that addGroup and addColGroup read.
			miForm.setAlb(null);
			miForm.setAlb2(null);
			
			action = "success";
		}
		else if(action.equals("deleteColMember"))
		{
			int subjectId = Integer.parseInt(request.getParameter("subAction"));

			AccessLevelBean elb = null;
			// The loop stops at the first live matching entry, so only one entry is marked.
			for(int i=0;i<miForm.getColAccessList().size();i++)
			{
				elb = (AccessLevelBean)miForm.getColAccessList().get(i);
				if(elb.getEBChangeStat()!=EntityBean.EBC_DELETE && elb.getAccessGroupId().equals(subjectId))
				{
					elb.setEBChangeStat(EntityBean.EBC_DELETE);
					break;
				}
			}
			miForm.setAlb(null);
			miForm.setAlb2(null);
			
			action = "success";
		}
		else if(action.equals("finish"))
		{
			//finish and save
			action = "save";
		} 
		else if(action.equals("addUserAccess") )
		{
			try
			{
				// The person or group chosen in the user lookup fields is wrapped as a
				// PersonSearchBean, and its subject type and id are compared against each entry
				// whose change stat is not 3 to find a duplicate.
				PersonSearchBean psb = PersonSearchBean.newPersonSearchBean(
								miForm.getUserAccessEntityId(),
								miForm.getUserAccessEntityType(),
								miForm.getUserAccessEntityDescription()
						);
				AccessLevelBean elb;
				boolean bFound = false;
		
				//check if this subject has already been added
				Iterator i = miForm.getAccessLevelList().iterator();
				while(i.hasNext())
				{
					elb = (AccessLevelBean)i.next();
					if(3 != elb.getEBChangeStat())
					{
						if(
							(psb.getSubjectType().equals(elb.getAccessSubjectCode()))
									&&
							(psb.getIpPerson().equals(elb.getAccessGroupId()))
							)
						{
							bFound = true;
							break;
						}
					}
				}
				
				// A duplicate leaves the list unchanged and returns to the page with an error
				// under the ACCESS key.
				if(bFound)
				{
					errors = new ActionErrors();
					errors.add(
						"ACCESS", 
						new ActionError("error.content.access.exists"));
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("success");
					
				}
				else
				{
					// New entries get UPDATE when the view's access code is ACCESSLEVELEDIT and
					// READ otherwise. For example, adding a person to an ACCESSLEVELEDIT view
					// gives an UPDATE entry of type REPORTVIEW carrying the view's id.
					elb = new AccessLevelBean();
					elb.setAccessGroupId(psb.getIpPerson());
					//set auth level based on view access level
					if("ACCESSLEVELEDIT".equals(miForm.getRvb().getAccessCode()))
					{
						elb.setAccessLevelCode("UPDATE");
					}
					else
					{
						elb.setAccessLevelCode("READ");
					}
					elb.setAccessSubjectCode(psb.getSubjectType());
					elb.setEntityTypeCode("REPORTVIEW");	
					elb.setEntityId(miForm.getRvb().getViewId());
					elb.setEntityDescription(psb.getFullName());
					 
					miForm.getAccessLevelList().add(elb);
					// putAccessSubject records the subject's display data in the form's access map
					// under its id. It can throw ActionErrorsException, which the catch below
					// turns into the failure forward.
					putAccessSubject(elb, miForm);
				    UtilComparator comparator = 
				    		new UtilComparator("EntityDescription");
				    comparator.setCaseSensitive(false);
				    // Sorting by EntityDescription, ignoring case, keeps the list in name order
				    // after each add.
				    UtilArray.sortList(miForm.getAccessLevelList(), comparator);

					action = "success";
					miForm.setAlb(null);
				}
			}
			catch(Exception e)
			{
				// Any exception from building the search bean, loading subject data or sorting
				// ends here with a generic process error.
				log.error("addUserAccess failed", e);
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
		}
		else if(action.equals("addUserColAccess") )
		{
			try
			{
				// Same steps as addUserAccess, applied to the column access list; the new entry is
				// still registered in the form's access map.
				PersonSearchBean psb = PersonSearchBean.newPersonSearchBean(
								miForm.getUserAccessEntityId(),
								miForm.getUserAccessEntityType(),
								miForm.getUserAccessEntityDescription()
						);
				AccessLevelBean elb;
				boolean bFound = false;
		
				//check if this subject has already been added
				Iterator i = miForm.getColAccessList().iterator();
				while(i.hasNext())
				{
					elb = (AccessLevelBean)i.next();
					if(3 != elb.getEBChangeStat())
					{
						if(
							(psb.getSubjectType().equals(elb.getAccessSubjectCode()))
									&&
							(psb.getIpPerson().equals(elb.getAccessGroupId()))
							)
						{
							bFound = true;
							break;
						}
					}
				}
				
				if(bFound)
				{
					errors = new ActionErrors();
					errors.add(
						"ACCESS", 
						new ActionError("error.content.access.exists"));
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("success");
					
				}
				else
				{
					elb = new AccessLevelBean();
					elb.setAccessGroupId(psb.getIpPerson());
					//set auth level based on view access level
					if("ACCESSLEVELEDIT".equals(miForm.getRvb().getAccessCode()))
					{
						elb.setAccessLevelCode("UPDATE");
					}
					else
					{
						elb.setAccessLevelCode("READ");
					}
					elb.setAccessSubjectCode(psb.getSubjectType());
					elb.setEntityTypeCode("REPORTVIEW");	
					elb.setEntityId(miForm.getRvb().getViewId());
					elb.setEntityDescription(psb.getFullName());	 
					miForm.getColAccessList().add(elb);
					putAccessSubject(elb, miForm);
				    UtilComparator comparator = 
				    		new UtilComparator("EntityDescription");
				    comparator.setCaseSensitive(false);
				    UtilArray.sortList(miForm.getColAccessList(), comparator);

					action = "success";
					miForm.setAlb(null);
				}
			}
			catch(Exception e)
			{
				log.error("addUserColAccess failed", e);
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
		}
		else if(action.equals("addPerson"))
		{
			// subAction names the target list: access for the view list, colAccess for the column
			// list.
			String screen = request.getParameter("subAction");
			
			List accessList = null;
			if("access".equals(screen))
			{
				accessList = miForm.getAccessLevelList();
			}
			else if("colAccess".equals(screen))
			{
				accessList = miForm.getColAccessList();
			}
			
			// dupe records whether any search result was already present as a live PERSON entry;
			// that person is skipped while the others are still added.
			boolean dupe = false;
			List searchList = miForm.getSearchList();
			Iterator i = searchList.iterator();
			AccessLevelBean elb = null;
			// New entries are gathered in addList and appended after the scan, so each search
			// result is checked only against entries that were in the list before this request.
			List addList = new ArrayList();
			while(i.hasNext())
			{
				PersonSearchBean psb = (PersonSearchBean)i.next();
				
				boolean bFound = false;
			
				//check if this subject has already been added
				Iterator j = accessList.iterator();
				
				while(j.hasNext())
				{
					elb = (AccessLevelBean)j.next();
					if(3 != elb.getEBChangeStat())
					{
						if(
								("PERSON".equals(
										(elb.getAccessSubjectCode())))
										&&
										(psb.getIpPerson().equals(elb.getAccessGroupId()))
							)
						{
							bFound = true;
							break;
						}
					}
				}
				if(bFound)
				{
					dupe = true;
				}
				else	//person isn't there: add to list.
				{
					
					elb = new AccessLevelBean();
					elb.setAccessGroupId(psb.getIpPerson());
					//set auth level based on view access level
					if("ACCESSLEVELEDIT".equals(miForm.getRvb().getAccessCode()))
					{
						elb.setAccessLevelCode("UPDATE");
					}
					else
					{
						elb.setAccessLevelCode("READ");
					}
					elb.setAccessSubjectCode("PERSON");
					elb.setEntityTypeCode("REPORTVIEW");
					elb.setEntityId(miForm.getRvb().getViewId());
					elb.setEntityDescription(psb.getFullName());
					
					addList.add(elb);
				}
			}
			accessList.addAll(addList);
			// On a duplicate the method returns right after appending, so the sort and the
			// clearing of alb and alb2 below do not run on that path.
			if(dupe)
			{
				ActionErrors errs = new ActionErrors();
				errs.add(
					"ACCESS", 
					new ActionError("error.content.access.exists"));
					saveErrors(request, errs);
					saveToken(request);
					return mapping.findForward("success");
			}
		    UtilComparator comparator = 
	    		new UtilComparator("EntityDescription");
		    comparator.setCaseSensitive(false);
		    UtilArray.sortList(accessList, comparator);

	    	miForm.setAlb(null);
	    	miForm.setAlb2(null);
			action = "success";
		}
		else if(action.equals("addGroup"))
		{
			//check to see if it's already there
			AccessLevelBean elb;
			// The group to add is the one selected in alb; a live GROUP entry with the same id
			// counts as a duplicate.
			boolean bFound = false;
		
			//check if this subject has already been added
			Iterator i = miForm.getAccessLevelList().iterator();
			while(i.hasNext())
			{
				elb = (AccessLevelBean)i.next();
				if(3 != elb.getEBChangeStat())
				{
					if(
						("GROUP".equals(elb.getAccessSubjectCode()))
								&&
								miForm.getAlb().getAccessGroupId().equals(elb.getAccessGroupId())
							)
					{
						bFound = true;
						break;
					}
				}
			}
			
			if(bFound)
			{
				ActionErrors errs = new ActionErrors();
				errs.add(
					"ACCESS", 
					new ActionError("error.content.access.exists"));
					saveErrors(request, errs);
					saveToken(request);
					return mapping.findForward("success");
				
			}
			else
			{
				elb = new AccessLevelBean();
				elb.setAccessGroupId(miForm.getAlb().getAccessGroupId());
				if("ACCESSLEVELEDIT".equals(miForm.getRvb().getAccessCode()))
				{
					elb.setAccessLevelCode("UPDATE");
				}
				else
				{
					elb.setAccessLevelCode("READ");
				}
				elb.setAccessSubjectCode("GROUP");
				elb.setEntityTypeCode("REPORTVIEW");
				elb.setEntityId(miForm.getRvb().getViewId());
				
				//find the group name, if we can
				Iterator j = miForm.getGroupList().iterator();
				while(j.hasNext())
				{
					AccessGroupBean agb = (AccessGroupBean)j.next();
					if(elb.getAccessGroupId().equals(agb.getAccessGroupId()))
					{
						elb.setEntityDescription(agb.getShortDescription());
						break;
					}
				}
				// Unlike the user branches, this branch makes no access map entry for the group.
				miForm.getAccessLevelList().add(elb);
			    UtilComparator comparator = 
		    		new UtilComparator("EntityDescription");
			    comparator.setCaseSensitive(false);
			    UtilArray.sortList(miForm.getAccessLevelList(), comparator);

		    	miForm.setAlb(null);
		    	miForm.setAlb2(null);
				action = "success";
			}
	
	
	
		}
		else if(action.equals("addColGroup"))
		{
			//check to see if it's already there
			AccessLevelBean elb;
			// Same steps as addGroup, but this branch reads the selection from alb2 and works on
			// the column access list.
			boolean bFound = false;
		
			//check if this subject has already been added
			Iterator i = miForm.getColAccessList().iterator();
			while(i.hasNext())
			{
				elb = (AccessLevelBean)i.next();
				if(3 != elb.getEBChangeStat())
				{
					if(
						("GROUP".equals(elb.getAccessSubjectCode()))
								&&
								miForm.getAlb2().getAccessGroupId().equals(elb.getAccessGroupId())
							)
					{
						bFound = true;
						break;
					}
				}
			}
			
			if(bFound)
			{
				ActionErrors errs = new ActionErrors();
				errs.add(
					"ACCESS", 
					new ActionError("error.content.access.exists"));
					saveErrors(request, errs);
					saveToken(request);
					return mapping.findForward("success");
				
			}
			else
			{
				elb = new AccessLevelBean();
				elb.setAccessGroupId(miForm.getAlb2().getAccessGroupId());
				// Column group entries are always READ, whatever the view's access code.
				elb.setAccessLevelCode("READ");
				elb.setAccessSubjectCode("GROUP");
				elb.setEntityTypeCode("REPORTVIEW");
				elb.setEntityId(miForm.getRvb().getViewId());
				
				//find the group name, if we can
				Iterator j = miForm.getGroupList().iterator();
				while(j.hasNext())
				{
					AccessGroupBean agb = (AccessGroupBean)j.next();
					if(elb.getAccessGroupId().equals(agb.getAccessGroupId()))
					{
						elb.setEntityDescription(agb.getShortDescription());
						break;
					}
				}
				miForm.getColAccessList().add(elb);
			    UtilComparator comparator = 
		    		new UtilComparator("EntityDescription");
			    comparator.setCaseSensitive(false);
			    UtilArray.sortList(miForm.getColAccessList(), comparator);

		    	miForm.setAlb(null);
		    	miForm.setAlb2(null);
				action = "success";
			}
	
	
	
		}
		else if("MIAdminConsole".equals(action))
		{
			// The session attribute tells the admin console which section to open; action stays
			// MIAdminConsole and is used as the forward name.
			session.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY", "DATA_VIEWS");
		}
		else if(action.equals("csvPreview"))
		{
			// Records that the CSV preview was entered from view security, then forwards to
			// MICsvPreview.
			miForm.setCsvEntry(MIForm.CSVEditEntry.CSVVIEWSECURITY);

			action = "MICsvPreview";
		}
		else
		{
			// Any other action saves. Unless the view is UNSECURE, at least one live entry in the
			// view access list must hold DELETE level. With none, nothing is saved and the page
			// returns with the editreq error.
			if(!"UNSECURE".equals(miForm.getRvb().getAccessCode()))
			{
				boolean deleteFound = false;
				AccessLevelBean elb = null;
				for(int i=0;i<miForm.getAccessLevelList().size();i++)
				{
					elb = miForm.getAccessLevelList().get(i);
					if(elb.getEBChangeStat()==EntityBean.EBC_DELETE) continue;
					if("DELETE".equals(elb.getAccessLevelCode()))
					{
						deleteFound = true;
						break;
					}
				}
				if(!deleteFound)
				{
					errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE, 
						new ActionError("error.content.access.editreq"));
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("success");
				}
			}
			// The view is saved before its security. An error from either save ends the request
			// with the failure forward, so security is not written when the view save fails.
			errors = MIViewProcess.saveView(null, miForm, logon);
			if(errors != null)
			{
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			errors = MIViewProcess.saveViewSecurity(
									miForm.getRvb(),
									miForm.getAccessLevelList(),
									miForm.getColAccessList(),
									logon);
			if(errors != null)
			{
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			
			// Navigation actions map to the next page's forward name. A topNav action drops the
			// form bean from the session under the mapping's name and forwards by its own name.
			if (action.equals("next"))
			{
				action = "MIViewSummary";
			} 
			else if (action.equals("back"))
			{
				action = "MIViewFields";
			} 
			else if (action.equals("close"))
			{
				action = "MIDataSource";
			} 
			else if (action.startsWith("topNav"))
			{
				session.removeAttribute(mapping.getName());
			}
		}

		//Save this token for use on next request

		saveToken(request);
		
		log.info("MIViewSecurityAction exiting with action: " + 
			action);
		// Each action value reaching here must match a forward in the mapping; Struts findForward
		// returns null for an unknown name.
		return mapping.findForward(action);
	}
	
	/**
	 * Loads display data for a newly added access subject and stores it in the form's access map,
	 * keyed by the subject id. A GROUP subject gets a PersonSearchBean built from the group name;
	 * any other subject is loaded as a person, and its email address is added. Load failures reach
	 * the caller as ActionErrorsException.
	 */
	private void putAccessSubject(AccessLevelBean elb, MIForm form) throws ActionErrorsException
	{
		if("GROUP".equals(elb.getAccessSubjectCode()))
		{
			String groupName = MIGroupProcess.loadGroupName(null, elb.getAccessGroupId());
			PersonSearchBean psb = new PersonSearchBean();
			psb.setFullName(groupName);
			psb.setIpPerson(elb.getAccessGroupId());
			psb.setSubjectType("GROUP");
			form.getAccessMap().put(elb.getAccessGroupId(), psb);
		}
		else
		{
			PersonSearchBean psb = PersonProcess.loadPersonSearchBean(null, elb.getAccessGroupId());
			psb.setEmailAddress(MIReportProcess.loadEmailAddress(null, psb.getIpPerson()));
			form.getAccessMap().put(psb.getIpPerson(), psb);
		}
	}
}
