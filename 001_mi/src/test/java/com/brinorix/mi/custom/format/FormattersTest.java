/*
 * Checks the custom formatters: the formatter helper looks one up in CustomFormatterList by its
 * full class name in this package and sets its parameters as text pairs, and render then turns a
 * value into text or HTML. Most tests go through sql, which renders a formula of TYPE[value]
 * tokens with CalculateFieldSQLFormatter and compares the SQL it gives. Tests that resolve
 * reference codes or field ids of a view build the report fixture first, since the expected values
 * come from its data.
 */
package com.brinorix.mi.custom.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.brinorix.mi.interfaces.CustomFormatter;
import com.brinorix.mi.report.ReportFixture;
import com.brinorix.mi.util.CustomFormatterList;
import com.brinorix.test.SourceView;

/**
 * The custom formatters, taken from CustomFormatterList by class name (or as the default of a
 * native type) and given their parameter values as text, formatting values; among them the
 * formatter of part 003 that shows the SQL of a calculated field.
 */
public class FormattersTest {

	private static CustomFormatter formatter(String name, String... params) {
		CustomFormatter f = CustomFormatterList.getInstance().getCustomFormatter(FormattersTest.class.getPackage().getName() + "." + name);
		for (int i = 0; i < params.length; i += 2)
			f.setParameterValue(params[i], params[i + 1]);
		return f;
	}

	private static String sql(String formula) throws Exception {
		// The formula is rendered as text; the result is the SQL, or null for text with no tokens.
		return formatter("CalculateFieldSQLFormatter").render(formula, CustomFormatter.RENDER_TEXT);
	}

	@Test
	public void listsTheFormattersOfANativeType() {
		List<String> text = new ArrayList<String>();
		// Formatters are listed by the code of their native type, and only membership is checked;
		// the default for type 1 must be NumericFormatter.
		for (CustomFormatter f : CustomFormatterList.getInstance().getCustomFormatters(2))
			text.add(f.getClass().getSimpleName());
		assertTrue(text.toString(), text.contains("TextFormatter") && text.contains("CalculateFieldSQLFormatter"));
		assertEquals("NumericFormatter", CustomFormatterList.getInstance().getDefaultFormatter(1).getClass().getSimpleName());
	}

	@Test
	public void numbersWithDecimalPlacesSeparatorsAndPrefix() throws Exception {
		CustomFormatter f = CustomFormatterList.getInstance().getDefaultFormatter(1);
		f.setParameterValue("DECIMALPLACES", "1");
		f.setParameterValue("PREFIX", "$");
		f.setParameterValue("ROUNDINGMODE", "ROUNDDOWN");
		// ROUNDDOWN cuts -1234.56 toward zero to -1234.5, the grouping comma is added and the
		// prefix goes before the minus sign.
		assertEquals("$-1,234.5", f.render(new BigDecimal("-1234.56"), CustomFormatter.RENDER_TEXT));
	}

	@Test
	public void datesInAPatternOfTheUsersOwn() throws Exception {
		CustomFormatter f = formatter("DateFormatter", "DATEFORMAT", "CUSTOM", "CUSTOMFORMAT", "dd.MM.yy");
		assertTrue(f.isParameterRequired("CUSTOMFORMAT"));
		// With DATEFORMAT CUSTOM the CUSTOMFORMAT pattern becomes required and is used as the date
		// pattern, so dd.MM.yy gives 15.05.24.
		assertEquals("15.05.24", f.render(Date.valueOf("2024-05-15"), CustomFormatter.RENDER_TEXT));
	}

	@Test
	public void linksToTheAddressOfTheValueInWebPagesOnly() throws Exception {
		CustomFormatter f = formatter("LinkFormatter", "URL", "http://example.com/q?v=");
		// In HTML the value is URL-encoded after the URL (space as +, & as %26) and HTML-escaped
		// as the link text; as text the value comes back unchanged.
		assertEquals("<a href=\"http://example.com/q?v=a+%26+b\" target=\"_blank\">a &amp; b</a>", f.render("a & b", CustomFormatter.RENDER_HTML));
		assertEquals("a & b", f.render("a & b", CustomFormatter.RENDER_TEXT));
	}

	@Test
	public void referenceCodesAsTheirDescription() throws Exception {
		ReportFixture.create(); // a report category SALESCAT, "Sales"
		CustomFormatter f = formatter("OrgRefCodeFormatter", "REFTYPECODE", "RPTCATEGORY", "IPORG", "1");
		// A code of the reference type renders as its description, and a code with no entry
		// renders as itself.
		assertEquals("Sales", f.render("SALESCAT", CustomFormatter.RENDER_TEXT));
		assertEquals("OTHER", f.render("OTHER", CustomFormatter.RENDER_TEXT));
	}

	@Test
	public void calculatedFieldAsSql() throws Exception {
		// FIELDID[n] renders as [FIELD n], numbers stay bare and text is quoted with any inner
		// single quote doubled; SET gives brackets and ARITHMETIC gives the operator between
		// spaces.
		assertEquals("([FIELD 1] - [FIELD 2]) / 100 + 'it''s'", sql("SET[(]FIELDID[1]ARITHMETIC[-]FIELDID[2]SET[)]ARITHMETIC[/]VALUE[100]ARITHMETIC[+]VALUE[it's]"));
		// COUNTDISTINCT becomes COUNT(DISTINCT(...)) around the bracketed argument.
		assertEquals("COUNT(DISTINCT([FIELD 4]))", sql("AGGREGATE[COUNTDISTINCT]SET[(]FIELDID[4]SET[)]"));
	}

	@Test
	public void comparisonAsSql() throws Exception {
		// GREATEREQUAL renders as >=.
		assertEquals("[FIELD 1] >= 10", sql("FIELDID[1]OPERATOR[GREATEREQUAL]VALUE[10]"));
	}

	@Test
	public void fieldOfTheViewAsItsColumn() throws Exception {
		ReportFixture.create();
		Object amount = SourceView.repository("SELECT FieldTemplateId FROM ReportFieldTemplate WHERE ViewId = " + ReportFixture.viewId
				+ " AND ColumnName = 'AMOUNT'");
		// FIELD takes a field template id of the view and renders as that field's column name,
		// here AMOUNT.
		assertEquals("AMOUNT * 2", sql("FIELD[" + amount + "]ARITHMETIC[*]VALUE[2]"));
	}

	@Test
	public void searchedCaseWithPredicatesAsSql() throws Exception {
		// In a searched CASE each WHEN condition runs up to ENDWHEN and each THEN value up to
		// ENDTHEN. INLIST takes a bracketed list separated by SET[,], ISNULL takes no value, and
		// BETWEEN joins its bounds with BOOLEAN[AND].
		assertEquals("CASE WHEN ([FIELD 1] = 1 OR [FIELD 1] IN (2, 'a')) AND [FIELD 2] IS NULL THEN 'x' WHEN [FIELD 3] BETWEEN 1 AND 5 THEN 'y' "
				+ "WHEN [FIELD 3] LIKE 'a%' THEN 'z' ELSE 'w' END",
				sql("CASE[CASE]CASE[WHEN]SET[(]FIELDID[1]OPERATOR[EQUAL]VALUE[1]BOOLEAN[OR]FIELDID[1]OPERATOR[INLIST]SET[(]VALUE[2]SET[,]VALUE[a]SET[)]"
						+ "SET[)]BOOLEAN[AND]FIELDID[2]OPERATOR[ISNULL]CASE[ENDWHEN]CASE[THEN]VALUE[x]CASE[ENDTHEN]"
						+ "CASE[WHEN]FIELDID[3]OPERATOR[BETWEEN]VALUE[1]BOOLEAN[AND]VALUE[5]CASE[ENDWHEN]CASE[THEN]VALUE[y]CASE[ENDTHEN]"
						+ "CASE[WHEN]FIELDID[3]OPERATOR[LIKE]VALUE[a%]CASE[ENDWHEN]CASE[THEN]VALUE[z]CASE[ENDTHEN]"
						+ "CASE[ELSE]VALUE[w]CASE[ENDELSE]CASE[END]"));
	}

	@Test
	public void simpleCaseAsSql() throws Exception {
		// In a simple CASE a field right after CASE[CASE] becomes the operand, and each WHEN value
		// is compared with it.
		assertEquals("CASE [FIELD 5] WHEN 'A' THEN 1 ELSE 0 END",
				sql("CASE[CASE]FIELDID[5]CASE[WHEN]VALUE[A]CASE[ENDWHEN]CASE[THEN]VALUE[1]CASE[ENDTHEN]CASE[ELSE]VALUE[0]CASE[ENDELSE]CASE[END]"));
	}

	@Test
	public void customFunctionWithADateRelativeToTodayAsSql() throws Exception {
		// AddDays of the test resource customfunctions.xml: $1 + $2
		assertEquals("DATE '" + LocalDate.now().plusDays(5) + "' + 2", sql("AddDays[{1|SYSDATE|+|5|DAYS}{2|VALUE|2}]"));
		// The SYSDATE argument becomes today's date moved by the given count and unit at render
		// time, so the expected text is also built from LocalDate.now().
		assertEquals("DATE '" + LocalDate.now().minusMonths(1) + "' + 2", sql("AddDays[{1|SYSDATE|-|1|MONTHS}{2|VALUE|2}]"));
	}

	@Test
	public void formulaThatDoesNotParseAndTextThatIsNoFormula() throws Exception {
		// A formula whose brackets do not balance renders as Cannot Parse: followed by the
		// formula.
		assertEquals("Cannot Parse: SET[(]FIELDID[1]", sql("SET[(]FIELDID[1]"));
		// Text with no tokens renders as null.
		assertNull(sql("plain text"));
	}
}
