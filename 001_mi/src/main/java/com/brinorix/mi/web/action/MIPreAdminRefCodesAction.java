package com.brinorix.mi.web.action;

import com.brinorix.data.OrgReferenceCodeComboBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.OrgRefCodeProcess;
import com.brinorix.util.AuthUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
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

/**
 * This class sets up the set of reference codes for the current organisation
 * for display on the jsp page.
 */
public class MIPreAdminRefCodesAction extends Action {
	static Category logger = Category.getInstance(MIPreAdminRefCodesAction.class.getName());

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
		// Extract org and user id from session bean
		HttpSession session = request.getSession(); 
		logger.info("MIPreAdminRefCodesAction entered");
		SessionBean sbs = (SessionBean)session.getAttribute("SessionData");
		if (sbs == null) sbs = new SessionBean();
		String forwardName = AuthUtil.checkLogonFunction(sbs, request, "ORGREFCODES");
		if (forwardName != null) {
			this.saveErrors(request, sbs.getErrors());
			return new ActionForward(forwardName, false);
		}

		MIForm mif = (MIForm)form;
		String action = mif.getAction();
		
		// Load the reference code list into the form
		ActionErrors ae;
		ae = OrgRefCodeProcess.loadOrgRefCodes(mif.getIpOrg(), "REPORTREFTYPE", mif.getRCReportRefTypes());
		if (ae == null) ae = OrgRefCodeProcess.loadOrgRefCodes(mif.getIpOrg(), "FILTERREFTYPE", mif.getRCFilterRefTypes());
		if (ae == null) ae = OrgRefCodeProcess.loadOrgRefCodes(mif.getIpOrg(), "RPTCATEGORY", mif.getRCCategories());
		if (ae == null) ae = OrgRefCodeProcess.loadOrgRefCodes(mif.getIpOrg(), "RPTSUBCATEGORY", mif.getRCSubCategories());
		if (ae == null) ae = OrgRefCodeProcess.loadOrgRefCodes(mif.getIpOrg(), "VIEWCATEGORY", mif.getRCViewCategories());
		if (ae == null) ae = OrgRefCodeProcess.loadOrgRefCodes(mif.getIpOrg(), "DYNAMICFILTER", mif.getRCDynamicFilters());
		if (ae != null) {
			saveErrors(request, ae);
			saveToken(request);
			return (mapping.findForward("failure"));
		}
		
		// Initialise form elements and attach refcodes to following jsp page
		mif.setOrcub(null);
		mif.setTempOrcub(null);
		mif.setTempOrcubML(null);
		mif.setAdhocMlCodes(null);
		mif.setLanguage(null);
		mif.setEditRefTypeCode(null);
		mif.setEditRefCode(null);
		mif.setRefTab(null);
		
		// Capture the reference codes in a map for quickly obtaining the full refcode description
		Map hm = new HashMap();
		Iterator it = mif.getRCReportRefTypes().iterator();
		OrgReferenceCodeComboBean orcb;
		while (it.hasNext() == true) {
			orcb = (OrgReferenceCodeComboBean)it.next();
			hm.put(orcb.getRefCode(), orcb);
		}
		it = mif.getRCFilterRefTypes().iterator();
		while (it.hasNext() == true) {
			orcb = (OrgReferenceCodeComboBean)it.next();
			hm.put(orcb.getRefCode(), orcb);
		}
		it = mif.getRCCategories().iterator();
		while (it.hasNext() == true) {
			orcb = (OrgReferenceCodeComboBean)it.next();
			hm.put(orcb.getRefCode(), orcb);
		}
		it = mif.getRCSubCategories().iterator();
		while (it.hasNext() == true) {
			orcb = (OrgReferenceCodeComboBean)it.next();
			hm.put(orcb.getRefCode(), orcb);
		}
		it = mif.getRCViewCategories().iterator();
		while (it.hasNext() == true) {
			orcb = (OrgReferenceCodeComboBean)it.next();
			hm.put(orcb.getRefCode(), orcb);
		}
		it = mif.getRCDynamicFilters().iterator();
		while (it.hasNext()) {
			orcb = (OrgReferenceCodeComboBean)it.next();
			hm.put(orcb.getRefCode(), orcb);
		}
		mif.setRefCodeComboMap(hm);
		
		action = "success";
		
		saveToken(request);
		
		logger.info("MIPreAdminRefCodesAction exiting");
		return (mapping.findForward(action));
	}
}
