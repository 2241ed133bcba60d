package com.brinorix.mi.timeline.filter;

import com.brinorix.mi.timeline.content.TimelineContentItem;
import com.brinorix.mi.web.form.TimelineForm;

import java.util.Collection;

/**
 * A timeline item that hides itself when another item of the same load already shows what it
 * is about.
 */
public interface TimelineContentItemRedundancyFilter {

	/**
	 * @param item The item itself.
	 * @param batch All the items of the load, this one included.
	 * @param form The timeline form.
	 * @return True if the item should be removed from the load.
	 */
	boolean shouldBeHidden(TimelineContentItem item, Collection<TimelineContentItem> batch, TimelineForm form);
}
