package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;
import java.sql.Date;

import org.apache.log4j.Category;

/**
 * Persistent bean for one ReportGroupEntity row: an entity (report, sub tab, ...) placed on a
 * dashboard tab, with its position.
 * It tracks its own persistence state in ReportGroupEntityChangeStat.
 */
public class ReportGroupEntityBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ReportGroupEntityBean.class);

	public ReportGroupEntityBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public ReportGroupEntityBean(
		Integer GroupId,
		Integer EntityId,
		String EntityTypeCode,
		Integer ColumnNumber,
		Integer SequenceNumber,
		Date StartDate,
		String PortletStatusCode,
		Integer PortalHeight,
		Integer RowNumber) {

		this.GroupId = GroupId;
		this.EntityId = EntityId;
		this.EntityTypeCode = EntityTypeCode;
		this.ColumnNumber = ColumnNumber;
		this.SequenceNumber = SequenceNumber;
		this.StartDate = StartDate;
		this.PortletStatusCode = PortletStatusCode;
		this.PortalHeight = PortalHeight;
		this.RowNumber = RowNumber;
	} // End ReportGroupEntityBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportGroupEntityChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return ReportGroupEntityChangeStat; }
	public void setEBChangeStat(byte changeVal) { ReportGroupEntityChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { ReportGroupEntityChangeStat = EBC_UNCHANGED; }

	private Integer GroupId = null;

	public Integer getGroupId() { return GroupId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setGroupId(Integer value) {
		if (ReportGroupEntityChangeStat != EBC_UNCHANGED) {
			GroupId = value;
		} else if ((GroupId != null || value != null) &&
			(GroupId == null || value == null || !value.equals(GroupId))) {
			GroupId = value;
			ReportGroupEntityChangeStat = EBC_UPDATE;
		}
	}

	private Integer EntityId = null;

	public Integer getEntityId() { return EntityId; }
	public void setEntityId(Integer value) {
		if (ReportGroupEntityChangeStat != EBC_UNCHANGED) {
			EntityId = value;
		} else if ((EntityId != null || value != null) &&
			(EntityId == null || value == null || !value.equals(EntityId))) {
			EntityId = value;
			ReportGroupEntityChangeStat = EBC_UPDATE;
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
		if (ReportGroupEntityChangeStat != EBC_UNCHANGED) {
			EntityTypeCode = value;
		} else if ((EntityTypeCode != null || value != null) &&
			(EntityTypeCode != null || value == null || !value.trim().equals("")) &&
			(EntityTypeCode == null || value == null || !value.equals(EntityTypeCode))) {
			EntityTypeCode = value;
			ReportGroupEntityChangeStat = EBC_UPDATE;
		}
	}

	private Integer ColumnNumber = null;

	public Integer getColumnNumber() { return ColumnNumber; }
	public void setColumnNumber(Integer value) {
		if (ReportGroupEntityChangeStat != EBC_UNCHANGED) {
			ColumnNumber = value;
		} else if ((ColumnNumber != null || value != null) &&
			(ColumnNumber == null || value == null || !value.equals(ColumnNumber))) {
			ColumnNumber = value;
			ReportGroupEntityChangeStat = EBC_UPDATE;
		}
	}

	private Integer SequenceNumber = null;

	public Integer getSequenceNumber() { return SequenceNumber; }
	public void setSequenceNumber(Integer value) {
		if (ReportGroupEntityChangeStat != EBC_UNCHANGED) {
			SequenceNumber = value;
		} else if ((SequenceNumber != null || value != null) &&
			(SequenceNumber == null || value == null || !value.equals(SequenceNumber))) {
			SequenceNumber = value;
			ReportGroupEntityChangeStat = EBC_UPDATE;
		}
	}

	private Date StartDate = null;

	public Date getStartDate() { return StartDate; }
	public void setStartDate(Date value) {
		if (ReportGroupEntityChangeStat != EBC_UNCHANGED) {
			StartDate = value;
		} else if ((StartDate != null || value != null) &&
			(StartDate == null || value == null || !value.equals(StartDate))) {
			StartDate = value;
			ReportGroupEntityChangeStat = EBC_UPDATE;
		}
	}

	private String PortletStatusCode = null;

	public String getPortletStatusCode() { return PortletStatusCode; }
	public void setPortletStatusCode(String value) {
		if (ReportGroupEntityChangeStat != EBC_UNCHANGED) {
			PortletStatusCode = value;
		} else if ((PortletStatusCode != null || value != null) &&
			(PortletStatusCode != null || value == null || !value.trim().equals("")) &&
			(PortletStatusCode == null || value == null || !value.equals(PortletStatusCode))) {
			PortletStatusCode = value;
			ReportGroupEntityChangeStat = EBC_UPDATE;
		}
	}

	private Integer PortalHeight = null;

	public Integer getPortalHeight() { return PortalHeight; }
	public void setPortalHeight(Integer value) {
		if (ReportGroupEntityChangeStat != EBC_UNCHANGED) {
			PortalHeight = value;
		} else if ((PortalHeight != null || value != null) &&
			(PortalHeight == null || value == null || !value.equals(PortalHeight))) {
			PortalHeight = value;
			ReportGroupEntityChangeStat = EBC_UPDATE;
		}
	}

	private Integer RowNumber = null;

	public Integer getRowNumber() { return RowNumber; }
	public void setRowNumber(Integer value) {
		if (ReportGroupEntityChangeStat != EBC_UNCHANGED) {
			RowNumber = value;
		} else if ((RowNumber != null || value != null) &&
			(RowNumber == null || value == null || !value.equals(RowNumber))) {
			RowNumber = value;
			ReportGroupEntityChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * A copy with the same values and the same state, so it persists the same way (for example
	 * as an insert or a delete). Dates and byte arrays are copied, not shared.
	 */
	public ReportGroupEntityBean duplicate() {
		ReportGroupEntityBean copy = new ReportGroupEntityBean();
		copy.GroupId = GroupId;
		copy.EntityId = EntityId;
		copy.EntityTypeCode = EntityTypeCode;
		copy.ColumnNumber = ColumnNumber;
		copy.SequenceNumber = SequenceNumber;
		copy.StartDate = StartDate == null ? null : (Date) StartDate.clone();
		copy.PortletStatusCode = PortletStatusCode;
		copy.PortalHeight = PortalHeight;
		copy.RowNumber = RowNumber;
		copy.ReportGroupEntityChangeStat = ReportGroupEntityChangeStat;
		return copy;
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("ReportGroupEntity Bean Contents:\n");

		switch (ReportGroupEntityChangeStat) {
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

		sbuf.append("\nGroupId: ");
		sbuf.append(GroupId);
		sbuf.append("\nEntityId: ");
		sbuf.append(EntityId);
		sbuf.append("\nEntityTypeCode: ");
		sbuf.append(EntityTypeCode);
		sbuf.append("\nColumnNumber: ");
		sbuf.append(ColumnNumber);
		sbuf.append("\nSequenceNumber: ");
		sbuf.append(SequenceNumber);
		sbuf.append("\nStartDate: ");
		sbuf.append(StartDate);
		sbuf.append("\nPortletStatusCode: ");
		sbuf.append(PortletStatusCode);
		sbuf.append("\nPortalHeight: ");
		sbuf.append(PortalHeight);
		sbuf.append("\nRowNumber: ");
		sbuf.append(RowNumber);

		return sbuf.toString();
	} // End toString()

}
