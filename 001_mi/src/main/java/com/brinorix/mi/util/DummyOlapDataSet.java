package com.brinorix.mi.util;

import com.brinorix.mi.olap.OlapReportResult;

/**
 * A made-up result in the shape of a report's OLAP result.
 */
public class DummyOlapDataSet extends OlapDataSet implements DummyDataSet
{
	private static final long serialVersionUID = 1L;

	public DummyOlapDataSet(OlapReportResult result)
	{
		super(result);
	}

	@Override
	public boolean canCacheDataSet()
	{
		return false;
	}
}
