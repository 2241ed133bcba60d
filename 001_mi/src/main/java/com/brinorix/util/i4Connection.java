package com.brinorix.util;

import java.sql.Connection;

/**
 * The JDBC connection of a DBAction as handed to callers: it belongs to the action (and its pool),
 * so closing it does nothing; the action gives it back on disconnect.
 */
public interface i4Connection extends Connection {

	/** The connection of the driver itself. */
	public Connection getBaseConnection();
}
