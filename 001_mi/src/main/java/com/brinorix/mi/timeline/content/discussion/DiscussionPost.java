/*
 * Holds one discussion post for display: the text entity with the post itself, the author's name,
 * the user's flag favourite, an optional task, the related content object and any decision
 * responses. The text entity drives the id, key, time, source person and related content fields.
 * getSearchFilter joins the author, text and related title as keywords and takes post type,
 * priority and status from TimelineUtil, while the flag favourite drives both isFlagged and the
 * flagged criterion.
 */
package com.brinorix.mi.timeline.content.discussion;

import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.mi.data.DecisionResponseBean;
import com.brinorix.mi.models.activityStream.TaskModel;
import com.brinorix.mi.timeline.ASActivity;
import com.brinorix.mi.timeline.ASContext;
import com.brinorix.mi.timeline.TimelineUtil;
import com.brinorix.mi.timeline.content.DecisionCommentItem;
import com.brinorix.mi.timeline.content.TimelineContentItemFilter;
import com.brinorix.mi.timeline.content.TimelineContentItemFilterImpl;
import com.brinorix.mi.timeline.content.TimelineSearchContext;
import com.brinorix.util.LanguageInfo;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * A post shown on the page of its own discussion group. DiscussionGroupProcess fills it through
 * the setters; the user access level is the current user's access to the post (READ, UPDATE or
 * DELETE).
 */
public class DiscussionPost implements DecisionCommentItem {

	/**
	 * Must be set before any TimelineContentItem or CommentItem method is called, as those read it
	 * without a null check.
	 */
	private TextEntityBean					textEntity					= null;
	private String							userAccessLevel				= null;
	/**
	 * Null means the user has not flagged the post.
	 */
	private PersonFavouriteBean				pfbFlagged					= null;
	private TaskModel						task						= null;
	/**
	 * Kept as a plain Object and handed to TimelineUtil, with the text entity, for the related
	 * title and thumbnail.
	 */
	private Object							relatedContentObject		= null;
	private boolean							relatedContentViewable		= false;
	private String							personFullName				= null;
	/**
	 * Stays null until set or until the first addResponse call.
	 */
	private List<DecisionResponseBean>		responses					= null;

	public TextEntityBean getTeb() {
		return textEntity;
	}

	public void setTeb(TextEntityBean teb) {
		this.textEntity = teb;
	}

	public String getUserAccessLevel() {
		return userAccessLevel;
	}

	public void setUserAccessLevel(String userAccessLevel) {
		this.userAccessLevel = userAccessLevel;
	}

	public PersonFavouriteBean getPfbFlagged() {
		return pfbFlagged;
	}

	public void setPfbFlagged(PersonFavouriteBean pfbFlagged) {
		this.pfbFlagged = pfbFlagged;
	}

	public void setTask(TaskModel task) {
		this.task = task;
	}

	public Object getRelatedContentObject() {
		return relatedContentObject;
	}

	public void setRelatedContentObject(Object relatedContentObject) {
		this.relatedContentObject = relatedContentObject;
	}

	public boolean isRelatedContentViewable() {
		return relatedContentViewable;
	}

	public void setRelatedContentViewable(boolean relatedContentViewable) {
		this.relatedContentViewable = relatedContentViewable;
	}

	public String getPersonFullName() {
		return personFullName;
	}

	public void setPersonFullName(String personFullName) {
		this.personFullName = personFullName;
	}

	public List<DecisionResponseBean> getResponses() {
		return responses;
	}

	public void setResponses(List<DecisionResponseBean> responses) {
		this.responses = responses;
	}

	public String toString() {
		return "[" + getTimestamp() + "] Discussion post by " + personFullName;
	}

	// implement TimelineContentItem:
	public String getItemId() {
		return "TEXT|" + textEntity.getTextId();
	}
	public Timestamp getTimestamp() {
		// The last update time is used, not a creation time.
		return textEntity.getLastUpdateTimestamp();
	}
	public String getItemKey() {
		// Keyed by text id alone, e.g. text 5 gives the class name followed by |5.
		return getClass().getName() + "|" + textEntity.getTextId();
	}
	public Integer getSourceIpPerson() {
		return textEntity.getIpPerson();
	}
	public boolean isDraft() {
		return false;
	}
	public String getThumbnailUrl(int width, int height) {
		return getRelatedContentThumbnailUrl(width, height);
	}
	public String getLinkUrl() {
		// Both link methods return null, so callers that build links from them must handle null.
		return null;
	}
	public String getLinkHtml(SessionBean sb) {
		return null;
	}
	/**
	 * The name of the author.
	 */
	public String getTitle(LanguageInfo li) {
		return personFullName;
	}
	public TimelineContentItemFilter getSearchFilter(SessionBean sb) {
		List<String> keywords = new ArrayList<String>();
		// The author's name and the text are added even when null; the related title only when
		// present.
		keywords.add(personFullName);
		keywords.add(textEntity.getText());
		String title = getRelatedContentTitle(sb);
		if (title != null) {
			keywords.add(title);
		}
		// Post type, priority and status are derived by TimelineUtil from this post as a comment
		// item, and the flag favourite is passed on as is.
		TimelineSearchContext.PostType postType = TimelineUtil.getCommentSearchPostType(this);
		TimelineSearchContext.Priority priority = TimelineUtil.getCommentSearchPriority(this);
		TimelineSearchContext.Status status = TimelineUtil.getCommentSearchStatusType(this);
		return new TimelineContentItemFilterImpl(TimelineSearchContext.ItemType.POSTS, keywords,
				postType, priority, status, pfbFlagged);
	}
	/**
	 * A lone post produces no activity; calling this always throws.
	 */
	public ASActivity asASActivity(ASContext context) {
		throw new UnsupportedOperationException();
	}

	// implement CommentItem:
	public String getRelatedContentType() {
		return textEntity.getRelatedContentTypeCode();
	}
	public Integer getRelatedContentId() {
		return textEntity.getRelatedContentId();
	}
	public String getRelatedContentTitle(LanguageInfo li) {
		return TimelineUtil.getRelatedContentTitle(textEntity, relatedContentObject, li);
	}
	public String getRelatedContentThumbnailUrl(int width, int height) {
		return TimelineUtil.getRelatedContentThumbnailUrl(width, height, relatedContentObject, textEntity);
	}
	/**
	 * The post is shown on its group's page, which the user has opened.
	 */
	public boolean isContentViewable() {
		return true;
	}
	public boolean isFlagged() {
		return pfbFlagged != null;
	}

	// implement DecisionCommentItem:
	public void addResponse(DecisionResponseBean dexp) {
		// Created lazily, so a post with no responses keeps a null list and getResponses then
		// returns null.
		if (responses == null) {
			responses = new ArrayList<DecisionResponseBean>();
		}
		responses.add(dexp);
	}
	public TaskModel getTaskObject() {
		// Null unless setTask was called.
		return task;
	}
}
