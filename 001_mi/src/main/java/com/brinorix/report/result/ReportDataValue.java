package com.brinorix.report.result;

import java.io.Serializable;
import java.util.Date;

/**
 * One cell of a report result: the value as the source returned it, and the text shown for it
 * once the field's format has been applied.
 */
public class ReportDataValue implements Comparable<ReportDataValue>, Serializable {

	private static final long serialVersionUID = 1L;

	private Object rawValue = null;
	private String formattedValue = null;

	public ReportDataValue(Object rawValue, String formattedValue) {
		this.rawValue = rawValue;
		this.formattedValue = formattedValue;
	}

	public Object getRawValue() {
		return rawValue;
	}

	/**
	 * @return the formatted text, or the raw value's own text when no format was applied
	 */
	public String getFormattedValue() {
		if (formattedValue == null && rawValue != null) {
			return rawValue.toString();
		}
		return formattedValue;
	}

	public void setFormattedValue(String formattedValue) {
		this.formattedValue = formattedValue;
	}

	/**
	 * Orders by raw value: nulls first, numbers numerically, dates by time, other comparable
	 * values of the same class naturally, anything else by its text.
	 */
	public int compareTo(ReportDataValue other) {
		return compareRaw(rawValue, other == null ? null : other.rawValue);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static int compareRaw(Object a, Object b) {
		if (a instanceof ReportDataValue) {
			a = ((ReportDataValue) a).getRawValue();
		}
		if (b instanceof ReportDataValue) {
			b = ((ReportDataValue) b).getRawValue();
		}
		if (a == null) {
			return b == null ? 0 : -1;
		}
		if (b == null) {
			return 1;
		}
		if (a instanceof Number && b instanceof Number) {
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		}
		if (a instanceof Date && b instanceof Date) {
			long ta = ((Date) a).getTime();
			long tb = ((Date) b).getTime();
			return ta < tb ? -1 : (ta == tb ? 0 : 1);
		}
		if (a instanceof Comparable && a.getClass().isInstance(b)) {
			return ((Comparable) a).compareTo(b);
		}
		return a.toString().compareTo(b.toString());
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ReportDataValue)) {
			return false;
		}
		return compareRaw(rawValue, ((ReportDataValue) o).rawValue) == 0;
	}

	@Override
	public int hashCode() {
		if (rawValue instanceof Number) {
			return Double.valueOf(((Number) rawValue).doubleValue()).hashCode();
		}
		return rawValue == null ? 0 : rawValue.hashCode();
	}

	@Override
	public String toString() {
		return getFormattedValue();
	}
}
