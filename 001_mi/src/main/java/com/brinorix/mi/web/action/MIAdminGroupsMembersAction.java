/*
 * Opens the access-group members popup. It applies the same MIREPORT logon check as the edit
 * screen, then requires ACCESSGROUP update or read rights on the current role, then forwards by
 * the action parameter, with cancel mapped to close. It neither checks nor renews a transaction
 * token, and it changes nothing in the form.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;

import java.io.IOException;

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

public final class MIAdminGroupsMembersAction extends Action
{
private static final String revisionId = "$Id: MIAdminGroupsMembersAction.java,v 1.5 2009/10/28 03:31:27 builder Exp $";

	static Category logger = Category.getInstance(MIAdminGroupsMembersAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		ActionErrors errors = null;
		HttpSession session = request.getSession();

        logger.info("MIAdminGroupsMembersAction entered");
		
		// Load Session
        SessionBean session_data = (SessionBean) session.getAttribute("SessionData");
        if(session_data == null)
            session_data = new SessionBean();

		// Ensure user has permission to run reports
    	String fwd = AuthUtil.checkLogonFunction(session_data, request, "MIREPORT");
		if (fwd != null) { 
			saveErrors(request, session_data.getErrors());
			return new ActionForward(fwd, false) ; 
		} 
    // Either U or R rights are enough. With neither, the attempt is logged with the user's person
    // id, and the user is sent to the popup page with mi.text.access.denied.
    if(!session_data.getCurrRole().isCRUD("ACCESSGROUP", "U") && !session_data.getCurrRole().isCRUD("ACCESSGROUP", "R")) {
      logger.warn("User " + session_data.getPrsnBean().getIpPerson() + " tried to view access group members without correct permissions");
      if(errors == null)
			{
				errors = new ActionErrors();
			}
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.access.denied"));
			saveErrors(request, errors);
      return new ActionForward("/PopupFunction.i4");
    }	
		MIForm f 			= (MIForm) form; 
		
		String action = request.getParameter("action");
		logger.debug("==> Requested action: "+action);
		
		// cancel is renamed to the close forward; any other action is used unchanged as the
		// forward name.
		if(action.equals("cancel"))
		{
			action = "close";	
		}
		logger.info("MIAdminGroupsMembersAction exiting with action: "+action);
        return mapping.findForward(action);
	}
}
