package com.brinorix.mi.models;

import java.io.Serializable;

/**
 * Connection pool settings of a data source: whether the pool is used, its size and timings. A
 * null number means the setting is left as it is.
 */
public class ConnectionPoolModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean enabled = true;
	private Integer minConnections = null;
	private Integer maxConnections = null;
	private Integer refreshTime = null;
	private Integer timeOut = null;

	public ConnectionPoolModel() {
	}

	public ConnectionPoolModel(boolean enabled, Integer minConnections, Integer maxConnections, Integer refreshTime, Integer timeOut) {
		this.enabled = enabled;
		this.minConnections = minConnections;
		this.maxConnections = maxConnections;
		this.refreshTime = refreshTime;
		this.timeOut = timeOut;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public Integer getMinConnections() {
		return minConnections;
	}

	public Integer getMaxConnections() {
		return maxConnections;
	}

	public Integer getRefreshTime() {
		return refreshTime;
	}

	public Integer getTimeOut() {
		return timeOut;
	}
}
