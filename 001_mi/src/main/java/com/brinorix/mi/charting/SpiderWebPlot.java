package com.brinorix.mi.charting;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.event.PlotChangeEvent;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.text.G2TextMeasurer;
import org.jfree.text.TextBlock;
import org.jfree.text.TextBlockAnchor;
import org.jfree.text.TextUtilities;
import org.jfree.ui.Size2D;
import org.jfree.util.TableOrder;

/**
 * Class to draw a spider graph Extend the JFreeChart SpiderWeb and change
 * drawing functions for specific needs
 */

public class SpiderWebPlot extends org.jfree.chart.plot.SpiderWebPlot{
	/**
	 * Width in pixels of the coloured label arcs. The label area grows by half of it on each side.
	 */
	private final int bandStrokeWidth = 16;
	private final int labelOffset = 10;
	private final int refLineLabelGap = 3;
	
	private List annotations = new ArrayList();
	//Tick display variables
	private DecimalFormat tickDecimalFormat;
	private Boolean showGridLines;
	private Boolean showTicks;
	private Boolean showBands;
	private Boolean showLabels;
	private Color bandColour;
	private Map<String, Color> labelColors;
	private double minValue;
	private double unit;
	private boolean startAtLowVal;
	private boolean endAtHighVal;

	private Map<Integer, Double> seriesOpacities;
	
	private Font refLineFont = new Font("SansSerif", Font.BOLD, 9);
	private Rectangle2D plotArea = null;

	/**reference lines*/
	private List<ReferenceLine> refLines;
	
	/**Default constructor*/
	public SpiderWebPlot(){
		super();
		setInitial();
	}

	/**
	 * Create new spider web plot
	 * @param dataset dataset containing values to plot
	 */
	public SpiderWebPlot(CategoryDataset dataset){
		super(dataset, TableOrder.BY_ROW);
		setInitial();
	}
	
	/**Sets initial values for plot*/
	public void setInitial(){
		// Also called by the constructors. Calling it later discards reference lines, series
		// opacities and label colours. Annotations, tickDecimalFormat and endAtHighVal are kept.
		showGridLines = false;
		showTicks = false;
		showBands = false;
		bandColour = Color.LIGHT_GRAY;	
		showLabels = true;
		minValue = 0;
		unit = 0;
		startAtLowVal = false;
		seriesOpacities = new HashMap<Integer, Double>();
		refLines = new ArrayList<ReferenceLine>();
		labelColors = new LinkedHashMap<String, Color>();
	}
	
	/**
	 * Draws the plot with bands, grid lines, ticks, coloured label arcs
	 * and reference lines.
	 */
	@Override
	public void draw(Graphics2D g2, Rectangle2D plotRect, Point2D anchor,
			PlotState parentState, PlotRenderingInfo rendInfo) {
		// record the plot area...
		this.getInsets().trim(plotRect);
		// Kept so drawLabel can size labels against the full plot area.
		plotArea = plotRect;
		if (rendInfo != null) {
			rendInfo.setPlotArea(plotRect);
			rendInfo.setDataArea(plotRect);
		}
		
		drawBackground(g2, plotRect);
		drawOutline(g2, plotRect);
		
		Shape savedClip = g2.getClip();
		int catCount = 0;
		int row = 0;
		int col = 0;

		if (getDataExtractOrder() == TableOrder.BY_ROW) {
			catCount = getDataset().getColumnCount();
			row = getDataset().getRowCount();
		} else {
			catCount = getDataset().getRowCount();
			row = getDataset().getColumnCount();
		}

		// Update maxValue to the max found in dataset.
		if (this.getMaxValue() == -1) {
			// Only recomputed while the maximum is -1. updateMaxValue stores the raised value
			// through setMaxValue, so after the first draw that finds data the maximum stays fixed
			// until it is set back to -1.
			updateMaxValue(catCount, row);
		}
		
		if (startAtLowVal == true) {
			// Must run before the ticks are built, since ticks and every radius fraction are
			// measured from minValue. It replaces any value given through setMinValue on every
			// draw.
			updateMinValue(catCount, row);
		}
		//candidate tick sizes
		double[] possibleTickSizes = { 1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 
				2000, 5000, 10000, 20000, 50000, 100000, 200000, 500000};
		
		// Fixed-step ticks are used only when ticks are shown and either a unit is set, or the
		// tick format has no fraction digits and the maximum is at most 5,000,000 (ten times the
		// largest candidate). Otherwise ten even steps are used.
		ArrayList<Number> ticks = new ArrayList<Number>();
		//Set the ticks on the axis
		if (this.showTicks && ((this.tickDecimalFormat != null && this.tickDecimalFormat.getMaximumFractionDigits() == 0 &&
				!(getMaxValue() > possibleTickSizes[possibleTickSizes.length-1] * 10)) || unit != 0)) {			
			double tickSize = 1;
			if (unit == 0) {
				for (int i=0; i<possibleTickSizes.length; i++) {
					// Picks the smallest candidate giving at most 8 steps up to the maximum. For a
					// maximum of 130: 130/10 = 13 is too many, 130/20 = 6.5 fits, so the step is
					// 20.
					if (getMaxValue() / possibleTickSizes[i] <= 8) {
						tickSize = possibleTickSizes[i];
						break;
					}
				}
			} else {
				tickSize = unit;
			}
			// A negative unit would never let the loop below reach the maximum; with this check it
			// yields no ticks at all.
			if (tickSize > 0) {
				// Starts at minValue, so the first tick sits at the centre of the web. The maximum
				// itself is included only when it is a whole number of steps above minValue.
				for (double d=minValue; d<=this.getMaxValue(); d=d+tickSize) {
						ticks.add(d);
				}
			}
		} else {
			//Create ticks with even steps between min and max.
			for (int i=1; i<=10; i++) {
				// Starts at i = 1, so minValue gets no tick. For min 0 and max 200 this gives 20,
				// 40, ..., 200.
				ticks.add((getMaxValue() - minValue) * (i / 10.0) + minValue);
			}
		}
		
		g2.clip(plotRect);
		Composite originalComposite = g2.getComposite();
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				this.getForegroundAlpha()));
		
		if (!DatasetUtilities.isEmptyOrNull(this.getDataset())) {
			double gapHorizontal = plotRect.getWidth() * this.getInteriorGap();
			double gapVertical = plotRect.getHeight() * this.getInteriorGap();
			double X = plotRect.getX() + gapHorizontal / 2;
			double Y = plotRect.getY() + gapVertical / 2;
			double W = plotRect.getWidth() - gapHorizontal;
			double H = plotRect.getHeight() - gapVertical;
			double headW = plotRect.getWidth() * this.headPercent;
			double headH = plotRect.getHeight() * this.headPercent;

			// use the smaller head dimension for both width and height
			if (headW > headH) {
				headW = headH;
			} else {
				headH = headW;
			}

			// Fits a square into the area left after the interior gap and centres it; cx and cy
			// are its top-left corner. With W = 400 and H = 300 the square is 300 by 300 and cx is
			// the centre x minus 150.
			double hh = Math.min(W, H) / 2.0;
			double ww = hh;
			double cx = (X + X + W) / 2.0 - ww;
			double cy = (Y + Y + H) / 2.0 - hh;
			ww *= 2.0;
			hh *= 2.0;

			// The center point...
			Point2D centreHorr = new Point2D.Double(cx + ww / 2.0, cy + hh
					/ 2.0);

			// The bounding box...
			Rectangle2D brect = new Rectangle2D.Double(cx, cy, ww, hh);
			G2TextMeasurer textMeasurer = new G2TextMeasurer(g2);
			ArrayList tickLabels = new ArrayList();

			for (int v = 0; v < catCount; ++v) {
				// Angle of axis v in degrees. With 5 categories each axis is 72 degrees from the
				// previous one, the sign taken from the direction factor.
				double bR = this.getStartAngle() + this.getDirection().getFactor() * (double) v * 360.0
						/ (double) catCount;

				//Band colouring and drawing grid 
				if (v <= catCount - 1) {
					boolean drawBand = true;
					
					// Draw bands and grid lines for each tick.
					for (int i = 0; i < ticks.size(); i++) {
					    double stepValue = ticks.get(i).doubleValue();
						double increment = ((stepValue - this.minValue)
								/ (this.getMaxValue() - this.minValue));
						double gR = this.getStartAngle() + this.getDirection().getFactor()
								* (double) (v + 1) * 360.0 / (double) catCount;
						double midPt = ((bR + gR) / 2);
						double offset = (increment-((increment*2)/10));
						Point2D lt = getWebPoint(brect, bR, increment);
						Point2D rt = getWebPoint(brect, gR, increment);
						
						//If not the outside point of the plot and band drawing is set
						if (increment < 1 && drawBand == true && this.showBands != null && this.bandColour != null && this.showBands) {
							Point2D lb;
							Point2D rb;
							// The last tick's band reaches out to the rim.
							if (i == ticks.size()-1) {
								//Planes along outer edge
								lb = getWebPoint(brect, bR, 1);
								rb = getWebPoint(brect, gR, 1);
							} else {
								//Planes along next values
								lb = getWebPoint(brect, bR, (ticks.get(i+1).doubleValue() - this.minValue) / (this.getMaxValue() - this.minValue));
								rb = getWebPoint(brect, gR, (ticks.get(i+1).doubleValue() - this.minValue) / (this.getMaxValue() - this.minValue));
							}
								
							
							GeneralPath band = new GeneralPath();
							band.moveTo((int) lt.getX(), (int) lt.getY());
							band.lineTo((int) rt.getX(), (int) rt.getY());
							band.lineTo((int) rb.getX(), (int) rb.getY());
							band.lineTo((int) lb.getX(), (int) lb.getY());				
							band.lineTo((int) lt.getX(), (int) lt.getY());
							g2.setPaint(bandColour);
							g2.fill(band);
							
						}
						
						// Draw grid line if true.
						if (this.showGridLines) {
							g2.setStroke(new BasicStroke(1));
							if (getAxisLinePaint() instanceof Color) {
								Color curColour = (Color)getAxisLinePaint();
								// Alpha 64 of 255 draws grid lines at about a quarter opacity. If
								// the axis paint is not a Color, the paint last set is used as is.
								g2.setPaint(new Color(curColour.getRed(), curColour.getGreen(), curColour.getBlue(), 64));
							}
							g2.draw(new Line2D.Double(lt, rt));
						}
						
						//Set drawing of bands or lines later in loop
						drawBand = !drawBand;
						
					}
				}
				
				// Draw a coloured arc for categories that have a label colour
				if (this.labelColors.size() > 0) {
					String category = this.categoryLabel(v);
					Color labelC = this.labelColors.get(category);
					if (labelC != null) {
						double from = bR;
						int nextV = v + 1;
						if (v >= catCount)
							nextV = 0;
						double gR = this.getStartAngle() + this.getDirection().getFactor()
								* (double) nextV * 360.0 / (double) catCount;
						double midAngle = (from + gR) / 2; 
						// The box is enlarged by bandStrokeWidth / 2 on each side, so the 16 pixel
						// stroke lies just outside the rim. The extent uses integer division: 7
						// categories give 51 degrees rather than about 51.4.
						Arc2D.Double labelArc = new Arc2D.Double(cx
								- bandStrokeWidth / 2, cy - bandStrokeWidth / 2,
								ww + bandStrokeWidth, hh + bandStrokeWidth, midAngle,
								360 / catCount, Arc2D.OPEN);
						g2.setStroke(new BasicStroke(bandStrokeWidth));
						g2.setColor(labelC);
						g2.draw(labelArc);
					}
				}

				// draw the axes
				Point2D axisEnd = this.getWebPoint(brect, bR, 1);
				Line2D.Double ad = new Line2D.Double(centreHorr, axisEnd);
				g2.setPaint(this.getAxisLinePaint());
				g2.setStroke(this.getAxisLineStroke());
				g2.draw(ad);

				//Draw label for category on outer edge
				if (this.showLabels == true) { 
					drawLabel(g2, brect, 0.0D, v, bR, (double) 360 / catCount);
				}
				//Draw tick labels on first axis.
				if (v == 0 && this.showTicks == true) {
					// Tick labels go on the first axis only. They are collected and drawn after
					// the loop so bands and grid lines of later axes cannot cover them.
					for (Number stepValueNum : ticks) {
						double stepValue = stepValueNum.doubleValue();
						double increment = ((stepValue - this.minValue)
								/ (this.getMaxValue() - this.minValue));
						String stepValueStr;
						if (tickDecimalFormat != null) {
							stepValueStr = tickDecimalFormat.format(stepValue);
						} else {
							stepValueStr = Double.toString(stepValue);
						}
						
						double textHt = g2.getFont().getStringBounds(stepValueStr, g2.getFontRenderContext()).getHeight();
						Point2D labelPoint = getWebPoint(brect, bR, increment);
						g2.drawLine((int)labelPoint.getX(), (int)labelPoint.getY(), (int)labelPoint.getX() + 2, (int)labelPoint.getY());
						// Text starts 5 pixels right of the tick mark, with the baseline lowered
						// by half the text height so the text sits roughly centred on the tick.
						tickLabels.add(new TickLabel((int)labelPoint.getX() + 5, (int)labelPoint.getY() + (int)textHt / 2, stepValueStr));
					}
				}
			}
			//Draw tick labels after band colouring.
			for (Object oTick : tickLabels) {
				TickLabel tl = (TickLabel) oTick;
				g2.drawString(tl.text, tl.x, tl.y);
			}

			// Series are drawn after all axes, bands and labels so they sit on top. Reference
			// lines follow, over the series.
			for (col = 0; col < row; ++col) {
				drawRadarPoly(g2, brect, centreHorr, rendInfo, col, catCount,
						headH, headW);
			}
			drawRefLines(g2, brect);
		} else {
			this.drawNoDataMessage(g2, plotRect);
		}

		// Restore
		g2.setClip(savedClip);
		g2.setComposite(originalComposite);

		// Drawn again after the clip is restored so the outline lies over anything drawn up to the
		// edge. Annotations come last and are not clipped.
		drawOutline(g2, plotRect);
		drawAnnotations(g2, plotRect);
	}

	/**
	 * Return the category string
	 */
	private String categoryLabel(int v) {
		if (super.getDataExtractOrder() == TableOrder.BY_ROW) {
			return super.getLabelGenerator().generateColumnLabel(
					super.getDataset(), v);
		} else {
			return super.getLabelGenerator().generateRowLabel(
					super.getDataset(), v);
		}
	}
	
	/**
	 * Draw Poly round each row
	 */
	protected void drawRadarPoly(Graphics2D g2, Rectangle2D brect,
			Point2D center, PlotRenderingInfo rendInfo, int row, int catCount,
			double headH, double headW) {		
		
		Polygon angle = new Polygon();

		// Entity collection, if rendering info is available
		EntityCollection entities = null;

		if (rendInfo != null) {
			entities = rendInfo.getOwner().getEntityCollection();
		}
		for (int column = 0; column < catCount; ++column) {
			Number dataPoint = this.getPlotValue(row, column);
			if (dataPoint != null) {
				double perc = dataPoint.doubleValue();

				// Negative and null values are skipped entirely: no polygon vertex, no dot and no
				// entity.
				if (perc >= 0) {

					// convert value to a point in Java2D space
					double angle1 = (this.getStartAngle() + this.getDirection()
							.getFactor()
							* (double) column * 360.0 / (double) catCount);
					double increment = ((perc - minValue) / (this.getMaxValue() - this
							.getMinValue()));
					
					
					Point2D point = this.getWebPoint(brect, angle1,
							increment);
					angle.addPoint(((int)point.getX()), ((int)point.getY()));

					// draw a dot at each data point
					Paint paint = this.getSeriesPaint(row);
					Paint outlinePaint = this.getSeriesOutlinePaint(row);
					Stroke outlineStroke = this.getSeriesOutlineStroke(row);
					Ellipse2D dot1 = new Ellipse2D.Double(point.getX()
							- headW / 2.0, point.getY() - headH / 2.0,
							headW, headH);
					g2.setPaint(paint);
					g2.fill(dot1);
					g2.setStroke(outlineStroke);
					g2.setPaint(outlinePaint);
					g2.draw(dot1);

					// Add an entity
					if (entities != null) {
						int rowIndex = 0;
						int columnIndex = 0;
						// Maps back to dataset row and column, which swap when the plot reads by
						// column.
						if (this.getDataExtractOrder() == TableOrder.BY_ROW) {
							rowIndex = row;
							columnIndex = column;
						} else {
							rowIndex = column;
							columnIndex = row;
						}
						String tip = null;
						if (this.getToolTipGenerator() != null) {
							tip = this.getToolTipGenerator()
									.generateToolTip(this.getDataset(),
											rowIndex, columnIndex);

						}
						String urlCol = null;
						if (this.getURLGenerator() != null) {
							urlCol = this.getURLGenerator().generateURL(
									this.getDataset(), rowIndex,
									columnIndex);
						}
						CategoryItemEntity entity = new CategoryItemEntity(
								dot1, tip, urlCol, this.getDataset(),
								this.getDataset().getRowKey(rowIndex),
								this.getDataset().getColumnKey(columnIndex));

						entities.add(entity);
					}

				}
			}
		}
		// The outline uses the series paint, not the series outline paint.
		g2.setPaint(this.getSeriesPaint(row));
		g2.setStroke(this.getSeriesOutlineStroke(row));
		g2.draw(angle);
		if (this.isWebFilled()) {
			// Fill opacity defaults to 0.1 unless setSeriesOpacity gave one for this series.
			float opacity = 0.1F;
			if (seriesOpacities.get(row) != null) {
				opacity = seriesOpacities.get(row).floatValue();
			}
			g2.setComposite(AlphaComposite.getInstance(
			AlphaComposite.SRC_OVER, opacity));
			g2.fill(angle);
			// Resets to the foreground alpha set by draw(), not to the composite in use on entry.
			g2.setComposite(AlphaComposite.getInstance(
			AlphaComposite.SRC_OVER, this.getForegroundAlpha()));
		}
	}
	
	/**
	 * Raises the max value to fit the highest value in the dataset.
	 */
	private void updateMaxValue(int catCount, int row) {
		// Only ever raises the maximum. Each value above the current maximum is rounded by
		// niceUpperBound unless endAtHighVal is set, and later values under the rounded maximum
		// leave it alone. Values 130 then 140 give 150, which stays at 150.
		double highVal = 0;
		for (int rowNum = 0; rowNum < row; rowNum++) {
			for (int cat = 0; cat < catCount; cat++) {
				Number dataPoint = getPlotValue(rowNum, cat);
				if (dataPoint != null) {
					double curVal = dataPoint.doubleValue();
					// Check to see if this value overlaps current max
					if (curVal > getMaxValue()) {
						if (endAtHighVal) {
							setMaxValue(curVal);
						} else {
							setMaxValue(niceUpperBound(curVal));
						}
					}
				}
			}
		}
		
	}

	/**
	 * Sets the min value to the lowest value in the dataset.
	 */
	private void updateMinValue(int catCount, int row) {
		double lowestVal = 0;
		boolean firstValue = true;
		for (int rowNum = 0; rowNum < row; rowNum++) {
			for (int cat = 0; cat < catCount; cat++) {
				Number dataPoint = getPlotValue(rowNum, cat);
				if (dataPoint != null) {
					double curVal = dataPoint.doubleValue();
					// Check to see if this value is below current min
					if (curVal < minValue || firstValue == true) {
						minValue = curVal;
						firstValue = false;
					}
				}
			}
		}
		
	}
	
	/**
	 * Returns a round value strictly above maxVal. With pwr the power of ten at or below maxVal:
	 * 105 gives 110, 120 gives 125, 140 gives 150, and both 730 and 700 give 800. Zero gives 1.
	 */
	private double niceUpperBound(double maxVal) {
	    if (maxVal == 0) { 
	        return 1;
	    }
	 
	    // Round the value up to a nearby "nice" number based on its power of ten.
	    double pwr =  Math.pow(10f,  Math.floor(Math.log10(maxVal)));
 
	    //Generate values to pick nearest nice number to.
	    double n1 = pwr + pwr / 10;
	    double n2 = pwr + pwr / 4;
	    double n3 = pwr + pwr / 2;
	    
	    if (maxVal < n1) {
	    	return n1;
	    } else if (maxVal < n2) {
	    	return n2;
	    } else if (maxVal < n3) {
	    	return n3;
	    } else {
	    	return (Math.floor(maxVal / pwr) + 1) * pwr;
	    }
	}
	
	// ANNOTATIONS ========================================================
	/**
	 * Adds a spider image annotation to the plot.
	 * 
	 * @param annotation
	 *            the annotation (<code>null</code> not permitted).
	 * @see #removeAnnotation(SpiderImageAnnotation)
	 * @see #clearAnnotations()
	 */
	public void addAnnotation(SpiderImageAnnotation annotation) {
		if (annotation == null) {
			throw new IllegalArgumentException("Null 'annotation' argument.");
		}
		this.annotations.add(annotation);
		notifyListeners(new PlotChangeEvent(this));
	}

	/**
	 * Removes an annotation from the plot.
	 * 
	 * @param annotation
	 *            the annotation (<code>null</code> not permitted).
	 * @return A boolean to indicate whether the annotation was removed or not.
	 * @see #addAnnotation(SpiderImageAnnotation)
	 * @see #clearAnnotations()
	 */
	public boolean removeAnnotation(SpiderImageAnnotation annotation) {
		if (annotation == null) {
			throw new IllegalArgumentException("Null 'annotation' argument.");
		}
		boolean removed = this.annotations.remove(annotation);
		if (removed) {
			notifyListeners(new PlotChangeEvent(this));
		}
		return removed;
	}

	/**
	 * Clears all the annotations from the plot.
	 * 
	 * @see #addAnnotation(SpiderImageAnnotation)
	 */
	public void clearAnnotations() {
		this.annotations.clear();
		notifyListeners(new PlotChangeEvent(this));
	}

	/**
	 * Returns the list of annotations.
	 * 
	 * @return The list of annotations.
	 * @see #addAnnotation(SpiderImageAnnotation)
	 */
	public List getAnnotations() {
		// This is the live list; changes made through it fire no PlotChangeEvent.
		return this.annotations;
	}
	
	protected void drawAnnotations(Graphics2D g2, Rectangle2D dataArea) {
		if (getAnnotations() != null) {
			Iterator iterator = getAnnotations().iterator();
			while (iterator.hasNext()) {
				// Every element must be a SpiderAnnotation, or this cast throws
				// ClassCastException.
				SpiderAnnotation annotation = (SpiderAnnotation) iterator
						.next();
				annotation.draw(g2, this, dataArea);
			}

		}

	}
	
	private void drawRefLines(Graphics2D g2, Rectangle2D brect) {
		int catCount = 0;
		int row = 0;

		if (getDataExtractOrder() == TableOrder.BY_ROW) {
			catCount = getDataset().getColumnCount();
		} else {
			catCount = getDataset().getRowCount();
		}
		for (ReferenceLine refLine : refLines) {
			// These bounds are reset for each reference line, so each label is placed against the
			// extent of its own line only.
			double minX = Double.POSITIVE_INFINITY;
			double maxX = Double.NEGATIVE_INFINITY;
			double maxY = Double.NEGATIVE_INFINITY;
			for (int v = 0; v < catCount; ++v) {
				double bR = this.getStartAngle() + this.getDirection().getFactor() * (double) v * 360.0
						/ (double) catCount;
	
				if (v <= catCount - 1) {
					double gR = this.getStartAngle() + this.getDirection().getFactor()
							* (double) (v + 1) * 360.0 / (double) catCount;
					double increment = ((refLine.value - this.minValue)
							/ (this.getMaxValue() - this.minValue));
					Point2D lt = getWebPoint(brect, bR, increment);
					Point2D rt = getWebPoint(brect, gR, increment);
					if (lt.getX() > maxX) {
						maxX = lt.getX();
					}
					if (lt.getX() < minX) {
						minX = lt.getX();
					}
					if (rt.getX() > maxX) {
						maxX = rt.getX();
					}
					if (rt.getX() < minX) {
						minX = rt.getX();
					}
					if (lt.getY() > maxY) {
						maxY = lt.getY();
					}
					if (rt.getY() > maxY) {
						maxY = rt.getY();
					}
					g2.setStroke(new BasicStroke(2));
					g2.setColor(refLine.color);
					g2.drawLine((int) lt.getX(), (int) lt.getY(), (int) rt.getX(), (int) rt.getY());
				}
			}
			//Draw label
			g2.setFont(refLineFont);
			FontMetrics fontMetrics = g2.getFontMetrics();
			double stringWidth = fontMetrics.stringWidth(refLine.label);
			double fontHeight = fontMetrics.getAscent();
			// Centres the label under the lowest point of the line (largest y on screen), one
			// ascent plus refLineLabelGap below it. refLineFont stays set afterwards.
			g2.drawString(refLine.label, (int) ((minX + maxX) / 2 - stringWidth / 2), (int) (maxY + fontHeight + refLineLabelGap));
		}
	}

	@Override
	protected void drawLabel(Graphics2D g2, Rectangle2D plotArea, double value,
			int cat, double startAngle, double extent) {
		final double gap = labelOffset;

		G2TextMeasurer measurer = new G2TextMeasurer(g2);

		// some extra space to include labels to avoid being cut off
		if (labelColors != null && labelColors.size() > 0) {
			// Enlarged by half the stroke width on each side so labels clear the coloured arcs
			// drawn in draw().
			plotArea = new Rectangle2D.Double(plotArea.getX() - bandStrokeWidth / 2,
					plotArea.getY() - bandStrokeWidth / 2,
					plotArea.getWidth() + bandStrokeWidth,
					plotArea.getHeight() + bandStrokeWidth);
		}

		String label = categoryLabel(cat);

		// Labels are drawn opaque whatever the foreground alpha; the composite is restored below.
		Composite saveComposite = g2.getComposite();
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				1.0F));

		g2.setPaint(this.getLabelPaint());
		g2.setFont(this.getLabelFont());
		
		//Max width available for label.
		int xAxisX = (int)(Math.cos(Math.toRadians(Math.abs(90))) * (plotArea.getWidth() / 2));
		int tickX = (int)(Math.cos(Math.toRadians(Math.abs(startAngle))) * (plotArea.getWidth() / 2));
		int absDiff = Math.abs(tickX - xAxisX);
		int maxWidth = (int)(this.plotArea.getWidth() / 2 - absDiff - gap);
		
		TextBlock block = TextUtilities.createTextBlock(label, getLabelFont(),
				getLabelPaint(), maxWidth, measurer);

		Point2D blockPoint = calculateLabelLocation(plotArea, startAngle,
				block.calculateDimensions(g2), 10);

		block.draw(g2, (float) blockPoint.getX(), (float) blockPoint.getY(),
				TextBlockAnchor.TOP_LEFT);

		g2.setComposite(saveComposite);
	}

	/**
	 * Calculate a suitable location for the current label
	 * 
	 * @param arcPlotArea area the labels are placed around
	 * @param angle angle of the category axis
	 * @param labelSize size of the label
	 * @param gap space between the plot and the label
	 * @return top left point of the label
	 */
	protected Point2D calculateLabelLocation(Rectangle2D arcPlotArea,
			double angle, Size2D labelSize, int gap) {

		int sizeX = (int) labelSize.getWidth();
		int sizeY = (int) labelSize.getHeight();

		// An arc of extent zero ends on the ellipse at the given angle, giving the axis end in
		// screen space.
		Arc2D pointFinderArc = new Arc2D.Double(arcPlotArea, angle, 0,
				Arc2D.OPEN);
		Point2D newPoint = pointFinderArc.getEndPoint();

		// Width plus twice x is twice the centre x, so boundsX / 2 and boundsY / 2 are the centre.
		// For an area at (50, 50) of 300 by 300 the centre is (200, 200) and the tolerance is 800
		// / 600, about 1.3 pixels.
		double boundsX = Math.round(arcPlotArea.getWidth()
				+ arcPlotArea.getX() * 2);
		double boundsY = Math.round(arcPlotArea.getHeight()
				+ arcPlotArea.getY() * 2);

		// tolerance is used to find the center point (left and right)
		double tolerance = (boundsX + boundsY) / 600;

		// Left of centre, the label's right edge is set gap pixels left of the point. Right of
		// centre, its left edge is gap pixels right. Near the centre it is centred on the point.
		// The vertical step below does the same above and below.
		if (Math.round(newPoint.getX()) < boundsX / 2 - tolerance)
			// move to the left and stop overlapping
			newPoint.setLocation(newPoint.getX() - sizeX - gap, newPoint.getY());
		else if (Math.round(newPoint.getX()) > boundsX / 2 + tolerance)
			// move to the right and stop overlapping
			newPoint.setLocation(newPoint.getX() + gap, newPoint.getY());
		else
			// push the label to the middle
			newPoint.setLocation(newPoint.getX() - sizeX / 2, newPoint.getY());

		if (Math.round(newPoint.getY()) < boundsY / 2 - tolerance)
			// move to the top of the leading edge and stop overlapping
			newPoint.setLocation(newPoint.getX(), newPoint.getY() - sizeY - gap);
		else if (Math.round(newPoint.getY()) > boundsY / 2 + tolerance)
			// move to the bottom of the leading edge and stop overlapping
			newPoint.setLocation(newPoint.getX(), newPoint.getY() + gap);
		else
			// push the label to the center
			newPoint.setLocation(newPoint.getX(), newPoint.getY() - sizeY / 2);

		// stop labels from going minus numbers
		if (newPoint.getX() < 10)
			newPoint.setLocation(10, newPoint.getY());
		// Both coordinates are clamped to at least 10 so labels do not start off the top or left
		// edge.
		if (newPoint.getY() < 10)
			newPoint.setLocation(newPoint.getX(), 10);

		return newPoint;
	}
	
	/**
	 * Position of a tick label in whole pixels, kept until all bands are drawn.
	 */
	private class TickLabel {
		private int x;
		private int y;
		private String text;
		
		public TickLabel(int x, int y, String text){
			this.x = x;
			this.y = y;
			this.text = text;
		}
	}
	
	/**
	 * value is in data units and is mapped to a radius like a tick.
	 */
	private class ReferenceLine {
		private double value;
		private Color color;
		private String label;
		
		public ReferenceLine(double value, Color color, String label){
			this.value = value;
			this.color = color;
			this.label = label;
		}
	}
	
	/**
	 * Add reference line for given value.
	 * @param value
	 */
	public void addRefLine(double value, Color color, String label) {
		// Lines are drawn on every later draw. Only setInitial removes them, and it also clears
		// opacities and label colours.
		refLines.add(new ReferenceLine(value, color, label));		
	}
	
	/**
	 * Set series opacity.
	 * Use in addition to setForeGroundAlpha() to allow coloured overlaps.
	 * <br>Set as double to use a float in AlphaComposite that allows 
	 * more values in range 0-1
	 * @param val double between 0-1 where 1 is non-transparent
	 */
	public void setSeriesOpacity(int series, double val) {
		// series is the series index drawRadarPoly uses. val is not checked here; AlphaComposite
		// rejects values outside 0 to 1 when a filled web is drawn.
		seriesOpacities.put(series, val);
	}
	
	public DecimalFormat getTickDecimalFormat() {
		return tickDecimalFormat;
	}
	public void setTickDecimalFormat(DecimalFormat tickDecimalFormat) {
		this.tickDecimalFormat = tickDecimalFormat;
	}
	public Boolean getShowBands() {
		return showBands;
	}
	public void setShowBands(Boolean showBands) {
		// null is allowed and means no bands.
		this.showBands = showBands;
	}
	public Color getBandColour() {
		return bandColour;
	}
	public void setBandColour(Color bandColour) {
		this.bandColour = bandColour;
	}
	public Boolean getShowGridLines() {
		return showGridLines;
	}
	public void setShowGridLines(Boolean showGridLines) {
		this.showGridLines = showGridLines;
	}
	public Boolean getShowTicks() {
		return showTicks;
	}
	public void setShowTicks(Boolean showTicks) {
		// Must not be null when drawing, since draw unboxes it. The same holds for showGridLines
		// and showLabels.
		this.showTicks = showTicks;
	}
	public Boolean getShowLabels() {
		return showLabels;
	}
	public void setShowLabels(Boolean showLabels) {
		this.showLabels = showLabels;
	}
	public Map<String, Color> getLabelColors() {
		// Live, insertion-ordered map keyed by category label as produced by the label generator.
		// A category with an entry gets a coloured arc outside the rim and more room for its
		// label.
		return labelColors;
	}
	
	public double getMinValue() {
		return minValue;
	}
	
	public void setMinValue(double minValue) {
		// Overwritten on each draw while startAtLowVal is set.
		this.minValue = minValue;
	}
	
	/**
	 * If set then use as tick interval
	 * @return unit value to use in calculations
	 */
	public double getUnit() {
		return unit;
	}
	
	/**
	 * 
	 * @param unit value to use as tick interval
	 */
	public void setUnit(double unit) {
		// 0 means the step is chosen automatically. A negative unit gives no ticks.
		this.unit = unit;
	}

	public boolean isStartAtLowVal() {
		return startAtLowVal;
	}

	public void setStartAtLowVal(boolean startAtLowVal) {
		this.startAtLowVal = startAtLowVal;
	}

	public void setEndAtHighVal(boolean endAtHigh) {
		// Only matters while the maximum is -1, when updateMaxValue decides whether to round it
		// up.
		this.endAtHighVal = endAtHigh;
	}
}
