/*
 * Tests the report engine that BirtEngineLoader returns, against an HSQLDB database held in
 * memory. The data method fills one table once for all tests. Each test builds a one-parameter
 * design as XML text through design, and report loads it, points it at the database and gives the
 * parameter a prompt value. The test then runs the design through runReport and checks either the
 * rendered HTML or the run error. The prompt value must reach the query's single placeholder,
 * since the assertions depend on which rows pass the filter.
 */
package com.brinorix.mi.birt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.interfaces.birt.BirtEngine;
import com.brinorix.mi.interfaces.birt.BirtReport;
import com.brinorix.mi.interfaces.birt.BirtReportParameter;
import com.brinorix.mi.util.BinaryObject;
import com.brinorix.mi.util.BirtDataSet;
import com.brinorix.mi.util.BirtEngineLoader;

/**
 * The report-design engine as the application gets it from BirtEngineLoader: a small design with
 * one parameter loaded, pointed at an in-memory database, run with the parameter's prompt value and
 * rendered to HTML.
 */
public class BirtEngineTest {

	/**
	 * The same name reaches the same in-memory database from each connection in this JVM, so the
	 * table made in data is visible to the engine.
	 */
	private static final String URL = "jdbc:hsqldb:mem:designdata";

	/**
	 * Builds a design whose only parameter is named "min" plus the column, such as minId for
	 * column Id. It is bound at position 1 to the query "select NAME from table where column >= ?
	 * order by ID"; the >= is written as &gt;= because the query sits inside XML.
	 */
	private static String design(String table, String column, String type) {
		return "<report xmlns=\"http://www.eclipse.org/birt/2005/design\" version=\"3.2.23\"><parameters>"
				+ "<scalar-parameter name=\"min" + column + "\"><property name=\"dataType\">" + type + "</property></scalar-parameter></parameters>"
				+ "<data-sources><oda-data-source extensionID=\"org.eclipse.birt.report.data.oda.jdbc\" name=\"src\">"
				+ "<property name=\"odaDriverClass\">none</property></oda-data-source></data-sources>"
				+ "<data-sets><oda-data-set extensionID=\"org.eclipse.birt.report.data.oda.jdbc.JdbcSelectDataSet\" name=\"ds\">"
				+ "<property name=\"dataSource\">src</property><list-property name=\"parameters\"><structure><property name=\"name\">p1</property>"
				+ "<property name=\"paramName\">min" + column + "</property><property name=\"dataType\">" + type + "</property><property name=\"position\">1</property>"
				+ "<property name=\"isInput\">true</property></structure></list-property>"
				+ "<xml-property name=\"queryText\">select NAME from " + table + " where " + column + " &gt;= ? order by ID</xml-property></oda-data-set></data-sets>"
				+ "<body><table name=\"t\"><property name=\"dataSet\">ds</property><list-property name=\"boundDataColumns\"><structure>"
				+ "<property name=\"name\">NAME</property><expression name=\"expression\">dataSetRow[\"NAME\"]</expression></structure></list-property>"
				+ "<column/><detail><row><cell><data><property name=\"resultSetColumn\">NAME</property></data></cell></row></detail></table></body></report>";
	}

	/**
	 * Runs once before all tests and makes three rows with IDs 1 to 3, each later row with a later
	 * date.
	 */
	@BeforeClass
	public static void data() throws Exception {
		// Closing the connection here leaves the table in the in-memory database for the engine's
		// own connections.
		try (Connection c = DriverManager.getConnection(URL, "SA", ""); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE NAMES (ID INTEGER, NAME VARCHAR(20), MADE DATE)");
			s.execute("INSERT INTO NAMES VALUES (1, 'one', DATE '2024-01-10'), (2, 'two', DATE '2024-02-10'), (3, 'three', DATE '2024-03-10')");
		}
	}

	/** Loads a design, points it at the database and gives the report its parameter with a prompt value. */
	private static ReportWrapperBean report(BirtEngine engine, String table, String minId) throws Exception {
		// The integer column Id is the default filter, so a min of "2" keeps rows two and three.
		return report(engine, table, "Id", "integer", minId);
	}

	private static ReportWrapperBean report(BirtEngine engine, String table, String column, String type, String min) throws Exception {
		BirtReport design = engine.loadBirtReport(new ByteArrayInputStream(design(table, column, type).getBytes("UTF-8")));
		// Gives the loaded design the JDBC driver, URL and account of the test database.
		engine.convertReport(design, "org.hsqldb.jdbc.JDBCDriver", URL, "SA", "");
		ReportWrapperBean rwb = new ReportWrapperBean();
		rwb.setBirtReport(design);
		ReportHeaderBean header = new ReportHeaderBean();
		header.setReportId(1);
		rwb.setReportHeader(header);
		List<BirtReportParameter> parameters = engine.getReportParameters(design);
		// The filters map, keyed by parameter id, holds the design's only parameter.
		rwb.setFilters(Collections.singletonMap(parameters.get(0).getParameterId(), parameters.get(0)));
		ReportFilterBean prompt = new ReportFilterBean();
		prompt.setValueDataOne(min);
		// The prompt value is stored under that same parameter id, so the run can find it for that
		// parameter.
		rwb.setAltPromptFilter(parameters.get(0).getParameterId(), prompt);
		return rwb;
	}

	@Test
	public void listsTheParametersAndRunsTheDesignToHtml() throws Exception {
		BirtEngine engine = BirtEngineLoader.getBirtEngine();
		assertTrue(BirtEngineLoader.isBirtSupported());
		ReportWrapperBean rwb = report(engine, "NAMES", "2");
		BirtReportParameter p = (BirtReportParameter) rwb.getFilters().values().iterator().next();
		// The engine must report the name built by design, id 1 and the upper-case type INTEGER.
		assertEquals("minId 1 INTEGER", p.getName() + " " + p.getParameterId() + " " + p.getDataType());

		BirtDataSet data = (BirtDataSet) engine.runReport(rwb.getBirtReport(), rwb);
		// The SQL the run used is expected to start with the design's query text.
		assertTrue(data.getSql(), data.getSql().startsWith("select NAME from NAMES"));
		rwb.setDataSet(data);
		assertEquals(1, engine.getReportPageCount(data));
		String html = engine.exportReportHtml(rwb, new HashMap<String, BinaryObject>(), "MIReportImage.i4?", true, null);
		assertTrue(html, html.contains("two") && html.contains("three"));
		// Looks for "one" as cell text between tags, so the letters elsewhere in the markup do not
		// count.
		assertFalse(html, html.contains(">one<"));
	}

	@Test
	public void dateParameterTakesThePromptValue() throws Exception {
		BirtEngine engine = BirtEngineLoader.getBirtEngine();
		// The prompt is a plain date string for both types, and the filter must drop the row with
		// the earliest date.
		for (String type : new String[] { "date", "dateTime" }) {
			ReportWrapperBean rwb = report(engine, "NAMES", "Made", type, "2024-02-10");
			rwb.setDataSet((BirtDataSet) engine.runReport(rwb.getBirtReport(), rwb));
			String html = engine.exportReportHtml(rwb, new HashMap<String, BinaryObject>(), "MIReportImage.i4?", true, null);
			assertTrue(type + html, html.contains("two") && html.contains("three"));
			assertFalse(type + html, html.contains(">one<"));
		}
	}

	@Test
	public void queryErrorIsARunError() throws Exception {
		BirtEngine engine = BirtEngineLoader.getBirtEngine();
		// Table MISSING does not exist, so the query fails; runReport then returns null and
		// records RUN_SQLERROR on the wrapper.
		ReportWrapperBean rwb = report(engine, "MISSING", "1");
		assertNull(engine.runReport(rwb.getBirtReport(), rwb));
		assertEquals(ReportWrapperBean.RunError.RUN_SQLERROR, rwb.getRunError());
	}
}
