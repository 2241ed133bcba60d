/*
 * Describes a data source reached through a JNDI name. The name is stored as the source's URL, and
 * the database type defaults to RDBMS when left blank. connect looks the name up, opens one
 * connection to read the product name and version, and closes it.
 */
package com.brinorix.sources;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import com.brinorix.mi.data.ReportViewSourceBean;

/**
 * A data source looked up by its JNDI name in the application server.
 */
public class JNDISourcePlatformImplementation extends SourcePlatform {

	private static final long serialVersionUID = 1L;

	public String getSourceConnectionMethodCode() {
		return "JNDI";
	}

	public String getConnectionDisplayIcon() {
		return "images/datasource/jndi.png";
	}

	public String getPlatformName() {
		return "JNDI";
	}

	protected List<SourcePlatformInputParameter> createParameters() {
		List<SourcePlatformInputParameter> list = new ArrayList<SourcePlatformInputParameter>();
		list.add(param("JNDINAME", "mi.text.datasource.jndiname", true, false, "java:comp/env/jdbc/"));
		list.add(param("DATABASETYPE", "mi.text.datasource.databasetype", false, false, null));
		return list;
	}

	protected void applyTo(ReportViewSourceBean source) throws Exception {
		source.setDatabaseURL(text("JNDINAME"));
		source.setDatabaseTypeCode(text("DATABASETYPE").length() > 0 ? text("DATABASETYPE") : "RDBMS");
	}

	protected String connect(ReportViewSourceBean source) throws Exception {
		if (!isLocalName(source.getDatabaseURL())) {
			throw new IllegalArgumentException("JNDI name must refer to the local naming context");
		}
		DataSource ds = (DataSource) new InitialContext().lookup(source.getDatabaseURL());
		Connection con = ds.getConnection();
		try {
			return con.getMetaData().getDatabaseProductName() + " " + con.getMetaData().getDatabaseProductVersion();
		} finally {
			con.close();
		}
	}

	public static boolean isLocalName(String name) {
		if (name == null || name.startsWith("java:")) {
			return true;
		}
		int colon = name.indexOf(':');
		int slash = name.indexOf('/');
		return colon < 0 || (slash >= 0 && slash < colon);
	}
}
