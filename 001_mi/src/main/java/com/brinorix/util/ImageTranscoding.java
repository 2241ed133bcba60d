/*
 * Converts image bytes (PNG expected, though any format ImageIO can read is accepted) into JPEG
 * bytes by painting the image onto a white RGB canvas and encoding that canvas. Every failure,
 * from unreadable input to a missing encoder, reaches the caller as one checked
 * ImageTranscodingException.
 */
package com.brinorix.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * Converts images between formats.
 */
public class ImageTranscoding {

	/** An image could not be converted. */
	public static class ImageTranscodingException extends Exception {
		private static final long serialVersionUID = 1L;

		public ImageTranscodingException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	private ImageTranscoding() {
	}

	/**
	 * A PNG image as JPEG (transparent parts become white).
	 */
	public static byte[] PNGToJPEG(byte[] png) throws ImageTranscodingException {
		try {
			BufferedImage in = ImageIO.read(new ByteArrayInputStream(png));
			// ImageIO.read returns null, not an exception, when no reader recognises the bytes.
			if (in == null) throw new IllegalArgumentException("Not an image");
			// JPEG has no alpha channel, so the canvas is plain RGB; the white fill below makes
			// transparent pixels white instead of black.
			BufferedImage out = new BufferedImage(in.getWidth(), in.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = out.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, in.getWidth(), in.getHeight());
			g.drawImage(in, 0, 0, null);
			g.dispose();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// ImageIO.write returns false when no JPEG writer exists, which would otherwise return
			// empty bytes.
			if (!ImageIO.write(out, "jpg", bytes)) throw new IllegalStateException("No JPEG writer");
			return bytes.toByteArray();
		} catch (Exception e) {
			throw new ImageTranscodingException("Cannot convert the image to JPEG: " + e.getMessage(), e);
		}
	}
}
