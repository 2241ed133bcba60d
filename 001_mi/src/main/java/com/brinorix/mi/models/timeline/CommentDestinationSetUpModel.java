package com.brinorix.mi.models.timeline;

import java.util.List;

/**
 * The places a discussion post can be moved or copied to: the discussion groups the user may
 * post in, each with its lists.
 */
public interface CommentDestinationSetUpModel {

	/**
	 * @return the destination groups, by name
	 */
	public List<DestinationGroupModel> getDestinations();

	/**
	 * @return the group the user is in now, or null
	 */
	public Integer getCurrentDiscussionGroupId();

	/**
	 * A discussion group a post can go to.
	 */
	public static class DestinationGroupModel {

		private final Integer discussionGroupId;
		private final String name;
		private final List<DestinationListModel> lists;

		public DestinationGroupModel(Integer discussionGroupId, String name, List<DestinationListModel> lists) {
			this.discussionGroupId = discussionGroupId;
			this.name = name;
			this.lists = lists;
		}

		public Integer getDiscussionGroupId() {
			return discussionGroupId;
		}

		public String getName() {
			return name;
		}

		/**
		 * @return the group's lists in their order
		 */
		public List<DestinationListModel> getLists() {
			return lists;
		}
	}

	/**
	 * A list of a discussion group a post can go to, with the number of items it holds, so a
	 * position in it can be chosen.
	 */
	public static class DestinationListModel {

		private final Integer discussionListId;
		private final String name;
		private final String colour;
		private final int itemCount;

		public DestinationListModel(Integer discussionListId, String name, String colour, int itemCount) {
			this.discussionListId = discussionListId;
			this.name = name;
			this.colour = colour;
			this.itemCount = itemCount;
		}

		public Integer getDiscussionListId() {
			return discussionListId;
		}

		public String getName() {
			return name;
		}

		public String getColour() {
			return colour;
		}

		public int getItemCount() {
			return itemCount;
		}
	}
}
