package com.brinorix.mi.timeline.content;

/**
 * A timeline item that may be combined with similar items of the same day into one item.
 */
public interface ContentItemCombiner {

	/**
	 * The class that combines the items, or null if the item is never combined. The class must
	 * have a public constructor taking the list of items.
	 */
	Class<? extends MultipleContentItem> getGroupingClassification();

	/**
	 * Items with the same classification and key are combined.
	 */
	String getGroupingKey();
}
