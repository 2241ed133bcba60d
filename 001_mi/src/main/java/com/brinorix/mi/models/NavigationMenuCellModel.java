package com.brinorix.mi.models;

/**
 * One entry of a navigation menu section: its id, title, image and style, and the action run
 * when it is chosen. The setters return the cell so that they can be chained.
 */
public class NavigationMenuCellModel {

	private String cellId = null;
	private String title = null;
	private String imageURL = null;
	private String cellStyle = null;
	private String menuAction = null;
	private String actionDependency = null;
	private Integer itemCount = null;
	private boolean showFullPageLoader = false;
	private boolean selected = false;
	private boolean unselectable = false;

	public NavigationMenuCellModel() {
	}

	public NavigationMenuCellModel(String cellId, String title) {
		this.cellId = cellId;
		this.title = title;
	}

	/**
	 * Cell with an image, such as a person's avatar.
	 */
	public NavigationMenuCellModel(String cellId, String title, String imageURL, String cellStyle) {
		this(cellId, title);
		this.imageURL = imageURL;
		this.cellStyle = cellStyle;
	}

	/**
	 * Cell that runs an action, showing the page loader while it runs when asked.
	 */
	public NavigationMenuCellModel(String cellId, String title, String menuAction, boolean showFullPageLoader) {
		this(cellId, title);
		this.menuAction = menuAction;
		this.showFullPageLoader = showFullPageLoader;
	}

	/**
	 * Cell whose action needs the given script module, such as Radio for an event within the page.
	 */
	public NavigationMenuCellModel(String cellId, String title, String menuAction, boolean showFullPageLoader, String actionDependency) {
		this(cellId, title, menuAction, showFullPageLoader);
		this.actionDependency = actionDependency;
	}

	public String getCellId() {
		return cellId;
	}

	public NavigationMenuCellModel setCellId(String cellId) {
		this.cellId = cellId;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public NavigationMenuCellModel setTitle(String title) {
		this.title = title;
		return this;
	}

	public String getImageURL() {
		return imageURL;
	}

	public NavigationMenuCellModel setImageURL(String imageURL) {
		this.imageURL = imageURL;
		return this;
	}

	public String getCellStyle() {
		return cellStyle;
	}

	public NavigationMenuCellModel setCellStyle(String cellStyle) {
		this.cellStyle = cellStyle;
		return this;
	}

	public String getMenuAction() {
		return menuAction;
	}

	public NavigationMenuCellModel setMenuAction(String menuAction) {
		this.menuAction = menuAction;
		return this;
	}

	public String getActionDependency() {
		return actionDependency;
	}

	public NavigationMenuCellModel setActionDependency(String actionDependency) {
		this.actionDependency = actionDependency;
		return this;
	}

	/**
	 * @return a count shown beside the title, such as the number of open tasks, or null
	 */
	public Integer getItemCount() {
		return itemCount;
	}

	public NavigationMenuCellModel setItemCount(Integer itemCount) {
		this.itemCount = itemCount;
		return this;
	}

	public boolean isShowFullPageLoader() {
		return showFullPageLoader;
	}

	public NavigationMenuCellModel setShowFullPageLoader(boolean showFullPageLoader) {
		this.showFullPageLoader = showFullPageLoader;
		return this;
	}

	public boolean isSelected() {
		return selected;
	}

	public NavigationMenuCellModel setSelected(boolean selected) {
		this.selected = selected;
		return this;
	}

	public boolean isUnselectable() {
		return unselectable;
	}

	public NavigationMenuCellModel setUnselectable(boolean unselectable) {
		this.unselectable = unselectable;
		return this;
	}
}
