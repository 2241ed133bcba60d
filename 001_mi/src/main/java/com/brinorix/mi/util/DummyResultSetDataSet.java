package com.brinorix.mi.util;

/**
 * Made-up rows in the shape of a report's query result.
 */
public class DummyResultSetDataSet extends ResultSetDataSet implements DummyDataSet
{
	private static final long serialVersionUID = 1L;

	public DummyResultSetDataSet(Object[][] data, String[] columnLabels, Integer[] fieldIds)
	{
		super(data, columnLabels, fieldIds, null);
	}

	@Override
	public boolean canCacheDataSet()
	{
		return false;
	}
}
