package com.brinorix.mi.thirdparty.interfaces;

/**
 * How the values of a column of a third-party data set can be aggregated.
 */
public enum AggregationType
{
	NONE,
	SUM,
	AVG,
	COUNT,
	COUNTDISTINCT,
	MIN,
	MAX
}
