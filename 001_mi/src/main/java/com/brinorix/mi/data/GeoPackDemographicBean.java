package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one GeoPackDemographic row: a demographic measure of a geo pack.
 * GeoPackId holds the PackUUID column.
 * It tracks its own persistence state in GeoPackDemographicChangeStat.
 */
public class GeoPackDemographicBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(GeoPackDemographicBean.class);

	public GeoPackDemographicBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public GeoPackDemographicBean(
		String PackDemographicUUID,
		String DemographicDefaultName,
		String DemographicType,
		String GeoPackId,
		String AggregationType) {

		this.PackDemographicUUID = PackDemographicUUID;
		this.DemographicDefaultName = DemographicDefaultName;
		this.DemographicType = DemographicType;
		this.GeoPackId = GeoPackId;
		this.AggregationType = AggregationType;
	} // End GeoPackDemographicBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte GeoPackDemographicChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return GeoPackDemographicChangeStat; }
	public void setEBChangeStat(byte changeVal) { GeoPackDemographicChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { GeoPackDemographicChangeStat = EBC_UNCHANGED; }

	private String PackDemographicUUID = null;

	public String getPackDemographicUUID() { return PackDemographicUUID; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setPackDemographicUUID(String value) {
		if (GeoPackDemographicChangeStat != EBC_UNCHANGED) {
			PackDemographicUUID = value;
		} else if ((PackDemographicUUID != null || value != null) &&
			(PackDemographicUUID != null || value == null || !value.trim().equals("")) &&
			(PackDemographicUUID == null || value == null || !value.equals(PackDemographicUUID))) {
			PackDemographicUUID = value;
			GeoPackDemographicChangeStat = EBC_UPDATE;
		}
	}

	private String DemographicDefaultName = null;

	public String getDemographicDefaultName() { return DemographicDefaultName; }
	public void setDemographicDefaultName(String value) {
		if (GeoPackDemographicChangeStat != EBC_UNCHANGED) {
			DemographicDefaultName = value;
		} else if ((DemographicDefaultName != null || value != null) &&
			(DemographicDefaultName != null || value == null || !value.trim().equals("")) &&
			(DemographicDefaultName == null || value == null || !value.equals(DemographicDefaultName))) {
			DemographicDefaultName = value;
			GeoPackDemographicChangeStat = EBC_UPDATE;
		}
	}

	private String DemographicType = null;

	public String getDemographicType() { return DemographicType; }
	public void setDemographicType(String value) {
		if (GeoPackDemographicChangeStat != EBC_UNCHANGED) {
			DemographicType = value;
		} else if ((DemographicType != null || value != null) &&
			(DemographicType != null || value == null || !value.trim().equals("")) &&
			(DemographicType == null || value == null || !value.equals(DemographicType))) {
			DemographicType = value;
			GeoPackDemographicChangeStat = EBC_UPDATE;
		}
	}

	private String GeoPackId = null;

	public String getGeoPackId() { return GeoPackId; }
	public void setGeoPackId(String value) {
		if (GeoPackDemographicChangeStat != EBC_UNCHANGED) {
			GeoPackId = value;
		} else if ((GeoPackId != null || value != null) &&
			(GeoPackId != null || value == null || !value.trim().equals("")) &&
			(GeoPackId == null || value == null || !value.equals(GeoPackId))) {
			GeoPackId = value;
			GeoPackDemographicChangeStat = EBC_UPDATE;
		}
	}

	private String AggregationType = null;

	public String getAggregationType() { return AggregationType; }
	public void setAggregationType(String value) {
		if (GeoPackDemographicChangeStat != EBC_UNCHANGED) {
			AggregationType = value;
		} else if ((AggregationType != null || value != null) &&
			(AggregationType != null || value == null || !value.trim().equals("")) &&
			(AggregationType == null || value == null || !value.equals(AggregationType))) {
			AggregationType = value;
			GeoPackDemographicChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("GeoPackDemographic Bean Contents:\n");

		switch (GeoPackDemographicChangeStat) {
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
		sbuf.append("\nDemographicDefaultName: ");
		sbuf.append(DemographicDefaultName);
		sbuf.append("\nDemographicType: ");
		sbuf.append(DemographicType);
		sbuf.append("\nGeoPackId: ");
		sbuf.append(GeoPackId);
		sbuf.append("\nAggregationType: ");
		sbuf.append(AggregationType);

		return sbuf.toString();
	} // End toString()

}
