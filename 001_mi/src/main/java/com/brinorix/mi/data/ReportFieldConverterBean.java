package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one ReportFieldConverter row: a converter class applied to a field of a
 * view or report, in sequence.
 * It tracks its own persistence state in ReportFieldConverterChangeStat.
 */
public class ReportFieldConverterBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ReportFieldConverterBean.class);

	public ReportFieldConverterBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public ReportFieldConverterBean(
		Integer ViewId,
		Integer ReportId,
		String EntityTypeCode,
		Integer EntityId,
		String ConverterTypeCode,
		Integer SequenceNumber,
		String ClassName) {

		this.ViewId = ViewId;
		this.ReportId = ReportId;
		this.EntityTypeCode = EntityTypeCode;
		this.EntityId = EntityId;
		this.ConverterTypeCode = ConverterTypeCode;
		this.SequenceNumber = SequenceNumber;
		this.ClassName = ClassName;
	} // End ReportFieldConverterBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportFieldConverterChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return ReportFieldConverterChangeStat; }
	public void setEBChangeStat(byte changeVal) { ReportFieldConverterChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { ReportFieldConverterChangeStat = EBC_UNCHANGED; }

	private Integer ViewId = null;

	public Integer getViewId() { return ViewId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setViewId(Integer value) {
		if (ReportFieldConverterChangeStat != EBC_UNCHANGED) {
			ViewId = value;
		} else if ((ViewId != null || value != null) &&
			(ViewId == null || value == null || !value.equals(ViewId))) {
			ViewId = value;
			ReportFieldConverterChangeStat = EBC_UPDATE;
		}
	}

	private Integer ReportId = null;

	public Integer getReportId() { return ReportId; }
	public void setReportId(Integer value) {
		if (ReportFieldConverterChangeStat != EBC_UNCHANGED) {
			ReportId = value;
		} else if ((ReportId != null || value != null) &&
			(ReportId == null || value == null || !value.equals(ReportId))) {
			ReportId = value;
			ReportFieldConverterChangeStat = EBC_UPDATE;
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
		if (ReportFieldConverterChangeStat != EBC_UNCHANGED) {
			EntityTypeCode = value;
		} else if ((EntityTypeCode != null || value != null) &&
			(EntityTypeCode != null || value == null || !value.trim().equals("")) &&
			(EntityTypeCode == null || value == null || !value.equals(EntityTypeCode))) {
			EntityTypeCode = value;
			ReportFieldConverterChangeStat = EBC_UPDATE;
		}
	}

	private Integer EntityId = null;

	public Integer getEntityId() { return EntityId; }
	public void setEntityId(Integer value) {
		if (ReportFieldConverterChangeStat != EBC_UNCHANGED) {
			EntityId = value;
		} else if ((EntityId != null || value != null) &&
			(EntityId == null || value == null || !value.equals(EntityId))) {
			EntityId = value;
			ReportFieldConverterChangeStat = EBC_UPDATE;
		}
	}

	private String ConverterTypeCode = null;

	public String getConverterTypeCode() { return ConverterTypeCode; }
	public void setConverterTypeCode(String value) {
		if (ReportFieldConverterChangeStat != EBC_UNCHANGED) {
			ConverterTypeCode = value;
		} else if ((ConverterTypeCode != null || value != null) &&
			(ConverterTypeCode != null || value == null || !value.trim().equals("")) &&
			(ConverterTypeCode == null || value == null || !value.equals(ConverterTypeCode))) {
			ConverterTypeCode = value;
			ReportFieldConverterChangeStat = EBC_UPDATE;
		}
	}

	private Integer SequenceNumber = null;

	public Integer getSequenceNumber() { return SequenceNumber; }
	public void setSequenceNumber(Integer value) {
		if (ReportFieldConverterChangeStat != EBC_UNCHANGED) {
			SequenceNumber = value;
		} else if ((SequenceNumber != null || value != null) &&
			(SequenceNumber == null || value == null || !value.equals(SequenceNumber))) {
			SequenceNumber = value;
			ReportFieldConverterChangeStat = EBC_UPDATE;
		}
	}

	private String ClassName = null;

	public String getClassName() { return ClassName; }
	public void setClassName(String value) {
		if (ReportFieldConverterChangeStat != EBC_UNCHANGED) {
			ClassName = value;
		} else if ((ClassName != null || value != null) &&
			(ClassName != null || value == null || !value.trim().equals("")) &&
			(ClassName == null || value == null || !value.equals(ClassName))) {
			ClassName = value;
			ReportFieldConverterChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * A copy with the same values and the same state, so it persists the same way (for example
	 * as an insert or a delete). Dates and byte arrays are copied, not shared.
	 */
	public ReportFieldConverterBean duplicate() {
		ReportFieldConverterBean copy = new ReportFieldConverterBean();
		copy.ViewId = ViewId;
		copy.ReportId = ReportId;
		copy.EntityTypeCode = EntityTypeCode;
		copy.EntityId = EntityId;
		copy.ConverterTypeCode = ConverterTypeCode;
		copy.SequenceNumber = SequenceNumber;
		copy.ClassName = ClassName;
		copy.ReportFieldConverterChangeStat = ReportFieldConverterChangeStat;
		return copy;
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("ReportFieldConverter Bean Contents:\n");

		switch (ReportFieldConverterChangeStat) {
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

		sbuf.append("\nViewId: ");
		sbuf.append(ViewId);
		sbuf.append("\nReportId: ");
		sbuf.append(ReportId);
		sbuf.append("\nEntityTypeCode: ");
		sbuf.append(EntityTypeCode);
		sbuf.append("\nEntityId: ");
		sbuf.append(EntityId);
		sbuf.append("\nConverterTypeCode: ");
		sbuf.append(ConverterTypeCode);
		sbuf.append("\nSequenceNumber: ");
		sbuf.append(SequenceNumber);
		sbuf.append("\nClassName: ");
		sbuf.append(ClassName);

		return sbuf.toString();
	} // End toString()

}
