package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.Const;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This action handles the navigation, delete and CSV requests of the chart
 * builder screen.
 * 
 */
public final class MIChartBuilderAction extends Action {

	private static final String versionId =
		"$Id: MIChartBuilderAction.java,v 1.10 2014/07/15 07:14:07 mmoe Exp $";
	private static final Logger logger = Logger.getLogger(MIChartBuilderAction.class.getName());

	/**
	 * Processes the requested chart builder action.
	 *
	 * @param mapping
	 *            The ActionMapping used to select this instance.
	 * @param request
	 *            The HTTP request we are processing.
	 * @param response
	 *            The HTTP response we are creating.
	 * @return The forward (page to) to pass back to the correct reports page
	 */
	public ActionForward execute(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws IOException, ServletException {

		HttpSession session = request.getSession();
		logger.info("MIChartBuilderAction entered");

		SessionBean sb = (SessionBean) session.getAttribute("SessionData");
		if (sb == null) {
			sb = new SessionBean();
		}

		String replyCode = AuthUtil.checkLogonFunction(sb, request, "MIREPORT");
		if (replyCode != null) {
			saveErrors(request, sb.getErrors());
			return (new ActionForward(replyCode, false));
		}

		// Check token, prevent duplicate process.
		if (!isTokenValid(request)) {
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
			saveErrors(request, errors);
			resetToken(request);
			saveToken(request);
			return new ActionForward(mapping.getInput());
		}

		MIForm miForm = (MIForm) form;
		String action = request.getParameter("action");
		if (action == null) {
			action = "failure";
		}
		logger.debug("==> Requested action: " + action);

		// Process the command
		if (action.equals("navigateTo")) {
			// get the sub action
			action = request.getParameter("subAction");
			if (action == null) {
				action = "failure";
			}
			if (action.equals("sql")) {
				action = "MIReportSQL";
			} else if (action.equals("mdx")) {
				action = "MIReportMDX";
			} else if (action.equals("data")) {
				action = "reportfields";
			} else if (action.equals("filters")) {
				action = "reportfilters";
			} else if (action.equals("charts")) {
				action = "MIChartBuilder";
			} else if (action.equals("relatedReports")) {
				action = "reportdrill";
			} else if (action.equals("output")) {
				action = "reportpreview";
			}
		} else if (action.equals("close")) {
			action = "reportentry";
		} else if (action.equals("runreport")) {
			action = "reportpreview";
		} else if (action.equals("delete") || action.equals("undoChanges")) {
			// Delete single report
			ReportHeaderBean rhb = miForm.getRwb().getReportHeader();
			// Check user's security before each delete.

			String subCatSecurity = rhb.getSubCategoryCode();
			if (subCatSecurity == null || subCatSecurity.trim().length() == 0) {
				subCatSecurity = "INDEX";
			}
			if (!sb.hasKBAccess(
						rhb.getIpOrg(),
						"REPORT",
						rhb.getCategoryCode(),
						subCatSecurity,
						"DELETE")) {
				ActionErrors errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.noaccess.delete"));
				saveErrors(request, errors);
				// Regenerate the token to prevent duplicate submission
				saveToken(request);
				return mapping.findForward("success");
			}
			// Check for corporate delete
			if ("CORPORATE".equals(rhb.getExternalAccessCode())
				&& !sb.getCurrRole().isCRUD("REPORTCORPORATE", null, "D")) {
				ActionErrors errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.corporate"));
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("success");
			}
			// Check for a view access
			if (rhb.getViewId() != null
				&& !Const.ZERO.equals(rhb.getViewId())
				&& !sb.hasRVAccess(rhb.getViewId(), "DELETE")) {
				ActionErrors errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.noaccess.delete"));
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("success");
			}
			List<ReportHeaderBean> rhList = new ArrayList<ReportHeaderBean>();
			rhList.add(rhb);
			ActionErrors errors = MIReportProcess.deleteReports(miForm, rhList);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			if (action.equals("delete")) {
				action = "reportentry";
			} else if (action.equals("undoChanges")) {
				// If coming undo changes we want to run the parent report...
				// Add it to the request for the reportPreview...
				request.setAttribute("ReportId", rhb.getParentReportId());
				action = "reportpreview";
			}
		} else if (action.equals("csvPreview")) {
			miForm.setCsvEntry(MIForm.CSVEditEntry.CHARTBUILDER);
			action = "MICsvPreview";
		} else if (action.equals("csvData")) {
			// display the csvdata viewer
			// if there is a view set for the current report then
			// pass it
			miForm.setCsvRvb(miForm.getRwb().getReportView());
			miForm.setCsvEntry(MIForm.CSVEditEntry.CHARTBUILDER);
			action = "MICSVData";
		} else if (action.equals("openProfilePage")) {
			action = "MITimelineSettingsEntry";
		}

		// Regenerate the token to prevent duplicate submission
		saveToken(request);

		logger.info("MIChartBuilderAction exiting with action: " + action);
		return mapping.findForward(action);
	}
}
