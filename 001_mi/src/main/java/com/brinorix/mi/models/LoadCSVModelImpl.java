/*
 * Holds CSV load settings that Gson fills field by field from posted JSON, matching each JSON key
 * to a field of the same name; the getters hand the values back unchanged, so a key missing from
 * the JSON leaves its field null, or false for the one boolean.
 */
package com.brinorix.mi.models;

import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

/**
 * CSV load settings posted by the page, read from JSON.
 */
public class LoadCSVModelImpl implements LoadCSVModel {
	private Integer sourceId;
	private String viewName;
	private String viewDescription;
	private String viewCategory;
	private String viewSubCategory;
	private String delimiter;
	private String textQualifier;
	/**
	 * A primitive, so it reads as false when the JSON leaves it out.
	 */
	private boolean firstRowHeader;
	private String fileName;
	private List<Map<String, Object>> dataSources;

	/**
	 * @param json the model as JSON
	 * @return the model, or null for null or empty input
	 */
	public static LoadCSVModel fromJSON(String json) {
		// Malformed JSON makes Gson throw rather than return null.
		return new Gson().fromJson(json, LoadCSVModelImpl.class);
	}

	public LoadCSVModelImpl() {
	}

	@Override
	public Integer getSourceId() {
		return sourceId;
	}

	@Override
	public String getViewName() {
		return viewName;
	}

	@Override
	public String getViewDescription() {
		return viewDescription;
	}

	@Override
	public String getViewCategory() {
		return viewCategory;
	}

	@Override
	public String getViewSubCategory() {
		return viewSubCategory;
	}

	@Override
	public String getDelimiter() {
		return delimiter;
	}

	@Override
	public String getTextQualifier() {
		return textQualifier;
	}

	@Override
	public boolean isFirstRowHeader() {
		return firstRowHeader;
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public List<Map<String, Object>> getDataSources() {
		return dataSources;
	}
}
