package com.brinorix.mi.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

import org.apache.log4j.Category;

/**
 * Persistent bean for one DiscussionListItem row: an item placed on a discussion list.
 * It tracks its own persistence state in DiscussionListItemChangeStat.
 */
public class DiscussionListItemBean implements Serializable, EntityBean {

	private static final String cvsId = "$Id$";

	// LOGGER variable for use in bean functions
	private static final Category log = Category.getInstance(DiscussionListItemBean.class);

	public DiscussionListItemBean() { /* Default Constructor */ }

	/**
	 * Assigns fields directly, bypassing the setters, so the state stays at its default of 2
	 * (insert) whatever values are passed. The order is that of the manager's SELECT.
	 */
	public DiscussionListItemBean(
		Integer DiscussionListId,
		String ItemId,
		Integer SortOrder) {

		this.DiscussionListId = DiscussionListId;
		this.ItemId = ItemId;
		this.SortOrder = SortOrder;
	} // End DiscussionListItemBean

	// 0 = unchanged, 1 = update, 2 = insert, 3 = delete
	private byte DiscussionListItemChangeStat = EBC_INSERT;

	public byte getEBChangeStat() { return DiscussionListItemChangeStat; }
	public void setEBChangeStat(byte changeVal) { DiscussionListItemChangeStat = changeVal; }
	/**
	 * Call after loading from or saving to the database, so later setter calls are compared
	 * against the stored values.
	 */
	public void resetEBChangeStat() { DiscussionListItemChangeStat = EBC_UNCHANGED; }

	private Integer DiscussionListId = null;

	public Integer getDiscussionListId() { return DiscussionListId; }
	/**
	 * Change tracking shared by every setter: while the state is not 0 the value is stored and the
	 * state is left as it is, so insert (2) and delete (3) are never downgraded to update. Only an
	 * unchanged bean (0) compares old and new values and moves to 1 on a real difference,
	 * including null to value and value to null.
	 */
	public void setDiscussionListId(Integer value) {
		if (DiscussionListItemChangeStat != EBC_UNCHANGED) {
			DiscussionListId = value;
		} else if ((DiscussionListId != null || value != null) &&
			(DiscussionListId == null || value == null || !value.equals(DiscussionListId))) {
			DiscussionListId = value;
			DiscussionListItemChangeStat = EBC_UPDATE;
		}
	}

	private String ItemId = null;

	public String getItemId() { return ItemId; }
	/**
	 * String setters add one rule to the others: on an unchanged bean, a blank or
	 * whitespace-only value over a null field is ignored, so a blank form field does not
	 * force an update.
	 */
	public void setItemId(String value) {
		if (DiscussionListItemChangeStat != EBC_UNCHANGED) {
			ItemId = value;
		} else if ((ItemId != null || value != null) &&
			(ItemId != null || value == null || !value.trim().equals("")) &&
			(ItemId == null || value == null || !value.equals(ItemId))) {
			ItemId = value;
			DiscussionListItemChangeStat = EBC_UPDATE;
		}
	}

	private Integer SortOrder = null;

	public Integer getSortOrder() { return SortOrder; }
	public void setSortOrder(Integer value) {
		if (DiscussionListItemChangeStat != EBC_UNCHANGED) {
			SortOrder = value;
		} else if ((SortOrder != null || value != null) &&
			(SortOrder == null || value == null || !value.equals(SortOrder))) {
			SortOrder = value;
			DiscussionListItemChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * A copy with the same values and the same state, so it persists the same way (for example
	 * as an insert or a delete). Dates and byte arrays are copied, not shared.
	 */
	public DiscussionListItemBean duplicate() {
		DiscussionListItemBean copy = new DiscussionListItemBean();
		copy.DiscussionListId = DiscussionListId;
		copy.ItemId = ItemId;
		copy.SortOrder = SortOrder;
		copy.DiscussionListItemChangeStat = DiscussionListItemChangeStat;
		return copy;
	}

	@Override
	public String toString() {

		StringBuffer sbuf = new StringBuffer(1024);

		sbuf.append("DiscussionListItem Bean Contents:\n");

		switch (DiscussionListItemChangeStat) {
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
		sbuf.append("\nItemId: ");
		sbuf.append(ItemId);
		sbuf.append("\nSortOrder: ");
		sbuf.append(SortOrder);

		return sbuf.toString();
	} // End toString()

}
