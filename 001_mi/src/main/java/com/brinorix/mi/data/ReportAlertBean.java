package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.log4j.Category;

/**
 * Persistent bean for one ReportAlert row: a conditional format of a report field. The filters
 * that make up its condition are held in LogicFilters (ReportFilter rows of the alert).
 * It tracks its own persistence state in ReportAlertChangeStat.
 */
public class ReportAlertBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ReportAlertBean.class);

	public ReportAlertBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public ReportAlertBean(
		Integer AlertId,
		Integer ReportId,
		Integer FieldId,
		String ColourCode,
		String AlertType,
		String DisplayType,
		String FormatCode,
		String AlertDescription,
		String ValueTypeCode,
		Integer SortOrder) {

		this.AlertId = AlertId;
		this.ReportId = ReportId;
		this.FieldId = FieldId;
		this.ColourCode = ColourCode;
		this.AlertType = AlertType;
		this.DisplayType = DisplayType;
		this.FormatCode = FormatCode;
		this.AlertDescription = AlertDescription;
		this.ValueTypeCode = ValueTypeCode;
		this.SortOrder = SortOrder;
	} // End ReportAlertBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportAlertChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return ReportAlertChangeStat; }
	public void setEBChangeStat(byte changeVal) { ReportAlertChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { ReportAlertChangeStat = EBC_UNCHANGED; }

	private Integer AlertId = null;

	public Integer getAlertId() { return AlertId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setAlertId(Integer value) {
		if (ReportAlertChangeStat != EBC_UNCHANGED) {
			AlertId = value;
		} else if ((AlertId != null || value != null) &&
			(AlertId == null || value == null || !value.equals(AlertId))) {
			AlertId = value;
			ReportAlertChangeStat = EBC_UPDATE;
		}
	}

	private Integer ReportId = null;

	public Integer getReportId() { return ReportId; }
	public void setReportId(Integer value) {
		if (ReportAlertChangeStat != EBC_UNCHANGED) {
			ReportId = value;
		} else if ((ReportId != null || value != null) &&
			(ReportId == null || value == null || !value.equals(ReportId))) {
			ReportId = value;
			ReportAlertChangeStat = EBC_UPDATE;
		}
	}

	private Integer FieldId = null;

	public Integer getFieldId() { return FieldId; }
	public void setFieldId(Integer value) {
		if (ReportAlertChangeStat != EBC_UNCHANGED) {
			FieldId = value;
		} else if ((FieldId != null || value != null) &&
			(FieldId == null || value == null || !value.equals(FieldId))) {
			FieldId = value;
			ReportAlertChangeStat = EBC_UPDATE;
		}
	}

	private String ColourCode = null;

	public String getColourCode() { return ColourCode; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setColourCode(String value) {
		if (ReportAlertChangeStat != EBC_UNCHANGED) {
			ColourCode = value;
		} else if ((ColourCode != null || value != null) &&
			(ColourCode != null || value == null || !value.trim().equals("")) &&
			(ColourCode == null || value == null || !value.equals(ColourCode))) {
			ColourCode = value;
			ReportAlertChangeStat = EBC_UPDATE;
		}
	}

	private String AlertType = null;

	public String getAlertType() { return AlertType; }
	public void setAlertType(String value) {
		if (ReportAlertChangeStat != EBC_UNCHANGED) {
			AlertType = value;
		} else if ((AlertType != null || value != null) &&
			(AlertType != null || value == null || !value.trim().equals("")) &&
			(AlertType == null || value == null || !value.equals(AlertType))) {
			AlertType = value;
			ReportAlertChangeStat = EBC_UPDATE;
		}
	}

	private String DisplayType = null;

	public String getDisplayType() { return DisplayType; }
	public void setDisplayType(String value) {
		if (ReportAlertChangeStat != EBC_UNCHANGED) {
			DisplayType = value;
		} else if ((DisplayType != null || value != null) &&
			(DisplayType != null || value == null || !value.trim().equals("")) &&
			(DisplayType == null || value == null || !value.equals(DisplayType))) {
			DisplayType = value;
			ReportAlertChangeStat = EBC_UPDATE;
		}
	}

	private String FormatCode = null;

	public String getFormatCode() { return FormatCode; }
	public void setFormatCode(String value) {
		if (ReportAlertChangeStat != EBC_UNCHANGED) {
			FormatCode = value;
		} else if ((FormatCode != null || value != null) &&
			(FormatCode != null || value == null || !value.trim().equals("")) &&
			(FormatCode == null || value == null || !value.equals(FormatCode))) {
			FormatCode = value;
			ReportAlertChangeStat = EBC_UPDATE;
		}
	}

	private String AlertDescription = null;

	public String getAlertDescription() { return AlertDescription; }
	public void setAlertDescription(String value) {
		if (ReportAlertChangeStat != EBC_UNCHANGED) {
			AlertDescription = value;
		} else if ((AlertDescription != null || value != null) &&
			(AlertDescription != null || value == null || !value.trim().equals("")) &&
			(AlertDescription == null || value == null || !value.equals(AlertDescription))) {
			AlertDescription = value;
			ReportAlertChangeStat = EBC_UPDATE;
		}
	}

	private String ValueTypeCode = null;

	public String getValueTypeCode() { return ValueTypeCode; }
	public void setValueTypeCode(String value) {
		if (ReportAlertChangeStat != EBC_UNCHANGED) {
			ValueTypeCode = value;
		} else if ((ValueTypeCode != null || value != null) &&
			(ValueTypeCode != null || value == null || !value.trim().equals("")) &&
			(ValueTypeCode == null || value == null || !value.equals(ValueTypeCode))) {
			ValueTypeCode = value;
			ReportAlertChangeStat = EBC_UPDATE;
		}
	}

	private Integer SortOrder = null;

	public Integer getSortOrder() { return SortOrder; }
	public void setSortOrder(Integer value) {
		if (ReportAlertChangeStat != EBC_UNCHANGED) {
			SortOrder = value;
		} else if ((SortOrder != null || value != null) &&
			(SortOrder == null || value == null || !value.equals(SortOrder))) {
			SortOrder = value;
			ReportAlertChangeStat = EBC_UPDATE;
		}
	}

	// Not a column: not tracked, not written by the manager.
	private ArrayList<ReportFilterBean> LogicFilters = new ArrayList<ReportFilterBean>();

	public ArrayList<ReportFilterBean> getLogicFilters() { return LogicFilters; }
	public void setLogicFilters(ArrayList<ReportFilterBean> value) { LogicFilters = value; }

	/**
	 * A copy with the same values and the same state, so it persists the same way (for example
	 * as an insert or a delete). Dates and byte arrays are copied, not shared.
	 */
	public ReportAlertBean duplicate() {
		ReportAlertBean copy = new ReportAlertBean();
		copy.AlertId = AlertId;
		copy.ReportId = ReportId;
		copy.FieldId = FieldId;
		copy.ColourCode = ColourCode;
		copy.AlertType = AlertType;
		copy.DisplayType = DisplayType;
		copy.FormatCode = FormatCode;
		copy.AlertDescription = AlertDescription;
		copy.ValueTypeCode = ValueTypeCode;
		copy.SortOrder = SortOrder;
		if (LogicFilters != null) {
			copy.LogicFilters = new ArrayList<ReportFilterBean>(LogicFilters.size());
			for (ReportFilterBean filter : LogicFilters) {
				copy.LogicFilters.add(filter == null ? null : filter.duplicate());
			}
		} else {
			copy.LogicFilters = null;
		}
		copy.ReportAlertChangeStat = ReportAlertChangeStat;
		return copy;
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("ReportAlert Bean Contents:\n");

		switch (ReportAlertChangeStat) {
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

		sbuf.append("\nAlertId: ");
		sbuf.append(AlertId);
		sbuf.append("\nReportId: ");
		sbuf.append(ReportId);
		sbuf.append("\nFieldId: ");
		sbuf.append(FieldId);
		sbuf.append("\nColourCode: ");
		sbuf.append(ColourCode);
		sbuf.append("\nAlertType: ");
		sbuf.append(AlertType);
		sbuf.append("\nDisplayType: ");
		sbuf.append(DisplayType);
		sbuf.append("\nFormatCode: ");
		sbuf.append(FormatCode);
		sbuf.append("\nAlertDescription: ");
		sbuf.append(AlertDescription);
		sbuf.append("\nValueTypeCode: ");
		sbuf.append(ValueTypeCode);
		sbuf.append("\nSortOrder: ");
		sbuf.append(SortOrder);

		return sbuf.toString();
	} // End toString()

}
