/*
 * Combines the search filters of several items into one. The constructor asks each item for its
 * own filter once. Each match method then returns true as soon as one of those filters matches.
 * With an empty item list every match method returns false.
 */
package com.brinorix.mi.timeline.content;

import com.brinorix.data.SessionBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Search filter of an item made of several items (a thread, a combined item): it matches when
 * any of the items matches.
 */
public class MultipleContentItemFilter implements TimelineContentItemFilter {

	/**
	 * One filter per item, in the order of the item list.
	 */
	private List<TimelineContentItemFilter> filters = new ArrayList<TimelineContentItemFilter>();

	/**
	 * The filters are built here, so later changes to the items do not change what this filter
	 * matches.
	 */
	public MultipleContentItemFilter(List<? extends TimelineContentItem> items, SessionBean sb) {
		for (TimelineContentItem item : items) {
			filters.add(item.getSearchFilter(sb));
		}
	}

	public boolean itemMatchesType(TimelineSearchContext.ItemType type) {
		for (TimelineContentItemFilter filter : filters) {
			if (filter.itemMatchesType(type)) {
				return true;
			}
		}
		return false;
	}

	public boolean itemMatchesWord(String word) {
		for (TimelineContentItemFilter filter : filters) {
			if (filter.itemMatchesWord(word)) {
				return true;
			}
		}
		return false;
	}

	public boolean itemMatchesPostType(TimelineSearchContext.PostType postType) {
		for (TimelineContentItemFilter filter : filters) {
			if (filter.itemMatchesPostType(postType)) {
				return true;
			}
		}
		return false;
	}

	public boolean itemMatchesPriority(TimelineSearchContext.Priority priority) {
		for (TimelineContentItemFilter filter : filters) {
			if (filter.itemMatchesPriority(priority)) {
				return true;
			}
		}
		return false;
	}

	public boolean itemMatchesStatus(TimelineSearchContext.Status status) {
		for (TimelineContentItemFilter filter : filters) {
			if (filter.itemMatchesStatus(status)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if any item is flagged, e.g. one flagged reply makes the whole thread match.
	 */
	public boolean itemMatchesFlagged() {
		for (TimelineContentItemFilter filter : filters) {
			if (filter.itemMatchesFlagged()) {
				return true;
			}
		}
		return false;
	}
}
