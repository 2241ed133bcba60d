package com.brinorix.mi.models.timeline;

/**
 * A list of a discussion group, into which discussion items are sorted, as edited on the
 * discussion page.
 */
public interface DiscussionListModel {

	/**
	 * @return the discussion list id, null for a new list
	 */
	public Integer getId();

	public String getName();

	public String getDescription();

	public String getColour();

	/**
	 * @return the list's position among the group's lists, from 0; null keeps the current position
	 */
	public Integer getOrder();
}
