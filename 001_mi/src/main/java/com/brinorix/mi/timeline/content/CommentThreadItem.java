package com.brinorix.mi.timeline.content;

import java.util.List;

/**
 * A root comment with its replies.
 */
public interface CommentThreadItem extends TimelineContentItem {

	CommentItem getRootComment();

	List<? extends CommentItem> getReplyList();

	int getInsightfulCount();

	boolean isInsightfulForUser();

	boolean isThreadStartedByUser();

	void setInsightfulCount(int insightfulCount);

	void setInsightfulForUser(boolean insightfulForUser);

	boolean userCanReply();

	/**
	 * Id of the discussion group the thread was found through, or null.
	 */
	Integer getStreamId();

	String getStreamName();

	boolean isLoadedFromStreamPointer();
}
