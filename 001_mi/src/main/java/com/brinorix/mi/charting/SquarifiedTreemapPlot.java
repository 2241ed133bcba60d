/*
 * Draws a three-level squarified treemap as a JFreeChart plot. draw() builds a tree of top labels,
 * outer categories and inner categories from the dataset. layoutTree() then turns each sibling
 * list into pixel-area weights, and squarify() groups them into strips that TreemapLayout places
 * into a shrinking remaining area, recursing into each container's space below its title bar.
 * Every placed cell and title bar becomes a RenderedRect in one shared list, which draw() sorts,
 * fills and then outlines inside a clip. Leaf colours come from the colour controllers or the
 * colour map, with defaultColour as fallback, and getLegendItems() follows the same controller
 * precedence.
 */
package com.brinorix.mi.charting;

import com.brinorix.mi.util.TreemapDataset;
import com.brinorix.util.UtilString;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.entity.CategoryLabelEntity;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.data.Range;

/**
 * Holds the dataset and styling only; draw() rebuilds the tree and layout on every call, so
 * changes made through the setters apply at the next draw.
 */
public class SquarifiedTreemapPlot extends Plot implements
		SortableLegendPlot {

	/**
	 * sortLevel sets painting order: title bars (0) are filled and outlined before any level cell
	 * (1).
	 */
	public enum RectType {
		LEVEL1(1), LEVEL2(1), LEVEL3(1), SECTION1TITLE(0), SECTION2TITLE(0);

		public int sortLevel;

		RectType(int sortLevel) {
			this.sortLevel = sortLevel;
		}
	}

	private TreemapDataset dataset;
	private TreemapTooltipGenerator tooltipGenerator;
	/**
	 * Dimension-value colours for leaves; an entry applies only when colourValueRange also holds
	 * the same key (see lookupColour), and its keys become the legend when neither controller is
	 * set.
	 */
	private Map<String, Color> colourMap;
	private Map<String, Range> colourValueRange;
	/**
	 * Fallback leaf fill; null unless set, in which case such leaves get no fill at all.
	 */
	private Color defaultColour;
	private ColourRangeController colourRangeController;
	private ColourConditionalController colourConditionalController;
	private Font sectionTitleFont = new Font(Font.SANS_SERIF, Font.BOLD, 10);
	private Font labelFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
	private Color labelColour = Color.black;
	private Color level1Colour = new Color(216, 216, 216);
	private Color level2Colour = new Color(236, 236, 236);
	private Color level3Colour = new Color(255, 255, 255);
	private DecimalFormat colourDf;
	private String colourMetricName;
	private LegendItemSorter legendSorter;

	/**
	 * Built fresh in draw(): level 1 nodes have no parent, level 2 nodes point to their level 1
	 * node and level 3 nodes to their level 2 node; only level 3 nodes carry colour inputs and a
	 * URL.
	 */
	private class TreemapNode {
		private String name;
		private String urlText;
		private Number value;
		private int level;
		private String dimColor;
		private Number measureColour;
		private TreemapNode parent;
		private List<TreemapNode> children;

		public TreemapNode(String name, Number value, int level,
				String dimColor, Number measureColour, TreemapNode parent) {
			this(name, value, level, dimColor, measureColour, parent, null);
		}

		public TreemapNode(String name, Number value, int level,
				String dimColor, Number measureColour, TreemapNode parent,
				String urlText) {
			this.name = name;
			this.value = value;
			this.level = level;
			this.dimColor = dimColor;
			this.measureColour = measureColour;
			this.urlText = urlText;
			this.parent = parent;
			this.children = new ArrayList<TreemapNode>();
		}

		public void addChild(TreemapNode child) {
			children.add(child);
		}

		@Override
		public String toString() {
			return this.name;
		}
	}

	/**
	 * weight is the node's share of its container in square pixels, set by layoutTree; compareTo
	 * orders by weight ascending, so the reversed sort there puts the largest first.
	 */
	private class WeightedNode implements Comparable<WeightedNode> {
		private Number weight;
		private TreemapNode node;

		public WeightedNode(Number weight, TreemapNode node) {
			this.weight = weight;
			this.node = node;
		}

		public int compareTo(WeightedNode other) {
			return new Double(weight.doubleValue()).compareTo(new Double(other.weight.doubleValue()));
		}

		@Override
		public String toString() {
			return node.name;
		}

	}

	/**
	 * Requires a non-empty list.
	 */
	private WeightedNode first(List<WeightedNode> frameList) {
		return frameList.get(0);
	}

	/**
	 * Returns a subList view, not a copy; callers only read it.
	 */
	private List<WeightedNode> tail(List<WeightedNode> frameList) {
		return frameList.subList(1, frameList.size());
	}

	/**
	 * Copies before appending, so the strip held by the caller stays unchanged while squarify
	 * compares worst ratios with and without the new node.
	 */
	private List<WeightedNode> withNode(List<WeightedNode> frameList, WeightedNode f) {
		List<WeightedNode> newList = new ArrayList(frameList);
		newList.add(f);
		return newList;
	}

	private enum Orientation {
		HORIZONTAL, VERTICAL
	}

	/**
	 * size is the length of the shorter side of the remaining area; HORIZONTAL is chosen when
	 * width <= height, so the strip runs along the width and strips stack from the top.
	 */
	private class StripSpec {
		private double size; // if horizontal, then width, else height
		private Orientation orientation;

		public StripSpec(double size, Orientation orientation) {
			this.size = size;
			this.orientation = orientation;
		}
	}

	public SquarifiedTreemapPlot(TreemapDataset tmds) {
		this.dataset = tmds;
		this.colourMap = new HashMap<String, Color>();
		this.colourValueRange = new HashMap<String, Range>();
	}

	/**
	 * Steps run in a fixed order: build tree, optionally reserve a warning line, lay out into
	 * renderedRects, sort, fill all, outline all, then border; outlines must follow every fill or
	 * later fills would paint over earlier outlines.
	 */
	@Override
	public void draw(Graphics2D g2, Rectangle2D area, Point2D anchor,
			PlotState state, PlotRenderingInfo info) {
		// construct tree

		List<TreemapNode> treemapNodes = new ArrayList<TreemapNode>();

		// Set when any leaf value is below zero; such leaves are left out of their parent's
		// children, while level 1 and 2 values are still read from the dataset totals.
		boolean hasNegative = false;
		TreemapNode treemapNode1;
		for (String label1 : dataset.getTopLabels()) {
			treemapNode1 = new TreemapNode(label1, dataset
					.getTotalForTopLabel(label1), 1, null, null, null);
			for (String label2 : dataset.getOuterCats(label1)) {
				TreemapNode treemapNode2 = new TreemapNode(label2, dataset
						.getTotalForOuterCat(label1, label2), 2, null, null,
						treemapNode1);
				treemapNode1.addChild(treemapNode2);

				for (String label3 : dataset.getInnerCats(label1, label2)) {
					String url = dataset.getUrlText(label1, label2, label3);
					Number value = dataset.getValue(label1,
							label2, label3);
					String dimColor = dataset.getDimColor(label1,
							label2, label3);
					Number measureColour = dataset.getMeasureColour(label1,
							label2, label3);
					TreemapNode treemapNode3 = new TreemapNode(label3, value,
							3, dimColor, measureColour, treemapNode2, url);
					if (dataset.getValue(label1, label2, label3).doubleValue() < 0) {
						hasNegative = true;
					} else {
						treemapNode2.addChild(treemapNode3);
					}
				}
			}
			treemapNodes.add(treemapNode1);
		}

		// The trimmed area is used for the layout below, the clip and the border.
		if (hasNegative) {

			// display warning and trim area

			g2.setFont(labelFont);
			// The warning takes one font-height strip at the top with its baseline at that strip's
			// bottom, and area is then shrunk by the same height before layout.
			FontMetrics fontMetrics = g2.getFontMetrics();

			Rectangle2D textRect = new Rectangle2D.Double(area.getX(), area
					.getY(), area.getWidth(), fontMetrics.getHeight());

			g2.setColor(Color.RED);
			g2.drawString(UtilString
					.getResourceString("mi.text.treemap.negative"), (int) textRect.getX(),
					(int) (textRect.getY() + fontMetrics.getHeight()));

			area = new Rectangle2D.Double(area.getX(), area.getY()
					+ textRect.getHeight(), area.getWidth(), area.getHeight()
					- textRect.getHeight());
		}

		// render tree

		List<RenderedRect> renderedRects = new ArrayList<RenderedRect>();
		layoutTree(treemapNodes, g2, area, info, renderedRects);

		// paint the rects in correct sequence so that where title and level3
		// text overlap, they can
		// appear in the correct z order

		Collections.sort(renderedRects, new Comparator<RenderedRect>() {
			// Collections.sort is stable, so rects with equal sortLevel keep collection order;
			// since children are collected before their container, a parent's thicker outline is
			// drawn over its children's.
			public int compare(RenderedRect r1, RenderedRect r2) {
				return r1.type.sortLevel - r2.type.sortLevel;
			}
		});

		// Saved so the clip to area, which keeps strokes and labels inside the plot, can be
		// restored at the end.
		Rectangle originalClip = g2.getClipBounds();

		g2.setClip(area);

		for (RenderedRect r : renderedRects) {
			r.paint(g2);
		}

		for (RenderedRect r : renderedRects) {
			r.drawOutline(g2);
		}

		// draw border around edge

		if (dataset.getTopLabels().size() > 1) {
			// The 5-pixel border is centred on the edge and clipped to area, so only its inner
			// half shows, covering the left and top edges that drawOutline never draws.
			g2.setColor(level1Colour);
		} else {
			g2.setColor(level2Colour);
		}
		g2.setStroke(new BasicStroke(5.0f));
		g2.draw(area);
		g2.setClip(originalClip);
	}

	/**
	 * Lays out one sibling list within bounds. remaining is the part of bounds not yet covered by
	 * strips, and remainingFraction is its share of the bounds area; each layoutStrip call reduces
	 * both.
	 */
	private class TreemapLayout {

		private Graphics2D graphics;
		private Rectangle2D bounds;
		private Area remaining;
		private double remainingFraction;

		public TreemapLayout(Graphics2D g2, Rectangle2D area, double total) {
			this.graphics = g2;
			this.bounds = area;
			this.remaining = new Area(area);
			this.remainingFraction = 1.0;
		}

		/**
		 * Uses the integer bounds of remaining; squarify also takes the returned size as the side
		 * length for the next strip's worst-ratio test.
		 */
		public StripSpec chooseOrientation() {
			if (remaining.getBounds().getWidth() <= remaining.getBounds()
					.getHeight()) {
				return new StripSpec(remaining.getBounds().getWidth(),
						Orientation.HORIZONTAL);
			} else {
				return new StripSpec(remaining.getBounds().getHeight(),
						Orientation.VERTICAL);
			}
		}

		/**
		 * Each node's length along the strip is its share of the strip's weight, and the strip's
		 * thickness is the strip's share of what remains. Example with bounds 10x10 and weights 60
		 * then 40 in separate strips: [60] is HORIZONTAL with size 10 and fraction 0.6, giving
		 * (0,0,10,6); remaining becomes 10x4 at y=6 with fraction 0.4, so [40] is VERTICAL with
		 * size 4 and thickness 10*0.4/0.4, giving (0,6,10,4).
		 */
		public void layoutStrip(List<WeightedNode> frameList, PlotRenderingInfo info, List<RenderedRect> renderedRects) {

			StripSpec strip = chooseOrientation();
			Area areaLaidOut = new Area();

			// fraction laid out is that taken up by CHILD renderedRects, i.e.
			// doesn't include title

			double stripFractionLaidOut = 0.0;
			// Fraction of the whole bounds area, not of the remaining area; dividing by
			// remainingFraction below converts it to a share of what is left.
			for (WeightedNode f : frameList) {
				stripFractionLaidOut += (f.weight.doubleValue() / (bounds
						.getHeight() * bounds.getWidth()));
			}

			double usedNormalised = 0.0, usedAbsolute = 0.0;

			for (WeightedNode f : frameList) {

				// child should be laid out within the area remaining after
				// title for this container is removed

				double px = f.weight.doubleValue()
						/ (bounds.getHeight() * bounds.getWidth());

				double size = strip.size * (px / stripFractionLaidOut);

				double stripSize;
				if (strip.orientation == Orientation.HORIZONTAL) {
					stripSize = (remaining.getBounds().getHeight() * (stripFractionLaidOut / remainingFraction));
				} else {
					stripSize = (remaining.getBounds().getWidth() * (stripFractionLaidOut / remainingFraction));
				}

				double w = (strip.orientation == Orientation.HORIZONTAL ? size
						: stripSize);
				double h = (strip.orientation == Orientation.HORIZONTAL ? stripSize
						: size);
				// usedAbsolute only grows in HORIZONTAL strips and usedNormalised only in VERTICAL
				// ones, so nodes advance along x or y respectively while the other offset stays
				// zero.
				double x = remaining.getBounds().getX() + usedAbsolute;
				double y = remaining.getBounds().getY() + usedNormalised;

				Rectangle2D.Double d = new Rectangle2D.Double(x, y, w, h);

				if (strip.orientation == Orientation.HORIZONTAL) {
					usedAbsolute += d.getWidth();
				} else {
					usedNormalised += d.getHeight();
				}

				// if container, recursively draw children within the area
				// remaining

				Rectangle2D.Double areaEnclosed = d;

				// Containers reserve a title bar at the top; children are laid out in d's bounds
				// minus that bar, while areaEnclosed keeps the full cell for the container's own
				// rect.
				RenderedRect titleRect = titleRect(d, f.node.name, f.node.level);

				if (titleRect != null) {
					Area areaRemainingForChildren = new Area(d);
					areaRemainingForChildren.subtract(new Area(
							titleRect.rect));
					areaLaidOut.add(areaRemainingForChildren);
					d = new Rectangle2D.Double(
							areaRemainingForChildren.getBounds().getX(),
							areaRemainingForChildren.getBounds().getY(),
							areaRemainingForChildren.getBounds().getWidth(),
							areaRemainingForChildren.getBounds().getHeight());
					renderedRects.add(titleRect);
				}
				// The recursion appends the children's rects to the shared list before this node's
				// own rect is added below.
				if (f.node.children.size() > 0) {
					layoutTree(f.node.children, graphics, d, info, renderedRects);
					// add children
				}

				// don't want to paint outlines of level 1 and above until
				// after all rects have been laid out, and then paint all
				// the rects in the correct Z order, so that colors don't
				// blot out parent outlines, etc

				RectType type;
				if (f.node.level == 1) {
					type = RectType.LEVEL1;
				} else if (f.node.level == 2) {
					type = RectType.LEVEL2;
				} else {
					type = RectType.LEVEL3;
				}

				// Only leaves get a fill. Metric colouring tries the range controller, then the
				// conditional controller; dimension colouring tries the conditional controller,
				// then lookupColour; defaultColour fills any remaining gap.
				Color fillColor = null;
				if (f.node.level == 3) {
					if (dataset.isUsesMetricColour()) {
						if (colourRangeController != null) {
							fillColor = colourRangeController
									.getColorForVal(f.node.measureColour);
						} else if (colourConditionalController != null) {
							fillColor = colourConditionalController
									.getColorForVal(f.node.measureColour);
						}
					} else {
						// colour by dimension
						if (colourConditionalController != null) {
							fillColor = colourConditionalController
									.getColorForVal(f.node.dimColor);
						}
						if (fillColor == null) {
							fillColor = lookupColour(f.node.dimColor,
									f.node.value);
						}
					}
					if (fillColor == null) {
						fillColor = defaultColour;
					}
				}

				// collate RenderedRects recursively because upper levels
				// need painted before lower ones

				renderedRects.add(new RenderedRect(type, areaEnclosed,
						fillColor, f.node.name));

				// Entities are added only when rendering info is present; the tooltip is null
				// without a generator. Level-3 nodes always have a parent and grandparent from draw().
				if (f.node.level == 3 && info != null) {
					TreemapNode level2Node = f.node.parent;
					TreemapNode level1Node = level2Node.parent;
					String toolTip = tooltipGenerator == null ? null : tooltipGenerator.generateToolTip(dataset,
							level1Node.name, level2Node.name, f.node.name);
					// The hotspot is d, which for a leaf is the whole cell because leaves never
					// get a title bar.
					info.getOwner().getEntityCollection().add(
							new CategoryLabelEntity(null, d, toolTip,
									f.node.urlText));
				}

				// Full cells, title bars included, are unioned so their bounding box is what gets
				// cut from remaining.
				areaLaidOut.add(new Area(areaEnclosed));
			}

			remainingFraction -= stripFractionLaidOut;

			Rectangle2D areaLaidOutRect = areaLaidOut.getBounds2D();
			// round the laid-out bounds before removing them from the
			// remaining area
			Rectangle2D areaLaidOutRect2 = new Rectangle2D.Double(Math
					.round(areaLaidOutRect.getX()), Math.round(areaLaidOutRect
					.getY()), Math.round(areaLaidOutRect.getWidth()), Math
					.round(areaLaidOutRect.getHeight()));
			// Subtracting whole-pixel bounds keeps remaining's edges on whole pixels, matching the
			// integer Rectangle that getBounds() returns when the next strip is placed.
			remaining.subtract(new Area(areaLaidOutRect2));
		}

		/**
		 * Returns null for an empty name or a leaf. Otherwise the bar spans the cell's width and
		 * is the section font height plus 4 pixels tall; text taller or wider than the cell is
		 * blanked, but the bar is still returned so its space stays reserved.
		 */
		private RenderedRect titleRect(Rectangle2D rect, String titleText,
				int level) {
			if (titleText.length() == 0) {
				return null;
			}

			if (level == 3) {
				return null; // no title for level 3
			}

			RectType type = (level == 1 ? RectType.SECTION1TITLE
					: RectType.SECTION2TITLE);

			graphics.setFont(sectionTitleFont);
			FontMetrics fontMetrics = graphics.getFontMetrics();
			int fontHeight = fontMetrics.getHeight();
			int fontWidth = fontMetrics.stringWidth(titleText);

			if (rect.getHeight() < fontHeight) {
				titleText = "";
			}
			if (rect.getWidth() < fontWidth) {
				titleText = "";
			}
			Rectangle2D.Double r = new Rectangle2D.Double(rect.getMinX(), rect
					.getMinY(), rect.getWidth(), fontHeight + 4);

			return new RenderedRect(type, r,
					(type == RectType.SECTION1TITLE ? level1Colour
							: level2Colour), titleText);
		}
	}

	/**
	 * Converts each value into square pixels of the area, e.g. values 3 and 1 in a 20x10 area give
	 * weights 150 and 50, sorts largest first and starts squarify with the shorter side. An empty
	 * list ends in one layoutStrip call on an empty strip, which adds nothing.
	 */
	private void layoutTree(List<TreemapNode> nodes, Graphics2D g2,
			Rectangle2D area, PlotRenderingInfo info, List<RenderedRect> renderedRects) {

		double total = 0.0;
		double totalArea = area.getWidth() * area.getHeight();

		for (TreemapNode n : nodes) {
			total += n.value.doubleValue();
		}

		// convert values to proportion of total area for each cell

		List<WeightedNode> frameList = new ArrayList<WeightedNode>();
		for (TreemapNode n : nodes) {
			frameList.add(new WeightedNode(((n.value.doubleValue() / total) * totalArea),
					n));
		}

		Collections.sort(frameList, Collections.reverseOrder());

		TreemapLayout layout = new TreemapLayout(g2, area, total);

		double shortestSide = Math.min(area.getHeight(), area.getWidth());

		squarify(frameList, new ArrayList(), shortestSide, layout, info, renderedRects);
	}

	/**
	 * Greedy strip building: a node joins the current strip while that does not raise the strip's
	 * worst aspect ratio; otherwise the strip is laid out and a new one starts against the new
	 * shorter side. Each call consumes one node or flushes one strip, and the final strip is laid
	 * out when the list runs out.
	 */
	private void squarify(List<WeightedNode> frameList, List<WeightedNode> currentStrip,
			double shortestSideLen, TreemapLayout layout,
			PlotRenderingInfo info, List<RenderedRect> renderedRects) {

		if (frameList.size() == 0) {
			layout.layoutStrip(currentStrip, info, renderedRects);
			return;
		}

		WeightedNode firstElem = first(frameList);

		if (currentStrip.size() != 0) {
			double length = shortestSideLen;
			double currentWorst = worstRatio(currentStrip, length);
			double newWorst = worstRatio(withNode(currentStrip, firstElem), length);
			// Using >= means a tie still adds the node to the current strip.
			if (currentWorst >= newWorst) {

				squarify(tail(frameList), withNode(currentStrip, firstElem),
						shortestSideLen, layout, info, renderedRects);
			} else {

				layout.layoutStrip(currentStrip, info, renderedRects);
				squarify(frameList, new ArrayList(), layout
						.chooseOrientation().size, layout, info, renderedRects);

			}
		} else {

			squarify(tail(frameList), withNode(currentStrip, firstElem),
					shortestSideLen, layout, info, renderedRects);

		}
	}

	/**
	 * With s the sum of weights and L the side, returns max(L²·max/s², s²/(L²·min)), the worst
	 * cell aspect ratio in a strip along L. For L=10, [60] gives max(1.67, 0.6)=1.67 and [60,40]
	 * gives max(0.6, 2.5)=2.5, so squarify closes the strip before adding 40.
	 */
	private double worstRatio(List<WeightedNode> frameList, double length) {

		// get min and max areas of renderedRects in list
		double greatestRatio = Double.MIN_VALUE;
		double minRatio = Double.MAX_VALUE;
		double thisRatio;
		double size = 0.0;

		for (WeightedNode f : frameList) {
			thisRatio = f.weight.doubleValue();

			if (thisRatio > greatestRatio) {
				greatestRatio = thisRatio;
			}
			if (thisRatio < minRatio) {
				minRatio = thisRatio;
			}

			size += thisRatio;
		}

		double lengthSquared = length * length;
		double sizeSquared = size * size;
		return Math.max(lengthSquared * greatestRatio / sizeSquared,
				sizeSquared / (lengthSquared * minRatio));
	}

	@Override
	public String getPlotType() {
		return "Squarified Treemap";
	}

	/**
	 * Returns the mapped colour only when both colourMap and colourValueRange contain the key;
	 * otherwise defaultColour.
	 */
	private Color lookupColour(String key, Number metricValue) {
		Color result;

		Color mapValue = colourMap.get(key);
		Range rangeValue = colourValueRange.get(key);
		if (mapValue == null || rangeValue == null) {
			result = defaultColour;
		} else {
			result = mapValue;
		}

		return result;
	}

	/**
	 * One cell or title bar; draw() calls paint on every instance before drawOutline on any.
	 */
	private class RenderedRect {

		private RectType type;
		private Rectangle2D rect;
		private Color fillColour;
		private String label;

		public RenderedRect(RectType type, Rectangle2D rect, Color fillColour,
				String label) {
			this.type = type;
			this.rect = rect;
			this.fillColour = fillColour;
			this.label = label;
		}

		/**
		 * Draws only the right and bottom edges, so neighbours' right and bottom edges form each
		 * cell's left and top edges. Strokes are 5, 3 and 1 pixels for levels 1 to 3; title bars
		 * get only a bottom line in a darker shade of their fill.
		 */
		private void drawOutline(Graphics2D g2) {
			BasicStroke stroke = new BasicStroke(1.0f);
			Color paint = Color.black;

			switch (type) {
			case LEVEL1:
				stroke = new BasicStroke(5.0f);
				paint = level1Colour;
				break;
			case LEVEL2:
				stroke = new BasicStroke(3.0f);
				paint = level2Colour;
				break;
			case LEVEL3:
				stroke = new BasicStroke(1.0f);
				paint = level3Colour;
				break;
			case SECTION1TITLE:
			case SECTION2TITLE:
				stroke = new BasicStroke(1.0f);
				paint = fillColour.darker();
				break;
			}

			g2.setStroke(stroke);
			g2.setColor(paint);
			if (type != RectType.SECTION1TITLE
					&& type != RectType.SECTION2TITLE) {

				// leave line under titles exposed
				g2.drawLine((int) rect.getMaxX(), (int) rect.getMinY(),
						(int) rect.getMaxX(), (int) rect.getMaxY());
			}
			g2.drawLine((int) rect.getMinX(), (int) rect.getMaxY(),
					(int) rect.getMaxX(), (int) rect.getMaxY());

		}

		/**
		 * Only leaves and title bars get text; the -1 sentinel marks level 1 and 2 cells, which
		 * also have no fill, so they paint nothing. A label that doesn't fit is blanked in the
		 * object itself.
		 */
		private void paint(Graphics2D g2) {
			double textOriginX, textOriginY;
			textOriginX = -1.0;
			textOriginY = -1.0;

			if (type == RectType.LEVEL3) {
				g2.setFont(labelFont);
				FontMetrics fontMetrics = g2.getFontMetrics();

				int fontHeight = fontMetrics.getHeight();
				int fontWidth = fontMetrics.stringWidth(label);

				if (rect.getHeight() < fontHeight) {
					label = "";
				}
				if (rect.getWidth() < fontWidth) {
					label = "";
				}
				// Centres the text: a cell spanning x 0..100 and y 0..40 with a 30x14 label gives
				// origin (35, 27), the baseline half a font height below the middle.
				textOriginX = rect.getMinX()
						+ ((rect.getMaxX() - rect.getMinX()) / 2.0) - fontWidth
						/ 2;
				textOriginY = rect.getMinY()
						+ ((rect.getMaxY() - rect.getMinY()) / 2.0) + fontHeight
								/ 2;
			} else if (type == RectType.SECTION1TITLE
					|| type == RectType.SECTION2TITLE) {
				g2.setFont(sectionTitleFont);
				FontMetrics fontMetrics = g2.getFontMetrics();

				int fontHeight = fontMetrics.getHeight();
				int fontWidth = fontMetrics.stringWidth(label);

				if (rect.getHeight() < fontHeight) {
					label = "";
				}
				if (rect.getWidth() < fontWidth) {
					label = "";
				}
				// Title text sits 4 pixels in from the left, with its baseline one font height
				// below the top of the bar.
				textOriginX = rect.getMinX() + 4;
				textOriginY = rect.getMinY() + fontHeight;
			}

			if (fillColour != null) {
				g2.setColor(fillColour);
				g2.fill(rect);
			}

			// outlines are drawn separately once all rects have been filled

			g2.setColor(labelColour);
			if (textOriginX != -1.0 && textOriginY != -1.0) {
				g2.drawString(label, (int) textOriginX, (int) textOriginY);

			}
		}
	}

	public Color getDefaultColour() {
		return defaultColour;
	}

	public void setDefaultColour(Color defaultColour) {
		this.defaultColour = defaultColour;
	}

	/**
	 * The constructor already creates a HashMap, so a LinkedHashMap is built here only after
	 * setColourMap(null).
	 */
	public Map<String, Color> getColourMap() {
		// lazy initialisation
		if (colourMap == null) {
			colourMap = new LinkedHashMap<String, Color>();
		}
		return colourMap;
	}

	public void setColourMap(Map<String, Color> colourMap) {
		this.colourMap = colourMap;
	}

	public TreemapDataset getTmds() {
		return dataset;
	}

	public void setTmds(TreemapDataset tmds) {
		this.dataset = tmds;
	}

	/**
	 * The constructor already creates this map, so a new one is built here only after
	 * setColourValueRange(null).
	 */
	public Map<String, Range> getColourValueRange() {
		// lazy initialisation

		if (colourValueRange == null) {
			colourValueRange = new HashMap<String, Range>();
		}

		return colourValueRange;
	}

	public void setColourValueRange(Map<String, Range> colourValueRange) {
		this.colourValueRange = colourValueRange;
	}

	public ColourRangeController getColourRangeController() {
		return colourRangeController;
	}

	public void setColourRangeController(
			ColourRangeController colourRangeController) {
		this.colourRangeController = colourRangeController;
	}

	/**
	 * Range controller first, then conditional controller; otherwise one item per colourMap key in
	 * map order, with null or empty keys labelled as a single space, then optionally re-sorted by
	 * legendSorter.
	 */
	@Override
	public LegendItemCollection getLegendItems() {

		if (colourRangeController != null) {
			DivergentLegendItemSource legendSrc = new DivergentLegendItemSource(
					colourRangeController.getColours(),
					colourRangeController.getRangeBottom(),
					colourRangeController.getRangeTop(), colourDf,
					colourMetricName);
			return legendSrc.getLegendItems();
		} else if (colourConditionalController != null) {
			ConditionalLegendItemSource legendSrc = new ConditionalLegendItemSource(
					colourConditionalController.getColours(),
					ConditionalLegendItemSource.Style.SQUARE,
					colourMetricName);
			return legendSrc.getLegendItems();
		}

		LegendItemCollection lic = new LegendItemCollection();

		for (String k : colourMap.keySet()) {
			lic.add(new LegendItem(UtilString.isNullOrEmpty(k) ? " " : k,
					colourMap.get(k)));
		}

		if (legendSorter != null) {
			lic = legendSorter.runSort(lic); // override sort
		}

		return lic;
	}

	public ColourConditionalController getColourConditionalController() {
		return colourConditionalController;
	}

	public void setColourConditionalController(
			ColourConditionalController colourConditionalController) {
		this.colourConditionalController = colourConditionalController;
	}

	public Font getSectionTitleFont() {
		return sectionTitleFont;
	}

	public void setSectionTitleFont(Font sectionTitleFont) {
		this.sectionTitleFont = sectionTitleFont;
	}

	public Font getLabelFont() {
		return labelFont;
	}

	public void setLabelFont(Font labelFont) {
		this.labelFont = labelFont;
	}

	public Color getLabelColour() {
		return labelColour;
	}

	public void setLabelColour(Color labelColour) {
		this.labelColour = labelColour;
	}

	public LegendItemSorter getLegendSorter() {
		return legendSorter;
	}

	public void setLegendSorter(LegendItemSorter legendSorter) {
		this.legendSorter = legendSorter;
	}

	public DecimalFormat getColourDf() {
		return colourDf;
	}

	public void setColourDf(DecimalFormat colourDf) {
		this.colourDf = colourDf;
	}

	public String getColourMetricName() {
		return colourMetricName;
	}

	public void setColourMetricName(String colourMetricName) {
		this.colourMetricName = colourMetricName;
	}

	public TreemapTooltipGenerator getTooltipGenerator() {
		return tooltipGenerator;
	}

	public void setTooltipGenerator(TreemapTooltipGenerator tooltipGenerator) {
		this.tooltipGenerator = tooltipGenerator;
	}

	/**
	 * Returns a copy, so changes to the list do not affect colourMap.
	 */
	public List<String> getColourKeys() {
		return new ArrayList<String>(colourMap.keySet());
	}

}
