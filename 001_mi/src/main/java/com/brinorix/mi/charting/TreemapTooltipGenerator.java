package com.brinorix.mi.charting;

import com.brinorix.mi.util.TreemapDataset;

import java.text.NumberFormat;

/**
 * Tool tips of the cells of a tree map: the path of labels from the top level to the cell, its
 * size, and its colour measure when the tree map is coloured by a measure.
 */
public class TreemapTooltipGenerator {
	private NumberFormat valueFormat;
	private NumberFormat colourFormat;

	public TreemapTooltipGenerator(NumberFormat valueFormat, NumberFormat colourFormat) {
		this.valueFormat = valueFormat != null ? valueFormat : NumberFormat.getNumberInstance();
		this.colourFormat = colourFormat != null ? colourFormat : NumberFormat.getNumberInstance();
	}

	public String generateToolTip(TreemapDataset dataset, String label1, String label2, String label3) {
		StringBuffer sb = new StringBuffer("<b>");
		sb.append(label1).append(" / ").append(label2).append(" / ").append(label3).append("</b>");
		Number value = dataset.getValue(label1, label2, label3);
		if (value != null)
			sb.append("<br />").append(valueFormat.format(value));
		if (dataset.isUsesMetricColour()) {
			Number colour = dataset.getMeasureColour(label1, label2, label3);
			if (colour != null)
				sb.append("<br />").append(colourFormat.format(colour));
		}
		return sb.toString();
	}
}
