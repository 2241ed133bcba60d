package com.brinorix.mi.models;

import com.google.gson.Gson;

/**
 * Content details posted by the browse page to be saved, read from JSON.
 */
public class EditContentDetailsModelImpl implements EditContentDetailsModel {
	private Integer contentId;
	private String contentType;
	private String title;
	private String description;
	private String categoryCode;
	private String subCategoryCode;

	/**
	 * @param json the model as JSON
	 * @return the model, or null for null or empty input
	 */
	public static EditContentDetailsModel fromJSON(String json) {
		return new Gson().fromJson(json, EditContentDetailsModelImpl.class);
	}

	public EditContentDetailsModelImpl() {
	}

	@Override
	public Integer getContentId() {
		return contentId;
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getCategoryCode() {
		return categoryCode;
	}

	@Override
	public String getSubCategoryCode() {
		return subCategoryCode;
	}
}
