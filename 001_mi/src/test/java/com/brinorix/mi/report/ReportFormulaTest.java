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

/** A calculated field of the formula kind (the editor's elements, not SQL) in a report on a view. */
public class ReportFormulaTest {

	@Test
	public void formulaFieldIsTurnedIntoSqlAndItsRows() throws Exception {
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
		// the calculated field editor's save of the formula AMOUNT * 2
		final JSONArray formula = new JSONArray("[[\"FIELD\",\"" + amount + "\"],[\"ARITHMETIC\",\"*\"],[\"VALUE\",\"2\"]]");
		ReportFieldTemplateBean calc = ReportDefinitionProcess.applyCalculatedFieldModel(report, new CalculatedFieldModel() {
			public Integer getFieldTemplateId() { return null; }
			public String getFieldName() { return "Double"; }
			public String getCalculatedFieldType() { return "CALCFIELDSIMPLE"; }
			public String getFieldType() { return "MEASURE"; }
			public JSONArray getFormula() { return formula; }
			public String getFormulaSQL() { return null; }
			public String getFunctionId() { return null; }
			@SuppressWarnings("rawtypes")
			public List getParameters() { return null; }
		}, session);
		ReportDefinitionProcess.applyReportModel(report, ReportDefinitionModelImpl.fromJSON("{\"reportId\":" + report.getReportId()
				+ ",\"tableDisplay\":true,\"fields\":[{\"fieldTemplateId\":" + region + ",\"outputLocation\":\"COLUMN\",\"sortOrder\":1},{\"fieldTemplateId\":"
				+ calc.getFieldTemplateId() + ",\"outputLocation\":\"COLUMN\",\"sortOrder\":2}],\"filters\":[{\"fieldTemplateId\":" + amount + ",\"sortOrder\":1}]}"),
				session);
		assertEquals(null, ReportSaveProcess.saveReport(report, session));
		s.get("/MIPreReportFilter.i4");
		s.get("/MIReportFilterValue.i4?index=0");
		s.submit("/MIReportFilterValue.i4", "action", "submit", "editFilter.columnOperator", "GREATER", "editFilter.valueDataOne", "6",
				"formatMap(USERPROMPT)", "FALSE");
		s.get("/MIPreReportOutput.i4");
		String page = s.run();
		assertTrue(page, page.contains("<td>North</td><td>20</td>") && page.contains("<td>South</td><td>40</td>") && page.contains("2 rows."));
		String sql = s.submit("/MIReportInfo.i4", "action", "sql", "reportId", s.reportId.toString());
		assertTrue(sql, sql.contains("SELECT DISTINCT \"REGION\", (AMOUNT * 2) FROM SALES WHERE ((\"AMOUNT\" > 6))"));
	}
}
