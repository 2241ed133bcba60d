package com.brinorix.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.olap4j.OlapConnection;

/**
 * A connection to an XML for Analysis (OLAP) server, opened through an olap4j driver.
 */
public class XMLAConnection extends DBConnection {

	private static final Logger logger = Logger.getLogger(XMLAConnection.class);

	private String url;
	private String userName;
	private String password;
	private String driver;
	private String catalog;
	private OlapConnection olapConnection;

	/**
	 * @param url the olap4j connection string (jdbc:xmla:Server=...)
	 * @param userName user at the server
	 * @param password clear password
	 * @param driver the olap4j driver class
	 * @param catalog the catalog to use, or null for the server's default
	 */
	public XMLAConnection(String url, String userName, String password, String driver, String catalog) {
		this(null, url, userName, password, driver, catalog);
	}

	public XMLAConnection(Integer sourceId, String url, String userName, String password, String driver, String catalog) {
		super(sourceId, null);
		this.url = url;
		this.userName = userName;
		this.password = password;
		this.driver = driver;
		this.catalog = catalog;
	}

	/**
	 * Opens the connection with the user and password given, or with those of the source when
	 * credentials is null.
	 *
	 * @param credentials user and password to authenticate with ([0] user, [1] password), or null
	 */
	public void authenticateAndOpenConnection(String[] credentials) throws Exception {
		if (driver != null && driver.length() > 0) {
			Class.forName(driver);
		}
		Properties props = new Properties();
		String user = credentials != null && credentials.length > 0 ? credentials[0] : userName;
		String pwd = credentials != null && credentials.length > 1 ? credentials[1] : password;
		if (user != null) props.setProperty("user", user);
		if (pwd != null) props.setProperty("password", pwd);
		logger.debug("Opening XMLA connection to " + url);
		Connection con = DriverManager.getConnection(url, props);
		try {
			olapConnection = con.unwrap(OlapConnection.class);
			if (catalog != null && catalog.trim().length() > 0) {
				olapConnection.setCatalog(catalog.trim());
			}
		} catch (Exception e) {
			olapConnection = null;
			try {
				con.close();
			} catch (Exception ce) {
				logger.debug("Error closing XMLA connection", ce);
			}
			throw e;
		}
	}

	public OlapConnection getOlapConnection() {
		return olapConnection;
	}

	public Connection getConnection() {
		return olapConnection;
	}

	public boolean isValid() {
		try {
			return olapConnection != null && !olapConnection.isClosed();
		} catch (Exception e) {
			return false;
		}
	}

	public void closeConnection() throws Exception {
		if (olapConnection != null && !olapConnection.isClosed()) {
			olapConnection.close();
		}
		olapConnection = null;
	}
}
