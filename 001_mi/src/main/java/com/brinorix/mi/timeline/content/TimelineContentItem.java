package com.brinorix.mi.timeline.content;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.timeline.ASActivity;
import com.brinorix.mi.timeline.ASContext;
import com.brinorix.util.LanguageInfo;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * An entry on a timeline or in a discussion group. Each entry is shown by the JSP named after its
 * class (see TimelineUtil.getContentItemJSP).
 */
public interface TimelineContentItem extends Serializable {

	/**
	 * Unique id of the item within the timeline, e.g. "EVENT|12" or "TEXT|34".
	 */
	String getItemId();

	/**
	 * Time the item is placed at on the timeline (GMT).
	 */
	Timestamp getTimestamp();

	/**
	 * Key of what the item is about. Items with the same key on the same day are duplicates, and
	 * only the latest one is kept.
	 */
	String getItemKey();

	/**
	 * Person the item is attributed to.
	 */
	Integer getSourceIpPerson();

	boolean isDraft();

	String getThumbnailUrl(int width, int height);

	String getLinkUrl();

	String getLinkHtml(SessionBean sb);

	String getTitle(LanguageInfo li);

	/**
	 * Filter used by TimelineSearchContext to decide whether the item matches the current search.
	 */
	TimelineContentItemFilter getSearchFilter(SessionBean sb);

	ASActivity asASActivity(ASContext context);
}
