package com.brinorix.pool;

import java.sql.Connection;

import com.brinorix.pool.context.interfaces.ConnectionContext;

/**
 * A connection of a pool: the JDBC connection with the source it belongs to and who holds it.
 */
public class DBConnection {

	private static int nextId = 0;

	private final int id;
	private Integer sourceId;
	private Connection connection;
	private String description;
	private ConnectionContext context;
	private long createdTime;

	public DBConnection(Integer sourceId, Connection connection) {
		synchronized (DBConnection.class) {
			this.id = ++nextId;
		}
		this.sourceId = sourceId;
		this.connection = connection;
		this.createdTime = System.currentTimeMillis();
	}

	/** Number of the connection, unique in this server. */
	public int getId() {
		return id;
	}

	/** The source of the pool (null: the repository). */
	public Integer getSourceId() {
		return sourceId;
	}

	/** The JDBC connection; null for connections that are not JDBC (e.g. XMLA). */
	public Connection getConnection() {
		return connection;
	}

	/** What the connection is used for, while it is lent out. */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ConnectionContext getContext() {
		return context;
	}

	public void setContext(ConnectionContext context) {
		this.context = context;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	/**
	 * Whether the connection can still be used.
	 */
	public boolean isValid() {
		try {
			return connection != null && !connection.isClosed();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Closes the connection.
	 */
	public void closeConnection() throws Exception {
		if (connection != null && !connection.isClosed()) {
			connection.close();
		}
	}
}
