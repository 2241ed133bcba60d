/*
 * Supplies the print view's hooks for the shared report-output Ajax controller. Report contexts
 * live in the report context map of the session's MIForm, keyed by the report id as a string, and
 * the displayed report is the form's displayReportId. Background runs are tracked in one listener
 * slot on the same form, whatever key or queue id is passed. Removing a queue item cancels the run
 * in the ExecutionQueue and clears that slot. The only action handled directly is
 * initialiseReport, which checks the key and redirects to the print template; drill-through is
 * refused.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.util.background.BackgroundCancellationException;
import com.brinorix.mi.util.background.ExecutionQueue;
import com.brinorix.mi.util.background.QueueListener;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.report.ReportContext;
import com.brinorix.report.render.options.HtmlOutputOptions;
import com.brinorix.report.render.options.PrintHtmlOutputOptions;
import com.brinorix.report.render.options.PrintRenderOptions;
import com.brinorix.report.render.options.RenderOptions;
import com.brinorix.util.AjaxResult;

import java.util.concurrent.CancellationException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * The service layer controller for report output in the print view
 */
public class MIReportOutputPrintAjaxAction extends AbstractReportOutputAjaxAction {

    @Override
    protected boolean checkLogon() {
	return true;
    }

    @Override
    protected String checkLogonFunction() {
	return "MIREPORT";
    }

    @Override
    protected ReportContext getContext(HttpSession session, String reportKey) {
	// Reads the form from the "MIForm" session attribute, the same attribute every hook here
	// relies on.
	return ((MIForm) session.getAttribute("MIForm")).getReportContextMap().get(reportKey);
    }

    /**
     * Example: a displayReportId of 42 gives the key "42", which getReportIdForReportKey turns
     * back into 42.
     */
    @Override
    protected String getCurrentDisplayReportKey(HttpSession session) {
	//The "current display report" refers to the one that is loaded in the current page
	return ((MIForm) session.getAttribute("MIForm")).getDisplayReportId().toString();
    }

    @Override
    protected RenderOptions getRenderOptions(HttpServletRequest request, String reportKey) {
	return new PrintRenderOptions(request.getSession());
    }

    @Override
    protected HtmlOutputOptions getOutputOptions(HttpServletRequest request, String reportKey) {
	return new PrintHtmlOutputOptions(request, reportKey);
    }

    /**
     * A non-numeric key makes Integer.valueOf throw NumberFormatException.
     */
    @Override
    protected Integer getReportIdForReportKey(String reportKey) {
	//For MI...  the report key is the report id in string form...
	return Integer.valueOf(reportKey);
    }

    @Override
    protected void setContext(HttpSession session, String reportKey, ReportContext context) {
	((MIForm) session.getAttribute("MIForm")).getReportContextMap().put(reportKey, context);
    }

    @Override
    protected void setCurrentDisplayReportKey(HttpSession session, String reportKey) {
	//get report id for report key
	Integer reportId = getReportIdForReportKey(reportKey);
	((MIForm) session.getAttribute("MIForm")).setDisplayReportId(reportId);
    }

    /**
     * All three listener hooks share the one backgroundListener field on the form, so registering
     * a listener replaces any earlier one.
     */
    @Override
    protected QueueListener getBackgroundListener(HttpSession session, String reportKey, String uuidStr) {
	//report key and queue uuid are ignored here as the listener is kept on the MIForm of the current printing view
	return ((MIForm) session.getAttribute("MIForm")).getBackgroundListener();
    }

    @Override
    protected void registerBackgroundListener(HttpSession session, String reportKey, QueueListener bgListener) {
	((MIForm) session.getAttribute("MIForm")).setBackgroundListener(bgListener);
    }

    @Override
    protected void unregisterBackgroundListener(HttpSession session, String reportKey, String uuidStr) {
	((MIForm) session.getAttribute("MIForm")).setBackgroundListener(null);
    }

    /**
     * These helpers call the hooks with a null key and uuid, which the hooks ignore.
     */
    private QueueListener currentBackgroundListener(HttpSession session) {
	return getBackgroundListener(session, null, null);
    }

    private void attachBackgroundListener(HttpSession session, QueueListener bgListener) {
	registerBackgroundListener(session, null, bgListener);
    }

    private void detachBackgroundListener(HttpSession session) {
	unregisterBackgroundListener(session, null, null);
    }

    /**
     * Cancels the current run by removing its item from the ExecutionQueue by the listener's queue
     * item uuid. Cancellation exceptions are ignored, and the finally block detaches the listener
     * even if the removal throws something else. Returns the removed listener, or null if none was
     * attached.
     */
    @Override
    protected QueueListener removeQueueItem(HttpSession session) {
	ExecutionQueue queue = ExecutionQueue.getInstance();
	QueueListener bgListener = currentBackgroundListener(session);
	if (bgListener != null) {
	    try {
		queue.removeQueueItem(bgListener.getQueueItemUuid());
	    } catch (BackgroundCancellationException ex) {
		//ignore run cancelled exception
	    } catch (CancellationException ex) {
		//ignore...
	    } finally {
		detachBackgroundListener(session);
	    }
	}
	return bgListener;
    }

    @Override
    protected String setupDrillPopup(HttpServletRequest request, ReportContext context, String reportKey, JSONObject drillPayload) throws Exception {
	// Drill-through is refused in the print view with UnsupportedOperationException.
	throw new UnsupportedOperationException("Drill-through not supported");
    }

    @Override
    protected AjaxResult handleAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
	HttpSession session = request.getSession();
	SessionBean ifc = (SessionBean) session.getAttribute("SessionData");
	MIForm miForm = (MIForm) form;
	String action = request.getParameter("action");
	if (action.equals("initialiseReport")) {
	    //Redirect to the print output template
	    String reportKey = request.getParameter("reportKey");
	    // The key must match the report this print page displays, or an Exception is thrown. A
	    // match redirects to the output template in print mode.
	    if (!reportKey.equals(getCurrentDisplayReportKey(session))) {
		throw new Exception("Unexpected report key: " + reportKey);
	    }
	    AjaxResult result = AjaxResult.createRedirect("/includes/MIReportOutputTemplate.jsp?isPrint=true", false);
	    return result;
	}
	// Any other action returns null here.
	return null;
    }
}
