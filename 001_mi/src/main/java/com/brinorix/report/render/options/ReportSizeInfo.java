package com.brinorix.report.render.options;

import java.io.Serializable;

/**
 * Sizes a report's charts are drawn at when their own formats do not say otherwise.
 */
public class ReportSizeInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Size used by the report output page. */
	public static final ReportSizeInfo DEFAULT = new ReportSizeInfo(new Size(600), new Size(400), true);

	/**
	 * A length in pixels.
	 */
	public static class Size implements Serializable {

		private static final long serialVersionUID = 1L;

		private final int pixelValue;

		public Size(int pixelValue) {
			this.pixelValue = pixelValue;
		}

		public int getPixelValue() {
			return pixelValue;
		}
	}

	private Size defaultChartWidth = null;
	private Size defaultChartHeight = null;
	private boolean honourChartFormatSize = true;

	/**
	 * @param defaultChartWidth width of a chart without a width of its own
	 * @param defaultChartHeight height of a chart without a height of its own
	 * @param honourChartFormatSize false to draw every chart at the default size
	 */
	public ReportSizeInfo(Size defaultChartWidth, Size defaultChartHeight, boolean honourChartFormatSize) {
		this.defaultChartWidth = defaultChartWidth;
		this.defaultChartHeight = defaultChartHeight;
		this.honourChartFormatSize = honourChartFormatSize;
	}

	public Size getDefaultChartWidth() {
		return defaultChartWidth;
	}

	public Size getDefaultChartHeight() {
		return defaultChartHeight;
	}

	public boolean isHonourChartFormatSize() {
		return honourChartFormatSize;
	}
}
