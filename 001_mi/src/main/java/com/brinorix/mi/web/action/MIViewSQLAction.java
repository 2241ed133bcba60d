/*
 * Handles posts from the view SQL editing screen. It first runs a logon check for the "MIREPORT"
 * function and a transaction-token check, then branches on the "action" request parameter and
 * rewrites it into a forward name defined in the mapping. "toggleFolder" flips a per-table
 * open/closed flag kept in the form's toggle map and loads column details the first time a table
 * is opened. Validation goes through MIReportProcess and leaves its outcome in the form's result
 * map. Navigation actions other than cancel, refresh, toggleFolder, validateSQL and MIAdminConsole
 * save the view SQL and view header through MIViewProcess. Every return except the logon redirect
 * saves a fresh token first.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.UtilString;

import java.io.IOException;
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
 * Implementation of Action for MIViewSQL screen
 */
public final class MIViewSQLAction extends Action{
	private static final String REVISION_ID="$Id$";

	static Category logger = Category.getInstance(MIViewSQLAction.class.getName());
	
	public ActionForward execute(ActionMapping mapping, ActionForm form,
	      HttpServletRequest request, HttpServletResponse response) 
	    throws IOException, ServletException {
		
		ActionErrors errors = null;
		HttpSession session = request.getSession();
		logger.info("MIViewSQLAction entered");

		// use the SessionBean, check the logon function and validate the transaction token
		SessionBean SessionData = (SessionBean)session.getAttribute("SessionData");
        // An empty bean is used when the session has none, so checkLogonFunction always receives a
        // non-null session bean.
        if (SessionData == null) {
            SessionData = new SessionBean();
        }
        // A non-null result is a path to redirect to; the bean's errors are copied onto the
        // request before the redirect.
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
            // Resetting and then saving issues a new token, so the input page that is shown again
            // can post successfully.
            resetToken(request);
            saveToken(request);
            return (new ActionForward(mapping.getInput()));
        }

		MIForm formBean = (MIForm)form;
		// Each branch below turns the requested action into a forward name; "MIAdminConsole" is
		// forwarded under its own name without saving anything.
		String action = request.getParameter("action");
		logger.debug("==> Requested action: "+action);
		// reset the error flag no matter what the action is
		formBean.setSqlError(false);
		
		// get the SQL from the formbean and make sure it ends with a "\n"
		String sql = (formBean.getViewSQL().endsWith("\n")?
				formBean.getViewSQL():
					formBean.getViewSQL()+'\n');
		
		// Cancel goes back to the data source screen without validating or saving the SQL.
		if (action.equals("cancel")) {
			action = "MIDataSource";
		} else if (action.equals("refresh")) {
			action = "success";
		} else if (action.equals("toggleFolder")) {
	        // open or close the folder of the requested table
            String table = request.getParameter("subAction");
        	// For example, subAction "orders" gives the key "folderDivorders"; a missing or
        	// "CLOSED" status becomes "OPEN", and "OPEN" becomes "CLOSED".
        	String keyName = "folderDiv"+table;
            String curStatus = formBean.getToggleStatus().get(keyName);
            String newStatus;
            
            if ("OPEN".equals(curStatus))
                newStatus = "CLOSED";
            else
                newStatus = "OPEN";
            formBean.getToggleStatus().put(keyName,newStatus);
            
            // The available tables are keyed by upper-case name, while the toggle key keeps the
            // case the request sent.
            Map map = (Map) formBean.getAvailableTables().get(table.toUpperCase());
            
            // Columns are loaded only when a folder opens and its table map has no COLUMN_INFO
            // yet, so each table is loaded at most once.
            if ("OPEN".equals(newStatus) && map.get("COLUMN_INFO") == null)  {
            	errors = MIViewProcess.loadColumns(formBean, formBean.getRvb().getSourceId(), table);
                if (errors!=null) {
                    saveErrors( request, errors);
                    saveToken(request);
                    return mapping.findForward("failure");
                }

                // drop the toggle status of all other folders
                for (Iterator it = formBean.getToggleStatus().keySet().iterator(); it.hasNext(); ) {
                	String key = (String) it.next();
                	// Only the folder just opened keeps a stored state; other keys with the
                	// "folderDiv" prefix are removed, and keys without that prefix stay.
                	if (key.startsWith("folderDiv") && !key.equals("folderDiv"+table))
                		it.remove();
                }                
            }
            action = "success";
		} else if (action.equals("validateSQL")) {
			// On this path the error flag stays true even when the SQL turns out to be valid.
			formBean.setSqlError(true);
			// Non-null errors mean the validation itself failed. An invalid statement is reported
			// through the result map instead, with "RESULT" set to "ERROR" and the message under
			// "ERROR".
			errors = MIReportProcess.validateSQL(formBean.getRvb().getSourceId(), formBean, sql, true, false, true);
			if (errors!=null){
				saveErrors( request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			
			// report the error if the SQL is not valid
			if ("ERROR".equals(formBean.getResultMap().get("RESULT"))){
				errors = new ActionErrors();
				// Users with the HIDEDBMSMSG function get a generic message. Others see the
				// database's own text, converted to HTML.
				if (SessionData.hasFunction("HIDEDBMSMSG"))
					errors.add("CALCFORMULA", new ActionError("mi.text.sqlinvalid"));
				else
					errors.add("CALCFORMULA", new ActionError("error.reports.SQL.validate",UtilString.textToHtml((String)formBean.getResultMap().get("ERROR"))));
				saveErrors( request, errors );
				// The result map is cleared once its error has been reported.
				formBean.setResultMap(null);
				formBean.setSqlError(true);
			}

			action = "success";
		} else if ("MIAdminConsole".equals(action)) {
	        // set the flag to open up the correct section in admin console
	         session.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY", "DATA_VIEWS");                
	    } else {
	    	// Close, MIDataSource, topNav actions and MIViewSQL skip this validation but are still
	    	// saved below. If the SQL is invalid, the action becomes "success", so the next/back
	    	// checks further down no longer match and the screen is shown again, even though the
	    	// SQL is still saved.
	    	if (!action.equals("close") && 
	    		!action.equals("MIDataSource") &&
	    		!action.startsWith("topNav") &&
	    		!"MIViewSQL".equals(action)) {
	            // validate the SQL to see if there are errors in it
				formBean.setSqlError(true);
	            errors = MIReportProcess.validateSQL(formBean.getRvb().getSourceId(), formBean, sql, true, false, true);
	            if (errors!=null) {
	                saveErrors( request, errors);
	                saveToken(request);
	                return mapping.findForward("failure");
	            }

	            if ("ERROR".equals(formBean.getResultMap().get("RESULT"))) {
	            	errors = new ActionErrors();
	                if (SessionData.hasFunction("HIDEDBMSMSG"))
	                    errors.add("CALCFORMULA", new ActionError("mi.text.sqlinvalid"));
	                else
	                    errors.add("CALCFORMULA", new ActionError("error.reports.SQL.validate",UtilString.textToHtml((String)formBean.getResultMap().get("ERROR"))));
	                saveErrors( request, errors);
	                formBean.setResultMap(null);
	                formBean.setSqlError(true);
	                action = "success";
	            }
	    	}
		
	        // save the view SQL, then the view header
	        errors = MIViewProcess.saveViewSQL(null, formBean.getRvb(), SessionData, sql);
	        if (errors!=null){
	            saveErrors( request, errors );
	            saveToken(request);
	            return mapping.findForward("failure");
	        }
	        
	        errors = MIViewProcess.saveView(null, formBean, SessionData);
	        if (errors!=null){
                saveErrors( request, errors );
                saveToken(request);
                return mapping.findForward("failure");
            }
			
			// "next" validates again after saving and stays on this screen when the SQL is
			// invalid. If the check above already failed, the action is already "success" and this
			// branch is skipped.
			if (action.equals("next")) {
				action = "MIViewFields";
				errors = MIReportProcess.validateSQL(formBean.getRvb().getSourceId(), formBean, sql, true, false, true);
		        if (errors!=null) {
		            saveErrors( request, errors);
		            saveToken(request);
		            return mapping.findForward("failure");
		        }
		        
		        // stay on the screen if the SQL is not valid
				if ("ERROR".equals(formBean.getResultMap().get("RESULT"))){
					errors = new ActionErrors();
					if (SessionData.hasFunction("HIDEDBMSMSG"))
						errors.add("CALCFORMULA", new ActionError("mi.text.sqlinvalid"));
					else
						errors.add("CALCFORMULA", new ActionError("error.reports.SQL.validate",UtilString.textToHtml((String)formBean.getResultMap().get("ERROR"))));
					saveErrors( request, errors );
					formBean.setResultMap(null);
					action = "success";
				}
			} else if (action.equals("back")) {
				action = "MIViewDetails";
			} else if (action.equals("close")) {
				action = "MIDataSource";
			} else if (action.startsWith("topNav")) {
                // remove the form bean from the session
            	session.removeAttribute(mapping.getName());
            }
		}
		// A fresh token is needed for the next post from the page being forwarded to.
		saveToken(request);
		logger.info("MIViewSQLAction exiting with action: " + action);
		return (mapping.findForward(action));
	}
}
