package com.brinorix.report.component;

import java.io.Serializable;

/**
 * The chart part of a report section: a single chart, or a canvas of several.
 */
public abstract class SectionChartComponent implements Serializable {

	private static final long serialVersionUID = 1L;

	private int sectionIndex = 0;

	protected SectionChartComponent(int sectionIndex) {
		this.sectionIndex = sectionIndex;
	}

}
