package com.brinorix.mi.web.action;

import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.EntityBean;
import com.brinorix.data.PersonBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.AccessGroupBean;
import com.brinorix.mi.process.DashboardProcess;
import com.brinorix.mi.process.MIGroupProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.PersonProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.web.action.AjaxAction;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
* Ajax action class for managing the list of users who have been granted
* access to a resource.
 */
public final class MIUserAccessListAjaxAction extends AjaxAction {

	private static final String revisionId = "$Id: MIUserAccessListAjaxAction.java,v 1.8 2013/10/04 03:49:39 devuser1 Exp $";

	private static final Logger log = Logger.getLogger(MIUserAccessListAjaxAction.class);

	private final static String  reportIdsKey = "MICSVAjaxAction.ReportIds";
	
	@Override
	protected boolean checkLogon() {
	    return true;
	}
	
	@Override
	protected String checkLogonFunction() {
	    return "MIREPORT";
	}
	
	@Override
	protected AjaxResult runAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
	    
		String status = null;
		String mimeType = "text/xml";
		String data = null;

		// Grab the session data and form
		SessionBean sb = (SessionBean) request.getSession().getAttribute("SessionData");
		MIForm form2 = (MIForm) form;
		DashboardTabForm dtbForm = form2.getCurrentTab();

		// Get the requested action
		String action = request.getParameter("action");
		log.debug("==> Requested action: " + action);
		
	       // Open the user access list page
            if ("accessListPopup".equals(action)) {
                mimeType = "text/xml";
                String jsObject = request.getParameter("subAction");
                return AjaxResult.createRedirect("/includes/UserAccessList.jsp?jsObject="+jsObject, false);
            } else if ("accessListLightbox".equals(action)) {
                // Open the user access list within a lightbox
                mimeType = "text/xml";
                String jsObject = request.getParameter("subAction");
                return AjaxResult.createRedirect("/includes/UserAccessListLightbox.jsp?jsObject="+jsObject, false);
            } else if ("addUser".equals(action)) {
		    int idx;
		      // Add the selected person/group to the list of those who
		      // will have access to this content
		      //
		      // Do we have the current access group in the form list?
		      //     YES: Set status to 'INLIST'
		      //     YES but is marked as deleted: Restore it and set status to 'RELOAD'
		      //     NO: Add to the user list
		      AccessLevelBean alb = null;
		      Integer ipItem = Integer.parseInt(form2.getUserAccessEntityId());
		      String entityType = form2.getUserAccessEntityType();
		      String rptName = form2.getUserAccessEntityDescription();
		      String maintainPage = request.getParameter("subSubAction"); 
                alb = null; // access level bean
                for (idx = 0; idx < form2.getAccessLevelList().size(); idx++) {
                    // Get the current access level bean in the list
                    alb = form2.getAccessLevelList().get(idx);
                    if (alb.getAccessGroupId().equals(ipItem)) {
                        // Already user in the list
                        if (alb.getEBChangeStat() == EntityBean.EBC_DELETE) {
                            // Marked as deleted: mark bean as no change, and flag this in the result
                            alb.setEBChangeStat(EntityBean.EBC_UPDATE);
                            status = "RELOAD";
                        } else {
                            // Not marked as deleted, already in the list
                            status = "INLIST";
                        }
                       break;
                    }
                }
                
                String subAction = request.getParameter("subAction");
                if ("INLIST".equals(status) || "RELOAD".equals(status)) {
                    if ("INLIST".equals(status)) {
                        // Do not add, otherwise duplicates are added to the list
                    } else if ("RELOAD".equals(status)) {
                        return AjaxResult.createRedirect("/includes/UserAccessList.jsp" + subAction, false);
                    }
                } else {
                    // We have a new group or person to add to the list, create
                    // the new bean and populate the fields
                    alb = new AccessLevelBean();
                    alb.setAccessGroupId(ipItem);
                    alb.setAccessSubjectCode(entityType);
                    alb.setAccessLevelCode("READ");
                    alb.setEntityTypeCode("REPORTVIEW");
                    form2.getAccessLevelList().add(alb);
                    ActionErrors errors = loadAccessSubject(alb, form2.getAccessMap());
                    if (errors != null) {
                        throw new ActionErrorsException(errors);
                    }
                    if ("dashboard".equals(maintainPage)) {
                        dtbForm.setAccessMapFromList(form2.getAccessLevelList());
                        DashboardProcess.saveDashboardTabAccess(dtbForm, null);
                    }
                   return AjaxResult.createRedirect("/includes/UserAccessList.jsp" + subAction, false);
        
                }
            } else if ("deleteUser".equals(action)) {
                // Grab the id of the access group to delete
                int idx;
                AccessLevelBean alb;
                Integer ipAccessGroupId = Integer.parseInt(form2.getUserAccessEntityId());

                String maintainPage = request.getParameter("subSubAction"); 
                alb = null;
                if (form2.getAccessLevelList().size() <= 1) {
                    // The last user in the list can not be deleted
                    log.error("Error: Cannot delete last user ");
                    ActionErrors errors = new ActionErrors();
                    errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.content.access.delete.last"));
                    if (errors != null) {
                        throw new ActionErrorsException(errors);
                    }
                } else {
                    for (idx = 0; idx < form2.getAccessLevelList().size(); idx++) {
                        // Get the current access level bean in the list
                        alb = form2.getAccessLevelList()
                                .get(idx);
                        if (alb.getAccessGroupId().equals(ipAccessGroupId)) {
                            if (alb.getEBChangeStat() == EntityBean.EBC_INSERT) {
                                // This was added in the current page session,
                                // so just remove from the list, no further action required
                                form2.getAccessLevelList().remove(idx);
                            } else {
                                // Mark as deleted
                                alb.setEBChangeStat(EntityBean.EBC_DELETE);
                            }
                            break;
                        }
                    }
           
                }
                String subAction = request.getParameter("subAction");
                if ("dashboard".equals(maintainPage)) {
                    dtbForm.setAccessMapFromList(form2.getAccessLevelList());
                    DashboardProcess.saveDashboardTabAccess(dtbForm, null);
                    // Remove from the map.
                    dtbForm.getAccessMap().remove(ipAccessGroupId);
                    form2.setAccessLevelList(new ArrayList<>(dtbForm.getAccessMapAsList()));
                }
                return AjaxResult.createRedirect("/includes/UserAccessList.jsp" + subAction, false);
    
            } else if ("loadAll".equals(action)) {
                AccessLevelBean alb = null;
                ActionErrors errors = null;
                
                // Populate the container of AccessSearchBeans using the
                // AccessLevelBeans in the action form
                int idx;
                form2.setAccessMap(null);
                alb = null;
                // For each AccessLevelBean, get the subject type and retrieve the
                // associated info.
                for (idx = 0; idx < form2.getAccessLevelList().size(); idx++) {
                    alb = form2.getAccessLevelList().get(idx);
                    errors = loadAccessSubject(alb, form2.getAccessMap());
                    if (errors != null) {
                        throw new ActionErrorsException(errors);
                    }
                }
                // Add the current user as the owner if there are no users
                // in the list.
                if (form2.getAccessLevelList().size() == 0) {
                    PersonSearchBean p = new PersonSearchBean(sb.getPrsnBean());
                    p.setEmailAddress(MIReportProcess.loadEmailAddress(null, sb.getPrsnBean().getIpPerson()));
                    form2.getAccessMap().put(p.getIpPerson(), p);
                    alb = new AccessLevelBean();
                    alb.setAccessGroupId(p.getIpPerson());
                    alb.setAccessSubjectCode("PERSON");
                    alb.setAccessLevelCode("DELETE");
                    alb.setEntityTypeCode("REPORTVIEW");
                    form2.getAccessLevelList().add(alb);
                    String maintainPage = request.getParameter("subSubAction");
                    if ("dashboard".equals(maintainPage)) {
                        DashboardProcess.saveDashboardTabAccess(dtbForm, null);
                    }
                }
               
                String subAction = request.getParameter("subAction");
                return AjaxResult.createRedirect("/includes/UserAccessList.jsp" + subAction, false);
                        
             } else if ("changePermission".equals(action)) {
                /************** Change the permission level of the specified user
                 * in the list.
                 */
                
                 String subAction = request.getParameter("subAction");
                 String maintainPage = request.getParameter("subSubAction");
                 if ("dashboard".equals(maintainPage)) {                
                     dtbForm.setAccessMapFromList(form2.getAccessLevelList());
                     DashboardProcess.saveDashboardTabAccess(dtbForm, null);
                 }

                 return AjaxResult.createRedirect("/includes/UserAccessList.jsp" + subAction, false);

             } 
            // For all other actions, return the status as the result
         
            return AjaxResult.createResult(status, mimeType); 
	}

    /**
     * Retrieves the access subject record for a specified AccessLevelBean record.
     * This data is returned by an object which contains summary info about
     * users and groups.
     * 
     * @param alb - The AccessLevelBean whose access subject is loaded
     * @param resultMap - The containing map to populate when returning the result set.
     * @return ActionErrors if an error has occured
     */
    private ActionErrors loadAccessSubject(AccessLevelBean alb, HashMap<Integer,PersonSearchBean> resultMap) {
        ActionErrors errors = null;
        PersonSearchBean pf = null;
        
        if ("PERSON".equals(alb.getAccessSubjectCode())) {
            PersonBean p = new PersonBean();
            errors = PersonProcess.loadPerson(null, alb.getAccessGroupId(), p);
            if (errors != null) {
                return errors;
            }
            pf = new PersonSearchBean(p);
            pf.setEmailAddress(MIReportProcess.loadEmailAddress(null, p.getIpPerson()));
        } else {
            try {
                // Groups that can not be loaded are skipped
                AccessGroupBean agb = MIGroupProcess.loadGroup(null, alb.getAccessGroupId());
                if (agb != null) {
                    pf = new PersonSearchBean();
                    pf.setFullName(agb.getShortDescription());
                    pf.setIpPerson(alb.getAccessGroupId());
                    pf.setIpOrg(agb.getIpOrg());
                    pf.setSubjectType("GROUP");
                }
            } catch (Exception e) {               
            }
        }

        if (pf != null) {
            resultMap.put(pf.getIpPerson(), pf);
        }
        return errors;
    }
}
