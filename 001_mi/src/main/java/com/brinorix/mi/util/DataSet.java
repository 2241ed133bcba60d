package com.brinorix.mi.util;

/**
 * The data a report run produced, as the source gave it (rows of a query, an OLAP result, a
 * rendered document ...).
 */
public interface DataSet
{
	/**
	 * Whether the data may be kept and served to later runs of the report. Only data sets that
	 * hold their data themselves say so; others (documents of report engines, made-up data) are
	 * run again.
	 */
	default boolean canCacheDataSet()
	{
		return false;
	}
}
