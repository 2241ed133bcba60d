/*
 * Holds the connection and limit settings of one data source as thirty-one nullable fields, each
 * stored and returned unchanged by a getter and setter with no validation. Connection details
 * (driver, URL, host, port, path, user name, password) sit beside pool and query limits and
 * descriptive fields. Nothing in the class cross-checks them, for example whether MinConnections
 * exceeds MaxConnections.
 */
package com.brinorix.mi.xml.v1;

import java.io.Serializable;

/**
 * A data source in a version 1 export file.
 */
public class ReportViewSourceBeanV1 implements Serializable {

	private String AccessCode = null;
	private String AuthenticateTypeCode = null;
	private String CloseSessionCode = null;
	private String ConnectionDriver = null;
	private String ConnectionMethodCode = null;
	/**
	 * The two connection timing fields are nullable Integers, and this class states no unit for
	 * them.
	 */
	private Integer ConnectionRefreshTime = null;
	private Integer ConnectionTimeOut = null;
	private String ConnectionTypeCode = null;
	private String DatabasePath = null;
	private String DatabaseTypeCode = null;
	/**
	 * DatabaseURL is a separate field from Host, Port and DatabasePath, and setting one does not
	 * rebuild or update the others.
	 */
	private String DatabaseURL = null;
	/**
	 * Host and Port are both Strings, so a port such as 5432 is kept as text and is never parsed
	 * or range-checked here; a non-numeric port passes through unchanged.
	 */
	private String Host = null;
	private String InternalReferenceId = null;
	private Integer IpOrg = null;
	private String JDBCLogFile = null;
	/**
	 * LocalTimezoneCode is kept as a String and never resolved to a time zone here, so an unknown
	 * code is stored without error.
	 */
	private String LocalTimezoneCode = null;
	private String LoggingLevelCode = null;
	/**
	 * The pool bounds are independent Integers: a source with MinConnections 10 and MaxConnections
	 * 5 is stored exactly so, and null in either means unset.
	 */
	private Integer MaxConnections = null;
	/**
	 * MaxQueryTime and MaxRowCount carry no unit or bound in this class, so zero, negative and
	 * null values are all kept.
	 */
	private Integer MaxQueryTime = null;
	private Integer MaxRowCount = null;
	private Integer MinConnections = null;
	/**
	 * The password is held as a String field and is not marked transient, so Java serialization of
	 * this bean writes it along with every other field, and getPassword returns it unchanged.
	 */
	private String Password = null;
	private String PlatformTypeCode = null;
	private String Port = null;
	/**
	 * ProductionSourceId points to another source only by Integer id; the referenced source is not
	 * held here.
	 */
	private Integer ProductionSourceId = null;
	/**
	 * SchedulesPermitted is an Integer rather than a Boolean, so it can hold any number, not just
	 * two states.
	 */
	private Integer SchedulesPermitted = null;
	private String SourceDescription = null;
	private Integer SourceId = null;
	/**
	 * SourceLogIndicator is a Boolean wrapper with three states, and passing a null from
	 * getSourceLogIndicator into a boolean context unboxes it and throws NullPointerException.
	 */
	private Boolean SourceLogIndicator = null;
	private String SourceName = null;
	private String UserName = null;

	public String getAccessCode() {
		return AccessCode;
	}

	public void setAccessCode(String accessCode) {
		this.AccessCode = accessCode;
	}

	public String getAuthenticateTypeCode() {
		return AuthenticateTypeCode;
	}

	public void setAuthenticateTypeCode(String authenticateTypeCode) {
		this.AuthenticateTypeCode = authenticateTypeCode;
	}

	public String getCloseSessionCode() {
		return CloseSessionCode;
	}

	public void setCloseSessionCode(String closeSessionCode) {
		this.CloseSessionCode = closeSessionCode;
	}

	public String getConnectionDriver() {
		return ConnectionDriver;
	}

	public void setConnectionDriver(String connectionDriver) {
		this.ConnectionDriver = connectionDriver;
	}

	public String getConnectionMethodCode() {
		return ConnectionMethodCode;
	}

	public void setConnectionMethodCode(String connectionMethodCode) {
		this.ConnectionMethodCode = connectionMethodCode;
	}

	public Integer getConnectionRefreshTime() {
		return ConnectionRefreshTime;
	}

	public void setConnectionRefreshTime(Integer connectionRefreshTime) {
		this.ConnectionRefreshTime = connectionRefreshTime;
	}

	public Integer getConnectionTimeOut() {
		return ConnectionTimeOut;
	}

	public void setConnectionTimeOut(Integer connectionTimeOut) {
		this.ConnectionTimeOut = connectionTimeOut;
	}

	public String getConnectionTypeCode() {
		return ConnectionTypeCode;
	}

	public void setConnectionTypeCode(String connectionTypeCode) {
		this.ConnectionTypeCode = connectionTypeCode;
	}

	public String getDatabasePath() {
		return DatabasePath;
	}

	public void setDatabasePath(String databasePath) {
		this.DatabasePath = databasePath;
	}

	public String getDatabaseTypeCode() {
		return DatabaseTypeCode;
	}

	public void setDatabaseTypeCode(String databaseTypeCode) {
		this.DatabaseTypeCode = databaseTypeCode;
	}

	public String getDatabaseURL() {
		return DatabaseURL;
	}

	public void setDatabaseURL(String databaseURL) {
		this.DatabaseURL = databaseURL;
	}

	public String getHost() {
		return Host;
	}

	public void setHost(String host) {
		this.Host = host;
	}

	public String getInternalReferenceId() {
		return InternalReferenceId;
	}

	public void setInternalReferenceId(String internalReferenceId) {
		this.InternalReferenceId = internalReferenceId;
	}

	public Integer getIpOrg() {
		return IpOrg;
	}

	public void setIpOrg(Integer ipOrg) {
		this.IpOrg = ipOrg;
	}

	/**
	 * After get come two leading capitals, so JavaBeans introspection keeps the property name
	 * JDBCLogFile unchanged, while getDatabaseURL yields databaseURL.
	 */
	public String getJDBCLogFile() {
		return JDBCLogFile;
	}

	public void setJDBCLogFile(String jDBCLogFile) {
		this.JDBCLogFile = jDBCLogFile;
	}

	public String getLocalTimezoneCode() {
		return LocalTimezoneCode;
	}

	public void setLocalTimezoneCode(String localTimezoneCode) {
		this.LocalTimezoneCode = localTimezoneCode;
	}

	public String getLoggingLevelCode() {
		return LoggingLevelCode;
	}

	public void setLoggingLevelCode(String loggingLevelCode) {
		this.LoggingLevelCode = loggingLevelCode;
	}

	public Integer getMaxConnections() {
		return MaxConnections;
	}

	public void setMaxConnections(Integer maxConnections) {
		this.MaxConnections = maxConnections;
	}

	public Integer getMaxQueryTime() {
		return MaxQueryTime;
	}

	public void setMaxQueryTime(Integer maxQueryTime) {
		this.MaxQueryTime = maxQueryTime;
	}

	public Integer getMaxRowCount() {
		return MaxRowCount;
	}

	public void setMaxRowCount(Integer maxRowCount) {
		this.MaxRowCount = maxRowCount;
	}

	public Integer getMinConnections() {
		return MinConnections;
	}

	public void setMinConnections(Integer minConnections) {
		this.MinConnections = minConnections;
	}

	public String getPassword() {
		return Password;
	}

	public void setPassword(String password) {
		this.Password = password;
	}

	public String getPlatformTypeCode() {
		return PlatformTypeCode;
	}

	public void setPlatformTypeCode(String platformTypeCode) {
		this.PlatformTypeCode = platformTypeCode;
	}

	public String getPort() {
		return Port;
	}

	public void setPort(String port) {
		this.Port = port;
	}

	public Integer getProductionSourceId() {
		return ProductionSourceId;
	}

	public void setProductionSourceId(Integer productionSourceId) {
		this.ProductionSourceId = productionSourceId;
	}

	public Integer getSchedulesPermitted() {
		return SchedulesPermitted;
	}

	public void setSchedulesPermitted(Integer schedulesPermitted) {
		this.SchedulesPermitted = schedulesPermitted;
	}

	public String getSourceDescription() {
		return SourceDescription;
	}

	public void setSourceDescription(String sourceDescription) {
		this.SourceDescription = sourceDescription;
	}

	public Integer getSourceId() {
		return SourceId;
	}

	public void setSourceId(Integer sourceId) {
		this.SourceId = sourceId;
	}

	public Boolean getSourceLogIndicator() {
		return SourceLogIndicator;
	}

	public void setSourceLogIndicator(Boolean sourceLogIndicator) {
		this.SourceLogIndicator = sourceLogIndicator;
	}

	public String getSourceName() {
		return SourceName;
	}

	public void setSourceName(String sourceName) {
		this.SourceName = sourceName;
	}

	public String getUserName() {
		return UserName;
	}

	public void setUserName(String userName) {
		this.UserName = userName;
	}

}
