package com.brinorix.mi.util;

/**
 * The table of chart values of one cell of a trellis bar chart.
 */
public class TrellisSubCategoryDataset extends CategoryDataSet implements SubTrellisData
{
	private static final long serialVersionUID = 1L;
}
