package com.brinorix.mi.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * View level filter templates grouped by filter group, each group keyed by field template id.
 */
public class ViewLevelFilterTemplateCollection implements Serializable {

	private static final long serialVersionUID = 1L;

	// Group id to the templates of the group, keyed by field template id.
	private final Map<Integer, Map<Integer, ViewLevelFilterTemplateBean>> groups =
		new LinkedHashMap<Integer, Map<Integer, ViewLevelFilterTemplateBean>>();

	/**
	 * Adds a template to a group, replacing the template with the same field template id there.
	 */
	public void put(Integer groupId, ViewLevelFilterTemplateBean template) {
		remove(template.getPrimaryKey());
		Map<Integer, ViewLevelFilterTemplateBean> group = groups.get(groupId);
		if (group == null) {
			group = new LinkedHashMap<Integer, ViewLevelFilterTemplateBean>();
			groups.put(groupId, group);
		}
		group.put(template.getPrimaryKey(), template);
	}

	/** The template with a field template id, from whichever group holds it; null when none. */
	public ViewLevelFilterTemplateBean getField(Integer fieldTemplateId) {
		for (Map<Integer, ViewLevelFilterTemplateBean> group : groups.values()) {
			ViewLevelFilterTemplateBean template = group.get(fieldTemplateId);
			if (template != null) {
				return template;
			}
		}
		return null;
	}

	/** The templates of one group; empty when there are none. */
	public Collection<ViewLevelFilterTemplateBean> getGroup(Integer groupId) {
		Map<Integer, ViewLevelFilterTemplateBean> group = groups.get(groupId);
		if (group == null) {
			return Collections.<ViewLevelFilterTemplateBean>emptyList();
		}
		return new ArrayList<ViewLevelFilterTemplateBean>(group.values());
	}

	/**
	 * Removes the template with a field template id from its group; returns it, or null.
	 */
	public ViewLevelFilterTemplateBean remove(Integer fieldTemplateId) {
		for (Map<Integer, ViewLevelFilterTemplateBean> group : groups.values()) {
			ViewLevelFilterTemplateBean removed = group.remove(fieldTemplateId);
			if (removed != null) {
				return removed;
			}
		}
		return null;
	}

	public void clear() {
		groups.clear();
	}

	/** Makes this collection hold the same templates, in the same groups, as the other one. */
	public void copy(ViewLevelFilterTemplateCollection other) {
		groups.clear();
		for (Map.Entry<Integer, Map<Integer, ViewLevelFilterTemplateBean>> entry : other.groups.entrySet()) {
			groups.put(entry.getKey(), new LinkedHashMap<Integer, ViewLevelFilterTemplateBean>(entry.getValue()));
		}
	}

	/** All templates of all groups. */
	public List<ViewLevelFilterTemplateBean> flatten() {
		List<ViewLevelFilterTemplateBean> all = new ArrayList<ViewLevelFilterTemplateBean>();
		for (Map<Integer, ViewLevelFilterTemplateBean> group : groups.values()) {
			all.addAll(group.values());
		}
		return all;
	}

	/**
	 * The templates of the second collection that the first one does not hold (by field template
	 * id), in their groups.
	 */
	public static ViewLevelFilterTemplateCollection differentiate(ViewLevelFilterTemplateCollection kept,
			ViewLevelFilterTemplateCollection all) {
		ViewLevelFilterTemplateCollection result = new ViewLevelFilterTemplateCollection();
		for (Map.Entry<Integer, Map<Integer, ViewLevelFilterTemplateBean>> entry : all.groups.entrySet()) {
			for (ViewLevelFilterTemplateBean template : entry.getValue().values()) {
				if (kept.getField(template.getPrimaryKey()) == null) {
					result.put(entry.getKey(), template);
				}
			}
		}
		return result;
	}
}
