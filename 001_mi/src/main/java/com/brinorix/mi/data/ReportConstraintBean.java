/*
 * Holds the nine columns of one ReportConstraint row, plus a change-state byte using the EBC_
 * constants inherited from EntityBean. Every setter follows one rule. On an unchanged bean, a
 * value that really differs is stored and the state moves to update. In any other state, the value
 * is stored and the state is left as it is. A new bean starts as insert, so edits are recorded as
 * updates only after resetEBChangeStat has been called. toString dumps the state and every column
 * for logging.
 */
package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one ReportConstraint row: a rule of a view that ties one entity (field,
 * filter, ...) to another.
 * It tracks its own persistence state in ReportConstraintChangeStat.
 */
public class ReportConstraintBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ReportConstraintBean.class);

	/**
	 * No field is set here, so every column is null and the state is insert, from the field
	 * initializer.
	 */
	public ReportConstraintBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public ReportConstraintBean(
		Integer ViewId,
		String ConstraintEntityTypeCode,
		String ConstraintEntityCode,
		String RelatedEntityTypeCode,
		String RelatedEntityCode,
		String ConstraintRequired,
		String ConstraintTypeCode,
		Integer ConstraintEntityId,
		Integer RelatedEntityId) {

		this.ViewId = ViewId;
		this.ConstraintEntityTypeCode = ConstraintEntityTypeCode;
		this.ConstraintEntityCode = ConstraintEntityCode;
		this.RelatedEntityTypeCode = RelatedEntityTypeCode;
		this.RelatedEntityCode = RelatedEntityCode;
		this.ConstraintRequired = ConstraintRequired;
		this.ConstraintTypeCode = ConstraintTypeCode;
		this.ConstraintEntityId = ConstraintEntityId;
		this.RelatedEntityId = RelatedEntityId;
	} // End ReportConstraintBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportConstraintChangeStat = EBC_INSERT;

	/**
	 * setEBChangeStat stores any byte unchecked. toString prints no state text for a value outside
	 * 0 to 3.
	 */
	public byte getEBChangeStat() { return ReportConstraintChangeStat; }
	public void setEBChangeStat(byte changeVal) { ReportConstraintChangeStat = changeVal; }
	/**
	 * After this call, each setter compares old and new values and marks the bean as update only
	 * on a real change.
	 */
	public void resetEBChangeStat() { ReportConstraintChangeStat = EBC_UNCHANGED; }

	private Integer ViewId = null;

	public Integer getViewId() { return ViewId; }
	/**
	 * Trace on an unchanged bean holding 5: setting 5 does nothing, setting 7 stores it and sets
	 * state 1, setting null stores it and sets state 1, and null over null does nothing. A bean
	 * marked delete stays delete whatever is set.
	 */
	public void setViewId(Integer value) {
		if (ReportConstraintChangeStat != EBC_UNCHANGED) {
			ViewId = value;
		} else if ((ViewId != null || value != null) &&
			(ViewId == null || value == null || !value.equals(ViewId))) {
			ViewId = value;
			ReportConstraintChangeStat = EBC_UPDATE;
		}
	}

	private String ConstraintEntityTypeCode = null;

	public String getConstraintEntityTypeCode() { return ConstraintEntityTypeCode; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setConstraintEntityTypeCode(String value) {
		// Blank input is skipped only when the field is null. On an unchanged bean holding "A",
		// setting "" stores it and marks update. The comparison uses equals without trimming and
		// is case-sensitive, so "A " or "a" over "A" also counts as a change.
		if (ReportConstraintChangeStat != EBC_UNCHANGED) {
			ConstraintEntityTypeCode = value;
		} else if ((ConstraintEntityTypeCode != null || value != null) &&
			(ConstraintEntityTypeCode != null || value == null || !value.trim().equals("")) &&
			(ConstraintEntityTypeCode == null || value == null || !value.equals(ConstraintEntityTypeCode))) {
			ConstraintEntityTypeCode = value;
			ReportConstraintChangeStat = EBC_UPDATE;
		}
	}

	private String ConstraintEntityCode = null;

	public String getConstraintEntityCode() { return ConstraintEntityCode; }
	public void setConstraintEntityCode(String value) {
		if (ReportConstraintChangeStat != EBC_UNCHANGED) {
			ConstraintEntityCode = value;
		} else if ((ConstraintEntityCode != null || value != null) &&
			(ConstraintEntityCode != null || value == null || !value.trim().equals("")) &&
			(ConstraintEntityCode == null || value == null || !value.equals(ConstraintEntityCode))) {
			ConstraintEntityCode = value;
			ReportConstraintChangeStat = EBC_UPDATE;
		}
	}

	private String RelatedEntityTypeCode = null;

	public String getRelatedEntityTypeCode() { return RelatedEntityTypeCode; }
	public void setRelatedEntityTypeCode(String value) {
		if (ReportConstraintChangeStat != EBC_UNCHANGED) {
			RelatedEntityTypeCode = value;
		} else if ((RelatedEntityTypeCode != null || value != null) &&
			(RelatedEntityTypeCode != null || value == null || !value.trim().equals("")) &&
			(RelatedEntityTypeCode == null || value == null || !value.equals(RelatedEntityTypeCode))) {
			RelatedEntityTypeCode = value;
			ReportConstraintChangeStat = EBC_UPDATE;
		}
	}

	private String RelatedEntityCode = null;

	public String getRelatedEntityCode() { return RelatedEntityCode; }
	public void setRelatedEntityCode(String value) {
		if (ReportConstraintChangeStat != EBC_UNCHANGED) {
			RelatedEntityCode = value;
		} else if ((RelatedEntityCode != null || value != null) &&
			(RelatedEntityCode != null || value == null || !value.trim().equals("")) &&
			(RelatedEntityCode == null || value == null || !value.equals(RelatedEntityCode))) {
			RelatedEntityCode = value;
			ReportConstraintChangeStat = EBC_UPDATE;
		}
	}

	private String ConstraintRequired = null;

	public String getConstraintRequired() { return ConstraintRequired; }
	public void setConstraintRequired(String value) {
		if (ReportConstraintChangeStat != EBC_UNCHANGED) {
			ConstraintRequired = value;
		} else if ((ConstraintRequired != null || value != null) &&
			(ConstraintRequired != null || value == null || !value.trim().equals("")) &&
			(ConstraintRequired == null || value == null || !value.equals(ConstraintRequired))) {
			ConstraintRequired = value;
			ReportConstraintChangeStat = EBC_UPDATE;
		}
	}

	private String ConstraintTypeCode = null;

	public String getConstraintTypeCode() { return ConstraintTypeCode; }
	public void setConstraintTypeCode(String value) {
		if (ReportConstraintChangeStat != EBC_UNCHANGED) {
			ConstraintTypeCode = value;
		} else if ((ConstraintTypeCode != null || value != null) &&
			(ConstraintTypeCode != null || value == null || !value.trim().equals("")) &&
			(ConstraintTypeCode == null || value == null || !value.equals(ConstraintTypeCode))) {
			ConstraintTypeCode = value;
			ReportConstraintChangeStat = EBC_UPDATE;
		}
	}

	private Integer ConstraintEntityId = null;

	public Integer getConstraintEntityId() { return ConstraintEntityId; }
	/**
	 * Integer values are compared with equals, not ==, so a distinct Integer object holding the
	 * same number leaves the bean unchanged.
	 */
	public void setConstraintEntityId(Integer value) {
		if (ReportConstraintChangeStat != EBC_UNCHANGED) {
			ConstraintEntityId = value;
		} else if ((ConstraintEntityId != null || value != null) &&
			(ConstraintEntityId == null || value == null || !value.equals(ConstraintEntityId))) {
			ConstraintEntityId = value;
			ReportConstraintChangeStat = EBC_UPDATE;
		}
	}

	private Integer RelatedEntityId = null;

	public Integer getRelatedEntityId() { return RelatedEntityId; }
	public void setRelatedEntityId(Integer value) {
		if (ReportConstraintChangeStat != EBC_UNCHANGED) {
			RelatedEntityId = value;
		} else if ((RelatedEntityId != null || value != null) &&
			(RelatedEntityId == null || value == null || !value.equals(RelatedEntityId))) {
			RelatedEntityId = value;
			ReportConstraintChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {

		// 1024 is only the starting capacity, and the buffer grows when the values are longer.
		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("ReportConstraint Bean Contents:\n");

		// A state outside the four constants matches no case, so the header is followed directly
		// by the ViewId line.
		switch (ReportConstraintChangeStat) {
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
		// A null column is appended as the text "null", so unset values still show in the dump.
		sbuf.append(ViewId);
		sbuf.append("\nConstraintEntityTypeCode: ");
		sbuf.append(ConstraintEntityTypeCode);
		sbuf.append("\nConstraintEntityCode: ");
		sbuf.append(ConstraintEntityCode);
		sbuf.append("\nRelatedEntityTypeCode: ");
		sbuf.append(RelatedEntityTypeCode);
		sbuf.append("\nRelatedEntityCode: ");
		sbuf.append(RelatedEntityCode);
		sbuf.append("\nConstraintRequired: ");
		sbuf.append(ConstraintRequired);
		sbuf.append("\nConstraintTypeCode: ");
		sbuf.append(ConstraintTypeCode);
		sbuf.append("\nConstraintEntityId: ");
		sbuf.append(ConstraintEntityId);
		sbuf.append("\nRelatedEntityId: ");
		sbuf.append(RelatedEntityId);

		// The result has one line per column in declaration order, after the header and the state
		// line.
		return sbuf.toString();
	} // End toString()

}
