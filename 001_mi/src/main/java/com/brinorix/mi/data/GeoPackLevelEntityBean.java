package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one GeoPackLevelEntity row: one geographic entity of a level, under its
 * parent entity.
 * It tracks its own persistence state in GeoPackLevelEntityChangeStat.
 */
public class GeoPackLevelEntityBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(GeoPackLevelEntityBean.class);

	public GeoPackLevelEntityBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public GeoPackLevelEntityBean(
		String PackLevelEntityUUID,
		String PackLevelUUID,
		String ParentPackLevelEntityUUID) {

		this.PackLevelEntityUUID = PackLevelEntityUUID;
		this.PackLevelUUID = PackLevelUUID;
		this.ParentPackLevelEntityUUID = ParentPackLevelEntityUUID;
	} // End GeoPackLevelEntityBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte GeoPackLevelEntityChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return GeoPackLevelEntityChangeStat; }
	public void setEBChangeStat(byte changeVal) { GeoPackLevelEntityChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { GeoPackLevelEntityChangeStat = EBC_UNCHANGED; }

	private String PackLevelEntityUUID = null;

	public String getPackLevelEntityUUID() { return PackLevelEntityUUID; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setPackLevelEntityUUID(String value) {
		if (GeoPackLevelEntityChangeStat != EBC_UNCHANGED) {
			PackLevelEntityUUID = value;
		} else if ((PackLevelEntityUUID != null || value != null) &&
			(PackLevelEntityUUID != null || value == null || !value.trim().equals("")) &&
			(PackLevelEntityUUID == null || value == null || !value.equals(PackLevelEntityUUID))) {
			PackLevelEntityUUID = value;
			GeoPackLevelEntityChangeStat = EBC_UPDATE;
		}
	}

	private String PackLevelUUID = null;

	public String getPackLevelUUID() { return PackLevelUUID; }
	public void setPackLevelUUID(String value) {
		if (GeoPackLevelEntityChangeStat != EBC_UNCHANGED) {
			PackLevelUUID = value;
		} else if ((PackLevelUUID != null || value != null) &&
			(PackLevelUUID != null || value == null || !value.trim().equals("")) &&
			(PackLevelUUID == null || value == null || !value.equals(PackLevelUUID))) {
			PackLevelUUID = value;
			GeoPackLevelEntityChangeStat = EBC_UPDATE;
		}
	}

	private String ParentPackLevelEntityUUID = null;

	public String getParentPackLevelEntityUUID() { return ParentPackLevelEntityUUID; }
	public void setParentPackLevelEntityUUID(String value) {
		if (GeoPackLevelEntityChangeStat != EBC_UNCHANGED) {
			ParentPackLevelEntityUUID = value;
		} else if ((ParentPackLevelEntityUUID != null || value != null) &&
			(ParentPackLevelEntityUUID != null || value == null || !value.trim().equals("")) &&
			(ParentPackLevelEntityUUID == null || value == null || !value.equals(ParentPackLevelEntityUUID))) {
			ParentPackLevelEntityUUID = value;
			GeoPackLevelEntityChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("GeoPackLevelEntity Bean Contents:\n");

		switch (GeoPackLevelEntityChangeStat) {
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

		sbuf.append("\nPackLevelEntityUUID: ");
		sbuf.append(PackLevelEntityUUID);
		sbuf.append("\nPackLevelUUID: ");
		sbuf.append(PackLevelUUID);
		sbuf.append("\nParentPackLevelEntityUUID: ");
		sbuf.append(ParentPackLevelEntityUUID);

		return sbuf.toString();
	} // End toString()

}
