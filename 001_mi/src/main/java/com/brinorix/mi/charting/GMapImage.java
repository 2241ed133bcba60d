package com.brinorix.mi.charting;

import com.brinorix.mi.util.BinaryObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * Draws the marker images of the map charts: the pin of a single point in the point's colour,
 * and the round marker of a cluster of points, sized between the smallest and largest cluster
 * with the number of points written in it.
 */
public class GMapImage {
	private static final Logger log = Logger.getLogger(GMapImage.class);

	private static final int PIN_WIDTH = 20;
	private static final int PIN_HEIGHT = 34;
	private static final int CLUSTER_MIN_SIZE = 30;
	private static final int CLUSTER_MAX_SIZE = 60;
	private static final Color DEFAULT_COLOUR = new Color(0xFE, 0x63, 0x5B);
	private static final Color CLUSTER_COLOUR = new Color(0x33, 0x66, 0xCC);

	/**
	 * A round marker for a cluster of the given number of points. Its size grows with the count
	 * from the smallest cluster (min) to the largest (max) on the map.
	 */
	public static BinaryObject generateGMapClusterImage(int points, int max, int min) {
		double share = max > min ? (double) (points - min) / (double) (max - min) : 0.5;
		share = Math.max(0, Math.min(1, share));
		int size = (int) Math.round(CLUSTER_MIN_SIZE + share * (CLUSTER_MAX_SIZE - CLUSTER_MIN_SIZE));

		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = prepare(image);

		Color fill = blend(CLUSTER_COLOUR, new Color(0xCC, 0x33, 0x33), share);
		g2.setPaint(new Color(fill.getRed(), fill.getGreen(), fill.getBlue(), 90));
		g2.fill(new Ellipse2D.Double(0, 0, size - 1, size - 1));
		double inner = size * 0.7;
		double offset = (size - inner) / 2.0;
		g2.setPaint(fill);
		g2.fill(new Ellipse2D.Double(offset, offset, inner - 1, inner - 1));
		g2.setPaint(Color.WHITE);
		g2.setStroke(new BasicStroke(1.5f));
		g2.draw(new Ellipse2D.Double(offset, offset, inner - 1, inner - 1));

		String text = String.valueOf(points);
		int fontSize = Math.max(9, (int) (inner / (text.length() > 3 ? 3.2 : 2.6)));
		g2.setFont(new Font("SansSerif", Font.BOLD, fontSize));
		FontMetrics fm = g2.getFontMetrics();
		g2.drawString(text, (size - fm.stringWidth(text)) / 2.0f, (size - fm.getHeight()) / 2.0f + fm.getAscent());
		g2.dispose();

		return toBinary("cluster" + points + ".png", image);
	}

	/**
	 * A pin for a single point in the given colour, written as a hex value such as FF0000 or
	 * #FF0000; an unreadable or missing colour gives the default red.
	 */
	public static BinaryObject generateGMapSingleImage(String colour) {
		Color fill = parseColour(colour);

		BufferedImage image = new BufferedImage(PIN_WIDTH, PIN_HEIGHT, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = prepare(image);

		double r = (PIN_WIDTH - 2) / 2.0;
		double cx = PIN_WIDTH / 2.0;
		double cy = r + 1;
		GeneralPath pin = new GeneralPath();
		pin.moveTo((float) cx, PIN_HEIGHT - 1);
		pin.curveTo((float) (cx - r * 0.35), (float) (cy + r * 1.3), (float) (cx - r), (float) (cy + r * 0.7), (float) (cx - r), (float) cy);
		pin.curveTo((float) (cx - r), (float) (cy - r * 0.56), (float) (cx - r * 0.56), (float) (cy - r), (float) cx, (float) (cy - r));
		pin.curveTo((float) (cx + r * 0.56), (float) (cy - r), (float) (cx + r), (float) (cy - r * 0.56), (float) (cx + r), (float) cy);
		pin.curveTo((float) (cx + r), (float) (cy + r * 0.7), (float) (cx + r * 0.35), (float) (cy + r * 1.3), (float) cx, PIN_HEIGHT - 1);
		pin.closePath();

		g2.setPaint(fill);
		g2.fill(pin);
		g2.setPaint(fill.darker());
		g2.setStroke(new BasicStroke(1f));
		g2.draw(pin);
		double dot = r * 0.7;
		g2.setPaint(fill.darker().darker());
		g2.fill(new Ellipse2D.Double(cx - dot / 2, cy - dot / 2, dot, dot));
		g2.dispose();

		return toBinary("pin.png", image);
	}

	private static Graphics2D prepare(BufferedImage image) {
		Graphics2D g2 = image.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		return g2;
	}

	private static Color parseColour(String colour) {
		if (colour == null || colour.trim().length() == 0)
			return DEFAULT_COLOUR;
		String hex = colour.trim();
		if (hex.startsWith("#"))
			hex = hex.substring(1);
		else if (hex.toLowerCase().startsWith("0x"))
			hex = hex.substring(2);
		try {
			return new Color(Integer.parseInt(hex, 16));
		} catch (NumberFormatException e) {
			return DEFAULT_COLOUR;
		}
	}

	private static Color blend(Color a, Color b, double share) {
		return new Color((int) Math.round(a.getRed() + (b.getRed() - a.getRed()) * share),
				(int) Math.round(a.getGreen() + (b.getGreen() - a.getGreen()) * share),
				(int) Math.round(a.getBlue() + (b.getBlue() - a.getBlue()) * share));
	}

	private static BinaryObject toBinary(String name, BufferedImage image) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return new BinaryObject(name, out.toByteArray(), "image/png");
		} catch (IOException e) {
			log.error("Unable to encode the map marker image: " + e, e);
			return null;
		}
	}
}
