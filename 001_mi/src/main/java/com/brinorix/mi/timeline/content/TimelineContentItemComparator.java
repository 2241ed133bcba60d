package com.brinorix.mi.timeline.content;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Sorts timeline items newest first. Items with the same time are sorted by item id.
 */
public class TimelineContentItemComparator implements Comparator<TimelineContentItem>, Serializable {

	public int compare(TimelineContentItem o1, TimelineContentItem o2) {
		int r = o2.getTimestamp().compareTo(o1.getTimestamp());
		if (r == 0) {
			r = o1.getItemId().compareTo(o2.getItemId());
		}
		return r;
	}
}
