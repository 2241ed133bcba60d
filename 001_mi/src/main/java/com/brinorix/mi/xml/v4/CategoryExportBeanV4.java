/*
 * Carries one report category with its code, UUID, descriptions, numeric id and a
 * ContentManagementBean, each kept by a plain getter and setter.
 */
package com.brinorix.mi.xml.v4;

import com.brinorix.content.data.ContentManagementBean;

import java.io.Serializable;

/**
 * A report category in a version 4 export file.
 */
public class CategoryExportBeanV4 implements Serializable {

	private String categoryCode = null;
	private String categoryUUID = null;
	/**
	 * id is a primitive int, so an unset id reads as 0 and cannot be told apart from a real id of
	 * 0, unlike the nullable String fields.
	 */
	private int id;
	private String longDescription = null;
	private String shortDescription = null;
	/**
	 * The ContentManagementBean reference is stored and returned as is, not copied, so changes
	 * made through it show up in this bean.
	 */
	private ContentManagementBean contentManagement = null;

	public String getCategoryCode() {
		return categoryCode;
	}

	public void setCategoryCode(String categoryCode) {
		this.categoryCode = categoryCode;
	}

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
