package com.brinorix.mi.charting;

import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.util.UtilString;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.TreeMap;

import org.jfree.chart.entity.CategoryLabelEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.data.general.PieDataset;

/**
 * This class is used to create a plot based on an image, plus a dataset. They key values are used as Labels for the images displayed.
 */
public class ImageSizeProportionPlot extends Plot
{

    /** Gap between elements */
    protected final int GAP = 10;

    /** Dataset to use to display 'bars' */
    protected PieDataset dataset;
    /** Default color to use for the font */
    protected Color categoryFontColor = Color.black;
    /** Default font to use for the plot */
    protected Font categoryFont = new Font("SansSerif", Font.PLAIN, 12);
    /** Secondary font to use for the plot */
    protected Font secondaryLabelFont = new Font("SansSerif", Font.BOLD, 16);
    /** Default image to use */
    protected BufferedImage image;
    /** Default colors to use for the plot */
    protected TreeMap<Comparable, Color> sectionColors;
    /** Tool tip generator */
    protected PieToolTipGenerator toolTipGenerator;

    /** Secondary line of labels for item */
    protected TreeMap<String, String> keyToLabelMap = new TreeMap<String, String>();
    /** Do we have secondary labels? */
    protected boolean hasSecondaryLabels = false;

    /**
     * Default constructor, using a dataset
     * 
     * @param data
     */
    public ImageSizeProportionPlot(PieDataset data)
    {
        super();
        // The dataset is read directly on each draw; nothing is cached from it.
        this.dataset = data;
        // drawBar looks colours up by the key's string form, so each drawn key needs a colour
        // registered here under that form.
        this.sectionColors = new TreeMap<Comparable, Color>();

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
        // Number of items to display
        int size = this.dataset.getKeys().size();
        double slotWidth = plotArea.getWidth() / (size);
        // offset starts at the centre of the first slot. Each key label is centred on its slot.
        double offset = plotArea.getX() + slotWidth / 2;

        EntityCollection entities = (info != null && info.getOwner() != null) ? info.getOwner().getEntityCollection() : null;

        int nbCategoryLabels = 0;
        int labelOffset = 0;

        // Calculate labels font height if we have secondary labels
        g2.setFont(this.secondaryLabelFont);
        if (this.hasSecondaryLabels)
        {
            // This reserves one line of the secondary font plus GAP above the bars.
            labelOffset = g2.getFontMetrics().getHeight() + this.GAP;
        }

        g2.setFont(this.categoryFont);
        g2.setColor(this.categoryFontColor);

        // If we don't have any image, display an error
        if (this.image == null)
        {
            this.drawError(g2, plotArea);
            // No bars or entities are produced without an image.
            return;
        }

        FontMetrics fm = g2.getFontMetrics();
        double maxVal = Double.MIN_VALUE;

        // Find max value
        for (Object key : this.dataset.getKeys())
        {
            Number tmp = this.dataset.getValue((Comparable) key);

            if (tmp.doubleValue() > maxVal)
            {
                maxVal = tmp.doubleValue();
            }
        }

        // We loop on all keys to display them
        for (Object keyTmp : this.dataset.getKeys())
        {
            String key = keyTmp.toString();

            // Key labels share one line near the bottom, each centred on its slot's middle.
            g2.drawString(key, (int) (offset - (fm.stringWidth(key) / 2)), (int) (plotArea.getMaxY() - fm.getHeight()));

            offset += slotWidth;
        }

        // We assume that the first is at the plot area's left edge + offset/2
        double horizontalTextLocation = plotArea.getX() + slotWidth / 2;

        // Approximation of allowed region
        // Total region (w * h)
        double slotWidthMax = (slotWidth) - 10;
        // The bar region is the slot minus 10 pixels by the height left after the key line, a
        // secondary line and GAP. For example, 4 keys over 400x300 with a 15-pixel line and no
        // secondary labels give 90 by 275.
        double slotHeightMax = plotArea.getHeight() - fm.getHeight() - labelOffset - GAP;

        // We loop on all values
        for (Object keyTmp : this.dataset.getKeys())
        {
            // Current value
            Number tmp = this.dataset.getValue((Comparable) keyTmp);
            // Current key
            String key = keyTmp.toString();

            // We calculate the new ratio based on allocated region
            double currentSurface = slotWidthMax * slotHeightMax * (tmp.doubleValue() / maxVal);
            // The bar's area is proportional to the value, so each side scales by sqrt(value /
            // maxVal). A value of 25 with a maximum of 100 gives 0.5, i.e. 45 by 137.5 in the
            // example above.
            double scaling = Math.sqrt(currentSurface / (slotWidthMax * slotHeightMax));

            // We calculate new size of bar
            double tmpHeight = scaling * slotHeightMax;
            double tmpWidth = scaling * slotWidthMax;

            // We modify bar location
            int alignedHorizontalTextLocation = (int) ((horizontalTextLocation) - (tmpWidth / 2));
            // Bars stand on a shared baseline GAP above the key labels, centred in their slot.
            int alignedVerticalTextLocation = (int) (plotArea.getMaxY() - fm.getHeight() - GAP - tmpHeight);

            // Move to the next slot
            horizontalTextLocation += slotWidth;

            // We draw the bar
            drawBar(g2, key, (int) tmpWidth, (int) tmpHeight, alignedHorizontalTextLocation, alignedVerticalTextLocation, entities);
        }

    }

    /**
     * Draw a bar of the plot.
     * 
     * @param g2
     *            Default Graphics 2D object
     * @param key
     *            Key for this item
     * @param tmpWidth
     *            Desired width for bar
     * @param tmpHeight
     *            Desired height for bar
     * @param x
     *            Bar horizontal location
     * @param y
     *            Bar verticla location
     */
    protected void drawBar(Graphics2D g2, String key, int tmpWidth, int tmpHeight, int x, int y, EntityCollection entities)
    {

        // Current image we will use
        BufferedImage img = new BufferedImage(this.image.getWidth(), this.image.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
        // The source image is copied into an ABGR buffer, so recolouring never touches the shared
        // image and its alpha is kept.
        Graphics2D gTmp = img.createGraphics();
        gTmp.drawImage(this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), null);
        gTmp.dispose();

        Color color = this.sectionColors.get(key);

        if ((tmpWidth <= 0) || (tmpHeight <= 0))
        {
            // Bars that round to zero size are neither drawn nor added as entities. This also
            // avoids a zero-size BufferedImage, which its constructor rejects.
            return;
        }

        // We fill current image with current color
        for (int tmpX = 0; tmpX < img.getWidth(); tmpX++)
        {
            for (int tmpY = 0; tmpY < img.getHeight(); tmpY++)
            {
                // If the pixel is not transparent
                if ((img.getRGB(tmpX, tmpY) & 0xFF000000) != 0)
                {
                    // Every pixel with nonzero alpha takes the section colour, turning the image
                    // into a one-colour silhouette.
                    img.setRGB(tmpX, tmpY, color.getRGB());
                }
            }
        }

        // We create a new image for current bar we want to display
        BufferedImage imgTmp = new BufferedImage(tmpWidth, tmpHeight, BufferedImage.TYPE_4BYTE_ABGR);
        // Regions are found on the copy resized to the bar, so polygon coordinates match the drawn
        // size. x and y then move them into place.
        Graphics2D g2Tmp = imgTmp.createGraphics();
        g2Tmp.drawImage(img, 0, 0, tmpWidth, tmpHeight, null);
        g2Tmp.dispose();

        // Find the various areas of current color
        for (HashSet currentRegion : MIImageProcess.findRegion(imgTmp, "#" + Integer.toHexString(color.getRGB()).substring(2).toUpperCase()))
        {
            // Creating a polygon from the list of edges of current region
            Polygon poly = MIImageProcess.createPathPoly(MIImageProcess.createPath(MIImageProcess.createEdgeDictionary(currentRegion)), x, y);

            // Default tooltip
            String tooltip = null;

            if (this.toolTipGenerator != null)
            {
                // The tooltip is generated for the key's string form, the same form used for
                // colours and labels.
                tooltip = this.toolTipGenerator.generateToolTip(this.getDataset(), key);
            }

            // Default URL
            String mapUrl = "";

            // Each disjoint region becomes its own entity with the same key. The URL is always
            // empty.
            if (entities != null)
            {
                entities.add(new CategoryLabelEntity(key, poly, tooltip, mapUrl));
            }
        }

        // We set the composite (to be able to set transparency
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
        // Bars are drawn at 70% opacity, and full opacity is restored so later drawing on g2 is
        // not faded.
        g2.drawImage(img, x, y, tmpWidth, tmpHeight, null);
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));

        // If we have secondary labels
        if (this.hasSecondaryLabels)
        {
            // we set the color and font
            g2.setColor(color);
            g2.setFont(this.secondaryLabelFont);
            FontMetrics fm = g2.getFontMetrics();

            // We calculate stuff and display the label on top of bar
            String label = (this.keyToLabelMap != null) ? this.keyToLabelMap.get(key) : null;
            if (label == null)
            {
                label = "";
            }
            int slotWidth = fm.stringWidth(label);
            int slotHeight = fm.getHeight();
            // The secondary label is centred over the bar, with its baseline GAP above the bar's
            // top.
            int xPos = x + (tmpWidth / 2) - (slotWidth / 2);
            int yPos = y - GAP;
            g2.drawString(label, xPos, yPos);

            // We reset color to default
            g2.setColor(Color.BLACK);
        }

    }

    /**
     * Displaying an error on the default image.
     * 
     * @param g2
     *            Graphics 2D object
     * @param plotArea
     *            Plot area available
     */
    protected void drawError(Graphics2D g2, Rectangle2D plotArea)
    {
        // The FontMetrics object used to define the layout of the text
        FontMetrics fm = g2.getFontMetrics(new Font("SansSerif", Font.PLAIN, 12));

        // The text to display
        String tmpString = UtilString.getResourceString("error.reports.proppieimage");
        // Its size
        int textWidth = fm.stringWidth(tmpString);
        int textHeight = fm.getHeight();

        // Position on X
        double xPos = plotArea.getMinX() + (plotArea.getWidth() / 2) - (textWidth / 2);
        // Position on Y
        double yPos = plotArea.getMinY() + (plotArea.getHeight() / 2) - (textHeight / 2);

        // Update font
        g2.setFont(new Font("SansSerif", Font.PLAIN, 12));
        // Update color
        g2.setColor(Color.RED);
        // Display of text
        g2.drawString(tmpString, (int) xPos, (int) yPos);
    }

    /**
     * This method allow to set a specific color to use for a dataset key.
     * 
     * @param key
     *            Key for the data
     * 
     * @param color
     */
    public void setSectionColor(Comparable key, Color color)
    {
        this.sectionColors.put(key, color);
    }

    /**
     * Returning the type of plot
     * 
     * @return String representing the type of plot
     */
    public String getPlotType()
    {
        return null;
    }

    /**
     * Getting the default image
     * 
     * @return
     */
    public BufferedImage getImage()
    {
        return image;
    }

    /**
     * Setting the default image
     * 
     * @param image
     */
    public void setImage(BufferedImage image)
    {
        this.image = image;
    }

    /**
     * Getting the dataset
     * 
     * @return dataset to use
     */
    public PieDataset getDataset()
    {
        return dataset;
    }

    /**
     * Setting the dataset
     * 
     * @param dataset
     *            dataset to use
     */
    public void setDataset(PieDataset dataset)
    {
        this.dataset = dataset;
    }

    /**
     * Getting the tool tip generator
     * 
     * @return
     */
    public PieToolTipGenerator getToolTipGenerator()
    {
        return this.toolTipGenerator;
    }

    /**
     * Setting the tool tip generator
     * 
     * @param toolTipGenerator
     *            Tool tip generator to use
     */
    public void setToolTipGenerator(PieToolTipGenerator toolTipGenerator)
    {
        this.toolTipGenerator = toolTipGenerator;
    }

    /**
     * Retun the secondary labels map Getter for the keyToLabelMap property
     * 
     * @return the keyToLabelMap
     */
    public TreeMap<String, String> getKeyToLabelMap()
    {
        if (this.keyToLabelMap == null)
        {
            // The map is created on first access, so callers of this getter never receive null.
            this.keyToLabelMap = new TreeMap<String, String>();
        }

        return this.keyToLabelMap;
    }

    /**
     * Setter for the keyToLabelMap property
     * 
     * @param keyToLabelMap
     *            the keyToLabelMap to set
     */
    public void setKeyToLabelMap(TreeMap<String, String> keyToLabelMap)
    {
        // null is accepted here. The getter replaces it, but draw and drawBar read the field
        // directly.
        this.keyToLabelMap = keyToLabelMap;
    }

    /**
     * Is using secondary labels? Getter for the hasSecondaryLabels property
     * 
     * @return the hasSecondaryLabels
     */
    public boolean isHasSecondaryLabels()
    {
        return this.hasSecondaryLabels;
    }

    /**
     * Setter for the hasSecondaryLabels property
     * 
     * @param hasSecondaryLabels
     *            the hasSecondaryLabels to set
     */
    public void setHasSecondaryLabels(boolean hasSecondaryLabels)
    {
        // This enables both the reserved label line and the labels drawn over each bar.
        this.hasSecondaryLabels = hasSecondaryLabels;
    }

    /**
     * Getter for the categoryFont property
     * 
     * @return the categoryFont
     */
    public Font getCategoryFont()
    {
        return this.categoryFont;
    }

    /**
     * Setter for the categoryFont property
     * 
     * @param categoryFont
     *            the categoryFont to set
     */
    public void setCategoryFont(Font categoryFont)
    {
        this.categoryFont = categoryFont;
    }

    /**
     * Getter for the secondaryLabelFont property
     * 
     * @return the secondaryLabelFont
     */
    public Font getSecondaryLabelFont()
    {
        return this.secondaryLabelFont;
    }

    /**
     * Setter for the secondaryLabelFont property
     * 
     * @param secondaryLabelFont
     *            the secondaryLabelFont to set
     */
    public void setSecondaryLabelFont(Font secondaryLabelFont)
    {
        this.secondaryLabelFont = secondaryLabelFont;
    }
}
