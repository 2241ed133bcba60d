package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.LicenceControl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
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
 * Action Class for loading Datasource summary page
 */
public final class MIPreDataSourceSummaryAction extends Action
{
    private static final String                  cvsVersion = "$Id: MIPreDataSourceSummaryAction.java,v 1.12 2014/07/07 06:47:16 jsmith Exp $";

        static Category log        = Category.getInstance(MIPreDataSourceSummaryAction.class.getName());

        /**
         * Checks logon (against MIREPORT only when the licence is usable) and fills the form for
         * the data source tab. It then loads view, freehand SQL and MDX reports in that order, and
         * the first loader that returns errors sends the request to "failure".
         */
        public ActionForward execute(ActionMapping mapping, ActionForm form, // --------------------------
                        HttpServletRequest request, HttpServletResponse response)
                        throws IOException, ServletException {

                // Extract attributes and parameters we will jeed
                String af = null;
                HttpSession session = request.getSession();

                log.info("MIPreDataSourceSummaryAction entered");

                // Do we need to do the License Control Check?
                boolean licChk = false;
                LicenceControl lc = null;
                try {
                        // An exception while getting the licence is treated like an invalid
                        // licence, so the check below falls back to logon only.
                        lc = LicenceControl.getInstance();
                } catch (Exception e) {
                        licChk = true;
                }

                // If invalid then set boolean
                if (!lc.isValid())
                        licChk = true;

                // Check Permissions - If not allowed to see page we will be logged
                // on or popup error
                af = null;
                // Get Session Bean
                SessionBean sBean = (SessionBean) session
                                .getAttribute("SessionData");
                // A missing session bean is replaced by an empty one so the access checks below
                // always have a bean to work with.
                if (sBean == null)
                        sBean = new SessionBean();

                af = null;
                // Without a usable licence only a logon is required, not the MIREPORT function.
                if (licChk) // If Bad licence no not display and don't care,
                        // just allow access - But force logon
                        af = AuthUtil.checkLogon(sBean, request, true);
                else
                        // With a valid licence check access to the MIREPORT function
                        af = AuthUtil.checkLogonFunction(sBean, request, "MIREPORT");

                // If invalid
                if (af != null) {
                        // Login or Popup Error
                        saveErrors(request, sBean.getErrors());
                        // A non-null result is the path to go to. False makes this a forward
                        // within the request, not a client redirect.
                        return new ActionForward(af, false);
                }

                MIForm miForm = (MIForm) form;

                miForm.setTab("SOURCE");

                // Clear the available tables missed data
                miForm.setAvailableTables(null);

                // If the source is relational we need to get the tables.
                if (miForm.getRvsb().isRelationalSource()) {

                        //invalidate search (so new Data source data is displayed)
                        if (MIReportProcess.loadTables(miForm, miForm.getRvsb().getSourceId()) != null)
                                miForm.setSearchResults(null);

                        // Index the search results by upper-case table name
                        ArrayList<Map> list = (ArrayList<Map>) miForm.getSearchResults();
                        // Rows are keyed by upper-cased TABLE_NAME, so lookups ignore case. If two
                        // rows differ only in case, the later one replaces the earlier. Rows with
                        // no TABLE_NAME are skipped.
                        for (Map m : list) {
                        	String key = (String) m.get("TABLE_NAME");
                        	
                        	if (key != null )
                        		miForm.getAvailableTables().put(key.toUpperCase(), m);

						}
                }

                // Set the Data source availability - With this we can decide to
                // give the user a message and options
                // available options such as testing the data connection or such.
                try {
                        // Any exception here only leaves availability null, the same as when no
                        // status is returned.
                        DBConnectionManager.PoolStatus availability = DBConnectionManager.getInstance()
                                        .getStatus(miForm.getRvsb().getSourceId());
                        if (availability == null)
                                miForm.setAvailability(null);
                        else {
                                // AVAILABLE is shown as "CONNECTED", and the other two statuses
                                // keep their own names. Any other value leaves availability as it
                                // was.
                                switch (availability) {
                                case AVAILABLE:
                                        miForm.setAvailability("CONNECTED");
                                        break;
                                case UNAVAILABLE:
                                        miForm.setAvailability("UNAVAILABLE");
                                        break;
                                case UNKNOWN:
                                        miForm.setAvailability("UNKNOWN");
                                        break;
                                }

                        }
                } catch (Exception e) {
                        // If Exception it only means we cannot get status
                        miForm.setAvailability(null);
                }

                // Load the data for reports included in views
                //viewId, view bean
                Map<Integer, ReportViewBean> vlrs = new HashMap<Integer, ReportViewBean>();
                // Keyed by view id. If two beans share a view id, only the last one is kept.
                for (ReportViewBean rvb : miForm.getReportViewList()) {
                        vlrs.put(rvb.getViewId(), rvb);
                }

                ActionErrors resultSet = null;
                // Each loader returns null on success. The token is saved even on failure so the
                // failure page carries a fresh one.
                if ((resultSet = MIViewProcess.loadViewReports(vlrs, miForm.getResultMap(), miForm.getSubQueryMap())) != null) {
                    saveErrors(request, resultSet);
                    saveToken(request);
                    return mapping.findForward("failure");

                }

                // Load the data for freehand SQL reports
                if ((resultSet = MIViewProcess.loadFreehandReports(miForm.getFreehandSqlList(),
                                miForm.getRvsb().getSourceId(), miForm.getIpOrg())) != null) {

                    saveErrors(request, resultSet);
                    saveToken(request);
                    return mapping.findForward("failure");
                }

                // Load the data for MDX reports
                if ((resultSet = MIViewProcess.loadMdxReports(miForm.getFreehandMdxList(),
                                miForm.getRvsb().getSourceId(), miForm.getIpOrg())) != null) {

            	    saveErrors(request, resultSet);
            	    saveToken(request);
                    return mapping.findForward("failure");
                }

                // Create user page refresh token
                saveToken(request);

                log.info("MIPreDataSourceSummaryAction exiting");
                return (mapping.findForward("success"));
        }
}
