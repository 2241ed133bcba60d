/*
 * Prepares the SQL editing page for a report after the MIREPORT logon check. For a relational
 * source it loads the tables and the cached tables and views. It then makes the current report the
 * one being edited and resolves the real view. It records the data type of each SQL filter field
 * and loads the view's SQL into the form. A failed load forwards to "failure" with its errors;
 * otherwise the action forwards to "success".
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportHeaderProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;

import java.io.IOException;
import java.util.HashMap;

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

public final class MIPreReportSQLAction extends Action {

	private final static String rcsVersion = "$Id: MIPreReportSQLAction.java,v 1.22 2014/09/11 07:49:32 jdoe Exp $";
	static Category logger = Category.getInstance(MIPreReportSQLAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {

		ActionErrors errors = null;
		HashMap filters;
		ReportWrapperBean rwb;

		HttpSession session = request.getSession();
		logger.info("MIPreReportSQLAction entered");

		// Restrict access to this servlet
		SessionBean sb = (SessionBean) session.getAttribute("SessionData");

		// An empty bean replaces a missing one, so the logon check receives a bean rather than
		// null.
		if (sb == null) {
			sb = new SessionBean();
		}

		String forward = AuthUtil.checkLogonFunction(sb, request, "MIREPORT");
		if (forward != null) {
			saveErrors(request, sb.getErrors());
			return new ActionForward(forward, false);
		}

		MIForm miForm = (MIForm) form;
		ReportViewBean rvb = null;

		// Expand the table list on entry
		miForm.getToggleStatus().put("divSqlTableList", "OPEN");

		rwb = miForm.getRwb();

		// Force the tables to load
		miForm.setAvailableTables(null);
		// A non-relational source skips both loads, so the available tables stay null.
		if (rwb.getSource().isRelationalSource()) {
			errors = MIReportProcess.loadTables(miForm, rwb.getReportHeader().getSourceId());
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			errors = MIReportProcess.buildCacheMapTablesAndViews(miForm, true, true);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
		}

		// Edit the current report
		miForm.setEditRwb(rwb);

		if (miForm.getRwb().getReportView() != null) {
			// The cached copy of the view is preferred. When the cache has nothing for the id, the
			// view held by the report is used. With no report view at all, realView is left
			// unchanged.
			rvb = MIReportProcess.getCachedViewForView(miForm.getRwb().getReportView().getViewId(), null);
			if (rvb == null) {
				rvb = miForm.getRwb().getReportView();
			}
			miForm.setRealView(rvb);
		}

		// Record the data type of each SQL filter
		filters = new HashMap();
		String type;

		// Only templates whose relationship type is SQLFILTER get an entry, keyed by sort order.
		// For example, sort order 3 gives "FILTER|3|TYPE".
		for (ReportFieldTemplateBean rftb : miForm.getEditRwb().getReportFieldTemplates().values()) {
			if ("SQLFILTER".equals(rftb.getRefRltshpTypeCode())) {
				// Reset for each template, so a data type that matches no branch stores null under
				// its key.
				type = null;
				if (MIReportProcess.isNumeric(rftb.getDataTypeCode())) {
					type = "NUMERIC";
				} else if (MIReportProcess.isText(rftb.getDataTypeCode())) {
					type = "TEXT";
				} else if ("DATE".equals(rftb.getDataTypeCode())
						|| "TIME".equals(rftb.getDataTypeCode())
						|| "TIMESTAMP".equals(rftb.getDataTypeCode())) {
					// DATE, TIME and TIMESTAMP keep their own code, while BIT and BOOLEAN both map
					// to "BOOLEAN".
					type = rftb.getDataTypeCode();
				} else if ("BIT".equals(rftb.getDataTypeCode())
						|| "BOOLEAN".equals(rftb.getDataTypeCode())) {
					type = "BOOLEAN";
				}
				// Templates with the same sort order share a key, so the one visited later in
				// iteration overwrites the earlier value.
				filters.put("FILTER|" + rftb.getSortOrder() + "|TYPE", type);
			}
		}
		miForm.setFilterInfo(filters);

		// Load the SQL for the view
		miForm.setSql(ReportHeaderProcess.getViewSqlForReport(rwb.getReportHeader()));
		// Edit mode is on only when the view SQL is null, empty or all whitespace.
		miForm.setEditSql(miForm.getSql() == null || miForm.getSql().trim().length() == 0);

		// Clear the search string
		miForm.setSearchString(null);

		saveToken(request);

		logger.info("MIPreReportSQLAction exiting");
		return mapping.findForward("success");
	}
}
