package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one CachedFilterValue row: one cached value of a cached filter, at a
 * filter index, with the row id of its parent value in a hierarchy.
 * It tracks its own persistence state in CachedFilterValueChangeStat.
 */
public class CachedFilterValueBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(CachedFilterValueBean.class);

	public CachedFilterValueBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public CachedFilterValueBean(
		Integer CachedFilterId,
		Integer FilterIndex,
		Integer CachedFilterRowId,
		Integer ParentFilterRowId,
		String CachedValue) {

		this.CachedFilterId = CachedFilterId;
		this.FilterIndex = FilterIndex;
		this.CachedFilterRowId = CachedFilterRowId;
		this.ParentFilterRowId = ParentFilterRowId;
		this.CachedValue = CachedValue;
	} // End CachedFilterValueBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte CachedFilterValueChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return CachedFilterValueChangeStat; }
	public void setEBChangeStat(byte changeVal) { CachedFilterValueChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { CachedFilterValueChangeStat = EBC_UNCHANGED; }

	private Integer CachedFilterId = null;

	public Integer getCachedFilterId() { return CachedFilterId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setCachedFilterId(Integer value) {
		if (CachedFilterValueChangeStat != EBC_UNCHANGED) {
			CachedFilterId = value;
		} else if ((CachedFilterId != null || value != null) &&
			(CachedFilterId == null || value == null || !value.equals(CachedFilterId))) {
			CachedFilterId = value;
			CachedFilterValueChangeStat = EBC_UPDATE;
		}
	}

	private Integer FilterIndex = null;

	public Integer getFilterIndex() { return FilterIndex; }
	public void setFilterIndex(Integer value) {
		if (CachedFilterValueChangeStat != EBC_UNCHANGED) {
			FilterIndex = value;
		} else if ((FilterIndex != null || value != null) &&
			(FilterIndex == null || value == null || !value.equals(FilterIndex))) {
			FilterIndex = value;
			CachedFilterValueChangeStat = EBC_UPDATE;
		}
	}

	private Integer CachedFilterRowId = null;

	public Integer getCachedFilterRowId() { return CachedFilterRowId; }
	public void setCachedFilterRowId(Integer value) {
		if (CachedFilterValueChangeStat != EBC_UNCHANGED) {
			CachedFilterRowId = value;
		} else if ((CachedFilterRowId != null || value != null) &&
			(CachedFilterRowId == null || value == null || !value.equals(CachedFilterRowId))) {
			CachedFilterRowId = value;
			CachedFilterValueChangeStat = EBC_UPDATE;
		}
	}

	private Integer ParentFilterRowId = null;

	public Integer getParentFilterRowId() { return ParentFilterRowId; }
	public void setParentFilterRowId(Integer value) {
		if (CachedFilterValueChangeStat != EBC_UNCHANGED) {
			ParentFilterRowId = value;
		} else if ((ParentFilterRowId != null || value != null) &&
			(ParentFilterRowId == null || value == null || !value.equals(ParentFilterRowId))) {
			ParentFilterRowId = value;
			CachedFilterValueChangeStat = EBC_UPDATE;
		}
	}

	private String CachedValue = null;

	public String getCachedValue() { return CachedValue; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setCachedValue(String value) {
		if (CachedFilterValueChangeStat != EBC_UNCHANGED) {
			CachedValue = value;
		} else if ((CachedValue != null || value != null) &&
			(CachedValue != null || value == null || !value.trim().equals("")) &&
			(CachedValue == null || value == null || !value.equals(CachedValue))) {
			CachedValue = value;
			CachedFilterValueChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("CachedFilterValue Bean Contents:\n");

		switch (CachedFilterValueChangeStat) {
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

		sbuf.append("\nCachedFilterId: ");
		sbuf.append(CachedFilterId);
		sbuf.append("\nFilterIndex: ");
		sbuf.append(FilterIndex);
		sbuf.append("\nCachedFilterRowId: ");
		sbuf.append(CachedFilterRowId);
		sbuf.append("\nParentFilterRowId: ");
		sbuf.append(ParentFilterRowId);
		sbuf.append("\nCachedValue: ");
		sbuf.append(CachedValue);

		return sbuf.toString();
	} // End toString()

}
