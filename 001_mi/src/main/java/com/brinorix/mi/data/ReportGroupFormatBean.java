package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one ReportGroupFormat row: one format setting (key and value) of a
 * dashboard tab or of a component on it.
 * It tracks its own persistence state in ReportGroupFormatChangeStat.
 */
public class ReportGroupFormatBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ReportGroupFormatBean.class);

	public ReportGroupFormatBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public ReportGroupFormatBean(
		Integer GroupId,
		String EntityTypeCode,
		Integer EntityId,
		String ComponentTypeCode,
		Integer ComponentId,
		String FormatKey,
		String FormatValue) {

		this.GroupId = GroupId;
		this.EntityTypeCode = EntityTypeCode;
		this.EntityId = EntityId;
		this.ComponentTypeCode = ComponentTypeCode;
		this.ComponentId = ComponentId;
		this.FormatKey = FormatKey;
		this.FormatValue = FormatValue;
	} // End ReportGroupFormatBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportGroupFormatChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return ReportGroupFormatChangeStat; }
	public void setEBChangeStat(byte changeVal) { ReportGroupFormatChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { ReportGroupFormatChangeStat = EBC_UNCHANGED; }

	private Integer GroupId = null;

	public Integer getGroupId() { return GroupId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setGroupId(Integer value) {
		if (ReportGroupFormatChangeStat != EBC_UNCHANGED) {
			GroupId = value;
		} else if ((GroupId != null || value != null) &&
			(GroupId == null || value == null || !value.equals(GroupId))) {
			GroupId = value;
			ReportGroupFormatChangeStat = EBC_UPDATE;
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
		if (ReportGroupFormatChangeStat != EBC_UNCHANGED) {
			EntityTypeCode = value;
		} else if ((EntityTypeCode != null || value != null) &&
			(EntityTypeCode != null || value == null || !value.trim().equals("")) &&
			(EntityTypeCode == null || value == null || !value.equals(EntityTypeCode))) {
			EntityTypeCode = value;
			ReportGroupFormatChangeStat = EBC_UPDATE;
		}
	}

	private Integer EntityId = null;

	public Integer getEntityId() { return EntityId; }
	public void setEntityId(Integer value) {
		if (ReportGroupFormatChangeStat != EBC_UNCHANGED) {
			EntityId = value;
		} else if ((EntityId != null || value != null) &&
			(EntityId == null || value == null || !value.equals(EntityId))) {
			EntityId = value;
			ReportGroupFormatChangeStat = EBC_UPDATE;
		}
	}

	private String ComponentTypeCode = null;

	public String getComponentTypeCode() { return ComponentTypeCode; }
	public void setComponentTypeCode(String value) {
		if (ReportGroupFormatChangeStat != EBC_UNCHANGED) {
			ComponentTypeCode = value;
		} else if ((ComponentTypeCode != null || value != null) &&
			(ComponentTypeCode != null || value == null || !value.trim().equals("")) &&
			(ComponentTypeCode == null || value == null || !value.equals(ComponentTypeCode))) {
			ComponentTypeCode = value;
			ReportGroupFormatChangeStat = EBC_UPDATE;
		}
	}

	private Integer ComponentId = null;

	public Integer getComponentId() { return ComponentId; }
	public void setComponentId(Integer value) {
		if (ReportGroupFormatChangeStat != EBC_UNCHANGED) {
			ComponentId = value;
		} else if ((ComponentId != null || value != null) &&
			(ComponentId == null || value == null || !value.equals(ComponentId))) {
			ComponentId = value;
			ReportGroupFormatChangeStat = EBC_UPDATE;
		}
	}

	private String FormatKey = null;

	public String getFormatKey() { return FormatKey; }
	public void setFormatKey(String value) {
		if (ReportGroupFormatChangeStat != EBC_UNCHANGED) {
			FormatKey = value;
		} else if ((FormatKey != null || value != null) &&
			(FormatKey != null || value == null || !value.trim().equals("")) &&
			(FormatKey == null || value == null || !value.equals(FormatKey))) {
			FormatKey = value;
			ReportGroupFormatChangeStat = EBC_UPDATE;
		}
	}

	private String FormatValue = null;

	public String getFormatValue() { return FormatValue; }
	public void setFormatValue(String value) {
		if (ReportGroupFormatChangeStat != EBC_UNCHANGED) {
			FormatValue = value;
		} else if ((FormatValue != null || value != null) &&
			(FormatValue != null || value == null || !value.trim().equals("")) &&
			(FormatValue == null || value == null || !value.equals(FormatValue))) {
			FormatValue = value;
			ReportGroupFormatChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("ReportGroupFormat Bean Contents:\n");

		switch (ReportGroupFormatChangeStat) {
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
		sbuf.append("\nEntityTypeCode: ");
		sbuf.append(EntityTypeCode);
		sbuf.append("\nEntityId: ");
		sbuf.append(EntityId);
		sbuf.append("\nComponentTypeCode: ");
		sbuf.append(ComponentTypeCode);
		sbuf.append("\nComponentId: ");
		sbuf.append(ComponentId);
		sbuf.append("\nFormatKey: ");
		sbuf.append(FormatKey);
		sbuf.append("\nFormatValue: ");
		sbuf.append(FormatValue);

		return sbuf.toString();
	} // End toString()

}
