package com.brinorix.mi.interfaces.ssrs;

import com.brinorix.interfaces.ConnectionAction;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.util.DataSet;
import com.brinorix.mi.util.ViewCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The connection to the Reporting Services report server of a data source (connection method
 * SSRS), held for some work and given back by disconnect().
 *
 * <p>No client of the report server's web service is part of the application: this action holds
 * the data source only, and asking the report server for anything fails with an exception that
 * says so: this class is a stand-in for that client.</p>
 */
public class SSRSAction implements ConnectionAction {

	private static final Logger log = Logger.getLogger(SSRSAction.class);

	private ReportViewSourceBean sourceBean = null;
	private boolean connected = false;

	/**
	 * The connection to the report server of a data source.
	 *
	 * @throws Exception when the data source cannot be read
	 */
	public SSRSAction(Integer sourceId) throws Exception {
		this(ViewCache.getInstance().getSourceBean(null, sourceId));
	}

	/**
	 * The connection to the report server a data source describes.
	 */
	public SSRSAction(ReportViewSourceBean sourceBean) {
		if (sourceBean == null) {
			throw new IllegalArgumentException("No data source");
		}
		this.sourceBean = sourceBean;
		this.connected = true;
		log.debug("Report server connection for source " + sourceBean.getSourceId() + " (" + sourceBean.getDatabaseURL() + ")");
	}

	/**
	 * What the report server says about the data source.
	 *
	 * @throws Exception always: the report server cannot be asked (see the class description), or
	 *                   the action is disconnected
	 */
	public SSRSInfo getSSRSInfo() throws Exception {
		throw unreachable();
	}

	/**
	 * The paths of the reports on the report server.
	 *
	 * @throws Exception always (see getSSRSInfo())
	 */
	public List<String> getReportPaths() throws Exception {
		throw unreachable();
	}

	/**
	 * The definition of a report on the report server, with its parameters as filters.
	 *
	 * @param reportPath the report's path
	 * @param cacheView  whether the values of cached parameters are read with the definition
	 * @throws Exception always (see getSSRSInfo())
	 */
	public ReportServicesReportResult getReportDefinition(String reportPath, boolean cacheView) throws Exception {
		throw unreachable();
	}

	/**
	 * The values a parameter of a report takes, given the values of other parameters.
	 *
	 * @throws Exception always (see getSSRSInfo())
	 */
	public ArrayList<String> getValidValues(String reportPath, String parameterName, Map<String, String> parameters) throws Exception {
		throw unreachable();
	}

	/**
	 * Runs a report on the report server with the given parameter values.
	 *
	 * @param withImages whether the images (charts) of the report are fetched too
	 * @throws Exception always (see getSSRSInfo())
	 */
	public DataSet runReport(String reportPath, Map<String, String> parameters, boolean withImages) throws Exception {
		throw unreachable();
	}

	/**
	 * The failure of every request to the report server: the action is disconnected, or no client
	 * of the report server is available.
	 */
	private Exception unreachable() {
		if (!connected) {
			return new IllegalStateException("The report server connection is closed");
		}
		return new UnsupportedOperationException("The report server " + sourceBean.getDatabaseURL()
				+ " cannot be reached: no Reporting Services client is available");
	}

	/**
	 * Gives the connection back; the action cannot be used afterwards.
	 */
	public void disconnect() {
		connected = false;
	}

	/**
	 * What a report server says about a data source.
	 */
	public static class SSRSInfo {

		private final String dataSourceName;

		public SSRSInfo(String dataSourceName) {
			this.dataSourceName = dataSourceName;
		}

		/** The name of the data source on the report server. */
		public String getDataSourceName() {
			return dataSourceName;
		}
	}
}
