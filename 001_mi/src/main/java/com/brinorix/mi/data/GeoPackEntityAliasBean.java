package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one GeoPackEntityAlias row: a naming scheme (alias) of the entities of a
 * geo pack level.
 * It tracks its own persistence state in GeoPackEntityAliasChangeStat.
 */
public class GeoPackEntityAliasBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(GeoPackEntityAliasBean.class);

	public GeoPackEntityAliasBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public GeoPackEntityAliasBean(
		String AliasUUID,
		String PackLevelUUID,
		String AliasName,
		boolean DisplayDefault) {

		this.AliasUUID = AliasUUID;
		this.PackLevelUUID = PackLevelUUID;
		this.AliasName = AliasName;
		this.DisplayDefault = DisplayDefault;
	} // End GeoPackEntityAliasBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte GeoPackEntityAliasChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return GeoPackEntityAliasChangeStat; }
	public void setEBChangeStat(byte changeVal) { GeoPackEntityAliasChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { GeoPackEntityAliasChangeStat = EBC_UNCHANGED; }

	private String AliasUUID = null;

	public String getAliasUUID() { return AliasUUID; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setAliasUUID(String value) {
		if (GeoPackEntityAliasChangeStat != EBC_UNCHANGED) {
			AliasUUID = value;
		} else if ((AliasUUID != null || value != null) &&
			(AliasUUID != null || value == null || !value.trim().equals("")) &&
			(AliasUUID == null || value == null || !value.equals(AliasUUID))) {
			AliasUUID = value;
			GeoPackEntityAliasChangeStat = EBC_UPDATE;
		}
	}

	private String PackLevelUUID = null;

	public String getPackLevelUUID() { return PackLevelUUID; }
	public void setPackLevelUUID(String value) {
		if (GeoPackEntityAliasChangeStat != EBC_UNCHANGED) {
			PackLevelUUID = value;
		} else if ((PackLevelUUID != null || value != null) &&
			(PackLevelUUID != null || value == null || !value.trim().equals("")) &&
			(PackLevelUUID == null || value == null || !value.equals(PackLevelUUID))) {
			PackLevelUUID = value;
			GeoPackEntityAliasChangeStat = EBC_UPDATE;
		}
	}

	private String AliasName = null;

	public String getAliasName() { return AliasName; }
	public void setAliasName(String value) {
		if (GeoPackEntityAliasChangeStat != EBC_UNCHANGED) {
			AliasName = value;
		} else if ((AliasName != null || value != null) &&
			(AliasName != null || value == null || !value.trim().equals("")) &&
			(AliasName == null || value == null || !value.equals(AliasName))) {
			AliasName = value;
			GeoPackEntityAliasChangeStat = EBC_UPDATE;
		}
	}

	private boolean DisplayDefault = false;

	public boolean getDisplayDefault() { return DisplayDefault; }
	public void setDisplayDefault(boolean value) {
		if (GeoPackEntityAliasChangeStat != EBC_UNCHANGED) {
			DisplayDefault = value;
		} else if (DisplayDefault != value) {
			DisplayDefault = value;
			GeoPackEntityAliasChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("GeoPackEntityAlias Bean Contents:\n");

		switch (GeoPackEntityAliasChangeStat) {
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

		sbuf.append("\nAliasUUID: ");
		sbuf.append(AliasUUID);
		sbuf.append("\nPackLevelUUID: ");
		sbuf.append(PackLevelUUID);
		sbuf.append("\nAliasName: ");
		sbuf.append(AliasName);
		sbuf.append("\nDisplayDefault: ");
		sbuf.append(DisplayDefault);

		return sbuf.toString();
	} // End toString()

}
