/*
 * Struts action that checks the MIREPORT logon and then assembles everything the view summary
 * preview shows into the MIForm. That covers view fields, security, sub-views, the parent view,
 * cache details, the snapshot start date and modifier names. The loads run in a fixed order, and
 * the first non-null ActionErrors stops the sequence and saves the errors with a fresh token.
 * Field and sub-view errors then forward to success, while security and cache errors forward to
 * failure. The parent view comes from the shared ViewCache singleton.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.PersonProcess;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.Const;
import com.brinorix.util.DateStr;
import com.brinorix.util.StringHolder;
import com.brinorix.util.i4DateTime;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This action loads the information for previewing a ReportView.
 */
public final class MIPreViewSummaryAction extends Action {
    private static final String revisionId = "$Id$";
    
    static Category logger = Category.getInstance(MIPreViewSummaryAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        Connection con = null;
        HttpSession session = request.getSession();

        logger.info("MIPreViewSummaryAction entered");

        MIForm reportForm = (MIForm)form;

        SessionBean sess = (SessionBean)session.getAttribute("SessionData");
        if (sess == null) {
            sess = new SessionBean();
        }
        
        String checkLogonResult = AuthUtil.checkLogonFunction(sess, request, "MIREPORT");
        if (checkLogonResult != null) {
            saveErrors(request, sess.getErrors());
            return new ActionForward(checkLogonResult, false);
        }

        ReportViewBean rvb = reportForm.getRvb();

        // Set page and rowlimit to default for preview
        reportForm.setPage(1);
        reportForm.setRowLimit(new Integer(20));
        
        // Fetches the View Columns
        ActionErrors errors = MIViewProcess.loadViewFields(reportForm, sess);
        if (errors != null) {
            saveErrors(request, errors);
            saveToken(request);
            return mapping.findForward("success");
        }

        // Fetch any Security information for display
        errors = MIViewProcess.loadViewSecurity(reportForm);
        if (errors != null) {
            saveErrors(request, errors);
            saveToken(request);
            return mapping.findForward("failure");
        }
        
        // Fetch sub-ReportViews
        errors = MIViewProcess.loadViewReports(rvb, reportForm.getResultMap(), reportForm.getSubQueryMap());
        if (errors != null) {
            saveErrors(request, errors);
            saveToken(request);
            return mapping.findForward("success");
        }
        
        // Fetch parent for display
        ReportViewBean parentView = null;
        // A null id or one equal to Const.ZERO means no parent, so the cache is consulted only for
        // any other id, and the form's parent is set either way.
        if (rvb.getParentViewId() == null || Const.ZERO.equals(rvb.getParentViewId())) {
        	parentView = null;
        } else {
        	parentView = ViewCache.getInstance().getReportView(null, rvb.getParentViewId());
        }
        reportForm.setParentView(parentView);
        
        // Fetch cache view details for display
        errors = MIViewProcess.loadCacheView(reportForm);
        if (errors != null) {
            saveErrors(request, errors);
            saveToken(request);
            return mapping.findForward("failure");
        }

        // Initialise Snapshot generation start date
        if (reportForm.getRvb().getTestSQLDateTime() != null && !Const.BDZERO.equals(reportForm.getRvb().getTestSQLDateTime())) {
        	Calendar now = i4DateTime.getAsCalendar(reportForm.getRvb().getTestSQLDateTime(), "GMT");
        	reportForm.setStart(new DateStr(now));
        } else {
        	reportForm.setStart(null);
        }
        
        // Fetch modifiers for display
        ArrayList<ReportViewBean> reportViewList = (ArrayList<ReportViewBean>) reportForm.getReportViewList();
        Map nameMap = reportForm.getNameMap();
        for (ReportViewBean repBean : reportViewList) {
        	if (!nameMap.containsKey(repBean.getIpLastModifier())) {
            	StringHolder personName = new StringHolder();
            	PersonProcess.loadFullName(null, repBean.getIpLastModifier(), personName);
            	nameMap.put(repBean.getIpLastModifier(), personName.toString());
        	}
        }
        // Only the success path reaches this reset; every early error return leaves the search
        // source id as it was.
        reportForm.setSearchSourceId(null);
        logger.info("MIPreViewSummaryAction exiting");
        return  mapping.findForward("success");
    }
}
