package com.brinorix.mi.timeline.content.discussion;

import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.mi.timeline.ASActivity;
import com.brinorix.mi.timeline.ASBase;
import com.brinorix.mi.timeline.ASContext;
import com.brinorix.mi.timeline.ASObject;
import com.brinorix.mi.timeline.TimelineUtil;
import com.brinorix.mi.timeline.content.CommentItem;
import com.brinorix.mi.timeline.content.CommentThreadItem;
import com.brinorix.mi.timeline.content.MultipleContentItemFilter;
import com.brinorix.mi.timeline.content.TimelineContentItem;
import com.brinorix.mi.timeline.content.TimelineContentItemComparator;
import com.brinorix.mi.timeline.content.TimelineContentItemFilter;
import com.brinorix.util.LanguageInfo;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A thread shown on the page of its own discussion group: a root post plus its replies, with
 * insightful counts. The flags say whether the user started the thread and may post to the group.
 */
public class DiscussionPostThread implements CommentThreadItem {

	private DiscussionPost				rootComment				= null;
	private List<CommentItem>				replyList				= null;
	private int								insightfulCount			= 0;
	private boolean							insightfulForUser		= false;
	private boolean							threadStartedByUser		= false;
	private boolean							userCanPost				= false;

	public DiscussionPostThread(DiscussionPost rootComment, List<? extends CommentItem> replyList,
			int insightfulCount, boolean insightfulForUser, boolean threadStartedByUser, boolean userCanPost) {
		this.rootComment = rootComment;
		this.replyList = new ArrayList<CommentItem>();
		if (replyList != null) {
			this.replyList.addAll(replyList);
		}
		// latest reply first
		Collections.sort(this.replyList, new TimelineContentItemComparator());
		this.insightfulCount = insightfulCount;
		this.insightfulForUser = insightfulForUser;
		this.threadStartedByUser = threadStartedByUser;
		this.userCanPost = userCanPost;
	}

	/**
	 * Adds a newly saved reply to the thread.
	 * 
	 * @param teb The saved reply.
	 * @param personFullName Name of the author.
	 * @param relatedContentObject Bean of the content the reply refers to, or null.
	 * @param relatedContentViewable Whether the current user may open that content.
	 * @return The new reply item.
	 */
	public DiscussionPost addReply(TextEntityBean teb, String personFullName, Object relatedContentObject,
			boolean relatedContentViewable) {
		DiscussionPost reply = new DiscussionPost();
		reply.setTeb(teb);
		reply.setPersonFullName(personFullName);
		reply.setRelatedContentObject(relatedContentObject);
		reply.setRelatedContentViewable(relatedContentViewable);
		// the newest reply goes first
		replyList.add(0, reply);
		return reply;
	}

	// implement TimelineContentItem:
	public String getItemId() {
		// keyed on the root comment only, so new replies keep the same id
		return "DISCUSSIONPOST|" + rootComment.getTeb().getTextId();
	}
	public Timestamp getTimestamp() {
		// placed by the root's last activity time
		return rootComment.getTeb().getLastActivityTimestamp();
	}
	public String getItemKey() {
		return getClass().getName() + "|" + rootComment.getTeb().getTextId();
	}
	public Integer getSourceIpPerson() {
		// the author of the latest reply, or of the root when there are no replies
		return getLatestComment().getSourceIpPerson();
	}
	public TimelineContentItemFilter getSearchFilter(SessionBean sb) {
		// a search matches if the root or any reply matches
		List<TimelineContentItem> comments = new ArrayList<TimelineContentItem>();
		comments.add(rootComment);
		comments.addAll(replyList);
		return new MultipleContentItemFilter(comments, sb);
	}
	public ASActivity asASActivity(ASContext context) {
		ASBase actor = TimelineUtil.getActorForTimelineContentItem(context, this);

		ASBase object = new ASObject.Builder()
							.setObjectType("comment_thread")
							.setId(rootComment.getTeb().getTextId())
							.build();

		ASActivity.Builder builder = new ASActivity.Builder()
			.setPublished(getTimestamp(), context.getTimeZone())
			.setActor(actor)
			.setObject(object)
			.setId(getItemId());
		// "create" for a thread with only its root comment, "update" once any reply exists
		if (replyList.isEmpty()) {
			builder.setVerb("create");
		} else {
			builder.setVerb("update");
		}
		return builder.build();
	}
	public String toString() {
		return "[" + getTimestamp() + "] Discussion thread, root post by " + rootComment.getPersonFullName() + ", " +
				replyList.size() + " comments";
	}

	private CommentItem getLatestComment() {
		if (replyList.size() == 0) {
			return rootComment;
		} else {
			return replyList.get(0);
		}
	}

	// implement CommentThreadItem:
	public CommentItem getRootComment() {
		return rootComment;
	}
	public List<? extends CommentItem> getReplyList() {
		return replyList;
	}
	public int getInsightfulCount() {
		return insightfulCount;
	}
	public boolean isInsightfulForUser() {
		return insightfulForUser;
	}
	public boolean isThreadStartedByUser() {
		return threadStartedByUser;
	}
	public void setInsightfulCount(int insightfulCount) {
		this.insightfulCount = insightfulCount;
	}
	public void setInsightfulForUser(boolean insightfulForUser) {
		this.insightfulForUser = insightfulForUser;
	}
	public boolean userCanReply() {
		return userCanPost;
	}
	/**
	 * The thread is shown on its own group's page, not through a stream pointer.
	 */
	public Integer getStreamId() {
		return null;
	}
	public String getStreamName() {
		return null;
	}
	public boolean isLoadedFromStreamPointer() {
		return false;
	}

	// the thread is shown with its root post
	public boolean isDraft() {
		return false;
	}
	public String getThumbnailUrl(int width, int height) {
		return rootComment.getThumbnailUrl(width, height);
	}
	public String getLinkUrl() {
		return rootComment.getLinkUrl();
	}
	public String getLinkHtml(SessionBean sb) {
		return rootComment.getLinkHtml(sb);
	}
	public String getTitle(LanguageInfo li) {
		return rootComment.getTitle(li);
	}
}
