package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one ReportInstanceFilter row: the filter values a report instance ran with.
 * It tracks its own persistence state in ReportInstanceFilterChangeStat.
 */
public class ReportInstanceFilterBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ReportInstanceFilterBean.class);

	public ReportInstanceFilterBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public ReportInstanceFilterBean(
		Integer InstanceId,
		Integer FilterId,
		String ValueDataOne,
		String ValueDataTwo) {

		this.InstanceId = InstanceId;
		this.FilterId = FilterId;
		this.ValueDataOne = ValueDataOne;
		this.ValueDataTwo = ValueDataTwo;
	} // End ReportInstanceFilterBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportInstanceFilterChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return ReportInstanceFilterChangeStat; }
	public void setEBChangeStat(byte changeVal) { ReportInstanceFilterChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { ReportInstanceFilterChangeStat = EBC_UNCHANGED; }

	private Integer InstanceId = null;

	public Integer getInstanceId() { return InstanceId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setInstanceId(Integer value) {
		if (ReportInstanceFilterChangeStat != EBC_UNCHANGED) {
			InstanceId = value;
		} else if ((InstanceId != null || value != null) &&
			(InstanceId == null || value == null || !value.equals(InstanceId))) {
			InstanceId = value;
			ReportInstanceFilterChangeStat = EBC_UPDATE;
		}
	}

	private Integer FilterId = null;

	public Integer getFilterId() { return FilterId; }
	public void setFilterId(Integer value) {
		if (ReportInstanceFilterChangeStat != EBC_UNCHANGED) {
			FilterId = value;
		} else if ((FilterId != null || value != null) &&
			(FilterId == null || value == null || !value.equals(FilterId))) {
			FilterId = value;
			ReportInstanceFilterChangeStat = EBC_UPDATE;
		}
	}

	private String ValueDataOne = null;

	public String getValueDataOne() { return ValueDataOne; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setValueDataOne(String value) {
		if (ReportInstanceFilterChangeStat != EBC_UNCHANGED) {
			ValueDataOne = value;
		} else if ((ValueDataOne != null || value != null) &&
			(ValueDataOne != null || value == null || !value.trim().equals("")) &&
			(ValueDataOne == null || value == null || !value.equals(ValueDataOne))) {
			ValueDataOne = value;
			ReportInstanceFilterChangeStat = EBC_UPDATE;
		}
	}

	private String ValueDataTwo = null;

	public String getValueDataTwo() { return ValueDataTwo; }
	public void setValueDataTwo(String value) {
		if (ReportInstanceFilterChangeStat != EBC_UNCHANGED) {
			ValueDataTwo = value;
		} else if ((ValueDataTwo != null || value != null) &&
			(ValueDataTwo != null || value == null || !value.trim().equals("")) &&
			(ValueDataTwo == null || value == null || !value.equals(ValueDataTwo))) {
			ValueDataTwo = value;
			ReportInstanceFilterChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("ReportInstanceFilter Bean Contents:\n");

		switch (ReportInstanceFilterChangeStat) {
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

		sbuf.append("\nInstanceId: ");
		sbuf.append(InstanceId);
		sbuf.append("\nFilterId: ");
		sbuf.append(FilterId);
		sbuf.append("\nValueDataOne: ");
		sbuf.append(ValueDataOne);
		sbuf.append("\nValueDataTwo: ");
		sbuf.append(ValueDataTwo);

		return sbuf.toString();
	} // End toString()

}
