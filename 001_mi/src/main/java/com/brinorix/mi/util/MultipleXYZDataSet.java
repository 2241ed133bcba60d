package com.brinorix.mi.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jfree.data.general.AbstractDataset;

/**
 * The data of an automatic scatter chart: one set of points per chart field, under the key of
 * the field's position as a decimal number ("0", "1" ...).
 */
public class MultipleXYZDataSet extends AbstractDataset
{
	private static final long serialVersionUID = 1L;

	private final Map<String, SinglePointXYZDataSet> datasets = new LinkedHashMap<String, SinglePointXYZDataSet>();
	private final Map<String, Integer> indexes = new HashMap<String, Integer>();

	/**
	 * Adds (or replaces) the points of a key.
	 *
	 * @param index the 0-based position of the chart field the points belong to
	 */
	public void addDataSet(String key, SinglePointXYZDataSet dataSet, int index)
	{
		datasets.put(key, dataSet);
		indexes.put(key, Integer.valueOf(index));
		fireDatasetChanged();
	}

	/**
	 * @return the point sets by key, in the order they were added (the map itself, not a copy)
	 */
	public Map<String, SinglePointXYZDataSet> getDatasets()
	{
		return datasets;
	}

	public SinglePointXYZDataSet getDataSet(String key)
	{
		return datasets.get(key);
	}

	/**
	 * @return the 0-based position of the chart field of the key, or -1 for an unknown key
	 */
	public int getIndex(String key)
	{
		Integer index = indexes.get(key);
		return index == null ? -1 : index.intValue();
	}

	/**
	 * @return the smallest x value of all point sets, or null when there are no points
	 */
	public Double getMinXValue()
	{
		Double min = null;
		for (SinglePointXYZDataSet ds : datasets.values())
			for (int s = 0; s < ds.getSeriesCount(); s++)
				for (int i = 0; i < ds.getItemCount(s); i++)
				{
					double x = ds.getXValue(s, i);
					if (!Double.isNaN(x) && (min == null || x < min.doubleValue()))
						min = Double.valueOf(x);
				}
		return min;
	}

	/**
	 * @return the largest x value of all point sets, or null when there are no points
	 */
	public Double getMaxXValue()
	{
		Double max = null;
		for (SinglePointXYZDataSet ds : datasets.values())
			for (int s = 0; s < ds.getSeriesCount(); s++)
				for (int i = 0; i < ds.getItemCount(s); i++)
				{
					double x = ds.getXValue(s, i);
					if (!Double.isNaN(x) && (max == null || x > max.doubleValue()))
						max = Double.valueOf(x);
				}
		return max;
	}
}
