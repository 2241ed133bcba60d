/*
 * Runs the popup for editing the values of one report or parameter filter, with the "action"
 * request parameter choosing the step. With no action it loads the chosen filter into the form,
 * copies it into an edit filter and sets the operator and prompt options. "addListEntry" and
 * "deleteListEntry" change the edit filter's value list and show the form again. "submit" cleans
 * the list, saves the format and the filter, and puts the edit filter into the report being
 * edited. The steps share state only through the MIForm, so the display step must run before any
 * of the others.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.ReportFilterProcess;
import com.brinorix.mi.process.ReportFormatProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.UtilString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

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

/***************************************
 * This class provides support for editing report filter column values
 ***************************************/

public final class MIReportFilterValueAction extends Action {

	/** Revision id string */
	private static final String revisionId =
		"$Id: MIReportFilterValueAction.java,v 1.20 2012/03/23 06:04:05 devtwo Exp $";

	/**
	 * Used only for entry, exit and bad-index messages.
	 */
	static Category logger = Category.getInstance(MIReportFilterValueAction.class.getName());

	// --------------------------------------------------------- Public Methods
    
	public ActionForward execute(ActionMapping mapping, ActionForm form,
		HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		ActionErrors errors = null;
        HttpSession session = request.getSession();

		logger.info("MIReportFilterValueAction entered");

        // Get the session data, creating an empty one if missing
        SessionBean sess = (SessionBean) session.getAttribute("SessionData");
        // A missing session gets an empty SessionBean, so the logon check below fails in the
        // normal way and does not throw.
        if (sess == null) {
            sess = new SessionBean();
        }


        String page = AuthUtil.checkLogonFunctionPopup(sess, request, "MIREPORT");

        // A non-null page means the logon check failed, so the request is forwarded there with the
        // session's errors.
        if (page != null) {
        	saveErrors(request, sess.getErrors());
        	return new ActionForward(page, false);
        }

  		MIForm mif = (MIForm) form;

        String action = request.getParameter("action");
        if ("TRUE".equals(request.getParameter("refresh"))) {
        }

   		// With no action the edit form is set up; every path in this branch that sets an operator
   		// then forwards to "success".
   		if (action == null) {	// display edit form
   			boolean isGenerateAlert = "true".equalsIgnoreCase(request.getParameter("alert"));
   			String indexStr = request.getParameter("index");
   			String oper = request.getParameter("operator");
   			boolean isParameter = "parameter".equalsIgnoreCase(request.getParameter("type"));
   			Integer index = null;
   			ReportFilterBean filter = null;
   			// In alert mode the filter already on the form is edited in place, with no index, no
   			// copy and no user prompting.
   			if (isGenerateAlert) {
   				filter = mif.getFilter();
   				mif.setAllowUserPrompt(false);
   			} else {
   	   			ReportWrapperBean rwb = mif.getEditRwb();
   				// Outside alert mode the index is required, and it picks a position in the report
   				// filter list or in the parameter filter list, depending on the "type" parameter.
   				if (indexStr == null) {
   					logger.error("index not specified");
   					errors = new ActionErrors();
   					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
   					saveErrors(request, errors);
   					return mapping.findForward("failure");
   				}
   	   			index = Integer.valueOf(indexStr);
   	   			ArrayList<ReportFilterBean> filters = new ArrayList<ReportFilterBean>();
   	   			if (!isParameter) {
   	   				filters = rwb.getReportFilterList();
   	   			} else {
   	   				filters = rwb.getParamFilterList();
   	   			}
   	   			// An index past the end fails, e.g. with 3 filters, index "3" gives 3 >= 3 and
   	   			// forwards to "failure".
   	   			if (index.intValue() >= filters.size()) {
   					logger.error("invalid index: " + index.intValue());
   					errors = new ActionErrors();
   					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
   					saveErrors(request, errors);
   					return mapping.findForward("failure");   	   				
   	   			}
   	   			filter = filters.get(index);
   	   			mif.setFilter(filter);
   	   			// Create an edit filter from the filter that we just found.
   	   			ReportFilterBean editFilter = filter.duplicate();
   	   			mif.setEditFilter(editFilter);
   				// Prepare formatMap also
			    HashMap<String,String> formatMap = ReportFormatProcess.loadFilterFormatMap(rwb, filter.getFilterId(), null, sess);
			    mif.setFormatMap(formatMap);
			    
			    // The role code is read from the form's report (getRwb), while the filters and
			    // format map come from the edited report (getEditRwb).
			    if ("KPI".equals(mif.getRwb().getReportHeader().getRoleCode())) {
			    	// Prevent user prompting for KPI filters
			    	mif.setAllowUserPrompt(false);
			    } else {
			    	mif.setAllowUserPrompt(true);
			    }
			    // The operator below goes on the edit copy, leaving the original untouched.
			    filter = editFilter;
			    // Without an operator parameter the edit copy keeps the filter's own operator.
			    if (oper == null)
			    	oper = filter.getColumnOperator();
   			}
   			// This sets the operator on the form's filter in alert mode, and on the edit copy
   			// otherwise.
   			filter.setColumnOperator(oper);
	        action = "success";
   		} else if (action.equals("addListEntry")) {
   			// Add a new blank field to the list of listElements, then re-display.
   			ArrayList<String> list = mif.getEditFilter().getListElements();

			// Blank entries may be added freely, because submit removes them for list operators.
			list.add("");
			mif.getEditFilter().setListElements(list);
	        action = "success";
   		} else if (action.equals("deleteListEntry")) {
   			// Delete an element from the list of listElements, then re-display.
   			ArrayList<String> list = mif.getEditFilter().getListElements();
   			int targetIndex = Integer.parseInt(request.getParameter("subAction"));
   			// An index out of range is ignored, e.g. with 2 entries a subAction of "5" leaves the
   			// list unchanged.
   			if ((0 <= targetIndex) && (targetIndex < list.size())) {
   				list.remove(targetIndex);
   			}
			mif.getEditFilter().setListElements(list);
	        action = "success";
   		} else if (action.equals("submit")) {
   	   		ReportFilterBean filter = mif.getEditFilter();
	   	   	// The edit copy replaces the form's filter, so it is this object that is saved and
	   	   	// stored below.
	   	   	mif.setFilter(filter);
	   	   	// For "in list" and "not in list" filters, remove any blank values
	   	   	if ("INLIST".equals(filter.getColumnOperator()) || "NOTINLIST".equals(filter.getColumnOperator())) {
	   	   		ReportFieldTemplateBean fieldTempl = mif.getEditRwb().getReportFieldTemplates().get(filter.getFieldTemplateId());	   		
				ArrayList<String> listElements = filter.getListElements();
				String value = null;
				// The loop runs backwards so a removal does not shift entries not yet checked,
				// e.g. ["a", "", " "] removes index 2, then 1, and leaves ["a"].
				for (int i = listElements.size() - 1; i >= 0; i--) {
					value = listElements.get(i);
					if (value == null || value.trim().length() == 0) {
						listElements.remove(i);
					} else if ("DATE".equals(fieldTempl.getConvertedDataType())) {
						// drop values that are not valid dates
						try {
							// Only dates are checked; a value of any other type is kept as long as
							// it is not blank.
							UtilString.dateValueOf(value);
						} catch (Exception ae) {
							listElements.remove(i);
						} 
					}
				}
		   		filter.setListElements(listElements);
	   	   	}
   	    	// The last argument is true only for non-parameter filters.
   	    	errors = ReportFormatProcess.saveFilterFormat(mif, mif.getEditRwb(), filter.getFilterId(), !filter.isParameter());
	    	if (errors != null) {
	    		saveErrors(request, errors);
	    		// saveToken is called before each failure forward on submit, so the form shown
	    		// again carries a fresh token.
	    		saveToken(request);
	    		return mapping.findForward("failure");
	    	}
			// If there are no errors, update the report filter.
			errors = ReportFilterProcess.saveReportFilter(filter);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
	        // The saved filter goes into whichever map of the edited report already holds its id;
	        // if neither holds it, neither map is changed.
	        if (mif.getEditRwb().getFilters().containsKey(filter.getFilterId())) {
	        	mif.getEditRwb().getFilters().put(filter.getFilterId(), filter);
	        } else if (mif.getEditRwb().getParamFilters().containsKey(filter.getFilterId())) {
	        	mif.getEditRwb().getParamFilters().put(filter.getFilterId(), filter);
	        }
			// On success the popup goes to a closer page asking for a refresh, not to a mapping
			// forward.
			return new ActionForward("/closer_refresh.jsp?closeAction=refresh");
   		}
		logger.info("MIReportFilterValueAction exiting with action: " + action);
		// The other steps forward by the value left in action, which is "success" for each of
		// them.
		return mapping.findForward(action);
	}
}
