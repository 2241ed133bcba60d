/*
 * Struts action that checks the MIREPORT logon and then loads the tables for the view's source
 * through MIReportProcess. It then indexes the form's search-result rows by upper-cased TABLE_NAME
 * into the form's available-tables map. Load errors are saved with a fresh token and route to
 * failure; otherwise it forwards to success.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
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
 * This action loads the available tables for previewing a view's SQL.
 */
public final class MIPreViewSQLAction extends Action {
    private static final String revisionId = "$Id$";
    
    static Category logger = Category.getInstance(MIPreViewSQLAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {

        Connection con = null;
        HttpSession session = request.getSession();

        logger.info("MIPreViewSQLAction entered");

        MIForm searchForm = (MIForm)form;

        SessionBean sess = (SessionBean)session.getAttribute("SessionData");
        if (sess == null) {
            sess = new SessionBean();
        }
        
        String checkLogonResult = AuthUtil.checkLogonFunction(sess, request, "MIREPORT");
        if (checkLogonResult != null) {
            saveErrors(request, sess.getErrors());
            return new ActionForward(checkLogonResult, false);
        }

        // The source id comes from the form's ReportViewBean, so getRvb() must already be set on
        // the form. A non-null ActionErrors is the only failure signal checked.
        ActionErrors errors = MIReportProcess.loadTables(searchForm, searchForm.getRvb().getSourceId());
        if (errors != null) {
            saveErrors(request, errors);
            saveToken(request);
            return mapping.findForward("failure");
        }
        // Each search-result row is cast to a column-name-to-value map, and rows without
        // TABLE_NAME are skipped. Keys are upper-cased, so rows named "orders" and "ORDERS" land
        // on the same ORDERS entry, and the later row overwrites the earlier one.
        for (Map<String, String> item : (ArrayList<Map<String, String>>)searchForm.getSearchResults()) {
        	String tableName = item.get("TABLE_NAME");
        	if (tableName != null) {
        		searchForm.getAvailableTables().put(tableName.toUpperCase(), (Map) item);
        	}
        }

        logger.info("MIPreViewSQLAction exiting");
        return  mapping.findForward("success");
    }
}
