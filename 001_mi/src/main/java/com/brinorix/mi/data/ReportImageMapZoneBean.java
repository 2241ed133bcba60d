package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one ReportImageMapZone row: a zone of a map image, with the reference code
 * it stands for and how it drills.
 * It tracks its own persistence state in ReportImageMapZoneChangeStat.
 */
public class ReportImageMapZoneBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ReportImageMapZoneBean.class);

	public ReportImageMapZoneBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public ReportImageMapZoneBean(
		Integer ZoneId,
		Integer MapId,
		String ZoneRefTypeCode,
		String ZoneRefCode,
		String ZoneType,
		String ZoneDrillCode,
		Integer ZoneDrillToMap,
		String ZoneColourCode,
		Integer VectorElementId,
		String VectorElementType) {

		this.ZoneId = ZoneId;
		this.MapId = MapId;
		this.ZoneRefTypeCode = ZoneRefTypeCode;
		this.ZoneRefCode = ZoneRefCode;
		this.ZoneType = ZoneType;
		this.ZoneDrillCode = ZoneDrillCode;
		this.ZoneDrillToMap = ZoneDrillToMap;
		this.ZoneColourCode = ZoneColourCode;
		this.VectorElementId = VectorElementId;
		this.VectorElementType = VectorElementType;
	} // End ReportImageMapZoneBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportImageMapZoneChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return ReportImageMapZoneChangeStat; }
	public void setEBChangeStat(byte changeVal) { ReportImageMapZoneChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { ReportImageMapZoneChangeStat = EBC_UNCHANGED; }

	private Integer ZoneId = null;

	public Integer getZoneId() { return ZoneId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setZoneId(Integer value) {
		if (ReportImageMapZoneChangeStat != EBC_UNCHANGED) {
			ZoneId = value;
		} else if ((ZoneId != null || value != null) &&
			(ZoneId == null || value == null || !value.equals(ZoneId))) {
			ZoneId = value;
			ReportImageMapZoneChangeStat = EBC_UPDATE;
		}
	}

	private Integer MapId = null;

	public Integer getMapId() { return MapId; }
	public void setMapId(Integer value) {
		if (ReportImageMapZoneChangeStat != EBC_UNCHANGED) {
			MapId = value;
		} else if ((MapId != null || value != null) &&
			(MapId == null || value == null || !value.equals(MapId))) {
			MapId = value;
			ReportImageMapZoneChangeStat = EBC_UPDATE;
		}
	}

	private String ZoneRefTypeCode = null;

	public String getZoneRefTypeCode() { return ZoneRefTypeCode; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setZoneRefTypeCode(String value) {
		if (ReportImageMapZoneChangeStat != EBC_UNCHANGED) {
			ZoneRefTypeCode = value;
		} else if ((ZoneRefTypeCode != null || value != null) &&
			(ZoneRefTypeCode != null || value == null || !value.trim().equals("")) &&
			(ZoneRefTypeCode == null || value == null || !value.equals(ZoneRefTypeCode))) {
			ZoneRefTypeCode = value;
			ReportImageMapZoneChangeStat = EBC_UPDATE;
		}
	}

	private String ZoneRefCode = null;

	public String getZoneRefCode() { return ZoneRefCode; }
	public void setZoneRefCode(String value) {
		if (ReportImageMapZoneChangeStat != EBC_UNCHANGED) {
			ZoneRefCode = value;
		} else if ((ZoneRefCode != null || value != null) &&
			(ZoneRefCode != null || value == null || !value.trim().equals("")) &&
			(ZoneRefCode == null || value == null || !value.equals(ZoneRefCode))) {
			ZoneRefCode = value;
			ReportImageMapZoneChangeStat = EBC_UPDATE;
		}
	}

	private String ZoneType = null;

	public String getZoneType() { return ZoneType; }
	public void setZoneType(String value) {
		if (ReportImageMapZoneChangeStat != EBC_UNCHANGED) {
			ZoneType = value;
		} else if ((ZoneType != null || value != null) &&
			(ZoneType != null || value == null || !value.trim().equals("")) &&
			(ZoneType == null || value == null || !value.equals(ZoneType))) {
			ZoneType = value;
			ReportImageMapZoneChangeStat = EBC_UPDATE;
		}
	}

	private String ZoneDrillCode = null;

	public String getZoneDrillCode() { return ZoneDrillCode; }

	private Integer ZoneDrillToMap = null;

	public Integer getZoneDrillToMap() { return ZoneDrillToMap; }

	private String ZoneColourCode = null;

	public String getZoneColourCode() { return ZoneColourCode; }
	public void setZoneColourCode(String value) {
		if (ReportImageMapZoneChangeStat != EBC_UNCHANGED) {
			ZoneColourCode = value;
		} else if ((ZoneColourCode != null || value != null) &&
			(ZoneColourCode != null || value == null || !value.trim().equals("")) &&
			(ZoneColourCode == null || value == null || !value.equals(ZoneColourCode))) {
			ZoneColourCode = value;
			ReportImageMapZoneChangeStat = EBC_UPDATE;
		}
	}

	private Integer VectorElementId = null;

	public Integer getVectorElementId() { return VectorElementId; }

	private String VectorElementType = null;

	public String getVectorElementType() { return VectorElementType; }

	/**
	 * A copy with the same values and the same state, so it persists the same way (for example
	 * as an insert or a delete). Dates and byte arrays are copied, not shared.
	 */
	public ReportImageMapZoneBean duplicate() {
		ReportImageMapZoneBean copy = new ReportImageMapZoneBean();
		copy.ZoneId = ZoneId;
		copy.MapId = MapId;
		copy.ZoneRefTypeCode = ZoneRefTypeCode;
		copy.ZoneRefCode = ZoneRefCode;
		copy.ZoneType = ZoneType;
		copy.ZoneDrillCode = ZoneDrillCode;
		copy.ZoneDrillToMap = ZoneDrillToMap;
		copy.ZoneColourCode = ZoneColourCode;
		copy.VectorElementId = VectorElementId;
		copy.VectorElementType = VectorElementType;
		copy.ReportImageMapZoneChangeStat = ReportImageMapZoneChangeStat;
		return copy;
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("ReportImageMapZone Bean Contents:\n");

		switch (ReportImageMapZoneChangeStat) {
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

		sbuf.append("\nZoneId: ");
		sbuf.append(ZoneId);
		sbuf.append("\nMapId: ");
		sbuf.append(MapId);
		sbuf.append("\nZoneRefTypeCode: ");
		sbuf.append(ZoneRefTypeCode);
		sbuf.append("\nZoneRefCode: ");
		sbuf.append(ZoneRefCode);
		sbuf.append("\nZoneType: ");
		sbuf.append(ZoneType);
		sbuf.append("\nZoneDrillCode: ");
		sbuf.append(ZoneDrillCode);
		sbuf.append("\nZoneDrillToMap: ");
		sbuf.append(ZoneDrillToMap);
		sbuf.append("\nZoneColourCode: ");
		sbuf.append(ZoneColourCode);
		sbuf.append("\nVectorElementId: ");
		sbuf.append(VectorElementId);
		sbuf.append("\nVectorElementType: ");
		sbuf.append(VectorElementType);

		return sbuf.toString();
	} // End toString()

}
