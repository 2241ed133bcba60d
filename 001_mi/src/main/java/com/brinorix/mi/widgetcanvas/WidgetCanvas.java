package com.brinorix.mi.widgetcanvas;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A canvas on which widgets (charts, text, images, icons and rectangles) are placed, for an entity
 * such as a multi-chart report (entity type REPORT, entity id the report id). WidgetCanvasProcess
 * creates, loads and saves it.
 */
public class WidgetCanvas implements Serializable {

	private String canvasUUID = null;
	private Integer entityId = null;
	private String entityType = null;
	private Integer referenceId = null;
	private int width = 0;
	private int height = 0;
	private List<WidgetItem> widgets = new ArrayList<WidgetItem>();

	// whether the canvas is stored in the repository yet
	private boolean stored = false;

	WidgetCanvas(String canvasUUID, Integer entityId, String entityType, Integer referenceId) {
		this.canvasUUID = canvasUUID;
		this.entityId = entityId;
		this.entityType = entityType;
		this.referenceId = referenceId;
	}

	public String getCanvasUUID() {
		return canvasUUID;
	}

	public Integer getEntityId() {
		return entityId;
	}

	public String getEntityType() {
		return entityType;
	}

	public Integer getReferenceId() {
		return referenceId;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * The widgets, in the order they were added (or loaded).
	 */
	public List<WidgetItem> getWidgets() {
		return widgets;
	}

	/**
	 * The widget with the given id, or null if it is not on the canvas.
	 */
	public WidgetItem getWidget(String uuid) {
		for (WidgetItem widget : widgets) {
			if (widget.getUUID().equals(uuid)) {
				return widget;
			}
		}
		return null;
	}

	/**
	 * The ids of the image manager images that the image widgets show.
	 */
	public Collection<Integer> getImageManagerIds() {
		List<Integer> imageIds = new ArrayList<Integer>();
		for (WidgetItem widget : widgets) {
			if (widget instanceof ImageWidget && ((ImageWidget) widget).getImageId() != null
					&& !imageIds.contains(((ImageWidget) widget).getImageId())) {
				imageIds.add(((ImageWidget) widget).getImageId());
			}
		}
		return imageIds;
	}

	boolean isStored() {
		return stored;
	}

	void setStored(boolean stored) {
		this.stored = stored;
	}
}
