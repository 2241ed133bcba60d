/*
 * Describes an OLAP server reached through XML for Analysis. The URL, catalog, driver and
 * credentials entered become the source's URL, database path, driver, user and encrypted password.
 * connect opens an XMLA connection with them to read the data source and provider names.
 */
package com.brinorix.sources;

import java.util.ArrayList;
import java.util.List;

import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.pool.XMLAConnection;
import com.brinorix.pool.XMLAInfo;
import com.brinorix.pool.XMLAUtil;

/**
 * An OLAP server reached through XML for Analysis.
 */
public class OLAPSourcePlatformImplementation extends SourcePlatform {

	private static final long serialVersionUID = 1L;

	public String getSourceConnectionMethodCode() {
		return "XMLAOLAP";
	}

	public String getConnectionDisplayIcon() {
		return "images/datasource/olap.png";
	}

	public String getPlatformName() {
		return "XMLA";
	}

	protected List<SourcePlatformInputParameter> createParameters() {
		List<SourcePlatformInputParameter> list = new ArrayList<SourcePlatformInputParameter>();
		list.add(param("URL", "mi.text.datasource.url", true, false, null));
		list.add(param("CATALOG", "mi.text.datasource.catalog", false, false, null));
		list.add(param("DRIVER", "mi.text.datasource.driver", false, false, "org.olap4j.driver.xmla.XmlaOlap4jDriver"));
		list.add(param("USERNAME", "mi.text.datasource.username", false, false, null));
		list.add(param("PASSWORD", "mi.text.datasource.password", false, true, null));
		return list;
	}

	protected void applyTo(ReportViewSourceBean source) throws Exception {
		String url = text("URL");
		source.setDatabaseURL(url.startsWith("jdbc:") ? url : "jdbc:xmla:Server=" + url);
		source.setDatabasePath(text("CATALOG"));
		source.setConnectionDriver(text("DRIVER"));
		source.setDatabaseTypeCode("XMLA");
		applyCredentials(source);
	}

	protected String connect(ReportViewSourceBean source) throws Exception {
		// applyCredentials stores the password encrypted, so it is decrypted here before it is
		// handed to the connection.
		XMLAConnection con = new XMLAConnection(source.getDatabaseURL(), source.getUserName(),
				DBConnectionManager.decryptPassword(source.getPassword()), source.getConnectionDriver(), source.getDatabasePath());
		con.authenticateAndOpenConnection(null);
		try {
			XMLAInfo info = XMLAUtil.getXMLAInfo(con);
			// The result reads as the data source name followed by the provider name in
			// parentheses.
			return info.getDataSourceName() + " (" + info.getProviderName() + ")";
		} finally {
			con.closeConnection();
		}
	}
}
