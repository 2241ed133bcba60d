package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one GeoPackDemographicValue row: the value of a demographic for one level
 * entity. PackLevelEntityId holds the PackLevelEntityUUID column.
 * It tracks its own persistence state in GeoPackDemographicValueChangeStat.
 */
public class GeoPackDemographicValueBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(GeoPackDemographicValueBean.class);

	public GeoPackDemographicValueBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public GeoPackDemographicValueBean(
		String PackDemographicUUID,
		String PackLevelEntityId,
		String Value) {

		this.PackDemographicUUID = PackDemographicUUID;
		this.PackLevelEntityId = PackLevelEntityId;
		this.Value = Value;
	} // End GeoPackDemographicValueBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte GeoPackDemographicValueChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return GeoPackDemographicValueChangeStat; }
	public void setEBChangeStat(byte changeVal) { GeoPackDemographicValueChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { GeoPackDemographicValueChangeStat = EBC_UNCHANGED; }

	private String PackDemographicUUID = null;

	public String getPackDemographicUUID() { return PackDemographicUUID; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setPackDemographicUUID(String value) {
		if (GeoPackDemographicValueChangeStat != EBC_UNCHANGED) {
			PackDemographicUUID = value;
		} else if ((PackDemographicUUID != null || value != null) &&
			(PackDemographicUUID != null || value == null || !value.trim().equals("")) &&
			(PackDemographicUUID == null || value == null || !value.equals(PackDemographicUUID))) {
			PackDemographicUUID = value;
			GeoPackDemographicValueChangeStat = EBC_UPDATE;
		}
	}

	private String PackLevelEntityId = null;

	public String getPackLevelEntityId() { return PackLevelEntityId; }
	public void setPackLevelEntityId(String value) {
		if (GeoPackDemographicValueChangeStat != EBC_UNCHANGED) {
			PackLevelEntityId = value;
		} else if ((PackLevelEntityId != null || value != null) &&
			(PackLevelEntityId != null || value == null || !value.trim().equals("")) &&
			(PackLevelEntityId == null || value == null || !value.equals(PackLevelEntityId))) {
			PackLevelEntityId = value;
			GeoPackDemographicValueChangeStat = EBC_UPDATE;
		}
	}

	private String Value = null;

	public String getValue() { return Value; }
	public void setValue(String value) {
		if (GeoPackDemographicValueChangeStat != EBC_UNCHANGED) {
			Value = value;
		} else if ((Value != null || value != null) &&
			(Value != null || value == null || !value.trim().equals("")) &&
			(Value == null || value == null || !value.equals(Value))) {
			Value = value;
			GeoPackDemographicValueChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("GeoPackDemographicValue Bean Contents:\n");

		switch (GeoPackDemographicValueChangeStat) {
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

		sbuf.append("\nPackDemographicUUID: ");
		sbuf.append(PackDemographicUUID);
		sbuf.append("\nPackLevelEntityId: ");
		sbuf.append(PackLevelEntityId);
		sbuf.append("\nValue: ");
		sbuf.append(Value);

		return sbuf.toString();
	} // End toString()

}
