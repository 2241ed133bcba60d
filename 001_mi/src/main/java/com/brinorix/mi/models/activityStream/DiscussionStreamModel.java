package com.brinorix.mi.models.activityStream;

import java.util.List;

/**
 * One discussion thread: the root comment with its replies, newest first, and how the current
 * user and others rated it.
 */
public interface DiscussionStreamModel {

	public ActivityCommentModel getRootComment();

	public List<ActivityCommentModel> getReplies();

	public int getInsightfulCount();

	public Boolean getUserFoundInsightful();

	public Boolean getFlagged();
}
