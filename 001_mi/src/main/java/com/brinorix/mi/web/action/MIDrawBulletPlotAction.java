/*
 * Draws a bullet chart as a PNG from request parameters and passes the bytes to the success
 * forward in the ImageData and ContentType request attributes. When the session has no
 * SessionBean, a new one is used so that the MIREPORT logon check still runs. If that check
 * returns a redirect, the request ends there after the session's errors are saved.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.charting.Sparklines;
import com.brinorix.util.AuthUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MIDrawBulletPlotAction extends Action {
	static Category logger = Category.getInstance(MIDrawBulletPlotAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		ActionForward forward = null;

		HttpSession session = request.getSession();
        logger.debug("MIDrawBulletPlotAction entered");
        
        SessionBean sess = (SessionBean) session.getAttribute("SessionData");
        if (sess == null) sess = new SessionBean();
        String redirect = AuthUtil.checkLogonFunctionPopup(sess, request, "MIREPORT");
        if (redirect != null){
        	saveErrors(request, sess.getErrors());
        	return new ActionForward(redirect, true);
        }
		
       	// value, target, width and height are always parsed, so any of them missing or non-numeric
       	// throws before a chart is drawn.
       	String sValue = request.getParameter("value");
       	String sTarget = request.getParameter("target");
       	String sWidth = request.getParameter("width");
       	String sHeight = request.getParameter("height");
       	
       	String sRedStart = request.getParameter("redStart");
       	String sRedEnd = request.getParameter("redEnd");
       	String sOrangeStart = request.getParameter("orangeStart");
       	String sOrangeEnd = request.getParameter("orangeEnd");
       	String sGreenStart = request.getParameter("greenStart");
       	String sGreenEnd = request.getParameter("greenEnd");

       	byte [] bytes = null;
       
       	// Colour bands are used only when all six start and end values are present; if any one is
       	// missing, for example greenEnd, the overload without bands is called and every band is
       	// dropped. Both calls pass 4 as the last argument.
       	if (sRedStart != null && sRedEnd  != null && sOrangeStart != null && sOrangeEnd != null && sGreenStart != null && sGreenEnd != null)
       		bytes = Sparklines.generateBullet(Double.parseDouble(sValue), Double.parseDouble(sTarget), 
    				Double.parseDouble(sRedStart), Double.parseDouble(sRedEnd),
    				Double.parseDouble(sOrangeStart), Double.parseDouble(sOrangeEnd), 
    				Double.parseDouble(sGreenStart), Double.parseDouble(sGreenEnd),
    				Integer.parseInt(sWidth), Integer.parseInt(sHeight), 4);
       	else
       		bytes = Sparklines.generateBullet(Double.parseDouble(sValue), Double.parseDouble(sTarget), 
    				Integer.parseInt(sWidth), Integer.parseInt(sHeight), 4);

        request.setAttribute("ImageData", bytes);
        request.setAttribute("ContentType", "image/png");
        
        logger.debug("MIDrawBulletPlotAction exiting");
		forward = mapping.findForward("success");;
		return forward;
	}
}
