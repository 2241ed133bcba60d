package com.brinorix.mi.util;

import com.brinorix.mi.data.ReportFieldBean;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders the fields of a report as its columns stand: by their sort order, then by id.
 */
public class ReportFieldComparator implements Comparator<ReportFieldBean>, Serializable
{
	private static final long serialVersionUID = 1L;

	public int compare(ReportFieldBean a, ReportFieldBean b)
	{
		int c = compareIntegers(a.getSortOrder(), b.getSortOrder());
		return c != 0 ? c : compareIntegers(a.getFieldId(), b.getFieldId());
	}

	private static int compareIntegers(Integer a, Integer b)
	{
		if (a == null)
			return b == null ? 0 : 1;
		return b == null ? -1 : a.compareTo(b);
	}
}
