package com.brinorix.mi.charting;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * The previews shown for each series in series selection: a sparkline of the series over time,
 * whether it moved in the wanted direction from its first to its last period, its total and its
 * change in percent.
 */
public class SeriesSelectionPreviewGenerator {

	/**
	 * How a series moved from its first to its last period, against the wanted direction.
	 */
	public enum SeriesTrend {
		DesiredUpReached,
		DesiredUpFailed,
		DesiredDownReached,
		DesiredDownFailed,
		NoChange;
	}

	private static final Color DEFAULT_LINE = new Color(0x00, 0x9E, 0xEC);

	/**
	 * A sparkline of the series on the background colour; the line is drawn in the given colour,
	 * or blue when it is null. Null when the series has fewer than one value.
	 */
	public static BufferedImage generateSparklines(GranularDatasetCreator creator, int width, int height, Color background, Color lineColour) {
		BigDecimal[] values = creator.getValArray();
		int n = 0;
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (BigDecimal v : values) {
			if (v == null)
				continue;
			min = Math.min(min, v.doubleValue());
			max = Math.max(max, v.doubleValue());
			n++;
		}
		if (n == 0)
			return null;

		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = Sparklines.prepare(image);
		if (background != null) {
			g2.setPaint(background);
			g2.fillRect(0, 0, width, height);
		}
		float stroke = Math.max(2f, height / 50f);
		double pad = stroke * 2;
		double range = max - min;
		GeneralPath line = new GeneralPath();
		boolean started = false;
		for (int i = 0; i < values.length; i++) {
			if (values[i] == null)
				continue;
			double x = pad + (values.length == 1 ? (width - 2 * pad) / 2 : (width - 2 * pad) * i / (values.length - 1));
			double y = pad + (range == 0 ? (height - 2 * pad) / 2 : (height - 2 * pad) * (max - values[i].doubleValue()) / range);
			if (!started) {
				line.moveTo((float) x, (float) y);
				started = true;
			} else {
				line.lineTo((float) x, (float) y);
			}
		}
		g2.setPaint(lineColour != null ? lineColour : DEFAULT_LINE);
		g2.setStroke(new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2.draw(line);
		if (n == 1) {
			Point2D p = line.getCurrentPoint();
			g2.fill(new Ellipse2D.Double(p.getX() - stroke / 2, p.getY() - stroke / 2, stroke, stroke));
		}
		g2.dispose();
		return image;
	}

	/**
	 * Compares the last value with the first: up when greater, down when smaller, and whether
	 * that is the wanted direction (up when upIsGood).
	 */
	public static SeriesTrend getTrend(GranularDatasetCreator creator, boolean upIsGood) {
		BigDecimal first = first(creator.getValArray());
		BigDecimal last = last(creator.getValArray());
		if (first == null || last == null)
			return SeriesTrend.NoChange;
		int cmp = last.compareTo(first);
		if (cmp == 0)
			return SeriesTrend.NoChange;
		if (upIsGood)
			return cmp > 0 ? SeriesTrend.DesiredUpReached : SeriesTrend.DesiredUpFailed;
		return cmp < 0 ? SeriesTrend.DesiredDownReached : SeriesTrend.DesiredDownFailed;
	}

	/**
	 * The sum of the series' values.
	 */
	public static Double computeTotalValue(GranularDatasetCreator creator) {
		double total = 0;
		for (BigDecimal v : creator.getValArray())
			if (v != null)
				total += v.doubleValue();
		return Double.valueOf(total);
	}

	/**
	 * The change from the first value to the last as a percentage of the first, such as "+12.5%"
	 * or "-3%"; "" when the first value is missing or 0.
	 */
	public static String getPctChange(GranularDatasetCreator creator) {
		BigDecimal first = first(creator.getValArray());
		BigDecimal last = last(creator.getValArray());
		if (first == null || last == null || first.signum() == 0)
			return "";
		double pct = (last.doubleValue() - first.doubleValue()) / Math.abs(first.doubleValue()) * 100.0;
		return new DecimalFormat("+#,##0.#;-#,##0.#").format(pct) + "%";
	}

	private static BigDecimal first(BigDecimal[] values) {
		for (int i = 0; i < values.length; i++)
			if (values[i] != null)
				return values[i];
		return null;
	}

	private static BigDecimal last(BigDecimal[] values) {
		for (int i = values.length - 1; i >= 0; i--)
			if (values[i] != null)
				return values[i];
		return null;
	}
}
