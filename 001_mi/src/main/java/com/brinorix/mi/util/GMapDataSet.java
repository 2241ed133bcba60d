package com.brinorix.mi.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jfree.data.general.AbstractDataset;

/**
 * The points of a web map: per point its position (a latitude and longitude or an address), its
 * label, the value it is coloured by and the link followed when it is clicked.
 */
public class GMapDataSet extends AbstractDataset
{
	private static final long serialVersionUID = 1L;

	private final List<GMapDataValue> values = new ArrayList<GMapDataValue>();
	private String metricName;

	/**
	 * One point of the map.
	 */
	public static class GMapDataValue implements Serializable
	{
		private static final long serialVersionUID = 1L;

		/** the latitude, or null when the point is given by its address */
		public Double latitude;
		/** the longitude, or null when the point is given by its address */
		public Double longitude;
		/** the address of the point, or null */
		public String address;
		/** the label of the point */
		public String label;
		/** the value the point is coloured by: a number, a text or null */
		public Object lValue;
		/** the link followed when the point is clicked, or null */
		public String link;

		public GMapDataValue()
		{
		}

		public GMapDataValue(Double latitude, Double longitude, String address, String label, Object lValue, String link)
		{
			this.latitude = latitude;
			this.longitude = longitude;
			this.address = address;
			this.label = label;
			this.lValue = lValue;
			this.link = link;
		}
	}

	public GMapDataSet()
	{
	}

	public GMapDataSet(String metricName)
	{
		this.metricName = metricName;
	}

	public void addValue(GMapDataValue value)
	{
		values.add(value);
		fireDatasetChanged();
	}

	/**
	 * @return the points (the list itself, not a copy)
	 */
	public List<GMapDataValue> getValues()
	{
		return values;
	}

	/**
	 * @return the title of the value the points are coloured by, or null
	 */
	public String getMetricName()
	{
		return metricName;
	}

	public void setMetricName(String metricName)
	{
		this.metricName = metricName;
	}
}
