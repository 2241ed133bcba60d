/*
 * Answers AJAX calls from the report creation page with JSON results, and returns null for any
 * action value it does not know. The AjaxAction base calls runAction, and the overrides require a
 * logon with the MIREPORT function. State is shared with MIReportInitAction through the session
 * MIForm. A CSV upload that is not marked as failed stays in csvUpload until csvContinue takes it,
 * and a valid Jasper or BIRT file is copied into upload. The data source list in the form can also
 * be refreshed, or updated in place when a source is made writable.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.models.LoadCSVModel;
import com.brinorix.mi.models.LoadCSVModelReportImpl;
import com.brinorix.mi.models.report.InitReportModel;
import com.brinorix.mi.models.report.InitReportModelSessionImpl;
import com.brinorix.mi.models.view.ViewDefinitionModelViewImpl;
import com.brinorix.mi.process.CSVViewProcess;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.DBAction;
import com.brinorix.web.action.AjaxAction;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class MIReportInitAjaxAction extends AjaxAction {
	private static final String revisionId = "$Id: MIReportInitAjaxAction.java,v 1.13 2014/10/16 06:55:49 devadmin Exp $";

	private static final Logger log = Logger.getLogger(MIReportInitAjaxAction.class.getName());

	/**
	 * Returning true makes the base class require a logged-on user.
	 */
	@Override
	protected boolean checkLogon() { return true; }

	/**
	 * The function code the logon must grant.
	 */
	@Override
	protected String checkLogonFunction() { return "MIREPORT"; }

	@Override
	protected AjaxResult runAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		log.info("MIReportInitAjaxAction entered");
		HttpSession session = request.getSession();
		SessionBean sessionData = (SessionBean)session.getAttribute("SessionData");
		
		MIForm miForm = (MIForm)form;
		String action = request.getParameter("action");
		log.debug("Requested action: " + action);
		ActionErrors errors;
		
		
		if(action.equals("loadReportCreate")){
        	// org.json builds the JSON object from the model's getters, so each getter becomes a
        	// key in the response.
        	return AjaxResult.createResult(new JSONObject(new InitReportModelSessionImpl(miForm,sessionData)).toString(),"application/json");
        }else if(action.equals("loadViewDefinition")){
        	// The view id must be present in the form's view map, and the source is then found
        	// through that view's source id.
        	Integer viewId = Integer.valueOf(request.getParameter("viewId"));
        	ReportViewBean view = miForm.getViewMap().get(viewId);
        	ReportViewSourceBean source = miForm.getDataSourceList().get(view.getSourceId());
        	// Only the values of the cached template map go into the model.
        	Map fieldAttributes = ViewCache.getInstance().getReportFieldTemplates(null, viewId, null, true);
        	List constraints = MIReportProcess.loadConstraints((DBAction)null, viewId);
        	
        	ViewDefinitionModelViewImpl model = new ViewDefinitionModelViewImpl(source, view, fieldAttributes.values(), constraints, sessionData);
        	return AjaxResult.createResult(new JSONObject(model).toString(),"application/json");
        }else if(action.equals("uploadFile")){
        	JSONObject json = CSVViewProcess.uploadCSVFile(sessionData, miForm, request, miForm.getCsvUpload());
        	// A failed upload clears the staged file so a retry starts clean. A successful one
        	// stays in csvUpload for csvContinue to take.
        	if("failure".equals(json.get("result"))) miForm.setCsvUpload(null);
        	return AjaxResult.createResult(json.toString(), "application/json");
        }else if(action.equals("uploadJasperFile")){
        	JSONObject ret = new JSONObject();
        	// The name must be non-blank and end in ".jrxml", and the size must be positive. The
        	// suffix test is case-sensitive, so "Report.JRXML" fails. On success the file is
        	// copied into upload, and the staged field is left set.
        	if(miForm.getCreateSourcePopupUpload() != null && miForm.getCreateSourcePopupUpload().getFileName() != null
        			&& miForm.getCreateSourcePopupUpload().getFileName().trim().length() > 0
					&& miForm.getCreateSourcePopupUpload().getFileSize() > 0
					&& miForm.getCreateSourcePopupUpload().getFileName().endsWith(".jrxml"))
			{
				ret.put("result", "success");
				ret.put("fileName",miForm.getCreateSourcePopupUpload().getFileName());
				ret.put("fileSize",miForm.getCreateSourcePopupUpload().getFileSize());
				ret.put("contentType",miForm.getCreateSourcePopupUpload().getContentType());
				miForm.setUpload(miForm.getCreateSourcePopupUpload());
			} else {
				ret.put("result", "failure");
				miForm.setCreateSourcePopupUpload(null);
			}
        	return AjaxResult.createResult(ret.toString(), "application/json");
        }else if(action.equals("uploadBirtFile")){
        	JSONObject ret = new JSONObject();
        	// Same rules as the Jasper upload, here for a ".rptdesign" file.
        	if(miForm.getCreateSourcePopupUpload() != null && miForm.getCreateSourcePopupUpload().getFileName() != null
        			&& miForm.getCreateSourcePopupUpload().getFileName().trim().length() > 0
					&& miForm.getCreateSourcePopupUpload().getFileSize() > 0
					&& miForm.getCreateSourcePopupUpload().getFileName().endsWith(".rptdesign"))
			{
				ret.put("result", "success");
				ret.put("fileName",miForm.getCreateSourcePopupUpload().getFileName());
				ret.put("fileSize",miForm.getCreateSourcePopupUpload().getFileSize());
				ret.put("contentType",miForm.getCreateSourcePopupUpload().getContentType());
				miForm.setUpload(miForm.getCreateSourcePopupUpload());
			} else {
				ret.put("result", "failure");
				miForm.setCreateSourcePopupUpload(null);
			}
        	return AjaxResult.createResult(ret.toString(), "application/json");
        }else if(action.equals("makeSourceWritable")){
        	Integer sourceId = Integer.valueOf(request.getParameter("sourceId"));
    		
    		// UPDATE access on the source is checked before anything else, and a refusal is thrown
    		// as an ActionErrorsException.
    		if(!sessionData.checkSourceAccess(sourceId, "UPDATE")){
    			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.reports.source.noaccess.edit"));
    		}
    		
			ReportViewSourceBean source = miForm.getDataSourceList().get(sourceId);
			
			// The source's database must allow writes, and the refusal message names the source.
			if(!MIAdminProcess.canWriteToDataSourceDB(source, null)){
				throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.database.readonly", new String[]{source.getSourceName()}));
			}
			
			// The bean returned replaces the form's list entry. A null leaves the old entry in
			// place.
			source = MIAdminProcess.updateDataSourceWritable(null, sourceId, true, false);
			// Update in miform list
			if (source!=null) {
				miForm.getDataSourceList().put(source.getSourceId(), source);
			}
			// The source that has just become writable is selected for the report, and the
			// response returns the rebuilt source list together with that id.
			miForm.getRwb().getReportHeader().setSourceId(sourceId);
			InitReportModel model = new InitReportModelSessionImpl(miForm,sessionData);
			JSONObject ret = new JSONObject();
			ret.put("dataSources",model.getDataSources());
			ret.put("sourceId", sourceId);
        	return AjaxResult.createResult(ret.toString(), "application/json");
        }else if(action.equals("refreshDataSources")){
        	// Sources are reloaded first and user access is recalculated after that, so the model
        	// below sees both. throwErrors raises any access errors.
        	miForm.setDataSourceList(MIAdminProcess.loadAllReportViewSources(null, sessionData));
			
    		/* Re-calculate user access */
    		errors = MIReportProcess.refreshReportAccess(null, sessionData);
        	throwErrors(errors);
        	LoadCSVModel model = new LoadCSVModelReportImpl(miForm,sessionData);
        	JSONObject ret = new JSONObject();
        	ret.put("dataSources", model.getDataSources());
        	return AjaxResult.createResult(ret.toString(), "application/json");
        }else if(action.equals("loadNewCSV")){
    		// Builds the full CSV-load model from the form and session, for a new CSV upload.
    		LoadCSVModelReportImpl model = new LoadCSVModelReportImpl(miForm, sessionData);
        	return AjaxResult.createResult(new JSONObject(model).toString(),"application/json");
        }
		return null;
	}

}
