/*
 * Handles Ajax requests from the field-fixing pages of the MI view builder, choosing a branch from
 * the "action" request parameter. Each branch fills or updates the MIForm, mostly through static
 * MIViewProcess calls. When one of those calls returns non-null ActionMessages, they are saved on
 * the request and the response redirects to the single-field fix page. The OLAP replace and delete
 * branches also check the form's error-field list: they answer with the text "done" once it is
 * empty and switch to the multiple-fields page otherwise.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AjaxResult;
import com.brinorix.web.action.AjaxAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;
import org.json.JSONArray;

/**
 * Ajax request for fixing a field.
 * 
 */
public class MIFixFieldAjaxAction extends AjaxAction {
	static Logger log = Logger.getLogger(MIFixFieldAjaxAction.class);
	/**
	 * Returning true switches on the logon check of the base AjaxAction.
	 */
	@Override
	protected boolean checkLogon() {
		return true;
	}
	/**
	 * Function code handed to the base class's logon check.
	 */
	@Override
	protected String checkLogonFunction() {
		return "MIREPORT";
	}

	/**
	 * Every path ends in one of three results: a redirect to a JSP fragment (FixField.jsp by
	 * default), a plain "done" or "empty" text result, or a JSON array. An action value matching
	 * no branch falls through to the final redirect with the form unchanged.
	 */
	@Override
	protected AjaxResult runAction(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		HttpSession session = request.getSession();
		log.info("MIFixFieldAjaxAction entered");

		// initial state
		SessionBean sess = (SessionBean)session.getAttribute("SessionData");
		// A missing session bean is replaced by a fresh one so the process calls below get a
		// non-null bean; it is not stored back in the session.
		if(sess==null)
	        sess = new SessionBean();
		
		MIForm miForm = (MIForm)form;
		
		String action = request.getParameter("action");
		log.debug("==> Requested action: "+action);
		
		// Default target; the branches that find several error fields switch it to FixFields.jsp.
		String url = "/includes/FixField.jsp";
		
		// init page
		if(action.equals("init")) {
			miForm.setFixFieldColumnName(request.getParameter("columnName"));
			miForm.setFixFieldName(request.getParameter("fieldName"));
			miForm.setFixTableId(request.getParameter("tableId"));
			// Integer.parseInt throws NumberFormatException for a non-numeric fieldId, and that
			// exception propagates out of runAction.
			miForm.setFixFieldId(Integer.parseInt(request.getParameter("fieldId")));
			
			// A non-null return means the load failed. The returned messages are then saved.
			ActionMessages errors = MIViewProcess.loadReportFieldTemplatesForViewField(miForm);
			if(errors!=null) {
				saveErrors(request, errors);
				return AjaxResult.createRedirect(url, false);
			}
		}
		// replace field
		else if(action.equals("replace")) {

			String type = request.getParameter("type");
			// For OLAP views the field parameter is parsed as an int view field id; other views
			// pass the raw string to replaceViewField.
			if(type.equals("OLAP")) {
				int viewFieldId = Integer.parseInt(request.getParameter("field"));
				ActionMessages errors = MIViewProcess.replaceOLAPViewField(viewFieldId, miForm);
				if(errors!=null) {
					saveErrors(request, errors);
					return AjaxResult.createRedirect(url, false);
				}
				// now reload all fields and see if there are any issues
				errors = MIViewProcess.loadViewFields(miForm, sess);
				if(errors!=null) {
					saveErrors(request, errors);
					return AjaxResult.createRedirect(url, false);
				}
				// A null or an empty error list both count as fully fixed: the builder's error
				// state is cleared and the client receives "done" instead of a page.
				if(miForm.getErrorFields()==null || miForm.getErrorFields().size()==0) {
					miForm.setOLAPViewBuilderErrorState(false);
					return AjaxResult.createResult("done", "text/html");
				}
				else {
					// Errors remain after the reload, so the multiple-field fix page is rendered
					// instead of the single-field one.
					url = "/includes/FixFields.jsp";
				}
			}
			else {
				String viewFieldId = request.getParameter("field");
				ActionMessages errors = MIViewProcess.replaceViewField(viewFieldId, miForm);
				if(errors!=null) {
					saveErrors(request, errors);
					return AjaxResult.createRedirect(url, false);
				}
			}
		}
		// delete field
		else if(action.equals("delete")) {
			String type = request.getParameter("type");
			if(type.equals("OLAP")) {
				// No reload follows the delete; the error-field list checked next is whatever the
				// form holds after deleteOLAPViewField returns.
				ActionMessages errors = MIViewProcess.deleteOLAPViewField(miForm, sess);
				if(errors!=null) {
					saveErrors(request, errors);
					return AjaxResult.createRedirect(url, false);
				}
				// nothing left so return success
				if(miForm.getErrorFields()==null || miForm.getErrorFields().size()==0) {
					miForm.setOLAPViewBuilderErrorState(false);
					return AjaxResult.createResult("done", "text/html");
				}
				else {
					url = "/includes/FixFields.jsp";
				}
			}
			else {
				ActionMessages errors = MIViewProcess.deleteViewField(miForm, sess);
				if(errors!=null) {
					saveErrors(request, errors);
					return AjaxResult.createRedirect(url, false);
				}
			}
		}
		else if(action.equals("initMultipleFields")) {
			// check there is something left to view
			if(miForm.getErrorFields()==null || miForm.getErrorFields().isEmpty()) {
				// send response to indicate there are no errors
				return AjaxResult.createResult("empty", "text/html");
			}
			else {
				// At least one error field remains, so the multiple-field page is shown; "empty"
				// is returned only when none are left.
				url = "/includes/FixFields.jsp";
			}
		}
		else if(action.equals("fixField")) {
			// Same field setup as init, but no templates are loaded.
			miForm.setFixFieldColumnName(request.getParameter("columnName"));
			miForm.setFixFieldName(request.getParameter("fieldName"));
			miForm.setFixTableId(request.getParameter("tableId"));
			miForm.setFixFieldId(Integer.parseInt(request.getParameter("fieldId")));
		}
		
		else if(action.equals("loadFieldsAndCategories")) {
			// Returns the form's OLAP category replacements directly as a JSON array, skipping the
			// exit log and the redirect.
			return AjaxResult.createJSONResult(new JSONArray(miForm.getFixOLAPFieldCategoryReplacements()));
		}
		
		log.info("MIFixFieldAjaxAction exiting");

		// Reached by init, fixField, the non-OLAP replace and delete branches, the OLAP branches
		// with errors left, and unmatched actions.
		return AjaxResult.createRedirect(url, false);
	}
}
