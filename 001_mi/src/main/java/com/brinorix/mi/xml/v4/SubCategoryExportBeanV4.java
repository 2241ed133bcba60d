/*
 * Describes one exported report subcategory: its id, short and long descriptions, a category UUID,
 * the id and description of its parent, and a ContentManagementBean. Fields are set and read
 * through plain accessors with no checks.
 */
package com.brinorix.mi.xml.v4;

import com.brinorix.content.data.ContentManagementBean;

import java.io.Serializable;

/**
 * A report subcategory in a version 4 export file, with its parent category.
 */
public class SubCategoryExportBeanV4 implements Serializable {

	private String categoryUUID = null;
	private int id;
	private String longDescription = null;
	private String parentDescription = null;
	/**
	 * parentId is an int, so an unset parent reads as 0; parentDescription carries the parent's
	 * text beside it.
	 */
	private int parentId;
	private String shortDescription = null;
	/**
	 * Starts null, and is set only when a caller supplies a ContentManagementBean.
	 */
	private ContentManagementBean contentManagement = null;

	public String getCategoryUUID() {
		return categoryUUID;
	}

	public void setCategoryUUID(String categoryUUID) {
		this.categoryUUID = categoryUUID;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLongDescription() {
		return longDescription;
	}

	public void setLongDescription(String longDescription) {
		this.longDescription = longDescription;
	}

	public String getParentDescription() {
		return parentDescription;
	}

	public void setParentDescription(String parentDescription) {
		this.parentDescription = parentDescription;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public ContentManagementBean getContentManagement() {
		return contentManagement;
	}

	public void setContentManagement(ContentManagementBean contentManagement) {
		this.contentManagement = contentManagement;
	}

}
