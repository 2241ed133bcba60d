/*
 * Serves one binary value stored inside a report held by the session form. The Key parameter names
 * the report id and the blob. The matching ReportWrapperBean is found in the form's current
 * report, its related reports, or the current tab. The chosen bytes and content type are placed in
 * request attributes and forwarded to "success" for writing out.
 */
package com.brinorix.mi.web.action;

import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.BinaryObject;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.Const;
import com.brinorix.util.ConstImages;
import com.brinorix.util.ImageInfo;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Category;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class BinaryAction extends Action {
	// Logging
	private static final String revisionTag = "$Id$";
	static Category logger = Category.getInstance(BinaryAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		request.getSession();
		boolean isImage = false;
		ReportWrapperBean rwb = null;

		// The key holds the key to the blob with the report ID it comes from added as a prefix, separated by "o".
		
		String imageStr = request.getParameter("Image");
		String blobKeyParam = request.getParameter("Key");

		if (imageStr != null && imageStr.equals("1"))
			isImage = true;

		MIForm miForm = (MIForm) form;
		// The report id is the text before the first "o"; e.g. "12o34" gives 12. A missing Key, or
		// one with no "o", throws here.
		int dashPos = blobKeyParam.indexOf("o");
		Integer wrapperID = new Integer(blobKeyParam.substring(0, dashPos));

		rwb = miForm.getCurrentRwb();
		// The current report is reused only when its id is nonzero and equal to the requested one;
		// otherwise it is searched for below.
		if (rwb == null || rwb.getReportHeader() == null || rwb.getReportHeader().getReportId() == null || !rwb.getReportHeader().getReportId().equals(wrapperID) || (rwb.getReportHeader().getReportId().equals(Const.ZERO))) {
			logger.debug("ReportId: " + wrapperID + " Display ReportId: " + miForm.getDisplayReportId());
			rwb = miForm.getRwb().getRelatedReports().get(wrapperID);

			if (rwb == null) {

				// Fall back to a report in the current tab
				rwb = miForm.getCurrentTab().getReport(wrapperID);

			}
		}

		byte[] blobData = null;
		String contentType = null;

		new ImageInfo();

		// The full key, prefix included, is passed to the report to find the blob.
		BinaryObject bo = rwb.getBinaryObject(blobKeyParam);

		// String data is sent as plain text, encoded with the platform default charset.
		if (bo.getBinaryData() instanceof String) {
			contentType = "text/plain";

			blobData = ((String) bo.getBinaryData()).getBytes();
			

		} else {

			contentType = bo.getMimeType();
			if (isImage) {
				// With Image=1, only JPEG, GIF, PNG and BMP data pass through. Any other type is
				// replaced by a stock PNG, so the requester always gets a displayable image.
				if (!contentType.equals("image/jpeg") && !contentType.equals("image/gif") && !contentType.equals("image/png") && !contentType.equals("image/bmp")) {
					// Unsupported image format; substitute a placeholder image.
					blobData = ConstImages.UnknownFormatImage;
					contentType = "image/png";
				} else {
					blobData = (byte[]) bo.getBinaryData();
				}
			} else {
				blobData = (byte[]) bo.getBinaryData();
			}
		}

		logger.debug("Binary Content Type: " + contentType);

		// These attributes carry the data to the "success" forward, which writes the response
		// body.
		request.setAttribute("BinaryData", blobData);
		request.setAttribute("ContentType", contentType);

		response.setContentType(contentType);

		return mapping.findForward("success");
	}
}
