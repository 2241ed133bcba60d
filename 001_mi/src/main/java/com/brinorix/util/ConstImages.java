package com.brinorix.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * Images the application shows in place of others.
 */
public class ConstImages {

	/** A PNG shown in place of an image whose format cannot be shown: a framed question mark. */
	public static final byte[] UnknownFormatImage = unknownFormatImage();

	private ConstImages() {
	}

	private static byte[] unknownFormatImage() {
		try {
			BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(new Color(240, 240, 240));
			g.fillRect(0, 0, 32, 32);
			g.setColor(new Color(150, 150, 150));
			g.setStroke(new BasicStroke(2f));
			g.drawRect(1, 1, 29, 29);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
			g.drawString("?", 10, 23);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (Throwable t) {
			return new byte[0];
		}
	}
}
