package com.brinorix.test;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionErrors;
import org.json.JSONObject;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.models.timeline.DiscussionSaveModelSaveImpl;
import com.brinorix.mi.process.ContentProcess;
import com.brinorix.mi.process.DashboardProcess;
import com.brinorix.mi.report.ReportFixture;
import com.brinorix.mi.timeline.process.DiscussionGroupProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.web.form.TimelineForm;
import com.brinorix.util.DBAction;

/**
 * Content for the tests of the pages that show it, made by the application's own processes in
 * the session of a logged-on client.
 */
public class Content {

	/** A client logged on as the administrator once the categories of ReportFixture exist (new content goes in them). */
	public static WebApp.Client admin() throws Exception {
		ReportFixture.create();
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		return client;
	}

	/** The first column of the rows the query finds in the repository, joined by commas. */
	public static String query(String sql, Object... params) throws Exception {
		DBAction db = new DBAction();
		try {
			java.sql.PreparedStatement ps = db.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			java.sql.ResultSet rs = ps.executeQuery();
			StringBuilder sb = new StringBuilder();
			while (rs.next())
				sb.append(sb.length() > 0 ? "," : "").append(rs.getString(1));
			return sb.toString();
		} finally {
			db.disconnect();
		}
	}

	/** A new published dashboard on the tabs of the client's user, made as DashboardProcess makes a tab; its id. */
	public static Integer dashboard(WebApp.Client client, String name) throws Exception {
		client.get("/MIPreDashboard.i4");
		HttpSession session = client.session();
		MIForm form = (MIForm) session.getAttribute("MIForm");
		SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
		ActionErrors errors = DashboardProcess.createTab(form, sessionBean, "TAB");
		if (errors != null)
			throw new IllegalStateException(errors.toString());
		form.getRgb().setShortDescription(name);
		form.getRgb().setStatusCode("OPEN");
		errors = DashboardProcess.saveReportGroup(null, form.getRgb(), sessionBean);
		if (errors != null)
			throw new IllegalStateException(errors.toString());
		return form.getRgb().getGroupId();
	}

	/** Loads the content the client's user may see into the session's form, as the browse page's full search (an AJAX request) does. */
	public static void loadBrowseItems(WebApp.Client client) throws Exception {
		HttpSession session = client.session();
		MIForm form = (MIForm) session.getAttribute("MIForm");
		form.setContentItems(ContentProcess.loadContentItems(null, form.getRecentReports(), (SessionBean) session.getAttribute("SessionData"), null));
	}

	/** A new open discussion group with the client's user as its administrator, saved as the timeline page's save does; its id. */
	public static int discussion(WebApp.Client client, String name) throws Exception {
		client.get("/MITimelineEntry.i4");
		HttpSession session = client.session();
		JSONObject group = new JSONObject().put("name", name).put("description", "about " + name).put("accessCode", "GLOBAL")
				.put("memberAccessList", new org.json.JSONArray().put(new JSONObject().put("accessLevel", "ADMINISTRATOR")
						.put("subjectType", "PERSON").put("subjectId", 2)));
		return DiscussionGroupProcess.applyModel(DiscussionSaveModelSaveImpl.fromJson(group.toString()),
				(TimelineForm) session.getAttribute("TimelineForm"), (SessionBean) session.getAttribute("SessionData")).getGroupId();
	}
}
