package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one ReportData row: one chunk of the stored data of a report.
 * It tracks its own persistence state in ReportDataChangeStat.
 */
public class ReportDataBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ReportDataBean.class);

	public ReportDataBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public ReportDataBean(
		Integer ReportId,
		Integer DataSeqNbr,
		String DataChunk) {

		this.ReportId = ReportId;
		this.DataSeqNbr = DataSeqNbr;
		this.DataChunk = DataChunk;
	} // End ReportDataBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportDataChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return ReportDataChangeStat; }
	public void setEBChangeStat(byte changeVal) { ReportDataChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { ReportDataChangeStat = EBC_UNCHANGED; }

	private Integer ReportId = null;

	public Integer getReportId() { return ReportId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setReportId(Integer value) {
		if (ReportDataChangeStat != EBC_UNCHANGED) {
			ReportId = value;
		} else if ((ReportId != null || value != null) &&
			(ReportId == null || value == null || !value.equals(ReportId))) {
			ReportId = value;
			ReportDataChangeStat = EBC_UPDATE;
		}
	}

	private Integer DataSeqNbr = null;

	public Integer getDataSeqNbr() { return DataSeqNbr; }

	private String DataChunk = null;

	public String getDataChunk() { return DataChunk; }


	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("ReportData Bean Contents:\n");

		switch (ReportDataChangeStat) {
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
		sbuf.append("\nDataSeqNbr: ");
		sbuf.append(DataSeqNbr);
		sbuf.append("\nDataChunk: ");
		sbuf.append(DataChunk);

		return sbuf.toString();
	} // End toString()

}
