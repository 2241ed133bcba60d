/*
 * Groups marker points and polygons under one map index. The array getters never return null: when
 * a field is unset they hand back a fresh empty array without storing it.
 */
package com.brinorix.mi.web.service;

public class GMap {
	private Integer mapIndex;
	private GMapPoint[] mapPoints;
	private GMapPolygon[] mapPolys;
	/**
	 * Leaves mapIndex null; only the one-argument constructor rejects null, and setMapIndex
	 * accepts it.
	 */
	public GMap() { this.mapIndex = null; }
	public GMap(Integer mapIndex) {
		if(null==mapIndex) {
			throw new IllegalArgumentException("'mapIndex' cannot be null.");
		}
		this.mapIndex = mapIndex;
	}
	public GMapPoint[] getMapPoints() {
		return (null!=mapPoints) ? mapPoints : new GMapPoint[0];
	}
	public void setMapPoints(GMapPoint[] mapPoints) {
		this.mapPoints = mapPoints;
	}
	public Integer getMapIndex() {
		return mapIndex;
	}
	public void setMapIndex(Integer mapIndex) {
		this.mapIndex = mapIndex;
	}
	public GMapPolygon[] getMapPolys() {
		return (null!=mapPolys) ? mapPolys : new GMapPolygon[0];
	}
	public void setMapPolys(GMapPolygon[] mapPolys) {
		this.mapPolys = mapPolys;
	}
	
}
