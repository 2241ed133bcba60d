/*
 * Handles posts from the view save screen, after the same logon and transaction-token checks used
 * by the other view actions. On "save" it stores the start date as the view's test timestamp and
 * saves the view. It then drops the view from GeometryCache and ViewCache and reloads the data
 * sources before going to the view summary. "cancel" marks the view as DRAFT without saving,
 * "refresh" shows the screen again, and topNav actions remove the form bean from the session.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.gis.util.GeometryCache;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.Const;
import com.brinorix.util.i4DateTime;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;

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
 * Implementation of Action for MIViewSave screen
 */
public final class MIViewSaveAction extends Action{
	private static final String REVISION_ID="$Id$";

	static Category logger = Category.getInstance(MIViewSaveAction.class.getName());
	
	public ActionForward execute(ActionMapping mapping, ActionForm form,
	      HttpServletRequest request, HttpServletResponse response) 
	    throws IOException, ServletException {

		ActionErrors errors = null;
		HttpSession session = request.getSession();
		logger.info("MIViewSaveAction entered");

		// use the SessionBean, check the logon function and validate the transaction token
		SessionBean SessionData = (SessionBean)session.getAttribute("SessionData");
        if (SessionData == null) {
            SessionData = new SessionBean();
        }
        String redirect = AuthUtil.checkLogonFunction(SessionData,request,"MIREPORT");
        if (redirect!=null) {
            saveErrors(request, SessionData.getErrors());
            return (new ActionForward(redirect,false));
        }
        /* Determine if the token is VALID (it will only match with the current session) */
        if (!isTokenValid(request)) {
            ActionErrors err = new ActionErrors();
            err.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
            saveErrors(request, err);
            resetToken(request);
            saveToken(request);
            return (new ActionForward(mapping.getInput()));
        }

		MIForm formBean = (MIForm)form;
		String action = request.getParameter("action");
		logger.debug("==> Requested action: "+action);
		if (action.equals("save")){
            // convert the start date into the test SQL timestamp
            BigDecimal testDate = null;
            Date start = formBean.getStart().getDate();
            // With no start date the test timestamp is set to null, which replaces any value
            // stored earlier on the view bean.
            if (start != null) {
                testDate = i4DateTime.convertToTimestamp(start, Const.ZERO);
            }
            formBean.getRvb().setTestSQLDateTime(testDate);


			errors = MIViewProcess.saveView(null, formBean, SessionData);
			// Save errors are shown through the "success" forward, while a failed data-source
			// reload below uses "failure".
			if (errors!=null){
				saveErrors( request, errors );
				saveToken(request);
				return mapping.findForward("success");
			}
			
			// clear the geometry cache
            GeometryCache.getInstance().removeViewGeometry(formBean.getRvb().getViewId());
			
            // remove the view from the view cache
            if (null != formBean.getRvb())
                ViewCache.getInstance().removeView(formBean.getRvb().getViewId());
            
            // get the data sources again
            errors = MIReportProcess.loadDataSources(formBean, SessionData);
            // The data sources are reloaded only after a save succeeds and both cache entries for
            // the view are gone.
            if (errors!=null) {
                saveErrors( request, errors);
                saveToken(request);
                return mapping.findForward("failure");
            }
            action = "MIViewSummary";
		} else if (action.equals("cancel")) {
			// Cancel only changes the status on the in-memory view bean; nothing is saved on this
			// path.
			formBean.getRvb().setViewStatusCode("DRAFT");
			action = "MIViewSummary";
		} else if (action.equals("refresh")) {
			action = "success";
		} else if (action.startsWith("topNav")) {
	            // remove the form bean from the session
	            session.removeAttribute(mapping.getName());
        }
		// Every path that reaches here forwards under the rewritten action name with a fresh token
		// in place.
		saveToken(request);
		logger.info("MIViewSaveAction exiting with action: " + action);
		return (mapping.findForward(action));
	}
}
