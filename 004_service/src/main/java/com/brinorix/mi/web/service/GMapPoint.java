package com.brinorix.mi.web.service;

/**
 * Marker fixed at construction. Longitude comes before latitude in the constructor, so the
 * argument order matters.
 */
public class GMapPoint {
	private final Double longitude;
	private final Double latitude;
	private final String title;
	private final String link;
	
	public GMapPoint() { this(null, null, null, null); }
	public GMapPoint(Double longitude, Double latitude, String title, String link) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.title = title;
		this.link = link;
	}

	public Double getLongitude() {
		return longitude;
	}

	public Double getLatitude() {
		return latitude;
	}

	public String getTitle() {
		return title;
	}
	public String getLink() {
		return link;
	}
}
