/*
 * Checks how CalculatedFieldsParser.normalizeQueryWithCalFieldNames gives each select-list column
 * an alias. It also checks that the report's calculated-column mappings record the display name
 * behind every alias matched to a report field. The field helper adds a field the way the metadata
 * queries build one, with equal display and column names and a lower-case column-map entry. Each
 * test then feeds in a SELECT and compares both the rewritten list and the mappings.
 */
package com.zaldetra.bhd.dashboards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import com.zaldetra.bhd.smartreporting.dto.Report;
import com.zaldetra.bhd.smartreporting.dto.ReportField;

/** The column aliases the tool gives a report's select list, with a report as the metadata queries build it. */
public class CalculatedFieldsParserTest {

	/**
	 * A fresh Report for each test, since JUnit creates a new instance of the class for every test
	 * method.
	 */
	private final Report report = new Report();

	private void field(String name, String aggregation, String formula) {
		ReportField field = new ReportField();
		field.setColDispName(name);
		field.setColumnName(name);
		field.setAggregationFunction(aggregation);
		field.setCalFieldFormula(formula);
		report.getReportField().add(field);
		// The column map is keyed by the lower-case name and holds "The " plus the name, which is
		// why an aggregated field's mapping reads, for example, SUM(The Amount).
		report.getColumnMap().put(name.toLowerCase(), "The " + name);
	}

	@Test
	public void theSelectListIsSplitAtItsOwnCommasOnly() throws Exception {
		// The commas inside ROUND(...) and in the WHERE list do not split columns, so exactly two
		// columns get FN1 and FN2, and DISTINCT is left out of the output. With no report fields,
		// nothing is mapped.
		assertEquals("ROUND(`T`.`a`, 2) AS FN1, `T`.`b` AS FN2",
				CalculatedFieldsParser.normalizeQueryWithCalFieldNames(report, "SELECT DISTINCT ROUND(`T`.`a`, 2), `T`.`b` FROM T WHERE x IN (1, 2)").trim());
		assertTrue(report.getCalColumnMappings().isEmpty());
	}

	@Test
	public void anAggregatedFieldIsNamedByItsAggregateAndColumn() throws Exception {
		field("Amount", "SUM", null);
		// The first column matches the SUM field on Amount and gets CF1. The unmatched second
		// column gets FN2, so the number follows the column's position.
		assertEquals("SUM(`Sales`.`Amount`) AS CF1, `Sales`.`Region` AS FN2",
				CalculatedFieldsParser.normalizeQueryWithCalFieldNames(report, "SELECT SUM(`Sales`.`Amount`), `Sales`.`Region` FROM Sales"));
		assertEquals(Collections.singletonMap("CF1", "SUM(The Amount)"), report.getCalColumnMappings());
	}

	@Test
	public void aCalculatedFieldIsFoundByItsFieldsAndValuesWithHyphenatedDatesAsSlashes() throws Exception {
		field("Late", "AVG", "ARITHMETIC[FIELD[11],-,VALUE[2019-01-05]]");
		report.getRefFieldNames().put(11, Arrays.asList("ShipDate", "Ship Date"));
		// The formula refers to field template 11, whose names include ShipDate, and its VALUE
		// 2019-01-05 is looked for in the SQL as '2019/01/05'. The mapping joins the display name
		// and aggregate as Late_AVG, while the bare AVG(ShipDate) column stays FN2.
		assertEquals("AVG(`S`.`ShipDate` - '2019/01/05') AS CF1, AVG(`S`.`ShipDate`) AS FN2",
				CalculatedFieldsParser.normalizeQueryWithCalFieldNames(report, "SELECT AVG(`S`.`ShipDate` - '2019/01/05'), AVG(`S`.`ShipDate`) FROM S"));
		assertEquals(Collections.singletonMap("CF1", "Late_AVG"), report.getCalColumnMappings());
	}

	@Test
	public void aFunctionColumnKeepsTheQuerysAlias() throws Exception {
		field("Month", null, "monthname, ARJDBC[FIELD[11]]");
		report.getRefFieldNames().put(11, Arrays.asList("ShipDate"));
		// A column that already has an alias keeps it, here C7, and is mapped to the display name
		// Month. The test expects the next column to be FN1, not FN2.
		assertEquals("{fn MONTHNAME(`S`.`ShipDate`)} AS C7, `S`.`Region` AS FN1",
				CalculatedFieldsParser.normalizeQueryWithCalFieldNames(report, "SELECT {fn MONTHNAME(`S`.`ShipDate`)} AS C7, `S`.`Region` FROM S"));
		assertEquals(Collections.singletonMap("C7", "Month"), report.getCalColumnMappings());
	}

	@Test
	public void aCalculatedFieldWithoutAggregateTakesNoColumnThatStartsWithAnotherFieldsAggregate() throws Exception {
		field("Amount", "SUM", null);
		field("Late", null, "ARITHMETIC[FIELD[11],-,VALUE[5]]");
		report.getRefFieldNames().put(11, Arrays.asList("ShipDate"));
		// The first column begins with SUM, the aggregate of the Amount field, so the Late field,
		// which has no aggregate, does not claim it; it stays FN1. The bare expression becomes CF2
		// and maps to Late.
		assertEquals("SUM(`S`.`ShipDate` - 5) AS FN1, `S`.`ShipDate` - 5 AS CF2",
				CalculatedFieldsParser.normalizeQueryWithCalFieldNames(report, "SELECT SUM(`S`.`ShipDate` - 5), `S`.`ShipDate` - 5 FROM S"));
		assertEquals(Collections.singletonMap("CF2", "Late"), report.getCalColumnMappings());
	}
}
