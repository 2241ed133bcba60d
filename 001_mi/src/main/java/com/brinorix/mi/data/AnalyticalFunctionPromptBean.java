package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one AnalyticalFunctionPrompt row: a parameter of the advanced analytical
 * function on a report field that the user is prompted for. The prompt is shown as a filter with
 * its own internal filter id and internal field template id, which belong to no view.
 * It tracks its own persistence state in AnalyticalFunctionPromptChangeStat.
 */
public class AnalyticalFunctionPromptBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(AnalyticalFunctionPromptBean.class);

	public AnalyticalFunctionPromptBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public AnalyticalFunctionPromptBean(
		Integer ReportId,
		Integer ReportFieldId,
		Integer ReportFieldTemplateId,
		String ParameterKey,
		Integer InternalReportFilterId,
		Integer InternalReportFieldTemplateId) {

		this.ReportId = ReportId;
		this.ReportFieldId = ReportFieldId;
		this.ReportFieldTemplateId = ReportFieldTemplateId;
		this.ParameterKey = ParameterKey;
		this.InternalReportFilterId = InternalReportFilterId;
		this.InternalReportFieldTemplateId = InternalReportFieldTemplateId;
	} // End AnalyticalFunctionPromptBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte AnalyticalFunctionPromptChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return AnalyticalFunctionPromptChangeStat; }
	public void setEBChangeStat(byte changeVal) { AnalyticalFunctionPromptChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { AnalyticalFunctionPromptChangeStat = EBC_UNCHANGED; }

	private Integer ReportId = null;

	public Integer getReportId() { return ReportId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setReportId(Integer value) {
		if (AnalyticalFunctionPromptChangeStat != EBC_UNCHANGED) {
			ReportId = value;
		} else if ((ReportId != null || value != null) &&
			(ReportId == null || value == null || !value.equals(ReportId))) {
			ReportId = value;
			AnalyticalFunctionPromptChangeStat = EBC_UPDATE;
		}
	}

	private Integer ReportFieldId = null;

	public Integer getReportFieldId() { return ReportFieldId; }
	public void setReportFieldId(Integer value) {
		if (AnalyticalFunctionPromptChangeStat != EBC_UNCHANGED) {
			ReportFieldId = value;
		} else if ((ReportFieldId != null || value != null) &&
			(ReportFieldId == null || value == null || !value.equals(ReportFieldId))) {
			ReportFieldId = value;
			AnalyticalFunctionPromptChangeStat = EBC_UPDATE;
		}
	}

	private Integer ReportFieldTemplateId = null;

	public Integer getReportFieldTemplateId() { return ReportFieldTemplateId; }
	public void setReportFieldTemplateId(Integer value) {
		if (AnalyticalFunctionPromptChangeStat != EBC_UNCHANGED) {
			ReportFieldTemplateId = value;
		} else if ((ReportFieldTemplateId != null || value != null) &&
			(ReportFieldTemplateId == null || value == null || !value.equals(ReportFieldTemplateId))) {
			ReportFieldTemplateId = value;
			AnalyticalFunctionPromptChangeStat = EBC_UPDATE;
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
		if (AnalyticalFunctionPromptChangeStat != EBC_UNCHANGED) {
			ParameterKey = value;
		} else if ((ParameterKey != null || value != null) &&
			(ParameterKey != null || value == null || !value.trim().equals("")) &&
			(ParameterKey == null || value == null || !value.equals(ParameterKey))) {
			ParameterKey = value;
			AnalyticalFunctionPromptChangeStat = EBC_UPDATE;
		}
	}

	private Integer InternalReportFilterId = null;

	public Integer getInternalReportFilterId() { return InternalReportFilterId; }
	public void setInternalReportFilterId(Integer value) {
		if (AnalyticalFunctionPromptChangeStat != EBC_UNCHANGED) {
			InternalReportFilterId = value;
		} else if ((InternalReportFilterId != null || value != null) &&
			(InternalReportFilterId == null || value == null || !value.equals(InternalReportFilterId))) {
			InternalReportFilterId = value;
			AnalyticalFunctionPromptChangeStat = EBC_UPDATE;
		}
	}

	private Integer InternalReportFieldTemplateId = null;

	public Integer getInternalReportFieldTemplateId() { return InternalReportFieldTemplateId; }
	public void setInternalReportFieldTemplateId(Integer value) {
		if (AnalyticalFunctionPromptChangeStat != EBC_UNCHANGED) {
			InternalReportFieldTemplateId = value;
		} else if ((InternalReportFieldTemplateId != null || value != null) &&
			(InternalReportFieldTemplateId == null || value == null || !value.equals(InternalReportFieldTemplateId))) {
			InternalReportFieldTemplateId = value;
			AnalyticalFunctionPromptChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("AnalyticalFunctionPrompt Bean Contents:\n");

		switch (AnalyticalFunctionPromptChangeStat) {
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
		sbuf.append("\nReportFieldId: ");
		sbuf.append(ReportFieldId);
		sbuf.append("\nReportFieldTemplateId: ");
		sbuf.append(ReportFieldTemplateId);
		sbuf.append("\nParameterKey: ");
		sbuf.append(ParameterKey);
		sbuf.append("\nInternalReportFilterId: ");
		sbuf.append(InternalReportFilterId);
		sbuf.append("\nInternalReportFieldTemplateId: ");
		sbuf.append(InternalReportFieldTemplateId);

		return sbuf.toString();
	} // End toString()

}
