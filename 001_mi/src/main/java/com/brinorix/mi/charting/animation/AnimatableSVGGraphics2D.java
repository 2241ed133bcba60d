package com.brinorix.mi.charting.animation;

import java.awt.Graphics;
import java.awt.Shape;

import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An SVG graphics that can animate what it draws: when told to animate the next shape, it adds
 * the animation the controller gives for it to the element drawn.
 */
public class AnimatableSVGGraphics2D extends SVGGraphics2D {
	private BubbleAnimationController animationController;
	private boolean animateNext = false;

	public AnimatableSVGGraphics2D(Document document) {
		super(document);
	}

	public AnimatableSVGGraphics2D(AnimatableSVGGraphics2D g) {
		super(g);
		this.animationController = g.animationController;
	}

	public Graphics create() {
		return new AnimatableSVGGraphics2D(this);
	}

	public BubbleAnimationController getAnimationController() {
		return animationController;
	}

	public void setAnimationController(BubbleAnimationController animationController) {
		this.animationController = animationController;
	}

	/**
	 * Animates the next shape filled or drawn.
	 */
	public void setAnimateNext(boolean animateNext) {
		this.animateNext = animateNext;
	}

	public void fill(Shape s) {
		Element group = getTopLevelGroup(false);
		setTopLevelGroup(group);
		Node before = group.getLastChild();
		super.fill(s);
		animate(group, before);
	}

	public void draw(Shape s) {
		Element group = getTopLevelGroup(false);
		setTopLevelGroup(group);
		Node before = group.getLastChild();
		super.draw(s);
		animate(group, before);
	}

	/**
	 * Adds the animation to the element drawn after the given node, when one is due. Fetching the
	 * top-level group starts a new one, so fill and draw put the fetched group back first.
	 */
	private void animate(Element group, Node before) {
		if (!animateNext || animationController == null)
			return;
		animateNext = false;
		Node added = group.getLastChild();
		if (added == null || added == before)
			return;
		while (added.getLastChild() instanceof Element && !(added instanceof Element && isShape((Element) added)))
			added = added.getLastChild();
		if (!(added instanceof Element))
			return;
		Element shape = (Element) added;
		shape.setAttributeNS(null, "opacity", animationController.getInitialOpacity());
		shape.appendChild(animationController.createAnimation(getDOMFactory()));
	}

	private static boolean isShape(Element e) {
		String name = e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
		return "path".equals(name) || "circle".equals(name) || "ellipse".equals(name) || "rect".equals(name) || "polygon".equals(name)
				|| "line".equals(name) || "polyline".equals(name);
	}
}
