package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one ReportTextLayout row: one chunk of a text layout of a report.
 * It tracks its own persistence state in ReportTextLayoutChangeStat.
 */
public class ReportTextLayoutBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ReportTextLayoutBean.class);

	public ReportTextLayoutBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public ReportTextLayoutBean(
		Integer ReportId,
		Integer TextSeqNbr,
		String TextLayoutCode,
		String TextChunk) {

		this.ReportId = ReportId;
		this.TextSeqNbr = TextSeqNbr;
		this.TextLayoutCode = TextLayoutCode;
		this.TextChunk = TextChunk;
	} // End ReportTextLayoutBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportTextLayoutChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return ReportTextLayoutChangeStat; }
	public void setEBChangeStat(byte changeVal) { ReportTextLayoutChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { ReportTextLayoutChangeStat = EBC_UNCHANGED; }

	private Integer ReportId = null;

	public Integer getReportId() { return ReportId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setReportId(Integer value) {
		if (ReportTextLayoutChangeStat != EBC_UNCHANGED) {
			ReportId = value;
		} else if ((ReportId != null || value != null) &&
			(ReportId == null || value == null || !value.equals(ReportId))) {
			ReportId = value;
			ReportTextLayoutChangeStat = EBC_UPDATE;
		}
	}

	private Integer TextSeqNbr = null;

	public Integer getTextSeqNbr() { return TextSeqNbr; }
	public void setTextSeqNbr(Integer value) {
		if (ReportTextLayoutChangeStat != EBC_UNCHANGED) {
			TextSeqNbr = value;
		} else if ((TextSeqNbr != null || value != null) &&
			(TextSeqNbr == null || value == null || !value.equals(TextSeqNbr))) {
			TextSeqNbr = value;
			ReportTextLayoutChangeStat = EBC_UPDATE;
		}
	}

	private String TextLayoutCode = null;

	public String getTextLayoutCode() { return TextLayoutCode; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setTextLayoutCode(String value) {
		if (ReportTextLayoutChangeStat != EBC_UNCHANGED) {
			TextLayoutCode = value;
		} else if ((TextLayoutCode != null || value != null) &&
			(TextLayoutCode != null || value == null || !value.trim().equals("")) &&
			(TextLayoutCode == null || value == null || !value.equals(TextLayoutCode))) {
			TextLayoutCode = value;
			ReportTextLayoutChangeStat = EBC_UPDATE;
		}
	}

	private String TextChunk = null;

	public String getTextChunk() { return TextChunk; }
	public void setTextChunk(String value) {
		if (ReportTextLayoutChangeStat != EBC_UNCHANGED) {
			TextChunk = value;
		} else if ((TextChunk != null || value != null) &&
			(TextChunk != null || value == null || !value.trim().equals("")) &&
			(TextChunk == null || value == null || !value.equals(TextChunk))) {
			TextChunk = value;
			ReportTextLayoutChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * A copy with the same values and the same state, so it persists the same way (for example
	 * as an insert or a delete). Dates and byte arrays are copied, not shared.
	 */
	public ReportTextLayoutBean duplicate() {
		ReportTextLayoutBean copy = new ReportTextLayoutBean();
		copy.ReportId = ReportId;
		copy.TextSeqNbr = TextSeqNbr;
		copy.TextLayoutCode = TextLayoutCode;
		copy.TextChunk = TextChunk;
		copy.ReportTextLayoutChangeStat = ReportTextLayoutChangeStat;
		return copy;
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("ReportTextLayout Bean Contents:\n");

		switch (ReportTextLayoutChangeStat) {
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
		sbuf.append("\nTextSeqNbr: ");
		sbuf.append(TextSeqNbr);
		sbuf.append("\nTextLayoutCode: ");
		sbuf.append(TextLayoutCode);
		sbuf.append("\nTextChunk: ");
		sbuf.append(TextChunk);

		return sbuf.toString();
	} // End toString()

}
