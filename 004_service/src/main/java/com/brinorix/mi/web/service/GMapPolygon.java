/*
 * Polygon held as two coordinate arrays plus title, link, colour and min/max bounds, all in public
 * fields.
 */
package com.brinorix.mi.web.service;

public class GMapPolygon {
	public Double[] longitude;
	public Double[] latitude;
	public String title;
	public String link;
	public Double minLat;
	public Double maxLat;
	public Double minLong;
	public Double maxLong;
	public String color;
	/**
	 * The default polygon gets empty arrays, so it passes the null checks but has no vertices.
	 */
	public GMapPolygon() { this(new Double[0], new Double[0], null, null, null, null, null, null, null); }
	/**
	 * The bounds are stored as passed; nothing here computes them from the arrays, so callers must
	 * keep the two consistent.
	 */
	public GMapPolygon(Double[] longitude, Double[] latitude, String title, String link, Double minLat, Double maxLat, Double minLong, Double maxLong, String color) {
		if(null==longitude) {
			throw new IllegalArgumentException("'longitude' cannot be null.");
		}
		if(null==latitude) {
			throw new IllegalArgumentException("'latitude' cannot be null.");
		}
		this.longitude = longitude;
		this.latitude = latitude;
		this.title = title;
		this.link = link;
		this.minLat = minLat;
		this.maxLat = maxLat;
		this.minLong = minLong;
		this.maxLong = maxLong;
		this.color = color;
	}
}
