package com.brinorix.mi.report;

import java.util.UUID;

import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.content.manager.ContentManagementManager;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.OrgRefCodeProcess;
import com.brinorix.test.SourceView;
import com.brinorix.test.WebApp;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;

/**
 * What a report needs besides the sales source of {@link SourceView}, made once per JVM through
 * the application's own managers: a report category with a subcategory open to users who log on,
 * and an open view over the table SALES (REGION, AMOUNT).
 */
public class ReportFixture {

	public static Integer sourceId;
	public static Integer viewId;

	public static synchronized void create() throws Exception {
		if (viewId != null)
			return;
		sourceId = SourceView.source();
		DBAction action = new DBAction();
		try {
			String category = OrgRefCodeProcess.createOrgRefCode(action, 1, "SALESCAT", "RPTCATEGORY", "Sales", "Sales reports");
			String sub = OrgRefCodeProcess.createOrgRefCode(action, 1, "SALESSUB", "RPTSUBCATEGORY", "Regions", "Sales by region");
			OrgRefCodeProcess.createOrgRltshp(action, 1, "PRIMARY", "RPTCATEGORY", category, "RPTSUBCATEGORY", sub);
			category(action, category, "INDEX");
			category(action, category, sub);

			viewId = view(action, "SALES", "Sales");
			field(action, viewId, "SALES", "REGION", "Region", "DIMENSION", "VARCHAR", "TEXT", 1);
			field(action, viewId, "SALES", "AMOUNT", "Amount", "MEASURE", "INTEGER", "NUMERIC", 2);
			action.commit();
		} finally {
			action.disconnect();
		}
		OrgCache.getInstance().refreshRefCodeCaches();
	}

	/** A repository query on the report on display: "?" stands for its id; the first column of the first row, as text. */
	public static String value(String sql, Integer reportId) throws Exception {
		return String.valueOf(SourceView.repository(sql.replace("?", String.valueOf(reportId))));
	}

	private static void category(DBAction action, String category, String sub) throws Exception {
		ContentManagementBean cmb = new ContentManagementBean();
		cmb.setContentManagementId(SeqManager.getNextObjectiveId(action));
		cmb.setIpOrg(1);
		cmb.setContentEntityCode("REPORT");
		cmb.setContentTypeCode(category);
		cmb.setContentCode(sub);
		cmb.setContentUUID(UUID.randomUUID().toString());
		cmb.setStatusCode("OPEN");
		cmb.setLoginAccessCode("LOGIN");
		cmb.setApprovalFlag(false);
		new ContentManagementManager().insertContentManagement(action, cmb);
	}

	/** An open view over a table of the sales source; its id. */
	static Integer view(DBAction action, String table, String description) throws Exception {
		ReportViewBean view = new ReportViewBean();
		view.setViewId(SeqManager.getNextObjectiveId(action));
		view.setViewName(table);
		view.setViewDescription(description);
		view.setSourceId(sourceId);
		view.setViewTypeCode("TABLE");
		view.setViewStatusCode("OPEN");
		view.setAccessCode("UNSECURE");
		view.setIpCreator(2);
		new ReportViewManager().insertReportView(action, view);
		return view.getViewId();
	}

	/** A field of a view over a table of the sales source (a group of its own). */
	static ReportFieldTemplateBean field(DBAction action, Integer viewId, String group, String column, String name, String type, String dataType, String converted, int order)
			throws Exception {
		ReportFieldTemplateBean t = new ReportFieldTemplateBean();
		t.setFieldTemplateId(SeqManager.getNextObjectiveId(action));
		t.setViewId(viewId);
		t.setColumnName(column);
		t.setGroupCode(group);
		t.setShortDescription(name);
		t.setSortOrder(order);
		t.setFieldTypeCode(type);
		t.setDataTypeCode(dataType);
		t.setConvertedDataType(converted);
		t.setStatusCode("OPEN");
		t.setAccessCode("UNSECURE");
		t.setDisplayPermitted(true);
		t.setGroupingPermitted(true);
		t.setSortPermitted(true);
		t.setCalculationPermitted(true);
		t.setFieldUUID(UUID.randomUUID().toString());
		new ReportFieldTemplateManager().insertReportFieldTemplate(action, t);
		return t;
	}

	/**
	 * The administrator's browser session: it posts each form with the token of the page shown
	 * last, and builds reports through the report pages.
	 */
	public static class Session extends WebApp.Client {
		public String token;
		public Integer reportId;

		public Session() throws Exception {
			create();
			logonAsAdmin();
		}

		@Override
		public String get(String path) throws Exception {
			return keep(super.get(path));
		}

		@Override
		public String post(String path, String... fields) throws Exception {
			return keep(super.post(path, fields));
		}

		@Override
		public String upload(String path, String fileField, String fileName, byte[] file, String... fields) throws Exception {
			return keep(super.upload(path, fileField, fileName, file, withToken(fields)));
		}

		/** Posts a form of the page shown last, with its token. */
		public String submit(String path, String... fields) throws Exception {
			return post(path, withToken(fields));
		}

		private String[] withToken(String... fields) {
			String[] all = new String[fields.length + 2];
			all[0] = "org.apache.struts.taglib.html.TOKEN";
			all[1] = token;
			System.arraycopy(fields, 0, all, 2, fields.length);
			return all;
		}

		private String keep(String page) {
			String t = WebApp.token(page);
			if (t != null)
				token = t;
			javax.servlet.http.HttpSession session = sessionId() == null ? null : session();
			MIForm form = session == null ? null : (MIForm) session.getAttribute("MIForm");
			if (form != null && form.getRwb() != null && form.getRwb().getReportHeader() != null)
				reportId = form.getRwb().getReportId();
			return page;
		}

		/** Starts a new report of a kind: the new-report page's continue. */
		public String newReport(String json) throws Exception {
			get("/MIPreReportInit.i4");
			return submit("/MIReportInit.i4", "action", "continue", "json", json);
		}

		/** A new SQL report on the sales source with its query saved; its output page. */
		public String sqlReport(String sql) throws Exception {
			newReport("{\"reportType\":\"SQL\",\"sourceId\":" + sourceId + "}");
			submit("/MIReportSQL.i4", "action", "saveSQL", "sql", sql);
			submit("/MIReportSQL.i4", "action", "next");
			return get("/MIPreReportOutput.i4");
		}

		/** Runs the report on display, as the output page's refresh of its instance does. */
		public String run() throws Exception {
			return submit("/MIReportOutput.i4", "action", "instanceRefresh", "subAction", "0");
		}
	}
}
