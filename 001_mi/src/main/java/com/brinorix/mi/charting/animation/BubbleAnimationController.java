package com.brinorix.mi.charting.animation;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Times the animation of the bubbles of a chart drawn as SVG: the bubbles fade in one after
 * another over the length of the animation, each with its outline and shadow. The renderer says
 * which part of a bubble it draws next; the graphics asks for the animation of that part.
 */
public class BubbleAnimationController {
	private static final String SVG_NS = "http://www.w3.org/2000/svg";

	/** The parts of a bubble. */
	public enum DrawingSectionType {
		SHADOW,
		BUBBLE,
		OUTLINE;
	}

	/** The time over which all bubbles appear, in seconds. */
	private static final double TOTAL_SECONDS = 2.0;
	/** The time each bubble takes to appear, in seconds. */
	private static final double ITEM_SECONDS = 0.6;

	private int totalItems;
	private int itemIndex = -1;
	private DrawingSectionType doingType = DrawingSectionType.BUBBLE;

	public BubbleAnimationController(int totalItems) {
		this.totalItems = Math.max(totalItems, 1);
	}

	/**
	 * Says which part is drawn next. Each bubble starts the next item; its outline and shadow
	 * belong to it.
	 */
	public void setDoingType(DrawingSectionType doingType) {
		if (doingType == DrawingSectionType.BUBBLE)
			itemIndex++;
		this.doingType = doingType;
	}

	/**
	 * The SVG element that fades the part of the current item in at its turn.
	 */
	public Element createAnimation(Document document) {
		double begin = totalItems <= 1 ? 0 : (TOTAL_SECONDS - ITEM_SECONDS) * Math.max(itemIndex, 0) / (totalItems - 1);
		if (doingType == DrawingSectionType.OUTLINE)
			begin += ITEM_SECONDS / 2;
		Element animate = document.createElementNS(SVG_NS, "animate");
		animate.setAttributeNS(null, "attributeName", "opacity");
		animate.setAttributeNS(null, "from", "0");
		animate.setAttributeNS(null, "to", "1");
		animate.setAttributeNS(null, "begin", String.format(java.util.Locale.ROOT, "%.3fs", begin));
		animate.setAttributeNS(null, "dur", String.format(java.util.Locale.ROOT, "%.3fs", ITEM_SECONDS));
		animate.setAttributeNS(null, "fill", "freeze");
		return animate;
	}

	/**
	 * The opacity the part has before its animation starts.
	 */
	public String getInitialOpacity() {
		return "0";
	}
}
