/*
 * Handles the Ajax requests behind the report filter prompt, choosing a branch from the "action"
 * request parameter. Each branch works on the same MIForm and session data. Two branches rebuild
 * the prompt list and redirect to the prompt JSP. Another stores the chosen prompt values back
 * into the report being edited. Logon is checked against the "MIREPORT" function, and an action
 * that matches no branch gives a null result.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIFilterPromptProcess;
import com.brinorix.mi.process.ReportFormatProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.web.viewmodels.ReportLevelFilterPromptViewModel;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.web.action.AjaxAction;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/*****************************************************
 * MI Report Filter Ajax Action class.
 * 
 ****************************************************/
public class MIReportFilterAjaxAction extends AjaxAction {
	/** Revision id string */
	private static final String revisionId =
			"$Id: MIReportFilterAjaxAction.java,v 1.8 2013/07/02 04:28:58 devone Exp $";
	
	/** Logger for this class */
	private static final Logger logger = Logger.getLogger(MIReportFilterAjaxAction.class);


	/**
	 * Returning true makes the AjaxAction base class enforce a logon before runAction is called.
	 */
	@Override
    protected boolean checkLogon() {
		return true;
    }
	
	@Override
    protected String checkLogonFunction() {
	    // The logon check is made against the "MIREPORT" function, the same one the filter value
	    // action uses.
	    return "MIREPORT";
    }

	
	@Override
    protected AjaxResult runAction(ActionMapping mapping,
    		ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
		MIForm mif = (MIForm) form;
        String action = request.getParameter("action");
        SessionBean sess = (SessionBean) request.getSession().getAttribute("SessionData");

        // "refreshProperties" does no work on the form; it only redirects so the properties
        // include is rendered again from the current form state.
        if (action.equals("refreshProperties")) {
        	return AjaxResult.createRedirect("/includes/MIFilterProperties.jsp", false);  
        } else if  (action.equals("promptCondition")) {
			// generate the list of filter value selections in the prompt field list
			new MIFilterPromptProcess().generateFilterPrompt(mif, request.getParameter("subAction"), sess);
			// Prepare and set the view model
			request.setAttribute("FilterPromptViewModel", ReportLevelFilterPromptViewModel.createInstance(mif, sess));
			return AjaxResult.createRedirect("/includes/MIFilterPrompt.jsp", false);
		} else if ("promptValues".equals(action)) {
			// A true argument is passed to reportPromptValuesAction, and its AjaxResult is
			// returned unchanged.
			return new ReportFilterPrompt(request, mif, sess).reportPromptValuesAction(true);
		} else if  (action.equals("promptFilterSelect")) {
			// When no checkbox is ticked the browser sends no "chk" values, so the form would keep
			// the last selection; clearing it means an empty selection yields an empty result.
			if(request.getParameterValues("chk")==null) {
				mif.setChk(null);
			}
			// get the List values that were selected
			new MIFilterPromptProcess().generateFilterPromptResult(mif);

		    // The format map is reloaded for this filter's id and then updated below, so the saved
		    // format reflects the selection just made.
		    ReportWrapperBean rwb = mif.getEditRwb();
		    ReportFilterBean filter = mif.getFilter();
		    HashMap<String,String> formatMap = ReportFormatProcess.loadFilterFormatMap(rwb, filter.getFilterId(), null, sess);
		    mif.setFormatMap(formatMap);

			// USERPROMPT is "true" only when the first value is null or blank, e.g. " " trims to
			// length 0, so the user will be prompted at run time.
			if (filter.getValueDataOne() == null || filter.getValueDataOne().trim().length() == 0) {
				mif.getFormatMap().put("USERPROMPT", "true");				
			} else {
				mif.getFormatMap().put("USERPROMPT", "false");				
			}

			// Save the filter format; fail on errors.
        	ActionErrors errors = ReportFormatProcess.saveFilterFormat(mif, rwb, filter.getFilterId(), true);
        	if (errors != null) {
        		// The errors are wrapped in an exception under the Struts global message key
        		// instead of being returned as a result.
        		throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", errors);
        	}
	        // The filter is stored under its id, replacing any filter already held for that id in
	        // the edited report.
	        rwb.getFilters().put(filter.getFilterId(), filter);
			// An empty text/plain body tells the caller the selection was saved.
			return AjaxResult.createResult("", "text/plain");
		} else if  (action.equals("promptFilterReverseSort")) {
			// Same reset as for selection, so reversing the list with nothing ticked does not
			// bring back an earlier choice.
			if(request.getParameter("chk")==null) {
				mif.setChk(null);
			}
			new MIFilterPromptProcess().reverseList(mif);
			// Prepare and set the view model
			request.setAttribute("FilterPromptViewModel", ReportLevelFilterPromptViewModel.createInstance(mif, sess));
			return AjaxResult.createRedirect("/includes/MIFilterPrompt.jsp", false);
		}
	    return null;
    }

}
