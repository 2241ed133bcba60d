package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;
import java.sql.Timestamp;

import org.apache.log4j.Category;

/**
 * Persistent bean for one GeoPack row: a loaded geographic data pack.
 * It tracks its own persistence state in GeoPackChangeStat.
 */
public class GeoPackBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(GeoPackBean.class);

	public GeoPackBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public GeoPackBean(
		String PackUUID,
		String PackName,
		Timestamp ReleaseTimestamp,
		Timestamp LoadTimestamp,
		String PackDescription) {

		this.PackUUID = PackUUID;
		this.PackName = PackName;
		this.ReleaseTimestamp = ReleaseTimestamp;
		this.LoadTimestamp = LoadTimestamp;
		this.PackDescription = PackDescription;
	} // End GeoPackBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte GeoPackChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return GeoPackChangeStat; }
	public void setEBChangeStat(byte changeVal) { GeoPackChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { GeoPackChangeStat = EBC_UNCHANGED; }

	private String PackUUID = null;

	public String getPackUUID() { return PackUUID; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setPackUUID(String value) {
		if (GeoPackChangeStat != EBC_UNCHANGED) {
			PackUUID = value;
		} else if ((PackUUID != null || value != null) &&
			(PackUUID != null || value == null || !value.trim().equals("")) &&
			(PackUUID == null || value == null || !value.equals(PackUUID))) {
			PackUUID = value;
			GeoPackChangeStat = EBC_UPDATE;
		}
	}

	private String PackName = null;

	public String getPackName() { return PackName; }
	public void setPackName(String value) {
		if (GeoPackChangeStat != EBC_UNCHANGED) {
			PackName = value;
		} else if ((PackName != null || value != null) &&
			(PackName != null || value == null || !value.trim().equals("")) &&
			(PackName == null || value == null || !value.equals(PackName))) {
			PackName = value;
			GeoPackChangeStat = EBC_UPDATE;
		}
	}

	private Timestamp ReleaseTimestamp = null;

	public Timestamp getReleaseTimestamp() { return ReleaseTimestamp; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setReleaseTimestamp(Timestamp value) {
		if (GeoPackChangeStat != EBC_UNCHANGED) {
			ReleaseTimestamp = value;
		} else if ((ReleaseTimestamp != null || value != null) &&
			(ReleaseTimestamp == null || value == null || !value.equals(ReleaseTimestamp))) {
			ReleaseTimestamp = value;
			GeoPackChangeStat = EBC_UPDATE;
		}
	}

	private Timestamp LoadTimestamp = null;

	public Timestamp getLoadTimestamp() { return LoadTimestamp; }
	public void setLoadTimestamp(Timestamp value) {
		if (GeoPackChangeStat != EBC_UNCHANGED) {
			LoadTimestamp = value;
		} else if ((LoadTimestamp != null || value != null) &&
			(LoadTimestamp == null || value == null || !value.equals(LoadTimestamp))) {
			LoadTimestamp = value;
			GeoPackChangeStat = EBC_UPDATE;
		}
	}

	private String PackDescription = null;

	public String getPackDescription() { return PackDescription; }
	public void setPackDescription(String value) {
		if (GeoPackChangeStat != EBC_UNCHANGED) {
			PackDescription = value;
		} else if ((PackDescription != null || value != null) &&
			(PackDescription != null || value == null || !value.trim().equals("")) &&
			(PackDescription == null || value == null || !value.equals(PackDescription))) {
			PackDescription = value;
			GeoPackChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("GeoPack Bean Contents:\n");

		switch (GeoPackChangeStat) {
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

		sbuf.append("\nPackUUID: ");
		sbuf.append(PackUUID);
		sbuf.append("\nPackName: ");
		sbuf.append(PackName);
		sbuf.append("\nReleaseTimestamp: ");
		sbuf.append(ReleaseTimestamp);
		sbuf.append("\nLoadTimestamp: ");
		sbuf.append(LoadTimestamp);
		sbuf.append("\nPackDescription: ");
		sbuf.append(PackDescription);

		return sbuf.toString();
	} // End toString()

}
