/*
 * Prepares the drag-and-drop view builder. After the MIREPORT function check it clears the form's
 * element selection, checkbox state, template fields and available tables, and returns to page 1
 * with table data hidden. The panel toggles are set so only report properties start open. It then
 * looks up the view's data source in the form's list and has MIViewProcess load the builder tables
 * before forwarding to "success".
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.process.MIViewProcess;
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

public final class MIPreViewDragAction extends Action {
	private final static String revisionId = "$Id$";

	static Category logger = Category.getInstance(MIPreViewDragAction.class.getName());

	public MIPreViewDragAction() {
	}

	public ActionForward execute(
	ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	throws IOException, ServletException {

		HttpSession session = request.getSession();
		logger.info("MIPreViewDragAction entered");

		// The form is cast before the access check but used only after it passes.
		MIForm miForm = (MIForm) form;

		SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
		if (sessionBean==null) {
			// A new empty bean is used when the session has none, so the check below still has a
			// bean to test.
			sessionBean = new SessionBean();
		}

		String forward = null;
		forward = AuthUtil.checkLogonFunction(sessionBean, request, "MIREPORT");
		if (forward!=null) {
			saveErrors(request, sessionBean.getErrors());
			return (new ActionForward(forward,false));
		}

		miForm.setSelectedElement(null);
		miForm.setChk(null);
		miForm.setTemplateFields(null);
		miForm.setAvailableTables(null);
		miForm.setPage(1);
		miForm.setShowingTableData(false); /** Table data is not shown initially **/
		// Only the report properties panel starts open; the metadata, columns, joins and
		// conditions panels start closed.
		miForm.getToggleStatus().put("divReportProperties", "OPEN");
		miForm.getToggleStatus().put("divTableMetadata", "CLOSED");
		miForm.getToggleStatus().put("divTableColumns", "CLOSED");
		miForm.getToggleStatus().put("divTableJoins", "CLOSED");
		miForm.getToggleStatus().put("divTableConditions", "CLOSED");
		miForm.setDisplay("CLOSED");

		// Looks up the data source by the view's source id; when that id is not in the list, the
		// form keeps whatever source it already held.
		ReportViewSourceBean rvsb = miForm.getDataSourceList().get(miForm.getRvb().getSourceId());
		if (rvsb!=null) {
			miForm.setRvsb(rvsb);
		}
		
		// Runs after the data source is chosen, so the loader sees the form's current source.
		MIViewProcess.loadViewBuilderTables(miForm, sessionBean);

		logger.info("MIPreViewDragAction exiting");

		return mapping.findForward("success");
	}
}
