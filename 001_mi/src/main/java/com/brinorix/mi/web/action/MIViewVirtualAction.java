/*
 * Handles a Struts request that edits the SQL behind a virtual view element, branching on the
 * "action" request parameter after a logon check for the MIREPORT function. All branches work on
 * one ViewElementWrapperBean, picked from the form's view elements by the selected element. Its
 * report view's status moves between OPEN and LOCKED, and a lock or save that passes stores the
 * SQL and reloads the virtual columns. SQL is checked with MIReportProcess.validateSQL, which
 * fills the form's result map with RESULT and ERROR entries that decide which message is shown.
 * The final action string names the forward returned.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportViewRltshpBean;
import com.brinorix.mi.data.ViewElementWrapperBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.UtilString;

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

public final class MIViewVirtualAction extends Action{
	
	private static final String revisionId = "$Id$";

    static Category log=Category.getInstance(MIViewVirtualAction.class.getName());
    
    public ActionForward execute (ActionMapping mapping, ActionForm form, HttpServletRequest request, 
                                  HttpServletResponse response) throws IOException, ServletException {
    
        HttpSession session = request.getSession();
        String action = null;

        log.info("MIViewJoinsAction entered");        
        
        SessionBean sessionData=(SessionBean)session.getAttribute("SessionData");
        // A missing session bean is replaced by an empty one so the logon check can still run and
        // send the user to its login forward.
        if (sessionData==null) { sessionData=new SessionBean(); }
        // A non-null result is a path to forward to because the user is not logged in or lacks
        // MIREPORT, and the session bean's errors are saved for display there.
        String loginForward = AuthUtil.checkLogonFunction(sessionData,request,"MIREPORT");
        if (loginForward!=null) {
            saveErrors(request,sessionData.getErrors());
            return new ActionForward(loginForward, false);
        }

        MIForm miform = (MIForm) form;
        action = request.getParameter("action");
        log.debug("==> Requested action: " + action);
        
        //CHECKBOX clear the old selection if nothing selected in JSP
        if(request.getParameter("chk")==null){
            miform.setChk(null);         
        } 
        
        // sqlError is cleared on every request and set true only while validate, lock or save
        // runs, so the page never shows a stale SQL error.
        miform.setSqlError(false);
        // The selected element is used as the key into the view element collection, and every
        // branch below reads or changes this one wrapper.
        ViewElementWrapperBean velb=miform.getViewElements().get(miform.getSelectedElement());
        
        // Only an OPEN view takes the name typed on the form as its description; a LOCKED view
        // keeps the one it has.
        if("OPEN".equals(velb.getReportView().getViewStatusCode())) {        	
        	velb.getReportView().setViewDescription(miform.getVirtualTableName());
        }
        
        // Validate only reports on the SQL and always ends on the success forward; nothing is
        // saved.
        if(action.equals ("validate")) {
        	miform.setSqlError(true);
        	ActionErrors errors = null;
        	// COMPOSITE views are checked against the source chosen on the form, and other view
        	// types against the source of the report view itself.
        	if(miform.getRvb().getViewTypeCode().equals("COMPOSITE")) {
        		// Both null and 0 mean no source was chosen, so the user is sent back with a
        		// prompt to pick one and the result map is cleared.
        		if(miform.getVirtualTableSource()==null || miform.getVirtualTableSource()==0){
        			ActionErrors error = new ActionErrors();
        			error.add("CALCFORMULA", new ActionError("mi.text.selectdatabasesource"));
        			saveErrors(request, error);
        			miform.setResultMap(null);  			
        			return mapping.findForward("success");
        		}
        		errors = MIReportProcess.validateSQL(miform.getVirtualTableSource(), miform, miform.getVirtualSQL(), false,false,true);
        	}
        	else{        		
        		errors = MIReportProcess.validateSQL(miform.getRvb().getSourceId(), miform, miform.getVirtualSQL(), false,false,true);
        	}
        	// Both branches act the same: the errors returned by validateSQL are not saved here,
        	// and only a RESULT of ERROR in the result map produces a message.
        	if (errors != null){
        		if("ERROR".equals(miform.getResultMap().get("RESULT"))) {
            		errors = new ActionErrors();
            		// Users holding HIDEDBMSMSG get a generic invalid SQL message, while others
            		// see the database's own message, converted by textToHtml.
            		if(sessionData.hasFunction("HIDEDBMSMSG")) {
                		errors.add("CALCFORMULA",new ActionError("mi.text.sqlinvalid"));
                	}
                	else {
                		errors.add("CALCFORMULA",new ActionError("error.reports.SQL.validate", UtilString.textToHtml((String)miform.getResultMap().get("ERROR"))));
                	}
                	saveErrors(request,errors);
                	miform.setResultMap(null);
            	}
        	}
        	else {
        		if("ERROR".equals(miform.getResultMap().get("RESULT"))) {
            		errors = new ActionErrors();
            		if(sessionData.hasFunction("HIDEDBMSMSG")) {
                		errors.add("CALCFORMULA",new ActionError("mi.text.sqlinvalid"));
                	}
                	else {
                		errors.add("CALCFORMULA",new ActionError("error.reports.SQL.validate", UtilString.textToHtml((String)miform.getResultMap().get("ERROR"))));
                	}
                	saveErrors(request,errors);
                	miform.setResultMap(null);
            	}
        	}           
            action = "success";
        } else if(action.equals ("refresh")) {
            action = "success";
        } else if( action.equals("lock")||action.equals("save")) {
        	miform.setSqlError(true);
            ActionErrors errors = null;
            if(miform.getRvb().getViewTypeCode().equals("COMPOSITE")) {
            	if(miform.getVirtualTableSource()==null || miform.getVirtualTableSource()==0){
            		ActionErrors error = new ActionErrors();
                    error.add("CALCFORMULA", new ActionError("mi.text.selectdatabasesource"));
                    saveErrors(request, error);                    
                    return mapping.findForward("success");
            	}
            	errors = MIReportProcess.validateSQL(miform.getVirtualTableSource(), miform, miform.getVirtualSQL(), false,false,true);
            }
            else{
            	errors = MIReportProcess.validateSQL(miform.getRvb().getSourceId(), miform, miform.getVirtualSQL(), false,false,true);
            }    	
            // Unlike validate, errors returned here by validateSQL go straight to the failure
            // forward.
            if (errors != null){
            	saveErrors(request,errors);
                return mapping.findForward("failure");
            }            
            else {
            	if("ERROR".equals(miform.getResultMap().get("RESULT"))) {
            		errors = new ActionErrors();
            		if(sessionData.hasFunction("HIDEDBMSMSG")) {
                		errors.add("CALCFORMULA",new ActionError("mi.text.sqlinvalid"));
                	}
                	else {
                		errors.add("CALCFORMULA",new ActionError("error.reports.SQL.validate", UtilString.textToHtml((String)miform.getResultMap().get("ERROR"))));
                	}
                	saveErrors(request,errors);
                	miform.setResultMap(null);
            	}
            	else {
            		// sqlError is cleared only when validateSQL returned no errors and RESULT was
            		// not ERROR, which is what lets the locking block below run.
            		miform.setSqlError(false);
            	}
            }
          
            if(!miform.isSqlError()) {
            	velb.getReportView().setViewStatusCode("LOCKED");
                velb.getReportView().setSourceId(miform.getVirtualTableSource());
                String virtualSql = miform.getVirtualSQL();
                // One trailing semicolon is dropped, so "SELECT a FROM t;" is stored as "SELECT a
                // FROM t", and the form gets the trimmed text too. Only the last character is
                // tested, so "SELECT a FROM t; " keeps its semicolon.
                if (";".equals(virtualSql.substring(virtualSql.length()-1))) {
                    virtualSql = virtualSql.substring(0,virtualSql.length()-1);
                    miform.setVirtualSQL(virtualSql);
                }
                
                // The view is saved with the trimmed SQL first, and the wrapper's copy of the SQL
                // is updated only when that save returns no errors.
                errors = MIViewProcess.saveViewSQL(null, velb.getReportView(), sessionData, virtualSql);
               
                if(errors != null){
                	saveErrors(request,errors);
                    return mapping.findForward("failure");
                }
                else{
                	velb.setVirtualTableSql(virtualSql);
                }
                
              //load virtual Column Beans
                errors = MIViewProcess.loadVirtualColumns(velb,true);
                // loadVirtualColumns rebuilds the wrapper's column beans from the new SQL. If it
                // fails, the user goes to the failure forward after the SQL has already been
                // saved.
                if(errors != null){
                    saveErrors(request,errors);
                    return mapping.findForward("failure");
                }
            }
            
            // These checks run whether or not the SQL passed. A true result from either adds a
            // global message to any errors already present, which keeps the user on the page
            // rather than closing it.
            if(MIViewProcess.validateViewJoins(miform, velb.getReportView().getViewId())) {
            	if(errors == null){
            		errors = new ActionErrors();
            	}
        		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.view.virtual.invalidjoin"));
        		saveErrors(request,errors);
            	miform.setResultMap(null);
            }
            if(MIViewProcess.validateViewConditions(miform, velb.getReportView().getViewId())) {
            	if(errors == null){
            		errors = new ActionErrors();
            	}
            	errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.view.virtual.invalidcondition"));
        		saveErrors(request,errors);
            	miform.setResultMap(null);
            }
            
            // errors is still null only when the SQL steps left it null and neither the join check
            // nor the condition check flagged a problem.
            if(action.equals("save") && errors == null){
            	action = "close";
            }
            else{
            	action = "success";
            }
        } else if(action.equals ("edit")) {
            
        	// Edit sets the status back to OPEN so the description and SQL can be changed again.
        	velb.getReportView().setViewStatusCode("OPEN");            
            action = "success";
        } else if(action.equals ("submit")) { 
        	ReportViewRltshpBean rvrb = null;
        	// Submit copies the relationship type chosen on the form onto every join in the list,
        	// then saves them all in one call.
        	for(int i = 0; i < miform.getJoinList().size(); i++) {
        		rvrb = (ReportViewRltshpBean) miform.getJoinList().get(i);
        		rvrb.setRelationshipTypeCode(miform.getRvrb().getRelationshipTypeCode());
        	}
        	ActionErrors errors=null;
        	errors=MIViewProcess.saveViewJoins(miform, sessionData);
        	if(errors != null){
        		saveErrors(request,errors);
                return mapping.findForward("failure");
        	}
        	action = "close";           
        } else if(action.equals ("close")) {
            
        }
        log.info ("MIViewJoinsAction exiting with action: " + action);

        // Any action value not changed above, such as "close" or an unknown one, is used as the
        // forward name unchanged.
        return (mapping.findForward(action));
        
    }

}
