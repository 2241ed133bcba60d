/*
 * Checks that DateValidate.isValidDate accepts hyphenated dates with a four-digit year in any
 * order, even inside single quotes, and refuses the other forms and null.
 */
package com.zaldetra.bhd.smartreporting;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The dates a calculated field's value can hold. */
public class DateValidateTest {

	@Test
	public void hyphenatedDatesWithAFourDigitYearAreDates() {
		assertTrue(DateValidate.isValidDate("2020-02-29"));
		assertTrue(DateValidate.isValidDate("31-12-2019"));
		assertTrue(DateValidate.isValidDate("12-31-2019"));
		assertTrue(DateValidate.isValidDate("'2019-01-05'"));
	}

	@Test
	public void otherFormsAndImpossibleDatesAreNot() {
		// 2019 is no leap year, so its 29 February is refused while 2020-02-29 above is accepted.
		assertFalse(DateValidate.isValidDate("2019-02-29"));
		assertFalse(DateValidate.isValidDate("2019/01/05"));
		assertFalse(DateValidate.isValidDate("05-01-19"));
		assertFalse(DateValidate.isValidDate("2019-01-05 10:00"));
		assertFalse(DateValidate.isValidDate(null));
	}
}
