/*
 * Checks ChartDataGenerator.getChartDataForReport against a local HTTP server that answers every
 * call on the administration service path with a SOAP SUCCESS response listing the static rows.
 * Class setup starts the server on a free loopback port and points the static CLIParamenters
 * address at it by reflection, and teardown restores the earlier address. Each test sets rows
 * before calling the generator, then compares each chart's id, type, order and sorted fields.
 */
package com.zaldetra.bhd.smartreporting.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.zaldetra.bhd.cli.CLIParamenters;
import com.zaldetra.bhd.smartreporting.dto.Chart;
import com.zaldetra.bhd.smartreporting.dto.ChartField;
import com.zaldetra.bhd.smartreporting.services.YFServices;

/** The charts the tool writes for a report, from the chart rows the administration service's metadata query answers. */
public class ChartDataGeneratorTest {

	private static HttpServer server;
	/**
	 * Read by the handler on every request, so a test must assign it before calling the generator;
	 * a null value is sent as a nil item.
	 */
	private static String[][] rows;
	/**
	 * The address values held before class setup, put back once all tests have run.
	 */
	private static Object[] given;

	@BeforeClass
	public static void answerTheMetadataQueryWithTheRows() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(YFServices.YF_ADMINISTRATION_SERVICE, exchange -> {
			// The request body is read but never inspected, so every call gets the same rows
			// whatever was asked.
			exchange.getRequestBody().readAllBytes();
			StringBuffer items = new StringBuffer();
			for (String[] row : rows) {
				// Each row becomes one ReportRow whose dataValue declares a string array of
				// row.length items.
				items.append("<item xsi:type=\"ns1:ReportRow\"><dataValue xsi:type=\"soapenc:Array\" soapenc:arrayType=\"xsd:string[" + row.length + "]\">");
				for (String value : row)
					items.append(value == null ? "<item xsi:nil=\"true\"/>" : "<item>" + value + "</item>");
				items.append("</dataValue></item>");
			}
			byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
					+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
					+ " xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:ns1=\"AdministrationService\"><soapenv:Body>"
					+ "<ns1:remoteAdministrationCallResponse soapenv:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
					+ "<remoteAdministrationCallReturn xsi:type=\"ns1:AdministrationServiceResponse\"><statusCode xsi:type=\"xsd:string\">SUCCESS</statusCode>"
					+ "<queryResults xsi:type=\"soapenc:Array\" soapenc:arrayType=\"ns1:ReportRow[" + rows.length + "]\">" + items + "</queryResults>"
					+ "</remoteAdministrationCallReturn></ns1:remoteAdministrationCallResponse></soapenv:Body></soapenv:Envelope>").getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			// The body is fully built first, so its exact length can go into the response headers.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Host, port, context and secure flag, in the same order as the names in setAddress.
		given = setAddress(new Object[] { "127.0.0.1", server.getAddress().getPort(), "", false });
	}

	@AfterClass
	public static void stop() throws Exception {
		setAddress(given);
		server.stop(0);
	}

	/**
	 * Sets the server address of the tool's arguments, which stay static, and returns the one set
	 * before; a parse would keep every other argument too.
	 */
	private static Object[] setAddress(Object[] values) throws Exception {
		// Each values[i] is written to the static field named names[i], and the field's previous
		// value is kept at the same index.
		String[] names = { "host", "port", "context", "secure" };
		Object[] before = new Object[names.length];
		for (int i = 0; i < names.length; i++) {
			Field field = CLIParamenters.class.getDeclaredField(names[i]);
			field.setAccessible(true);
			before[i] = field.get(null);
			field.set(null, values[i]);
		}
		return before;
	}

	private static String describe(Chart chart) {
		// A TreeSet sorts the field strings, so the comparison does not depend on the order the
		// generator adds fields to a chart.
		TreeSet<String> fields = new TreeSet<>();
		for (ChartField f : chart.getChartFields())
			fields.add(f.getAxisLcation() + " " + f.getShortDescription() + " " + f.getColumnName() + " " + f.getColumnHeading() + " " + f.getDatatype() + " "
					+ f.getOutputLocation() + " " + f.getFieldType());
		return chart.getId() + " " + chart.getType() + " " + chart.getOrder() + " " + fields;
	}

	@Test
	public void theFieldsOfEachChartGatherUnderItInChartOrderWithTheirAggregate() throws Exception {
		// From the third column on, each row carries chart id, type and order, then heading,
		// datatype, output location, field type, aggregate, axis location, description and column
		// name. Aggregate SUM wraps the description and column as SUM(Amount) and SUM(AMOUNT),
		// while a null aggregate leaves them bare. Chart 5, with order 1, is expected before chart
		// 4, with order 2.
		rows = new String[][] {
				{ "9", "21", "5", "BAR", "1", "Area", "VARCHAR", "GROUP", "DIMENSION", null, "X", "Region", "REGION" },
				{ "9", "22", "5", "BAR", "1", "Total", "DECIMAL", "DETAIL", "METRIC", "SUM", "Y", "Amount", "AMOUNT" },
				{ "9", "23", "4", "PIE", "2", "Count", "INTEGER", "DETAIL", "METRIC", "COUNT", "VALUE", "Order", "ORDERID" } };
		List<String> charts = new ArrayList<>();
		for (Chart chart : new ChartDataGenerator().getChartDataForReport(9, "Sales"))
			charts.add(describe(chart));
		assertEquals("[5 BAR 1 [X Region REGION Area VARCHAR GROUP DIMENSION, Y SUM(Amount) SUM(AMOUNT) Total DECIMAL DETAIL METRIC],"
				+ " 4 PIE 2 [VALUE COUNT(Order) COUNT(ORDERID) Count INTEGER DETAIL METRIC]]", charts.toString());
	}

	@Test
	public void chartsOfTheSameOrderAreAllKept() throws Exception {
		// Both rows carry chart order 1 but different chart ids, and two charts are expected, so
		// charts must not be merged by order alone.
		rows = new String[][] {
				{ "9", "21", "5", "BAR", "1", "Area", "VARCHAR", "GROUP", "DIMENSION", null, "X", "Region", "REGION" },
				{ "9", "23", "4", "PIE", "1", "Count", "INTEGER", "DETAIL", "METRIC", "COUNT", "VALUE", "Order", "ORDERID" } };
		assertEquals(2, new ChartDataGenerator().getChartDataForReport(9, "Sales").size());
	}

	@Test
	public void aReportWithoutChartsHasNone() throws Exception {
		// An empty row array yields a SUCCESS response with a zero-length queryResults array, and
		// the generator must return an empty list.
		rows = new String[0][];
		assertTrue(new ChartDataGenerator().getChartDataForReport(9, "Sales").isEmpty());
	}
}
