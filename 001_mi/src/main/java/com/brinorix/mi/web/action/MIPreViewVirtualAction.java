/*
 * Struts action that checks the MIREPORT logon and then looks up the view element named by the
 * request's element parameter in the form's view elements. It copies that element's ReportView
 * description, SQL and source id into the form's virtual-table fields for the preview page. A
 * missing element, or one without a ReportView, logs a warning, adds the global error.process
 * message and forwards to failure.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ViewElementWrapperBean;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;

import java.io.IOException;
import java.sql.Connection;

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
 * This action loads the information required to display SQL for
 * a specified virtual table into the form and then forwards control
 * to the preview page.
 */
public final class MIPreViewVirtualAction extends Action {
    private static final String revisionId = "$Id$";
    
    static Category logger = Category.getInstance(MIPreViewVirtualAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        Connection con = null;
        HttpSession session = request.getSession();

        logger.info("MIPreViewVirtualAction entered");

        MIForm reportForm = (MIForm)form;

        SessionBean sess = (SessionBean)session.getAttribute("SessionData");
        if (sess == null) {
            sess = new SessionBean();
        }
        
        // A failed check returns before the element parameter is read, so the form's selection
        // stays unchanged.
        String checkLogonResult = AuthUtil.checkLogonFunction(sess, request, "MIREPORT");
        if (checkLogonResult != null) {
            saveErrors(request, sess.getErrors());
            return new ActionForward(checkLogonResult, false);
        }

    	// The selection is stored on the form before it is validated, so even a failed lookup
    	// leaves the requested name in selectedElement.
    	String selectedElement = request.getParameter("element");
    	reportForm.setSelectedElement(selectedElement);
    	ViewElementWrapperBean wrapper = reportForm.getViewElements().get(selectedElement);
    	// Both failure cases share one user-facing message but log different warnings, so the log
    	// shows whether the element or only its ReportView was missing.
    	if (wrapper == null || wrapper.getReportView() == null) {
    		if (wrapper == null) {
        		logger.warn("Unable to find View Element for " + selectedElement);
    		} else {
        		logger.warn("View Element for " + selectedElement + " missing ReportView record");
    		}
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
            saveErrors(request, errors);
            return mapping.findForward("failure");
    	}
    	reportForm.setVirtualTableName(wrapper.getReportView().getViewDescription());
    	// The SQL is loaded with a null connection for the wrapped ReportView of the chosen
    	// element, not for the form's own view.
    	String virtualSQL = MIViewProcess.loadViewSQL(null, wrapper.getReportView());
    	reportForm.setVirtualSQL(virtualSQL);
    	reportForm.setVirtualTableSource(wrapper.getReportView().getSourceId());
		// The SQL error flag is set to false whenever a virtual table is loaded, so the preview
		// page starts without an error for this table.
		reportForm.setSqlError(false);
    	logger.info("MIPreViewVirtualAction exiting");
        return  mapping.findForward("success");
    }
}
