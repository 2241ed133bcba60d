/*
 * Builds an AdvConditionalFormatModel from posted JSON with Gson, which fills the private fields
 * by matching JSON keys to field names. Two deserializers registered on the builder turn any
 * ReportFieldModel or ReportFilterBean value met while reading into null. Those parts of the
 * posted filters are therefore dropped rather than read.
 */
package com.brinorix.mi.models.report;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.brinorix.mi.data.ReportFilterBean;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * An advanced conditional format posted by the conditional format page to be saved, read from JSON.
 */
public class AdvConditionalFormatModelSaveImpl implements AdvConditionalFormatModel {
	private Integer alertId;
	private Integer reportId;
	private Integer fieldId;
	private String alertDescription;
	private String colourCode;
	private String displayType;
	private String formatCode;
	private String valueTypeCode;
	private Integer sortOrder;
	/**
	 * Declared with the concrete element type so Gson knows which class to build for each posted
	 * filter.
	 */
	private List<FilterLogicModelApplyImpl> logicFilters;

	/**
	 * @param json the format as JSON; its filters become FilterLogicModelApplyImpl objects, with
	 *        no field model or filter bean (as FilterLogicModelApplyImpl.fromJSON reads them)
	 * @return the format, or null for null or empty input
	 */
	public static AdvConditionalFormatModel fromJSON(String json) {
		GsonBuilder builder = new GsonBuilder();
		// Gson cannot build an interface such as ReportFieldModel by itself, so this adapter
		// answers null for every such value instead.
		builder.registerTypeAdapter(ReportFieldModel.class, new JsonDeserializer<ReportFieldModel>() {
			@Override
			public ReportFieldModel deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
				return null;
			}
		});
		builder.registerTypeAdapter(ReportFilterBean.class, new JsonDeserializer<ReportFilterBean>() {
			@Override
			public ReportFilterBean deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
				return null;
			}
		});
		// Null or empty input makes Gson return null; malformed JSON throws JsonSyntaxException, a
		// kind of JsonParseException.
		return builder.create().fromJson(json, AdvConditionalFormatModelSaveImpl.class);
	}

	public AdvConditionalFormatModelSaveImpl() {
	}

	@Override
	public Integer getAlertId() {
		return alertId;
	}

	@Override
	public Integer getReportId() {
		return reportId;
	}

	@Override
	public Integer getFieldId() {
		return fieldId;
	}

	@Override
	public String getAlertDescription() {
		return alertDescription;
	}

	@Override
	public String getColourCode() {
		return colourCode;
	}

	@Override
	public String getDisplayType() {
		return displayType;
	}

	@Override
	public String getFormatCode() {
		return formatCode;
	}

	@Override
	public String getValueTypeCode() {
		return valueTypeCode;
	}

	@Override
	public Integer getSortOrder() {
		return sortOrder;
	}

	@Override
	public List<FilterLogicModel> getLogicFilters() {
		// Returns a fresh copy, empty when no logicFilters key was posted, so callers never get
		// null and changes to the list do not reach this object.
		return logicFilters == null ? new ArrayList<FilterLogicModel>() : new ArrayList<FilterLogicModel>(logicFilters);
	}
}
