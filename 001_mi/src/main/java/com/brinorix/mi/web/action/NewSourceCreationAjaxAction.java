/*
 * Answers AJAX calls from the data source and view selection popup, branching on the "action"
 * request parameter. The AjaxAction base is given a logon requirement and the MIREPORT function by
 * the two overrides. loadModel, getSourcesList and getViewsList build model objects that are
 * serialized to JSON. editSource, editView and createReport prepare the MIForm and return a JSON
 * REDIRECT naming the next page. loadModel and createReport store the form's rwb in popupRwb, and
 * closeLightbox puts it back as rwb. closeLightbox and any unrecognised action return null.
 */
package com.brinorix.mi.web.action;

import com.google.gson.JsonObject;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ViewSearchBean;
import com.brinorix.mi.models.report.InitReportModelSessionImpl;
import com.brinorix.mi.models.source.NewSimpleSourceCreationModelImpl;
import com.brinorix.mi.models.source.SelectSimpleSourceModel;
import com.brinorix.mi.models.source.SelectSimpleSourceModelSessionImpl;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.sources.SourcePlatformList;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.UtilString;
import com.brinorix.web.action.AjaxAction;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class NewSourceCreationAjaxAction extends AjaxAction
{
	private static final String revisionId="$Id: CreateSimpleSourceAjaxAction.java,v 1.3 2014/05/13 04:13:33 jdoe Exp $";
	private static final Logger log=Logger.getLogger(NewSourceCreationAjaxAction.class.getName());

	@Override
	protected boolean checkLogon() {
		return true;
	}

	@Override
	protected String checkLogonFunction() {
		return "MIREPORT";
	}

	@Override
	protected AjaxResult runAction(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse responce) throws Exception {

    	log.info("NewSourceCreationAjaxAction entered");
        SessionBean sessionData=(SessionBean)request.getSession().getAttribute("SessionData");
        String action=request.getParameter("action");
        log.debug("Requested action: " + action);
		
        if("loadModel".equals(action)) {        	
        	MIForm form=(MIForm)actionForm;
        	// The current report wrapper is kept in popupRwb so closeLightbox can put it back if
        	// the popup changes the data source.
        	form.setPopupRwb(form.getRwb());
        	List platforms=SourcePlatformList.getInstance().getSourcePlatforms();
        	Map dataSources=MIAdminProcess.loadAllReportViewSources(null,sessionData);
        	NewSimpleSourceCreationModelImpl model=new NewSimpleSourceCreationModelImpl(platforms,sessionData,dataSources);
        	return AjaxResult.createResult(new JSONObject(model).toString(), "application/json");
        }
		
        if("getSourcesList".equals(action)) {
        	MIForm form=(MIForm) actionForm;
        	ActionErrors errors = new ActionErrors();
        	// A failed setup is turned into the generic "error.proces" message through
        	// throwErrors, and the exception's own errors are not passed on.
        	try {
        		MIReportProcess.setupNewRwbForInit(form,sessionData,request);
        	}catch(ActionErrorsException ex) { 
        		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.proces"));
        		throwErrors(errors);
        	}
    		SelectSimpleSourceModel model=new SelectSimpleSourceModelSessionImpl(form,sessionData);
            JSONObject res=new JSONObject();
            // The response carries exactly two keys, userCanCreateDataSource and sourcesList.
            res.put("userCanCreateDataSource", model.isUserCanCreateDataSource());
            res.put("sourcesList", model.getDataSources());
            return AjaxResult.createResult(res.toString(), "application/json");
        }
        
        if("getViewsList".equals(action)) {
        	MIForm form=(MIForm) actionForm;
        	ActionErrors errors=new ActionErrors();
        	try {
        		MIReportProcess.setupNewRwbForInit(form,sessionData, request);
        	} catch(ActionErrorsException ex) { 
        		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.proces"));
        		throwErrors(errors);
        	}
            try {
                List<ViewSearchBean> viewList=MIViewProcess.loadViewSearchBeans(null,sessionData);
                // retrieve the list of views and move the default one to the top of the list, if any is set
                if (form.getDefaultViewId()!=null) {
                    int defaultViewId=form.getDefaultViewId().intValue();
                    ViewSearchBean defaultOne=null;
                    int pos=0;
                    for (Iterator<ViewSearchBean> it = viewList.iterator(); it.hasNext(); pos++) {
                    	ViewSearchBean vsb=it.next();
                        if (vsb.getViewId().intValue()==defaultViewId) {
                            defaultOne=vsb;
                            break;
                        }
                    }
                    if (defaultOne!=null) {
                        // Removing by index before inserting at 0 keeps exactly one entry for the
                        // default view.
                        viewList.remove(pos);
                        viewList.add(0,defaultOne);
                    }
                }
                form.setViewList(viewList);
            }catch(ActionErrorsException ex) { 
            	errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.proces"));
            	throwErrors(errors);
            }
         
    		InitReportModelSessionImpl model=new InitReportModelSessionImpl(form,sessionData);
            return AjaxResult.createResult(new JSONObject(model).toString(), "application/json");
        }
        
        if ("editSource".equals(action)) {
        	// sourceId must be present and numeric. The form receives the bean's duplicate()
        	// rather than the bean held by ViewCache.
        	Integer sourceId=Integer.parseInt(request.getParameter("sourceId"));
        	ReportViewSourceBean rvsb=ViewCache.getInstance().getSourceBean(null, sourceId);
        	MIForm form=(MIForm)actionForm;
        	form.setRvsb(rvsb.duplicate());
        	JSONObject res=new JSONObject();
        	res.put("REDIRECT", "MIDataSourceEdit");
        	AjaxResult result=AjaxResult.createJSONResult(res.toString());
        	return result;
        }
        
        
        if ("editView".equals(action)) {
        	Integer viewId=Integer.parseInt(request.getParameter("viewId"));
        	MIForm form=(MIForm)actionForm;
        	// The form is filled with the view named by viewId and the data sources are loaded
        	// before the client is pointed at MIViewSummary.
        	MIViewProcess.loadView(null, null, form, viewId);
        	MIReportProcess.loadDataSources(form, sessionData);
        	JSONObject res=new JSONObject();
        	res.put("REDIRECT", "MIViewSummary");
        	AjaxResult result=AjaxResult.createJSONResult(res.toString());
        	return result;
        }
        
        if ("createReport".equals(action)) {
        	
        	String sourceIdParam = request.getParameter("sourceId");
        	// sourceId is required, while the rest are optional. A missing or bad viewId becomes
        	// null, sourceType defaults to JAVA, and parseBoolean gives false for null or any text
        	// other than "true" in any letter case.
        	Integer sourceId=Integer.parseInt(sourceIdParam);
        	
        	Integer viewId=null;
        	try{
        		viewId=Integer.parseInt(request.getParameter("viewId"));
        	}catch(Exception ex) { viewId = null; }
        	
        	Boolean adhoc=false;
        	try {
        		adhoc=Boolean.parseBoolean(request.getParameter("adhoc"));
        	}catch(Exception ex) { adhoc=false; }
        	String sourceTypeCode=request.getParameter("sourceType");
        	if(UtilString.isNullOrEmpty(sourceTypeCode)) sourceTypeCode="JAVA";

        	MIForm form=(MIForm)actionForm;
        	// This setup call is outside any try, so its exception leaves runAction, whereas
        	// failures of setupRwbForNewReport below are returned as a JSON ERROR message.
        	MIReportProcess.setupNewRwbForInit(form, sessionData,request);
        	try {
        		MIReportProcess.setupRwbForNewReport(form, sessionData, adhoc, sourceTypeCode,
    				viewId, sourceId , null,null);
        	} catch(Exception ex) {
        		// report setup failed: return the error message to the ajax call
        		JsonObject json=new JsonObject();
        		json.addProperty("ERROR", UtilString.getResourceString("mi.text.datasource.unavailable"));
        		return AjaxResult.createResult(json.toString(),"application/json");
        	}
        	form.setPopupRwb(form.getRwb()); // store the RWB in case of cancel page from query layer popup
	      	
        	// SSRS sources go to MIReportSSRS, and every other type, including the JAVA default,
        	// goes to reportfields.
        	String redirect="reportfields";
	      	if("SSRS".equals(sourceTypeCode)){
	      		redirect="MIReportSSRS";
	      	}
	      	JSONObject res=new JSONObject();
        	res.put("REDIRECT", redirect);
        	AjaxResult result=AjaxResult.createJSONResult(res.toString());
        	return result; 
	      	        	
        }
        
        if ("updateDefaultView".equals(action)) {
        	
        	String newDefaultViewIdParam=request.getParameter("newDefaultView");
        	// The parameter must be numeric, or parseInt throws before the form is touched.
        	Integer newDefaultViewId=Integer.parseInt(newDefaultViewIdParam);
        	if(newDefaultViewId==null) return null;
        	MIForm form=(MIForm)actionForm;
        	form.setDefaultViewId(newDefaultViewId);
        
            // A non-null result gets the generic message added and is thrown through throwErrors.
            // On success an empty JSON object is returned.
            ActionErrors errors=MIReportProcess.updateDefaultView(form,sessionData);
            if(errors!=null) {
            	errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.proces"));
            	throwErrors(errors);
            	return null;
            }
        	
            JSONObject res=new JSONObject();
        	AjaxResult result=AjaxResult.createJSONResult(res);
        	return result; 
	      	        	
        }
        
        if("closeLightbox".equals(action)){
        	MIForm form=(MIForm) actionForm;
            form.setRwb(form.getPopupRwb()); // go back to old Rwb, in case of a change of data source in the popup 
        }
        
		// Reached by closeLightbox and by any action that no branch above handles.
		return null;
	}

}
