/*
 * Orders reference code beans for sorted lists, case-insensitively by short description (value3),
 * then by code (value2).
 */
package com.brinorix.util;

import java.io.Serializable;
import java.util.Comparator;

import com.brinorix.data.RefCodeUtilBean;

/**
 * Orders reference codes by their description (ignoring case), then by code.
 */
public class RefComparator implements Comparator<RefCodeUtilBean>, Serializable {

	private static final long serialVersionUID = 1L;

	public int compare(RefCodeUtilBean a, RefCodeUtilBean b) {
		// A null description or code counts as empty, so it sorts before any text.
		String da = a.getValue3() != null ? a.getValue3() : "";
		String db = b.getValue3() != null ? b.getValue3() : "";
		int r = da.compareToIgnoreCase(db);
		if (r != 0) return r;
		String ca = a.getValue2() != null ? a.getValue2() : "";
		String cb = b.getValue2() != null ? b.getValue2() : "";
		return ca.compareTo(cb);
	}
}
