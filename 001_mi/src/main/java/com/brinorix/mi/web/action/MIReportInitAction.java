/*
 * Handles the first step of creating a report, posted from the report creation page. After the
 * logon and transaction-token checks, it branches on the "action" parameter. "continue" sets up
 * the report wrapper from the page's JSON choices and picks the next page from the action family
 * code. "createDataSource" prepares a new data source with defaults. "csvContinue" takes an
 * uploaded CSV file, parses it into the report and goes to the CSV preview. Every exit saves a
 * fresh token, so the page it leads to can submit again, and the final action string is resolved
 * as a Struts forward name.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.models.LoadCSVModel;
import com.brinorix.mi.models.LoadCSVModelImpl;
import com.brinorix.mi.models.report.InitReportModel;
import com.brinorix.mi.models.report.InitReportModelImpl;
import com.brinorix.mi.process.CSVParseProcess;
import com.brinorix.mi.process.CSVViewProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class MIReportInitAction extends Action {
    private static final String revisionId = "$Id: MIReportInitAction.java,v 1.89 2014/10/16 06:55:49 devadmin Exp $";
    private static final Logger log = Logger.getLogger(MIReportInitAction.class.getName());

    public MIReportInitAction() {
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        HttpSession session = request.getSession();
        log.info("MIReportInitAction entered");
        SessionBean sessionData = (SessionBean)session.getAttribute("SessionData");
        // An empty SessionBean stands in when the session has none, so the logon check still gets
        // an object.
        if(sessionData == null)
            sessionData = new SessionBean();
        // Uses the non-popup logon check. A non-null result is the path to go to, and the errors
        // saved on sessionData are shown there.
        String msg = AuthUtil.checkLogonFunction(sessionData, request, "MIREPORT");
        if(msg != null)
        {
            saveErrors(request, sessionData.getErrors());
            return new ActionForward(msg, false);
        }
        // The token check rejects a double or stale submit. The token is reset and saved anew, so
        // the user can submit again from the input page.
        if(!isTokenValid(request))
        {
            ActionErrors errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.transaction.token"));
            saveErrors(request, errors);
            msg = "failure";
            resetToken(request);
            saveToken(request);
            return new ActionForward(mapping.getInput());
        }
        MIForm miForm = (MIForm)form;
        // The request must carry an action parameter, because the branches below call equals on
        // it.
        String action = request.getParameter("action");
        log.debug("==> Requested action: " + action);
        if(action.equals("cancel"))
        {
            action = "reportentry";
        } else
        if(action.equals("continue"))
        {
            // The json parameter carries the choices made on the create page: the adhoc flag,
            // report type, view, source, default view and file comment.
            InitReportModel jsonModel = InitReportModelImpl.fromJSON(request.getParameter("json"));
            try
            {
                // On success, miForm's rwb holds the new report, and the code below reads its
                // header.
                MIReportProcess.setupRwbForNewReport(miForm, sessionData, jsonModel.isAdhoc(), jsonModel.getReportType(), jsonModel.getViewId(), jsonModel.getSourceId(), jsonModel.getDefaultViewId(), jsonModel.getFileComment());
            }
            catch(ActionErrorsException e)
            {
                saveErrors(request, e.getErrors());
                msg = "failure";
                saveToken(request);
                return mapping.findForward(msg);
            }
            catch(Exception e)
            {
                // The exception message serves as the error key. When the source is unavailable,
                // its name is looked up before the source id is cleared, so the message can name
                // it while the user picks another source.
                if("mi.text.datasource.unavailable.name".equals(e.getMessage()))
                {
                    String sourceName = DBConnectionManager.getInstance().getSourceName(miForm.getRwb().getReportHeader().getSourceId());
                    miForm.getRwb().getReportHeader().setSourceId(null);
                    ActionErrors errors = new ActionErrors();
                    errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError(e.getMessage(), sourceName));
                    saveErrors(request, errors);
                    msg = "success";
                    saveToken(request);
                    return mapping.findForward(msg);
                } else
                {
                    ActionErrors errors = new ActionErrors();
                    errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.reports.generate"));
                    saveErrors(request, errors);
                    msg = "failure";
                    saveToken(request);
                    return mapping.findForward(msg);
                }
            }
            ReportHeaderBean rwbHeader = miForm.getRwb().getReportHeader();
            // OPERATIONAL needs both a subcategory and a non-adhoc report. A report with a
            // subcategory but the adhoc flag set still becomes ADHOC.
            if(rwbHeader.getSubCategoryCode() != null && !jsonModel.isAdhoc())
                rwbHeader.setRoleCode("OPERATIONAL");
            else
                rwbHeader.setRoleCode("ADHOC");
            // The family code picks the next page, and JAVA and EXCEL share the fields page. Any
            // other code leaves action as "continue", and that name is looked up as the forward.
            if("JAVA".equals(rwbHeader.getActionFamilyCode()) || "EXCEL".equals(rwbHeader.getActionFamilyCode()))
            {
                action = "reportfields";
            } else
            if("SQL".equals(rwbHeader.getActionFamilyCode()))
            {
                action = "MIReportSQL";
            } else
            if("MDX".equals(rwbHeader.getActionFamilyCode()))
            {
                action = "MIReportMDX";
            } else
            if("JASPER".equals(rwbHeader.getActionFamilyCode()))
            {
                action = "MIReportJasper";
            } else
            if("BIRT".equals(rwbHeader.getActionFamilyCode()))
            {
                action = "MIReportBIRT";
            } else
            if("SSRS".equals(rwbHeader.getActionFamilyCode()))
                action = "MIReportSSRS";
        } else
        if(action.equals("createDataSource"))
        {
            // a new source with the defaults of the data source page's "create source"
            miForm.setRvsb(null);
            // After the reset, each default below is set on the bean that getRvsb returns. The
            // person-search organisation of the session becomes the new source's organisation.
            miForm.getRvsb().setIpOrg(sessionData.getPersonSearchIpOrg());
            miForm.getRvsb().setDatabaseTypeCode("RDBMS");
            miForm.getRvsb().setConnectionTypeCode("GENERICUSER");
            miForm.getRvsb().setCloseSessionCode("ENDOFSESSION");
            miForm.getRvsb().setAuthenticateTypeCode("SYSTEM");
            miForm.getRvsb().setPermitted(1, true);
            miForm.getRvsb().setPermitted(2, true);
            // Clearing the password and the text-edit state keeps values from an earlier source
            // out of the new one.
            miForm.setPassword(null);
            miForm.setTextEdit(-1);
            action = "MIDataSourceCreate";
        } else
        if(action.equals("createView"))
        {
            action = "MIViewCreate";
        } else
        if(action.equals("csvContinue"))
        {
            InitReportModel jsonModel = InitReportModelImpl.fromJSON(request.getParameter("json"));
            // The csvJson parameter is a separate model, and it supplies the target source, the
            // view category and the upload settings.
            LoadCSVModel csvModel = LoadCSVModelImpl.fromJSON(request.getParameter("csvJson"));
            ReportHeaderBean rwbHeader = miForm.getRwb().getReportHeader();
            if(rwbHeader.getSubCategoryCode() != null && !jsonModel.isAdhoc())
                rwbHeader.setRoleCode("OPERATIONAL");
            else
                rwbHeader.setRoleCode("ADHOC");
            // Here the family code comes straight from the page, not from a report setup call. The
            // view is cleared because the CSV itself defines the data.
            rwbHeader.setActionFamilyCode(jsonModel.getReportType());
            rwbHeader.setSourceId(csvModel.getSourceId());
            rwbHeader.setViewId(null);
            // Stored upload settings are loaded first, then the values from csvModel override
            // them, so this order matters.
            CSVViewProcess.loadCsvUploadSettings(sessionData, miForm);
            CSVViewProcess.applyCsvUploadSettings(miForm, csvModel);
            miForm.setDefaultViewId(jsonModel.getDefaultViewId());
            // A file already uploaded through the ajax call (or posted as csvUpload) takes
            // precedence over one posted with the form; it is taken once.
            if(miForm.getCsvUpload() != null && miForm.getCsvUpload().getFileSize() > 0)
            {
                miForm.setUpload(miForm.getCsvUpload());
                miForm.setCsvUpload(null);
            } else
            {
                // A fallback upload needs a non-blank file name and a positive size. Otherwise the
                // error is returned through the "success" forward with the upload cleared.
                if(miForm.getUpload() == null || miForm.getUpload().getFileName() == null || miForm.getUpload().getFileName().trim().length() <= 0 || miForm.getUpload().getFileSize() <= 0)
                {
                    miForm.setUpload(null);
                    ActionErrors errors = new ActionErrors();
                    errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.excel.readingfile"));
                    saveErrors(request, errors);
                    msg = "success";
                    saveToken(request);
                    return mapping.findForward(msg);
                }
                String filename = miForm.getUpload().getFileName();
                // Excel extensions are rejected in any letter case, so "Data.XLSX" fails as well
                // as "data.xls".
                if(filename.toLowerCase().endsWith(".xls") || filename.toLowerCase().endsWith(".xlsx"))
                {
                    miForm.setUpload(null);
                    ActionErrors errors = new ActionErrors();
                    errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.excel.xlsformat"));
                    saveErrors(request, errors);
                    msg = "success";
                    saveToken(request);
                    return mapping.findForward(msg);
                }
            }
            String reportCategory = null;
            String tmpCategory = csvModel.getViewCategory();
            if(tmpCategory != null && tmpCategory.trim().length() > 0)
                reportCategory = tmpCategory.substring(tmpCategory.indexOf('|') + 1);
            try
            {
                // The CSV is parsed into miForm's report under the chosen source and category,
                // with "EXCELREPORT" as the type argument.
                CSVParseProcess.parseCSVFile(miForm, rwbHeader.getSourceId(), reportCategory, "EXCELREPORT", sessionData);
            }
            catch(ActionErrorsException e)
            {
                // The upload is cleared on the failure path and on the success path alike, so a
                // later request cannot parse the same file again.
                miForm.setUpload(null);
                saveErrors(request, e.getErrors());
                msg = "success";
                saveToken(request);
                return mapping.findForward(msg);
            }
            miForm.setUpload(null);
            // Marks the CSV edit as creating a new report, which the preview page goes on to use.
            miForm.setCsvEntry(com.brinorix.mi.web.form.MIForm.CSVEditEntry.CREATEREPORT);
            miForm.setCsvUpdateType(com.brinorix.mi.web.form.MIForm.CSVUpdateType.NEW);
            MIReportProcess.checkAndSetAdHoc(miForm.getRwb().getReportHeader(), sessionData);
            action = "MICsvPreview";
        }
        // Reached by every branch that does not return early, including cancel and createView, so
        // each leaves a fresh token.
        saveToken(request);
        log.info("MIReportInitAction exiting with action: " + action);
        return mapping.findForward(action);
    }
}
