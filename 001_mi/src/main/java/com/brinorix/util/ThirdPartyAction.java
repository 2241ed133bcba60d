package com.brinorix.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

import com.brinorix.interfaces.ConnectionAction;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportViewSourceParameterBean;
import com.brinorix.mi.manager.ReportViewSourceParameterManager;
import com.brinorix.mi.thirdparty.interfaces.AbstractDataSet;
import com.brinorix.mi.thirdparty.interfaces.AbstractDataSource;
import com.brinorix.mi.thirdparty.interfaces.ColumnMetaData;
import com.brinorix.mi.thirdparty.interfaces.FilterData;
import com.brinorix.mi.util.ThirdPartySourceList;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.pool.context.interfaces.ConnectionContext;

/**
 * A connection to a third-party data source (a data source plug-in): the plug-in named by the
 * source's driver class, given the source's parameters.
 */
public class ThirdPartyAction implements ConnectionAction {

	private static final Logger logger = Logger.getLogger(ThirdPartyAction.class);

	private final String description;
	private AbstractDataSource dataSource;

	/**
	 * Connects to a third-party source of the repository.
	 *
	 * @param action a repository action to read the source with, or null
	 * @param context the background run the connection serves, or null
	 */
	public ThirdPartyAction(DBAction action, Integer sourceId, String description, ConnectionContext context) throws ActionErrorsException {
		this.description = description;
		boolean own = (action == null);
		DBAction dba = action;
		try {
			if (own) dba = new DBAction("Third-party source " + sourceId);
			ReportViewSourceBean source = DBConnectionManager.getInstance().getReportViewSourceBean(dba, sourceId);
			List<ReportViewSourceParameterBean> params = new ReportViewSourceParameterManager().selectReportViewSourceParameters(dba, sourceId);
			open(source, params);
		} catch (ActionErrorsException e) {
			throw e;
		} catch (Exception e) {
			logger.error("Cannot connect to third-party source " + sourceId + ": " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.database.connect"), e);
		} finally {
			if (own) DBAction.safeDisconnect(dba, logger);
		}
	}

	/**
	 * Connects to a source as entered (its parameters as held on the bean).
	 */
	public ThirdPartyAction(ReportViewSourceBean source) throws ActionErrorsException {
		this.description = "Third-party source " + source.getSourceName();
		try {
			open(source, source.getParameterList());
		} catch (Exception e) {
			logger.error("Cannot connect to third-party source " + source.getSourceName() + ": " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.database.connect"), e);
		}
	}

	private void open(ReportViewSourceBean source, List<ReportViewSourceParameterBean> params) throws Exception {
		dataSource = ThirdPartySourceList.getInstance().getAbstractDataSource(source.getConnectionDriver(), null);
		if (dataSource == null) throw new IllegalArgumentException("No data source plug-in " + source.getConnectionDriver());
		Map<String, Object> values = new HashMap<String, Object>();
		if (params != null) {
			for (ReportViewSourceParameterBean p : params) {
				values.put(p.getParameterKey(), p.getParameterValue());
			}
		}
		dataSource.setParameters(values);
		logger.debug("Third-party connection open: " + description);
	}

	/** What the plug-in reports about its connection (name to value). */
	public Map getConnectionMetaInfo() throws Exception {
		return dataSource.getDataSourceMetaData();
	}

	/** The columns of a data set of the source (ColumnMetaData). */
	public List getDatasetColumns(String datasetName) throws Exception {
		return dataSource.getColumns(datasetName);
	}

	/** The filters of a data set of the source (FilterMetaData). */
	public List getDatasetFilters(String datasetName) throws Exception {
		return dataSource.getFilters(datasetName);
	}

	/** Whether the columns of a data set can be aggregated. */
	public boolean allowsAggregateColumns(String datasetName) throws Exception {
		return dataSource.allowsAggregateColumns(datasetName);
	}

	/** Whether the columns of a data set can be used as filters. */
	public boolean allowsColumnsAsFilters(String datasetName) throws Exception {
		return dataSource.allowsColumnsAsFilters(datasetName);
	}

	/** The data sets the source offers. */
	public List<AbstractDataSet> getDataSets() throws Exception {
		return dataSource.getDataSets();
	}

	/**
	 * Runs a data set of the source.
	 *
	 * @param columns the columns to return (ColumnMetaData), in order
	 * @param filters the filters to apply (FilterData)
	 * @param rowLimit the most rows to return (0: no limit)
	 * @return the rows, each the values of the columns in order
	 */
	public Object[][] executeDataset(String datasetName, List columns, List<FilterData> filters, int rowLimit) throws Exception {
		return dataSource.executeDataset(datasetName, (List<ColumnMetaData>) columns, filters, rowLimit);
	}

	public void disconnect() throws Exception {
		if (dataSource != null) {
			try {
				dataSource.disconnect();
			} finally {
				dataSource = null;
			}
		}
	}
}
