/*
 * Mutable holder for one map's image, zoom, shapes and layers. mapIndex and zoomLevel start at 1,
 * while zoomx, zoomy and both arrays stay null until set. Getters return the stored arrays
 * themselves, so edits to them change this map.
 */
package com.brinorix.mi.web.service;

public class GISMap {
	
	private Integer mapIndex = new Integer (1);
	private String mapImage;
	private Integer zoomLevel = new Integer (1);
	private GISShape[] shapes;
	private GISLayer[] layers;
	private Double zoomx;
	private Double zoomy;
	
	public GISMap(){
	}
	
	public GISMap(Integer mapIndex){
		this();
		this.mapIndex = mapIndex;
	}
	
	public String getMapImage() {
		return mapImage;
	}
	public void setMapImage(String mapImage) {
		this.mapImage = mapImage;
	}
	public Integer getZoomLevel() {
		return zoomLevel;
	}
	/**
	 * Takes a primitive int, so null can't be passed here, though the getter returns an Integer.
	 */
	public void setZoomLevel(int zoomLevel) {
		this.zoomLevel = zoomLevel;
	}
	public GISShape[] getShapes() {
		return shapes;
	}
	public void setShapes(GISShape[] shapes) {
		this.shapes = shapes;
	}
	public GISLayer[] getLayers() {
		return layers;
	}
	public void setLayers(GISLayer[] layers) {
		this.layers = layers;
	}
	public Double getZoomx() {
		return zoomx;
	}
	public void setZoomx(double zoomx) {
		this.zoomx = zoomx;
	}
	public Double getZoomy() {
		return zoomy;
	}
	public void setZoomy(double zoomy) {
		this.zoomy = zoomy;
	}

	public void setMapIndex(Integer mapIndex) {
		this.mapIndex = mapIndex;
	}

	public Integer getMapIndex() {
		return mapIndex;
	}
	
}
