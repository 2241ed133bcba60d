/*
 * Declares what an inbox row shows and what can be done to it: display text and image URLs, the
 * attached item's type and ids, the context menu entries, and actions such as delete, unsubscribe,
 * favourite, email, approve and reject, each returning a boolean.
 */
package com.brinorix.mi.models;

/**
 * One row of the user's inbox: an item shared with, distributed or subscribed to the user.
 */
public interface InboxItemViewModel {
	public String getMenuItemKey();

	public String getEditMapKey();

	public String getItemImageURL();

	public String getItemTitle();

	public String getItemSubtitle();

	public boolean getDisplayTitleAsLink();

	public String getItemTypeImageURL();

	public boolean getPendingReportApproval();

	public String getStartDate();

	public AttachedItemType getAttachedItemType();

	public String getAttachedItemTypeStr();

	public Integer getAttachmentId();

	/**
	 * Each entry pairs an action with its label in the user's language.
	 */
	public InboxItemContextMenuItem[] getContextMenuItems();

	public String getAttachmentTypeCode();

	public String getFavouriteTypeCode();

	public String getCreateByCode();

	public Integer getTextEntityId();

	public boolean deleteItem();

	public boolean unsubscribeItem();

	public boolean addToFavourites();

	public boolean emailItem(final String recipients, final String subject, final String message);

	public boolean approveItem();

	public boolean rejectItem();

	public Integer getRelatedReportId();
}
