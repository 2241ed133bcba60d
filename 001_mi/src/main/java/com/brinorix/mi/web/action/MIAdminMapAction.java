/*
 * Handles the admin page for report map images of an organisation as a Struts action. It first
 * checks the ORGCONFIG logon function and the transaction token. It then dispatches on the
 * "action" parameter, working on the form's mapItems list and its chk selection, which holds
 * indices into that list as strings. Add, edit and load fill selectedMap and go to "details".
 * confirmDelete, copy and filterImagesShown change the list and go to "success", and a failing
 * image call goes to "failure". A new token is saved before each return that follows the token
 * check, so the next post from the page validates.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;

import java.io.IOException;
import java.util.ArrayList;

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

public final class MIAdminMapAction extends Action {
	/**
	 * RCS version ID
	 */
	private static final String revisionId = "$Id: MIAdminMapAction.java,v 1.15 2014/11/12 00:39:33 devuser Exp $";
	static Category logger = Category.getInstance(MIAdminMapAction.class.getName());

	/**
	 * Process the specified HTTP request, and create the corresponding HTTP response (or forward to another web component that will create it).
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance
	 * @param form
	 *            The ActionForm bean for this request (if any)
	 * @param request
	 *            The HTTP request we are processing
	 * @param response
	 *            The HTTP response we are creating
	 * @exception IOException
	 *                if an input/output error occurs
	 * @exception ServletException
	 *                if a servlet exception occurs
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException {

		String forward = null;

		// Extract attributes we will need
		HttpSession session = request.getSession();

		logger.info("MIAdminMapAction entered");

		SessionBean s = (SessionBean) session.getAttribute("SessionData");
		if (s == null)
			s = new SessionBean();

		String ref = AuthUtil.checkLogonFunction(s, request, "ORGCONFIG");
		// A non-null ref means the function check failed; its errors are shown and the request
		// goes to ref without a redirect.
		if (ref != null) {
			saveErrors(request, s.getErrors());
			return (new ActionForward(ref, false));
		}
		// A reused or stale token is rejected: an error is added and a new token is saved before
		// returning to the input page.
		if (!this.isTokenValid(request)) {
			ActionErrors errs = new ActionErrors();
			errs.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.transaction.token"));
			saveErrors(request, errs);
			this.resetToken(request);
			saveToken(request);
			return new ActionForward(mapping.getInput());
		}

		MIForm accForm = (MIForm) form;

		String action = request.getParameter("action");
		logger.debug("==> Requested action: " + action);
		// unhandled actions forward to a mapping of the same name
		forward = action;
		if ("add".equals(action)) {
			accForm.setChk(null);
			accForm.setSelectedMap(new ReportImageItemBean());
			// A new map starts blank, with its organisation taken from the session's person search
			// organisation.
			accForm.getSelectedMap().setIpOrg(s.getPersonSearchIpOrg());
			forward = "details";
		} else if ("edit".equals(action) || "load".equals(action)) {

			String chk = null;
			// Edit needs exactly one row checked, while load takes the index from subAction. With
			// neither, "details" shows whatever selectedMap already holds.
			if ("edit".equals(action) && accForm.getChk().length == 1) {
				chk = accForm.getChk()[0];
			} else if ("load".equals(action) && (accForm.getSubAction() != null)) {
				chk = accForm.getSubAction();
			}
			if (chk != null) {
				// chk is parsed as an index into mapItems, and the image is reloaded from the
				// store by its id.
				ReportImageItemBean item = accForm.getMapItems().get(Integer.parseInt(chk));
				ReportImageItemBean selectedItem = null;
				try {
					selectedItem = MIImageProcess.loadImage(null, item.getImageId(), true);
				} catch (ActionErrorsException e) {
					saveErrors(request, e.getErrors());
					saveToken(request);
					return mapping.findForward("failure");
				}
				accForm.setSelectedMap(selectedItem);
			}
			forward = "details";

		} else if ("delete".equals(action)) {

		} else if ("confirmDelete".equals(action)) {
			// delete
			if (accForm.getChk().length > 0) {
				for (int i = 0; i < accForm.getChk().length; i++) {
					String chk = accForm.getChk()[i];
					ReportImageItemBean item = accForm.getMapItems().get(Integer.parseInt(chk));
					// Layers of a MAP image are loaded before the delete so that getImageLayers
					// holds them; each layer is then deleted after the image itself.
					if ("MAP".equals(item.getImageTypeCode())) {
						MIImageProcess.loadLayers(null, item, false);
					}
					MIImageProcess.DeleteImage(null, item);
					for (ReportImageItemBean layerItem : item.getImageLayers()) {
						MIImageProcess.DeleteImage(null, layerItem);
					}
				}
			}
			// After deleting, the list is reloaded unfiltered for the form's organisation. chk is
			// cleared because its old indices no longer match the new list.
			ArrayList<ReportImageItemBean> images = new ArrayList<ReportImageItemBean>();
			ActionErrors errs = MIImageProcess.loadImages(null, accForm.getIpOrg(), null, null, images);
			if (errs != null) {
				saveErrors(request, errs);
				saveToken(request);
				return mapping.findForward("failure");
			}
			accForm.setMapItems(images);
			accForm.setChk(null);
			forward = "success";

		} else if ("copy".equals(action)) {

			if (accForm.getChk().length > 0) {

				ReportImageItemBean selectedItem = null;
				for (int i = 0; i < accForm.getChk().length; i++) {
					// Each clone is appended to the end of mapItems, so the indices of the
					// originals stay put and later chk entries still point at them. A failure
					// returns at once, and any clones already made stay in the list.
					int accNum = Integer.parseInt(accForm.getChk()[i]);
					ReportImageItemBean item = accForm.getMapItems().get(accNum);
					try {
						selectedItem = MIImageProcess.loadImage(null, item.getImageId(), true);
					} catch (ActionErrorsException e) {
						saveErrors(request, e.getErrors());
						saveToken(request);
						return mapping.findForward("failure");
					}
					try {
						selectedItem = MIImageProcess.cloneImage(null, selectedItem);
						accForm.getMapItems().add(selectedItem);
					} catch (ActionErrorsException e) {
						saveErrors(request, e.getErrors());
						saveToken(request);
						return mapping.findForward("failure");
					}
				}
			}
			accForm.setChk(null);
			forward = "success";
		} else if ("filterImagesShown".equals(action)) {
			String filterMapBy = request.getParameter("subAction");
			accForm.setSelectedElement(filterMapBy);
			// "ALL" or an empty value means no filter; the raw value is kept in selectedElement so
			// the page can show the choice.
			if ("ALL".equals(filterMapBy) || "".equals(filterMapBy))
				filterMapBy = null;

			ArrayList<ReportImageItemBean> images = new ArrayList<ReportImageItemBean>();
			ActionErrors errs = MIImageProcess.loadImages(null, accForm.getIpOrg(), filterMapBy, null, images);
			if (errs != null) {
				saveErrors(request, errs);
				saveToken(request);
				return mapping.findForward("failure");
			}
			accForm.setMapItems(images);
			forward = "success";

		}

		saveToken(request);

		logger.info("MIAdminMapAction exiting with action: " + forward);

		// For actions not handled above, the action name itself is the forward name.
		return mapping.findForward(forward);
	}

}
