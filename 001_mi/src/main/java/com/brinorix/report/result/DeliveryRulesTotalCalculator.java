/*
 * Maps an aggregate function name to a single aggregation used for every column, so the inherited
 * calculateTotal does all the work. Any name not matched, including null, falls back to SUM, and
 * the CALCULATED path is refused.
 */
package com.brinorix.report.result;

/**
 * Totals every column with the aggregate function named by a broadcast delivery rule (SUM, AVG,
 * COUNT, COUNTDISTINCT, MIN or MAX).
 */
public class DeliveryRulesTotalCalculator extends AggregationTotalCalculator {

	private AggregationType aggregationType = AggregationType.SUM;

	/**
	 * Names are matched exactly and case-sensitively, so "avg" ends as SUM; AVG and AVERAGE both
	 * give AVERAGE.
	 */
	public DeliveryRulesTotalCalculator(String aggregateFunction) {
		if ("AVG".equals(aggregateFunction) || "AVERAGE".equals(aggregateFunction)) {
			aggregationType = AggregationType.AVERAGE;
		} else if ("COUNT".equals(aggregateFunction)) {
			aggregationType = AggregationType.COUNT;
		} else if ("COUNTDISTINCT".equals(aggregateFunction)) {
			aggregationType = AggregationType.COUNTDISTINCT;
		} else if ("MIN".equals(aggregateFunction)) {
			aggregationType = AggregationType.MIN;
		} else if ("MAX".equals(aggregateFunction)) {
			aggregationType = AggregationType.MAX;
		} else {
			aggregationType = AggregationType.SUM;
		}
	}

	@Override
	public AggregationType getAggregationType(int columnIndex) {
		return aggregationType;
	}

	@Override
	public Object calculateCalculatedTotal(Object[][] values, int columnIndex) {
		throw new UnsupportedOperationException("Delivery rules have no calculated totals");
	}
}
