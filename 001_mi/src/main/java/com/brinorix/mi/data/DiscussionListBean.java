package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one DiscussionList row: a named, coloured list inside a discussion group.
 * It tracks its own persistence state in DiscussionListChangeStat.
 */
public class DiscussionListBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(DiscussionListBean.class);

	public DiscussionListBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public DiscussionListBean(
		Integer DiscussionListId,
		Integer DiscussionGroupId,
		String Name,
		String Description,
		String Colour,
		Integer SortOrder) {

		this.DiscussionListId = DiscussionListId;
		this.DiscussionGroupId = DiscussionGroupId;
		this.Name = Name;
		this.Description = Description;
		this.Colour = Colour;
		this.SortOrder = SortOrder;
	} // End DiscussionListBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte DiscussionListChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return DiscussionListChangeStat; }
	public void setEBChangeStat(byte changeVal) { DiscussionListChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { DiscussionListChangeStat = EBC_UNCHANGED; }

	private Integer DiscussionListId = null;

	public Integer getDiscussionListId() { return DiscussionListId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setDiscussionListId(Integer value) {
		if (DiscussionListChangeStat != EBC_UNCHANGED) {
			DiscussionListId = value;
		} else if ((DiscussionListId != null || value != null) &&
			(DiscussionListId == null || value == null || !value.equals(DiscussionListId))) {
			DiscussionListId = value;
			DiscussionListChangeStat = EBC_UPDATE;
		}
	}

	private Integer DiscussionGroupId = null;

	public Integer getDiscussionGroupId() { return DiscussionGroupId; }
	public void setDiscussionGroupId(Integer value) {
		if (DiscussionListChangeStat != EBC_UNCHANGED) {
			DiscussionGroupId = value;
		} else if ((DiscussionGroupId != null || value != null) &&
			(DiscussionGroupId == null || value == null || !value.equals(DiscussionGroupId))) {
			DiscussionGroupId = value;
			DiscussionListChangeStat = EBC_UPDATE;
		}
	}

	private String Name = null;

	public String getName() { return Name; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setName(String value) {
		if (DiscussionListChangeStat != EBC_UNCHANGED) {
			Name = value;
		} else if ((Name != null || value != null) &&
			(Name != null || value == null || !value.trim().equals("")) &&
			(Name == null || value == null || !value.equals(Name))) {
			Name = value;
			DiscussionListChangeStat = EBC_UPDATE;
		}
	}

	private String Description = null;

	public String getDescription() { return Description; }
	public void setDescription(String value) {
		if (DiscussionListChangeStat != EBC_UNCHANGED) {
			Description = value;
		} else if ((Description != null || value != null) &&
			(Description != null || value == null || !value.trim().equals("")) &&
			(Description == null || value == null || !value.equals(Description))) {
			Description = value;
			DiscussionListChangeStat = EBC_UPDATE;
		}
	}

	private String Colour = null;

	public String getColour() { return Colour; }
	public void setColour(String value) {
		if (DiscussionListChangeStat != EBC_UNCHANGED) {
			Colour = value;
		} else if ((Colour != null || value != null) &&
			(Colour != null || value == null || !value.trim().equals("")) &&
			(Colour == null || value == null || !value.equals(Colour))) {
			Colour = value;
			DiscussionListChangeStat = EBC_UPDATE;
		}
	}

	private Integer SortOrder = null;

	public Integer getSortOrder() { return SortOrder; }
	public void setSortOrder(Integer value) {
		if (DiscussionListChangeStat != EBC_UNCHANGED) {
			SortOrder = value;
		} else if ((SortOrder != null || value != null) &&
			(SortOrder == null || value == null || !value.equals(SortOrder))) {
			SortOrder = value;
			DiscussionListChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * A copy with the same values and the same state, so it persists the same way (for example
	 * as an insert or a delete). Dates and byte arrays are copied, not shared.
	 */
	public DiscussionListBean duplicate() {
		DiscussionListBean copy = new DiscussionListBean();
		copy.DiscussionListId = DiscussionListId;
		copy.DiscussionGroupId = DiscussionGroupId;
		copy.Name = Name;
		copy.Description = Description;
		copy.Colour = Colour;
		copy.SortOrder = SortOrder;
		copy.DiscussionListChangeStat = DiscussionListChangeStat;
		return copy;
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("DiscussionList Bean Contents:\n");

		switch (DiscussionListChangeStat) {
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

		sbuf.append("\nDiscussionListId: ");
		sbuf.append(DiscussionListId);
		sbuf.append("\nDiscussionGroupId: ");
		sbuf.append(DiscussionGroupId);
		sbuf.append("\nName: ");
		sbuf.append(Name);
		sbuf.append("\nDescription: ");
		sbuf.append(Description);
		sbuf.append("\nColour: ");
		sbuf.append(Colour);
		sbuf.append("\nSortOrder: ");
		sbuf.append(SortOrder);

		return sbuf.toString();
	} // End toString()

}
