package com.brinorix.mi.charting;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;

/**
 * An image drawn at the centre of a spider web chart, scaled to a share of the web's size.
 */
public class SpiderImageAnnotation implements SpiderAnnotation {
	private Image image;
	private double scale;

	/**
	 * The image at the given share (0 to 1) of the smaller side of the data area.
	 */
	public SpiderImageAnnotation(Image image, double scale) {
		this.image = image;
		this.scale = scale;
	}

	public Image getImage() {
		return image;
	}

	public void draw(Graphics2D g2, SpiderWebPlot plot, Rectangle2D dataArea) {
		if (image == null)
			return;
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		if (w <= 0 || h <= 0)
			return;
		double side = Math.min(dataArea.getWidth(), dataArea.getHeight()) * scale;
		double factor = side / Math.max(w, h);
		int dw = (int) Math.round(w * factor);
		int dh = (int) Math.round(h * factor);
		g2.drawImage(image, (int) Math.round(dataArea.getCenterX() - dw / 2.0), (int) Math.round(dataArea.getCenterY() - dh / 2.0), dw, dh, null);
	}
}
