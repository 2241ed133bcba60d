/*
 * Holds what a single item can be searched by and answers each search criterion against it. The
 * shorter constructors leave post type, priority, status and flag null. With those left null, the
 * post type, priority and status searches match only their ALL value, and the flagged search never
 * matches.
 */
package com.brinorix.mi.timeline.content;

import com.brinorix.ip.data.PersonFavouriteBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Search filter of a single timeline item, built from the item's type, its searchable text and,
 * for posts, its post type, priority, status and flag.
 */
public class TimelineContentItemFilterImpl implements TimelineContentItemFilter, Serializable {

	private TimelineSearchContext.ItemType itemType = null;
	private List<String> keywords = null;
	private TimelineSearchContext.PostType postType = null;
	private TimelineSearchContext.Priority priority = null;
	private TimelineSearchContext.Status status = null;
	private PersonFavouriteBean flag = null;

	public TimelineContentItemFilterImpl(TimelineSearchContext.ItemType itemType, String keyword) {
		this.itemType = itemType;
		this.keywords = new ArrayList<String>();
		// The single keyword may be null; itemMatchesWord skips null keywords.
		this.keywords.add(keyword);
	}

	public TimelineContentItemFilterImpl(TimelineSearchContext.ItemType itemType, List<String> keywords) {
		this.itemType = itemType;
		this.keywords = keywords;
	}

	public TimelineContentItemFilterImpl(TimelineSearchContext.ItemType itemType, List<String> keywords,
			TimelineSearchContext.PostType postType, TimelineSearchContext.Priority priority,
			TimelineSearchContext.Status status, PersonFavouriteBean flag) {
		this.itemType = itemType;
		this.keywords = keywords;
		this.postType = postType;
		this.priority = priority;
		this.status = status;
		this.flag = flag;
	}

	public boolean itemMatchesType(TimelineSearchContext.ItemType type) {
		// ALL matches any item, whatever its own type.
		return type == TimelineSearchContext.ItemType.ALL || type == itemType;
	}

	public boolean itemMatchesWord(String word) {
		// A filter built with a null keyword list matches no word.
		if (keywords == null) {
			return false;
		}
		// Both sides are lowercased, so the word must not be null. For example, "Sales" matches
		// the keyword "Annual sales report".
		word = word.toLowerCase();
		for (String keyword : keywords) {
			// missing texts count as empty
			if (keyword != null && keyword.toLowerCase().contains(word)) {
				return true;
			}
		}
		return false;
	}

	public boolean itemMatchesPostType(TimelineSearchContext.PostType type) {
		return type == TimelineSearchContext.PostType.ALL || type == postType;
	}

	public boolean itemMatchesPriority(TimelineSearchContext.Priority p) {
		return p == TimelineSearchContext.Priority.ALL || p == priority;
	}

	public boolean itemMatchesStatus(TimelineSearchContext.Status s) {
		return s == TimelineSearchContext.Status.ALL || s == status;
	}

	public boolean itemMatchesFlagged() {
		// Only items built with a favourite bean count as flagged.
		return flag != null;
	}
}
