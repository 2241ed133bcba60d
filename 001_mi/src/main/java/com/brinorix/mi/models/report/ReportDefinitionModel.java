/*
 * Declares, as getters only, what the report builder reads about one report: its identity, source
 * and view, field and filter lists, sort settings, sub queries and charts. It also covers the many
 * flags for what the user may do, the bookmark, snapshot and history lists, broadcasts and
 * subscriptions, and view constraints. With no setters, a reader cannot change a definition
 * through this type. Items are returned as the other report models, such as ReportFieldModel,
 * ReportBroadcastModel and ReportConstraintModel.
 */
package com.brinorix.mi.models.report;

import com.brinorix.mi.models.filter.FilterOutputListModel;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Definition of a report as the report builder shows and edits it: source, view, fields, filters, sub queries, charts and what the user may do with it.
 */
public interface ReportDefinitionModel {
	public Integer getReportId();

	public boolean isCodisplay();

	/**
	 * This boolean uses a get prefix while isCodisplay uses is. Under JavaBeans naming it is read
	 * as the property hasRightCodisplay, not rightCodisplay.
	 */
	public boolean getHasRightCodisplay();

	public String getDrillType();

	public List<String> getSourceFilters();

	public Integer getSourceId();

	public String getSourceName();

	public Integer getViewId();

	public String getViewName();

	/**
	 * Fields, filters and available source filters share the ReportFieldModel type, so one field
	 * model serves output columns, applied filters and the filters a source offers.
	 */
	public List<ReportFieldModel> getFields();

	public List<ReportFieldModel> getFilters();

	public Integer getEditRowLimit();

	public Integer getActiveRowLimit();

	public boolean isShowDuplicateRecords();

	public List<ReportFieldModel> getAvailableSourceFilters();

	public boolean isDrillThroughAllowed();

	public boolean isDrillDownAllowed();

	public boolean isDrillAnywhereAllowed();

	public boolean isCodisplayAllowed();

	public boolean isAggregationAllowed();

	public boolean isSortAllowed();

	public boolean isAdvancedFunctionAllowed();

	public boolean isColumnGroupingAllowed();

	public boolean isCrosstabTotalsAllowed();

	public boolean isHideColumnAllowed();

	public boolean isTotalsAllowed();

	public String getDataOutputType();

	public Integer[] getSortFieldIds();

	public String[] getSortFieldDirections();

	public boolean isOlap();

	public List<SubQueryDefinitionModel> getSubQueries();

	public boolean isReportSubQueryCreationAllowed();

	public boolean isUserSubQueryCreationAllowed();

	public boolean isDataSourceSubQueryCreationAllowed();

	public String getReportName();

	public boolean isCrosstabColumnTotals();

	public boolean isCrosstabRowTotals();

	public List<ChartDefinitionModel> getCharts();

	public String getEditDataRefreshType();

	public boolean isUserDeleteReportAllowed();

	public boolean isUserCreateReportAllowed();

	public boolean isUserCopyReportAllowed();

	public boolean isUserEditReportAllowed();

	public boolean isParentReportToReplace();

	public String getParentReportModificationDateString();

	public String getParentReportName();

	public boolean isSqlReport();

	public boolean isJasperReport();

	public boolean isBirtReport();

	public boolean isExcelReport();

	public boolean isSsrsReport();

	public String getSsrsReportName();

	public boolean isRemoveEmptyRows();

	public boolean isChartsAllowed();

	public boolean isStoredProcedure();

	public boolean isMdxReport();

	public boolean isThirdParty();

	public boolean isCsvExportAllowed();

	public boolean isDocExportAllowed();

	public boolean isPdfExportAllowed();

	public boolean isXlsExportAllowed();

	public boolean isReportDetailsMenuAllowed();

	public boolean isAnnotationsAllowed();

	public boolean isCalculatedFieldCreationAllowed();

	public boolean getHasRelatedReports();

	public boolean isTableDisplay();

	public boolean isDraft();

	public boolean isTranslationImportExportAllowed();

	public boolean isBookmarkCreationAllowed();

	public boolean isSnapshotCreationAllowed();

	public boolean isUserFavouritesAllowed();

	public boolean isUserShareAllowed();

	/**
	 * Bookmarks, snapshots and history entries all use ReportInstanceModel, so one item type
	 * covers the three kinds of saved instance.
	 */
	public List<ReportInstanceModel> getBookmarks();

	public List<ReportInstanceModel> getSnapshots();

	public boolean isFavourite();

	public boolean isUserBroadcastAllowed();

	public boolean isUserSubscribeAllowed();

	public boolean isUserSubscribed();

	/**
	 * Broadcasts and personal subscriptions come back in the same ReportBroadcastModel form, where
	 * isSubscription tells them apart. getUserSubscription returns a single item of that type.
	 */
	public List<ReportBroadcastModel> getBroadcastList();

	public ReportBroadcastModel getUserSubscription();

	public boolean isUserFtpBroadcastAllowed();

	public boolean isUserEditViewAllowed();

	public Map<String, Boolean> getSectionStatusMap();

	public boolean isKpiReport();

	public boolean isKpiAllowed();

	public String getKpiDisallowedMessage();

	public boolean getHasCsvAccess();

	/**
	 * Items may be backed by stored constraint records or by plain values read from definition
	 * JSON, since both implement ReportConstraintModel.
	 */
	public List<ReportConstraintModel> getConstraintList();

	public boolean isKpiUsedOnKpiDashboardTab();

	public boolean isAdvConditionalFormatPresent();

	/**
	 * Under JavaBeans naming this reads as the property hasValidCharts, as getHasRelatedReports
	 * and getHasCsvAccess read as hasRelatedReports and hasCsvAccess.
	 */
	public boolean isHasValidCharts();

	public boolean isRelatedReportsAllowed();

	public boolean isDataPreviewEnabled();

	public boolean isEditCsvDataAllowed();

	public boolean isDeleteCsvDataAllowed();

	public boolean isFreehandSqlCalcFieldAllowed();

	public FilterOutputListModel getOutputFilterModel();

	/**
	 * Co-displayed reports come as org.json JSONObject items rather than a model type, so callers
	 * read their values by key.
	 */
	public List<JSONObject> getCoDisplayReports();

	public List<JSONObject> getTabbedCoDisplayReports();

	public String getLocalReportRunURL();

	public boolean isMultiChartEnabled();

	public Integer getSortOverrideFieldId();

	public String getSortOverrideDirection();

	public boolean isFilterOverlay();

	public String getFilterLocation();

	public boolean isAutoRefreshingCharts();

	public boolean isAdvancedFuncPromptedParams();

	public boolean isHistoryEnabled();

	public boolean isCanRefreshHistory();

	public List<ReportInstanceModel> getHistory();

	public boolean isUserTaskBroadcastAllowed();

	public boolean isBroadcastCanBeEnabledForReport();

	public boolean isBroadcastCanBeEnabledForSource();

	public boolean isBroadcastEnabledForReport();

	public boolean isBroadcastEnabledForSource();

	public boolean isSubscribeEnabledForReport();

	public boolean isSubscribeEnabledForSource();

	public boolean isHasUserPromptFilters();

	public String getFilterWidth();
}
