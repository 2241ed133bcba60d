package com.brinorix.mi.util;

/**
 * Made-up data shaped like a report's real data, used to show a report (e.g. in the chart
 * builder) before it has been run. It is never kept.
 */
public interface DummyDataSet extends DataSet
{
}
