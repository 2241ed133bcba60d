/*
 * Reads an XMLAInfo from the olap4j database of an XMLAConnection already opened by
 * authenticateAndOpenConnection; the connection is left open for its caller.
 */
package com.brinorix.pool;

import java.util.List;

import org.olap4j.OlapConnection;
import org.olap4j.metadata.Database;

/**
 * Reads the description of an XMLA server from an open connection.
 */
public class XMLAUtil {

	private XMLAUtil() {
	}

	public static XMLAInfo getXMLAInfo(XMLAConnection connection) throws Exception {
		OlapConnection con = connection.getOlapConnection();
		if (con == null) throw new IllegalStateException("The XMLA connection is not open");
		Database db = con.getOlapDatabase();
		StringBuffer types = new StringBuffer();
		List<Database.ProviderType> providerTypes = db.getProviderTypes();
		if (providerTypes != null) {
			for (Database.ProviderType t : providerTypes) {
				// A comma precedes every name but the first: TABULAR and MULTIDIMENSIONAL give
				// TABULAR,MULTIDIMENSIONAL; none gives an empty string.
				if (types.length() > 0) types.append(",");
				types.append(t.name());
			}
		}
		return new XMLAInfo(con.getCatalog(), db.getName(), db.getDescription(), db.getProviderName(), types.toString());
	}
}
