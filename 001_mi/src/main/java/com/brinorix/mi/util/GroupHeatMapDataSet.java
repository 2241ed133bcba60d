package com.brinorix.mi.util;

import org.jfree.data.category.DefaultCategoryDataset;

/**
 * The table of a group heat map: one value per row key and column key; the colour of each cell
 * follows its value.
 */
public class GroupHeatMapDataSet extends DefaultCategoryDataset
{
	private static final long serialVersionUID = 1L;
}
