package com.brinorix.mi.report;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportSourceFilterBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportSourceFilterManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.models.report.ReportDefinitionModelImpl;
import com.brinorix.mi.process.ReportDefinitionProcess;
import com.brinorix.mi.process.ReportSaveProcess;
import com.brinorix.mi.process.UserReportAccessCheckProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.test.WebApp;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;

/**
 * A report on a view whose REGION column carries the source's access filter AREA (a code of its
 * own: the source filter task of TasksTest gives the administrator values of REGION), run by a
 * user restricted to North.
 */
public class ReportAccessTest {

	@Test
	public void accessFilterLimitsTheRowsToTheRequestorsValues() throws Exception {
		ReportFixture.create();
		Integer view, person = 9501;
		DBAction action = new DBAction();
		try {
			// a view over SALES whose REGION field carries the access filter, as the view fields page stores it
			view = ReportFixture.view(action, "SALES", "Sales by access");
			ReportFieldTemplateBean region = ReportFixture.field(action, view, "SALES", "REGION", "Region", "DIMENSION", "VARCHAR", "TEXT", 1);
			ReportFixture.field(action, view, "SALES", "AMOUNT", "Amount", "MEASURE", "INTEGER", "NUMERIC", 2);
			region.setAccessFilterCode("AREA");
			new ReportFieldTemplateManager().updateReportFieldTemplate(action, region);
			action.commit();
		} finally {
			action.disconnect();
		}
		// a second user of organisation 1 (as AdminAjax stores one), with the administrator's password, allowed North only
		update("INSERT INTO Person (IpPerson, FirstName, LastName, FullName, Status, LocalTimeZoneCode, PreferredLanguageCode) VALUES (?, 'North', 'Seller', 'North Seller', 'ACTIVE', 'GMT', 'EN')", person);
		update("INSERT INTO IpRltshp (IpRltshpId, IpParent, IpChild, RltshpTypeCode, StartDate, EndDate) VALUES (?, 1, ?, 'STAFFMEMBER', DATE '2000-01-01', DATE '9999-12-31')", person, person);
		update("INSERT INTO StaffMemberRole (IpEmployee, IpEmployer, IpAccessOrg, RoleCode, StartDate, EndDate) VALUES (?, 1, 1, 'ADMIN', DATE '2000-01-01', DATE '9999-12-31')", person);
		update("INSERT INTO IpClass (IpClassId, IpId, EmailLeft, EmailRight, Password, StartDate, EndDate, PasswordAccessAttempts, PasswordExpired)"
				+ " SELECT ?, ?, 'north', 'localhost', Password, StartDate, EndDate, 0, FALSE FROM IpClass WHERE IpId = 2", person, person);
		update("INSERT INTO IpContact (IpId, ContactTypeCode, ContactCode, EmailAddress, PreferredContact) VALUES (?, 'EMAIL', 'EMAIL', 'north@localhost', TRUE)", person);
		grant(person, "North");
		// the administrator builds the report after the view exists (its session reads its rights at logon)
		ReportFixture.Session admin = new ReportFixture.Session();
		admin.newReport("{\"viewId\":" + view + "}");
		ReportWrapperBean report = ((MIForm) admin.session().getAttribute("MIForm")).getRwb();
		StringBuilder fields = new StringBuilder();
		for (ReportFieldTemplateBean t : report.getReportFieldTemplates().values())
			fields.append(fields.length() == 0 ? "" : ",").append("{\"fieldTemplateId\":" + t.getFieldTemplateId() + ",\"outputLocation\":\"COLUMN\",\"sortOrder\":"
					+ t.getSortOrder() + "}");
		SessionBean session = (SessionBean) admin.session().getAttribute("SessionData");
		ReportDefinitionProcess.applyReportModel(report, ReportDefinitionModelImpl.fromJSON("{\"reportId\":" + report.getReportId()
				+ ",\"tableDisplay\":true,\"sourceFilters\":[\"AREA\"],\"fields\":[" + fields + "]}"), session);
		assertTrue(null == ReportSaveProcess.saveReport(report, session));
		admin.get("/MIPreReportOutput.i4");
		// the administrator has no values of AREA: he may see no rows
		String page = admin.run();
		assertTrue(page, page.contains("<tbody></tbody></table><p>0 rows.</p>"));
		String sql = admin.submit("/MIReportInfo.i4", "action", "sql", "reportId", admin.reportId.toString());
		assertTrue(sql, sql.contains("FROM SALES WHERE 1 = 0"));
		// the user allowed North runs the same report
		ReportFixture.Session north = new ReportFixture.Session();
		north.post("/Logon.i4", "email", "north@localhost", "password", WebApp.SETTINGS.getProperty("admin.password"), "clientReferenceId", "");
		north.get("/MIRunReport.i4?reportId=" + admin.reportId);
		north.get("/MIPreReportOutput.i4");
		page = north.run();
		assertTrue(page, page.contains("<td>North</td><td>5</td>") && page.contains("<td>North</td><td>10</td>") && page.contains("2 rows."));
		sql = north.submit("/MIReportInfo.i4", "action", "sql", "reportId", admin.reportId.toString());
		assertTrue(sql, sql.contains("FROM SALES WHERE \"REGION\" IN ('North')"));
		// the wildcard of the system parameter SOURCEFILTERWILDCARD (no page sets it), given to the administrator, lifts the restriction
		update("INSERT INTO Configuration (IpOrg, ConfigTypeCode, ConfigCode, ConfigData) VALUES (1, 'SYSTEM', 'SOURCEFILTERWILDCARD', 'ALL')");
		OrgCache.getInstance().refreshCache(null, OrgCache.CacheType.PARAMETER);
		grant(2, "ALL");
		admin.get("/MIPreReportOutput.i4");
		page = admin.run();
		assertTrue(page, page.contains("<td>South</td><td>20</td>") && page.contains("3 rows."));
	}

	@Test
	public void aPersonWithNoGrantOnAViewOpenOnlyByGrantMayNotReadItsReports() throws Exception {
		ReportFixture.create();
		Integer restricted;
		DBAction action = new DBAction();
		try {
			// a view open only to those granted it (access code ACCESSLEVEL)
			restricted = ReportFixture.view(action, "SALES", "Sales by grant");
			ReportViewBean view = new ReportViewManager().selectReportView(action, restricted);
			view.setAccessCode("ACCESSLEVEL");
			new ReportViewManager().updateReportView(action, view);
			action.commit();
		} finally {
			action.disconnect();
		}
		// two shared reports of organisation 1, one on the open view and one on the view by grant
		Map<Integer, ReportHeaderBean> headers = new HashMap<Integer, ReportHeaderBean>();
		headers.put(1, header(1, ReportFixture.viewId));
		headers.put(2, header(2, restricted));
		// a person of organisation 1 with no grants at all
		UserReportAccessCheckProcess check = new UserReportAccessCheckProcess(null, headers.keySet(), headers, 1, 1, 9502, new ArrayList<AccessLevelBean>());
		assertTrue(check.checkReportAccess(null, 1));
		assertFalse(check.checkReportAccess(null, 2));
	}

	private static ReportHeaderBean header(Integer reportId, Integer viewId) {
		ReportHeaderBean header = new ReportHeaderBean();
		header.setReportId(reportId);
		header.setViewId(viewId);
		header.setIpOrg(1);
		header.setReportStatusCode("OPEN");
		header.setExternalAccessCode("CORPORATE");
		header.setActionFamilyCode("JAVA");
		header.setCategoryCode("NOCATEGORY");
		return header;
	}

	/** An access filter entry of the sales source: the person may see the region. */
	private static void grant(Integer person, String region) throws Exception {
		DBAction action = new DBAction();
		try {
			ReportSourceFilterBean entry = new ReportSourceFilterBean();
			entry.setSourceId(ReportFixture.sourceId);
			entry.setIpPerson(person);
			entry.setInternalRefType("AREA");
			entry.setInternalRefId(region);
			new ReportSourceFilterManager().insertReportSourceFilter(action, entry);
			action.commit();
		} finally {
			action.disconnect();
		}
	}

	private static void update(String sql, Object... params) throws Exception {
		DBAction action = new DBAction();
		try {
			java.sql.PreparedStatement ps = action.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ps.executeUpdate();
			action.commit();
		} finally {
			action.disconnect();
		}
	}
}
