/*
 * Wraps a saved message (its text entity) with the display data a timeline needs: author and
 * recipient names, avatar, the related content, responses, a task and the viewer's favourite. The
 * item id, key, author and related content type and id are read from the text entity on each call,
 * while the timestamp is taken from it once, when the item is built. Related content title and
 * thumbnail come from TimelineUtil. getSearchFilter turns names, text and related title into
 * search keywords. addResponse adds to the responses list, creating it on first use.
 */
package com.brinorix.mi.timeline.content.user;

import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.mi.data.DecisionResponseBean;
import com.brinorix.mi.data.ReportImageItemBean;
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
 * A message posted by one person on the timeline of another (or their own): a comment whose
 * source is the recipient person.
 */
public class UserMessageItem implements DecisionCommentItem {

	private TextEntityBean					textEntity					= null;
	/**
	 * Set once in the constructor from the entity's last update time, not re-read on each call.
	 */
	private Timestamp						timestamp					= null;
	private String							personFullName				= null;
	private String							recipientFullName			= null;
	private ReportImageItemBean				avatarImage					= null;
	private Object							relatedContentObject		= null;
	private boolean							relatedContentViewable		= false;
	/**
	 * Stays null until a response is added, so getResponses can return null.
	 */
	private List<DecisionResponseBean>		responses					= null;
	private TaskModel						taskObject					= null;
	private PersonFavouriteBean				personFavourite				= null;

	/**
	 * A message just posted by the current user.
	 */
	public UserMessageItem(TextEntityBean textEntity, String personFullName, String recipientFullName,
			Object relatedContentObject, boolean relatedContentViewable) {
		// Avatar, responses, task and favourite stay null here, so an item built this way reports
		// isFlagged false and no responses.
		this(textEntity, personFullName, recipientFullName, null, relatedContentObject, relatedContentViewable, null,
				null, null);
	}

	/**
	 * @param avatarImage Avatar image of the author, or null.
	 */
	public UserMessageItem(TextEntityBean textEntity, String personFullName, String recipientFullName,
			ReportImageItemBean avatarImage, Object relatedContentObject, boolean relatedContentViewable,
			List<DecisionResponseBean> responses, TaskModel taskObject, PersonFavouriteBean favourite) {
		this.textEntity = textEntity;
		// The text entity must not be null: this dereference would throw a NullPointerException
		// before any field after it is set.
		this.timestamp = textEntity.getLastUpdateTimestamp();
		this.personFullName = personFullName;
		this.recipientFullName = recipientFullName;
		this.avatarImage = avatarImage;
		this.relatedContentObject = relatedContentObject;
		this.relatedContentViewable = relatedContentViewable;
		// The caller's list is kept as is, not copied, so addResponse later adds to that same
		// list.
		this.responses = responses;
		this.taskObject = taskObject;
		this.personFavourite = favourite;
	}

	/**
	 * The author of the message.
	 */
	public Integer getIpPerson() {
		return textEntity.getIpPerson();
	}

	public String getRecipientFullName() {
		return recipientFullName;
	}

	public ReportImageItemBean getAvatarImage() {
		return avatarImage;
	}

	public String toString() {
		return "[" + getTimestamp() + "] User message by " + personFullName + " to " + recipientFullName;
	}

	// implement TimelineContentItem:
	public String getItemId() {
		// Built from the text id alone, e.g. text id 42 gives "TEXT|42".
		return "TEXT|" + textEntity.getTextId();
	}
	public Timestamp getTimestamp() {
		return timestamp;
	}
	public String getItemKey() {
		// Unlike the item id, this includes the class name, e.g.
		// "com.brinorix.mi.timeline.content.user.UserMessageItem|42".
		return getClass().getName() + "|" + textEntity.getTextId();
	}
	public Integer getSourceIpPerson() {
		return textEntity.getIpPerson();
	}
	public boolean isDraft() {
		return false;
	}
	public String getThumbnailUrl(int width, int height) {
		// A message has no picture of its own; the thumbnail is that of the related content.
		return getRelatedContentThumbnailUrl(width, height);
	}
	public String getLinkUrl() {
		return null;
	}
	public String getLinkHtml(SessionBean sb) {
		return null;
	}
	/**
	 * The name of the person the message was posted to.
	 */
	public String getTitle(LanguageInfo li) {
		return recipientFullName;
	}
	public TimelineContentItemFilter getSearchFilter(SessionBean sb) {
		// Keywords are the author and recipient names and the message text, plus the related
		// content title when there is one.
		List<String> keywords = new ArrayList<String>();
		keywords.add(personFullName);
		keywords.add(recipientFullName);
		keywords.add(textEntity.getText());
		String title = getRelatedContentTitle(sb);
		if (title != null) {
			keywords.add(title);
		}
		// Post type, priority and status are worked out from this item; the favourite goes into
		// the filter as well.
		TimelineSearchContext.PostType postType = TimelineUtil.getCommentSearchPostType(this);
		TimelineSearchContext.Priority priority = TimelineUtil.getCommentSearchPriority(this);
		TimelineSearchContext.Status status = TimelineUtil.getCommentSearchStatusType(this);
		return new TimelineContentItemFilterImpl(TimelineSearchContext.ItemType.POSTS, keywords,
				postType, priority, status, personFavourite);
	}
	/**
	 * A lone message produces no activity; calling this always throws.
	 */
	public ASActivity asASActivity(ASContext context) {
		throw new UnsupportedOperationException();
	}

	// implement CommentItem:
	public TextEntityBean getTeb() {
		return textEntity;
	}
	public String getPersonFullName() {
		return personFullName;
	}
	public Object getRelatedContentObject() {
		return relatedContentObject;
	}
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
	 * A message is on a person's timeline, which the viewer is looking at.
	 */
	public boolean isContentViewable() {
		return true;
	}
	public boolean isRelatedContentViewable() {
		return relatedContentViewable;
	}
	public boolean isFlagged() {
		// Flagged exactly when the viewer's favourite was supplied.
		return personFavourite != null;
	}

	// implement DecisionCommentItem:
	public List<DecisionResponseBean> getResponses() {
		return responses;
	}
	public void addResponse(DecisionResponseBean dexp) {
		// Created on first use, so a thread loaded without responses can still receive new ones.
		if (responses == null) {
			responses = new ArrayList<DecisionResponseBean>();
		}
		responses.add(dexp);
	}
	public TaskModel getTaskObject() {
		return taskObject;
	}
}
