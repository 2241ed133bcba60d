package com.brinorix.mi.web.action;

import com.brinorix.data.PDFBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.web.form.LogonForm;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.web.form.TimelineForm;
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
 * Class to display profile image inline for timeline settings.
 * @see org.apache.struts.action.Action
 */
@SuppressWarnings("deprecation")
public final class MITimelineSettingsProfileImageAction extends Action {
	/**
	 * Revision control id.
	 */
	private static final String cvsRevision = "$Id: MITimelineSettingsProfileImageAction.java,v 1.2 2013/06/05 03:00:07 mlee Exp $";
	/**
	 * Logger instance.
	 */
	private static Logger logger = Logger.getLogger(MITimelineSettingsProfileImageAction.class.getName());

	/**
	 * Processing method.
	 * @param mapping Struts ActionMapping instance.
	 * @param form Struts ActionForm instance.
	 * @param request The HTTP request object.
	 * @param response The HTTP response object.
	 */
	public ActionForward execute(final ActionMapping mapping, final ActionForm form,
			final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
		// Fields
		HttpSession session = request.getSession();
		logger.info("MITimelineSettingsProfileImageAction entered");
		
		// Check authority
		SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
		if (sessionBean == null) {
			sessionBean = new SessionBean();
		}
		String authForward = AuthUtil.checkLogonFunction(sessionBean, request, "MIREPORT");
		if (authForward != null) {
			saveErrors(request, sessionBean.getErrors());
			return new ActionForward(authForward, false);
		}

		// Find which image to load
		ReportImageItemBean reportImage = null;
		if ("LogonForm".equals(request.getParameter("formName"))) {
			reportImage = ((LogonForm)session.getAttribute("LogonForm")).getProfileImage();
		} else {
			reportImage = ((TimelineForm)form).getProfileImage();
		}
		
		// Carry out processing and forward to PDF
		if (reportImage != null) {
			byte[] logoImageData = reportImage.getBinaryData();
			PDFBean pdfBean = new PDFBean(reportImage.getFilename(), logoImageData);
			pdfBean.setContentType(reportImage.getImageMimeType());
			request.setAttribute("PDFBean", pdfBean);
			return mapping.findForward("PDFoutput");
		} else {
			return new ActionForward("/images/imagemanager/image_blank.png", false);
		}
	}
}
