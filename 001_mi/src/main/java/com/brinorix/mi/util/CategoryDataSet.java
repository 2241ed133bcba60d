package com.brinorix.mi.util;

import com.brinorix.mi.charting.trending.ChartTrendType;
import com.brinorix.mi.charting.trending.TrendDisplayProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A table of chart values by series and category, with the categories that are kept for spacing
 * but not drawn, and the trends of its series.
 */
public class CategoryDataSet extends AbstractCategoryDataset implements TrendableDataset
{
	private static final long serialVersionUID = 1L;

	private final TrendSettings trends = new TrendSettings();
	private final Set<Comparable> skipDrawCols = new LinkedHashSet<Comparable>();

	public void setTrendType(int series, ChartTrendType trendType)
	{
		trends.setTrendType(series, trendType);
	}

	public ChartTrendType getTrendType(int series)
	{
		return trends.getTrendType(series);
	}

	public void setTrendProperties(int series, TrendDisplayProperties properties)
	{
		trends.setTrendProperties(series, properties);
	}

	public TrendDisplayProperties getTrendProperties(int series)
	{
		return trends.getTrendProperties(series);
	}

	/**
	 * Leaves the category undrawn: it is kept for spacing only.
	 */
	public void addSkipDrawCol(Comparable column)
	{
		skipDrawCols.add(column);
	}

	/**
	 * @return the categories that are not drawn
	 */
	public List<Comparable> getSkipDrawCols()
	{
		return new ArrayList<Comparable>(skipDrawCols);
	}

	/**
	 * Puts the categories in order (numbers by value, others by text), keeping each series'
	 * values with its category.
	 */
	public void sortDataSet()
	{
		List<Comparable> rows = new ArrayList<Comparable>(getRowKeys());
		List<Comparable> columns = new ArrayList<Comparable>(getColumnKeys());
		List<Comparable> sorted = new ArrayList<Comparable>(columns);
		Collections.sort(sorted, new java.util.Comparator<Comparable>()
		{
			@SuppressWarnings("unchecked")
			public int compare(Comparable a, Comparable b)
			{
				if (a == null)
					return b == null ? 0 : -1;
				if (b == null)
					return 1;
				if (a.getClass() == b.getClass())
					return a.compareTo(b);
				return a.toString().compareTo(b.toString());
			}
		});
		if (sorted.equals(columns))
			return;
		Number[][] values = new Number[rows.size()][columns.size()];
		for (int r = 0; r < rows.size(); r++)
		{
			for (int c = 0; c < columns.size(); c++)
				values[r][c] = getValue(rows.get(r), columns.get(c));
		}
		clear();
		for (int r = 0; r < rows.size(); r++)
		{
			for (Comparable column : sorted)
				addValue(values[r][columns.indexOf(column)], rows.get(r), column);
		}
	}
}
