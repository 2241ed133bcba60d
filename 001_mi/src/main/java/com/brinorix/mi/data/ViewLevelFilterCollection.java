package com.brinorix.mi.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The filters of view level filter groups, keyed by filter id, with the format values (key to
 * value) of each filter.
 */
public class ViewLevelFilterCollection implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<Integer, ReportFilterBean> filters = new LinkedHashMap<Integer, ReportFilterBean>();
	private final Map<Integer, Map<String, String>> formatValues = new HashMap<Integer, Map<String, String>>();

	/** Adds a filter, replacing the one with the same filter id. */
	public void put(ReportFilterBean filter) {
		filters.put(filter.getFilterId(), filter);
	}

	public ReportFilterBean get(Integer filterId) {
		return filters.get(filterId);
	}

	/** Removes a filter and its format values. */
	public void remove(ReportFilterBean filter) {
		if (filter == null) {
			return;
		}
		filters.remove(filter.getFilterId());
		formatValues.remove(filter.getFilterId());
	}

	/** All filters, in the order they were added. */
	public Collection<ReportFilterBean> getAll() {
		return new ArrayList<ReportFilterBean>(filters.values());
	}

	public int size() {
		return filters.size();
	}

	public void clear() {
		filters.clear();
		formatValues.clear();
	}

	/** The filter on the template's field, or null. */
	public ReportFilterBean getFilterForField(ViewLevelFilterTemplateBean template) {
		Integer fieldTemplateId = template.getBean().getFieldTemplateId();
		for (ReportFilterBean filter : filters.values()) {
			if (fieldTemplateId != null && fieldTemplateId.equals(filter.getFieldTemplateId())) {
				return filter;
			}
		}
		return null;
	}

	/** The filters of one group. */
	public List<ReportFilterBean> getFiltersForGroup(Integer groupId) {
		List<ReportFilterBean> result = new ArrayList<ReportFilterBean>();
		for (ReportFilterBean filter : filters.values()) {
			if (groupId != null && groupId.equals(filter.getViewLevelCachedFilterGroupId())) {
				result.add(filter);
			}
		}
		return result;
	}

	/** The format values of a filter, key to value; an empty map is created on first use. */
	public Map<String, String> getFormatValues(ReportFilterBean filter) {
		Map<String, String> values = formatValues.get(filter.getFilterId());
		if (values == null) {
			values = new HashMap<String, String>();
			formatValues.put(filter.getFilterId(), values);
		}
		return values;
	}
}
