/*
 * Opens an existing view for editing. After the MIREPORT function check it clears the form's
 * loaded elements and SQL and reloads the view by the id of the bean on the form. It then puts a
 * duplicate of that bean back on the form and records a VIEWEDIT event. Finally it forwards to the
 * editor that matches the view type. A failed load saves errors and a token and forwards to
 * "failure".
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class MIPreViewEditAction extends Action {
	private final static String revisionId = "$Id: MIPreViewEditAction.java,v 1.1 2010/01/15 05:08:36 asmith Exp $";

	static Category logger = Category.getInstance(MIPreViewEditAction.class.getName());

	public ActionForward execute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	throws IOException, ServletException {

		HttpSession session = request.getSession();
		logger.info("MIPreViewEditAction entered");

		SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
		// A new empty bean is used when the session has none, so the check below still has a bean
		// to test.
		if (sessionBean==null) {
			sessionBean = new SessionBean();
		}

		String forward = null;
		forward = AuthUtil.checkLogonFunction(sessionBean, request, "MIREPORT");
		if (forward!=null ) {
			saveErrors(request, sessionBean.getErrors());
			return (new ActionForward(forward,false));
		}

		MIForm miForm = (MIForm) form;

		// The bean is held in a local variable so its id drives the reload. The form then gets a
		// duplicate of this same bean, and the event reads from it, whatever loadView leaves on
		// the form.
		ReportViewBean rvb = miForm.getRvb();

		// Editing the selected view, so need to dump out any data
		miForm.setViewElements(null);
		miForm.setViewSQL(null);

		ActionErrors errors = MIViewProcess.loadView(null, null, miForm, rvb.getViewId());
		if (errors!=null) {
			saveErrors(request,errors);
			saveToken(request);
			return (mapping.findForward("failure"));
		}

		miForm.setRvb(rvb.duplicate());

		/**
		 * Log the editing of the view
		 */
		Map changeMap = new HashMap();
		// The event records the name, access and status codes the view had when editing began.
		changeMap.put("name", rvb.getViewDescription());
		changeMap.put("access", rvb.getAccessCode());
		changeMap.put("status", rvb.getViewStatusCode());
		// Logged under REPORTADMIN with the user's person id, organisation id and remote host; the
		// view id is passed in two argument positions.
		MIReportProcess.createEvent(null, "REPORTADMIN", "VIEWEDIT", changeMap,
							sessionBean.getPrsnBean().getIpPerson(), rvb.getViewId(), sessionBean.getOrgBean().getIpOrg(),
							sessionBean.getRemoteHost(), rvb.getViewId());

		String action = null;

		// The view type picks the editor: DRAGANDDROP and COMPOSITE go to MIViewDrag, FREEHANDSQL
		// to MIViewSQL and PROCEDURE to MIViewProcedure. Any other type, or a null one, goes to
		// MIViewFields.
		if ("DRAGANDDROP".equals(rvb.getViewTypeCode()) || "COMPOSITE".equals(rvb.getViewTypeCode())) {
			action = "MIViewDrag";
		}
		else if ("FREEHANDSQL".equals(rvb.getViewTypeCode())) {
			action = "MIViewSQL";
		}
		else if ("PROCEDURE".equals(rvb.getViewTypeCode())) {
			action = "MIViewProcedure";
		}
		else {
			action = "MIViewFields";
		}

		saveToken(request);

		logger.info("MIPreViewEditAction exiting with action: " + action);

		return (mapping.findForward(action));
	}
}
