package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one ReportInstanceDrill row: a drill step saved with a report instance.
 * It tracks its own persistence state in ReportInstanceDrillChangeStat.
 */
public class ReportInstanceDrillBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ReportInstanceDrillBean.class);

	public ReportInstanceDrillBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public ReportInstanceDrillBean(
		Integer InstanceId,
		Integer FieldTemplateId,
		Integer FieldId,
		Integer DrillToFieldTemplateId,
		String DrillValue) {

		this.InstanceId = InstanceId;
		this.FieldTemplateId = FieldTemplateId;
		this.FieldId = FieldId;
		this.DrillToFieldTemplateId = DrillToFieldTemplateId;
		this.DrillValue = DrillValue;
	} // End ReportInstanceDrillBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportInstanceDrillChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return ReportInstanceDrillChangeStat; }
	public void setEBChangeStat(byte changeVal) { ReportInstanceDrillChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { ReportInstanceDrillChangeStat = EBC_UNCHANGED; }

	private Integer InstanceId = null;

	public Integer getInstanceId() { return InstanceId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setInstanceId(Integer value) {
		if (ReportInstanceDrillChangeStat != EBC_UNCHANGED) {
			InstanceId = value;
		} else if ((InstanceId != null || value != null) &&
			(InstanceId == null || value == null || !value.equals(InstanceId))) {
			InstanceId = value;
			ReportInstanceDrillChangeStat = EBC_UPDATE;
		}
	}

	private Integer FieldTemplateId = null;

	public Integer getFieldTemplateId() { return FieldTemplateId; }
	public void setFieldTemplateId(Integer value) {
		if (ReportInstanceDrillChangeStat != EBC_UNCHANGED) {
			FieldTemplateId = value;
		} else if ((FieldTemplateId != null || value != null) &&
			(FieldTemplateId == null || value == null || !value.equals(FieldTemplateId))) {
			FieldTemplateId = value;
			ReportInstanceDrillChangeStat = EBC_UPDATE;
		}
	}

	private Integer FieldId = null;

	public Integer getFieldId() { return FieldId; }
	public void setFieldId(Integer value) {
		if (ReportInstanceDrillChangeStat != EBC_UNCHANGED) {
			FieldId = value;
		} else if ((FieldId != null || value != null) &&
			(FieldId == null || value == null || !value.equals(FieldId))) {
			FieldId = value;
			ReportInstanceDrillChangeStat = EBC_UPDATE;
		}
	}

	private Integer DrillToFieldTemplateId = null;

	public Integer getDrillToFieldTemplateId() { return DrillToFieldTemplateId; }
	public void setDrillToFieldTemplateId(Integer value) {
		if (ReportInstanceDrillChangeStat != EBC_UNCHANGED) {
			DrillToFieldTemplateId = value;
		} else if ((DrillToFieldTemplateId != null || value != null) &&
			(DrillToFieldTemplateId == null || value == null || !value.equals(DrillToFieldTemplateId))) {
			DrillToFieldTemplateId = value;
			ReportInstanceDrillChangeStat = EBC_UPDATE;
		}
	}

	private String DrillValue = null;

	public String getDrillValue() { return DrillValue; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setDrillValue(String value) {
		if (ReportInstanceDrillChangeStat != EBC_UNCHANGED) {
			DrillValue = value;
		} else if ((DrillValue != null || value != null) &&
			(DrillValue != null || value == null || !value.trim().equals("")) &&
			(DrillValue == null || value == null || !value.equals(DrillValue))) {
			DrillValue = value;
			ReportInstanceDrillChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("ReportInstanceDrill Bean Contents:\n");

		switch (ReportInstanceDrillChangeStat) {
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

		sbuf.append("\nInstanceId: ");
		sbuf.append(InstanceId);
		sbuf.append("\nFieldTemplateId: ");
		sbuf.append(FieldTemplateId);
		sbuf.append("\nFieldId: ");
		sbuf.append(FieldId);
		sbuf.append("\nDrillToFieldTemplateId: ");
		sbuf.append(DrillToFieldTemplateId);
		sbuf.append("\nDrillValue: ");
		sbuf.append(DrillValue);

		return sbuf.toString();
	} // End toString()

}
