package com.brinorix.mi.thirdparty.interfaces;

import java.io.Serializable;

/**
 * A filter of a third-party data set with the value it is given.
 */
public class FilterData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final FilterMetaData filterMetaData;
	private final String value;

	public FilterData(FilterMetaData filterMetaData, String value)
	{
		this.filterMetaData = filterMetaData;
		this.value = value;
	}

	public FilterMetaData getFilterMetaData()
	{
		return filterMetaData;
	}

	public String getFilterName()
	{
		return filterMetaData == null ? null : filterMetaData.getFilterName();
	}

	public String getValue()
	{
		return value;
	}
}
