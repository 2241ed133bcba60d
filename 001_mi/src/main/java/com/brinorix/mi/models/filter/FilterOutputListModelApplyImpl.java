package com.brinorix.mi.models.filter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The filters posted by a filter panel to be applied, in the order shown, read from JSON. Each
 * filter becomes a FilterOutputModelApplyImpl.
 */
public class FilterOutputListModelApplyImpl implements FilterOutputListModel {

	private Integer reportId;
	private String filterLocation;
	private List<FilterOutputModel> filterModels;

	public FilterOutputListModelApplyImpl() {
	}

	/**
	 * @param json the filters as JSON
	 * @return the filters, or null for null or empty input
	 */
	public static FilterOutputListModelApplyImpl fromJson(String json) {
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(FilterOutputModel.class, new JsonDeserializer<FilterOutputModel>() {
			@Override
			public FilterOutputModel deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
				return new Gson().fromJson(element, FilterOutputModelApplyImpl.class);
			}
		});
		return builder.create().fromJson(json, FilterOutputListModelApplyImpl.class);
	}

	@Override
	public Integer getReportId() {
		return reportId;
	}

	@Override
	public List<FilterOutputModel> getFilterModels() {
		if (filterModels == null) {
			filterModels = new ArrayList<FilterOutputModel>();
		}
		return filterModels;
	}

	@Override
	public String getFilterLocation() {
		return filterLocation;
	}
}
