package com.brinorix.test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * A data source and an active view over its table, made once per JVM through the administrator's
 * pages: the source is a JDBC source on the in-memory database {@link #DATA_URL}, which holds
 * the table SALES (REGION VARCHAR, AMOUNT INTEGER; rows North 10, South 20, North 5) and the table
 * STORES (NAME VARCHAR, LOGO BLOB; one row Harbour with a 12 x 8 PNG); the view
 * {@link #VIEW} (in the view category {@link #CATEGORY}, which it adds) has the fields REGION (dimension) and
 * AMOUNT (measure).
 */
public class SourceView {

	public static final String DATA_URL = "jdbc:hsqldb:mem:salesdata";
	public static final String SOURCE = "Sales source";
	public static final String VIEW = "Sales view";
	/** The code of the view category "Revenue". */
	public static final String CATEGORY = "REVENUE";

	private static Integer sourceId;
	private static Integer viewId;

	/** The transaction token of a page (form field or link). */
	public static String token(String page) {
		Matcher m = Pattern.compile("org\\.apache\\.struts\\.taglib\\.html\\.TOKEN(?:\" value=\"|=)([0-9a-fA-F]+)").matcher(page);
		String t = null;
		while (m.find())
			t = m.group(1);
		if (t == null)
			throw new AssertionError("no token in: " + page);
		return t;
	}

	/** Posts the fields with the transaction token of the page the form is on. */
	public static String post(WebApp.Client client, String page, String path, String... fields) throws Exception {
		String[] all = new String[fields.length + 2];
		all[0] = "org.apache.struts.taglib.html.TOKEN";
		all[1] = token(page);
		System.arraycopy(fields, 0, all, 2, fields.length);
		return client.post(path, all);
	}

	/** A plain query on the repository: the first column of the first row, or null. */
	public static Object repository(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:mitest", "SA", "");
				Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	/**
	 * The id of the data source, saved on the source edit page (the console's "new source" stops at
	 * the licence check; the edit page itself asks only for the logon).
	 */
	public static synchronized Integer source() throws Exception {
		if (sourceId != null)
			return sourceId;
		try (Connection c = DriverManager.getConnection(DATA_URL, "SA", ""); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE SALES (REGION VARCHAR(20), AMOUNT INTEGER)");
			s.execute("INSERT INTO SALES VALUES ('North', 10), ('South', 20), ('North', 5)");
			s.execute("CREATE TABLE STORES (NAME VARCHAR(20), LOGO BLOB)");
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(12, 8, BufferedImage.TYPE_INT_RGB), "png", png);
			PreparedStatement insert = c.prepareStatement("INSERT INTO STORES VALUES ('Harbour', ?)");
			insert.setBytes(1, png.toByteArray());
			insert.execute();
		}
		WebApp.Client client = new WebApp.Client();
		String page = client.logonAsAdmin();
		page = post(client, page, "/MIDataSourceEditV71.i4", "action", "refreshConnMethod", "rvsb.connectionMethodCode", "JDBC",
				// what the console's "new source" sets
				"rvsb.ipOrg", "1", "rvsb.connectionTypeCode", "GENERICUSER", "rvsb.closeSessionCode", "ENDOFSESSION",
				"rvsb.authenticateTypeCode", "SYSTEM");
		page = post(client, page, "/MIDataSourceEditV71.i4", "action", "saveclose", "rvsb.sourceName", SOURCE,
				"rvsb.sourceDescription", "Sales", "rvsb.accessCode", "UNSECURE", "rvsb.userName", "SA", "rvsb.databasePath", "PUBLIC",
				"SOURCEPARAMETER_DRIVER", "org.hsqldb.jdbc.JDBCDriver", "SOURCEPARAMETER_CONNECTIONSTRING", DATA_URL);
		sourceId = (Integer) repository("SELECT SourceId FROM ReportViewSource WHERE SourceName = '" + SOURCE + "'");
		if (sourceId == null)
			throw new AssertionError("source not saved: " + page);
		return sourceId;
	}

	/** The id of the view, built with the view wizard over SALES and activated. */
	public static synchronized Integer view() throws Exception {
		if (viewId != null)
			return viewId;
		Integer source = source();
		WebApp.Client client = new WebApp.Client();
		String page = client.logonAsAdmin();
		page = client.get("/MICategory.i4");
		page = post(client, page, "/MICategory.i4", "action", "addCat", "ref.shortDescription", "Revenue", "ref.longDescription", "Revenue");
		page = client.get("/MIPreViewCreate.i4");
		page = post(client, page, "/MIViewInitial.i4", "action", "setSource", "rvb.sourceId", "" + source, "rvb.viewTypeCode", "EXISTING");
		// the new category
		page = post(client, page, "/MIViewInitial.i4", "action", "refresh");
		page = post(client, page, "/MIViewInitial.i4", "action", "next", "existingViewIndex", "0", "rvb.viewDescription", VIEW);
		page = post(client, page, "/MIViewFields.i4", "action", "insertField", "subAction", "REGION|SALES|1|;AMOUNT|SALES|2|");
		page = post(client, page, "/MIViewFields.i4", "action", "next");
		page = post(client, page, "/MIViewSummary.i4", "action", "activate");
		viewId = (Integer) repository("SELECT ViewId FROM ReportView WHERE ViewDescription = '" + VIEW + "' AND ViewStatusCode = 'OPEN'");
		if (viewId == null)
			throw new AssertionError("view not active: " + page);
		return viewId;
	}
}
