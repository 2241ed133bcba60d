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
 * Action that presents the user with the image upload and report attribute
 * screen
 */
public final class MIPreReportBIRTAction extends Action
{
    private static final String                  cvsVersion = "$Id: MIPreReportBIRTAction.java,v 1.10 2014/11/04 23:46:03 jsmith Exp $";

    static Category log        = Category.getInstance(MIPreReportBIRTAction.class.getName());

    /**
     * Stores an uploaded file if the report has no document yet, then loads and checks the BIRT
     * design. Only a newly uploaded file with no missing images saves the header and parameters
     * and goes to "reportpreview".
     */
    public ActionForward execute
    (ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    throws IOException, ServletException
    {
        String af = null;
        HttpSession session = request.getSession();

        log.info("MIPreReportBIRTAction entered");

        // Get Session Bean
        SessionBean sBean = (SessionBean) session
        .getAttribute("SessionData");
        if (sBean == null)
            sBean = new SessionBean();

        af = AuthUtil.checkLogonFunction(sBean, request, "MIREPORT");

        // If invalid
        if (af != null)
        {
            // Login or Popup Error
            saveErrors(request, sBean.getErrors());
            return (new ActionForward(af, false));
        }

        // Forward to correct page
        String forward = "success";

        MIForm mForm = (MIForm) form;
        ReportWrapperBean rwb = mForm.getRwb(); // The Report being edited
        ActionErrors errors = null;
        ReportHeaderBean rhb = rwb.getReportHeader();

        // If no document has been saved yet, the uploaded file is saved now
        // and newUploadedFile remembers that a new file was uploaded.
        // Otherwise xmlDocumentId will be set, and we will use the saved file in
        // the database for the details
        boolean newUploadedFile = false;

        // Both null and Const.ZERO mean the report has no stored document.
        if (rhb.getXMLDocumentId() == null
                || Const.ZERO.equals(rhb.getXMLDocumentId()))
        {
            if (mForm.getUpload() == null)
            {
                errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE,
                        new ActionError("error.noselection"));
                saveErrors(request, errors);
                saveToken(request);
                return mapping.findForward("failure");
            }
            if ((errors = MIBIRTProcess
                        .saveExternalFile(mForm, request.getLocale())) != null)
            {
                saveErrors(request, errors);
                saveToken(request);
                return mapping.findForward("failure");
            }
            // Upload and comment are cleared once stored so a later request does not store them
            // again.
            mForm.setUpload(null);
            mForm.setComment(null);
            newUploadedFile = true;
        }
        // Ensure the report properties section is open when we display the screen
        mForm.getToggleStatus().put("divReportProperties", "OPEN");

        // use the current report wrapper as the one being edited
        mForm.setEditRwb(mForm.getRwb());
        
        // The jasper map is cleared before the BIRT design is loaded into the same form.
        mForm.setJasperMap(null);
        // Load the returned BIRT Design object from the database into the form
        if ((errors = MIBIRTProcess.loadBIRTDesign(mForm, request.getLocale()))!= null)
        {
            saveErrors(request, errors);
            saveToken(request);
            return mapping.findForward("failure");
        }

        // Check the loaded design
        if (mForm.getBirtReport() != null)
        {
            // The design is checked only when loading produced one.
            if ((errors = MIBIRTProcess.checkBIRTDesign(mForm)) != null)
            {
                saveErrors(request, errors);
                saveToken(request);
                return mapping.findForward("failure");
            }
        }

        // Only preview a newly uploaded file that has no missing images
        boolean preview = false;
        // A document that was already stored is never previewed here.
        if (newUploadedFile)
            preview = !mForm.isBirtMissingImages();
        if (preview)
        {
            // Save the report header and parameters to the database
            // if none exist we will prompt you to upload a file

            if (!"reportentry".equals(forward))
            {
                // Still no document id after the upload, so the user stays on the "success" page
                // with a message instead of going to "failure".
                if (rhb.getXMLDocumentId() == null
                        || Const.ZERO.equals(rhb.getXMLDocumentId()))
                {
                    errors = new ActionErrors();
                    errors.add(ActionErrors.GLOBAL_MESSAGE,
                            new ActionError("error.reports.birt.file"));
                    saveErrors(request, errors);
                    saveToken(request);
                    return mapping.findForward("success");
                }
            }

            // Save the Report Header to the Database
            if ((errors = ReportHeaderProcess.saveReportHeader(mForm)) != null)
            {
                saveErrors(request, errors);
                saveToken(request);
                return mapping.findForward("failure");
            }

            // should provide to user an error message if unable to populate
            if ((errors = MIBIRTProcess.loadBIRTParameters(null, rwb.getReportDefinition())) != null)
            {
                saveErrors(request, errors);
                saveToken(request);
                return mapping.findForward("failure");
            }

            // Prompt filters are reset after parameters load so the preview starts with none set.
            rwb.resetPromptFilters();

            forward = "reportpreview";
        }

        // Create user page refresh token
        saveToken(request);
        log.info("MIPreReportBIRTAction exiting");

        return (mapping.findForward(forward));
    }
}
