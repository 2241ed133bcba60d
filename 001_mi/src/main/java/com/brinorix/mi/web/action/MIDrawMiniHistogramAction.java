package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.charting.MiniHistogram;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.UtilString;

import java.awt.Color;
import java.io.BufferedOutputStream;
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
 * This action creates a mini histogram, a small graphic that gives a visual
 * trend of the data.
 * 
 */
public class MIDrawMiniHistogramAction extends Action {
   private static final String VERSION_ID = "$Id: MIDrawMiniHistogramAction.java,v 1.4 2014/09/04 03:27:11 jdoe Exp $";

   /*
    * Standard logging setup.
    */
   static Category LOG = Category.getInstance(MIDrawMiniHistogramAction.class.getName());

   /*
    * (non-Javadoc)
    * 
    * @see org.apache.struts.action.Action#execute(org.apache.struts.action.
    * ActionMapping, org.apache.struts.action.ActionForm,
    * javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
    */
   public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
         throws IOException, ServletException {
      HttpSession session = request.getSession();
      LOG.debug("MIDrawMiniHistogramAction entered");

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
      // color param in the form "FF0000" with no # or alpha.
      String color = request.getParameter("color");
      String width = request.getParameter("width");
      String height = request.getParameter("height");
      String entryLimitStr = request.getParameter("limit");
      String dataString = request.getParameter("data");
      int entryLimit = Integer.MAX_VALUE;
      if (entryLimitStr != null)
         entryLimit = Integer.parseInt(entryLimitStr);
      Color colorObject = UtilString.getColour("#" + color);
      ArrayList<String> arry1 = new ArrayList<String>(Arrays.asList(dataString.split(",")));
      while (arry1.size() > entryLimit)
         arry1.remove(0);
      String[] dataStringArray = new String[arry1.size()];
      arry1.toArray(dataStringArray);

      // Generate histogram
      byte[] brObject = MiniHistogram.generateHistogram(dataStringArray, Integer.parseInt(width), Integer.parseInt(height), colorObject, 1);
      response.setContentType("image/png");
      BufferedOutputStream os = new BufferedOutputStream(response.getOutputStream(), 32500);
      if (brObject != null) {
         os.write(brObject);
         os.flush();
      }

      LOG.debug("MIDrawMiniHistogramAction exiting");
      return null;
   }
}
