package com.brinorix.util.sql;

/**
 * Options for the SQL text made from a syntax tree. A null SqlOptions stands for the plain
 * options; the text is then written the same way.
 */
public class SqlOptions {

	/**
	 * The plain options.
	 */
	public SqlOptions() {
	}
}
