package com.brinorix.mi.util;

import org.jfree.data.category.DefaultCategoryDataset;

/**
 * The table of a group heat map: one value per row key and column key; the colour of each cell
 * follows its value.
 */
public class GroupHeatMapDataSet extends DefaultCategoryDataset
{
	private static final long serialVersionUID = 1L;

	private String metricName = null;

	public GroupHeatMapDataSet()
	{
	}

	public GroupHeatMapDataSet(String metricName)
	{
		this.metricName = metricName;
	}

	/**
	 * @return the title of the value shown in the cells, or null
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
