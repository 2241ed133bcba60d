/*
 * Ajax endpoint for the Add CSV wizard, and it answers in JSON. "loadNewCSV" builds the data for
 * the first wizard step from the form and the session. "uploadFile" passes the request and the
 * current csvUpload to CSVViewProcess.uploadCSVFile and returns its answer. A "failure" result
 * clears csvUpload, so a later save must use a normal upload.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.models.LoadCSVModelViewImpl;
import com.brinorix.mi.process.CSVViewProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AjaxResult;
import com.brinorix.web.action.AjaxAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class MIViewAddCSVAjaxAction extends AjaxAction {

	private static final String revisionId = "$Id: MIViewAddCSVAjaxAction.java,v 1.3 2014/10/16 06:55:48 devuser3 Exp $";

	private static final Logger		log					= Logger.getLogger(MIViewAddCSVAjaxAction.class.getName());

	/**
	 * Returning true makes the base class require a logged-on user before runAction runs.
	 */
	protected boolean checkLogon() {
		return true;
	}

	/**
	 * The user must also hold the MIREPORT function.
	 */
	protected String checkLogonFunction() {
		return "MIREPORT";
	}

	protected AjaxResult runAction(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
    	log.info("MIViewAddCSVAjaxAction entered");

    	// Grab the session data and form
    	SessionBean sb = (SessionBean) request.getSession().getAttribute("SessionData");
    	MIForm formMi = (MIForm) form;
    	String action = request.getParameter("action");
    	log.debug("Requested action: " + action);
    	if (action.equals("loadNewCSV")) {
    		// Load parameters for displaying the initial step (add csv) of the wizard
    		LoadCSVModelViewImpl loadCsv = new LoadCSVModelViewImpl(formMi, sb);
    	    // The bean-based JSONObject constructor builds the JSON from the model's public
    	    // getters.
    	    return AjaxResult.createResult(new JSONObject(loadCsv).toString(), "application/json");
    	}
    	else if (action.equals("uploadFile")) {
    		// Upload the file from the request
    		JSONObject answer = CSVViewProcess.uploadCSVFile(sb, formMi, request, formMi.getCsvUpload());
    		if ("failure".equals(answer.get("result"))) {
    			// If unsuccessful, clear the uploaded file.
    			formMi.setCsvUpload(null);
    		}
    		return AjaxResult.createResult(answer.toString(), "application/json");
    	}
		// Any other action gets a null result.
		return null;
	}
}
