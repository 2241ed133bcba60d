/*
 * Base class for the mobile AJAX actions. It ties each action to the MIREPORT logon function,
 * requires logon, and builds error and redirect replies as JSON through AjaxUtil.
 */
package com.brinorix.mi.web.mobile.ajax;

import com.brinorix.util.AjaxResult;
import com.brinorix.util.AjaxUtil;
import com.brinorix.web.action.AjaxAction;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;

public abstract class MWAjaxAction extends AjaxAction {

   protected String checkLogonFunction() {
      return "MIREPORT";
   }
   
   protected boolean checkLogon() {
      return true;
   }
   
   protected AjaxResult constructError(ActionErrors errors) {
      return (AjaxUtil.constructErrorJSON(errors));
   }
   
   @Override
   protected AjaxResult constructRedirect(HttpServletRequest request, String forwardPath, ActionErrors errors) {
      return (AjaxUtil.constructRedirectJSON(request, forwardPath, errors));
   }

   /**
    * Appends mobile_index.jsp unless the path already ends with it, so "/mi/" becomes
    * "/mi/mobile_index.jsp". A null path comes back as null.
    */
   protected String getLoginRedirect(String path) {
      if(path != null && path.endsWith("mobile_index.jsp") == false) {
         return path.concat("mobile_index.jsp");
      }
      return path;
   }

}
