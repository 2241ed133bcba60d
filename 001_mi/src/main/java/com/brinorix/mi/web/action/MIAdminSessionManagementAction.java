package com.brinorix.mi.web.action;

import com.brinorix.data.EntityBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.ActiveSessionBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.servlet.ClusterManagement;
import com.brinorix.mi.util.WebServicesSessionManager;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.servlet.SysSessionListener;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.LicenceControl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action class for the Manage Sessions feature.
 * 
 * @see         com.brinorix.mi.web.form.MIForm
 */
public final class MIAdminSessionManagementAction extends Action {
//*****************************************************************************************************
  private static final String revisionId = "$Id: MIAdminSessionManagementAction.java,v 1.14 2014/04/30 02:43:33 asmith Exp $";

  static Category logger = Category.getInstance(MIAdminSessionManagementAction.class.getName());
    
//*****************************************************************************************************
 /**
  * <code>execute</code> method overrides the standard <code>execute</code> in Struts. Lists the
  * active user sessions and kills the selected ones.
  * 
  * 
  * @param mapping  The ActionMapping used by MIFormAction to select this action instance.
  * @param form     The ActionForm for this action (MIForm).
  * @param request  The HTTP Request we are processing.
  * @param response The HTTP Response we are processing.
  * 
  * @return         The forward to surface or resolve event.
  */
  public ActionForward execute(ActionMapping mapping,  ActionForm form, HttpServletRequest request, HttpServletResponse response) 
     throws IOException, ServletException {

    ActionForward af = null;
    HttpSession session = request.getSession();
    boolean lmsUser = false;
    
    logger.info("MIAdminSessionManagementAction entered");

    // get the session variable and create it if it doesn't exist.
    SessionBean sb = (SessionBean)session.getAttribute("SessionData");
    if (sb == null) sb = new SessionBean();
    
    // get the licence control object
    LicenceControl lc = null;
    try {
      lc = LicenceControl.getInstance();
    } catch (Exception e) {
      lmsUser = true;
    }
    // If the licence instance cannot be obtained or is not valid, the user only has to be logged
    // on. Otherwise the ORGCONFIG function is required.
    if (!lc.isValid()) lmsUser = true;

    // check for valid session. redirect to desired page if not.
    String redirect = null;
    if (lmsUser) {
      redirect = AuthUtil.checkLogon(sb, request, true);
    } else {
      redirect = AuthUtil.checkLogonFunction(sb, request, "ORGCONFIG");
    }
    
    // user does not have correct permissions
    if (redirect != null) {
      saveErrors(request, sb.getErrors());
      return new ActionForward(redirect, false);
    }
    
    /*
     * isTokenValid = True 	:The user's session is valid and the token matches what was sent.
     * 				= False 	:The user's session is new.
     * 						:The token in the form does not match the one in the session.
     * 						:The variable [TOKEN_KEY] is not in the form. 
     */
    if (!isTokenValid(request)) {
      ActionErrors ae = new ActionErrors();
      ae.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.transaction.token"));
      saveErrors(request, ae);
      resetToken(request);
      saveToken(request);
      return new ActionForward(mapping.getInput());
    }

    MIForm logs = (MIForm) form;

    String reqAction = request.getParameter("action");
    logger.debug("==> Requested action: " + reqAction);

    // reload the list of active sessions.
    if (reqAction.equals("refresh")) {
      // Refresh loads front-end sessions, and the indices used by delete refer to this list.
      logs.setSearchResults(MIAdminProcess.loadSessions(null, "SESSION", "FRONTEND"));
      reqAction = "success";
    // kill the selected sessions.
    } else if (reqAction.equals("delete")) {
      if (logs.getChk() != null && logs.getChk().length > 0) {
	    	SessionBean dsb = null;
	    	ArrayList sList = SysSessionListener.getCurrentSessionList();
	    	HttpSession cSession = null;
	    	HttpSession dSession = null;
	    	boolean killed = false;
	    	for (int x = 0; x < logs.getChk().length; x ++) {
	    		// get the user active session they want to get rid of
        	ActiveSessionBean ab = (ActiveSessionBean)logs.getSearchResults().get(Integer.parseInt(logs.getChk()[x]));
        	killed = false;
        	// get the session id in decrypted form
        	String sessionId = WebServicesSessionManager.decryptSessionId(ab.getSessionId());
        	// now loop through all of our current active sessions looking for the session
        	// they want killed from this server.
	    		for (Iterator itr = sList.iterator(); itr.hasNext();) {
	    			cSession = (HttpSession)itr.next();
	    			// is this the session to kill?
	    			if (!cSession.getId().equals(sessionId)) {
	    				continue;
	    			}
	    			// build log details
	    			Map eventDetails = new HashMap(); 
	    			eventDetails.put("KilledSessionId", cSession.getId());
	    			Integer actionPerson = null;
	    			if (cSession != null) {
	    				SessionBean dbean = (SessionBean)cSession.getAttribute("SessionData");
	    				if (dbean != null && dbean.getPrsnBean() != null) {
	    					eventDetails.put("UserName", dbean.getPrsnBean().getFormattedFullName());
	    					eventDetails.put("UserId", dbean.getUserid());
	    					actionPerson = dbean.getPrsnBean().getIpPerson();
	    				}
	    			}
	    			// The event is written before invalidate because the user details are read
	    			// from the killed session's SessionData. After invalidate, getAttribute throws
	    			// IllegalStateException.
	    			MIReportProcess.createEvent(null, "REPORTADMIN", "KILLSESSION", eventDetails, sb.getPrsnBean().getIpPerson(), 
	    					null, sb.getOrgBean().getIpOrg(), sb.getRemoteHost(), actionPerson);

	    			// kill the session
	    			if (cSession != null) cSession.invalidate();
	    			// Only the first matching server session is killed, then the scan moves to the
	    			// next checked row.
	    			killed = true;
	    			ab.setEBChangeStat(EntityBean.EBC_DELETE);
	    			// quit processing the server session list and move to the next client session 
	    			// they want to delete.
	    			break;
	    		}
	    		// the session has not been killed here, so notify the cluster
	    		if (!killed) {
	    			ClusterManagement cm = ClusterManagement.getInstance(); 
	    			if (cm != null) cm.notifySessionKill(ab.getEntityId(), sessionId);
	    			// The same change status is set whether the session ends on this
	    			// server or through the cluster.
	    			ab.setEBChangeStat(EntityBean.EBC_DELETE);
	    		}
	    	}
	    	cSession = null;
      }

      reqAction = "success";
    } else {
      // clear the form data to free up memory
      logs.setUpload(null);
      logs.setData(null);
      logs.setResultMap(null);
      logs.setSearchResults(null);

      if (reqAction.startsWith("topNav")) session.removeAttribute(mapping.getName());
    } 

    // save token to prevent duplicate form submission.
    saveToken(request);
    
    logger.info("MIAdminSessionManagementAction exiting with action: " + reqAction);

    return mapping.findForward(reqAction);
  }

// *****************************************************************************************************
  private static void copyStream(InputStream input, OutputStream output) throws Exception 
  {
//*****************************************************************************************************
    byte[] buffer = new byte[32500];
    int bytesRead = 0;
    
    // read returns -1 at end of stream. A read of 0 bytes writes nothing and the loop carries on.
    for (bytesRead = 0; (bytesRead = input.read(buffer)) >= 0;) {
      output.write(buffer, 0, bytesRead);
    }
    
    // The output stream is closed here but the input stream is not, so the caller still owns the
    // input.
    output.close();
  }

// END OF CLASS *******************************************************************************
}
