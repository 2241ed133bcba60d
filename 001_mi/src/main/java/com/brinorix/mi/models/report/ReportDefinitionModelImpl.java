/*
 * Holds one report's definition as a plain bean filled from JSON: its source and view, fields and
 * filters, sort settings, sub-queries, charts, saved instances, permission and export flags,
 * broadcast state and filter layout. The static fromJSON builds a Gson instance with custom
 * deserializers that choose concrete classes for interface-typed or polymorphic values, then fills
 * every field by reflection, matching keys to field names. The getters implement
 * ReportDefinitionModel. List getters return the stored list itself, cast to interface element
 * types where needed, except getBroadcastList, which copies. Row limits are stored as text and
 * parsed on each read, and setters do no validation.
 */
package com.brinorix.mi.models.report;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.brinorix.mi.models.filter.FilterOutputListModel;
import com.brinorix.mi.models.filter.FilterOutputListModelApplyImpl;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Gson fills instances by reflection, matching each JSON key to a field name exactly as written.
 * Keys with no matching field are ignored, and keys missing from the JSON leave the field at its
 * Java default or at the initializer declared here.
 */
public class ReportDefinitionModelImpl implements ReportDefinitionModel {

	private Integer reportId;
	private String reportName;
	private boolean codisplay;
	private boolean hasRightCodisplay;
	private String drillType;
	private List<String> sourceFilters; //does this need to be a special typed list/map?
	private Integer sourceId;
	private String sourceName;
	private Integer viewId;
	private String viewName;
	private List<ReportFieldModelImpl> fields;
	private List<ReportFieldModelImpl> filters;
	/**
	 * Both row limits are kept as the raw text from the JSON. getEditRowLimit and
	 * getActiveRowLimit turn this text into a number on every call.
	 */
	private String editRowLimit;
	private String activeRowLimit;
	private List<SubQueryDefinitionModel> subQueries;
	private boolean olap;
	private boolean showDuplicateRecords;
	private boolean removeEmptyRows;
	private List<ReportFieldModelImpl> availableSourceFilters;
	private String dataOutputType;
	/**
	 * The ids and directions are two separate arrays. Their getters hand back the stored arrays
	 * themselves, so changes a caller makes to an element show up here.
	 */
	private Integer[] sortFieldIds;
	private String[] sortFieldDirections;
	private Integer sortOverrideFieldId;
	private String sortOverrideDirection;
	private boolean crosstabColumnTotals;
	private boolean crosstabRowTotals;
	private boolean dataPreviewEnabled;
	
	private String editDataRefreshType;
	private boolean parentReportToReplace;
	private String parentReportName;
	private String parentReportModificationDateString;
	
	private boolean drillThroughAllowed;
	private boolean drillDownAllowed;
	private boolean drillAnywhereAllowed;
	private boolean codisplayAllowed;
	private boolean aggregationAllowed;
	private boolean sortAllowed;
	private boolean advancedFunctionAllowed;
	private boolean columnGroupingAllowed;
	private boolean crosstabTotalsAllowed;
	private boolean hideColumnAllowed;
	private boolean totalsAllowed;
	private boolean reportSubQueryCreationAllowed;
	private boolean dataSourceSubQueryCreationAllowed;
	private boolean userSubQueryCreationAllowed;
	private boolean userCreateReportAllowed;
	private boolean userCopyReportAllowed;
	private boolean userDeleteReportAllowed;
	private boolean userEditReportAllowed;
	private boolean userEditViewAllowed;
	private boolean chartsAllowed;
	private boolean calculatedFieldCreationAllowed;
	
	private List<ChartDefinitionModelImpl> charts;
	
	private boolean sqlReport;
	private boolean mdxReport;
	private boolean jasperReport;
	private boolean birtReport;
	private boolean excelReport;
	private boolean ssrsReport;
	private boolean storedProcedure;
	private boolean thirdParty;
	
	/**
	 * This field has a getter but no setter. Within this class, only the reflective fill in
	 * fromJSON gives it a value.
	 */
	private String ssrsReportName;
	
	private boolean csvExportAllowed;
	private boolean docExportAllowed;
	private boolean pdfExportAllowed;
	private boolean xlsExportAllowed;
	private boolean reportDetailsMenuAllowed;
	private boolean annotationsAllowed;
	private boolean hasRelatedReports;
	private boolean tableDisplay;
	private boolean draft;
	private boolean translationImportExportAllowed;
	private boolean bookmarkCreationAllowed;
	private boolean snapshotCreationAllowed;
	private boolean userFavouritesAllowed;
	private boolean userShareAllowed;
	/**
	 * Bookmarks, snapshots and history are declared with the concrete ReportInstanceModelImpl
	 * element type. Gson therefore builds these elements by reflection directly, and the
	 * ReportInstanceModel adapter in fromJSON is not used for them.
	 */
	private List<ReportInstanceModelImpl> bookmarks;
	private List<ReportInstanceModelImpl> snapshots;
	private List<ReportInstanceModelImpl> history;
	private boolean favourite;
	private boolean userBroadcastAllowed;
	private boolean userFtpBroadcastAllowed;
	private boolean userTaskBroadcastAllowed;
	private boolean userSubscribeAllowed;
	private boolean userSubscribed;
	/**
	 * userSubscription and the six broadcast and subscribe flags below it have no setters. Within
	 * this class, only fromJSON sets them.
	 */
	private List<ReportBroadcastModelImpl> broadcastList;
	private ReportBroadcastModelImpl userSubscription;
	private boolean broadcastEnabledForSource;
	private boolean subscribeEnabledForSource;
	private boolean broadcastCanBeEnabledForSource;
	private boolean broadcastEnabledForReport;
	private boolean subscribeEnabledForReport;
	private boolean broadcastCanBeEnabledForReport;
	
	/**
	 * These initializers run through the implicit no-argument constructor, which Gson uses when it
	 * builds the object. As a result, a JSON document without these keys leaves them null or false
	 * rather than unset.
	 */
	private Map<String, Boolean> sectionStatusMap = null;
	private boolean kpiReport;
	private boolean kpiAllowed;
	private String kpiDisallowedMessage;
	private boolean kpiUsedOnKpiDashboardTab;
	private List<ReportConstraintModelImpl> constraintList = null;
	private boolean hasCsvAccess;
	private boolean advConditionalFormatPresent = false;
	private boolean hasValidCharts = false;
	private boolean multiChartEnabled =false;
	
	private boolean relatedReportsAllowed = false;
	private boolean editCsvDataAllowed = false;
	private boolean deleteCsvDataAllowed = false;

	/**
	 * No setter exists for this flag, so it keeps false unless the parsed JSON supplies it.
	 */
	private boolean freehandSqlCalcFieldAllowed = false;
	
	/**
	 * This field is declared with an interface type, which Gson cannot instantiate on its own. It
	 * is filled only through the FilterOutputListModel adapter that fromJSON registers.
	 */
	private FilterOutputListModel outputFilterModel = null;
	/**
	 * Entries in both co-display lists are built by the JSONObject adapter registered in fromJSON,
	 * one JSONObject per array element.
	 */
	private List<JSONObject> coDisplayReports;
	private List<JSONObject> tabbedCoDisplayReports;
	private String localReportRunURL;
	
	private boolean filterOverlay;
	private String filterLocation;
	private boolean autoRefreshingCharts;
	private boolean advancedFuncPromptedParams;
	private boolean historyEnabled;
	private boolean canRefreshHistory;
	private boolean hasUserPromptFilters;
	private String filterWidth;
	
	/**
	 * Builds a new GsonBuilder and Gson on every call, so the adapters registered here apply only
	 * to this parse. A null input returns null. Malformed JSON, or a value of the wrong shape for
	 * a field, raises Gson's JsonSyntaxException, which extends JsonParseException.
	 */
	public static ReportDefinitionModelImpl fromJSON(String json) {
		GsonBuilder gsonBuilder = new GsonBuilder();

		// Picks the concrete sub-query class from the subQueryType value. For example, "UNION" and
		// "UNIONALL" both map to the union class, and each of the three APPEND variants maps to
		// the append class.
		JsonDeserializer<SubQueryDefinitionModel> subQueryDefinitionDeserializer = new JsonDeserializer<SubQueryDefinitionModel>(){
			@Override
			public SubQueryDefinitionModel deserialize(JsonElement jsonObject, Type typeOFT, JsonDeserializationContext context) throws JsonParseException {            
				// The element must be a JSON object with a string-valued subQueryType key. Calling
				// get on a missing key gives null, and getAsString is then invoked on that null.
				String subQueryType = jsonObject.getAsJsonObject().get("subQueryType").getAsString();
				// Matching uses String.equals, so it is case-sensitive. "union" or "Union" matches
				// no branch and ends in the final else.
				if ("UNION".equals(subQueryType) || "UNIONALL".equals(subQueryType)) {
					// A plain Gson is used for each subtype, so any nested values inside a
					// sub-query are read with Gson's defaults rather than the adapters registered
					// in this method.
					return new Gson().fromJson(jsonObject, UnionSubQueryDefinitionModelImpl.class);
				} 
				else if ("MINUS".equals(subQueryType)) {
					return new Gson().fromJson(jsonObject, MinusSubQueryDefinitionModelImpl.class);
				} 
				else if ("INTERSECT".equals(subQueryType)) {
					return new Gson().fromJson(jsonObject, IntersectSubQueryDefinitionModelImpl.class);
				} 
				else if ("APPEND".equals(subQueryType) || "APPENDLEFT".equals(subQueryType) || "APPENDINNER".equals(subQueryType)) {
					return new Gson().fromJson(jsonObject, AppendSubQueryDefinitionModelImpl.class);
				} 
				else {
					// Gson adds whatever the adapter returns to the collection. An unrecognised
					// type therefore leaves a null element at that position in subQueries, and the
					// list length still matches the JSON array.
					return null; //unhandled type
				}
			}
		};  
		
		// Chooses a report field class from two optional boolean keys. Because the result is
		// assigned to a ReportFieldModelImpl variable, both GeoPack classes must be subtypes of
		// ReportFieldModelImpl.
		JsonDeserializer<ReportFieldModelImpl> reportFieldModelDeserializer = new JsonDeserializer<ReportFieldModelImpl>(){
			@Override
			public ReportFieldModelImpl deserialize(JsonElement jsonObject, Type typeOFT, JsonDeserializationContext context) throws JsonParseException {            
				JsonElement packField = jsonObject.getAsJsonObject().get("packField");
				JsonElement aliasField = jsonObject.getAsJsonObject().get("aliasField");
				// An absent key counts as false. The null check covers only an absent key; a key
				// that is present goes through getAsBoolean.
				boolean isPackField = packField != null ? packField.getAsBoolean() : false;
				boolean isAliasField = aliasField != null ? aliasField.getAsBoolean() : false;
				
				ReportFieldModelImpl repField = null;
				// packField is tested first. A field with both packField and aliasField set to
				// true becomes a GeoPackReportFieldModelImpl, and aliasField only matters when
				// packField is false or absent.
				if (isPackField) {
					repField = new Gson().fromJson(jsonObject, GeoPackReportFieldModelImpl.class);
				} else if (isAliasField) {
					repField = new Gson().fromJson(jsonObject, GeoPackAliasReportFieldModelImpl.class);
				} else {
					// Delegating to a plain Gson instead of the context matters here. The context
					// would look up the adapter registered for ReportFieldModelImpl, which is this
					// one, and would re-enter it without end.
					repField = new Gson().fromJson(jsonObject, ReportFieldModelImpl.class);
				}
				return repField;
			}
		}; 
		
		// Hands the element to FilterOutputListModelApplyImpl.fromJson. Every filter output model
		// parsed here is therefore built through that class, whatever the JSON holds.
		JsonDeserializer<FilterOutputListModel> filterOutputFilterModelDeserializerApply = new JsonDeserializer<FilterOutputListModel>(){
			@Override
			public FilterOutputListModel deserialize(JsonElement jsonObject, Type typeOFT, JsonDeserializationContext context) throws JsonParseException {
				// toString writes the parsed element back out as JSON text, so the element is
				// turned into text and then parsed again by the delegate.
				return FilterOutputListModelApplyImpl.fromJson(jsonObject.toString());
			}
		};
		// registerTypeAdapter matches the exact declared type. These adapters apply to fields
		// declared as FilterOutputListModel or SubQueryDefinitionModel, including the element type
		// of the subQueries list, but not to fields declared with an implementing class.
		gsonBuilder.registerTypeAdapter(FilterOutputListModel.class, filterOutputFilterModelDeserializerApply);
		gsonBuilder.registerTypeAdapter(SubQueryDefinitionModel.class, subQueryDefinitionDeserializer);
		
		// Every chart field is built as ChartFieldModelSimpleImpl, with no inspection of the
		// element's content. It applies wherever a value declared as ChartFieldModel is reached
		// during this parse.
		JsonDeserializer<ChartFieldModel> chartFieldModelDeserializer = new JsonDeserializer<ChartFieldModel>(){
			@Override
			public ChartFieldModel deserialize(JsonElement jsonObject, Type typeOFT, JsonDeserializationContext context) throws JsonParseException {
				ChartFieldModel chartField = null;
				chartField = new Gson().fromJson(jsonObject, ChartFieldModelSimpleImpl.class); //all chart field models return simple impl
				
				return chartField;
			}
		};
		
		gsonBuilder.registerTypeAdapter(ChartFieldModel.class, chartFieldModelDeserializer);
		// This registration covers fields, filters and availableSourceFilters, because all three
		// are declared as List<ReportFieldModelImpl>. Each of their elements passes through the
		// packField and aliasField dispatch above.
		gsonBuilder.registerTypeAdapter(ReportFieldModelImpl.class, reportFieldModelDeserializer);
		
		// This adapter serves only values declared with the ReportInstanceModel interface type,
		// because Gson cannot construct an interface by reflection.
		JsonDeserializer<ReportInstanceModel> reportInstanceModelDeserializer = new JsonDeserializer<ReportInstanceModel>(){
			@Override
			public ReportInstanceModel deserialize(JsonElement jsonObject, Type typeOFT, JsonDeserializationContext context) throws JsonParseException {
				return new Gson().fromJson(jsonObject, ReportInstanceModelImpl.class);
			}
		};
		
		gsonBuilder.registerTypeAdapter(ReportInstanceModel.class, reportInstanceModelDeserializer);
		
		// Co-display report entries are kept as JSONObject, so each element is parsed from its
		// JSON text rather than by reflection on the class's internal fields.
		JsonDeserializer<JSONObject> jsonObjectDeserializer = new JsonDeserializer<JSONObject>(){
			@Override
			public JSONObject deserialize(JsonElement jsonObject, Type typeOFT, JsonDeserializationContext context) throws JsonParseException {
				try {
					return new JSONObject(jsonObject.toString());
				} catch (Exception e) {
					// Wrapping the failure in JsonParseException makes a single unparseable
					// co-display entry stop the whole fromJSON call, rather than leaving a gap in
					// the list.
					throw new JsonParseException(e);
				}
			}
		};
		
		gsonBuilder.registerTypeAdapter(JSONObject.class, jsonObjectDeserializer);
		
		
		// create() is called only after every adapter has been registered. The resulting Gson
		// captures the registrations made up to this point, and adapters added to the builder
		// afterwards would not reach it.
		return gsonBuilder.create().fromJson(json, ReportDefinitionModelImpl.class);
	}

	@Override
	public Integer getReportId() {
		return reportId;
	}

	public void setReportId(Integer reportId) {
		this.reportId = reportId;
	}

	@Override
	public boolean isCodisplay() {
		return codisplay;
	}

	public void setCodisplay(boolean codisplay) {
		this.codisplay = codisplay;
	}
	
	/**
	 * Two setters write this field, setHasRighCodisplay and setHasRightCodisplay, and they behave
	 * identically.
	 */
	@Override
	public boolean getHasRightCodisplay() {
		return hasRightCodisplay;
	}

	public void setHasRighCodisplay(boolean hasRightCodisplay) {
		this.hasRightCodisplay = hasRightCodisplay;
	}

	@Override
	public String getDrillType() {
		return drillType;
	}

	public void setDrillType(String drillType) {
		this.drillType = drillType;
	}

	@Override
	public List<String> getSourceFilters() {
		return sourceFilters;
	}

	public void setSourceFilters(List<String> sourceFilters) {
		this.sourceFilters = sourceFilters;
	}

	@Override
	public Integer getSourceId() {
		return sourceId;
	}

	public void setSourceId(Integer sourceId) {
		this.sourceId = sourceId;
	}

	@Override
	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	@Override
	public Integer getViewId() {
		return viewId;
	}

	public void setViewId(Integer viewId) {
		this.viewId = viewId;
	}

	@Override
	public String getViewName() {
		return viewName;
	}

	public void setViewName(String viewName) {
		this.viewName = viewName;
	}

	@Override
	public List<ReportFieldModel> getFields() {
		// The double cast through List<?> reinterprets the stored list without copying it. The
		// caller receives the same object, or null if nothing was set. Anything added through the
		// returned view must still be a ReportFieldModelImpl, since that is the field's real
		// element type.
		return (List<ReportFieldModel>)(List<?>)fields;
	}

	public void setFields(List<ReportFieldModelImpl> fields) {
		this.fields = fields;
	}

	@Override
	public List<ReportFieldModel> getFilters() {
		// Same unchecked view as getFields: no copy is made, and the stored list is returned under
		// the interface element type.
		return (List<ReportFieldModel>)(List<?>)filters;
	}

	public void setFilters(List<ReportFieldModelImpl> filters) {
		this.filters = filters;
	}

	@Override
	public Integer getEditRowLimit() {
		// A missing limit stays null rather than becoming zero, so callers can tell "not set"
		// apart from a limit of 0.
		if (editRowLimit == null) {
			return null;
		}
		try {
			// Integer.valueOf neither trims nor widens. For example, "1000" gives 1000 and "-5"
			// gives -5. "", " 50", "abc" and "3000000000" (beyond the int range) all throw
			// NumberFormatException, which the catch turns into null.
			return Integer.valueOf(editRowLimit);
		} catch (Exception e) {
			return null;
		}
	}

	public void setEditRowLimit(String editRowLimit) {
		this.editRowLimit = editRowLimit;
	}

	@Override
	public Integer getActiveRowLimit() {
		// Follows the same rules as getEditRowLimit: null text gives null, and text that does not
		// parse also gives null.
		if (activeRowLimit == null) {
			return null;
		}
		try {
			return Integer.valueOf(activeRowLimit);
		} catch (Exception e) {
			return null;
		}
	}

	public void setActiveRowLimit(String activeRowLimit) {
		this.activeRowLimit = activeRowLimit;
	}

	@Override
	public boolean isShowDuplicateRecords() {
		return showDuplicateRecords;
	}

	public void setShowDuplicateRecords(boolean showDuplicateRecords) {
		this.showDuplicateRecords = showDuplicateRecords;
	}

	@Override
	public List<ReportFieldModel> getAvailableSourceFilters() {
		// Returns the stored list as an interface-typed view without copying it, just as getFields
		// does.
		return (List<ReportFieldModel>)(List<?>)availableSourceFilters;
	}

	public void setAvailableSourceFilters(
			List<ReportFieldModelImpl> availableSourceFilters) {
		this.availableSourceFilters = availableSourceFilters;
	}

	@Override
	public boolean isDrillThroughAllowed() {
		return drillThroughAllowed;
	}

	public void setDrillThroughAllowed(boolean drillThroughAllowed) {
		this.drillThroughAllowed = drillThroughAllowed;
	}

	@Override
	public boolean isDrillDownAllowed() {
		return drillDownAllowed;
	}

	public void setDrillDownAllowed(boolean drillDownAllowed) {
		this.drillDownAllowed = drillDownAllowed;
	}
	
	@Override
	public boolean isDrillAnywhereAllowed() {
		return drillAnywhereAllowed;
	}

	public void setDrillAnywhereAllowed(boolean drillAnywhereAllowed) {
		this.drillAnywhereAllowed = drillAnywhereAllowed;
	}

	@Override
	public boolean isCodisplayAllowed() {
		return codisplayAllowed;
	}

	public void setCodisplayAllowed(boolean codisplayAllowed) {
		this.codisplayAllowed = codisplayAllowed;
	}

	@Override
	public boolean isAggregationAllowed() {
		return aggregationAllowed;
	}

	public void setAggregationAllowed(boolean aggregationAllowed) {
		this.aggregationAllowed = aggregationAllowed;
	}

	@Override
	public boolean isSortAllowed() {
		return sortAllowed;
	}

	public void setSortAllowed(boolean sortAllowed) {
		this.sortAllowed = sortAllowed;
	}

	@Override
	public boolean isAdvancedFunctionAllowed() {
		return advancedFunctionAllowed;
	}

	public void setAdvancedFunctionAllowed(boolean advancedFunctionAllowed) {
		this.advancedFunctionAllowed = advancedFunctionAllowed;
	}

	@Override
	public boolean isColumnGroupingAllowed() {
		return columnGroupingAllowed;
	}

	public void setColumnGroupingAllowed(boolean columnGroupingAllowed) {
		this.columnGroupingAllowed = columnGroupingAllowed;
	}

	@Override
	public boolean isCrosstabTotalsAllowed() {
		return crosstabTotalsAllowed;
	}

	public void setCrosstabTotalsAllowed(boolean crosstabTotalsAllowed) {
		this.crosstabTotalsAllowed = crosstabTotalsAllowed;
	}

	@Override
	public boolean isHideColumnAllowed() {
		return hideColumnAllowed;
	}

	public void setHideColumnAllowed(boolean hideColumnAllowed) {
		this.hideColumnAllowed = hideColumnAllowed;
	}

	@Override
	public boolean isTotalsAllowed() {
		return totalsAllowed;
	}

	public void setTotalsAllowed(boolean totalsAllowed) {
		this.totalsAllowed = totalsAllowed;
	}

	@Override
	public String getDataOutputType() {
		return dataOutputType;
	}

	public void setDataOutputType(String dataOutputType) {
		this.dataOutputType = dataOutputType;
	}

	@Override
	public Integer[] getSortFieldIds() {
		return sortFieldIds;
	}

	public void setSortFieldIds(Integer[] sortFieldIds) {
		this.sortFieldIds = sortFieldIds;
	}

	@Override
	public String[] getSortFieldDirections() {
		return sortFieldDirections;
	}

	public void setSortFieldDirections(String[] sortFieldDirections) {
		this.sortFieldDirections = sortFieldDirections;
	}

	@Override
	public boolean isOlap() {
		return olap;
	}

	public void setOlap(boolean olap) {
		this.olap = olap;
	}

	@Override
	public List<SubQueryDefinitionModel> getSubQueries() {
		// The list may contain null elements for sub-query types that fromJSON did not recognise.
		return subQueries;
	}

	public void setSubQueries(List<SubQueryDefinitionModel> subQueries) {
		this.subQueries = subQueries;
	}

	@Override
	public boolean isReportSubQueryCreationAllowed() {
		return reportSubQueryCreationAllowed;
	}

	public void setReportSubQueryCreationAllowed(
			boolean reportSubQueryCreationAllowed) {
		this.reportSubQueryCreationAllowed = reportSubQueryCreationAllowed;
	}

	@Override
	public boolean isUserSubQueryCreationAllowed() {
		return userSubQueryCreationAllowed;
	}

	public void setUserSubQueryCreationAllowed(boolean userSubQueryCreationAllowed) {
		this.userSubQueryCreationAllowed = userSubQueryCreationAllowed;
	}

	@Override
	public boolean isDataSourceSubQueryCreationAllowed() {
		return dataSourceSubQueryCreationAllowed;
	}

	public void setDataSourceSubQueryCreationAllowed(
			boolean dataSourceSubQueryCreationAllowed) {
		this.dataSourceSubQueryCreationAllowed = dataSourceSubQueryCreationAllowed;
	}

	@Override
	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	@Override
	public boolean isCrosstabColumnTotals() {
		return crosstabColumnTotals;
	}

	public void setCrosstabColumnTotals(boolean crosstabColumnTotals) {
		this.crosstabColumnTotals = crosstabColumnTotals;
	}

	@Override
	public boolean isCrosstabRowTotals() {
		return crosstabRowTotals;
	}

	public void setCrosstabRowTotals(boolean crosstabRowTotals) {
		this.crosstabRowTotals = crosstabRowTotals;
	}

	@Override
	public List<ChartDefinitionModel> getCharts() {
		// This is an unchecked view of the stored chart list. The list is shared with the caller,
		// not copied.
		return (List<ChartDefinitionModel>)(List<?>)charts;
	}

	public void setCharts(List<ChartDefinitionModelImpl> charts) {
		this.charts = charts;
	}

	@Override
	public String getEditDataRefreshType() {
		return editDataRefreshType;
	}

	public void setEditDataRefreshType(String editDataRefreshType) {
		this.editDataRefreshType = editDataRefreshType;
	}

	@Override
	public boolean isUserDeleteReportAllowed() {
		return userDeleteReportAllowed;
	}

	public void setUserDeleteReportAllowed(boolean userDeleteReportAllowed) {
		this.userDeleteReportAllowed = userDeleteReportAllowed;
	}

	@Override
	public boolean isUserCreateReportAllowed() {
		return userCreateReportAllowed;
	}

	public void setUserCreateReportAllowed(boolean userCreateReportAllowed) {
		this.userCreateReportAllowed = userCreateReportAllowed;
	}

	@Override
	public boolean isUserCopyReportAllowed() {
		return userCopyReportAllowed;
	}

	public void setUserCopyReportAllowed(boolean userCopyReportAllowed) {
		this.userCopyReportAllowed = userCopyReportAllowed;
	}

	@Override
	public boolean isUserEditReportAllowed() {
		return userEditReportAllowed;
	}

	public void setUserEditReportAllowed(boolean userEditReportAllowed) {
		this.userEditReportAllowed = userEditReportAllowed;
	}

	@Override
	public boolean isParentReportToReplace() {
		return parentReportToReplace;
	}

	public void setParentReportToReplace(boolean parentReportToReplace) {
		this.parentReportToReplace = parentReportToReplace;
	}

	@Override
	public String getParentReportModificationDateString() {
		return parentReportModificationDateString;
	}

	public void setParentReportModificationDateString(
			String parentReportModificationDateString) {
		this.parentReportModificationDateString = parentReportModificationDateString;
	}

	@Override
	public String getParentReportName() {
		return parentReportName;
	}

	public void setParentReportName(String parentReportName) {
		this.parentReportName = parentReportName;
	}

	@Override
	public boolean isSqlReport() {
		return sqlReport;
	}

	public void setSqlReport(boolean sqlReport) {
		this.sqlReport = sqlReport;
	}

	@Override
	public boolean isJasperReport() {
		return jasperReport;
	}

	public void setJasperReport(boolean jasperReport) {
		this.jasperReport = jasperReport;
	}

	@Override
	public boolean isBirtReport() {
		return birtReport;
	}

	public void setBirtReport(boolean birtReport) {
		this.birtReport = birtReport;
	}

	@Override
	public boolean isExcelReport() {
		return excelReport;
	}

	public void setExcelReport(boolean excelReport) {
		this.excelReport = excelReport;
	}

	@Override
	public boolean isSsrsReport() {
		return ssrsReport;
	}

	public void setSsrsReport(boolean ssrsReport) {
		this.ssrsReport = ssrsReport;
	}

	@Override
	public String getSsrsReportName() {
		return ssrsReportName;
	}

	@Override
	public boolean isRemoveEmptyRows() {
		return removeEmptyRows;
	}

	public void setRemoveEmptyRows(boolean removeEmptyRows) {
		this.removeEmptyRows = removeEmptyRows;
	}

	@Override
	public boolean isChartsAllowed() {
		return chartsAllowed;
	}

	public void setChartsAllowed(boolean chartsAllowed) {
		this.chartsAllowed = chartsAllowed;
	}

	@Override
	public boolean isStoredProcedure() {
		return storedProcedure;
	}

	public void setStoredProcedure(boolean storedProcedure) {
		this.storedProcedure = storedProcedure;
	}

	@Override
	public boolean isMdxReport() {
		return mdxReport;
	}

	public void setMdxReport(boolean mdxReport) {
		this.mdxReport = mdxReport;
	}

	@Override
	public boolean isThirdParty() {
		return thirdParty;
	}

	public void setThirdParty(boolean thirdParty) {
		this.thirdParty = thirdParty;
	}

	@Override
	public boolean isCsvExportAllowed() {
		return csvExportAllowed;
	}

	public void setCsvExportAllowed(boolean csvExportAllowed) {
		this.csvExportAllowed = csvExportAllowed;
	}

	@Override
	public boolean isDocExportAllowed() {
		return docExportAllowed;
	}

	public void setDocExportAllowed(boolean docExportAllowed) {
		this.docExportAllowed = docExportAllowed;
	}

	@Override
	public boolean isPdfExportAllowed() {
		return pdfExportAllowed;
	}

	public void setPdfExportAllowed(boolean pdfExportAllowed) {
		this.pdfExportAllowed = pdfExportAllowed;
	}

	@Override
	public boolean isXlsExportAllowed() {
		return xlsExportAllowed;
	}

	public void setXlsExportAllowed(boolean xlsExportAllowed) {
		this.xlsExportAllowed = xlsExportAllowed;
	}

	@Override
	public boolean isReportDetailsMenuAllowed() {
		return reportDetailsMenuAllowed;
	}

	public void setReportDetailsMenuAllowed(boolean reportDetailsMenuAllowed) {
		this.reportDetailsMenuAllowed = reportDetailsMenuAllowed;
	}

	public void setHasRightCodisplay(boolean hasRightCodisplay) {
		this.hasRightCodisplay = hasRightCodisplay;
	}

	@Override
	public boolean isAnnotationsAllowed() {
		return annotationsAllowed;
	}

	public void setAnnotationsAllowed(boolean annotationsAllowed) {
		this.annotationsAllowed = annotationsAllowed;
	}

	@Override
	public boolean isCalculatedFieldCreationAllowed() {
		return calculatedFieldCreationAllowed;
	}

	public void setCalculatedFieldCreationAllowed(
			boolean calculatedFieldCreationAllowed) {
		this.calculatedFieldCreationAllowed = calculatedFieldCreationAllowed;
	}
	
	@Override
	public boolean getHasRelatedReports() {
		return hasRelatedReports;
	}

	public void setHasRelatedReports(boolean hasRelatedReports) {
		this.hasRelatedReports = hasRelatedReports;
	}
	
	@Override
	public boolean isTableDisplay() {
		return tableDisplay;
	}

	public void setTableDisplay(boolean tableDisplay) {
		this.tableDisplay = tableDisplay;
	}

	@Override
	public boolean isDraft() {
		return draft;
	}

	public void setDraft(boolean draft) {
		this.draft = draft;
	}

	@Override
	public boolean isTranslationImportExportAllowed() {
		return translationImportExportAllowed;
	}

	public void setTranslationImportExportAllowed(
			boolean translationImportExportAllowed) {
		this.translationImportExportAllowed = translationImportExportAllowed;
	}

	@Override
	public boolean isBookmarkCreationAllowed() {
		return bookmarkCreationAllowed;
	}

	public void setBookmarkCreationAllowed(boolean bookmarkCreationAllowed) {
		this.bookmarkCreationAllowed = bookmarkCreationAllowed;
	}

	@Override
	public boolean isSnapshotCreationAllowed() {
		return snapshotCreationAllowed;
	}

	public void setSnapshotCreationAllowed(boolean snapshotCreationAllowed) {
		this.snapshotCreationAllowed = snapshotCreationAllowed;
	}

	@Override
	public boolean isUserFavouritesAllowed() {
		return userFavouritesAllowed;
	}

	public void setUserFavouritesAllowed(boolean userFavouritesAllowed) {
		this.userFavouritesAllowed = userFavouritesAllowed;
	}

	@Override
	public boolean isUserShareAllowed() {
		return userShareAllowed;
	}

	public void setUserShareAllowed(boolean userShareAllowed) {
		this.userShareAllowed = userShareAllowed;
	}

	@Override
	public List<ReportInstanceModel> getBookmarks() {
		// Returns the stored list as a view with the interface element type. Snapshots and history
		// use the same approach.
		return (List<ReportInstanceModel>)(List<?>)bookmarks;
	}

	public void setBookmarks(List<ReportInstanceModelImpl> bookmarks) {
		this.bookmarks = bookmarks;
	}

	@Override
	public List<ReportInstanceModel> getSnapshots() {
		return (List<ReportInstanceModel>)(List<?>)snapshots;
	}

	public void setSnapshots(List<ReportInstanceModelImpl> snapshots) {
		this.snapshots = snapshots;
	}

	@Override
	public boolean isFavourite() {
		return favourite;
	}

	public void setFavourite(boolean favourite) {
		this.favourite = favourite;
	}

	@Override
	public boolean isUserBroadcastAllowed() {
		return userBroadcastAllowed;
	}

	public void setUserBroadcastAllowed(boolean userBroadcastAllowed) {
		this.userBroadcastAllowed = userBroadcastAllowed;
	}

	@Override
	public boolean isUserSubscribeAllowed() {
		return userSubscribeAllowed;
	}

	public void setUserSubscribeAllowed(boolean userSubscribeAllowed) {
		this.userSubscribeAllowed = userSubscribeAllowed;
	}

	@Override
	public boolean isUserSubscribed() {
		return userSubscribed;
	}

	public void setUserSubscribed(boolean userSubscribed) {
		this.userSubscribed = userSubscribed;
	}

	@Override
	public List<ReportBroadcastModel> getBroadcastList() {
		// Unlike the cast-based getters, this one builds a new ArrayList on every call. Adding to
		// or removing from the result does not change broadcastList, but the elements themselves
		// are shared.
		List<ReportBroadcastModel> returnList = new ArrayList<ReportBroadcastModel>();
		// The enhanced for loop needs broadcastList to be non-null. It is null whenever neither
		// the JSON nor setBroadcastList has supplied it.
		for (ReportBroadcastModelImpl rbmi : broadcastList) {
			returnList.add(rbmi);
		}
		return returnList;
	}

	public void setBroadcastList(List<ReportBroadcastModelImpl> broadcastList) {
		this.broadcastList = broadcastList;
	}

	@Override
	public ReportBroadcastModel getUserSubscription() {
		return userSubscription;
	}

	@Override
	public boolean isUserFtpBroadcastAllowed() {
		return userFtpBroadcastAllowed;
	}

	public void setUserFtpBroadcastAllowed(boolean userFtpBroadcastAllowed) {
		this.userFtpBroadcastAllowed = userFtpBroadcastAllowed;
	}

	@Override
	public boolean isUserEditViewAllowed() {
		return userEditViewAllowed;
	}

	public void setUserEditViewAllowed(boolean userEditViewAllowed) {
		this.userEditViewAllowed = userEditViewAllowed;
	}

	@Override
	public Map<String, Boolean> getSectionStatusMap() {
		// Starts as null and stays null unless the JSON or setSectionStatusMap supplies a map. The
		// map is returned as stored.
		return sectionStatusMap;
	}

	public void setSectionStatusMap(Map<String, Boolean> sectionStatusMap) {
		this.sectionStatusMap = sectionStatusMap;
	}

	@Override
	public boolean isKpiReport() {
		return kpiReport;
	}

	public void setKpiReport(boolean kpiReport) {
		this.kpiReport = kpiReport;
	}

	@Override
	public boolean isKpiAllowed() {
		return kpiAllowed;
	}

	public void setKpiAllowed(boolean kpiAllowed) {
		this.kpiAllowed = kpiAllowed;
	}

	@Override
	public String getKpiDisallowedMessage() {
		return kpiDisallowedMessage;
	}

	public void setKpiDisallowedMessage(String kpiDisallowedMessage) {
		this.kpiDisallowedMessage = kpiDisallowedMessage;
	}

	@Override
	public boolean getHasCsvAccess() {
		return hasCsvAccess;
	}

	public void setHasCsvAccess(boolean hasCsvAccess) {
		this.hasCsvAccess = hasCsvAccess;
	}
	
	@Override
	public List<ReportConstraintModel> getConstraintList() {
		// Returns an interface-typed view over the same list as the field. The value is null
		// unless constraints were supplied.
		return (List<ReportConstraintModel>)(List<?>)constraintList;
	}

	public void setConstraintList(List<ReportConstraintModelImpl> constraintList) {
		this.constraintList = constraintList;
	}

	@Override
	public boolean isKpiUsedOnKpiDashboardTab() {
		return kpiUsedOnKpiDashboardTab;
	}

	public void setKpiUsedOnKpiDashboardTab(boolean kpiUsedOnKpiDashboardTab) {
		this.kpiUsedOnKpiDashboardTab = kpiUsedOnKpiDashboardTab;
	}

	@Override
	public boolean isAdvConditionalFormatPresent() {
		return advConditionalFormatPresent;
	}

	public void setAdvConditionalFormatPresent(boolean advConditionalFormatPresent) {
		this.advConditionalFormatPresent = advConditionalFormatPresent;
	}

	@Override
	public boolean isHasValidCharts() {
		return hasValidCharts;
	}

	public void setHasValidCharts(boolean hasValidCharts) {
		this.hasValidCharts = hasValidCharts;
	}

	@Override
	public boolean isRelatedReportsAllowed() {
		return relatedReportsAllowed;
	}

	public void setRelatedReportsAllowed(boolean relatedReportsAllowed) {
		this.relatedReportsAllowed = relatedReportsAllowed;
	}

	@Override
	public boolean isDataPreviewEnabled() {
		return dataPreviewEnabled;
	}

	public void setDataPreviewEnabled(boolean dataPreviewEnabled) {
		this.dataPreviewEnabled = dataPreviewEnabled;
	}

	@Override
	public boolean isEditCsvDataAllowed() {
		return editCsvDataAllowed;
	}

	public void setEditCsvDataAllowed(boolean editCsvDataAllowed) {
		this.editCsvDataAllowed = editCsvDataAllowed;
	}

	@Override
	public boolean isDeleteCsvDataAllowed() {
		return deleteCsvDataAllowed;
	}

	public void setDeleteCsvDataAllowed(boolean deleteCsvDataAllowed) {
		this.deleteCsvDataAllowed = deleteCsvDataAllowed;
	}

	@Override
	public boolean isFreehandSqlCalcFieldAllowed() {
		return freehandSqlCalcFieldAllowed;
	}

	@Override
	public FilterOutputListModel getOutputFilterModel() {
		// Holds whatever the FilterOutputListModel adapter built during fromJSON, or null when the
		// key was absent. No setter exists.
		return outputFilterModel;
	}

	@Override
	public List<JSONObject> getCoDisplayReports() {
		// The JSONObject entries are shared, not copied, so changes the caller makes to them are
		// visible through this model.
		return coDisplayReports;
	}

	public void setCoDisplayReports(List<JSONObject> coDisplayReports) {
		this.coDisplayReports = coDisplayReports;
	}
	
	@Override
	public List<JSONObject> getTabbedCoDisplayReports() {
		return tabbedCoDisplayReports;
	}

	public void setTabbedCoDisplayReports(List<JSONObject> tabbedCoDisplayReports) {
		this.tabbedCoDisplayReports = tabbedCoDisplayReports;
	}

	@Override
	public String getLocalReportRunURL() {
		return localReportRunURL;
	}

	public void setLocalReportRunURL(String localReportRunURL) {
		this.localReportRunURL = localReportRunURL;
	}

	@Override
	public boolean isMultiChartEnabled() {
		return multiChartEnabled;
	}

	public void setMultiChartEnabled(boolean multiChartEnabled) {
		this.multiChartEnabled = multiChartEnabled;
	}

	@Override
	public Integer getSortOverrideFieldId() {
		return sortOverrideFieldId;
	}

	public void setSortOverrideFieldId(Integer sortOverrideFieldId) {
		this.sortOverrideFieldId = sortOverrideFieldId;
	}

	@Override
	public String getSortOverrideDirection() {
		return sortOverrideDirection;
	}

	public void setSortOverrideDirection(String sortOverrideDirection) {
		this.sortOverrideDirection = sortOverrideDirection;
	}

	@Override
	public boolean isFilterOverlay() {
		return filterOverlay;
	}

	public void setFilterOverlay(boolean filterOverlay) {
		this.filterOverlay = filterOverlay;
	}

	@Override
	public String getFilterLocation() {
		return filterLocation;
	}
	
	public void setFilterLocation(String filterLocation) {
		this.filterLocation = filterLocation;
	}

	public void setAutoRefreshingCharts(boolean autoRefreshingCharts) {
		this.autoRefreshingCharts = autoRefreshingCharts;
	}

	@Override
	public boolean isAutoRefreshingCharts() {
		return autoRefreshingCharts;
	}

	@Override
	public boolean isAdvancedFuncPromptedParams() {
		return advancedFuncPromptedParams;
	}
	
	public void setAdvancedFuncPromptedParams(boolean advancedFuncPromptedParams) {
		this.advancedFuncPromptedParams = advancedFuncPromptedParams;
	}
	
	@Override
	public boolean isHistoryEnabled() {
		return historyEnabled;
	}

	public void setHistoryEnabled(boolean historyEnabled) {
		this.historyEnabled = historyEnabled;
	}

	@Override
	public boolean isCanRefreshHistory() {
		return canRefreshHistory;
	}

	public void setCanRefreshHistory(boolean canRefreshHistory) {
		this.canRefreshHistory = canRefreshHistory;
	}

	@Override
	public List<ReportInstanceModel> getHistory() {
		// history has no setter in this class. Its content comes only from fromJSON, and it is
		// null when the JSON omits it.
		return (List<ReportInstanceModel>)(List<?>)history;
	}

	@Override
	public boolean isUserTaskBroadcastAllowed() {
		return userTaskBroadcastAllowed;
	}

	public void setUserTaskBroadcastAllowed(boolean userTaskBroadcastAllowed) {
		this.userTaskBroadcastAllowed = userTaskBroadcastAllowed;
	}

	@Override
	public boolean isBroadcastCanBeEnabledForReport() {
		return broadcastCanBeEnabledForReport;
	}

	@Override
	public boolean isBroadcastCanBeEnabledForSource() {
		return broadcastCanBeEnabledForSource;
	}

	@Override
	public boolean isBroadcastEnabledForReport() {
		return broadcastEnabledForReport;
	}

	@Override
	public boolean isBroadcastEnabledForSource() {
		return broadcastEnabledForSource;
	}

	@Override
	public boolean isSubscribeEnabledForReport() {
		return subscribeEnabledForReport;
	}

	@Override
	public boolean isSubscribeEnabledForSource() {
		return subscribeEnabledForSource;
	}

	@Override
	public boolean isHasUserPromptFilters() {
		return hasUserPromptFilters;
	}

	public void setHasUserPromptFilters(boolean hasUserPromptFilters) {
		this.hasUserPromptFilters = hasUserPromptFilters;
	}

	@Override
	public String getFilterWidth() {
		// The width is kept as the raw string from the JSON, with no parsing or unit handling in
		// this class.
		return filterWidth;
	}

	public void setFilterWidth(String filterWidth) {
		this.filterWidth = filterWidth;
	}

}
