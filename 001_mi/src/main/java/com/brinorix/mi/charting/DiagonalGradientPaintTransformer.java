/*
 * Implements the library's gradient transformer by rebuilding the gradient over the target's
 * bounding box. The new gradient keeps the colours and the cyclic flag of the original, but its
 * end points sit at two opposite corners chosen by the type.
 */
package com.brinorix.mi.charting;

import java.awt.GradientPaint;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import org.jfree.ui.GradientPaintTransformer;

/**
 * Stretches a gradient across a shape from one corner of its bounds to the opposite corner.
 */
public class DiagonalGradientPaintTransformer implements GradientPaintTransformer {

	public enum DiagonalGradientPaintTransformType {
		TOPLEFTTOBOTTOMRIGHT,
		BOTTOMRIGHTTOTOPLEFT,
		TOPRIGHTTOBOTTOMLEFT,
		BOTTOMLEFTTOTOPRIGHT;
	}

	private DiagonalGradientPaintTransformType type;

	public DiagonalGradientPaintTransformer(DiagonalGradientPaintTransformType type) {
		this.type = type;
	}

	public DiagonalGradientPaintTransformType getType() {
		return type;
	}

	public GradientPaint transform(GradientPaint paint, Shape target) {
		// Only the bounds are used, so for a shape that is not a rectangle the corners can lie
		// outside the shape.
		return transform(paint, target.getBounds2D());
	}

	/**
	 * The gradient's first colour at the start corner and its second at the opposite one.
	 */
	public GradientPaint transform(GradientPaint paint, Rectangle2D b) {
		float x1, y1, x2, y2;
		// Screen y grows downward, so min y is the top edge and max y the bottom.
		switch (type) {
			case BOTTOMRIGHTTOTOPLEFT:
				x1 = (float) b.getMaxX();
				y1 = (float) b.getMaxY();
				x2 = (float) b.getMinX();
				y2 = (float) b.getMinY();
				break;
			case TOPRIGHTTOBOTTOMLEFT:
				x1 = (float) b.getMaxX();
				y1 = (float) b.getMinY();
				x2 = (float) b.getMinX();
				y2 = (float) b.getMaxY();
				break;
			case BOTTOMLEFTTOTOPRIGHT:
				x1 = (float) b.getMinX();
				y1 = (float) b.getMaxY();
				x2 = (float) b.getMaxX();
				y2 = (float) b.getMinY();
				break;
			// TOPLEFTTOBOTTOMRIGHT takes this branch: the first colour goes at (minX, minY) and
			// the second at (maxX, maxY).
			default:
				x1 = (float) b.getMinX();
				y1 = (float) b.getMinY();
				x2 = (float) b.getMaxX();
				y2 = (float) b.getMaxY();
		}
		return new GradientPaint(x1, y1, paint.getColor1(), x2, y2, paint.getColor2(), paint.isCyclic());
	}
}
