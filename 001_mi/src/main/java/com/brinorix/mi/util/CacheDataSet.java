package com.brinorix.mi.util;

import java.io.Serializable;
import java.util.Date;

/**
 * Data served from the report data cache, around the data set of the run that was kept.
 */
public class CacheDataSet implements DataSet, Serializable
{
	private static final long serialVersionUID = 1L;

	private final DataSet original;
	private final Date cacheDate;

	/**
	 * @param original the data set that was kept
	 * @param cacheDate when it was kept
	 */
	public CacheDataSet(DataSet original, Date cacheDate)
	{
		this.original = original;
		this.cacheDate = cacheDate;
	}

	public DataSet getOriginal()
	{
		return original;
	}

	public Date getCacheDate()
	{
		return cacheDate;
	}
}
