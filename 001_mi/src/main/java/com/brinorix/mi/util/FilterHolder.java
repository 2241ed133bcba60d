package com.brinorix.mi.util;

import java.io.Serializable;

/**
 * A filter value passed to a report server when the values of a further filter are read: the
 * filter, the data type of the value and the value.
 */
public class FilterHolder implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Integer filterId;
	private String filterType;
	private String filterValue;

	public Integer getFilterId()
	{
		return filterId;
	}

	public void setFilterId(Integer filterId)
	{
		this.filterId = filterId;
	}

	/**
	 * @return the data type of the value (NUMERIC, TEXT, DATE ...)
	 */
	public String getFilterType()
	{
		return filterType;
	}

	public void setFilterType(String filterType)
	{
		this.filterType = filterType;
	}

	public String getFilterValue()
	{
		return filterValue;
	}

	public void setFilterValue(String filterValue)
	{
		this.filterValue = filterValue;
	}
}
