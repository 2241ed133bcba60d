package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one ReportSummaryFormat row: one format setting of a report summary entity.
 * It tracks its own persistence state in ReportSummaryFormatChangeStat.
 */
public class ReportSummaryFormatBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ReportSummaryFormatBean.class);

	public ReportSummaryFormatBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public ReportSummaryFormatBean(
		Integer EntityId,
		String FormatCode,
		String FormatValue) {

		this.EntityId = EntityId;
		this.FormatCode = FormatCode;
		this.FormatValue = FormatValue;
	} // End ReportSummaryFormatBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportSummaryFormatChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return ReportSummaryFormatChangeStat; }
	public void setEBChangeStat(byte changeVal) { ReportSummaryFormatChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { ReportSummaryFormatChangeStat = EBC_UNCHANGED; }

	private Integer EntityId = null;

	public Integer getEntityId() { return EntityId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setEntityId(Integer value) {
		if (ReportSummaryFormatChangeStat != EBC_UNCHANGED) {
			EntityId = value;
		} else if ((EntityId != null || value != null) &&
			(EntityId == null || value == null || !value.equals(EntityId))) {
			EntityId = value;
			ReportSummaryFormatChangeStat = EBC_UPDATE;
		}
	}

	private String FormatCode = null;

	public String getFormatCode() { return FormatCode; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setFormatCode(String value) {
		if (ReportSummaryFormatChangeStat != EBC_UNCHANGED) {
			FormatCode = value;
		} else if ((FormatCode != null || value != null) &&
			(FormatCode != null || value == null || !value.trim().equals("")) &&
			(FormatCode == null || value == null || !value.equals(FormatCode))) {
			FormatCode = value;
			ReportSummaryFormatChangeStat = EBC_UPDATE;
		}
	}

	private String FormatValue = null;

	public String getFormatValue() { return FormatValue; }
	public void setFormatValue(String value) {
		if (ReportSummaryFormatChangeStat != EBC_UNCHANGED) {
			FormatValue = value;
		} else if ((FormatValue != null || value != null) &&
			(FormatValue != null || value == null || !value.trim().equals("")) &&
			(FormatValue == null || value == null || !value.equals(FormatValue))) {
			FormatValue = value;
			ReportSummaryFormatChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("ReportSummaryFormat Bean Contents:\n");

		switch (ReportSummaryFormatChangeStat) {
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
		sbuf.append("\nFormatCode: ");
		sbuf.append(FormatCode);
		sbuf.append("\nFormatValue: ");
		sbuf.append(FormatValue);

		return sbuf.toString();
	} // End toString()

}
