package com.brinorix.mi.util;

import com.brinorix.mi.data.ReportFieldTemplateBean;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders field templates as they are listed to the user: by their short description, ignoring
 * case, then by id.
 */
public class ReportFieldTemplateComparator implements Comparator<ReportFieldTemplateBean>, Serializable
{
	private static final long serialVersionUID = 1L;

	public int compare(ReportFieldTemplateBean a, ReportFieldTemplateBean b)
	{
		String da = a.getShortDescription() == null ? "" : a.getShortDescription();
		String db = b.getShortDescription() == null ? "" : b.getShortDescription();
		int c = da.compareToIgnoreCase(db);
		if (c != 0)
			return c;
		Integer ia = a.getFieldTemplateId();
		Integer ib = b.getFieldTemplateId();
		if (ia == null)
			return ib == null ? 0 : -1;
		return ib == null ? 1 : ia.compareTo(ib);
	}
}
