package com.brinorix.mi.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.models.report.ReportDefinitionModelImpl;
import com.brinorix.mi.process.ReportDefinitionProcess;
import com.brinorix.mi.process.ReportSaveProcess;
import com.brinorix.mi.web.action.MIReportOutputAjaxAction;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.report.ReportContext;
import com.brinorix.report.component.ReportComponent;
import com.brinorix.report.render.HtmlComponentRenderer;
import com.brinorix.report.render.options.RenderOptions;
import com.brinorix.report.render.options.ReportOutputRenderOptions;
import com.brinorix.test.SourceView;
import com.brinorix.util.DBAction;

/**
 * Drill down on a report on a view of its own over SHOPS (COUNTRY, CITY, AMOUNT), whose COUNTRY
 * field drills down to CITY: the output page's drill link and drill up, run on the source.
 */
public class ReportDrillTest {

	private static Integer shops, country;

	/** The view: France Paris 5, France Lyon 7, France Paris 3, Italy Rome 20; COUNTRY drills down to CITY. */
	static synchronized Integer shops() throws Exception {
		if (shops != null)
			return shops;
		ReportFixture.create();
		try (Connection c = DriverManager.getConnection(SourceView.DATA_URL, "SA", ""); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE SHOPS (COUNTRY VARCHAR(10), CITY VARCHAR(10), AMOUNT INTEGER)");
			s.execute("INSERT INTO SHOPS VALUES ('France', 'Paris', 5), ('France', 'Lyon', 7), ('France', 'Paris', 3), ('Italy', 'Rome', 20)");
		}
		DBAction action = new DBAction();
		try {
			Integer view = ReportFixture.view(action, "SHOPS", "Shops");
			ReportFieldTemplateBean city = ReportFixture.field(action, view, "SHOPS", "CITY", "CITY", "DIMENSION", "VARCHAR", "TEXT", 2);
			ReportFieldTemplateBean top = ReportFixture.field(action, view, "SHOPS", "COUNTRY", "COUNTRY", "DIMENSION", "VARCHAR", "TEXT", 1);
			ReportFixture.field(action, view, "SHOPS", "AMOUNT", "AMOUNT", "MEASURE", "INTEGER", "NUMERIC", 3);
			// COUNTRY drills down to CITY, as the view builder's hierarchy step stores it
			top.setChildFieldTemplateId(city.getFieldTemplateId());
			top.setHierarchyLevel(1);
			new ReportFieldTemplateManager().updateReportFieldTemplate(action, top);
			country = top.getFieldTemplateId();
			action.commit();
			return shops = view;
		} finally {
			action.disconnect();
		}
	}

	/** A drill down report showing COUNTRY and SUM(AMOUNT), saved as the report editor leaves it; its output page. */
	static ReportFixture.Session report() throws Exception {
		Integer view = shops();
		// the view made before the log on, whose view access it reads
		ReportFixture.Session s = new ReportFixture.Session();
		s.newReport("{\"viewId\":" + view + "}");
		SessionBean session = (SessionBean) s.session().getAttribute("SessionData");
		ReportWrapperBean report = ((MIForm) s.session().getAttribute("MIForm")).getRwb();
		String fields = "{\"fieldTemplateId\":COUNTRY,\"outputLocation\":\"COLUMN\",\"sortOrder\":1},"
				+ "{\"fieldTemplateId\":AMOUNT,\"outputLocation\":\"COLUMN\",\"sortOrder\":2,\"aggregationType\":\"SUM\"}";
		for (ReportFieldTemplateBean t : report.getReportFieldTemplates().values())
			fields = fields.replace(t.getColumnName(), String.valueOf(t.getFieldTemplateId()));
		ReportDefinitionProcess.applyReportModel(report, ReportDefinitionModelImpl.fromJSON("{\"reportId\":" + report.getReportId()
				+ ",\"tableDisplay\":true,\"drillType\":\"DRILLDOWN\",\"fields\":[" + fields + "],\"filters\":[]}"), session);
		assertEquals(null, ReportSaveProcess.saveReport(report, session));
		s.get("/MIPreReportOutput.i4");
		return s;
	}

	/**
	 * The output page's script on a report link or drill up, as the AJAX call's handleReportAction
	 * hands it on (the call itself is refused without a licence); the rows of the run after it.
	 */
	private static String link(ReportFixture.Session s, String json) throws Exception {
		new Ajax().link(s, new JSONObject(json));
		return s.run();
	}

	private static class Ajax extends MIReportOutputAjaxAction {
		void link(ReportFixture.Session s, JSONObject json) throws Exception {
			applyLink(s.session(), getContext(s.session(), s.reportId.toString()), json.getString("linkType"), json.optString("linkData", null), json);
		}

		/** The report's output as the output model renders it for the page. */
		String html(ReportFixture.Session s) {
			ReportContext context = getContext(s.session(), s.reportId.toString());
			RenderOptions options = new ReportOutputRenderOptions(s.session(), context);
			HtmlComponentRenderer renderer = new HtmlComponentRenderer(context, options, null);
			renderer.render(ReportComponent.create(context, options));
			return renderer.getHtml();
		}
	}

	@Test
	public void drillIntoACountryShowsItsCitiesAndDrillUpTheCountries() throws Exception {
		ReportFixture.Session s = report();
		String page = s.run();
		assertTrue(page, page.contains("<td>France</td><td>15</td>") && page.contains("<td>Italy</td><td>20</td>") && page.contains("2 rows."));
		// the country cell's drill link, as the output model renders it: the template and the value drilled into
		String html = new Ajax().html(s);
		Matcher m = Pattern.compile("data-link-type=\"drilldown\" data-link-data=\"([^\"]*)\">France<").matcher(html);
		assertTrue(html, m.find());
		assertEquals("{\"t\":" + country + ",\"v\":\"France\"}", new String(Base64.getDecoder().decode(m.group(1)), StandardCharsets.UTF_8));
		page = link(s, "{\"type\":\"link\",\"linkType\":\"drilldown\",\"linkData\":\"" + m.group(1) + "\"}");
		assertTrue(page, page.contains("<td>Paris</td><td>8</td>") && page.contains("<td>Lyon</td><td>7</td>") && page.contains("2 rows."));
		// the cities, the last level, drill no further
		html = new Ajax().html(s);
		assertTrue(html, html.contains("Paris") && !html.contains("drilldown"));
		String sql = s.submit("/MIReportInfo.i4", "action", "sql", "reportId", s.reportId.toString());
		assertTrue(sql, sql.contains("SELECT \"CITY\", SUM(\"AMOUNT\") FROM SHOPS WHERE \"COUNTRY\" = 'France' GROUP BY \"CITY\""));
		// drill up: the countries again
		page = link(s, "{\"type\":\"link\",\"linkType\":\"drillUp\"}");
		assertTrue(page, page.contains("<td>France</td><td>15</td>") && page.contains("<td>Italy</td><td>20</td>") && page.contains("2 rows."));
	}
}
