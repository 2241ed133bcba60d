package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This class sets up the organisation image generation selection lists for display
 * on the jsp page and clears out the previous values from the form which may have been used.
 */

public final class MIPreAdminMapAction extends Action {
    private static final String revisionTag = "$Id: MIPreAdminMapAction.java,v 1.7 2014/11/12 00:39:33 asmith Exp $";
	private static final Logger logger =  Logger.getLogger(MIPreAdminMapAction.class.getName());
	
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
		
		// Extract org and user id from session bean
		HttpSession hsession = request.getSession(); 
		logger.info("MIPreAdminMapAction entered");
		SessionBean sbs = (SessionBean)hsession.getAttribute("SessionData");
		if (sbs == null) sbs = new SessionBean();
		String forwardName = AuthUtil.checkLogonFunction(sbs, request, "ORGCONFIG");
		if (forwardName != null) {
			this.saveErrors(request, sbs.getErrors());
			return new ActionForward(forwardName, false);
		}

		MIForm mif = (MIForm)form;
		action = "success";
		logger.debug("==> Requested action: " + action);
		
		ArrayList gis = new ArrayList();
		ActionErrors ae;
		ae = MIImageProcess.loadImages(null, mif.getIpOrg(), null, null, gis);
		if (ae != null) {
			saveErrors(request, ae);
			saveToken(request);
			return (mapping.findForward("failure"));
		}
		
		mif.setMapItems(gis);
		// Reset scroll tracking, selection lists and paging
		mif.setChk(null);
		mif.setSelectedMap(null);
		mif.setRefscrolly(0);
		mif.setPage(0);
		mif.setPageSize(50);
		mif.setSortCode("CODE");
		mif.setSelectedElement(null);
		mif.setWmsLayers(null);
		saveToken(request);
		
		logger.info("MIPreAdminMapAction exiting with action: " + action);
		return (mapping.findForward(action));
	}
}
