package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one ReportTaskParameter row: a named setting of a report task.
 * It tracks its own persistence state in ReportTaskParameterChangeStat.
 */
public class ReportTaskParameterBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ReportTaskParameterBean.class);

	public ReportTaskParameterBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public ReportTaskParameterBean(
		Integer TaskId,
		String ParameterKey,
		String ParameterValue) {

		this.TaskId = TaskId;
		this.ParameterKey = ParameterKey;
		this.ParameterValue = ParameterValue;
	} // End ReportTaskParameterBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportTaskParameterChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return ReportTaskParameterChangeStat; }
	public void setEBChangeStat(byte changeVal) { ReportTaskParameterChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { ReportTaskParameterChangeStat = EBC_UNCHANGED; }

	private Integer TaskId = null;

	public Integer getTaskId() { return TaskId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setTaskId(Integer value) {
		if (ReportTaskParameterChangeStat != EBC_UNCHANGED) {
			TaskId = value;
		} else if ((TaskId != null || value != null) &&
			(TaskId == null || value == null || !value.equals(TaskId))) {
			TaskId = value;
			ReportTaskParameterChangeStat = EBC_UPDATE;
		}
	}

	private String ParameterKey = null;

	public String getParameterKey() { return ParameterKey; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setParameterKey(String value) {
		if (ReportTaskParameterChangeStat != EBC_UNCHANGED) {
			ParameterKey = value;
		} else if ((ParameterKey != null || value != null) &&
			(ParameterKey != null || value == null || !value.trim().equals("")) &&
			(ParameterKey == null || value == null || !value.equals(ParameterKey))) {
			ParameterKey = value;
			ReportTaskParameterChangeStat = EBC_UPDATE;
		}
	}

	private String ParameterValue = null;

	public String getParameterValue() { return ParameterValue; }
	public void setParameterValue(String value) {
		if (ReportTaskParameterChangeStat != EBC_UNCHANGED) {
			ParameterValue = value;
		} else if ((ParameterValue != null || value != null) &&
			(ParameterValue != null || value == null || !value.trim().equals("")) &&
			(ParameterValue == null || value == null || !value.equals(ParameterValue))) {
			ParameterValue = value;
			ReportTaskParameterChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("ReportTaskParameter Bean Contents:\n");

		switch (ReportTaskParameterChangeStat) {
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

		sbuf.append("\nTaskId: ");
		sbuf.append(TaskId);
		sbuf.append("\nParameterKey: ");
		sbuf.append(ParameterKey);
		sbuf.append("\nParameterValue: ");
		sbuf.append(ParameterValue);

		return sbuf.toString();
	} // End toString()

}
