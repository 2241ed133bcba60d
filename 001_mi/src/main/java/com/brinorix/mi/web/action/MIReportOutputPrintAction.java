package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.report.ReportContext;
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

/**
 * MI Report Output Print Action class
 *
 */
public final class MIReportOutputPrintAction extends Action {

    private static final String versionId = "$Id: MIReportOutputPrintAction.java,v 1.10 2014/05/20 00:13:24 jdev Exp $";

    static Category log = Category.getInstance(MIReportOutputPrintAction.class.getName());

    /**
     * Prepares the print popup. Dashboard reports take their context from the current tab; others
     * only set the display report id.
     */
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	    throws IOException, ServletException {
	SessionBean ifc = null;
	HttpSession session = request.getSession();
	log.info("MIReportOutputPrintAction entered");
	ifc = (SessionBean) session.getAttribute("SessionData");
	if (ifc == null) {
	    ifc = new SessionBean();
	}
	// Popup variant of the logon check; a non-null result is the page to forward to.
	String forward = AuthUtil.checkLogonFunctionPopup(ifc, request, "MIREPORT");
	if (forward != null) {
	    saveErrors(request, ifc.getErrors());
	    return new ActionForward(forward, false);
	}
	MIForm miForm = (MIForm) form;

	String fromDash = request.getParameter("type");
	String reportIdInput = request.getParameter("reportId");
	if ("dash".equals(fromDash)) {
	    //if the report coming here is from the dashboard then refresh the ReportWrapperBean related to it
	    Integer reportId = Integer.valueOf(reportIdInput);
	    ReportContext reportContext = miForm.getCurrentTab().getReportContext(reportId);
	    // Stored under the id's string form, the key the print Ajax action looks up.
	    miForm.getReportContextMap().put(reportId.toString(), reportContext);
	    miForm.setRwb(reportContext.getReport());
	    miForm.setCurrentRwb(reportContext.getReport());
	    //set Real report Id
	    miForm.setDisplayReportId(reportId);
	} else {
	    // Outside the dashboard a missing or non-numeric id leaves the previous display id in
	    // place.
	    try {
		miForm.setDisplayReportId(Integer.valueOf(reportIdInput));
	    } catch (Exception e) {
		//ignore a missing or invalid report id
	    }
	}

	log.info("MIReportOutputPrintAction exiting");
	return mapping.findForward("success");
    }
}
