package com.brinorix.mi.web.action;

import com.brinorix.data.AccessClassListBean;
import com.brinorix.data.OrgFunctionBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.StoryboardProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.LicenceControl;
import com.brinorix.util.UtilString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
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

/**
 * This class obtains the list of functions and produces a list of selection
 * "checkbox" functions including the current selected functions for the
 * currently selected user role.
 */

public final class MIPreAdminRolesEditAction extends Action {
    private static final String revisionTag = "$Id: MIPreAdminRolesEditAction.java,v 1.9 2014/06/03 03:57:05 asmith Exp $";
	static Category logger = Category.getInstance(MIPreAdminRolesEditAction.class.getName());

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
		HttpSession session = request.getSession(); 
		logger.info("MIPreAdminRolesEditAction entered");
		int invalid = 0;
		LicenceControl lc = null;
		
		// Interrogate the licence control to retrieve details on user licence
		try {
			lc = LicenceControl.getInstance();
		} catch (Exception e) {
			invalid = 1;
		}
		if (lc == null || lc.isValid() == false) invalid = 1;
		// Extract user id from session bean
		SessionBean sbe = (SessionBean)session.getAttribute("SessionData");
		if (sbe == null) sbe = new SessionBean();
		String forwardName = null;
		if (invalid != 0) {
			// If the licence information is invalid only check that the user is logged on
			forwardName = AuthUtil.checkLogon(sbe, request, true);
		} else {
			forwardName = AuthUtil.checkLogonFunction(sbe, request, "YFROLES");
		}
		if (forwardName != null) {
			this.saveErrors(request, sbe.getErrors());
			return new ActionForward(forwardName, false);
		}

		MIForm mif = (MIForm)form;
		if (mif.getEdit() >= 0) {
			// Load the role detail and set the key details
			ActionErrors ae = MIAdminProcess.loadRole(mif);
			if (ae != null) {
				saveErrors(request, ae);
				saveToken(request);
				return (mapping.findForward("failure"));
			}
		} else if (mif.getEdit() == -1) {
			// New role - clear the details
			mif.setRefShortDesc(null);
			mif.setRefLongDesc(null);
			mif.setAclList(null);
			mif.setOrgRoleActionList(null);
		} else if (mif.getEdit() == -2) {
			// Clone role - clear the descriptions
			mif.setRefShortDesc(null);
			mif.setRefLongDesc(null);
		}

		Map hm = new HashMap();
		AccessClassListBean aclb;
		
		for (int i = 0 ; i < mif.getAclList().size(); i++) {
			aclb = mif.getAclList().get(i);
			hm.put(aclb.getFunctionName().toUpperCase(), aclb);
		}
		
		OrgFunctionBean ofb;
		List rolesList = new ArrayList();
		Iterator it = mif.getFunctionList().iterator();
		while (it.hasNext()) {
			ofb = (OrgFunctionBean)it.next();
			aclb = (AccessClassListBean)hm.get(ofb.getFunctionCode().toUpperCase());
			// If there is no function association then enter an all access entry - except for MIREPORT
			if (aclb == null) {
				if ("MIREPORT".equals(ofb.getFunctionCode())) {
					rolesList.add(ofb.getFunctionCode() + "|ON");
					rolesList.add(ofb.getFunctionCode() + "|R");
				} else {
					rolesList.add(ofb.getFunctionCode() + "|C");
					rolesList.add(ofb.getFunctionCode() + "|R");
					rolesList.add(ofb.getFunctionCode() + "|U");
					rolesList.add(ofb.getFunctionCode() + "|D");
				}
			} else {
				rolesList.add(ofb.getFunctionCode() + "|ON");
				if (ofb.getMenuFlag() != null && ofb.getMenuFlag()) {
					String s = UtilString.nullToSpace(aclb.getAccessLevelCode()).trim();
					if (s.contains("C")) {
						rolesList.add(ofb.getFunctionCode() + "|C");
					}
					rolesList.add(ofb.getFunctionCode() + "|R");
					if (s.contains("U")) {
						rolesList.add(ofb.getFunctionCode() + "|U");
					}
					if (s.contains("D")) {
						rolesList.add(ofb.getFunctionCode() + "|D");
					}
				} else {
					rolesList.add(ofb.getFunctionCode() + "|C");
					rolesList.add(ofb.getFunctionCode() + "|R");
					rolesList.add(ofb.getFunctionCode() + "|U");
					rolesList.add(ofb.getFunctionCode() + "|D");
				}
			}
		}

		// Get the storyboards accessible to the user for selection
		try {
			mif.setStoryboards(StoryboardProcess.getStoryboardListForUser(null, sbe));
		} catch (ActionErrorsException e) {
			e.printStackTrace();
			logger.error("Unable to load the storyboard list for the user", e);
			saveErrors(request, e.getErrors());
			saveToken(request);
			return (mapping.findForward("failure"));
		}

		// Retrieve the current storyboard for the role and if present then flag it.
		StoryboardBean sb = null;
		
		try {
			sb = MIAdminProcess.getRoleStoryboardBean(null, mif.getOrb().getIpOrg(), mif.getOrb().getRoleCode());
		} catch (ActionErrorsException e) {
			e.printStackTrace();
			logger.error("Unable to retrieve the storyboard for the role", e);
			saveErrors(request, e.getErrors());
			saveToken(request);
			return (mapping.findForward("failure"));
		}
		if (sb != null) {
			mif.setStoryboardId(sb.getStoryboardId());
		} else {
			mif.setStoryboardId(null);
		}
		
		// Filter this list to include only the Organisational storyboards
		List arrayList = new ArrayList(mif.getStoryboards());
		mif.setStoryboards(null);
		for (int i = 0; i < arrayList.size(); i++) {
			sb = (StoryboardBean)arrayList.get(i);
			if ("ORGANISATION".equals(sb.getOwnerTypeCode())) mif.getStoryboards().add(sb);
		}
		
		String[] tempChk = new String[rolesList.size()];
		rolesList.toArray(tempChk);
		mif.setChk(tempChk);
		saveToken(request);
		
		logger.info("MIPreAdminRolesEditAction exiting");
		return (mapping.findForward("success"));
	}
}
