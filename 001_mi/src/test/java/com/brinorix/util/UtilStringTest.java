/*
 * Writes values as SQL literals with UtilString.toSQL, selects each literal back from the
 * repository and compares it with the original. The first test covers typed Java values. The
 * second covers text converted according to a column's data type name.
 */
package com.brinorix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.junit.Test;

import com.brinorix.test.SourceView;
import com.brinorix.test.WebApp;

/** The SQL literals that the managers write their values in (UtilString.toSQL), as the repository reads them back. */
public class UtilStringTest {

	/**
	 * VALUES(0) is a one-row table, so the select yields exactly one value: the literal as the
	 * database reads it.
	 */
	private static Object value(String literal) throws Exception {
		return SourceView.repository("SELECT " + literal + " FROM (VALUES(0))");
	}

	@Test
	public void eachValueIsReadBackAsItself() throws Exception {
		WebApp.start();
		assertEquals("O'Brien", value(UtilString.toSQL("O'Brien")));
		assertNull(value(UtilString.toSQL((String) null)));
		// The Integer 42 comes back as an Integer, so the literal is written as a number, not as
		// text.
		assertEquals(42, value(UtilString.toSQL(Integer.valueOf(42))));
		assertEquals(new BigDecimal("12.50"), value(UtilString.toSQL(new BigDecimal("12.50"))));
		// Boolean.TRUE comes back as the string TRUE, not as a Boolean, so here it is written as a
		// text literal.
		assertEquals("TRUE", value(UtilString.toSQL(Boolean.TRUE)));
		assertEquals(Date.valueOf("2026-12-17"), value(UtilString.toSQL(Date.valueOf("2026-12-17"))));
		Timestamp ts = Timestamp.valueOf("2026-12-17 10:11:12.5");
		assertEquals(ts, value(UtilString.toSQL(ts)));
	}

	@Test
	public void textIsWrittenInTheDataTypeOfItsColumn() throws Exception {
		WebApp.start();
		// Surrounding spaces are dropped before the number is written, and empty text becomes NULL
		// rather than zero.
		assertEquals(new BigDecimal("7.25"), value(UtilString.toSQL("NUMERIC", " 7.25 ", null)));
		assertNull(value(UtilString.toSQL("NUMERIC", "", null)));
		assertEquals(Date.valueOf("2026-01-31"), value(UtilString.toSQL("DATE", "2026-01-31", null)));
		assertEquals(Time.valueOf("08:30:00"), value(UtilString.toSQL("TIME", "08:30:00", null)));
		// For a BOOLEAN column, the text Y is read back as true.
		assertEquals(Boolean.TRUE, value(UtilString.toSQL("BOOLEAN", "Y", null)));
		assertEquals("it's", value(UtilString.toSQL("VARCHAR", "it's", null)));
	}
}
