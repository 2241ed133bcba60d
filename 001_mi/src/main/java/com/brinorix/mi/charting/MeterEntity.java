package com.brinorix.mi.charting;

import java.awt.Shape;

import org.jfree.chart.entity.ChartEntity;

/**
 * The clickable area of a meter (dial or thermometer) with its tool tip and link.
 */
public class MeterEntity extends ChartEntity {
	private static final long serialVersionUID = 1L;

	public MeterEntity(Shape area, String toolTipText, String urlText) {
		super(area, toolTipText, urlText);
	}

	public String toString() {
		return "MeterEntity: tooltip = " + getToolTipText();
	}
}
