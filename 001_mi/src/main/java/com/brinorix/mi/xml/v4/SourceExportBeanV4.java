/*
 * Describes one exported data source. It holds connection details (driver, method code, database
 * path, type code, URL, user name and password), the source's name and description, an id, lists
 * of source filters and parameters, and the ReportViewSourceBean row. Values go in and out through
 * plain accessors with no validation or conversion. The filter list can be replaced through a
 * setter, while the parameter list is only filled by appending to the list its getter returns.
 */
package com.brinorix.mi.xml.v4;

import com.brinorix.mi.data.ReportViewSourceBean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A data source in a version 4 export file, with its parameters and filters and the source row it is
 * imported from.
 */
public class SourceExportBeanV4 implements Serializable {

	private String connectionDriver = null;
	private String connectionMethodCode = null;
	/**
	 * Path and URL are kept as separate strings; the class does not derive one from the other or
	 * check that either one is set.
	 */
	private String databasePath = null;
	private String databaseTypeCode = null;
	private String databaseURL = null;
	private ArrayList<SourceFilterExportBeanV4> filterList = new ArrayList<SourceFilterExportBeanV4>();
	private int id;
	private String password = null;
	private String sourceDescription = null;
	private String sourceName = null;
	/**
	 * Holds SourceParameterExportBeanV4 key/value pairs in the order they are added, because it is
	 * an ArrayList; duplicate keys are not rejected.
	 */
	private ArrayList<SourceParameterExportBeanV4> sourceParameterList = new ArrayList<SourceParameterExportBeanV4>();
	private String userName = null;
	/**
	 * Starts null until setSource is called.
	 */
	private ReportViewSourceBean source = null;

	public String getConnectionDriver() {
		return connectionDriver;
	}

	public void setConnectionDriver(String connectionDriver) {
		this.connectionDriver = connectionDriver;
	}

	public String getConnectionMethodCode() {
		return connectionMethodCode;
	}

	public void setConnectionMethodCode(String connectionMethodCode) {
		this.connectionMethodCode = connectionMethodCode;
	}

	public String getDatabasePath() {
		return databasePath;
	}

	public void setDatabasePath(String databasePath) {
		this.databasePath = databasePath;
	}

	public String getDatabaseTypeCode() {
		return databaseTypeCode;
	}

	public void setDatabaseTypeCode(String databaseTypeCode) {
		this.databaseTypeCode = databaseTypeCode;
	}

	public String getDatabaseURL() {
		return databaseURL;
	}

	public void setDatabaseURL(String databaseURL) {
		this.databaseURL = databaseURL;
	}

	public ArrayList<SourceFilterExportBeanV4> getFilterList() {
		return filterList;
	}

	/**
	 * Stores the given reference; null is kept and later returned by getFilterList.
	 */
	public void setFilterList(ArrayList<SourceFilterExportBeanV4> filterList) {
		this.filterList = filterList;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSourceDescription() {
		return sourceDescription;
	}

	public void setSourceDescription(String sourceDescription) {
		this.sourceDescription = sourceDescription;
	}

	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	/**
	 * Returns the live list; with no setter, this is the only way to add parameters.
	 */
	public ArrayList<SourceParameterExportBeanV4> getSourceParameterList() {
		return sourceParameterList;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public ReportViewSourceBean getSource() {
		return source;
	}

	public void setSource(ReportViewSourceBean source) {
		this.source = source;
	}

}
