package com.brinorix.mi.models.timeline;

/**
 * The place of one timeline item in the lists of a discussion group: which list holds it and at
 * which position.
 */
public interface DiscussionListItemModel {

	/**
	 * @return the id of the timeline item placed
	 */
	public String getTimelineEventId();

	/**
	 * @return the list holding the item; null or 0 for none
	 */
	public Integer getDiscussionListId();

	/**
	 * @return the item's position in the list, from 0
	 */
	public Integer getSortOrder();
}
