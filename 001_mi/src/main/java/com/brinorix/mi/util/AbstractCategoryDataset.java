package com.brinorix.mi.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfree.data.category.DefaultCategoryDataset;

/**
 * A table of chart values (series by category) that also holds, per value, the value its colour
 * is chosen by and the values its conditional formats compare it with.
 */
public abstract class AbstractCategoryDataset extends DefaultCategoryDataset
{
	private static final long serialVersionUID = 1L;

	private final Map<List<Comparable>, Object> colourValues = new HashMap<List<Comparable>, Object>();
	private final Map<List<Comparable>, List<ComparativeConditionalValueData>> comparisonValues =
		new HashMap<List<Comparable>, List<ComparativeConditionalValueData>>();

	private static List<Comparable> key(Comparable rowKey, Comparable columnKey)
	{
		List<Comparable> key = new ArrayList<Comparable>(2);
		key.add(rowKey);
		key.add(columnKey);
		return key;
	}

	/**
	 * Sets the value the colour of the value at (rowKey, columnKey) is chosen by.
	 */
	public void setColourValue(Object value, Comparable rowKey, Comparable columnKey)
	{
		colourValues.put(key(rowKey, columnKey), value);
	}

	/**
	 * Sets the values the conditional formats compare the value at (rowKey, columnKey) with.
	 */
	public void setComparisonValues(List<ComparativeConditionalValueData> values, Comparable rowKey, Comparable columnKey)
	{
		comparisonValues.put(key(rowKey, columnKey), values);
	}

	/**
	 * @return the value the colour of the value at (series, item) is chosen by, or null
	 */
	public Object getColourValue(int series, int item)
	{
		if (series < 0 || series >= getRowCount() || item < 0 || item >= getColumnCount())
			return null;
		return colourValues.get(key(getRowKey(series), getColumnKey(item)));
	}

	/**
	 * @return the values the conditional formats compare the value at (series, item) with, or
	 *         null
	 */
	public Collection<ComparativeConditionalValueData> getComparisonValues(int series, int item)
	{
		if (series < 0 || series >= getRowCount() || item < 0 || item >= getColumnCount())
			return null;
		return comparisonValues.get(key(getRowKey(series), getColumnKey(item)));
	}

	/**
	 * @return the first value the value at (series, item) is compared with, or null
	 */
	public Object getComparisonValue(int series, int item)
	{
		Collection<ComparativeConditionalValueData> values = getComparisonValues(series, item);
		if (values == null || values.isEmpty())
			return null;
		return values.iterator().next().getVal1();
	}
}
