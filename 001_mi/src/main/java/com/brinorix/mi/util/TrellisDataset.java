package com.brinorix.mi.util;

import com.brinorix.mi.charting.ChartType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfree.data.general.AbstractDataset;

/**
 * The data of a trellis chart: a grid of small charts, one per row key and column key, each
 * with its own data ({@link SubTrellisData}). Keys are kept in the order they were first added,
 * which is the order of the report rows. The data set also records the range of the values
 * along the rows (the value axis of each cell) and along the columns (the x axis of each cell),
 * so that every cell can share the same axes.
 */
public class TrellisDataset extends AbstractDataset
{
	private static final long serialVersionUID = 1L;

	/**
	 * A direction of the grid.
	 */
	public enum Direction
	{
		ROW, COL
	}

	/**
	 * The shape of the grid: ONEONE is a single cell, ONETWO a single column with several rows,
	 * TWOONE a single row with several columns and TWOTWO several of both. NONE is an empty grid.
	 */
	public enum CombinationType
	{
		NONE, ONEONE, ONETWO, TWOONE, TWOTWO
	}

	private final ChartType type;
	private final List<String> rowKeys = new ArrayList<String>();
	private final List<String> colKeys = new ArrayList<String>();
	private final Map<String, Map<String, SubTrellisData>> cells = new HashMap<String, Map<String, SubTrellisData>>();
	private Double rowMin = null;
	private Double rowMax = null;
	private Double colMin = null;
	private Double colMax = null;

	/**
	 * @param type the chart type of each cell (a bar, line or scatter type)
	 */
	public TrellisDataset(ChartType type)
	{
		this.type = type;
	}

	/**
	 * @return the chart type of each cell
	 */
	public ChartType getType()
	{
		return type;
	}

	/**
	 * Sets (or replaces) the data of a cell, adding its keys when they are new.
	 */
	public void setDataSet(String rowKey, String colKey, SubTrellisData data)
	{
		if (!rowKeys.contains(rowKey))
			rowKeys.add(rowKey);
		if (!colKeys.contains(colKey))
			colKeys.add(colKey);
		Map<String, SubTrellisData> row = cells.get(rowKey);
		if (row == null)
		{
			row = new HashMap<String, SubTrellisData>();
			cells.put(rowKey, row);
		}
		row.put(colKey, data);
		fireDatasetChanged();
	}

	/**
	 * @return the data of the cell, or null when the cell is empty
	 */
	public SubTrellisData getDataSet(String rowKey, String colKey)
	{
		Map<String, SubTrellisData> row = cells.get(rowKey);
		return row == null ? null : row.get(colKey);
	}

	/**
	 * @return a copy of the keys of the direction, in the order they were added
	 */
	public List<String> getSortedKeys(Direction direction)
	{
		return new ArrayList<String>(direction == Direction.ROW ? rowKeys : colKeys);
	}

	public String getRowKey(int index)
	{
		return rowKeys.get(index);
	}

	public String getColumnKey(int index)
	{
		return colKeys.get(index);
	}

	public int getRowKeyCount()
	{
		return rowKeys.size();
	}

	public int getColumnKeyCount()
	{
		return colKeys.size();
	}

	/**
	 * @return the shape of the grid, given by the numbers of row and column keys
	 */
	public CombinationType getcType()
	{
		if (rowKeys.isEmpty() || colKeys.isEmpty())
			return CombinationType.NONE;
		boolean oneRow = rowKeys.size() == 1;
		boolean oneCol = colKeys.size() == 1;
		if (oneRow && oneCol)
			return CombinationType.ONEONE;
		if (oneCol)
			return CombinationType.ONETWO;
		if (oneRow)
			return CombinationType.TWOONE;
		return CombinationType.TWOTWO;
	}

	/**
	 * Widens the range of the values along the rows (the value axis of each cell) to include the
	 * value; NaN is ignored.
	 */
	public void includeRowValue(double value)
	{
		if (Double.isNaN(value))
			return;
		if (rowMin == null || value < rowMin.doubleValue())
			rowMin = Double.valueOf(value);
		if (rowMax == null || value > rowMax.doubleValue())
			rowMax = Double.valueOf(value);
	}

	/**
	 * Widens the range of the values along the columns (the x axis of each cell, for time series
	 * in milliseconds) to include the value; NaN is ignored.
	 */
	public void includeColValue(double value)
	{
		if (Double.isNaN(value))
			return;
		if (colMin == null || value < colMin.doubleValue())
			colMin = Double.valueOf(value);
		if (colMax == null || value > colMax.doubleValue())
			colMax = Double.valueOf(value);
	}

	/**
	 * @return the smallest value along the rows, 0 when there is none
	 */
	public Double getRowMin()
	{
		return rowMin == null ? Double.valueOf(0) : rowMin;
	}

	/**
	 * @return the largest value along the rows, 0 when there is none
	 */
	public Double getRowMax()
	{
		return rowMax == null ? Double.valueOf(0) : rowMax;
	}

	/**
	 * @return the smallest value along the columns, 0 when there is none
	 */
	public Double getColMin()
	{
		return colMin == null ? Double.valueOf(0) : colMin;
	}

	/**
	 * @return the largest value along the columns, 0 when there is none
	 */
	public Double getColMax()
	{
		return colMax == null ? Double.valueOf(0) : colMax;
	}
}
