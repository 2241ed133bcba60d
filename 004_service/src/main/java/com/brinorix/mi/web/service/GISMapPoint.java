package com.brinorix.mi.web.service;

/**
 * Point fixed at construction; the no-argument constructor gives 0,0.
 */
public class GISMapPoint {
	public final Integer x;
	public final Integer y;
	public GISMapPoint() {
		x = new Integer(0);
		y = new Integer(0);
	}
	public GISMapPoint(Integer x, Integer y) {
		this.x = x;
		this.y = y;
	}
}
