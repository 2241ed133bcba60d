/*
 * Prepares the report formatting page for the report held on the form. After the logon check it
 * clears earlier format selections and picks which tab to show. For the alerts tab (page 7) it
 * also builds the alert list and sets up the alert being added or edited. The tab number is stored
 * on the form and, with the forward name, tells the JSP what to render: page 7 forwards to
 * "alerts" and every other page to "success".
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportAlertBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This class sets up the Formatting Details
 * for the specified report 
 * 
 * 
 */
public final class MIPreReportFormatAction extends Action {
	// Constants -----------------------------------------------------
	private static final String revisionId = "$Id: MIPreReportFormatAction.java,v 1.20 2012/02/15 00:51:31 jdoe Exp $";

	// Attributes ----------------------------------------------------
	static Category logger = Category.getInstance(MIPreReportFormatAction.class.getName());

	public ActionForward execute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
			throws IOException, ServletException {
		String validAction = "";
		HttpSession session = request.getSession();

		logger.info("MIPreReportFormatAction entered");

		// Get the SessionBean from the Session
		SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");

		if (sessionBean == null) {
			sessionBean = new SessionBean();
		}

		// Check the user is logged on
		String logonFwd = AuthUtil.checkLogonFunction(sessionBean, request, "MIREPORT");
		if (logonFwd != null) {
			saveErrors(request, sessionBean.getErrors());
			return new ActionForward(logonFwd, false);
		}

		// Get the MIForm
		MIForm miForm = (MIForm) form;

		// Get the ReportId
		miForm.getDisplayReportId();

		// Get the ReportWrapperBean from the form
		ReportWrapperBean rwb = miForm.getRwb();

		// Drops format selections left on the form by an earlier request, so the page starts with
		// no field or format chosen.
		miForm.setFormatFieldId(null);
		miForm.setFormatMap(null);
		miForm.setFormatParameterMap(null);

		// AddEdit JSP
		miForm.setAction(null);

		// -1 is only a placeholder. parseInt throws for a missing or non-numeric page parameter,
		// and the catch then derives the tab from the header: a JASPER action family gives 5, a
		// REPORT or REPORTANDCHART template gives 2, and anything else gives 5.
		int page = -1;
		try {
			page = Integer.parseInt(request.getParameter("page"));
		}
		catch (Exception e) {
			ReportHeaderBean rhb = rwb.getReportHeader();
			if ("JASPER".equals(rhb.getActionFamilyCode()))
				page = 5;
			else if ("REPORT".equals(rhb.getReportTemplateCode()) ||
					"REPORTANDCHART".equals(rhb.getReportTemplateCode()))
				page = 2;
			else
				page = 5;
		}
		miForm.setPage(page);

		Integer fieldId = null;
		ArrayList<Object> alertList = null;

		// Only page 7 has its own setup; any other value, including the defaults 2 and 5, goes
		// straight to the success forward.
		switch (page) {

		// REPORT ALERTS TAB
		case 7:
			// reset JSP settings
			miForm.setEdit(-1);
			miForm.setChk(null);

			// Remove field id
			miForm.setAlert(null);
			miForm.setFilter(null);
			try {
				// A missing or non-numeric fieldId becomes null, which selects the alerts of the
				// whole report instead of one field's.
				fieldId = Integer.valueOf(request.getParameter("fieldId"));
			}
			catch (Exception e) {
				fieldId = null;
			}
			miForm.setAlertFieldId(fieldId);

			alertList = new ArrayList<Object>();
			if (fieldId == null)
				alertList.addAll(rwb.getAllAlerts());
			else {
				ReportFieldBean rfb = rwb.getFields().get(fieldId);
				@SuppressWarnings("unchecked")
				ArrayList<ReportAlertBean> fieldAlerts = rfb.getAlerts();
				alertList.addAll(fieldAlerts);
				miForm.getAlert().setFieldId(fieldId);
			}

			// Ensure that only alerts are shown
			for (int i = alertList.size() -1; i >= 0; i--) {
				ReportAlertBean rab = (ReportAlertBean) alertList.get(i);
				
				if (!"ALERT".equals(rab.getAlertType()))
					alertList.remove(i);
			}

			UtilArray.sortList(alertList, new UtilComparator("SortOrder"));
			miForm.setAlertList(alertList);

			// Determine the action
			String action = request.getParameter("action");
			// An add request gets a new alert tied to this report and the chosen field (null when
			// none was given), with white as its starting colour.
			if ("add".equals(action)) {
				// Add a new alert
				ReportAlertBean rab = new ReportAlertBean();
				rab.setReportId(rwb.getReportHeader().getReportId());
				rab.setFieldId(fieldId);
				rab.setColourCode("#FFFFFF");
				miForm.setAlert(rab);
				miForm.setFilter(null); // Force init in JSP
			}
			else {
				Integer alertId = null;
				try {
					alertId = Integer.valueOf(request.getParameter("alertId"));
				}
				catch (Exception e) {
					alertId = null;
				}

				// Select an alert by other action
				if (alertId != null) {
					// Searches the filtered, sorted list, so the index passed to setEdit is a
					// position in what the alerts tab shows; with no match the alert stays null
					// and edit stays -1.
					for (int i = 0; i < miForm.getAlertList().size(); i++) {
						ReportAlertBean rab = (ReportAlertBean) miForm.getAlertList().get(i);
						if (alertId.equals(rab.getAlertId())) {
							miForm.setAlert(rab.duplicate());
							miForm.setFilter(new ReportFilterBean());
							miForm.setEdit(i);
							break;
						}
					}
				}
			}

			// forward to JSP fragment for alert tab
			validAction = "alerts";
			break;

		default:
			validAction = "success";
		}

		logger.info("MIPreReportFormatAction exiting with action: " + validAction);
		return mapping.findForward(validAction);
	}
}
