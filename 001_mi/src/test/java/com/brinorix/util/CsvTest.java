/*
 * Tests two CSV readers against literal texts. The first is parseRawData, which reads bytes with a
 * chosen delimiter. The second is CsvFileIterator, which reads an uploaded file. The rows each
 * reader returns are compared in their printed form.
 */
package com.brinorix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.brinorix.mi.process.CSVParseProcess;
import com.brinorix.mi.process.MIAdminProcess;

/**
 * CSV reading as the uploads use it: CSVParseProcess.parseRawData (CSVTokeniser) for CSV data
 * sources and MIAdminProcess.CsvFileIterator (CSVDecoder) for uploaded access filters.
 */
public class CsvTest {

	/**
	 * Turns each parsed row into its Arrays.toString form, so a whole result compares as one
	 * string. A null field prints as null.
	 */
	private static List<String> parse(String csv, int delimiter) throws Exception {
		List<String> rows = new ArrayList<String>();
		// The text is encoded as UTF-8 and read back with the same charset, starting at offset 0.
		// The delimiter is passed as a char widened to int.
		for (Object[] row : CSVParseProcess.parseRawData(csv.getBytes("UTF-8"), 0, delimiter, "UTF-8"))
			rows.add(Arrays.toString(row));
		return rows;
	}

	@Test
	public void quotedFieldsHoldSeparatorsQuotesAndLineBreaks() throws Exception {
		// The leading byte-order mark does not become part of the first field. A doubled quote
		// inside quotes reads as one quote, and a quoted line break stays inside its field.
		assertEquals("[[a, b;c, say \"hi\"], [1, two\nlines, 3]]", parse("\uFEFFa;\"b;c\";\"say \"\"hi\"\"\"\n1;\"two\nlines\";3\n", ';').toString());
	}

	@Test
	public void blankLinesBetweenRowsAreEmptyRowsAndRowLengthsMustAgree() throws Exception {
		// The leading and trailing blank lines give no row. The blank line between two rows
		// becomes a row of nulls as long as its neighbours.
		assertEquals("[[a, b], [null, null], [c, d]]", parse("\na,b\n\nc,d\n\n", ',').toString());
		try {
			// A one-field row after a two-field row raises ActionErrorsException with the
			// error.excel.csvformat key.
			parse("a,b\nc\n", ',');
			fail("a short row was read");
		} catch (ActionErrorsException e) {
			assertEquals("error.excel.csvformat", ((org.apache.struts.action.ActionError) e.getErrors().get().next()).getKey());
		}
	}

	@Test
	public void uploadedAccessFiltersSkipTheHeaderAndBlankLines() throws Exception {
		// The header row is dropped and the blank line skipped, so two rows remain. The quoted
		// "South, East" stays one field, which is why the second row still has 4 fields.
		MIAdminProcess.CsvFileIterator rows = new MIAdminProcess.CsvFileIterator(new VirtualFormFile(
				"Identifier Type,Identifier,Reference Type,Reference Id\nUSER,u1,REGION,North\n\nGROUP,g1,REGION,\"South, East\"\n"));
		assertEquals("[USER, u1, REGION, North]", Arrays.toString(rows.next()));
		String[] row = rows.next();
		assertEquals("4 GROUP South, East", row.length + " " + row[0] + " " + row[3]);
		assertFalse(rows.hasNext());
	}
}
