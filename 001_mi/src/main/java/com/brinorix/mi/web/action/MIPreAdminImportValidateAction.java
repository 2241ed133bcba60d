package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.GeoPackBean;
import com.brinorix.mi.process.GeoPackProcess;
import com.brinorix.mi.util.ImportUtil;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
 * This class re-runs the import pre-validation for the current upload, records
 * the currently existing geopacks and forwards to the validation page that
 * matches the import version.
 */

public final class MIPreAdminImportValidateAction extends Action {
	private static final String revisionTag = "$Id$";
	static Category logger = Category.getInstance(MIPreAdminImportValidateAction.class.getName());

	/**
	 * Process the specified HTTP request, and create the corresponding HTTP
	 * response (or forward to another web component that will create it). Return
	 * an <code>ActionForward</code> instance describing where and how control
	 * should be forwarded, or <code>null</code> if the response has already been
	 * completed.
	 * 
	 * @param mapping The ActionMapping used to select this instance
	 * @param form The optional ActionForm bean for this request (if any)
	 * @param request The HTTP request we are processing
	 * @param response The HTTP response we are creating
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		String action = null;
		Map sbeList;
		
		// Extract org and user id from session bean
		HttpSession session = request.getSession(); 
		logger.info("MIPreAdminImportValidateAction entered");
		SessionBean sbs = (SessionBean)session.getAttribute("SessionData");
		if (sbs == null) sbs = new SessionBean();
		String forwardName = AuthUtil.checkLogonFunction(sbs, request, "MIREPORT");
		if (forwardName != null) {
			this.saveErrors(request, sbs.getErrors());
			return new ActionForward(forwardName, false);
		}

		MIForm mif = (MIForm)form;
		mif.setResultMap(null);
		// Just do pre-import again
		ImportUtil iu = mif.getImportUtil();
		iu.initialiseOptions(mif.getImportIndex());
		saveToken(request);
		// Return to action related to uploaded file
		switch (iu.getImportVersion()) {
			case 1: action = "validatev1"; break;
			case 4: action = "validatev4"; break;
		}

		try {
			iu.preValidateImport(null, mif);
			
			// Record currently existing geopacks
			sbeList = mif.getExistingPacks();
			sbeList.clear();
			List ret = GeoPackProcess.loadGeoPacks(null);
			Iterator it = ret.iterator();
			GeoPackBean gpb;
			while (it.hasNext()) {
				gpb = (GeoPackBean)it.next();
				sbeList.put(gpb.getPackUUID(), gpb.getReleaseTimestamp());
			}
		} catch (Exception e) {
			logger.error("MIPreAdminImportValidateAction failed to pre-validate import or load geopacks", e);
			ActionErrors errors = null;
			if (e instanceof ActionErrorsException) errors = ((ActionErrorsException) e).getErrors();
			if (errors == null || errors.isEmpty()) {
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
			}
			saveErrors(request, errors);
		}
		
		logger.info("MIPreAdminImportValidateAction exiting with action: " + action);
		return (mapping.findForward(action));
	}
}
