package com.brinorix.mi.util;

import java.io.Serializable;

/**
 * A filter of a dashboard as the filters are put in order: the report it belongs to, its place
 * among the report's filters and its key.
 */
public class DashboardFilterUtilObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Integer reportId;
	private final Integer sortOrder;
	private final String key;

	public DashboardFilterUtilObject(Integer reportId, Integer sortOrder, String key)
	{
		this.reportId = reportId;
		this.sortOrder = sortOrder;
		this.key = key;
	}

	public Integer getReportId()
	{
		return reportId;
	}

	public Integer getSortOrder()
	{
		return sortOrder;
	}

	public String getKey()
	{
		return key;
	}
}
