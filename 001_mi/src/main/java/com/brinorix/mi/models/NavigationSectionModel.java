/*
 * Holds one navigation menu section as a mutable bean. Callers fill its settings through the
 * setters, append cells with addCell and attach named value maps with addAdditionalParameters.
 * They read back the id, title, page-loader flag, cells and parameter map through the getters. No
 * setter checks its value, and the cell list and parameter map are handed out as the live objects,
 * so changes made through them change the section.
 */
package com.brinorix.mi.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One section of the navigation menu: its place, title, styles, the items at its right and its cells.
 */
public class NavigationSectionModel {
	private String sectionId;
	private String sectionGroup;
	/**
	 * Primitive, so an order never set reads as 0 and cannot be told apart from an explicit 0; the
	 * same holds for isExpanded (false) and displayMin (0).
	 */
	private int sectionOrder;
	private String title;
	private String expandedClass;
	private String collapsedClass;
	private String collapsedHoverClass;
	private boolean isExpanded;
	private int displayMin;
	private String sectionAction;
	private boolean showFullPageLoader;
	private String expandedRightItem;
	private String expandedRightItemAction;
	private String expandedRightItemClass;
	private boolean expandedRightItemPageLoaderShow;
	private String collapsedRightItem;
	private String collapsedRightItemAction;
	private String collapsedRightItemClass;
	private boolean collapsedRightItemPageLoaderShow;
	/**
	 * Starts as an empty list so addCell works on a new section; after setCells, addCell appends
	 * to the list the caller passed instead.
	 */
	private List<NavigationMenuCellModel> cells = new ArrayList<NavigationMenuCellModel>();
	/**
	 * Each value is the map passed to addAdditionalParameters, kept as that object and not copied.
	 */
	private Map<String, Object> additionalParameters = new HashMap<String, Object>();

	public NavigationSectionModel() {
	}

	/**
	 * Adds a cell at the end of the section.
	 */
	public void addCell(NavigationMenuCellModel cell) {
		// Keeps insertion order and does not reject duplicates, so the same cell added twice
		// appears twice.
		cells.add(cell);
	}

	/**
	 * Adds named values the page shows with the section, such as a count of pending invites.
	 */
	public void addAdditionalParameters(String name, Map<String, Object> parameters) {
		// A second call with the same name replaces the earlier map rather than merging into it.
		additionalParameters.put(name, parameters);
	}

	public String getSectionId() {
		return sectionId;
	}

	public void setSectionId(String sectionId) {
		this.sectionId = sectionId;
	}

	public void setSectionGroup(String sectionGroup) {
		this.sectionGroup = sectionGroup;
	}

	public void setSectionOrder(int sectionOrder) {
		this.sectionOrder = sectionOrder;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setExpandedClass(String expandedClass) {
		this.expandedClass = expandedClass;
	}

	public void setCollapsedClass(String collapsedClass) {
		this.collapsedClass = collapsedClass;
	}

	public void setCollapsedHoverClass(String collapsedHoverClass) {
		this.collapsedHoverClass = collapsedHoverClass;
	}

	public void setIsExpanded(boolean isExpanded) {
		this.isExpanded = isExpanded;
	}

	public void setDisplayMin(int displayMin) {
		this.displayMin = displayMin;
	}

	public void setSectionAction(String sectionAction) {
		this.sectionAction = sectionAction;
	}

	public boolean isShowFullPageLoader() {
		return showFullPageLoader;
	}

	public void setShowFullPageLoader(boolean showFullPageLoader) {
		this.showFullPageLoader = showFullPageLoader;
	}

	public void setExpandedRightItem(String expandedRightItem) {
		this.expandedRightItem = expandedRightItem;
	}

	public void setExpandedRightItemAction(String expandedRightItemAction) {
		this.expandedRightItemAction = expandedRightItemAction;
	}

	public void setExpandedRightItemClass(String expandedRightItemClass) {
		this.expandedRightItemClass = expandedRightItemClass;
	}

	public void setExpandedRightItemPageLoaderShow(boolean expandedRightItemPageLoaderShow) {
		this.expandedRightItemPageLoaderShow = expandedRightItemPageLoaderShow;
	}

	public void setCollapsedRightItem(String collapsedRightItem) {
		this.collapsedRightItem = collapsedRightItem;
	}

	public void setCollapsedRightItemAction(String collapsedRightItemAction) {
		this.collapsedRightItemAction = collapsedRightItemAction;
	}

	public void setCollapsedRightItemClass(String collapsedRightItemClass) {
		this.collapsedRightItemClass = collapsedRightItemClass;
	}

	public void setCollapsedRightItemPageLoaderShow(boolean collapsedRightItemPageLoaderShow) {
		this.collapsedRightItemPageLoaderShow = collapsedRightItemPageLoaderShow;
	}

	public List<NavigationMenuCellModel> getCells() {
		// Returns the live list, so a caller adding to it adds cells to the section.
		return cells;
	}

	public void setCells(List<NavigationMenuCellModel> cells) {
		// The list is stored as given, not copied, and passing null makes getCells return null.
		this.cells = cells;
	}

	public Map<String, Object> getAdditionalParameters() {
		return additionalParameters;
	}
}
