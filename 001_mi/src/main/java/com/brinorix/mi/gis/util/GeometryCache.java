package com.brinorix.mi.gis.util;

import com.brinorix.mi.servlet.ClusterManagement;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the geometries read for the fields of a view, per view, keyed by the value of the
 * field that identifies each geometry. A view's geometries are dropped when the view changes.
 */
public class GeometryCache {

	private static GeometryCache instance = null;

	private final Map<Integer, Map<String, Object>> viewGeometry = new HashMap<Integer, Map<String, Object>>();

	private GeometryCache() {
	}

	public static synchronized GeometryCache getInstance() {
		if (instance == null) {
			instance = new GeometryCache();
		}
		return instance;
	}

	public void removeViewGeometry(Integer viewId) {
		removeViewGeometry(viewId, true);
	}

	/**
	 * @param notifyCluster whether the other servers of a cluster drop the view's geometries too
	 */
	public void removeViewGeometry(Integer viewId, boolean notifyCluster) {
		synchronized (this) {
			viewGeometry.remove(viewId);
		}
		if (notifyCluster) {
			ClusterManagement cm = ClusterManagement.getInstance();
			if (cm != null) {
				cm.notifyGeometryCodeRefresh(viewId);
			}
		}
	}
}
