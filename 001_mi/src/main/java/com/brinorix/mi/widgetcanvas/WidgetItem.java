package com.brinorix.mi.widgetcanvas;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A widget placed on a widget canvas: its position, size and stacking order (WidgetItem table),
 * and the properties of its kind (WidgetFormat table, one row per property).
 */
public abstract class WidgetItem implements Serializable {

	/**
	 * The kinds of widget. The name is stored as the widget type.
	 */
	public enum WidgetType {CHART, TEXT, IMAGE, ICON, RECTANGLE}

	private String uuid = null;
	private int left = 0;
	private int top = 0;
	private int width = 0;
	private int height = 0;
	private int sortOrder = 0;
	private int drawOrder = 0;

	// whether the widget is stored in the repository yet
	private boolean stored = false;

	// the properties of the widget's kind, by property name
	private Map<String, String> formatProperties = new LinkedHashMap<String, String>();

	public abstract WidgetType getType();

	/**
	 * The names of the properties of the widget's kind.
	 */
	public abstract Set<String> getFormatPropertyNames();

	public String getUUID() {
		return uuid;
	}

	void setUUID(String uuid) {
		this.uuid = uuid;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setPosition(int left, int top) {
		this.left = left;
		this.top = top;
	}

	public int getLeft() {
		return left;
	}

	public int getTop() {
		return top;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	/**
	 * The stacking order on the canvas: higher is drawn on top.
	 */
	public int getDrawOrder() {
		return drawOrder;
	}

	public void setDrawOrder(int drawOrder) {
		this.drawOrder = drawOrder;
	}

	boolean isStored() {
		return stored;
	}

	void setStored(boolean stored) {
		this.stored = stored;
	}

	Map<String, String> getFormatProperties() {
		return formatProperties;
	}

	protected String getFormatProperty(String name) {
		return formatProperties.get(name);
	}

	/**
	 * Sets a property; a null value removes it.
	 */
	protected void setFormatProperty(String name, String value) {
		if (value == null) {
			formatProperties.remove(name);
		} else {
			formatProperties.put(name, value);
		}
	}

	protected Integer getIntegerFormatProperty(String name) {
		String value = formatProperties.get(name);
		return value == null ? null : Integer.valueOf(value);
	}

	protected void setIntegerFormatProperty(String name, Integer value) {
		setFormatProperty(name, value == null ? null : value.toString());
	}
}
