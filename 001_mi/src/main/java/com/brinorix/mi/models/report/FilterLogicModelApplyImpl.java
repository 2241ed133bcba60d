/*
 * A flat, serializable FilterLogicModel whose values come from a JSON string instead of live
 * report beans. fromJSON configures Gson so that the two object-typed members, ReportFieldModel
 * and ReportFilterBean, always come out null, and every other member is filled from the JSON key
 * with the same name. Callers that need those two objects attach them afterwards with
 * setFieldModel and setReportFilterBean. After that, the instance is a plain holder: each getter
 * returns its field unchanged, and each setter overwrites it.
 */
package com.brinorix.mi.models.report;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.brinorix.mi.data.ReportFilterBean;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * FilterLogicModel object for applying to a Report
 *
 */
public class FilterLogicModelApplyImpl implements FilterLogicModel 
{
	// Attributes set when serialized as JSON
	private Integer reportId;
	/**
	 * Gson matches JSON members to fields by field name. An absent member leaves an Integer or
	 * String field null and a boolean field false, so a missing "userPrompt", for example, reads
	 * as false.
	 */
	private Integer filterId;
	private Integer fieldId;
	private String whereClauseOperator;
	private String columnOperator;
	private String filterPosition;
	private String valueOne;
	private String valueTwo;
	private String valueDisplay;
	private boolean userPrompt;
	private Integer compareFieldId;
	/**
	 * indent and nextIndent are the only fields whose setters are part of the FilterLogicModel
	 * interface, so callers can adjust them through the interface after parsing.
	 */
	private Integer indent;
	private Integer nextIndent;
	private boolean parameter;
	private boolean viewLevelFilter;
	private boolean firstViewLevelFilterInGroup;
	/**
	 * Gson builds these lists from the generic field types, so each element becomes a CustomValue
	 * whose value is read as a String here and as an Integer in comparableFields.
	 */
	public ArrayList<CustomValue<String>> operations;
	private ArrayList<CustomValue<Integer>> comparableFields;
	private boolean sqlReport;
	private boolean storedProcedure;
	private boolean olapReport;
	private boolean thirdPartyReport;
	private boolean mdxReport;
	private Integer linkFilterId;
	private boolean showUserPrompt;
	private boolean calculatedFilter;
	private boolean thirdPartyFilter;
	
	// Attributes (objects) set when creating the model
	private ReportFieldModel fieldModel;
	/**
	 * Neither object field is ever populated by fromJSON, because the adapters registered there
	 * return null for these types; both stay null until their setters are called.
	 */
	private ReportFilterBean reportFilterBean;
	
	/**
	 * FilterLogicModel from JSON string
	 * @param json String
	 * @return FilterLogicModel prototype object
	 */
	public static FilterLogicModel fromJSON(String json)
	{
		// A new builder, and so a new Gson instance, is created on every call; nothing is cached
		// between parses.
		GsonBuilder builder = new GsonBuilder();
		// This adapter discards whatever JSON element appears for a ReportFieldModel and yields
		// null, so a "fieldModel" member in the input has no effect.
		JsonDeserializer deser = new JsonDeserializer<ReportFieldModel>() {
			  @Override
			  public ReportFieldModel deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException
			  {
				return null;    
			  }
			};
		// This does the same for ReportFilterBean: any "reportFilterBean" member in the JSON is
		// replaced by null.
		JsonDeserializer deser2 = new JsonDeserializer<ReportFilterBean>()
		{
			@Override
			public ReportFilterBean deserialize(JsonElement element, Type type, JsonDeserializationContext context)
					throws JsonParseException {
				return null;
			}
		};
	    // The adapters must be registered before create(), because a Gson instance cannot be
	    // reconfigured once it is built.
	    builder.registerTypeAdapter(ReportFieldModel.class, deser);
	    builder.registerTypeAdapter(ReportFilterBean.class, deser2);
	    Gson gson = builder.create();
		// Parses into the concrete class and returns it as the interface. Gson returns null for
		// null or empty input and throws a JsonParseException subtype on malformed JSON.
		FilterLogicModel logicModel = gson.fromJson(json, FilterLogicModelApplyImpl.class);
		return logicModel;
	}
	
	@Override
	public Integer getReportId() {
		return reportId;
	}
	public void setReportId(Integer reportId) {
		this.reportId = reportId;
	}
	@Override
	public Integer getFilterId() {
		return filterId;
	}
	public void setFilterId(Integer filterId) {
		this.filterId = filterId;
	}
	@Override
	public Integer getFieldId() {
		return fieldId;
	}
	public void setFieldId(Integer fieldId) {
		this.fieldId = fieldId;
	}
	@Override
	public String getWhereClauseOperator() {
		return whereClauseOperator;
	}
	public void setWhereClauseOperator(String whereClauseOperator) {
		this.whereClauseOperator = whereClauseOperator;
	}
	@Override
	public String getColumnOperator() {
		return columnOperator;
	}
	public void setColumnOperator(String columnOperator) {
		this.columnOperator = columnOperator;
	}
	@Override
	public String getFilterPosition() {
		return filterPosition;
	}
	public void setFilterPosition(String filterPosition) {
		this.filterPosition = filterPosition;
	}
	@Override
	public ReportFieldModel getFieldModel() {
		// Returns null for any instance produced by fromJSON unless setFieldModel was called
		// afterwards.
		return fieldModel;
	}
	public void setFieldModel(ReportFieldModel fieldModel) {
		this.fieldModel = fieldModel;
	}
	@Override
	public ReportFilterBean getReportFilterBean() {
		return reportFilterBean;
	}
	public void setReportFilterBean(ReportFilterBean reportFilterBean) {
		this.reportFilterBean = reportFilterBean;
	}
	@Override
	public String getValueOne() {
		return valueOne;
	}
	public void setValueOne(String valueOne) {
		this.valueOne = valueOne;
	}
	@Override
	public String getValueTwo() {
		return valueTwo;
	}
	public void setValueTwo(String valueTwo) {
		this.valueTwo = valueTwo;
	}
	@Override
	public String getValueDisplay() {
		return valueDisplay;
	}
	public void setValueDisplay(String valueDisplay) {
		this.valueDisplay = valueDisplay;
	}
	@Override
	public boolean isUserPrompt() {
		return userPrompt;
	}
	public void setUserPrompt(boolean userPrompt) {
		this.userPrompt = userPrompt;
	}
	@Override
	public Integer getCompareFieldId() {
		return compareFieldId;
	}
	public void setCompareFieldId(Integer compareFieldId) {
		this.compareFieldId = compareFieldId;
	}
	@Override
	public Integer getIndent() {
		return indent;
	}
	@Override
	public void setIndent(Integer indent) {
		this.indent = indent;
	}
	@Override
	public Integer getNextIndent() {
		return nextIndent;
	}
	@Override
	public void setNextIndent(Integer nextIndent) {
		this.nextIndent = nextIndent;
	}
	@Override
	public boolean isParameter() {
		return parameter;
	}
	public void setParameter(boolean parameter) {
		this.parameter = parameter;
	}
	@Override
	public boolean isViewLevelFilter() {
		return viewLevelFilter;
	}
	public void setViewLevelFilter(boolean viewLevelFilter) {
		this.viewLevelFilter = viewLevelFilter;
	}
	@Override
	public boolean isFirstViewLevelFilterInGroup() {
		return firstViewLevelFilterInGroup;
	}
	public void setFirstViewLevelFilterInGroup(boolean firstViewLevelFilterInGroup) {
		this.firstViewLevelFilterInGroup = firstViewLevelFilterInGroup;
	}
	@Override
	public ArrayList<CustomValue<String>> getOperations() {
		return operations;
	}
	public void setOperations(ArrayList<CustomValue<String>> operations) {
		this.operations = operations;
	}
	@Override
	public ArrayList<CustomValue<Integer>> getComparableFields() {
		return comparableFields;
	}
	public void setComparableFields(ArrayList<CustomValue<Integer>> comparableFields) {
		this.comparableFields = comparableFields;
	}
	@Override
	public boolean isSqlReport() {
		return sqlReport;
	}
	public void setSqlReport(boolean sqlReport) {
		this.sqlReport = sqlReport;
	}
	@Override
	public boolean isStoredProcedure() {
		return storedProcedure;
	}
	public void setStoredProcedure(boolean storedProcedure) {
		this.storedProcedure = storedProcedure;
	}
	@Override
	public boolean isOlapReport() {
		return olapReport;
	}
	public void setOlapReport(boolean olapReport) {
		this.olapReport = olapReport;
	}
	@Override
	public boolean isThirdPartyReport() {
		return thirdPartyReport;
	}
	public void setThirdPartyReport(boolean thirdPartyReport) {
		this.thirdPartyReport = thirdPartyReport;
	}
	@Override
	public boolean isMdxReport() {
		return mdxReport;
	}
	public void setMdxReport(boolean mdxReport) {
		this.mdxReport = mdxReport;
	}
	@Override
	public Integer getLinkFilterId() {
		return linkFilterId;
	}
	public void setLinkFilterId(Integer linkFilterId) {
		this.linkFilterId = linkFilterId;
	}
	@Override
	public boolean isShowUserPrompt() {
		return showUserPrompt;
	}
	public void setShowUserPrompt(boolean showUserPrompt) {
		this.showUserPrompt = showUserPrompt;
	}
	@Override
	public boolean isCalculatedFilter() {
		return calculatedFilter;
	}
	public void setCalculatedFilter(boolean calculatedFilter) {
		this.calculatedFilter = calculatedFilter;
	}
	@Override
	public boolean isThirdPartyFilter() {
		return thirdPartyFilter;
	}
	public void setThirdPartyFilter(boolean thirdPartyFilter) {
		this.thirdPartyFilter = thirdPartyFilter;
	}

}
