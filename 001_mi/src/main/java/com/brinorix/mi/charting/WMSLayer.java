package com.brinorix.mi.charting;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One layer of a Web Map Service, as its capabilities describe it. A layer without a name is
 * only a group of other layers and cannot be requested itself. The identifier is a number given
 * to each layer in the order the capabilities list them, so that a page can refer to a layer.
 */
public class WMSLayer implements Serializable {
	private static final long serialVersionUID = 1L;

	private String identifier;
	private String name;
	private String title;
	private int thisDepth;
	private Integer fixedWidth;
	private Integer fixedHeight;
	private Integer noSubSets;
	private String imgType;
	private LinkedHashMap<String, BoundingBox> boundingBoxes = new LinkedHashMap<String, BoundingBox>();
	private List<WMSLayer> childLayers = new ArrayList<WMSLayer>();

	public WMSLayer(String identifier, int thisDepth) {
		this.identifier = identifier;
		this.thisDepth = thisDepth;
	}

	public String getIdentifier() {
		return identifier;
	}

	/**
	 * The name to request the layer by; null for a group layer.
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * 1 for a top layer, 2 for its children and so on.
	 */
	public int getThisDepth() {
		return thisDepth;
	}

	/**
	 * The only width the server draws the layer at, or null when any width will do.
	 */
	public Integer getFixedWidth() {
		return fixedWidth;
	}

	public void setFixedWidth(Integer fixedWidth) {
		this.fixedWidth = fixedWidth;
	}

	public Integer getFixedHeight() {
		return fixedHeight;
	}

	public void setFixedHeight(Integer fixedHeight) {
		this.fixedHeight = fixedHeight;
	}

	/**
	 * 1 when the server draws the layer only for its whole extent, 0 otherwise.
	 */
	public Integer getNoSubSets() {
		return noSubSets;
	}

	public void setNoSubSets(Integer noSubSets) {
		this.noSubSets = noSubSets;
	}

	/**
	 * The image format the layer is requested in, such as image/png.
	 */
	public String getImgType() {
		return imgType;
	}

	public void setImgType(String imgType) {
		this.imgType = imgType;
	}

	/**
	 * The layer's extent per spatial reference system.
	 */
	public LinkedHashMap<String, BoundingBox> getBoundingBoxes() {
		return boundingBoxes;
	}

	public List<WMSLayer> getChildLayers() {
		return childLayers;
	}
}
