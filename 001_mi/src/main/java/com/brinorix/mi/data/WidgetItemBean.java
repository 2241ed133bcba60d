/*
 * Holds one widget's row values and a change state that tells a persistence layer whether to
 * insert, update, delete or skip the row. The full constructor fills every field without touching
 * the state, so a new bean stays at insert. A caller must call resetEBChangeStat before later
 * edits count as updates. Only Width, Height and SortOrder have setters, and each marks an
 * unchanged bean as update only when the value really differs; the other fields are fixed once the
 * bean is constructed.
 */
package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one WidgetItem row: a widget on a canvas, with position and size.
 * It tracks its own persistence state in WidgetItemChangeStat.
 */
public class WidgetItemBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(WidgetItemBean.class);

	public WidgetItemBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public WidgetItemBean(
		String WidgetUUID,
		String CanvasUUID,
		String WidgetType,
		Integer PositionLeft,
		Integer PositionTop,
		Integer Width,
		Integer Height,
		Integer SortOrder,
		Integer DrawOrder) {

		this.WidgetUUID = WidgetUUID;
		this.CanvasUUID = CanvasUUID;
		this.WidgetType = WidgetType;
		this.PositionLeft = PositionLeft;
		this.PositionTop = PositionTop;
		this.Width = Width;
		this.Height = Height;
		this.SortOrder = SortOrder;
		this.DrawOrder = DrawOrder;
	} // End WidgetItemBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte WidgetItemChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return WidgetItemChangeStat; }
	/**
	 * Takes any byte; a value outside 0 to 3 is kept, and toString then prints no state line.
	 */
	public void setEBChangeStat(byte changeVal) { WidgetItemChangeStat = changeVal; }
	public void resetEBChangeStat() { WidgetItemChangeStat = EBC_UNCHANGED; }

	private String WidgetUUID = null;

	public String getWidgetUUID() { return WidgetUUID; }

	private String CanvasUUID = null;

	public String getCanvasUUID() { return CanvasUUID; }

	private String WidgetType = null;

	public String getWidgetType() { return WidgetType; }

	private Integer PositionLeft = null;

	public Integer getPositionLeft() { return PositionLeft; }

	private Integer PositionTop = null;

	public Integer getPositionTop() { return PositionTop; }

	private Integer Width = null;

	public Integer getWidth() { return Width; }
	public void setWidth(Integer value) {
		// While the bean is already marked insert, update or delete, the value is stored and the
		// state is left as it is, so a pending insert is never turned into an update.
		if (WidgetItemChangeStat != EBC_UNCHANGED) {
			Width = value;
		} else if ((Width != null || value != null) &&
			(Width == null || value == null || !value.equals(Width))) {
			// Reached only on a real change, compared null-safely: 5 to 5 or null to null does
			// nothing, while null to 5 or 5 to null stores the value and marks update.
			Width = value;
			WidgetItemChangeStat = EBC_UPDATE;
		}
	}

	private Integer Height = null;

	public Integer getHeight() { return Height; }
	public void setHeight(Integer value) {
		if (WidgetItemChangeStat != EBC_UNCHANGED) {
			Height = value;
		} else if ((Height != null || value != null) &&
			(Height == null || value == null || !value.equals(Height))) {
			Height = value;
			WidgetItemChangeStat = EBC_UPDATE;
		}
	}

	private Integer SortOrder = null;

	public Integer getSortOrder() { return SortOrder; }
	public void setSortOrder(Integer value) {
		// Same rule as setWidth: for an unchanged bean with SortOrder 2, setting 3 marks update,
		// while setting 2 again leaves it unchanged.
		if (WidgetItemChangeStat != EBC_UNCHANGED) {
			SortOrder = value;
		} else if ((SortOrder != null || value != null) &&
			(SortOrder == null || value == null || !value.equals(SortOrder))) {
			SortOrder = value;
			WidgetItemChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * Like the position fields, it has no setter, so only the constructor assigns it.
	 */
	private Integer DrawOrder = null;

	public Integer getDrawOrder() { return DrawOrder; }

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("WidgetItem Bean Contents:\n");

		// With no default branch, an unknown state adds nothing, and the field lines follow
		// straight after the header.
		switch (WidgetItemChangeStat) {
			case EBC_UNCHANGED:
				sbuf.append("Change Stat: UNCHANGED");
				break;
			case EBC_UPDATE:
				sbuf.append("Change Stat: UPDATE");
				break;
			case EBC_INSERT:
				sbuf.append("Change Stat: INSERT");
				break;
			case EBC_DELETE:
				sbuf.append("Change Stat: DELETE");
				break;
		} // End Case statement to translate logical state

		sbuf.append("\nWidgetUUID: ");
		sbuf.append(WidgetUUID);
		sbuf.append("\nCanvasUUID: ");
		sbuf.append(CanvasUUID);
		sbuf.append("\nWidgetType: ");
		sbuf.append(WidgetType);
		sbuf.append("\nPositionLeft: ");
		sbuf.append(PositionLeft);
		sbuf.append("\nPositionTop: ");
		sbuf.append(PositionTop);
		sbuf.append("\nWidth: ");
		sbuf.append(Width);
		sbuf.append("\nHeight: ");
		sbuf.append(Height);
		sbuf.append("\nSortOrder: ");
		sbuf.append(SortOrder);
		sbuf.append("\nDrawOrder: ");
		sbuf.append(DrawOrder);

		return sbuf.toString();
	} // End toString()

}
