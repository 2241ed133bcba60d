package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one ReportSourceFilter row: a source filter value granted to a person on a
 * data source, optionally maintained by a report task.
 * It tracks its own persistence state in ReportSourceFilterChangeStat.
 */
public class ReportSourceFilterBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ReportSourceFilterBean.class);

	public ReportSourceFilterBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public ReportSourceFilterBean(
		Integer SourceId,
		Integer IpPerson,
		String InternalRefType,
		Integer ReportTaskId,
		String InternalRefId) {

		this.SourceId = SourceId;
		this.IpPerson = IpPerson;
		this.InternalRefType = InternalRefType;
		this.ReportTaskId = ReportTaskId;
		this.InternalRefId = InternalRefId;
	} // End ReportSourceFilterBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportSourceFilterChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return ReportSourceFilterChangeStat; }
	public void setEBChangeStat(byte changeVal) { ReportSourceFilterChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { ReportSourceFilterChangeStat = EBC_UNCHANGED; }

	private Integer SourceId = null;

	public Integer getSourceId() { return SourceId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setSourceId(Integer value) {
		if (ReportSourceFilterChangeStat != EBC_UNCHANGED) {
			SourceId = value;
		} else if ((SourceId != null || value != null) &&
			(SourceId == null || value == null || !value.equals(SourceId))) {
			SourceId = value;
			ReportSourceFilterChangeStat = EBC_UPDATE;
		}
	}

	private Integer IpPerson = null;

	public Integer getIpPerson() { return IpPerson; }
	public void setIpPerson(Integer value) {
		if (ReportSourceFilterChangeStat != EBC_UNCHANGED) {
			IpPerson = value;
		} else if ((IpPerson != null || value != null) &&
			(IpPerson == null || value == null || !value.equals(IpPerson))) {
			IpPerson = value;
			ReportSourceFilterChangeStat = EBC_UPDATE;
		}
	}

	private String InternalRefType = null;

	public String getInternalRefType() { return InternalRefType; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setInternalRefType(String value) {
		if (ReportSourceFilterChangeStat != EBC_UNCHANGED) {
			InternalRefType = value;
		} else if ((InternalRefType != null || value != null) &&
			(InternalRefType != null || value == null || !value.trim().equals("")) &&
			(InternalRefType == null || value == null || !value.equals(InternalRefType))) {
			InternalRefType = value;
			ReportSourceFilterChangeStat = EBC_UPDATE;
		}
	}

	private Integer ReportTaskId = null;

	public Integer getReportTaskId() { return ReportTaskId; }
	public void setReportTaskId(Integer value) {
		if (ReportSourceFilterChangeStat != EBC_UNCHANGED) {
			ReportTaskId = value;
		} else if ((ReportTaskId != null || value != null) &&
			(ReportTaskId == null || value == null || !value.equals(ReportTaskId))) {
			ReportTaskId = value;
			ReportSourceFilterChangeStat = EBC_UPDATE;
		}
	}

	private String InternalRefId = null;

	public String getInternalRefId() { return InternalRefId; }
	public void setInternalRefId(String value) {
		if (ReportSourceFilterChangeStat != EBC_UNCHANGED) {
			InternalRefId = value;
		} else if ((InternalRefId != null || value != null) &&
			(InternalRefId != null || value == null || !value.trim().equals("")) &&
			(InternalRefId == null || value == null || !value.equals(InternalRefId))) {
			InternalRefId = value;
			ReportSourceFilterChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("ReportSourceFilter Bean Contents:\n");

		switch (ReportSourceFilterChangeStat) {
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

		sbuf.append("\nSourceId: ");
		sbuf.append(SourceId);
		sbuf.append("\nIpPerson: ");
		sbuf.append(IpPerson);
		sbuf.append("\nInternalRefType: ");
		sbuf.append(InternalRefType);
		sbuf.append("\nReportTaskId: ");
		sbuf.append(ReportTaskId);
		sbuf.append("\nInternalRefId: ");
		sbuf.append(InternalRefId);

		return sbuf.toString();
	} // End toString()

}
