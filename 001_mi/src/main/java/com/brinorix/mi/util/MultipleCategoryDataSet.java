package com.brinorix.mi.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jfree.data.general.AbstractDataset;

/**
 * The data of an automatic bar chart: one table of categories per chart field, under the key of
 * the field's position as a decimal number ("0", "1" ...).
 */
public class MultipleCategoryDataSet extends AbstractDataset
{
	private static final long serialVersionUID = 1L;

	private final Map<String, CategoryDataSet> datasets = new LinkedHashMap<String, CategoryDataSet>();

	/**
	 * Adds (or replaces) the table of a key.
	 */
	public void addDataSet(String key, CategoryDataSet dataSet)
	{
		datasets.put(key, dataSet);
		fireDatasetChanged();
	}

	/**
	 * @return the table of the key, or null
	 */
	public CategoryDataSet getDataSet(String key)
	{
		return datasets.get(key);
	}

	/**
	 * @return the tables by key, in the order they were added (the map itself, not a copy)
	 */
	public Map<String, CategoryDataSet> getDatasets()
	{
		return datasets;
	}
}
