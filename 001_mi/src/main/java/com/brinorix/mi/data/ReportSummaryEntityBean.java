package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Category;

/**
 * Persistent bean for one ReportSummaryEntity row: a metric or dimension of a report summary, in
 * sequence. Its ReportSummaryFormat rows are held in Formats.
 * It tracks its own persistence state in ReportSummaryEntityChangeStat.
 */
public class ReportSummaryEntityBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ReportSummaryEntityBean.class);

	public ReportSummaryEntityBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public ReportSummaryEntityBean(
		Integer EntityId,
		Integer ReportId,
		String EntityTypeCode,
		Integer SequenceNumber) {

		this.EntityId = EntityId;
		this.ReportId = ReportId;
		this.EntityTypeCode = EntityTypeCode;
		this.SequenceNumber = SequenceNumber;
	} // End ReportSummaryEntityBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportSummaryEntityChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return ReportSummaryEntityChangeStat; }
	public void setEBChangeStat(byte changeVal) { ReportSummaryEntityChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { ReportSummaryEntityChangeStat = EBC_UNCHANGED; }

	private Integer EntityId = null;

	public Integer getEntityId() { return EntityId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setEntityId(Integer value) {
		if (ReportSummaryEntityChangeStat != EBC_UNCHANGED) {
			EntityId = value;
		} else if ((EntityId != null || value != null) &&
			(EntityId == null || value == null || !value.equals(EntityId))) {
			EntityId = value;
			ReportSummaryEntityChangeStat = EBC_UPDATE;
		}
	}

	private Integer ReportId = null;

	public Integer getReportId() { return ReportId; }
	public void setReportId(Integer value) {
		if (ReportSummaryEntityChangeStat != EBC_UNCHANGED) {
			ReportId = value;
		} else if ((ReportId != null || value != null) &&
			(ReportId == null || value == null || !value.equals(ReportId))) {
			ReportId = value;
			ReportSummaryEntityChangeStat = EBC_UPDATE;
		}
	}

	private String EntityTypeCode = null;

	public String getEntityTypeCode() { return EntityTypeCode; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setEntityTypeCode(String value) {
		if (ReportSummaryEntityChangeStat != EBC_UNCHANGED) {
			EntityTypeCode = value;
		} else if ((EntityTypeCode != null || value != null) &&
			(EntityTypeCode != null || value == null || !value.trim().equals("")) &&
			(EntityTypeCode == null || value == null || !value.equals(EntityTypeCode))) {
			EntityTypeCode = value;
			ReportSummaryEntityChangeStat = EBC_UPDATE;
		}
	}

	private Integer SequenceNumber = null;

	public Integer getSequenceNumber() { return SequenceNumber; }
	public void setSequenceNumber(Integer value) {
		if (ReportSummaryEntityChangeStat != EBC_UNCHANGED) {
			SequenceNumber = value;
		} else if ((SequenceNumber != null || value != null) &&
			(SequenceNumber == null || value == null || !value.equals(SequenceNumber))) {
			SequenceNumber = value;
			ReportSummaryEntityChangeStat = EBC_UPDATE;
		}
	}

	// Not a column: not tracked, not written by the manager.
	private Collection<ReportSummaryFormatBean> Formats = new ArrayList<ReportSummaryFormatBean>();

	public Collection<ReportSummaryFormatBean> getFormats() { return Formats; }
	public void setFormats(Collection<ReportSummaryFormatBean> value) { Formats = value; }


	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("ReportSummaryEntity Bean Contents:\n");

		switch (ReportSummaryEntityChangeStat) {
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

		sbuf.append("\nEntityId: ");
		sbuf.append(EntityId);
		sbuf.append("\nReportId: ");
		sbuf.append(ReportId);
		sbuf.append("\nEntityTypeCode: ");
		sbuf.append(EntityTypeCode);
		sbuf.append("\nSequenceNumber: ");
		sbuf.append(SequenceNumber);

		return sbuf.toString();
	} // End toString()

}
