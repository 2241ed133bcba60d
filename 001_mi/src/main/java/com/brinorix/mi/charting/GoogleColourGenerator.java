/*
 * Maps numeric values to colours for map shading and renders a PNG legend for them. The
 * constructor scans the data set for its numeric minimum and maximum, builds a palette of
 * translucent colours from report formats or an org parameter, then fixes the value range, which
 * diverging settings may replace. getColour clamps a value into that range and blends the two
 * palette colours either side of it. generateLegend draws the palette as six gradient swatches
 * between the formatted range ends, under the data set's metric name, styled by report formats
 * with org-parameter or fixed defaults.
 */
package com.brinorix.mi.charting;

import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.FontCache;
import com.brinorix.mi.util.GMapDataSet;
import com.brinorix.mi.util.MultiStopGradientPaint;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilColour;
import com.brinorix.util.UtilDouble;
import com.brinorix.util.UtilString;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.imageio.ImageIO;

public class GoogleColourGenerator {

	/**
	 * Shared by getColour and the legend labels; set once in the constructor.
	 */
	private ValueRange range;
	/**
	 * Palette in scale order: the first entry shades the range minimum and the last shades the
	 * maximum.
	 */
	private ArrayList<Color> colours = new ArrayList<Color>();
	private boolean discrete = false;
	/**
	 * Org used for the org-parameter fallbacks of legend font and text colour, separate from the
	 * org id used for palette and range formats.
	 */
	private Integer orgId;

	private final int legendHeight = 15;
	private final int borderWidth = 2;
	private final int legendPadding = 5;

	private GMapDataSet dataSet;
	/**
	 * Formats the legend's min and max labels; when null the legend uses a default format with at
	 * most two fraction digits.
	 */
	private DecimalFormat numberFormat;
	ReportWrapperBean reportBean;

	/* Min and Max values from the entire data set */
	public GoogleColourGenerator(GMapDataSet ds, ReportWrapperBean r, Integer orgId, DecimalFormat numberFormat, Integer orgIdForPalette) {
		
		// If the data set holds no numeric values, min stays at Double.MAX_VALUE and max at
		// -Double.MAX_VALUE, and both are passed on as they are.
		Double min = null;
		/* Work out the min and max values */
		double max = -Double.MAX_VALUE;
		min = Double.MAX_VALUE;

		for (GMapDataSet.GMapDataValue v : ds.getValues()) {
			// The instanceof test already rejects null, so non-numeric and null values are simply
			// ignored.
			if (v.lValue instanceof Number && v.lValue != null) {
				Number val = (Number) v.lValue;
				if (val.doubleValue() > max) max = val.doubleValue();
				if (val.doubleValue() < min) min = val.doubleValue();
			}
		}

		buildPalette(r, orgIdForPalette);
		range = buildRange(r, orgIdForPalette, min.doubleValue(), max);
		
		dataSet = ds;
		reportBean = r;

		this.orgId = orgId;
		this.numberFormat = numberFormat;
	}

	
	private com.brinorix.mi.charting.GoogleColourGenerator.ValueRange buildRange(ReportWrapperBean r, Integer formatOrgId, double min, double max) {
		ValueRange ret = null;
		// COLDIVERGETYPE chooses how the range is set: RANGE gives fixed bounds, CENTRE centres
		// the scale on a value, and anything else uses the data range.
		ReportFormatBean divergeType = r.getReportFormat("CHART", null, "COLDIVERGETYPE", null, formatOrgId);
		if(divergeType != null) {
			if("RANGE".equals(divergeType.getFormatCode())) {
				ReportFormatBean divergeTopFormat = r.getReportFormat("CHART", null, "DIVERGETOP", null, formatOrgId);
				ReportFormatBean divergeBottomFormat = r.getReportFormat("CHART", null, "DIVERGEBOTTOM", null, formatOrgId);
				
				Double divergeTop = divergeTopFormat == null ? null : UtilDouble.TryParse(divergeTopFormat.getFormatCode(), null);
				Double divergeBottom = divergeBottomFormat == null ? null : UtilDouble.TryParse(divergeBottomFormat.getFormatCode(), null);
				
				// Both bounds must parse as numbers; otherwise ret stays null and the data range
				// is used.
				if(divergeTop != null && divergeBottom != null) {
					ret = new ValueRange(divergeBottom, divergeTop);
				}
			} else if("CENTRE".equals(divergeType.getFormatCode())) {
				ReportFormatBean divergeMiddleFormat = r.getReportFormat("CHART", null, "DIVERGEMIDDLE", null, formatOrgId);
				
				Double divergeMiddle = UtilDouble.TryParse(divergeMiddleFormat.getFormatCode(), null);
				
				if(divergeMiddle != null) {
					// The wider side decides the half-width so the middle value lands at the
					// centre of the scale, e.g. middle 50, min 20, max 90 gives diffMin 30,
					// diffMax 40 and a range of 10 to 90.
					double diffMin = divergeMiddle - min;
					double diffMax = max - divergeMiddle;
					
					double diff = diffMin > diffMax ? diffMin : diffMax;
					
					ret = new ValueRange(divergeMiddle - diff, divergeMiddle + diff);
				}
			}
		}
		
		// Covers a missing type, an unknown type and unparseable settings.
		if(ret == null) ret = new ValueRange(min, max);
		return ret;
	}


	private void buildPalette(ReportWrapperBean r, Integer formatOrgId) {
		// MAPBANDCOLOUR1 starts a numbered sequence; its absence switches to the two-colour
		// fallback below.
		ReportFormatBean colour = r.getReportFormat("CHART", null, "MAPBANDCOLOUR1", null, formatOrgId);
		ReportFormatBean opacityFormat = r.getReportFormat("CHART", null, "GISOPACITY", null, formatOrgId);
		String customColours = "";
		
		// Any failure reading the org parameter leaves the empty string, so the fallback uses
		// white and red.
		try {
			customColours = OrgCache.getInstance().getOrgParm(r.getReportHeader().getIpOrg(),
					"CUSTOMGISCOLOURS");
		} catch (Exception e) {
		}
		
		ArrayList<String> coloursString = UtilString.splitColorString(customColours);
		
		int count = 1;
		Color bgCol;
		
		// GISOPACITY is a percentage and alpha is 255 * (1 - opacity), so the default 0.4 gives
		// alpha 153 and a value of 25 gives (int)191.25 = 191.
		float opacity = 0.4f;/* set Default opacity */
		if(opacityFormat != null && opacityFormat.getFormatValue() != null) opacity = ((float) opacityFormat.getFormatValue()) / 100.0f;
		
		// Without band formats the palette has exactly two colours: the first two custom colours,
		// or white and red where the list is shorter.
		if (colour == null) {
			Color start = null, end = null;
			
			if(coloursString.size() > 0) {
				start = UtilString.getColour(coloursString.get(0));
			} else {
				start = UtilString.getColour("#FFFFFF");
			}
			
			bgCol = new Color(start.getRed(), start.getGreen(),	start.getBlue(),((int)(255f * (1f - opacity))));
			colours.add(bgCol);

			if(coloursString.size() > 1) {
				end = UtilString.getColour(coloursString.get(1));
			} else {
				end = UtilString.getColour("#FF0000");
			}
			bgCol = new Color(end.getRed(), end.getGreen(), end.getBlue(),((int)(255f * (1f - opacity))));
			colours.add(bgCol);
		} else {
			// Walks MAPBANDCOLOUR1, 2, 3 and so on until the first missing key; an entry with a
			// null code adds nothing, and an unparseable colour adds fully transparent white.
			while (colour != null) {
				if (colour.getFormatCode() != null) {
					Color c = UtilString.getColour(colour.getFormatCode());

					if (c == null) {
						bgCol = new Color(255, 255, 255, 0);
					} else {
						bgCol = new Color(c.getRed(), c.getGreen(), c.getBlue(), (int)(255f * (1f - opacity)));
					}
					colours.add(bgCol);
				}

				// Pre-increment: count starts at 1, so the next lookup is MAPBANDCOLOUR2.
				colour = r.getReportFormat("CHART", null, "MAPBANDCOLOUR"+ ++count, null, formatOrgId);
			}
		}
	}
	
	/**
	 * Clamps the value to the range, then picks the palette segment holding it and blends linearly
	 * across that segment.
	 */
	public Color getColour(Number v){
		double minValue  = range.min;
		double maxValue = range.max;

		if(v.doubleValue() > maxValue)
			v = maxValue;
		if(v.doubleValue() < minValue)
			v = minValue;

		boolean continuous = true;

		// Distribute the degree of shading according to number of colours
		double indexRange = 1.0d;
		// With equal bounds the range is widened to 1 to avoid dividing by zero; every value then
		// sits at position 0 and takes the first colour.
		if(minValue == maxValue) maxValue++;
		double range = maxValue - minValue;
		double position = v.doubleValue() - minValue;

		// One colour cannot form a segment, and step would be zero below.
		if(colours.size() == 1) return colours.get(0);
		double step = (double)(colours.size()-1);
	    // Fraction of the way along the whole range, from 0 at min to 1 at max.
	    indexRange = position / range;

		if(continuous){

			// What point in the colour array are we looking at?
			int index = (int) Math.ceil(indexRange * step);

			// Example: three colours over 0 to 100 with v = 60 gives step 2, index ceil(1.2) = 2,
			// stepRange 50, start 50, end 100, so valueInStep 10 blends 0.2 of the way from
			// colours[1] to colours[2].
			double stepRange = range / step;

			// Easier calculation below when the lower numbered colour is the first colour.
			if(index == 0)
				index = 1;

			// Simple maths to get the proportion.
			double startOfRange = stepRange * (double)(index - 1) + minValue;
			double endOfRange = startOfRange + stepRange;
			double valueInStep = v.doubleValue() - startOfRange;

			Color startColour = null;
			Color endColour = null;
			if(colours != null && colours.size() > 0) {
				startColour = colours.get(index-1);
				endColour = colours.get(index);
			}

			if(startColour == null) startColour = Color.WHITE;
			if(endColour == null) endColour = Color.RED;

			return UtilColour.getIntermediateColor(startColour, endColour, valueInStep / (endOfRange - startOfRange));
		} else {
			int index = (int) Math.floor(indexRange * colours.size());

			if(index == colours.size())
				index = colours.size() -1;

			return colours.get(index);
		}
	}

	/**
	 * Paints the palette gradient onto a 90 by 15 scratch image, samples its pixels to build six
	 * two-stop swatches, and draws them into a sized legend image; returns null for an empty
	 * palette and an empty array if encoding fails.
	 */
	public byte[] generateLegend(Integer formatOrgId) {

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// 15 * 6 = 90 pixels wide: one 15-pixel column per swatch drawn later.
		BufferedImage image = new BufferedImage(15 * 6, legendHeight, BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g2 = image.createGraphics();

		BufferedImage legend = null;

		String legendText = dataSet.getMetricName();
		int legendTextPadding = 4;

		if(colours.size() < 1)
			return null;

		double maxValue  = range.max;
		double minValue = range.min;

		double step = (maxValue - minValue) / (colours.size());

		double currentValue = minValue;

		DecimalFormat df = null;
		if(numberFormat != null) df = numberFormat;
		else {
			df = new DecimalFormat();
			df.setMaximumFractionDigits(2);
		}

		if(discrete){
			for(int cCount = 0; cCount < colours.size(); cCount++){
				currentValue += step;
			}
		} else {

			Color[] cols = new Color[colours.size()];
			// n colours give n - 1 equal stops, e.g. three colours give two fractions of 0.5 each.
			double[] fractions = new double[colours.size() - 1];
			for(int i = 0; i < fractions.length; i++){
				fractions[i] = 1d / fractions.length;
			}

			colours.toArray(cols);

			MultiStopGradientPaint legPaint = new MultiStopGradientPaint(cols, fractions, MultiStopGradientPaint.direction.LEFTRIGHT);

			g2.setPaint(legPaint);
			// Only the outline is painted, but its top edge covers row 0, which is the row sampled
			// for the swatches.
			g2.drawRect(0, 0, 15 * 6, legendHeight);

			g2.setFont(legendFont( reportBean, formatOrgId) );

			FontMetrics fontMetrics = g2.getFontMetrics();
			int minTextWidth = fontMetrics.stringWidth(df.format(minValue));
			int maxTextWidth = fontMetrics.stringWidth(df.format(maxValue));
			int textHeight = fontMetrics.getHeight();
			int ascent = fontMetrics.getAscent();

			// Vertical offset of the colour row below the title
			int titleOffset = textHeight + legendPadding;

			// Height is the taller of text and swatch plus padding top and bottom, plus the title
			// row, e.g. text height 14 gives 15 + 10 + 19 = 44.
			int image_height = (textHeight > legendHeight ? textHeight + (2 * legendPadding) : legendHeight + (2 * legendPadding)) + titleOffset;
			// Labels, 16 pixels of gaps, padding and the 90-pixel swatch span; widened below if
			// the title is wider.
			int image_width = minTextWidth + maxTextWidth + 16 + (2 * legendPadding) + (15 * 6);

			int legend_width = fontMetrics.stringWidth(legendText) + (2 * legendPadding);
			image_width = image_width > legend_width ? image_width : legend_width;

			// Half of this offset is added below so the labels sit level with the swatches;
			// clamped at zero when the font ascent exceeds the swatch height.
			double baseline = legendHeight -ascent;
			baseline = baseline < 0 ? 0 : baseline;

			// The scratch image already holds the gradient, so its graphics can be released before
			// its pixels are read.
			g2.dispose();

			MultiStopGradientPaint[] gradients = new MultiStopGradientPaint[6];

			// Create the paints
			for(int i = 0; i < gradients.length; i++){
				// Swatch i runs from the left to the right pixel of column i, e.g. i = 2 samples x
				// = 30 and x = 44; Color(int) drops alpha, so the swatches are opaque.
				gradients[i] = new MultiStopGradientPaint(
						new Color[]{new Color(image.getRGB(15 * (i), 0)), new Color(image.getRGB(15 * (i+1)-1, 0))},
						new double[]{1}, MultiStopGradientPaint.direction.LEFTRIGHT);
			}

			legend = new BufferedImage(image_width, image_height, BufferedImage.TYPE_4BYTE_ABGR);
			Graphics2D g = legend.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setFont(legendFont(reportBean, formatOrgId));

			// Background fill first so the border, text and swatches draw over it.
			g.setColor(this.legendBackgroundColour(reportBean, formatOrgId));
			g.fillRect(0, 0, image_width, image_height);
			
			Color borderColour = this.legendBorderColour(reportBean, formatOrgId);
			
			// A border appears only when the style is SOLID and a border colour format exists.
			if(borderColour != null) {
				int borderWidth = this.legendBorderWidth(reportBean, formatOrgId);
				
				g.setStroke(new BasicStroke(borderWidth));
				g.setColor(borderColour);
				g.drawRect(0, 0, image_width - 1, image_height - 1);
			}
			
			g.setStroke(new BasicStroke(1f));
			
			// Centres the title; zero when the title is what set the image width.
			int sPadding = (image_width - legend_width) /2;

			// Centres the label-and-swatch row within any width the title added.
			int rPadding = (image_width - (minTextWidth + maxTextWidth + 16 + (2 * legendPadding) + (15 * 6))) /2;

			g.setColor(this.legendTextColour(reportBean, formatOrgId));
			g.drawString(legendText, (legendPadding) + sPadding, textHeight + legendTextPadding);
			g.drawString(df.format(minValue), 2 + rPadding, (int)(textHeight + baseline / 2) + titleOffset);

			for(int i = 0; i < gradients.length; i++){
				g.setPaint(gradients[i]);
				// Swatches are 15 wide on a 17-pixel pitch, so there is a 2-pixel gap; i = 2
				// starts at minTextWidth + 4 + 34 + rPadding.
				g.fillRect(minTextWidth + (15 - 11) + (i * 17) + rPadding, legendPadding + titleOffset, 15, legendHeight);

				// outline
				g.setColor(Color.LIGHT_GRAY);
				g.drawRect(minTextWidth + (15 - 11) + (i * 17) + rPadding, legendPadding + titleOffset, 15,	legendHeight);
			}

			g.setColor(this.legendTextColour(reportBean, formatOrgId));
			// The max label sits after the six swatches: 6 + 17 * 6 = 108 pixels past the min
			// label width.
			g.drawString(df.format(maxValue), minTextWidth + 6 + (17 * gradients.length) + rPadding,(int)( textHeight + baseline / 2) + titleOffset);

			g.dispose();
		}

		try {
			ImageIO.write(legend, "png", byteArrayOutputStream);
			byteArrayOutputStream.flush();
			return byteArrayOutputStream.toByteArray();
		} catch (IOException e) {
			// shouldn't get here, at least not without
			// getting a pretty serious error.
			e.printStackTrace();
		}

		return new byte[] {};
	}

	/**
	 * White unless LEGENDBACKGROUNDCOLOUR is set, in which case whatever that code parses to is
	 * used.
	 */
	private Color legendBackgroundColour(ReportWrapperBean r , Integer formatOrgId) {
		Color ret = Color.WHITE;
		
		ReportFormatBean backgroundColour = r.getReportFormat("CHART", null, "LEGENDBACKGROUNDCOLOUR", null, formatOrgId);
		
		if(backgroundColour != null) {
			ret = UtilString.getColour(backgroundColour.getFormatCode());
		}
		
		return ret;
	}
	
	/**
	 * Null means no border; a colour is returned only for SOLID style with a colour format
	 * present.
	 */
	private Color legendBorderColour(ReportWrapperBean r , Integer formatOrgId) {
		Color ret = null;
		
		ReportFormatBean borderStyle = r.getReportFormat("CHART", null, "LEGENDBORDERSTYLE", null, formatOrgId);

		if(borderStyle != null && "SOLID".equals(borderStyle.getFormatCode())) {
			ReportFormatBean borderColour = r.getReportFormat("CHART", null, "LEGENDBORDERCOLOUR", null, formatOrgId);
		
			if(borderColour != null) {
				ret = UtilString.getColour(borderColour.getFormatCode());
			}
		}
		
		return ret;
	}
	
	/**
	 * Zero unless the style is SOLID and LEGENDBORDERWIDTH is set, when its numeric value is used.
	 */
	private int legendBorderWidth(ReportWrapperBean r , Integer formatOrgId) {
		int ret = 0;
		
		ReportFormatBean borderStyle = r.getReportFormat("CHART", null, "LEGENDBORDERSTYLE", null, formatOrgId);

		if(borderStyle != null && "SOLID".equals(borderStyle.getFormatCode())) {
			ReportFormatBean borderWidth = r.getReportFormat("CHART", null, "LEGENDBORDERWIDTH", null, formatOrgId);
		
			if(borderWidth != null) {
				ret = borderWidth.getFormatValue();
			}
		}
		
		return ret;
	}
	
	/**
	 * A CUSTOM title style reads family, italic, bold and size from report formats; otherwise size
	 * and family come from org parameters for orgId, and any exception falls back to plain
	 * 12-point SansSerif.
	 */
	private Font legendFont(ReportWrapperBean r , Integer formatOrgId) {
		Font legendFont = null;
		
		try {
			
			ReportFormatBean fontStyle = r.getReportFormat("CHART", null, "LEGENDTITLESTYLE", null, formatOrgId);
			
			if(fontStyle != null && "CUSTOM".equals(fontStyle.getFormatCode())) {
				int style = Font.PLAIN;
				int size = 12;
				String family = "SansSerif";
				
				ReportFormatBean fontPropertyFormat = r.getReportFormat("CHART", null, "LEGENDTITLEFONTSTYLE", null, formatOrgId);
				if(fontPropertyFormat != null && "ITALIC".equals(fontPropertyFormat.getFormatCode())) style |= Font.ITALIC;
				
				fontPropertyFormat = r.getReportFormat("CHART", null, "LEGENDTITLEFONTWEIGHT", null, formatOrgId);
				if(fontPropertyFormat != null && "BOLD".equals(fontPropertyFormat.getFormatCode())) style |= Font.BOLD;
				
				fontPropertyFormat = r.getReportFormat("CHART", null, "LEGENDTITLEFONTSIZE", null, formatOrgId);
				if(fontPropertyFormat != null) {
					try {
						// Accepts "10pt" or "10"; anything else unparseable keeps size 12.
						int index = fontPropertyFormat.getFormatCode().indexOf("pt");
			
						if (index >= 0) {
							size = Integer.parseInt(fontPropertyFormat.getFormatCode().substring(0, index));
						} else {
							size = Integer.parseInt(fontPropertyFormat.getFormatCode());
						}
					} catch (Exception e) {
						// use default font size
						size = 12;
					}
				}
				
				fontPropertyFormat = r.getReportFormat("CHART", null, "LEGENDTITLEFONTFAMILY", null, formatOrgId);
				if(fontPropertyFormat != null) { 
					family = fontPropertyFormat.getFormatCode();
				}
				
				legendFont = FontCache.getFont(family, style, size);
			} else {
				OrgCache cache = OrgCache.getInstance();
				String orgParm = cache.getOrgParm(orgId, "LEGENDFONTSIZE");
				
				int sizeInt = 12;
				if(orgParm != null) {
					// A value without "pt" makes indexOf return -1, the substring throws, and the
					// outer catch supplies the default font.
					sizeInt = Integer.parseInt(orgParm.substring(0, orgParm.indexOf("pt")));
				}
				
				// Get the font family
				orgParm =  cache.getOrgParm(orgId, "LEGENDFONTFAMILY");
				if(orgParm == null) orgParm = "SansSerif";
				
				
				legendFont = FontCache.getFont(orgParm, 0, sizeInt);
			}
		} catch (Exception e) {
			legendFont = FontCache.getFont("SansSerif", 0, 12);
		}
		
		return legendFont;
	}
	
	/**
	 * The custom colour applies only when the title style is CUSTOM and a colour format exists;
	 * otherwise the org parameter is used, defaulting to black, and any exception also gives
	 * black.
	 */
	private Color legendTextColour(ReportWrapperBean r , Integer formatOrgId) {
		Color legendTextColour = Color.BLACK;
						
		try {
			ReportFormatBean fontStyle = r.getReportFormat("CHART", null, "LEGENDTITLESTYLE", null, formatOrgId);

			ReportFormatBean fontColour = r.getReportFormat("CHART",null, "LEGENDTITLEFONTCOLOUR", null, formatOrgId);
			
			if(fontStyle != null && "CUSTOM".equals(fontStyle.getFormatCode()) && fontColour != null) {
				legendTextColour = UtilString.getColour(fontColour.getFormatCode());
			} else {
				// Get the font colour
				String orgParm = OrgCache.getInstance().getOrgParm(orgId, "LEGENDFONTCOLOUR");
				
				if(orgParm == null) orgParm = "#000000";
				
				legendTextColour = UtilString.getColour(orgParm);
			}
		} catch ( Exception e ) {
			legendTextColour = Color.BLACK;
		}
		
		return legendTextColour;
	}
	
	/**
	 * Lower and upper bounds of the colour scale; min is not checked against max here.
	 */
	private class ValueRange{
		public ValueRange(double min, double max){
			this.min = min;
			this.max = max;
		}
		
		public double min, max;
	}
}
