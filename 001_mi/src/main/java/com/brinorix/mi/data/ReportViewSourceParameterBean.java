package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one ReportViewSourceParameter row: a setting of a data source, by type,
 * key and index.
 * It tracks its own persistence state in ReportViewSourceParameterChangeStat.
 */
public class ReportViewSourceParameterBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ReportViewSourceParameterBean.class);

	public ReportViewSourceParameterBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public ReportViewSourceParameterBean(
		Integer SourceId,
		String ParameterKey,
		Integer ParameterIndex,
		String ParameterTypeCode,
		String ParameterValue,
		Integer DocumentId,
		Boolean UserVisible) {

		this.SourceId = SourceId;
		this.ParameterKey = ParameterKey;
		this.ParameterIndex = ParameterIndex;
		this.ParameterTypeCode = ParameterTypeCode;
		this.ParameterValue = ParameterValue;
		this.DocumentId = DocumentId;
		this.UserVisible = UserVisible;
	} // End ReportViewSourceParameterBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportViewSourceParameterChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return ReportViewSourceParameterChangeStat; }
	public void setEBChangeStat(byte changeVal) { ReportViewSourceParameterChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { ReportViewSourceParameterChangeStat = EBC_UNCHANGED; }

	private Integer SourceId = null;

	public Integer getSourceId() { return SourceId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setSourceId(Integer value) {
		if (ReportViewSourceParameterChangeStat != EBC_UNCHANGED) {
			SourceId = value;
		} else if ((SourceId != null || value != null) &&
			(SourceId == null || value == null || !value.equals(SourceId))) {
			SourceId = value;
			ReportViewSourceParameterChangeStat = EBC_UPDATE;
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
		if (ReportViewSourceParameterChangeStat != EBC_UNCHANGED) {
			ParameterKey = value;
		} else if ((ParameterKey != null || value != null) &&
			(ParameterKey != null || value == null || !value.trim().equals("")) &&
			(ParameterKey == null || value == null || !value.equals(ParameterKey))) {
			ParameterKey = value;
			ReportViewSourceParameterChangeStat = EBC_UPDATE;
		}
	}

	private Integer ParameterIndex = null;

	public Integer getParameterIndex() { return ParameterIndex; }
	public void setParameterIndex(Integer value) {
		if (ReportViewSourceParameterChangeStat != EBC_UNCHANGED) {
			ParameterIndex = value;
		} else if ((ParameterIndex != null || value != null) &&
			(ParameterIndex == null || value == null || !value.equals(ParameterIndex))) {
			ParameterIndex = value;
			ReportViewSourceParameterChangeStat = EBC_UPDATE;
		}
	}

	private String ParameterTypeCode = null;

	public String getParameterTypeCode() { return ParameterTypeCode; }
	public void setParameterTypeCode(String value) {
		if (ReportViewSourceParameterChangeStat != EBC_UNCHANGED) {
			ParameterTypeCode = value;
		} else if ((ParameterTypeCode != null || value != null) &&
			(ParameterTypeCode != null || value == null || !value.trim().equals("")) &&
			(ParameterTypeCode == null || value == null || !value.equals(ParameterTypeCode))) {
			ParameterTypeCode = value;
			ReportViewSourceParameterChangeStat = EBC_UPDATE;
		}
	}

	private String ParameterValue = null;

	public String getParameterValue() { return ParameterValue; }
	public void setParameterValue(String value) {
		if (ReportViewSourceParameterChangeStat != EBC_UNCHANGED) {
			ParameterValue = value;
		} else if ((ParameterValue != null || value != null) &&
			(ParameterValue != null || value == null || !value.trim().equals("")) &&
			(ParameterValue == null || value == null || !value.equals(ParameterValue))) {
			ParameterValue = value;
			ReportViewSourceParameterChangeStat = EBC_UPDATE;
		}
	}

	private Integer DocumentId = null;

	public Integer getDocumentId() { return DocumentId; }
	public void setDocumentId(Integer value) {
		if (ReportViewSourceParameterChangeStat != EBC_UNCHANGED) {
			DocumentId = value;
		} else if ((DocumentId != null || value != null) &&
			(DocumentId == null || value == null || !value.equals(DocumentId))) {
			DocumentId = value;
			ReportViewSourceParameterChangeStat = EBC_UPDATE;
		}
	}

	private Boolean UserVisible = null;

	public Boolean getUserVisible() { return UserVisible; }
	public void setUserVisible(Boolean value) {
		if (ReportViewSourceParameterChangeStat != EBC_UNCHANGED) {
			UserVisible = value;
		} else if ((UserVisible != null || value != null) &&
			(UserVisible == null || value == null || !value.equals(UserVisible))) {
			UserVisible = value;
			ReportViewSourceParameterChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * A copy with the same values and the same state, so it persists the same way (for example
	 * as an insert or a delete). Dates and byte arrays are copied, not shared.
	 */
	public ReportViewSourceParameterBean duplicate() {
		ReportViewSourceParameterBean copy = new ReportViewSourceParameterBean();
		copy.SourceId = SourceId;
		copy.ParameterKey = ParameterKey;
		copy.ParameterIndex = ParameterIndex;
		copy.ParameterTypeCode = ParameterTypeCode;
		copy.ParameterValue = ParameterValue;
		copy.DocumentId = DocumentId;
		copy.UserVisible = UserVisible;
		copy.ReportViewSourceParameterChangeStat = ReportViewSourceParameterChangeStat;
		return copy;
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("ReportViewSourceParameter Bean Contents:\n");

		switch (ReportViewSourceParameterChangeStat) {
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
		sbuf.append("\nParameterKey: ");
		sbuf.append(ParameterKey);
		sbuf.append("\nParameterIndex: ");
		sbuf.append(ParameterIndex);
		sbuf.append("\nParameterTypeCode: ");
		sbuf.append(ParameterTypeCode);
		sbuf.append("\nParameterValue: ");
		sbuf.append(ParameterValue);
		sbuf.append("\nDocumentId: ");
		sbuf.append(DocumentId);
		sbuf.append("\nUserVisible: ");
		sbuf.append(UserVisible);

		return sbuf.toString();
	} // End toString()

}
