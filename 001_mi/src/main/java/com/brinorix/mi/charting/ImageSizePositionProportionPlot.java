package com.brinorix.mi.charting;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.data.general.PieDataset;
import org.jfree.text.TextUtilities;

/**
 * Deriving from the ImageSizeProportionPlot, this created to display an axis with min and max value
 */
public class ImageSizePositionProportionPlot extends ImageSizeProportionPlot
{
    /** Flag indicating if we have to display the axis or not */
    private boolean hasAxis = false;
    /** Font to use for the axis */
    private Font axisFont = new Font("SansSerif", Font.PLAIN, 12);
    /** Color to use for the axis */
    private Color axisColor = Color.black;

    /**
     * Default constructor
     * 
     * @param data
     */
    public ImageSizePositionProportionPlot(PieDataset data)
    {
        // The dataset, fonts, colours, image and secondary labels come from
        // ImageSizeProportionPlot. Only draw is replaced.
        super(data);
    }

    /**
     * Drawing the plot
     * 
     * @param g2
     *            Graphics 2D object
     * 
     * @param plotArea
     *            Area available for drawing
     * 
     * @param anchor
     *            Anchor point, not used
     * 
     * @param parentState
     *            Parent's state, not used
     * 
     * @param info
     *            Information about plot
     */
    @Override
    public void draw(Graphics2D g2, Rectangle2D plotArea, Point2D anchor, PlotState parentState, PlotRenderingInfo info)
    {
        // Draw parent background image
        super.drawBackgroundImage(g2, plotArea);

        // Number of items to display
        int size = this.dataset.getKeys().size();
        double slotWidth = plotArea.getWidth() / (size);
        // offset is a full slot here, unlike the parent, where the first label sits half a slot
        // in.
        double offset = slotWidth;

        EntityCollection entities = (info != null) ? info.getOwner().getEntityCollection() : null;

        int nbCategoryLabels = 0;
        int labelOffset = 0;

        // Calculate labels font height if we have secondary labels
        g2.setFont(this.secondaryLabelFont);
        if (this.hasSecondaryLabels)
        {
            // This reserves one line of the secondary label font plus GAP above the bars.
            labelOffset = g2.getFontMetrics().getHeight() + GAP;
        }

        g2.setFont(this.categoryFont);
        g2.setColor(this.categoryFontColor);

        // If we don't have any image, display an error
        if (this.image == null)
        {
            // The error exits before the axis and bars are drawn. The background image has already
            // been painted.
            this.drawError(g2, plotArea);
            return;
        }

        FontMetrics fm = g2.getFontMetrics();
        double maxVal = Double.MIN_VALUE;
        double minVal = Double.MAX_VALUE;
        double maxWidth = Double.MIN_VALUE;

        String minLabel = "";
        String maxLabel = "";

        // Find max and min values, as well as max label width
        for (Object key : this.dataset.getKeys())
        {
            Number tmp = this.dataset.getValue((Comparable) key);

            if (tmp.doubleValue() > maxVal)
            {
                maxVal = tmp.doubleValue();
                // The axis end labels are the secondary labels of the largest and smallest values.
                // Ties keep the first key found, and a key missing from keyToLabelMap gives null.
                maxLabel = this.keyToLabelMap.get(key.toString());
            }

            if (tmp.doubleValue() < minVal)
            {
                minVal = tmp.doubleValue();
                minLabel = this.keyToLabelMap.get(key.toString());
            }

            if (fm.stringWidth(key.toString()) > maxWidth)
            {
                // maxWidth is the widest key in the category font. Keys are drawn rotated below
                // the bars, so this much height is reserved for them.
                maxWidth = fm.stringWidth(key.toString());
            }
        }

        int verticalAxisLocation = 0;

        // Update font
        g2.setFont(this.axisFont);
        // From here on, fm measures the axis font used for the end labels.
        fm = g2.getFontMetrics();

        // If we have to display the axis
        if (this.hasAxis)
        {
            // Size of text
            int textHeight = fm.getHeight();

            // Margin before text
            int topMargin = 10;

            // Size of tick above text
            int tickHeight = 4;

            // If we have some values
            if ((minLabel != null) && (maxLabel != null))
            {
                // We use them
                verticalAxisLocation += textHeight;
            }

            // Calculate where the axis should be located
            verticalAxisLocation += topMargin;
            // The axis sits one label line (when both labels exist) plus the 10-pixel margin plus
            // GAP below the top. For example, a 15-pixel line gives 35. The block then adds margin
            // and tick height, reaching 49.
            verticalAxisLocation += GAP;

            // Update stroke
            g2.setStroke(new BasicStroke(3));
            // Update color
            g2.setColor(this.axisColor);
            // Set axis font
            g2.setFont(this.axisFont);

            // Size of min label
            int minLabelWidth = 0;

            // If min label is not null
            if (minLabel != null)
            {
                // We calculate its size
                minLabelWidth = fm.stringWidth(minLabel);

                // And we display it
                g2.drawString(minLabel, (int) (plotArea.getX() + GAP), (int) plotArea.getY() + verticalAxisLocation - topMargin);
            }

            // Display tick mark for min
            g2.drawLine((int) (plotArea.getX() + GAP) + (minLabelWidth / 2), (int) plotArea.getY() + verticalAxisLocation + tickHeight,
                    (int) (plotArea.getX() + GAP) + (minLabelWidth / 2), (int) plotArea.getY() + verticalAxisLocation - topMargin + tickHeight);

            // Display tick mark for average
            g2.drawLine((int) plotArea.getCenterX(), (int) plotArea.getY() + verticalAxisLocation + tickHeight,
                    (int) plotArea.getCenterX(), (int) plotArea.getY() + verticalAxisLocation - (topMargin / 2)
                            + tickHeight);

            // Max label width
            int maxLabelWidth = 0;

            // If max label is not null
            if (maxLabel != null)
            {
                // We calculate its size
                maxLabelWidth = fm.stringWidth(maxLabel);
                // And we display it
                g2.drawString(maxLabel, (int) (plotArea.getMaxX() - GAP) - maxLabelWidth, (int) plotArea.getY() + verticalAxisLocation - topMargin);
            }

            // Display tick mark for max
            g2.drawLine((int) (plotArea.getMaxX() - GAP) - (maxLabelWidth / 2), (int) plotArea.getY() + verticalAxisLocation + tickHeight,
                    (int) (plotArea.getMaxX() - GAP) - (maxLabelWidth / 2), (int) plotArea.getY() + verticalAxisLocation - topMargin + tickHeight);

            // Display axis line
            g2.drawLine((int) plotArea.getX() + GAP + (minLabelWidth / 2), (int) plotArea.getY() + verticalAxisLocation + tickHeight,
                    (int) plotArea.getMaxX() - GAP - (maxLabelWidth / 2), (int) plotArea.getY() + verticalAxisLocation + tickHeight);

            // Update location ot draw text
            verticalAxisLocation += (topMargin);

            // Add tick height to vertical axis location
            verticalAxisLocation += tickHeight;

        }

        // We assume that the first is at 0 + offset/2
        double horizontalTextLocation = (offset / 2);
        // Last label will be at
        double lastCategoryLabelLocation = (offset / 2) + (offset * (size - 1));

        // Range between min and max values
        double valueRange = maxVal - minVal;

        // Ratio of max to min value
        double valToMax = maxVal / minVal;

        // Approximation of allowed region
        double slotWidthMax = (offset) - 10;
        // This is the height left for bars. For example, a 300-pixel area with maxWidth 60, no
        // secondary labels and an axis block of 49 leaves 300 - 60 - 10 - 0 - 49 = 181.
        double slotHeightMax = plotArea.getHeight() - maxWidth - GAP - labelOffset - verticalAxisLocation;

        // We loop on all values
        for (Object keyTmp : this.dataset.getKeys())
        {
            // Current value
            Number tmp = this.dataset.getValue((Comparable) keyTmp);
            // Current key
            String key = keyTmp.toString();

            // Relative position of the value between min and max; when all values are equal, the
            // middle, where the average tick is
            double newRatio = (valueRange == 0) ? 0.5 : (tmp.doubleValue() - minVal) / valueRange;
            // Ratio of last to first label location
            double lastToFirstRatio = lastCategoryLabelLocation / horizontalTextLocation;
            // Horizontal location of the bar
            double barLocation = plotArea.getX() + newRatio * (lastCategoryLabelLocation - horizontalTextLocation);

            // Total region (w * h), scaled by ratio of current value to max
            double totalSurface = slotWidthMax * slotHeightMax;
            // The totalSurface terms cancel, so this is sqrt(value / maxVal). Bar area grows with
            // the value. A value a quarter of the maximum gives sides half the full size.
            double scaling = Math.sqrt(totalSurface * (tmp.doubleValue() / maxVal) / totalSurface);

            // We calculate new size of bar
            double tmpHeight = Math.ceil(scaling * slotHeightMax);
            double tmpWidth = Math.ceil(scaling * slotWidthMax);

            // We draw the bar
            drawBar(g2, key, (int) tmpWidth, (int) tmpHeight, (int) barLocation, (int) (plotArea.getMaxY() - maxWidth - GAP - tmpHeight),
                    entities);

            // drawBar changes the font, colour and composite, so the category font and colour are
            // set again before each rotated key.
            g2.setFont(this.categoryFont);
            g2.setColor(this.categoryFontColor);
            // We display label below bar
            TextUtilities.drawRotatedString(key, g2, 45, (int) (barLocation + (tmpWidth / 2)), (int) (plotArea.getMaxY() - maxWidth));

        }

    }

    /**
     * Getter for the hasAxis attribute
     * 
     * @return
     */
    public boolean getHasAxis()
    {
        return this.hasAxis;
    }

    /**
     * Setter for the hasAxis attribute
     * 
     * @param value
     */
    public void setHasAxis(boolean value)
    {
        // When false, no axis is drawn and no height is reserved for it.
        this.hasAxis = value;
    }

    /**
     * Getter for the axisFont attribute
     * 
     * @return
     */
    public Font getAxisFont()
    {
        return this.axisFont;
    }

    /**
     * Setter for the axisFont attribute
     * 
     * @param font
     */
    public void setAxisFont(Font font)
    {
        // This font is used for the axis end labels and for the line height that sets the axis
        // position.
        this.axisFont = font;
    }
}
