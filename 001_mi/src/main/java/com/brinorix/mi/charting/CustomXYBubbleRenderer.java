package com.brinorix.mi.charting;

import com.brinorix.mi.charting.animation.AnimatableSVGGraphics2D;
import com.brinorix.mi.charting.animation.BubbleAnimationController;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.SinglePointXYZDataSet;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jfree.chart.LegendItem;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBubbleRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYZDataset;
import org.jfree.ui.RectangleEdge;

/**
 * Renderer for an x/y point with an extra value which determines the dot's drawn (bubble) size.
 * 
 * Properly handles the set flag to tell renderer whether minBubbleSize/maxBubbleSize or scatterBubbleSize
 * should be used to draw the element.
 * 
 * Also offers custom bubble colour mode which can be varied with a colour controller.
 */
public class CustomXYBubbleRenderer extends XYBubbleRenderer {
	private static final String revisionTag = "$Id: CustomXYBubbleRenderer.java,v 1.23 2014/10/06 00:32:54 devuser Exp $";
	private static final Logger logger = Logger.getLogger(CustomXYBubbleRenderer.class.getName());

	Map<Integer, ArrayList<CustomCategoryRenderer.AlertSettings>> alertSettings;

	/* Private fields */
	private double largestVal;
	private boolean hasLargestVal;
	private float globalBubbleOpacity;
	private BubbleAnimationController animationController;
	private ColourRangeController colourRangeController;
	private ColourConditionalController colourConditionalController;
	private boolean flatBubbleColour = false;
	private ReportWrapperBean reportBean = null;
	private double minBubbleSize = 0.0;
	private double maxBubbleSize = 15.0;
	private double scatterBubbleSize = 15.0;

	/**
	 * Creates a new bubble renderer for the given report.
	 */
	public CustomXYBubbleRenderer(ReportWrapperBean reportBean2) {
		super();
		flatBubbleColour = true;
		globalBubbleOpacity = 1.0f;
		alertSettings = new HashMap<Integer, ArrayList<CustomCategoryRenderer.AlertSettings>>();
		reportBean = reportBean2;

		// Hook up a url generator to handle point mouse over
		setURLGenerator(new SinglePointXYZUrlGenerator());
	}

	/**
	 * Draws the item (first pass). This method draws the chart item represented by the data item specified by series
	 * and item.
	 * 
	 * @param g2
	 *            the graphics device.
	 * @param state
	 *            the renderer state.
	 * @param dataArea
	 *            the area within which the data is being drawn.
	 * @param info
	 *            collects information about the drawing.
	 * @param plot
	 *            the plot (can be used to obtain standard color information etc).
	 * @param axis
	 *            the domain axis.
	 * @param rangeAxis
	 *            the range axis.
	 * @param dataset
	 *            the dataset.
	 * @param series
	 *            the series index (zero-based).
	 * @param item
	 *            the item index (zero-based).
	 * @param crosshairState
	 *            information about crosshairs on a plot.
	 * @param pass
	 *            pass index.
	 */
	@Override
	public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info,
			XYPlot plot, ValueAxis axis, ValueAxis rangeAxis, XYDataset dataset, int series, int item,
			CrosshairState crosshairState, int pass) {

		// Created lazily on the first item drawn and then reused, sized by the item count of every
		// series in the plot's primary dataset. An SVG graphics object that already holds a
		// controller keeps its own.
		if (animationController == null) {
			// Create the controller
			int totalPlotItems = 0;
			for (int i = 0; i < getPlot().getDataset().getSeriesCount(); i++) {
				totalPlotItems += getPlot().getDataset().getItemCount(i);
			}

			animationController = new BubbleAnimationController(totalPlotItems);

			// Pass the original controller to the Animate SVG graphics object
			if (g2 instanceof AnimatableSVGGraphics2D
					&& ((AnimatableSVGGraphics2D) g2).getAnimationController() == null) {
				((AnimatableSVGGraphics2D) g2).setAnimationController(animationController);
			}
		}

		PlotOrientation orientation = plot.getOrientation();

		// Get series values
		double dX = dataset.getXValue(series, item);
		double dY = dataset.getYValue(series, item);
		double dZ = Double.NaN;
		if (dataset instanceof XYZDataset) {
			XYZDataset xyzData = (XYZDataset) dataset;
			dZ = xyzData.getZValue(series, item);
		}

		// Only do this if we have a z value
		if (!Double.isNaN(dZ)) {

			// Convert the data values to screen coordinates
			RectangleEdge domainEdge = plot.getDomainAxisEdge();
			RectangleEdge rangeEdge = plot.getRangeAxisEdge();
			double transX = axis.valueToJava2D(dX, dataArea, domainEdge);
			double transY = rangeAxis.valueToJava2D(dY, dataArea, rangeEdge);

			double dBubbleSize_daSize = 0;
			double dBubbleSize_transSize = 0;
			double dBubbleSize_dataPixls = 0;
			double dBubbleSize = 0;

			// Until setLargestVal has been called, every item is drawn as a fixed-size scatter dot
			// and the z value only decides whether it is drawn at all.
			if (!hasLargestVal) {
				// Use the scatter size if we need to
				if (scatterBubbleSize == -1) {
					// A value of -1 means unset and falls back to a 15 pixel scatter dot.
					scatterBubbleSize = 15;
				}

				// Scatter bubble
				dBubbleSize = scatterBubbleSize;
			} else {

				// Ensure the min bubble size is there
				if (minBubbleSize == -1) {
					// A value of -1 means unset and is treated as no minimum.
					minBubbleSize = 0;
				}

				// Calculate the bubble size in data pixels
				dBubbleSize_daSize = maxBubbleSize - minBubbleSize;
				// The z value is scaled linearly between min and max. For example, min 5, max 15,
				// dZ 50 and largestVal 100 give 10 * 0.5 + 5 = 10 pixels. A z above largestVal
				// goes past max and is cut back below.
				dBubbleSize_transSize = (dZ == 0) ? 0 : dZ / largestVal;
				dBubbleSize_dataPixls = (dBubbleSize_daSize * dBubbleSize_transSize);

				dBubbleSize_dataPixls += minBubbleSize;

				// Set bubble size
				dBubbleSize = dBubbleSize_dataPixls;

			}

			// If bubble size is smaller than min threshold, return size to min threshold
			if (dBubbleSize < minBubbleSize) {
				dBubbleSize = minBubbleSize;
			}

			// If bubble size is bigger than max threshold, return size to max threshold
			if (dBubbleSize > maxBubbleSize) {
				dBubbleSize = maxBubbleSize;
			}

			// Final bubble size
			double radius = dBubbleSize;

			double ellipseHeight = Math.abs(dBubbleSize);
			double ellipseWidth = Math.abs(radius);
			Ellipse2D.Double circle = null;
			if (orientation == PlotOrientation.VERTICAL) {
				// Centres the bubble on the transformed data point.
				double x = transX - ellipseHeight / 2;
				double y = transY - ellipseWidth / 2;
				circle = new Ellipse2D.Double(x, y, ellipseHeight, ellipseWidth);
			} else if (orientation == PlotOrientation.HORIZONTAL) {

				// In a horizontal plot the domain runs vertically, so the screen x and y come from
				// the range and domain values the other way round.
				double x = transY - ellipseWidth / 2;
				double y = transX - ellipseHeight / 2;

				circle = new Ellipse2D.Double(x, y, ellipseWidth, ellipseHeight);
			}

			// Create the body colour gradient paint
			Color darkGrey = new Color(60, 60, 60, 90);
			Color white = new Color(255, 255, 255, 90);
			// Both gradient points sit at the origin. The shine transformer below stretches the
			// gradient over the bubble's bounds.
			GradientPaint bodyGradientGP = new GradientPaint(0f, 0f, white, 0f, 0f, darkGrey);

			// Create the diagonal top shine gradient
			DiagonalGradientPaintTransformer shineTransformer = new DiagonalGradientPaintTransformer(
					DiagonalGradientPaintTransformer.DiagonalGradientPaintTransformType.TOPLEFTTOBOTTOMRIGHT);

			Shape dot = circle;

			// Save composite so we can set the global opacity
			Composite old = g2.getComposite();
			// Global opacity applies to the fill, the outline and the shine. It is restored before
			// the label is drawn, so labels stay fully opaque. AlphaComposite only accepts an
			// opacity from 0 to 1.
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, globalBubbleOpacity));

			// Paint and draw bubble
			Paint p2 = getItemPaint(series, item);
			g2.setPaint(p2);
			// setAnimateNext must come right before each fill or draw so the SVG output tags that
			// shape, and the section type tells the controller which part it is.
			if (g2 instanceof AnimatableSVGGraphics2D) {
				((AnimatableSVGGraphics2D) g2).setAnimateNext(true);
				animationController.setDoingType(BubbleAnimationController.DrawingSectionType.BUBBLE);
			}
			g2.fill(circle);

			// Paint and draw bubble outline
			g2.setStroke(getItemOutlineStroke(series, item));
			if (g2 instanceof AnimatableSVGGraphics2D) {
				((AnimatableSVGGraphics2D) g2).setAnimateNext(true);
				animationController.setDoingType(BubbleAnimationController.DrawingSectionType.OUTLINE);
			}
			// The outline is a darker shade of the fill. This requires the item paint to be a
			// Color, or the cast fails.
			g2.setPaint(((Color) g2.getPaint()).darker());
			g2.draw(circle);

			// Paint and draw shadow
			if (g2 instanceof AnimatableSVGGraphics2D) {
				((AnimatableSVGGraphics2D) g2).setAnimateNext(true);
				animationController.setDoingType(BubbleAnimationController.DrawingSectionType.SHADOW);
			}
			// The shine overlay is only drawn when flat colour is off, and the constructor turns
			// flat colour on.
			if (!flatBubbleColour) {
				Paint gp = shineTransformer.transform(bodyGradientGP, dot);
				g2.setPaint(gp);
				Shape newDot = dot;
				g2.fill(newDot);
			}

			// Restore composite value. So we don't affect anything down the line
			g2.setComposite(old);

			// Draw item label, if there is one...
			if (isItemLabelVisible(series, item)) {
				if (orientation == PlotOrientation.VERTICAL) {
					drawItemLabel(g2, orientation, dataset, series, item, transX, transY, false);
				} else if (orientation == PlotOrientation.HORIZONTAL) {
					// Label anchor coordinates are swapped for horizontal plots, matching the
					// bubble placement above.
					drawItemLabel(g2, orientation, dataset, series, item, transY, transX, false);
				}
			}

			// The collection is rebuilt with this bubble first, so hit testing finds the most
			// recently drawn, topmost bubble before those under it.
			EntityCollection entities = null;
			EntityCollection newEntitites = new StandardEntityCollection();
			if (info != null) {
				entities = info.getOwner().getEntityCollection();
			}

			if (entities != null) {
				String tip = null;
				XYToolTipGenerator gen = getToolTipGenerator(series, item);
				if (gen != null) {
					tip = gen.generateToolTip(dataset, series, item);
				}
				String url = null;
				if (getURLGenerator() != null) {
					url = getURLGenerator().generateURL(dataset, series, item);
				}

				XYItemEntity entity = new XYItemEntity(dot, dataset, series, item, tip, url);

				// Add new entity to the start of the collection so the hover shows up well
				newEntitites.add(entity);

				newEntitites.addAll(entities);
				info.getOwner().setEntityCollection(newEntitites);
			}

			int domainAxisIndex = plot.getDomainAxisIndex(axis);
			int rangeAxisIndex = plot.getRangeAxisIndex(rangeAxis);
			updateCrosshairValues(crosshairState, dX, dY, domainAxisIndex, rangeAxisIndex, transX, transY, orientation);
		}
	}

	/**
	 * Returns a legend item for the series.
	 * 
	 * @param datasetIndex
	 *            the dataset index.
	 * @param series
	 *            the series index.
	 * 
	 * @return A legend item. This may be <code>null</code>.
	 */
	public LegendItem getLegendItem(int datasetIndex, int series) {

		// Series visibility is judged from the series' first item only.
		LegendItem result = null;
		XYPlot p = getPlot();
		if (p == null) {
			return null;
		}

		// Look up the dataset
		XYDataset dataset = p.getDataset(datasetIndex);

		if (dataset != null) {
			// Only if the series is visible
			if (getItemVisible(series, 0)) {
				String label = getLegendItemLabelGenerator().generateLabel(dataset, series);
				String description = label;
				String toolTipText = null;
				if (getLegendItemToolTipGenerator() != null) {
					toolTipText = getLegendItemToolTipGenerator().generateLabel(dataset, series);
				}

				String urlText = null;
				if (getLegendItemURLGenerator() != null) {
					urlText = getLegendItemURLGenerator().generateLabel(dataset, series);
				}

				Shape shape = lookupLegendShape(series);
				Paint paint = lookupSeriesPaint(series);
				Paint paintAlt = paint;

				// Apply the global bubble opacity to the legend fill
				if (paint instanceof Color) {
					// The legend fill takes the global opacity, for example 0.5 gives alpha 127.
					// The outline keeps the original opaque paint.
					paint = new Color(((Color) paint).getRed(), ((Color) paint).getGreen(), ((Color) paint).getBlue(),
							(int) (255 * globalBubbleOpacity));
				}

				Stroke outlineStroke = lookupSeriesOutlineStroke(series);
				result = new LegendItem(label, description, toolTipText, urlText, shape, paint, outlineStroke,
						paintAlt);
				result.setLabelFont(lookupLegendTextFont(series));
				Paint labelPaint = lookupLegendTextPaint(series);
				if (labelPaint != null) {
					result.setLabelPaint(labelPaint);
				}
				result.setDataset(dataset);
				result.setDatasetIndex(datasetIndex);
				result.setSeriesKey(dataset.getSeriesKey(series));
				result.setSeriesIndex(series);
			}
		}
		return result;
	}

	/**
	 * Colour precedence: conditional controller, then range controller for numeric values only,
	 * then the series paint. This reads the plot's primary dataset, not the dataset passed to
	 * drawItem.
	 */
	public Paint getItemPaint(int series, int item) {
		Paint lookupSeriesPaint = null;

		if (getPlot().getDataset() instanceof SinglePointXYZDataSet) {

			// Ask dataset for the colour object directly
			SinglePointXYZDataSet xyzDataset = (SinglePointXYZDataSet) getPlot().getDataset();
			Color colCon = null;

			Object val = xyzDataset.getColour(series, item);

			// Try to get the colour from the colour conditional controller
			if (this.getColourConditionalController() != null) {
				colCon = this.getColourConditionalController().getColorForVal(val);
			}

			// Try to get the colour from the range controller
			if (this.getColourRangeController() != null && colCon == null) {

				if (val != null && val instanceof Number) {
					// Find the colour for the given value
					BigDecimal bigVal = null;
					if (val instanceof BigDecimal) {
						bigVal = (BigDecimal) val;
					} else {
						// Non-BigDecimal numbers are converted through their string form.
						bigVal = new BigDecimal(val.toString());
					}

					colCon = getColourRangeController().getColorForVal(bigVal);
				}

			}

			// Use series colour
			if (colCon == null) {
				// The series paint must be a Color here, or the cast fails.
				colCon = (Color) lookupSeriesPaint(series);
			}

			lookupSeriesPaint = colCon;

		} else {

			// Ask lookupSeriesPaint for colour
			lookupSeriesPaint = lookupSeriesPaint(series);
		}

		return lookupSeriesPaint;
	}

	/**
	 * Returns the max value to calculate bubble size based off.
	 */
	public double getLargestVal() {
		return largestVal;
	}

	/**
	 * Sets the max value to calculate bubble size based off. If dZ values of data in dataset are bigger than this,
	 * bubble will be max'd out anyway.
	 */
	public void setLargestVal(double largestVal) {
		this.largestVal = largestVal;

		// Negative maxima are clamped to zero. Once set, the renderer stays in sized-bubble mode,
		// because nothing resets hasLargestVal.
		if (this.largestVal < 0) {
			this.largestVal = 0;
		}

		hasLargestVal = true;
	}

	public float getGlobalBubbleOpacity() {
		return globalBubbleOpacity;
	}

	/**
	 * Must stay between 0 and 1, because the value feeds both AlphaComposite and a legend alpha of
	 * 255 times the opacity.
	 */
	public void setGlobalBubbleOpacity(float globalBubbleOpacity) {
		this.globalBubbleOpacity = globalBubbleOpacity;
	}

	public ColourRangeController getColourRangeController() {
		return colourRangeController;
	}

	/**
	 * Requires the renderer to be attached to a plot already. The fixed legend items it sets
	 * replace any set by the conditional controller, so the later call decides the legend. A null
	 * controller leaves the current legend in place.
	 */
	public void setColourRangeController(ColourRangeController colourRangeController, NumberFormat rangeFormat) {
		this.colourRangeController = colourRangeController;

		// Hard code the legend for the controller
		if (colourRangeController != null) {
			DivergentLegendItemSource legend = new DivergentLegendItemSource(colourRangeController.getColours(),
					colourRangeController.getRangeBottom(), colourRangeController.getRangeTop(), rangeFormat);

			getPlot().setFixedLegendItems(legend.getLegendItems());
		}

	}

	public ColourConditionalController getColourConditionalController() {
		return colourConditionalController;
	}

	/**
	 * Also needs an attached plot, and replaces the plot's fixed legend items in the same way.
	 */
	public void setColourConditionalController(ColourConditionalController colourConditionalController) {
		this.colourConditionalController = colourConditionalController;

		// Hard code the legend for the controller
		if (colourConditionalController != null) {
			ConditionalLegendItemSource legend = new ConditionalLegendItemSource(colourConditionalController.getColours(),
					ConditionalLegendItemSource.Style.CIRCLE);

			getPlot().setFixedLegendItems(legend.getLegendItems());
		}

	}

	public boolean isFlatBubbleColour() {
		return flatBubbleColour;
	}

	public void setFlatBubbleColour(boolean flatBubbleColour) {
		this.flatBubbleColour = flatBubbleColour;
	}

	public double getMinBubbleSize() {
		return minBubbleSize;
	}

	/**
	 * Also acts as the lower clamp for scatter dots. Set -1 for no minimum.
	 */
	public void setMinBubbleSize(double minBubbleSize) {
		this.minBubbleSize = minBubbleSize;
	}

	public double getMaxBubbleSize() {
		return maxBubbleSize;
	}

	/**
	 * Caps both sized bubbles and scatter dots.
	 */
	public void setMaxBubbleSize(double maxBubbleSize) {
		this.maxBubbleSize = maxBubbleSize;
	}

	public double getScatterBubbleSize() {
		return scatterBubbleSize;
	}

	/**
	 * Set -1 to fall back to 15 pixels. The value is still clamped to the min and max bubble
	 * sizes.
	 */
	public void setScatterBubbleSize(double scatterBubbleSize) {
		this.scatterBubbleSize = scatterBubbleSize;
	}

}
