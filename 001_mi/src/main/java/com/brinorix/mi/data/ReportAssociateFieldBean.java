package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one ReportAssociateField row: a field of the parent report that feeds a
 * filter of the associated (child) report.
 * It tracks its own persistence state in ReportAssociateFieldChangeStat.
 */
public class ReportAssociateFieldBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(ReportAssociateFieldBean.class);

	public ReportAssociateFieldBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public ReportAssociateFieldBean(
		Integer AssociationId,
		Integer ParentFieldId,
		Integer ChildFilterId,
		String SQLWhereClause,
		Integer HierarchyLevel) {

		this.AssociationId = AssociationId;
		this.ParentFieldId = ParentFieldId;
		this.ChildFilterId = ChildFilterId;
		this.SQLWhereClause = SQLWhereClause;
		this.HierarchyLevel = HierarchyLevel;
	} // End ReportAssociateFieldBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte ReportAssociateFieldChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return ReportAssociateFieldChangeStat; }
	public void setEBChangeStat(byte changeVal) { ReportAssociateFieldChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { ReportAssociateFieldChangeStat = EBC_UNCHANGED; }

	private Integer AssociationId = null;

	public Integer getAssociationId() { return AssociationId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setAssociationId(Integer value) {
		if (ReportAssociateFieldChangeStat != EBC_UNCHANGED) {
			AssociationId = value;
		} else if ((AssociationId != null || value != null) &&
			(AssociationId == null || value == null || !value.equals(AssociationId))) {
			AssociationId = value;
			ReportAssociateFieldChangeStat = EBC_UPDATE;
		}
	}

	private Integer ParentFieldId = null;

	public Integer getParentFieldId() { return ParentFieldId; }
	public void setParentFieldId(Integer value) {
		if (ReportAssociateFieldChangeStat != EBC_UNCHANGED) {
			ParentFieldId = value;
		} else if ((ParentFieldId != null || value != null) &&
			(ParentFieldId == null || value == null || !value.equals(ParentFieldId))) {
			ParentFieldId = value;
			ReportAssociateFieldChangeStat = EBC_UPDATE;
		}
	}

	private Integer ChildFilterId = null;

	public Integer getChildFilterId() { return ChildFilterId; }
	public void setChildFilterId(Integer value) {
		if (ReportAssociateFieldChangeStat != EBC_UNCHANGED) {
			ChildFilterId = value;
		} else if ((ChildFilterId != null || value != null) &&
			(ChildFilterId == null || value == null || !value.equals(ChildFilterId))) {
			ChildFilterId = value;
			ReportAssociateFieldChangeStat = EBC_UPDATE;
		}
	}

	private String SQLWhereClause = null;

	public String getSQLWhereClause() { return SQLWhereClause; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setSQLWhereClause(String value) {
		if (ReportAssociateFieldChangeStat != EBC_UNCHANGED) {
			SQLWhereClause = value;
		} else if ((SQLWhereClause != null || value != null) &&
			(SQLWhereClause != null || value == null || !value.trim().equals("")) &&
			(SQLWhereClause == null || value == null || !value.equals(SQLWhereClause))) {
			SQLWhereClause = value;
			ReportAssociateFieldChangeStat = EBC_UPDATE;
		}
	}

	private Integer HierarchyLevel = null;

	public Integer getHierarchyLevel() { return HierarchyLevel; }
	public void setHierarchyLevel(Integer value) {
		if (ReportAssociateFieldChangeStat != EBC_UNCHANGED) {
			HierarchyLevel = value;
		} else if ((HierarchyLevel != null || value != null) &&
			(HierarchyLevel == null || value == null || !value.equals(HierarchyLevel))) {
			HierarchyLevel = value;
			ReportAssociateFieldChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * A copy with the same values and the same state, so it persists the same way (for example
	 * as an insert or a delete). Dates and byte arrays are copied, not shared.
	 */
	public ReportAssociateFieldBean duplicate() {
		ReportAssociateFieldBean copy = new ReportAssociateFieldBean();
		copy.AssociationId = AssociationId;
		copy.ParentFieldId = ParentFieldId;
		copy.ChildFilterId = ChildFilterId;
		copy.SQLWhereClause = SQLWhereClause;
		copy.HierarchyLevel = HierarchyLevel;
		copy.ReportAssociateFieldChangeStat = ReportAssociateFieldChangeStat;
		return copy;
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("ReportAssociateField Bean Contents:\n");

		switch (ReportAssociateFieldChangeStat) {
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

		sbuf.append("\nAssociationId: ");
		sbuf.append(AssociationId);
		sbuf.append("\nParentFieldId: ");
		sbuf.append(ParentFieldId);
		sbuf.append("\nChildFilterId: ");
		sbuf.append(ChildFilterId);
		sbuf.append("\nSQLWhereClause: ");
		sbuf.append(SQLWhereClause);
		sbuf.append("\nHierarchyLevel: ");
		sbuf.append(HierarchyLevel);

		return sbuf.toString();
	} // End toString()

}
