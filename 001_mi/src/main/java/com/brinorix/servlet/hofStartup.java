package com.brinorix.servlet;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;

import com.brinorix.data.IpClassBean;
import com.brinorix.manager.IpClassManager;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.util.Crypto;
import com.brinorix.util.DBAction;
import com.brinorix.util.LicenceControl;
import com.brinorix.util.OrgCache;

/**
 * Start of the platform (a servlet loaded on start-up, before the application's own start-up
 * servlet): opens the repository pool from /WEB-INF/repository.properties (each setting can be
 * overridden by a system property of the same name), creates the repository schema when the
 * repository has no tables yet, loads the organisation cache and the licence record and
 * records the boot time.
 */
public class hofStartup extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(hofStartup.class);

	private static final String PROPERTIES_FILE = "/WEB-INF/repository.properties";
	private static final String SCHEMA_SCRIPT = "/com/brinorix/schema.sql";
	private static final String[] SETTINGS = { "repository.driver", "repository.url", "repository.user",
			"repository.password", "repository.maxconnections", "admin.logon", "admin.password" };
	/** The person the schema script seeds as administrator. */
	private static final Integer ADMINISTRATOR = Integer.valueOf(2);

	private static String bootTime = null;

	public void init() throws ServletException {
		super.init();
		logger.info("Platform starting");
		try {
			Properties settings = readSettings();
			DBConnectionManager.initialiseAppPool(settings);
			createSchema(settings);
			OrgCache.getInstance();
			LicenceControl lc = LicenceControl.getInstance();
			if (!lc.isValid()) {
				logger.warn("The licence is not valid: " + lc.getErrorCodes());
			}
		} catch (Exception e) {
			logger.error("Platform start failed: " + e, e);
			throw new ServletException("Platform start failed: " + e.getMessage(), e);
		}
		bootTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		logger.info("Platform started at " + bootTime);
	}

	/**
	 * @return when the platform started, or null before it has
	 */
	public static String getBootTime() {
		return bootTime;
	}

	/**
	 * The repository settings of the properties file, overridden by system properties of the
	 * same names.
	 */
	private Properties readSettings() throws Exception {
		Properties props = new Properties();
		InputStream in = getServletContext().getResourceAsStream(PROPERTIES_FILE);
		if (in != null) {
			try {
				props.load(in);
			} finally {
				in.close();
			}
		} else {
			logger.warn(PROPERTIES_FILE + " not found; system properties only");
		}
		for (int i = 0; i < SETTINGS.length; i++) {
			String value = System.getProperty(SETTINGS[i]);
			if (value != null) {
				props.setProperty(SETTINGS[i], value);
			}
		}
		return props;
	}

	/**
	 * Runs the schema script, statement by statement, when the repository has no tables, and
	 * gives the seeded administrator the logon and password of the settings (admin.logon,
	 * admin.password).
	 */
	private void createSchema(Properties settings) throws Exception {
		DBAction action = null;
		try {
			action = new DBAction("Repository schema");
			DatabaseMetaData md = action.getMetaData();
			ResultSet rs = md.getTables(null, null, "%", new String[] { "TABLE" });
			boolean hasTables;
			try {
				hasTables = rs.next();
			} finally {
				rs.close();
			}
			if (hasTables) {
				return;
			}

			InputStream in = hofStartup.class.getResourceAsStream(SCHEMA_SCRIPT);
			if (in == null) {
				logger.warn("The repository has no tables and " + SCHEMA_SCRIPT + " is not on the class path");
				return;
			}
			logger.info("Creating the repository schema");
			int count = 0;
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				for (Iterator<String> it = statements(reader); it.hasNext();) {
					action.setStmtString(it.next());
					action.doUpdate();
					count++;
				}
			} finally {
				reader.close();
			}
			setAdministratorLogon(action, settings.getProperty("admin.logon"), settings.getProperty("admin.password"));
			action.commit();
			logger.info("Repository schema created: " + count + " statements");
		} finally {
			DBAction.safeDisconnect(action, logger);
		}
	}

	/**
	 * Sets the user id and password of the current logons of the seeded administrator (the
	 * password kept as the one-way hash of its upper case, as the logon checks it).
	 */
	private static void setAdministratorLogon(DBAction action, String logon, String password) throws Exception {
		if ((logon == null || logon.trim().length() == 0) && (password == null || password.length() == 0)) {
			return;
		}
		IpClassManager manager = new IpClassManager();
		for (IpClassBean ipClass : manager.selectIpClasss(action, ADMINISTRATOR, true)) {
			if (logon != null && logon.trim().length() > 0) {
				String userId = logon.trim();
				int at = userId.indexOf('@');
				ipClass.setEmailLeft(at >= 0 ? userId.substring(0, at) : userId);
				ipClass.setEmailRight(at >= 0 ? userId.substring(at + 1) : null);
			}
			if (password != null && password.length() > 0) {
				ipClass.setPassword(Crypto.oneWayHash64(password.toUpperCase()));
			}
			manager.updateIpClass(action, ipClass);
			logger.info("Administrator logon set to " + ipClass.getEmailLeft() + (ipClass.getEmailRight() == null ? "" : "@" + ipClass.getEmailRight()));
		}
	}

	/**
	 * The statements of a script: lines starting with -- are comments, a statement ends with a
	 * line ending in ;.
	 */
	private static Iterator<String> statements(BufferedReader reader) throws Exception {
		List<String> list = new ArrayList<String>();
		StringBuffer sb = new StringBuffer();
		String line;
		while ((line = reader.readLine()) != null) {
			String trimmed = line.trim();
			if (trimmed.length() == 0 || trimmed.startsWith("--")) {
				continue;
			}
			if (trimmed.endsWith(";")) {
				sb.append(trimmed.substring(0, trimmed.length() - 1));
				if (sb.toString().trim().length() > 0) {
					list.add(sb.toString().trim());
				}
				sb.setLength(0);
			} else {
				sb.append(trimmed).append('\n');
			}
		}
		if (sb.toString().trim().length() > 0) {
			list.add(sb.toString().trim());
		}
		return list.iterator();
	}
}
