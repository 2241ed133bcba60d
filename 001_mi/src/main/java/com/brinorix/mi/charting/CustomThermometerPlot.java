package com.brinorix.mi.charting;

import com.brinorix.mi.util.MeterDataSet;
import com.brinorix.util.UtilString;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.plot.MeterInterval;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.chart.plot.ThermometerPlot;
import org.jfree.data.general.ValueDataset;

/**
 * The thermometer of the thermometer charts. Up to three meter bands are shown as its normal,
 * warning and critical ranges (each band colours the mercury while the value is in it); the
 * mercury is drawn in the inner colour at the given transparency. The whole chart is one
 * clickable area with the value as its tool tip, as for the dials.
 */
public class CustomThermometerPlot extends ThermometerPlot {
	private static final long serialVersionUID = 1L;

	private List<MeterInterval> meterIntervals = new ArrayList<MeterInterval>();
	private int alpha = 255;
	private Color innerColor = Color.RED;
	private NumberFormat ttFormat = NumberFormat.getNumberInstance();
	private String drillImageStr = "";

	public CustomThermometerPlot() {
		super();
	}

	public CustomThermometerPlot(ValueDataset dataset) {
		super(dataset);
	}

	/**
	 * The bands of the meter; the first three become the normal, warning and critical ranges.
	 */
	public void setMeterIntervals(ArrayList intervals) {
		meterIntervals = new ArrayList<MeterInterval>();
		if (intervals != null) {
			for (Object o : intervals)
				if (o instanceof MeterInterval)
					meterIntervals.add((MeterInterval) o);
		}
		int[] ranges = { ThermometerPlot.NORMAL, ThermometerPlot.WARNING, ThermometerPlot.CRITICAL };
		for (int i = 0; i < ranges.length; i++) {
			if (i < meterIntervals.size()) {
				MeterInterval interval = meterIntervals.get(i);
				setSubrange(ranges[i], interval.getRange().getLowerBound(), interval.getRange().getUpperBound());
				if (interval.getBackgroundPaint() != null)
					setSubrangePaint(ranges[i], withAlpha(interval.getBackgroundPaint()));
			} else {
				setSubrange(ranges[i], Double.NaN, Double.NaN);
			}
		}
		setUseSubrangePaint(!meterIntervals.isEmpty());
		fireChangeEvent();
	}

	/**
	 * The opacity of the mercury, 0 to 255.
	 */
	public void setAlpha(int alpha) {
		this.alpha = Math.max(0, Math.min(255, alpha));
		setMercuryPaint(withAlpha(innerColor));
	}

	public int getAlpha() {
		return alpha;
	}

	/**
	 * The colour of the mercury.
	 */
	public void setInnerColor(Color innerColor) {
		this.innerColor = innerColor != null ? innerColor : Color.RED;
		setMercuryPaint(withAlpha(this.innerColor));
	}

	private java.awt.Paint withAlpha(java.awt.Paint paint) {
		if (!(paint instanceof Color))
			return paint;
		Color c = (Color) paint;
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
	}

	public void setTtFormat(NumberFormat ttFormat) {
		this.ttFormat = ttFormat != null ? ttFormat : NumberFormat.getNumberInstance();
	}

	public void setDrillImageStr(String drillImageStr) {
		this.drillImageStr = drillImageStr != null ? drillImageStr : "";
	}

	public void draw(Graphics2D g2, Rectangle2D area, Point2D anchor, PlotState parentState, PlotRenderingInfo info) {
		if (info != null && info.getOwner() != null && info.getOwner().getEntityCollection() != null && getDataset() instanceof MeterDataSet) {
			MeterDataSet data = (MeterDataSet) getDataset();
			String tooltip;
			if (!UtilString.isNullOrEmpty(data.getTooltipStr()))
				tooltip = data.getTooltipStr();
			else
				tooltip = drillImageStr + "<b>" + (data.getValue() == null ? "" : ttFormat.format(data.getValue())) + "</b>";
			Rectangle2D chartArea = info.getOwner().getChartArea();
			info.getOwner().getEntityCollection().add(new MeterEntity(chartArea != null ? chartArea : area, tooltip, data.getLink()));
		}
		super.draw(g2, area, anchor, parentState, info);
	}
}
