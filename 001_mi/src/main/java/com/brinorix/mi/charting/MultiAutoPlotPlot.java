package com.brinorix.mi.charting;

import com.brinorix.mi.util.TrellisDataset;

import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;

/**
 * The plot of a trellis with two fields on each side: a grid of subplots, one row per value
 * of the row fields and one column per value of the column fields.
 */
public class MultiAutoPlotPlot extends AutoPlotPlot {
	private static final long serialVersionUID = 1L;

	private List<String> rowList;
	private List<String> colList;
	private ChartType chartType;
	private DataSetType datasetType;
	private List<int[]> cells = new ArrayList<int[]>();

	public MultiAutoPlotPlot(TrellisDataset dataSet, PlotOrientation orientation, List<String> rowList, List<String> colList, ChartType chartType) {
		super(orientation);
		this.rowList = rowList != null ? rowList : new ArrayList<String>();
		this.colList = colList != null ? colList : new ArrayList<String>();
		this.chartType = chartType;
	}

	/**
	 * Adds the subplot of the given column and row of the grid.
	 */
	public void addPlot(int column, int row, Plot plot) {
		cells.add(new int[] { row, column });
		addPlot(plot);
	}

	/**
	 * Subplots added without a cell go in the next free cell, row by row.
	 */
	public void addPlot(Plot plot) {
		if (cells.size() < getPlotList().size() + 1) {
			int columns = Math.max(colList.size(), 1);
			int index = getPlotList().size();
			cells.add(new int[] { index / columns, index % columns });
		}
		super.addPlot(plot);
	}

	protected int[] getGrid() {
		int rows = Math.max(rowList.size(), 1);
		int columns = Math.max(colList.size(), 1);
		for (int[] cell : cells) {
			rows = Math.max(rows, cell[0] + 1);
			columns = Math.max(columns, cell[1] + 1);
		}
		return new int[] { rows, columns };
	}

	protected int[] getCell(int index) {
		return cells.get(index);
	}

	public ChartType getChartType() {
		return chartType;
	}

	public void setDatasetType(DataSetType datasetType) {
		this.datasetType = datasetType;
	}
}
