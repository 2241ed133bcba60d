package com.brinorix.util;

import java.math.BigDecimal;

/**
 * Constants shared by the whole application.
 */
public final class Const {

	/** Integer zero: the "no id" value of keys. */
	public static final Integer ZERO = new Integer(0);

	/** Integer one: the primary organisation, and "yes" in numeric flags. */
	public static final Integer UNO = new Integer(1);

	/** BigDecimal zero. */
	public static final BigDecimal BDZERO = new BigDecimal(0);

	/** End date of records that have no end. */
	public static final java.sql.Date HIGH_DATE = java.sql.Date.valueOf("9999-12-31");

	/** Width in pixels of the gap between dashboard columns. */
	public static final int SPACER_WIDTH = 20;

	/** Most associated content slides a storyboard slide may hold. */
	public static final Integer ASSOCIATEDCONTENTMAX = new Integer(10);

	private Const() {
	}
}
