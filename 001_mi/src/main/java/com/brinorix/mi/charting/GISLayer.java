package com.brinorix.mi.charting;

import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.data.ReportWrapperBean;

import java.io.Serializable;

/**
 * A layer drawn on a GIS map chart: either another report drawn as shapes, bubbles or heat, or
 * a map image (such as a WMS layer) drawn under the data.
 */
public class GISLayer implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum LayerType {
		REPORTLAYER,
		REPORTBUBBLELAYER,
		REPORTHEATLAYER,
		IMAGELAYER;
	}

	private LayerType layerType;
	private ReportWrapperBean report;
	private ReportImageItemBean image;

	/**
	 * A layer drawn from the data of another report.
	 */
	public GISLayer(ReportWrapperBean report, LayerType layerType) {
		this.report = report;
		this.layerType = layerType;
	}

	/**
	 * A layer drawn from a map image.
	 */
	public GISLayer(ReportImageItemBean image) {
		this.image = image;
		this.layerType = LayerType.IMAGELAYER;
	}

	public LayerType getLayerType() {
		return layerType;
	}

	/**
	 * The report of a report layer; null for an image layer.
	 */
	public ReportWrapperBean getReport() {
		return report;
	}

	/**
	 * The image of an image layer; null for a report layer.
	 */
	public ReportImageItemBean getImage() {
		return image;
	}
}
