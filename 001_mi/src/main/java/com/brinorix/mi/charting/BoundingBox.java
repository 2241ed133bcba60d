package com.brinorix.mi.charting;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * The extent of a map layer in one spatial reference system: x runs east (longitude for a
 * geographic system) and y north (latitude).
 */
public class BoundingBox implements Serializable {
	private static final long serialVersionUID = 1L;

	private String srs;
	private BigDecimal minX;
	private BigDecimal minY;
	private BigDecimal maxX;
	private BigDecimal maxY;

	public BoundingBox(String srs, BigDecimal minX, BigDecimal minY, BigDecimal maxX, BigDecimal maxY) {
		this.srs = srs;
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}

	public String getSrs() {
		return srs;
	}

	public BigDecimal getMinX() {
		return minX;
	}

	public BigDecimal getMinY() {
		return minY;
	}

	public BigDecimal getMaxX() {
		return maxX;
	}

	public BigDecimal getMaxY() {
		return maxY;
	}
}
