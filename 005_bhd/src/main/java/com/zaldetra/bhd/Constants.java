package com.zaldetra.bhd;

import java.util.HashMap;
import java.util.Map;

/**
 * Constants shared by the tool.
 */
public class Constants {

	/**
	 * The JDBC escape functions a calculated field can be written with, by lower-case function
	 * name. The value holds the pieces of SQL that must all appear in a select-list column for the
	 * column to be that function: the escape opening and the upper-case function call.
	 */
	public static final Map<String, String[]> ARJDBC_FNS = new HashMap<>();

	/**
	 * The JDBC escape scalar functions (string, numeric and time/date functions of the JDBC
	 * specification).
	 */
	private static final String[] JDBC_ESCAPE_FUNCTIONS = { "ascii", "char", "concat", "difference", "insert", "lcase", "left", "length", "locate",
			"ltrim", "repeat", "replace", "right", "rtrim", "soundex", "space", "substring", "ucase", "abs", "acos", "asin", "atan", "atan2",
			"ceiling", "cos", "cot", "degrees", "exp", "floor", "log", "log10", "mod", "pi", "power", "radians", "rand", "round", "sign", "sin",
			"sqrt", "tan", "truncate", "curdate", "curtime", "dayname", "dayofmonth", "dayofweek", "dayofyear", "hour", "minute", "month",
			"monthname", "now", "quarter", "second", "timestampadd", "timestampdiff", "week", "year" };

	private Constants() {
	}

	/**
	 * Fills ARJDBC_FNS. It may be called for every query: the map is filled once.
	 */
	public static synchronized void populateARJDBCFuncs() {
		if (!ARJDBC_FNS.isEmpty()) {
			return;
		}
		for (String function : JDBC_ESCAPE_FUNCTIONS) {
			ARJDBC_FNS.put(function, new String[] { "{fn", function.toUpperCase() + "(" });
		}
	}
}
