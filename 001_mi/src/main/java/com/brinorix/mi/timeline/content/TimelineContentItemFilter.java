package com.brinorix.mi.timeline.content;

/**
 * Search filter of a timeline item, see TimelineSearchContext.
 */
public interface TimelineContentItemFilter {

	boolean itemMatchesType(TimelineSearchContext.ItemType type);

	/**
	 * True if the word occurs, ignoring case, in the searchable text of the item.
	 */
	boolean itemMatchesWord(String word);

	boolean itemMatchesPostType(TimelineSearchContext.PostType postType);

	boolean itemMatchesPriority(TimelineSearchContext.Priority priority);

	boolean itemMatchesStatus(TimelineSearchContext.Status status);

	boolean itemMatchesFlagged();
}
