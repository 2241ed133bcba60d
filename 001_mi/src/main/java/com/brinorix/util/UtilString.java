package com.brinorix.util;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.Globals;
import org.apache.struts.util.MessageResources;

import com.brinorix.pool.DBConnectionManager;
import com.brinorix.pool.DBType;
import com.brinorix.pool.JDBCInfo;

/**
 * String helpers: SQL literals, escaping for XML/JavaScript/CSV, message resources, colours and
 * date parsing.
 */
public class UtilString {

	private static final Logger logger = Logger.getLogger(UtilString.class);

	/** Name of the Struts message-resources bundle of the application. */
	public static final String RESOURCE_BUNDLE = "com.brinorix.mi.ApplicationResources";

	private static MessageResources messageResources = null;

	private UtilString() {
	}

	// ------------------------------------------------------------------ message resources

	private static synchronized MessageResources getMessageResources() {
		if (messageResources == null) {
			messageResources = MessageResources.getMessageResources(RESOURCE_BUNDLE);
		}
		return messageResources;
	}

	/**
	 * The locale of a request: the Struts locale held in its session, else the browser's.
	 */
	private static Locale getRequestLocale(HttpServletRequest request) {
		if (request == null) return Locale.getDefault();
		HttpSession session = request.getSession(false);
		if (session != null) {
			Object loc = session.getAttribute(Globals.LOCALE_KEY);
			if (loc instanceof Locale) return (Locale) loc;
		}
		return request.getLocale() != null ? request.getLocale() : Locale.getDefault();
	}

	/**
	 * The locale of the request being served by this thread, or the default locale.
	 */
	private static Locale getCurrentLocale() {
		HttpServletRequest request = null;
		try {
			request = i4RequestRegistry.getInstance().getCurrentRequest();
		} catch (Exception e) {
			request = null;
		}
		return getRequestLocale(request);
	}

	/**
	 * Resolves a message key in the given locale. A key that the bundle does not hold is
	 * returned as it is.
	 */
	public static String getResourceString(Locale locale, String key, Object[] args) {
		if (key == null) return null;
		if (locale == null) locale = Locale.getDefault();
		String text = null;
		try {
			MessageResources resources = getMessageResources();
			if (resources != null) {
				text = (args == null) ? resources.getMessage(locale, key) : resources.getMessage(locale, key, args);
			}
		} catch (Exception e) {
			logger.error("Could not resolve message key " + key + ": " + e.getMessage());
		}
		if (text == null) {
			logger.debug("Message key not found: " + key);
			return key;
		}
		return text;
	}

	public static String getResourceString(Locale locale, String key) {
		return getResourceString(locale, key, (Object[]) null);
	}

	public static String getResourceString(Locale locale, String key, String[] args) {
		return getResourceString(locale, key, (Object[]) args);
	}

	public static String getResourceString(HttpServletRequest request, String key) {
		return getResourceString(getRequestLocale(request), key, (Object[]) null);
	}

	public static String getResourceString(HttpServletRequest request, String key, Object[] args) {
		return getResourceString(getRequestLocale(request), key, args);
	}

	public static String getResourceString(HttpServletRequest request, String key, String[] args) {
		return getResourceString(getRequestLocale(request), key, (Object[]) args);
	}

	public static String getResourceString(String key) {
		return getResourceString(getCurrentLocale(), key, (Object[]) null);
	}

	public static String getResourceString(String key, Object[] args) {
		return getResourceString(getCurrentLocale(), key, args);
	}

	public static String getResourceString(String key, String[] args) {
		return getResourceString(getCurrentLocale(), key, (Object[]) args);
	}

	/**
	 * Resolves a message key with one argument ({0}).
	 */
	public static String getResourceString(String key, String arg) {
		return getResourceString(getCurrentLocale(), key, new Object[] { arg });
	}

	/**
	 * The message for a key (e.g. the help text of a page) in a locale. The session id and the
	 * request's context path are offered to the message as arguments {0} and {1}.
	 */
	public static String getMessage(String sessionId, Locale locale, String key, HttpServletRequest request) {
		Locale loc = locale != null ? locale : getRequestLocale(request);
		String contextPath = request != null ? request.getContextPath() : "";
		return getResourceString(loc, key, new Object[] { sessionId, contextPath });
	}

	/**
	 * Wording of a period unit, e.g. "day" or "days".
	 *
	 * @param periodCode unit code, e.g. DAYS, WEEKS, MONTHS, YEARS
	 * @param singular true for one unit
	 */
	public static String getPeriod(String periodCode, boolean singular) {
		if (periodCode == null) return "";
		String code = periodCode.toLowerCase();
		if (singular && code.endsWith("s")) code = code.substring(0, code.length() - 1);
		return getResourceString("mi.text.period." + code);
	}

	// ------------------------------------------------------------------ simple string helpers

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static String nullToSpace(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Compares two strings, null equal to null.
	 */
	public static boolean safeStringCompare(String a, String b) {
		if (a == null) return b == null;
		return a.equals(b);
	}

	public static String capitaliseFirstLetter(String s) {
		if (s == null || s.length() == 0) return s;
		return s.substring(0, 1).toUpperCase() + s.substring(1);
	}

	/**
	 * True when the string consists of digits only.
	 */
	public static boolean isPureNumeric(String s) {
		if (s == null || s.length() == 0) return false;
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) return false;
		}
		return true;
	}

	/**
	 * Joins the items with a separator.
	 */
	public static String join(Collection<?> items, String separator) {
		StringBuffer sb = new StringBuffer();
		if (items == null) return "";
		for (Iterator<?> it = items.iterator(); it.hasNext();) {
			sb.append(it.next());
			if (it.hasNext()) sb.append(separator);
		}
		return sb.toString();
	}

	/**
	 * Joins access filter codes with '|'; null when there are none.
	 */
	public static String formatAccessFilterList(List<String> filters) {
		if (filters == null || filters.isEmpty()) return null;
		StringBuffer sb = new StringBuffer();
		for (String f : filters) {
			if (sb.length() > 0) sb.append("|");
			sb.append(f);
		}
		return sb.toString();
	}

	/**
	 * "First M. Last" from the parts of a name; empty parts are left out.
	 */
	public static String formatFullName(String firstName, String middleInitial, String lastName) {
		StringBuffer sb = new StringBuffer();
		if (!isNullOrEmpty(firstName)) sb.append(firstName.trim());
		if (!isNullOrEmpty(middleInitial) && middleInitial.trim().length() > 0) {
			if (sb.length() > 0) sb.append(" ");
			sb.append(middleInitial.trim());
		}
		if (!isNullOrEmpty(lastName)) {
			if (sb.length() > 0) sb.append(" ");
			sb.append(lastName.trim());
		}
		return sb.toString();
	}

	/**
	 * The extension of a file name (without the dot), or null when it has none.
	 */
	public static String getFilenameExtension(String filename) {
		if (filename == null) return null;
		int dot = filename.lastIndexOf('.');
		int slash = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
		if (dot < 0 || dot < slash || dot == filename.length() - 1) return null;
		return filename.substring(dot + 1);
	}

	/**
	 * A name usable as a Java identifier: every character that cannot appear in one becomes '_'.
	 */
	public static String formatForJavaName(String name) {
		if (name == null || name.length() == 0) return "_";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (i == 0 ? Character.isJavaIdentifierStart(c) : Character.isJavaIdentifierPart(c)) sb.append(c);
			else sb.append('_');
		}
		return sb.toString();
	}

	/**
	 * Removes every whitespace character except the plain space (and a byte-order mark).
	 */
	public static String removeWhitespaceExceptSpace(String s) {
		if (s == null) return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == ' ' || (!Character.isWhitespace(c) && c != '\uFEFF' && !Character.isSpaceChar(c))) sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * A locale from a language string such as "en", "en_AU" or "en-AU".
	 */
	public static Locale generateLocaleFromString(String language) {
		if (language == null || language.trim().length() == 0) return Locale.getDefault();
		String[] parts = language.trim().split("[_-]");
		if (parts.length == 1) return new Locale(parts[0]);
		if (parts.length == 2) return new Locale(parts[0], parts[1]);
		return new Locale(parts[0], parts[1], parts[2]);
	}

	/**
	 * True when the heading already contains the name of the aggregate in the short description
	 * of the field (e.g. "Sum"), in the given locale.
	 */
	public static boolean checkColumnHeadingIncludesAggregate(String shortDescription, String heading, Locale locale) {
		if (isNullOrEmpty(shortDescription) || isNullOrEmpty(heading)) return false;
		Locale loc = locale != null ? locale : Locale.getDefault();
		return heading.toLowerCase(loc).contains(shortDescription.toLowerCase(loc));
	}

	/**
	 * A number as stored (e.g. "1234567.5" or "1.2E7") in plain notation, with thousand
	 * separators in its integer part when allowed. Text that is no number is returned as is.
	 */
	public static String formatRawNumberToDisplay(String raw, boolean allowThousands) {
		if (raw == null) return null;
		String s = raw.trim();
		BigDecimal bd;
		try {
			bd = new BigDecimal(s);
		} catch (NumberFormatException e) {
			return raw;
		}
		String plain = bd.toPlainString();
		if (!allowThousands) return plain;
		boolean negative = plain.startsWith("-");
		if (negative) plain = plain.substring(1);
		int dot = plain.indexOf('.');
		String intPart = dot >= 0 ? plain.substring(0, dot) : plain;
		String fraction = dot >= 0 ? plain.substring(dot) : "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < intPart.length(); i++) {
			if (i > 0 && (intPart.length() - i) % 3 == 0) sb.append(',');
			sb.append(intPart.charAt(i));
		}
		return (negative ? "-" : "") + sb.toString() + fraction;
	}

	// ------------------------------------------------------------------ replacing

	/**
	 * Replaces every match of a regular expression with the replacement.
	 */
	public static String parseText(String text, String regex, String replacement) {
		if (text == null) return null;
		return text.replaceAll(regex, replacement);
	}

	/**
	 * Applies the replacements in order; each key is a regular expression and each value its
	 * replacement.
	 */
	public static String parseText(String text, List<KeyValuePair> replacements) {
		if (text == null || replacements == null) return text;
		String result = text;
		for (KeyValuePair pair : replacements) {
			result = result.replaceAll(pair.getKey(), String.valueOf(pair.getValue()));
		}
		return result;
	}

	/**
	 * Applies the replacements; each key is a regular expression and each value its replacement.
	 */
	public static String parseText(String text, Map<String, String> replacements) {
		if (text == null || replacements == null) return text;
		String result = text;
		for (Map.Entry<String, String> e : replacements.entrySet()) {
			result = result.replaceAll(e.getKey(), e.getValue() == null ? "" : e.getValue());
		}
		return result;
	}

	/**
	 * Escapes every character that is not a letter or digit with a backslash, so that the result
	 * matches the text literally as a regular expression and also stands for itself as a
	 * replacement string.
	 */
	public static String regexpEscape(String text) {
		if (text == null) return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != ' ' && c != '_') sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Substitutes a link into a URL prefix: the key replaces the first "{0}" or, when the prefix
	 * has none, is appended to it. Characters unsafe in a link are replaced in the key.
	 */
	public static String safeLinkReplace(String prefix, String key) {
		String safeKey = key == null ? "" : key.replaceAll("[^A-Za-z0-9._\\-]", "_");
		if (prefix == null) return safeKey;
		int ix = prefix.indexOf("{0}");
		if (ix >= 0) return prefix.substring(0, ix) + safeKey + prefix.substring(ix + 3);
		return prefix + safeKey;
	}

	// ------------------------------------------------------------------ page header format

	/**
	 * A page header/footer string as stored ('|'-separated lines, '\' escaping '|' and '\') in
	 * the format of the page scripts: "{line}|{line}|...".
	 */
	public static String convertHdrFooterStringToJSFormat(String stored) {
		if (stored == null) return null;
		List<String> pieces = new ArrayList<String>();
		StringBuffer piece = new StringBuffer();
		for (int i = 0; i < stored.length(); i++) {
			char c = stored.charAt(i);
			if (c == '\\' && i + 1 < stored.length()) {
				piece.append(stored.charAt(++i));
			} else if (c == '|') {
				pieces.add(piece.toString());
				piece.setLength(0);
			} else {
				piece.append(c);
			}
		}
		pieces.add(piece.toString());
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < pieces.size(); i++) {
			if (i > 0) sb.append("|");
			sb.append("{").append(pieces.get(i)).append("}");
		}
		return sb.toString();
	}

	/**
	 * The reverse of convertHdrFooterStringToJSFormat: "{line}|{line}" to the stored format.
	 * A string not in the script format is returned as is.
	 */
	public static String convertHeaderStringFromJSFormat(String jsFormat) {
		if (jsFormat == null) return null;
		String s = jsFormat;
		if (!(s.startsWith("{") && s.endsWith("}"))) return jsFormat;
		s = s.substring(1, s.length() - 1);
		String[] pieces = s.split("\\}\\|\\{", -1);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < pieces.length; i++) {
			if (i > 0) sb.append("|");
			sb.append(pieces[i].replace("\\", "\\\\").replace("|", "\\|"));
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ escaping

	/**
	 * Escapes text for XML: &amp;, &lt; and &gt;, and with quotes true also both quote
	 * characters (for attribute values).
	 */
	public static String xmlEscape(String text, boolean quotes) {
		if (text == null) return "";
		StringBuffer sb = new StringBuffer(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				if (quotes) sb.append("&quot;");
				else sb.append(c);
				break;
			case '\'':
				if (quotes) sb.append("&#39;");
				else sb.append(c);
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Text made safe to put in an XML document: the characters XML does not allow are dropped
	 * and the rest is escaped.
	 */
	public static String xmlSafeString(String text) {
		if (text == null) return "";
		return xmlEscape(stripNonValidXMLCharacters(text), true);
	}

	/**
	 * Escapes text for HTML.
	 */
	public static String makeHtmlSafe(String text) {
		if (text == null) return null;
		return xmlEscape(text, true);
	}

	/**
	 * Escapes text for HTML; with lineBreaks, line breaks become &lt;br/&gt;.
	 */
	public static String makeHtmlSafe(String text, boolean lineBreaks) {
		if (text == null) return null;
		String s = xmlEscape(text, true);
		return lineBreaks ? s.replace("\r\n", "\n").replace("\n", "<br/>") : s;
	}

	/**
	 * Escapes text by type: "xml" (element text), "xmlattr" (attribute value) or "js"
	 * (JavaScript string literal).
	 */
	public static String escapeText(String text, String type) {
		if (text == null) return "";
		if ("xml".equalsIgnoreCase(type)) return xmlEscape(text, false);
		if ("xmlattr".equalsIgnoreCase(type)) return xmlEscape(text, true);
		if ("js".equalsIgnoreCase(type)) return convertToJavaScriptString(text, false);
		return text;
	}

	/**
	 * Escapes text for a JavaScript string literal (either quote). With html true, the result is
	 * also escaped for an HTML attribute.
	 */
	public static String convertToJavaScriptString(String text, boolean html) {
		if (text == null) return "";
		StringBuffer sb = new StringBuffer(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '\'':
				sb.append("\\'");
				break;
			case '"':
				sb.append("\\\"");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '<':
				// keeps "</script>" out of inline scripts
				sb.append("\\x3C");
				break;
			case '\u2028':
				sb.append("\\u2028");
				break;
			case '\u2029':
				sb.append("\\u2029");
				break;
			default:
				sb.append(c);
			}
		}
		return html ? xmlEscape(sb.toString(), true) : sb.toString();
	}

	/**
	 * Removes the characters that XML 1.0 does not allow.
	 */
	public static String stripNonValidXMLCharacters(String text) {
		if (text == null) return null;
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			int c = text.codePointAt(i);
			if (c > 0xFFFF) i++;
			if (c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD)
					|| (c >= 0x10000 && c <= 0x10FFFF)) {
				sb.appendCodePoint(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Plain text as HTML: escaped, with line breaks as &lt;br/&gt;.
	 */
	public static String textToHtml(String text) {
		if (text == null) return "";
		return xmlEscape(text, false).replace("\r\n", "\n").replace("\n", "<br/>");
	}

	/**
	 * HTML as plain text: line-break tags become new lines, other tags are dropped and the
	 * common entities are resolved.
	 */
	public static String htmlToText(String html) {
		if (html == null) return null;
		String s = html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</p>", "\n");
		s = s.replaceAll("<[^>]*>", "");
		s = s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
				.replace("&apos;", "'").replace("&nbsp;", " ");
		return s.replace("&amp;", "&");
	}

	public static String URLEncode(String text) {
		if (text == null) return "";
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	public static String URLDecode(String text) {
		if (text == null) return null;
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}

	/**
	 * A CSV field: quoted when it holds a comma, quote or line break, quotes doubled.
	 */
	public static String toCSVField(String text) {
		if (text == null) return "";
		if (text.indexOf(',') >= 0 || text.indexOf('"') >= 0 || text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0
				|| (text.length() > 0 && (text.charAt(0) == ' ' || text.charAt(text.length() - 1) == ' '))) {
			return "\"" + text.replace("\"", "\"\"") + "\"";
		}
		return text;
	}

	/**
	 * The fields as one CSV record (no line ending).
	 */
	public static String toCSVRecord(String[] fields) {
		StringBuffer sb = new StringBuffer();
		if (fields == null) return "";
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) sb.append(",");
			sb.append(toCSVField(fields[i]));
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ SQL literals

	public static String toSQL(String value) {
		if (value == null) return "NULL";
		return "'" + value.replace("'", "''") + "'";
	}

	public static String toSQL(Integer value) {
		return value == null ? "NULL" : value.toString();
	}

	public static String toSQL(int value) {
		return String.valueOf(value);
	}

	public static String toSQL(BigDecimal value) {
		return value == null ? "NULL" : value.toPlainString();
	}

	/**
	 * Flags are written as 'TRUE' / 'FALSE'.
	 */
	public static String toSQL(Boolean value) {
		if (value == null) return "NULL";
		return value.booleanValue() ? "'TRUE'" : "'FALSE'";
	}

	public static String toSQL(boolean value) {
		return value ? "'TRUE'" : "'FALSE'";
	}

	/**
	 * A date as a JDBC date literal.
	 */
	public static String toSQL(java.util.Date value) {
		if (value == null) return "NULL";
		if (value instanceof Timestamp) return toSQL((Timestamp) value);
		return "{d '" + new SimpleDateFormat("yyyy-MM-dd").format(value) + "'}";
	}

	/**
	 * A timestamp as a JDBC timestamp literal.
	 */
	public static String toSQL(Timestamp value) {
		if (value == null) return "NULL";
		return "{ts '" + value.toString() + "'}";
	}

	/**
	 * "column IN (v1, v2, ...)" for the values (numbers as they are, text quoted).
	 */
	public static String toSqlInClause(String column, Collection<?> values) {
		StringBuffer sb = new StringBuffer();
		sb.append(column).append(" IN (");
		boolean first = true;
		if (values != null) {
			for (Object v : values) {
				if (!first) sb.append(", ");
				first = false;
				sb.append(toSQLObject(v));
			}
		}
		sb.append(")\n");
		return sb.toString();
	}

	private static String toSQLObject(Object v) {
		if (v == null) return "NULL";
		if (v instanceof Integer) return toSQL((Integer) v);
		if (v instanceof BigDecimal) return toSQL((BigDecimal) v);
		if (v instanceof Number) return v.toString();
		if (v instanceof Boolean) return toSQL((Boolean) v);
		if (v instanceof Timestamp) return toSQL((Timestamp) v);
		if (v instanceof java.util.Date) return toSQL((java.util.Date) v);
		return toSQL(v.toString());
	}

	/**
	 * A text value as a SQL literal in the syntax of the database of a source.
	 */
	public static String toSQL(Integer sourceId, String value) {
		return toSQL("VARCHAR", value, sourceId);
	}

	/**
	 * A value given as text as a SQL literal of its data type, in the syntax of the database
	 * of a source.
	 *
	 * @param dataType data type code (TEXT/VARCHAR, NUMERIC, INTEGER, DATE, TIME, TIMESTAMP, ...)
	 * @param value the value as text (dates yyyy-MM-dd, times HH:mm:ss)
	 * @param sourceId the source the SQL runs on (null: the repository)
	 */
	public static String toSQL(String dataType, String value, Integer sourceId) {
		DBType dbType = null;
		JDBCInfo info = null;
		try {
			DBConnectionManager mgr = DBConnectionManager.getInstance();
			dbType = mgr.getDbType(sourceId);
			info = mgr.getJDBCInfo(sourceId);
		} catch (Exception e) {
			logger.debug("No database type for source " + sourceId + ": " + e.getMessage());
		}
		return toSQL(dataType, value, dbType, info);
	}

	/**
	 * A value given as text as a SQL literal of its data type, in the syntax of a database type.
	 */
	public static String toSQL(String dataType, String value, DBType dbType, JDBCInfo info) {
		String type = dataType == null ? "VARCHAR" : dataType.toUpperCase();
		if (value == null) return "NULL";
		if ("NUMERIC".equals(type) || "INTEGER".equals(type) || "DECIMAL".equals(type) || "FLOAT".equals(type)
				|| "DOUBLE".equals(type) || "BIGINT".equals(type) || "SMALLINT".equals(type) || "NUMBER".equals(type)) {
			String v = value.trim();
			if (v.length() == 0) return "NULL";
			// text that is no number throws NumberFormatException, which a report run reports as bad filter data
			return new BigDecimal(v).toPlainString();
		}
		if ("DATE".equals(type)) {
			if (value.trim().length() == 0) return "NULL";
			return getSqlDateForDBType(dbType, info, dateValueOf(value));
		}
		if ("TIMESTAMP".equals(type) || "DATETIME".equals(type)) {
			if (value.trim().length() == 0) return "NULL";
			return timestampLiteral(dbType, timestampValueOf(value));
		}
		if ("TIME".equals(type)) {
			if (value.trim().length() == 0) return "NULL";
			return timeLiteral(dbType, timeValueOf(value));
		}
		if ("BOOLEAN".equals(type) || "BIT".equals(type)) {
			boolean b = "TRUE".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()) || "Y".equalsIgnoreCase(value.trim());
			if (dbType == DBType.ORACLE || dbType == DBType.SQL_SERVER || dbType == DBType.SYBASE_ASE
					|| dbType == DBType.SYBASE_IQ || dbType == DBType.SYBASE_ASA || dbType == DBType.ACCESS) {
				return b ? "1" : "0";
			}
			return b ? "TRUE" : "FALSE";
		}
		if ("GEOMETRY".equals(type) || "GISGEOMETRY".equals(type)) {
			return "ST_GeomFromText(" + toSQL(value) + ")";
		}
		return toSQL(value);
	}

	/**
	 * A date (a calendar value of type DATE or TIMESTAMP) as a literal in the syntax of the
	 * database of a source.
	 */
	public static String toSQL(String dataType, Calendar value, Integer sourceId) {
		if (value == null) return "NULL";
		DBType dbType = null;
		JDBCInfo info = null;
		try {
			DBConnectionManager mgr = DBConnectionManager.getInstance();
			dbType = mgr.getDbType(sourceId);
			info = mgr.getJDBCInfo(sourceId);
		} catch (Exception e) {
			logger.debug("No database type for source " + sourceId + ": " + e.getMessage());
		}
		if ("TIMESTAMP".equalsIgnoreCase(dataType) || "DATETIME".equalsIgnoreCase(dataType)) {
			return timestampLiteral(dbType, new Timestamp(value.getTimeInMillis()));
		}
		if ("TIME".equalsIgnoreCase(dataType)) {
			return timeLiteral(dbType, new Time(value.getTimeInMillis()));
		}
		return getSqlDateForDBType(dbType, info, new java.sql.Date(value.getTimeInMillis()));
	}

	/**
	 * A date literal in the syntax of a database type.
	 */
	public static String getSqlDateForDBType(DBType dbType, JDBCInfo info, java.sql.Date date) {
		if (date == null) return "NULL";
		String iso = date.toString();
		if (dbType == null) return "{d '" + iso + "'}";
		switch (dbType) {
		case ORACLE:
			return "TO_DATE('" + iso + "', 'YYYY-MM-DD')";
		case SQL_SERVER:
		case SYBASE_ASE:
		case SYBASE_IQ:
		case SYBASE_ASA:
			return "CONVERT(DATETIME, '" + iso + "', 120)";
		case ACCESS:
			return "#" + iso + "#";
		case POSTGRESQL:
		case REDSHIFT:
		case NETEZZA:
		case HSQLDB:
		case MYSQL:
			return "DATE '" + iso + "'";
		case SQLITE:
			return "'" + iso + "'";
		default:
			return "{d '" + iso + "'}";
		}
	}

	private static String timestampLiteral(DBType dbType, Timestamp ts) {
		if (ts == null) return "NULL";
		String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ts);
		if (dbType == null) return "{ts '" + text + "'}";
		switch (dbType) {
		case ORACLE:
			return "TO_DATE('" + text + "', 'YYYY-MM-DD HH24:MI:SS')";
		case SQL_SERVER:
		case SYBASE_ASE:
		case SYBASE_IQ:
		case SYBASE_ASA:
			return "CONVERT(DATETIME, '" + text + "', 120)";
		case ACCESS:
			return "#" + text + "#";
		case POSTGRESQL:
		case REDSHIFT:
		case NETEZZA:
		case HSQLDB:
		case MYSQL:
			return "TIMESTAMP '" + text + "'";
		case SQLITE:
			return "'" + text + "'";
		default:
			return "{ts '" + text + "'}";
		}
	}

	private static String timeLiteral(DBType dbType, Time time) {
		if (time == null) return "NULL";
		String text = time.toString();
		if (dbType == null) return "{t '" + text + "'}";
		switch (dbType) {
		case ORACLE:
			return "TO_DATE('" + text + "', 'HH24:MI:SS')";
		case POSTGRESQL:
		case REDSHIFT:
		case NETEZZA:
		case HSQLDB:
		case MYSQL:
			return "TIME '" + text + "'";
		case SQLITE:
		case SQL_SERVER:
			return "'" + text + "'";
		default:
			return "{t '" + text + "'}";
		}
	}

	// ------------------------------------------------------------------ dates

	/**
	 * A date from "yyyy-MM-dd" (anything after the date part is ignored); null for null or "".
	 *
	 * @throws IllegalArgumentException when the text is no date
	 */
	public static java.sql.Date dateValueOf(String text) {
		if (text == null) return null;
		String s = text.trim();
		if (s.length() == 0) return null;
		if (s.length() > 10) s = s.substring(0, 10);
		return java.sql.Date.valueOf(s);
	}

	public static java.sql.Date dateValueOf(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month - 1, day);
		return new java.sql.Date(cal.getTimeInMillis());
	}

	/**
	 * A time from "HH:mm:ss" or "HH:mm"; null for null or "".
	 *
	 * @throws IllegalArgumentException when the text is no time
	 */
	public static Time timeValueOf(String text) {
		if (text == null) return null;
		String s = text.trim();
		if (s.length() == 0) return null;
		if (s.length() == 5) s = s + ":00";
		if (s.length() > 8) s = s.substring(0, 8);
		return Time.valueOf(s);
	}

	public static Time timeValueOf(int hour, int minute, int second) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(1970, 0, 1, hour, minute, second);
		return new Time(cal.getTimeInMillis());
	}

	/**
	 * A timestamp from "yyyy-MM-dd HH:mm:ss[.f]" or "yyyy-MM-dd"; null for null or "".
	 *
	 * @throws IllegalArgumentException when the text is no timestamp
	 */
	public static Timestamp timestampValueOf(String text) {
		if (text == null) return null;
		String s = text.trim();
		if (s.length() == 0) return null;
		if (s.length() == 10) s = s + " 00:00:00";
		if (s.length() > 10 && s.charAt(10) == 'T') s = s.substring(0, 10) + " " + s.substring(11);
		if (s.length() == 16) s = s + ":00";
		return Timestamp.valueOf(s);
	}

	/**
	 * A date formatter in the order of an organisation's date format (DMY, MDY or YMD; others
	 * read as DMY), with the given day, month and year patterns, separator and time pattern.
	 */
	public static SimpleDateFormat makeFormatter(String day, String month, String year, String dateFormat,
			String time, String separator) {
		String sep = separator == null ? "" : separator;
		String pattern;
		if ("MDY".equals(dateFormat)) {
			pattern = month + sep + day + sep + year;
		} else if ("YMD".equals(dateFormat)) {
			pattern = year + sep + month + sep + day;
		} else {
			pattern = day + sep + month + sep + year;
		}
		if (time != null) pattern = pattern + time;
		return new SimpleDateFormat(pattern);
	}

	// ------------------------------------------------------------------ colours

	/**
	 * A colour from "#RRGGBB", "RRGGBB", "#RGB" or "r,g,b"; null when the text is no colour.
	 */
	public static Color getColour(String text) {
		if (text == null) return null;
		String s = text.trim();
		if (s.length() == 0) return null;
		try {
			if (s.indexOf(',') > 0) {
				String[] p = s.split(",");
				if (p.length >= 3) {
					return new Color(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()),
							Integer.parseInt(p[2].trim()));
				}
				return null;
			}
			if (s.startsWith("#")) s = s.substring(1);
			if (s.length() == 3) {
				s = "" + s.charAt(0) + s.charAt(0) + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2);
			}
			if (s.length() != 6) return null;
			return new Color(Integer.parseInt(s, 16));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * "#RRGGBB" of a colour.
	 */
	public static String getHTMLColour(Color colour) {
		if (colour == null) return null;
		return String.format("#%02X%02X%02X", colour.getRed(), colour.getGreen(), colour.getBlue());
	}

	/**
	 * The colour codes of a colour scheme (codes separated by commas, semicolons or '|').
	 * Null or empty text gives an empty list.
	 */
	public static ArrayList splitColorString(String scheme) {
		ArrayList<String> list = new ArrayList<String>();
		if (scheme == null) return list;
		String[] parts = scheme.split("[,;|]");
		for (String p : parts) {
			if (p.trim().length() > 0) list.add(p.trim());
		}
		return list;
	}

	/**
	 * The colours of a colour scheme; codes that are no colour are skipped.
	 */
	public static ArrayList<Color> decodeColorString(String scheme) {
		ArrayList<Color> list = new ArrayList<Color>();
		for (Object code : splitColorString(scheme)) {
			Color c = getColour((String) code);
			if (c != null) list.add(c);
		}
		return list;
	}

	/**
	 * A paint: SOLID gives the first colour, GRADIENT a gradient from the first to the second
	 * colour across the area (LEFTTORIGHT, TOPTOBOTTOM, or else diagonal). NONE or no colour
	 * gives a transparent colour.
	 */
	public static Paint getGradient(String style, String colour1, String colour2, String direction, int width,
			int height) {
		return getGradient(style, colour1, colour2, direction, width, height, 0, 0);
	}

	/**
	 * As above, with the area starting at (x, y).
	 */
	public static Paint getGradient(String style, String colour1, String colour2, String direction, int width,
			int height, int x, int y) {
		Color c1 = getColour(colour1);
		Color c2 = getColour(colour2);
		if (c1 == null || "NONE".equals(style)) return new Color(0, 0, 0, 0);
		if (!"GRADIENT".equals(style) || c2 == null) return c1;
		float x1 = x, y1 = y, x2, y2;
		if ("LEFTTORIGHT".equals(direction)) {
			x2 = x + width;
			y2 = y;
		} else if ("TOPTOBOTTOM".equals(direction)) {
			x2 = x;
			y2 = y + height;
		} else {
			x2 = x + width;
			y2 = y + height;
		}
		return new GradientPaint(x1, y1, c1, x2, y2, c2);
	}

	// ------------------------------------------------------------------ further helpers

	/** The text, or the default when it is null. */
	public static String nullToString(String s, String defaultValue) {
		return s == null ? defaultValue : s;
	}

	/** The text without any white space. */
	public static String removeWhitespace(String s) {
		if (s == null) return null;
		return s.replaceAll("\\s+", "");
	}

	/**
	 * The text cut to a length; with ellipsis, "..." marks the cut (within the length).
	 */
	public static String truncateText(String s, int maxLength, boolean ellipsis) {
		if (s == null || s.length() <= maxLength) return s;
		if (ellipsis && maxLength > 3) return s.substring(0, maxLength - 3) + "...";
		return s.substring(0, maxLength);
	}

	/**
	 * A name made safe as a file name: the characters a file name cannot hold become '_'. When
	 * nothing is left, the alternative is used.
	 */
	public static String formatFilename(String name, String alternative) {
		if (name == null) return alternative;
		String f = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
		return f.length() == 0 ? alternative : f;
	}

	/**
	 * The phonetic code (Metaphone) of a word, for searching names by sound; "" for null.
	 */
	public static String metaPhone(String word) {
		if (word == null || word.trim().length() == 0) return "";
		return new org.apache.commons.codec.language.Metaphone().metaphone(word.trim());
	}

	/**
	 * The offset of a time zone from GMT now, as "GMT+10:00".
	 */
	public static String getOffsetForTimeZone(String timezoneCode) {
		java.util.TimeZone tz = java.util.TimeZone.getTimeZone(DSTCache.getJavaTimeZoneID(timezoneCode));
		int minutes = tz.getOffset(System.currentTimeMillis()) / 60000;
		char sign = minutes < 0 ? '-' : '+';
		minutes = Math.abs(minutes);
		return String.format("GMT%c%02d:%02d", sign, minutes / 60, minutes % 60);
	}

	/**
	 * A value given as text as the Java value of its data type (TEXT stays text; NUMERIC,
	 * INTEGER, DATE, TIMESTAMP, TIME, BOOLEAN are converted); null for null. Text that is no
	 * value of the type is returned as it is.
	 */
	public static Object convertToObject(String text, String dataType) {
		if (text == null) return null;
		String type = dataType == null ? "TEXT" : dataType.toUpperCase();
		try {
			if ("INTEGER".equals(type)) return Integer.valueOf(text.trim());
			if ("NUMERIC".equals(type) || "DECIMAL".equals(type)) return new BigDecimal(text.trim());
			if ("DATE".equals(type)) return dateValueOf(text);
			if ("TIMESTAMP".equals(type) || "DATETIME".equals(type)) return timestampValueOf(text);
			if ("TIME".equals(type)) return timeValueOf(text);
			if ("BOOLEAN".equals(type) || "BIT".equals(type)) return ResultSetUtil.getBoolean(text);
		} catch (IllegalArgumentException e) {
			return text;
		}
		return text;
	}
}
