package com.brinorix.mi.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.models.CalculatedFieldModel;
import com.brinorix.mi.models.report.ReportDefinitionModelImpl;
import com.brinorix.mi.process.ReportDefinitionProcess;
import com.brinorix.mi.process.ReportSaveProcess;
import com.brinorix.mi.web.form.MIForm;

/** The SQL the report generator makes for a report on a view, with a calculated field and a filter, run on the source. */
public class ReportSqlTest {

	static ReportFixture.Session report(String value) throws Exception {
		return report(value, false);
	}

	/**
	 * A report on the sales view showing REGION and the calculated field "Double" (AMOUNT * 2 as
	 * freehand SQL, or as the formula editor's elements), filtered on AMOUNT greater than the value,
	 * as the report editor's AJAX calls (refused without a licence) and the filter value popup
	 * leave it; its output page.
	 */
	static ReportFixture.Session report(String value, final boolean formula) throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		s.newReport("{\"viewId\":" + ReportFixture.viewId + "}");
		SessionBean session = (SessionBean) s.session().getAttribute("SessionData");
		ReportWrapperBean report = ((MIForm) s.session().getAttribute("MIForm")).getRwb();
		Integer region = null, amount = null;
		for (ReportFieldTemplateBean t : report.getReportFieldTemplates().values()) {
			if ("REGION".equals(t.getColumnName()))
				region = t.getFieldTemplateId();
			if ("AMOUNT".equals(t.getColumnName()))
				amount = t.getFieldTemplateId();
		}
		final JSONArray elements = new JSONArray("[[\"FIELD\",\"" + amount + "\"],[\"ARITHMETIC\",\"*\"],[\"VALUE\",\"2\"]]");
		// the calculated field editor's save
		ReportFieldTemplateBean calc = ReportDefinitionProcess.applyCalculatedFieldModel(report, new CalculatedFieldModel() {
			public Integer getFieldTemplateId() { return null; }
			public String getFieldName() { return "Double"; }
			public String getCalculatedFieldType() { return formula ? "CALCFIELDSIMPLE" : "SQLREPORT"; }
			public String getFieldType() { return "MEASURE"; }
			public JSONArray getFormula() { return formula ? elements : null; }
			public String getFormulaSQL() { return formula ? null : "AMOUNT * 2"; }
			public String getFunctionId() { return null; }
			@SuppressWarnings("rawtypes")
			public List getParameters() { return null; }
		}, session);
		// the report editor's saveReportDefinition
		ReportDefinitionProcess.applyReportModel(report, ReportDefinitionModelImpl.fromJSON("{\"reportId\":" + report.getReportId()
				+ ",\"tableDisplay\":true,\"fields\":[{\"fieldTemplateId\":" + region + ",\"outputLocation\":\"COLUMN\",\"sortOrder\":1},{\"fieldTemplateId\":"
				+ calc.getFieldTemplateId() + ",\"outputLocation\":\"COLUMN\",\"sortOrder\":2}],\"filters\":[{\"fieldTemplateId\":" + amount + ",\"sortOrder\":1}]}"),
				session);
		assertEquals(null, ReportSaveProcess.saveReport(report, session));
		s.get("/MIPreReportFilter.i4");
		// the filter value popup: a fixed value, not asked for at run time
		s.get("/MIReportFilterValue.i4?index=0");
		s.submit("/MIReportFilterValue.i4", "action", "submit", "editFilter.columnOperator", "GREATER", "editFilter.valueDataOne", value,
				"formatMap(USERPROMPT)", "FALSE");
		s.get("/MIPreReportOutput.i4");
		return s;
	}

	@Test
	public void calculatedFieldAndFilterAreInTheSqlAndItsRows() throws Exception {
		assertDoubled(report("6"));
	}

	@Test
	public void formulaFieldIsTurnedIntoTheSameSql() throws Exception {
		assertDoubled(report("6", true));
	}

	private static void assertDoubled(ReportFixture.Session s) throws Exception {
		String page = s.run();
		// the row of 5 is left out; the others doubled
		assertTrue(page, page.contains("<td>North</td><td>20</td>") && page.contains("<td>South</td><td>40</td>") && page.contains("2 rows."));
		String sql = s.submit("/MIReportInfo.i4", "action", "sql", "reportId", s.reportId.toString());
		assertTrue(sql, sql.contains("SELECT DISTINCT \"REGION\", (AMOUNT * 2) FROM SALES WHERE ((\"AMOUNT\" > 6))"));
	}

	@Test
	public void filterValueThatIsNoNumberIsReportedAsBadFilterData() throws Exception {
		String page = report("six").run();
		assertTrue(page, page.contains("<p class=\"errors\">RUN_FILTERDATA</p>"));
	}

	@Test
	public void reportWithoutFieldsIsReportedAsSuch() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		s.newReport("{\"viewId\":" + ReportFixture.viewId + "}");
		s.get("/MIPreReportOutput.i4");
		String page = s.run();
		// the generator's own error, not the general SQL error of the run
		assertTrue(page, page.contains("<p class=\"errors\">RUN_REPORTERROR</p>") && page.contains("No results yet."));
	}
}
