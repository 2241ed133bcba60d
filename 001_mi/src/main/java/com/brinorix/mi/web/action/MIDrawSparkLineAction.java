package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.charting.Sparklines;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.UtilString;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Simple Action bean to return a png. The png can be used to create a spark
 * line.
 * 
 */
public class MIDrawSparkLineAction extends Action {

   /*
    * Standard logging setup.
    */
   static Category LOG = Category.getInstance(MIDrawSparkLineAction.class.getName());

   public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException,
         ServletException {

      HttpSession session = request.getSession();

      LOG.debug("MISparkLineAction entered");

      // Check that user has logged on
      SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
      if (sessionBean == null)
         sessionBean = new SessionBean();

      // The following method checks BOTH that the user has logged on and that
      // the user has authority to access this function. If not, this method
      // returns the string representing the forward. Otherwise, it returns null.
      String returnedForward = AuthUtil.checkLogonFunctionPopup(sessionBean, request, "MIREPORT");
      if (returnedForward != null) {
         saveErrors(request, sessionBean.getErrors());
         return new ActionForward(returnedForward, true);
      }

      // Get params from page
      String dataString = request.getParameter("data");
      String color = request.getParameter("color");
      String endColor = request.getParameter("endColor");
      String shadowColor = request.getParameter("shadowStartColor");
      String width = request.getParameter("width");
      String height = request.getParameter("height");

      String entryLimitStr = request.getParameter("limit");

      int entryLimit = Integer.MAX_VALUE;
      if (entryLimitStr != null)
         entryLimit = Integer.parseInt(entryLimitStr);

      Color startColorObject = UtilString.getColour("#" + color);
      Color endColorObject = startColorObject;
      if (endColor != null)
         endColorObject = UtilString.getColour("#" + endColor);

      Color shadowColorObject = startColorObject;
      if (shadowColor != null)
         shadowColorObject = UtilString.getColour("#" + shadowColor);

      ArrayList<String> arry1 = new ArrayList<String>(Arrays.asList(dataString.split(",")));

      while (arry1.size() > entryLimit)
         arry1.remove(0);

      String[] dataStringArray = new String[arry1.size()];
      arry1.toArray(dataStringArray);

      request.setAttribute("ImageData", Sparklines.generateSparkline(dataStringArray, Integer.parseInt(width), Integer.parseInt(height), startColorObject,
            endColorObject, shadowColorObject, 1));
      request.setAttribute("ContentType", "image/png");

      LOG.debug("MIDrawSparkLineAction exiting");
      return mapping.findForward("success");
   }
}
