/*
 * Wraps one comment on a storyboard as a searchable post item. The constructor receives all its
 * data ready-made. The text entity supplies the id, author, timestamp and related-content codes.
 * The caller supplies the names, viewability flags, related object, responses, task and the
 * viewer's favourite. Search filtering passes this item to TimelineUtil to derive post type,
 * priority and status, and the related-content title and thumbnail are also resolved there.
 * Responses can be added after construction; nothing else changes.
 */
package com.brinorix.mi.timeline.content.storyboard;

import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.mi.data.DecisionResponseBean;
import com.brinorix.mi.data.StoryboardBean;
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
 * A single comment posted on a storyboard slide, with its responses, task and the current user's
 * flag.
 */
public class StoryboardCommentItem extends StoryboardTimelineItem implements DecisionCommentItem {

	private TextEntityBean					textEntity					= null;
	private Timestamp						timestamp					= null;
	private String							personFullName				= null;
	/**
	 * Kept untyped and handed to TimelineUtil, which works out its title and thumbnail together
	 * with the text entity.
	 */
	private Object							relatedContentObject		= null;
	private boolean							relatedContentViewable		= false;
	private List<DecisionResponseBean>		responses					= null;
	private TaskModel						taskObject					= null;
	/**
	 * A non-null value marks the comment as flagged by the current user and is also passed into
	 * the search filter.
	 */
	private PersonFavouriteBean				personFavourite				= null;
	private boolean							contentViewable				= false;

	public StoryboardCommentItem(StoryboardBean sb, boolean contentViewable, TextEntityBean textEntity,
			String personFullName, Object relatedContentObject, boolean relatedContentViewable,
			List<DecisionResponseBean> responses, TaskModel taskObject, PersonFavouriteBean favourite) {
		super(sb);
		this.textEntity = textEntity;
		// sorted by the comment's last update time
		this.timestamp = textEntity.getLastUpdateTimestamp();
		this.personFullName = personFullName;
		this.relatedContentObject = relatedContentObject;
		this.relatedContentViewable = relatedContentViewable;
		this.responses = responses;
		this.taskObject = taskObject;
		this.personFavourite = favourite;
		this.contentViewable = contentViewable;
	}

	// implement TimelineContentItem:
	public Timestamp getTimestamp() {
		return timestamp;
	}
	public String getItemKey() {
		// The key holds the storyboard id and text id; for example, storyboard 4 and text 11 give
		// the class name followed by "|4|11".
		return getClass().getName() + "|" + getSb().getStoryboardId() + "|" + textEntity.getTextId();
	}
	public Integer getSourceIpPerson() {
		return textEntity.getIpPerson();
	}
	public String getItemId() {
		return "TEXT|" + textEntity.getTextId();
	}
	public TimelineContentItemFilter getSearchFilter(SessionBean sb) {
		// Keywords are the storyboard title, the comment text and the related content title if any.
		List<String> keywords = new ArrayList<String>();
		keywords.add(getTitle(sb));
		keywords.add(getTeb().getText());
		// A null related title is skipped, so every keyword added here is non-null except possibly
		// the title or comment text.
		String title = getRelatedContentTitle(sb);
		if (title != null) {
			keywords.add(title);
		}

		// These three TimelineUtil calls receive this item and derive the filter's post type,
		// priority and status from it.
		TimelineSearchContext.PostType postType = TimelineUtil.getCommentSearchPostType(this);
		TimelineSearchContext.Priority priority = TimelineUtil.getCommentSearchPriority(this);
		TimelineSearchContext.Status status = TimelineUtil.getCommentSearchStatusType(this);
		return new TimelineContentItemFilterImpl(TimelineSearchContext.ItemType.POSTS, keywords,
				postType, priority, status, personFavourite);
	}
	/**
	 * A lone comment produces no activity; calling this always throws.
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
	public boolean isContentViewable() {
		return contentViewable;
	}
	public boolean isRelatedContentViewable() {
		return relatedContentViewable;
	}
	public boolean isFlagged() {
		// Whether the comment is flagged depends only on whether a favourite was passed to the
		// constructor; no separate flag is stored.
		return personFavourite != null;
	}

	// implement DecisionCommentItem:
	public List<DecisionResponseBean> getResponses() {
		return responses;
	}
	public void addResponse(DecisionResponseBean dexp) {
		// The list is created on first use, so a comment built with null responses still accepts
		// them. Until then, getResponses returns null. When the constructor received a list,
		// responses are added to that same list object.
		if (responses == null) {
			responses = new ArrayList<DecisionResponseBean>();
		}
		responses.add(dexp);
	}
	public TaskModel getTaskObject() {
		return taskObject;
	}
}
