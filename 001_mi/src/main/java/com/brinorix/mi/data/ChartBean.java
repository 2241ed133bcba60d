package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one Chart row of a report.
 * It tracks its own persistence state in ChartChangeStat.
 */
public class ChartBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ChartBean.class);

	public ChartBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public ChartBean(
		Integer ReportId,
		Integer ChartId,
		String ChartType,
		Integer ChartOrder) {

		this.ReportId = ReportId;
		this.ChartId = ChartId;
		this.ChartType = ChartType;
		this.ChartOrder = ChartOrder;
	} // End ChartBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ChartChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return ChartChangeStat; }
	public void setEBChangeStat(byte changeVal) { ChartChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { ChartChangeStat = EBC_UNCHANGED; }

	private Integer ReportId = null;

	public Integer getReportId() { return ReportId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setReportId(Integer value) {
		if (ChartChangeStat != EBC_UNCHANGED) {
			ReportId = value;
		} else if ((ReportId != null || value != null) &&
			(ReportId == null || value == null || !value.equals(ReportId))) {
			ReportId = value;
			ChartChangeStat = EBC_UPDATE;
		}
	}

	private Integer ChartId = null;

	public Integer getChartId() { return ChartId; }
	public void setChartId(Integer value) {
		if (ChartChangeStat != EBC_UNCHANGED) {
			ChartId = value;
		} else if ((ChartId != null || value != null) &&
			(ChartId == null || value == null || !value.equals(ChartId))) {
			ChartId = value;
			ChartChangeStat = EBC_UPDATE;
		}
	}

	private String ChartType = null;

	public String getChartType() { return ChartType; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setChartType(String value) {
		if (ChartChangeStat != EBC_UNCHANGED) {
			ChartType = value;
		} else if ((ChartType != null || value != null) &&
			(ChartType != null || value == null || !value.trim().equals("")) &&
			(ChartType == null || value == null || !value.equals(ChartType))) {
			ChartType = value;
			ChartChangeStat = EBC_UPDATE;
		}
	}

	private Integer ChartOrder = null;

	public Integer getChartOrder() { return ChartOrder; }
	public void setChartOrder(Integer value) {
		if (ChartChangeStat != EBC_UNCHANGED) {
			ChartOrder = value;
		} else if ((ChartOrder != null || value != null) &&
			(ChartOrder == null || value == null || !value.equals(ChartOrder))) {
			ChartOrder = value;
			ChartChangeStat = EBC_UPDATE;
		}
	}

	private Integer LocationOrder = null;

	public Integer getLocationOrder() { return LocationOrder; }

	/**
	 * A copy with the same values and the same state, so it persists the same way (for example
	 * as an insert or a delete). Dates and byte arrays are copied, not shared.
	 */
	public ChartBean duplicate() {
		ChartBean copy = new ChartBean();
		copy.ReportId = ReportId;
		copy.ChartId = ChartId;
		copy.ChartType = ChartType;
		copy.ChartOrder = ChartOrder;
		copy.LocationOrder = LocationOrder;
		copy.ChartChangeStat = ChartChangeStat;
		return copy;
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("Chart Bean Contents:\n");

		switch (ChartChangeStat) {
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
		sbuf.append("\nChartId: ");
		sbuf.append(ChartId);
		sbuf.append("\nChartType: ");
		sbuf.append(ChartType);
		sbuf.append("\nChartOrder: ");
		sbuf.append(ChartOrder);
		sbuf.append("\nLocationOrder: ");
		sbuf.append(LocationOrder);

		return sbuf.toString();
	} // End toString()

}
