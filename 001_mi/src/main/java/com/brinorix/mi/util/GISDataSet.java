package com.brinorix.mi.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.jfree.data.general.AbstractDataset;

/**
 * The values of a map chart: per area (a region code) or point (a latitude and longitude) its
 * label, its value, the size of its bubble, the value it is coloured by and the link followed
 * when it is clicked.
 */
public class GISDataSet extends AbstractDataset
{
	private static final long serialVersionUID = 1L;

	private final List<GISDataValue> values = new ArrayList<GISDataValue>();
	private String metricName;
	private String mapCode;

	/**
	 * One area or point of the map.
	 */
	public static class GISDataValue implements Serializable
	{
		private static final long serialVersionUID = 1L;

		private final String regionCode;
		private final Double latitude;
		private final Double longitude;
		private final String label;
		private final Number value;
		private final Number size;
		private final Object colourValue;
		private final String link;

		public GISDataValue(String regionCode, Double latitude, Double longitude, String label, Number value, Number size, Object colourValue,
			String link)
		{
			this.regionCode = regionCode;
			this.latitude = latitude;
			this.longitude = longitude;
			this.label = label;
			this.value = value;
			this.size = size;
			this.colourValue = colourValue;
			this.link = link;
		}

		/**
		 * @return the code of the area, or null for a point
		 */
		public String getRegionCode()
		{
			return regionCode;
		}

		public Double getLatitude()
		{
			return latitude;
		}

		public Double getLongitude()
		{
			return longitude;
		}

		public String getLabel()
		{
			return label;
		}

		public Number getValue()
		{
			return value;
		}

		/**
		 * @return the size of the bubble, or null when bubbles are all the same size
		 */
		public Number getSize()
		{
			return size;
		}

		/**
		 * @return the value the area or point is coloured by, or null
		 */
		public Object getColourValue()
		{
			return colourValue;
		}

		public String getLink()
		{
			return link;
		}
	}

	public GISDataSet()
	{
	}

	/**
	 * @param mapCode the code of the map (the set of areas) shown
	 * @param metricName the title of the value shown
	 */
	public GISDataSet(String mapCode, String metricName)
	{
		this.mapCode = mapCode;
		this.metricName = metricName;
	}

	public void addValue(GISDataValue value)
	{
		values.add(value);
		fireDatasetChanged();
	}

	/**
	 * @return the areas and points (the list itself, not a copy)
	 */
	public List<GISDataValue> getValues()
	{
		return values;
	}

	/**
	 * @return the number of areas and points
	 */
	public int getItemCount()
	{
		return values.size();
	}

	/**
	 * @return the smallest value of the areas and points, or null when none has a value
	 */
	public Double getMinValue()
	{
		Double min = null;
		for (GISDataValue v : values)
		{
			if (v.getValue() != null && (min == null || v.getValue().doubleValue() < min.doubleValue()))
				min = Double.valueOf(v.getValue().doubleValue());
		}
		return min;
	}

	/**
	 * @return the largest value of the areas and points, or null when none has a value
	 */
	public Double getMaxValue()
	{
		Double max = null;
		for (GISDataValue v : values)
		{
			if (v.getValue() != null && (max == null || v.getValue().doubleValue() > max.doubleValue()))
				max = Double.valueOf(v.getValue().doubleValue());
		}
		return max;
	}

	public String getMetricName()
	{
		return metricName;
	}

	public void setMetricName(String metricName)
	{
		this.metricName = metricName;
	}

	/**
	 * @return the code of the map (the set of areas) shown, or null
	 */
	public String getMapCode()
	{
		return mapCode;
	}

	public void setMapCode(String mapCode)
	{
		this.mapCode = mapCode;
	}
}
