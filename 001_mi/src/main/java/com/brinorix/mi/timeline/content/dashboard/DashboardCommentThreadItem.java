/*
 * Groups a root DashboardCommentItem and its replies into one timeline entry for a dashboard. The
 * constructor sorts the replies with TimelineContentItemComparator, and getLatestComment relies on
 * that order by taking index 0 as the source of the thread. The timestamp follows the root
 * comment's last activity time. Search matches across the root and every reply through
 * MultipleContentItemFilter. The activity is a "comment_thread" object that uses the verb "create"
 * while there are no replies and "update" once there are. The insightful count and flag can be
 * changed through setters, and an optional stream pointer supplies the stream id and name.
 */
package com.brinorix.mi.timeline.content.dashboard;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.timeline.ASActivity;
import com.brinorix.mi.timeline.ASBase;
import com.brinorix.mi.timeline.ASContext;
import com.brinorix.mi.timeline.ASObject;
import com.brinorix.mi.timeline.StreamPointer;
import com.brinorix.mi.timeline.TimelineUtil;
import com.brinorix.mi.timeline.content.CommentItem;
import com.brinorix.mi.timeline.content.CommentThreadItem;
import com.brinorix.mi.timeline.content.MultipleContentItemFilter;
import com.brinorix.mi.timeline.content.TimelineContentItem;
import com.brinorix.mi.timeline.content.TimelineContentItemComparator;
import com.brinorix.mi.timeline.content.TimelineContentItemFilter;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DashboardCommentThreadItem extends DashboardTimelineItem implements CommentThreadItem {
	
	private DashboardCommentItem			rootComment				= null;
	private List<DashboardCommentItem>		replyList				= null;
	private int								insightfulCount			= 0;
	private boolean							insightfulForUser		= false;
	private final boolean 					threadStartedByUser;
	private StreamPointer					streamPointer			= null;
	
	@SuppressWarnings("unchecked")
	public DashboardCommentThreadItem(ReportGroupBean rgb, DashboardCommentItem rootComment, 
			List<? extends CommentItem> replyList, int insightfulCount, boolean insightfulForUser, 
			boolean threadStartedByUser, StreamPointer streamPointer) {
		super(rgb);
		this.rootComment = rootComment;
		// The list is stored without copying and then sorted in place, so the caller's list is
		// reordered. Its elements must be DashboardCommentItem, or reading them fails with
		// ClassCastException.
		this.replyList = (List<DashboardCommentItem>) replyList;
		// Null is replaced by an empty list, so replyList is never null after construction.
		if (this.replyList == null) {
			this.replyList = new ArrayList<DashboardCommentItem>();
		}
		// getLatestComment depends on this order; nothing in this class adds replies afterwards,
		// so the order holds for the life of the item.
		Collections.sort(this.replyList, new TimelineContentItemComparator());
		this.insightfulCount = insightfulCount;
		this.insightfulForUser = insightfulForUser;
		this.threadStartedByUser = threadStartedByUser;
		this.streamPointer = streamPointer;
	}
	
	// implement TimelineContentItem:
	@Override
	public String getItemId() {
		// The id depends only on the root comment's text id, so a thread keeps the same id as
		// replies arrive.
		return "REPORTCOMMENTTHREAD|" + rootComment.getTeb().getTextId();
	}
	public Timestamp getTimestamp() {
		// The root text entity's last activity time is used, not the time of any single reply.
		return rootComment.getTeb().getLastActivityTimestamp();
	}
	public String getItemKey() {
		return getClass().getName() + "|" + getRgb().getGroupId() + "|" + rootComment.getTeb().getTextId();
	}
	public Integer getSourceIpPerson() {
		// The source person is the first reply in sorted order, or the root comment's author when
		// there are no replies.
		return getLatestComment().getSourceIpPerson();
	}
	public TimelineContentItemFilter getSearchFilter(SessionBean sb) {
		// The filter receives the root comment first and then the replies in sorted order.
		List<TimelineContentItem> comments = new ArrayList<TimelineContentItem>();
		comments.add(rootComment);
		comments.addAll(replyList);
		
		return new MultipleContentItemFilter(comments, sb);
	}
	public ASActivity asASActivity(ASContext context) {
		ASBase actor = TimelineUtil.getActorForTimelineContentItem(context, this);
		
		// The thread object is identified by the root comment's text id, and this item's own
		// object form from asASObject is attached to it.
		ASBase object = new ASObject.Builder()
							.setObjectType("comment_thread")
							.setId(rootComment.getTeb().getTextId())
							.addAttachment(asASObject(context))
							.build();
		
		ASActivity.Builder builder = new ASActivity.Builder()
			.setPublished(getTimestamp(), context.getTimeZone())
			.setActor(actor)
			.setObject(object)
			.setId(getItemId());
		// With zero replies the verb is "create"; with, say, two replies it becomes "update".
		if (getReplyList() == null || getReplyList().isEmpty()) {
			builder.setVerb("create");			
		} else {
			builder.setVerb("update");
		}
		return builder.build();
	}
	public String toString() {
		return "[" + getTimestamp() + "] Comment thread on a dashboard: " + getRgb().getGroupId() + ", " + 
				getRgb().getShortDescription() + ", root comment by " + rootComment.getPersonFullName() + ", " + 
				replyList.size() + " comments";
	}
	
	// the first reply of the sorted list, or the root comment if there are no replies
	private DashboardCommentItem getLatestComment() {
		if (replyList.size() == 0) {
			return rootComment;
		} else {
			return replyList.get(0); // replies were sorted with TimelineContentItemComparator in the constructor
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
		// Replying is always allowed for dashboard threads.
		return true;
	}
	public Integer getStreamId() {
		// getStreamId and getStreamName both return null when no stream pointer was supplied.
		if (streamPointer != null) {
			return streamPointer.getStreamId();
		} else {
			return null;
		}
	}
	public String getStreamName() {
		if (streamPointer != null) {
			return streamPointer.getStreamName();
		} else {
			return null;
		}
	}
	@Override
	public boolean isLoadedFromStreamPointer() {
		return streamPointer != null;
	}
}
