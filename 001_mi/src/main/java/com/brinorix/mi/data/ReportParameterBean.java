package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one ReportParameter row: a parameter value of a report instance.
 * It tracks its own persistence state in ReportParameterChangeStat.
 */
public class ReportParameterBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ReportParameterBean.class);

	public ReportParameterBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public ReportParameterBean(
		Integer ReportInstanceId,
		Integer ReportParameterId,
		Integer ParameterSeqNbr,
		Integer ChildParameterId,
		String ParameterKey,
		String ValueDataOne,
		String ValueDataTwo) {

		this.ReportInstanceId = ReportInstanceId;
		this.ReportParameterId = ReportParameterId;
		this.ParameterSeqNbr = ParameterSeqNbr;
		this.ChildParameterId = ChildParameterId;
		this.ParameterKey = ParameterKey;
		this.ValueDataOne = ValueDataOne;
		this.ValueDataTwo = ValueDataTwo;
	} // End ReportParameterBean

	/**
	 * The key columns joined with '|'; a null part shows as "null".
	 */
	public String getPrimaryKey() {
		return String.valueOf(ReportInstanceId) + '|' + String.valueOf(ReportParameterId) + '|' + String.valueOf(ParameterSeqNbr);
	}

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportParameterChangeStat = 2;

	public byte getEBChangeStat() { return ReportParameterChangeStat; }
	public void setEBChangeStat(byte changeVal) { ReportParameterChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { ReportParameterChangeStat = 0; }

	private Integer ReportInstanceId = null;

	public Integer getReportInstanceId() { return ReportInstanceId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setReportInstanceId(Integer value) {
		if (ReportParameterChangeStat != 0) {
			ReportInstanceId = value;
		} else if ((ReportInstanceId != null || value != null) &&
			(ReportInstanceId == null || value == null || !value.equals(ReportInstanceId))) {
			ReportInstanceId = value;
			ReportParameterChangeStat = 1;
		}
	}

	private Integer ReportParameterId = null;

	public Integer getReportParameterId() { return ReportParameterId; }

	private Integer ParameterSeqNbr = null;

	public Integer getParameterSeqNbr() { return ParameterSeqNbr; }

	private Integer ChildParameterId = null;

	public Integer getChildParameterId() { return ChildParameterId; }

	private String ParameterKey = null;

	public String getParameterKey() { return ParameterKey; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setParameterKey(String value) {
		if (ReportParameterChangeStat != 0) {
			ParameterKey = value;
		} else if ((ParameterKey != null || value != null) &&
			(ParameterKey != null || value == null || !value.trim().equals("")) &&
			(ParameterKey == null || value == null || !value.equals(ParameterKey))) {
			ParameterKey = value;
			ReportParameterChangeStat = 1;
		}
	}

	private String ValueDataOne = null;

	public String getValueDataOne() { return ValueDataOne; }
	public void setValueDataOne(String value) {
		if (ReportParameterChangeStat != 0) {
			ValueDataOne = value;
		} else if ((ValueDataOne != null || value != null) &&
			(ValueDataOne != null || value == null || !value.trim().equals("")) &&
			(ValueDataOne == null || value == null || !value.equals(ValueDataOne))) {
			ValueDataOne = value;
			ReportParameterChangeStat = 1;
		}
	}

	private String ValueDataTwo = null;

	public String getValueDataTwo() { return ValueDataTwo; }
	public void setValueDataTwo(String value) {
		if (ReportParameterChangeStat != 0) {
			ValueDataTwo = value;
		} else if ((ValueDataTwo != null || value != null) &&
			(ValueDataTwo != null || value == null || !value.trim().equals("")) &&
			(ValueDataTwo == null || value == null || !value.equals(ValueDataTwo))) {
			ValueDataTwo = value;
			ReportParameterChangeStat = 1;
		}
	}

	/**
	 * A copy with the same values and the same state, so it persists the same way (for example
	 * as an insert or a delete). Dates and byte arrays are copied, not shared.
	 */
	public ReportParameterBean duplicate() {
		ReportParameterBean copy = new ReportParameterBean();
		copy.ReportInstanceId = ReportInstanceId;
		copy.ReportParameterId = ReportParameterId;
		copy.ParameterSeqNbr = ParameterSeqNbr;
		copy.ChildParameterId = ChildParameterId;
		copy.ParameterKey = ParameterKey;
		copy.ValueDataOne = ValueDataOne;
		copy.ValueDataTwo = ValueDataTwo;
		copy.ReportParameterChangeStat = ReportParameterChangeStat;
		return copy;
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("ReportParameter Bean Contents:\n");

		switch (ReportParameterChangeStat) {
			case 0:
				sbuf.append("Change Stat: UNCHANGED");
				break;
			case 1:
				sbuf.append("Change Stat: UPDATE");
				break;
			case 2:
				sbuf.append("Change Stat: INSERT");
				break;
			case 3:
				sbuf.append("Change Stat: DELETE");
				break;
		} // End Case statement to translate logical state

		sbuf.append("\nReportInstanceId: ");
		sbuf.append(ReportInstanceId);
		sbuf.append("\nReportParameterId: ");
		sbuf.append(ReportParameterId);
		sbuf.append("\nParameterSeqNbr: ");
		sbuf.append(ParameterSeqNbr);
		sbuf.append("\nChildParameterId: ");
		sbuf.append(ChildParameterId);
		sbuf.append("\nParameterKey: ");
		sbuf.append(ParameterKey);
		sbuf.append("\nValueDataOne: ");
		sbuf.append(ValueDataOne);
		sbuf.append("\nValueDataTwo: ");
		sbuf.append(ValueDataTwo);

		return sbuf.toString();
	} // End toString()

}
