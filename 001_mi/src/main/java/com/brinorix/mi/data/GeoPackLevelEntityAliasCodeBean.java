package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one GeoPackLevelEntityAliasCode row: the code of one level entity under one
 * alias.
 * It tracks its own persistence state in GeoPackLevelEntityAliasCodeChangeStat.
 */
public class GeoPackLevelEntityAliasCodeBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(GeoPackLevelEntityAliasCodeBean.class);

	public GeoPackLevelEntityAliasCodeBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public GeoPackLevelEntityAliasCodeBean(
		String AliasCodeUUID,
		String AliasUUID,
		String PackLevelEntityUUID,
		String AliasCode) {

		this.AliasCodeUUID = AliasCodeUUID;
		this.AliasUUID = AliasUUID;
		this.PackLevelEntityUUID = PackLevelEntityUUID;
		this.AliasCode = AliasCode;
	} // End GeoPackLevelEntityAliasCodeBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte GeoPackLevelEntityAliasCodeChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return GeoPackLevelEntityAliasCodeChangeStat; }
	public void setEBChangeStat(byte changeVal) { GeoPackLevelEntityAliasCodeChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { GeoPackLevelEntityAliasCodeChangeStat = EBC_UNCHANGED; }

	private String AliasCodeUUID = null;

	public String getAliasCodeUUID() { return AliasCodeUUID; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setAliasCodeUUID(String value) {
		if (GeoPackLevelEntityAliasCodeChangeStat != EBC_UNCHANGED) {
			AliasCodeUUID = value;
		} else if ((AliasCodeUUID != null || value != null) &&
			(AliasCodeUUID != null || value == null || !value.trim().equals("")) &&
			(AliasCodeUUID == null || value == null || !value.equals(AliasCodeUUID))) {
			AliasCodeUUID = value;
			GeoPackLevelEntityAliasCodeChangeStat = EBC_UPDATE;
		}
	}

	private String AliasUUID = null;

	public String getAliasUUID() { return AliasUUID; }
	public void setAliasUUID(String value) {
		if (GeoPackLevelEntityAliasCodeChangeStat != EBC_UNCHANGED) {
			AliasUUID = value;
		} else if ((AliasUUID != null || value != null) &&
			(AliasUUID != null || value == null || !value.trim().equals("")) &&
			(AliasUUID == null || value == null || !value.equals(AliasUUID))) {
			AliasUUID = value;
			GeoPackLevelEntityAliasCodeChangeStat = EBC_UPDATE;
		}
	}

	private String PackLevelEntityUUID = null;

	public String getPackLevelEntityUUID() { return PackLevelEntityUUID; }
	public void setPackLevelEntityUUID(String value) {
		if (GeoPackLevelEntityAliasCodeChangeStat != EBC_UNCHANGED) {
			PackLevelEntityUUID = value;
		} else if ((PackLevelEntityUUID != null || value != null) &&
			(PackLevelEntityUUID != null || value == null || !value.trim().equals("")) &&
			(PackLevelEntityUUID == null || value == null || !value.equals(PackLevelEntityUUID))) {
			PackLevelEntityUUID = value;
			GeoPackLevelEntityAliasCodeChangeStat = EBC_UPDATE;
		}
	}

	private String AliasCode = null;

	public String getAliasCode() { return AliasCode; }
	public void setAliasCode(String value) {
		if (GeoPackLevelEntityAliasCodeChangeStat != EBC_UNCHANGED) {
			AliasCode = value;
		} else if ((AliasCode != null || value != null) &&
			(AliasCode != null || value == null || !value.trim().equals("")) &&
			(AliasCode == null || value == null || !value.equals(AliasCode))) {
			AliasCode = value;
			GeoPackLevelEntityAliasCodeChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("GeoPackLevelEntityAliasCode Bean Contents:\n");

		switch (GeoPackLevelEntityAliasCodeChangeStat) {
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

		sbuf.append("\nAliasCodeUUID: ");
		sbuf.append(AliasCodeUUID);
		sbuf.append("\nAliasUUID: ");
		sbuf.append(AliasUUID);
		sbuf.append("\nPackLevelEntityUUID: ");
		sbuf.append(PackLevelEntityUUID);
		sbuf.append("\nAliasCode: ");
		sbuf.append(AliasCode);

		return sbuf.toString();
	} // End toString()

}
