/*
 * Logs the request's action parameter at debug level and then forwards to the mapping's success
 * target, whatever that parameter holds; the two protected hooks return fixed values, true and the
 * function code MIREPORT.
 */
package com.brinorix.mi.web.action;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MICSVUploadIEAction extends Action {
	   private static final Logger logger = Logger.getLogger(MICSVUploadIEAction.class);
	   
	   protected boolean checkLogon() {
	      return true;
	   }
	   protected String checkLogonFunction() {
	      return "MIREPORT";
	   }
		   
	   
	   
	   @Override
	   public ActionForward execute(ActionMapping mapping, ActionForm form,
	         HttpServletRequest request, HttpServletResponse response)
	         throws IOException, ServletException {
	      // The parameter is null when the request lacks it; the string concatenation below then
	      // logs the text null instead of failing.
	      String action = request.getParameter("action");
	      logger.debug("==> Requested action: " + action);
	      
	      logger.debug("Exiting MICSVUploadIEAction with action: " + action);
	      return (mapping.findForward("success"));
	   }
	}
