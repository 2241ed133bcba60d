package com.brinorix.mi.timeline.content;

import com.brinorix.data.TextEntityBean;
import com.brinorix.util.LanguageInfo;

/**
 * A single comment (post, reply or message) with the content it refers to.
 */
public interface CommentItem extends TimelineContentItem {

	TextEntityBean getTeb();

	String getPersonFullName();

	/**
	 * The bean of the related content: a report header, report instance, report group,
	 * storyboard, image or document, depending on the related content type.
	 */
	Object getRelatedContentObject();

	String getRelatedContentType();

	Integer getRelatedContentId();

	String getRelatedContentTitle(LanguageInfo li);

	String getRelatedContentThumbnailUrl(int width, int height);

	/**
	 * Whether the current user may open the content the comment was posted on.
	 */
	boolean isContentViewable();

	/**
	 * Whether the current user may open the related content.
	 */
	boolean isRelatedContentViewable();

	/**
	 * Whether the current user has flagged the comment.
	 */
	boolean isFlagged();
}
