/*
 * Renders a short piece of markup text as a PNG tooltip image, using colours and font settings
 * looked up per organisation. The public entry point resolves each style setting, falling back to
 * fixed defaults, and passes them to a measuring pass. The measuring pass splits the text on "<br
 * />", parses each line into an optional bold prefix, plain text and an optional icon, and sums
 * the sizes. A drawing pass then creates an image of exactly that size, paints a rounded gradient
 * box with a border, and writes the lines into it. Org lookup failures fall back to defaults;
 * failures past that point give null or empty bytes rather than an exception.
 */
package com.brinorix.mi.process;

import com.brinorix.mi.servlet.MIStartup;
import com.brinorix.mi.util.BinaryObject;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 *  Tooltip image creator.
 */
public class MITooltipProcess
{
    /**
     * Used only by the outer catch in generateTooltip; the inner catches print stack traces
     * instead.
     */
    private static final Logger LOG = Logger.getLogger(MITooltipProcess.class.getName());

    /**
     * Generates a tooltip for the supplied info.
     * attempts to read colours and font sizes etc from parms for the specified org.
     *
     * @param orgid  <code>Integer</code> org id
     * @param gmapLabels <code>boolean</code> <code>true</code>=gmap label styling, <code>false</code>=default tooltip styling
     * @param data   <code>String</code> data to turn into a tooltip
     * @return <code>BinaryObject</code> with the tooltip image stored in it
     */
    public static BinaryObject generateTooltip (Integer orgid, boolean gmapLabels, String data)
    {
        try
        {
            // color1 is the border, color2 and color3 are the left and right ends of the
            // background gradient, color4 is the plain text colour and fontColor is the bold text
            // colour.
            String color1 = null, color2 = null, color3 = null, color4 = null, fontSize = null, fontFamily = null,
                    fontColor = null;
            // Border stroke width in pixels, which also adds to the image size on every side; map
            // labels lower it to 1.
            int weight = 2;
            OrgCache orgCache = OrgCache.getInstance();

            try
            {
                if  (gmapLabels)
                {
                    // Both background ends come from the same setting, so map labels get a flat
                    // fill. Plain and bold text also share one colour setting.
                    color1 = orgCache.getOrgParm(orgid, "GMAP_LABEL_BORDER");
                    color2 = orgCache.getOrgParm(orgid, "GMAP_LABEL_BG");
                    color3 = orgCache.getOrgParm(orgid, "GMAP_LABEL_BG");
                    color4 = orgCache.getOrgParm(orgid, "LABELFONTCOLOUR");
                    fontSize = orgCache.getOrgParm(orgid, "LABELFONTSIZE");
                    fontColor = orgCache.getOrgParm(orgid, "LABELFONTCOLOUR");
                    fontFamily = orgCache.getOrgParm(orgid, "LABELFONTFAMILY");
                    if  (UtilString.isNullOrEmpty(color1)) color1 = "#000000";
                    if  (UtilString.isNullOrEmpty(color2)) color2 = "#FFFFFF";
                    if  (UtilString.isNullOrEmpty(color3)) color3 = "#FFFFFF";
                    if  (UtilString.isNullOrEmpty(color4)) color4 = "#000000";
                    if  (UtilString.isNullOrEmpty(fontSize)) fontSize = "12";
                    if  (UtilString.isNullOrEmpty(fontColor)) fontColor = "#000000";
                    if (UtilString.isNullOrEmpty(fontFamily)) fontFamily = "SansSerif";
                    weight = 1;
                }
                else
                {
                    // This branch never reads a font family, so tooltips always fall through to
                    // the "SansSerif" default below.
                    color1 = orgCache.getOrgParm(orgid, "TOOLTIPOUTLINE");
                    color2 = orgCache.getOrgParm(orgid, "TOOLTIPBG1");
                    color3 = orgCache.getOrgParm(orgid, "TOOLTIPBG2");
                    color4 = orgCache.getOrgParm(orgid, "TOOLTIPFONTCOLOUR");
                    fontSize = orgCache.getOrgParm(orgid, "TOOLTIPFONTSIZE");
                    fontColor = orgCache.getOrgParm(orgid, "TOOLTIPTITLECOLOUR");
                }
            }
            catch (Exception e)
            {
                // A failed lookup leaves the remaining settings null, and the defaults below still
                // fill them, so a tooltip is produced anyway.
                e.printStackTrace();
            }

            // For map labels every value is already filled above, so these defaults only matter
            // for the tooltip branch or after a failed lookup.
            if  (UtilString.isNullOrEmpty(color1)) color1 = "#666666";
            if  (UtilString.isNullOrEmpty(color2)) color2 = "#FFFFFF";
            if  (UtilString.isNullOrEmpty(color3)) color3 = "#DDDDDD";
            if  (UtilString.isNullOrEmpty(color4)) color4 = "#000000";
            if  (UtilString.isNullOrEmpty(fontSize)) fontSize = "12";
            if  (UtilString.isNullOrEmpty(fontColor)) fontColor = "#000000";
            if (UtilString.isNullOrEmpty(fontFamily)) fontFamily = "SansSerif";

            byte[] data1 = createTooltipImage(data, color1, color2, color3, color4, fontSize, fontColor, weight, fontFamily);

            //return the image
            return (new BinaryObject(null, data1, "image/png"));
        }
        catch (Exception e)
        {
            LOG.error("Error generating tooltip: "+e, e);
            // Callers get null here, but a PNG encoding failure inside drawTooltipImage returns an
            // empty byte array wrapped in a BinaryObject instead.
            return (null);
        }
    }//end generateTooltip

    /**
     * Creates tooltip image with stuff drawn in correctly.
     */
    private static byte[] createTooltipImage (String sentence, String color1, String color2, String color3,
                                              String color4, String fontSize, String fontColor,
                                              int weight, String fontFamily)

    {
        // The 1x1 image is never output; it only provides a Graphics2D to get font metrics for
        // measuring text.
        byte[] image = null;

        //create 1x1 image to be able to count the space all the words would need.
        BufferedImage bufferedImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

        //Now we use the Java2D methods to draw stuff into it.
        Graphics2D g2d = bufferedImage.createGraphics();
        FontMetrics fm = null;

        String[] lines = sentence.split("<br />");

        // A font size setting that is not a whole number, such as "12px", falls back to 12.
        int size = 12;
        try
        {
            size = Integer.parseInt(fontSize);
        }
        catch (NumberFormatException nfe)
        {
            //default to 12
            size = 12;
        }

        Font boldFont = new Font(fontFamily, Font.BOLD, size);
        Font normalFont = new Font(fontFamily, Font.PLAIN, size);

        int leading = 5;
        double stringLength;
        // Double.MIN_VALUE is the smallest positive double, not the most negative one, so any line
        // with positive width replaces it.
        double maxStringLength = Double.MIN_VALUE;
        double totalStringHeight = 0;

        final ArrayList<TooltipLine> lineList = new ArrayList<>(); 

        Color c1 = UtilString.getColour(color1);
        Color c2 = UtilString.getColour(color2);
        Color c3 = UtilString.getColour(color3);
        Color c4 = UtilString.getColour(color4);
        Color c5 = UtilString.getColour(fontColor);

        // Icon paths in the text are taken relative to the web application's root directory on
        // disk.
        String jsonText = MIStartup.getInstance().getServletContext().getRealPath("/");

        for (String line : lines)//for each line
        {
            //check to see if the line contains an image
            BufferedImage bi = null;

            // An icon line looks like "images/x.png<b>Title</b> rest". Without "<b>" the image
            // name stays empty and the whole line, path included, is also drawn as plain text.
            if (line.startsWith("images"))
            {
                //split off the image path in front of the bold text
                String bImageName = "";
                int boldLocation2 = line.indexOf("<b>");
                if (boldLocation2 >= 0)
                {
                    bImageName = line.substring(0, boldLocation2);
                    line = line.substring(boldLocation2);
                }

                try
                {
                        // Both paths are made canonical so that ".." segments cannot reach a file
                        // outside the web root. Unreadable or missing files leave bi null, and the
                        // line is drawn without an icon.
                        File baseDir = new File(jsonText).getCanonicalFile();
                        File file = new File(jsonText + bImageName).getCanonicalFile();
                        if (file.toPath().startsWith(baseDir.toPath()))
                        {
                            bi = ImageIO.read(file);
                        }
                } 
                catch (Exception e)
                {
                    
                }
            }

            String text = line;

            //searching for text to bold
            String bold = "";
            String normal = "";

            stringLength = 0;
            // Group 1 is greedy and group 2 needs at least one character. "<b>Name:</b> Bob" gives
            // bold "Name:" and normal " Bob". "<b>Name</b>" alone gives a null bold and normal
            // equal to the whole tagged string, because nothing would be left for group 2.
            Pattern pattern = Pattern.compile("^(?:<b>(.*)</b>)?(.+)");
            Matcher matcher = pattern.matcher(text);

            // An empty line does not match, so it adds neither height nor an entry to lineList.
            if (matcher.matches())
            {
                bold = matcher.group(1);
                normal = matcher.group(2);

                if (bold != null)
                {
                    g2d.setFont(boldFont);
                    fm = g2d.getFontMetrics();//get fontmetrics to do measurements

                    stringLength += fm.stringWidth(bold);
                }

                if (normal != null)
                {
                    g2d.setFont(normalFont);
                    fm = g2d.getFontMetrics();//get fontmetrics to do measurements
                    stringLength += fm.stringWidth(normal);
                }

                if (bi != null)
                {
                    // Width reserved for an icon: 10 pixels plus one leading gap, the same step
                    // drawTooltipImage advances the text by.
                    stringLength += 10 + leading;
                }

                if (stringLength > maxStringLength)
                    maxStringLength = stringLength;

                if (fm != null)
                {
                    // Height per line is the ascent of the last font set, which is always the
                    // plain font because group 2 always matches. Descent is not counted.
                    totalStringHeight += fm.getAscent() + leading;
                    lineList.add(new TooltipLine(bold, normal, bi));
                }
            }
        }

        //Do cleanup
        g2d.dispose();

        //hand over to other method for anything involving the real image
        image = drawTooltipImage(lineList, totalStringHeight, maxStringLength,
                                 leading, weight, size, c1, c2, c3, c4, c5,
                                 fontFamily);

        return image;
    }//end createTooltipImage

    /**
     * Actually draw the tooltip image with the real width and height in.
     */
    private static byte[] drawTooltipImage (ArrayList<TooltipLine> lineList,
                                            double totalStringHeight, double maxStringLength,
                                            int leading, int weight, int fontSize,
                                            Color c1, Color c2, Color c3, Color c4, Color c5,
                                            String fontFamily)

    {
        //image height is string height + padding both ends + stroke weight both ends
        int height = (int)(totalStringHeight + 2*leading + 2*weight);
        //image width is string width + padding both ends + stroke weight both sides
        int width = (int)(maxStringLength + 2*leading + 2*weight);

        ByteArrayOutputStream os = new ByteArrayOutputStream();

        Font bold = new Font(fontFamily, Font.BOLD, fontSize);
        Font regular = new Font(fontFamily, Font.PLAIN, fontSize);

        // The box is inset by half the stroke width, using integer division, so the whole border
        // stroke stays inside the image bounds; weight 1 gives an inset of 0.
        RoundRectangle2D.Double r = new RoundRectangle2D.Double(weight / 2, weight / 2, width - weight - 1, height - weight - 1, 5, 5);

        int counter = 0;
        BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);

        //Now we use the Java2D methods to draw stuff into it.
        Graphics2D g2d = bufferedImage.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        //background
        g2d.setPaint(new GradientPaint(0, 0, c2, width, 0, c3));
        g2d.fill(r);

        //stroke
        g2d.setStroke(new BasicStroke(weight));
        g2d.setColor(c1);
        // The border is drawn after the fill so it sits on top of the background edge.
        g2d.draw(r);

        for (TooltipLine pair : lineList)
        {
            // The bold font is set again on every line because the previous line ended with the
            // regular font.
            g2d.setFont(bold);
            FontMetrics fm = g2d.getFontMetrics();
            double y = fm.getAscent();
            // The baseline is the bold font's ascent below the top padding, stepping down by
            // ascent plus leading for each earlier line.
            y = weight + leading + y + (y + leading) * counter;

            double x = weight + leading;
            double x1 = x;

            if (pair.image != null)
            {
                // The icon's top is placed 10 pixels above the baseline, whatever its real height.
                g2d.drawImage(pair.image, null, (int)x, (int)y - 10);
                x = x + 10 + leading;
                x1 = x1 + 10 + leading;
            }

            if (pair.boldText != null)
            {
                g2d.setColor(c5);

                g2d.drawString(pair.boldText, (int)x, (int)y);
                // Only x1 moves past the bold text, so the plain text continues right after it on
                // the same baseline.
                x1 += fm.stringWidth(pair.boldText);
            }

            if (pair.plainText != null)
            {
                g2d.setColor(c4);//text color
                g2d.setFont(regular);
                g2d.drawString(pair.plainText, (int)x1, (int)y);
            }

            counter++;
        }

        //Do cleanup
        g2d.dispose();

        //Write the image to a byte array and return it
        byte[] barray;

        try
        {
            ImageIO.write(bufferedImage, "png", os);
            os.flush();
            barray = os.toByteArray();
        }
        catch (IOException e)
        {
            // An empty array is returned instead of null, so generateTooltip still wraps it as a
            // PNG object.
            barray = new byte[0];
            e.printStackTrace();
        }

        return barray;

    }//end drawTooltipImage

    //-----------------------------------------------
    //Inner class for storing text/image info of one line together
    private static class TooltipLine
    {
        private String boldText;
        private String plainText;
        private BufferedImage image;

        public TooltipLine(String boldText, String plainText, BufferedImage image)
        {
            this.boldText = boldText;
            this.plainText = plainText;
            this.image = image;
        }
    }
}//end MITooltipProcess
//-----------------------------------------------
