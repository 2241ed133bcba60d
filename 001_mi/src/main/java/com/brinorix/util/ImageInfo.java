package com.brinorix.util;

import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * The format and size of an image, read from its content.
 */
public class ImageInfo {

	private InputStream input;
	private String mimeType;
	private int width;
	private int height;

	public void setInput(InputStream input) {
		this.input = input;
	}

	/**
	 * Reads the image given; false when it is no image of a known format.
	 */
	public boolean check() {
		if (input == null) return false;
		ImageInputStream iis = null;
		try {
			iis = ImageIO.createImageInputStream(input);
			if (iis == null) return false;
			Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
			if (!readers.hasNext()) return false;
			ImageReader reader = readers.next();
			try {
				reader.setInput(iis);
				width = reader.getWidth(0);
				height = reader.getHeight(0);
				String[] types = reader.getOriginatingProvider().getMIMETypes();
				mimeType = (types != null && types.length > 0) ? types[0] : "image/" + reader.getFormatName().toLowerCase();
			} finally {
				reader.dispose();
			}
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (iis != null) iis.close();
			} catch (Exception e) {
				// nothing more to release
			}
		}
	}

	public String getMimeType() {
		return mimeType;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
