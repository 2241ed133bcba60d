package com.brinorix.mi.models;

/**
 * The details of a piece of content the browse page edits: its title, description and folder.
 */
public interface EditContentDetailsModel {
	public Integer getContentId();

	public String getContentType();

	public String getTitle();

	public String getDescription();

	public String getCategoryCode();

	public String getSubCategoryCode();
}
