/*
 * Builds a map marker image and hands its bytes and MIME type to the success forward as request
 * attributes. With type=cluster the image is sized from the points, max and min parameters;
 * otherwise it is a single marker in the requested colour. No logon check is made in this action.
 */
package com.brinorix.mi.web.action;

import com.brinorix.mi.charting.GMapImage;
import com.brinorix.mi.util.BinaryObject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MIDrawGmapImageAction extends Action {
	private static final Logger logger = Logger.getLogger(MIDrawGmapImageAction.class.getName());

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		ActionForward forward;

		logger.info("MIDrawGmapImageAction entered");


		String reqType = request.getParameter("type");

		BinaryObject ret = null;
		
		// Any type other than cluster, including a missing type, selects the single-marker image.
		if ("cluster".equals(reqType)) {
			int points = Integer.parseInt(request.getParameter("points"));
			int clusterMax = Integer.parseInt(request.getParameter("max"));
			int clusterMin = Integer.parseInt(request.getParameter("min"));

			ret = GMapImage.generateGMapClusterImage(points, clusterMax, clusterMin);
		} else {
			String colour = request.getParameter("colour");

			ret = GMapImage.generateGMapSingleImage(colour);
		}
		
		// A null result is replaced with an empty byte array marked image/png, so the attribute
		// setting below always has an object to read.
		if (ret == null) ret = new BinaryObject(null, new byte[0], "image/png");
		
		request.setAttribute("ImageData", (byte[]) ret.getBinaryData());
		request.setAttribute("ContentType", ret.getMimeType());
		
		logger.info("MIDrawGmapImageAction exiting");
		forward = mapping.findForward("success");
		return forward;
	}
}
