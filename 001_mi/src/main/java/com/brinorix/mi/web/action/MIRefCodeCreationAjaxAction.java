/*
 * Handles Ajax requests from the reference-code dialog of a report field, using the request
 * parameter "action" to pick one branch. Each branch reads or changes the MIForm: its search
 * results list of codes, the edit index and the working code bean (rcdb). "init" and "editCodes"
 * load a list, "add", "update", "edit", "delete", "clear" and "preAdd" change it in memory, and
 * "submit", "deleteCodes" and "close" end the dialog by redirecting to originPath. The branches
 * rely on the form keeping its list and edit index between requests, so that "edit" or "editCode"
 * must come before "update".
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.ReferenceCodeDescBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;
import com.brinorix.web.action.AjaxAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public final class MIRefCodeCreationAjaxAction extends AjaxAction {
	
    // Private Class Members

    private static final String cvsRevision = "$Id: MIRefCodeCreationAjaxAction.java,v 1.4 2013/12/11 00:58:19 devuser Exp $";
    /**
     * Shared logger for every request this action serves.
     */
    static Category log = Category.getInstance(MIRefCodeCreationAjaxAction.class.getName());

	/*
     * (non-Javadoc)
     * 
     * @see com.brinorix.web.action.AjaxAction#checkLogon()
     */
	protected boolean checkLogon() {
		return true;
	}

	/*
     * (non-Javadoc)
     * 
     * @see com.brinorix.web.action.AjaxAction#checkLogonFunction()
     */
	protected String checkLogonFunction () {
		// Same function code that runAction checks again through AuthUtil.
		return "MIREPORT";
	}

	/*
     * (non-Javadoc)
     * 
     * @see com.brinorix.web.action.AjaxAction#runAction(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected AjaxResult runAction(ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        ActionErrors errors = null;
        HttpSession sess = req.getSession();
        // Default redirect back to the dialog page, used by error returns and by every branch that
        // doesn't set originPath.
        String redirectUrl = "/includes/RefCodeCreation.jsp";

        log.info("MIRefCodeCreationAjaxAction entered");

        // Check if we're logged on

        SessionBean sdb = (SessionBean) sess.getAttribute("SessionData");

        // Gives the authorisation check a bean instead of null; the new bean is not stored in the
        // session.
        if (sdb == null) {
            sdb = new SessionBean();
        }

        // A non-null result means the MIREPORT check failed, so the errors gathered on the session
        // bean are saved and the dialog page is returned.
        if (AuthUtil.checkLogonFunction(sdb, req, "MIREPORT") != null) {
            this.saveErrors(req, sdb.getErrors());

            return AjaxResult.createRedirect(redirectUrl, false);
        }

        // Get the form

        MIForm myForm = (MIForm) form;
        
        // Get the action
        
        String action = req.getParameter("action");
        log.debug("==> Requested action: " + action);
        
        // The action parameter must be present, because calling equals on a null action throws
        // NullPointerException.
        if (action.equals("init")) {
        	
        	// Init action

            // Try to find a matching ref code template record
            
            String reqField = req.getParameter("field");
            ReportFieldTemplateBean myTemplate = null;
            if (reqField != null && reqField.trim().length() > 0) {
                // Scans the templates for the first one whose column name matches the field,
                // ignoring case; a blank or missing field leaves myTemplate null, so the results
                // are cleared.
                for (Iterator it = myForm.getTemplateMap().values().iterator(); it.hasNext(); ) {
                    ReportFieldTemplateBean rftb = (ReportFieldTemplateBean) it.next();
                    String templField = rftb.getColumnName();
            		if (templField.equalsIgnoreCase(reqField)) {
            			myTemplate = rftb;
            			break;
            		}
            	}
            }
            
            // If a valid ref code template record has been found...
            
            if (myTemplate != null) {

            	// Load the distinct values
            	
                errors = MIReportProcess.loadDistinctValuesRef(null, myForm, myTemplate, true);
                // A load error returns at once and skips the reset below, so the edit state stays
                // as it was.
                if (errors != null) {
                    this.saveErrors(req, errors);
                    return AjaxResult.createRedirect(redirectUrl, false);
                }
                
                // Sort the list
                
                UtilComparator uc = new UtilComparator(new String[] {"ScreenSortOrder", "ShortDescription"});
	            // Orders by ScreenSortOrder, then ShortDescription, ignoring case, so the list
	            // shows in screen order.
	            uc.setCaseSensitive(false);
	            UtilArray.sortList(myForm.getSearchResults(), uc);
            	
            } else {
            	
            	// No ref codes for this field
            	
            	myForm.setSearchResults(null);
            	
            }
            
            // Reset variables
                        
            myForm.setEditingReferenceType(null);
            myForm.setRefShortDesc(null);
            myForm.setReportChk(null);
            myForm.setRcdb(null);
            // An edit index of -1 means no row is being edited, so the duplicate check in add
            // compares every row.
            myForm.setEdit(-1);            
            
            // Save redirect
            
            sess.setAttribute("redirect", req.getParameter("redirect"));
            
        } else if (action.equals("editCodes")) {
        	
        	// Edit action
        	
            OrgCache oc = OrgCache.getInstance();
            
            // Each DYNAMICFILTER entry names a reference type in its value2; unlike init, the
            // reftype parameter is matched exactly and with case.
            ArrayList al = oc.getOrgRefCodes(myForm.getIpOrg(), "DYNAMICFILTER");
            
            String reqField = req.getParameter("reftype");
            
            RefCodeUtilBean rcub = null;
            for (Iterator it = al.iterator(); it.hasNext(); ) {
            	RefCodeUtilBean rcub2 = (RefCodeUtilBean) it.next();
            	if ((rcub2.getValue2()).equals(reqField)) {
            		rcub = rcub2;
            		break;
            	}
            }
            
            // Enumerate the ref codes
            
            ArrayList results = new ArrayList();
            // With no matching type, the form is left unchanged and the earlier list stays on
            // screen.
            if (rcub != null) {
            	// The found value2 is used as the ref type for a second cache lookup that gives
            	// its codes; value1, value2 and value3 map to type code, code and short
            	// description, in cache order, unsorted.
            	al = oc.getOrgRefCodes(myForm.getIpOrg(), rcub.getValue2());            
            	for (Iterator it = al.iterator(); it.hasNext(); ) {
            		RefCodeUtilBean rcub2 = (RefCodeUtilBean) it.next();
            		ReferenceCodeDescBean rcdb = new ReferenceCodeDescBean();
            		rcdb.setRefTypeCode(rcub2.getValue1());
            		rcdb.setRefCode(rcub2.getValue2());
            		rcdb.setShortDescription(rcub2.getValue3());
            		rcdb.setScreenSortOrder(rcub2.getSortOrder());
            		results.add(rcdb);
            	}
            	

	            // Set form values
	            
	            myForm.setSearchResults(results);
	            myForm.setRefShortDesc(rcub.getValue3());
	            // A non-null editing type later makes submit update this type instead of creating
	            // a new one.
	            myForm.setEditingReferenceType(rcub);
            
            }
            
        } else if (action.equals("add") || action.equals("update")) {
        	
        	// Add & update actions
            
            ReferenceCodeDescBean rcdb = null;

            // Check for duplicate ref code
            
            for (int i = 0; i < myForm.getSearchResults().size(); i++) {
            	// Skips the row being edited so that an update may keep its own code; e.g. with
            	// codes A, B, C and edit 1, saving B passes, but changing it to A matches row 0
            	// and is rejected with the list unchanged.
            	if (i != myForm.getEdit()) {
	            	ReferenceCodeDescBean rcdb2 = (ReferenceCodeDescBean) myForm.getSearchResults().get(i);
	            	if (rcdb2 != null && rcdb2.getRefCode() != null) {
		            	if (rcdb2.getRefCode().equals(myForm.getRcdb().getRefCode())) {
		                    errors = new ActionErrors();
		                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.referencecode.duplicate"));
		                    this.saveErrors(req, errors);
		                    return AjaxResult.createRedirect(redirectUrl, false);
		            	}
	            	} else {
	            		// Rows without a code are logged and left out of the comparison.
	            		log.warn("RefCode == null");
	            	}
            	}
            }

            // Add the ref code

            if (action.equals("add")) {
            	myForm.getSearchResults().add(myForm.getRcdb());
            } else {
            	// Update writes back at the index set by edit or editCode; it needs that index to
            	// be a valid row.
            	myForm.getSearchResults().set(myForm.getEdit(), myForm.getRcdb());
            }
                        
            // Sort
            
            Object[] objArray = myForm.getSearchResults().toArray();
            // The list is sorted as an array and rebuilt into a new ArrayList that replaces the
            // form's list.
            UtilArray.sortArray(objArray, new UtilComparator(new String[] {"ScreenSortOrder", "ShortDescription"}, new byte[] {0, 0}, new String[] {null, null}));
            myForm.setSearchResults(new ArrayList(Arrays.asList(objArray)));
            
            // Reset variables
            
            myForm.setEdit(-1);
            myForm.setRcdb(null);
            myForm.setReportChk(null);
        
        } else if (action.equals("edit") || action.equals("editCode")) {
        	
        	// Edit & editCode actions
            
            int editIdx;
            
            if (action.equals("edit")) {
            	// "edit" takes the first ticked checkbox as the row index, while "editCode" takes
            	// it from subAction; a non-numeric value throws NumberFormatException.
            	editIdx = Integer.parseInt(myForm.getChk()[0]);
            } else {
            	editIdx = Integer.parseInt(myForm.getSubAction());            	
            }
            
            ReferenceCodeDescBean rcdb2 = (ReferenceCodeDescBean) myForm.getSearchResults().get(editIdx);
            // Defaults the language to EN on the stored row itself before it is copied.
            if (rcdb2.getLanguageCode() == null) {
            	rcdb2.setLanguageCode("EN");
            }
            
            myForm.setEdit(editIdx);
            // The dialog edits a copy, so "clear" drops the changes and the list row changes only
            // when "update" writes the copy back.
            myForm.setRcdb(rcdb2.duplicate());
            
        } else if (action.equals("delete")) {
        	
        	// Delete action
            
            String[] toDelete = myForm.getChk();
            ArrayList arrayListToDelete = new ArrayList();
            
            // Collects the row objects first and removes them together, so earlier removals don't
            // shift later indices; e.g. ticks 0 and 2 on [A, B, C] leave [B].
            for (int i = 0; i < toDelete.length; i++) {
                int idx = Integer.parseInt(toDelete[i]);
                arrayListToDelete.add(myForm.getSearchResults().get(idx));
            }
            
            myForm.getSearchResults().removeAll(arrayListToDelete);
            myForm.setEdit(-1);
            myForm.setRcdb(null);
            myForm.setReportChk(null);
        
        } else if (action.equals("clear")) {
        	
        	// Clear action
            
            myForm.setEdit(-1);
            myForm.setRcdb(null);
            myForm.setReportChk(null);
        
        } else if (action.equals("preAdd")) {
	    	
	    	// PreAdd action
            
            myForm.setRcdb(null);
            // New codes start with language EN on the working bean read back from the form.
            myForm.getRcdb().setLanguageCode("EN");
        
        } else if (action.equals("deleteCodes")) {
        	
        	// DeleteCodes action
        	

            OrgCache oc = OrgCache.getInstance();
            
            // The list holds only the reference type being edited and is passed to the delete with
            // the session bean.
            ArrayList errs = new ArrayList();
            
            errs.add(myForm.getEditingReferenceType());
            MIReportProcess.deleteDynamicRefCodes(sdb, errs);
            
            // Reset form
            
            myForm.setReportChk(null);
            myForm.setSearchResults(null);
            myForm.setRefShortDesc(null);
            myForm.setEditingReferenceType(null);
            // Also clears the first value of the form's rvrb so the deleted type is no longer
            // chosen.
            myForm.getRvrb().setValueOne(null);
            
            // The result of the delete is not checked here; the dialog always closes to the page
            // given in originPath.
            redirectUrl = req.getParameter("originPath");
            return AjaxResult.createRedirect(redirectUrl, false);
        
        } else if (action.equals("submit")) {
        	
        	// Submit action
            
            ActionErrors errs = null;

            // The editing type is set only by "editCodes", so a loaded type is updated, and any
            // other list is created as a new dynamic ref code.
            if (myForm.getEditingReferenceType() != null) {
            	errs = MIReportProcess.updateDynamicRefCode(myForm);
            } else {
            	errs = MIReportProcess.createDynamicRefCode(myForm);
            }
            
            // Test result
            
            if (errs != null) {
    	        // On error the dialog page is shown again with the list and editing type kept, so
    	        // the user can correct and resubmit.
    	        this.saveErrors(req, errs);
    	        return AjaxResult.createRedirect(redirectUrl, false);
    	    } else {
    	        myForm.setReportChk(null);
    	        myForm.setSearchResults(null);
    	        myForm.setRefShortDesc(null);
    	        myForm.setEditingReferenceType(null);
    	        
    	        redirectUrl = req.getParameter("originPath");
    	        return AjaxResult.createRedirect(redirectUrl, false);
    	    }
        
        } else if (action.equals("close")) {
            
        	// Close action       	
            
            redirectUrl = req.getParameter("originPath");
            return AjaxResult.createRedirect(redirectUrl, false);
            
        }
        		
        // Reached by the branches that don't return, and by an unknown action, which changes
        // nothing and goes back to the dialog page.
        log.info("MIRefCodeCreationAjaxAction exiting with action: " + action);
        
        return AjaxResult.createRedirect(redirectUrl, false);

	}
		
}
