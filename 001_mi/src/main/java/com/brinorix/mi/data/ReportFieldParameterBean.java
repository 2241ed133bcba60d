package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one ReportFieldParameter row: a parameter of a formatter or converter class
 * on a field of a view or report. The key is "EntityTypeCode|EntityId|ClassName|ParameterKey".
 * It tracks its own persistence state in ReportFieldParameterChangeStat.
 */
public class ReportFieldParameterBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ReportFieldParameterBean.class);

	public ReportFieldParameterBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public ReportFieldParameterBean(
		Integer ViewId,
		Integer ReportId,
		String EntityTypeCode,
		Integer EntityId,
		String ClassName,
		String ParameterKey,
		String ParameterValue,
		Boolean UserVisible) {

		this.ViewId = ViewId;
		this.ReportId = ReportId;
		this.EntityTypeCode = EntityTypeCode;
		this.EntityId = EntityId;
		this.ClassName = ClassName;
		this.ParameterKey = ParameterKey;
		this.ParameterValue = ParameterValue;
		this.UserVisible = UserVisible;
	} // End ReportFieldParameterBean

	/**
	 * The key columns joined with '|'; a null part shows as "null".
	 */
	public String getPrimaryKey() {
		return String.valueOf(EntityTypeCode) + '|' + String.valueOf(EntityId) + '|' + String.valueOf(ClassName) + '|' + String.valueOf(ParameterKey);
	}

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportFieldParameterChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return ReportFieldParameterChangeStat; }
	public void setEBChangeStat(byte changeVal) { ReportFieldParameterChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { ReportFieldParameterChangeStat = EBC_UNCHANGED; }

	private Integer ViewId = null;

	public Integer getViewId() { return ViewId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setViewId(Integer value) {
		if (ReportFieldParameterChangeStat != EBC_UNCHANGED) {
			ViewId = value;
		} else if ((ViewId != null || value != null) &&
			(ViewId == null || value == null || !value.equals(ViewId))) {
			ViewId = value;
			ReportFieldParameterChangeStat = EBC_UPDATE;
		}
	}

	private Integer ReportId = null;

	public Integer getReportId() { return ReportId; }
	public void setReportId(Integer value) {
		if (ReportFieldParameterChangeStat != EBC_UNCHANGED) {
			ReportId = value;
		} else if ((ReportId != null || value != null) &&
			(ReportId == null || value == null || !value.equals(ReportId))) {
			ReportId = value;
			ReportFieldParameterChangeStat = EBC_UPDATE;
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
		if (ReportFieldParameterChangeStat != EBC_UNCHANGED) {
			EntityTypeCode = value;
		} else if ((EntityTypeCode != null || value != null) &&
			(EntityTypeCode != null || value == null || !value.trim().equals("")) &&
			(EntityTypeCode == null || value == null || !value.equals(EntityTypeCode))) {
			EntityTypeCode = value;
			ReportFieldParameterChangeStat = EBC_UPDATE;
		}
	}

	private Integer EntityId = null;

	public Integer getEntityId() { return EntityId; }
	public void setEntityId(Integer value) {
		if (ReportFieldParameterChangeStat != EBC_UNCHANGED) {
			EntityId = value;
		} else if ((EntityId != null || value != null) &&
			(EntityId == null || value == null || !value.equals(EntityId))) {
			EntityId = value;
			ReportFieldParameterChangeStat = EBC_UPDATE;
		}
	}

	private String ClassName = null;

	public String getClassName() { return ClassName; }
	public void setClassName(String value) {
		if (ReportFieldParameterChangeStat != EBC_UNCHANGED) {
			ClassName = value;
		} else if ((ClassName != null || value != null) &&
			(ClassName != null || value == null || !value.trim().equals("")) &&
			(ClassName == null || value == null || !value.equals(ClassName))) {
			ClassName = value;
			ReportFieldParameterChangeStat = EBC_UPDATE;
		}
	}

	private String ParameterKey = null;

	public String getParameterKey() { return ParameterKey; }
	public void setParameterKey(String value) {
		if (ReportFieldParameterChangeStat != EBC_UNCHANGED) {
			ParameterKey = value;
		} else if ((ParameterKey != null || value != null) &&
			(ParameterKey != null || value == null || !value.trim().equals("")) &&
			(ParameterKey == null || value == null || !value.equals(ParameterKey))) {
			ParameterKey = value;
			ReportFieldParameterChangeStat = EBC_UPDATE;
		}
	}

	private String ParameterValue = null;

	public String getParameterValue() { return ParameterValue; }
	public void setParameterValue(String value) {
		if (ReportFieldParameterChangeStat != EBC_UNCHANGED) {
			ParameterValue = value;
		} else if ((ParameterValue != null || value != null) &&
			(ParameterValue != null || value == null || !value.trim().equals("")) &&
			(ParameterValue == null || value == null || !value.equals(ParameterValue))) {
			ParameterValue = value;
			ReportFieldParameterChangeStat = EBC_UPDATE;
		}
	}

	private Boolean UserVisible = null;

	public Boolean getUserVisible() { return UserVisible; }
	public void setUserVisible(Boolean value) {
		if (ReportFieldParameterChangeStat != EBC_UNCHANGED) {
			UserVisible = value;
		} else if ((UserVisible != null || value != null) &&
			(UserVisible == null || value == null || !value.equals(UserVisible))) {
			UserVisible = value;
			ReportFieldParameterChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * A copy with the same values and the same state, so it persists the same way (for example
	 * as an insert or a delete). Dates and byte arrays are copied, not shared.
	 */
	public ReportFieldParameterBean duplicate() {
		ReportFieldParameterBean copy = new ReportFieldParameterBean();
		copy.ViewId = ViewId;
		copy.ReportId = ReportId;
		copy.EntityTypeCode = EntityTypeCode;
		copy.EntityId = EntityId;
		copy.ClassName = ClassName;
		copy.ParameterKey = ParameterKey;
		copy.ParameterValue = ParameterValue;
		copy.UserVisible = UserVisible;
		copy.ReportFieldParameterChangeStat = ReportFieldParameterChangeStat;
		return copy;
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("ReportFieldParameter Bean Contents:\n");

		switch (ReportFieldParameterChangeStat) {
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
		sbuf.append("\nClassName: ");
		sbuf.append(ClassName);
		sbuf.append("\nParameterKey: ");
		sbuf.append(ParameterKey);
		sbuf.append("\nParameterValue: ");
		sbuf.append(ParameterValue);
		sbuf.append("\nUserVisible: ");
		sbuf.append(UserVisible);

		return sbuf.toString();
	} // End toString()

}
