/*
 * Prepares the conditions page for one element of a view. After the MIREPORT function check, it
 * resets the form's checkbox selection and condition bean and defaults the new condition's
 * operator to EQUAL. It takes the selected element from the "viewId" parameter when one is sent.
 * It then has MIReportProcess check the filter brackets of that element's filters before
 * forwarding to "success".
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ViewElementWrapperBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class MIPreViewConditionsAction extends Action {
	private final static String revisionId = "$Id: MIPreViewConditionsAction.java,v 1.1 2012/08/27 01:43:02 cwhite Exp $";

	static Category logger = Category.getInstance(MIPreViewConditionsAction.class.getName());

	public MIPreViewConditionsAction() {
	}

	public ActionForward execute(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	throws IOException, ServletException {

		HttpSession session = request.getSession();
		logger.info("MIPreViewConditionsAction entered");

		String forward = null;
		SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
		// A new empty bean is used when the session has none, so the check below still has a bean
		// to test.
		if (sessionBean==null) { sessionBean = new SessionBean(); }
		
		forward = AuthUtil.checkLogonFunction(sessionBean, request, "MIREPORT");
		if (forward!=null ) {
			saveErrors(request, sessionBean.getErrors());
			return (new ActionForward(forward,false));
		}

		MIForm miForm = (MIForm) form;

        miForm.setChk(null);
        // The condition bean is reset before its operator is set, so the new condition starts as
        // EQUAL.
        miForm.setRvrb(null);
        miForm.getRvrb().setColumnOperator("EQUAL");

		// Without the parameter, the element already selected on the form is kept. Either way, the
		// selected element is used as a key into the form's view elements below, so it must name
		// an element present there.
		if (request.getParameter("viewId")!=null) {
			miForm.setSelectedElement(request.getParameter("viewId"));
		}
		
		/* Check the filter brackets of the selected element */
		MIReportProcess.checkFilterBrackets(miForm.getViewElements().get(miForm.getSelectedElement()).getFilters());
		
		logger.info("MIPreViewConditionsAction exiting");

		return mapping.findForward("success");
	}
}
