package com.brinorix.mi.content.model;

import java.util.List;

/**
 * A folder of the browse page's folder tree: the root (ALL), a category, or a subcategory of a
 * category.
 */
public interface FolderDisplayModel
{
	/**
	 * The translated folder name.
	 */
	public String getName();

	/**
	 * The category code; ALL for the root.
	 */
	public String getCategoryCode();

	/**
	 * The subcategory code, or null for the root and for a category.
	 */
	public String getSubCategoryCode();

	/**
	 * The organisation the folder belongs to, or null for the root.
	 */
	public Integer getIpOrg();

	public List<FolderDisplayModel> getChildren();
}
