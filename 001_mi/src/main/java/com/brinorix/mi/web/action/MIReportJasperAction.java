/*
 * Handles each submit of the Jasper report page. After a logon and function check and a Struts
 * transaction-token check, it reads the "action" request parameter and picks a branch. Uploads
 * ("replace" or "submit") go through MIJasperProcess in a fixed order: save the file, load the
 * design, then check the design. "uploadImages" saves images. Any other action saves the report
 * header, loads the Jasper parameters and forwards to a page named after the action. Each failure
 * after the token check saves a new token, and all branches work on the form's report wrapper
 * bean.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIJasperProcess;
import com.brinorix.mi.process.ReportHeaderProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.Const;

import java.io.IOException;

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
 * MI Report Jasper Reports Action class
 *
 */
public final class MIReportJasperAction extends Action {

    private static final String versionId = "$Id: MIReportJasperAction.java,v 1.9 2013/12/11 07:53:42 jdev Exp $";

    static Category log = Category.getInstance(MIReportJasperAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	    throws IOException, ServletException {
	SessionBean ifc = null;
	HttpSession session = request.getSession();
	log.info("MIReportJasperAction entered");
	// The session bean is read from the "SessionData" attribute. A fresh one is used when it is
	// absent, so the logon check below always gets a non-null bean.
	ifc = (SessionBean) session.getAttribute("SessionData");
	if (ifc == null) {
	    ifc = new SessionBean();
	}
	// A non-null result is the page to forward to, either to log on or because the "MIREPORT"
	// function is missing; the session's errors go with it.
	String forward = AuthUtil.checkLogonFunction(ifc, request, "MIREPORT");
	if (forward != null) {
	    saveErrors(request, ifc.getErrors());
	    return new ActionForward(forward, false);
	}
	// isTokenValid compares the request's token with the one kept in the session. On a mismatch,
	// such as a repeated submit, a new token is stored and the input page is shown again with
	// error.transaction.token.
	if (!isTokenValid(request)) {
	    ActionErrors errors = new ActionErrors();
	    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
	    saveErrors(request, errors);
	    this.resetToken(request);
	    this.saveToken(request);
	    return new ActionForward(mapping.getInput());
	}
	MIForm miForm = (MIForm) form;

	// With no action parameter the request is treated as "refresh", which just forwards to
	// "success".
	String subactionStr = request.getParameter("action");
	if (subactionStr == null) {
	    //No action given, show the page again
	    subactionStr = "refresh";
	}
	log.debug("==> Requested action: " + subactionStr);

	//When user leaves the report or logs off, if report has been left open then re-open and save
	if ((subactionStr.equals("reportentry") || subactionStr.equals("topNavLogoff")) && miForm.getReactivate()) {
	    // Sets the report back to OPEN, stamps the current person as last modifier and saves the
	    // header. The save's errors are not checked, so leaving or logging off goes ahead either
	    // way.
	    miForm.setInEdit(true);
	    miForm.getRwb().getReportHeader().setReportStatusCode("OPEN");
	    miForm.getRwb().getReportHeader().setIpLastModifier(ifc.getPrsnBean().getIpPerson());
	    ReportHeaderProcess.saveReportHeader(miForm);
	}

	String dest;
	if (subactionStr.equals("refresh")) {
	    dest = "success";
	} else if (subactionStr.equals("replace") || subactionStr.equals("submit")) {
	    // A replace or submit with no chosen file stops here with error.noselection, before
	    // anything is saved.
	    if (miForm.getUpload() == null) {
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.noselection"));
		saveErrors(request, errors);
		this.saveToken(request);
		return mapping.findForward("failure");
	    }
	    ActionErrors errors;
	    errors = MIJasperProcess.saveExternalFile(miForm);
	    if (errors != null) {
		saveErrors(request, errors);
		this.saveToken(request);
		return mapping.findForward("failure");
	    }
	    // The upload and comment are cleared and the prompt filters reset only after the file save
	    // returns no errors, so a failed save leaves the selection on the form.
	    miForm.setUpload(null);
	    miForm.setComment(null);
	    miForm.getRwb().resetPromptFilters();
	    // Each step runs only if the one before returned null, so a failed design load never
	    // reaches the design check.
	    errors = MIJasperProcess.loadJasperDesign(miForm);
	    if (errors != null) {
		saveErrors(request, errors);
		this.saveToken(request);
		return mapping.findForward("failure");
	    }
	    errors = MIJasperProcess.checkJasperDesign(miForm);
	    if (errors != null) {
		saveErrors(request, errors);
		this.saveToken(request);
		return mapping.findForward("failure");
	    }
	    // While isJasperMissingImages is true the user stays on this page ("success"), where the
	    // uploadImages action can be sent. Otherwise the flow moves on to the preview.
	    if (miForm.isJasperMissingImages()) {
		dest = "success";
	    } else {
		dest = "reportpreview";
	    }

	} else if (subactionStr.equals("uploadImages")) {
	    ActionErrors errors = MIJasperProcess.saveJasperImages(miForm);
	    if (errors != null) {
		saveErrors(request, errors);
		this.saveToken(request);
		return mapping.findForward("failure");
	    }
	    if (miForm.isJasperMissingImages()) {
		dest = "success";
	    } else {
		dest = "reportpreview";
	    }
	} else {
	    ReportWrapperBean rwb = miForm.getRwb();
	    ReportHeaderBean rheadr = rwb.getReportHeader();

	    // With the email option on, an existing code of UNSECURE, USERLOGIN or USERVALIDATE is
	    // kept and any other value becomes USERLOGIN; for example, NOACCESS turns into USERLOGIN.
	    // With the option off, the code is forced to NOACCESS.
	    if (miForm.isEmailOption()) {
		if (!"UNSECURE".equals(rwb.getReportHeader().getExternalSecurityCode()) &&
			!"USERLOGIN".equals(rwb.getReportHeader().getExternalSecurityCode()) &&
			!"USERVALIDATE".equals(rwb.getReportHeader().getExternalSecurityCode())) {
		    rwb.getReportHeader().setExternalSecurityCode("USERLOGIN");
		}
	    } else {
		rwb.getReportHeader().setExternalSecurityCode("NOACCESS");
	    }

	    // if user tries to go on but no jasper file has been uploaded then complain
	    if (!"reportentry".equals(subactionStr) && (rheadr.getXMLDocumentId() == null || Const.ZERO.equals(rheadr.getXMLDocumentId()))) {
		// A document id counts as missing when it is null or equals Const.ZERO. "reportentry" is
		// exempt, so the user can leave without uploading. The error returns to "success" rather
		// than the failure page.
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.jasper.file"));
		saveErrors(request, errors);
		this.saveToken(request);
		return mapping.findForward("success");
	    }

	    ActionErrors errors = ReportHeaderProcess.saveReportHeader(miForm);
	    if (errors != null) {
		saveErrors(request, errors);
		this.saveToken(request);
		return mapping.findForward("failure");
	    }
	    // Parameters are read from the report definition only after the header save succeeds, with
	    // null as the first argument.
	    errors = MIJasperProcess.loadJasperParameters(null, rwb.getReportDefinition());
	    if (errors != null) {
		saveErrors(request, errors);
		this.saveToken(request);
		return mapping.findForward("failure");
	    }
	    rwb.resetPromptFilters();
	    if (subactionStr.equals("next")) {
		dest = "reportpreview";
	    } else {
		// Apart from "next", which maps to "reportpreview", the action name is itself the forward
		// name. For example, "topNavLogoff" uses the mapping's forward called topNavLogoff.
		dest = subactionStr;
	    }
	    if (subactionStr.startsWith("topNav")) {
		// Top-navigation actions remove the session attribute named by mapping.getName(), so that
		// form is not carried into a later request.
		session.removeAttribute(mapping.getName());
	    }
	}

	// A new token is stored on each normal exit, so the page rendered next carries a valid token.
	this.saveToken(request);

	log.info("MIReportJasperAction exiting with action: " + dest);
	return mapping.findForward(dest);
    }
}
