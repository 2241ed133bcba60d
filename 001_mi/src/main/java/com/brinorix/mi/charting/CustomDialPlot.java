package com.brinorix.mi.charting;

import com.brinorix.mi.util.MeterDataSet;
import com.brinorix.util.UtilString;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;

import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.chart.plot.dial.DialPlot;
import org.jfree.data.general.ValueDataset;

/**
 * The dial of the dial charts. The whole chart is one clickable area whose tool tip is the
 * value (in the tool tip format, after the drill icon) unless the meter data brings its own,
 * and whose link is the meter data's link.
 */
public class CustomDialPlot extends DialPlot {
	private static final long serialVersionUID = 1L;

	private NumberFormat ttFormat = NumberFormat.getNumberInstance();
	private String drillImageStr = "";

	public CustomDialPlot() {
		super();
	}

	public CustomDialPlot(ValueDataset dataset) {
		super(dataset);
	}

	public NumberFormat getTtFormat() {
		return ttFormat;
	}

	public void setTtFormat(NumberFormat ttFormat) {
		this.ttFormat = ttFormat != null ? ttFormat : NumberFormat.getNumberInstance();
	}

	public String getDrillImageStr() {
		return drillImageStr;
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
		if (getDialFrame() instanceof CircularDialFrame)
			((CircularDialFrame) getDialFrame()).fillWindow(g2, frameOf(area));
		super.draw(g2, area, anchor, parentState, info);
	}

	/**
	 * The dial's frame rectangle for the drawing area: the area shows the view part of the
	 * frame (see setView).
	 */
	private Rectangle2D frameOf(Rectangle2D area) {
		double width = area.getWidth() / getViewWidth();
		double height = area.getHeight() / getViewHeight();
		return new Rectangle2D.Double(area.getX() - width * getViewX(), area.getY() - height * getViewY(), width, height);
	}
}
