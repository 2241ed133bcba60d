package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MITooltipProcess;
import com.brinorix.mi.util.BinaryObject;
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
 * Action that generates a tooltip image on the fly and returns it as a png.
 * 
 */
public class MIDrawToolTipAction extends Action {

   private static final Logger LOG = Logger.getLogger(MIDrawToolTipAction.class.getName());

   public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException,
         ServletException {
      try {

         HttpSession session = request.getSession();
         MIForm miForm = (MIForm) form;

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

         BinaryObject brObject = MITooltipProcess.generateTooltip(miForm.getIpOrg(), "true".equals(request.getParameter("gmapLabel")),
               request.getParameter("text"));
         if (brObject != null) {
            request.setAttribute("ImageData", (byte[]) brObject.getBinaryData());
            request.setAttribute("ContentType", "image/png");

         }
      } catch (Exception e) {
         LOG.error("Error generating tooltip: " + e, e);

      }

      return mapping.findForward("success");
   }
}
