/*
 * Handles submissions from the stored-procedure page of the view builder. On "submit" it builds
 * one relationship bean for each row of the form's procedure metadata, using the request's values
 * and the row's column type. It then saves the beans and test-calls the procedure, returning to
 * the same page on any error. Other actions only choose the forward. Like the initial view action,
 * it checks logon permission and the transaction token first.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportViewRltshpBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.IntegerHolder;

import java.io.IOException;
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

public final class MIViewProcedureAction extends Action {
	private static final String revisionId = "$Id: MIViewProcedureAction.java,v 1.11 2013/12/12 03:22:39 developer Exp $";

	static Category log = Category.getInstance(MIViewProcedureAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		ActionErrors errors = null;
		HttpSession session = request.getSession();

		String action = null;

		log.info("MIViewProcedureAction entered");

		SessionBean data = (SessionBean) session.getAttribute("SessionData");
		if (data == null)
			data = new SessionBean();

		// User needs permission for this option - if not display a message and
		// redirect
		String errorPage = AuthUtil.checkLogonFunction(data, request, "MIREPORT");

		if (errorPage != null) {
			saveErrors(request, data.getErrors());
			// The error page is forwarded to rather than redirected (the false flag).
			return (new ActionForward(errorPage, false));
		}

		// Check if Transaction token is valid
		if (!isTokenValid(request)) {
			ActionErrors errors2 = new ActionErrors();
			errors2.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
			saveErrors(request, errors2);

			resetToken(request);
			saveToken(request);

			return (new ActionForward(mapping.getInput()));
		}

		MIForm rvForm = (MIForm) form;

		action = request.getParameter("action");
		log.debug("==> Requested action: " + action);

		// Cleared on each request so a SQL error flag from an earlier call is not shown again.
		rvForm.setSqlError(false);

		if (action.equals("submit")) {
			// Request fields carry a prefix plus the parameter's COLUMN_NAME, for example
			// parameterValueP_ID and returnValueP_ID for a parameter P_ID.
			for (int i = 0; i < rvForm.getProcedureMeta().size(); i++) {
				HashMap parameters = (HashMap) rvForm.getProcedureMeta().get(i);
				String name = (String) parameters.get("COLUMN_NAME");
				Integer dataType = (Integer) parameters.get("DATA_TYPE");
				String typeName = (String) parameters.get("TYPE_NAME");
				// NAMING CONVENTION : parameterValue<columnName>
				String nameValue = request.getParameter("parameterValue" + name);
				String returnValue = request.getParameter("returnValue" + name);
				ReportViewRltshpBean bean = null;

				// If no bean exists for this parameter, create a new record with a new ID
				bean = (ReportViewRltshpBean) rvForm.getProcedureParameters().get(name);

				if (bean == null) {
					bean = new ReportViewRltshpBean();

					IntegerHolder id = new IntegerHolder(null);
					errors = MIViewProcess.retrieveViewID(id);
					// An ID failure forwards to "failure" without saving a new token.
					if (errors != null) {
						saveErrors(request, errors);
						return (mapping.findForward("failure"));
					}

					bean.setReportViewRltshpId(id.integerValue());
				}

				bean.setParentViewId(rvForm.getRvb().getViewId());
				bean.setColumnOperator("EQUAL");
				bean.setParentColumnName(name);
				bean.setValueOne(nameValue);
				// The order number is the parameter's position in the metadata, starting at 0.
				bean.setOrderNumber(new Integer(i));
				try {
					// Checks run in order (integer, numeric, timestamp, date, boolean), so the
					// first match wins; an unknown type, or an exception such as a missing
					// DATA_TYPE, ends as text.
					String type = MIReportProcess.getColumnType(dataType.intValue(), rvForm.getRvb().getSourceId(), typeName);
					if (MIReportProcess.isInteger(type))
						bean.setRelationshipTypeCode("PARAMETER_INTEGER");
					else if (MIReportProcess.isNumeric(type))
						bean.setRelationshipTypeCode("PARAMETER_NUMERIC");
					else if (MIReportProcess.isTimestamp(type))
						bean.setRelationshipTypeCode("PARAMETER_TIMESTAMP");
					else if (MIReportProcess.isDate(type))
						bean.setRelationshipTypeCode("PARAMETER_DATE");
					else if ("BOOLEAN".equals(type) || "BIT".equals(type))
						bean.setRelationshipTypeCode("PARAMETER_BOOLEAN");
					else
						bean.setRelationshipTypeCode("PARAMETER_TEXT");
					log.debug("Column Type: " + dataType.intValue());
				} catch (Exception ex) {
					log.debug("Defaulting...");
					// Default to standard text field
					bean.setRelationshipTypeCode("PARAMETER_TEXT");
				}

				// A ticked return flag overrides the data type and marks the parameter as RETURN.
				if ((returnValue != null) && (returnValue.equals("TRUE")))
					bean.setRelationshipTypeCode("RETURN");

				rvForm.getProcedureParameters().put(name, bean);
			}

			// Save and call errors both redisplay the same page, not "failure".
			errors = MIViewProcess.saveProcedureParameters(null, rvForm);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return (mapping.findForward("success"));
			}

			// Once the parameters are saved, check whether the procedure can be called
			errors = MIViewProcess.callStoredProcedure(null, rvForm.getRvb(), rvForm);

			if (errors != null) {
				saveErrors(request, errors);

				saveToken(request);

				return (mapping.findForward("success"));
			}

			// A successful submit stays on the page; refresh does too, close goes to MIDataSource,
			// and save or next go to MIViewFields.
			action = "success";
		} else if (action.equals("refresh")) {
			action = "success";
		} else if ("MIAdminConsole".equals(action)) {
			session.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY", "DATA_VIEWS");
		} else if (action.equals("close")) {
			action = "MIDataSource";
		} else if (action.equals("save") || action.equals("next")) {
			action = "MIViewFields";
		} else if (action.startsWith("topNav")) {
			session.removeAttribute(mapping.getName());
		}

		// Save the token to protect against transaction replay
		saveToken(request);

		// MIAdminConsole and topNav actions keep their own names as forward names.
		log.info("MIViewProcedureAction exiting with action: " + action);

		return (mapping.findForward(action));
	}
}
