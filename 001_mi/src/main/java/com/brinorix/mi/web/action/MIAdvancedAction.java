/*
 * Struts action behind the advanced editor for one report field, where the user attaches an
 * analytical function or converters and changes its aggregation. execute reads the "action"
 * request parameter, runs the matching branch against the MIForm, and usually rewrites the action
 * into the name of a forward. Most branches work on the form's edit wrapper (getEditRwb), while
 * cancel reloads the field from getRwb. The save and converters paths call applyAnalyticalFunction
 * and then test the edit wrapper's analytics. The static getFields builds the list of other fields
 * a function parameter may take, each with a computed column heading.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldConverterBean;
import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportDataProcess;
import com.brinorix.mi.util.AnalyticalFunctionList;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.UtilString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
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

public final class MIAdvancedAction extends Action {

    /************************************************************************************************************
     Class identification section
     ***********************************************************************************************************/
    // Class Variables
    private static final String versionId = "$Id$";
    /**
     * One static log category is shared by every request this action handles.
     */
    static Category log = Category.getInstance(MIAdvancedAction.class.getName());

    /************************************************************************************************************
     Action methods
     ***********************************************************************************************************/

    public ActionForward execute(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException {

        Object unusedObject = null;

        /*********************************************************************************************************
         Part 1. Check user session and action permission
         ********************************************************************************************************/
        HttpSession session = request.getSession();
        log.info("MIAdvancedAction entered");

        // When the session has no bean, a fresh SessionBean is used, so the logon check below
        // still gets a non-null bean to judge and to take errors from.
        SessionBean sessBD = (SessionBean) session.getAttribute("SessionData");
        if (sessBD == null) {
            sessBD = new SessionBean(); // dummy user session
        }
        // an error url is returned if the logon check fails, null otherwise
        String errorUrl = AuthUtil.checkLogonFunction(sessBD, request, "MIREPORT");
        // A non-null URL means the check for the MIREPORT function failed; the bean's errors are
        // saved and the request is forwarded, not redirected, to that URL.
        if (errorUrl != null) {
            saveErrors(request, sessBD.getErrors()); // store errors if any
            return new ActionForward(errorUrl, false); // forward to error url
        }

        // cast form
        MIForm MIForm = (MIForm) form;

        // The value chosen below becomes the name of the forward returned at the end, so an action
        // that matches no branch is used as the forward name unchanged.
        String action = request.getParameter("action");
        log.debug("==> Requested action: " + action);
        if (action == null) {
            action = "close";     // default action
        }
        
        // Save runs three steps in order (commit the view model, apply the function, test
        // analytics), stopping at the first step that returns errors.
        if (action.equals("save")){
        	
        	ActionErrors errors = MIForm.getAdvAnalyticalFunctionViewModel().commit();       
            if (errors != null) { // status NOK
            	saveErrors(request, errors);
                // Each failure path that returns to the page stores a new transaction token in the
                // session first.
                saveToken(request);
                return (mapping.findForward("failure"));
            }
        	
        	errors = applyAnalyticalFunction(MIForm);
        	if (errors != null) { // status NOK
                saveErrors(request, errors);
                saveToken(request);
                return (mapping.findForward("failure"));
            }
        	errors = MIReportProcess.testAnalytics(MIForm.getEditRwb());
        	
        	if (errors != null) { // status NOK
                saveErrors(request, errors);
                saveToken(request);
                // Errors from the analytics test go to "success", back to the function page,
                // rather than "failure"; only a clean test closes the editor.
                return (mapping.findForward("success"));
            }else{
            	action="close";
            }
        	
        }else if (action.equals("cancel")) {
        	// Cancel drops the edited field bean by reloading the field with the same id from
        	// getRwb rather than from the edit wrapper.
        	MIForm.setRfb(MIForm.getRwb().getFields().get(MIForm.getRfb().getFieldId()));
            action = "close";
        } else if (action.equals("refreshFunction")) {
            // A new function is chosen, so parameters typed for the previous one are cleared;
            // refreshGroup also clears the chosen class name.
            MIForm.setAnalyticalParams(null);
            action = "success";
        } else if (action.equals("refreshGroup")) {
            MIForm.setAnalyticalParams(null);
            MIForm.setAfClassName(null);
            action = "success";
        } else if (action.equals("refresh")) {
            action = "success";
        }
        else if (action.equals("addConverter")) {
            ReportWrapperBean rwb = MIForm.getEditRwb();

            MIForm.setRfcb(null);
            MIForm.setAnalyticalParams(null);
            action = "converter";
        } else if (action.equals("editConverter")) {
            // The index comes from "subAction"; Integer.parseInt throws NumberFormatException when
            // it is missing or not a number.
            int idx = Integer.parseInt(request.getParameter("subAction")); // index of the converter to edit
            ReportWrapperBean rwb = MIForm.getEditRwb();
            ReportFieldConverterBean rcbn = rwb.getConverters(MIForm.getRfb().getFieldId()).get(idx);
            // The form holds the duplicate rather than the bean from the wrapper's converter list.
            MIForm.setRfcb(rcbn.duplicate());
            // Parameters are cleared before being refilled below, so the put calls rely on
            // getAnalyticalParams returning a map after this reset.
            MIForm.setAnalyticalParams(null);

            Map params = null;
            params = rwb.getReportFieldParameters(rwb.getReportHeader().getViewId(), rwb.getReportHeader().getReportId(),
                "REPORTFIELD", MIForm.getRfb().getFieldId(),rcbn.getClassName());

            Iterator it = params.values().iterator();
            while (it.hasNext()) {
                ReportFieldParameterBean rfpbn = (ReportFieldParameterBean) it.next();
                // Keys combine class name and parameter key with a bar, e.g. class "X" and key
                // "factor" give "X|factor".
                MIForm.getAnalyticalParams().put(rfpbn.getClassName()
                    + '|' + rfpbn.getParameterKey(), rfpbn.getParameterValue());
            }
            action = "converter";
        }else if (action.equals("refreshConverter")) {
            action = "converter";
        }
        else if (action.equals("cancelConverter")) {
            action = "MIAdvanced";
        }
        else if (action.equals("addFunction")) {
            ReportWrapperBean rwb = MIForm.getEditRwb();
            MIForm.setAfClassName(null);
            MIForm.setAnalyticalParams(null);
            MIForm.setAnalyticalGroup(null);
            MIForm.setChk(null);
            action = "success";
        }
        else if (action.equals("editFunction")) {
            ReportWrapperBean rwb = MIForm.getEditRwb();
            MIForm.setAfClassName(null);
            MIForm.setAnalyticalParams(null);
            MIForm.setAnalyticalGroup(null);
            MIForm.setChk(null);

            // The field's current function is looked up by field id; when there is none, the form
            // stays as blank as after addFunction.
            ReportFieldConverterBean rcb = MIForm.getAnalyticalFields().get(
                    MIForm.getRfb().getFieldId());
            if (rcb != null) {
                MIForm.setAfClassName(rcb.getClassName());
                Map params = null;
                params = rwb.getReportFieldParameters(rwb.getReportHeader().getViewId(), rwb.getReportHeader().getReportId(), "REPORTFIELD",
                		MIForm.getRfb().getFieldId(),rcb.getClassName());
                Iterator it = params.values().iterator();
                while (it.hasNext()) {
                    ReportFieldParameterBean rfpb = (ReportFieldParameterBean) it.next();
                    MIForm.getAnalyticalParams().put(rfpb.getClassName()
                            + '|' + rfpb.getParameterKey(), rfpb.getParameterValue());
                }
            }
            action = "success";
        }
        else if (action.equals("closeList")) {
            action = "close";
        }
        else if (action.equals("saveConverter")) {

            // Unlike the save branch, converter failures return to "failure" without storing a new
            // token.
            ActionErrors errors = ReportDataProcess.saveConverter(MIForm);
            if (errors != null) { // status NOK
                saveErrors(request, errors);
                return (mapping.findForward("failure"));
            }
            action = "MIAdvanced";
        }
        else if (action.equals("deleteConverters")) {

            ActionErrors errors = ReportDataProcess.deleteConverters(MIForm);
            if (errors != null) { // status NOK
                saveErrors(request, errors);
                return (mapping.findForward("failure"));
            }
            action = "MIAdvanced";
        }
        else if (action.equals("deleteFunction")) {
            // The class name is cleared first, so saveAnalyticalFunction receives the form with no
            // function selected.
            MIForm.setAfClassName(null);
            ActionErrors errors = ReportDataProcess.saveAnalyticalFunction(MIForm);
            if (errors != null) { // status NOK
                saveErrors(request, errors);
                return (mapping.findForward("failure"));
            }
            ReportWrapperBean rwb = MIForm.getEditRwb();
            MIForm.setAfClassName(null);
            // With no function left, the heading reverts to the template's short description, and
            // the field is put back into the edit wrapper.
            ReportFieldTemplateBean rftb = rwb.getReportFieldTemplates().get(MIForm.getRfb().getFieldTemplateId());
            MIForm.getRfb().setColumnHeading(rftb.getShortDescription());
            rwb.getFields().put(MIForm.getRfb().getFieldId(), MIForm.getRfb());
            action = "MIAdvanced";
        }

        else if (action.equals("changeAggregation")) {

            // A failed group function update stops here; on success the editor page is shown
            // again.
            ActionErrors errors = ReportDataProcess.updateGroupFunction(MIForm);
            if (errors != null) { // status NOK
                saveErrors(request, errors);
                return (mapping.findForward("failure"));
            }
            action = "MIAdvanced";
        }
        else if (action.equals("converters")) {
            // Applies the function to the edit wrapper, then tests that wrapper. Test errors
            // return to "success" instead of the converter tab.
            ActionErrors errors = applyAnalyticalFunction(MIForm);
            if (errors != null) {
                saveErrors(request, errors);
                return (mapping.findForward("failure"));
            }else{
            	errors = MIReportProcess.testAnalytics(MIForm.getEditRwb());	
            	if (errors != null) { // status NOK
                    saveErrors(request, errors);
                    saveToken(request);
                    return (mapping.findForward("success"));
                }
            }            
            // The converter tab is selected only after the function has been applied and the
            // analytics test has passed.
            MIForm.setTabType("CONVERTER");
            action = "MIAdvanced";
        }
        else if (action.equals("analytical")) {
            MIForm.setTabType("ANALYTIC");
            action = "MIAdvanced";
        }
        else if (action.equals("saveList")) {
            action = "close";
        }

        log.info("MIAdvancedAction exiting with action: " + action);

        // A forward name with no mapping makes findForward return null.
        return (mapping.findForward(action));
    }

    /**
     * Saves the form's function choice through ReportDataProcess, sets the field's column heading
     * to match, and stores the field in the edit wrapper; returns errors only from the save,
     * otherwise null.
     */
    private ActionErrors applyAnalyticalFunction(MIForm MIForm) {
        ReportWrapperBean rwb = MIForm.getEditRwb();
        ReportFieldTemplateBean rftb = rwb.getTemplateForField(MIForm.getRfb().getFieldId());

        ActionErrors errors = ReportDataProcess.saveAnalyticalFunction(MIForm);
        if (errors != null) {
            return errors;
        }

        // A class name of only spaces, such as "   ", trims to length 0 and takes the else branch,
        // which turns it into null and uses the template's short description as heading.
        if (MIForm.getAfClassName() != null && MIForm.getAfClassName().trim().length() != 0) {
            AnalyticalFunction af;
            try{
            	af = AnalyticalFunctionList.getInstance().getAnalyticalFunction(MIForm.getAfClassName());
            	MIForm.getRfb().setColumnHeading(af.getColumnHeading(rftb.getShortDescription()));
            } catch (Exception ex) {
                // When the function cannot be found or fails, the exception is logged and the
                // field keeps its previous heading; the method still stores the field and returns
                // null.
                log.debug("Error Occured...");
                ex.printStackTrace();
            }
        }
        else {
            MIForm.setAfClassName(null);
            MIForm.getRfb().setColumnHeading(rftb.getShortDescription());
        }
        // The field replaces any entry with the same id in the edit wrapper's field map.
        rwb.getFields().put(MIForm.getRfb().getFieldId(), MIForm.getRfb());
        return null;
    }
    
    /** method to get fields */
    public static List<ReportFieldBean> getFields(Integer fieldId, ReportWrapperBean rwb, UserInputParameters.Parameter param, LanguageInfo li){
    	
    	// translationCache
    	TranslationCache translationCache = TranslationCache.getInstance(li);
    	
    	// Every field of the wrapper is checked as a parameter candidate except the field being
    	// edited, which is skipped below.
    	Iterator<ReportFieldBean> itRfb2 = rwb.getFields().values().iterator();
        ReportFieldBean rfb2 = null;
        List<ReportFieldBean> possibleFields = new ArrayList<ReportFieldBean>();
        
        while (itRfb2.hasNext()){
            rfb2 = itRfb2.next();
            
            if (rfb2.getFieldId().equals(fieldId)) continue;
            
            // The field's converted data type is mapped to a native type code, the same code
            // acceptsFieldType checks.
            int dataType = AnalyticalFunction.getNativeType(rfb2.getConvertedDataType());
            if ("COUNT".equals(rfb2.getGroupFunctionCode())
                    || "COUNTDISTINCT".equals(rfb2.getGroupFunctionCode())) {
                dataType = 1; // counts are treated as numeric
            }

            // Only fields whose type the parameter accepts are kept; the rest are left out of the
            // list.
            if (param.acceptsFieldType(dataType)) {                    
                // Headings are set on the duplicate, so the field in the wrapper keeps its own
                // heading.
                ReportFieldBean rfb3 = rfb2.duplicate();
                
                ReportFieldTemplateBean rftb = rwb.getTemplateForField(rfb2.getFieldId());
                String _columnHeading = rfb2.getColumnHeading();
                
                // compute col heading
                // see if there is a converter for this field
                ReportFieldConverterBean rfcb = rwb.getAnalyticalFunction(rfb2.getFieldId());
                // A heading is chosen in this order: the function's heading built from the
                // template's short description, then the field's own heading, then the translated
                // field name when that heading is null or empty.
                if (null != rfcb) {
                    // if converter defined assign its columHeader (our anlytical function defines its own with field short desc as parameter)
                    AnalyticalFunction af = AnalyticalFunctionList.getInstance().getAnalyticalFunction(rfcb.getClassName());
                    // When no function matches the stored class name, the field's own heading
                    // stays in use.
                    if (null != af) {
                        _columnHeading = af.getColumnHeading(rftb.getShortDescription());
                    }
                }
                
                // if column heading is empty, see translation
                if (UtilString.isNullOrEmpty(_columnHeading)) {
                    _columnHeading = translationCache.getReportFieldName(
                            rwb.getReportHeader().getPublishUUID(),
                            rfb2,
                            rftb,
                            rwb.getReportView().getPublishUUID());
                }
                
                // If the translation also gives null, the field's own heading is used, even if it
                // is empty.
                rfb3.setColumnHeading(null != _columnHeading ? _columnHeading : rfb2.getColumnHeading());
                
                possibleFields.add(rfb3);
            }
        }
        // Fields appear in the iteration order of the wrapper's field map.
        return possibleFields;
    }
    
} // --------------------------------- end of MIAdvancedAction ---------------------------------------------
