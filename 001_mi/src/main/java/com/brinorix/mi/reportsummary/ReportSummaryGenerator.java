/*
 * Renders a report summary panel as PNG data with Java2D and JFreeChart, and builds HTML image
 * maps that match it. drawPanel picks one of two layouts. The top layout sets entities side by
 * side, and the side layout packs them into two columns. Both layouts keep the shared panelX and
 * panelY fields at the current entity's top-left before handing it to drawEntityContent, which
 * dispatches on the entity's type. The draw helpers pass a pair of IntegerHolder cursors along,
 * each reading where the previous one stopped, while every entity drawer clips to its own
 * rectangle and restores the old clip afterwards. getMapItems repeats the layout arithmetic to
 * produce tooltip rectangles for the same entities.
 */
package com.brinorix.mi.reportsummary;

import com.brinorix.mi.charting.CategoryDatasetCreator;
import com.brinorix.mi.charting.CustomRingPlot;
import com.brinorix.mi.charting.Sparklines;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.reportsummary.ReportSummary.ReportSummaryPanelSize;
import com.brinorix.mi.util.ArrowsDownIconSet;
import com.brinorix.mi.util.ArrowsUpIconSet;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.IntegerHolder;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilColour;
import com.brinorix.util.UtilString;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;

import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.RectangleInsets;

/**
 * panelX and panelY carry layout state from the layout loops into every draw helper, so drawing
 * calls on one instance must not interleave.
 */
public class ReportSummaryGenerator
{
  /**
   * Left inset of the primary metric's target block, added to panelX.
   */
  public static final int ARROWSPACE = 10;
  
  /**
   * Gap kept between right-aligned text and the panel's right edge; it is also the inset of
   * horizontal dividers at both ends.
   */
  private final int edgeMargin = 15;
  /**
   * Gap placed above the total's line, and between an arrow image and the text beside it.
   */
  private final int smallSpacing = 5;
  private final int gridSpacing = 15;
  /**
   * Extra vertical gap added below baselines when text lines are stacked.
   */
  private final int lineSpacing = 12;

  /**
   * Built once in the constructor from one family; sizes in points run from 10 for the aggregation
   * label to 45 for the primary total.
   */
  private Font titleFont = null;
  private Font totalFont = null;
  private Font secondaryTotalFont = null;
  private Font changeFont = null;
  private Font aggregationFont = null;
  private Font targetFont = null;
  private Font targetValueFont = null;

  private ReportSummary summary = null;
  private ReportWrapperBean reportBean;
  private String fontFamily = null;
  /**
   * Areas written by getMap, one area tag per item.
   */
  private ArrayList<MapItem> mapItems = null;
  /**
   * Top-left pixel of the entity being drawn inside the panel image; every helper adds these to
   * its local coordinates.
   */
  private int panelX;
  private int panelY;
  private LanguageInfo languageInfo = null;
  /**
   * Language key passed with each entity id to TranslationCache when looking up translated titles.
   */
  private String languageCode = null;

  /**
   * 
   * @param summary
   * @param rwBean
   * @param languageInfo
   * @param langType
   * @param orgId
   */
  public ReportSummaryGenerator (ReportSummary summary, ReportWrapperBean rwBean, LanguageInfo languageInfo,
      String langType, Integer orgId)
  {
    this.summary = summary;
    this.reportBean = rwBean;
    this.languageInfo = languageInfo;
    this.languageCode = langType;

    // The org parameter can name a font family; a null value or any exception from the lookup
    // falls back to Arial.
    String familyForPdf = null;
    this.fontFamily = null;
    try
    {
      familyForPdf = OrgCache.getInstance().getOrgParm(orgId, "REPORTSTYLESUMMARYFONTFAMILY");
    }
    catch (Exception ex)
    {
      familyForPdf = null;
    }
    if (familyForPdf == null)
    {
      this.fontFamily = "Arial";
    }
    else
    {
      fontFamily = familyForPdf;
    }

    // All seven fonts share the chosen family, so a family name the JVM does not know makes Java
    // fall back to its default logical font for every text item alike.
    this.titleFont = new Font(fontFamily, Font.BOLD, 16);
    this.totalFont = new Font(fontFamily, Font.BOLD, 45);
    this.secondaryTotalFont = new Font(fontFamily, Font.BOLD, 35);
    this.changeFont = new Font(fontFamily, Font.PLAIN, 14);
    this.aggregationFont = new Font(fontFamily, Font.PLAIN, 10);
    this.targetFont = new Font(fontFamily, Font.PLAIN, 16);
    this.targetValueFont = new Font(fontFamily, Font.BOLD, 16);

    this.mapItems = new ArrayList<ReportSummaryGenerator.MapItem>();
  }

  /**
   * Draw the panel image and return it to the caller
   * @param drawPlaceHolder not used
   * 
   * @return
   * @throws ActionErrorsException
   */
  public byte[] drawPanel (boolean drawPlaceHolder) throws ActionErrorsException
  {
    // Both layouts size the image from the summary's panel width and height with an alpha channel,
    // so any area not drawn on stays transparent.
    BufferedImage panel = null;
    if (summary.isTop())
    {
      panel = drawTopLayout();
    }
    else
    {
      panel = drawSideLayout();
    }

    // PNG encoding errors are printed and swallowed, so the caller receives null rather than an
    // exception.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] out = null;
    try
    {
      ImageIO.write(panel, "png", baos);
      baos.flush();
      out = baos.toByteArray();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return out;
  }

  /**
   * Draw a particular summary entity
   * 
   * @param entity
   * @param panelSize
   * @return The entity image as PNG data
   * @throws Exception 
   */
  public byte[] drawEntity (ReportSummaryEntityInterface entity, ReportSummaryPanelSize panelSize)
      throws Exception
  {
    // Draws one entity into an image of that entity's size; a null panelSize falls back to the
    // summary's size for the entity. Placement uses panelX and panelY as they stand, which are 0
    // on a new generator, so the content then starts at the image origin.
    ReportSummaryEntityInfo rsInfo = new ReportSummaryEntityInfo(entity, reportBean);
    if (panelSize == null)
    {
      panelSize = summary.getPanelSize(entity);
    }
    BufferedImage image = new BufferedImage(panelSize.width, panelSize.height, BufferedImage.TYPE_4BYTE_ABGR);
    Graphics2D graphics = image.createGraphics();
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    drawEntityContent(graphics, entity, panelSize, rsInfo);

    // Unlike drawPanel, an IOException from encoding here propagates to the caller.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    ImageIO.write(image, "png", baos);
    baos.flush();

    return baos.toByteArray();
  }
  
  
  
  private BufferedImage drawSideLayout () throws ActionErrorsException
  {
    BufferedImage image = new BufferedImage(summary.getPanelWidth(), summary.getPanelHeight(), BufferedImage.TYPE_4BYTE_ABGR);
    Graphics2D graphics = image.createGraphics();
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    panelX = 0;
    panelY = 0;
    // Despite their names, x holds the bottom of the left column and y the bottom of the right
    // column; panelX and panelY say where the next entity goes.
    int x = 0;
    int y = 0;

    // True while the next entity belongs in the right column.
    boolean halfDone = false;
    for (Iterator<ReportSummaryEntityInterface> it = summary.getAllEntities().iterator(); it.hasNext();)
    {
      ReportSummaryEntityInterface entity = it.next();
      ReportSummaryEntityInfo rsInfo = new ReportSummaryEntityInfo(entity, reportBean);
      ReportSummaryPanelSize panelSize = summary.getPanelSize(entity);

      // draw entity
      drawEntityContent(graphics, entity, panelSize, rsInfo);

      // Horizontal dimensions span 2 columns of the layout.
      int half = ReportSummaryPanelSize.DOUBLEHORIZONTALGRID.width;
      // A right-column entity was just drawn. The next stays right while that column is still
      // shorter than the left, otherwise it starts under the left column. Example: left column 200
      // high and two right entities 100 high. After the first, y is 100, below 200, so the next is
      // placed right at 100. After the second, y is 200, not below 200, so the next goes left at
      // panelY 200.
      if (halfDone)
      {
        halfDone = false;
        y += panelSize.height; // now at bottom of this row
        if (y < x)
        {
          panelY = y;
          halfDone = true;
        }
        else
        {
          panelX = 0;
          panelY = x;
        }
      }
      else
      {
        // A left-column entity was just drawn, so the next one goes to its right at the same top,
        // unless this entity spans both columns.
        halfDone = true;
        x += panelSize.height; // now at bottom of this row
        panelX = panelSize.width;
        panelY = y;
        // Skip horizontal one if at left hand side
        if (panelSize.width == half)
        {
          halfDone = false;
          panelX = 0;
          panelY = y + panelSize.height;
          y += panelSize.height;
        }
      }

      // Horizontal divider placement
      if (it.hasNext() && Boolean.parseBoolean(summary.getIncludeDividers().getSelectedValue()))
      {
        // No divider is drawn at the very top. After one is drawn, panelY moves down a pixel so
        // the next entity clears the line. The divider starts at panelX and spans the width of the
        // entity just drawn.
        if (panelY != 0)
        {
          drawHorizontalDivider(panelX, panelY, graphics, panelSize);
          panelY += 1;
        }
      }
    }

    graphics.dispose();

    return image;
  }

  private BufferedImage drawTopLayout () throws ActionErrorsException
  {
    BufferedImage image = new BufferedImage(summary.getPanelWidth(), summary.getPanelHeight(), BufferedImage.TYPE_4BYTE_ABGR);
    Graphics2D graphics = image.createGraphics();
    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    graphics.setColor(Color.WHITE);
    // Only a one-pixel white outline round the panel is drawn; the interior stays transparent.
    graphics.drawRect(0, 0, summary.getPanelWidth(), summary.getPanelHeight());

    panelX = 0;
    panelY = 0;

    for (Iterator<ReportSummaryEntityInterface> it = summary.getAllEntities().iterator(); it.hasNext();)
    {
      ReportSummaryEntityInterface entity = it.next();
      ReportSummaryEntityInfo rsInfo = new ReportSummaryEntityInfo(entity, reportBean);
      ReportSummaryPanelSize panelSize = summary.getPanelSize(entity);

      drawEntityContent(graphics, entity, panelSize, rsInfo);

      // Each entity's panelX is the sum of the earlier widths plus one pixel per divider drawn.
      panelX += panelSize.width;

      if (it.hasNext() && Boolean.parseBoolean(summary.getIncludeDividers().getSelectedValue()))
      {
        drawVerticalDivider(panelX, graphics, panelSize);
        panelX += 1; // move by 1 pixel to take into account line
      }
    }
    graphics.dispose();

    return image;
  }

  /**
   * Runs the panel height less 24 pixels at the top and the bottom, using the height of the entity
   * just drawn.
   */
  private void drawVerticalDivider (int x, Graphics2D graphics, ReportSummaryPanelSize panelSize)
  {
    int y = 24;
    // grey line
    graphics.setColor(new Color(0xc8, 0xc8, 0xc8)); // light grey
    graphics.drawLine(x, y, x, panelSize.height - y);
  }

  private void drawHorizontalDivider (int x, int y, Graphics2D graphics, ReportSummaryPanelSize panelSize)
  {
    // grey line
    graphics.setColor(new Color(0xc8, 0xc8, 0xc8)); // light grey

    // Inset by edgeMargin at both ends: at x 250 with a width of 250, the line runs from 265 to
    // 485.
    graphics.drawLine(x + edgeMargin, y, x + panelSize.width - edgeMargin, y);
  }

  private void drawEntityContent (Graphics2D graphics, ReportSummaryEntityInterface entity,
      ReportSummaryPanelSize panelSize, ReportSummaryEntityInfo rsInfo) throws ActionErrorsException
  {
    // Types are tested in this order, and an entity of any other type leaves its area blank.
    if (entity instanceof ReportSummaryPrimaryMetric)
    {
      drawPrimaryMetric(graphics, (ReportSummaryPrimaryMetric) entity, panelSize, rsInfo);
    }
    else if (entity instanceof ReportSummarySecondaryMetric)
    {
      drawSecondaryMetric(graphics, (ReportSummarySecondaryMetric) entity, panelSize, rsInfo);
    }
    else if (entity instanceof ReportSummaryDimension)
    {
      drawDimension(graphics, (ReportSummaryDimension) entity, panelSize, rsInfo);
    }
  }
  
  
  /**
   * Draws the title, total, target and sparkline of the primary metric
   * @param graphics
   * @param entity
   * @param panelSize
   * @param rsInfo
   */
  private void drawPrimaryMetric (Graphics2D graphics, ReportSummaryPrimaryMetric entity,
      ReportSummaryPanelSize panelSize, ReportSummaryEntityInfo rsInfo) throws ActionErrorsException
  {
    TranslationCache tCache = TranslationCache.getInstance(this.languageInfo);
    IntegerHolder x = new IntegerHolder(0);
    IntegerHolder y = new IntegerHolder(0);

    Rectangle currentClip;
    // The caller's clip is saved and put back at the end, so this entity's text and images cannot
    // spill into neighbouring areas.
    currentClip = graphics.getClipBounds();
    graphics.setClip(new Rectangle2D.Double(panelX, panelY, panelSize.width, panelSize.height));

    graphics.setFont(titleFont);
    FontMetrics fontMetrics = graphics.getFontMetrics();
    String title = rsInfo.getTitle();
    this.drawTitleText(x, y, graphics, fontMetrics, rsInfo, panelSize,
        tCache.getReportSummaryPrimaryTitle(this.languageCode, entity.getEntityId(), title));

    String totalTxt = rsInfo.getTotalValueString();
    graphics.setColor(new Color(0x33, 0x33, 0x33)); // dark grey
    graphics.setFont(totalFont);
    FontMetrics fontTotMetrics = graphics.getFontMetrics();
    // Right-aligns the total against the grid width. With gridWidth 250, panelX 0 and a total 120
    // wide, x = 250 - 135 = 115. The y holder still holds the title baseline at this point.
    x.set(ReportSummary.gridWidth + panelX - (fontTotMetrics.stringWidth(totalTxt) + edgeMargin));
    // x and y are now changed for where we draw the comparison image (if one is required)
    this.drawValueText(x, y, graphics, fontTotMetrics, rsInfo, totalFont, panelSize, totalTxt);

    // If there is a target value..add it under
    if (rsInfo.shouldDrawTarget())
    {
      // By default the target block starts ARROWSPACE in from the panel's left, one title-line
      // height plus lineSpacing below the aggregation baseline that drawValueText left in y.
      int xNewPos = ARROWSPACE + panelX;
      int yNewPos = y.intValue() + panelY + fontMetrics.getHeight() + lineSpacing;
      // if 2 side by side, then put smaller and outside edge (horizontal style metric comparison)
      if (panelSize.horizontal)
      {
        // Horizontal panels start the block at half the panel width and one title ascent plus
        // lineSpacing from the top; neither value adds panelX or panelY.
        xNewPos = panelSize.width / 2;
        yNewPos = fontMetrics.getAscent() + lineSpacing;
      }

      x.set(xNewPos);
      y.set(yNewPos);
      // The change text and arrow are drawn first so drawTargetText starts from the cursor they
      // leave. When there is no target value string, the target label is placed relative to that
      // cursor.
      if (rsInfo.shouldDrawChange())
      {
        this.drawTrendArrow(x, y, graphics, fontMetrics, rsInfo, panelSize);
      }
      String tarTxt = rsInfo.getTargetTitle();
      this.drawTargetText(x, y, graphics, fontMetrics, rsInfo, panelSize,
                                tCache.getReportSummaryPrimaryTargetTitle(this.languageCode, entity.getEntityId(), tarTxt));
      // The sparkline starts at the block's left x, not at the cursor x, and uses the target
      // line's baseline as its top reference.
      if (rsInfo.shouldDrawSparkline())
      {
        this.drawSparkline(xNewPos, y.intValue(), graphics, fontMetrics, rsInfo, panelSize);
      }
    }
    graphics.setClip(currentClip);
  }

  /**
   * Draws the title, total and trend arrow of a secondary metric
   * @param graphics
   * @param entity
   * @param panelSize
   * @param rsInfo
   */
  private void drawSecondaryMetric (Graphics2D graphics, ReportSummarySecondaryMetric entity,
      ReportSummaryPanelSize panelSize, ReportSummaryEntityInfo rsInfo)
  {
    TranslationCache tCache = TranslationCache.getInstance(this.languageInfo);

    IntegerHolder x = new IntegerHolder(0);
    IntegerHolder y = new IntegerHolder(0);

    Rectangle currentClip;
    currentClip = graphics.getClipBounds();
    graphics.setClip(new Rectangle2D.Double(panelX, panelY, panelSize.width, panelSize.height));

    graphics.setFont(titleFont);
    FontMetrics fontTitleMetrics = graphics.getFontMetrics();
    String title = rsInfo.getTitle();
    this.drawTitleText(x, y, graphics, fontTitleMetrics, rsInfo, panelSize,
                                    tCache.getReportSummarySecondardyMetricTitle(this.languageCode, entity.getEntityId(), title));

    int arrowHeight = 0;
    int arrowWidth = 0;
    int imageWidth = 0;
    int imageHeight = 0;
    BufferedImage image = null;

    // An arrow is chosen only when a comparison is set. DesiredDownReached takes the up icon set
    // in blue, and DesiredUpFailed takes the down set in red. Other trends leave the image null
    // with zero sizes.
    if (rsInfo.getCompareTo() != null)
    {
      ArrowsUpIconSet arrowsUp = new ArrowsUpIconSet();
      ArrowsDownIconSet arrowsDown = new ArrowsDownIconSet();
      byte[] imageData = null;
      switch (rsInfo.getSecondaryTrend())
      {
      case DesiredUpReached:
      case DesiredDownReached:
        // draw blue arrow
        imageData = arrowsUp.getIconImageData("BLUE");
        break;
      case DesiredUpFailed:
      case DesiredDownFailed:
        // draw red arrow
        imageData = arrowsDown.getIconImageData("RED");
        break;
      case NoChange:
        // draw orange arrow
        imageData = arrowsUp.getIconImageData("ORANGE");
        break;
      default:
        break;
      }
      if (imageData != null)
      {
        ByteArrayInputStream bais = new ByteArrayInputStream(imageData);
        try
        {
          image = ImageIO.read(bais);
          imageHeight = image.getHeight();
          // buffered image gets height and width without padding so pad some more here to make it look like it fits onto
          // the end of some text
          imageWidth = image.getWidth() + smallSpacing;
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }

    String totalTxt = rsInfo.getSecondaryTotalValueString();
    graphics.setColor(new Color(0x33, 0x33, 0x33)); // dark grey
    graphics.setFont(secondaryTotalFont);
    FontMetrics fontTotMetrics = graphics.getFontMetrics();

    // x centered over whole panels worth or grid space
    int xNewPos = panelX + ReportSummary.gridWidth / 2
        - (fontTotMetrics.stringWidth(totalTxt) - imageWidth) / 2;
    // The total is centred over the grid width, then shifted right by half the padded arrow width.
    // gridWidth 250, a text width of 100 and an arrow of 25 give x = panelX + 125 - 37 = panelX +
    // 88.
    x.set(xNewPos);
    // x and y are now changed for where we draw the comparison image (if one is required)
    this.drawValueText(x, y, graphics, fontTotMetrics, rsInfo, secondaryTotalFont, panelSize, totalTxt);
    // add arrow to the end
    graphics.setColor(new Color(0x33, 0x33, 0x33)); // dark grey
    FontMetrics fontMetrics = graphics.getFontMetrics();
    // The arrow goes one padded arrow width left of where the total began. Its top sits two image
    // heights above the aggregation baseline held in y.
    graphics.drawImage(image, xNewPos - imageWidth, y.intValue() - imageHeight * 2, null);

    graphics.setClip(currentClip);
  }

  /**
   * 
   * @param graphics
   * @param entity
   * @param panelSize
   * @param rsInfo
   */
  private void drawDimension (Graphics2D graphics, ReportSummaryDimension entity,
      ReportSummaryPanelSize panelSize, ReportSummaryEntityInfo rsInfo)
  {
    TranslationCache tCache = TranslationCache.getInstance(this.languageInfo);

    IntegerHolder x = new IntegerHolder(0);
    IntegerHolder y = new IntegerHolder(0);

    Rectangle currentClip = graphics.getClipBounds();
    graphics.setClip(new Rectangle2D.Double(panelX, panelY, panelSize.width, panelSize.height));

    graphics.setFont(titleFont);
    FontMetrics fontTitleMetrics = graphics.getFontMetrics();
    String title = rsInfo.getTitle();
    this.drawTitleText(x, y, graphics, fontTitleMetrics, rsInfo, panelSize,
                                    tCache.getReportSummaryDimensionTitle(this.languageCode, entity.getEntityId(), title));

    // The chart is placed under the title, starting from the title baseline left in y.
    this.drawDimensionChart(x, y, graphics, fontTitleMetrics, rsInfo, panelSize);

    graphics.setClip(currentClip);
  }

  private void drawTitleText (IntegerHolder x, IntegerHolder y, Graphics2D graphics,
      FontMetrics fontMetrics, ReportSummaryEntityInfo rsInfo, ReportSummaryPanelSize panelSize,
      String translatedTitle)
  {
    // The fontMetrics argument is replaced below by the title font's metrics, so callers may pass
    // any metrics.
    int xOrig = x.intValue();
    int yOrig = y.intValue();
    graphics.setFont(this.titleFont);
    fontMetrics = graphics.getFontMetrics();
    graphics.setColor(new Color(0x66, 0x66, 0x66)); // light grey

    int xNewPos = xOrig + panelX;
    int widthOffset = 10;

    // Titles sit 10 pixels in when a target is drawn, and are otherwise centred on the grid width:
    // gridWidth 250 and a 90-pixel title give an offset of 80.
    if (!rsInfo.shouldDrawTarget())
    {
      widthOffset = (ReportSummary.gridWidth - fontMetrics.stringWidth(translatedTitle)) / 2; // centre the title
    }

    xNewPos = xOrig + widthOffset + panelX;
    // The baseline is one ascent plus lineSpacing below the entity's top. The holders return the
    // title's start point and baseline in panel image coordinates.
    int yNewPos = yOrig + fontMetrics.getAscent() + panelY + lineSpacing;
    graphics.drawString(translatedTitle, xNewPos, yNewPos);

    x.set(xNewPos);
    y.set(yNewPos);
  }

  /**
   * Draws the value text followed by its aggregation label. Each drawing method moves the x and y holders on to
   * where it finished, so the next item can be drawn from there.
   * 
   * @param x
   * @param y
   * @param graphics
   * @param fontMetrics
   * @param rsInfo
   */
  private void drawValueText (IntegerHolder x, IntegerHolder y, Graphics2D graphics,
      FontMetrics fontMetrics, ReportSummaryEntityInfo rsInfo, Font font,
      ReportSummaryPanelSize panelSize, String totalTxt)
  {
    int xOrig = x.intValue();
    int yOrig = y.intValue();
    int xNewPos = xOrig;
    // The total's baseline is one full line height plus smallSpacing below the incoming y.
    int yNewPos = yOrig + fontMetrics.getHeight() + smallSpacing;

    graphics.drawString(totalTxt, xNewPos, yNewPos);

    xNewPos += fontMetrics.stringWidth(totalTxt);
    String aggTxt = rsInfo.getAggregationDisplay();
    graphics.setColor(new Color(0x99, 0x99, 0x99)); // grey
    graphics.setFont(aggregationFont);
    FontMetrics fontTotMetrics = graphics.getFontMetrics();
    // The aggregation label ends 3 pixels short of the total's right edge, one lineSpacing lower.
    // A total at x 100 that is 120 wide, with a 30-wide label, puts the label at 187.
    xNewPos = xNewPos - (fontTotMetrics.stringWidth(aggTxt) + 3);
    yNewPos += lineSpacing; // y should increase now
    graphics.drawString(aggTxt, xNewPos, yNewPos);

    // Graphics is left in the aggregation font and grey, so callers must set colour and font again
    // before drawing more text.
    x.set(xNewPos);
    y.set(yNewPos);
  }

  /**
   * Used for drawing arrows and change text
   * 
   * @param x
   * @param y
   * @param graphics
   * @param fontMetrics
   * @param rsInfo
   */
  private void drawTrendArrow (IntegerHolder x, IntegerHolder y, Graphics2D graphics,
      FontMetrics fontMetrics, ReportSummaryEntityInfo rsInfo, ReportSummaryPanelSize panelSize)
      throws ActionErrorsException
  {
    int xOrig = x.intValue();
    int yOrig = y.intValue();

    ArrowsUpIconSet arrowsUp = new ArrowsUpIconSet();
    ArrowsDownIconSet arrowsDown = new ArrowsDownIconSet();

    byte[] imageData = null;
    // The colour follows the trend: blue when reached, red when failed, orange when unchanged. The
    // arrow points up for DesiredUpReached and DesiredDownFailed, and down for DesiredDownReached
    // and DesiredUpFailed. Any other trend draws no arrow.
    switch (rsInfo.getTrend())
    {
    case DesiredUpReached:
      // draw blue arrow
      imageData = arrowsUp.getIconImageData("BLUE");
      break;
    case DesiredDownReached:
      // draw blue arrow
      imageData = arrowsDown.getIconImageData("BLUE");
      break;
    case DesiredUpFailed:
      // draw red arrow
      imageData = arrowsDown.getIconImageData("RED");
      break;
    case DesiredDownFailed:
      // draw red arrow
      imageData = arrowsUp.getIconImageData("RED");
      break;
    case NoChange:
      // draw orange arrow
      imageData = arrowsUp.getIconImageData("ORANGE");
      break;
    default:
      /* Do nothing */
      break;
    }

    // With no change string, the arrow is placed relative to the incoming cursor instead of the
    // text.
    int xNewPos = xOrig;
    int yNewPos = yOrig;
    String change = rsInfo.getChange();
    if (null != change)
    {
      graphics.setColor(new Color(0x33, 0x33, 0x33)); // dark grey
      graphics.setFont(changeFont);
      FontMetrics fontChgMetrics = graphics.getFontMetrics();
      int changeWidth = fontChgMetrics.stringWidth(change);
      // The change text is right-aligned edgeMargin from the panel width, taken without adding
      // panelX, on the incoming baseline.
      xNewPos = panelSize.width - changeWidth - edgeMargin;

      graphics.drawString(change, xNewPos, yNewPos);
    }

    int imageWidth = 0;
    int imageHeight = 0;
    BufferedImage image = null;

    if (imageData != null)
    {
      ByteArrayInputStream bais = new ByteArrayInputStream(imageData);
      try
      {
        image = ImageIO.read(bais);
        imageHeight = image.getHeight();
        imageWidth = image.getWidth();

        graphics.setColor(new Color(0x33, 0x33, 0x33)); // dark grey
        FontMetrics imgPosMetrics = graphics.getFontMetrics();
        // The arrow sits smallSpacing left of the change text with its bottom on the baseline, so
        // the cursor ends at the arrow's top-left corner.
        xNewPos = xNewPos - (imageWidth + smallSpacing);
        yNewPos = yOrig - imageHeight;

        graphics.drawImage(image, xNewPos, yNewPos, null);
      }
      catch (IOException e)
      {
        // A decoding failure is printed, and the cursor stays at the start of the change text.
        e.printStackTrace();
      }
    }

    x.set(xNewPos);
    y.set(yNewPos);
  }

  private void drawTargetText (IntegerHolder x, IntegerHolder y, Graphics2D graphics,
      FontMetrics fontMetrics, ReportSummaryEntityInfo rsInfo, ReportSummaryPanelSize panelSize,
      String translatedTarget) throws ActionErrorsException
  {
    int xOrig = x.intValue();
    int yOrig = y.intValue();
    int xNewPos = xOrig;
    int yNewPos = yOrig;

    String txt = rsInfo.getTargetValueString();
    // The value is coloured by trend in the same blue, red and orange as the arrows; any other
    // trend keeps the current colour.
    if (null != txt)
    {
      graphics.setFont(targetValueFont);
      switch (rsInfo.getTrend())
      {
      case DesiredUpReached:
      case DesiredDownReached:
        // draw blue text
        graphics.setColor(new Color(0x00, 0x9e, 0xec)); // blue
        break;
      case DesiredUpFailed:
      case DesiredDownFailed:
        // draw red text
        graphics.setColor(new Color(0xd2, 0x28, 0x28)); // red
        break;
      case NoChange:
        // draw orange text
        graphics.setColor(new Color(0xd2, 0x82, 0x28)); // orange
        break;
      default:
        /* Do nothing */
        break;
      }
      FontMetrics fontTarMetrics = graphics.getFontMetrics();
      int targetValueWidth = fontTarMetrics.stringWidth(txt);
      // The value's baseline drops an ascent, a full line height and lineSpacing below the
      // incoming y, and the value is right-aligned edgeMargin from the panel width.
      yNewPos = yOrig + fontTarMetrics.getAscent() + fontTarMetrics.getHeight() + lineSpacing;
      xNewPos = panelSize.width - targetValueWidth - edgeMargin;
      graphics.drawString(txt, xNewPos, yNewPos);
    }

    graphics.setFont(targetFont);
    graphics.setColor(new Color(0x33, 0x33, 0x33)); // dark grey
    FontMetrics fontTrgTxtMetrics = graphics.getFontMetrics();
    // The label ends 5 pixels before the value. Without a value string, it ends 5 pixels before
    // the incoming x, on the incoming baseline.
    xNewPos = xNewPos - (fontTrgTxtMetrics.stringWidth(translatedTarget) + 5);
    graphics.drawString(translatedTarget, xNewPos, yNewPos);
    x.set(xNewPos);
    y.set(yNewPos);
  }
  
  private void drawSparkline (int x, int y, Graphics2D graphics, FontMetrics fontMetrics,
      ReportSummaryEntityInfo rsInfo, ReportSummaryPanelSize panelSize) throws ActionErrorsException
  {
    int imageHeight = 30;
    // The available width leaves 30 pixels free on the right: a 250-wide panel with x 10 gives
    // 210.
    int slWidth = panelSize.width - x - imageHeight;

    y += lineSpacing;

    // Variance bars are drawn unless the desired variance is RANGE. The bars are measured from a
    // midline 15 pixels down in a 30-pixel band.
    if ("VARIANCE".equals(rsInfo.getSparklineDisplay()) && !"RANGE".equals(rsInfo.getDesiredVariance()))
    {
      int vcBarMid = imageHeight / 2;
      BufferedImage vcImage = null;
      double vcVals[] = rsInfo.getVarianceSparklinePoints(vcBarMid);

      Color vcBar = new Color(0x00, 0x9e, 0xec);
      Color vcBody = new Color(0xff, 0x00, 0x00);
      // Null or empty point arrays draw nothing, which also keeps the division below from dividing
      // by zero.
      if (vcVals != null && vcVals.length > 0)
      {
        // Integer division happens before ceil, so the bar width rounds down. 210 pixels over 8
        // values gives 26, and each bar plus a 1-pixel gap makes 216 in all, right-aligned
        // edgeMargin from the panel width.
        int vcBarWidth = (int) Math.ceil(slWidth / vcVals.length);
        int vcPanelWidth = ((vcBarWidth + 1) * vcVals.length);
        x = (panelSize.width - vcPanelWidth) - edgeMargin;

        // The bar image is transparent, so only the bars show over the panel.
        vcImage = new BufferedImage(vcPanelWidth, panelSize.height, BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D vcg2 = vcImage.createGraphics();
        vcg2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        int vcBarXPos = 0;
        int vcBarYPos = 0;
        double vcValue = 0;
        for (int i = 0; i < vcVals.length; i++)
        {
          vcValue = vcVals[i];
          double barHeight;
          if (vcValue > 0)
          {
            // Positive bars reach the midline from above: 10.4 gives a top of |10 - 15| = 5 and a
            // height of 10, filling rows 5 to 14.
            vcBarYPos = (int) Math.abs(Math.floor(Math.abs(vcValue)) - vcBarMid);
            barHeight = Math.floor(Math.abs(vcValue));
            // Positive bars are blue for DesiredUpReached or DesiredDownFailed and red for the
            // other two named trends, while the negative branch swaps the colours; any other trend
            // keeps the previous bar's colour.
            switch (rsInfo.getTrendForValues(vcValue, 0))
            {
            case DesiredDownReached:
            case DesiredUpFailed:
              // draw red
              vcg2.setColor(vcBody);
              break;
            case DesiredDownFailed:
            case DesiredUpReached:
              // draw blue
              vcg2.setColor(vcBar);
              break;
            default:
              break;
            }
          }
          else
          {
            // Zero and negative bars hang down from the midline: -6.2 gives a height of ceil 7,
            // filling rows 15 to 21.
            vcBarYPos = vcBarMid;
            barHeight = Math.ceil(Math.abs(vcValue));
            switch (rsInfo.getTrendForValues(vcValue, 0))
            {
            case DesiredDownReached:
            case DesiredUpFailed:
              // draw blue
              vcg2.setColor(vcBar);
              break;
            case DesiredDownFailed:
            case DesiredUpReached:
              // draw red
              vcg2.setColor(vcBody);
              break;
            default:
              break;
            }
          }
          vcg2.fillRect(vcBarXPos, vcBarYPos, vcBarWidth, (int) Math.floor(barHeight));
          vcBarXPos += vcBarWidth + 1;
        }
        graphics.drawImage(vcImage, x, y, null);
      }
    }
    else if ("ACTUAL".equals(rsInfo.getSparklineDisplay()))
    {
      try
      {
        // The actual-value sparkline is a slWidth by 30 PNG from Sparklines, decoded and drawn at
        // the block's left x; a null point array draws nothing.
        String aSlVals[] = rsInfo.getActualSparklinePoints();
        if (aSlVals != null)
        {
          byte[] sl = Sparklines.generateSparkline(aSlVals, slWidth, imageHeight, new Color(0x00, 0x9e,
              0xec));
          graphics.drawImage(ImageIO.read(new ByteArrayInputStream(sl)), null, x, y);
        }
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
  }

  private void drawDimensionChart (IntegerHolder x, IntegerHolder y, Graphics2D graphics,
      FontMetrics fontMetrics, ReportSummaryEntityInfo rsInfo, ReportSummaryPanelSize panelSize)
  {
    int xOrig = x.intValue();
    int yOrig = y.intValue();

    int xNewPos = xOrig + edgeMargin;
    int yNewPos = yOrig + smallSpacing;
    BufferedImage image = null;
    // The chart's height is what remains of the panel below the title. With panelY 0, a title
    // baseline of 28 and smallSpacing, yNewPos is 33, so a 200-high panel leaves 167.
    image = generateDimensionChart(panelSize.width, panelSize.height - (yNewPos - panelY), rsInfo.getColor(), panelSize, rsInfo);

    // The chart spans the full panel width, starting one pixel in from the panel's left.
    xNewPos = panelX + 1;
    graphics.drawImage(image, xNewPos, yNewPos, null);

    x.set(xNewPos);
    y.set(yNewPos);
  }

  /**
   * Creates a ring chart image of the dimension's values, with the legend to the right or below
   * 
   * @param width
   * @param height
   * @param colour
   * @return
   */
  public BufferedImage generateDimensionChart (int width, int height, Color colour, ReportSummaryPanelSize panelSize, ReportSummaryEntityInfo rsInfo)
  {
    BufferedImage image = null;
    DefaultPieDataset myPieChartDataSet = new DefaultPieDataset();
    // With no category dataset the method builds nothing and returns null.
    CategoryDatasetCreator cdsc = rsInfo.generateCategoryDataSet();
    if (cdsc != null)
    {
      BigDecimal[] data = cdsc.getValArray();
      String[] labels = cdsc.getCategoryArray();

      for (int i = 0; i < data.length; i++)
      {
        // Labels are lower-cased and then given a capital first letter, so NORTH REGION becomes
        // North region; empty labels become empty keys.
        String label = labels[i].toLowerCase();
        int sectionNumber = i;
        // Each value is inserted at its own index, so the dataset's key order follows the category
        // order.
        myPieChartDataSet.insertValue(sectionNumber,
            (UtilString.isNullOrEmpty(label) ? "" : UtilString.capitaliseFirstLetter(label)),
            data[i]);
      }

      CustomRingPlot myrs = new CustomRingPlot(myPieChartDataSet);
      myrs.setShadowPaint(null);
      myrs.setLabelGenerator(null);
      myrs.setInteriorGap(0.0d); // space inside the ring
      myrs.setSectionDepth(0.5d); // thickness of the ring
      myrs.setSeparatorsVisible(false);
      myrs.setOutlineVisible(false);
      myrs.setBackgroundPaint(null); // effects background of plot but not the whole image

      // Setting the chart's colours
      Color baseColor = new Color(colour.getRed(), colour.getGreen(), colour.getBlue());
      // baseColor keeps only the RGB of colour, so the outlines are drawn opaque. The colour loop
      // runs only when the dataset has keys.
      if (!myPieChartDataSet.getKeys().isEmpty())
      {
        // This is integer division: 3 sections give 33, so the fractions are 0, 0.33 and 0.66, and
        // 7 sections give 14.
        double intervalPercent = 100 / myPieChartDataSet.getKeys().size();
        for (int i = 0; i < myPieChartDataSet.getKeys().size(); i++)
        {
          // Each section gets the UtilColour.getIntermediateColor result between the colour and
          // white at its fraction, starting from 0 for the first section. Each is outlined in the
          // base colour with a 1-pixel stroke.
          String key = (String) myPieChartDataSet.getKeys().get(i);
          // calculate the color based on the props
          Color sectionColor = UtilColour.getIntermediateColor(colour, Color.WHITE, (i * intervalPercent / 100.0));
          myrs.setSectionPaint(key, sectionColor);
          myrs.setSectionOutlinePaint(key, baseColor);
          myrs.setSectionOutlineStroke(key, (new BasicStroke((float) 1)));
        }
      }

      // Getting chart details
      JFreeChart chart = new JFreeChart(null, myrs);
      // A JFreeChart built from a title and a plot creates a legend by default, which is what
      // getLegend returns here. It sits right of the ring in horizontal panels and below it
      // otherwise.
      if (panelSize.horizontal)
      {
        chart.getLegend().setPosition(RectangleEdge.RIGHT);
      }
      else
      {
        chart.getLegend().setPosition(RectangleEdge.BOTTOM);
      }

      chart.getLegend().setBorder(0, 0, 0, 0);
      chart.getLegend().setItemFont(new Font(this.fontFamily, Font.PLAIN, 11));
      chart.getLegend().setItemPaint(new Color(0x66, 0x66, 0x66));
      chart.getLegend().setBackgroundPaint(null);
      chart.setBackgroundPaint(null);

      // Horizontal panels get only smallSpacing of padding on the right; other panels get 10
      // pixels on each side.
      if (panelSize.horizontal)
      {
        chart.setPadding(new RectangleInsets(0, 0, 0, smallSpacing));
      }
      else
      {
        chart.setPadding(new RectangleInsets(10, 10, 10, 10));
      }

      ChartRenderingInfo info = new ChartRenderingInfo();
      try
      {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The chart is rendered as PNG with alpha and no compression, then decoded back to a
        // BufferedImage for the caller. An IOException is printed and leaves the result null.
        ChartUtilities.writeChartAsPNG(baos, chart, width, height, info, true, 0);
        image = ImageIO.read(new ByteArrayInputStream(baos.toByteArray()));
        baos = new ByteArrayOutputStream();
        ImageIO.write(image, "png", baos);
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    return image;
  }

  /**
   * Generates and returns the html image map for the summary panel
   * 
   * @param panelName
   * @param drillFunction
   * @return
   */
  public String getMap (String panelName, String drillFunction, Integer reportId)
  {
    // Each area's href calls the given JavaScript function with the report id and the item's
    // index. With no items, only the opening and closing map tags are written.
    StringBuffer map = new StringBuffer();
    map.append("<map name=\"" + UtilString.xmlEscape(panelName, true) + "\">\n");

    for (MapItem i : mapItems)
    {
      String popupUrl = "javascript:" + drillFunction + "(" + reportId + ", " + i.index + ");";
      map.append("  <area shape=\"rect\" coords=\"" + i.getMapCoords() + "\" href=\"")
          .append(UtilString.xmlEscape(popupUrl, true)).append("\" />\n");
    }

    map.append("</map>\n");

    return map.toString();
  }

  /**
   * An inner, non-static class bound to a generator; its private constructor can be called only
   * from inside ReportSummaryGenerator.
   */
  public class MapItem
  {

    /**
     * @param bounds
     * @param index
     */
    private MapItem (Rectangle2D.Double bounds, int index)
    {
      this.bounds = bounds;
      this.index = index;
    }

    private Rectangle2D.Double bounds;
    private int index;

    public String getMapCoords ()
    {
      // Gives left, top, right and bottom, each truncated to int. Bounds at 10.7, 20, sized 30.2
      // by 15, give 10, 20, 40, 35.
      return ((int) bounds.getMinX()) + ", " + ((int) bounds.getMinY()) + ", "
          + ((int) (bounds.getMinX() + bounds.getWidth())) + ", "
          + ((int) (bounds.getMinY() + bounds.getHeight()));
    }
  }
	/** Generates and returns (as a String) the HTML Image Map, for the report summary panel tooltip.
	 *
	 * @param panelName
	 * @param rwBean
	 * @param orgId
	 * @param sparkline
	 * 
	 * @return
	 */
	public String generateTooltipMap(String panelName, ReportWrapperBean rwBean, Integer orgId, boolean sparkline)
	{
		// <area title="" shape="" coords="" />
		StringBuilder map = new StringBuilder();
		// Side layouts with a sparkline float the map left. The areas come from getMapItems, and
		// every attribute value is escaped for an XML attribute.
		map.append("<map name=\"" + UtilString.xmlEscape(panelName, true) + "\" ").append(sparkline && this.summary.isSide()? "style=\"float:left;\"" : "").append(">");

		for( ImgMapEntity ime : this.getMapItems(rwBean, orgId))
		{
			map.append("<area title=\"").append(UtilString.escapeText(ime.title, "xmlattr")).append("\" shape=\"").append(UtilString.escapeText(ime.shape, "xmlattr")).append("\" coords=\"").append(UtilString.escapeText(ime.coords, "xmlattr")).append("\" />");
		}
		map.append("</map>");
		return map.toString();
	}
	
	
	/** Class that contains (simplified) image map data related to a metric, or dimension
	 * */
	public static class ImgMapEntity
	{
		/**
		 * Set directly by the enclosing class; code outside it only sees the getters.
		 */
		private String title;
		private String shape;
		private String coords;
		
		/** @return The title
		 */
		public String getTitle()
		{
			return title;
		}
		
		/** @return The shape
		 */
		public String getShape()
		{
			return shape;
		}
		
		/** @return The coords
		 */
		public String getCoords()
		{
			return coords;
		}

	}
	
	/** Get the ImgMapEntity values for each of the metrics (and the dimensions)
	 * 
	 * @param rwBean
	 * @param orgId
	 * 
	 * @return A List containing the ReportSummaryEntities
	 */
	public List<ImgMapEntity> getMapItems(ReportWrapperBean rwBean, Integer orgId)
	{
		// In the top layout, x is the right edge reached so far. In the side layout, y is the
		// bottom of the left column and sideY2 the bottom of the right one. side is true when the
		// next entity goes in the left column.
		int x, y, sideY2;
		x = y = sideY2 = 0;
		boolean side = true;
		
		boolean top = this.summary.isTop();

		ReportSummaryEntityInterface primaryMetric = this.summary.getPrimaryMetric();
		ReportSummaryPanelSize panelSz = this.summary.getPanelSize(primaryMetric);
		List<ImgMapEntity> mapItems = new ArrayList<ImgMapEntity>();
		try
		{
			ReportSummaryEntityInfo rsInfo = new ReportSummaryEntityInfo(primaryMetric, rwBean);
			// The metric's selected value is parsed as the measure number, which is used for both
			// the aggregate and its format.
			int measNo = Integer.parseInt(primaryMetric.getMetric().getSelectedValue());
			double measureData = rsInfo.getAggregatedValue(measNo);
			DecimalFormat df = this.createDecimalFormat(measNo, rwBean, orgId);
			// The primary area covers the primary metric's own size from the origin. It is left
			// out if no format can be made, but the layout advances either way.
			if(df != null)
			{
				ImgMapEntity ime = new ImgMapEntity();
				ime.title = df.format(measureData);
				ime.shape = "rect";
				ime.coords = "0,0," + panelSz.width + "," + panelSz.height;
				mapItems.add(ime);
			}
			if(top)
			{
				x += panelSz.width;
			}
			else
			{
				y += panelSz.height;
				side = false;
			}
			
			
			// This mirrors the side layout's two-column packing. The primary metric sits at the
			// left, so the first entity goes in the right column (side false, sideY2 from 0). After
			// a left one the next goes right; after a right one it stays right while that column is
			// shorter. y tracks the left column's bottom and sideY2 the right column's.
			// The top layout just moves x right by each width. Dimensions come before secondary
			// metrics, so areas follow that order.
			for(ReportSummaryEntityInterface dim : this.summary.getDimensions().values())
			{
				panelSz = this.summary.getPanelSize(dim);
				int[] coords = this.computeArea(top, side, x, y, sideY2, panelSz);
				ImgMapEntity ime = new ImgMapEntity();
				ime.title = dim.getDisplayTitle().getSelectedValue();
				ime.shape = "rect";
				ime.coords = coords[0] + "," + coords[1] + "," + coords[2] + "," + coords[3];
				mapItems.add(ime);
				if(top)
				{
					x += panelSz.width;
				}
				else
				{
					if(side)
					{
						y += panelSz.height;
						side = false;
					}
					else
					{
						sideY2 += panelSz.height;
						// Example: left column 200 high. A 100-high right entry gives sideY2 100,
						// below 200, so side stays false. A second gives 200, so side turns true
						// and the next entity goes under the left column.
						side = sideY2 >= y;
					}
				}
			}
			
			for(ReportSummaryEntityInterface secMet : this.summary.getSecondaryMetrics().values())
			{
				ReportSummaryEntityInfo rsInfo2 = new ReportSummaryEntityInfo(secMet, rwBean);
				int secMeasNo = Integer.parseInt(secMet.getMetric().getSelectedValue());
				double secData = rsInfo2.getAggregatedValue(secMeasNo);
				DecimalFormat df2 = this.createDecimalFormat(secMeasNo, rwBean, orgId);
				panelSz = this.summary.getPanelSize(secMet);
				int[] coords = this.computeArea(top, side, x, y, sideY2, panelSz);
				
				// The area is skipped when no format exists for the measure, but the layout still
				// advances, so later areas keep their positions.
				if(df2 != null)
				{
					ImgMapEntity ime = new ImgMapEntity();
					ime.title = df2.format(secData);
					ime.shape = "rect";
					ime.coords = coords[0] + "," + coords[1] + "," + coords[2] + "," + coords[3];
					mapItems.add(ime);
				}
				
				if(top)
				{
					x += panelSz.width;
				}
				else
				{
					if(side)
					{
						y += panelSz.height;
						side = false;
					}
					else
					{
						sideY2 += panelSz.height;
						side = sideY2 >= y;
					}
				}
			}
		}
		catch(ActionErrorsException aee)
		{
			//Stifle. Don't add anything to the List
		}
		// If an ActionErrorsException is thrown part way, the areas gathered before it are still
		// returned.
		return mapItems;
	}
	
	/** Computes and returns the coordinates for the image map, for the current metric
	 * 
	 * @param isTop whether or not the panel layout is 'top'
	 * @param side
	 * @param x
	 * @param y
	 * @param sideY
	 * @param rpsp ReportSummaryPanelSize
	 * @return The coordinates (left,top,right,bottom)
	 */
	private int[] computeArea(boolean isTop, boolean side, int x, int y, int sideY, ReportSummaryPanelSize rpsp)
	{
		int[] coords = new int[4];
		// Top-layout areas span the full panel height from x. Left-column areas start at 0, and
		// right-column areas start at this entity's own width: width 250 at sideY 100 with height
		// 80 gives 250,100,500,180.
		if(isTop)
		{
			coords[0] = x;
			coords[1] = 0;
			coords[2] = x + rpsp.width;
			coords[3] = rpsp.height;
		}
		else if(side)
		{
			coords[0] = 0;
			coords[1] = y;
			coords[2] = rpsp.width;
			coords[3] = y + rpsp.height;
		}
		else
		{
			coords[0] = rpsp.width;
			coords[1] = sideY;
			coords[2] = rpsp.width * 2;
			coords[3] = sideY + rpsp.height;
		}
		return coords;
	}
	
	/** Creates a DecimalFormat for the field using the org's separators, and returns it (may be null).
	 * 
	 * @param measureNo
	 * @param rwBean
	 * @param orgId
	 * @return
	 */
	private DecimalFormat createDecimalFormat(Integer measureNo, ReportWrapperBean rwBean, Integer orgId)
	{
		DecimalFormatSymbols dfs = null;
		try{
			OrgCache oc = OrgCache.getInstance();

			// Missing or blank separators default to a dot and a comma; only the first character
			// of each is used.
			String decimalSeparator = oc.getOrgParm(orgId, "DECIMALSEPARATOR");
			if( decimalSeparator == null || "".equals(decimalSeparator.trim()) )
				decimalSeparator = ".";

			String groupingSeparator = oc.getOrgParm(orgId, "THOUSANDSEPARATOR");
			if( groupingSeparator == null || "".equals(groupingSeparator.trim()) )
				groupingSeparator = ",";

			dfs = new DecimalFormatSymbols();
			dfs.setDecimalSeparator(decimalSeparator.charAt(0));
			dfs.setGroupingSeparator(groupingSeparator.charAt(0));
		}catch(Exception e){
		}

		// If the org lookup throws, dfs is still null and that null is passed on. Callers check
		// the returned format for null before formatting with it.
		DecimalFormat df = MIReportProcess.generateDecimalFormatForField(rwBean, measureNo, dfs);
		return df;
	}
	
	
}
