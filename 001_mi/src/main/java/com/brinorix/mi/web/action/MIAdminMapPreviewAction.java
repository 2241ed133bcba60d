package com.brinorix.mi.web.action;

import com.brinorix.data.PDFBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Class implements the preview action called when the browser user wishes to
 * display the image or layer. The action returns the thumbnail of the image or
 * layer to the browser.
 * 
 */
public final class MIAdminMapPreviewAction extends Action
{
	private static final String								versionId	= "$Id: MIAdminMapPreviewAction.java,v 1.2 2013/06/05 03:00:06 steve Exp $";

	private static final Logger								log					= Logger.getLogger(MIAdminMapPreviewAction.class.getName());

	/**
	 * Streams a preview of the selected map or layer, falling back through smaller thumbnails to
	 * the full image, then to a static placeholder.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		HttpSession session = request.getSession();

		log.info("MIAdminMapPreviewAction entered");

		// Get the user's login session bean
		SessionBean sessionData = (SessionBean) session.getAttribute("SessionData");
		if (sessionData == null) sessionData = new SessionBean();

		// Check to see that the user is logged on and authorized to use this function.
		String logonResult = AuthUtil.checkLogonFunction(sessionData, request, "MIREPORT");
		if (logonResult != null)
		{
			saveErrors(request, sessionData.getErrors());
			// The false flag makes this a forward rather than a redirect, unlike the details
			// action.
			return new ActionForward(logonResult, false);
		}

		MIForm miForm = (MIForm) form;

		// Determine whether we are requesting an image or layer.
		ReportImageItemBean imageToDisplay = null;
		// If both parameters are present, Image takes precedence over Layer.
		if (request.getParameter("Image") != null)
			imageToDisplay = miForm.getSelectedMap();
		else if (request.getParameter("Layer") != null)
			imageToDisplay = miForm.getSelectedLayer();

		if (imageToDisplay != null)
		{
			// Use the 200x200 thumbnail, generating it if missing.
			ReportImageItemBean thumb = imageToDisplay.getThumbnail(MIImageProcess.ThumbnailSize.THUMB_SCALE_200x200);
			if (thumb == null)
			{
				MIImageProcess.generateMissingThumbnails(imageToDisplay, true);
				thumb = imageToDisplay.getThumbnail(MIImageProcess.ThumbnailSize.THUMB_SCALE_200x200);
			}
			// If the 200x200 thumbnail is still missing after generation, the default thumbnail is
			// used, and failing that the full image.
			if (thumb == null) thumb = imageToDisplay.getThumbnail();
			if (thumb != null) imageToDisplay = thumb;
		}
		if (imageToDisplay != null)
		{
			// Generate the binary output class.
			PDFBean pdf = new PDFBean(imageToDisplay.getFilename(), imageToDisplay.getBinaryData());
			pdf.setContentType(imageToDisplay.getImageMimeType());
			// No attachment flag is set here, unlike the downloads in the details action.
			request.setAttribute("PDFBean", pdf);
			return mapping.findForward("PDFoutput");
		}
		log.warn("Unable to load image");
		// This is reached when neither parameter was sent or the selected bean is null.
		return new ActionForward("/images/thumb_unavailable120.png", false);
	}

}
