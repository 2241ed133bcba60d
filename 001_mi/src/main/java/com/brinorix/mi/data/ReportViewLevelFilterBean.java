package com.brinorix.mi.data;

/**
 * Tells the view level filters apart from the report's own: a view level filter belongs to a view
 * level filter group (ReportFilter.ViewLevelCachedFilterGroupId holds the group id).
 */
public final class ReportViewLevelFilterBean {

	private ReportViewLevelFilterBean() {
	}

	/**
	 * True when the filter belongs to a view level filter group.
	 */
	public static boolean isViewLevelFilter(ReportFilterBean filter) {
		if (filter == null) {
			return false;
		}
		Integer groupId = filter.getViewLevelCachedFilterGroupId();
		return groupId != null && groupId.intValue() != 0;
	}
}
