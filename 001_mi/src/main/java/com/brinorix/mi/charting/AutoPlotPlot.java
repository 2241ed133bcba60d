package com.brinorix.mi.charting;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.event.PlotChangeEvent;
import org.jfree.chart.event.PlotChangeListener;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.text.TextUtilities;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;

/**
 * The plot of an auto chart: a set of subplots laid out one under the other (vertical
 * orientation) or side by side (horizontal), with titles naming the fields along the top, the
 * bottom and the left side. Each subplot draws itself in its cell; the legend is the legend of
 * all subplots, each label once. Subclasses for the different auto chart types know which data
 * set key each subplot stands for.
 */
public class AutoPlotPlot extends Plot implements PlotChangeListener {
	private static final long serialVersionUID = 1L;

	/** The space between subplots and around the titles. */
	protected static final double GAP = 6.0;

	private List<Plot> plotList = new ArrayList<Plot>();
	private PlotOrientation orientation;
	/** The data set key of each subplot, in the order the subplots are added; null when unkeyed. */
	private List<Integer> keys;
	private String topLegendTitle;
	private String bottomLegendTitle;
	private String verticalLegendTitle;
	private boolean hasTopDomainLabel;
	private Font titleFont = new Font("SansSerif", Font.BOLD, 12);
	private transient Paint titlePaint = Color.DARK_GRAY;

	public AutoPlotPlot(PlotOrientation orientation) {
		super();
		this.orientation = orientation != null ? orientation : PlotOrientation.VERTICAL;
		setInsets(new RectangleInsets(2, 2, 2, 2));
		setOutlineVisible(false);
	}

	public String getPlotType() {
		return "Auto";
	}

	public PlotOrientation getOrientation() {
		return orientation;
	}

	/**
	 * Sets the data set key of each subplot, in the order the subplots are added.
	 */
	protected void setKeys(List<Integer> keys) {
		this.keys = keys;
	}

	/**
	 * Adds a subplot after the others.
	 */
	public void addPlot(Plot plot) {
		plot.setParent(this);
		plot.addChangeListener(this);
		plotList.add(plot);
		fireChangeEvent();
	}

	public List<Plot> getPlotList() {
		return plotList;
	}

	/**
	 * The subplot of the data set key; without keys, the subplot at that position. Null when
	 * there is none.
	 */
	public Plot getPlot(Integer key) {
		if (key == null)
			return null;
		int index = keys != null ? keys.indexOf(key) : key.intValue();
		if (index < 0 || index >= plotList.size())
			return null;
		return plotList.get(index);
	}

	/**
	 * The title shown above the subplots.
	 */
	public void setTopLegendTitle(String topLegendTitle) {
		this.topLegendTitle = topLegendTitle;
		fireChangeEvent();
	}

	/**
	 * The title shown below the subplots.
	 */
	public void setBottomLegendTitle(String bottomLegendTitle) {
		this.bottomLegendTitle = bottomLegendTitle;
		fireChangeEvent();
	}

	/**
	 * The title shown upright along the left side of the subplots.
	 */
	public void setVerticalLegendTitle(String verticalLegendTitle) {
		this.verticalLegendTitle = verticalLegendTitle;
		fireChangeEvent();
	}

	/**
	 * True when the subplots have their domain label at the top, so the top title leaves room
	 * for it.
	 */
	public void setHasTopDomainLabel(boolean hasTopDomainLabel) {
		this.hasTopDomainLabel = hasTopDomainLabel;
		fireChangeEvent();
	}

	/**
	 * The legend items of all subplots, each label once, in subplot order.
	 */
	public LegendItemCollection getLegendItems() {
		LegendItemCollection result = new LegendItemCollection();
		Set<String> labels = new HashSet<String>();
		for (Plot plot : plotList) {
			LegendItemCollection items = plot.getLegendItems();
			if (items == null)
				continue;
			for (Iterator<?> i = items.iterator(); i.hasNext();) {
				LegendItem item = (LegendItem) i.next();
				if (labels.add(item.getLabel()))
					result.add(item);
			}
		}
		return result;
	}

	public void plotChanged(PlotChangeEvent event) {
		fireChangeEvent();
	}

	/**
	 * The number of rows and columns of cells the subplots are laid out in.
	 */
	protected int[] getGrid() {
		int n = Math.max(plotList.size(), 1);
		return orientation == PlotOrientation.HORIZONTAL ? new int[] { 1, n } : new int[] { n, 1 };
	}

	/**
	 * The row and column of the cell of the subplot at the given position.
	 */
	protected int[] getCell(int index) {
		return orientation == PlotOrientation.HORIZONTAL ? new int[] { 0, index } : new int[] { index, 0 };
	}

	/**
	 * The subplot in the given cell, or null.
	 */
	protected Plot getPlotInCell(int row, int column) {
		for (int i = 0; i < plotList.size(); i++) {
			int[] cell = getCell(i);
			if (cell[0] == row && cell[1] == column)
				return plotList.get(i);
		}
		return null;
	}

	public void draw(Graphics2D g2, Rectangle2D area, Point2D anchor, PlotState parentState, PlotRenderingInfo info) {
		if (info != null)
			info.setPlotArea(area);
		Rectangle2D inner = (Rectangle2D) area.clone();
		getInsets().trim(inner);
		drawBackground(g2, inner);

		g2.setFont(titleFont);
		double lineHeight = g2.getFontMetrics().getHeight();
		double top = topLegendTitle != null && topLegendTitle.length() > 0 ? lineHeight + GAP : 0;
		if (hasTopDomainLabel && top > 0)
			top += GAP;
		double bottom = bottomLegendTitle != null && bottomLegendTitle.length() > 0 ? lineHeight + GAP : 0;
		double left = verticalLegendTitle != null && verticalLegendTitle.length() > 0 ? lineHeight + GAP : 0;

		Rectangle2D cells = new Rectangle2D.Double(inner.getX() + left, inner.getY() + top, Math.max(0, inner.getWidth() - left),
				Math.max(0, inner.getHeight() - top - bottom));

		g2.setPaint(titlePaint);
		if (top > 0)
			TextUtilities.drawAlignedString(topLegendTitle, g2, (float) cells.getCenterX(), (float) (inner.getY() + lineHeight / 2),
					TextAnchor.CENTER);
		if (bottom > 0)
			TextUtilities.drawAlignedString(bottomLegendTitle, g2, (float) cells.getCenterX(), (float) (inner.getMaxY() - lineHeight / 2),
					TextAnchor.CENTER);
		if (left > 0)
			TextUtilities.drawRotatedString(verticalLegendTitle, g2, (float) (inner.getX() + lineHeight / 2), (float) cells.getCenterY(),
					TextAnchor.CENTER, -Math.PI / 2, TextAnchor.CENTER);

		int[] grid = getGrid();
		int rows = grid[0];
		int columns = grid[1];
		double cellWidth = (cells.getWidth() - GAP * (columns - 1)) / columns;
		double cellHeight = (cells.getHeight() - GAP * (rows - 1)) / rows;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				Plot plot = getPlotInCell(r, c);
				if (plot == null)
					continue;
				Rectangle2D cell = new Rectangle2D.Double(cells.getX() + c * (cellWidth + GAP), cells.getY() + r * (cellHeight + GAP),
						Math.max(0, cellWidth), Math.max(0, cellHeight));
				PlotRenderingInfo subInfo = null;
				if (info != null) {
					subInfo = new PlotRenderingInfo(info.getOwner());
					info.addSubplotInfo(subInfo);
				}
				plot.draw(g2, cell, anchor, parentState, subInfo);
			}
		}
		drawOutline(g2, inner);
	}
}
