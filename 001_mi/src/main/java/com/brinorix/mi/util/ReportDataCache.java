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

		Entry(DataSet dataSet, Date cached)
		{
			this.dataSet = dataSet;
			this.cached = cached;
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
	 * Keeps the data of a run.
	 *
	 * @param customRunValues the values the run depended on (stored procedure runs), or null
	 */
	public void putResult(Integer sourceId, Integer reportId, DataSet dataSet, String customRunValues)
	{
		if (dataSet == null || !dataSet.canCacheDataSet())
			return;
		synchronized (results)
		{
			results.put(key(sourceId, reportId, customRunValues), new Entry(dataSet, new Date()));
		}
		logger.debug("Data of report " + reportId + " on source " + sourceId + " kept");
	}


}
