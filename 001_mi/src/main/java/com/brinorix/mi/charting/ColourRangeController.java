package com.brinorix.mi.charting;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Colours values by where they fall in a range, running from the bottom colour at the low end
 * through the centre colour to the top colour at the high end. The centre colour sits at the
 * middle of the range, at a given centre value, or (for an automatic range that spans zero) at
 * zero.
 */
public class ColourRangeController {
	/** The number of steps the legend shows the ramp in. */
	public static final int LEGEND_STEPS = 5;

	private BigDecimal rangeBottom;
	private BigDecimal rangeTop;
	private BigDecimal centreValue;
	private Color bottom;
	private Color centre;
	private Color top;

	/**
	 * A range over the provider's values with the centre colour at its middle.
	 */
	public ColourRangeController(ValueRangeProvider provider, Color bottom, Color centre, Color top, boolean centreOnZero) {
		this(provider, bottom, centre, top, false, centreOnZero);
	}

	/**
	 * A range over the provider's values with the centre colour at the given value.
	 */
	public ColourRangeController(ValueRangeProvider provider, BigDecimal centreValue, Color bottom, Color centre, Color top) {
		this.bottom = bottom;
		this.centre = centre;
		this.top = top;
		this.rangeBottom = provider.getMin();
		this.rangeTop = provider.getMax();
		this.centreValue = centreValue;
		widenToCentre();
	}

	/**
	 * A range over the provider's values. With symmetric set, the range is widened to be the
	 * same on both sides of its centre; with centreOnZero set, a range spanning zero has its
	 * centre at zero.
	 */
	public ColourRangeController(ValueRangeProvider provider, Color bottom, Color centre, Color top, boolean symmetric, boolean centreOnZero) {
		this.bottom = bottom;
		this.centre = centre;
		this.top = top;
		this.rangeBottom = provider.getMin();
		this.rangeTop = provider.getMax();
		if (rangeBottom != null && rangeTop != null) {
			if (centreOnZero && rangeBottom.signum() < 0 && rangeTop.signum() > 0)
				centreValue = BigDecimal.ZERO;
			else
				centreValue = rangeBottom.add(rangeTop).divide(new BigDecimal(2), MathContext.DECIMAL64);
			if (symmetric) {
				BigDecimal half = rangeTop.subtract(centreValue).abs().max(centreValue.subtract(rangeBottom).abs());
				rangeBottom = centreValue.subtract(half);
				rangeTop = centreValue.add(half);
			}
		}
	}

	private void widenToCentre() {
		if (centreValue == null || rangeBottom == null || rangeTop == null)
			return;
		if (centreValue.compareTo(rangeBottom) < 0)
			rangeBottom = centreValue;
		if (centreValue.compareTo(rangeTop) > 0)
			rangeTop = centreValue;
	}

	/**
	 * The colour of the value; values outside the range take the colour of the nearer end.
	 * Null for a null value or an empty range.
	 */
	public Color getColorForVal(BigDecimal value) {
		if (value == null || rangeBottom == null || rangeTop == null)
			return null;
		double v = value.doubleValue();
		double lo = rangeBottom.doubleValue();
		double hi = rangeTop.doubleValue();
		double mid = centreValue != null ? centreValue.doubleValue() : (lo + hi) / 2;
		if (v <= mid) {
			double share = mid == lo ? 1 : (v - lo) / (mid - lo);
			return blend(bottom, centre, share);
		}
		double share = hi == mid ? 1 : (v - mid) / (hi - mid);
		return blend(centre, top, share);
	}

	public Color getColorForVal(Number value) {
		if (value == null)
			return null;
		return getColorForVal(value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString()));
	}

	private static Color blend(Color a, Color b, double share) {
		share = Math.max(0, Math.min(1, share));
		return new Color((int) Math.round(a.getRed() + (b.getRed() - a.getRed()) * share),
				(int) Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * share),
				(int) Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * share));
	}

	/**
	 * The ramp in LEGEND_STEPS steps from the bottom of the range to the top.
	 */
	public Color[] getColours() {
		Color[] colours = new Color[LEGEND_STEPS];
		for (int i = 0; i < LEGEND_STEPS; i++) {
			if (rangeBottom == null || rangeTop == null) {
				colours[i] = i < LEGEND_STEPS / 2 ? bottom : (i == LEGEND_STEPS / 2 ? centre : top);
				continue;
			}
			double v = rangeBottom.doubleValue() + (rangeTop.doubleValue() - rangeBottom.doubleValue()) * i / (LEGEND_STEPS - 1);
			colours[i] = getColorForVal(new BigDecimal(v));
		}
		return colours;
	}

	public BigDecimal getRangeBottom() {
		return rangeBottom;
	}

	public BigDecimal getRangeTop() {
		return rangeTop;
	}
}
