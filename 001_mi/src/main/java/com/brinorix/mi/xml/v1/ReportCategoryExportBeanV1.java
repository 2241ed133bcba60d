/*
 * Serializable holder that pairs one ContentManagementBeanV1 row with the category's short and
 * long descriptions and the access grants that apply to it, as read from a version 1 export file.
 */
package com.brinorix.mi.xml.v1;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A report category or subcategory with its access levels in a version 1 export file.
 */
public class ReportCategoryExportBeanV1 implements Serializable {

	private ArrayList<AccessExportBeanV1> accessList = new ArrayList<AccessExportBeanV1>();
	private ContentManagementBeanV1 cmb = null;
	private String longDescription = null;
	private String shortDescription = null;
	/**
	 * A primitive boolean, so it defaults to false and, unlike the other fields, has no null
	 * state.
	 */
	private boolean defaultDraft;

	public ArrayList<AccessExportBeanV1> getAccessList() {
		return accessList;
	}

	public void setAccessList(ArrayList<AccessExportBeanV1> accessList) {
		this.accessList = accessList;
	}

	public ContentManagementBeanV1 getCmb() {
		return cmb;
	}

	public void setCmb(ContentManagementBeanV1 cmb) {
		this.cmb = cmb;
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

	public boolean isDefaultDraft() {
		return defaultDraft;
	}

}
