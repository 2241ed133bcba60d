package com.brinorix.mi.util;

import com.brinorix.mi.charting.trending.ChartTrendType;
import com.brinorix.mi.charting.trending.TrendDisplayProperties;

import java.util.ArrayList;
import java.util.List;

import org.jfree.data.xy.AbstractXYZDataset;
import org.jfree.data.xy.IntervalXYDataset;

/**
 * The points of a scatter or bubble chart: each point has an x, a y and a z (the bubble size),
 * an interval around x and y, the value that decides its colour and a label. Series are kept in
 * the order in which their first point was added.
 */
public class SinglePointXYZDataSet extends AbstractXYZDataset implements IntervalXYDataset, TrendableDataset, SubTrellisData
{
	private static final long serialVersionUID = 1L;

	private final List<Comparable> seriesKeys = new ArrayList<Comparable>();
	private final List<List<Point>> seriesPoints = new ArrayList<List<Point>>();
	private final TrendSettings trends = new TrendSettings();
	private boolean hasZ = false;
	private boolean isTimeSeries = false;

	private static class Point implements java.io.Serializable
	{
		private static final long serialVersionUID = 1L;

		private final double x;
		private final double y;
		private final double z;
		private final double xStart;
		private final double xEnd;
		private final double yStart;
		private final double yEnd;
		private final Object colour;
		private final String label;

		private Point(double x, double y, double z, double xStart, double xEnd, double yStart, double yEnd, Object colour, String label)
		{
			this.x = x;
			this.y = y;
			this.z = z;
			this.xStart = xStart;
			this.xEnd = xEnd;
			this.yStart = yStart;
			this.yEnd = yEnd;
			this.colour = colour;
			this.label = label;
		}
	}

	/**
	 * Adds a point to the series, creating the series when it is new.
	 *
	 * @param colour the value the colour of the point is chosen by (a number, a text or null)
	 * @param label the text shown for the point, may be null
	 */
	public void addValue(Comparable seriesKey, double x, double y, double z, double xStart, double xEnd, double yStart, double yEnd, Object colour, String label)
	{
		int index = seriesKeys.indexOf(seriesKey);
		if (index < 0)
		{
			seriesKeys.add(seriesKey);
			seriesPoints.add(new ArrayList<Point>());
			index = seriesKeys.size() - 1;
		}
		seriesPoints.get(index).add(new Point(x, y, z, xStart, xEnd, yStart, yEnd, colour, label));
		fireDatasetChanged();
	}

	/**
	 * Adds a point without an interval.
	 */
	public void addValue(Comparable seriesKey, double x, double y, double z, Object colour, String label)
	{
		addValue(seriesKey, x, y, z, x, x, y, y, colour, label);
	}

	/**
	 * Removes the points of the series but keeps the series itself.
	 */
	public void clear(int series)
	{
		if (series >= 0 && series < seriesPoints.size())
		{
			seriesPoints.get(series).clear();
			fireDatasetChanged();
		}
	}

	private Point point(int series, int item)
	{
		return seriesPoints.get(series).get(item);
	}

	public int getSeriesCount()
	{
		return seriesKeys.size();
	}

	public Comparable getSeriesKey(int series)
	{
		return seriesKeys.get(series);
	}

	public int getItemCount(int series)
	{
		return seriesPoints.get(series).size();
	}

	public Number getX(int series, int item)
	{
		return Double.valueOf(point(series, item).x);
	}

	public double getXValue(int series, int item)
	{
		return point(series, item).x;
	}

	public Number getY(int series, int item)
	{
		return Double.valueOf(point(series, item).y);
	}

	public double getYValue(int series, int item)
	{
		return point(series, item).y;
	}

	public Number getZ(int series, int item)
	{
		return Double.valueOf(point(series, item).z);
	}

	public double getZValue(int series, int item)
	{
		return point(series, item).z;
	}

	public Number getStartX(int series, int item)
	{
		return Double.valueOf(point(series, item).xStart);
	}

	public double getStartXValue(int series, int item)
	{
		return point(series, item).xStart;
	}

	public Number getEndX(int series, int item)
	{
		return Double.valueOf(point(series, item).xEnd);
	}

	public double getEndXValue(int series, int item)
	{
		return point(series, item).xEnd;
	}

	public Number getStartY(int series, int item)
	{
		return Double.valueOf(point(series, item).yStart);
	}

	public double getStartYValue(int series, int item)
	{
		return point(series, item).yStart;
	}

	public Number getEndY(int series, int item)
	{
		return Double.valueOf(point(series, item).yEnd);
	}

	public double getEndYValue(int series, int item)
	{
		return point(series, item).yEnd;
	}

	/**
	 * @return the value the colour of the point is chosen by, or null
	 */
	public Object getColour(int series, int item)
	{
		return point(series, item).colour;
	}

	/**
	 * @return the label of the point, or null
	 */
	public String getLabel(int series, int item)
	{
		return point(series, item).label;
	}

	/**
	 * @return whether the z values are real sizes (a bubble chart) rather than a constant
	 */
	public boolean getHasZ()
	{
		return hasZ;
	}

	public void setHasZ(boolean hasZ)
	{
		this.hasZ = hasZ;
	}

	/**
	 * @return whether the x values are times in milliseconds
	 */
	public boolean getIsTimeSeries()
	{
		return isTimeSeries;
	}

	public void setIsTimeSeries(boolean isTimeSeries)
	{
		this.isTimeSeries = isTimeSeries;
	}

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
}
