/*
 * Serves lazy-loading JSON requests from the MDX page for the OLAP source of the current report.
 * "loadDimensions" returns a cube's dimensions and "loadLevels" returns a dimension's levels. The
 * base class hooks require logon and the MIREPORT function, and the source id comes from the
 * form's report wrapper.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.OLAPProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AjaxResult;
import com.brinorix.web.action.AjaxAction;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;

/**
 * The service layer controller for lazy-loading
 */
public class MIReportMDXAjaxAction extends AjaxAction {

    private static final String versionId = "$Id: MIReportMDXAjaxAction.java,v 1.1 2014/10/03 04:51:19 kdev Exp $";
    private static final Logger log = Logger.getLogger(MIReportMDXAjaxAction.class.getName());

    @Override
    protected boolean checkLogon() {
	return true;
    }

    @Override
    protected String checkLogonFunction() {
	return "MIREPORT";
    }

    @Override
    protected AjaxResult runAction(ActionMapping mapping, ActionForm form,
	    HttpServletRequest request, HttpServletResponse response) throws Exception {
	log.info("MIReportMDXAjaxAction entered");
	HttpSession session = request.getSession();
	SessionBean ifc = (SessionBean) session.getAttribute("SessionData");
	MIForm miForm = (MIForm) form;
	ReportWrapperBean rwb = miForm.getRwb();
	String action = request.getParameter("action");
	log.debug("Requested action: " + action);
	// Each Object[] row becomes a nested JSON array, returned as application/json. The cube and
	// dimension names are passed through from the request as given.
	if ("loadDimensions".equals(action)) {
	    String cubeName = request.getParameter("cubeName");
	    List<Object[]> dimensions = OLAPProcess.getCubeDimensions(rwb.getSource().getSourceId(), cubeName);
	    JSONArray jsonArr = new JSONArray(dimensions);
	    return AjaxResult.createResult(jsonArr.toString(), "application/json");
	} else if ("loadLevels".equals(action)) {
	    String cubeName = request.getParameter("cubeName");
	    String dimName = request.getParameter("dimName");
	    List<Object[]> levels = OLAPProcess.getCubeLevels(rwb.getSource().getSourceId(), cubeName, dimName);
	    JSONArray jsonArr = new JSONArray(levels);
	    return AjaxResult.createResult(jsonArr.toString(), "application/json");
	} else if ("search".equals(action)) {
	    //Search is not handled here
	}

	// Search and any unknown action return null instead of a result.
	return null;
    }
}
