package com.brinorix.pool.jdbc;

import java.util.List;

import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.util.ThirdPartyAction;

/**
 * What the data sets of a third-party source offer; each question connects to the plug-in of the
 * source.
 */
public class ThirdPartyInfo {

	private final ReportViewSourceBean source;

	public ThirdPartyInfo(ReportViewSourceBean source) {
		this.source = source;
	}

	private ThirdPartyAction connect() throws Exception {
		return new ThirdPartyAction(null, source.getSourceId(), "Third-party data set information", null);
	}

	/**
	 * The columns of a data set (ColumnMetaData). A failure of the plug-in is thrown unchecked,
	 * with its cause.
	 */
	public List getDatasetColumns(String datasetName) {
		try {
			ThirdPartyAction a = connect();
			try {
				return a.getDatasetColumns(datasetName);
			} finally {
				a.disconnect();
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read the columns of data set " + datasetName + ": " + e, e);
		}
	}

	/** The filters of a data set (FilterMetaData). */
	public List getDatasetFilters(String datasetName) throws Exception {
		ThirdPartyAction a = connect();
		try {
			return a.getDatasetFilters(datasetName);
		} finally {
			a.disconnect();
		}
	}

	/** Whether the columns of the data set can be aggregated. */
	public boolean allowsAggregateColumns(String datasetName) throws Exception {
		ThirdPartyAction a = connect();
		try {
			return a.allowsAggregateColumns(datasetName);
		} finally {
			a.disconnect();
		}
	}

	/** Whether the columns of the data set can be used as filters. */
	public boolean allowsColumnsAsFilters(String datasetName) throws Exception {
		ThirdPartyAction a = connect();
		try {
			return a.allowsColumnsAsFilters(datasetName);
		} finally {
			a.disconnect();
		}
	}
}
