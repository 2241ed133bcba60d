package com.brinorix.mi.models.filter;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Drill breadcrumb step posted by the report page to be applied, read from JSON.
 */
public class BreadcrumbDrillItemModelApplyImpl implements BreadcrumbDrillItemModel {
	private Integer fieldId;
	private Integer templateId;
	private String value;
	private String uniqueName;
	private ArrayList<Integer> childTemplateIds;
	private boolean parent;

	/**
	 * @param json the model as JSON
	 * @return the model, or null for null or empty input
	 */
	public static BreadcrumbDrillItemModel fromJSON(String json) {
		return new Gson().fromJson(json, BreadcrumbDrillItemModelApplyImpl.class);
	}

	public BreadcrumbDrillItemModelApplyImpl() {
	}

	@Override
	public Integer getFieldId() {
		return fieldId;
	}

	@Override
	public Integer getTemplateId() {
		return templateId;
	}

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public String getUniqueName() {
		return uniqueName;
	}

	@Override
	public List<Integer> getChildTemplateIds() {
		return childTemplateIds;
	}

	@Override
	public boolean isParent() {
		return parent;
	}
}
