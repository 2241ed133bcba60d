/*
 * Keeps one lazily loaded cache per language of the reference codes and their relationships, for
 * screens and scripts. getInstance picks the list by upper-case language code and creates it
 * empty. The first accessor that needs data calls load, which uses its own DBAction to read all
 * codes with descriptions in that language, falling back to EN when none exist, and all
 * relationship rows. Accessors then look codes up by type and code in that cache and return copies
 * of cached beans or plain strings. getLongDescriptions alone queries the repository on each call,
 * with the caller's action.
 */
package com.brinorix.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.ReferenceCodeDescBean;

/**
 * The system reference codes (data types, operators, time zones, languages, ...) with their
 * descriptions in one language and their relationships, read from ReferenceCode,
 * ReferenceCodeDesc and ReferenceCodeRltshp. One list is kept per language.
 */
public class RefCodeList {

	private static final Logger logger = Logger.getLogger(RefCodeList.class);

	private static final String DEFAULT_LANGUAGE = "EN";

	/**
	 * Shared by all threads and guarded by synchronizing on the map itself in getInstance; keyed
	 * by upper-case language code.
	 */
	private static final Map<String, RefCodeList> instances = new HashMap<String, RefCodeList>();

	/**
	 * The language this list was requested for; load may fill codes from EN instead, but
	 * getLongDescriptions still queries this language.
	 */
	private final String languageCode;
	/** type -> codes in screen order */
	private Map<String, List<RefCodeUtilBean>> codes = null;
	/**
	 * Every ReferenceCodeRltshp row as {relationship type, parent type, parent code, child type,
	 * child code}; null until a load succeeds.
	 */
	private List<String[]> rltshps = null;

	private RefCodeList(String languageCode) {
		this.languageCode = languageCode;
	}

	/** The codes in the default language. */
	public static RefCodeList getInstance() {
		return getInstance((LanguageInfo) null);
	}

	/**
	 * The codes in the language of a user (the default language unless content is translated).
	 */
	public static RefCodeList getInstance(LanguageInfo language) {
		String lang = DEFAULT_LANGUAGE;
		if (language != null && language.isMultiLanguage() && language.getPreferredLanguageLocale() != null) {
			// Only the language part of the locale counts, so fr_CA and fr_FR share the list keyed
			// FR.
			lang = language.getPreferredLanguageLocale().getLanguage().toUpperCase();
		}
		// Looking up and registering under one lock means two threads asking for the same language
		// get the same instance.
		synchronized (instances) {
			RefCodeList l = instances.get(lang);
			if (l == null) {
				l = new RefCodeList(lang);
				instances.put(lang, l);
			}
			return l;
		}
	}

	private synchronized void load() {
		// codes stays null until a load succeeds, so this both skips repeat loads and lets a
		// failed load be retried on the next call.
		if (codes != null) return;
		DBAction action = null;
		try {
			action = new DBAction("RefCodeList");
			codes = readCodes(action, languageCode);
			// Example: for FR with no FR rows in ReferenceCodeDesc, every description comes back
			// null, so EN is read instead; a language with even one description keeps its own
			// rows, leaving other codes undescribed.
			if (!hasDescriptions(codes) && !DEFAULT_LANGUAGE.equals(languageCode)) {
				codes = readCodes(action, DEFAULT_LANGUAGE);
			}
			rltshps = readRltshps(action);
		} catch (Exception e) {
			logger.error("Cannot read the reference codes: " + e, e);
			// Needed because codes may already hold a result when the relationship read fails;
			// left set, the next load would return early and rltshps would stay null for every
			// accessor.
			codes = null;
			throw new IllegalStateException("Cannot read the reference codes: " + e.getMessage(), e);
		} finally {
			// The connection is released whether or not loading worked; the cache keeps no
			// connection.
			DBAction.safeDisconnect(action, logger);
		}
	}

	private static Map<String, List<RefCodeUtilBean>> readCodes(DBAction action, String lang) throws Exception {
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT c.RefTypeCode, c.RefCode, c.ScreenSortOrder, d.ShortDescription, d.LongDescription\n");
		sql.append("FROM ReferenceCode c\n");
		// The outer join keeps codes that lack a description in this language, with null value3
		// and value4, which hasDescriptions and getRefCodeDesc rely on.
		sql.append("LEFT OUTER JOIN ReferenceCodeDesc d ON (d.RefTypeCode = c.RefTypeCode AND d.RefCode = c.RefCode\n");
		sql.append("   AND d.LanguageCode = ?)\n");
		// Ordering by type first lets each type's rows be appended in screen order to one list,
		// and the LinkedHashMap keeps the types in that order too.
		sql.append("ORDER BY c.RefTypeCode, c.ScreenSortOrder, c.RefCode");
		PreparedStatement ps = action.prepareStatement(sql.toString());
		ps.setString(1, lang);
		ResultSet rs = ps.executeQuery();
		Map<String, List<RefCodeUtilBean>> result = new LinkedHashMap<String, List<RefCodeUtilBean>>();
		try {
			while (rs.next()) {
				String type = rs.getString(1);
				// value1 is the type, value2 the code and value3 the short description; value4
				// gets the long description.
				RefCodeUtilBean b = new RefCodeUtilBean(type, rs.getString(2), rs.getString(4));
				b.setValue4(rs.getString(5));
				Integer sort = ResultSetUtil.getInteger(rs.getObject(3));
				// A NULL sort order leaves the bean's own default.
				if (sort != null) b.setSortOrder(sort.intValue());
				List<RefCodeUtilBean> list = result.get(type);
				if (list == null) {
					list = new ArrayList<RefCodeUtilBean>();
					result.put(type, list);
				}
				list.add(b);
			}
		} finally {
			action.closeResultSet(rs);
		}
		return result;
	}

	private static boolean hasDescriptions(Map<String, List<RefCodeUtilBean>> codes) {
		for (List<RefCodeUtilBean> list : codes.values()) {
			for (RefCodeUtilBean b : list) {
				if (b.getValue3() != null || b.getValue4() != null) return true;
			}
		}
		return false;
	}

	private static List<String[]> readRltshps(DBAction action) throws Exception {
		PreparedStatement ps = action.prepareStatement("SELECT RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, "
				+ "ChildRefTypeCode, ChildRefCode FROM ReferenceCodeRltshp");
		ResultSet rs = ps.executeQuery();
		List<String[]> list = new ArrayList<String[]>();
		try {
			while (rs.next()) {
				list.add(new String[] { rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5) });
			}
		} finally {
			action.closeResultSet(rs);
		}
		return list;
	}

	/**
	 * Callers get copies so that changes to a returned bean do not alter the shared cache.
	 */
	private static RefCodeUtilBean copy(RefCodeUtilBean b) {
		RefCodeUtilBean c = new RefCodeUtilBean(b.getValue1(), b.getValue2(), b.getValue3());
		c.setValue4(b.getValue4());
		c.setSortOrder(b.getSortOrder());
		return c;
	}

	private RefCodeUtilBean find(String type, String code) {
		load();
		List<RefCodeUtilBean> list = codes.get(type);
		// Null for an unknown type or a null code; otherwise a linear scan of that type's list in
		// which the first match wins.
		if (list == null || code == null) return null;
		for (RefCodeUtilBean b : list) {
			if (code.equals(b.getValue2())) return b;
		}
		return null;
	}

	/**
	 * The codes of a type in screen order (copies).
	 */
	public ArrayList<RefCodeUtilBean> getRefCodes(String type) {
		load();
		ArrayList<RefCodeUtilBean> result = new ArrayList<RefCodeUtilBean>();
		// An unknown type gives an empty list, never null.
		List<RefCodeUtilBean> list = codes.get(type);
		if (list != null) {
			for (RefCodeUtilBean b : list) {
				result.add(copy(b));
			}
		}
		return result;
	}

	/**
	 * The short description of a code; the code itself when it has none.
	 */
	public String getRefCodeDesc(String type, String code) {
		RefCodeUtilBean b = find(type, code);
		// Falling back to the code keeps something on screen for undescribed codes; a null code
		// yields null.
		if (b == null || b.getValue3() == null) return code;
		return b.getValue3();
	}

	/**
	 * The codes of one type related to a code of another type (in either direction of the
	 * relationship), e.g. the native types of a data type.
	 */
	public ArrayList<RefCodeUtilBean> getRltshpList(String rltshpType, String fromType, String toType, String fromCode) {
		load();
		ArrayList<RefCodeUtilBean> result = new ArrayList<RefCodeUtilBean>();
		for (String[] r : rltshps) {
			// A null relationship type matches rows of every relationship type.
			if (rltshpType != null && !rltshpType.equals(r[0])) continue;
			String code = null;
			// First tries fromType as the parent and takes the child code, otherwise fromType as
			// the child and takes the parent code; fromType and toType must not be null. Example:
			// row {R, DATATYPE, INT, NATIVE, INTEGER} with fromType DATATYPE, fromCode INT and
			// toType NATIVE yields INTEGER, and the reverse query yields INT.
			if (fromType.equals(r[1]) && fromCode != null && fromCode.equals(r[2]) && toType.equals(r[3])) code = r[4];
			else if (fromType.equals(r[3]) && fromCode != null && fromCode.equals(r[4]) && toType.equals(r[1])) code = r[2];
			if (code != null) {
				RefCodeUtilBean b = find(toType, code);
				// A related code missing from the code table still appears, with its code as its
				// description.
				result.add(b != null ? copy(b) : new RefCodeUtilBean(toType, code, code));
			}
		}
		return result;
	}

	/**
	 * The parent code of a child code; null when it has none.
	 */
	public String getParent(String rltshpType, String parentType, String childType, String childCode) {
		load();
		for (String[] r : rltshps) {
			// Rows are scanned in query order and the first match wins, so a child with several
			// parents returns just one.
			if ((rltshpType == null || rltshpType.equals(r[0])) && parentType.equals(r[1]) && childType.equals(r[3])
					&& childCode != null && childCode.equals(r[4])) {
				return r[2];
			}
		}
		return null;
	}

	/**
	 * The descriptions of the codes of a type, read from the repository.
	 */
	public ArrayList<ReferenceCodeDescBean> getLongDescriptions(DBAction action, String type) throws Exception {
		// Reads straight from the repository with the caller's action on every call, bypassing the
		// cache, and uses languageCode even if load fell back to EN.
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder\n");
		sql.append("FROM ReferenceCodeDesc\n");
		sql.append("WHERE RefTypeCode = ? AND LanguageCode = ?\n");
		sql.append("ORDER BY ScreenSortOrder, RefCode");
		PreparedStatement ps = action.prepareStatement(sql.toString());
		ps.setString(1, type);
		ps.setString(2, languageCode);
		ResultSet rs = ps.executeQuery();
		ArrayList<ReferenceCodeDescBean> list = new ArrayList<ReferenceCodeDescBean>();
		try {
			while (rs.next()) {
				ReferenceCodeDescBean b = new ReferenceCodeDescBean();
				b.setRefTypeCode(type);
				b.setRefCode(rs.getString(1));
				b.setLanguageCode(rs.getString(2));
				b.setShortDescription(rs.getString(3));
				b.setLongDescription(rs.getString(4));
				b.setScreenSortOrder(ResultSetUtil.getInteger(rs.getObject(5)));
				b.resetEBChangeStat();
				list.add(b);
			}
		} finally {
			action.closeResultSet(rs);
		}
		return list;
	}

	/**
	 * JavaScript arrays of the child codes of each parent code, for linked select lists: for each
	 * parent, "var &lt;prefix&gt;&lt;parent code&gt; = new Array(new Option(first, ''), new
	 * Option(description, code), ...);".
	 */
	public String getJavaScriptChildArray(String prefix, String rltshpType, String parentType, String childType,
			String firstOption) {
		load();
		// Keyed by parent code in screen order, so every parent gets an array even when it has no
		// children.
		Map<String, StringBuffer> arrays = new LinkedHashMap<String, StringBuffer>();
		List<RefCodeUtilBean> parents = codes.get(parentType);
		if (parents != null) {
			for (RefCodeUtilBean p : parents) {
				StringBuffer sb = new StringBuffer();
				if (firstOption != null) {
					// The optional first option gets an empty value, so choosing it submits an
					// empty string.
					sb.append("new Option('").append(UtilString.convertToJavaScriptString(firstOption, false)).append("', '')");
				}
				arrays.put(p.getValue2(), sb);
			}
		}
		for (String[] r : rltshps) {
			if ((rltshpType == null || rltshpType.equals(r[0])) && parentType.equals(r[1]) && childType.equals(r[3])) {
				StringBuffer sb = arrays.get(r[2]);
				// Skips rows whose parent code is not a code of parentType.
				if (sb == null) continue;
				// Puts commas only between entries; with no first option, the first child starts
				// the list with no comma.
				if (sb.length() > 0) sb.append(", ");
				// The child text is its short description, or its code when it has none, both
				// escaped for a single-quoted JavaScript string.
				sb.append("new Option('").append(UtilString.convertToJavaScriptString(getRefCodeDesc(childType, r[4]), false))
						.append("', '").append(UtilString.convertToJavaScriptString(r[4], false)).append("')");
			}
		}
		StringBuffer js = new StringBuffer();
		for (Map.Entry<String, StringBuffer> e : arrays.entrySet()) {
			// Characters other than letters, digits and underscore become underscores to form a
			// variable name; for example, prefix tz and parent code US-EAST give var tzUS_EAST.
			js.append("var ").append(prefix).append(e.getKey().replaceAll("[^A-Za-z0-9_]", "_")).append(" = new Array(")
					.append(e.getValue()).append(");\n");
		}
		return js.toString();
	}
}
