package com.brinorix.mi.util;

import com.brinorix.mi.data.ReportFieldTemplateBean;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders the field templates of a CSV view as the columns stand in the file: by their sort order
 * (the column position), then by id.
 */
public class CsvReportFieldTemplateComparator implements Comparator<ReportFieldTemplateBean>, Serializable
{
	private static final long serialVersionUID = 1L;

	public int compare(ReportFieldTemplateBean a, ReportFieldTemplateBean b)
	{
		int c = compareIntegers(a.getSortOrder(), b.getSortOrder());
		return c != 0 ? c : compareIntegers(a.getFieldTemplateId(), b.getFieldTemplateId());
	}

	private static int compareIntegers(Integer a, Integer b)
	{
		if (a == null)
			return b == null ? 0 : 1;
		return b == null ? -1 : a.compareTo(b);
	}
}
