/*
 * Drives the MDX entry page for a report. After the logon, function and transaction-token checks,
 * it reads the "action" parameter and then searches the available tables, validates, saves,
 * toggles edit mode or leaves the page. Validation and saving go through two helpers used in that
 * order. validateMDXQuery reports an invalid query on the request and sets the form's sqlError
 * flag while still returning null, and callers call saveMDXText only when that flag is clear.
 * saveMDXText writes the text to the report header and, when the text changed, regenerates the
 * view and reruns the report. The MIForm and its report wrapper hold the state between requests.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.process.MIReportGeneratorProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.process.ReportHeaderProcess;
import com.brinorix.mi.process.ReportRunner;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.UtilString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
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
 * MI Report MDX Action class
 *
 */
public final class MIReportMDXAction extends Action {

    private static final String versionId = "$Id: MIReportMDXAction.java,v 1.11 2014/02/17 07:25:07 jdev Exp $";

    static Category log = Category.getInstance(MIReportMDXAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	    throws IOException, ServletException {
	SessionBean ifc = null;
	HttpSession session = request.getSession();
	log.info("MIReportMDXAction entered");
	ifc = (SessionBean) session.getAttribute("SessionData");
	if (ifc == null) {
	    ifc = new SessionBean();
	}
	String forward = AuthUtil.checkLogonFunction(ifc, request, "MIREPORT");
	if (forward != null) {
	    saveErrors(request, ifc.getErrors());
	    return new ActionForward(forward, false);
	}
	if (!isTokenValid(request)) {
	    ActionErrors errors = new ActionErrors();
	    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
	    saveErrors(request, errors);
	    this.resetToken(request);
	    this.saveToken(request);
	    return new ActionForward(mapping.getInput());
	}
	MIForm miForm = (MIForm) form;

	// With no action parameter the name becomes "success". That matches none of the named
	// branches, so it takes the final save branch: the MDX must be non-blank and valid before the
	// forward to "success".
	String subactionStr = request.getParameter("action");
	if (subactionStr == null) {
	    //No action given, default to success
	    subactionStr = "success";
	}
	log.debug("==> Requested action: " + subactionStr);

	//When user leaves the report or logs off, if report has been left open then re-open and save
	if ((subactionStr.equals("reportentry") || subactionStr.equals("topNavLogoff")) && miForm.getReactivate()) {
	    miForm.setInEdit(true);
	    miForm.getRwb().getReportHeader().setReportStatusCode("OPEN");
	    miForm.getRwb().getReportHeader().setIpLastModifier(ifc.getPrsnBean().getIpPerson());
	    ReportHeaderProcess.saveReportHeader(miForm);
	}

	// Display and currentOpen are copied from every request, set to null when the parameter is
	// absent. The error flag starts clear, so only a validation in this request can set it.
	miForm.setDisplay(request.getParameter("display"));
	miForm.setCurrentOpen(request.getParameter("currentOpen"));
	miForm.setSqlError(false);

	String dest;
	if (subactionStr.equals("refresh")) {
	    dest = "success";
	} else if (subactionStr.equals("search")) {
	    //Go through all tables and columns and search for the search string.
	    //All matches are presented in the search result
	    List<List<ReportFieldTemplateBean>> searchResults = new ArrayList<List<ReportFieldTemplateBean>>();
	    // The raw Map cast reads the form's tables as a map from table name to column list. Each
	    // column list is copied, so removing non-matching columns never changes the form's
	    // available tables. Example: searching "cust" returns all columns of CUSTOMER, only
	    // CUST_ID from ORDERS, and nothing from a table with no match. An empty search string
	    // matches every table.
	    for (Map.Entry<String, List<ReportFieldTemplateBean>> entry : ((Map<String, List<ReportFieldTemplateBean>>) (Map) miForm.getAvailableTables()).entrySet()) {
		String table = entry.getKey();
		List<ReportFieldTemplateBean> columns = new ArrayList<ReportFieldTemplateBean>(entry.getValue());

		boolean foundTable = containsIgnoreCase(table, miForm.getSearchString());
		//If table matches just add all columns...
		if (foundTable) {
		    searchResults.add(columns);
		    continue;
		}
		//Only include matching columns...
		Iterator<ReportFieldTemplateBean> itColumn = columns.iterator();
		while (itColumn.hasNext()) {
		    ReportFieldTemplateBean column = itColumn.next();
		    boolean foundColumn = containsIgnoreCase(column.getColumnName(), miForm.getSearchString());
		    if (!foundColumn) {
			itColumn.remove();
		    }
		}
		//If matches in column name found, add in result list
		if (!columns.isEmpty()) {
		    searchResults.add(columns);
		}
	    }
	    miForm.setSearchResults(searchResults);
	    dest = "success";
	} else if ("validateMDX".equals(subactionStr)) {
	    ActionErrors errors = validateMDXQuery(request, miForm, ifc);
	    if (errors != null) {
		saveErrors(request, errors);
		this.saveToken(request);
		return mapping.findForward("failure");
	    }
	    miForm.setSqlError(true);
	    dest = "success";
	} else if ("saveMDX".equals(subactionStr)) {
	    // An invalid query stays on the page. Only a valid query is saved, after which the
	    // MIReportMDX forward is used.
	    ActionErrors errors = validateMDXQuery(request, miForm, ifc);
	    if (errors != null) {
		saveErrors(request, errors);
		this.saveToken(request);
		return mapping.findForward("failure");
	    }
	    if (miForm.isSqlError()) {
		dest = "success";
	    } else {
		errors = saveMDXText(miForm, ifc);
		if (errors != null) {
		    saveErrors(request, errors);
		    this.saveToken(request);
		    return mapping.findForward("failure");
		}
		dest = "MIReportMDX";
	    }
	} else if (subactionStr.equals("editMDX")) {
	    miForm.setEditSql(true);
	    dest = "success";
	} else if (subactionStr.equals("cancelEdit")) {
	    // Cancelling drops the edited text and restores the text last stored on the report header.
	    miForm.setEditSql(false);
	    miForm.setSql(miForm.getRwb().getReportHeader().getSQLText());
	    dest = "success";
	} else if (subactionStr.equals("reportentry")) {
	    //User decides to leave the MDX entry screen without processing...
	    ActionErrors errors;
	    // A report left with no MDX is deleted rather than saved. Otherwise a valid query is saved
	    // and an invalid one is only reported. Either way the user goes to reportentry, carrying
	    // any errors.
	    if (miForm.getSql() == null || miForm.getSql().trim().length() == 0) {
		errors = MIReportProcess.deleteReport(null, miForm.getRwb().getReportHeader(), miForm.getIpPerson(), miForm.getIpPrimaryOrg(), miForm.getIpOrg());
	    } else {
		//First check if the mdx is valid...
		errors = validateMDXQuery(request, miForm, ifc);
		if (errors == null && !miForm.isSqlError()) {
		    //If valid save...
		    errors = saveMDXText(miForm, ifc);
		}
	    }
	    if (errors != null) {
		saveErrors(request, errors);
		this.saveToken(request);
	    }
	    dest = "reportentry";

	} else {
	    // Saving, make sure this is valid...
	    if (miForm.getSql() == null || miForm.getSql().trim().length() == 0) {
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.entermdx"));
		saveErrors(request, errors);
		this.saveToken(request);
		return mapping.findForward("success");
	    }
	    //First check if the mdx is valid...
	    ActionErrors errors = validateMDXQuery(request, miForm, ifc);
	    if (errors != null) {
		saveErrors(request, errors);
		this.saveToken(request);
		return mapping.findForward("failure");
	    }
	    //If valid save...
	    if (!miForm.isSqlError()) {
		errors = saveMDXText(miForm, ifc);
		if (errors != null) {
		    saveErrors(request, errors);
		    this.saveToken(request);
		    return mapping.findForward("failure");
		}
		// A valid save forwards straight to the page named by the action, with "next" meaning
		// reportpreview.
		if ("next".equals(subactionStr)) {
		    subactionStr = "reportpreview";
		}
		return mapping.findForward(subactionStr);
	    }
	    dest = "success";
	    if (dest.equals("next")) {
		dest = "reportpreview";
	    }
	}

	this.saveToken(request);

	log.info("MIReportMDXAction exiting with action: " + dest);
	return mapping.findForward(dest);
    }

    /**
     * Saves the form's MDX to the report header when the stored text is empty or differs from it.
     * When it differs, it also updates the MDX header, regenerates the view and reruns the report
     * in EditReport mode, stopping at the first step that returns errors. Example: stored null and
     * new "SELECT X" give mdxUpdated true, so every step runs. Identical non-empty texts skip all
     * steps and return null.
     */
    private ActionErrors saveMDXText(MIForm miForm, SessionBean ifc) {
	ActionErrors errors = null;
	String oldSqlText = miForm.getRwb().getReportHeader().getSQLText();
	if (oldSqlText != null) {
	    oldSqlText.trim();
	}
	String newSqlText = miForm.getSql();
	if (newSqlText != null) {
	    newSqlText.trim();
	}
	boolean mdxUpdated = !newSqlText.equals(oldSqlText);
	if (oldSqlText == null || "".equals(oldSqlText) || mdxUpdated) {
	    miForm.getRwb().getReportHeader().setSQLText(miForm.getSql().trim());
	    errors = ReportHeaderProcess.saveReportHeader(miForm);
	    if (errors != null) {
		return errors;
	    }
	}

	if (mdxUpdated) {
	    ReportHeaderProcess.updateMDXReportHeader(miForm);

	    errors = MIViewProcess.generateViewForMDXReport(miForm, null, miForm.getRwb(), ifc);
	    if (errors != null) {
		return errors;
	    }
	    errors = MIReportGeneratorProcess.runReport(miForm.getRwb(), ifc, ReportRunner.RunMode.EditReport);
	    if (errors != null) {
		return errors;
	    }
	}
	return errors;
    }

    /**
     * Returns non-null only when MIReportProcess.validateMDX itself fails. An invalid query shows
     * as RESULT equal to ERROR in the form's result map. Its message is saved straight onto the
     * request under CALCFORMULA, the sqlError flag is set and null is returned, so callers carry
     * on and must test isSqlError.
     */
    private ActionErrors validateMDXQuery(HttpServletRequest request, MIForm miForm, SessionBean ifc) {
	miForm.setSqlError(false);
	ActionErrors errors = MIReportProcess.validateMDX(miForm, miForm.getRwb().getSource().getSourceId());
	if (errors == null) {
	    if ("ERROR".equals(miForm.getResultMap().get("RESULT"))) {
		errors = new ActionErrors();
		if (ifc.hasFunction("HIDEDBMSMSG")) {
		    //If DBMS messages are hidden, then just say MDX is not valid without any more detailed message...
		    errors.add("CALCFORMULA", new ActionError("mi.text.mdxinvalid"));
		} else {
		    //Otherwise display the error message to see what exactly the problem is...
		    errors.add("CALCFORMULA", new ActionError("error.reports.MDX.validate", UtilString.textToHtml((String) miForm.getResultMap().get("ERROR"))));
		}
		// Because the messages are saved here and null is returned, the caller skips its failure
		// path and shows the page with these messages.
		saveErrors(request, errors);
		miForm.setSqlError(true);
		errors = null;
	    }
	}
	return errors;
    }

    /**
     * Lower-cases both strings before the substring test, so "Cust" matches "CUSTOMER".
     */
    private boolean containsIgnoreCase(String pText, String pSearch) {
	return pText.toLowerCase().contains(pSearch.toLowerCase());
    }
}
