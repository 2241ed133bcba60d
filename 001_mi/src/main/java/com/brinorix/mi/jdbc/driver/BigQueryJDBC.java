package com.brinorix.mi.jdbc.driver;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BigQueryJDBC implements Driver {
	static SeparateClassLoaderJDBC separateClassLoader = null;

	static {
		try {
			DriverManager.registerDriver(new BigQueryJDBC());
		} catch (Exception e) {
			e.printStackTrace();
		}
		separateClassLoader = new SeparateClassLoaderJDBC();
	}

	public static void main(String[] args) {
		try {
			Class.forName("com.brinorix.mi.jdbc.driver.BigQueryJDBC").newInstance();
			
			String url = "jdbc:BQDriver:example-project?withServiceAccount=true&DriverPath=/opt/example/WEB-INF/drivers/GoogleBigQuery/;";
			String serviceAccount = "SERVICE_ACCOUNT_ID@developer.gserviceaccount.com";
			String privateKeyPath =  "/opt/example/WEB-INF/drivers/GoogleBigQuery/BigQuery4.p12";

			java.sql.Connection conn = DriverManager.getConnection(url,serviceAccount,privateKeyPath);
			
			    System.out.println("Fecthing Tables");
			    String tableNamePattern="%";
			    String[] types = { "TABLE" };
			    /*		     catalog - a catalog name; must match the catalog 
			     *              name as it is stored in this database; "" retrieves
			     *              those without a catalog; null means drop catalog name
			     *              from the selection criteria*/
			    String catalog = null;
			    /**		    	  schemaPattern - a schema name pattern; must match the schema name
						    	                  as it is stored in the database; "" retrieves those without
						    	                  a schema; null means drop schema name from the selection criteria
			     */
			    String schemaPattern = null;
			    ResultSet result = conn.getMetaData().getTables(catalog, schemaPattern, tableNamePattern, types);
				
			    while (result.next()) {
			    	  String tableName = result.getString("TABLE_NAME");
			    	  System.out.println(tableName);
			    	}
			
			conn.close();
			System.out.println("Done.");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public java.sql.Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url) && info.get("DriverClass") == null)
			return null;
		String jarPath = null;
		String jarUser = null;
		String jarPass = null;
		String driverPath = "";
		
		try {
			// collect every driverPath=...; entry and strip them from the URL
			Pattern pattern = Pattern.compile("driverPath=([^;]+);",Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(url);
			while (matcher.find()) {
				driverPath += matcher.group(1) + ";";
			}
			url = matcher.replaceAll("");
		} catch (Exception e) {
		}

		if (driverPath.length() > 0)
			info.put("DriverPath", driverPath);

		return separateClassLoader.connect(url, info, getDriverClass());
	}

	public String getDriverClass() throws SQLException {
		return "net.starschema.clouddb.jdbc.BQDriver";
	}

	@Override
	public boolean acceptsURL(String url) throws SQLException {
		if (url.toLowerCase().startsWith("jdbc:bqdriver")) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String arg0, Properties arg1) throws SQLException {
		return null;
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 2;
	}

	@Override
	public boolean jdbcCompliant() {
		return true;
	}

	@Override
	public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
		throw new java.sql.SQLFeatureNotSupportedException("This driver does not log through java.util.logging");
	}

}
