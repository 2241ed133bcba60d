/*
 * Mutable marker value holding coordinates, a title and a link. Any field may be null, and nothing
 * here checks coordinate ranges.
 */
package com.brinorix.mi.web.service;

/**
 * A marker. Longitude comes before latitude in the constructor, so the
 * argument order matters.
 */
public class GMapPoint {
	private Double longitude;
	private Double latitude;
	private String title;
	private String link;
	
	/**
	 * Delegates with four nulls, so a default marker has no position until both coordinate setters
	 * are called.
	 */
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
	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Double getLatitude() {
		return latitude;
	}
	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
}
