package com.brinorix.pool;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportViewSourceParameterBean;
import com.brinorix.mi.manager.ReportViewSourceManager;
import com.brinorix.mi.manager.ReportViewSourceParameterManager;
import com.brinorix.mi.servlet.ClusterManagement;
import com.brinorix.pool.context.interfaces.ConnectionContext;
import com.brinorix.pool.jdbc.ThirdPartyInfo;
import com.brinorix.sources.JNDISourcePlatformImplementation;
import com.brinorix.util.BinaryClassLoaderCache;
import com.brinorix.util.Const;
import com.brinorix.util.Crypto;
import com.brinorix.util.DBAction;

/**
 * The connection pools of the server: the repository ("app") pool, opened at start-up from the
 * repository settings, and one pool per data source, opened on first use from the source's row in
 * ReportViewSource. Source id null or 0 is the repository.
 */
public class DBConnectionManager {

	private static final Logger logger = Logger.getLogger(DBConnectionManager.class);

	/** Availability of a pool. */
	public enum PoolStatus {
		UNKNOWN, AVAILABLE, UNAVAILABLE
	}

	/** Key of the data source passwords held in the repository. */
	private static final String PASSWORD_KEY = "ReportViewSource.Password";

	private static final int DEFAULT_MAX_CONNECTIONS = 10;
	private static final int DEFAULT_TIMEOUT_SECONDS = 60;

	private static DBConnectionManager instance = null;
	private static Pool appPool = null;

	private final Map<Integer, Pool> pools = new HashMap<Integer, Pool>();

	/**
	 * One pool: how to open its connections, the free ones and the number lent out.
	 */
	private static class Pool {
		Integer sourceId;
		String name;
		String driver;
		String url;
		String user;
		String password;
		String connectionMethod;
		String catalog;
		int maxConnections = DEFAULT_MAX_CONNECTIONS;
		int timeoutSeconds = DEFAULT_TIMEOUT_SECONDS;
		long refreshMillis = 0;
		Integer isolationLevel = null;
		DBType configuredType = null;
		ReportViewSourceBean source = null;
		String groupUUID = null;
		JDBCInfo jdbcInfo = null;
		XMLAInfo xmlaInfo = null;
		PoolStatus status = PoolStatus.UNKNOWN;
		int opening = 0;
		final LinkedList<DBConnection> free = new LinkedList<DBConnection>();
		final Set<DBConnection> inUse = new HashSet<DBConnection>();

		boolean isXMLA() {
			return "XMLAOLAP".equals(connectionMethod) || "MSOLAP".equals(connectionMethod)
					|| "MONDRIANOLAP".equals(connectionMethod);
		}
	}

	private DBConnectionManager() {
	}

	/**
	 * Opens the repository pool from the settings repository.driver, repository.url,
	 * repository.user, repository.password and repository.maxconnections, and checks that a
	 * connection can be made.
	 */
	public static synchronized void initialiseAppPool(Properties settings) throws Exception {
		if (appPool != null) {
			closeConnections(appPool);
		}
		Pool p = new Pool();
		p.sourceId = null;
		p.name = "Repository";
		p.driver = settings.getProperty("repository.driver", "org.hsqldb.jdbc.JDBCDriver");
		p.url = settings.getProperty("repository.url");
		p.user = settings.getProperty("repository.user");
		p.password = settings.getProperty("repository.password", "");
		p.connectionMethod = "JDBC";
		String max = settings.getProperty("repository.maxconnections");
		if (max != null && max.trim().length() > 0) {
			p.maxConnections = Integer.parseInt(max.trim());
		}
		if (p.url == null || p.url.trim().length() == 0) {
			throw new IllegalArgumentException("repository.url is not set");
		}
		logger.info("Opening the repository pool: " + p.url + " (" + p.maxConnections + " connections)");
		DBConnection con = openConnection(p);
		p.jdbcInfo = new JDBCInfo(null, con.getConnection(), null);
		p.configuredType = p.jdbcInfo.getDbType();
		p.status = PoolStatus.AVAILABLE;
		p.free.add(con);
		appPool = p;
	}

	/** Whether the repository pool has been opened. */
	public static boolean isAppPoolInitialised() {
		return appPool != null;
	}

	public static synchronized DBConnectionManager getInstance() {
		if (instance == null) {
			instance = new DBConnectionManager();
		}
		return instance;
	}

	private static boolean isRepository(Integer sourceId) {
		return sourceId == null || Const.ZERO.equals(sourceId);
	}

	// ------------------------------------------------------------------ passwords

	/**
	 * Encrypts a data source password for storage.
	 */
	public static String encryptPassword(String password) throws Exception {
		if (password == null) return null;
		return Crypto.encryptToString(PASSWORD_KEY, password);
	}

	/**
	 * Sets the password of a source bean, encrypted for storage.
	 */
	public static void encryptPassword(ReportViewSourceBean source, String password) throws Exception {
		source.setPassword(encryptPassword(password));
	}

	/**
	 * Decrypts a stored data source password.
	 */
	public static String decryptPassword(String stored) throws Exception {
		if (stored == null || stored.length() == 0) return stored;
		return Crypto.decryptFromString(PASSWORD_KEY, stored);
	}

	// ------------------------------------------------------------------ opening connections

	private static DBConnection openConnection(Pool p) throws Exception {
		if (p.isXMLA()) {
			XMLAConnection xc = new XMLAConnection(p.sourceId, p.url, p.user, p.password, p.driver, p.catalog);
			xc.authenticateAndOpenConnection(null);
			return xc;
		}
		Connection con;
		if ("JNDI".equals(p.connectionMethod)) {
			if (!JNDISourcePlatformImplementation.isLocalName(p.url)) throw new Exception("JNDI name must refer to the local naming context");
			DataSource ds = (DataSource) new InitialContext().lookup(p.url);
			con = (p.user != null && p.user.length() > 0) ? ds.getConnection(p.user, p.password) : ds.getConnection();
		} else {
			Properties props = new Properties();
			if (p.user != null) props.setProperty("user", p.user);
			if (p.password != null) props.setProperty("password", p.password);
			con = null;
			if (p.driver != null && p.driver.trim().length() > 0) {
				Class<?> c = loadDriverClass(p);
				if (Driver.class.isAssignableFrom(c)) {
					Driver d = (Driver) c.newInstance();
					con = d.connect(p.url, props);
				}
			}
			if (con == null) {
				con = DriverManager.getConnection(p.url, props);
			}
		}
		if (p.isolationLevel != null) {
			try {
				con.setTransactionIsolation(p.isolationLevel.intValue());
			} catch (Exception e) {
				logger.warn("Isolation level " + p.isolationLevel + " not accepted by " + p.name + ": " + e.getMessage());
			}
		}
		return new DBConnection(p.sourceId, con);
	}

	/**
	 * The driver class of a pool: from the plug-in classes first (not for the repository pool, which
	 * the plug-in classes are read through), then from the class path.
	 */
	private static Class<?> loadDriverClass(Pool p) throws ClassNotFoundException {
		String name = p.driver.trim();
		if (!isRepository(p.sourceId)) try {
			Class<?> c = BinaryClassLoaderCache.getInstance().getClass(null, name);
			if (c != null) {
				p.groupUUID = BinaryClassLoaderCache.getInstance().getGroupUUID(name);
				return c;
			}
		} catch (Exception e) {
			logger.debug("Driver " + name + " is no plug-in class: " + e.getMessage());
		}
		try {
			return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			return Class.forName(name);
		}
	}

	private static void closeConnections(Pool p) {
		synchronized (p) {
			for (DBConnection c : p.free) {
				try {
					c.closeConnection();
				} catch (Exception e) {
					logger.debug("Error closing connection: " + e.getMessage());
				}
			}
			p.free.clear();
			p.notifyAll();
		}
	}

	// ------------------------------------------------------------------ source pools

	/**
	 * The pool of a source, read from the repository when it is not open yet.
	 */
	private Pool getPool(DBAction action, Integer sourceId) throws Exception {
		if (isRepository(sourceId)) {
			if (appPool == null) throw new IllegalStateException("The repository pool is not initialised");
			return appPool;
		}
		synchronized (pools) {
			Pool p = pools.get(sourceId);
			if (p != null) return p;
		}
		Pool p = loadPool(action, sourceId);
		synchronized (pools) {
			Pool existing = pools.get(sourceId);
			if (existing != null) return existing;
			pools.put(sourceId, p);
			return p;
		}
	}

	private Pool loadPool(DBAction action, Integer sourceId) throws Exception {
		boolean own = (action == null);
		DBAction dba = own ? new DBAction("Load data source " + sourceId) : action;
		try {
			ReportViewSourceBean rvsb = new ReportViewSourceManager().selectReportViewSource(dba, sourceId);
			if (rvsb == null) {
				throw new IllegalArgumentException("No data source with id " + sourceId);
			}
			List<ReportViewSourceParameterBean> params = new ReportViewSourceParameterManager()
					.selectReportViewSourceParameters(dba, sourceId);
			return makePool(rvsb, params);
		} finally {
			if (own) dba.disconnect();
		}
	}

	private static Pool makePool(ReportViewSourceBean rvsb, List<ReportViewSourceParameterBean> params) throws Exception {
		Pool p = new Pool();
		p.sourceId = rvsb.getSourceId();
		p.source = rvsb;
		p.name = rvsb.getSourceName();
		p.driver = rvsb.getConnectionDriver();
		p.url = rvsb.getDatabaseURL();
		p.user = rvsb.getUserName();
		p.password = decryptPassword(rvsb.getPassword());
		p.connectionMethod = rvsb.getConnectionMethodCode();
		p.catalog = rvsb.getDatabasePath();
		if (rvsb.getMaxConnections() != null && rvsb.getMaxConnections().intValue() > 0) {
			p.maxConnections = rvsb.getMaxConnections().intValue();
		}
		if (rvsb.getConnectionTimeOut() != null && rvsb.getConnectionTimeOut().intValue() > 0) {
			p.timeoutSeconds = rvsb.getConnectionTimeOut().intValue();
		}
		if (rvsb.getConnectionRefreshTime() != null && rvsb.getConnectionRefreshTime().intValue() > 0) {
			p.refreshMillis = rvsb.getConnectionRefreshTime().intValue() * 60000L;
		}
		p.configuredType = DBType.identify(rvsb.getDatabaseTypeCode());
		if (params != null) {
			for (ReportViewSourceParameterBean pb : params) {
				if ("ISOLATIONLEVEL".equals(pb.getParameterKey()) && pb.getParameterValue() != null) {
					try {
						p.isolationLevel = Integer.valueOf(pb.getParameterValue().trim());
					} catch (NumberFormatException e) {
						logger.warn("Invalid isolation level for source " + p.sourceId + ": " + pb.getParameterValue());
					}
				}
			}
		}
		if ("DELETED".equals(rvsb.getAccessCode())) {
			p.status = PoolStatus.UNAVAILABLE;
		}
		return p;
	}

	/**
	 * Takes a connection of a source's pool, opening one when none is free. A foreground request
	 * waits for a connection at most the source's connection time-out; a background one waits
	 * until a connection is given back.
	 *
	 * @param action the repository action to read the source with (may be null)
	 * @param sourceId the source (null or 0: the repository)
	 * @param description what the connection is for
	 * @param foreground whether a user is waiting for the result
	 * @param context the background run the connection serves, or null
	 */
	public DBConnection getConnection(DBAction action, Integer sourceId, String description, boolean foreground,
			ConnectionContext context) throws Exception {
		Pool p = getPool(action, sourceId);
		if (p.status == PoolStatus.UNAVAILABLE && !isRepository(sourceId)) {
			throw new Exception("Data source " + p.name + " (" + sourceId + ") is unavailable");
		}
		long deadline = System.currentTimeMillis() + p.timeoutSeconds * 1000L;
		DBConnection con = null;
		boolean open = false;
		synchronized (p) {
			while (con == null) {
				while (!p.free.isEmpty()) {
					DBConnection c = p.free.removeFirst();
					if (c.isValid() && (p.refreshMillis <= 0 || System.currentTimeMillis() - c.getCreatedTime() < p.refreshMillis)) {
						con = c;
						break;
					}
					try {
						c.closeConnection();
					} catch (Exception e) {
						logger.debug("Error closing stale connection: " + e.getMessage());
					}
				}
				if (con != null) break;
				if (p.inUse.size() + p.opening < p.maxConnections) {
					p.opening++;
					open = true;
					break;
				}
				long wait = foreground ? deadline - System.currentTimeMillis() : 10000L;
				if (wait <= 0) {
					throw new Exception("No connection of data source " + p.name + " became free within "
							+ p.timeoutSeconds + " seconds");
				}
				p.wait(wait);
			}
			if (con != null) p.inUse.add(con);
		}
		if (open) {
			try {
				con = openConnection(p);
			} catch (Exception e) {
				synchronized (p) {
					p.opening--;
					p.notifyAll();
				}
				if (!isRepository(sourceId)) p.status = PoolStatus.UNAVAILABLE;
				logger.error("Cannot connect to data source " + p.name + " (" + sourceId + "): " + e.getMessage());
				throw e;
			}
			synchronized (p) {
				p.opening--;
				p.inUse.add(con);
			}
			if (p.status == PoolStatus.UNKNOWN) p.status = PoolStatus.AVAILABLE;
			try {
				if (con instanceof XMLAConnection) {
					if (p.xmlaInfo == null) p.xmlaInfo = XMLAUtil.getXMLAInfo((XMLAConnection) con);
				} else if (p.jdbcInfo == null && con.getConnection() != null) {
					p.jdbcInfo = new JDBCInfo(p.sourceId, con.getConnection(), p.configuredType);
				}
			} catch (Exception e) {
				freeConnection(sourceId, con);
				throw e;
			}
		}
		con.setDescription(description);
		con.setContext(context);
		if (logger.isDebugEnabled()) {
			logger.debug("Connection " + con.getId() + " of " + p.name + " taken for: " + description);
		}
		return con;
	}

	/**
	 * Gives a connection back to its pool.
	 */
	public void freeConnection(Integer sourceId, DBConnection con) {
		if (con == null) return;
		Pool p;
		if (isRepository(sourceId)) {
			p = appPool;
		} else {
			synchronized (pools) {
				p = pools.get(sourceId);
			}
		}
		if (p == null) {
			// the pool was closed while the connection was lent out
			try {
				con.closeConnection();
			} catch (Exception e) {
				logger.debug("Error closing connection: " + e.getMessage());
			}
			return;
		}
		synchronized (p) {
			boolean lent = p.inUse.remove(con);
			con.setDescription(null);
			con.setContext(null);
			if (lent && con.isValid() && p.status != PoolStatus.UNAVAILABLE) {
				p.free.addLast(con);
			} else {
				try {
					con.closeConnection();
				} catch (Exception e) {
					logger.debug("Error closing connection: " + e.getMessage());
				}
			}
			p.notifyAll();
		}
	}

	/**
	 * Opens a connection of a source to learn whether it can be reached.
	 */
	public PoolStatus connectPool(DBAction action, Integer sourceId) throws Exception {
		Pool p = getPool(action, sourceId);
		if (p.status == PoolStatus.UNAVAILABLE) {
			// try again: the source may be back
			p.status = PoolStatus.UNKNOWN;
		}
		DBConnection con = null;
		try {
			con = getConnection(action, sourceId, "Connect pool", true, null);
			p.status = PoolStatus.AVAILABLE;
		} catch (Exception e) {
			p.status = PoolStatus.UNAVAILABLE;
			logger.warn("Data source " + sourceId + " is unavailable: " + e.getMessage());
		} finally {
			if (con != null) freeConnection(sourceId, con);
		}
		return p.status;
	}

	public PoolStatus getStatus(Integer sourceId) {
		if (isRepository(sourceId)) {
			return appPool == null ? PoolStatus.UNKNOWN : appPool.status;
		}
		synchronized (pools) {
			Pool p = pools.get(sourceId);
			return p == null ? PoolStatus.UNKNOWN : p.status;
		}
	}

	/**
	 * Marks a source's pool available or unavailable.
	 */
	public void setStatus(DBAction action, Integer sourceId, PoolStatus status) throws Exception {
		Pool p = getPool(action, sourceId);
		p.status = status;
		if (status == PoolStatus.UNAVAILABLE) {
			closeConnections(p);
		}
	}

	/**
	 * Whether a source is not marked unavailable.
	 */
	public static boolean isDatasouceAvailable(Integer sourceId) {
		return getInstance().getStatus(sourceId) != PoolStatus.UNAVAILABLE;
	}

	/**
	 * Whether a connection of the source can be had without waiting.
	 */
	public boolean hasConnectionsAvailable(Integer sourceId) throws Exception {
		Pool p = getPool(null, sourceId);
		synchronized (p) {
			return p.status != PoolStatus.UNAVAILABLE && (!p.free.isEmpty() || p.inUse.size() + p.opening < p.maxConnections);
		}
	}

	/**
	 * Closes the free connections of a source's pool and forgets the pool, so that the next use
	 * reads the source again; connections lent out are closed when they are given back. Other
	 * servers of a cluster are told to do the same.
	 */
	public void closePool(Integer sourceId) {
		closePool(sourceId, true);
	}

	/**
	 * @param notifyCluster whether the other servers of a cluster close their pool too
	 */
	public void closePool(Integer sourceId, boolean notifyCluster) {
		if (isRepository(sourceId)) return;
		Pool p;
		synchronized (pools) {
			p = pools.remove(sourceId);
		}
		if (p != null) {
			logger.info("Closing the connection pool of source " + sourceId);
			closeConnections(p);
		}
		if (notifyCluster) {
			ClusterManagement cm = ClusterManagement.getInstance();
			if (cm != null) cm.notifyConnectionPoolClose(sourceId);
		}
	}

	/**
	 * The sources whose driver comes from one of the plug-in groups given.
	 */
	public Collection<Integer> getPoolsForGroupUUID(Collection<String> groupUUIDs) {
		List<Integer> ids = new ArrayList<Integer>();
		synchronized (pools) {
			for (Iterator<Pool> it = pools.values().iterator(); it.hasNext();) {
				Pool p = it.next();
				if (p.groupUUID != null && groupUUIDs.contains(p.groupUUID)) ids.add(p.sourceId);
			}
		}
		return ids;
	}

	// ------------------------------------------------------------------ what is known of a source

	/**
	 * The database type of a source (null or 0: the repository).
	 */
	public DBType getDbType(Integer sourceId) throws Exception {
		return getDbType(null, sourceId);
	}

	/**
	 * @param action a repository action to read the source with, or null
	 */
	public DBType getDbType(DBAction action, Integer sourceId) throws Exception {
		JDBCInfo info = getJDBCInfo(action, sourceId);
		if (info != null) return info.getDbType();
		Pool p = getPool(action, sourceId);
		return p.configuredType;
	}

	/**
	 * The JDBC information of a source, read from a connection when the pool has none yet; null
	 * for sources that are not JDBC.
	 */
	public JDBCInfo getJDBCInfo(Integer sourceId) throws Exception {
		return getJDBCInfo(null, sourceId);
	}

	/**
	 * @param action a repository action to read the source with, or null
	 */
	public JDBCInfo getJDBCInfo(DBAction action, Integer sourceId) throws Exception {
		Pool p = getPool(action, sourceId);
		if (p.jdbcInfo == null && !p.isXMLA() && p.status != PoolStatus.UNAVAILABLE) {
			DBConnection con = getConnection(action, sourceId, "Read JDBC information", true, null);
			freeConnection(sourceId, con);
		}
		return p.jdbcInfo;
	}

	/**
	 * The XMLA information of an OLAP source, read from a connection when the pool has none yet.
	 */
	public XMLAInfo getXMLAInfo(Integer sourceId) throws Exception {
		Pool p = getPool(null, sourceId);
		if (p.xmlaInfo == null && p.isXMLA()) {
			DBConnection con = getConnection(null, sourceId, "Read XMLA information", true, null);
			freeConnection(sourceId, con);
		}
		return p.xmlaInfo;
	}

	/**
	 * The source row of a pool.
	 */
	public ReportViewSourceBean getReportViewSourceBean(DBAction action, Integer sourceId) throws Exception {
		return getPool(action, sourceId).source;
	}

	private Pool describe(Integer sourceId) {
		try {
			return getPool(null, sourceId);
		} catch (Exception e) {
			throw new IllegalArgumentException("Data source " + sourceId + " cannot be read: " + e.getMessage(), e);
		}
	}

	public String getSourceName(Integer sourceId) {
		return describe(sourceId).name;
	}

	public String getSourceURL(Integer sourceId) {
		return describe(sourceId).url;
	}

	public String getSourceUsername(Integer sourceId) {
		return describe(sourceId).user;
	}

	public String getSourceDriverClass(Integer sourceId) {
		return describe(sourceId).driver;
	}

	/**
	 * Whether reports of a source may run without a user (broadcasts, subscriptions): the source
	 * signs on with one shared login rather than each user's own.
	 */
	public boolean doesSourceSupportBackgroundJobs(Integer sourceId) {
		try {
			Pool p = getPool(null, sourceId);
			if (p.source == null) return true;
			String auth = p.source.getAuthenticateTypeCode();
			String type = p.source.getConnectionTypeCode();
			return (auth == null || "SYSTEM".equals(auth)) && (type == null || "GENERICUSER".equals(type));
		} catch (Exception e) {
			logger.error("Cannot read data source " + sourceId + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * The third-party data set information of a third-party source.
	 */
	public ThirdPartyInfo getThirdPartyInfo(Integer sourceId) throws Exception {
		Pool p = getPool(null, sourceId);
		if (p.source == null || !p.source.isThirdPartySource()) {
			throw new IllegalArgumentException("Data source " + sourceId + " is no third-party source");
		}
		return new ThirdPartyInfo(p.source);
	}
}
