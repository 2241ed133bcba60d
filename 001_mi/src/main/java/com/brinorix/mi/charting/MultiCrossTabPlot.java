/*
 * Draws a grid of coloured cells from a table of numbers and builds a legend that matches it. Both
 * draw and getLegendItems read the table through table(), find the lowest and highest non-null
 * values with range(), and build the same colour controller from them, so the legend bounds agree
 * with the cells. Nothing is cached, so the range is worked out again on every call. Drawing lays
 * out the labels first and then splits the remaining area evenly among the cells.
 */
package com.brinorix.mi.charting;

import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.GroupHeatMapDataSet;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.List;

import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.data.KeyedValues2D;
import org.jfree.text.TextUtilities;
import org.jfree.ui.TextAnchor;

/**
 * The cross table of a group heat map: one cell per row and column of the data, coloured along
 * a ramp from the lowest to the highest value, with the row labels on the left and the column
 * labels above. The data is read as a table of values (rows by columns).
 */
public class MultiCrossTabPlot extends Plot {
	private static final long serialVersionUID = 1L;

	/**
	 * Pixels between the row labels and the cells; also added to the height of the column labels.
	 */
	private static final double LABEL_GAP = 4;

	private GroupHeatMapDataSet dataset;
	private transient ReportWrapperBean report;
	private int chartIndex;
	/**
	 * controller() takes the first, middle (index 2) and last of these five steps as its low,
	 * middle and high colours.
	 */
	private Color[] ramp = HeatColourSets.getColours("BLUES", 5);
	private Font labelFont = new Font("SansSerif", Font.PLAIN, 10);
	/**
	 * Formats the legend bounds and the tool tip values; setValueFormat restores the locale's
	 * number format when given null.
	 */
	private NumberFormat valueFormat = NumberFormat.getNumberInstance();

	public MultiCrossTabPlot(GroupHeatMapDataSet dataset, ReportWrapperBean report, int chartIndex) {
		super();
		this.dataset = dataset;
		this.report = report;
		this.chartIndex = chartIndex;
	}

	public String getPlotType() {
		return "Group Heat Map";
	}

	public GroupHeatMapDataSet getDataset() {
		return dataset;
	}

	public ReportWrapperBean getReport() {
		return report;
	}

	public void setValueFormat(NumberFormat valueFormat) {
		this.valueFormat = valueFormat != null ? valueFormat : NumberFormat.getNumberInstance();
	}

	/**
	 * The table of values, or null when the data is not a table.
	 */
	private KeyedValues2D table() {
		// A dataset that is not a KeyedValues2D gives null, which draw shows as no data.
		Object data = dataset;
		return data instanceof KeyedValues2D ? (KeyedValues2D) data : null;
	}

	public LegendItemCollection getLegendItems() {
		KeyedValues2D table = table();
		double[] range = range(table);
		if (range == null)
			return new LegendItemCollection();
		ColourRangeController controller = controller(range);
		return new DivergentLegendItemSource(controller.getColours(), controller.getRangeBottom(), controller.getRangeTop(), valueFormat)
				.getLegendItems();
	}

	private static double[] range(KeyedValues2D table) {
		if (table == null)
			return null;
		// Both bounds start past any real value, so the first non-null cell sets both; if no cell
		// has a value, min stays above max and null is returned.
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (int r = 0; r < table.getRowCount(); r++) {
			for (int c = 0; c < table.getColumnCount(); c++) {
				Number n = table.getValue(r, c);
				if (n == null)
					continue;
				min = Math.min(min, n.doubleValue());
				max = Math.max(max, n.doubleValue());
			}
		}
		return min > max ? null : new double[] { min, max };
	}

	private ColourRangeController controller(double[] range) {
		return new ColourRangeController(new ValueRangeProvider(new BigDecimal(range[0]), new BigDecimal(range[1])), ramp[0], ramp[ramp.length / 2],
				ramp[ramp.length - 1], false);
	}

	public void draw(Graphics2D g2, Rectangle2D area, Point2D anchor, PlotState parentState, PlotRenderingInfo info) {
		// The area is recorded before the insets are trimmed.
		if (info != null)
			info.setPlotArea(area);
		getInsets().trim(area);
		drawBackground(g2, area);
		KeyedValues2D table = table();
		double[] range = range(table);
		// Shows the no-data message instead; this also keeps the cell sizes below from dividing by
		// zero.
		if (table == null || range == null || table.getRowCount() == 0 || table.getColumnCount() == 0) {
			drawNoDataMessage(g2, area);
			return;
		}
		ColourRangeController controller = controller(range);

		g2.setFont(labelFont);
		FontMetrics fm = g2.getFontMetrics();
		double rowLabelWidth = 0;
		List<?> rowKeys = table.getRowKeys();
		List<?> columnKeys = table.getColumnKeys();
		for (Object key : rowKeys)
			rowLabelWidth = Math.max(rowLabelWidth, fm.stringWidth(String.valueOf(key)));
		// For an area 300 wide and a 120-pixel key, the label column is 124 wide, cut to 100 (a
		// third of the area).
		rowLabelWidth = Math.min(rowLabelWidth + LABEL_GAP, area.getWidth() / 3);
		double columnLabelHeight = fm.getHeight() + LABEL_GAP;

		Rectangle2D cells = new Rectangle2D.Double(area.getX() + rowLabelWidth, area.getY() + columnLabelHeight, area.getWidth() - rowLabelWidth,
				area.getHeight() - columnLabelHeight);
		double cellWidth = cells.getWidth() / columnKeys.size();
		double cellHeight = cells.getHeight() / rowKeys.size();

		g2.setPaint(Color.DARK_GRAY);
		for (int c = 0; c < columnKeys.size(); c++)
			TextUtilities.drawAlignedString(String.valueOf(columnKeys.get(c)), g2, (float) (cells.getX() + (c + 0.5) * cellWidth),
					(float) (area.getY() + columnLabelHeight / 2), TextAnchor.CENTER);
		for (int r = 0; r < rowKeys.size(); r++)
			TextUtilities.drawAlignedString(String.valueOf(rowKeys.get(r)), g2, (float) (cells.getX() - LABEL_GAP),
					(float) (cells.getY() + (r + 0.5) * cellHeight), TextAnchor.CENTER_RIGHT);

		for (int r = 0; r < rowKeys.size(); r++) {
			for (int c = 0; c < columnKeys.size(); c++) {
				Rectangle2D cell = new Rectangle2D.Double(cells.getX() + c * cellWidth, cells.getY() + r * cellHeight, cellWidth, cellHeight);
				Number value = table.getValue(r, c);
				// Cells without a value are white; the others take their colour from the
				// controller built on the table's range.
				g2.setPaint(value == null ? Color.WHITE : controller.getColorForVal(value));
				g2.fill(cell);
				g2.setPaint(Color.WHITE);
				g2.draw(cell);
				// A tool tip area is added only when the rendering info reaches an owner with an
				// entity collection; the tip shows row / column in bold, then the value if there
				// is one.
				if (info != null && info.getOwner() != null && info.getOwner().getEntityCollection() != null) {
					String tip = "<b>" + rowKeys.get(r) + " / " + columnKeys.get(c) + "</b>" + (value == null ? "" : "<br />" + valueFormat.format(value));
					info.getOwner().getEntityCollection().add(new ChartEntity(cell, tip));
				}
			}
		}
		drawOutline(g2, area);
	}
}
