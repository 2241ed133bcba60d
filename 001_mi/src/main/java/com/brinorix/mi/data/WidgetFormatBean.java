package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one WidgetFormat row: one property of a canvas widget.
 * It tracks its own persistence state in WidgetFormatChangeStat.
 */
public class WidgetFormatBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(WidgetFormatBean.class);

	public WidgetFormatBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public WidgetFormatBean(
		String WidgetUUID,
		String PropertyName,
		Integer PropertyIndex,
		String PropertyValue) {

		this.WidgetUUID = WidgetUUID;
		this.PropertyName = PropertyName;
		this.PropertyIndex = PropertyIndex;
		this.PropertyValue = PropertyValue;
	} // End WidgetFormatBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte WidgetFormatChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return WidgetFormatChangeStat; }
	public void setEBChangeStat(byte changeVal) { WidgetFormatChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { WidgetFormatChangeStat = EBC_UNCHANGED; }

	private String WidgetUUID = null;

	public String getWidgetUUID() { return WidgetUUID; }

	private String PropertyName = null;

	public String getPropertyName() { return PropertyName; }

	private Integer PropertyIndex = null;

	public Integer getPropertyIndex() { return PropertyIndex; }

	private String PropertyValue = null;

	public String getPropertyValue() { return PropertyValue; }


	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("WidgetFormat Bean Contents:\n");

		switch (WidgetFormatChangeStat) {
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
		sbuf.append("\nPropertyName: ");
		sbuf.append(PropertyName);
		sbuf.append("\nPropertyIndex: ");
		sbuf.append(PropertyIndex);
		sbuf.append("\nPropertyValue: ");
		sbuf.append(PropertyValue);

		return sbuf.toString();
	} // End toString()

}
