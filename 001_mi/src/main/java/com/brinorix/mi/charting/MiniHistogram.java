package com.brinorix.mi.charting;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Draws a word-sized column chart of a run of values: one column per value, scaled from zero to
 * the largest size, negative values hanging below a zero line, with the given gap in pixels
 * between columns. The image is a transparent PNG.
 */
public class MiniHistogram {

	public static byte[] generateHistogram(String[] values, int width, int height, Color colour, int gap) {
		BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = Sparklines.prepare(image);

		List<Double> points = Sparklines.parse(values);
		if (points.size() > 0) {
			double max = 0, min = 0;
			for (Double d : points) {
				max = Math.max(max, d.doubleValue());
				min = Math.min(min, d.doubleValue());
			}
			double range = max - min;
			if (range == 0)
				range = 1;
			int n = points.size();
			double columnWidth = Math.max(1, (width - gap * (n - 1)) / (double) n);
			double zeroY = height * max / range;

			g2.setPaint(colour != null ? colour : Color.BLACK);
			for (int i = 0; i < n; i++) {
				double v = points.get(i).doubleValue();
				double x = i * (columnWidth + gap);
				double h = height * Math.abs(v) / range;
				double y = v >= 0 ? zeroY - h : zeroY;
				g2.fill(new Rectangle2D.Double(x, y, columnWidth, Math.max(h, v == 0 ? 0 : 1)));
			}
		}
		g2.dispose();
		return Sparklines.toPng(image);
	}
}
