package com.brinorix.mi.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The data of report runs kept for later runs of the same report on the same source (with the
 * same stored procedure values), so that a report whose view allows it need not run its query
 * again within the view's cache period.
 */
public class ReportDataCache
{
	private static final Logger logger = Logger.getLogger(ReportDataCache.class);

	private static ReportDataCache instance = null;

	private static class Entry
	{
		final DataSet dataSet;
		final Date cached;
		final long expires;

		Entry(DataSet dataSet, Date cached, long expires)
		{
			this.dataSet = dataSet;
			this.cached = cached;
			this.expires = expires;
		}
	}

	private final Map<String, Entry> results = new HashMap<String, Entry>();

	private ReportDataCache()
	{
	}

	public static synchronized ReportDataCache instance()
	{
		if (instance == null)
			instance = new ReportDataCache();
		return instance;
	}

	private static String key(Integer sourceId, Integer reportId, String customRunValues)
	{
		return sourceId + "|" + reportId + "|" + (customRunValues == null ? "" : customRunValues);
	}

	/**
	 * Keeps the data of a run for the view's cache period; data whose period is over is forgotten.
	 *
	 * @param customRunValues the values the run depended on (stored procedure runs), or null
	 * @param cachePeriod how long the data may be served, in seconds
	 */
	public void putResult(Integer sourceId, Integer reportId, DataSet dataSet, String customRunValues, int cachePeriod)
	{
		if (dataSet == null || !dataSet.canCacheDataSet())
			return;
		long now = System.currentTimeMillis();
		synchronized (results)
		{
			for (Iterator<Entry> it = results.values().iterator(); it.hasNext();)
			{
				if (it.next().expires < now)
					it.remove();
			}
			results.put(key(sourceId, reportId, customRunValues), new Entry(dataSet, new Date(now), now + cachePeriod * 1000L));
		}
		logger.debug("Data of report " + reportId + " on source " + sourceId + " kept");
	}

	/**
	 * @return the data kept for the run, or null when none is kept or its period is over
	 */
	public CacheDataSet getResult(Integer sourceId, Integer reportId, String customRunValues)
	{
		synchronized (results)
		{
			Entry entry = results.get(key(sourceId, reportId, customRunValues));
			if (entry == null || entry.expires < System.currentTimeMillis())
				return null;
			return new CacheDataSet(entry.dataSet, entry.cached);
		}
	}

}
