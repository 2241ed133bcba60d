/*
 * Edits and saves the advanced analytical-function and converter settings of one report field over
 * AJAX, dispatching on the request parameter "action". Every branch works on the same MIForm: the
 * edited report from getEditRwb, the current field from getRfb, the chosen function class in
 * afClassName, the parameter map in analyticalParams and the tab in tabType. Most branches change
 * that form state and then fall through to a redirect to a JSP fragment chosen by tabType. The
 * "save" branch runs a chain of validate, commit, format, save and optional re-run steps, and
 * "getTooltipSteps" answers with JSON instead of a page.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldConverterBean;
import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.geopack.GeoPackCache;
import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.process.MIReportGeneratorProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportDataProcess;
import com.brinorix.mi.process.ReportFormatProcess;
import com.brinorix.mi.process.ReportRunner;
import com.brinorix.mi.process.ReportSaveProcess;
import com.brinorix.mi.util.AnalyticalFunctionList;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.web.viewmodels.AdvancedAnalyticalFunctionViewModel;
import com.brinorix.report.ReportContext;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.UtilString;
import com.brinorix.web.action.AjaxAction;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

public class MIAdvancedAjaxAction extends AjaxAction
{
    static Category log = Category.getInstance(MIAdvancedAjaxAction.class.getName());
    /**
     * Returns either a redirect to a JSP fragment, an empty result after a fully successful save,
     * or a JSON array for tooltip steps; any action that does not return inside its branch,
     * including an unknown one or a failed save, ends at the tabType routing at the bottom.
     */
    protected AjaxResult runAction(final ActionMapping mapping, ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception
    {
        ActionErrors errors = null;
        final HttpSession session = request.getSession();
        log.info("MIAdvancedAjaxAction entered");
        // An empty SessionBean stands in when the session has none, so the save and run calls
        // below always receive a non-null bean.
        SessionBean sessionData = (SessionBean) session.getAttribute("SessionData");
        if (sessionData == null)
        {
            sessionData = new SessionBean();
        }
        final MIForm reportForm = (MIForm)form;

        String action = request.getParameter("action");
        log.debug("==> Requested action: " + action);
        // A missing action becomes "close", which matches no branch and so only performs the final
        // tabType redirect.
        if (action == null)
        {
            action = "close";
        }
        // Each step in this chain runs only while errors is still null, so the first failing
        // step's errors are saved on the request and every later step is skipped; a failed save
        // then falls through to the page redirect instead of returning the empty success result.
        if ("save".equals(action))
        {
            if (null == errors)
            {
                // The field is tested against the unsaved choices on the form (function class and
                // parameters) before anything is committed, so an invalid setup stops the chain
                // before any data is written.
                errors = validateAnalytics(reportForm, sessionData);
                if (errors != null)
                {
                    saveErrors(request, errors);
                }
            }
            if (null == errors)
            {
                errors = reportForm.getAdvAnalyticalFunctionViewModel().commit();
                if (errors != null)
                {
                    saveErrors(request, errors);
                }
            }
            if (null == errors)
            {
                errors = ReportFormatProcess.saveColumnFormat(reportForm,  reportForm.getRfb(), reportForm.getRftb());
                if (errors != null)
                {
                    saveErrors(request, errors);
                }
            }
            if (null == errors)
            {
                // This writes the field into the edit report and saves it with its analytical
                // function; the next step then saves the report returned by getRwb as a separate
                // call.
                errors = saveAnalyticalField(reportForm, sessionData);
                if (errors != null)
                {
                    saveErrors(request, errors);
                }
            }
            if (null == errors)
            {
                errors = ReportSaveProcess.saveReport(reportForm, reportForm.getRwb(), sessionData, true);
                if (errors != null)
                {
                    saveErrors(request, errors);
                }
            }
            if (null == errors)
            {
                // The new-field flag is cleared only when every step succeeded, so a later
                // "cancel" still removes a field whose save failed.
                reportForm.setNewFieldAnalytic(false);
            }
            // A subAction of "charts" selects a re-run through the report's ReportContext, looked
            // up by the report id as a string; any other value re-runs the report wrapper in
            // Report mode.
            final boolean runningReportChart = "charts".equals(request.getParameter("subAction"));
            if (null == errors && reportForm.getReloadReportOnSave())
            {
                // The reload flag is reset before running, so the re-run happens at most once per
                // flagged save even if it returns errors.
                reportForm.setReloadReportOnSave(false);
                if (runningReportChart)
                {
                    final ReportContext context = reportForm.getReportContextMap().get(reportForm.getRwb().getReportId().toString());
                    context.reportStateUpdated();
                    errors = MIReportGeneratorProcess.runReport(context, null, true);
                }
                else
                {
                    errors = MIReportGeneratorProcess.runReport(reportForm.getRwb(), sessionData, ReportRunner.RunMode.Report);
                }
                if (errors != null)
                {
                    saveErrors(request, errors);
                }
            }

            if (null == errors)
            {
                return AjaxResult.createResult("", "");
            }
        }
        else if ("cancel".equals(action))
        {
            // For a field added in this dialog, cancelling removes it from the edit report's
            // definition by field id, undoing the insert.
            if (reportForm.isNewFieldAnalytic())
            {
                reportForm.getEditRwb().getReportDefinition().getFields().remove(reportForm.getRfb().getFieldId());
            }
            reportForm.setNewFieldAnalytic(false);
        }
        else if ("refreshFunction".equals(action))
        {
            // Clearing the parameters lets the parameter fragment rebuild them for the newly
            // chosen function.
            reportForm.setAnalyticalParams(null);
            return AjaxResult.createRedirect("/includes/AdvAnalyticalFunctionParams.jsp", false);
        }
        else if ("refreshGroup".equals(action))
        {
            reportForm.setAnalyticalParams(null);
            reportForm.setAfClassName(null);
        }
        else if ("refresh".equals(action))
        {
        }
        else if ("addConverter".equals(action))
        {
            reportForm.getEditRwb();
            reportForm.setRfcb(null);
            reportForm.setAnalyticalParams(null);
            return AjaxResult.createRedirect("/includes/mi_report_advanced_converter.jsp",false);
        }
        else if ("editConverter".equals(action))
        {
            // subAction carries the list index of the converter to edit; a non-numeric value makes
            // parseInt throw.
            final int converterIndex = Integer.parseInt(request.getParameter("subAction"));
            final ReportWrapperBean report = reportForm.getEditRwb();
            final ReportFieldConverterBean converter = report.getConverters(reportForm.getRfb().getFieldId()).get(converterIndex);
            reportForm.setRfcb(converter.duplicate());
            reportForm.setAnalyticalParams(null);
            // The converter's stored parameters are copied into the form map under keys of the
            // form "className|parameterKey", the same form validateAnalytics reads back; for
            // example, a parameter "window" of class "a.B" is stored under "a.B|window".
            final Map<String, ReportFieldParameterBean> parameterMap = report.getReportFieldParameters(
                    report.getReportHeader().getViewId(),
                    report.getReportHeader().getReportId(), "REPORTFIELD",
                    reportForm.getRfb().getFieldId(),
                    converter.getClassName());
            for (final ReportFieldParameterBean bean : parameterMap.values())
            {
                reportForm.getAnalyticalParams().put(bean.getClassName() + "|" + bean.getParameterKey(), bean.getParameterValue());
            }
            return AjaxResult.createRedirect("/includes/mi_report_advanced_converter.jsp",false);
        }
        else if ("refreshConverter".equals(action))
        {
            return AjaxResult.createRedirect("/includes/mi_report_advanced_converter.jsp",false);
        }
        else if ("cancelConverter".equals(action))
        {
        }
        else if ("addFunction".equals(action))
        {
            // Adding a function starts from a blank selection: class, parameters, group and the
            // chk value are all cleared.
            reportForm.getEditRwb();
            reportForm.setAfClassName(null);
            reportForm.setAnalyticalParams(null);
            reportForm.setAnalyticalGroup(null);
            reportForm.setChk(null);
        }
        else if ("editFunction".equals(action))
        {
            final ReportWrapperBean report = reportForm.getEditRwb();
            reportForm.setAfClassName(null);
            reportForm.setAnalyticalParams(null);
            reportForm.setAnalyticalGroup(null);
            reportForm.setChk(null);
            // The field's current function comes from the form's analyticalFields map; when the
            // field has none, the form stays cleared and the edit behaves like "addFunction".
            final ReportFieldConverterBean converter = reportForm.getAnalyticalFields().get(reportForm.getRfb().getFieldId());
            if (converter != null)
            {
                reportForm.setAfClassName(converter.getClassName());
                // Get current parameters
                final Map<String, ReportFieldParameterBean> parameterMap = report.getReportFieldParameters(
                        report.getReportHeader().getViewId(),
                        report.getReportHeader().getReportId(), "REPORTFIELD",
                        reportForm.getRfb().getFieldId(),
                        converter.getClassName());
                for (final ReportFieldParameterBean bean : parameterMap.values())
                {
                    reportForm.getAnalyticalParams().put(bean.getClassName() + "|" + bean.getParameterKey(), bean.getParameterValue());
                }
            }
        }
        else if ("closeList".equals(action))
        {
            // Do nothing
        }
        else if ("saveConverter".equals(action))
        {
            final ActionErrors converterError = ReportDataProcess.saveConverter(reportForm);
            if (converterError != null)
            {
                saveErrors(request, converterError);
            }
        }
        else if ("deleteConverters".equals(action))
        {
            final ActionErrors converterError = ReportDataProcess.deleteConverters(reportForm);
            if (converterError != null)
            {
                saveErrors(request, converterError);
            }
        }
        else if ("deleteFunction".equals(action))
        {
            // Clearing the class name before saveAnalyticalFunction saves the field with no
            // function; the heading is then reset to the template's short description and the
            // field is stored back in the edit report.
            reportForm.setAfClassName(null);
            final ActionErrors converterError = ReportDataProcess.saveAnalyticalFunction(reportForm);
            if (converterError != null)
            {
                saveErrors(request, converterError);
            }
            final ReportWrapperBean report = reportForm.getEditRwb();
            reportForm.setAfClassName(null);
            final ReportFieldTemplateBean template = report.getReportFieldTemplates().get(reportForm.getRfb().getFieldTemplateId());
            reportForm.getRfb().setColumnHeading(template.getShortDescription());
            report.getFields().put(reportForm.getRfb().getFieldId(), reportForm.getRfb());
        }
        else if ("changeAggregation".equals(action))
        {
            final ActionErrors converterError = ReportDataProcess.updateGroupFunction(reportForm);
            if (converterError != null)
            {
                saveErrors(request, converterError);
            }
        }
        else if ("converters".equals(action))
        {
            // Saving the field and testing all analytics of the edit report are independent steps;
            // only the test errors decide whether the tab moves to CONVERTER, and errors from the
            // save alone do not stop it.
            final ActionErrors analyticalErrors = saveAnalyticalField(reportForm, sessionData);
            if (analyticalErrors != null)
            {
                saveErrors(request, analyticalErrors);
            }
            final ActionErrors reportTestErrors = MIReportProcess.testAnalytics(reportForm.getEditRwb());
            if (reportTestErrors != null)
            {
                saveErrors(request, reportTestErrors);
                // On a failed test a transaction token is stored, and tabType keeps its previous
                // value.
                saveToken(request);
            }
            else
            {
                reportForm.setTabType("CONVERTER");
            }
        }
        else if ("analytical".equals(action))
        {
            reportForm.setTabType("ANALYTIC");
        }
        else if ("saveList".equals(action))
        {
            // Do nothing
        }
        else if ("getAdvancedAnalyticFunctionPageJS".equals(action))
        {
            return AjaxResult.createRedirect("/includes/AdvAnalyticalFunctionJS.jsp", false);
        }
        else if ("getTooltipSteps".equals(action))
        {
            AdvancedAnalyticalFunctionViewModel viewModel = reportForm.getAdvAnalyticalFunctionViewModel();

            JSONArray returnJS = new JSONArray();
            AdvancedAnalyticalFunctionViewModel.TooltipStep[] tooltipSteps = viewModel.getTooltipSteps();
            // With no steps the loop is skipped and an empty JSON array "[]" is returned.
            if(tooltipSteps.length > 0)
            {
                int counter = 0;
                for(AdvancedAnalyticalFunctionViewModel.TooltipStep step : viewModel.getTooltipSteps())
                {
                    JSONObject stepJSON = new JSONObject();
                    // counter is pre-incremented, so steps are numbered from 1; for two steps the
                    // "count" texts come from "mi.text.step.n" with 1 and 2, and each "tooltip"
                    // text is built from the step's name and type.
                    stepJSON.put("count",UtilString.getResourceString("mi.text.step.n", new Object[]{++counter}));
                    stepJSON.put("tooltip",UtilString.getResourceString("mi.text.converter.info",
                            new Object[]{step.name,step.type}));
                    returnJS.put(stepJSON);
                }
            }
            return AjaxResult.createJSONResult(returnJS.toString());
        }
        // Final routing: the CONVERTER tab gets the list fragment, and every other tab value,
        // including null, gets the main advanced fragment.
        if ("CONVERTER".equals(reportForm.getTabType()))
        {
            return AjaxResult.createRedirect("/includes/mi_report_advanced_list.jsp", false);
        }
        return AjaxResult.createRedirect("/includes/mi_report_advanced.jsp", false);
    }

    /**
     * Tests only the form's current field, passing a context that answers from the unsaved form
     * state: the function named by afClassName and the parameters in analyticalParams. Requests
     * for any other field in getParameterValue and getAnalyticFunction throw a RuntimeException,
     * since the set holds that one id.
     */
    @SuppressWarnings("unchecked")
    private ActionErrors validateAnalytics(final MIForm form, final SessionBean sessionData)
    {
        final Integer fieldId = form.getRfb().getFieldId();
        final Set fieldIdSet = new HashSet();
        fieldIdSet.add(fieldId);
        return MIReportProcess.testAnalytics(fieldIdSet,
        new MIReportProcess.AnalyticsTestContext()
        {
            // The function is resolved once, when the context is built, from the class name on the
            // form at that moment.
            AnalyticalFunction analyticalFunction = AnalyticalFunctionList.getInstance().getAnalyticalFunction(form.getAfClassName());
            ReportWrapperBean editRwb = form.getEditRwb();
            public String getParameterValue(final Integer targetFieldId, final AnalyticalFunction analyticalFunction, final String parameterKey)
            {
                if (!fieldId.equals(targetFieldId))
                {
                    throw new RuntimeException("Unexpected field being tested.");
                }
                // The key is built from the given function's runtime class name, so parameters
                // stored under another class prefix are not found and yield null.
                return (String) form.getAnalyticalParams().get(analyticalFunction.getClass().getName() + "|" + parameterKey);
            }
            // Looks in the edit report's own fields first, then in each sub-report listed in
            // getSubQueryList in order; the first match wins, sub-reports missing from
            // getRelatedReports are skipped, and null is returned when no report has the field.
            public ReportFieldBean getTargetField(final Integer targetFieldId)
            {
                ReportFieldBean rfb = editRwb.getFields().get(targetFieldId);
                if (null == rfb)
                {
                    // Check sub-reports
                    for (final ReportAssociateBean rab: editRwb.getSubQueryList())
                    {
                        final ReportWrapperBean subReport = editRwb.getRelatedReports().get(rab.getChildReportId());
                        if (subReport != null)
                        {
                            rfb = subReport.getFields().get(targetFieldId);
                            if (null != rfb)
                            {
                                break;
                            }
                        }
                    }
                }
                return rfb;
            }
            public AnalyticalFunction getAnalyticFunction(final Integer targetFieldId)
            {
                if (!fieldId.equals(targetFieldId))
                {
                    throw new RuntimeException("Unexpected field being tested.");
                }
                return analyticalFunction;
            }
        });
    }
    /**
     * Stores the form's field in the edit report, saves the report, saves the field's analytical
     * function, and then derives the column heading; it returns the first errors met, or null. The
     * heading is set after this method's saveReport, so saving it relies on a later save such as
     * the one in the "save" chain.
     */
    private ActionErrors saveAnalyticalField(final MIForm reportForm, final SessionBean sessionData)
    {
        final ReportWrapperBean report = reportForm.getEditRwb();
        final ReportFieldBean rfb = reportForm.getRfb();
        report.getFields().put(rfb.getFieldId(), reportForm.getRfb());
        final ActionErrors generalReportErrors = ReportSaveProcess.saveReport(reportForm, report, sessionData, true);
        if (generalReportErrors != null)
        {
            return generalReportErrors;
        }
        // The template is read before saveAnalyticalFunction runs; it is used only as the fallback
        // heading source below.
        final ReportFieldTemplateBean template = report.getTemplateForField(reportForm.getRfb().getFieldId());
        final ActionErrors converterError = ReportDataProcess.saveAnalyticalFunction(reportForm);
        if (converterError != null)
        {
            return converterError;
        }
        // A blank or whitespace-only class name counts as no function: the name becomes null and
        // the heading is emptied.
        if (reportForm.getAfClassName() != null && reportForm.getAfClassName().trim().length() != 0)
        {
            try
            {
                AnalyticalFunction analyticalFunction;
                analyticalFunction = AnalyticalFunctionList.getInstance().getAnalyticalFunction(reportForm.getAfClassName());
                // Heading source priority is the geo-pack alias name, then the geo-pack
                // demographic's default name, then the template short description; each is passed
                // to the function's getColumnHeading.
                if(rfb.getGeoPackAliasUUID()!=null)
                	rfb.setColumnHeading(analyticalFunction.getColumnHeading(GeoPackCache.getAliasName(rfb.getGeoPackAliasUUID())));
                else if(rfb.getGeoPackDemographicUUID()!=null)
                	rfb.setColumnHeading(analyticalFunction.getColumnHeading(GeoPackCache.GetDemographic(rfb.getGeoPackDemographicUUID()).getDefaultName()));
                else
                	rfb.setColumnHeading(analyticalFunction.getColumnHeading(template.getShortDescription()));
            }
            catch (Exception e)
            {
                // A failure while building the heading is logged and swallowed, so the field keeps
                // its previous heading and the method still returns null.
                log.debug("Error Occured...");
                e.printStackTrace();
            }
        }
        else
        {
            reportForm.setAfClassName(null);
            rfb.setColumnHeading("");
        }
        return null;
    }
    /**
     * These hooks override AjaxAction: one answers true, and the other names the function code
     * "MIREPORT".
     */
    protected boolean checkLogon()
    {
        return true;
    }
    protected String checkLogonFunction()
    {
        return "MIREPORT";
    }
}
