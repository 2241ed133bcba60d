package com.brinorix.mi.charting;

import com.brinorix.mi.data.ReportAlertBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.ComparativeConditionalValueData;

import java.awt.Color;
import java.text.NumberFormat;
import java.util.List;

import org.jfree.ui.GradientPaintTransformer;

/**
 * A category renderer of the bar charts that colours its items by alerts, by conditional
 * formats of a colour field or by a colour range, and shades each series with its own gradient.
 */
public interface CustomCategoryRenderer {

	/**
	 * An alert of a series and the colour it gives the items that meet it.
	 */
	public static class AlertSettings {
		private Color colour;
		private ReportAlertBean alert;

		public AlertSettings(Color colour, ReportAlertBean alert) {
			this.colour = colour;
			this.alert = alert;
		}

		public Color getColour() {
			return colour;
		}

		public ReportAlertBean getAlert() {
			return alert;
		}

		/**
		 * The alert's colour when the value meets every filter of the alert, else null. With
		 * comparison values, they stand in the row after the value for filters that compare
		 * with other values.
		 */
		public Color calculateAlert(Number value, ReportWrapperBean report, ComparativeConditionalValueData comparison) {
			List<ReportFilterBean> filters = alert.getLogicFilters();
			if (value == null || filters == null || filters.isEmpty())
				return null;
			Object[] row = comparison == null ? null : new Object[] { value, comparison.getVal1(), comparison.getVal2() };
			for (ReportFilterBean filter : filters) {
				if (!filter.alertMatch(value, report, row))
					return null;
			}
			return colour;
		}
	}

	public void setSeriesGradientPaintTransformer(int series, GradientPaintTransformer transformer);

	public ColourRangeController getColourRangeController();

	/**
	 * Colours the items by the range; the format labels the legend of the range.
	 */
	public void setColourRangeController(ColourRangeController colourRangeController, NumberFormat format);

	public ColourConditionalController getColourConditionalController();

	public void setColourConditionalController(ColourConditionalController colourConditionalController);
}
