package com.brinorix.mi.data;

/**
 * The aggregations an advanced analytical function field can apply to its values; NONE keeps the
 * rows unaggregated.
 */
public enum AdvancedAnalyticalFunctionAggregation {
	NONE,
	SUM,
	AVG,
	MIN,
	MAX,
	COUNT,
	COUNTDISTINCT
}
