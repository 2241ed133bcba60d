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

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportParameterChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return ReportParameterChangeStat; }
	public void setEBChangeStat(byte changeVal) { ReportParameterChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { ReportParameterChangeStat = EBC_UNCHANGED; }

	private Integer ReportInstanceId = null;

	public Integer getReportInstanceId() { return ReportInstanceId; }

	private Integer ReportParameterId = null;

	public Integer getReportParameterId() { return ReportParameterId; }

	private Integer ParameterSeqNbr = null;

	public Integer getParameterSeqNbr() { return ParameterSeqNbr; }

	private Integer ChildParameterId = null;

	public Integer getChildParameterId() { return ChildParameterId; }

	private String ParameterKey = null;

	public String getParameterKey() { return ParameterKey; }

	private String ValueDataOne = null;

	public String getValueDataOne() { return ValueDataOne; }

	private String ValueDataTwo = null;

	public String getValueDataTwo() { return ValueDataTwo; }

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("ReportParameter Bean Contents:\n");

		switch (ReportParameterChangeStat) {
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
