/*
 * Prepares the report in the form's rwb for editing before its data is fetched. After the MIREPORT
 * logon check, the wrapper's cached data is cleared and the wrapper is recorded as the current and
 * displayed report. Its views and related reports are loaded into the form, and fields the user
 * may not see are recorded. A new report context keyed by the report id is stored last. A failure
 * in either load saves the errors and a token and forwards to failure; otherwise it forwards to
 * success.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.process.ReportRunner;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.report.ReportContextSessionImpl;
import com.brinorix.util.AuthUtil;

import java.io.IOException;
import java.util.HashSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class PreReportDataAction extends Action {

	private static final String revisionId="$Id: PreReportDataAction.java,v 1.14 2014/11/05 06:15:42 jdoe Exp $";
	private static Logger log=Logger.getLogger(PreReportDataAction.class.getName());
    public PreReportDataAction() {
    	log.trace(revisionId);
    }
	
    public ActionForward execute (ActionMapping mapping, ActionForm form, HttpServletRequest request, 
            HttpServletResponse response) throws IOException, ServletException {
    	
    	 
        HttpSession session=request.getSession();
        
        log.info("PreReportDataAction entered");
        SessionBean sessionData=(SessionBean)session.getAttribute("SessionData");
        if (sessionData==null) { sessionData=new SessionBean(); }
        String loginForward = AuthUtil.checkLogonFunction(sessionData,request,"MIREPORT");
        if (loginForward!=null) {
            saveErrors(request,sessionData.getErrors());
            return new ActionForward(loginForward, false);
        }
        
        MIForm miform = (MIForm) form;
        ReportWrapperBean rwb=miform.getRwb();
        // reset the cached data so the report starts from a clean state
        rwb.setDataSet(null);
        rwb.setResultSet(null);
        rwb.resetDrillAnywhereObject();
        rwb.setCachedCategories(null);
        miform.setDisplayReportId(rwb.getReportId()); // store most recently loaded report ID
        miform.setCurrentRwb(rwb);
        
        //load required views into miform
        ActionErrors errors=MIReportProcess.loadViews(null,miform,sessionData);
        if(errors!=null) {
        	saveErrors(request,errors);
            // saveToken is called on every exit after the logon check, the failure ones included.
            saveToken(request); 
            return mapping.findForward("failure");
        }
        
        //load related reports into miform
        errors=MIReportProcess.loadRelatedReports(null,rwb,sessionData,true);
        if(errors!=null) {
        	saveErrors(request,errors);
            saveToken(request); 
            return mapping.findForward("failure");
        }
        
        // load some other things related to the report view        
        HashSet inaccessibleFields=new HashSet();
        // The set is reset first and filled only when non-empty, so a user without restricted
        // columns leaves inaccessibleFields null rather than holding an empty set.
        miform.setInaccessibleFields(null);
        MIViewProcess.listInaccessibleFieldsForView(null,null,rwb.getReportView().getViewId(),inaccessibleFields,sessionData);
        if (!inaccessibleFields.isEmpty()) { 
        	log.debug("Some columns are restricted for this user"); 
        	miform.setInaccessibleFields(inaccessibleFields);
        }
        
        // ensure the prompt filters are loaded
        rwb.ensurePromptFilters();        
        
        // we need the report context to be present before first pass through edit detail
        ReportRunner.RunMode runMode=ReportRunner.RunMode.EditReport;
        // the refresh mode is read from the report parameter; VIEW defers to the view's auto refresh setting
        String autoRefresh=rwb.getMappedFormat("REPORT||EDITDATAREFRESH");
        // For example, EDITDATAREFRESH set to VIEW on a view whose auto refresh is false becomes
        // MANUAL, which selects EditReportDummyData. AUTO, null or any other value keeps
        // EditReport.
        if("VIEW".equals(autoRefresh)){
        	autoRefresh=rwb.getReportView().getAutoRefresh() ? "AUTO"
        		: "MANUAL"; 
        }
        if("MANUAL".equals(autoRefresh)){
        	runMode=ReportRunner.RunMode.EditReportDummyData;
        }
        ReportContextSessionImpl context=new ReportContextSessionImpl(rwb,request.getRemoteHost(),runMode,sessionData);
        miform.setReportContextMap(null); // clear context map
        // The context is stored under the report id as text, and the map was emptied first so
        // contexts from earlier reports are not kept.
        miform.getReportContextMap().put(rwb.getReportId().toString(),context);
        
        saveToken(request); 
        
        log.info ("PreReportDataAction exiting");
        return (mapping.findForward("success"));
    }
}
