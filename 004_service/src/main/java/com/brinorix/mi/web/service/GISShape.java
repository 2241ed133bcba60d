package com.brinorix.mi.web.service;

/**
 * A polygon or an ellipse. The getters for shapeType, points, tooltip and interactionCommand
 * replace null with an empty value on first read, so callers never see null from them.
 */
public class GISShape {
	private String shapeType;
	private GISMapPoint[] points;
	private String tooltip;
	private String interactionCommand;
	private Double boundsLeft;
	private Double boundsTop;
	private Double boundsWidth;
	private Double boundsHeight;
	
	public String getShapeType() {
		if(null==shapeType) {
			shapeType = "";
		}
		return shapeType;
	}
	public void setShapeType(String shapeType) {
		this.shapeType = shapeType;
	}
	/**
	 * Bounds are stored exactly as passed and are not computed from the points. Only points is
	 * checked for null.
	 */
	public void setPolygon(GISMapPoint[] points, Double boundsLeft, Double boundsTop, Double boundsWidth, Double boundsHeight) {
		if(null==points) {
			throw new IllegalArgumentException("'points' must not be null.");
		}
		this.shapeType = "Polygon";
		this.points = points;
		this.boundsLeft = boundsLeft;
		this.boundsTop = boundsTop;
		this.boundsWidth = boundsWidth;
		this.boundsHeight = boundsHeight;
	}
	/**
	 * A null width or height throws NullPointerException when unboxed for the sign check. The
	 * bounds are centred on x,y: x=10 and width=4 give boundsLeft 8.
	 */
	public void setEllipse(Integer x, Integer y, Double width, Double height) {
		if(width<0.0) {
			throw new IllegalArgumentException("'width' cannot be negative.");
		}
		if(height<0.0) {
			throw new IllegalArgumentException("'height' cannot be negative.");
		}
		this.shapeType = "Ellipse";
		
		this.points = new GISMapPoint[1];
		this.points[0] = new GISMapPoint(x, y);
		
		// x and y are unboxed here. A null one therefore throws after shapeType and points have
		// already been replaced.
		this.boundsLeft = x - (width * .5);
		this.boundsTop = y - (height * .5);
		this.boundsWidth = width;
		this.boundsHeight = height;
	}
	public GISMapPoint[] getPoints() {
		if(null==points) {
			points = new GISMapPoint[0];
		}
		return points;
	}
	public void setPoints(GISMapPoint[] points) {
		this.points = points;
	}
	public String getTooltip() {
		if(null==tooltip) {
			tooltip = "";
		}
		return tooltip;
	}
	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}
	public String getInteractionCommand() {
		if(null==interactionCommand) {
			interactionCommand = "";
		}
		return interactionCommand;
	}
	public void setInteractionCommand(String interactionCommand) {
		this.interactionCommand = interactionCommand;
	}
	/**
	 * This method returns the left position of the shape's bounds, this is NOT a
	 * bounding rectangle containing all of the points.
	 */
	public Double getBoundsLeft() {
		return boundsLeft;
	}
	public void setBoundsLeft(Double boundsLeft) {
		this.boundsLeft = boundsLeft;
	}
	/**
	 * This method returns the top position of the shape's bounds, this is NOT a
	 * bounding rectangle containing all of the points.
	 */
	public Double getBoundsTop() {
		return boundsTop;
	}
	public void setBoundsTop(Double boundsTop) {
		this.boundsTop = boundsTop;
	}
	/**
	 * This method returns the width of the shape's bounds, this is NOT a
	 * bounding rectangle containing all of the points.
	 */
	public Double getBoundsWidth() {
		return boundsWidth;
	}
	public void setBoundsWidth(Double boundsWidth) {
		this.boundsWidth = boundsWidth;
	}
	/**
	 * This method returns the height of the shape's bounds, this is NOT a
	 * bounding rectangle containing all of the points.
	 */
	public Double getBoundsHeight() {
		return boundsHeight;
	}
	public void setBoundsHeight(Double boundsHeight) {
		this.boundsHeight = boundsHeight;
	}
}
