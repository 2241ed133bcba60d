package com.brinorix.mi.data;

import java.io.Serializable;

/**
 * One use of an organisation reference code by a view field: the view, the field template, the
 * number of reports that use the field (Usage) and the category the field is shown under.
 */
public class RefCodeUsageBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer viewId;
	private String viewDescription;
	private String shortDescription;
	private Integer fieldTemplateId;
	private Integer usage;
	private String viewCategory;

	public RefCodeUsageBean() {
	}

	public RefCodeUsageBean(Integer viewId, String viewDescription, String shortDescription, Integer fieldTemplateId, Integer usage) {
		this.viewId = viewId;
		this.viewDescription = viewDescription;
		this.shortDescription = shortDescription;
		this.fieldTemplateId = fieldTemplateId;
		this.usage = usage;
	}

	public Integer getViewId() {
		return viewId;
	}

	public void setViewId(Integer viewId) {
		this.viewId = viewId;
	}

	public String getViewDescription() {
		return viewDescription;
	}

	public void setViewDescription(String viewDescription) {
		this.viewDescription = viewDescription;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public Integer getFieldTemplateId() {
		return fieldTemplateId;
	}

	public void setFieldTemplateId(Integer fieldTemplateId) {
		this.fieldTemplateId = fieldTemplateId;
	}

	public Integer getUsage() {
		return usage;
	}

	public void setUsage(Integer usage) {
		this.usage = usage;
	}

	public String getViewCategory() {
		return viewCategory;
	}

	public void setViewCategory(String viewCategory) {
		this.viewCategory = viewCategory;
	}

}
