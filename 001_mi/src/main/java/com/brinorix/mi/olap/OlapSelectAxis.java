package com.brinorix.mi.olap;

import java.util.ArrayList;

/**
 * One axis of an MDX select: its fields, its position (0 for COLUMNS, 1 for ROWS), whether empty
 * tuples are left out (NON EMPTY), and whether the axis holds measures.
 */
public class OlapSelectAxis {
	private ArrayList<OlapSelectField> fields;
	private int axisIndex;
	private boolean nonEmpty;
	private boolean measures;

	public OlapSelectAxis(ArrayList<OlapSelectField> fields, int axisIndex, boolean nonEmpty, boolean measures) {
		this.fields = fields;
		this.axisIndex = axisIndex;
		this.nonEmpty = nonEmpty;
		this.measures = measures;
	}

	public ArrayList<OlapSelectField> getFields() {
		return fields;
	}

	public int getAxisIndex() {
		return axisIndex;
	}

	public boolean isNonEmpty() {
		return nonEmpty;
	}

	public boolean isMeasures() {
		return measures;
	}
}
