package com.brinorix.util;

import org.apache.log4j.Logger;

/**
 * A logger of the report formatters (a named log4j logger).
 */
public class YFLogger {

	private final Logger logger;

	private YFLogger(Logger logger) {
		this.logger = logger;
	}

	public static YFLogger getLogger(String name) {
		return new YFLogger(Logger.getLogger(name));
	}

	public void debug(String message) {
		logger.debug(message);
	}

	public void info(String message) {
		logger.info(message);
	}

	public void warn(String message) {
		logger.warn(message);
	}

	public void error(String message) {
		logger.error(message);
	}
}
