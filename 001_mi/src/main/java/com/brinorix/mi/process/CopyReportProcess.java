/*
 * Copies a stored report, with its dependent rows, under a freshly allocated report ID through one
 * DBAction. copyReport duplicates the source header and fixes its organisation, category,
 * ownership and status for the current session, then inserts it. It then copies the child rows in
 * a fixed order, because later steps read the old-to-new ID maps that earlier steps fill: field
 * templates, filters, associates and charts. Sub-query reports are copied recursively through
 * copySubReport, which uses the same filter maps as the top-level copy. The name suffix and draft
 * flag must be set before copyReport runs, and getFilterMap is meaningful only afterwards.
 */
package com.brinorix.mi.process;

import com.brinorix.content.data.DocumentItemBean;
import com.brinorix.content.data.DocumentRevisionBean;
import com.brinorix.content.manager.ContentTagManager;
import com.brinorix.content.manager.DocumentDataManager;
import com.brinorix.content.manager.DocumentItemManager;
import com.brinorix.content.manager.DocumentRevisionManager;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.EntityBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.SeqManager;
import com.brinorix.manager.TaskScheduleManager;
import com.brinorix.manager.TextDataManager;
import com.brinorix.manager.TextEntityManager;
import com.brinorix.mi.data.AdvAnalyticalFuncParameterFilterImp;
import com.brinorix.mi.data.AdvAnalyticalFuncPromptedParameterCollection;
import com.brinorix.mi.data.AnalyticalFunctionPromptBean;
import com.brinorix.mi.data.CachedFilterBean;
import com.brinorix.mi.data.ChartAnalyticFieldBean;
import com.brinorix.mi.data.ChartBean;
import com.brinorix.mi.data.ChartFieldBean;
import com.brinorix.mi.data.ReportAlertBean;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldConverterBean;
import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportSummaryEntityBean;
import com.brinorix.mi.data.ReportSummaryFormatBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewLevelFilterBean;
import com.brinorix.mi.data.ReportViewLevelFilterGroupBean;
import com.brinorix.mi.data.ReportViewLevelFilterGroupDataSource;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.interfaces.AdvAnalyticalFuncParameterFilter;
import com.brinorix.mi.manager.AnalyticalFunctionPromptManager;
import com.brinorix.mi.manager.CachedFilterManager;
import com.brinorix.mi.manager.CachedFilterValueManager;
import com.brinorix.mi.manager.ChartAnalyticFieldManager;
import com.brinorix.mi.manager.ChartFieldManager;
import com.brinorix.mi.manager.ChartManager;
import com.brinorix.mi.manager.ReportAlertManager;
import com.brinorix.mi.manager.ReportAssociateFieldManager;
import com.brinorix.mi.manager.ReportAssociateManager;
import com.brinorix.mi.manager.ReportFieldConverterManager;
import com.brinorix.mi.manager.ReportFieldManager;
import com.brinorix.mi.manager.ReportFieldParameterManager;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportFilterManager;
import com.brinorix.mi.manager.ReportFormatManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.ReportSummaryManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.util.CachedFilterCache;
import com.brinorix.mi.util.CachedFilterQuery;
import com.brinorix.mi.util.ChartObject;
import com.brinorix.mi.util.ReportLevelFilterContext;
import com.brinorix.mi.widgetcanvas.ReportChartWidget;
import com.brinorix.mi.widgetcanvas.TextWidget;
import com.brinorix.mi.widgetcanvas.WidgetCanvasCopyContext;
import com.brinorix.mi.widgetcanvas.WidgetCanvasProcess;
import com.brinorix.mi.widgetcanvas.WidgetDataSourceException;
import com.brinorix.mi.widgetcanvas.WidgetItem;
import com.brinorix.mi.xml.v4.ViewExportBeanV4;
import com.brinorix.process.TextProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilInteger;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class CopyReportProcess
{
	private static final String CVS_ID = "$Id: CopyReportProcess.java,v 1.47 2014/11/06 00:07:30 devuser Exp $";
	private static final Logger LOG = Logger.getLogger( CopyReportProcess.class );
	/** Data base connection */
	private DBAction dbAction = null;

	/** The report that is being copied. */
	private ReportWrapperBean reportWrapper = null;
	/** The current session bean. */
	private SessionBean sessionBean = null;

	/** Paraameters used during the copy process. */
	private Map<Integer, ReportFilterBean> remappedFilters = null;
	/**
	 * Maps an old association ID to its copied associate bean, whose ID has already been replaced
	 * by a new one. copyAssociates fills it and insertReportFormats reads it to rewrite
	 * DRILLTHROUGHLINK format codes. It stays null until copyAssociates runs, and each nested
	 * copyAssociates call for a sub report assigns a new map to it.
	 */
	private Map<Integer, ReportAssociateBean> associatesById = null;
	/**
	 * Filters whose column operator is LINKFILTER. copyFilters holds them back, and
	 * copyLinkedFilters inserts them at the end, once the filter each one points to through its
	 * compare field ID has a remapped copy.
	 */
	private Collection<ReportFilterBean> linkedFilters = null;
	/**
	 * Transient view-level cached filters of the source, keyed by their own filter ID. They are
	 * not copied. copyAssociates uses them as a fallback when it cannot find an associate field's
	 * parent filter in remappedFilters, which leaves that parent ID unchanged.
	 */
	private Map<Integer, ReportFilterBean> viewLevelCachedFilters = null;
	/**
	 * Old-to-new IDs of the report-owned field templates copied by copyFieldTemplates, including
	 * those of sub reports. Only insertClonedFilterLink reads it.
	 */
	private Map<Integer, Integer> calcFieldTemplateIds = null;

	/**
	 * COPY gives the copy new publish and filter UUIDs and makes the current person its creator
	 * and, for non-corporate reports, its owner. CLONE_ON_EDIT keeps the UUIDs, links the copy to
	 * its source report and records the filter links.
	 */
	public static enum CopyMode
	{
		COPY, // User manually makes a copy
		CLONE_ON_EDIT // We clone a public report to edit for the user, when user doesn't have permission to edit the public report. 
	};

	/**
	 * Set once by the constructor. The three booleans below are derived from it.
	 */
	private CopyMode copyMode = null;
	private boolean isCopy = true;
	private boolean parentLinked = false;
	private boolean clonedOnEdit = false;
	/**
	 * Appended to the copied report's name when not null. A non-empty value also tells the
	 * translation copy that the name changed.
	 */
	private String reportNameSuffix = null;
	/**
	 * When true, a copy whose status is OPEN is saved as DRAFT. Other statuses are kept.
	 */
	private boolean reportDraft = false;

	/**
	 * Constructor for copying a report.
	 */
	public CopyReportProcess( DBAction dbAction, ReportWrapperBean reportWrapper, SessionBean sessionBean, CopyMode copyMode ) throws ActionErrorsException
	{
		// Only stores the collaborators and derives the flags. All three booleans are false when
		// copyMode is null; isCopy is true only for COPY, while parentLinked and clonedOnEdit are
		// true only for CLONE_ON_EDIT. No database work happens until copyReport.
		this.dbAction = dbAction;
		this.reportWrapper = reportWrapper;
		this.sessionBean = sessionBean;
		this.copyMode = copyMode;
		isCopy = copyMode == CopyMode.COPY;
		parentLinked = copyMode == CopyMode.CLONE_ON_EDIT; // TODO: Maybe this should be true for a manual copy?
		clonedOnEdit = copyMode == CopyMode.CLONE_ON_EDIT;
	}

	/**
	 * Copies a report.
	 * 
	 * @return the report ID of the copy.
	 */
	public Integer copyReport() throws ActionErrorsException
	{
		LOG.debug( "Entering copyReport()" );
		try
		{
			ReportHeaderManager headerManager = new ReportHeaderManager();
			ReportViewManager viewManager = new ReportViewManager();

			// The new report ID comes from the same objective sequence that later supplies chart,
			// filter, alert and association IDs.
			Integer reportId = SeqManager.getNextObjectiveId( dbAction );

			// Works on a duplicate so that the setters below leave the wrapper's header bean
			// alone. Run and modification stamps are cleared so the copy starts with no history.
			ReportHeaderBean prsnReportHeader = reportWrapper.getReportHeader().duplicate();
			prsnReportHeader.setLastModifiedDate( null );
			prsnReportHeader.setLastModifiedGMTDateTime( null );
			prsnReportHeader.setLastModifiedTime( null );
			prsnReportHeader.setLastRunTime( null );
			prsnReportHeader.setPublishDate( null );

			// The source ID is read before it is overwritten, because a parent-linked clone
			// records it as its parent report ID.
			Integer sourceId = prsnReportHeader.getReportId();
			prsnReportHeader.setReportId( reportId );
			if ( copyMode == CopyMode.COPY )
				prsnReportHeader.setIpCreator( sessionBean.getPrsnBean().getIpPerson() );
			// Kept for the translation copy at the end, which is given both the old and the new
			// publish UUID. In CLONE_ON_EDIT mode the UUID is not replaced, so both values are the
			// same.
			String oldPublishUUID = prsnReportHeader.getPublishUUID();
			if ( isCopy )
				prsnReportHeader.setPublishUUID( UUID.randomUUID().toString() );
			// For example, name "Sales" with suffix " 2" becomes "Sales 2".
			if ( reportNameSuffix != null )
				prsnReportHeader.setReportName( prsnReportHeader.getReportName() + reportNameSuffix );
			if ( parentLinked )
				prsnReportHeader.setParentReportId( sourceId );
			else
				prsnReportHeader.setParentReportId( null );

			// The target organisation. The header is moved to it below, whether or not the
			// category has to change.
			Integer ipOrg = sessionBean.getPersonSearchIpOrg();

			//
			// If the IP_ORG for the user is not the same as the IP_ORG for the copied record 
			// then we pick the first category/sub category that we can add at this organization.
			//
			if ( !prsnReportHeader.getIpOrg().equals( ipOrg ) )
			{
				// Reached when the source lives in another organisation. The DRAFTSTORAGE
				// parameter names a preferred subcategory, and its parent category is used if the
				// user has UPDATE rights on the pair. Otherwise the first category in the access
				// list that has an updatable subcategory wins. For categories [A, B], where A has
				// subcategories A1 (no rights) and A2 (rights), the report goes to A/A2. If
				// nothing qualifies, the copy fails with error.reports.clone.category.
				String category = null;
				String sub_category = null;

				OrgCache orgCache = OrgCache.getInstance();

				// First try and place the report into the designated "Report Draft" category
				String defaultCategoryType = orgCache.getOrgParm( ipOrg, "DRAFTSTORAGE" );
				// A null or blank parameter skips the preferred placement and goes straight to the
				// search.
				if ( defaultCategoryType != null && defaultCategoryType.trim().length() > 0 )
				{
					category = orgCache.getParent( ipOrg, "PRIMARY", "RPTCATEGORY", "RPTSUBCATEGORY", defaultCategoryType );
					// Clearing both values sends control into the fallback search below.
					if ( !sessionBean.hasKBAccess( ipOrg, "REPORT", category, defaultCategoryType, "UPDATE" ) )
					{
						// Reset to null to cause the algorithm to place the report in the first viable category.
						category = null;
						defaultCategoryType = null;
					}
				}

				// Otherwise place it in the first viable category they have rights too. 
				if ( defaultCategoryType == null )
				{
					ArrayList<RefCodeUtilBean> categories = orgCache.getAccessList( sessionBean, ipOrg, "REPORT", true, "UPDATE" );

					RefCodeUtilBean category_code_bean = null;
					RefCodeUtilBean sub_category_code_bean = null;
					// The inner break stops at the first updatable subcategory, and the outer
					// check then stops the category loop, so the first match in list order is
					// kept.
					for ( int i = 0; i < categories.size(); i++ )
					{
						category_code_bean = categories.get( i );
						category = category_code_bean.getValue2();
						ArrayList<RefCodeUtilBean> sub_categories = orgCache.getOrgRltshpList( ipOrg, "PRIMARY", "RPTCATEGORY", category, "RPTSUBCATEGORY" );
						for ( int j = 0; j < sub_categories.size(); j++ )
						{
							sub_category_code_bean = sub_categories.get( j );

							if ( sessionBean.hasKBAccess( ipOrg, "REPORT", category, sub_category_code_bean.getValue2(), "UPDATE" ) )
							{
								defaultCategoryType = sub_category_code_bean.getValue2();
								break;
							}
						}

						if ( defaultCategoryType != null )
							break;
					}
				}

				if ( defaultCategoryType != null )
				{
					prsnReportHeader.setCategoryCode( category );
					prsnReportHeader.setSubCategoryCode( defaultCategoryType );
				}
				else
				{
					LOG.debug( "Couldn't find a category at this org to clone report into" );
					throw new ActionErrorsException( ActionErrors.GLOBAL_MESSAGE, new ActionError( "error.reports.clone.category" ) );
				}
			}

			prsnReportHeader.setIpOrg( ipOrg );
			// A blank subcategory is stored as null, before the access check below sees it.
			if ( prsnReportHeader.getSubCategoryCode() != null && prsnReportHeader.getSubCategoryCode().trim().length() == 0 )
				prsnReportHeader.setSubCategoryCode( null );
			// Usage statistics start again from zero for the new report.
			prsnReportHeader.setHitCount( Const.ZERO );
			prsnReportHeader.setAverageRunTime( Const.ZERO );
			// For a corporate report, a clone needs the REPORTCORPORATE "U" right or the copy
			// fails. A copy by a user without the "C" right is demoted to PERSONAL and owned by
			// that user. A non-corporate copy is always owned by the current person, while a
			// non-corporate clone keeps its owner.
			if ( "CORPORATE".equals( prsnReportHeader.getExternalAccessCode() ) )
			{
				if ( copyMode == CopyMode.CLONE_ON_EDIT )
				{
					if ( !sessionBean.getCurrRole().isCRUD( "REPORTCORPORATE", "U" ) )
					{
						LOG.debug( "User cannot edit this public report" );
						throw new ActionErrorsException( ActionErrors.GLOBAL_MESSAGE, new ActionError( "error.reports.noaccess.edit" ) );
					}
				}
				else
				{
					if ( !sessionBean.getCurrRole().isCRUD( "REPORTCORPORATE", "C" ) )
					{
						prsnReportHeader.setExternalAccessCode( "PERSONAL" );
						prsnReportHeader.setIpOwner( sessionBean.getPrsnBean().getIpPerson() );
					}
				}
			}
			else if ( copyMode == CopyMode.COPY )
				prsnReportHeader.setIpOwner( sessionBean.getPrsnBean().getIpPerson() );

			// A PERSONALDASHBOARD display method becomes DASHBOARD.
			if ( "PERSONALDASHBOARD".equals( prsnReportHeader.getDisplayMethodCode() ) )
				prsnReportHeader.setDisplayMethodCode( "DASHBOARD" ); // eliminate "personal" dashboards.

			prsnReportHeader.setIpLastModifier( sessionBean.getPrsnBean().getIpPerson() );

			// For example, with the draft flag set, OPEN becomes DRAFT, while a CLOSED or DRAFT
			// status is left as it is.
			if ( reportDraft && "OPEN".equals( prsnReportHeader.getReportStatusCode() ) )
				prsnReportHeader.setReportStatusCode( "DRAFT" );

			// Users without the DRILLTHROUGH function lose drill settings on the header.
			// copyAssociates also drops drill-type associates for them.
			if ( !sessionBean.hasFunction( "DRILLTHROUGH" ) )
			{
				prsnReportHeader.setRelatedReportsFlag( Boolean.FALSE );
				if ( "DRILLTHROUGH".equals( prsnReportHeader.getDrillCode() ) )
					prsnReportHeader.setDrillCode( null );
			}

			//
			// When generating a published report, it may not be possible to place it in its original category and subcategory. If this is the case
			// then we place it in the first subcategory we can find. If cannot find any then an error is reported.
			//
			if ( !sessionBean.hasKBAccess( prsnReportHeader.getIpOrg(), "REPORT", prsnReportHeader.getCategoryCode(), prsnReportHeader.getSubCategoryCode(), "UPDATE" ) )
			{
				// Same placement search as above, run on the header's current category. By this
				// point ipOrg equals the header's organisation, so the category is checked in the
				// target organisation even when the organisation did not change.
				String category = null;
				String defaultCategoryType = null;

				OrgCache orgCache = OrgCache.getInstance();

				// First try and place the report into the designated "Report Draft" category
				String defaultReportCategoryType = orgCache.getOrgParm( ipOrg, "DRAFTSTORAGE" );
				if ( defaultReportCategoryType != null && defaultReportCategoryType.trim().length() > 0 )
				{
					category = orgCache.getParent( ipOrg, "PRIMARY", "RPTCATEGORY", "RPTSUBCATEGORY", defaultReportCategoryType );
					if ( !sessionBean.hasKBAccess( ipOrg, "REPORT", category, defaultReportCategoryType, "UPDATE" ) )
					{
						// Reset to null to cause the algorithm to place the report in the first viable category.
						category = null;
						defaultReportCategoryType = null;
					}
				}

				// Otherwise place it in the first viable category they have rights too. 
				if ( defaultReportCategoryType == null )
				{
					ArrayList<RefCodeUtilBean> categories = orgCache.getAccessList( sessionBean, ipOrg, "REPORT", true, "UPDATE" );
					RefCodeUtilBean reportCategoryBean = null;
					RefCodeUtilBean sub_category_code_bean = null;
					for ( int i = 0; i < categories.size(); i++ )
					{
						reportCategoryBean = categories.get( i );
						category = reportCategoryBean.getValue2();
						ArrayList<RefCodeUtilBean> sub_categories = orgCache.getOrgRltshpList( ipOrg, "PRIMARY", "RPTCATEGORY", category, "RPTSUBCATEGORY" );
						for ( int j = 0; j < sub_categories.size(); j++ )
						{
							sub_category_code_bean = sub_categories.get( j );
							if ( sessionBean.hasKBAccess( ipOrg, "REPORT", category, sub_category_code_bean.getValue2(), "UPDATE" ) )
							{
								defaultReportCategoryType = sub_category_code_bean.getValue2();
								break;
							}
						}

						if ( defaultReportCategoryType != null )
							break;
					}
				}

				if ( defaultReportCategoryType != null )
				{
					prsnReportHeader.setCategoryCode( category );
					prsnReportHeader.setSubCategoryCode( defaultReportCategoryType );
				}
				else
				{
					LOG.debug( "Couldn't find a category at this org to clone report into" );
					throw new ActionErrorsException( ActionErrors.GLOBAL_MESSAGE, new ActionError( "error.reports.clone.category" ) );
				}
			}

			// Old-to-new field template IDs. For SQL and MDX reports the view import fills it
			// first, and copyFieldTemplates adds the report-owned templates. Fields, filters,
			// prompts and alerts all read it.
			Map<Integer, Integer> remappedTemplateColumns = new HashMap<Integer, Integer>();

			// SQL and MDX reports get their own copy of the view: it is exported and re-imported,
			// all of its field templates are regrouped as FILTER, the view is locked, and the
			// header points at the new view ID before it is inserted.
			if ( "SQL".equals( prsnReportHeader.getActionFamilyCode() ) || "MDX".equals( prsnReportHeader.getActionFamilyCode() ) )
			{
				ViewExportBeanV4 retBean = V4ExportProcess.exportView( dbAction, sessionBean.getOrgBean().getIpOrg(), prsnReportHeader.getViewId(), sessionBean, false, false );
				ReportViewBean viewBean = V4ImportProcess.importView( dbAction, retBean, sessionBean, false, remappedTemplateColumns, false );
				ReportFieldTemplateManager fieldTemplateManager = new ReportFieldTemplateManager();
				List<Integer> viewIds = new ArrayList<Integer>();
				viewIds.add( viewBean.getViewId() );
				Map<Integer, ReportFieldTemplateBean> fieldTemplates = fieldTemplateManager.selectReportFieldTemplates( dbAction, viewIds );
				for ( ReportFieldTemplateBean templateBean : fieldTemplates.values() )
				{
					templateBean.setGroupCode( "FILTER" );
					fieldTemplateManager.updateReportFieldTemplate( dbAction, templateBean );
				}
				// Locked by default.
				viewBean.setViewStatusCode( "LOCKED" );
				viewManager.updateReportView( dbAction, viewBean );
				prsnReportHeader.setViewId( viewBean.getViewId() );

			}

			// The header row is inserted before any child rows. For JASPER reports, copyDocument
			// updates this row again with the new document ID.
			headerManager.insertReportHeader( dbAction, prsnReportHeader );

			// These maps are created fresh for each copyReport call. remappedFilters, keyed by
			// source filter ID, is filled by copyFilters, copyAnalyticalPrompts and the
			// MINUS/INTERSECT branch of copyAssociates. Formats, linked filters, translations and
			// the clone link read it.
			remappedFilters = new HashMap<Integer, ReportFilterBean>();
			linkedFilters = new ArrayList<ReportFilterBean>();
			viewLevelCachedFilters = new HashMap<Integer, ReportFilterBean>();
			calcFieldTemplateIds = new HashMap<Integer, Integer>();
			Map<Integer, Integer> chartIdMap = new HashMap<Integer, Integer>();
			Map<Integer, Integer> alertIdMap = new HashMap<Integer, Integer>();

			// JASPER reports copy only their document. Families not named in either branch copy
			// neither, but still run the common steps after the branch.
			if ( "JASPER".equals( prsnReportHeader.getActionFamilyCode() ) )
			{
				copyDocument( prsnReportHeader );
			}
			else if ( "JAVA".equals( prsnReportHeader.getActionFamilyCode() ) || "EXCEL".equals( prsnReportHeader.getActionFamilyCode() ) || "SQL".equals( prsnReportHeader.getActionFamilyCode() ) || "MDX".equals( prsnReportHeader.getActionFamilyCode() ) )
			{
				// Templates come first so that the remap map is complete before fields and every
				// later step look up template IDs in it.
				copyFieldTemplates( reportWrapper, reportId, remappedTemplateColumns );
				copyFields( reportWrapper, reportId, remappedTemplateColumns );

				Map<Integer, Integer> chartFieldIdMap = new HashMap<Integer, Integer>();
				// Reports whose template code is REPORT copy no charts, which leaves chartIdMap
				// empty for the formats, the widget canvas and the thumbnails.
				if ( !"REPORT".equals( reportWrapper.getReportHeader().getReportTemplateCode() ) )
					chartIdMap.putAll( copyCharts( reportWrapper, reportId, chartFieldIdMap ) );

				copyFieldConverters( reportWrapper, reportId, prsnReportHeader.getViewId() );
				copyFieldParameters( reportWrapper, reportId, prsnReportHeader.getViewId() );

				ArrayList<FilterQueryPair> customFilterQueries = new ArrayList<FilterQueryPair>();
				// Filters and prompts are copied before the formats, because copyFormats drops
				// FILTER formats whose filter is missing from remappedFilters.
				copyFilters( reportWrapper, prsnReportHeader, isCopy, remappedTemplateColumns, customFilterQueries );
				copyAnalyticalPrompts( reportWrapper, prsnReportHeader, remappedTemplateColumns );

				Map<String, ReportFormatBean> formatMap = new HashMap<String, ReportFormatBean>();
				// With insert false, formats are only collected by report key. copyAssociates can
				// then rewrite APPENDLINKREPORT values, and insertReportFormats saves them once
				// associatesById exists.
				copyFormats( reportWrapper, reportId, false, formatMap, chartIdMap, chartFieldIdMap );

				// Must follow copyFilters, because associate fields look up parent filters in
				// remappedFilters and viewLevelCachedFilters.
				copyAssociates( reportWrapper, prsnReportHeader, formatMap.values(), isCopy );
				copyViewLevelFilters( reportWrapper, prsnReportHeader, isCopy );
 
				// Each stored SQL is saved under the new filter ID assigned during copyFilters.
				saveCustomQueries( customFilterQueries, reportId );
				
				// alertIdMap collects old-to-new alert IDs for the translation copy.
				copyAlerts( reportWrapper, reportId, remappedTemplateColumns, alertIdMap );

				insertReportFormats( formatMap );
			}

			// From here on the steps run for every action family, including JASPER.
			copyTexts( reportWrapper, reportId );
			copyTasks( reportWrapper, reportId );

			// Reads the new report's formats back from the database, so it must run after
			// insertReportFormats.
			remapAppendLinkFields( reportWrapper, reportId );
			// Runs after copyAssociates so that sub-query filters added there can be targets of
			// linked filters.
			copyLinkedFilters();
			copyReportSummary( reportWrapper, reportId );

			// Chart widgets whose chart has no entry in chartIdMap get chart ID zero.
			copyWidgetCanvas( reportWrapper, reportId, chartIdMap );
			copyChartThumbnails( chartIdMap );
			copyContentTags( reportWrapper, reportId );
			copyAccessLevels( reportWrapper, reportId );

			// Receives the complete filter and alert maps, so it has to run after every copy step
			// that fills them.
			new TranslationProcess().copyReportTranslations( sessionBean.getPersonSearchIpOrg(), chartIdMap, oldPublishUUID, prsnReportHeader.getPublishUUID(), dbAction, remappedFilters, !UtilString.isNullOrEmpty( reportNameSuffix ), alertIdMap );

			// The link rows come from remappedFilters and calcFieldTemplateIds, so this is the
			// last step.
			if ( clonedOnEdit ) // TODO: Should we do this for regular copies too?
				insertClonedFilterLink( reportId );

			return reportId;
		}
		catch ( ActionErrorsException e )
		{
			// ActionErrorsException passes through unchanged so that the user sees its own
			// message. Any other failure is logged and reported as error.process.save.
			throw e;
		}
		catch ( Exception e )
		{
			LOG.error( "Error: " + e, e );
			throw new ActionErrorsException( ActionErrors.GLOBAL_MESSAGE, new ActionError( "error.process.save" ), e );
		}
	}

	/**
	 * Inserts the formats collected by copyFormats, skipping any whose report ID is zero. A
	 * DRILLTHROUGHLINK format keeps an old association ID as text in its format code, which is
	 * swapped for the new ID. For example, "120" maps to the associate now numbered 985, so the
	 * code becomes "985".
	 */
	private void insertReportFormats( Map<String, ReportFormatBean> formats ) throws Exception
	{
		ReportFormatManager formatManager = new ReportFormatManager();
		for ( ReportFormatBean format : formats.values() )
		{
			if ( Const.ZERO.equals( format.getReportId() ) )
				continue;
			if ( "DRILLTHROUGHLINK".equals( format.getFormatTypeCode() ) )
			{
				try
				{
					String oldId = format.getFormatCode();
					// A non-numeric code or an unknown association falls to the catch block or
					// leaves the code unchanged. Either way the format is still inserted with its
					// old code.
					ReportAssociateBean oldAssociate = associatesById.get( Integer.parseInt( oldId ) );

					if ( oldAssociate != null )
						format.setFormatCode( oldAssociate.getAssociationId() + "" );
				}
				catch ( Exception e )
				{
					LOG.error( "Did not update drillthrough link format for report: " + format.getReportId() );
				}
			}
			formatManager.insertReportFormat( dbAction, format );
		}
	}

	/**
	 * Copies the thumbnail of each mapped chart. A failure is logged as a warning and skipped, so
	 * a missing image never fails the copy.
	 */
	private void copyChartThumbnails( Map<Integer, Integer> chartIdMap )
	{
		for ( Integer oldId : chartIdMap.keySet() )
		{
			try
			{
				MIImageProcess.copySubchartThumbnail( dbAction, oldId, chartIdMap.get( oldId ) );
			}
			catch ( Exception e )
			{
				LOG.warn( "Failed to copy chart thumbnail.", e );
			}
		}
	}

	/**
	 * Does nothing when the source has no widget canvas. Otherwise the canvas is copied under the
	 * new report ID with the same entity type and saved. The anonymous copy context receives each
	 * new widget together with the widget it came from.
	 */
	private void copyWidgetCanvas( ReportWrapperBean reportWrapper, Integer reportId, final Map<Integer, Integer> chartIdMap ) throws WidgetDataSourceException
	{
		if ( null != reportWrapper.getWidgetCanvas() )
		{
			WidgetCanvasProcess wcp = WidgetCanvasProcess.create();
			WidgetCanvasCopyContext copyContext = new WidgetCanvasCopyContext()
			{

				@Override
				public void widgetCopied( WidgetItem newWidget, WidgetItem oldWidget )
				{
					remapChartIds( newWidget, oldWidget );
					remapTextEntities( newWidget, oldWidget );
				}

				private void remapChartIds( WidgetItem newWidget, WidgetItem oldWidget )
				{
					if ( newWidget instanceof ReportChartWidget )
					{
						ReportChartWidget newChartWidget = (ReportChartWidget) newWidget;
						ReportChartWidget oldChartWidget = (ReportChartWidget) oldWidget;
						// Chart widgets point at the copied chart. When a chart was not copied,
						// for example in a JASPER report or a REPORT template, the widget gets
						// chart ID zero.
						if ( chartIdMap.containsKey( oldChartWidget.getChartId() ) )
							newChartWidget.setChartId( chartIdMap.get( oldChartWidget.getChartId() ) );
						else
						{
							newChartWidget.setChartId( Const.ZERO );
							LOG.warn( "Failed to remap chartId for widget " + newChartWidget.getUUID() );
						}
					}
				}

				private void remapTextEntities( WidgetItem newWidget, WidgetItem oldWidget )
				{
					if ( newWidget instanceof TextWidget )
					{
						TextProcess textProcess = new TextProcess();
						TextWidget newTextWidget = (TextWidget) newWidget;
						TextWidget oldTextWidget = (TextWidget) oldWidget;
						// A text widget with a text entity gets its own clone of the text.
						// cloneText writes the new text ID back into entityBean, and that ID is
						// read on the next line. A widget without a text ID is left as it is.
						if ( null != oldTextWidget.getTextEntityId() )
						{
							TextEntityBean entityBean = new TextEntityBean();
							entityBean.setTextId( oldTextWidget.getTextEntityId() );
							textProcess.cloneText( entityBean, dbAction );
							newTextWidget.setTextEntityId( entityBean.getTextId() );
						}
					}
				}
			};
			wcp.insertOrUpdateCanvas( wcp.copyCanvas( reportWrapper.getWidgetCanvas(), reportId, reportWrapper.getWidgetCanvas().getEntityType(), copyContext ) );
		}
	}

	/**
	 * Copies the report summary entities in place on the wrapper's own beans, giving each one a
	 * new objective ID and the new report ID. Each entity row is inserted before its formats,
	 * which are moved to the new entity ID first.
	 */
	private void copyReportSummary( ReportWrapperBean reportWrapper, Integer reportId ) throws Exception
	{
		Map<Integer, ReportSummaryEntityBean> entityBeans = reportWrapper.getReportSummary().getEntityBeans();
		for ( ReportSummaryEntityBean oldEntity : entityBeans.values() )
		{
			Integer newEntityId = SeqManager.getNextObjectiveId( dbAction );
			oldEntity.setReportId( reportId );
			oldEntity.setEntityId( newEntityId );
			ReportSummaryManager.insertReportSummaryEntity( dbAction, oldEntity );
			for ( ReportSummaryFormatBean format : oldEntity.getFormats() )
			{
				format.setEntityId( newEntityId );
				ReportSummaryManager.insertReportSummaryFormat( dbAction, format );
			}
		}
	}

	/**
	 * Copies a sub query report under the given parent report.
	 * 
	 * @return the report ID of the copied sub query.
	 */
	private Integer copySubReport( ReportWrapperBean queryBean, ReportHeaderBean parentQuery ) throws Exception
	{
		// The sub report takes its creator, category, organisation, owner, display method and
		// modifier from the new parent header, and is stamped as published now in the user's time
		// zone. It has its own column and alert maps but shares the instance filter maps. With
		// isCopy false, its filter UUIDs are kept. Charts, prompts, summary, canvas and access
		// levels are not copied for it.
		LOG.debug( "Entering copySubQuery()" );
		ReportHeaderManager headerManager = new ReportHeaderManager();
		Integer subQueryId = SeqManager.getNextObjectiveId( dbAction );
		// The time zone comes from the session user's local time zone code.
		GregorianCalendar now = new GregorianCalendar( TimeZone.getTimeZone( sessionBean.getUserLocalTimeZoneCode() ) );

		ReportHeaderBean prsnReportHeader = queryBean.getReportHeader().duplicate();
		prsnReportHeader.setReportId( subQueryId );
		prsnReportHeader.setIpCreator( parentQuery.getIpCreator() );
		prsnReportHeader.setParentReportId( parentQuery.getReportId() );
		prsnReportHeader.setCategoryCode( parentQuery.getCategoryCode() );
		prsnReportHeader.setSubCategoryCode( parentQuery.getSubCategoryCode() );
		prsnReportHeader.setIpOrg( parentQuery.getIpOrg() );
		prsnReportHeader.setHitCount( Const.ZERO );
		prsnReportHeader.setAverageRunTime( Const.ZERO );
		prsnReportHeader.setPublishDate( i4DateTime.getAsSQLDate( now ) );
		prsnReportHeader.setIpOwner( parentQuery.getIpOwner() );
		prsnReportHeader.setDisplayMethodCode( parentQuery.getDisplayMethodCode() );
		prsnReportHeader.setIpLastModifier( parentQuery.getIpLastModifier() );

		headerManager.insertReportHeader( dbAction, prsnReportHeader );

		Map<Integer, Integer> remappedColumns = new HashMap<Integer, Integer>();
		Map<Integer, Integer> remappedAlerts = new HashMap<Integer, Integer>();

		copyFieldTemplates( queryBean, subQueryId, remappedColumns );
		copyFields( queryBean, subQueryId, remappedColumns );
		copyFieldConverters( queryBean, subQueryId, prsnReportHeader.getViewId() );
		copyFieldParameters( queryBean, subQueryId, prsnReportHeader.getViewId() );
		ArrayList<FilterQueryPair> customFilterQueries = new ArrayList<FilterQueryPair>();
		// Filters are copied before the formats so that copyFormats can remap FILTER formats
		// through remappedFilters.
		copyFilters( queryBean, prsnReportHeader, false, remappedColumns, customFilterQueries );
		copyViewLevelFilters( queryBean, prsnReportHeader, false );

		Map<String, ReportFormatBean> formatMap = new HashMap<String, ReportFormatBean>();
		// Sub report formats are inserted after copyAssociates. No chart ID map is passed, so chart formats
		// keep their old chart IDs.
		copyFormats( queryBean, subQueryId, false, formatMap, null, new HashMap<Integer, Integer>() );

		saveCustomQueries( customFilterQueries, subQueryId );
		copyAlerts( queryBean, subQueryId, remappedColumns, remappedAlerts );

		// This may recurse into copySubReport again for nested sub queries.
		copyAssociates( queryBean, prsnReportHeader, formatMap.values(), false );
		insertReportFormats( formatMap );

		copyTexts( queryBean, subQueryId );

		copyTasks( queryBean, subQueryId );
		
		copyContentTags( queryBean, subQueryId );

		return subQueryId;
	}

	/**
	 * Pairs the cached filter query found for a source filter with that filter's copy.
	 * saveCustomQueries can then store the SQL under the copy's new filter ID once the report is
	 * inserted.
	 */
	private class FilterQueryPair
	{
		CachedFilterQuery query;
		ReportFilterBean filter;

		public FilterQueryPair( CachedFilterQuery source, ReportFilterBean filter )
		{
			this.query = source;
			this.filter = filter;
		}
	}

	/**
	 * Copies the JASPER document of a report that is already inserted. The document item is
	 * re-inserted under a new document ID and the header is updated to point at it. Each revision
	 * then gets a new ID from the same document sequence, and its data is cloned from the old
	 * revision ID to the new one.
	 */
	private void copyDocument( ReportHeaderBean header ) throws Exception
	{
		DocumentItemManager diManager = new DocumentItemManager();
		DocumentRevisionManager drManager = new DocumentRevisionManager();
		DocumentDataManager ddManager = new DocumentDataManager();
		ReportHeaderManager headerManager = new ReportHeaderManager();

		Integer masterDocumentId = header.getXMLDocumentId();
		// Revisions are re-keyed under this ID, so it is allocated before any row is written.
		Integer copyDocumentId = SeqManager.getNextDocumentId( dbAction );

		//
		// Copy the Document Item related to the report
		//
		DocumentItemBean documentItem = diManager.selectDocument( dbAction, masterDocumentId );
		documentItem.setDocumentId( copyDocumentId );
		diManager.insertDocumentItem( dbAction, documentItem );
		header.setXMLDocumentId( copyDocumentId );
		headerManager.updateReportHeader( dbAction, header );

		//
		// Copy the Document Revisions associated with the Document item.
		//
		ArrayList<DocumentRevisionBean> revisionList = drManager.selectDocumentRevisions( dbAction, masterDocumentId, Const.ZERO );

		Integer revisionId;
		Integer copyRevisionId;
		DocumentRevisionBean documentRevision = null;
		for ( int i = 0; i < revisionList.size(); i++ )
		{
			documentRevision = revisionList.get( i );
			// The old revision ID is read before it is overwritten, because it is the source of
			// the data clone below.
			revisionId = documentRevision.getRevisionId();

			documentRevision.setDocumentId( copyDocumentId );
			documentRevision.setRevisionId( SeqManager.getNextDocumentId( dbAction ) );
			drManager.insertDocumentRevision( dbAction, documentRevision );

			copyRevisionId = documentRevision.getRevisionId();

			ddManager.cloneDocumentDatas( dbAction, revisionId, copyRevisionId );
		}
	}

	/**
	 * Copies only templates tied to a report, meaning a non-null, non-zero associated report ID.
	 * View templates stay shared and keep their IDs. The work runs in three passes: allocate new
	 * IDs and fill the map, rewrite CALCFIELDSIMPLE and CUSTOMFUNCTIONREPORT formulas against the
	 * complete map, then insert. A formula may refer to a template that is visited later.
	 */
	private void copyFieldTemplates( ReportWrapperBean queryBean, Integer reportId, Map<Integer, Integer> remappedColumns ) throws Exception
	{
		ReportFieldTemplateManager ftManager = new ReportFieldTemplateManager();

		ReportFieldTemplateBean newTemplate = null;
		Integer oldFieldTemplateId = null;
		ReportFieldTemplateBean oldTemplate = null;
		ArrayList<ReportFieldTemplateBean> templates = new ArrayList<ReportFieldTemplateBean>();
		// Copy the field templates that belong to the report
		for ( Iterator<ReportFieldTemplateBean> itr = queryBean.getReportFieldTemplates().values().iterator(); itr.hasNext(); )
		{
			oldTemplate = itr.next();

			if ( oldTemplate.getAssociatedReportId() != null && !Const.ZERO.equals( oldTemplate.getAssociatedReportId() ) )
			{
				oldFieldTemplateId = oldTemplate.getFieldTemplateId();
				newTemplate = oldTemplate.duplicate();
				// For example, templates 10 and 11 become 501 and 502, and both pairs go into
				// remappedColumns and calcFieldTemplateIds.
				newTemplate.setFieldTemplateId( MIViewProcess.getNextFieldTemplateId( dbAction ) );
				newTemplate.setFieldUUID( UUID.randomUUID().toString() );
				remappedColumns.put( oldFieldTemplateId, newTemplate.getFieldTemplateId() );
				newTemplate.setAssociatedReportId( reportId );
				templates.add( newTemplate );
				calcFieldTemplateIds.put( oldFieldTemplateId, newTemplate.getFieldTemplateId() );
			}
		}

		// Despite the variable name, this pass works on the new duplicates in the templates list.
		// The helpers are given the full map, including any entries from the view import.
		for ( Iterator<ReportFieldTemplateBean> itr = templates.iterator(); itr.hasNext(); )
		{
			oldTemplate = itr.next();
			if ( "CALCFIELDSIMPLE".equals( oldTemplate.getRefRltshpTypeCode() ) )
				oldTemplate.setValidationFunctionName( MIReportProcess.remapSimpleCalculation( oldTemplate.getValidationFunctionName(), remappedColumns ) );
			else if ( "CUSTOMFUNCTIONREPORT".equals( oldTemplate.getRefRltshpTypeCode() ) )
				oldTemplate.setValidationFunctionName( MIReportProcess.remapCustomFunction( oldTemplate.getValidationFunctionName(), remappedColumns ) );
		}

		for ( Iterator<ReportFieldTemplateBean> itr = templates.iterator(); itr.hasNext(); )
		{
			// Inserted only after all formulas have been remapped.
			ftManager.insertReportFieldTemplate( dbAction, itr.next() );
		}

		return;
	}

	/**
	 * Each field is duplicated onto the new report. Its template ID is replaced only when the map
	 * has an entry for it, so fields on shared view templates keep their IDs.
	 */
	private void copyFields( ReportWrapperBean queryBean, Integer reportId, Map<Integer, Integer> remappedColumns ) throws Exception
	{
		//
		// Copy the Report Fields associated with the old Query
		//
		ReportFieldManager fieldManager = new ReportFieldManager();
		ReportFieldBean newField = null;
		for ( Iterator<ReportFieldBean> oldFldItr = queryBean.getFields().values().iterator(); oldFldItr.hasNext(); )
		{
			newField = oldFldItr.next().duplicate();
			newField.setReportId( reportId );
			if ( remappedColumns.get( newField.getFieldTemplateId() ) != null )
				newField.setFieldTemplateId( remappedColumns.get( newField.getFieldTemplateId() ) );
			fieldManager.insertReportField( dbAction, newField );
		}
		return;
	}

	/**
	 * Copies the charts of the report and fills the chart field id map.
	 * 
	 * @return the old chart IDs mapped to the new ones.
	 */
	private Map<Integer, Integer> copyCharts( ReportWrapperBean queryBean, Integer reportId, Map<Integer, Integer> chartFieldIdMap ) throws Exception
	{
		// Each chart gets a new objective ID that is recorded in the returned map before the null
		// report ID check. A chart without a report ID therefore has a mapped ID but no inserted
		// row. Every chart field gets a new ID recorded in chartFieldIdMap, which copyFormats uses
		// to remap series IDs.
		ChartManager chartManager = new ChartManager();
		ChartFieldManager chartFieldManager = new ChartFieldManager();
		ChartAnalyticFieldManager cafManager = new ChartAnalyticFieldManager();

		Map<Integer, Integer> remappedChartIds = new HashMap<Integer, Integer>();

		for ( ChartObject chart : queryBean.getReportDefinition().getChartObjects().values() )
		{
			Integer oldChartId = chart.getChart().getChartId();
			Integer newChartId = SeqManager.getNextObjectiveId( dbAction );
			remappedChartIds.put( oldChartId, newChartId );

			ChartBean tempChart = chart.getChart();
			if ( tempChart.getReportId() == null )
				continue;
			ChartBean newChart = tempChart.duplicate();
			newChart.setReportId( reportId );
			newChart.setChartId( newChartId );
			chartManager.insertChart( dbAction, newChart );

			for ( ChartFieldBean field : chart.getAllChartFieldsIdMap().values() )
			{
				Integer oldChartFieldId = field.getChartFieldId();
				Integer newChartFieldId = SeqManager.getNextObjectiveId( dbAction );
				ChartFieldBean tempField = field.duplicate();
				tempField.setReportId( reportId );
				tempField.setChartId( newChartId );
				tempField.setChartFieldId( newChartFieldId );
				// A field with an analytic field UUID gets its own analytic row: the stored row is
				// selected by UUID, given a random UUID, inserted, and the field is pointed at
				// that new UUID.
				if ( tempField.getChartAnalyticFieldUUID() != null )
				{
					ChartAnalyticFieldBean caFieldBean = new ChartAnalyticFieldBean();
					caFieldBean.setChartAnalyticFieldUUID( tempField.getChartAnalyticFieldUUID() );
					caFieldBean = cafManager.selectChartAnalyticField( dbAction, caFieldBean );
					caFieldBean.duplicate();
					caFieldBean.setChartAnalyticFieldUUID( UUID.randomUUID().toString() );
					tempField.setChartAnalyticFieldUUID( caFieldBean.getChartAnalyticFieldUUID() );
					cafManager.insertChartAnalyticField( dbAction, caFieldBean );
				}
				chartFieldIdMap.put( oldChartFieldId, newChartFieldId );
				chartFieldManager.insertChartField( dbAction, tempField );
			}
		}

		return remappedChartIds;
	}

	/**
	 * Only converters of entity type REPORTFIELD are copied. They are attached to the new report
	 * and to the given view ID, which for SQL and MDX reports is the re-imported view.
	 */
	private void copyFieldConverters( ReportWrapperBean queryBean, Integer reportId, Integer viewId ) throws Exception
	{
		ReportFieldConverterManager converterManager = new ReportFieldConverterManager();
		ReportFieldConverterBean copiedConverter = null;
		for ( ReportFieldConverterBean oldConverter : queryBean.getConverters() )
		{
			if ( !"REPORTFIELD".equals( oldConverter.getEntityTypeCode() ) )
				continue;
			copiedConverter = oldConverter.duplicate();
			copiedConverter.setReportId( reportId );
			copiedConverter.setViewId( viewId );
			converterManager.insertReportFieldConverter( dbAction, copiedConverter );
		}
	}

	/**
	 * When several parameters share a primary key, the later one in list order replaces the
	 * earlier, so only that one is inserted. Each copy is attached to the new report and to the
	 * given view ID.
	 */
	private void copyFieldParameters( ReportWrapperBean queryBean, Integer reportId, Integer viewId ) throws Exception
	{
		ReportFieldParameterManager parameterManager = new ReportFieldParameterManager();

		//
		// Keyed by primary key so that each parameter is copied only once.
		//
		Map<Object, ReportFieldParameterBean> fieldParameterMap = new HashMap<Object, ReportFieldParameterBean>();
		for ( ReportFieldParameterBean oldParameter : queryBean.getReportFieldParameters() )
		{
			if ( !"REPORTFIELD".equals( oldParameter.getEntityTypeCode() ) )
				continue;
			fieldParameterMap.put( oldParameter.getPrimaryKey(), oldParameter );
		}

		ReportFieldParameterBean copiedParameter = null;
		for ( ReportFieldParameterBean oldParameter : fieldParameterMap.values() )
		{
			copiedParameter = oldParameter.duplicate();
			copiedParameter.setReportId( reportId );
			copiedParameter.setViewId( viewId );
			parameterManager.insertReportFieldParameter( dbAction, copiedParameter );
		}
	}

	/**
	 * The groups are read from the database by source report ID, not from the wrapper. Each
	 * group's filter is duplicated under a new ID and the new report. These copies are not added
	 * to remappedFilters, so formats and linked filters cannot be remapped onto them.
	 */
	private void copyViewLevelFilters( ReportWrapperBean oldReportBean, ReportHeaderBean prsnReportHeader, boolean isCopy ) throws Exception
	{
		ReportViewLevelFilterGroupDataSource datasource = new ReportViewLevelFilterGroupDataSource();
		Map<?, ReportViewLevelFilterGroupBean> viewLevelFilters = datasource.getGroups( dbAction, oldReportBean.getReportHeader().getReportId() );

		ReportFilterBean filterBean = null;
		ReportFilterManager filterManager = new ReportFilterManager();
		for ( Iterator<ReportViewLevelFilterGroupBean> itr = viewLevelFilters.values().iterator(); itr.hasNext(); )
		{
			filterBean = itr.next().getFilterBean().duplicate();
			filterBean.setReportId( prsnReportHeader.getReportId() );
			filterBean.setFilterId( SeqManager.getNextObjectiveId( dbAction ) );
			if ( isCopy )
				filterBean.setFilterUUID( UUID.randomUUID().toString() );
			filterManager.insertReportFilter( dbAction, filterBean );
		}
	}

	/**
	 * Copies each analytical function prompt of the source. Properties are copied with BeanUtils
	 * onto a new bean, the template ID is remapped when mapped, and new internal filter and
	 * template IDs are allocated. Implementations other than AdvAnalyticalFuncParameterFilterImp
	 * are skipped with a warning.
	 */
	private void copyAnalyticalPrompts( ReportWrapperBean queryBean, ReportHeaderBean prsnReportHeader, Map<Integer, Integer> remappedColumns ) throws Exception
	{
		AnalyticalFunctionPromptManager ptManager = new AnalyticalFunctionPromptManager();
		AnalyticalFunctionPromptBean prompt;
		for ( Iterator<AdvAnalyticalFuncPromptedParameterCollection.FunctionParamsCollection> itr = queryBean.getAdvFuncUserPromptedParams().iterator(); itr.hasNext(); )
		{
			AdvAnalyticalFuncPromptedParameterCollection.FunctionParamsCollection fc = itr.next();
			for ( Iterator<AdvAnalyticalFuncParameterFilter> fcItr = fc.values().iterator(); fcItr.hasNext(); )
			{
				AdvAnalyticalFuncParameterFilter filter = fcItr.next();
				if ( filter instanceof AdvAnalyticalFuncParameterFilterImp )
				{

					AdvAnalyticalFuncParameterFilterImp advUserFilter = (AdvAnalyticalFuncParameterFilterImp) filter;
					prompt = advUserFilter.getPromptBean();
					AnalyticalFunctionPromptBean copy = new AnalyticalFunctionPromptBean();
					BeanUtils.copyProperties( copy, prompt );
					copy.setReportId( prsnReportHeader.getReportId() );
					if ( remappedColumns != null )
					{
						Integer fieldTemplateId = remappedColumns.get( copy.getReportFieldTemplateId() );
						if ( fieldTemplateId != null )
							copy.setReportFieldTemplateId( fieldTemplateId );
					}
					copy.setInternalReportFilterId( SeqManager.getNextObjectiveId( dbAction ) );
					copy.setInternalReportFieldTemplateId( SeqManager.getNextObjectiveId( dbAction ) );

					AdvAnalyticalFuncParameterFilter uFilter = new AdvAnalyticalFuncParameterFilterImp( copy );
					uFilter.init( "", "", "NUMERIC", null );

					// Keyed by the prompt's old internal filter ID, so that formats, linked
					// filters and the clone link can find the filter built from the copied prompt.
					remappedFilters.put( prompt.getInternalReportFilterId(), uFilter.getFilter() );

					ptManager.insertAnalyticalFunctionPrompt( dbAction, copy );
				}
				else
					LOG.warn( "Don't know how to copy AdvAnalyticalFuncParameterFilter object, skipping." );
			}
		}
	}

	/**
	 * Gathers the ReportFilterBean values from the filters map that are not transient, then the
	 * parameter, group and dashboard filters. Each one is duplicated under a new ID and recorded
	 * in remappedFilters. Next it copies the report's cached filter rows and their values, then
	 * inserts the filters, holding back LINKFILTER filters for copyLinkedFilters.
	 */
	private void copyFilters( ReportWrapperBean queryBean, ReportHeaderBean prsnReportHeader, boolean isCopy, Map<Integer, Integer> remappedColumns, ArrayList<FilterQueryPair> sqlFilters ) throws Exception
	{

		ReportFilterManager filterManager = new ReportFilterManager();
		ReportFilterBean newFilter = null;

		ArrayList<ReportFilterBean> filters = new ArrayList<ReportFilterBean>();
		for ( Object other : queryBean.getFilters().values() )
		{
			if ( other instanceof ReportFilterBean )
			{
				ReportFilterBean filter = (ReportFilterBean) other;
				// Transient filters are never copied. Only their view-level cached ones are
				// remembered.
				if ( filter.isTransientBean() )
				{
					// Kept so that associate fields can be remapped to view level cached filters
					if ( filter.isViewLevelCachedFilter() )
						this.viewLevelCachedFilters.put( filter.getFilterId(), filter );
				}
				else
					filters.add( (ReportFilterBean) other );
			}
		}

		for ( ReportFilterBean other : queryBean.getParamFilterList() )
		{
			filters.add( other );
		}
		for ( ReportFilterBean other : queryBean.getGroupFilters().values() )
		{
			filters.add( other );
		}
		for ( ReportFilterBean other : queryBean.getDashFilters().values() )
		{
			filters.add( other );
		}

		ReportFilterBean testFilter = null;
		Map<Integer, ReportFilterBean> originalFilterIds = new HashMap<Integer, ReportFilterBean>();
		CachedFilterCache cfCache = CachedFilterCache.getInstance();
		CachedFilterQuery cfQuery;
		int maxFilterSortOrder = -1;
		for ( Iterator<ReportFilterBean> filterItr = filters.iterator(); filterItr.hasNext(); )
		{
			// for cached filters, refer to the original report id
			testFilter = filterItr.next().duplicate();
			Integer originalFilterId = testFilter.getFilterId();
			// The cached filter query is looked up while the duplicate still carries the source
			// report and filter IDs. Reordering this after the setters would look up the new IDs
			// instead.
			cfQuery = cfCache.getCachedFilterQuery( dbAction, testFilter, sessionBean.getPrsnBean().getIpPerson(), sessionBean.getClientReferenceId(), new ReportLevelFilterContext( queryBean ) );

			testFilter.setReportId( prsnReportHeader.getReportId() );
			testFilter.setFilterId( SeqManager.getNextObjectiveId( dbAction ) );
			if ( isCopy )
				testFilter.setFilterUUID( UUID.randomUUID().toString() );

			if ( remappedColumns.get( testFilter.getFieldTemplateId() ) != null )
				testFilter.setFieldTemplateId( remappedColumns.get( testFilter.getFieldTemplateId() ) );
			if ( testFilter.getCompareTemplateId() != null && remappedColumns.get( testFilter.getCompareTemplateId() ) != null )
				testFilter.setCompareTemplateId( remappedColumns.get( testFilter.getCompareTemplateId() ) );

			// The copy starts without a cache document of its own.
			testFilter.setCacheDocumentId( null );

			// if the filter is SQL-based, we will insert the SQL for it in a separate table
			if ( cfQuery != null && sqlFilters != null )
				sqlFilters.add( new FilterQueryPair( cfQuery, testFilter ) );

			// remappedFilters is keyed by source filter ID, while originalFilterIds, despite its
			// name, is keyed by the new filter ID.
			remappedFilters.put( originalFilterId, testFilter );
			originalFilterIds.put( testFilter.getFilterId(), testFilter );

			if ( testFilter.getSortOrder() != null && testFilter.getSortOrder() > maxFilterSortOrder )
				maxFilterSortOrder = testFilter.getSortOrder();
		}

		// Copy Report Cached Filters
		CachedFilterManager cfManager = new CachedFilterManager();
		CachedFilterValueManager cfvManager = new CachedFilterValueManager();

		// Rows are read by source report ID, and several rows may share a cached filter ID.
		// cachedFilterIds makes rows with the same old ID share one new ID. For example, old IDs
		// 50, 50 and 60 become N1, N1 and N2.
		ArrayList<CachedFilterBean> cachedFilters = cfManager.selectCachedFiltersForReport( dbAction, queryBean.getReportId() );
		HashMap<Integer, Integer> cachedFilterIds = new HashMap<Integer, Integer>();
		TextProcess textProcess = new TextProcess();
		for ( CachedFilterBean filter : cachedFilters )
		{
			filter.setEBChangeStat( EntityBean.EBC_INSERT );
			filter.setReportId( prsnReportHeader.getReportId() );

			if ( cachedFilterIds.containsKey( filter.getCachedFilterId() ) )
				filter.setCachedFilterId( cachedFilterIds.get( filter.getCachedFilterId() ) );
			else
			{
				Integer newId = SeqManager.getNextObjectiveId( dbAction );
				cachedFilterIds.put( filter.getCachedFilterId(), newId );
				filter.setCachedFilterId( newId );
			}

			// A row tied to a filter and without an access filter code follows that filter's copy.
			// When the filter was not copied, the row is skipped, but its ID mapping already
			// exists, so its values are still cloned below.
			if ( filter.getFilterId() != null && filter.getAccessFilterCode() == null )
			{
				testFilter = remappedFilters.get( filter.getFilterId() );
				if ( testFilter == null )
					continue;
				filter.setFilterId( testFilter.getFilterId() );
			}

			// cloneText writes the new text ID into tb, which is then stored on the row.
			if ( !UtilInteger.isNullOrZero( filter.getTextId() ) )
			{
				TextEntityBean tb = TextProcess.loadText( dbAction, filter.getTextId() );
				if ( tb != null )
				{
					textProcess.cloneText( tb, dbAction );
					filter.setTextId( tb.getTextId() );
				}
			}
			cfManager.insertCachedFilter( dbAction, filter );
		}

		// Also, copy cached filter values.
		for ( Iterator<Integer> cachedIds = cachedFilterIds.keySet().iterator(); cachedIds.hasNext(); )
		{
			Integer oldId = cachedIds.next();
			Integer newId = cachedFilterIds.get( oldId );
			cfvManager.cloneCachedFilterValues( dbAction, oldId, newId );
		}

		// Insert filters into database (linked filters get inserted later)
		for ( Iterator<ReportFilterBean> itr = originalFilterIds.values().iterator(); itr.hasNext(); )
		{
			newFilter = itr.next();
			if ( "LINKFILTER".equals( newFilter.getColumnOperator() ) )
				linkedFilters.add( newFilter );
			else
				filterManager.insertReportFilter( dbAction, newFilter );
		}

		return;
	}

	/**
	 * A linked filter's compare field ID holds the ID of the filter it links to, and it is
	 * remapped through remappedFilters. If that fails, a view-level filter of the source is
	 * accepted as it stands, keeping its ID. Otherwise the linked filter is logged and not
	 * inserted.
	 */
	private void copyLinkedFilters() throws Exception
	{
		ReportFilterManager filterManager = new ReportFilterManager();
		for ( ReportFilterBean linkedFilter : this.linkedFilters )
		{
			ReportFilterBean remappedFilter = remappedFilters.get( linkedFilter.getCompareFieldId() );
			if ( remappedFilter == null )
			{
				remappedFilter = reportWrapper.getFilterBean( linkedFilter.getCompareFieldId() );
				if ( remappedFilter == null || !ReportViewLevelFilterBean.isViewLevelFilter( remappedFilter ) )
				{
					LOG.warn( "Failed to find re-mapped linked filter whilst copying report." );
					continue;
				}
			}
			linkedFilter.setCompareFieldId( remappedFilter.getFilterId() );
			filterManager.insertReportFilter( dbAction, linkedFilter );
		}
	}

	/**
	 * Duplicates each format of the source except those with report ID zero, and remaps its
	 * references. Callers collect the results into the map keyed by report key, where a later
	 * format with the same key replaces an earlier one. Both callers pass insert false and insert
	 * the map later.
	 */
	private void copyFormats( ReportWrapperBean queryBean, Integer reportId, boolean insert, Map<String, ReportFormatBean> formats, Map<Integer, Integer> chartIdMap, Map<Integer, Integer> chartFieldIdMap ) throws Exception
	{
		ReportFormatManager formatManager = new ReportFormatManager();

		ReportFormatBean newFormat = null;
		ReportFilterBean formatFilter = null;
		Integer parentFilterId;
		Integer newFilterId;
		ReportFilterBean parentFilter = null;
		for ( Iterator<ReportFormatBean> itr = queryBean.getReportFormatList().iterator(); itr.hasNext(); )
		{
			ReportFormatBean oldFormat = itr.next();
			if ( Const.ZERO.equals( oldFormat.getReportId() ) )
				continue;
			newFormat = oldFormat.duplicate();
			newFormat.setReportId( reportId );
			if ( "FILTER".equals( newFormat.getEntityCode() ) )
			{
				// remap to the copied filter
				formatFilter = remappedFilters.get( newFormat.getEntityId() );
				// A FILTER format whose filter was not copied is dropped, and so is a PARENTFILTER
				// format whose parent, held in the format value, was not copied.
				if ( formatFilter == null )
					continue;
				newFilterId = formatFilter.getFilterId();
				newFormat.setEntityId( newFilterId );
				if ( "PARENTFILTER".equals( newFormat.getFormatTypeCode() ) )
				{
					parentFilterId = newFormat.getFormatValue();
					parentFilter = remappedFilters.get( parentFilterId );
					if ( parentFilter == null )
						continue;
					newFormat.setFormatValue( parentFilter.getFilterId() );
				}
			}
			else if ( "CHART".equals( newFormat.getEntityCode() ) )
			{
				// A null chartIdMap, as passed by copySubReport, skips chart remapping entirely.
				// An unmapped chart ID is kept.
				if ( chartIdMap != null )
				{
					Integer newChartId = chartIdMap.get( newFormat.getChartId() );
					if ( newChartId != null )
						newFormat.setChartId( newChartId );

					// The series ID is looked up in chartFieldIdMap unless it is null or zero, or
					// the source output is PIVOT.
					if ( newFormat.getSeriesId() != null && newFormat.getSeriesId() != 0 && !"PIVOT".equals( queryBean.getReportHeader().getDataOutputCode() ) )
						newFormat.setSeriesId( chartFieldIdMap.get( newFormat.getSeriesId() ) );

					// SERIESSORTTARGET keeps a chart field ID in its format value, which changes
					// only when a mapping exists.
					if ( "SERIESSORTTARGET".equals( newFormat.getFormatTypeCode() ) )
					{
						Integer originalTarget = newFormat.getFormatValue();
						Integer newTarget = chartFieldIdMap.get( originalTarget );
						if ( newTarget != null )
							newFormat.setFormatValue( newTarget );
					}
				}
			}
			if ( formats != null )
				formats.put( newFormat.getReportKey(), newFormat );
			if ( insert )
				formatManager.insertReportFormat( dbAction, newFormat );
		}
	}

	/**
	 * Stores each pair's SQL and source ID for its copied filter under the new report, in the
	 * session's organisation and person.
	 */
	private void saveCustomQueries( ArrayList<FilterQueryPair> queries, Integer newReportId ) throws Exception
	{
		FilterQueryPair pair;
		for ( Iterator<FilterQueryPair> itr = queries.iterator(); itr.hasNext(); )
		{
			pair = itr.next();
			ReportFilterProcess.saveCustomQuerySQL( dbAction, sessionBean.getOrgBean().getIpOrg(), sessionBean.getPrsnBean().getIpPerson(), newReportId, pair.filter.getFilterId(), pair.query.getSourceId(), pair.query.getSql() );
		}
	}

	/**
	 * Each alert's logic filters are read from the database with the source report ID and the old
	 * alert ID, before that ID is replaced. The alert row is inserted before its filters, which
	 * get new IDs, the new report and alert IDs, and remapped template IDs. remappedAlerts records
	 * old to new alert IDs.
	 */
	private void copyAlerts( ReportWrapperBean queryBean, Integer reportId, Map<Integer, Integer> remappedColumns, Map<Integer, Integer> remappedAlerts ) throws Exception
	{
		ReportFilterManager filterManager = new ReportFilterManager();
		ReportAlertManager alertManager = new ReportAlertManager();

		ReportFilterBean newFilter = null;
		ReportAlertBean newAlert = null;
		Integer oldAlertId = null;
		for ( Iterator<ReportAlertBean> itr = queryBean.getAllAlerts().iterator(); itr.hasNext(); )
		{
			newAlert = itr.next().duplicate();

			oldAlertId = newAlert.getAlertId();

			newAlert.setLogicFilters( filterManager.selectFiltersForAlert( dbAction, queryBean.getReportHeader().getReportId(), newAlert.getAlertId(), null ) );
			newAlert.setAlertId( SeqManager.getNextObjectiveId( dbAction ) );
			newAlert.setReportId( reportId );
			alertManager.insertReportAlert( dbAction, newAlert );
			remappedAlerts.put( oldAlertId, newAlert.getAlertId() );

			for ( Iterator<ReportFilterBean> filterItr = newAlert.getLogicFilters().iterator(); filterItr.hasNext(); )
			{
				newFilter = filterItr.next();
				// Alert filters are not added to remappedFilters.
				newFilter.setFilterId( SeqManager.getNextObjectiveId( dbAction ) );
				newFilter.setReportId( reportId );
				newFilter.setAlertId( newAlert.getAlertId() );
				if ( remappedColumns.get( newFilter.getFieldTemplateId() ) != null )
					newFilter.setFieldTemplateId( remappedColumns.get( newFilter.getFieldTemplateId() ) );
				if ( newFilter.getCompareTemplateId() != null && remappedColumns.get( newFilter.getCompareTemplateId() ) != null )
					newFilter.setCompareTemplateId( remappedColumns.get( newFilter.getCompareTemplateId() ) );

				filterManager.insertReportFilter( dbAction, newFilter );
			}
		}

	}

	/**
	 * The first pass decides which associates to keep and handles sub queries. The second pass
	 * gives each kept associate a new ID, inserts its remapped fields, and then inserts the
	 * associate under the new parent report.
	 */
	private void copyAssociates( ReportWrapperBean queryBean, ReportHeaderBean prsnReportHeader, Collection<ReportFormatBean> formats, boolean isCopy ) throws Exception
	{
		ReportFilterManager filterManager = new ReportFilterManager();
		ReportAssociateManager associateManager = new ReportAssociateManager();
		ReportAssociateFieldManager associateFieldManager = new ReportAssociateFieldManager();
		ReportHeaderManager headerManager = new ReportHeaderManager();

		ReportAssociateBean newAssociate = null;
		ReportAssociateFieldBean newAssocField = null;
		ReportFieldBean subFilterParent = null;
		ReportFilterBean parentFilter = null;

		boolean found = false;
		Integer subFilterChildId;
		ReportFilterBean testFilter = null;

		ArrayList<ReportAssociateBean> newAssociateList = new ArrayList<ReportAssociateBean>();
		ReportFilterBean newSubFilter = null;
		// Replaced on every call, including the nested calls made through copySubReport.
		associatesById = new HashMap<Integer, ReportAssociateBean>();
		ReportWrapperBean subReport = null;
		for ( Iterator<ReportAssociateBean> assocItr = queryBean.getRabList().iterator(); assocItr.hasNext(); )
		{
			ReportAssociateBean oldAssociate = assocItr.next();

			// Broadcasts are always skipped. Users without the DRILLTHROUGH function also lose
			// drill, direct, CODISPLAY and TABBED associates.
			if ( "BROADCAST".equals( oldAssociate.getRltshpTypeCode() ) )
			{
				// Do not copy broadcasts.
				continue;
			}

			newAssociate = oldAssociate.duplicate();

			if ( !sessionBean.hasFunction( "DRILLTHROUGH" ) )
			{
				// Using "startsWith" so we can deal gracefully with TABBED2, CODISPLAY2, etc.
				if ( "DRILL".equals( newAssociate.getRltshpTypeCode() ) || "CONDITIONALDRILL".equals( newAssociate.getRltshpTypeCode() ) || "CONDITIONALDIRECT".equals( newAssociate.getRltshpTypeCode() ) || "DIRECT".equals( newAssociate.getRltshpTypeCode() ) || newAssociate.getRltshpTypeCode().startsWith( "CODISPLAY" ) || newAssociate.getRltshpTypeCode().startsWith( "TABBED" ) )
					continue;
			}

			if ( "SUBQUERY".equals( newAssociate.getRltshpTypeCode() ) )
			{
				// The child report comes from the wrapper's related reports and is copied first,
				// so its new ID is known before the placements below are handled.
				subReport = queryBean.getRelatedReports().get( newAssociate.getChildReportId() );

				Integer newSubReportId = copySubReport( subReport, prsnReportHeader );

				// For append placements, collected APPENDLINKREPORT formats whose value equals the
				// old child report ID are pointed at the new sub report. This works only because
				// the formats are not inserted yet.
				if ( "APPEND".equals( newAssociate.getPlacementCode() ) || "APPENDLEFT".equals( newAssociate.getPlacementCode() ) || "APPENDINNER".equals( newAssociate.getPlacementCode() ) )
				{
					if ( formats != null )
					{
						for ( Iterator<ReportFormatBean> itr = formats.iterator(); itr.hasNext(); )
						{
							ReportFormatBean rfb = itr.next();
							if ( "REPORTFIELD".equals( rfb.getEntityCode() ) && "APPENDLINKREPORT".equals( rfb.getFormatTypeCode() ) )
							{
								if ( newAssociate.getChildReportId().equals( rfb.getFormatValue() ) )
								{
									rfb.setFormatValue( newSubReportId );
								}
							}
						}
					}
				}
				else if ( "MINUS".equals( newAssociate.getPlacementCode() ) || "INTERSECT".equals( newAssociate.getPlacementCode() ) )
				{
					// for SUBQUERY-MINUS and SUBQUERY-INTERSECT, we will want to copy over the FILTERs
					ReportFilterBean originalSubFilterParent = null;
					ReportFilterBean newSubFilterParent = null;
					found = false;
					for ( Iterator<ReportFilterBean> filterItr = queryBean.getSubFilters().values().iterator(); filterItr.hasNext(); )
					{
						// find which field is the parent
						originalSubFilterParent = filterItr.next();
						// The parent sub filter has the alert code of the placement plus "FILTER",
						// for example "MINUSFILTER", and is named as parent by one of the
						// associate's fields. Only the first such filter is used.
						if ( originalSubFilterParent.getFilterAlertCode().equals( newAssociate.getPlacementCode() + "FILTER" ) )
						{
							for ( Iterator<ReportAssociateFieldBean> arItr = newAssociate.getReportAssociateFields().iterator(); arItr.hasNext(); )
							{
								if ( arItr.next().getParentFieldId().equals( originalSubFilterParent.getFilterId() ) )
								{
									found = true;
									newSubFilterParent = originalSubFilterParent;
									break;
								}
							}
						}

						if ( found )
							break;
					}

					// The matched filter is copied under a new ID and recorded in remappedFilters,
					// so the second pass can remap associate fields onto it.
					if ( newSubFilterParent != null )
					{
						newSubFilterParent = newSubFilterParent.duplicate();
						newSubFilterParent.setReportId( prsnReportHeader.getReportId() );
						Integer oldSubFilterKey = newSubFilterParent.getFilterId();
						newSubFilterParent.setFilterId( SeqManager.getNextObjectiveId( dbAction ) );
						if ( isCopy )
							newSubFilterParent.setFilterUUID( UUID.randomUUID().toString() );
						filterManager.insertReportFilter( dbAction, newSubFilterParent );
						remappedFilters.put( oldSubFilterKey, newSubFilterParent );
					}
				}
				newAssociate.setChildReportId( newSubReportId );

			}

			newAssociateList.add( newAssociate );
		}

		Integer oldAssociationId = null;
		// Associates are keyed by their old ID before the new ID is set, which lets
		// insertReportFormats translate drill-through link codes.
		for ( Iterator<ReportAssociateBean> assocItr = newAssociateList.iterator(); assocItr.hasNext(); )
		{
			newAssociate = assocItr.next();
			oldAssociationId = newAssociate.getAssociationId();
			associatesById.put( oldAssociationId, newAssociate );
			newAssociate.setAssociationId( SeqManager.getNextObjectiveId( dbAction ) );

			for ( Iterator<ReportAssociateFieldBean> assocFldItr = newAssociate.getReportAssociateFields().iterator(); assocFldItr.hasNext(); )
			{
				newAssocField = assocFldItr.next().duplicate();
				newAssocField.setAssociationId( newAssociate.getAssociationId() );
				// Parent field IDs are treated as filter IDs only for fields whose SQL where
				// clause is FILTER, for CODISPLAYFILTER and TABBEDFILTER associates, and for
				// SUBQUERY associates placed as MINUS or INTERSECT. A positive ID is looked up in
				// remappedFilters and then in viewLevelCachedFilters, and becomes null when
				// neither has it. Other fields keep their parent ID.
				if ( "FILTER".equals( newAssocField.getSQLWhereClause() ) || "CODISPLAYFILTER".equals( newAssociate.getRltshpTypeCode() ) || "TABBEDFILTER".equals( newAssociate.getRltshpTypeCode() ) || ( "SUBQUERY".equals( newAssociate.getRltshpTypeCode() ) && ( "MINUS".equals( newAssociate.getPlacementCode() ) || "INTERSECT".equals( newAssociate.getPlacementCode() ) ) ) )
				{
					if ( newAssocField.getParentFieldId() != null && newAssocField.getParentFieldId().compareTo( Const.ZERO ) > 0 )
					{
						parentFilter = remappedFilters.get( newAssocField.getParentFieldId() );
						if ( parentFilter == null )
							parentFilter = viewLevelCachedFilters.get( newAssocField.getParentFieldId() );
						newAssocField.setParentFieldId( parentFilter == null ? null : parentFilter.getFilterId() );
					}
				}

				associateFieldManager.insertReportAssociateField( dbAction, newAssocField );
			}

			// The field rows are written before their associate row, and both carry the new
			// association ID.
			newAssociate.setParentReportId( prsnReportHeader.getReportId() );
			associateManager.insertReportAssociate( dbAction, newAssociate );
		}

		return;
	}

	private void copyTexts( ReportWrapperBean queryBean, Integer reportId ) throws Exception
	{

		TextEntityManager textManager = new TextEntityManager();
		TextDataManager textDataManager = new TextDataManager();

		// Loads the source report's TEXT and DATEANNOTATION entities in the session's person
		// search organisation.
		ArrayList<TextEntityBean> newTexts = textManager.selectTextEntities( dbAction, queryBean.getReportHeader().getReportId(), "REPORT", sessionBean.getPersonSearchIpOrg(), "TEXT" );
		newTexts.addAll( textManager.selectTextEntities( dbAction, queryBean.getReportHeader().getReportId(), "REPORT", sessionBean.getPersonSearchIpOrg(), "DATEANNOTATION" ) );

		TextEntityBean newText = null;
		Integer oldTextId = null;
		for ( int i = 0; i < newTexts.size(); i++ )
		{
			newText = newTexts.get( i );

			// skip text notes that are not annotations
			if ( "TEXT".equals( newText.getTextTypeCode() ) && !"ANNOTATION".equals( newText.getCommenterRoleCode() ) )
				continue;

			// Entities without an annotation key are skipped along with non-annotation text notes.
			if ( newText.getAnnotationKey() == null )
				continue;
			oldTextId = newText.getTextId();

			// The old text ID was kept above, so the text data can be copied from it to the new
			// text ID after the insert.
			newText.setTextId( SeqManager.getNextTextId( dbAction ) );
			newText.setSourceId( reportId );
			textManager.insertTextEntity( dbAction, newText );

			textDataManager.copyTextDatas( dbAction, oldTextId, newText.getTextId() );
		}

	}

	private void copyTasks( ReportWrapperBean queryBean, Integer reportId ) throws Exception
	{
		TaskScheduleManager tsManager = new TaskScheduleManager();
		// Delegates copying the scheduled tasks from the source report ID to the new one.
		tsManager.copyReportTasks( dbAction, queryBean.getReportHeader().getReportId(), reportId );
		return;
	}

	/**
	 * Points the appended link fields of the copied report at the field templates of the linked reports.
	 */
	private void remapAppendLinkFields( ReportWrapperBean queryBean, Integer reportId ) throws Exception
	{
		// Runs after the formats are inserted and reads them back by the new report ID.
		// APPENDLINKREPORT formats are indexed by entity ID, and their format value, already
		// rewritten to the new sub report ID, is used as the report to search. Each
		// APPENDLINKFIELD format then copies the template ID of the named field in that report
		// onto the matching field of the new report.
		ReportFormatManager formatManager = new ReportFormatManager();
		ReportFieldManager fieldManager = new ReportFieldManager();

		ArrayList<ReportFormatBean> formats = formatManager.selectReportFormats( dbAction, reportId );

		ArrayList<ReportFormatBean> appendLinkFields = new ArrayList<ReportFormatBean>();

		HashMap<Integer, ReportFormatBean> appendLinkReports = new HashMap<Integer, ReportFormatBean>();

		for ( Iterator<ReportFormatBean> itr = formats.iterator(); itr.hasNext(); )
		{
			ReportFormatBean bean = itr.next();

			if ( "APPENDLINKFIELD".equals( bean.getFormatTypeCode() ) )
				appendLinkFields.add( bean );
			else if ( "APPENDLINKREPORT".equals( bean.getFormatTypeCode() ) )
				appendLinkReports.put( bean.getEntityId(), bean );
		}

		ReportFieldBean fieldTypeBean = null;
		Integer viewId;
		Integer templateId;
		Integer queryId;
		Integer rfId;
		ReportFieldBean newFieldBean = null;
		ReportFieldBean targetFieldBean = null;
		for ( Iterator<ReportFormatBean> itr = appendLinkFields.iterator(); itr.hasNext(); )
		{
			ReportFormatBean afBean = itr.next();

			viewId = appendLinkReports.get( afBean.getEntityId() ).getFormatValue();
			queryId = appendLinkReports.get( afBean.getEntityId() ).getEntityId();
			rfId = afBean.getFormatValue();

			newFieldBean = fieldManager.selectReportField( dbAction, reportId, queryId );
			targetFieldBean = fieldManager.selectReportField( dbAction, viewId, rfId );

			// When either field is missing, nothing is updated for that link.
			if ( newFieldBean != null && targetFieldBean != null )
			{
				newFieldBean.setFieldTemplateId( targetFieldBean.getFieldTemplateId() );
				fieldManager.updateReportField( dbAction, newFieldBean );
			}

		}

		return;
	}

	/**
	 * Links the original report to its clone, mapping old filter and calculated field template IDs to the new ones.
	 */
	private void insertClonedFilterLink( Integer reportId ) throws Exception
	{
		ReportAssociateManager associateManager = new ReportAssociateManager();
		ReportAssociateFieldManager assocFieldManager = new ReportAssociateFieldManager();
		ReportAssociateBean assocBean = new ReportAssociateBean();

		// The association runs from the source report as parent to the copy as child.
		assocBean.setAssociationId( SeqManager.getNextObjectiveId( dbAction ) );
		assocBean.setParentReportId( reportWrapper.getReportId() );
		assocBean.setChildReportId( reportId );
		assocBean.setRltshpTypeCode( "CLONEREPORTFILTERLINK" );
		associateManager.insertReportAssociate( dbAction, assocBean );

		// One field bean is reused for every row. Each insert writes the values set just before
		// it, so filter rows go in first with no where clause, and then template rows marked
		// CALCFIELDTEMPLATE.
		ReportAssociateFieldBean fieldBean = new ReportAssociateFieldBean();
		fieldBean.setAssociationId( assocBean.getAssociationId() );
		// map the old filter ids and field template ids
		for ( Iterator<Integer> itr = remappedFilters.keySet().iterator(); itr.hasNext(); )
		{
			Integer oldId = itr.next();
			ReportFilterBean newFilter = remappedFilters.get( oldId );
			fieldBean.setParentFieldId( oldId );
			fieldBean.setChildFilterId( newFilter.getFilterId() );
			assocFieldManager.insertReportAssociateField( dbAction, fieldBean );
		}

		// Parent holds the old template ID and child the new one. For example, 10 and 501 are
		// stored as parent 10 and child 501.
		for ( Iterator<Integer> itr = calcFieldTemplateIds.keySet().iterator(); itr.hasNext(); )
		{
			Integer oldId = itr.next();
			Integer newId = calcFieldTemplateIds.get( oldId );
			fieldBean.setParentFieldId( oldId );
			fieldBean.setChildFilterId( newId );
			fieldBean.setSQLWhereClause( "CALCFIELDTEMPLATE" );
			assocFieldManager.insertReportAssociateField( dbAction, fieldBean );
		}
		return;
	}

	private void copyContentTags( ReportWrapperBean queryBean, Integer reportId ) throws Exception
	{
		// Tags are cloned within the organisation of the wrapper's source, from the source report
		// ID to the new one.
		ContentTagManager.cloneContentTags( dbAction, queryBean.getSource().getIpOrg(), "REPORT", queryBean.getReportId(), reportId );
	}

	private void copyAccessLevels( ReportWrapperBean queryBean, Integer reportId ) throws Exception
	{
		AccessLevelManager alManager = new AccessLevelManager();
		// PRIVATEREPORT access levels of the source are re-pointed at the new report ID on the
		// loaded beans, and each is inserted.
		List<AccessLevelBean> alBeanList = (List<AccessLevelBean>) (List) alManager.selectAccessLevels( dbAction, queryBean.getReportId(), "PRIVATEREPORT" );
		for ( AccessLevelBean bean : alBeanList )
		{
			bean.setEntityId( reportId );
			alManager.insertAccessLevel( dbAction, bean );
		}
	}

	/**
	 * Read when copyReport builds the name and calls the translation copy, so it must be set
	 * before that call.
	 */
	public String getReportNameSuffix()
	{
		return reportNameSuffix;
	}

	public void setReportNameSuffix( String reportNameSuffix )
	{
		this.reportNameSuffix = reportNameSuffix;
	}

	/**
	 * Controls whether an OPEN copy is saved as DRAFT, and is read only inside copyReport.
	 */
	public boolean isSetReportDraft()
	{
		return reportDraft;
	}

	public void setSetReportDraft( boolean setReportDraft )
	{
		this.reportDraft = setReportDraft;
	}

	/**
	 * Null before copyReport runs. Afterwards it maps source filter IDs, including prompt and
	 * sub-query filters, to the copied filter beans.
	 */
	public Map<Integer, ReportFilterBean> getFilterMap()
	{
		return remappedFilters;
	}
  
 
}
