package com.brinorix.mi.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The custom query that gives a filter its values, with the source it runs on and, once run, the
 * values it gave (one row per combination, one column per filter of the chain in filterIds).
 */
public class CachedFilterQuery implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Integer reportId;
	private final Integer filterId;
	private Date cacheDate;
	private Integer sourceId;
	private String sql;
	private Object[][] filterValues;
	private List filterIds;
	private final Integer viewFilterGroupId;
	private Integer subsitutedSourceId;

	/**
	 * @param reportId the report (or view filter group) of the filter
	 * @param filterId the filter
	 * @param cacheDate when the values were read
	 * @param sourceId the source the query runs on
	 * @param sql the query
	 * @param filterValues the values it gave, or null
	 * @param filterIds the filter of each column, or null
	 * @param viewFilterGroupId the view level filter group of the filter, or null
	 */
	public CachedFilterQuery(Integer reportId, Integer filterId, Date cacheDate, Integer sourceId, String sql, Object[][] filterValues,
		ArrayList<Object> filterIds, Integer viewFilterGroupId)
	{
		this.reportId = reportId;
		this.filterId = filterId;
		this.cacheDate = cacheDate;
		this.sourceId = sourceId;
		this.sql = sql;
		this.filterValues = filterValues;
		this.filterIds = filterIds;
		this.viewFilterGroupId = viewFilterGroupId;
	}

	public Integer getReportId()
	{
		return reportId;
	}

	public Integer getFilterId()
	{
		return filterId;
	}

	public Date getCacheDate()
	{
		return cacheDate;
	}

	public void setCacheDate(Date cacheDate)
	{
		this.cacheDate = cacheDate;
	}

	public Integer getSourceId()
	{
		return sourceId;
	}

	public void setSourceId(Integer sourceId)
	{
		this.sourceId = sourceId;
	}

	public String getSql()
	{
		return sql;
	}

	public void setSql(String sql)
	{
		this.sql = sql;
	}

	public Object[][] getFilterValues()
	{
		return filterValues;
	}

	public void setFilterValues(Object[][] filterValues)
	{
		this.filterValues = filterValues;
	}

	public List getFilterIds()
	{
		return filterIds;
	}

	public void setFilterIds(List filterIds)
	{
		this.filterIds = filterIds;
	}

	public Integer getViewFilterGroupId()
	{
		return viewFilterGroupId;
	}

	public Integer getSubsitutedSourceId()
	{
		return subsitutedSourceId;
	}

	public void setSubsitutedSourceId(Integer subsitutedSourceId)
	{
		this.subsitutedSourceId = subsitutedSourceId;
	}
}
