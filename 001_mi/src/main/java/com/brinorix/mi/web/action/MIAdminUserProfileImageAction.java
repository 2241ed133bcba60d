/*
 * Sends a user profile image to the browser by wrapping its bytes in a PDFBean request attribute
 * and forwarding to "PDFoutput". The logon and MIREPORT function check runs first. A staged image
 * on the form is used if present; otherwise the uploaded file is parsed. If parsing fails, the
 * request is forwarded to a blank placeholder image.
 */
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
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MIAdminUserProfileImageAction extends Action
{
	private static Logger log = Logger.getLogger(MIAdminUserProfileImageAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException
	{
		HttpSession  session     = request.getSession();
		log.info("MIAdminUserProfileImageAction entered");

		SessionBean  sess        = (SessionBean) session.getAttribute("SessionData");
		// With no session data, an empty SessionBean is used so that the logon check has a
		// non-null bean and can return its forward path.
		if (sess == null)
			sess = new SessionBean();

		String chkStr = AuthUtil.checkLogonFunction(sess, request, "MIREPORT");
		if (chkStr != null)
		{
			saveErrors(request, sess.getErrors());
			return new ActionForward(chkStr, false);
		}

		MIForm       miForm      = (MIForm) form;

		ReportImageItemBean reportImageItemBean = new ReportImageItemBean();
		reportImageItemBean.setImageTypeCode("PROFILE");
		reportImageItemBean.setImageName("User profile image");

		ActionErrors errors = null;
		// The staged image takes priority, so the preview shows the same image that
		// saveAvatarImage would store.
		if (miForm.getTempImageItem() == null)
		{
			errors = MIImageProcess.ParseImage(miForm.getUpload(), reportImageItemBean);
		}
		else
		{
			reportImageItemBean = miForm.getTempImageItem();
		}

		if (errors != null)
		{
			return new ActionForward("/images/imagemanager/image_blank.png", false);
		}

		byte[] imageBytes = reportImageItemBean.getBinaryData();
		PDFBean bean = new PDFBean(reportImageItemBean.getFilename(), imageBytes);
		bean.setContentType(reportImageItemBean.getImageMimeType());
		request.setAttribute("PDFBean", bean);
		return mapping.findForward("PDFoutput");

	}
}
