package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIBIRTProcess;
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
 * Manage the business of a BIRT report definition. This Action deals with several types of actions
 * <ul>
 * <li>Receive a new report design</li>
 * <li>Load report parameters to the form filter</li>
 * </ul>
 */
public final class MIReportBIRTAction extends Action {
  private static final String REVISION_ID = "$Id: MIReportBIRTAction.java,v 1.10 2013/12/11 07:53:42 devuser Exp $";
  static Category LOGGER = Category.getInstance(MIReportBIRTAction.class.getName());

  @Override
  public ActionForward execute(ActionMapping mapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response)
  throws IOException, ServletException {
    String action = null;
    HttpSession session = request.getSession();

    LOGGER.info("MIReportBIRTAction entered");

    /*
     * Do we have a valid user session started?
     */
    SessionBean sb = (SessionBean) session.getAttribute("SessionData");
    // A blank bean lets the logon check run even when no session data exists.
    if (sb == null)
      sb = new SessionBean();
    // A non-null forward means the logon or function check failed. The request is forwarded and the
    // errors collected in the session bean are shown.
    String forward = AuthUtil.checkLogonFunction(sb, request, "MIREPORT");

    if (forward != null) {
      saveErrors(request, sb.getErrors());
      return new ActionForward(forward, false);
    }

    /*
     * Has the form been resubmitted?
     */
    if (!isTokenValid(request)) {
      ActionErrors errors = new ActionErrors();
      errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
      saveErrors(request, errors);
      // A rejected token is replaced before returning to the input page, so the user can submit
      // again from there.
      resetToken(request);
      saveToken(request);
      return new ActionForward(mapping.getInput());
    }

    /*
     * Catch the form.
     */
    MIForm miForm = (MIForm) form;

    action = request.getParameter("action");
    LOGGER.debug("==> Requested action: " + action);

    // User has re-activated the report
    if ((action.equals("reportentry") || (action.equals("topNavLogoff"))) && miForm.getReactivate()) {
      miForm.setInEdit(true);
      miForm.getRwb().getReportHeader().setReportStatusCode("OPEN");
      miForm.getRwb().getReportHeader().setIpLastModifier(sb.getPrsnBean().getIpPerson());
      ReportHeaderProcess.saveReportHeader(miForm);
    }

    if (action.equals("refresh")) {
      action = "success";
    } else if (action.equals("replace") || action.equals("submit")) {
      /*
       * --- Upload Report Design --------------------------------------------
       */

      // No file received?
      if (miForm.getUpload() == null)
        {
        ActionErrors errors = new ActionErrors();
        errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.noselection"));
        saveErrors(request, errors);
        saveToken(request);
        return mapping.findForward("success");
      }

      // Save the uploaded file
      ActionErrors errors = MIBIRTProcess.saveExternalFile(miForm, request.getLocale());
      if (errors != null) {
        saveErrors(request, errors);
        saveToken(request);
        return mapping.findForward("success");
      }
      // Upload and comment are cleared only after the file was saved. On error they stay on the
      // form.
      miForm.setUpload(null);
      miForm.setComment(null);

      // Initialize report filters
      miForm.getRwb().resetPromptFilters();

      // Load the report design
      errors = MIBIRTProcess.loadBIRTDesign(miForm, request.getLocale());
      if (errors != null) {
        saveErrors(request, errors);
        saveToken(request);
        return mapping.findForward("failure");
      }

      // Load report parameters if present
      errors = MIBIRTProcess.loadBIRTParameters(null, miForm.getRwb().getReportDefinition());
      if (errors != null) {
        saveErrors(request, errors);
        saveToken(request);
        return mapping.findForward("failure");
      }

      // Check the report design
      errors = MIBIRTProcess.checkBIRTDesign(miForm);
      if ( errors != null) {
        saveErrors(request, errors);
        saveToken(request);
        return mapping.findForward("failure");
      } else if (miForm.isBirtMissingImages()) {
        action = "success";
      } else {
        action = "reportpreview";
      }
    } else if (action.equals("uploadImages")) {
      /*
       * --- Upload external image files -------------------------------------
       */
      // Save the uploaded images
      ActionErrors errors = MIBIRTProcess.saveBIRTImages(miForm);
      if (errors != null) {
        saveErrors(request, errors);
        saveToken(request);
        return mapping.findForward("failure");
      }
      if (miForm.isBirtMissingImages()) {
        action = "success";
      } else {
        action = "reportpreview";
      }
    } else {
      /*
       * --- Accept report details -------------------------------------------
       */
      ReportWrapperBean rwb = miForm.getRwb();
      ReportHeaderBean reportHeader = rwb.getReportHeader();

      // Every action except "reportentry" needs a stored design, meaning a document id that is
      // neither null nor Const.ZERO. Without one, the user is sent back to the upload page with an
      // error.
      if (!"reportentry".equals(action)
          && (reportHeader.getXMLDocumentId() == null || Const.ZERO.equals(reportHeader
              .getXMLDocumentId())))
      {
        ActionErrors errors = new ActionErrors();
        errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.birt.file"));
        saveErrors(request, errors);
        saveToken(request);
        return mapping.findForward("success");
      }

      // Save report header
      ActionErrors errors = ReportHeaderProcess.saveReportHeader(miForm);
      if (errors != null) {
        saveErrors(request, errors);
        saveToken(request);
        return mapping.findForward("failure");
      }

      // Load report parameters if present
      errors = MIBIRTProcess.loadBIRTParameters(null, rwb.getReportDefinition());
      if (errors != null) {
        saveErrors(request, errors);
        saveToken(request);
        return mapping.findForward("failure");
      }

      // Refresh filters content
      rwb.resetPromptFilters();

      // "next" may present a preview...
      if (action.equals("next"))
        action = "reportpreview";

      // If user wants to go somewhere else than next, we have to exit
      // gently the report entry mode
      if (action.startsWith("topNav")) {
        // Dropping the session form ends report entry, so the next entry starts with a new form.
        session.removeAttribute(mapping.getName());
      }
    }

    // Every path that goes back to a page saves a new token, so the next submit of that page
    // passes isTokenValid.
    saveToken(request);

    LOGGER.info("MIReportBIRTAction exiting with action: " + action);

    // The action string doubles as the forward name. For example, "next" ends as "reportpreview"
    // and "refresh" as "success", while any other action such as a "topNav..." one forwards under
    // its own name.
    return mapping.findForward(action);
  }
}
