/*
 * Reads a chart definition from JSON with Gson into plain fields and serves them through the
 * ChartDefinitionModel getters. Keys absent from the JSON leave their fields null, and
 * getChartFields turns a missing list into an empty one.
 */
package com.brinorix.mi.models.report;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A chart definition posted by the chart builder, read from JSON.
 */
public class ChartDefinitionModelImpl implements ChartDefinitionModel {
	private Integer chartId;
	private Integer reportId;
	private Integer chartOrder;
	private String chartType;
	private List<ChartFieldModelSimpleImpl> chartFields;
	/**
	 * Per-field problem entries as posted, each a map of string keys to string values; null when
	 * the JSON has no such key.
	 */
	private List<Map<String, String>> fieldProblems;

	/**
	 * @param json the chart as JSON; its fields become ChartFieldModelSimpleImpl objects
	 * @return the chart, or null for null or empty input
	 */
	public static ChartDefinitionModel fromJSON(String json) {
		GsonBuilder builder = new GsonBuilder();
		// Gson cannot create an interface, so this adapter builds a ChartFieldModelSimpleImpl for
		// any element typed as ChartFieldModel; the inner Gson has no adapters of its own.
		builder.registerTypeAdapter(ChartFieldModel.class, new JsonDeserializer<ChartFieldModel>() {
			@Override
			public ChartFieldModel deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
				return new Gson().fromJson(element, ChartFieldModelSimpleImpl.class);
			}
		});
		return builder.create().fromJson(json, ChartDefinitionModelImpl.class);
	}

	public ChartDefinitionModelImpl() {
	}

	@Override
	public Integer getChartId() {
		return chartId;
	}

	@Override
	public Integer getReportId() {
		return reportId;
	}

	@Override
	public Integer getChartOrder() {
		return chartOrder;
	}

	@Override
	public String getChartType() {
		return chartType;
	}

	@Override
	public List<ChartFieldModel> getChartFields() {
		// Each call copies into a new list typed by the interface, so callers may add or remove
		// items without changing this model; a null list gives an empty list, never null.
		return chartFields == null ? new ArrayList<ChartFieldModel>() : new ArrayList<ChartFieldModel>(chartFields);
	}

	@Override
	public List<Map<String, String>> getFieldProblems() {
		return fieldProblems;
	}
}
