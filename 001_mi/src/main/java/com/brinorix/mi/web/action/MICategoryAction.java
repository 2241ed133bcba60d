package com.brinorix.mi.web.action;

import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.OrgRefCodeProcess;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;
import com.brinorix.web.form.RefCodeForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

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
 * This action allows Category management for the Views tree (
 * VIEWCATEGORY), passing the new category back to the browse form on close.
 */
public final class MICategoryAction extends Action {

	private static final String versionId =
		"$Id: MICategoryAction.java,v 1.4 2013/12/11 00:58:18 rroe Exp $";
	static Category logger = Category.getInstance(MICategoryAction.class.getName());

	/**
	 * Processes the request to add a user defined View Category Code.
	 *
	 * @param mapping
	 *            The ActionMapping used to select this instance.
	 * @param request
	 *            The HTTP request we are processing.
	 * @param response
	 *            The HTTP response we are creating.
	 * @return The forward (page to) to pass back to the Struts main controller.
	 */
	public ActionForward execute(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws IOException, ServletException {

		OrgCache orgCache = null;

		HttpSession session = request.getSession();
		logger.info("MICategoryAction entered");

		SessionBean sb = (SessionBean) session.getAttribute("SessionData");
		if (sb == null) {
			sb = new SessionBean();
		}

		RefCodeForm refForm = (RefCodeForm) form;

		// get the info form for the pre-select value
		MIForm miForm = (MIForm) session.getAttribute("MIForm");

		String action = request.getParameter("action");
		String ret = request.getParameter("return");

		logger.debug("action  : " + action);
		logger.debug("return  : " + ret);

		if (action == null) {
			refForm.setRef(null);
			action = "success";
		} else {
			if (action.equals("addCat")) {
				try {
					orgCache = OrgCache.getInstance();
				} catch (Exception ex) {
					// ignore it
				}
				ArrayList newReflist = new ArrayList();
				int isCatDuplicate = 0;

				ArrayList viewList =
					orgCache.getRefCodes(
						sb.getOrgBean().getIpOrg(),
						"VIEWCATEGORY",
						false,
						false);

				if (viewList.size() == 0) {
					// this is the 1st user defined category
					OrgRefCodeProcess.saveViewCat(
						refForm,
						sb.getOrgBean().getIpOrg(),
						refForm.getRef().getShortDescription(),
						refForm.getRef().getLongDescription(),
						"VIEWCATEGORY");
					Object[] sortedRC = refForm.getRefList().toArray();
					UtilArray.sortArray(
						sortedRC,
						new UtilComparator(
							new String[] { "ScreenSortOrder", "ShortDescription" },
							new byte[] { 0, 0 },
							new String[] { null, null }));
					refForm.setRefList(new ArrayList(Arrays.asList(sortedRC)));
				} else {
					// while already have some user defined category, it
					// needs to
					// check for duplicate category

					for (int i = 0; i < viewList.size(); i++) {
						RefCodeUtilBean addedCat = (RefCodeUtilBean) viewList.get(i);
						if (refForm.getRef().getShortDescription().equals(addedCat.getValue3())) {
							isCatDuplicate = 1;
						}
					}
					if (isCatDuplicate != 0) {
						// found duplicate category
						ActionErrors errors = new ActionErrors();
						errors.add(
							ActionErrors.GLOBAL_MESSAGE,
							new ActionError("error.referencecode.duplicate"));
						saveErrors(request, errors);
						return (mapping.findForward("success"));
					} else {
						// no duplicate, save the new category
						OrgRefCodeProcess.saveViewCat(
							refForm,
							sb.getOrgBean().getIpOrg(),
							refForm.getRef().getShortDescription(),
							refForm.getRef().getLongDescription(),
							"VIEWCATEGORY");
						Object[] sortedRC = refForm.getRefList().toArray();
						UtilArray.sortArray(
							sortedRC,
							new UtilComparator(
								new String[] { "ScreenSortOrder", "ShortDescription" },
								new byte[] { 0, 0 },
								new String[] { null, null }));
						refForm.setRefList(new ArrayList(Arrays.asList(sortedRC)));
					}
				}
				// Pass the report category onto the Browse Search
				miForm.setTempCatCode(refForm.getRefCodeKey());
				action = "close";
			} else if (action.equals("cancel")) {
				refForm.setRef(null);
				action = "cancel";
			}
		}
		return (mapping.findForward(action));
	}
}
