package com.brinorix.mi.models.timeline;

import com.google.gson.Gson;

/**
 * The place of a timeline item in a discussion list, as posted back by the client.
 */
public class DiscussionListItemModelImpl implements DiscussionListItemModel {
	private String timelineEventId;
	private Integer discussionListId;
	private Integer sortOrder;

	/**
	 * @param json the model as JSON
	 * @return the model, or null for null or empty input
	 */
	public static DiscussionListItemModelImpl fromJson(String json) {
		return new Gson().fromJson(json, DiscussionListItemModelImpl.class);
	}

	public DiscussionListItemModelImpl() {
	}

	@Override
	public String getTimelineEventId() {
		return timelineEventId;
	}

	@Override
	public Integer getDiscussionListId() {
		return discussionListId;
	}

	public void setDiscussionListId(Integer discussionListId) {
		this.discussionListId = discussionListId;
	}

	@Override
	public Integer getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}
}
