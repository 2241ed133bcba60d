package com.brinorix.mi.thirdparty.interfaces;

/**
 * Whether a column of a third-party data set describes (dimension) or measures (metric).
 */
public enum FieldType
{
	DIMENSION,
	METRIC
}
