package com.brinorix.mi.web.service;

/**
 * A point; the no-argument constructor gives 0,0.
 */
public class GISMapPoint {
	public Integer x;
	public Integer y;
	public GISMapPoint() {
		x = new Integer(0);
		y = new Integer(0);
	}
	public GISMapPoint(Integer x, Integer y) {
		this.x = x;
		this.y = y;
	}
}
