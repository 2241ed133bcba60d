package com.brinorix.mi.web.action;

import com.brinorix.crystal.process.CrystalProcess;
import com.brinorix.mi.web.form.MIForm;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class MICrystalAction extends Action {

	private static final String cvsRevisionId = "$Id: MICrystalAction.java,v 1.1 2008/12/03 23:46:16 jdoe Exp $";

	static Category log = Category.getInstance(MICrystalAction.class.getName());

	/**
	 * This is the action called from the Struts framework.
	 * 
	 * @param mapping The ActionMapping used to select this instance.
	 * @param form The optional ActionForm bean for this request.
	 * @param request The HTTP request we are processing.
	 * @param response The HTTP response we are creating.
	 * @throws java.io.IOException if an input/output error occurs
	 * @throws javax.servlet.ServletException if a servlet exception occurs
	 * @return forward Action forward
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws IOException,

	ServletException {

		request.getSession();

		String nextAction = null;

		log.info("MICrystalAction entered");

		MIForm miForm = (MIForm) form;

		nextAction = "success";

		byte[] xml = null;

		if (miForm.getUpload() != null) {
			try {
				// A failed conversion of a chosen file is logged and reported on the "success" page.
				// A null result leads to the "success" forward, the same as having no upload.
				xml = CrystalProcess.convert(miForm.getUpload().getFileData());
			} catch (Exception e) {
				log.error("Crystal conversion failed", e);
				String fileName = miForm.getUpload().getFileName();
				if (fileName != null && fileName.length() > 0) {
					ActionErrors errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
					saveErrors(request, errors);
				}
			}
			if (xml != null) {
				// The content type and bytes reach the "download" forward through request
				// attributes.
				request.setAttribute("ContentType", "application/xml");
				request.setAttribute("BinaryData", xml);
				// The download name is the uploaded name with a fixed export suffix appended.
				String filename = miForm.getUpload().getFileName() + ".yellowfin_export.xml";
				response.setHeader("Content-Disposition", "attachment; filename=\"" + quoteHeaderValue(filename) + "\"");
				nextAction = "download";
			}
		}

		return mapping.findForward(nextAction);
	}

	/**
	 * Makes a value fit inside a quoted header parameter. Quote and backslash get a backslash, and
	 * control characters and DEL become '_', so CR or LF cannot end the header. For example a"b\c
	 * becomes a\"b\\c.
	 */
	private static String quoteHeaderValue(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == 0x7f) {
				sb.append('_');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
