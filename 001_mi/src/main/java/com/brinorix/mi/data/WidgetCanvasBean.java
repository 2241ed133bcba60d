package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one WidgetCanvas row: a canvas of widgets attached to an entity.
 * It tracks its own persistence state in WidgetCanvasChangeStat.
 */
public class WidgetCanvasBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(WidgetCanvasBean.class);

	public WidgetCanvasBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public WidgetCanvasBean(
		String CanvasUUID,
		Integer EntityId,
		String EntityType,
		Integer ReferenceID,
		Integer Width,
		Integer Height) {

		this.CanvasUUID = CanvasUUID;
		this.EntityId = EntityId;
		this.EntityType = EntityType;
		this.ReferenceID = ReferenceID;
		this.Width = Width;
		this.Height = Height;
	} // End WidgetCanvasBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte WidgetCanvasChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return WidgetCanvasChangeStat; }
	public void setEBChangeStat(byte changeVal) { WidgetCanvasChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { WidgetCanvasChangeStat = EBC_UNCHANGED; }

	private String CanvasUUID = null;

	public String getCanvasUUID() { return CanvasUUID; }

	private Integer EntityId = null;

	public Integer getEntityId() { return EntityId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setEntityId(Integer value) {
		if (WidgetCanvasChangeStat != EBC_UNCHANGED) {
			EntityId = value;
		} else if ((EntityId != null || value != null) &&
			(EntityId == null || value == null || !value.equals(EntityId))) {
			EntityId = value;
			WidgetCanvasChangeStat = EBC_UPDATE;
		}
	}

	private String EntityType = null;

	public String getEntityType() { return EntityType; }

	private Integer ReferenceID = null;

	public Integer getReferenceID() { return ReferenceID; }

	private Integer Width = null;

	public Integer getWidth() { return Width; }
	public void setWidth(Integer value) {
		if (WidgetCanvasChangeStat != EBC_UNCHANGED) {
			Width = value;
		} else if ((Width != null || value != null) &&
			(Width == null || value == null || !value.equals(Width))) {
			Width = value;
			WidgetCanvasChangeStat = EBC_UPDATE;
		}
	}

	private Integer Height = null;

	public Integer getHeight() { return Height; }
	public void setHeight(Integer value) {
		if (WidgetCanvasChangeStat != EBC_UNCHANGED) {
			Height = value;
		} else if ((Height != null || value != null) &&
			(Height == null || value == null || !value.equals(Height))) {
			Height = value;
			WidgetCanvasChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("WidgetCanvas Bean Contents:\n");

		switch (WidgetCanvasChangeStat) {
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

		sbuf.append("\nCanvasUUID: ");
		sbuf.append(CanvasUUID);
		sbuf.append("\nEntityId: ");
		sbuf.append(EntityId);
		sbuf.append("\nEntityType: ");
		sbuf.append(EntityType);
		sbuf.append("\nReferenceID: ");
		sbuf.append(ReferenceID);
		sbuf.append("\nWidth: ");
		sbuf.append(Width);
		sbuf.append("\nHeight: ");
		sbuf.append(Height);

		return sbuf.toString();
	} // End toString()

}
