package com.brinorix.mi.thirdparty.interfaces;

import java.io.Serializable;

/**
 * A filter a third-party data set takes: its name and type, whether it must be given, and the
 * operator it compares with unless told otherwise.
 */
public class FilterMetaData implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String filterName;
	private final DataType filterType;
	private final boolean mandatory;
	private final FilterOperator defaultOperator;

	public FilterMetaData(String filterName, DataType filterType, boolean mandatory, FilterOperator defaultOperator)
	{
		this.filterName = filterName;
		this.filterType = filterType;
		this.mandatory = mandatory;
		this.defaultOperator = defaultOperator == null ? FilterOperator.EQUAL : defaultOperator;
	}

	public String getFilterName()
	{
		return filterName;
	}

	public DataType getFilterType()
	{
		return filterType;
	}

	public boolean isMandatory()
	{
		return mandatory;
	}

	public FilterOperator getDefaultOperator()
	{
		return defaultOperator;
	}
}
