/*
 * Struts action behind the content-category add/edit screen. It first checks logon for
 * CONTENTACCESS and the transaction token, then branches on the "action" request parameter. Most
 * branches edit the MIForm's access-level list, expert fields or category bean, while "submit"
 * validates and saves through MIAdminProcess.saveCategory. This code never removes entries from
 * the access list: deletion sets EBC_DELETE, and each duplicate check skips entries with that
 * status. A new token is saved on every path past the token check, and the final action value,
 * often rewritten by a branch, is used as the forward name.
 */
package com.brinorix.mi.web.action;

import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.EntityBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.process.PeopleSearchProcess;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.Const;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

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
 * Handle the add/edit for Content Categories
 */


public final class MIAdminCategoryEditAction extends Action {
	private static final String revision="$Id$";

  /**
   * Log4j category for this action.
   */
    static Category logger = Category.getInstance(MIAdminCategoryEditAction.class.getName());

  public ActionForward execute(ActionMapping mapping,
                              ActionForm form,
                              HttpServletRequest request,
                              HttpServletResponse response)
    throws IOException, ServletException {

    ActionErrors errors=null;

    HttpSession session=request.getSession();

    logger.info("MIAdminCategoryEditAction entered");

    //  Check for errors and whether session timed out in either jsp or initial Action
    SessionBean sess=(SessionBean)session.getAttribute("SessionData");
    // An empty SessionBean stands in when the session has none, so the logon check below always
    // receives a bean and can record its errors on it.
    if (sess==null) {sess= new SessionBean();}

    // A non-null result is the path to redirect to, and the errors to show are read from sess.
    String forwardParm=AuthUtil.checkLogonFunction( sess,  request,  "CONTENTACCESS");
    if (forwardParm!=null){
    	saveErrors(request,sess.getErrors());
    	return new ActionForward(forwardParm,false);
    }
    // Only process if session token is valid
    if (!isTokenValid(request)){
  	    // A missing or reused token stops processing and returns the user to the input page with
  	    // an error.
  	    errors=new ActionErrors();
   	    errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.transaction.token"));
    	saveErrors(request,errors);
    	// Reset and save a new token
    	resetToken(request);
    	// Resetting and then saving gives the page a fresh token, so the user's next post can pass
    	// the check above.
    	saveToken(request);
    	return(new ActionForward(mapping.getInput()));
    }
	MIForm forma=(MIForm)form;

	String action=request.getParameter("action");
	logger.debug("==> Requested action: "+action);
	// Validation failures in the branches below forward here, so the user sees the same edit page
	// again with the error.
	String forwardPage="success";
	//cancel out of edit
	 if (action.equals("cancel")) {
		session.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY", "CONTENT_CATEGORIES");
		// Cancel goes to the admin console with the content categories section marked as open.
		action="MIAdminConsole";
	}
	// Add a Permission to category
	else if(action.equals("addAccess")) {
		MIForm form1=forma;
		boolean found=false;
		AccessLevelBean alb=null;
		for(int i=0;i<form1.getAccessLevelList().size();i++){
			alb=form1.getAccessLevelList().get(i);
			if (alb.getEBChangeStat()!=EntityBean.EBC_DELETE){
				if (alb.getAccessSubjectCode().equals(form1.getAlb().getAccessSubjectCode())){
					// For PERSON entries the group id field holds the person id, so the candidate
					// id comes from accessIpPerson; other subjects compare the pending bean's
					// group id. For example, PERSON with accessIpPerson 42 matches a live PERSON
					// entry whose group id is 42.
					if (alb.getAccessGroupId().equals("PERSON".equals(form1.getAlb().getAccessSubjectCode())?form1.getAccessIpPerson():form1.getAlb().getAccessGroupId())){
						found=true;
						break;
					}
				}
			}
		}
		// On a duplicate the token is saved again before returning, because returning early skips
		// the save at the end of execute.
		if (found){
	    	errors=new ActionErrors();
   	    	errors.add("ACCESS", new ActionError("error.content.access.exists"));
    	    saveErrors(request,errors);
    	    saveToken(request);
    	    return mapping.findForward(forwardPage);
		}
    	// The form's pending bean is added to the list itself, not copied, which is why the form's
    	// bean is replaced afterwards instead of being reused.
    	alb=form1.getAlb();
    	if ("PERSON".equals(alb.getAccessSubjectCode())){
    		Integer ippers=form1.getAccessIpPerson();
    		alb.setAccessGroupId(ippers);
    		// Stores the display name against the person id so the page can label the new entry.
    		form1.setName(ippers, form1.getAccessName());
    	}
		form1.getAccessLevelList().add(alb);

		// Blank these out so that the selection are removed
		form1.setChk(null);
		form1.setAlb(null);
		form1.getAlb().setAccessSubjectCode("PERSON");
		action="success";
    }
	// Delete a selected permission // Also delete a single member
	else if(action.equals("deleteAccess") || action.equals("deleteMember")) {
		MIForm form1=forma;
		String[] selectedItems=form1.getChk();
		// Just mark a single permission for deletion
		if (action.equals("deleteMember")){
			// A single-member delete takes its one list index from subAction instead of the
			// checkbox selection.
			selectedItems=new String[]{form1.getSubAction()};
		}
		if ((selectedItems==null) || (selectedItems.length==0)){
			errors=new ActionErrors();
			errors.add("ACCESS", new ActionError("error.noselection"));
			saveErrors(request,errors);
			saveToken(request);
			return mapping.findForward(forwardPage);
		}
		int ind;
		AccessLevelBean alb=null;
		for(int i=0;i<selectedItems.length;i++) {
			// Each selected value is a list index as text; for example, {"0","2"} marks entries 0
			// and 2. Because nothing is removed, the other indexes stay valid for the page.
			ind=Integer.parseInt(selectedItems[i]);
			alb=form1.getAccessLevelList().get(ind);
			alb.setEBChangeStat(EntityBean.EBC_DELETE);
		}
		// Blank these out so that the selection are removed
		form1.setChk(null);
		form1.setAlb(null);
		form1.getAlb().setAccessSubjectCode("PERSON");
		action="success";
    }
	// Clears out current selections
	else if(action.equals("clearAccess")){
		MIForm form1=forma;
		// Blank these out so that the selection are removed
		form1.setChk(null);
		form1.setAlb(null);
		form1.getAlb().setAccessSubjectCode("PERSON");
		action="success";
	}
	// Save the category
	else if(action.equals("submit")) {
		MIForm form1=forma;
		ContentManagementBean cmb=form1.getCmb();
		// Make sure some permission is selected for EDIT
		if ("ACCESSLEVEL".equals(cmb.getLoginAccessCode())){
			boolean okay=false;
			AccessLevelBean alb=null;
			for(int i=0;i<form1.getAccessLevelList().size();i++) {
				alb=form1.getAccessLevelList().get(i);
				if (alb.getEBChangeStat()!=EntityBean.EBC_DELETE){
					if ("DELETE".equals(alb.getAccessLevelCode())){
						okay=true;
						break;
					}
				}
			}
			if (!okay){
		    	errors=new ActionErrors();
		    	errors.add("ACCESS", new ActionError("error.content.access.editreq"));
		    	saveErrors(request,errors);
		    	saveToken(request);
		    	return mapping.findForward(forwardPage);
			}
		}
		// Get rid of null cases
		if (cmb.getVersionHistoryRequiredFlag()==null){cmb.setVersionHistoryRequiredFlag(Boolean.FALSE);}
		// The flag is unboxed here, which relies on the null default set on the line above.
		if (cmb.getVersionHistoryRequiredFlag()){

			int maxSize=0;
			try{
				// The page gives the size in KB, so "50" becomes 51200 bytes. Empty or non-numeric
				// input leaves 0, which is then stored.
				maxSize=Integer.parseInt(form1.getContentMaxSize())*1024;  // Convert to bytes
			}catch(Exception e){;}  // Just eat it
			cmb.setMaxSize(new Integer(maxSize));
		}else{
			// Reset to null
			cmb.setMaxSize(null);
			// With version history off, both the size and display-count limits are stored as null.
			cmb.setMaxDisplayCount(null);
		}
		
		// Save the expert
		if (cmb.getApprovalFlag() && "PERSON".equals(cmb.getExpertTypeCode())){
			// A PERSON expert is kept on the form as expertPrsn until submit. A GROUP expert is
			// written straight into the category bean by the "expert" branch.
			cmb.setExpertId(form1.getExpertPrsn());
		}


		// A null result means the save succeeded; otherwise the errors are shown on the failure
		// forward.
		errors=MIAdminProcess.saveCategory(form1,sess);
	    if (errors!=null){
	    	saveErrors(request,errors);
	    	saveToken(request);
	    	return mapping.findForward("failure");
	    }
	    // Need to refresh the dashboard and favorites
	    form1.setReloadDashboard(true);
	    form1.setReloadFavourites(true);


	    // After a save the console opens on the content categories section, the same as for
	    // cancel.
	    session.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY", "CONTENT_CATEGORIES");
		action="MIAdminConsole";
	}
	// Add a user to selected content category
	else if(action.equals("addUserAccess")) {
		MIForm form1=forma;
		PersonSearchBean psb=null;
		try{
			// The page posts the chosen entity's id, type and description, and the duplicate check
			// matches the subject type plus the person id held in the group id.
			psb=PersonSearchBean.newPersonSearchBean(form1.getUserAccessEntityId(),form1.getUserAccessEntityType(),form1.getUserAccessEntityDescription());
			// Search for existing
			boolean found=false;
			for(Iterator i=form1.getAccessLevelList().iterator();i.hasNext();){
				AccessLevelBean alb=(AccessLevelBean)i.next();
				if (alb.getEBChangeStat()!=EntityBean.EBC_DELETE){
					if (psb.getSubjectType().equals(alb.getAccessSubjectCode())){
						if (alb.getAccessGroupId().equals(psb.getIpPerson())){
							found=true;
							break;
						}
					}
				}
			}
			if (found){
		    	errors=new ActionErrors();
	   	    	errors.add("ACCESS", new ActionError("error.content.access.exists"));
	    	    saveErrors(request,errors);
	    	    saveToken(request);
	    	    return mapping.findForward("success");
			}
			// Add a new bean
			AccessLevelBean alb=new AccessLevelBean();
			// New entries get READ access on the CONTENT entity of the category being edited; the
			// page can raise the level later.
			alb.setAccessGroupId(psb.getIpPerson());
			alb.setAccessSubjectCode(psb.getSubjectType());
			alb.setEntityDescription(psb.getFullName());
			alb.setEntityTypeCode("CONTENT");
			alb.setEntityId(form1.getCmb().getContentManagementId());
			alb.setAccessLevelCode("READ");
			form1.getAccessLevelList().add(alb);
			form1.setName(psb.getIpPerson(), psb.getFullName());
			// Now resort the users list
			UtilComparator uc=new UtilComparator("EntityDescription");
			uc.setCaseSensitive(false);  // Don't care about case
			// Re-sorts the whole list by EntityDescription, ignoring case, so the new person
			// appears in name order.
			UtilArray.sortList(form1.getAccessLevelList(),uc);
		}catch(Exception ee){;
			// Any exception in this branch, including one from building the search bean, is logged
			// and the failure forward is used.
			logger.error("addUserAccess failed", ee);
			errors=new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"));
			saveErrors(request,errors);
			saveToken(request);
						
			return mapping.findForward("failure");
		}
		action="success";
    }
	// Add an expert person
	else if(action.equals("expert")) {
		MIForm form1=forma;
		ContentManagementBean cmb=form1.getCmb();
		// The expert search result is applied at once for groups, but held on the form for
		// persons.
		PersonSearchBean psb=PersonSearchBean.newPersonSearchBean(form1.getUserAccessEntityId(),form1.getUserAccessEntityType(),form1.getUserAccessEntityDescription());
		if (psb!=null){
			if ("GROUP".equals(psb.getSubjectType())){
				cmb.setExpertId(psb.getIpPerson());
			}else{
				form1.setExpertPrsn(psb.getIpPerson());
				form1.setExpertName(psb.getFullName());
			}
			form1.getCmb().setExpertTypeCode(psb.getSubjectType());
		}
		action="success";
    }
	// Handle the results of a person search (access or expert)
	else if(action.equals("searchPerson")) {
		MIForm form1=forma;
		try{
			// Fills the form's search list from the search criteria; errors come back inside
			// ActionErrorsException.
			PeopleSearchProcess.fillSearchList(form1,sess);
		}catch(ActionErrorsException e){
			saveErrors(request,e.getErrors());
			saveToken(request);
			return mapping.findForward("failure");
		}
		// subAction tells whether the search was run for access entries or for the expert.
		String from=request.getParameter("subAction");
		if ("access".equals(from)){
			ArrayList users=form1.getSearchList();   // List of users from search
			// New entries gather in bq and are added together after the loop. Its size also shows
			// whether the search found anyone not already listed.
			ArrayList bq=new ArrayList();
			PersonSearchBean psb=null;
			for(Iterator i=users.iterator();i.hasNext();){
				psb=(PersonSearchBean)i.next();
				// Search for existing
				boolean found=false;
				for(Iterator ii=form1.getAccessLevelList().iterator();ii.hasNext();){
					AccessLevelBean alb=(AccessLevelBean)ii.next();
					if (alb.getEBChangeStat()!=EntityBean.EBC_DELETE){
						if ("PERSON".equals(alb.getAccessSubjectCode())){
							if (alb.getAccessGroupId().equals(psb.getIpPerson())){
								found=true;
								break;
							}
						}
					}
				}
				if (!found){
					// Add a new bean
					AccessLevelBean alb=new AccessLevelBean();
					alb.setEntityTypeCode("CONTENT");
					alb.setEntityId(form1.getCmb().getContentManagementId());
					alb.setAccessSubjectCode("PERSON");
					alb.setAccessGroupId(psb.getIpPerson());
					alb.setAccessLevelCode("READ");
					bq.add(alb);
					// Set the Name of the person
					form1.setName(psb.getIpPerson(), psb.getFullName());
				}

			}  // For

			// Now if all were dupes then just return
			if ((users.size() > 0) && (bq.size()==0)){
		    	// The error appears only when the search returned people and every one was already
		    	// present. For example, 3 results all listed gives the error, while 0 results adds
		    	// nothing and gives no error.
		    	errors=new ActionErrors();
	   	    	errors.add("ACCESS", new ActionError("error.content.access.exists"));
	    	    saveErrors(request,errors);
	    	    saveToken(request);
	    	    return mapping.findForward("success");
			}
			// Now add this to master list
			form1.getAccessLevelList().addAll(bq);
		}else if ("expert".equals(from)){
			PersonSearchBean psb=null;
			// For an expert, only the first search result is used, and an empty result leaves the
			// expert unchanged.
			if (form1.getSearchList().size()>0){
				psb=form1.getSearchList().get(0);
			}
			if (psb!=null){
				form1.setExpertPrsn(psb.getIpPerson());
				form1.setExpertName(psb.getFullName());
			}
		}

		action="success";
    }
	// Add a Group permission to category
	else if(action.equals("addGroupAccess")) {
		MIForm form1=forma;
		Integer groupId=null;
		try{
			// The group id arrives in subAction. Non-numeric text leaves it null, and null or a
			// value equal to Const.ZERO makes the branch add nothing and show no error.
			groupId=Integer.valueOf(request.getParameter("subAction"));
		}catch(Exception e){;}     //Eat the exception
		if ((groupId!=null) && (!Const.ZERO.equals(groupId))){
			boolean found=false;
			AccessLevelBean alb=null;
			for(int i=0;i<form1.getAccessLevelList().size();i++){
				alb=form1.getAccessLevelList().get(i);
				if (alb.getEBChangeStat()!=EntityBean.EBC_DELETE){
					if ("GROUP".equals(alb.getAccessSubjectCode())){
						if (groupId.equals(alb.getAccessGroupId())){
							found=true;
							break;
						}
					}
				}
			}
			if (found){
		    	errors=new ActionErrors();
	   	    	errors.add("ACCESS", new ActionError("error.content.access.exists"));
	    	    saveErrors(request,errors);
	    	    saveToken(request);
	    	    return mapping.findForward("success");
			}
			// Add the group access bean
			AccessLevelBean alb2=new AccessLevelBean();
			alb2.setEntityTypeCode("CONTENT");
			alb2.setEntityId(form1.getCmb().getContentManagementId());
			alb2.setAccessSubjectCode("GROUP");
			alb2.setAccessGroupId(groupId);
			alb2.setAccessLevelCode("READ");
			form1.getAccessLevelList().add(alb2);

		}
		action="success";
    }
	// Just return to the app console page
	else if(action.startsWith("topNav")){
    	// Removes the form bean stored in the session under the mapping's name. The forward is
    	// then the topNav action value itself.
    	session.removeAttribute(mapping.getName());  // clear the form bean
	}
    // Save the token
    saveToken(request);

    logger.info("MIAdminCategoryEditAction exiting with action: " + action);

    // The forward name is the final action value: "success", "MIAdminConsole", a topNav value, or
    // any unmatched action exactly as it was sent.
    return mapping.findForward(action);
  }
}
