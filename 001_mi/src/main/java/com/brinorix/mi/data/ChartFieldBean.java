package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Persistent bean for one ChartField row: a report field placed on a chart at a location (axis,
 * series, ...) and order.
 * It tracks its own persistence state in ChartFieldChangeStat.
 */
public class ChartFieldBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ChartFieldBean.class);

	public ChartFieldBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public ChartFieldBean(
		Integer ReportId,
		Integer FieldId,
		Integer ChartId,
		String Location,
		Integer LocationOrder,
		Integer ChartFieldId,
		String GeoPackDemographicUUID,
		String GeoPackAliasUUID,
		String ChartAnalyticFieldUUID) {

		this.ReportId = ReportId;
		this.FieldId = FieldId;
		this.ChartId = ChartId;
		this.Location = Location;
		this.LocationOrder = LocationOrder;
		this.ChartFieldId = ChartFieldId;
		this.GeoPackDemographicUUID = GeoPackDemographicUUID;
		this.GeoPackAliasUUID = GeoPackAliasUUID;
		this.ChartAnalyticFieldUUID = ChartAnalyticFieldUUID;
	} // End ChartFieldBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ChartFieldChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return ChartFieldChangeStat; }
	public void setEBChangeStat(byte changeVal) { ChartFieldChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { ChartFieldChangeStat = EBC_UNCHANGED; }

	private Integer ReportId = null;

	public Integer getReportId() { return ReportId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setReportId(Integer value) {
		if (ChartFieldChangeStat != EBC_UNCHANGED) {
			ReportId = value;
		} else if ((ReportId != null || value != null) &&
			(ReportId == null || value == null || !value.equals(ReportId))) {
			ReportId = value;
			ChartFieldChangeStat = EBC_UPDATE;
		}
	}

	private Integer FieldId = null;

	public Integer getFieldId() { return FieldId; }
	public void setFieldId(Integer value) {
		if (ChartFieldChangeStat != EBC_UNCHANGED) {
			FieldId = value;
		} else if ((FieldId != null || value != null) &&
			(FieldId == null || value == null || !value.equals(FieldId))) {
			FieldId = value;
			ChartFieldChangeStat = EBC_UPDATE;
		}
	}

	private Integer ChartId = null;

	public Integer getChartId() { return ChartId; }
	public void setChartId(Integer value) {
		if (ChartFieldChangeStat != EBC_UNCHANGED) {
			ChartId = value;
		} else if ((ChartId != null || value != null) &&
			(ChartId == null || value == null || !value.equals(ChartId))) {
			ChartId = value;
			ChartFieldChangeStat = EBC_UPDATE;
		}
	}

	private String Location = null;

	public String getLocation() { return Location; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setLocation(String value) {
		if (ChartFieldChangeStat != EBC_UNCHANGED) {
			Location = value;
		} else if ((Location != null || value != null) &&
			(Location != null || value == null || !value.trim().equals("")) &&
			(Location == null || value == null || !value.equals(Location))) {
			Location = value;
			ChartFieldChangeStat = EBC_UPDATE;
		}
	}

	private Integer LocationOrder = null;

	public Integer getLocationOrder() { return LocationOrder; }
	public void setLocationOrder(Integer value) {
		if (ChartFieldChangeStat != EBC_UNCHANGED) {
			LocationOrder = value;
		} else if ((LocationOrder != null || value != null) &&
			(LocationOrder == null || value == null || !value.equals(LocationOrder))) {
			LocationOrder = value;
			ChartFieldChangeStat = EBC_UPDATE;
		}
	}

	private Integer ChartFieldId = null;

	public Integer getChartFieldId() { return ChartFieldId; }
	public void setChartFieldId(Integer value) {
		if (ChartFieldChangeStat != EBC_UNCHANGED) {
			ChartFieldId = value;
		} else if ((ChartFieldId != null || value != null) &&
			(ChartFieldId == null || value == null || !value.equals(ChartFieldId))) {
			ChartFieldId = value;
			ChartFieldChangeStat = EBC_UPDATE;
		}
	}

	private String GeoPackDemographicUUID = null;

	public String getGeoPackDemographicUUID() { return GeoPackDemographicUUID; }

	private String GeoPackAliasUUID = null;

	public String getGeoPackAliasUUID() { return GeoPackAliasUUID; }

	private String ChartAnalyticFieldUUID = null;

	public String getChartAnalyticFieldUUID() { return ChartAnalyticFieldUUID; }
	public void setChartAnalyticFieldUUID(String value) {
		if (ChartFieldChangeStat != EBC_UNCHANGED) {
			ChartAnalyticFieldUUID = value;
		} else if ((ChartAnalyticFieldUUID != null || value != null) &&
			(ChartAnalyticFieldUUID != null || value == null || !value.trim().equals("")) &&
			(ChartAnalyticFieldUUID == null || value == null || !value.equals(ChartAnalyticFieldUUID))) {
			ChartAnalyticFieldUUID = value;
			ChartFieldChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * A copy with the same values and the same state, so it persists the same way (for example
	 * as an insert or a delete). Dates and byte arrays are copied, not shared.
	 */
	public ChartFieldBean duplicate() {
		ChartFieldBean copy = new ChartFieldBean();
		copy.ReportId = ReportId;
		copy.FieldId = FieldId;
		copy.ChartId = ChartId;
		copy.Location = Location;
		copy.LocationOrder = LocationOrder;
		copy.ChartFieldId = ChartFieldId;
		copy.GeoPackDemographicUUID = GeoPackDemographicUUID;
		copy.GeoPackAliasUUID = GeoPackAliasUUID;
		copy.ChartAnalyticFieldUUID = ChartAnalyticFieldUUID;
		copy.ChartFieldChangeStat = ChartFieldChangeStat;
		return copy;
	}

	/**
	 * True when the report field behind this chart field counts as a measure in the given report.
	 * A field with an analytical function counts as aggregated. False when the report has no such
	 * field.
	 */
	public boolean isFieldMeasure(ReportWrapperBean rwb) {
		Map<Integer, ReportFieldBean> fields = rwb.getFields();
		ReportFieldBean rfb = (fields == null) ? null : fields.get(FieldId);
		if (rfb == null) {
			return false;
		}
		return rfb.isFieldMeasure(rwb.getAnalyticalFunction(FieldId) != null);
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("ChartField Bean Contents:\n");

		switch (ChartFieldChangeStat) {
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

		sbuf.append("\nReportId: ");
		sbuf.append(ReportId);
		sbuf.append("\nFieldId: ");
		sbuf.append(FieldId);
		sbuf.append("\nChartId: ");
		sbuf.append(ChartId);
		sbuf.append("\nLocation: ");
		sbuf.append(Location);
		sbuf.append("\nLocationOrder: ");
		sbuf.append(LocationOrder);
		sbuf.append("\nChartFieldId: ");
		sbuf.append(ChartFieldId);
		sbuf.append("\nGeoPackDemographicUUID: ");
		sbuf.append(GeoPackDemographicUUID);
		sbuf.append("\nGeoPackAliasUUID: ");
		sbuf.append(GeoPackAliasUUID);
		sbuf.append("\nChartAnalyticFieldUUID: ");
		sbuf.append(ChartAnalyticFieldUUID);

		return sbuf.toString();
	} // End toString()

}
