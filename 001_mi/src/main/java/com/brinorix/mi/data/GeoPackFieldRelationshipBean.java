package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one GeoPackFieldRelationship row: the link of a view field to a geo pack
 * level. PackId, PackLevelId and AliasId hold the PackUUID, PackLevelUUID and AliasUUID columns.
 * It tracks its own persistence state in GeoPackFieldRelationshipChangeStat.
 */
public class GeoPackFieldRelationshipBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(GeoPackFieldRelationshipBean.class);

	public GeoPackFieldRelationshipBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public GeoPackFieldRelationshipBean(
		String GeoPackFieldRelationshipUUID,
		String PackId,
		String FieldUUID,
		String PackLevelId,
		String HierarchyLinkageType,
		String AliasId) {

		this.GeoPackFieldRelationshipUUID = GeoPackFieldRelationshipUUID;
		this.PackId = PackId;
		this.FieldUUID = FieldUUID;
		this.PackLevelId = PackLevelId;
		this.HierarchyLinkageType = HierarchyLinkageType;
		this.AliasId = AliasId;
	} // End GeoPackFieldRelationshipBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte GeoPackFieldRelationshipChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return GeoPackFieldRelationshipChangeStat; }
	public void setEBChangeStat(byte changeVal) { GeoPackFieldRelationshipChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { GeoPackFieldRelationshipChangeStat = EBC_UNCHANGED; }

	private String GeoPackFieldRelationshipUUID = null;

	public String getGeoPackFieldRelationshipUUID() { return GeoPackFieldRelationshipUUID; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setGeoPackFieldRelationshipUUID(String value) {
		if (GeoPackFieldRelationshipChangeStat != EBC_UNCHANGED) {
			GeoPackFieldRelationshipUUID = value;
		} else if ((GeoPackFieldRelationshipUUID != null || value != null) &&
			(GeoPackFieldRelationshipUUID != null || value == null || !value.trim().equals("")) &&
			(GeoPackFieldRelationshipUUID == null || value == null || !value.equals(GeoPackFieldRelationshipUUID))) {
			GeoPackFieldRelationshipUUID = value;
			GeoPackFieldRelationshipChangeStat = EBC_UPDATE;
		}
	}

	private String PackId = null;

	public String getPackId() { return PackId; }
	public void setPackId(String value) {
		if (GeoPackFieldRelationshipChangeStat != EBC_UNCHANGED) {
			PackId = value;
		} else if ((PackId != null || value != null) &&
			(PackId != null || value == null || !value.trim().equals("")) &&
			(PackId == null || value == null || !value.equals(PackId))) {
			PackId = value;
			GeoPackFieldRelationshipChangeStat = EBC_UPDATE;
		}
	}

	private String FieldUUID = null;

	public String getFieldUUID() { return FieldUUID; }
	public void setFieldUUID(String value) {
		if (GeoPackFieldRelationshipChangeStat != EBC_UNCHANGED) {
			FieldUUID = value;
		} else if ((FieldUUID != null || value != null) &&
			(FieldUUID != null || value == null || !value.trim().equals("")) &&
			(FieldUUID == null || value == null || !value.equals(FieldUUID))) {
			FieldUUID = value;
			GeoPackFieldRelationshipChangeStat = EBC_UPDATE;
		}
	}

	private String PackLevelId = null;

	public String getPackLevelId() { return PackLevelId; }

	private String HierarchyLinkageType = null;

	public String getHierarchyLinkageType() { return HierarchyLinkageType; }

	private String AliasId = null;

	public String getAliasId() { return AliasId; }

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("GeoPackFieldRelationship Bean Contents:\n");

		switch (GeoPackFieldRelationshipChangeStat) {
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

		sbuf.append("\nGeoPackFieldRelationshipUUID: ");
		sbuf.append(GeoPackFieldRelationshipUUID);
		sbuf.append("\nPackId: ");
		sbuf.append(PackId);
		sbuf.append("\nFieldUUID: ");
		sbuf.append(FieldUUID);
		sbuf.append("\nPackLevelId: ");
		sbuf.append(PackLevelId);
		sbuf.append("\nHierarchyLinkageType: ");
		sbuf.append(HierarchyLinkageType);
		sbuf.append("\nAliasId: ");
		sbuf.append(AliasId);

		return sbuf.toString();
	} // End toString()

}
