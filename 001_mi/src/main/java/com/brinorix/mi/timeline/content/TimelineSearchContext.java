package com.brinorix.mi.timeline.content;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.web.form.TimelineForm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The filter settings of a timeline form, applied to timeline items.
 */
public final class TimelineSearchContext implements Serializable {

	// Kinds of timeline items, one per content type filter of the timeline, plus ALL
	public enum ItemType implements Serializable {ALL, POSTS, DASHBOARDS, REPORTS, STORYBOARDS, PEOPLE, IMAGES, VIEWS}

	// Kinds of posts
	public enum PostType implements Serializable {ALL, DISCUSSIONS, TASKS, PROPOSALS, DECISIONS}

	// Priority of a post: the task priority, or derived from the step code of the post
	public enum Priority implements Serializable {ALL, HIGH, MEDIUM, LOW}

	// Status of a post: the task status, or derived from the decision type of the post
	public enum Status implements Serializable {ALL, UNASSIGNED, ASSIGNED, INPROGRESS, REVIEW, APPROVED, REJECTED, CLOSED}

	private List<ItemType> itemTypes = null;
	private String searchText = null;
	private PostType postType = null;
	private Priority priority = null;
	private Status status = null;
	private boolean flagged = false;

	public TimelineSearchContext(TimelineForm form) {
		// A null type list means all types match.
		if (!form.isFilterContentTypeAll()) {
			itemTypes = new ArrayList<ItemType>();
			if (form.isFilterContentTypePosts()) {
				itemTypes.add(ItemType.POSTS);
			}
			if (form.isFilterContentTypeDashboards()) {
				itemTypes.add(ItemType.DASHBOARDS);
			}
			if (form.isFilterContentTypeReports()) {
				itemTypes.add(ItemType.REPORTS);
			}
			if (form.isFilterContentTypeStoryboards()) {
				itemTypes.add(ItemType.STORYBOARDS);
			}
			if (form.isFilterContentTypePeople()) {
				itemTypes.add(ItemType.PEOPLE);
			}
			if (form.isFilterContentTypeImages()) {
				itemTypes.add(ItemType.IMAGES);
			}
			if (form.isFilterContentTypeViews()) {
				itemTypes.add(ItemType.VIEWS);
			}
		}
		searchText = form.getFilterSearchText();
		postType = toEnum(PostType.class, form.getFilterPostType());
		priority = toEnum(Priority.class, form.getFilterPriority());
		status = toEnum(Status.class, form.getFilterStatus());
		flagged = form.isFilterFlagged();
	}

	// A blank value, ALL or a value that names no constant places no restriction (null).
	private static <E extends Enum<E>> E toEnum(Class<E> type, String value) {
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		for (E e : type.getEnumConstants()) {
			if (e.name().equalsIgnoreCase(value.trim())) {
				return "ALL".equals(e.name()) ? null : e;
			}
		}
		return null;
	}

	private String[] splitSearchWords() {
		if (searchText == null) {
			return new String[0];
		}
		List<String> list = new ArrayList<String>();
		for (String aWord : searchText.split("\\s+")) {
			if (aWord.length() > 0) {
				list.add(aWord);
			}
		}
		return list.toArray(new String[0]);
	}

	/**
	 * Every criterion that is set must match.
	 */
	public boolean itemMatches(TimelineContentItem item, SessionBean sb) {
		TimelineContentItemFilter filter = item.getSearchFilter(sb);

		// content type: any of the selected types
		if (itemTypes != null) {
			boolean typeMatch = false;
			for (ItemType itemType : itemTypes) {
				if (filter.itemMatchesType(itemType)) {
					typeMatch = true;
					break;
				}
			}
			if (!typeMatch) {
				return false;
			}
		}

		// all search words must match
		for (String aWord : splitSearchWords()) {
			if (!filter.itemMatchesWord(aWord)) {
				return false;
			}
		}

		if (postType != null && !filter.itemMatchesPostType(postType)) {
			return false;
		}
		if (priority != null && !filter.itemMatchesPriority(priority)) {
			return false;
		}
		if (status != null && !filter.itemMatchesStatus(status)) {
			return false;
		}
		if (flagged && !filter.itemMatchesFlagged()) {
			return false;
		}
		return true;
	}
}
