/*
 * Represents a single comment posted on a dashboard. The ReportGroupBean goes to the superclass,
 * and the item also holds the comment's text entity, the author's name, a related content object
 * with viewability flags, decision responses, an optional task and an optional favourite. The
 * timestamp is the text entity's last update time, fixed at construction. getSearchFilter collects
 * keywords from the dashboard title, the comment text and the related content title, and adds post
 * type, priority and status facets that TimelineUtil derives from this item. The item has no
 * activity form of its own.
 */
package com.brinorix.mi.timeline.content.dashboard;

import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.mi.data.DecisionResponseBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.models.activityStream.TaskModel;
import com.brinorix.mi.timeline.ASActivity;
import com.brinorix.mi.timeline.ASContext;
import com.brinorix.mi.timeline.TimelineUtil;
import com.brinorix.mi.timeline.content.DecisionCommentItem;
import com.brinorix.mi.timeline.content.TimelineContentItemFilter;
import com.brinorix.mi.timeline.content.TimelineContentItemFilterImpl;
import com.brinorix.mi.timeline.content.TimelineSearchContext;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.util.LanguageInfo;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class DashboardCommentItem extends DashboardTimelineItem implements DecisionCommentItem {
	
	private TextEntityBean					textEntity					= null;
	private Timestamp						timestamp					= null;
	private String							personFullName				= null;
	private Object							relatedContentObject		= null;
	private boolean							relatedContentViewable		= false;
	private List<DecisionResponseBean>		responses					= null;
	private TaskModel						taskObject					= null;
	private PersonFavouriteBean				personFavourite				= null;
	private boolean							contentViewable				= false;
	
	public DashboardCommentItem(ReportGroupBean rgb, boolean contentViewable, TextEntityBean textEntity, 
			String personFullName, Object relatedContentObject, boolean relatedContentViewable, 
			List<DecisionResponseBean> responses, TaskModel taskObject, PersonFavouriteBean favourite) {
		super(rgb);
		this.textEntity = textEntity;
		// textEntity must be non-null, because its last update time is read once here and never
		// refreshed.
		this.timestamp = textEntity.getLastUpdateTimestamp();
		this.personFullName = personFullName;
		this.relatedContentObject = relatedContentObject;
		// The responses list is stored as given and may be null until addResponse creates one.
		this.responses = responses;
		this.taskObject = taskObject;
		
		this.personFavourite = favourite;
		this.contentViewable = contentViewable;
		this.relatedContentViewable = relatedContentViewable;
	}
	
	// implement TimelineContentItem:
	public Timestamp getTimestamp() {
		return timestamp;
	}
	public String getItemKey() {
		// The key ties the comment to its dashboard; for example, group 5 and text 88 give
		// "…DashboardCommentItem|5|88".
		return getClass().getName() + "|" + getRgb().getGroupId() + "|" + textEntity.getTextId();
	}
	public Integer getSourceIpPerson() {
		return textEntity.getIpPerson();
	}
	public TimelineContentItemFilter getSearchFilter(SessionBean sb) {
		List<String> keywords = new ArrayList<String>();
		// The dashboard title and the comment text are added unconditionally, while the related
		// content title is added only when it is non-null.
		keywords.add(getTitle(sb));
		keywords.add(getTeb().getText());
		String title = getRelatedContentTitle(sb);
		if (title != null) {
			keywords.add(title);
		}
		
		// The three search facets are computed by TimelineUtil from this comment item itself.
		TimelineSearchContext.PostType postType = TimelineUtil.getCommentSearchPostType(this);
		TimelineSearchContext.Priority priority = TimelineUtil.getCommentSearchPriority(this);
		TimelineSearchContext.Status status = TimelineUtil.getCommentSearchStatusType(this);
		return new TimelineContentItemFilterImpl(TimelineSearchContext.ItemType.POSTS, keywords, 
				postType, priority, status, personFavourite);
	}
	public ASActivity asASActivity(ASContext context) {
		// This item has no activity form of its own, so calling this method throws
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}
	
	//implement Comment:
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
		TranslationCache.getInstance(li);
		// TimelineUtil builds the related content title from the text entity together with the
		// related content object.
		return TimelineUtil.getRelatedContentTitle(textEntity, relatedContentObject, li);
	}
	@Override
	public String getItemId() {
		// The "TEXT|" prefix keys the item by its text id rather than by an event id.
		return "TEXT|" + textEntity.getTextId();
	}

	@Override
	public List<DecisionResponseBean> getResponses() {
		return responses;
	}

	@Override
	public void addResponse(DecisionResponseBean dexp) {
		// The list is created lazily so that adding works even when the constructor received null;
		// getResponses still returns null until the first add.
		if(responses == null) {
			responses = new ArrayList<>();
		}
		responses.add(dexp);
	}

	@Override
	public TaskModel getTaskObject() {
		return taskObject;
	}

	@Override
	public String getRelatedContentThumbnailUrl(int width, int height) {
		return TimelineUtil.getRelatedContentThumbnailUrl(width, height, relatedContentObject, textEntity);
	}

	@Override
	public boolean isContentViewable() {
		return contentViewable;
	}

	@Override
	public boolean isRelatedContentViewable() {
		return relatedContentViewable;
	}

	@Override
	public boolean isFlagged() {
		// The item counts as flagged exactly when a favourite was supplied at construction.
		return personFavourite != null;
	}
}
