package com.brinorix.mi.thirdparty.interfaces;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A third-party data source: a plug-in, named by class on the source, that offers data sets of
 * rows. It is given the source's parameters before it is used and disconnected after.
 */
public abstract class AbstractDataSource
{
	private Map<String, Object> parameters = new HashMap<String, Object>();

	/**
	 * @param parameters the source's parameters by key
	 */
	public void setParameters(Map<String, Object> parameters)
	{
		this.parameters = parameters == null ? new HashMap<String, Object>() : parameters;
	}

	/**
	 * @return the source's parameters by key
	 */
	public Map<String, Object> getParameters()
	{
		return parameters;
	}

	/**
	 * @return what the plug-in reports about its connection, name to value
	 */
	public abstract Map<String, Object> getDataSourceMetaData() throws ThirdPartyException;

	/**
	 * @return the data sets the source offers
	 */
	public abstract List<AbstractDataSet> getDataSets() throws ThirdPartyException;

	/**
	 * @return the columns of a data set
	 */
	public abstract List<ColumnMetaData> getColumns(String dataSetName) throws ThirdPartyException;

	/**
	 * @return the filters a data set takes
	 */
	public abstract List<FilterMetaData> getFilters(String dataSetName) throws ThirdPartyException;

	/**
	 * @return whether the source aggregates the columns of the data set itself
	 */
	public abstract boolean allowsAggregateColumns(String dataSetName) throws ThirdPartyException;

	/**
	 * @return whether the columns of the data set can be used as filters
	 */
	public abstract boolean allowsColumnsAsFilters(String dataSetName) throws ThirdPartyException;

	/**
	 * Reads rows of a data set.
	 *
	 * @param dataSetName the data set
	 * @param columns the columns wanted, in the order of the values of a row
	 * @param filters the filters with their values
	 * @param rowLimit the most rows wanted, 0 for no limit
	 * @return the rows
	 */
	public abstract Object[][] executeDataset(String dataSetName, List<ColumnMetaData> columns, List<FilterData> filters, int rowLimit)
		throws ThirdPartyException;

	/**
	 * @return how often the source wants its auto-run, or null when it has none
	 */
	public abstract ScheduleDefinition getScheduleDefinition();

	/**
	 * Does the source's scheduled work (e.g. refreshing what it reads from).
	 */
	public abstract void autoRun() throws ThirdPartyException;

	/**
	 * Lets go of the connection.
	 */
	public abstract void disconnect() throws ThirdPartyException;
}
