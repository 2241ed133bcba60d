package com.brinorix.mi.models;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A context menu: its title and its items, each with an id, a label and the action it runs.
 */
public class MenuModel {

	private String title = null;
	private final List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

	public MenuModel() {
	}

	public MenuModel(String title) {
		this.title = title;
	}

	/**
	 * Adds an item at the end of the menu.
	 */
	public void addItem(String id, String label, String action) {
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		item.put("id", id);
		item.put("label", label);
		item.put("action", action);
		items.add(item);
	}

	public String getTitle() {
		return title;
	}

	public List<Map<String, Object>> getItems() {
		return items;
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}
}
