/*
 * Imports a package of exported version-1 beans (data sources, views, report categories, reports
 * with their sub-reports, and dashboard tabs) into the database, and can check that package
 * against the target databases before importing it. parseImportFile turns each child element of
 * the XML root into a V1 bean through a class-name map, then sorts the beans by type so that each
 * item comes after the items it may refer to. validateImport tests source connections, view tables
 * and columns, and report SQL or column references, and collects the errors per item.
 * importAdminItems walks the sorted list on one DBAction, skips items whose SKIP option is "true",
 * and hands each item to a type-specific import method. Those methods copy V1 beans into live
 * beans, draw new ids from SeqManager, and record old-to-new ids in maps that live for the whole
 * run, so later items can rewrite their references before a second pass links related reports.
 */
package com.brinorix.mi.process;

import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.content.data.DocumentItemDisplayBean;
import com.brinorix.content.manager.ContentManagementManager;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.ConfigurationBean;
import com.brinorix.data.EntityBean;
import com.brinorix.data.OrgReferenceCodeDescBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.interfaces.FileUpload;
import com.brinorix.ip.data.AccessGroupBean;
import com.brinorix.ip.manager.AccessGroupManager;
import com.brinorix.ip.process.LogonProcess;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.ConfigurationManager;
import com.brinorix.manager.OrgReferenceCodeDescManager;
import com.brinorix.manager.OrgReferenceCodeManager;
import com.brinorix.manager.OrgReferenceCodeRltshpManager;
import com.brinorix.manager.SeqManager;
import com.brinorix.manager.TaskScheduleManager;
import com.brinorix.mi.custom.format.BinaryFormatter;
import com.brinorix.mi.custom.format.BooleanFormatter;
import com.brinorix.mi.custom.format.DateFormatter;
import com.brinorix.mi.custom.format.EmailFormatter;
import com.brinorix.mi.custom.format.NumericFormatter;
import com.brinorix.mi.custom.format.OrgRefCodeFormatter;
import com.brinorix.mi.custom.format.TextFormatter;
import com.brinorix.mi.custom.format.TimeFormatter;
import com.brinorix.mi.custom.format.TimestampFormatter;
import com.brinorix.mi.custom.format.URLFormatter;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.mi.data.ReportConstraintBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldConverterBean;
import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportTaskBean;
import com.brinorix.mi.data.ReportTextLayoutBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewRltshpBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.interfaces.CustomFormatter;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.mi.manager.ReportAssociateFieldManager;
import com.brinorix.mi.manager.ReportAssociateManager;
import com.brinorix.mi.manager.ReportConstraintManager;
import com.brinorix.mi.manager.ReportFieldConverterManager;
import com.brinorix.mi.manager.ReportFieldManager;
import com.brinorix.mi.manager.ReportFieldParameterManager;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportFilterManager;
import com.brinorix.mi.manager.ReportFormatManager;
import com.brinorix.mi.manager.ReportGroupEntityManager;
import com.brinorix.mi.manager.ReportGroupManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.ReportTaskManager;
import com.brinorix.mi.manager.ReportTextLayoutManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.manager.ReportViewRltshpManager;
import com.brinorix.mi.manager.ReportViewSourceManager;
import com.brinorix.mi.util.AnalyticalFunctionList;
import com.brinorix.mi.util.ContentManagementCache;
import com.brinorix.mi.util.CustomFormatterList;
import com.brinorix.mi.util.CustomFunction;
import com.brinorix.mi.util.CustomFunctionList;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.xml.v1.AccessExportBeanV1;
import com.brinorix.mi.xml.v1.ContentManagementBeanV1;
import com.brinorix.mi.xml.v1.DashboardTabExportBeanV1;
import com.brinorix.mi.xml.v1.ImportUtilV1;
import com.brinorix.mi.xml.v1.RefCodeUtilBeanV1;
import com.brinorix.mi.xml.v1.ReportAssociateBeanV1;
import com.brinorix.mi.xml.v1.ReportAssociateFieldBeanV1;
import com.brinorix.mi.xml.v1.ReportCategoryExportBeanV1;
import com.brinorix.mi.xml.v1.ReportConstraintBeanV1;
import com.brinorix.mi.xml.v1.ReportExportBeanV1;
import com.brinorix.mi.xml.v1.ReportFieldBeanV1;
import com.brinorix.mi.xml.v1.ReportFieldTemplateBeanV1;
import com.brinorix.mi.xml.v1.ReportFilterBeanV1;
import com.brinorix.mi.xml.v1.ReportFormatBeanV1;
import com.brinorix.mi.xml.v1.ReportGroupBeanV1;
import com.brinorix.mi.xml.v1.ReportGroupEntityBeanV1;
import com.brinorix.mi.xml.v1.ReportHeaderBeanV1;
import com.brinorix.mi.xml.v1.ReportTaskBeanV1;
import com.brinorix.mi.xml.v1.ReportTextLayoutBeanV1;
import com.brinorix.mi.xml.v1.ReportViewBeanV1;
import com.brinorix.mi.xml.v1.ReportViewRltshpBeanV1;
import com.brinorix.mi.xml.v1.ReportViewSourceBeanV1;
import com.brinorix.mi.xml.v1.SourceExportBeanV1;
import com.brinorix.mi.xml.v1.TaskScheduleBeanV1;
import com.brinorix.mi.xml.v1.ViewElementWrapperBeanV1;
import com.brinorix.mi.xml.v1.ViewExportBeanV1;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.pool.DBType;
import com.brinorix.process.OrgRefCodeProcess;
import com.brinorix.process.TextProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.BOFinder;
import com.brinorix.util.Base64;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.UtilArray;
import com.brinorix.util.VirtualFormFile;
import com.brinorix.util.XMLUtil;
import com.brinorix.util.i4DateTime;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Category;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds only static methods and constants. All working state is passed between the methods as
 * arguments: the DBAction connection, the MIForm, the SessionBean, and the id maps built by
 * importAdminItems.
 */
public class V1ImportProcess {

    private final static String CVS_ID = "$Id: V1ImportProcess.java,v 1.37 2014/12/03 02:27:46 devuser Exp $";
    /**
     * Category - used to identify class and print to log file
     */
    private final static Category LOG = Category.getInstance(V1ImportProcess.class);

    /**
     * Copies every listed field of the exported view into a new ReportViewBean. The id, source,
     * status and parent view it copies are still the exported values, and importReportView2
     * overwrites them before inserting. Fields not set here keep the bean's defaults.
     */
    private static ReportViewBean toReportViewBean(ReportViewBeanV1 beanV1) {
        ReportViewBean bean = new ReportViewBean();
        bean.setViewId(beanV1.getViewId());
        bean.setViewName(beanV1.getViewName());
        bean.setViewDescription(beanV1.getViewDescription());
        bean.setViewStatusCode(beanV1.getViewStatusCode());
        bean.setDefaultFilterCode(beanV1.getDefaultFilterCode());
        bean.setSourceId(beanV1.getSourceId());
        bean.setAccessCode(beanV1.getAccessCode());
        bean.setViewTypeCode(beanV1.getViewTypeCode());
        bean.setSQLText(beanV1.getSQLText());
        bean.setBusinessDescription(beanV1.getBusinessDescription());
        bean.setTechnicalDescription(beanV1.getTechnicalDescription());
        bean.setIpApprover(beanV1.getIpApprover());
        bean.setCreationDate(beanV1.getCreationDate());
        bean.setIpCreator(beanV1.getIpCreator());
        bean.setIpLastModifier(beanV1.getIpLastModifier());
        bean.setLastModifiedGMTDateTime(beanV1.getLastModifiedGMTDateTime());
        bean.setLastModifiedDate(beanV1.getLastModifiedDate());
        bean.setLastModifiedTime(beanV1.getLastModifiedTime());
        bean.setParentViewId(beanV1.getParentViewId());
        bean.setTimeDimensionRequiredCode(beanV1.getTimeDimensionRequiredCode());
        bean.setDefaultCachePeriod(beanV1.getDefaultCachePeriod());
        bean.setDisplayProperties(beanV1.getDisplayProperties());
        bean.setIpTester(beanV1.getIpTester());
        bean.setImpactTestDateTime(beanV1.getImpactTestDateTime());
        bean.setImpactTestCode(beanV1.getImpactTestCode());
        bean.setTestSQLDateTime(beanV1.getTestSQLDateTime());
        bean.setTestSQLCode(beanV1.getTestSQLCode());
        bean.setApprovedDateTime(beanV1.getApprovedDateTime());
        bean.setSQLDocumentId(beanV1.getSQLDocumentId());
        bean.setOriginalViewId(beanV1.getOriginalViewId());
        bean.setVersionNumber(beanV1.getVersionNumber());
        bean.setAudience(beanV1.getAudience());
        bean.setChangeDesc(beanV1.getChangeDesc());
        bean.setCategoryCode(beanV1.getCategoryCode());
        bean.setViewRowLimit(beanV1.getViewRowLimit());
        return bean;
    }

    /**
     * Copies an exported field template into a live bean. No field template id or field UUID is
     * copied, so each caller assigns fresh ones. The V1 child column name is not copied either;
     * callers read it straight from the V1 bean when they build the sub-view and child-field
     * lookups.
     */
    private static ReportFieldTemplateBean toReportFieldTemplateBean(ReportFieldTemplateBeanV1 beanV1) {
        ReportFieldTemplateBean bean = new ReportFieldTemplateBean();
        bean.setColumnName(beanV1.getColumnName());
        bean.setGroupCode(beanV1.getGroupCode());
        bean.setShortDescription(beanV1.getShortDescription());
        bean.setLongDescription(beanV1.getLongDescription());
        bean.setSortOrder(beanV1.getSortOrder());
        bean.setFieldTypeCode(beanV1.getFieldTypeCode());
        bean.setDataTypeCode(beanV1.getDataTypeCode());
        bean.setRefTypeCode(beanV1.getRefTypeCode());
        bean.setRefRltshpTypeCode(beanV1.getRefRltshpTypeCode());
        bean.setFormatCode(beanV1.getFormatCode());
        bean.setValidationFunctionName(beanV1.getValidationFunctionName());
        bean.setViewId(beanV1.getViewId());
        bean.setReportSymbol(beanV1.getReportSymbol());
        bean.setSQLClause(beanV1.getSQLClause());
        bean.setHierarchyLevel(beanV1.getHierarchyLevel());
        bean.setAssociatedReportId(beanV1.getAssociatedReportId());
        bean.setStatusCode(beanV1.getStatusCode());
        bean.setAccessFilterCode(beanV1.getAccessFilterCode());
        bean.setDecimalCount(beanV1.getDecimalCount());
        bean.setDisplayPermitted(beanV1.getDisplayPermitted());
        bean.setCalculationPermitted(beanV1.getCalculationPermitted());
        bean.setGroupingPermitted(beanV1.getGroupingPermitted());
        bean.setSortPermitted(beanV1.getSortPermitted());
        bean.setAccessCode(beanV1.getAccessCode());
        bean.setDefaultGroupFunctionCode(beanV1.getDefaultGroupFunctionCode());
        bean.setCustomDataType(beanV1.getCustomDataType());
        bean.setSubViewId(beanV1.getSubViewId());
        bean.setModifiedDate(beanV1.getModifiedDate());
        bean.setTrendCode(beanV1.getTrendCode());
        return bean;
    }

    /**
     * Copies an exported view relationship (join, element filter or procedure parameter) as it
     * stands. The relationship id, the parent and child view ids and the column names keep their
     * exported values until importReportView2 remaps them.
     */
    private static ReportViewRltshpBean toReportViewRltshpBean(ReportViewRltshpBeanV1 beanV1) {
        ReportViewRltshpBean bean = new ReportViewRltshpBean();
        bean.setReportViewRltshpId(beanV1.getReportViewRltshpId());
        bean.setParentViewId(beanV1.getParentViewId());
        bean.setChildViewId(beanV1.getChildViewId());
        bean.setRelationshipTypeCode(beanV1.getRelationshipTypeCode());
        bean.setParentColumnName(beanV1.getParentColumnName());
        bean.setChildColumnName(beanV1.getChildColumnName());
        bean.setOrderNumber(beanV1.getOrderNumber());
        bean.setValueOne(beanV1.getValueOne());
        bean.setValueTwo(beanV1.getValueTwo());
        bean.setColumnOperator(beanV1.getColumnOperator());
        bean.setWhereClauseOperator(beanV1.getWhereClauseOperator());
        bean.setBracketsBefore(beanV1.getBracketsBefore());
        bean.setBracketsAfter(beanV1.getBracketsAfter());
        bean.setSQLClause(beanV1.getSQLClause());
        return bean;
    }

    /**
     * Copies an exported view constraint. The view id is the exported one, and importReportView2
     * replaces it with the new view id before inserting.
     */
    private static ReportConstraintBean toReportConstraintBean(ReportConstraintBeanV1 beanV1) {
        ReportConstraintBean bean = new ReportConstraintBean();
        bean.setViewId(beanV1.getViewId());
        bean.setConstraintEntityTypeCode(beanV1.getConstraintEntityTypeCode());
        bean.setConstraintEntityCode(beanV1.getConstraintEntityCode());
        bean.setRelatedEntityTypeCode(beanV1.getRelatedEntityTypeCode());
        bean.setRelatedEntityCode(beanV1.getRelatedEntityCode());
        bean.setConstraintRequired(beanV1.getConstraintRequired());
        bean.setConstraintTypeCode(beanV1.getConstraintTypeCode());
        return bean;
    }

    /**
     * Copies an exported data source, including its exported connection settings. importSource
     * then overwrites the id, org, driver, URL, catalog, user name, password and access code with
     * values taken from the import options.
     */
    private static ReportViewSourceBean toReportViewSourceBean(ReportViewSourceBeanV1 beanV1) {
        ReportViewSourceBean bean = new ReportViewSourceBean();
        bean.setSourceId(beanV1.getSourceId());
        bean.setSourceName(beanV1.getSourceName());
        bean.setSourceDescription(beanV1.getSourceDescription());
        bean.setHost(beanV1.getHost());
        bean.setPort(beanV1.getPort());
        bean.setDatabasePath(beanV1.getDatabasePath());
        bean.setUserName(beanV1.getUserName());
        bean.setPassword(beanV1.getPassword());
        bean.setConnectionMethodCode(beanV1.getConnectionMethodCode());
        bean.setConnectionDriver(beanV1.getConnectionDriver());
        bean.setDatabaseURL(beanV1.getDatabaseURL());
        bean.setMinConnections(beanV1.getMinConnections());
        bean.setMaxConnections(beanV1.getMaxConnections());
        bean.setConnectionRefreshTime(beanV1.getConnectionRefreshTime());
        bean.setConnectionTimeOut(beanV1.getConnectionTimeOut());
        bean.setJDBCLogFile(beanV1.getJDBCLogFile());
        bean.setLoggingLevelCode(beanV1.getLoggingLevelCode());
        bean.setAccessCode(beanV1.getAccessCode());
        bean.setDatabaseTypeCode(beanV1.getDatabaseTypeCode());
        bean.setPlatformTypeCode(beanV1.getPlatformTypeCode());
        bean.setProductionSourceId(beanV1.getProductionSourceId());
        bean.setSourceLogIndicator(beanV1.getSourceLogIndicator());
        bean.setInternalReferenceId(beanV1.getInternalReferenceId());
        bean.setAuthenticateTypeCode(beanV1.getAuthenticateTypeCode());
        bean.setCloseSessionCode(beanV1.getCloseSessionCode());
        bean.setConnectionTypeCode(beanV1.getConnectionTypeCode());
        bean.setMaxRowCount(beanV1.getMaxRowCount());
        bean.setMaxQueryTime(beanV1.getMaxQueryTime());
        bean.setIpOrg(beanV1.getIpOrg());
        bean.setSchedulesPermitted(beanV1.getSchedulesPermitted());
        bean.setLocalTimezoneCode(beanV1.getLocalTimezoneCode());
        return bean;
    }

    /**
     * Copies an exported source-filter task. importSource then replaces the task id, subject, text
     * id and requestor with values from the target system.
     */
    private static ReportTaskBean toReportTaskBean(ReportTaskBeanV1 beanV1) {
        ReportTaskBean bean = new ReportTaskBean();
        bean.setTaskId(beanV1.getTaskId());
        bean.setTaskType(beanV1.getTaskType());
        bean.setRunType(beanV1.getRunType());
        bean.setRefreshCode(beanV1.getRefreshCode());
        bean.setSubjectTypeCode(beanV1.getSubjectTypeCode());
        bean.setSubjectId(beanV1.getSubjectId());
        bean.setTextId(beanV1.getTextId());
        bean.setRequestorId(beanV1.getRequestorId());
        bean.setStartDate(beanV1.getStartDate());
        bean.setEndDate(beanV1.getEndDate());
        bean.setStatusCode(beanV1.getStatusCode());
        bean.setPriorityCode(beanV1.getPriorityCode());
        bean.setShortDescription(beanV1.getShortDescription());
        bean.setAllocateToId(beanV1.getAllocateToId());
        return bean;
    }

    /**
     * Copies an exported task schedule, including its last-run fields. Every caller in this class
     * clears those fields and sets the org and the schedule unit id before inserting.
     */
    private static TaskScheduleBean toTaskScheduleBean(TaskScheduleBeanV1 beanV1) {
        TaskScheduleBean bean = new TaskScheduleBean();
        bean.setIpOrg(beanV1.getIpOrg());
        bean.setScheduleSubjectCode(beanV1.getScheduleSubjectCode());
        bean.setScheduleIsOn(beanV1.getScheduleIsOn());
        bean.setFrequencyTypeCode(beanV1.getFrequencyTypeCode());
        bean.setFrequencyCode(beanV1.getFrequencyCode());
        bean.setFrequencyUnit(beanV1.getFrequencyUnit());
        bean.setScheduleUnitCode(beanV1.getScheduleUnitCode());
        bean.setScheduleUnitId(beanV1.getScheduleUnitId());
        bean.setLastRunGMTDateTime(beanV1.getLastRunGMTDateTime());
        bean.setLastRunDate(beanV1.getLastRunDate());
        bean.setLastRunTime(beanV1.getLastRunTime());
        bean.setLastRunStatus(beanV1.getLastRunStatus());
        bean.setLastRunErrorDesc(beanV1.getLastRunErrorDesc());
        bean.setLocalTimezoneCode(beanV1.getLocalTimezoneCode());
        bean.setTaskScheduleDescription(beanV1.getTaskScheduleDescription());
        bean.setScheduledLocalRunTime(beanV1.getScheduledLocalRunTime());
        return bean;
    }

    /**
     * Copies the content-management record of an exported report category. The id, org, content
     * type code and content code are rewritten by importReportCategory once the new category codes
     * are known.
     */
    private static ContentManagementBean toContentManagementBean(ContentManagementBeanV1 beanV1) {
        ContentManagementBean bean = new ContentManagementBean();
        bean.setContentManagementId(beanV1.getContentManagementId());
        bean.setContentEntityCode(beanV1.getContentEntityCode());
        bean.setContentTypeCode(beanV1.getContentTypeCode());
        bean.setContentCode(beanV1.getContentCode());
        bean.setIpOrg(beanV1.getIpOrg());
        bean.setLoginAccessCode(beanV1.getLoginAccessCode());
        bean.setVersionHistoryRequiredFlag(beanV1.getVersionHistoryRequiredFlag());
        bean.setAcknowledgeChangeFlag(beanV1.getAcknowledgeChangeFlag());
        bean.setReviewPeriodUnitCode(beanV1.getReviewPeriodUnitCode());
        bean.setReviewPeriodUnit(beanV1.getReviewPeriodUnit());
        bean.setDeletePeriodUnitCode(beanV1.getDeletePeriodUnitCode());
        bean.setDeletePeriodUnit(beanV1.getDeletePeriodUnit());
        bean.setArchivePeriodUnitCode(beanV1.getArchivePeriodUnitCode());
        bean.setArchivePeriodUnit(beanV1.getArchivePeriodUnit());
        bean.setExpertTypeCode(beanV1.getExpertTypeCode());
        bean.setExpertId(beanV1.getExpertId());
        bean.setApprovalFlag(beanV1.getApprovalFlag());
        bean.setSortOrderCode(beanV1.getSortOrderCode());
        bean.setMaxDisplayCount(beanV1.getMaxDisplayCount());
        bean.setStatusCode(beanV1.getStatusCode());
        bean.setMaxSize(beanV1.getMaxSize());
        bean.setAccessLevelCode(beanV1.getAccessLevelCode());
        return bean;
    }

    /**
     * Copies an exported report header. The id, org, source, view, categories and modifier are
     * replaced by importReport or importSubReport before the header is written.
     */
    private static ReportHeaderBean toReportHeaderBean(ReportHeaderBeanV1 beanV1) {
        ReportHeaderBean bean = new ReportHeaderBean();
        bean.setReportId(beanV1.getReportId());
        bean.setIpOrg(beanV1.getIpOrg());
        bean.setIpOwner(beanV1.getIpOwner());
        bean.setReportName(beanV1.getReportName());
        bean.setReportDescription(beanV1.getReportDescription());
        bean.setCategoryCode(beanV1.getCategoryCode());
        bean.setSubCategoryCode(beanV1.getSubCategoryCode());
        bean.setActionFamilyCode(beanV1.getActionFamilyCode());
        bean.setUpdateTypeCode(beanV1.getUpdateTypeCode());
        bean.setAccessFilterCode(beanV1.getAccessFilterCode());
        bean.setChartTypeCode(beanV1.getChartTypeCode());
        bean.setChartPlacementCode(beanV1.getChartPlacementCode());
        bean.setScheduleTypeCode(beanV1.getScheduleTypeCode());
        bean.setExecutionObjectName(beanV1.getExecutionObjectName());
        bean.setReportTemplateCode(beanV1.getReportTemplateCode());
        bean.setReportStatusCode(beanV1.getReportStatusCode());
        bean.setRelatedReportsFlag(beanV1.getRelatedReportsFlag());
        bean.setMaxRowReturnedCount(beanV1.getMaxRowReturnedCount());
        bean.setSQLText(beanV1.getSQLText());
        bean.setHitCount(beanV1.getHitCount());
        bean.setAverageRunTime(beanV1.getAverageRunTime());
        bean.setParentReportId(beanV1.getParentReportId());
        bean.setReportChargeCode(beanV1.getReportChargeCode());
        bean.setIpLastModifier(beanV1.getIpLastModifier());
        bean.setLastModifiedGMTDateTime(beanV1.getLastModifiedGMTDateTime());
        bean.setLastModifiedDate(beanV1.getLastModifiedDate());
        bean.setLastModifiedTime(beanV1.getLastModifiedTime());
        bean.setRoleCode(beanV1.getRoleCode());
        bean.setDataOutputCode(beanV1.getDataOutputCode());
        bean.setRowGrandTotalFlag(beanV1.getRowGrandTotalFlag());
        bean.setColumnGrandTotalFlag(beanV1.getColumnGrandTotalFlag());
        bean.setViewId(beanV1.getViewId());
        bean.setTimeDimensionCode(beanV1.getTimeDimensionCode());
        bean.setIpApprover(beanV1.getIpApprover());
        bean.setApprovalGMTDateTime(beanV1.getApprovalGMTDateTime());
        bean.setApprovalDate(beanV1.getApprovalDate());
        bean.setApprovalTime(beanV1.getApprovalTime());
        bean.setExternalAccessCode(beanV1.getExternalAccessCode());
        bean.setExternalSecurityCode(beanV1.getExternalSecurityCode());
        bean.setSourceId(beanV1.getSourceId());
        bean.setPageHeader(beanV1.getPageHeader());
        bean.setPageFooter(beanV1.getPageFooter());
        bean.setDisplayMethodCode(beanV1.getDisplayMethodCode());
        bean.setXMLDocumentId(beanV1.getXMLDocumentId());
        bean.setBroadcastAccessCode(beanV1.getBroadcastAccessCode());
        bean.setDrillCode(beanV1.getDrillCode());
        bean.setAccessCode(beanV1.getAccessCode());
        bean.setPublishDate(beanV1.getPublishDate());
        bean.setRefreshTime(beanV1.getRefreshTime());
        // Ad-hoc email is enabled unless the exported external security code equals "NOACCESS"
        // exactly. A null code therefore enables it, and so does a code in any other case, such as
        // "noaccess".
        bean.setAdhocEmailEnabled(!"NOACCESS".equals(beanV1.getExternalSecurityCode()));
        return bean;
    }

    /**
     * Copies an exported report field. The field id is kept as exported, and the format rows are
     * matched by that id, so configureReportField can find them under "REPORTFIELD|<fieldId>|...".
     * No column name or template id is set here; configureReportField resolves them from the V1
     * bean.
     */
    private static ReportFieldBean toReportFieldBean(ReportFieldBeanV1 beanV1) {
        ReportFieldBean bean = new ReportFieldBean();
        bean.setReportId(beanV1.getReportId());
        bean.setColumnHeading(beanV1.getColumnHeading());
        bean.setSortOrder(beanV1.getSortOrder());
        bean.setBreakOrder(beanV1.getBreakOrder());
        bean.setGroupFunctionCode(beanV1.getGroupFunctionCode());
        bean.setClientViewFlag(beanV1.getClientViewFlag());
        bean.setOutputLocationCode(beanV1.getOutputLocationCode());
        bean.setFieldTypeCode(beanV1.getFieldTypeCode());
        bean.setHideFlag(beanV1.getHideFlag());
        bean.setRankCode(beanV1.getRankCode());
        bean.setMaxDrillLevel(beanV1.getMaxDrillLevel());
        bean.setTrendCode(beanV1.getTrendCode());
        bean.setFieldId(beanV1.getFieldId());
        bean.setAlerts(beanV1.getAlerts());
        return bean;
    }

    /**
     * Copies an exported report filter. The filter id is still the exported one, and the field
     * template id and filter UUID are left unset, so importReport and importSubReport supply them
     * and record the old-to-new filter id in filterIdMap.
     */
    private static ReportFilterBean toReportFilterBean(ReportFilterBeanV1 beanV1) {
        ReportFilterBean bean = new ReportFilterBean();
        bean.setFilterId(beanV1.getFilterId());
        bean.setReportId(beanV1.getReportId());
        bean.setColumnOperator(beanV1.getColumnOperator());
        bean.setWhereClauseOperator(beanV1.getWhereClauseOperator());
        bean.setBracketsBefore(beanV1.getBracketsBefore());
        bean.setBracketsAfter(beanV1.getBracketsAfter());
        bean.setValueDataOne(beanV1.getValueDataOne());
        bean.setValueUnitCode(beanV1.getValueUnitCode());
        bean.setValueDataTwo(beanV1.getValueDataTwo());
        bean.setSortOrder(beanV1.getSortOrder());
        bean.setFilterAlertCode(beanV1.getFilterAlertCode());
        bean.setOperatorColumnName(beanV1.getOperatorColumnName());
        bean.setGroupDescription(beanV1.getGroupDescription());
        bean.setEditableFlag(beanV1.getEditableFlag());
        bean.setDeliveryFilterCode(beanV1.getDeliveryFilterCode());
        bean.setBroadcastId(beanV1.getBroadcastId());
        bean.setFieldId(beanV1.getFieldId());
        bean.setIgnore(beanV1.isIgnore());
        return bean;
    }

    private static ReportFormatBean toReportFormatBean(ReportFormatBeanV1 beanV1) {
        ReportFormatBean bean = new ReportFormatBean();
        bean.setReportId(beanV1.getReportId());
        bean.setEntityCode(beanV1.getEntityCode());
        bean.setEntityId(beanV1.getEntityId());
        bean.setFormatTypeCode(beanV1.getFormatTypeCode());
        bean.setFormatCode(beanV1.getFormatCode());
        // A null format value stays null. Any other value goes through Integer.valueOf before it
        // is stored.
        bean.setFormatValue(beanV1.getFormatValue() == null ? null : Integer.valueOf(beanV1.getFormatValue()));
        bean.setDescription(beanV1.getDescription());
        return bean;
    }

    private static ReportTextLayoutBean toReportTextLayoutBean(ReportTextLayoutBeanV1 beanV1) {
        ReportTextLayoutBean bean = new ReportTextLayoutBean();
        bean.setReportId(beanV1.getReportId());
        bean.setTextSeqNbr(beanV1.getTextSeqNbr());
        bean.setTextLayoutCode(beanV1.getTextLayoutCode());
        bean.setTextChunk(beanV1.getTextChunk());
        return bean;
    }

    /**
     * Copies an exported association together with its nested association fields. When the V1 bean
     * carries no field list, the new bean's list is left as its default rather than set to an
     * empty list.
     */
    private static ReportAssociateBean toReportAssociateBean(ReportAssociateBeanV1 beanV1) {
        ReportAssociateBean bean = new ReportAssociateBean();
        bean.setAssociationId(beanV1.getAssociationId());
        bean.setParentReportId(beanV1.getParentReportId());
        bean.setChildReportId(beanV1.getChildReportId());
        bean.setRltshpTypeCode(beanV1.getRltshpTypeCode());
        bean.setSortOrder(beanV1.getSortOrder());
        bean.setPlacementCode(beanV1.getPlacementCode());
        bean.setHyperlinkFieldId(beanV1.getHyperlinkFieldId());
        bean.setBroadcastId(beanV1.getBroadcastId());
        if (beanV1.getReportAssociateFields() != null) {
            ArrayList<ReportAssociateFieldBean> list = new ArrayList<ReportAssociateFieldBean>();
            for (ReportAssociateFieldBeanV1 beanV1a : beanV1.getReportAssociateFields()) {
                list.add(toReportAssociateFieldBean(beanV1a));
            }
            bean.setReportAssociateFields(list);
        }
        return bean;
    }

    /**
     * Copies one association field. Its association id and its parent and child ids are still
     * exported values; the callers rewrite them after the association has been inserted.
     */
    private static ReportAssociateFieldBean toReportAssociateFieldBean(ReportAssociateFieldBeanV1 beanV1) {
        ReportAssociateFieldBean bean = new ReportAssociateFieldBean();
        bean.setAssociationId(beanV1.getAssociationId());
        bean.setParentFieldId(beanV1.getParentFieldId());
        bean.setChildFilterId(beanV1.getChildFilterId());
        bean.setSQLWhereClause(beanV1.getSQLWhereClause());
        return bean;
    }

    /**
     * Copies an exported dashboard tab (report group). importDashboardTab then sets the group id,
     * creator, owner and publish UUID.
     */
    private static ReportGroupBean toReportGroupBean(ReportGroupBeanV1 beanV1) {
        ReportGroupBean bean = new ReportGroupBean();
        bean.setGroupId(beanV1.getGroupId());
        bean.setGroupTypeCode(beanV1.getGroupTypeCode());
        bean.setIpOwner(beanV1.getIpOwner());
        bean.setOwnerTypeCode(beanV1.getOwnerTypeCode());
        bean.setAccessCode(beanV1.getAccessCode());
        bean.setStartDate(beanV1.getStartDate());
        bean.setEndDate(beanV1.getEndDate());
        bean.setStatusCode(beanV1.getStatusCode());
        bean.setShortDescription(beanV1.getShortDescription());
        bean.setLongDescription(beanV1.getLongDescription());
        bean.setLanguageCode(beanV1.getLanguageCode());
        bean.setStyleCode(beanV1.getStyleCode());
        bean.setAudience(beanV1.getAudience());
        bean.setLastModifiedGMTDateTime(beanV1.getLastModifiedGMTDateTime());
        bean.setIpLastModifier(beanV1.getIpLastModifier());
        bean.setParentGroupId(beanV1.getParentGroupId());
        bean.setEditSessionId(beanV1.getEditSessionId());
        bean.setCategoryCode(beanV1.getCategoryCode());
        bean.setSubCategoryCode(beanV1.getSubCategoryCode());
        return bean;
    }

    /**
     * Copies one dashboard entry. Its entity id is the exported report id, and importDashboardTab
     * maps it to a new or chosen existing report before inserting.
     */
    private static ReportGroupEntityBean toReportGroupEntityBean(ReportGroupEntityBeanV1 beanV1) {
        ReportGroupEntityBean bean = new ReportGroupEntityBean();
        bean.setGroupId(beanV1.getGroupId());
        bean.setEntityId(beanV1.getEntityId());
        bean.setEntityTypeCode(beanV1.getEntityTypeCode());
        bean.setColumnNumber(beanV1.getColumnNumber());
        bean.setSequenceNumber(beanV1.getSequenceNumber());
        bean.setStartDate(beanV1.getStartDate());
        bean.setPortletStatusCode(beanV1.getPortletStatusCode());
        bean.setPortalHeight(beanV1.getPortalHeight());
        return bean;
    }

    /**
     * Creates a new DRAFT view, with its elements, field templates, joins, constraints and any
     * missing reference codes, from one exported view. It returns null on success or ActionErrors
     * on failure, and never throws. action and viewAction may be null, in which case the method
     * opens its own connections and closes them in the finally block. replacementId and
     * leaveParent decide the new view's parent view id. orgRefCache is shared between calls in one
     * import run, so a reference code missing in several views is queued only once.
     */
    private static ActionErrors importReportView2(DBAction action, DBAction viewAction, MIForm form, SessionBean sb, Integer sourceId, ViewExportBeanV1 ev,
            Integer replacementId, boolean leaveParent, Map<String, String> orgRefCache) {
        // The flags record which connections the caller supplied, so the finally block disconnects
        // only the connections opened here.
        boolean useOldConnection = action != null, useOldViewConnection = viewAction != null;
        LOG.debug("Entering importReportView()");

        ReportViewRltshpManager rvrm = new ReportViewRltshpManager();
        ReportFieldTemplateManager rftm = new ReportFieldTemplateManager();
        ReportViewManager rvm = new ReportViewManager();
        ReportConstraintManager rcm = new ReportConstraintManager();
        ReportFieldParameterManager rfpm = new ReportFieldParameterManager();
        String openQuote = null, closeQuote = null;

        try {
            OrgCache oc = OrgCache.getInstance();
            final ViewCache vc = ViewCache.getInstance();
            if (!useOldConnection)
                action = new DBAction();
            try {
                if (!useOldViewConnection)
                    viewAction = new DBAction(action, sourceId, "Import Report View", false);
                // The identifier quote string of the source database is split into an opening and
                // a closing quote. A two-character string such as "[]" gives "[" and "]", while
                // any other string, such as a single double-quote, is used on both sides.
                String quoteString = viewAction.getDBInfo().getIdentifierQuoteString();
                openQuote = quoteString;
                closeQuote = quoteString;
                if (quoteString.length() == 2) {
                    openQuote = quoteString.substring(0,1);
                    closeQuote = quoteString.substring(1,2);
                }
                // The top-level view gets a fresh objective id. The exported id is kept in
                // oldViewID first, because leaveParent may need it as the parent id.
                Integer newViewId = SeqManager.getNextObjectiveId(action);
                LOG.debug("Generated new ViewID: " + newViewId);
                LOG.debug("View Name: " + ev.getReportView().getViewDescription());
                ReportViewBean rvb = toReportViewBean(ev.getReportView());
                Integer oldViewID = rvb.getViewId();
                rvb.setSourceId(sourceId);
                rvb.setViewId(newViewId);
                rvb.setViewStatusCode("DRAFT");
                // The description limit depends only on the source's database type: 30 characters
                // on ORACLE and none otherwise. Only TABLE, VIEW and FREEHANDSQL views are cut. A
                // 35-character description on Oracle keeps its first 30 characters, and any
                // trailing space is trimmed.
                int maxSize = -1;
                if (viewAction.getDbType() == DBType.ORACLE)
                    maxSize = 30;
                else
                    maxSize = -1;
                if (maxSize >= 0 && ("TABLE".equals(rvb.getViewTypeCode()) || "VIEW".equals(rvb.getViewTypeCode()) || "FREEHANDSQL".equals(rvb
                        .getViewTypeCode()))) {
                    if (rvb.getViewDescription().length() > maxSize)
                        rvb.setViewDescription(rvb.getViewDescription().substring(0, maxSize).trim());
                }
                LOG.debug("Writing SQL to form");
                form.setViewSQL(ev.getViewSQL());
                // Don't import the SQLDocument ID.
                rvb.setSQLDocumentId(null);
                // The parent is worked out in order: cleared, then set to replacementId when one
                // is given, then to the exported id when leaveParent is true. So leaveParent wins
                // when both apply.
                rvb.setParentViewId(null);
                if (replacementId != null)
                    rvb.setParentViewId(replacementId);
                if (leaveParent)
                    rvb.setParentViewId(oldViewID);
                // The top-level view row is inserted before the elements, because each element
                // stores newViewId as its parent view id.
                rvm.insertReportView(action, rvb);
                rvb.resetEBChangeStat();

                // viewObjectiveIdMap maps exported element ids to new ids. fieldTemplateMap holds
                // templates under "newViewId|COLUMNNAME" in upper case. fieldTemplateMapForSub
                // maps "elementViewId|CHILDCOLUMN" to a template id. viewColumnMaps holds each new
                // element id's map from upper-case column name to the column's real spelling.
                Map<Integer, Integer> viewObjectiveIdMap = new HashMap<Integer,Integer>();
                Map<String, ReportFieldTemplateBean> fieldTemplateMap = new HashMap<String, ReportFieldTemplateBean>();
                Map<String, Integer> fieldTemplateMapForSub = new HashMap<String, Integer>();
                ReportFieldTemplateBean rftb = null;
                Integer newViewElementId = null;

                Map<Integer, Map<String, String>> viewColumnMaps = new HashMap<Integer, Map<String, String>>();

                // Parse View Elements if any
                LOG.debug("Parsing View Elements.. ");
                ReportViewBean elementView = null;
                // Holds the wrappers of the elements already inserted, so
                // ensureUniqueViewDescription can test each new element's description against
                // them.
                List<ViewElementWrapperBeanV1> testedElements = new ArrayList<ViewElementWrapperBeanV1>();
                for (ViewElementWrapperBeanV1 eb : ev.getViewElements()) {
                    elementView = toReportViewBean(eb.getReportView());
                    newViewElementId = SeqManager.getNextObjectiveId(action);
                    // Elements are recorded as created and last modified by the importing person,
                    // not by the person named in the export.
                    elementView.setIpCreator(sb.getPrsnBean().getIpPerson());
                    elementView.setIpLastModifier(sb.getPrsnBean().getIpPerson());
                    LOG.debug("Replacing old ViewId " + elementView.getViewId() + " with " + newViewElementId + " for Element "
                            + elementView.getViewDescription());
                    // The exported id is mapped before it is overwritten, so the join pass below
                    // can translate the parent and child view ids of each join.
                    viewObjectiveIdMap.put(elementView.getViewId(), newViewElementId);
                    elementView.setViewId(newViewElementId);
                    elementView.setParentViewId(newViewId);
                    elementView.setSourceId(rvb.getSourceId());

                    Map<String, String> columnMap = null;
                    // A virtual element has no table. Its SQL is stored as a view SQL document,
                    // the exported copy of the SQL is cleared, and its column names come from the
                    // result-set metadata of running that SQL on the source.
                    if ("VIRTUAL".equals(elementView.getViewTypeCode())) {
                        // If it is a virtual table then parse the SQL
                        String virtualSql = elementView.getSQLText();
                        elementView.setSQLDocumentId(null);
                        MIViewProcess.saveViewSQL(action, elementView, sb, virtualSql);
                        eb.getReportView().setSQLText(null);
                        columnMap = MIViewProcess.getResultSetColumnMap(viewAction, virtualSql);
                    } else {
                        // For a table or view element, the name is parsed into catalog, schema and
                        // table. findTableName may give the table's actual spelling on the source,
                        // which replaces the parsed name. The schema, when there is one, becomes a
                        // quoted prefix.
                        ReportViewBean.ViewDefinition vd = elementView.parseViewName();
                        String actualTableName = MIViewProcess.findTableName(viewAction, vd.SchemaName, vd.ViewName);
                        if (actualTableName != null)
                            vd.ViewName = actualTableName;
                        String schemaPrefix = "";
                        if (vd.SchemaName != null) {
                            schemaPrefix = openQuote + vd.SchemaName + closeQuote + ".";
                            // Fall back to the unqualified table when it only exists without the schema.
                            if (!MIViewProcess.tableExists2(viewAction, vd.SchemaName, vd.ViewName)) {
                                if (MIViewProcess.tableExists2(viewAction, null, vd.ViewName)) {
                                    schemaPrefix = "";
                                    vd.SchemaName = null;
                                }
                            }
                        }
                        // The stored view name is fully quoted. For example, schema SALES, table
                        // ORDERS and a double-quote quote string give "SALES"."ORDERS", or just
                        // "ORDERS" when the schema was dropped by the fallback above.
                        elementView.setViewName(schemaPrefix + openQuote + vd.ViewName + closeQuote);
                        // Establish the column names of the view element.
                        columnMap = MIViewProcess.getColumnNameMap(viewAction, vd.CatalogName, vd.SchemaName, vd.ViewName);
                    }

                    // Runs before the insert, so the element is stored with a description that is
                    // unique among the elements of this view.
                    ensureUniqueViewDescription(action, elementView, testedElements);
                    rvm.insertReportView(action, elementView);

                    // The column map is stored under the element's new id. The join pass and the
                    // join column renaming look it up by that id.
                    viewColumnMaps.put(elementView.getViewId(), columnMap);

                    // Import the element's field templates
                    for (ReportFieldTemplateBeanV1 field : eb.getReportFieldTemplates().values()) {
                        // Each element template gets a new id and UUID. applyFormatterSettings is
                        // called with processParameters false, so it only sets the converted data
                        // type and creates no parameter rows.
                        rftb = toReportFieldTemplateBean(field);
                        rftb.setViewId(newViewElementId);
                        rftb.setFieldTemplateId(MIViewProcess.getNextFieldTemplateId(action));
                        rftb.setFieldUUID(UUID.randomUUID().toString());
                        applyFormatterSettings(rftb, false, null);
                        // The key is built from the exported column name before the rename below,
                        // so lookups by exported name still find the template.
                        fieldTemplateMap.put(rftb.getViewId() + "|" + rftb.getColumnName().toUpperCase(), rftb);
                        // A template with a child column name is also registered under the
                        // element's id and that child name. The published fields later use this
                        // entry to find the element template a VIEWSUBVIEW link should show.
                        if (field.getChildColumnName() != null && field.getChildColumnName().trim().length() > 0) {
                            fieldTemplateMapForSub.put(rftb.getViewId() + "|" + field.getChildColumnName().toUpperCase(), rftb.getFieldTemplateId());
                            LOG.debug("KEY: " + rftb.getViewId() + "|" + field.getChildColumnName().toUpperCase());
                        }
                        // The exported name is replaced by its spelling on the source when the
                        // upper-case lookup finds one. For example, "custname" becomes "CustName"
                        // when the table defines CustName. Names not found keep their exported
                        // spelling.
                        String newName = columnMap.get(rftb.getColumnName().toUpperCase());
                        if (newName == null)
                            newName = rftb.getColumnName();
                        LOG.debug("Replacing old ViewId for Field Template: " + rftb.getColumnName() + " -> " + newName);
                        rftb.setColumnName(newName);
                        rftm.insertReportFieldTemplate(action, rftb);
                    }
                    // Import the element's filter relationships
                    for (ReportViewRltshpBeanV1 fc : eb.getFilters()) {
                        // Each element filter is stored as a relationship with a fresh id, and its
                        // parent is set to the element's new id.
                        final ReportViewRltshpBean rvr = toReportViewRltshpBean(fc);
                        rvr.setReportViewRltshpId(SeqManager.getNextObjectiveId(action));
                        rvr.setParentViewId(newViewElementId);
                        rvrm.insertReportViewRltshp(action, rvr);
                    }

                    // The element joins the tested list only after it has been inserted, so later
                    // elements are checked against it but it is never checked against itself.
                    testedElements.add(eb);
                }
                // Exported join rows that share one relationship id, one after another, are given
                // one shared new id. A new id is drawn only when the exported id differs from the
                // previous row's. For example, exported ids 50, 50, 51 become A, A, B. The
                // last-seen id carries across elements.
                Integer lastReportViewRltshpId = null;
                Integer newReportViewRltshpId = null;
                // Now run through every element again and add joins with processing.
                for (ViewElementWrapperBeanV1 eb : ev.getViewElements()) {
                    final Map<String, String> columnNameMap2 = viewColumnMaps.get(viewObjectiveIdMap.get(eb.getReportView().getViewId()));
                    for (ReportViewRltshpBeanV1 bean : eb.getJoins().values()) {
                        final ReportViewRltshpBean rvr = toReportViewRltshpBean(bean);
                        if (!rvr.getReportViewRltshpId().equals(lastReportViewRltshpId)) {
                            newReportViewRltshpId = SeqManager.getNextObjectiveId(action);
                            lastReportViewRltshpId = rvr.getReportViewRltshpId();
                        }
                        LOG.debug("Replacing Old Join Ids " + rvr.getReportViewRltshpId() + " , " + rvr.getChildViewId() + " , " + rvr.getParentViewId());
                        rvr.setReportViewRltshpId(newReportViewRltshpId);
                        // The child and parent view ids are translated to the new element ids
                        // first, because viewColumnMaps is keyed by the new ids that the column
                        // renaming below uses.
                        rvr.setChildViewId(viewObjectiveIdMap.get(rvr.getChildViewId()));
                        rvr.setParentViewId(viewObjectiveIdMap.get(rvr.getParentViewId()));
                        String newParentColumnName = viewColumnMaps.get(rvr.getParentViewId()).get(rvr.getParentColumnName().toUpperCase());
                        if (newParentColumnName != null)
                            rvr.setParentColumnName(newParentColumnName);
                        String newChildColumnName = viewColumnMaps.get(rvr.getChildViewId()).get(rvr.getChildColumnName().toUpperCase());
                        if (newChildColumnName != null)
                            rvr.setChildColumnName(newChildColumnName);
                        rvrm.insertReportViewRltshp(action, rvr);
                        LOG.debug("Replaced with Join Ids " + rvr.getReportViewRltshpId() + " , " + rvr.getChildViewId() + " , " + rvr.getParentViewId());
                    }
                }

                // Load the imported elements into the form.
                Map viewElements = vc.getChildElements(action, viewAction, newViewId);
                // getChildElements reads back the elements just inserted under newViewId, and the
                // form's element map receives them before the view is saved.
                if (viewElements != null)
                    form.getViewElements().putAll(viewElements);

                // Establish the column name map for a view or table:
                Map<String, String> columnMap = null;
                String schemaPrefix = "";
                // The column map depends on the view type. FREEHANDSQL reads the result set of the
                // exported SQL. PROCEDURE stores the exported parameters as relationships and
                // leaves the map null. TABLE and VIEW use the table's metadata. Any other type
                // also leaves the map null, so the published fields keep their exported column
                // names.
                if ("FREEHANDSQL".equals(rvb.getViewTypeCode())) {
                    columnMap = MIViewProcess.getResultSetColumnMap(viewAction, ev.getViewSQL());
                } else if ("PROCEDURE".equals(rvb.getViewTypeCode())) {
                    for (ReportViewRltshpBeanV1 bean : ev.getProcedureParameters()) {
                        final ReportViewRltshpBean rvr = toReportViewRltshpBean(bean);
                        rvr.setReportViewRltshpId(SeqManager.getNextObjectiveId(action));
                        rvr.setParentViewId(newViewId);
                        rvrm.insertReportViewRltshp(action, rvr);
                    }
                } else if ("TABLE".equals(rvb.getViewTypeCode()) || "VIEW".equals(rvb.getViewTypeCode())) {
                    ReportViewBean.ViewDefinition vd = rvb.parseViewName();
                    String actualTableName = MIViewProcess.findTableName(viewAction, vd.SchemaName, vd.ViewName);
                    if (actualTableName != null)
                        vd.ViewName = actualTableName;
                    if (vd.SchemaName != null) {
                        schemaPrefix = openQuote + vd.SchemaName + closeQuote + ".";
                        // Fall back to the unqualified table when it only exists without the schema.
                        if (!MIViewProcess.tableExists2(viewAction, vd.SchemaName, vd.ViewName)) {
                            if (MIViewProcess.tableExists2(viewAction, null, vd.ViewName)) {
                                schemaPrefix = "";
                                vd.SchemaName = null;
                            }
                        }
                    }
                    String formattedViewName = schemaPrefix + openQuote + vd.ViewName + closeQuote;
                    ev.getReportView().setViewName(formattedViewName);
                    // Establish the column names of the table or view.
                    columnMap = MIViewProcess.getColumnNameMap(viewAction, vd.CatalogName, vd.SchemaName, vd.ViewName);
                }

                Map<String, String> formatterParameters = null;
                ReportFieldTemplateBean cftb = null;
                // First pass over the published fields. Each template is renamed to the source's
                // spelling, bound to the new view, and given a new id and UUID. Its formatter
                // parameters are inserted, and it is placed in the form's template map. The
                // template row itself is inserted only in the second pass, once every name is
                // registered.
                for (ReportFieldTemplateBeanV1 fieldv1 : ev.getViewFields()) {
                    rftb = toReportFieldTemplateBean(fieldv1);
                    String newName = null;
                    // Column names may be in any case
                    if (columnMap != null)
                        newName = columnMap.get(fieldv1.getColumnName().toUpperCase());

                    if (newName == null)
                        newName = fieldv1.getColumnName();
                    LOG.debug("Replacing old ViewId and SubViewId for Published Field Template: " + rftb.getColumnName() + " -> " + newName);

                    rftb.setColumnName(newName);
                    rftb.setViewId(newViewId);
                    // Resolve the objectiveId of the target of a VIEWSUBVIEW link.
                    rftb.setSubViewId(viewObjectiveIdMap.get(rftb.getSubViewId()));
                    rftb.setFieldTemplateId(MIViewProcess.getNextFieldTemplateId(action));
                    rftb.setFieldUUID(UUID.randomUUID().toString());

                    fieldTemplateMap.put(newViewId + "|" + newName.toUpperCase(), rftb);

                    formatterParameters = new HashMap<String, String>();
                    // With processParameters true, applyFormatterSettings picks the formatter
                    // class and fills formatterParameters. Each key/value pair becomes a
                    // REPORTFIELDTEMPLATE parameter row whose class name is that formatter.
                    applyFormatterSettings(rftb, true, formatterParameters);

                    for (String paramKey : formatterParameters.keySet()) {
                        ReportFieldParameterBean rfpb = new ReportFieldParameterBean();
                        rfpb.setViewId(newViewId);
                        rfpb.setEntityTypeCode("REPORTFIELDTEMPLATE");
                        rfpb.setEntityId(rftb.getFieldTemplateId());
                        rfpb.setClassName(rftb.getCustomDataType());
                        rfpb.setParameterKey(paramKey);
                        rfpb.setParameterValue(formatterParameters.get(paramKey));
                        rfpb.setUserVisible(true);
                        rfpm.insertReportFieldParameter(action, rfpb);
                    }

                    LOG.debug("REQUESTING: " + rftb.getSubViewId() + "|" + newName.toUpperCase());
                    // Looks up the element template registered under the new sub-view id and this
                    // field's renamed column. For example, sub-view 900 and column Region use the
                    // key "900|REGION". A field with no sub-view, or with no matching child entry,
                    // gets null.
                    rftb.setSubViewFieldTemplateId(fieldTemplateMapForSub.get(rftb.getSubViewId() + "|" + newName.toUpperCase()));

                    form.getTemplateMap().put(rftb.getFieldTemplateId(), rftb);
                }

                // Now, the second pass...
                for (ReportFieldTemplateBeanV1 fieldv1 : ev.getViewFields()) {
                    String newName = null;
                    // Column names may be in any case
                    if (columnMap != null)
                        newName = columnMap.get(fieldv1.getColumnName().toUpperCase());

                    if (newName == null)
                        newName = fieldv1.getColumnName();

                    rftb = fieldTemplateMap.get(newViewId + "|" + newName.toUpperCase());
                    // If it is a ViewSubView, establish the field template to be displayed.
                    if (fieldv1.getChildColumnName() != null && fieldv1.getChildColumnName().trim().length() > 0) {
                        cftb = fieldTemplateMap.get(newViewId + "|" + fieldv1.getChildColumnName().toUpperCase());
                        if (cftb != null)
                            rftb.setChildFieldTemplateId(cftb.getFieldTemplateId());
                    }
                    // Remap the column references into field template ids.
                    if ("CUSTOMFUNCTION".equals(rftb.getRefRltshpTypeCode())) {
                        remapFunctionColumnRefs(rftb, fieldTemplateMap);
                    } else if ("CALCFIELD".equals(rftb.getRefRltshpTypeCode())) {
                        remapCalcFieldArgs(rftb, fieldTemplateMap);
                    }
                    rftm.insertReportFieldTemplate(action, rftb);
                }
                // The constraints list is given to the form before the view id is rewritten. The
                // form holds the same list object, so it sees the new view id too.
                ArrayList<ReportConstraintBean> beans = new ArrayList<ReportConstraintBean>();
                if (ev.getViewConstraints() != null)
                    for (ReportConstraintBeanV1 beanV1 : ev.getViewConstraints()) {
                        beans.add(toReportConstraintBean(beanV1));
                    }
                form.setConstraintList(beans);

                for (ReportConstraintBean constraint : beans) {
                    constraint.setViewId(newViewId);
                    LOG.debug("Replacing old ViewId for " + constraint.getConstraintTypeCode() + " type constraint ");
                    rcm.insertReportConstraint(action, constraint);
                }

                LOG.debug("Writing ReportView to form");
                form.setRvb(rvb);

                // The default cache period is turned into whole hours by integer division. For
                // example, 5400 becomes 1; no period gives 0.
                Integer cachedHours = 0;
                if (rvb.getDefaultCachePeriod() != null)
                    cachedHours = rvb.getDefaultCachePeriod().intValue() / 3600;
                form.setDefaultCache(cachedHours);

                ArrayList<Object[]> sqlArray = new ArrayList<Object[]>();
                ArrayList<Object[]> sqlArray2 = new ArrayList<Object[]>();
                // The source bean supplies the org under which reference codes that are not
                // categories are created.
                ReportViewSourceBean rvsb = vc.getSourceBean(action, sourceId);
                if (orgRefCache == null)
                    orgRefCache = new HashMap<String, String>();
                Integer codeOrg = null;
                String keyValue = null;

                // Set to track the rltshps we wish to add.
                final Map<String, String> parsedRltshps = new HashMap<String, String>();

                // VIEWCATEGORY and FIELDCATEGORY codes belong to the session's org, and other code
                // types to the source's org. A code that is neither in the org cache nor in
                // orgRefCache is queued once for creation.
                for (RefCodeUtilBeanV1 bean : ev.getOrgReferenceCodes()) {
                    if ("VIEWCATEGORY".equals(bean.getValue1()) || "FIELDCATEGORY".equals(bean.getValue1()))
                        codeOrg = sb.getOrgBean().getIpOrg();
                    else
                        codeOrg = rvsb.getIpOrg();
                    if (oc.getOrgRefCode(codeOrg, bean.getValue1(), bean.getValue2()) == null)
                        if (orgRefCache.get(codeOrg + "|" + bean.getValue1() + "|" + bean.getValue2()) == null) {
                            sqlArray.add(new Object[] { codeOrg, bean });
                            // The cache key joins org, code type and code. For example, org 12,
                            // type VIEWCATEGORY and code SALES give "12|VIEWCATEGORY|SALES". The
                            // same string is stored as the value.
                            orgRefCache.put(codeOrg + "|" + bean.getValue1() + "|" + bean.getValue2(), codeOrg + "|" + bean.getValue1() + "|" + bean.getValue2());
                        }

                    // Link field categories to the view's category.
                    if ("FIELDCATEGORY".equals(bean.getValue1())) {
                        // The key names the PRIMARY relationship from the view's category to this
                        // field category. parsedRltshps holds keys only for this call, so a pair
                        // already queued in this view is not queued twice.
                        keyValue = codeOrg + "|" + "PRIMARY" + "|" + "VIEWCATEGORY" + "|" + ev.getReportView().getCategoryCode() + "|" + "FIELDCATEGORY" + "|"
                                + bean.getValue2();
                        if (!oc.findOrgRltshp(codeOrg, "PRIMARY", "VIEWCATEGORY", ev.getReportView().getCategoryCode(), "FIELDCATEGORY", bean.getValue2())
                                && !parsedRltshps.containsKey(keyValue)) {
                            sqlArray2.add(new Object[] { codeOrg, "PRIMARY", "VIEWCATEGORY", ev.getReportView().getCategoryCode(), "FIELDCATEGORY",
                                    bean.getValue2() });
                            parsedRltshps.put(keyValue, keyValue);
                        }
                    }
                }
                // Records whether any codes or relationships were written, so the reference-code
                // cache is refreshed only when something changed.
                boolean oneOrMore = false;
                if (sqlArray.size() > 0)
                {
                    // If code creation fails, its errors are returned at once, so no relationships
                    // are added and the view is not saved.
                    ActionErrors errors = addNewRefCodes2(action, sqlArray);
                    oneOrMore = true;
                    if (errors != null)
                        return errors;
                }

                if (sqlArray2.size() > 0)
                {
                    addNewRltshps(action, sqlArray2);
                    oneOrMore = true;
                }

                // Saves the view from the form, which by now holds the new view bean, elements,
                // templates and constraints.
                ActionErrors errors = MIViewProcess.saveView(action, form, sb);
                if (errors != null)
                    return errors;

                // Free-hand SQL is stored as exported. For every other type the SQL is generated
                // again from the form, so it uses the new element names and ids.
                if ("FREEHANDSQL".equals(rvb.getViewTypeCode()))
                    MIViewProcess.saveViewSQL(action, rvb, sb, ev.getViewSQL());
                else
                    // Re-create the view to use the new IDs:
                    MIViewProcess.generateAndSaveViewSQL(action, viewAction, form, sb);

                // saveAccessLevels returns false when the export has no access list or no GROUP
                // entries. In that case the view is downgraded to UNSECURE and saved again.
                if ("ACCESSLEVEL".equals(rvb.getAccessCode()) && !saveAccessLevels(action, "REPORTVIEW", newViewId, ev.getAccessList(), form.getIpPrimaryOrg(), form
                        .getIpPerson())) {
                    rvb.setAccessCode("UNSECURE");
                    errors = MIViewProcess.saveView(action, form, sb);
                    if (errors != null)
                        return errors;
                }

                if (oneOrMore)
                    oc.refreshCache(action, OrgCache.CacheType.REFCODE);
            }
            finally {
                // Each disconnect has its own try block, so a failure closing the view connection
                // still lets the main connection be closed. Connections the caller supplied are
                // left open.
                try {
                    if (!useOldViewConnection && viewAction != null)
                        viewAction.disconnect();
                } catch (Exception e) {
                    LOG.error(e);
                }
                try {
                    if (!useOldConnection && action != null)
                        action.disconnect();
                } catch (Exception e) {
                    LOG.error(e);
                }
            }
        }
        catch (Exception e) {
            // Every exception in the import is logged and reported as a single global
            // "error.process.load" message rather than thrown.
            LOG.error("Error: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            return errors;
        }
        LOG.debug(" importReportView() completed successfully");
        return null;
    }

    /**
     * Makes an element's description unique among the elements already added, ignoring case. On
     * Oracle it is first cut to 30 characters. While the name is taken, " 1", " 2" and so on are
     * tried after the base name, with the base shortened so the result fits. For example, with
     * "Orders" and "Orders 1" taken, the result is "Orders 2".
     */
    private static void ensureUniqueViewDescription(DBAction action, ReportViewBean rvb, Collection<ViewElementWrapperBeanV1> addedElements) throws Exception {
        String newName = rvb.getViewDescription();
        final int maxSize;
        if (DBConnectionManager.getInstance().getDbType(action, rvb.getSourceId()) == DBType.ORACLE)
            maxSize = 30;
        else
            maxSize = -1;
        if (maxSize >= 0 && newName.length() > maxSize)
            newName = newName.substring(0, maxSize).trim();
        // The names compared come from each wrapper's exported view, that is the descriptions as
        // they were exported, upper-cased.
        final Map<String, ViewElementWrapperBeanV1> nameMap = new HashMap<String, ViewElementWrapperBeanV1>();
        for (ViewElementWrapperBeanV1 bean : addedElements)
            nameMap.put(bean.getReportView().getViewDescription().toUpperCase(), bean);
        String baseName = newName;
        int sequence = 1;
        while (nameMap.containsKey(newName.toUpperCase())) {
            String sequenceStr = String.valueOf(sequence);
            // On Oracle the base is shortened to leave room for a space and the number. For
            // example, a 30-character base with sequence 1 keeps 28 characters and becomes 28 + "
            // 1" = 30 characters.
            if (maxSize >= 0 && baseName.length() + 1 + sequenceStr.length() > maxSize) {
                newName = baseName.substring(0, maxSize - 1 - sequenceStr.length()) + " " + sequence;
            } else {
                newName = baseName + " " + sequence;
            }
            ++sequence;
        }
        rvb.setViewDescription(newName);
    }

    /**
     * Each entry holds the org id at index 0 and the exported RefCodeUtilBeanV1 at index 1. Their
     * values are passed to OrgRefCodeProcess.createOrgRefCode in the order shown, with the sort
     * order turned into an Integer. The first failure stops the loop and returns a save error;
     * codes created before it are not undone here.
     */
    private static ActionErrors addNewRefCodes2(DBAction action, final Collection<Object[]> codes) throws Exception {
        try {
            LOG.debug("Entering addNewRefCodes()");

            RefCodeUtilBeanV1 bean = null;
            for (Object[] objs : codes) {
                bean = (RefCodeUtilBeanV1) objs[1];
                OrgRefCodeProcess.createOrgRefCode(action, (Integer) objs[0], bean.getValue2(), bean.getValue1(), bean.getValue3(), bean.getValue4(), bean
                        .getLowVal(), bean.getHighVal(), new Integer(bean.getSortOrder()), 0, bean.getValue5());
            }
        } catch (Exception e) {
            LOG.error("Error: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return errors;
        }
        LOG.debug("addNewRefCodes() completed");
        return null;
    }

    /**
     * Each array holds, in order, the org id, the relationship type, then the parent type and
     * code, then the child type and code, as importReportView2 builds them, for example {org,
     * "PRIMARY", "VIEWCATEGORY", category, "FIELDCATEGORY", code}. Any exception reaches the
     * caller.
     */
    public static void addNewRltshps(DBAction action, final Collection<Object[]> rltshps) throws Exception {
        for (Object[] rltshp : rltshps) {
            OrgRefCodeProcess.createOrgRltshp(action, (Integer) rltshp[0], (String) rltshp[1], (String) rltshp[2], (String) rltshp[3], (String) rltshp[4],
                    (String) rltshp[5]);
        }
    }

    /**
     * Rebuilds the access levels of one entity from an exported access list. A null list returns
     * false and changes nothing. Otherwise each GROUP entry is matched to an OPEN group of ipOrg,
     * or a new ADMIN group managed by managerIpPerson is created. The entity's existing levels are
     * then deleted and the new ones inserted. Returns true only when at least one level was
     * written.
     */
    private static boolean saveAccessLevels(DBAction action, String entityTypeCode, Integer entityId, ArrayList<AccessExportBeanV1> accessList, Integer ipOrg,
            Integer managerIpPerson) throws Exception {
        if (accessList == null)
            return false;

        AccessGroupManager agm = new AccessGroupManager();
        AccessLevelManager alm = new AccessLevelManager();
        ArrayList<AccessGroupBean> agbs = new ArrayList<AccessGroupBean>();
        ArrayList<AccessLevelBean> albs = new ArrayList<AccessLevelBean>();
        // Open groups are read once. A group is matched first by internal reference id and then by
        // short description, both ignoring case.
        ArrayList<AccessGroupBean> foundGroups = agm.selectAccessGroups(action, ipOrg, null, null, "OPEN");
        Map<String, AccessGroupBean> groupNameMap = new HashMap<String, AccessGroupBean>();
        Map<String, AccessGroupBean> groupInternalReferenceMap = new HashMap<String, AccessGroupBean>();
        for (AccessGroupBean agb : foundGroups) {
            groupNameMap.put(agb.getShortDescription().toUpperCase(), agb);
            if (agb.getInternalReferenceId() != null && agb.getInternalReferenceId().trim().length() > 0)
                groupInternalReferenceMap.put(agb.getInternalReferenceId().toUpperCase(), agb);
        }
        AccessGroupBean group = null;
        AccessLevelBean level = null;
        for (AccessExportBeanV1 e : accessList) {
            // Only entries whose subject code is GROUP become levels; other subject types are
            // ignored.
            if (!"GROUP".equals(e.getAccessSubjectCode()))
                continue;
            group = null;
            if (e.getInternalReferenceId() != null && e.getInternalReferenceId().trim().length() > 0)
                group = groupInternalReferenceMap.get(e.getInternalReferenceId().toUpperCase());
            if (group == null)
                group = groupNameMap.get(e.getSubjectName().toUpperCase());
            // Groups created here are not added to the lookup maps, so two entries naming the same
            // missing group create two separate groups.
            if (group == null) {
                group = new AccessGroupBean();
                group.setAccessGroupId(SeqManager.getSystemSequence(action));
                group.setIpOrg(ipOrg);
                group.setGroupTypeCode("ADMIN");
                group.setShortDescription(e.getSubjectName());
                group.setLongDescription(e.getLongDescription());
                group.setStatusCode("OPEN");
                group.setSubscribeFlag(false);
                group.setPublicGroupFlag(false);
                group.setIpManager(managerIpPerson);
                group.setInternalReferenceId(e.getInternalReferenceId());
                agbs.add(group);
            }
            level = new AccessLevelBean();
            level.setEntityId(entityId);
            level.setEntityTypeCode(entityTypeCode);
            level.setAccessLevelCode(e.getAccessLevelCode());
            level.setAccessSubjectCode(e.getAccessSubjectCode());
            level.setAccessGroupId(group.getAccessGroupId());
            albs.add(level);
        }

        // Groups are inserted before the levels, because each level refers to its group's id.
        for (AccessGroupBean agb : agbs) {
            agm.insertAccessGroup(action, agb);
        }
        // Replace the existing access levels.
        alm.deleteAccessLevels(action, entityId, entityTypeCode);
        for (AccessLevelBean alb : albs) {
            alm.insertAccessLevel(action, alb);
        }
        return albs.size() > 0;
    }

    /**
     * The converted data type is the first PRIMARY DATATYPE-to-NATIVETYPE relationship of the
     * template's data type code, or null when there is none. With processParameters true, the
     * format code also picks the formatter class stored as the custom data type, and the
     * formatter's parameters go into the map. The map is cleared first; a null map is replaced by
     * a local one that the caller cannot see. A format code not listed leaves the custom data type
     * unchanged.
     */
    private static void applyFormatterSettings(ReportFieldTemplateBean rftb, boolean processParameters, Map<String, String> parameters) throws Exception {
        ArrayList<RefCodeUtilBean> rltshps = RefCodeList.getInstance().getRltshpList("PRIMARY", "DATATYPE", "NATIVETYPE", rftb.getDataTypeCode());
        if (rltshps == null || rltshps.size() == 0)
            rftb.setConvertedDataType(null);
        else
            rftb.setConvertedDataType(rltshps.get(0).getValue2());

        if (processParameters) {
            if (parameters == null)
                parameters = new HashMap<String, String>();
            parameters.clear();
            if ("IMAGE".equals(rftb.getFormatCode()) || "LINK".equals(rftb.getFormatCode())) {
                rftb.setCustomDataType(BinaryFormatter.class.getName());
                parameters.put("BINARYFORMAT", rftb.getFormatCode());
            } else if ("BOOLEAN".equals(rftb.getFormatCode())) {
                rftb.setCustomDataType(BooleanFormatter.class.getName());
            } else if ("DATE".equals(rftb.getFormatCode())) {
                rftb.setCustomDataType(DateFormatter.class.getName());
            } else if ("EMAIL".equals(rftb.getFormatCode())) {
                rftb.setCustomDataType(EmailFormatter.class.getName());
            } else if ("ORGREFCODE".equals(rftb.getFormatCode())) {
                rftb.setCustomDataType(OrgRefCodeFormatter.class.getName());
                parameters.put("REFTYPECODE", rftb.getRefTypeCode());
            } else if ("TEXT".equals(rftb.getFormatCode())) {
                rftb.setCustomDataType(TextFormatter.class.getName());
            } else if ("TIME".equals(rftb.getFormatCode())) {
                rftb.setCustomDataType(TimeFormatter.class.getName());
            } else if ("TIMESTAMP".equals(rftb.getFormatCode())) {
                rftb.setCustomDataType(TimestampFormatter.class.getName());
            } else if ("URL".equals(rftb.getFormatCode())) {
                rftb.setCustomDataType(URLFormatter.class.getName());
            } else if ("EMAIL".equals(rftb.getFormatCode())) {
                rftb.setCustomDataType(EmailFormatter.class.getName());
            } else if ("CURRENCY".equals(rftb.getFormatCode()) || "DECIMAL".equals(rftb.getFormatCode()) || "INTEGER".equals(rftb.getFormatCode()) || "PERCENTAGE"
                    .equals(rftb.getFormatCode())) {
                // Numeric formats share one formatter. For example, INTEGER gives DECIMALPLACES
                // "0" and THOUSANDSEPARATOR "false"; DECIMAL with a decimal count of 2 gives
                // DECIMALPLACES "2"; CURRENCY adds the report symbol as PREFIX; PERCENTAGE adds
                // the SUFFIX "%".
                rftb.setCustomDataType(NumericFormatter.class.getName());
                if ("INTEGER".equals(rftb.getFormatCode()))
                    parameters.put("DECIMALPLACES", "0");
                else if (rftb.getDecimalCount() != null)
                    parameters.put("DECIMALPLACES", rftb.getDecimalCount().toString());
                if ("CURRENCY".equals(rftb.getFormatCode()))
                    parameters.put("PREFIX", rftb.getReportSymbol());
                if ("PERCENTAGE".equals(rftb.getFormatCode()))
                    parameters.put("SUFFIX", "%");
                if ("INTEGER".equals(rftb.getFormatCode()))
                    parameters.put("THOUSANDSEPARATOR", "false");
            } else if ("CUSTOM".equals(rftb.getFormatCode())) {
                // For CUSTOM, the stored custom data type is matched against the registered
                // formatter class names, ignoring case, and the registered spelling is kept. With
                // no match, the default formatter for the data type's native type is used. If
                // there is none, the value is left as it was.
                final CustomFormatterList cfl = CustomFormatterList.getInstance();
                final Map<String, String> customMap = new HashMap<String, String>();
                for (CustomFormatter formatter : cfl.getCustomFormatters())
                    customMap.put(formatter.getClass().getName().toUpperCase(), formatter.getClass().getName());
                String customFormatter = customMap.get(rftb.getCustomDataType().toUpperCase());
                if (customFormatter == null) {
                    CustomFormatter formatter = cfl.getDefaultFormatter(CustomFormatter.getNativeType(rftb.getDataTypeCode()));
                    if (formatter != null)
                        customFormatter = formatter.getClass().getName();

                }
                if (customFormatter != null)
                    rftb.setCustomDataType(customFormatter);
            }
        }
    }

    /**
     * Splits a function expression into a name and the text inside its outer brackets. The whole
     * string must match, and the closing bracket is the last one. For example,
     * "SUM[{0|COLUMN|amount}{1|VALUE|5}]" gives "SUM" and "{0|COLUMN|amount}{1|VALUE|5}".
     */
    private final static Pattern FUNCTION_PATTERN = Pattern.compile("([^\\[]+)\\[(.*)\\]");
    /**
     * Matches one argument placeholder, "{index|kind|text}", where the kind is COLUMN, VALUE or
     * SYSDATE and the text may hold backslash-escaped braces. Group 1 is the index, group 2 the
     * kind and group 3 the text.
     */
    private final static Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{(\\d+)\\|(COLUMN|VALUE|SYSDATE)\\|((\\\\[\\{\\}]|[^\\}])*)\\}");
    /** Escaped ']' characters are allowed inside the brackets */
    private final static Pattern ARGUMENT_PATTERN = Pattern.compile("(FIELD|FIELDID|VALUE|ARITHMETIC|OPERATOR|BOOLEAN|SET|CASE|AGGREGATE)\\[((?:\\\\\\]|[^\\]])*)\\]");

    /**
     * Rewrites a CUSTOMFUNCTION expression so that COLUMN placeholders hold field template ids
     * instead of column names; the templates are looked up under "viewId|COLUMN". The expression
     * is rebuilt from the name and the matched placeholders only, so text between placeholders is
     * dropped. An expression that does not match FUNCTION_PATTERN is left unchanged. For example,
     * view 900 with "900|AMOUNT" mapped to id 7001 turns "SUM[{0|COLUMN|amount}{1|VALUE|5}]" into
     * "SUM[{0|COLUMN|7001}{1|VALUE|5}]".
     */
    private static void remapFunctionColumnRefs(ReportFieldTemplateBean rftb, Map<String, ReportFieldTemplateBean> fieldTemplateMap) throws Exception {
        Matcher matcher = FUNCTION_PATTERN.matcher(rftb.getValidationFunctionName());

        if (matcher.matches()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(matcher.group(1));
            buffer.append("[");
            matcher = PLACEHOLDER_PATTERN.matcher(matcher.group(2));
            while (matcher.find()) {
                buffer.append("{");
                buffer.append(matcher.group(1));
                buffer.append("|");
                buffer.append(matcher.group(2));
                buffer.append("|");
                // Do mapping of foreign key
                if ("COLUMN".equals(matcher.group(2)))
                    buffer.append(fieldTemplateMap.get(rftb.getViewId() + "|" + matcher.group(3).toUpperCase()).getFieldTemplateId());
                else
                    buffer.append(matcher.group(3));
                buffer.append("}");
            }
            buffer.append("]");
            rftb.setValidationFunctionName(buffer.toString());
        }
    }

    /**
     * Rewrites a CALCFIELD expression so that FIELD arguments hold field template ids, looked up
     * under "viewId|NAME". Other arguments, and any text between or after the matches, are copied
     * unchanged. For example, view 900 with "900|PRICE" mapped to id 812 turns
     * "FIELD[price]OPERATOR[*]VALUE[2]" into "FIELD[812]OPERATOR[*]VALUE[2]".
     */
    private static void remapCalcFieldArgs(ReportFieldTemplateBean rftb, Map<String, ReportFieldTemplateBean> fieldTemplateMap) throws Exception {
        String functionName = rftb.getValidationFunctionName();
        Matcher matcher = ARGUMENT_PATTERN.matcher(functionName);
        StringBuffer buffer = new StringBuffer();
        // left marks where the next stretch of unmatched text starts. It moves to the end of each
        // match, so the text between matches is copied exactly once.
        int left = 0;

        while (matcher.find()) {
            buffer.append(functionName.substring(left, matcher.start()));
            buffer.append(matcher.group(1));
            buffer.append("[");
            // Do mapping of foreign key
            if ("FIELD".equals(matcher.group(1)))
                buffer.append(fieldTemplateMap.get(rftb.getViewId() + "|" + matcher.group(2).toUpperCase()).getFieldTemplateId());
            else
                buffer.append(matcher.group(2));
            buffer.append("]");

            left = matcher.end();
        }

        if (left < functionName.length())
            buffer.append(functionName.substring(left));

        rftb.setValidationFunctionName(buffer.toString());
    }

    /**
     * Imports one data source. ADD inserts it under a new id, and REPLACE updates the existing
     * source named in the EXISTING option. The exported connection details are replaced by those
     * chosen in the import options. Each source-filter task that has a schedule is then recreated
     * with its SQL text and schedule, missing FILTERREFTYPE codes are created, and an IMPORTSOURCE
     * event is recorded.
     */
    private static void importSource(DBAction action, ImportUtilV1 importUtil, Integer ipPrimaryOrg, Integer ipOrg, Integer ipPerson, int dex,
            Map<Integer, Integer> sourceIdMap, SessionBean sb) throws Exception {
        ReportViewSourceManager rvsm = new ReportViewSourceManager();
        ReportTaskManager rtm = new ReportTaskManager();
        OrgReferenceCodeManager orcm = new OrgReferenceCodeManager();
        TaskScheduleManager tsm = new TaskScheduleManager();

        Integer newSourceId = null;
        SourceExportBeanV1 seb = (SourceExportBeanV1) importUtil.getImportObject(dex);
        final ReportViewSourceBean source = toReportViewSourceBean(seb.getRvsb());
        // With an option other than ADD or REPLACE, newSourceId stays null and the source is
        // stored under a null id in sourceIdMap.
        if ("ADD".equals(importUtil.getOption(dex, "OPTION"))) {
            newSourceId = SeqManager.getNextObjectiveId(action);
            source.setEBChangeStat(EntityBean.EBC_INSERT);
        } else if ("REPLACE".equals(importUtil.getOption(dex, "OPTION"))) {
            newSourceId = Integer.valueOf(importUtil.getOption(dex, "EXISTING"));
            source.setEBChangeStat(EntityBean.EBC_UPDATE);
        }
        // The exported id is mapped before it is overwritten. resolveSourceId uses this map so
        // later views and reports in the run point at the imported source.
        sourceIdMap.put(source.getSourceId(), newSourceId);
        source.setSourceId(newSourceId);
        source.setIpOrg(ipOrg);
        // The driver comes from the driver the user picked only for JDBC sources. The URL, user
        // name and password are always taken from the options, and XMLAOLAP sources also take
        // their driver and catalog from the DATASOURCE and CATALOG options.
        if ("JDBC".equals(source.getConnectionMethodCode()))
            source.setConnectionDriver(importUtil.getOption(dex, "YF_DRIVER_SELECTION"));
        source.setDatabaseURL(importUtil.getOption(dex, "URL"));

        if ("XMLAOLAP".equals(source.getConnectionMethodCode())) {
            source.setConnectionDriver(importUtil.getOption(dex, "DATASOURCE"));
            source.setDatabasePath(importUtil.getOption(dex, "CATALOG"));
        }

        source.setUserName(importUtil.getOption(dex, "USERNAME"));
        source.setPassword(importUtil.getOption(dex, "PASSWORDENC"));
        // Imported sources start unsecured.
        source.setAccessCode("UNSECURE");
        switch (source.getEBChangeStat()) {
        case EntityBean.EBC_UPDATE:
            rvsm.updateReportViewSource(action, source);
            break;
        case EntityBean.EBC_INSERT:
            rvsm.insertReportViewSource(action, source);
            break;
        default:
            break;
        }

        ReportTaskBean task = null;
        TaskScheduleBean schedule = null;
        ReportTaskBeanV1 taskv1 = null;
        TaskScheduleBeanV1 schedulev1 = null;
        TextProcess tp = new TextProcess();
        TextEntityBean text = null;

        for (Iterator<ReportTaskBeanV1> iter = seb.getFilters().iterator(); iter.hasNext();) {
            taskv1 = iter.next();
            // Tasks without a schedule in the export are skipped with a warning, so their SQL text
            // is not imported either.
            schedulev1 = seb.getFilterSchedules().get(taskv1.getTaskId());
            if (schedulev1 == null) {
                LOG.warn("Missing TaskScheduleBean for task " + taskv1.getTaskId());
                continue;
            }
            // One new objective id is shared by the filter's SQL text entity, the task and the
            // schedule unit.
            newSourceId = SeqManager.getNextObjectiveId(action);

            String sql = seb.getFilterSql().get(taskv1.getTaskId());
            text = new TextEntityBean();
            text.setSourceTypeCode("REPORTSOURCEFILTER");
            text.setSourceId(newSourceId);
            text.setIpPerson(ipPerson);
            text.setIpOrg(ipOrg);
            text.setTextTypeCode("SOURCEFILTERSQL");
            text.setSubjectLine(taskv1.getShortDescription());
            text.setAccessCode("OPEN");

            // Errors from saving the SQL text are thrown as ActionErrorsException.
            // importAdminItems catches it and returns those errors to its caller.
            ActionErrors errors = tp.saveText(action, null, sql, text);
            if (errors != null)
                throw new ActionErrorsException(errors);

            task = toReportTaskBean(taskv1);
            task.setTaskId(newSourceId);
            // The task's subject is the new or replaced source, so the filter belongs to the
            // imported source.
            task.setSubjectId(source.getSourceId());
            task.setTextId(text.getTextId());
            task.setRequestorId(ipPerson);
            rtm.insertReportTask(action, task);

            schedule = toTaskScheduleBean(schedulev1);
            schedule.setIpOrg(ipOrg);
            schedule.setScheduleUnitId(newSourceId);
            // The schedule takes the source's local time zone rather than the exported one.
            schedule.setLocalTimezoneCode(source.getLocalTimezoneCode());
            // Blank out the schedule run times.
            schedule.setLastRunDate(null);
            schedule.setLastRunErrorDesc(null);
            schedule.setLastRunGMTDateTime(null);
            schedule.setLastRunStatus(null);
            schedule.setLastRunTime(null);
            tsm.insertTaskSchedule(action, schedule);
        }

        OrgCache oc = OrgCache.getInstance();
        // Each filter type is created under ipOrg only when that code does not exist yet. Its
        // exported value is passed for both description arguments.
        for (Iterator<String> iter = seb.getFilterTypes().keySet().iterator(); iter.hasNext();) {
            String key = iter.next();
            if (orcm.selectOrgReferenceCode(action, ipOrg, "FILTERREFTYPE", key) != null)
                continue;
            OrgRefCodeProcess.createOrgRefCode(action, ipOrg, key, "FILTERREFTYPE", seb.getFilterTypes().get(key),
                    seb.getFilterTypes().get(key));
        }

        // The source's access code is set to UNSECURE above, so this access-level step is skipped
        // for every source imported here.
        if ("ACCESSLEVEL".equals(source.getAccessCode()) && !saveAccessLevels(action, "REPORTVIEWSOURCE", newSourceId, seb.getAccessList(), ipPrimaryOrg,
                ipPerson)) {
            source.setAccessCode("UNSECURE");
            rvsm.updateReportViewSource(action, source);
        }
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("SourceId", source.getSourceId());
        dataMap.put("SourceName", source.getSourceName());
        // The event records the source's new id, its name and the importing session's person, org
        // and remote host.
        MIReportProcess.createEvent(action, "IMPORT", "IMPORTSOURCE", dataMap, sb.getPrsnBean().getIpPerson(), source.getSourceId(), sb.getOrgBean()
                .getIpOrg(), sb.getRemoteHost(), source.getSourceId());
    }

    /**
     * Imports one report category or sub-category. A content code of "INDEX" marks a parent
     * category. ADD creates a new reference code and, for a sub-category, links it under its
     * parent; REPLACE updates the descriptions of the code named in the EXISTING option. Either
     * way the category's content-management record is written. The exported "type|code" key is
     * then mapped to the new code in categoryMap, which resolveCategoryCodes reads for later
     * reports.
     */
    private static void importReportCategory(DBAction action, ImportUtilV1 importUtil, Integer ipPrimaryOrg, Integer ipOrg, Integer ipPerson, int dex,
            Map<String, String> categoryMap, SessionBean sb) throws Exception {
        ReportCategoryExportBeanV1 rceb = (ReportCategoryExportBeanV1) importUtil.getImportObject(dex);
        final String option = importUtil.getOption(dex, "OPTION");
        final OrgCache oc = OrgCache.getInstance();
        final OrgReferenceCodeDescManager orcdm = new OrgReferenceCodeDescManager();
        final ContentManagementManager cmm = new ContentManagementManager();

        OrgReferenceCodeDescBean desc = null;
        ContentManagementBean cmb = toContentManagementBean(rceb.getCmb());
        String subCategoryCode = null, rptCategoryCode = null;
        // Descriptions are read and written only in the "EN" language when a category is replaced.
        final boolean parentCategory = "INDEX".equals(cmb.getContentCode());
        final String languageCode = "EN";
        // The key is built from the exported codes before they are rewritten. For example, a
        // parent category gives "SALES|INDEX" and one of its sub-categories gives "SALES|EMEA".
        String key = cmb.getContentTypeCode() + "|" + cmb.getContentCode();

        if ("ADD".equals(option)) {
            subCategoryCode = OrgRefCodeProcess.createOrgRefCode(action, ipOrg, null, parentCategory ? "RPTCATEGORY" : "RPTSUBCATEGORY", rceb
                    .getShortDescription(), rceb.getLongDescription());
            if (!parentCategory) {
                // A parent category imported earlier in this run is found under "type|INDEX".
                // parseImportFile sorts parents before sub-categories, so it is already mapped.
                // Otherwise the CATEGORY option names an existing category.
                rptCategoryCode = categoryMap.get(cmb.getContentTypeCode() + "|INDEX");
                if (rptCategoryCode == null)
                    rptCategoryCode = importUtil.getOption(dex, "CATEGORY");
                OrgRefCodeProcess.createOrgRltshp(action, ipOrg, "PRIMARY", "RPTCATEGORY", rptCategoryCode, "RPTSUBCATEGORY", subCategoryCode);
            }

            cmb.setContentManagementId(SeqManager.getNextObjectiveId(action));
            cmb.setIpOrg(ipOrg);
            // For a parent, the new category code becomes the content type code. For a
            // sub-category, the parent code becomes the content type code and the new sub-category
            // code becomes the content code.
            if (parentCategory) {
                cmb.setContentTypeCode(subCategoryCode);
            } else {
                cmb.setContentTypeCode(rptCategoryCode);
                cmb.setContentCode(subCategoryCode);
            }
            // An ACCESSLEVEL access level code is lowered to LOGIN, because no access levels are
            // imported for this code.
            if ("ACCESSLEVEL".equals(cmb.getAccessLevelCode()))
                cmb.setAccessLevelCode("LOGIN");

            cmm.insertContentManagement(action, cmb);
            // The cache entry for the record is removed so the next read loads the new record.
            ContentManagementCache.getInstance().remove(cmb);
        } else if ("REPLACE".equals(option)) {
            subCategoryCode = importUtil.getOption(dex, "EXISTING");
            desc = new OrgReferenceCodeDescBean();
            desc.setIpOrg(ipOrg);
            desc.setRefTypeCode(parentCategory ? "RPTCATEGORY" : "RPTSUBCATEGORY");
            desc.setRefCode(subCategoryCode);
            desc.setLanguageCode(languageCode);
            // The existing description row is loaded by org, type, code and language. It is
            // expected to exist; a null result makes the following setter calls fail.
            desc = orcdm.selectOrgReferenceCodeDesc(action, desc);
            desc.setShortDescription(rceb.getShortDescription());
            desc.setLongDescription(rceb.getLongDescription());
            orcdm.updateOrgReferenceCodeDesc(action, desc);

            ContentManagementBean cmbx = null;
            if (parentCategory) {
                cmbx = cmm.selectContentManagement(action, ipOrg, "REPORT", subCategoryCode, "INDEX");
            } else {
                // For a sub-category, the parent comes from the PRIMARY
                // RPTCATEGORY-to-RPTSUBCATEGORY relationship in the org cache, and is used to find
                // the existing REPORT content record.
                rptCategoryCode = oc.getParent(ipOrg, "PRIMARY", "RPTCATEGORY", "RPTSUBCATEGORY", subCategoryCode);
                cmbx = cmm.selectContentManagement(action, ipOrg, "REPORT", rptCategoryCode, subCategoryCode);
            }
            cmb.setContentManagementId(cmbx.getContentManagementId());
            cmb.setIpOrg(ipOrg);
            if (parentCategory) {
                cmb.setContentTypeCode(subCategoryCode);
            } else {
                cmb.setContentTypeCode(rptCategoryCode);
                cmb.setContentCode(subCategoryCode);
            }

            if ("ACCESSLEVEL".equals(cmb.getAccessLevelCode()))
                cmb.setAccessLevelCode("LOGIN");

            cmm.updateContentManagement(action, cmb);
            ContentManagementCache.getInstance().remove(cmb);
        }
        categoryMap.put(key, subCategoryCode);

        // When the login access code is ACCESSLEVEL but no levels could be saved, the category
        // falls back to LOGIN access and the record is updated.
        if ("ACCESSLEVEL".equals(cmb.getLoginAccessCode()) && !saveAccessLevels(action, "CONTENT", cmb.getContentManagementId(), rceb.getAccessList(), ipPrimaryOrg,
                ipPerson)) {
            cmb.setLoginAccessCode("LOGIN");
            cmm.updateContentManagement(action, cmb);
        }

        // A sub-category marked as the default draft location replaces the org's DRAFTSTORAGE
        // system parameter: any existing row is deleted and one new row holding the sub-category
        // code is inserted.
        if (!parentCategory && rceb.isDefaultDraft()) {
            ConfigurationManager cm = new ConfigurationManager();
            ConfigurationBean systemParameter = cm.selectSystemParameter(action, ipOrg, "DRAFTSTORAGE");
            if (systemParameter != null)
                cm.deleteConfiguration(action, systemParameter);
            systemParameter = new ConfigurationBean();
            systemParameter.setIpOrg(ipOrg);
            systemParameter.setConfigTypeCode("SYSTEM");
            systemParameter.setConfigCode("DRAFTSTORAGE");
            systemParameter.setConfigData(cmb.getContentCode());
            cm.insertConfiguration(action, systemParameter);
        }

        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("Category", cmb.getContentTypeCode());
        dataMap.put("SubCategory", cmb.getContentCode());
        dataMap.put("LoginAccess", cmb.getLoginAccessCode());
        dataMap.put("ShortDescription", rceb.getShortDescription());
        MIReportProcess.createEvent(action, "IMPORT", "IMPORTCATEGORY", dataMap, sb.getPrsnBean().getIpPerson(), cmb.getContentManagementId(), sb.getOrgBean()
                .getIpOrg(), sb.getRemoteHost(), cmb.getContentManagementId());
    }

    /**
     * Imports one report, with its calculated fields, fields, filters, formats, text, attached
     * document, schedule and sub-reports. ADD creates a new report. REPLACE reuses the EXISTING
     * report id, clears its old fields, filters, templates, formats and associations, and keeps
     * its publish UUID. reportIdMap and filterIdMap are shared with importAdminItems, which later
     * uses them to link related reports.
     */
    private static void importReport(DBAction action, MIForm form, int dex, Map<Integer, Integer> sourceIdMap,
            Map<Integer, Integer> viewIdMap, Map<String, String> categoryMap, Map<Integer, Integer> reportIdMap, Map<Integer, Integer> filterIdMap,
            Map<String, String> orgRefCache, Locale locale, SessionBean sb) throws Exception {
        ImportUtilV1 importUtil = (ImportUtilV1) form.getImportUtil();
        final Integer ipOrg = form.getIpOrg();
        final Integer ipCreator = form.getIpPerson();

        ReportExportBeanV1 rxb = (ReportExportBeanV1) importUtil.getImportObject(dex);
        // First, the header:
        final ReportHeaderBean rhb = toReportHeaderBean(rxb.getRhb());
        rhb.setIpCreator(ipCreator);
        final ReportHeaderManager rhm = new ReportHeaderManager();
        final ReportFieldManager rfm = new ReportFieldManager();
        final ReportFilterManager rfim = new ReportFilterManager();
        final ReportFieldTemplateManager rftm = new ReportFieldTemplateManager();
        final ReportFormatManager rffm = new ReportFormatManager();
        final ReportTextLayoutManager rtlm = new ReportTextLayoutManager();
        final ReportViewManager rvm = new ReportViewManager();
        final ReportAssociateManager ram = new ReportAssociateManager();
        final ReportAssociateFieldManager rafm = new ReportAssociateFieldManager();
        final OrgReferenceCodeDescManager orcdm = new OrgReferenceCodeDescManager();
        final OrgReferenceCodeRltshpManager orcrm = new OrgReferenceCodeRltshpManager();
        final TaskScheduleManager tsm = new TaskScheduleManager();
        final ReportFieldParameterManager rfpm = new ReportFieldParameterManager();
        final ReportFieldConverterManager rfcm = new ReportFieldConverterManager();

        String option = importUtil.getOption(dex, "OPTION");

        Integer reportId = null;
        Iterator<ReportFieldTemplateBean> iter = null;
        ReportFieldTemplateBean rftb = null;
        // A fresh publish UUID is drawn only for ADD; REPLACE keeps the existing report's UUID.
        if ("ADD".equals(option)) {
            reportId = SeqManager.getNextObjectiveId(action);
            rhb.setEBChangeStat(EntityBean.EBC_INSERT);
            rhb.setPublishUUID(UUID.randomUUID().toString());
        }  else if ("REPLACE".equals(option)) {
            reportId = Integer.valueOf(importUtil.getOption(dex, "EXISTING"));
            ReportHeaderBean existingHeader = rhm.selectReportHeader(action, reportId);
            rhb.setEBChangeStat(EntityBean.EBC_UPDATE);
            rfm.deleteReportFields(action, reportId);
            rfim.deleteAllReportFilters(action, reportId);
            // Only the field templates tied to this report and its current view are deleted, not
            // the view's own published templates.
            final Map<?, ReportFieldTemplateBean> fieldTemplates = rftm.selectReportFieldTemplates(action,
                    reportId, existingHeader.getViewId());
            iter = fieldTemplates.values().iterator();
            while (iter.hasNext()) {
                rftb = iter.next();
                rftm.deleteReportFieldTemplate(action, rftb);
            }
            rffm.deleteReportFormats(action, reportId, null, null);
            ram.deleteReportAssociates(action, reportId);
            rhb.setPublishUUID(existingHeader.getPublishUUID());
        }

        // The exported report id is mapped before it is overwritten, so related-report links,
        // dashboards and link formats can be translated.
        reportIdMap.put(rhb.getReportId(), reportId);
        rhb.setReportId(reportId);
        rhb.setSourceId(resolveSourceId(importUtil, dex, sourceIdMap));

        // An embedded view is imported against the report's source. The id drawn here is passed as
        // replacementId, which importReportView2 stores as the new view's parent view id. Any
        // errors are thrown as ActionErrorsException.
        if (rxb.getEmbeddedView() != null) {
            // Import the embedded view against the report's source.
            Integer newReportViewId = SeqManager.getNextObjectiveId(action);
            ActionErrors viewErrors = importReportView2(action, null, form, sb, rhb.getSourceId(), rxb.getEmbeddedView(), newReportViewId,
                    false, orgRefCache);
            if (viewErrors != null)
                throw new ActionErrorsException(viewErrors);
        } else if (rhb.getViewId() != null && !Const.ZERO.equals(rhb
                .getViewId())) {
            // Map the view to its imported or chosen replacement.
            rhb.setViewId(resolveViewId(importUtil, dex, viewIdMap));
        }

        rhb.setIpOrg(ipOrg);
        // The result holds the category code at index 0 and the sub-category code at index 1.
        final String[] categories = resolveCategoryCodes(importUtil, ipOrg, dex, categoryMap);
        rhb.setCategoryCode(categories[0]);
        rhb.setSubCategoryCode(categories[1]);
        // The last-modified stamps are set to the current time in GMT, and the importing person is
        // recorded as the modifier, regardless of the exported values.
        GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        rhb.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(gc));
        rhb.setLastModifiedDate(i4DateTime.getAsSQLDate(gc));
        rhb.setLastModifiedTime(i4DateTime.getTimeInSeconds(gc));
        rhb.setIpLastModifier(ipCreator);
        rhb.setParentReportId(null);

        switch (rhb.getEBChangeStat()) {
        case EntityBean.EBC_UPDATE:
            rhm.updateReportHeader(action, rhb);
            break;
        case EntityBean.EBC_INSERT:
            rhm.insertReportHeader(action, rhb);
            break;
        default:
            break;
        }
        rhb.resetEBChangeStat();

        // Now load the saved report fields, filters, field templates, etc:

        ReportFieldBean rfb;

        // Form field templates
        Map<String, ReportFieldTemplateBean> fieldTemplateMap = new HashMap<String, ReportFieldTemplateBean>();
        Map<String, Map<String, ArrayList<ReportFormatBeanV1>>> customRftps = new HashMap<String, Map<String, ArrayList<ReportFormatBeanV1>>>();
        List<ReportFieldTemplateBean> appendRftps = new ArrayList<ReportFieldTemplateBean>();

        // Calculated fields get new templates tied to the report and its view, and their formatter
        // parameters are stored. Each template is registered under its bare upper-case name and
        // under "viewId|NAME". The templates are inserted only after the view's templates have
        // been loaded, so their FIELD arguments can refer to view columns.
        for (ReportFieldTemplateBeanV1 rftbv1 : rxb.getCalculatedFields()) {
            rftb =  toReportFieldTemplateBean(rftbv1);
            rftb.setFieldTemplateId(MIViewProcess.getNextFieldTemplateId(action));
            rftb.setFieldUUID(UUID.randomUUID().toString());
            rftb.setViewId(rhb.getViewId());
            rftb.setAssociatedReportId(rhb.getReportId());
            Map<String, String> formatterParameters = new HashMap<String, String>();
            applyFormatterSettings(rftb, true, formatterParameters);
            for (String paramKey : formatterParameters.keySet()) {
                ReportFieldParameterBean bean = new ReportFieldParameterBean();
                bean.setViewId(rhb.getViewId());
                bean.setReportId(rhb.getReportId());
                bean.setEntityTypeCode("REPORTFIELDTEMPLATE");
                bean.setEntityId(rftb.getFieldTemplateId());
                bean.setClassName(rftb.getCustomDataType());
                bean.setParameterKey(paramKey);
                bean.setParameterValue(formatterParameters.get(paramKey));
                bean.setUserVisible(true);
                rfpm.insertReportFieldParameter(action, bean);
            }
            fieldTemplateMap.put(rftb.getColumnName().toUpperCase(), rftb);
            fieldTemplateMap.put(rftb.getViewId() + "|" + rftb.getColumnName().toUpperCase(), rftb);
            appendRftps.add(rftb);
        }
        // The view's published templates are added after the calculated ones. When a name appears
        // in both, the view template wins the bare-name entry.
        if (rhb.getViewId() != null && !Const.ZERO.equals(rhb
                .getViewId())) {
            for (ReportFieldTemplateBean bean : ViewCache.getInstance().getReportFieldTemplates(action, rhb
                    .getViewId(), null, true).values()) {
                fieldTemplateMap.put(bean.getColumnName().toUpperCase(), bean);
                fieldTemplateMap.put(bean.getViewId() + "|" + bean.getColumnName().toUpperCase(), bean);
            }
        }
        for (ReportFieldTemplateBean bean : appendRftps) {
            remapCalcFieldArgs(bean, fieldTemplateMap);
            rftm.insertReportFieldTemplate(action, bean);
        }

        // Formats are indexed by "entityCode|entityId|formatType", with the id left out when it is
        // null or 0. For example, field 42's DATAFORMAT gives "REPORTFIELD|42|DATAFORMAT", and an
        // entity id of 0 gives "REPORTFIELD||DATAFORMAT". A later duplicate replaces an earlier
        // one.
        Map<String, ReportFormatBeanV1> rfbsmap = new HashMap<String, ReportFormatBeanV1>();
        String formatterEntry = null;
        for (ReportFormatBeanV1 rfbv1x : rxb.getFormats()) {
            formatterEntry = rfbv1x.getEntityCode() + "|";
            if (rfbv1x.getEntityId() != null && rfbv1x.getEntityId().intValue() != 0)
                formatterEntry += rfbv1x.getEntityId();
            rfbsmap.put(formatterEntry + "|" + rfbv1x.getFormatTypeCode(), rfbv1x);
        }

        final AnalyticalFunctionList afl = AnalyticalFunctionList.getInstance();

        // Analytical functions are keyed by upper-case class name, while custom formatters below
        // are keyed by upper-case display name. configureReportField looks them up in those two
        // ways.
        final Map<String, AnalyticalFunction> afMap = new HashMap<String, AnalyticalFunction>();
        for (AnalyticalFunction afv : afl.getAnalyticalFunctions())
            afMap.put(afv.getClass().getName().toUpperCase(), afv);

        final CustomFormatterList cfl = CustomFormatterList.getInstance();
        final Map<String, CustomFormatter> cfMap = new HashMap<String, CustomFormatter>();
        for (CustomFormatter cfv : cfl.getCustomFormatters())
            cfMap.put(cfv.getName().toUpperCase(), cfv);

        // Fields are loaded and configured here.
        for (ReportFieldBeanV1 v1bean : rxb.getFields()) {
            rfb = toReportFieldBean(v1bean);
            rfb.setReportId(rhb.getReportId());
            configureReportField(action, v1bean, rfb, rhb, fieldTemplateMap, rfbsmap, afMap, cfMap);
            rfm.insertReportField(action, rfb);
        }
        Integer filterId;
        ReportFilterBean rfvb;
        for (ReportFilterBeanV1 v1bean : rxb.getFilters()) {
            rfvb = toReportFilterBean(v1bean);
            // Skip broadcast filters.
            if ("BROADCASTFILTER".equals(rfvb.getFilterAlertCode()))
                continue;
            filterId = SeqManager.getNextObjectiveId(action);
            filterIdMap.put(rfvb.getFilterId(), filterId);
            rfvb.setFilterId(filterId);
            rfvb.setFilterUUID(UUID.randomUUID().toString());
            rfvb.setReportId(rhb.getReportId());
            // Filters find their template by bare upper-case column name. A missing one is logged,
            // and the filter is inserted without a template id.
            rftb = fieldTemplateMap.get(v1bean.getColumnName().toUpperCase());
            if (rftb == null)
                LOG.warn("Missing ReportFieldTemplateBean for filter " + v1bean.getColumnName());
            else
                rfvb.setFieldTemplateId(rftb.getFieldTemplateId());
            rfim.insertReportFilter(action, rfvb);
        }
        // Load the report formats into the form.
        final ArrayList<ReportFormatBean> appendLinkReports = new ArrayList<ReportFormatBean>();
        ReportFormatBean rffb = null;
        // FILTER formats get the new filter id. APPENDLINKREPORT field formats are held back,
        // because their value is a report id that can only be mapped after the sub-reports are
        // imported.
        for (ReportFormatBeanV1 v1bean : rxb.getFormats()) {
            rffb = toReportFormatBean(v1bean);
            rffb.setReportId(rhb.getReportId());
            if ("FILTER".equals(rffb.getEntityCode())) {
                rffb.setEntityId(filterIdMap.get(rffb.getEntityId()));
            } else if ("REPORTFIELD".equals(rffb.getEntityCode()) && "APPENDLINKREPORT".equals(rffb.getFormatTypeCode())) {
                appendLinkReports.add(rffb);
                continue;
            }
            rffm.insertReportFormat(action, rffb);
        }
        // Load the report text into the form.
        ReportTextLayoutBean rftlb = null;
        for (ReportTextLayoutBeanV1 v1bean : rxb.getText()) {
            rftlb = toReportTextLayoutBean(v1bean);
            rftlb.setReportId(rhb.getReportId());
            rtlm.insertReportTextLayout(action, rftlb);
        }

        // The document upload service is found through BOFinder by the FileUpload interface name.
        FileUpload fileUpload = (FileUpload) BOFinder.getInstance().find(FileUpload.class.getName());

        // For BIRT reports, the exported document data is found under the old XML document id. Its
        // BASE64DATA is decoded, converted for the report's source and locale, and uploaded as a
        // new REPORTXML document owned by the report, whose new id replaces the old one. With no
        // document data, the old id is kept. JASPER reports are handed to MIJasperProcess.
        if (rhb.getXMLDocumentId() != null && !Const.ZERO.equals(rhb.getXMLDocumentId())) {
            if ("BIRT".equals(rhb.getActionFamilyCode())) {
                Map<String, String> documentData = (Map<String, String>) rxb.getDocumentData().get(rhb.getXMLDocumentId());
                if (documentData != null) {
                    byte[] fileContent = MIBIRTProcess.convertSerialisedReport(action, Base64
                            .decode(documentData.get("BASE64DATA")), rhb.getSourceId(), locale);
                    String fileName = documentData.get("FILENAME");
                    String mimeType = documentData.get("MIMETYPE");
                    VirtualFormFile vff = new VirtualFormFile(fileContent, mimeType, fileName);
                    DocumentItemDisplayBean documentItemDisplayBean = new DocumentItemDisplayBean();
                    documentItemDisplayBean.setDocumentTypeCode("REPORTXML");
                    documentItemDisplayBean.setDocumentCode("BIRTXML");
                    documentItemDisplayBean.setStatusCode("OPEN");
                    documentItemDisplayBean.setShortDescription(rhb.getReportName());
                    documentItemDisplayBean.setLocationCode("INTERNAL");
                    documentItemDisplayBean.setMediaTypeCode("REPORTXML");
                    documentItemDisplayBean.setIpOrg(ipOrg);
                    documentItemDisplayBean.setSubjectTypeCode("REPORT");
                    documentItemDisplayBean.setSubjectId(rhb.getReportId());
                    documentItemDisplayBean.setSubjectAccessCode("GLOBAL");
                    documentItemDisplayBean.setDescription(rhb.getReportDescription());
                    documentItemDisplayBean.setComments(documentData.get("COMMENT"));
                    documentItemDisplayBean.setIpLastModifier(ipCreator);

                    fileUpload.uploadDocument(action, documentItemDisplayBean, documentItemDisplayBean.getRevisionInformation(), vff);
                    rhb.setXMLDocumentId(documentItemDisplayBean.getDocumentId());
                }
            } else if ("JASPER".equals(rhb.getActionFamilyCode()))
                MIJasperProcess.importJasperFileV1(action, rxb, rhb, ipOrg, ipCreator);
        }

        // An AUTO report with no exported schedule is switched to NONE. Otherwise its schedule is
        // inserted for the new report id with the last-run fields cleared.
        if ("AUTO".equals(rhb.getScheduleTypeCode())) {
            if (rxb.getSchedule() == null) {
                rhb.setScheduleTypeCode("NONE");
            } else {
                TaskScheduleBean taskSchedule = toTaskScheduleBean(rxb.getSchedule());
                taskSchedule.setIpOrg(ipOrg);
                taskSchedule.setScheduleUnitId(rhb.getReportId());
                taskSchedule.setLastRunGMTDateTime(null);
                taskSchedule.setLastRunDate(null);
                taskSchedule.setLastRunTime(null);
                taskSchedule.setLastRunStatus(null);
                taskSchedule.setLastRunErrorDesc(null);
                tsm.insertTaskSchedule(action, taskSchedule);
            }
        }
        switch (rhb.getEBChangeStat()) {
        case EntityBean.EBC_UPDATE:
            rhm.updateReportHeader(action, rhb);
            rhb.resetEBChangeStat();
            break;
        default:
            break;
        }
        // Import the sub-queries.
        for (ReportAssociateBeanV1 beanV1 : rxb.getSubQueries().keySet()) {
            final ReportExportBeanV1 reportv1 = rxb.getSubQueries().get(beanV1);
            importSubReport(action, reportv1, beanV1, rhb, reportIdMap, filterIdMap);
        }
        // Finally load the link appendages.
        for (ReportFormatBean bean : appendLinkReports) {
            bean.setFormatValue(reportIdMap.get(bean.getFormatValue()));
            rffm.insertReportFormat(action, bean);
        }

        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("ReportId", rhb.getReportId());
        dataMap.put("ReportName", rhb.getReportName());
        MIReportProcess.createEvent(action, "IMPORT", "IMPORTREPORT", dataMap, sb.getPrsnBean().getIpPerson(), rhb.getReportId(), sb.getOrgBean().getIpOrg(),
                sb.getRemoteHost(), rhb.getReportId());
    }

    /**
     * Finds the new source id for an import item. A source imported in this run wins. Otherwise
     * the SOURCE option is used: "SOURCE<id>" names an existing source, and "IMP<index>" points at
     * another import item, which is resolved the same way. For example, "SOURCE17" gives 17 and
     * "IMP0" resolves item 0. A missing or unknown option gives null.
     */
    private static Integer resolveSourceId(ImportUtilV1 importUtil, int dex, Map<Integer, Integer> sourceIdMap) {
        Object bean = importUtil.getImportObject(dex);
        Integer sourceId = null;

        if (bean instanceof ReportExportBeanV1)
            sourceId = ((ReportExportBeanV1) bean).getRhb().getSourceId();
        else if (bean instanceof ViewExportBeanV1)
            sourceId = ((ViewExportBeanV1) bean).getReportView().getSourceId();
        else if (bean instanceof SourceExportBeanV1)
            sourceId = ((SourceExportBeanV1) bean).getRvsb().getSourceId();

        Integer newSourceId = sourceIdMap.get(sourceId);
        if (newSourceId != null) {
            LOG.debug("Using imported source " + newSourceId + " (" + sourceId + ")");
            return newSourceId;
        }
        LOG.debug("Source not imported");

        String sourceOption = importUtil.getOption(dex, "SOURCE");
        if (sourceOption == null) {
            LOG.warn("No source found! (" + sourceId + ")");
            return null;
        }

        if (sourceOption.startsWith("SOURCE")) {
            LOG.debug("Using existing source " + sourceOption.substring(6) + " (" + sourceId + ")");
            return Integer.valueOf(sourceOption.substring(6));
        } else if (sourceOption.startsWith("IMP")) {
            LOG.debug("Searching for imported source at index " + sourceOption.substring(3));
            newSourceId = resolveSourceId(importUtil, Integer.parseInt(sourceOption.substring(3)), sourceIdMap);
            if (newSourceId == null)
                LOG.warn("Source not found! (" + sourceId + ")");
            else
                LOG.debug("Found source " + newSourceId + " (" + sourceId + ")");
            return newSourceId;
        }
        LOG.warn("Invalid import option: " + sourceOption + " (" + sourceId + ")");

        return null;
    }

    /**
     * Same scheme as resolveSourceId, for views. A view imported in this run wins; otherwise
     * "VIEW<id>" names an existing view and "IMP<index>" resolves another item. For example,
     * "VIEW305" gives 305. Anything else gives null.
     */
    private static Integer resolveViewId(ImportUtilV1 importUtil, int dex, Map<Integer, Integer> viewIdMap) {
        Object bean = importUtil.getImportObject(dex);
        Integer viewId = null;

        if (bean instanceof ReportExportBeanV1)
            viewId = ((ReportExportBeanV1) bean).getRhb().getViewId();
        else if (bean instanceof ViewExportBeanV1)
            viewId = ((ViewExportBeanV1) bean).getReportView().getViewId();

        Integer newViewId = viewIdMap.get(viewId);
        if (newViewId != null)
            return newViewId;

        String viewOption = importUtil.getOption(dex, "VIEW");
        if (viewOption == null)
            return null;

        if (viewOption.startsWith("VIEW"))
            return Integer.valueOf(viewOption.substring(4));
        else if (viewOption.startsWith("IMP"))
            return resolveViewId(importUtil, Integer.parseInt(viewOption.substring(3)), viewIdMap);

        return null;
    }

    /**
     * Returns {category, sub-category} for an item, or null. If the item's exported
     * "category|sub-category" pair was imported in this run, the new sub-category comes from
     * categoryMap. The category then comes from the imported parent's entry, or else from the
     * CATEGORY option of the matching category item. Otherwise the SUBCATEGORY option is used:
     * "CAT<code>" names an existing sub-category whose parent is looked up, and "IMP<index>"
     * resolves another item.
     */
    private static String[] resolveCategoryCodes(ImportUtilV1 importUtil, Integer ipOrg, int dex, Map<String, String> categoryMap)
            throws Exception {
        Object bean = importUtil.getImportObject(dex);
        String categoryCode = null, subCategoryCode = null;
        final String rptCategoryStr = "RPTCATEGORY";

        String key = null;

        if (bean instanceof ReportExportBeanV1) {
            final ReportExportBeanV1 reb = (ReportExportBeanV1) bean;
            categoryCode = reb.getRhb().getCategoryCode();
            subCategoryCode = reb.getRhb().getSubCategoryCode();
        } else if (bean instanceof ReportCategoryExportBeanV1) {
            final ReportCategoryExportBeanV1 rceb = (ReportCategoryExportBeanV1) bean;
            categoryCode = rceb.getCmb().getContentTypeCode();
            subCategoryCode = rceb.getCmb().getContentCode();
        }

        key = categoryCode + "|" + subCategoryCode;
        // Check whether the category was imported in this package.
        String newSubCategory = categoryMap.get(key);
        if (newSubCategory != null) {
            String newCategory = categoryMap.get(categoryCode + "|INDEX");
            if (newCategory == null) {
                int dexx = -1;
                // Searches the items that are not skipped for the category export whose exported
                // codes match, so its CATEGORY option supplies the parent code.
                for (int count = 0; count < importUtil.getImportObjects().size(); count++) {
                    if ("true".equals(importUtil.getOption(count, "SKIP")))
                        continue;
                    bean = importUtil.getImportObject(count);
                    if (bean instanceof ReportCategoryExportBeanV1) {
                        ReportCategoryExportBeanV1 beanv1 = (ReportCategoryExportBeanV1) bean;
                        if (beanv1.getCmb().getContentTypeCode().equals(categoryCode) && beanv1.getCmb().getContentCode().equals(subCategoryCode)) {
                            dexx = count;
                            break;
                        }
                    }
                }
                newCategory = importUtil.getOption(dexx, "CATEGORY");
            }
            return new String[] { newCategory, newSubCategory };
        }

        String subCategoryOption = importUtil.getOption(dex, "SUBCATEGORY");
        if (subCategoryOption == null)
            return null;

        if (subCategoryOption.startsWith("CAT")) {
            subCategoryCode = subCategoryOption.substring(3);
            OrgCache oc = OrgCache.getInstance();
            String category = oc.getParent(ipOrg, "PRIMARY", rptCategoryStr, "RPTSUBCATEGORY", subCategoryCode);
            return new String[] { category, subCategoryCode };
        } else if (subCategoryOption.startsWith("IMP"))
            return resolveCategoryCodes(importUtil, ipOrg, Integer.parseInt(subCategoryOption.substring(3)), categoryMap);

        return null;
    }

    /**
     * Imports one sub-report of a main report, always as a new report. It takes the main report's
     * creator, source, view, org, categories and modifier, and stores the main report as its
     * parent. Fields, filters, formats and text follow the same steps as importReport, except that
     * link formats are inserted at once. Finally the association to the main report and its fields
     * is created.
     */
    private static void importSubReport(DBAction action, ReportExportBeanV1 rxb, ReportAssociateBeanV1 beanV1, ReportHeaderBean mainHeader,
            Map<Integer, Integer> reportIdMap, Map<Integer, Integer> filterIdMap) throws Exception {
        // First, the header:
        final ReportHeaderBean rhb = toReportHeaderBean(rxb.getRhb());
        final ReportHeaderManager rhm = new ReportHeaderManager();
        final ReportFieldManager rfm = new ReportFieldManager();
        final ReportFilterManager rfim = new ReportFilterManager();
        final ReportFieldTemplateManager rftm = new ReportFieldTemplateManager();
        final ReportFormatManager rffm = new ReportFormatManager();
        final ReportTextLayoutManager rtlm = new ReportTextLayoutManager();
        final ReportAssociateManager ram = new ReportAssociateManager();
        final ReportAssociateFieldManager rafm = new ReportAssociateFieldManager();
        final ReportFieldConverterManager rfcm = new ReportFieldConverterManager();
        final ReportFieldParameterManager rfpm = new ReportFieldParameterManager();
        // Recording the new id in reportIdMap lets the main report's link formats and later
        // related-report links point at this sub-report.
        Integer reportId = SeqManager.getNextObjectiveId(action);
        reportIdMap.put(rhb.getReportId(), reportId);
        rhb.setReportId(reportId);
        rhb.setIpCreator(mainHeader.getIpCreator());
        rhb.setSourceId(mainHeader.getSourceId());
        rhb.setViewId(mainHeader.getViewId());
        rhb.setIpOrg(mainHeader.getIpOrg());
        rhb.setCategoryCode(mainHeader.getCategoryCode());
        rhb.setSubCategoryCode(mainHeader.getSubCategoryCode());
        GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        rhb.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(gc));
        rhb.setLastModifiedDate(i4DateTime.getAsSQLDate(gc));
        rhb.setLastModifiedTime(i4DateTime.getTimeInSeconds(gc));
        rhb.setIpLastModifier(mainHeader.getIpLastModifier());
        rhb.setParentReportId(mainHeader.getReportId());
        rhm.insertReportHeader(action, rhb);
        rhb.resetEBChangeStat();
        // Now load the saved report fields, filters, field templates, etc:
        // Form field templates

        Map<String, ReportFieldTemplateBean> fieldTemplateMap = new HashMap<String, ReportFieldTemplateBean>();
        Map<String, Map<String, ArrayList<ReportFormatBeanV1>>> customRftps = new HashMap<String, Map<String, ArrayList<ReportFormatBeanV1>>>();
        ReportFieldTemplateBean rftb;
        List<ReportFieldTemplateBean> appendRftps = new ArrayList<ReportFieldTemplateBean>();

        for (ReportFieldTemplateBeanV1 rftbv1 : rxb.getCalculatedFields()) {
            rftb =  toReportFieldTemplateBean(rftbv1);
            rftb.setFieldTemplateId(MIViewProcess.getNextFieldTemplateId(action));
            rftb.setFieldUUID(UUID.randomUUID().toString());
            rftb.setViewId(rhb.getViewId());
            rftb.setAssociatedReportId(rhb.getReportId());
            Map<String, String> formatterParameters = new HashMap<String, String>();
            applyFormatterSettings(rftb, true, formatterParameters);
            for (String paramKey : formatterParameters.keySet()) {
                ReportFieldParameterBean bean = new ReportFieldParameterBean();
                bean.setViewId(rhb.getViewId());
                bean.setReportId(rhb.getReportId());
                bean.setEntityTypeCode("REPORTFIELDTEMPLATE");
                bean.setEntityId(rftb.getFieldTemplateId());
                bean.setClassName(rftb.getCustomDataType());
                bean.setParameterKey(paramKey);
                bean.setParameterValue(formatterParameters.get(paramKey));
                bean.setUserVisible(true);
                rfpm.insertReportFieldParameter(action, bean);
            }
            fieldTemplateMap.put(rftb.getColumnName().toUpperCase(), rftb);
            fieldTemplateMap.put(rftb.getViewId() + "|" + rftb.getColumnName().toUpperCase(), rftb);
            appendRftps.add(rftb);
        }
        if (rhb.getViewId() != null && !Const.ZERO.equals(rhb
                .getViewId())) {
            for (ReportFieldTemplateBean bean : ViewCache.getInstance().getReportFieldTemplates(action, rhb
                    .getViewId(), null, true).values()) {
                fieldTemplateMap.put(bean.getColumnName().toUpperCase(), bean);
                fieldTemplateMap.put(bean.getViewId() + "|" + bean.getColumnName().toUpperCase(), bean);
            }
        }
        for (ReportFieldTemplateBean bean : appendRftps) {
            remapCalcFieldArgs(bean, fieldTemplateMap);
            rftm.insertReportFieldTemplate(action, bean);
        }

        Map<String, ReportFormatBeanV1> rfbsmap = new HashMap<String, ReportFormatBeanV1>();
        String formatterEntry = null;
        for (ReportFormatBeanV1 rfbv1x : rxb.getFormats()) {
            formatterEntry = rfbv1x.getEntityCode() + "|";
            if (rfbv1x.getEntityId() != null && rfbv1x.getEntityId().intValue() != 0)
                formatterEntry += rfbv1x.getEntityId();
            rfbsmap.put(formatterEntry + "|" + rfbv1x.getFormatTypeCode(), rfbv1x);
        }
        final AnalyticalFunctionList afl = AnalyticalFunctionList.getInstance();
        final Map<String, AnalyticalFunction> afMap = new HashMap<String, AnalyticalFunction>();
        for (AnalyticalFunction afv : afl.getAnalyticalFunctions())
            afMap.put(afv.getClass().getName().toUpperCase(), afv);

        final CustomFormatterList cfl = CustomFormatterList.getInstance();
        final Map<String, CustomFormatter> cfMap = new HashMap<String, CustomFormatter>();
        for (CustomFormatter cfv : cfl.getCustomFormatters())
            cfMap.put(cfv.getName().toUpperCase(), cfv);

        // Fields are loaded and configured here.
        ReportFieldBean rfb;
        for (ReportFieldBeanV1 v1bean : rxb.getFields()) {
            rfb = toReportFieldBean(v1bean);
            rfb.setReportId(rhb.getReportId());
            configureReportField(action, v1bean, rfb, rhb, fieldTemplateMap, rfbsmap, afMap, cfMap);
            rfm.insertReportField(action, rfb);
        }
        Integer filterId;
        ReportFilterBean rfvb;
        for (ReportFilterBeanV1 v1bean : rxb.getFilters()) {
            rfvb = toReportFilterBean(v1bean);
            // Skip broadcast filters.
            if ("BROADCASTFILTER".equals(rfvb.getFilterAlertCode()))
                continue;
            filterId = SeqManager.getNextObjectiveId(action);
            filterIdMap.put(rfvb.getFilterId(), filterId);
            rfvb.setFilterId(filterId);
            rfvb.setFilterUUID(UUID.randomUUID().toString());
            rfvb.setReportId(rhb.getReportId());
            rftb = fieldTemplateMap.get(v1bean.getColumnName().toUpperCase());
            if (rftb == null)
                LOG.warn("Missing ReportFieldTemplateBean for filter " + v1bean.getColumnName());
            else
                rfvb.setFieldTemplateId(rftb.getFieldTemplateId());
            rfim.insertReportFilter(action, rfvb);
        }
        // Load the report formats into the form.
        ReportFormatBean rffb = null;
        // Unlike importReport, APPENDLINKREPORT formats are not held back here and keep their
        // exported report id.
        for (ReportFormatBeanV1 v1bean : rxb.getFormats()) {
            rffb = toReportFormatBean(v1bean);
            if ("FILTER".equals(rffb.getEntityCode()))
                rffb.setEntityId(filterIdMap.get(rffb.getEntityId()));
            rffb.setReportId(rhb.getReportId());
            rffm.insertReportFormat(action, rffb);
        }
        // Load the report text into the form.
        ReportTextLayoutBean rftlb = null;
        for (ReportTextLayoutBeanV1 v1bean : rxb.getText()) {
            rftlb = toReportTextLayoutBean(v1bean);
            rftlb.setReportId(rhb.getReportId());
            rtlm.insertReportTextLayout(action, rftlb);
        }
        // Finally, the association to the parent report:
        ReportAssociateBean rab = toReportAssociateBean(beanV1);
        rab.setAssociationId(SeqManager.getNextObjectiveId(action));
        rab.setParentReportId(mainHeader.getReportId());
        rab.setChildReportId(rhb.getReportId());
        ram.insertReportAssociate(action, rab);
        ReportAssociateFieldBean rafb;
        for (int dex = 0; dex < rab.getReportAssociateFields().size(); dex++) {
            rafb = rab.getReportAssociateFields().get(dex);
            rafb.setAssociationId(rab.getAssociationId());
            // For INTERSECT and MINUS placements, the parent field id holds a filter id, so it is
            // mapped through filterIdMap. For other placements it is kept as exported.
            if ("INTERSECT".equals(rab.getPlacementCode()) || "MINUS".equals(rab.getPlacementCode()))
                rafb.setParentFieldId(filterIdMap.get(rafb.getParentFieldId()));
            rafm.insertReportAssociateField(action, rafb);
        }
    }

    /**
     * Imports one dashboard tab. ADD creates a new group with a fresh publish UUID; REPLACE
     * updates the EXISTING group, removes its entries and keeps its UUID. The owner is the target
     * org and the creator the importing person. Each entry is pointed at a report imported in this
     * run or at an existing entity chosen in the sub-options. Dashboards sort last in
     * parseImportFile, so every report of the run is in reportIdMap by then.
     */
    private static void importDashboardTab(DBAction action, ImportUtilV1 importUtil, Integer ipPrimaryOrg, Integer ipOrg, Integer ipPerson, int dex,
            Map<Integer, Integer> reportIdMap, SessionBean sb) throws Exception {
        DashboardTabExportBeanV1 dxb = (DashboardTabExportBeanV1) importUtil.getImportObject(dex);
        ReportGroupManager rgm = new ReportGroupManager();
        ReportGroupEntityManager rgem = new ReportGroupEntityManager();
        ReportGroupBean rgb = toReportGroupBean(dxb.getRgb());
        String option = importUtil.getOption(dex, "OPTION");

        Integer groupId = null;
        if ("ADD".equals(option)) {
            groupId = SeqManager.getNextObjectiveId(action);
            rgb.setEBChangeStat(EntityBean.EBC_INSERT);
            rgb.setPublishUUID(UUID.randomUUID().toString());
        } else if ("REPLACE".equals(option)) {
            groupId = Integer.valueOf(importUtil.getOption(dex, "EXISTING"));
            rgb.setEBChangeStat(EntityBean.EBC_UPDATE);
            rgem.deleteReportGroupEntities(action, groupId);
            ReportGroupBean existingGroup = rgm.selectReportGroup(action, groupId);
            rgb.setPublishUUID(existingGroup.getPublishUUID());
        }
        rgb.setGroupId(groupId);
        rgb.setIpCreator(ipPerson);
        rgb.setIpOwner(ipOrg);
        switch (rgb.getEBChangeStat()) {
        case EntityBean.EBC_UPDATE:
            rgm.updateReportGroup(action, rgb);
            break;
        case EntityBean.EBC_INSERT:
            rgm.insertReportGroup(action, rgb);
            break;
        default:
            break;
        }

        ReportGroupEntityBean rgeb = null;
        ReportGroupEntityBeanV1 rgebv1 = null;
        Integer destId = null, mapId;
        // The entry's position in the export is also the index of its ENTITY sub-options, so the
        // loop counts by index.
        for (int rgebdex = 0; rgebdex < dxb.getEntities().size(); rgebdex++) {
            rgebv1 = dxb.getEntities().get(rgebdex);
            rgeb = toReportGroupEntityBean(rgebv1);
            rgeb.setGroupId(rgb.getGroupId());
            // Old objectiveId
            mapId = rgeb.getEntityId();
            destId = reportIdMap.get(mapId);
            // An entry whose report was not imported uses the EXISTING sub-option, unless its SKIP
            // sub-option is "true". A skipped entry, or an EXISTING value that does not parse as
            // an integer, leaves destId null, and the entry is not inserted.
            if (destId == null && !"true".equals(importUtil.getSubOption(dex, "ENTITY", rgebdex, "SKIP"))) {
                try {
                    // Fall back to the existing entity chosen for this entry.
                    destId = Integer.valueOf(importUtil.getSubOption(dex, "ENTITY", rgebdex, "EXISTING"));
                } catch (Exception e) {
                    // No usable id: leave the entity out.
                    destId = null;
                }
            }
            if (destId != null) {
                rgeb.setEntityId(destId);
                rgem.insertReportGroupEntity(action, rgeb);
            }
        }

        // When the access code is ACCESSLEVEL but no levels could be saved, the tab is downgraded
        // to UNSECURE and updated.
        if ("ACCESSLEVEL".equals(rgb.getAccessCode()) && !saveAccessLevels(action, "REPORTGROUP", groupId, dxb.getAccessList(), ipPrimaryOrg, ipPerson)) {
            rgb.setAccessCode("UNSECURE");
            rgm.updateReportGroup(action, rgb);
        }
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("GroupId", rgb.getGroupId());
        dataMap.put("ShortDescription", rgb.getShortDescription());
        MIReportProcess.createEvent(action, "IMPORT", "IMPORTDASHBOARD", dataMap, sb.getPrsnBean().getIpPerson(), rgb.getGroupId(), sb.getOrgBean().getIpOrg(),
                sb.getRemoteHost(), rgb.getGroupId());
    }

    /**
     * Works out a report field's native data type and formatter class, and writes the field's
     * converter and parameter rows. The template found by the field's bare column name gives the
     * starting values. Counts are forced to NUMERIC. A rank code naming an analytical function
     * adds a converter. The DATAFORMAT format, if any, then chooses the formatter and its
     * parameters, with the native type's default formatter as the fallback. The results are set on
     * rfb, which the caller inserts afterwards.
     */
    private static void configureReportField(DBAction action, ReportFieldBeanV1 v1bean, ReportFieldBean rfb, ReportHeaderBean rhb,
            Map<String, ReportFieldTemplateBean> fieldTemplateMap, Map<String, ReportFormatBeanV1> rfbsmap, Map<String, AnalyticalFunction> afMap,
            Map<String, CustomFormatter> cfMap) throws Exception {
        ReportFieldTemplateBean rftb;
        final ReportFieldConverterManager rfcm = new ReportFieldConverterManager();
        final ReportFieldParameterManager rfpm = new ReportFieldParameterManager();
        String formatterClass = null;
        String nativeDataType = null, functionName = null;

        rftb = fieldTemplateMap.get(v1bean.getColumnName().toUpperCase());
        if (rftb == null)
            LOG.warn("Missing ReportFieldTemplateBean for field " + v1bean.getColumnName());
        else {
            rfb.setFieldTemplateId(rftb.getFieldTemplateId());
            nativeDataType = rftb.getConvertedDataType();
            formatterClass = rftb.getCustomDataType();
        }
        // COUNT and COUNTDISTINCT always produce numbers, whatever the column's own type.
        if ("COUNT".equals(rfb.getGroupFunctionCode()) || "COUNTDISTINCT".equals(rfb.getGroupFunctionCode()))
            nativeDataType = "NUMERIC";

        AnalyticalFunction af = null;
        CustomFormatter cf = null;
        // The rank code names an analytical function class. A name the registry does not know is
        // cleared from the field, so the field is stored without a rank.
        if (rfb.getRankCode() != null) {
            functionName = rfb.getRankCode();
            if (functionName.toUpperCase().startsWith("COM.HOF.MI.CUSTOM.")) {
                // Offset 18 is the length of "COM.HOF.MI.CUSTOM.". A class name directly under
                // that package is moved into its analytic sub-package. For example,
                // "com.brinorix.mi.custom.Rank" becomes "com.brinorix.mi.custom.analytic.Rank". Names with a
                // further package segment are left as they are.
                String rest = functionName.substring(18);
                if (rest.indexOf('.') < 0)
                    functionName = "com.brinorix.mi.custom.analytic." + rest;
            }
            af = afMap.get(functionName.toUpperCase());
            if (af == null) {
                rfb.setRankCode(null);
            }
            else {
                // Record the analytical function as a converter and store its parameters.
                nativeDataType = AnalyticalFunction.getNativeType(af.getReturnType());
                final ReportFieldConverterBean rfcb = new ReportFieldConverterBean();
                rfcb.setViewId(rhb.getViewId());
                rfcb.setReportId(rhb.getReportId());
                rfcb.setEntityTypeCode("REPORTFIELD");
                rfcb.setEntityId(rfb.getFieldId());
                rfcb.setConverterTypeCode("ANALYTICALFUNCTION");
                rfcb.setSequenceNumber(1);
                rfcb.setClassName(af.getClass().getName());
                rfcm.insertReportFieldConverter(action, rfcb);

                List functionParameters = af.getParameters();
                if (functionParameters != null) {
                    ReportFormatBeanV1 rffb = null;
                    UserInputParameters.Parameter parameter = null;
                    for (int dex = 0; dex < functionParameters.size(); dex++) {
                        parameter = (UserInputParameters.Parameter) functionParameters.get(dex);
                        rffb = rfbsmap.get("FUNCTIONFILTER|" + rfb.getFieldId() + "|PARAMETER" + dex);
                        if (rffb == null)
                            continue;
                        ReportFieldParameterBean rfpb = new ReportFieldParameterBean();
                        rfpb.setViewId(rhb.getViewId());
                        rfpb.setReportId(rhb.getReportId());
                        rfpb.setEntityTypeCode("REPORTFIELD");
                        rfpb.setEntityId(rfb.getFieldId());
                        rfpb.setClassName(rfcb.getClassName());
                        rfpb.setParameterKey(parameter.getUniqueKey());
                        if ("FIELD".equals(rffb.getFormatCode()))
                            rfpb.setParameterValue(rffb.getFormatValue().toString());
                        else if ("VALUE".equals(rffb.getFormatCode()))
                            rfpb.setParameterValue(rffb.getDescription());
                        rfpm.insertReportFieldParameter(action, rfpb);
                    }
                }
            }
        }

        final CustomFormatterList cfl = CustomFormatterList.getInstance();
        String converterClass = null;
        Map<String, String> formatParams = new HashMap<String, String>();
        Map<String, String> convertParams = new HashMap<String, String>();
        // When there is no DATAFORMAT format, the template's custom data type stays as the
        // formatter class.
        ReportFormatBeanV1 rffb = rfbsmap.get("REPORTFIELD|" + rfb.getFieldId() + "|DATAFORMAT");
        if (rffb != null) {
            if ("IMAGE".equals(rffb.getFormatCode()) || "LINK".equals(rffb.getFormatCode())) {
                formatterClass = BinaryFormatter.class.getName();
                formatParams.put("BINARYFORMAT", rffb.getFormatCode());
            } else if ("BOOLEAN".equals(rffb.getFormatCode())) {
                formatterClass = BooleanFormatter.class.getName();
            } else if ("DATE".equals(rffb.getFormatCode())) {
                formatterClass = DateFormatter.class.getName();
            } else if ("EMAIL".equals(rffb.getFormatCode())) {
                formatterClass = EmailFormatter.class.getName();
            } else if ("ORGREFCODE".equals(rffb.getFormatCode())) {
                // The reference type and sort order come from the field's REFERENCETYPE and
                // SORTORDER formats; when those formats are missing, the parameters are left out.
                formatterClass = OrgRefCodeFormatter.class.getName();
                rffb = rfbsmap.get("REPORTFIELD|" + rfb.getFieldId() + "|REFERENCETYPE");
                if (rffb != null)
                    formatParams.put("REFTYPECODE", rffb.getFormatCode());
                rffb = rfbsmap.get("REPORTFIELD|" + rfb.getFieldId() + "|SORTORDER");
                if (rffb != null)
                    formatParams.put("SORTORDER", rffb.getFormatCode());
            } else if ("TEXT".equals(rffb.getFormatCode())) {
                formatterClass = TextFormatter.class.getName();
            } else if ("TIME".equals(rffb.getFormatCode())) {
                formatterClass = TimeFormatter.class.getName();
            } else if ("TIMESTAMP".equals(rffb.getFormatCode())) {
                formatterClass = TimestampFormatter.class.getName();
            } else if ("URL".equals(rffb.getFormatCode())) {
                formatterClass = URLFormatter.class.getName();
            } else if ("EMAIL".equals(rffb.getFormatCode())) {
                formatterClass = EmailFormatter.class.getName();
            } else if ("CURRENCY".equals(rffb.getFormatCode()) || "DECIMAL".equals(rffb.getFormatCode()) || "INTEGER".equals(rffb.getFormatCode()) || "PERCENTAGE"
                    .equals(rffb.getFormatCode())) {
                // For example, a CURRENCY field 42 whose DECIMALPLACES format holds 2 and which
                // has no CURRENCYSYMBOL format gets DECIMALPLACES "2", PREFIX "$" and
                // THOUSANDSEPARATOR "false". INTEGER always gets "0" decimal places. ROUNDINGMODE
                // is added only when its format exists.
                formatterClass = NumericFormatter.class.getName();
                if ("INTEGER".equals(rffb.getFormatCode()))
                    formatParams.put("DECIMALPLACES", "0");
                else {
                    ReportFormatBeanV1 decimalPlaces = rfbsmap.get("REPORTFIELD|" + rfb.getFieldId() + "|DECIMALPLACES");
                    if (decimalPlaces != null)
                        formatParams.put("DECIMALPLACES", decimalPlaces.getFormatValue().toString());
                }
                if ("CURRENCY".equals(rffb.getFormatCode())) {
                    ReportFormatBeanV1 currencySymbol = rfbsmap.get("REPORTFIELD|" + rfb.getFieldId() + "|CURRENCYSYMBOL");
                    if (currencySymbol == null)
                        formatParams.put("PREFIX", "$");
                    else
                        formatParams.put("PREFIX", currencySymbol.getFormatCode());
                }
                if ("PERCENTAGE".equals(rffb.getFormatCode()))
                    formatParams.put("SUFFIX", "%");
                rffb = rfbsmap.get("REPORTFIELD|" + rfb.getFieldId() + "|ROUNDINGMODE");
                if (rffb != null)
                    formatParams.put("ROUNDINGMODE", rffb.getFormatCode());
                rffb = rfbsmap.get("REPORTFIELD|" + rfb.getFieldId() + "|THOUSANDSEPARATOR");
                if (rffb == null)
                    formatParams.put("THOUSANDSEPARATOR", "false");
                else
                    formatParams.put("THOUSANDSEPARATOR", rffb.getFormatCode());
            } else if ("CUSTOM".equals(rffb.getFormatCode())) {
                // The description of the CUSTOMDATATYPE format names a formatter by display name.
                // The names listed here map to built-in classes with fixed parameters, and the
                // divide entries also add a DivideNumericConverter with its DENOMINATOR and a
                // NUMERIC native type. If the format is missing, the template's formatter class is
                // kept.
                cf = null;
                rffb = rfbsmap.get("REPORTFIELD|" + rfb.getFieldId() + "|CUSTOMDATATYPE");
                if (rffb != null) {
                    String customformatter = rffb.getDescription();
                    if ("Decimal (Round Down to 2 d.p)".equalsIgnoreCase(customformatter)) {
                        formatterClass = "com.brinorix.mi.custom.format.NumericFormatter";
                        formatParams.put("DECIMALPLACES", "2");
                        formatParams.put("ROUNDINGMODE", "ROUNDDOWN");
                    } else if ("Divide By Million".equalsIgnoreCase(customformatter)) {
                        formatterClass = "com.brinorix.mi.custom.format.NumericFormatter";
                        converterClass = "com.brinorix.mi.custom.converter.DivideNumericConverter";
                        convertParams.put("DENOMINATOR", "1000000");
                        nativeDataType = "NUMERIC";
                    } else if ("Divide By Ten Thousand".equalsIgnoreCase(customformatter)) {
                        formatterClass = "com.brinorix.mi.custom.format.NumericFormatter";
                        converterClass = "com.brinorix.mi.custom.converter.DivideNumericConverter";
                        convertParams.put("DENOMINATOR", "10000");
                        nativeDataType = "NUMERIC";
                    } else if ("Divide By Thousand".equalsIgnoreCase(customformatter)) {
                        formatterClass = "com.brinorix.mi.custom.format.NumericFormatter";
                        converterClass = "com.brinorix.mi.custom.converter.DivideNumericConverter";
                        convertParams.put("DENOMINATOR", "1000");
                        nativeDataType = "NUMERIC";
                    } else if ("Integer (Thousands)".equalsIgnoreCase(customformatter)) {
                        formatterClass = "com.brinorix.mi.custom.format.NumericFormatter";
                        formatParams.put("THOUSANDSEPARATOR", "true");
                        formatParams.put("DECIMALPLACES", "0");
                    } else if ("Java Timestamp".equalsIgnoreCase(customformatter)) {
                        formatterClass = "com.brinorix.mi.custom.format.TimestampFormatter";
                        converterClass = "com.brinorix.mi.custom.converter.JavaTimestampConverter";
                        nativeDataType = "TIMESTAMP";
                    } else if ("Month Date Formatter".equalsIgnoreCase(customformatter)) {
                        formatterClass = "com.brinorix.mi.custom.format.DatePartFormatter";
                        formatParams.put("FORMAT", "MONTHNAME");
                    } else if ("Percentage Against Maximum".equalsIgnoreCase(customformatter)) {
                        formatterClass = "com.brinorix.mi.custom.format.PercentageBarFormatter";
                        formatParams.put("MULTICOLOUR", "false");
                        formatParams.put("NEGATIVE", "false");
                    } else if ("Percentage Against Maximum (Multicolour)".equalsIgnoreCase(customformatter)) {
                        formatterClass = "com.brinorix.mi.custom.format.PercentageBarFormatter";
                        formatParams.put("MULTICOLOUR", "true");
                        formatParams.put("NEGATIVE", "false");
                    } else if ("Percentage Against Maximum (Negative)".equalsIgnoreCase(customformatter)) {
                        formatterClass = "com.brinorix.mi.custom.format.PercentageBarFormatter";
                        formatParams.put("MULTICOLOUR", "false");
                        formatParams.put("NEGATIVE", "true");
                    } else if ("Percentage Against Maximum (Colours+Neg)".equalsIgnoreCase(customformatter)) {
                        formatterClass = "com.brinorix.mi.custom.format.PercentageBarFormatter";
                        formatParams.put("MULTICOLOUR", "true");
                        formatParams.put("NEGATIVE", "true");
                    } else if ("Percentage Bar".equalsIgnoreCase(customformatter)) {
                        formatterClass = "com.brinorix.mi.custom.format.PercentageBarFormatter";
                        formatParams.put("MULTICOLOUR", "false");
                        formatParams.put("NEGATIVE", "false");
                    } else if ("Percentage Bar (Multicolour)".equalsIgnoreCase(customformatter)) {
                        formatterClass = "com.brinorix.mi.custom.format.PercentageBarFormatter";
                        formatParams.put("MULTICOLOUR", "true");
                        formatParams.put("NEGATIVE", "false");
                    } else if ("Percentage Bar (Negative)".equalsIgnoreCase(customformatter)) {
                        formatterClass = "com.brinorix.mi.custom.format.PercentageBarFormatter";
                        formatParams.put("MULTICOLOUR", "false");
                        formatParams.put("NEGATIVE", "true");
                    } else if ("Percentage Bar (Multicolour+Negative)".equalsIgnoreCase(customformatter)) {
                        formatterClass = "com.brinorix.mi.custom.format.PercentageBarFormatter";
                        formatParams.put("MULTICOLOUR", "true");
                        formatParams.put("NEGATIVE", "true");
                    } else if ("Percentage (Round Down to 2 d.p)".equalsIgnoreCase(customformatter)) {
                        formatterClass = "com.brinorix.mi.custom.format.NumericFormatter";
                        formatParams.put("DECIMALPLACES", "2");
                        formatParams.put("ROUNDINGMODE", "ROUNDDOWN");
                        formatParams.put("SUFFIX", "%");
                    } else if ("Quarter Date Formatter".equalsIgnoreCase(customformatter)) {
                        formatterClass = "com.brinorix.mi.custom.format.DatePartFormatter";
                        formatParams.put("FORMAT", "QUARTER");
                    } else if ("Raw Formatter".equalsIgnoreCase(customformatter)) {
                        formatterClass = "com.brinorix.mi.custom.format.RawFormatter";
                    } else if ("Decimal (Thousands with 2 d.p)".equalsIgnoreCase(customformatter)) {
                        formatterClass = "com.brinorix.mi.custom.format.NumericFormatter";
                        formatParams.put("THOUSANDSEPARATOR", "true");
                        formatParams.put("DECIMALPLACES", "2");
                    } else if ("Week Date Formatter".equalsIgnoreCase(customformatter)) {
                        formatterClass = "com.brinorix.mi.custom.format.DatePartFormatter";
                        formatParams.put("FORMAT", "WEEKOFYEAR");
                    } else if ("Year Date Formatter".equalsIgnoreCase(customformatter)) {
                        formatterClass = "com.brinorix.mi.custom.format.DatePartFormatter";
                        formatParams.put("FORMAT", "YEAR");
                    } else {
                        // The formatter map is keyed by upper-case name.
                        cf = customformatter == null ? null : cfMap.get(customformatter.toUpperCase());
                        if (cf == null) {
                            formatterClass = null;
                        } else {
                            formatterClass = cf.getClass().getName();
                            List customParameters = cf.getParameters();
                            if (customParameters != null) {
                                UserInputParameters.Parameter parameter = null;
                                for (int dex = 0; dex < customParameters.size(); dex++) {
                                    parameter = (UserInputParameters.Parameter) customParameters.get(dex);
                                    rffb = rfbsmap.get("REPORTFIELD|" + rfb.getFieldId() + "|CDT|" + parameter.getUniqueKey());
                                    if (rffb != null)
                                        formatParams.put(parameter.getUniqueKey(), rffb.getDescription());
                                }
                            }
                        }
                    }
                }
            }
        }
        // The fallback is the registered default formatter for the native type. With no default,
        // the class stays null.
        if (formatterClass == null) {
            final CustomFormatter formatter = cfl.getDefaultFormatter(CustomFormatter.getNativeType(nativeDataType));
            if (formatter != null)
                formatterClass = formatter.getClass().getName();
        }

        // One parameter bean is reused for every key, with its key and value changed before each
        // insert. A field with no formatter parameters gets no parameter row.
        ReportFieldParameterBean bean = new ReportFieldParameterBean();
        bean.setViewId(rhb.getViewId());
        bean.setReportId(rhb.getReportId());
        bean.setEntityTypeCode("REPORTFIELD");
        bean.setEntityId(rfb.getFieldId());
        bean.setClassName(formatterClass);
        bean.setUserVisible(true);
        for (String key : formatParams.keySet()) {
            bean.setParameterKey(key);
            bean.setParameterValue(formatParams.get(key));
            rfpm.insertReportFieldParameter(action, bean);
        }
        // A converter chosen by a custom format is stored as a CONVERTER with sequence 1, followed
        // by its parameters, for example DENOMINATOR "1000".
        if (converterClass != null) {
            ReportFieldConverterBean converterBean = new ReportFieldConverterBean();
            converterBean.setViewId(rhb.getViewId());
            converterBean.setReportId(rhb.getReportId());
            converterBean.setEntityTypeCode("REPORTFIELD");
            converterBean.setEntityId(rfb.getFieldId());
            converterBean.setClassName(converterClass);
            converterBean.setConverterTypeCode("CONVERTER");
            converterBean.setSequenceNumber(1);
            rfcm.insertReportFieldConverter(action, converterBean);

            ReportFieldParameterBean converterParamBean = new ReportFieldParameterBean();
            converterParamBean.setViewId(rhb.getViewId());
            converterParamBean.setReportId(rhb.getReportId());
            converterParamBean.setEntityTypeCode("REPORTFIELD");
            converterParamBean.setEntityId(rfb.getFieldId());
            converterParamBean.setClassName(converterClass);
            converterParamBean.setUserVisible(true);
            for (String key : convertParams.keySet()) {
                converterParamBean.setParameterKey(key);
                converterParamBean.setParameterValue(convertParams.get(key));
                rfpm.insertReportFieldParameter(action, converterParamBean);
            }
        }
        // The native type and formatter class end up on the field itself, which the caller then
        // inserts.
        rfb.setConvertedDataType(nativeDataType);
        rfb.setCustomDataType(formatterClass);
    }

    /**
     * Imports every object of the import utility that is not marked to be skipped, then links
     * the related reports using the ids assigned during the import.
     * 
     * @param action - DBAction
     * @param vForm - the MIForm
     * @return ActionErrors - any errors which occur, if any, within this function
     */
    public static ActionErrors importAdminItems(DBAction action, MIForm vForm, SessionBean sb, Locale locale) {
        DBAction lAction = null;
        // A caller-supplied connection is used as it is: it is not committed or disconnected here,
        // so the caller ends the transaction. Without one, a connection is opened, committed after
        // both passes and disconnected in the finally block.
        boolean hasAction = action != null;
        LOG.debug("Entering importAdminItems()");
        try {
            if (!hasAction)
                lAction = new DBAction();
            else
                lAction = action;
            ReportAssociateManager ream = new ReportAssociateManager();
            ReportAssociateFieldManager rafm = new ReportAssociateFieldManager();
            final ViewCache vc = ViewCache.getInstance();

            ReportAssociateBean rab = null;
            ReportAssociateFieldBean rafb = null;
            Integer oldId = null, oldChildId = null;
            // Import the objects, then create new associations between
            // reports using the ids assigned during the import.
            HashMap<Integer, Integer> sourceIdMap = new HashMap<Integer, Integer>();
            Map<Integer, Integer> viewIdMap = new HashMap<Integer, Integer>();
            HashMap<String, String> categoryMap = new HashMap<String, String>();
            Map<Integer, Integer> reportIdMap = new HashMap<Integer, Integer>();
            Map<Integer, Integer> filterIdMap = new HashMap<Integer, Integer>();
            HashMap<String, String> orgRefCache = new HashMap<String, String>();
            Object importBean;
            ActionErrors errors;
            ImportUtilV1 impUtil = (ImportUtilV1) vForm.getImportUtil();
            for (int count = 0; count < impUtil.getImportObjects().size(); count++) {
                if ("true".equals(impUtil.getOption(count, "SKIP")))
                    continue;
                importBean = impUtil.getImportObject(count);
                if (importBean instanceof SourceExportBeanV1) {
                    importSource(lAction, impUtil, vForm.getIpPrimaryOrg(), vForm.getIpOrg(), vForm.getIpPerson(), count, sourceIdMap, sb);
                } else if (importBean instanceof ViewExportBeanV1) {
                    final ViewExportBeanV1 ev = (ViewExportBeanV1) importBean;
                    final Integer importOldViewID = ev.getReportView().getViewId();
                    Integer replacementId = null;
                    // With REPLACE, the chosen existing view id is passed on and becomes the
                    // parent view id of the newly created view.
                    if ("REPLACE".equals(impUtil.getOption(count, "OPTION")))
                        replacementId = Integer.valueOf(impUtil.getOption(count, "EXISTING"));
                    errors = importReportView2(lAction, null, vForm, sb, resolveSourceId(impUtil, count, sourceIdMap), ev, replacementId, false,
                            orgRefCache);
                    if (errors != null)
                        return errors;
                    // The view is created as DRAFT and then saved again as OPEN. Its new id is
                    // recorded for later reports, and its cache entry is dropped so it will be
                    // reloaded.
                    vForm.getRvb().setViewStatusCode("OPEN");
                    errors = MIViewProcess.saveView(lAction, vForm, sb);
                    if (errors != null)
                        return errors;
                    viewIdMap.put(importOldViewID, vForm.getRvb().getViewId());
                    vc.removeView(vForm.getRvb().getViewId());

                    Map<String, Object> dataMap = new HashMap<String, Object>();
                    // The event's data and subject use the view id held in the export bean.
                    dataMap.put("ViewId", ((ViewExportBeanV1) importBean).getReportView().getViewId());
                    dataMap.put("ViewDescription", ((ViewExportBeanV1) importBean).getReportView().getViewDescription());
                    MIReportProcess.createEvent(lAction, "IMPORT", "IMPORTVIEW", dataMap, sb.getPrsnBean().getIpPerson(), ((ViewExportBeanV1) importBean)
                            .getReportView().getViewId(), sb.getOrgBean().getIpOrg(), sb.getRemoteHost(), ((ViewExportBeanV1) importBean).getReportView()
                            .getViewId());
                } else if (importBean instanceof ReportCategoryExportBeanV1) {
                    importReportCategory(lAction, impUtil, vForm.getIpPrimaryOrg(), vForm.getIpOrg(), vForm.getIpPerson(), count, categoryMap, sb);
                } else if (importBean instanceof ReportExportBeanV1) {
                    importReport(lAction, vForm, count, sourceIdMap, viewIdMap, categoryMap, reportIdMap, filterIdMap, orgRefCache, locale, sb);
                    // Any cached copy of the report under its new id is removed from the form.
                    vForm.removeCachedReport(reportIdMap.get(((ReportExportBeanV1) importBean).getRhb().getReportId()));
                } else if (importBean instanceof DashboardTabExportBeanV1) {
                    importDashboardTab(lAction, impUtil, vForm.getIpPrimaryOrg(), vForm.getIpOrg(), vForm.getIpPerson(), count, reportIdMap, sb);
                    vForm.setReloadDashboard(true);
                }
            }
            rab = null;

            // Second pass: once every report and filter has its new id, the related-report links
            // of each report are recreated. A link whose child report was not imported in this run
            // is skipped.
            for (int count = 0; count < impUtil.getImportObjects().size(); count++) {
                if ("true".equals(impUtil.getOption(count, "SKIP")))
                    continue;
                importBean = impUtil.getImportObject(count);
                if (importBean instanceof ReportExportBeanV1) {
                    // Get a list of associations and import them as necessary.
                    final ReportExportBeanV1 rxb = (ReportExportBeanV1) importBean;
                    for (ReportAssociateBeanV1 beanV1 : rxb.getRelatedReports()) {
                        rab = toReportAssociateBean(beanV1);
                        oldChildId = rab.getChildReportId();
                        // Skip associations whose child report was not imported.
                        oldId = reportIdMap.get(oldChildId);
                        if (oldId == null || Const.ZERO.equals(oldId))
                            continue;
                        rab.setChildReportId(oldId);
                        rab.setAssociationId(SeqManager.getNextObjectiveId(lAction));
                        // The parent id is mapped the same way; an exported parent that is not in
                        // reportIdMap gives null.
                        oldId = reportIdMap.get(rab.getParentReportId());
                        rab.setParentReportId(oldId);
                        ream.insertReportAssociate(lAction, rab);
                        for (Iterator<ReportAssociateFieldBean> it = rab.getReportAssociateFields().iterator(); it.hasNext();) {
                            rafb = it.next();
                            rafb.setAssociationId(rab.getAssociationId());
                            // For CODISPLAYFILTER links, the parent field id holds a filter id and
                            // is mapped through filterIdMap. The child filter id is mapped for
                            // every link.
                            if ("CODISPLAYFILTER".equals(rab.getRltshpTypeCode()))
                                rafb.setParentFieldId(filterIdMap.get(rafb.getParentFieldId()));
                            rafb.setChildFilterId(filterIdMap.get(rafb.getChildFilterId()));
                            rafm.insertReportAssociateField(lAction, rafb);
                        }
                    }
                }
            }
            if (!hasAction)
                lAction.commit();
            // Cached reference codes and parameters are refreshed after the commit. The user's
            // access is then reloaded, so new groups and levels take effect in the session.
            ArrayList<OrgCache.CacheType> typeArray = new ArrayList<OrgCache.CacheType>();
            typeArray.add(OrgCache.CacheType.REFCODE);
            typeArray.add(OrgCache.CacheType.PARAMETER);
            // Refresh the cached reference codes and parameters.
            OrgCache.getInstance().refreshCaches(lAction, typeArray);

            errors = LogonProcess.refreshUserAccess(lAction, sb);
            if (errors != null)
                return errors;
        }
        catch (ActionErrorsException e) {
            // Errors raised by the import steps as ActionErrorsException are returned as they were
            // built. Any other exception becomes a single "error.process.save" message.
            return e.getErrors();
        }
        catch (Exception e) {
            LOG.error("Error: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return errors;
        }
        finally {
            try {
                if (!hasAction && lAction != null)
                    lAction.disconnect();
            } catch (Exception e) {
                LOG.error(e);
            }
        }
        LOG.debug("importAdminItems() completed successfully");
        return null;
    }

    /**
     * Reads every element child of the root into a V1 bean, then orders the beans so that each
     * type comes after the items it may refer to. The class map translates the class names written
     * by the export into the V1 classes, so XMLUtil can build the objects. Any failure is logged
     * and rethrown as an ActionErrorsException carrying "error.process".
     */
    public static ImportUtilV1 parseImportFile(Node rootNode) throws ActionErrorsException {
        try {
            ArrayList<Node> importObjects = XMLUtil.getChildren(rootNode, Node.ELEMENT_NODE, null);
            ImportUtilV1 impUtil = new ImportUtilV1();
            final Map classMap = new HashMap();
            classMap.put("com.brinorix.content.data.ContentManagementBean", ContentManagementBeanV1.class);
            classMap.put("com.brinorix.data.RefCodeUtilBean", RefCodeUtilBeanV1.class);
            classMap.put("com.brinorix.data.TaskScheduleBean", TaskScheduleBeanV1.class);
            classMap.put("com.brinorix.mi.data.AccessExportBean", AccessExportBeanV1.class);
            classMap.put("com.brinorix.mi.data.DashboardTabExportBean", DashboardTabExportBeanV1.class);
            classMap.put("com.brinorix.mi.data.ReportAssociateBean", ReportAssociateBeanV1.class);
            classMap.put("com.brinorix.mi.data.ReportAssociateFieldBean", ReportAssociateFieldBeanV1.class);
            classMap.put("com.brinorix.mi.data.ReportCategoryExportBean", ReportCategoryExportBeanV1.class);
            classMap.put("com.brinorix.mi.data.ReportConstraintBean", ReportConstraintBeanV1.class);
            classMap.put("com.brinorix.mi.data.ReportExportBean", ReportExportBeanV1.class);
            classMap.put("com.brinorix.mi.data.ReportFieldBean", ReportFieldBeanV1.class);
            classMap.put("com.brinorix.mi.data.ReportFieldTemplateBean", ReportFieldTemplateBeanV1.class);
            classMap.put("com.brinorix.mi.data.ReportFilterBean", ReportFilterBeanV1.class);
            classMap.put("com.brinorix.mi.data.ReportFormatBean", ReportFormatBeanV1.class);
            classMap.put("com.brinorix.mi.data.ReportGroupBean", ReportGroupBeanV1.class);
            classMap.put("com.brinorix.mi.data.ReportGroupEntityBean", ReportGroupEntityBeanV1.class);
            classMap.put("com.brinorix.mi.data.ReportHeaderBean", ReportHeaderBeanV1.class);
            classMap.put("com.brinorix.mi.data.ReportTaskBean", ReportTaskBeanV1.class);
            classMap.put("com.brinorix.mi.data.ReportTextLayoutBean", ReportTextLayoutBeanV1.class);
            classMap.put("com.brinorix.mi.data.ReportViewBean", ReportViewBeanV1.class);
            classMap.put("com.brinorix.mi.data.ReportViewRltshpBean", ReportViewRltshpBeanV1.class);
            classMap.put("com.brinorix.mi.data.ReportViewSourceBean", ReportViewSourceBeanV1.class);
            classMap.put("com.brinorix.mi.data.SourceExportBean", SourceExportBeanV1.class);
            classMap.put("com.brinorix.mi.data.ViewElementWrapperBean", ViewElementWrapperBeanV1.class);
            classMap.put("com.brinorix.mi.data.ViewExportBean", ViewExportBeanV1.class);

            for (Iterator<Node> iter = importObjects.iterator(); iter.hasNext();) {
                impUtil.addImportObject(XMLUtil.convertElementToObject((Element) iter.next(), classMap));
            }

            Object[] importObjects2 = impUtil.getImportObjects().toArray();
            // Types are ranked: sources 1, views 2, parent categories (content code INDEX) 3,
            // sub-categories 4, reports 5 and dashboard tabs 6. Any other bean keeps -1 and sorts
            // first.
            UtilArray.sortArray(importObjects2, new Comparator<Object>() {
                @Override
                public int compare(Object o1, Object o2) {
                    int classIndex1 = -1;
                    int classIndex2 = -1;
                    if (o1 instanceof SourceExportBeanV1)
                        classIndex1 = 1;
                    else if (o1 instanceof ViewExportBeanV1)
                        classIndex1 = 2;
                    else if (o1 instanceof ReportCategoryExportBeanV1) {
                        if ("INDEX".equals(((ReportCategoryExportBeanV1) o1).getCmb().getContentCode()))
                            classIndex1 = 3;
                        else
                            classIndex1 = 4;
                    } else if (o1 instanceof ReportExportBeanV1)
                        classIndex1 = 5;
                    else if (o1 instanceof DashboardTabExportBeanV1)
                        classIndex1 = 6;
                    if (o2 instanceof SourceExportBeanV1)
                        classIndex2 = 1;
                    else if (o2 instanceof ViewExportBeanV1)
                        classIndex2 = 2;
                    else if (o2 instanceof ReportCategoryExportBeanV1) {
                        if ("INDEX".equals(((ReportCategoryExportBeanV1) o2).getCmb().getContentCode()))
                            classIndex2 = 3;
                        else
                            classIndex2 = 4;
                    } else if (o2 instanceof ReportExportBeanV1)
                        classIndex2 = 5;
                    else if (o2 instanceof DashboardTabExportBeanV1)
                        classIndex2 = 6;

                    // The difference of the ranks orders the items. For example, a source (1)
                    // against a report (5) gives -4, so the source is imported first.
                    return classIndex1 - classIndex2;
                }

            });
            impUtil.setImportObjects(new ArrayList<Object>(Arrays.asList(importObjects2)));
            return impUtil;
        }
        catch (Exception e) {
            LOG.error("Error: " + e);
            e.printStackTrace();
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"), e);
        }
    }

    /**
     * Validates every item that is not skipped, using one connection opened here, and stores all
     * collected errors in returnData under "ACTIONERRORS". Categories and dashboard tabs are not
     * checked. ActionErrorsException is rethrown as it is; other exceptions become
     * "error.process".
     */
    public static void validateImport(ImportUtilV1 impUtil, Map<String, Object> returnData) throws ActionErrorsException {
        DBAction myAction = null;

        LOG.debug("Entering validateImport()");
        try {

            myAction = new DBAction();
            Object importBean;
            ActionErrors errors = null;
            errors = new ActionErrors();
            for (int count = 0; count < impUtil.getImportObjects().size(); count++) {
                importBean = impUtil.getImportObject(count);
                if (importBean instanceof SourceExportBeanV1) {
                    errors.add(validateSourceConnection(impUtil, count, (SourceExportBeanV1) importBean, returnData));
                } else if (importBean instanceof ViewExportBeanV1) {
                    errors.add(validateViewImport(myAction, impUtil, count, (ViewExportBeanV1) importBean));
                } else if (importBean instanceof ReportCategoryExportBeanV1) {
                } else if (importBean instanceof ReportExportBeanV1) {
                    errors.add(validateReportImport(myAction, impUtil, count, (ReportExportBeanV1) importBean));
                } else if (importBean instanceof DashboardTabExportBeanV1) {
                }
            }
            // Add errors to the main screen to collate everything together.
            returnData.put("ACTIONERRORS", errors);
        } catch (ActionErrorsException e) {
            throw e;
        } catch (Exception e) {
            LOG.error("Error: " + e);
            e.printStackTrace();
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"), e);
        } finally {
            try {
                if (myAction != null)
                    myAction.disconnect();
            } catch (Exception e) {
                LOG.error(e);
            }
        }
        LOG.debug("validateImport() completed successfully");
    }

    /**
     * Tests the connection settings the user chose for a source, built from the options in the
     * same way as importSource. Errors returned by testConnection are thrown. An "ERROR" entry in
     * returnData adds a connection error keyed "IMPORT<index>".
     */
    private static ActionErrors validateSourceConnection(ImportUtilV1 impUtil, int index, SourceExportBeanV1 bean, Map<String, Object> returnData)
            throws Exception {
        ActionErrors returnErrors = new ActionErrors();
        if ("true".equals(impUtil.getOption(index, "SKIP")))
            return returnErrors;

        if ("REPLACE".equals(impUtil.getOption(index, "OPTION"))) {
        }
        ReportViewSourceBean newBean = new ReportViewSourceBean();
        // Test the connection settings chosen for this source.
        newBean.setConnectionMethodCode(bean.getRvsb().getConnectionMethodCode());
        if ("JDBC".equals(newBean.getConnectionMethodCode()))
            newBean.setConnectionDriver(impUtil.getOption(index, "YF_DRIVER_SELECTION"));
        newBean.setDatabaseURL(impUtil.getOption(index, "URL"));

        if ("XMLAOLAP".equals(newBean.getConnectionMethodCode())) {
            newBean.setConnectionDriver(impUtil.getOption(index, "DATASOURCE"));
            newBean.setDatabasePath(impUtil.getOption(index, "CATALOG"));
        }
        newBean.setUserName(impUtil.getOption(index, "USERNAME"));
        newBean.setPassword(impUtil.getOption(index, "PASSWORDENC"));

        ActionErrors errors = MIAdminProcess.testConnection(newBean, null, returnData, null, null, null, null);
        if (errors != null)
            throw new ActionErrorsException(errors);
        if (returnData.get("ERROR") != null)
            returnErrors.add("IMPORT" + index, new ActionError("error.reports.connection"));
        return returnErrors;
    }

    /**
     * Checks a view's elements on the source it will be imported into. An existing source is
     * opened by id; a source imported in this run is opened from its chosen connection settings.
     * Every resulting error is re-keyed to "IMPORT<index>" so it shows against this item.
     */
    private static ActionErrors validateViewImport(DBAction action, ImportUtilV1 impUtil, int index, ViewExportBeanV1 bean) throws Exception {
        ActionErrors returnErrors = new ActionErrors();
        if ("true".equals(impUtil.getOption(index, "SKIP")))
            return returnErrors;

        final ReportViewSourceBean sourceBean = findSourceBean(impUtil, index, bean.getReportView().getSourceId());
        DBAction myAction = null;
        if (sourceBean.getSourceId() != null) {
            try {
                myAction = new DBAction(action, sourceBean.getSourceId(), "Validate View", false);
                returnErrors.add(validateViewElements(bean, myAction, null));
            } finally {
                try {
                    if (myAction != null)
                        myAction.disconnect();
                } catch (Exception e) {
                    LOG.error(e);
                }
            }
        } else {
            try {
                myAction = new DBAction(sourceBean);
                returnErrors.add(validateViewElements(bean, myAction, null));
            } finally {
                try {
                    if (myAction != null)
                        myAction.disconnect();
                } catch (Exception e) {
                    LOG.error(e);
                }
            }
        }
        if ("REPLACE".equals(impUtil.getOption(index, "OPTION"))) {

        }
        Iterator iter = returnErrors.get();
        ActionMessage error = null;
        ActionErrors returnErrors2 = new ActionErrors();
        // Add errors to the main screen to collate everything together.
        while (iter.hasNext()) {
            error = (ActionMessage) iter.next();
            returnErrors2.add("IMPORT" + index, error);
        }
        return returnErrors2;
    }

    /**
     * For an SQL report, the report's SQL is run with doSelect(1) on its source, and any exception
     * is reported as invalid SQL. For a JAVA report, the FIELD arguments of calculated fields, and
     * the columns of fields and filters, must name a column of the target view; fields and filters
     * may also name a calculated field. Other action families are not checked.
     */
    private static ActionErrors validateReportImport(DBAction action, ImportUtilV1 impUtil, int index, ReportExportBeanV1 bean) throws Exception {
        ActionErrors returnErrors = new ActionErrors();
        if ("true".equals(impUtil.getOption(index, "SKIP")))
            return returnErrors;

        if ("SQL".equals(bean.getRhb().getActionFamilyCode())) {
            final ReportViewSourceBean sourceBean = findSourceBean(impUtil, index, bean.getRhb().getSourceId());
            DBAction myAction = null;
            if (sourceBean.getSourceId() == null) {
                ResultSet results = null;
                try {
                    myAction = new DBAction(sourceBean);
                    myAction.setStmtString(bean.getRhb().getSQLText());
                    results = myAction.doSelect(1);
                } catch (Exception e) {
                    returnErrors.add("IMPORT" + index, new ActionError("mi.text.sqlinvalid"));
                } finally {
                    try {
                        if (results != null)
                            results.close();
                    } catch (Exception e) {
                        LOG.error(e);
                    }
                    try {
                        if (myAction != null)
                            myAction.disconnect();
                    } catch (Exception e) {
                        LOG.error(e);
                    }
                }
            } else {
                myAction = new DBAction(action, sourceBean.getSourceId(), "Validate Report", false);
                ResultSet results = null;
                try {
                    myAction.setStmtString(bean.getRhb().getSQLText());
                    results = myAction.doSelect(1);
                } catch (Exception e) {
                    returnErrors.add("IMPORT" + index, new ActionError("mi.text.sqlinvalid"));
                } finally {
                    try {
                        if (results != null)
                            myAction.closeResultSet(results);
                    } catch (Exception e) {
                        LOG.error(e);
                    }
                    try {
                        if (myAction != null)
                            myAction.disconnect();
                    } catch (Exception e) {
                        LOG.error(e);
                    }
                }
            }
        } else if ("JAVA".equals(bean.getRhb().getActionFamilyCode())) {
            Map<String, String> columnNames = findViewColumns(action, impUtil, index, bean.getRhb().getViewId());
            Matcher matcher = null;
            String argType, argValue;
            Map<String, ReportFieldTemplateBeanV1> fieldTemplateMap = new HashMap<String, ReportFieldTemplateBeanV1>();

            for (ReportFieldTemplateBeanV1 rftb : bean.getCalculatedFields()) {
                matcher = ARGUMENT_PATTERN.matcher(rftb.getValidationFunctionName());
                while (matcher.find()) {
                    argType = matcher.group(1);
                    argValue = matcher.group(2);
                    if ("FIELD".equals(argType)) {
                        // Only the first missing FIELD argument of each calculated field is
                        // reported; the break leaves that field's matches.
                        if (!columnNames.containsKey(argValue.toUpperCase())) {
                            returnErrors.add("IMPORT" + index, new ActionError("error.reports.import.calcfield", rftb.getShortDescription()));
                            break;
                        }
                    }
                }
                fieldTemplateMap.put(rftb.getColumnName().toUpperCase(), rftb);
            }
            for (ReportFieldBeanV1 rfb : bean.getFields()) {
                if (!columnNames.containsKey(rfb.getColumnName().toUpperCase()) && !fieldTemplateMap.containsKey(rfb.getColumnName().toUpperCase()))
                    returnErrors.add("IMPORT" + index, new ActionError("error.reports.import.field", rfb.getColumnHeading()));
            }
            for (ReportFilterBeanV1 rfvb : bean.getFilters()) {
                if (!columnNames.containsKey(rfvb.getColumnName().toUpperCase()) && !fieldTemplateMap.containsKey(rfvb.getColumnName().toUpperCase()))
                    returnErrors.add("IMPORT" + index, new ActionError("error.reports.import.filter", rfvb.getColumnName()));
            }
        }
        return returnErrors;
    }

    /**
     * Builds a source bean for validation. The first source export with the matching exported id
     * is used, unless it is skipped; then, or when none matches, the item's SOURCE option decides:
     * "IMP<index>" points at another export and "SOURCE<id>" at an existing source. An exported
     * source yields a bean with only its chosen connection settings and no id; an existing source
     * yields a bean with only its id. With neither, it throws.
     */
    private static ReportViewSourceBean findSourceBean(ImportUtilV1 impUtil, int entryId, Integer objectiveId) throws Exception {
        Object importBean = null;
        int ref = -1;
        Integer newSourceId = null;

        for (int count = 0; count < impUtil.getImportObjects().size(); count++) {
            importBean = impUtil.getImportObject(count);
            if (importBean instanceof SourceExportBeanV1 && ((SourceExportBeanV1) importBean).getRvsb().getSourceId().equals(objectiveId)) {
                if (!"true".equals(impUtil.getOption(count, "SKIP")))
                    ref = count;
                break;
            }
        }
        if (ref < 0) {
            String sourceOption2 = impUtil.getOption(entryId, "SOURCE");
            if (sourceOption2 != null) {
                if (sourceOption2.startsWith("IMP"))
                    ref = Integer.parseInt(sourceOption2.substring(3));
                else if (sourceOption2.startsWith("SOURCE"))
                    newSourceId = Integer.valueOf(sourceOption2.substring(6));
            }
        }
        SourceExportBeanV1 sourceBean = null;
        final ReportViewSourceBean newBean;
        if (ref >= 0) {
            sourceBean = (SourceExportBeanV1) impUtil.getImportObject(ref);
            newBean = new ReportViewSourceBean();
            newBean.setConnectionMethodCode(sourceBean.getRvsb().getConnectionMethodCode());
            if ("JDBC".equals(newBean.getConnectionMethodCode()))
                newBean.setConnectionDriver(impUtil.getOption(ref, "YF_DRIVER_SELECTION"));
            newBean.setDatabaseURL(impUtil.getOption(ref, "URL"));

            if ("XMLAOLAP".equals(newBean.getConnectionMethodCode())) {
                newBean.setConnectionDriver(impUtil.getOption(ref, "DATASOURCE"));
                newBean.setDatabasePath(impUtil.getOption(ref, "CATALOG"));
            }
            newBean.setUserName(impUtil.getOption(ref, "USERNAME"));
            newBean.setPassword(impUtil.getOption(ref, "PASSWORDENC"));
        } else if (newSourceId != null) {
            newBean = new ReportViewSourceBean();
            newBean.setSourceId(newSourceId);
        } else
            throw new Exception("Unable to find source for item with index " + entryId);
        return newBean;
    }

    /**
     * Returns the upper-case-to-real-spelling column names of the view a report uses. They come
     * from the published fields of a view exported in this package, or, through the VIEW option,
     * from another export or from an existing view's cached templates. With neither, it throws.
     */
    private static Map<String, String> findViewColumns(DBAction action, ImportUtilV1 impUtil, int entryId, Integer objectiveId) throws Exception {
        Object importBean = null;
        int ref = -1;
        Integer newViewId = null;
        for (int count = 0; count < impUtil.getImportObjects().size(); count++) {
            importBean = impUtil.getImportObject(count);
            if (importBean instanceof ViewExportBeanV1 && ((ViewExportBeanV1) importBean).getReportView().getViewId().equals(objectiveId)) {
                if (!"true".equals(impUtil.getOption(count, "SKIP")))
                    ref = count;
                break;
            }
        }
        if (ref < 0) {
            String viewOption = impUtil.getOption(entryId, "VIEW");
            if (viewOption != null) {
                if (viewOption.startsWith("IMP"))
                    ref = Integer.parseInt(viewOption.substring(3));
                else if (viewOption.startsWith("VIEW"))
                    newViewId = Integer.valueOf(viewOption.substring(4));
            }
        }
        ViewExportBeanV1 viewBean = null;
        final Map<String, String> columnNames;
        if (ref >= 0) {
            viewBean = (ViewExportBeanV1) impUtil.getImportObject(ref);
            columnNames = new HashMap<String, String>();
            for (ReportFieldTemplateBeanV1 rftb : viewBean.getViewFields())
                columnNames.put(rftb.getColumnName().toUpperCase(), rftb.getColumnName());
        } else if (newViewId != null) {
            columnNames = new HashMap<String, String>();
            for (ReportFieldTemplateBean rftb : ViewCache.getInstance().getReportFieldTemplates(action, newViewId, null, true).values())
                columnNames.put(rftb.getColumnName().toUpperCase(), rftb.getColumnName());
        } else
            throw new Exception("Unable to find view for item " + entryId);
        return columnNames;
    }

    /**
     * Checks each element of an exported view against the database reached by newAction. Virtual
     * SQL must run, tables must exist with or without their schema, and each element template's
     * column must exist. Custom functions must be registered and take as many arguments as the
     * expression has placeholders. Problems are returned as global errors and, when log is not
     * null, also written to it as text.
     */
    private static ActionErrors validateViewElements(ViewExportBeanV1 ev, DBAction newAction, ArrayList<String> log) throws Exception {
        ActionErrors returnArray = new ActionErrors();
        Matcher matcher = null;
        String functionName = null;
        CustomFunctionList cfl = CustomFunctionList.getInstance();
        CustomFormatterList fl = CustomFormatterList.getInstance();
        Map<String, String> columnMap = null;
        LOG.debug("Parsing View Elements.. ");

        // Now run through every element again and test them
        for (ViewElementWrapperBeanV1 eb : ev.getViewElements()) {
            LOG.debug("Testing View Element: " + eb.getReportView().getViewDescription());

            columnMap = null;
            if ("VIRTUAL".equals(eb.getReportView().getViewTypeCode())) {
                try {
                    columnMap = MIViewProcess.getResultSetColumnMap(newAction, eb.getVirtualTableSql());
                } catch (Exception e) {
                    if (log != null)
                        log.add("Virtual Table " + eb.getReportView().getViewName() + " sql not compatible with source database.");
                    returnArray.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.viewimport.virtualTableIncompatible", eb.getReportView()
                            .getViewName()));
                    continue;
                }
            } else {
                ReportViewBean.ViewDefinition vd = toReportViewBean(eb.getReportView()).parseViewName();
                String actualTableName = MIViewProcess.findTableName(newAction, vd.SchemaName, vd.ViewName);
                if (actualTableName != null)
                    vd.ViewName = actualTableName;
                if (!MIViewProcess.tableExists2(newAction, vd.SchemaName, vd.ViewName)) {
                    if (!MIViewProcess.tableExists2(newAction, null, vd.ViewName)) {
                        if (log != null)
                            log.add("Table " + eb.getReportView().getViewName() + " unavailable in source database.");
                        returnArray.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.viewimport.tableDoesntExist", eb.getReportView()
                                .getViewName()));
                        continue;
                    } else
                        vd.SchemaName = null;
                }
                columnMap = MIViewProcess.getColumnNameMap(newAction, vd.CatalogName, vd.SchemaName, vd.ViewName);
            }

            for (ReportFieldTemplateBeanV1 rftb : eb.getReportFieldTemplates().values()) {
                LOG.debug("Replacing old ViewId for Field Template: " + rftb.getColumnName());
                if (columnMap.get(rftb.getColumnName().toUpperCase()) == null) {
                    if (log != null)
                        log.add("Column " + rftb.getColumnName() + " unavailable in source database.");
                    returnArray.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.viewimport.columnDoesntExist", rftb.getColumnName()));
                    continue;
                }
                if ("CUSTOMFUNCTION".equals(rftb.getRefRltshpTypeCode())) {
                    Map<Integer, String> fields = new HashMap<Integer, String>();
                    matcher = FUNCTION_PATTERN.matcher(rftb.getValidationFunctionName());
                    if (matcher.matches()) {
                        functionName = matcher.group(1);
                        String arguments = matcher.group(2);
                        Integer dex;
                        String cArg;
                        Matcher matcherx = PLACEHOLDER_PATTERN.matcher(arguments);
                        while (matcherx.find()) {
                            dex = Integer.valueOf(matcherx.group(1));
                            cArg = matcherx.group(2);
                            // Backslash-escaped braces in the placeholder text are unescaped, so
                            // "a\{b" becomes "a{b". Placeholders are keyed by index, so a repeated
                            // index counts once. For example, "{0|COLUMN|A}{1|VALUE|5}" gives two
                            // arguments to compare with the function's count.
                            cArg = cArg + "|" + matcherx.group(3).replaceAll("\\\\\\{", "\\{").replaceAll("\\\\\\}", "\\}");
                            fields.put(dex, cArg);
                        }
                    }

                    CustomFunction cf = cfl.getFunction(functionName.toUpperCase());
                    if (cf == null) {
                        if (log != null)
                            log.add("Custom-function " + functionName.toUpperCase() + " is not available");
                        returnArray.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.viewimport.customFunctionUnavailable", functionName
                                .toUpperCase()));
                        continue;
                    } else if (cf.getArguments().size() != fields.size()) {
                        if (log != null)
                            log.add("Custom-function " + functionName.toUpperCase() + " argument count not compatible");
                        returnArray.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.viewimport.customFunctionIncompatible", functionName
                                .toUpperCase()));
                    }

                }
            }
        }

        return returnArray;
    }

}
