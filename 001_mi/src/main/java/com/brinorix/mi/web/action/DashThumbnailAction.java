/*
 * Resolves the dashboard id and size from request parameters and looks the thumbnail up in
 * DashThumbnailCache. If found, its bytes and MIME type go to the "success" forward as request
 * attributes; if not, the request forwards to a static PNG.
 */
package com.brinorix.mi.web.action;

import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.util.DashThumbnailCache;
import com.brinorix.mi.util.DashThumbnailId;
import com.brinorix.util.UtilInteger;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Serves the thumbnail of a dashboard (dashId) in a size given by name (s, a DashThumbSize) or as
 * width and height (w, h: the best size for them), or the "thumbnail unavailable" image when the
 * dashboard has none.
 */
public class DashThumbnailAction extends Action {

	private static Logger log = Logger.getLogger(DashThumbnailAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		log.info("DashThumbnailAction entered");

		int dashboardId = UtilInteger.TryParse(request.getParameter("dashId"), 0);
		DashThumbnailId.DashThumbSize size = null;
		if (request.getParameter("s") != null) {
			try {
				// valueOf matches constant names exactly, case included, and a name that matches
				// no constant falls back to the w and h parameters below.
				size = DashThumbnailId.DashThumbSize.valueOf(request.getParameter("s"));
			} catch (IllegalArgumentException e) {
				log.debug("Unknown thumbnail size " + request.getParameter("s"));
			}
		}
		if (size == null) {
			size = DashThumbnailId.getBestSize(UtilInteger.TryParse(request.getParameter("w"), 0),
					UtilInteger.TryParse(request.getParameter("h"), 0));
		}

		ReportImageItemBean tnail = null;
		// An id of 0 skips the cache and goes straight to the unavailable image.
		if (dashboardId != 0) {
			tnail = DashThumbnailCache.instance().getDashThumbnail(new DashThumbnailId(Integer.valueOf(dashboardId), size));
		}

		if (tnail == null) {
			// Set here because the static image forward carries no type of its own; the success
			// path passes the type as an attribute instead.
			response.setContentType("image/png");
			// false makes this a forward within the server rather than a redirect.
			return new ActionForward("/images/thumb_unavailable_dash.png", false);
		}
		request.setAttribute("ImageData", tnail.getBinaryData());
		request.setAttribute("ContentType", tnail.getImageMimeType());

		return mapping.findForward("success");
	}
}
