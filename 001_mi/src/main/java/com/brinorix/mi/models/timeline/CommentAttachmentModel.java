package com.brinorix.mi.models.timeline;

/**
 * What a timeline comment can carry as an attachment. The type names are the related content
 * type codes stored with the comment.
 */
public interface CommentAttachmentModel {

	/**
	 * The kinds of content attached to a comment. Bookmarks and snapshots are report instances, so
	 * such an attachment is only usable once its instance has been loaded.
	 */
	public enum AttachmentType {
		REPORT,
		DASHBOARD,
		STORYBOARD,
		BOOKMARK,
		SNAPSHOT,
		DOCUMENT,
		IMAGE,
		VIDEO,
		HYPERLINK
	}
}
