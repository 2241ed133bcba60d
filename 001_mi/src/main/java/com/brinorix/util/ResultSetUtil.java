package com.brinorix.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;

/**
 * Converts column values read with ResultSet.getObject to the types the beans hold, keeping SQL
 * NULL as null.
 */
public class ResultSetUtil {

	private ResultSetUtil() {
	}

	/**
	 * An Integer of a numeric (or numeric text) column value; null for NULL.
	 */
	public static Integer getInteger(Object value) {
		if (value == null) return null;
		if (value instanceof Integer) return (Integer) value;
		if (value instanceof Number) return Integer.valueOf(((Number) value).intValue());
		if (value instanceof Boolean) return ((Boolean) value).booleanValue() ? Const.UNO : Const.ZERO;
		String s = value.toString().trim();
		if (s.length() == 0) return null;
		return Integer.valueOf(new BigDecimal(s).intValue());
	}

	/**
	 * An Integer of a text column value; null for NULL or "".
	 */
	public static Integer getInteger(String value) {
		return getInteger((Object) value);
	}

	public static Integer getInteger(int value) {
		return Integer.valueOf(value);
	}

	/**
	 * A BigDecimal of a numeric column value; null for NULL.
	 */
	public static BigDecimal getBigDecimal(Object value) {
		if (value == null) return null;
		if (value instanceof BigDecimal) return (BigDecimal) value;
		if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
			return BigDecimal.valueOf(((Number) value).longValue());
		}
		if (value instanceof Number) return new BigDecimal(value.toString());
		String s = value.toString().trim();
		if (s.length() == 0) return null;
		return new BigDecimal(s);
	}

	/**
	 * A Boolean of a flag column value: TRUE/FALSE, T/F, Y/N, YES/NO or a number (not 0 is
	 * true); null for NULL.
	 */
	public static Boolean getBoolean(Object value) {
		if (value == null) return null;
		if (value instanceof Boolean) return (Boolean) value;
		if (value instanceof Number) return Boolean.valueOf(((Number) value).intValue() != 0);
		String s = value.toString().trim().toUpperCase();
		if (s.length() == 0) return null;
		return Boolean.valueOf("TRUE".equals(s) || "T".equals(s) || "Y".equals(s) || "YES".equals(s) || "1".equals(s));
	}

	/**
	 * The content of a binary large object; null for NULL.
	 */
	public static byte[] readBytes(Blob blob) throws Exception {
		if (blob == null) return null;
		InputStream in = blob.getBinaryStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * The content of a character large object; null for NULL.
	 */
	public static String readChars(Clob clob) throws Exception {
		if (clob == null) return null;
		Reader in = clob.getCharacterStream();
		try {
			StringBuffer sb = new StringBuffer();
			char[] buf = new char[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				sb.append(buf, 0, n);
			}
			return sb.toString();
		} finally {
			in.close();
		}
	}
}
