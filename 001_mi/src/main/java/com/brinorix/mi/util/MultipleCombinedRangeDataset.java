package com.brinorix.mi.util;

import com.brinorix.mi.data.ChartFieldBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jfree.data.general.AbstractDataset;
import org.jfree.data.general.Dataset;

/**
 * The data of an automatic chart whose plots share one value axis: per group (a 0-based number)
 * a {@link Data} that holds one data set per axis name (category tables or time series).
 */
public class MultipleCombinedRangeDataset extends AbstractDataset
{
	private static final long serialVersionUID = 1L;

	private final Map<Integer, Data> datasets = new LinkedHashMap<Integer, Data>();

	/**
	 * The data sets of one group, by axis name, with the field their values come from.
	 */
	public static class Data implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private final Map<String, Dataset> dataSets = new LinkedHashMap<String, Dataset>();
		private ChartFieldBean cfb;
		private String columnName;

		public Data(ChartFieldBean cfb, String columnName)
		{
			this.cfb = cfb;
			this.columnName = columnName;
		}

		public void addDataSet(String axisName, Dataset dataSet)
		{
			dataSets.put(axisName, dataSet);
		}

		/**
		 * @return the data sets by axis name (the map itself); the caller names the kind of
		 *         data set it expects
		 */
		@SuppressWarnings("unchecked")
		public <T extends Dataset> Map<String, T> getDataSets()
		{
			return (Map<String, T>) (Map<String, ?>) dataSets;
		}

		/**
		 * @return the axis names, sorted
		 */
		public List<String> getSortedKeys()
		{
			List<String> keys = new ArrayList<String>(dataSets.keySet());
			Collections.sort(keys);
			return keys;
		}

		/**
		 * @return the chart field whose values the group shows, or null
		 */
		public ChartFieldBean getCfb()
		{
			return cfb;
		}

		/**
		 * @return the title of the value axis of the group, or null
		 */
		public String getColumnName()
		{
			return columnName;
		}
	}

	/**
	 * @return the data of the group, created empty when it is new
	 */
	public Data getOrCreateData(int index, ChartFieldBean cfb, String columnName)
	{
		Data data = datasets.get(Integer.valueOf(index));
		if (data == null)
		{
			data = new Data(cfb, columnName);
			datasets.put(Integer.valueOf(index), data);
		}
		return data;
	}

	/**
	 * @return the groups by number, in the order they were added (the map itself, not a copy)
	 */
	public Map<Integer, Data> getDatasets()
	{
		return datasets;
	}
}
