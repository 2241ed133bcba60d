package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one GeoPackLevelEntityGeometry row: the polygon (binary) and centroid of a
 * level entity.
 * It tracks its own persistence state in GeoPackLevelEntityGeometryChangeStat.
 */
public class GeoPackLevelEntityGeometryBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(GeoPackLevelEntityGeometryBean.class);

	public GeoPackLevelEntityGeometryBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public GeoPackLevelEntityGeometryBean(
		String GeoPackLevelGeometryUUID,
		String PackLevelEntityUUID,
		byte[] Polygon,
		String Centroid,
		String PackLevelUUID) {

		this.GeoPackLevelGeometryUUID = GeoPackLevelGeometryUUID;
		this.PackLevelEntityUUID = PackLevelEntityUUID;
		this.Polygon = Polygon;
		this.Centroid = Centroid;
		this.PackLevelUUID = PackLevelUUID;
	} // End GeoPackLevelEntityGeometryBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte GeoPackLevelEntityGeometryChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return GeoPackLevelEntityGeometryChangeStat; }
	public void setEBChangeStat(byte changeVal) { GeoPackLevelEntityGeometryChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { GeoPackLevelEntityGeometryChangeStat = EBC_UNCHANGED; }

	private String GeoPackLevelGeometryUUID = null;

	public String getGeoPackLevelGeometryUUID() { return GeoPackLevelGeometryUUID; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setGeoPackLevelGeometryUUID(String value) {
		if (GeoPackLevelEntityGeometryChangeStat != EBC_UNCHANGED) {
			GeoPackLevelGeometryUUID = value;
		} else if ((GeoPackLevelGeometryUUID != null || value != null) &&
			(GeoPackLevelGeometryUUID != null || value == null || !value.trim().equals("")) &&
			(GeoPackLevelGeometryUUID == null || value == null || !value.equals(GeoPackLevelGeometryUUID))) {
			GeoPackLevelGeometryUUID = value;
			GeoPackLevelEntityGeometryChangeStat = EBC_UPDATE;
		}
	}

	private String PackLevelEntityUUID = null;

	public String getPackLevelEntityUUID() { return PackLevelEntityUUID; }
	public void setPackLevelEntityUUID(String value) {
		if (GeoPackLevelEntityGeometryChangeStat != EBC_UNCHANGED) {
			PackLevelEntityUUID = value;
		} else if ((PackLevelEntityUUID != null || value != null) &&
			(PackLevelEntityUUID != null || value == null || !value.trim().equals("")) &&
			(PackLevelEntityUUID == null || value == null || !value.equals(PackLevelEntityUUID))) {
			PackLevelEntityUUID = value;
			GeoPackLevelEntityGeometryChangeStat = EBC_UPDATE;
		}
	}

	private byte[] Polygon = null;

	public byte[] getPolygon() { return Polygon; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setPolygon(byte[] value) {
		if (GeoPackLevelEntityGeometryChangeStat != EBC_UNCHANGED) {
			Polygon = value;
		} else if ((Polygon != null || value != null) &&
			(Polygon == null || value == null || !java.util.Arrays.equals(value, Polygon))) {
			Polygon = value;
			GeoPackLevelEntityGeometryChangeStat = EBC_UPDATE;
		}
	}

	private String Centroid = null;

	public String getCentroid() { return Centroid; }
	public void setCentroid(String value) {
		if (GeoPackLevelEntityGeometryChangeStat != EBC_UNCHANGED) {
			Centroid = value;
		} else if ((Centroid != null || value != null) &&
			(Centroid != null || value == null || !value.trim().equals("")) &&
			(Centroid == null || value == null || !value.equals(Centroid))) {
			Centroid = value;
			GeoPackLevelEntityGeometryChangeStat = EBC_UPDATE;
		}
	}

	private String PackLevelUUID = null;

	public String getPackLevelUUID() { return PackLevelUUID; }
	public void setPackLevelUUID(String value) {
		if (GeoPackLevelEntityGeometryChangeStat != EBC_UNCHANGED) {
			PackLevelUUID = value;
		} else if ((PackLevelUUID != null || value != null) &&
			(PackLevelUUID != null || value == null || !value.trim().equals("")) &&
			(PackLevelUUID == null || value == null || !value.equals(PackLevelUUID))) {
			PackLevelUUID = value;
			GeoPackLevelEntityGeometryChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("GeoPackLevelEntityGeometry Bean Contents:\n");

		switch (GeoPackLevelEntityGeometryChangeStat) {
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

		sbuf.append("\nGeoPackLevelGeometryUUID: ");
		sbuf.append(GeoPackLevelGeometryUUID);
		sbuf.append("\nPackLevelEntityUUID: ");
		sbuf.append(PackLevelEntityUUID);
		sbuf.append("\nPolygon: ");
		sbuf.append(Polygon == null ? "null" : Polygon.length + " bytes");
		sbuf.append("\nCentroid: ");
		sbuf.append(Centroid);
		sbuf.append("\nPackLevelUUID: ");
		sbuf.append(PackLevelUUID);

		return sbuf.toString();
	} // End toString()

}
