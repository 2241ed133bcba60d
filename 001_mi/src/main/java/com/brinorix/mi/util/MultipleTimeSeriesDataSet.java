package com.brinorix.mi.util;

import com.brinorix.mi.data.ChartFieldBean;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jfree.data.general.AbstractDataset;

/**
 * The data of an automatic line chart: one set of time series per chart field, under the key of
 * the field's position as a decimal number ("0", "1" ...).
 */
public class MultipleTimeSeriesDataSet extends AbstractDataset
{
	private static final long serialVersionUID = 1L;

	private final Map<String, TimeSeriesDataSet> datasets = new LinkedHashMap<String, TimeSeriesDataSet>();
	private final Map<String, ChartFieldBean> fields = new HashMap<String, ChartFieldBean>();

	/**
	 * Adds (or replaces) the time series of a key.
	 *
	 * @param field the chart field whose values the series show, may be null
	 */
	public void addDataSet(String key, TimeSeriesDataSet dataSet, ChartFieldBean field)
	{
		datasets.put(key, dataSet);
		fields.put(key, field);
		fireDatasetChanged();
	}

	/**
	 * @return the time series of the key, or null
	 */
	public TimeSeriesDataSet getDataSet(String key)
	{
		return datasets.get(key);
	}

	/**
	 * @return the chart field of the key, or null
	 */
	public ChartFieldBean getField(String key)
	{
		return fields.get(key);
	}

	/**
	 * @return the time series by key, in the order they were added (the map itself, not a copy)
	 */
	public Map<String, TimeSeriesDataSet> getDatasets()
	{
		return datasets;
	}
}
