package com.brinorix.mi.charting;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * Draws the small word-sized charts shown beside figures: sparklines (a line over a run of
 * values) and bullet graphs (a value bar against a target marker over qualitative bands). All
 * images are transparent PNGs.
 */
public class Sparklines {
	private static final Logger log = Logger.getLogger(Sparklines.class);

	private static final Color BAND_DARK = new Color(0xBB, 0xBB, 0xBB);
	private static final Color BAND_MID = new Color(0xD6, 0xD6, 0xD6);
	private static final Color BAND_LIGHT = new Color(0xEC, 0xEC, 0xEC);
	private static final Color RED_BAND = new Color(0xF4, 0xB6, 0xB6);
	private static final Color ORANGE_BAND = new Color(0xF8, 0xD8, 0xA8);
	private static final Color GREEN_BAND = new Color(0xC4, 0xE5, 0xB8);
	private static final Color VALUE_BAR = new Color(0x33, 0x33, 0x33);

	/**
	 * A sparkline of the values in one colour, one pixel wide.
	 */
	public static byte[] generateSparkline(String[] values, int width, int height, Color colour) {
		return generateSparkline(values, width, height, colour, colour, null, 1);
	}

	/**
	 * A sparkline of the values: the line shades from startColour at the first value to endColour
	 * at the last, the area under it fades from shadowColour (when given) to transparent, and the
	 * last value is marked with a dot. Values that are not numbers are skipped; the line is drawn
	 * lineWidth pixels wide.
	 */
	public static byte[] generateSparkline(String[] values, int width, int height, Color startColour, Color endColour, Color shadowColour,
			int lineWidth) {
		BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = prepare(image);

		List<Double> points = parse(values);
		if (points.size() > 0) {
			double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
			for (Double d : points) {
				min = Math.min(min, d.doubleValue());
				max = Math.max(max, d.doubleValue());
			}
			double pad = lineWidth + 2;
			double plotWidth = Math.max(1, width - 2 * pad);
			double plotHeight = Math.max(1, height - 2 * pad);
			double range = max - min;

			int n = points.size();
			double[] xs = new double[n];
			double[] ys = new double[n];
			for (int i = 0; i < n; i++) {
				xs[i] = pad + (n == 1 ? plotWidth / 2 : plotWidth * i / (n - 1));
				ys[i] = pad + (range == 0 ? plotHeight / 2 : plotHeight * (max - points.get(i).doubleValue()) / range);
			}

			GeneralPath line = new GeneralPath();
			line.moveTo((float) xs[0], (float) ys[0]);
			for (int i = 1; i < n; i++)
				line.lineTo((float) xs[i], (float) ys[i]);

			if (shadowColour != null && n > 1) {
				GeneralPath area = new GeneralPath(line);
				area.lineTo((float) xs[n - 1], height);
				area.lineTo((float) xs[0], height);
				area.closePath();
				Color clear = new Color(shadowColour.getRed(), shadowColour.getGreen(), shadowColour.getBlue(), 0);
				g2.setPaint(new GradientPaint(0, 0, shadowColour, 0, height, clear));
				g2.fill(area);
			}

			Color start = startColour != null ? startColour : Color.BLACK;
			Color end = endColour != null ? endColour : start;
			g2.setPaint(new GradientPaint((float) xs[0], 0, start, (float) xs[n - 1] + 1, 0, end));
			g2.setStroke(new BasicStroke(Math.max(1, lineWidth), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g2.draw(line);

			double dot = Math.max(3, lineWidth * 2 + 1);
			g2.setPaint(end);
			g2.fill(new Ellipse2D.Double(xs[n - 1] - dot / 2, ys[n - 1] - dot / 2, dot, dot));
		}
		g2.dispose();
		return toPng(image);
	}

	/**
	 * A bullet graph of the value against the target over three grey bands that split the range
	 * from 0 to the larger of value and target (with 10% to spare) into thirds.
	 */
	public static byte[] generateBullet(double value, double target, int width, int height, int markerWidth) {
		double max = Math.max(Math.max(value, target), 0) * 1.1;
		double min = Math.min(Math.min(value, target), 0) * 1.1;
		if (max == min)
			max = min + 1;
		double third = (max - min) / 3.0;
		double[][] bands = { { min, min + third }, { min + third, min + 2 * third }, { min + 2 * third, max } };
		Color[] colours = { BAND_DARK, BAND_MID, BAND_LIGHT };
		return drawBullet(value, target, bands, colours, min, max, width, height, markerWidth);
	}

	/**
	 * A bullet graph of the value against the target over red, orange and green bands with the
	 * given starts and ends. The scale covers every band, the value and the target.
	 */
	public static byte[] generateBullet(double value, double target, double redStart, double redEnd, double orangeStart, double orangeEnd,
			double greenStart, double greenEnd, int width, int height, int markerWidth) {
		double min = Math.min(Math.min(Math.min(redStart, orangeStart), Math.min(greenStart, value)), Math.min(target, 0));
		double max = Math.max(Math.max(Math.max(redEnd, orangeEnd), Math.max(greenEnd, value)), target);
		if (max == min)
			max = min + 1;
		double[][] bands = { { redStart, redEnd }, { orangeStart, orangeEnd }, { greenStart, greenEnd } };
		Color[] colours = { RED_BAND, ORANGE_BAND, GREEN_BAND };
		return drawBullet(value, target, bands, colours, min, max, width, height, markerWidth);
	}

	private static byte[] drawBullet(double value, double target, double[][] bands, Color[] colours, double min, double max, int width,
			int height, int markerWidth) {
		BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = prepare(image);
		double scale = (width - 1) / (max - min);

		for (int i = 0; i < bands.length; i++) {
			double from = Math.min(bands[i][0], bands[i][1]);
			double to = Math.max(bands[i][0], bands[i][1]);
			g2.setPaint(colours[i]);
			g2.fill(new Rectangle2D.Double((from - min) * scale, 0, (to - from) * scale, height));
		}

		double barHeight = height / 3.0;
		double zero = (0 - min) * scale;
		double end = (value - min) * scale;
		g2.setPaint(VALUE_BAR);
		g2.fill(new Rectangle2D.Double(Math.min(zero, end), (height - barHeight) / 2.0, Math.abs(end - zero), barHeight));

		double markerX = (target - min) * scale;
		double markerHeight = height * 0.7;
		g2.setPaint(Color.BLACK);
		g2.fill(new Rectangle2D.Double(markerX - markerWidth / 2.0, (height - markerHeight) / 2.0, Math.max(1, markerWidth), markerHeight));
		g2.dispose();
		return toPng(image);
	}

	static List<Double> parse(String[] values) {
		List<Double> points = new ArrayList<Double>();
		if (values == null)
			return points;
		for (String v : values) {
			if (v == null)
				continue;
			try {
				points.add(Double.valueOf(new BigDecimal(v.trim()).doubleValue()));
			} catch (NumberFormatException e) {
				// not a number: no point
			}
		}
		return points;
	}

	static Graphics2D prepare(BufferedImage image) {
		Graphics2D g2 = image.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		return g2;
	}

	static byte[] toPng(BufferedImage image) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			log.error("Unable to encode image: " + e, e);
			return null;
		}
	}
}
