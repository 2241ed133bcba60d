package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one GeoPackLevel row: a geographic level (country, state, ...) of a pack.
 * It tracks its own persistence state in GeoPackLevelChangeStat.
 */
public class GeoPackLevelBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(GeoPackLevelBean.class);

	public GeoPackLevelBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public GeoPackLevelBean(
		String PackLevelUUID,
		String PackUUID,
		Integer GeoLevel,
		String LevelName,
		Boolean Mandatory) {

		this.PackLevelUUID = PackLevelUUID;
		this.PackUUID = PackUUID;
		this.GeoLevel = GeoLevel;
		this.LevelName = LevelName;
		this.Mandatory = Mandatory;
	} // End GeoPackLevelBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte GeoPackLevelChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return GeoPackLevelChangeStat; }
	public void setEBChangeStat(byte changeVal) { GeoPackLevelChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { GeoPackLevelChangeStat = EBC_UNCHANGED; }

	private String PackLevelUUID = null;

	public String getPackLevelUUID() { return PackLevelUUID; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setPackLevelUUID(String value) {
		if (GeoPackLevelChangeStat != EBC_UNCHANGED) {
			PackLevelUUID = value;
		} else if ((PackLevelUUID != null || value != null) &&
			(PackLevelUUID != null || value == null || !value.trim().equals("")) &&
			(PackLevelUUID == null || value == null || !value.equals(PackLevelUUID))) {
			PackLevelUUID = value;
			GeoPackLevelChangeStat = EBC_UPDATE;
		}
	}

	private String PackUUID = null;

	public String getPackUUID() { return PackUUID; }
	public void setPackUUID(String value) {
		if (GeoPackLevelChangeStat != EBC_UNCHANGED) {
			PackUUID = value;
		} else if ((PackUUID != null || value != null) &&
			(PackUUID != null || value == null || !value.trim().equals("")) &&
			(PackUUID == null || value == null || !value.equals(PackUUID))) {
			PackUUID = value;
			GeoPackLevelChangeStat = EBC_UPDATE;
		}
	}

	private Integer GeoLevel = null;

	public Integer getGeoLevel() { return GeoLevel; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setGeoLevel(Integer value) {
		if (GeoPackLevelChangeStat != EBC_UNCHANGED) {
			GeoLevel = value;
		} else if ((GeoLevel != null || value != null) &&
			(GeoLevel == null || value == null || !value.equals(GeoLevel))) {
			GeoLevel = value;
			GeoPackLevelChangeStat = EBC_UPDATE;
		}
	}

	private String LevelName = null;

	public String getLevelName() { return LevelName; }
	public void setLevelName(String value) {
		if (GeoPackLevelChangeStat != EBC_UNCHANGED) {
			LevelName = value;
		} else if ((LevelName != null || value != null) &&
			(LevelName != null || value == null || !value.trim().equals("")) &&
			(LevelName == null || value == null || !value.equals(LevelName))) {
			LevelName = value;
			GeoPackLevelChangeStat = EBC_UPDATE;
		}
	}

	private Boolean Mandatory = null;

	public Boolean getMandatory() { return Mandatory; }
	public void setMandatory(Boolean value) {
		if (GeoPackLevelChangeStat != EBC_UNCHANGED) {
			Mandatory = value;
		} else if ((Mandatory != null || value != null) &&
			(Mandatory == null || value == null || !value.equals(Mandatory))) {
			Mandatory = value;
			GeoPackLevelChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("GeoPackLevel Bean Contents:\n");

		switch (GeoPackLevelChangeStat) {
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

		sbuf.append("\nPackLevelUUID: ");
		sbuf.append(PackLevelUUID);
		sbuf.append("\nPackUUID: ");
		sbuf.append(PackUUID);
		sbuf.append("\nGeoLevel: ");
		sbuf.append(GeoLevel);
		sbuf.append("\nLevelName: ");
		sbuf.append(LevelName);
		sbuf.append("\nMandatory: ");
		sbuf.append(Mandatory);

		return sbuf.toString();
	} // End toString()

}
