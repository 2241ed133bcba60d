package com.brinorix.mi.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jfree.data.general.AbstractDataset;

/**
 * The values of a treemap, in three levels: a top label holds outer categories, which hold inner
 * categories, each with a value. An inner category may also carry the dimension value or measure
 * its colour is chosen by and the link followed when it is clicked. Labels are kept in the
 * order they were first added.
 */
public class TreemapDataset extends AbstractDataset
{
	private static final long serialVersionUID = 1L;

	private final Map<String, Map<String, Map<String, Cell>>> cells = new LinkedHashMap<String, Map<String, Map<String, Cell>>>();
	private boolean usesMetricColour = false;

	private static class Cell implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private Number value;
		private String dimColor;
		private Number measureColour;
		private String urlText;
	}

	/**
	 * @param usesMetricColour whether the cells are coloured by a measure rather than a
	 *        dimension value
	 */
	public TreemapDataset(boolean usesMetricColour)
	{
		this.usesMetricColour = usesMetricColour;
	}

	/**
	 * Sets (or replaces) an inner category. A value already there is added to rather than
	 * replaced when the same three labels come again.
	 *
	 * @param dimColor the dimension value the cell's colour is chosen by, or null
	 * @param measureColour the measure the cell's colour is chosen by, or null
	 * @param urlText the link followed when the cell is clicked, or null
	 */
	public void addValue(String label1, String label2, String label3, Number value, String dimColor, Number measureColour, String urlText)
	{
		Map<String, Map<String, Cell>> outer = cells.get(label1);
		if (outer == null)
		{
			outer = new LinkedHashMap<String, Map<String, Cell>>();
			cells.put(label1, outer);
		}
		Map<String, Cell> inner = outer.get(label2);
		if (inner == null)
		{
			inner = new LinkedHashMap<String, Cell>();
			outer.put(label2, inner);
		}
		Cell cell = inner.get(label3);
		if (cell == null)
		{
			cell = new Cell();
			cell.value = value;
			inner.put(label3, cell);
		}
		else if (value != null)
			cell.value = Double.valueOf((cell.value == null ? 0 : cell.value.doubleValue()) + value.doubleValue());
		cell.dimColor = dimColor;
		cell.measureColour = measureColour;
		cell.urlText = urlText;
		fireDatasetChanged();
	}

	private Cell cell(String label1, String label2, String label3)
	{
		Map<String, Map<String, Cell>> outer = cells.get(label1);
		if (outer == null)
			return null;
		Map<String, Cell> inner = outer.get(label2);
		return inner == null ? null : inner.get(label3);
	}

	/**
	 * @return the top labels
	 */
	public List<String> getTopLabels()
	{
		return new ArrayList<String>(cells.keySet());
	}

	/**
	 * @return the outer categories of the top label (empty for an unknown label)
	 */
	public List<String> getOuterCats(String label1)
	{
		Map<String, Map<String, Cell>> outer = cells.get(label1);
		return outer == null ? new ArrayList<String>() : new ArrayList<String>(outer.keySet());
	}

	/**
	 * @return the inner categories of the outer category (empty for unknown labels)
	 */
	public List<String> getInnerCats(String label1, String label2)
	{
		Map<String, Map<String, Cell>> outer = cells.get(label1);
		Map<String, Cell> inner = outer == null ? null : outer.get(label2);
		return inner == null ? new ArrayList<String>() : new ArrayList<String>(inner.keySet());
	}

	/**
	 * @return the value of the inner category; 0 when it is unknown or has no value
	 */
	public Number getValue(String label1, String label2, String label3)
	{
		Cell cell = cell(label1, label2, label3);
		return cell == null || cell.value == null ? Double.valueOf(0) : cell.value;
	}

	/**
	 * @return the total of the values of the top label's inner categories, negatives left out
	 */
	public Number getTotalForTopLabel(String label1)
	{
		double total = 0;
		for (String label2 : getOuterCats(label1))
			total += getTotalForOuterCat(label1, label2).doubleValue();
		return Double.valueOf(total);
	}

	/**
	 * @return the total of the values of the outer category's inner categories, negatives left
	 *         out (they get no cell)
	 */
	public Number getTotalForOuterCat(String label1, String label2)
	{
		double total = 0;
		for (String label3 : getInnerCats(label1, label2))
		{
			double v = getValue(label1, label2, label3).doubleValue();
			if (v > 0)
				total += v;
		}
		return Double.valueOf(total);
	}

	/**
	 * @return the dimension value the cell's colour is chosen by, or null
	 */
	public String getDimColor(String label1, String label2, String label3)
	{
		Cell cell = cell(label1, label2, label3);
		return cell == null ? null : cell.dimColor;
	}

	/**
	 * @return the measure the cell's colour is chosen by, or null
	 */
	public Number getMeasureColour(String label1, String label2, String label3)
	{
		Cell cell = cell(label1, label2, label3);
		return cell == null ? null : cell.measureColour;
	}

	/**
	 * @return the link followed when the cell is clicked, or null
	 */
	public String getUrlText(String label1, String label2, String label3)
	{
		Cell cell = cell(label1, label2, label3);
		return cell == null ? null : cell.urlText;
	}

	/**
	 * @return whether the cells are coloured by a measure rather than a dimension value
	 */
	public boolean isUsesMetricColour()
	{
		return usesMetricColour;
	}
}
