package com.brinorix.mi.util;

/**
 * Rows read from a data set of a third-party data source, one column per report field.
 */
public class ThirdPartyDataSet extends ResultSetDataSet
{
	private static final long serialVersionUID = 1L;

	private final String dataSetName;

	/**
	 * @param data the rows
	 * @param columnLabels the label of each column
	 * @param fieldIds the report field of each column
	 * @param dataSetName the data set of the source the rows were read from
	 * @param query the request, as text
	 */
	public ThirdPartyDataSet(Object[][] data, String[] columnLabels, Integer[] fieldIds, String dataSetName, String query)
	{
		super(data, columnLabels, fieldIds, query);
		this.dataSetName = dataSetName;
	}

	public String getDataSetName()
	{
		return dataSetName;
	}
}
