package com.brinorix.mi.timeline.content.discussion;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.mi.timeline.ASBase;
import com.brinorix.mi.timeline.ASContext;
import com.brinorix.mi.timeline.ASObject;
import com.brinorix.mi.timeline.content.TimelineContentItem;
import com.brinorix.util.Const;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.UtilString;

/**
 * Base of the timeline items about a discussion group: thumbnail, link and title, taken from the
 * group bean. The session is that of the viewer, for the group's access checks. The group is also
 * the item's ActivityStreams object.
 */
public abstract class DiscussionGroupTimelineItem implements TimelineContentItem, ASObject.Adaptable {

	private DiscussionGroup group = null;
	private SessionBean sessionBean = null;

	public DiscussionGroupTimelineItem(DiscussionGroup group, SessionBean sessionBean) {
		this.group = group;
		this.sessionBean = sessionBean;
	}

	public DiscussionGroup getGroup() {
		return group;
	}

	protected SessionBean getSessionBean() {
		return sessionBean;
	}

	public boolean isDraft() {
		return false;
	}

	/**
	 * The url of the group's thumbnail image, or null if it has none.
	 */
	public String getThumbnailUrl(int width, int height) {
		Integer imageId = group.getDgb().getThumbnailImageId();
		if (imageId == null || Const.ZERO.equals(imageId)) {
			return null;
		}
		return "MIImage.i4?imageId=" + imageId + "&thumbSize=" + MIImageProcess.DEFAULT_THUMBNAIL_SIZE;
	}

	public String getLinkUrl() {
		// opens the group through TimelineUtil.executeOpenContentAction
		return new StringBuilder("javascript:TimelineUI.openContent('DISCUSSIONGROUP', '").append(group.getGroupId()).append("');").toString();
	}

	public String getLinkHtml(SessionBean sb) {
		StringBuilder sb2 = new StringBuilder("<a href=\"");
		sb2.append(UtilString.xmlEscape(getLinkUrl(), true)).append("\" class=\"timelineItemName\">");
		sb2.append(UtilString.xmlEscape(getTitle((LanguageInfo) sb), false)).append("</a>");
		return sb2.toString();
	}

	/**
	 * Group names are not translated.
	 */
	public String getTitle(LanguageInfo li) {
		return group.getDgb().getGroupName();
	}

	public ASBase asASObject(ASContext context) {
		return new ASObject.Builder()
				.setObjectType("discussion_group")
				.setId(group.getGroupId())
				.setUrl(getLinkUrl())
				.setDisplayName(group.getDgb().getGroupName())
				.build();
	}
}
