package com.brinorix.mi.timeline.content.storyboard;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.timeline.ASBase;
import com.brinorix.mi.timeline.ASContext;
import com.brinorix.mi.timeline.ASObject;
import com.brinorix.mi.timeline.content.TimelineContentItem;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.UtilString;

/**
 * Base of the timeline items about a storyboard: thumbnail, link, title and draft state, all taken
 * from the storyboard bean. The storyboard is also the item's ActivityStreams object.
 */
public abstract class StoryboardTimelineItem implements TimelineContentItem, ASObject.Adaptable {

	private StoryboardBean storyboard = null;

	public StoryboardTimelineItem(StoryboardBean sb) {
		this.storyboard = sb;
	}

	public StoryboardBean getSb() {
		return storyboard;
	}

	public boolean isDraft() {
		return "DRAFT".equals(storyboard.getStatusCode());
	}

	public String getThumbnailUrl(int width, int height) {
		return storyboard.getThumbnailUrl(width, height);
	}

	public String getLinkUrl() {
		// opens the storyboard through TimelineUtil.executeOpenContentAction
		return new StringBuilder("javascript:TimelineUI.openContent('STORYBOARD', '").append(storyboard.getStoryboardId()).append("');").toString();
	}

	public String getLinkHtml(SessionBean sb) {
		StringBuilder sb2 = new StringBuilder("<a href=\"");
		sb2.append(UtilString.xmlEscape(getLinkUrl(), true)).append("\" class=\"timelineItemName\">");
		sb2.append(UtilString.xmlEscape(getTitle(sb), false)).append("</a>");
		return sb2.toString();
	}

	// the session bean serves as the LanguageInfo
	public String getTitle(SessionBean sb) {
		return getTitle((LanguageInfo) sb);
	}

	/**
	 * Storyboard titles are not translated.
	 */
	public String getTitle(LanguageInfo li) {
		return storyboard.getTitle();
	}

	public ASBase asASObject(ASContext context) {
		return new ASObject.Builder()
				.setObjectType("storyboard")
				.setId(storyboard.getStoryboardId())
				.setUrl(getLinkUrl())
				.setDisplayName(storyboard.getTitle())
				.build();
	}
}
