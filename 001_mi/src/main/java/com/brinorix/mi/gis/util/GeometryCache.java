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

	/**
	 * Returns the geometries held for a view (created empty when there are none yet).
	 */
	public synchronized Map<String, Object> getViewGeometry(Integer viewId) {
		Map<String, Object> geometry = viewGeometry.get(viewId);
		if (geometry == null) {
			geometry = new HashMap<String, Object>();
			viewGeometry.put(viewId, geometry);
		}
		return geometry;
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
