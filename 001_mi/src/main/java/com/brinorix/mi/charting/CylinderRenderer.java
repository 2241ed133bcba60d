/*
 * Renders each category value as a cylinder on a JFreeChart category plot. drawItem traces the
 * body and end ellipse, then draws the outline, the item label and the hotspot entity. Every fill
 * comes from getItemPaint, which tries the conditional colour controller, the per-series alerts
 * registered by addAlert, the colour range controller and then the series paint. Optional
 * per-series gradient transformers, kept in a list indexed by series, reshape gradient fills for
 * bars and legend swatches. The two colour controller setters replace the plot's legend, so the
 * renderer must already belong to a plot when they are called.
 */
package com.brinorix.mi.charting;

import com.brinorix.mi.data.ReportAlertBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.AbstractCategoryDataset;
import com.brinorix.mi.util.ComparativeConditionalValueData;
import com.brinorix.util.UtilString;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jfree.chart.LegendItem;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.CategoryItemEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.labels.CategoryItemLabelGenerator;
import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer3D;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.data.category.CategoryDataset;
import org.jfree.text.TextUtilities;
import org.jfree.ui.GradientPaintTransformer;
import org.jfree.ui.RectangleEdge;

public class CylinderRenderer extends BarRenderer3D implements CustomCategoryRenderer {

    /**
     * Alert lists keyed by series index; the order of addAlert calls is the order in which alerts
     * are tried, and the first one that yields a colour wins.
     */
    Map<Integer, ArrayList<AlertSettings>> seriesAlerts;
    ArrayList<AlertSettings> alerts;
    private boolean active;
    /**
     * Indexed by series; entries created by padding hold null, which means that series falls back
     * to the renderer-wide transformer.
     */
    private ArrayList<GradientPaintTransformer> gradientTransformers;
    /**
     * Handed to every alert evaluation; the (xOffset, yOffset) constructor leaves it null.
     */
    private ReportWrapperBean reportBean;
    private ColourRangeController colourRangeController;
    private ColourConditionalController colourConditionalController;

    /**
     * Uses the superclass default depth offsets.
     */
    public CylinderRenderer(ReportWrapperBean rb) {
        super();
        this.reportBean = rb;
        seriesAlerts = new HashMap<Integer, ArrayList<AlertSettings>>();
        alerts = new ArrayList();
        active = true;
        gradientTransformers = new ArrayList<GradientPaintTransformer>();
    }

    @SuppressWarnings("unchecked")
    public CylinderRenderer(double xOffset, double yOffset) {
        super(xOffset, yOffset);
        seriesAlerts = new HashMap();
        alerts = new ArrayList();
        active = true;
        gradientTransformers = new ArrayList<GradientPaintTransformer>();
    }

    /**
     * Pads the list with nulls up to the requested index before storing. For example, with one
     * entry and series 3, indices 1 to 3 are added as null and index 3 is then replaced by t.
     */
    public void setSeriesGradientPaintTransformer(int series, GradientPaintTransformer t) {
        if (gradientTransformers.size() < series + 1) {
            int size = gradientTransformers.size();
            for (int i = size; i < series + 1; i++) {
                gradientTransformers.add(null);
            }
        }
        this.gradientTransformers.set(series, t);
    }

    /**
     * Returns null for any series beyond the list, which drawItem and getLegendItem treat as
     * having no series transformer.
     */
    public GradientPaintTransformer getSeriesGradientPaintTransformer(int series) {
        if (series >= gradientTransformers.size()) {
            return null;
        }
        return this.gradientTransformers.get(series);
    }

    /**
     * Builds a filled legend swatch with no line shape for a visible series. Returns null when the
     * renderer has no plot or the series is hidden or excluded from the legend. The series
     * gradient transformer is attached so the swatch's gradient is oriented like the bars.
     */
    public LegendItem getLegendItem(int datasetIndex, int series) {
        CategoryPlot cp = getPlot();
        if (cp == null) {
            return null;
        }
        if ((isSeriesVisible(series)) && (isSeriesVisibleInLegend(series))) {
            CategoryDataset dataset = cp.getDataset(datasetIndex);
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
            Paint outlinePaint = lookupSeriesOutlinePaint(series);
            Stroke outlineStroke = lookupSeriesOutlineStroke(series);

            LegendItem item = new LegendItem(label, description, toolTipText, urlText, true, shape, true, paint, isDrawBarOutline(), outlinePaint, outlineStroke, false, new Line2D.Float(), new BasicStroke(1.0F), Color.black);

            item.setLabelFont(lookupLegendTextFont(series));
            Paint labelPaint = lookupLegendTextPaint(series);
            if (labelPaint != null) {
                item.setLabelPaint(labelPaint);
            }
            item.setDataset(dataset);
            item.setDatasetIndex(datasetIndex);
            item.setSeriesKey(dataset.getRowKey(series));
            item.setSeriesIndex(series);
            if ((series < this.gradientTransformers.size()) && (this.gradientTransformers.get(series) != null)) {
                item.setFillPaintTransformer(this.gradientTransformers.get(series));
            }
            return item;
        }
        return null;

    }

    /**
     * Draws one cylinder: converts the bar's start and end values to pixels and traces the body
     * and end ellipse, using the depth offsets as the ellipse thickness. It then fills and
     * outlines them, adds the label and, when rendering info is collected, a hotspot entity.
     */
    public void drawItem(Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot, CategoryAxis domainAxis, ValueAxis rangeAxis, CategoryDataset dataset, int row, int column, int pass) {
        // A missing value draws nothing and registers no entity.
        Number dataValue = dataset.getValue(row, column);
        if (dataValue == null) {
            return;
        }

        double value = dataValue.doubleValue();

        // The drawable area shrinks by the depth offsets so the ellipses that stick out past the
        // bar ends stay inside the data area.
        Rectangle2D.Double rect = new Rectangle2D.Double(dataArea.getX(), dataArea.getY() + getYOffset(), dataArea.getWidth() - getXOffset(), dataArea.getHeight() - getYOffset());

        PlotOrientation orientation = plot.getOrientation();

        // Inherited calculation of where the bar starts along the category axis.
        double barW0 = calculateBarW0(plot, orientation, rect, domainAxis, state, row, column);

        // Inherited calculation of the bar's two range-axis values; null means the bar lies wholly
        // outside the visible axis range.
        double[] barL0L1 = calculateBarL0L1(value);
        if (barL0L1 == null) {
            return;
        }

        RectangleEdge barBase = plot.getRangeAxisEdge();
        float rectStart = (float) rangeAxis.valueToJava2D(barL0L1[0], rect, barBase);

        float rectLength = (float) rangeAxis.valueToJava2D(barL0L1[1], rect, barBase);

        double rectBreadth = state.getBarWidth();

        // Taking the minimum and the absolute difference makes the shape independent of value sign
        // and axis direction; pixels 250 and 180 give rectX 180 and rectSpan 70.
        float rectX = Math.min(rectStart, rectLength);
        float rectSpan = Math.abs(rectLength - rectStart);

        GeneralPath verticalLine = new GeneralPath();

        GeneralPath outline = new GeneralPath();

        Arc2D frontStart = new Arc2D.Double();

        Ellipse2D end = null;

        // Horizontal bars: one body edge runs along barW0, and the left half of an ellipse, swept
        // from 90° through 180°, closes the far end. The cap is the full ellipse at that same end,
        // xOffset wide. With rectX 100, rectSpan 50 and xOffset 8, the edge runs from x 104 to 154
        // and the cap box spans x 150 to 158.
        if (orientation == PlotOrientation.HORIZONTAL) {
            verticalLine.moveTo((float) (rectX + getXOffset() / 2), (float) barW0);
            verticalLine.lineTo((float) (rectX + rectSpan + getXOffset() / 2), (float) barW0);

            frontStart = new Arc2D.Double((rectX + rectSpan), barW0, getXOffset(), rectBreadth, 90, 180, Arc2D.OPEN);

            verticalLine.append(frontStart, true);

            verticalLine.lineTo((float) (rectX + getXOffset() / 2), (float) (barW0 + rectBreadth));
            Arc2D backStart = new Arc2D.Double((rectX), barW0, getXOffset(), rectBreadth, 270, -180, Arc2D.OPEN);

            verticalLine.append(backStart, true);

            outline.append(verticalLine.getPathIterator(null), false);

            // Closing after the arcs makes the body one fillable shape that also serves as the
            // gradient target, the outline and the entity area.
            verticalLine.closePath();

            end = new Ellipse2D.Double((rectX + rectSpan), barW0, getXOffset(), rectBreadth);

        } else {
            // Vertical bars: the two sides run between the pixel ends shifted up by half of
            // yOffset. The lower half-ellipse closes the rectX + rectSpan end, and the cap ellipse
            // sits at the rectX end. With rectX 100, rectSpan 50 and yOffset 8, the sides run from
            // y 96 to 146, the lower arc's box spans y 142 to 150 and the cap spans y 92 to 100.
            verticalLine.moveTo((float) barW0, (float) (rectX - getYOffset() / 2));
            verticalLine.lineTo((float) barW0, (float) (rectX + rectSpan - getYOffset() / 2));

            frontStart = new Arc2D.Double((barW0), (rectX + rectSpan) - getYOffset(), rectBreadth, getYOffset(), 180, 180, Arc2D.OPEN);

            verticalLine.append(frontStart, true);

            verticalLine.lineTo((float) (barW0 + rectBreadth), (float) (rectX - getYOffset() / 2));
            Arc2D backStart = new Arc2D.Double((barW0), (rectX - getYOffset()), rectBreadth, getYOffset(), 0, -180, Arc2D.OPEN);

            verticalLine.append(backStart, true);

            outline.append(verticalLine.getPathIterator(null), false);

            verticalLine.closePath();

            end = new Ellipse2D.Double((barW0), (rectX - getYOffset()), rectBreadth, getYOffset());

        }

        // The colour rules of getItemPaint are resolved before any gradient is applied.
        Paint itemPaint = getItemPaint(row, column);

        // A series transformer takes precedence over the renderer-wide one. Either is applied only
        // when the paint is a GradientPaint, and it is fitted to the body shape.
        GradientPaintTransformer t = getSeriesGradientPaintTransformer(row);
        GradientPaintTransformer t2 = getGradientPaintTransformer();
        if ((getSeriesGradientPaintTransformer(row) != null) && ((itemPaint instanceof GradientPaint))) {
            GradientPaint gp = (GradientPaint) itemPaint;
            itemPaint = t.transform(gp, verticalLine);
        } else {
            if ((t2 != null) && ((itemPaint instanceof GradientPaint))) {
                GradientPaint gp = (GradientPaint) itemPaint;
                itemPaint = t2.transform(gp, verticalLine);
            }
        }

        g2.setPaint(itemPaint);
        g2.fill(verticalLine);
        // Filling the cap with the gradient's second colour shows the end colour rather than
        // repeating the gradient across the small ellipse.
        if ((itemPaint instanceof GradientPaint)) {
            g2.setPaint(((GradientPaint) itemPaint).getColor2());
        }
        if (end != null) {
            g2.fill(end);
        }
        // Outlines are skipped for bars 3 pixels wide or narrower.
        if ((isDrawBarOutline()) && (state.getBarWidth() > 3.0D)) {
            g2.setStroke(getItemOutlineStroke(row, column));

            g2.setPaint(getItemOutlinePaint(row, column));
            g2.draw(verticalLine);

            if (end != null) {
                g2.draw(end);
            }
        }
        CategoryItemLabelGenerator generator = null;

        Rectangle2D rect2 = null;
        // The label box comes from the drawn shape. Horizontally, the body bounds are moved down
        // by a quarter of their height. Vertically, a box widened by xOffset on each side and
        // lifted by three yOffsets is used; for barW0 40, bar width 20 and xOffset 8 it spans x 32
        // to 68.
        if (orientation == PlotOrientation.HORIZONTAL) {
            rect2 = verticalLine.getBounds2D();
            rect2.setRect(rect2.getX(), rect2.getY() + rect2.getHeight() / 4.0D, rect2.getWidth(), rect2.getHeight());
        } else {
            rect2 = new Rectangle2D.Double(barW0 - getXOffset(), rectX - getYOffset() * 3.0D, state.getBarWidth() + getXOffset() * 2.0D, verticalLine.getBounds2D().getHeight());
        }

        generator = getItemLabelGenerator(row, column);
        if ((generator != null) && (isItemLabelVisible(row, column))) {
            // The sign of the value picks the positive or negative label position.
            drawItemLabel(g2, dataset, row, column, plot, generator, rect2, value < 0.0D);
        }
        // Entities are built only when the caller supplied rendering info; the body shape becomes
        // the clickable and tooltip area.
        if (state.getInfo() != null) {
            EntityCollection entities = state.getEntityCollection();
            if (entities != null) {
                String tip = null;
                CategoryToolTipGenerator tipster = getToolTipGenerator(row, column);
                if (tipster != null) {
                    tip = tipster.generateToolTip(dataset, row, column);
                }
                String url = null;
                if (getItemURLGenerator(row, column) != null) {
                    url = getItemURLGenerator(row, column).generateURL(dataset, row, column);
                }
                CategoryItemEntity entity = new CategoryItemEntity(verticalLine, tip, url, dataset, dataset.getRowKey(row), dataset.getColumnKey(column));

                entities.add(entity);
            }
        }
    }

    /**
     * The colour comes from the alert's colour code and defaults to green when the code resolves
     * to no colour. The settings are appended to the series list, which is created on first use,
     * so duplicates are kept and tried in insertion order.
     */
    @SuppressWarnings("unchecked")
    public void addAlert(Integer series, ReportAlertBean bean) {
        Color colour = UtilString.getColour(bean.getColourCode());
        if (colour == null) {
            colour = Color.green;
        }
        AlertSettings settings = new AlertSettings(colour, bean);

        ArrayList<AlertSettings> list = (ArrayList) seriesAlerts.get(series);
        if (list == null) {
            list = new ArrayList();
            seriesAlerts.put(series, list);
        }
        list.add(settings);
    }

    /**
     * Returns the first colour the conditional controller matches for the item's colour value, or
     * null. With comparison values, each is tried in order together with its position, and the
     * first match wins; without them a single-value lookup is used. The plot's dataset must be an
     * AbstractCategoryDataset here.
     */
    private Color conditionalColour(int series, int item) {
        Object value = null;
        Color matchedColor = null;

        if (getColourConditionalController() != null) {

            value = ((AbstractCategoryDataset) getPlot().getDataset()).getColourValue(series, item);

            if (value != null) {

                // comparison values;
                Collection<ComparativeConditionalValueData> compVals = ((AbstractCategoryDataset) getPlot().getDataset()).getComparisonValues(series, item);
                if (compVals != null) {
                    int pos = 0;
                    for (ComparativeConditionalValueData val : compVals) {
                        matchedColor = getColourConditionalController().getColorForVal(value, val.getVal1(), val.getVal2(), pos);
                        if (matchedColor != null) {
                            return matchedColor;
                        }
                        pos++;
                    }
                } else {
                    matchedColor = getColourConditionalController().getColorForVal(value);
                }
            }
        }
        return matchedColor;
    }

    /**
     * Evaluates the series alerts against the item's plotted dataset value and returns the first
     * non-null colour. Returns null when there are no alerts or none fires. Comparison values are
     * looked up only for AbstractCategoryDataset instances.
     */
    private Color alertColour(int series, int item, ArrayList<AlertSettings> sets) {
        Color colour = null;
        Number value = getPlot().getDataset().getValue(series, item);
        Collection<ComparativeConditionalValueData> compValues = null;
        if (getPlot().getDataset() instanceof AbstractCategoryDataset) {
            compValues = ((AbstractCategoryDataset) getPlot().getDataset()).getComparisonValues(series, item);
        }
        if (sets != null) {
            if (compValues != null) {
                Iterator<ComparativeConditionalValueData> iter = compValues.iterator();
                // each alert is paired with the comparison value at the same position; first match wins
                for (AlertSettings set : sets) {
                    ComparativeConditionalValueData cvd = iter.next();
                    colour = set.calculateAlert(value, reportBean, cvd);
                    if (colour != null) {
                        return colour;
                    }
                }
            } else {
                // Without comparison values, each alert is evaluated on the value alone.
                for (AlertSettings set : sets) {
                    colour = set.calculateAlert(value, this.reportBean, null);
                    if (colour != null) {
                        return colour;
                    }
                }
            }
        }
        return colour;
    }

    /**
     * A conditional-controller match wins outright. Otherwise, a series with no alerts gets a
     * colour-range colour for a numeric colour value, or else the series paint. A series with
     * alerts gets the first matching alert, then the range colour (only when no conditional
     * controller is set), then the series paint.
     */
    public Paint getItemPaint(int series, int item) {
        if (colourConditionalController != null) {
            Color alertColour = conditionalColour(series, item);
            if (alertColour != null) {
                return alertColour;
            }
        }

        // Integer keys compare by value, so this finds the lists stored by addAlert for the same
        // series number.
        Object seriesKey = new Integer(series);
        ArrayList<AlertSettings> seriesAlerts = (ArrayList) this.seriesAlerts.get(seriesKey);

        if (seriesAlerts == null) {
            if (getColourRangeController() != null) {
                Object val = ((AbstractCategoryDataset) this.getPlot().getDataset()).getColourValue(series, item);
                if ((val != null) && (val instanceof Number)) {
                    BigDecimal b = null;
                    if ((val instanceof BigDecimal)) {
                        b = (BigDecimal) val;
                    } else {
                        // Non-BigDecimal numbers go through their string form, so a Double 2.5
                        // becomes BigDecimal 2.5 rather than its exact binary expansion.
                        b = new BigDecimal(val.toString());
                    }
                    return getColourRangeController().getColorForVal(b);
                }
            }
            return getSeriesPaint(series);
        }

        Object value = null;

        AbstractCategoryDataset dataset = null;

        // With a conditional controller, the null check below uses the colour value instead of the
        // plotted value; alertColour itself always evaluates the plotted value.
        if (this.getColourConditionalController() == null) {
            value = this.getPlot().getDataset().getValue(series, item);
        } else {
            value = ((AbstractCategoryDataset) this.getPlot().getDataset()).getColourValue(series, item);
        }

        Object detailValue = null;

        if (this.getPlot().getDataset() instanceof AbstractCategoryDataset) {
            dataset = (AbstractCategoryDataset) this.getPlot().getDataset();
            detailValue = dataset.getComparisonValue(series, item);
        }

        // A null value skips the alerts entirely and falls through to the range colour or the
        // series paint.
        if (value != null) {
            Color alertColour = alertColour(series, item, seriesAlerts);

            if (alertColour != null) {
                return alertColour;
            }
        }

        // When a conditional controller is set, reaching here means it found no match, and the
        // range controller is not consulted.
        if ((getColourRangeController() != null) && (getColourConditionalController() == null)) {
            Object val = ((AbstractCategoryDataset) this.getPlot().getDataset()).getColourValue(series, item);
            if ((val != null) && (val instanceof Number)) {
                BigDecimal b = null;
                if ((val instanceof BigDecimal)) {
                    b = (BigDecimal) val;
                } else {
                    b = new BigDecimal(val.toString());
                }
                return getColourRangeController().getColorForVal(b);
            }
        }

        return getSeriesPaint(series);

    }

    /**
     * Draws the generated label at a point on barBounds, chosen from the positive or negative
     * label position; a null label draws nothing.
     */
    protected void drawItemLabel(Graphics2D g2, CategoryDataset dataset, int row, int column, CategoryPlot plot, CategoryItemLabelGenerator generator, Rectangle2D barBounds, boolean negative) {
        String label = generator.generateLabel(dataset, row, column);
        if (label == null) {
            return;
        }
        Font labelFont = getItemLabelFont(row, column);
        g2.setFont(labelFont);
        g2.setPaint(getItemLabelPaint(row, column));
        ItemLabelPosition position = null;
        if (!negative) {
            position = getPositiveItemLabelPosition(row, column);
        } else {
            position = getNegativeItemLabelPosition(row, column);
        }

        Point2D anchorPoint = anchorPoint(position.getItemLabelAnchor(), barBounds, plot.getOrientation());

        if (isInsideAnchor(position.getItemLabelAnchor())) {
            TextUtilities.calculateRotatedStringBounds(label, g2, (float) anchorPoint.getX(), (float) anchorPoint.getY(), position.getTextAnchor(), position.getAngle(), position.getRotationAnchor());
        }
        if (position != null) {
            TextUtilities.drawRotatedString(label, g2, (float) anchorPoint.getX(), (float) anchorPoint.getY(), position.getTextAnchor(), position.getAngle(), position.getRotationAnchor());
        }
    }

    /**
     * True for CENTER and the twelve INSIDE anchors.
     */
    private boolean isInsideAnchor(ItemLabelAnchor anchor) {
        return (ItemLabelAnchor.CENTER == anchor) || (ItemLabelAnchor.INSIDE1 == anchor) || (ItemLabelAnchor.INSIDE2 == anchor) || (ItemLabelAnchor.INSIDE3 == anchor) || (ItemLabelAnchor.INSIDE4 == anchor) || (ItemLabelAnchor.INSIDE5 == anchor) || (ItemLabelAnchor.INSIDE6 == anchor) || (ItemLabelAnchor.INSIDE7 == anchor) || (ItemLabelAnchor.INSIDE8 == anchor) || (ItemLabelAnchor.INSIDE9 == anchor) || (ItemLabelAnchor.INSIDE10 == anchor) || (ItemLabelAnchor.INSIDE11 == anchor) || (ItemLabelAnchor.INSIDE12 == anchor);
    }

    /**
     * Maps a clock-face anchor to a point on the bar bounds: INSIDE positions are pulled inward by
     * the item label anchor offset and OUTSIDE positions pushed outward. For a bar at x 10 with
     * width 40 and offset 2, INSIDE3 gives x 48 and OUTSIDE3 gives x 52, both at the vertical
     * centre.
     */
    private Point2D anchorPoint(ItemLabelAnchor anchor, Rectangle2D bar, PlotOrientation orientation) {

        Point2D result = null;

        double offset = getItemLabelAnchorOffset();

        double leftOuter = bar.getX() - offset;

        double left = bar.getX();
        double leftInner = bar.getX() + offset;

        double centerX = bar.getCenterX();
        double rightInner = bar.getMaxX() - offset;
        double right = bar.getMaxX();
        double rightOuter = bar.getMaxX() + offset;

        double bottomOuter = bar.getMaxY() + offset;
        double bottom = bar.getMaxY();
        double bottomInner = bar.getMaxY() - offset;

        double centerY = bar.getCenterY();

        double topInner = bar.getMinY() + offset;
        double top = bar.getMinY();
        double topOuter = bar.getMinY() - offset;

        if (anchor == ItemLabelAnchor.CENTER) {
            result = new Point2D.Double(centerX, centerY);
        } else if (anchor == ItemLabelAnchor.INSIDE1) {
            result = new Point2D.Double(rightInner, topInner);
        } else if (anchor == ItemLabelAnchor.INSIDE2) {
            result = new Point2D.Double(rightInner, topInner);
        } else if (anchor == ItemLabelAnchor.INSIDE3) {
            result = new Point2D.Double(rightInner, centerY);
        } else if (anchor == ItemLabelAnchor.INSIDE4) {
            result = new Point2D.Double(rightInner, bottomInner);
        } else if (anchor == ItemLabelAnchor.INSIDE5) {
            result = new Point2D.Double(rightInner, bottomInner);
        } else if (anchor == ItemLabelAnchor.INSIDE6) {
            result = new Point2D.Double(centerX, bottomInner);
        } else if (anchor == ItemLabelAnchor.INSIDE7) {
            result = new Point2D.Double(leftInner, bottomInner);
        } else if (anchor == ItemLabelAnchor.INSIDE8) {
            result = new Point2D.Double(leftInner, bottomInner);
        } else if (anchor == ItemLabelAnchor.INSIDE9) {
            result = new Point2D.Double(leftInner, centerY);
        } else if (anchor == ItemLabelAnchor.INSIDE10) {
            result = new Point2D.Double(leftInner, topInner);
        } else if (anchor == ItemLabelAnchor.INSIDE11) {
            result = new Point2D.Double(leftInner, topInner);
        } else if (anchor == ItemLabelAnchor.INSIDE12) {
            result = new Point2D.Double(centerX, topInner);
        } else if (anchor == ItemLabelAnchor.OUTSIDE1) {
            result = new Point2D.Double(right, topOuter);
        } else if (anchor == ItemLabelAnchor.OUTSIDE2) {
            result = new Point2D.Double(rightOuter, top);
        } else if (anchor == ItemLabelAnchor.OUTSIDE3) {
            result = new Point2D.Double(rightOuter, centerY);
        } else if (anchor == ItemLabelAnchor.OUTSIDE4) {
            result = new Point2D.Double(rightOuter, bottom);
        } else if (anchor == ItemLabelAnchor.OUTSIDE5) {
            result = new Point2D.Double(right, bottomOuter);
        } else if (anchor == ItemLabelAnchor.OUTSIDE6) {
            result = new Point2D.Double(centerX, bottomOuter);
        } else if (anchor == ItemLabelAnchor.OUTSIDE7) {
            result = new Point2D.Double(left, bottomOuter);
        } else if (anchor == ItemLabelAnchor.OUTSIDE8) {
            result = new Point2D.Double(leftOuter, bottom);
        } else if (anchor == ItemLabelAnchor.OUTSIDE9) {
            result = new Point2D.Double(leftOuter, centerY);
        } else if (anchor == ItemLabelAnchor.OUTSIDE10) {
            result = new Point2D.Double(leftOuter, top);
        } else if (anchor == ItemLabelAnchor.OUTSIDE11) {
            result = new Point2D.Double(left, topOuter);
        } else if (anchor == ItemLabelAnchor.OUTSIDE12) {
            result = new Point2D.Double(centerX, topOuter);
        }

        return result;
    }

    @Override
    public ColourRangeController getColourRangeController() {
        return this.colourRangeController;
    }

    /**
     * Replaces the plot legend with fixed items built from the range's colours, bottom and top,
     * formatted with currFormat; getPlot must be non-null whenever a controller is given. Passing
     * null clears the controller but leaves the existing legend items in place.
     */
    @Override
    public void setColourRangeController(ColourRangeController colourRangeController, NumberFormat currFormat) {
        this.colourRangeController = colourRangeController;
        if (this.colourRangeController != null) {
            DivergentLegendItemSource legendSource = new DivergentLegendItemSource(colourRangeController.getColours(), colourRangeController.getRangeBottom(), colourRangeController.getRangeTop(), currFormat);
            getPlot().setFixedLegendItems(legendSource.getLegendItems());
        }
    }

    /**
     * Replaces the plot legend with square swatches for the conditional colours. Like the range
     * setter, it needs an attached plot and leaves the legend untouched when given null.
     */
    @Override
    public void setColourConditionalController(ColourConditionalController colourConditionalController) {
        this.colourConditionalController = colourConditionalController;
        if (this.colourConditionalController != null) {
            ConditionalLegendItemSource itemSource = new ConditionalLegendItemSource(colourConditionalController.getColours(), ConditionalLegendItemSource.Style.SQUARE);
            getPlot().setFixedLegendItems(itemSource.getLegendItems());
        }
    }

    @Override
    public ColourConditionalController getColourConditionalController() {
        return this.colourConditionalController;
    }
}
