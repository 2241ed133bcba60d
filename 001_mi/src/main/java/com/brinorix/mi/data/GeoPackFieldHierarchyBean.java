package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one GeoPackFieldHierarchy row: one level of the hierarchy linking a report
 * field to geo pack levels. GeoPackFieldHierarchyParentId holds HierarchyParentUUID and AliasId
 * holds AliasUUID.
 * It tracks its own persistence state in GeoPackFieldHierarchyChangeStat.
 */
public class GeoPackFieldHierarchyBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(GeoPackFieldHierarchyBean.class);

	public GeoPackFieldHierarchyBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public GeoPackFieldHierarchyBean(
		String GeoPackFieldHierarchyUUID,
		String GeoPackFieldRelationshipUUID,
		String GeoPackFieldHierarchyParentId,
		Integer HierarchyLevel,
		String Code,
		String AliasId) {

		this.GeoPackFieldHierarchyUUID = GeoPackFieldHierarchyUUID;
		this.GeoPackFieldRelationshipUUID = GeoPackFieldRelationshipUUID;
		this.GeoPackFieldHierarchyParentId = GeoPackFieldHierarchyParentId;
		this.HierarchyLevel = HierarchyLevel;
		this.Code = Code;
		this.AliasId = AliasId;
	} // End GeoPackFieldHierarchyBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte GeoPackFieldHierarchyChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return GeoPackFieldHierarchyChangeStat; }
	public void setEBChangeStat(byte changeVal) { GeoPackFieldHierarchyChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { GeoPackFieldHierarchyChangeStat = EBC_UNCHANGED; }

	private String GeoPackFieldHierarchyUUID = null;

	public String getGeoPackFieldHierarchyUUID() { return GeoPackFieldHierarchyUUID; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setGeoPackFieldHierarchyUUID(String value) {
		if (GeoPackFieldHierarchyChangeStat != EBC_UNCHANGED) {
			GeoPackFieldHierarchyUUID = value;
		} else if ((GeoPackFieldHierarchyUUID != null || value != null) &&
			(GeoPackFieldHierarchyUUID != null || value == null || !value.trim().equals("")) &&
			(GeoPackFieldHierarchyUUID == null || value == null || !value.equals(GeoPackFieldHierarchyUUID))) {
			GeoPackFieldHierarchyUUID = value;
			GeoPackFieldHierarchyChangeStat = EBC_UPDATE;
		}
	}

	private String GeoPackFieldRelationshipUUID = null;

	public String getGeoPackFieldRelationshipUUID() { return GeoPackFieldRelationshipUUID; }

	private String GeoPackFieldHierarchyParentId = null;

	public String getGeoPackFieldHierarchyParentId() { return GeoPackFieldHierarchyParentId; }

	private Integer HierarchyLevel = null;

	public Integer getHierarchyLevel() { return HierarchyLevel; }

	private String Code = null;

	public String getCode() { return Code; }
	public void setCode(String value) {
		if (GeoPackFieldHierarchyChangeStat != EBC_UNCHANGED) {
			Code = value;
		} else if ((Code != null || value != null) &&
			(Code != null || value == null || !value.trim().equals("")) &&
			(Code == null || value == null || !value.equals(Code))) {
			Code = value;
			GeoPackFieldHierarchyChangeStat = EBC_UPDATE;
		}
	}

	private String AliasId = null;

	public String getAliasId() { return AliasId; }

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("GeoPackFieldHierarchy Bean Contents:\n");

		switch (GeoPackFieldHierarchyChangeStat) {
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

		sbuf.append("\nGeoPackFieldHierarchyUUID: ");
		sbuf.append(GeoPackFieldHierarchyUUID);
		sbuf.append("\nGeoPackFieldRelationshipUUID: ");
		sbuf.append(GeoPackFieldRelationshipUUID);
		sbuf.append("\nGeoPackFieldHierarchyParentId: ");
		sbuf.append(GeoPackFieldHierarchyParentId);
		sbuf.append("\nHierarchyLevel: ");
		sbuf.append(HierarchyLevel);
		sbuf.append("\nCode: ");
		sbuf.append(Code);
		sbuf.append("\nAliasId: ");
		sbuf.append(AliasId);

		return sbuf.toString();
	} // End toString()

}
