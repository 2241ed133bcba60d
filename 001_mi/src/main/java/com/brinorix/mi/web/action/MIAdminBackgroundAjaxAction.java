/*
 * Serves Ajax calls for the background execution queue as JSON. "loadBackground" returns a
 * snapshot built from a new BackgroundManagementModelImpl, while "removeItem" and "runItemNow"
 * first act on the ExecutionQueue singleton by item UUID and then return the same snapshot. Logon
 * and the BACKGROUNDMANAGEMENT function are declared through the two overrides at the end.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.models.BackgroundManagementModelImpl;
import com.brinorix.mi.util.background.ExecutionQueue;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.UtilString;
import com.brinorix.web.action.AjaxAction;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Ajax Action class used to execute MI requests, for administrators.
 */

public class MIAdminBackgroundAjaxAction extends AjaxAction {
	private static final String revisionId = "$Id: MIAdminScheduleAjaxAction.java,v 1.1 2014/10/13 01:50:31 asmith Exp $";
	private static final Logger log = Logger.getLogger(MIAdminBackgroundAjaxAction.class.getName());
	
	public MIAdminBackgroundAjaxAction() {
		log.trace("$Id: MIAdminScheduleAjaxAction.java,v 1.1 2014/10/13 01:50:31 asmith Exp $");
	}
	
	@Override
	protected AjaxResult runAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		log.info("MIAdminBackgroundAjaxAction entered");

		HttpSession session = request.getSession();
		SessionBean sb = (SessionBean)session.getAttribute("SessionData");

		MIForm miForm = (MIForm) form;

		String action = request.getParameter("action");
		log.debug("Requested action: " + action);
		
		if ( "loadBackground".equals(action)) {
			// org.json builds the object from the model's bean getters, and the result is sent as
			// application/json.
			return AjaxResult.createResult(new JSONObject(new BackgroundManagementModelImpl()).toString(), "application/json");
		}
		
		if ( "removeItem".equals(action)) {
			String itemUUID = request.getParameter("itemUUID");
			
			UUID itemUuid = null;
			// A missing or empty itemUUID skips the queue call, but a snapshot is still returned.
			// A malformed value makes UUID.fromString throw IllegalArgumentException, which leaves
			// runAction.
			if (!UtilString.isNullOrEmpty(itemUUID)) {
				itemUuid = UUID.fromString(itemUUID);
			}
			
			if ( itemUuid != null ) {
				ExecutionQueue.getInstance().removeQueueItem(itemUuid);
			}
			
			return AjaxResult.createResult(new JSONObject(new BackgroundManagementModelImpl()).toString(), "application/json");
		}
		
		if ( "runItemNow".equals(action) ) {
			String itemUUID = request.getParameter("itemUUID");
			
			UUID itemUuid = null;
			if (!UtilString.isNullOrEmpty(itemUUID)) {
				itemUuid = UUID.fromString(itemUUID);
			}
			
			// Same UUID handling as removeItem, but the item is run at once instead of being
			// removed.
			if ( itemUuid != null ) {
				ExecutionQueue.getInstance().runItemNow(itemUuid);
			}
			return AjaxResult.createResult(new JSONObject(new BackgroundManagementModelImpl()).toString(), "application/json");
		}

		// Any other action, including a missing one, gives a null result.
		return null;
	}
	
	@Override
	protected boolean checkLogon() {
		// Returning true asks the base class to require a logged-on user.
		return true;
	}
	
	@Override
	protected String checkLogonFunction() {
		// The function the user's session must hold to reach runAction.
		return "BACKGROUNDMANAGEMENT";
	}
}
