/*
 * Runs one report definition from start to finish. The result is recorded on the report wrapper;
 * the method does not throw. runReport is the only entry point. It first gathers prompt, dashboard
 * and access filter values, checks view caching, pool load and column access, and picks the data
 * source. It then fetches data through the generator or engine that matches the report type. After
 * a successful fetch it caches the data and writes an instance row, hit statistics and a run event
 * in one committed transaction, then runs GIS layer reports and loads date annotations. Each stage
 * signals failure by setting a run error, which runReport checks before the next stage, and later
 * stages rely on fields that earlier stages fill.
 */
package com.brinorix.mi.process;

import com.brinorix.content.data.DocumentItemBean;
import com.brinorix.content.data.DocumentRevisionBean;
import com.brinorix.data.EventBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.interfaces.EventCreation;
import com.brinorix.interfaces.FileUpload;
import com.brinorix.manager.SeqManager;
import com.brinorix.manager.TaskScheduleManager;
import com.brinorix.mi.charting.GISLayer;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportInstanceFilterBean;
import com.brinorix.mi.data.ReportSourceFilterBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewRltshpBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.interfaces.ReportFilteringSet;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.ReportInstanceFilterManager;
import com.brinorix.mi.manager.ReportInstanceManager;
import com.brinorix.mi.servlet.TaskScheduler;
import com.brinorix.mi.thirdparty.interfaces.ThirdPartyException;
import com.brinorix.mi.util.BirtDataSet;
import com.brinorix.mi.util.CacheDataSet;
import com.brinorix.mi.util.ChartObject;
import com.brinorix.mi.util.DataSet;
import com.brinorix.mi.util.ImageCache;
import com.brinorix.mi.util.JasperDataSet;
import com.brinorix.mi.util.OlapDataSet;
import com.brinorix.mi.util.PromptFilter;
import com.brinorix.mi.util.ReportDataCache;
import com.brinorix.mi.util.ReportLevelFilterContext;
import com.brinorix.mi.util.ResultSetDataSet;
import com.brinorix.mi.util.SSRSDataSet;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.util.XmlDocDataSet;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.pool.context.interfaces.ConnectionContext;
import com.brinorix.report.ReportContext;
import com.brinorix.report.ReportContextNonSessionImpl;
import com.brinorix.report.ReportContextSessionImpl;
import com.brinorix.report.result.AdvancedSubQueryMergeProcess;
import com.brinorix.report.result.MDXResultSetGenerator;
import com.brinorix.report.result.OlapResultSetGenerator;
import com.brinorix.report.result.ReportResultSet;
import com.brinorix.report.result.ReportResultSetSection;
import com.brinorix.report.result.ReportResultSetUtil;
import com.brinorix.report.result.ResultUtil;
import com.brinorix.report.result.SimpleValueMatcher;
import com.brinorix.report.result.StandardResultSetGenerator;
import com.brinorix.report.result.StoredProcResultSetGenerator;
import com.brinorix.report.result.ThirdPartyResultSetGenerator;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.BOFinder;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.DocumentInputStream;
import com.brinorix.util.ExecutionQueueUtil;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.LanguageInfoImpl;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;
import com.brinorix.util.VirtualFormFile;
import com.brinorix.util.i4Connection;
import com.brinorix.util.i4DateTime;
import com.brinorix.util.i4RequestRegistry;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * An instance holds the state of a run. Type flags are fixed in the constructor; filter lists,
 * access maps and view flags are filled by runReport's stages in order. The private stages only
 * give meaningful results when called through runReport in that order.
 */
@SuppressWarnings({"unchecked"})
public class ReportRunner {
	private final static String cvsRevisionTag = "$Id: ReportRunner.java,v 1.156 2014/10/15 03:49:09 devuser Exp $";

	private static final Logger logger = Logger.getLogger(ReportRunner.class);

	// The mode decides which checks and records apply. Only Report and EditReport face the
	// connection pool check. Layer, EditReport and EditReportDummyData write no hit statistics,
	// and Broadcast joins those three in writing no run event.
	public enum RunMode {
		Report, 		// Normal report run
		EditReport, 	// Edit the report
		EditReportDummyData, // Edit the report with dummy data rather than pulling client data
		Dashboard, 		// Dashboard run
		CoDisplay, 		// CoDisplay report
		Broadcast, 		// Broadcast of the report
		Background, 	// Background run
		Webservice,		// Run from a web service
		Layer;			// Layer reports (GIS)
	}

	private ReportContext context;
	// Guards GIS layer execution. runGisLayers clears it before running layers, and child layer
	// runners are given false, so a layer report never starts layer runs of its own.
	private boolean runLayers = true;
	private ReportWrapperBean report = null;
	private ReportHeaderBean reportHeader = null;
	// Source chosen by resolveSourceId. It is the key for both the ReportDataCache read in
	// fetchResultSet and the write in cacheResultSet.
	private Integer sourceId = null;
	// Filled only on the stored procedure path. It goes into the custom run values that are stored
	// with that report's cache entry.
	private Map<String, ReportViewRltshpBean> storedProcFilters = null;

	//Report properties
	private boolean openReport = false;
	// These flags are derived once in the constructor. fetchResultSet tests them in a fixed order
	// (OLAP, Jasper, BIRT, stored procedure, third party, SSRS, MDX, report-from-report), so when
	// more than one is true the first matching branch wins.
	private boolean birtReport = false;
	private boolean jasperReport = false;
	private boolean ssrsReport = false;
	private boolean olapCubeReport = false;
	private boolean mdxReport = false;
	private boolean storedProcReport = false;
	private boolean thirdPartyReport = false;
	private boolean dragDropSqlReport = false;
	private boolean reportFromReport = false;

	//Prompt and access filter values
	private ArrayList<ReportFilterBean> activeFilters = null;
	// Maps a report id to its access filter names. loadAccessFilters fills it for the main report
	// and for each sub-query report that declares access filters; loadSourceFilters reads it.
	private Map<Integer, ArrayList<String>> accessFilterMap = null;
	// Maps a report id to its resolved source filter rows. createReportInstance records the main
	// report's entries, and cacheResultSet uses them for stored procedure cache values.
	private Map<Integer, ArrayList<ReportSourceFilterBean>> sourceFilterMap = null;
	// When true, createReportInstance writes no instance for this run.
	private boolean dynamicFilters = false;
	// Cleared by fetchResultSet when the sub-query merge says the result cannot be cached. Nothing
	// in this class sets it back to true.
	private boolean canCacheResultSet = true;

	//View properties
	private boolean compositeView = false;
	// Set by checkCompositeView. When both this flag and compositeView are true, source resolution
	// switches to the cached view's source id.
	private boolean cacheViewPopulated = false;

	// Read only by createReportInstance, so it must be set before runReport is called.
	private boolean forceSaveData = false;

	// ---------------------------------------------------------------------------------------

	public ReportRunner(ReportContext context) {
		// The report and header are read from the context here, so both must be present. Status
		// and action family codes are compared as exact strings.
		this.context = context;
		this.report = context.getReport();
		this.reportHeader = report.getReportHeader();
		this.openReport = "OPEN".equals(reportHeader.getReportStatusCode());
		this.birtReport = "BIRT".equals(reportHeader.getActionFamilyCode());
		this.jasperReport = "JASPER".equals(reportHeader.getActionFamilyCode());
		this.ssrsReport = "SSRS".equals(reportHeader.getActionFamilyCode());
		this.mdxReport = "MDX".equals(reportHeader.getActionFamilyCode());
		this.olapCubeReport = report.isOlapCubeReport();
		this.storedProcReport = report.isStoredProcedure();
		this.thirdPartyReport = report.isThirdParty();
		this.dragDropSqlReport = report.isDragDropSql();
		this.reportFromReport = report.isReportFromReport();
		// Starts empty so the SSRS fetch and createReportInstance can read it even when
		// checkPromptFilters returns early because a run instance is present.
		this.activeFilters = new ArrayList<>();
	}

	/*
	 * Constructor building a session based ReportContext.
	 */
		public ReportRunner(ReportWrapperBean report,SessionBean sessionBean,RunMode runMode)
		{
			// The remote host is taken from the session bean, so the session bean must not be
			// null.
			this(new ReportContextSessionImpl(report, sessionBean.getRemoteHost(),runMode, sessionBean));
		}
		/*
		* Constructor to instantiate a ReportRunner when no session information is supplied.
		*/
		public ReportRunner(ReportWrapperBean report,Integer ipRequestor,String requestorTypeCode,Integer ipOrgTarget,Integer clientOrgTarget,String remoteHost,RunMode runMode, String userTimeZoneCode)
		{
			// The requestor id fills the person slot only when the type code is PERSON; for any
			// other type that slot is null, while the plain requestor id is still passed. The
			// language info is built from a null argument and false.
			this(new ReportContextNonSessionImpl(report, remoteHost,runMode, ipOrgTarget, clientOrgTarget, "PERSON".equals(requestorTypeCode) ? ipRequestor : null, requestorTypeCode, ipRequestor, new LanguageInfoImpl(null,false),userTimeZoneCode));
		}
		/*
		* Constructor to instantiate a ReportRunner when no session information is supplied but LanguageInfo is supplied.
		*/
		public ReportRunner(ReportWrapperBean report,Integer ipRequestor,String requestorTypeCode,Integer ipOrgTarget,Integer clientOrgTarget,String remoteHost,LanguageInfo languageInfo,RunMode runMode,String userTimeZoneCode)
		{
			// Same as the previous constructor, except that the caller's language info is used.
			this(new ReportContextNonSessionImpl(report, remoteHost,runMode, ipOrgTarget, clientOrgTarget, "PERSON".equals(requestorTypeCode) ? ipRequestor : null, requestorTypeCode, ipRequestor, languageInfo,userTimeZoneCode));
		}



	public boolean isRunLayers() {
		return runLayers;
	}
	// Pass false before runReport to skip GIS layer reports. runGisLayers also sets it to false
	// itself once layers have run.
	public void setRunLayers(boolean runLayers) {
		this.runLayers = runLayers;
	}
	public boolean isForceSaveData() {
		return forceSaveData;
	}
	public void setForceSaveData(boolean forceSaveData) {
		this.forceSaveData = forceSaveData;
	}

	// Returns null both on success and on failures recorded as a run error, so callers must check
	// report.getRunError(). A non-null ActionErrors comes back only when an exception reaches the
	// catch blocks below.
	public ActionErrors runReport() {

		DBAction action = null;
		logger.debug("Entering runReport()");

		try {
		    String grabChartType = report.getDefaultChartType();

		    // Map chart types are refused when the client org's GOOGLEAPIS parameter reads false,
		    // compared after trimming and lower-casing. A missing parameter lets the run continue.
		    if ("GMAP".equals(grabChartType) || "GISGMAP".equals(grabChartType)) {
				OrgCache orgCache = OrgCache.getInstance();
				String isGoogleEnabled = orgCache.getOrgParm(context.getIpClientOrg(), "GOOGLEAPIS");
			        if (isGoogleEnabled != null) {
				    if (isGoogleEnabled.trim().toLowerCase().equals("false")) {
					report.setRunError(ReportWrapperBean.RunError.RUN_GOOGLEDISABLED);
					return null;
				    }
				}
			}

			// Dummy-data edit runs keep the data set already on the wrapper. Every other mode
			// clears it, so a failed run shows no stale data.
			if (context.getReportRunMode() != RunMode.EditReportDummyData) {
				report.setDataSet((DataSet)null);
			}

			// Clears the outputs of any earlier run on the same wrapper, so any run error seen
			// afterwards comes from this run.
			report.setRunError(ReportWrapperBean.RunError.RUN_NOERROR);
			report.setLastRunInstance(null);
			report.setLastSQLQuery(null);
			report.setLastQueryFilterString(null);
			report.setLastException(null);
			report.clearWarnings();


			// This connection serves only the checks below. It is disconnected before the fetch.
			action = new DBAction("ReportRunner preparing to run report "+reportHeader.getReportId());


			logger.debug("Checking Prompt Filters");
			// Must run first: it fills activeFilters, which the SSRS fetch and instance creation
			// read later.
			checkPromptFilters();
			if (report.getRunError() != ReportWrapperBean.RunError.RUN_NOERROR) {
				return null;
			}


			logger.debug("Checking Required Source Filters");
			// loadAccessFilters fills accessFilterMap and loadSourceFilters reads it, so these two
			// must stay in this order.
			loadAccessFilters();
			if (report.getRunError() != ReportWrapperBean.RunError.RUN_NOERROR) {
				return null;
			}

			logger.debug("Loading Required Source Filters");
			loadSourceFilters(action);
			if (report.getRunError() != ReportWrapperBean.RunError.RUN_NOERROR) {
				return null;
			}


			logger.debug("Checking for Composite View");
			// Sets compositeView and cacheViewPopulated, which the pool check and resolveSourceId
			// both read, so it must come before them.
			checkCompositeView(action);
			if (report.getRunError() != ReportWrapperBean.RunError.RUN_NOERROR) {
				return null;
			}


			logger.debug("Checking Dynamic Filters");
			checkDynamicFilters(action);
			if (report.getRunError() != ReportWrapperBean.RunError.RUN_NOERROR) {
				return null;
			}


			logger.debug("Check if connection pool is saturated");
			// Placed after the view check so the saturation test can use the cached view's source
			// when one is in use.
			checkConnectionPoolSaturation(action);
			if (report.getRunError() != ReportWrapperBean.RunError.RUN_NOERROR) {
				return null;
			}


			logger.debug("Checking Column Access");
			checkColumnAccess(action);
			if (report.getRunError() != ReportWrapperBean.RunError.RUN_NOERROR) {
				return null;
			}


			// The connection is released before the fetch, which can take long and opens its own
			// connections.
			sourceId = resolveSourceId(action);
			action.disconnect(); // conserve connections
			action = null;


			// Only the fetch itself is timed.
			long startTime = System.currentTimeMillis();

			// The optional filtering set is called before and after the fetch, each time with the
			// report id and run mode.
			ReportFilteringSet resultFilterSet = report.getReportResultDataSetFilters();
			if(null != resultFilterSet)
			{
				resultFilterSet.preRunReport(report.getReportId(), this.context.getReportRunMode());
			}

			// A fetch that fails by setting the run error still reaches postRunReport below. A
			// fetch that throws skips postRunReport.
			fetchResultSet(); // sets canCacheResultSet

			if(null != resultFilterSet)
			{
				resultFilterSet.postRunReport(report.getReportId(), this.context.getReportRunMode());
			}


			long endTime = System.currentTimeMillis();
			if (report.getRunError() != ReportWrapperBean.RunError.RUN_NOERROR) {
				return null;
			}

			// Counted in whole seconds, truncated: 2999 ms gives 2, and anything under 1000 ms
			// gives 0.
			int timeToRun = (int)((endTime - startTime)/1000L);
			report.setNextRunInstance(null);

			cacheResultSet();
			if (report.getRunError() != ReportWrapperBean.RunError.RUN_NOERROR) {
				return null;
			}

			// The instance, statistics and event are written on one fresh connection and committed
			// together. A run error from any of them returns before the commit is reached, and the
			// finally block disconnects.
			action = new DBAction("ReportRunner after running report "+reportHeader.getReportId());

			createReportInstance(timeToRun, action);
			if (report.getRunError() != ReportWrapperBean.RunError.RUN_NOERROR) {
				return null;
			}

			updateReportStats2(timeToRun, action);
			if (report.getRunError() != ReportWrapperBean.RunError.RUN_NOERROR) {
				return null;
			}

			createReportEvent(timeToRun, action);
			if (report.getRunError() != ReportWrapperBean.RunError.RUN_NOERROR) {
				return null;
			}

			action.commit();
			action.disconnect();
			action = null;

			// GIS layers run after the commit with no connection held, because each layer is a
			// full nested run that opens its own connections.
			runGisLayers();
			if (report.getRunError() != ReportWrapperBean.RunError.RUN_NOERROR) {
				return null;
			}

			loadDateAnnotations(action, report);
			if (report.getRunError() != ReportWrapperBean.RunError.RUN_NOERROR) {
				return null;
			}

			// An OPEN report is marked read for the requestor in its own short transaction.
			if ("OPEN".equals(reportHeader.getReportStatusCode())) {
				action = new DBAction("ReportRunner updating ReportHeader for report "+reportHeader.getReportId());
				MIReportProcess.markReportAsRead(action, reportHeader.getReportId(), context.getIpRequestor());
				action.commit();
				action.disconnect();
				action = null;
			}

		}
		catch (ActionErrorsException e) { // ABORTS PROCESS
			// If a stage had already set an error, the exception returns null and that error is
			// kept. Otherwise the exception's own errors are returned with RUN_OTHERERROR.
			if (report.getRunError() == ReportWrapperBean.RunError.RUN_NOERROR) {
				report.setRunError(ReportWrapperBean.RunError.RUN_OTHERERROR);
				return e.getErrors();
			}
			return null;
		}
		catch (ThirdPartyException x) {	// ABORTS PROCESS
			// The exception is kept on the wrapper so callers can show its details.
			report.setRunError(ReportWrapperBean.RunError.RUN_THIRDPARTY_CUSTOM_ERROR);
			report.setLastException(x);
			ActionErrors actionErrors = new ActionErrors();
			actionErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"));
			return actionErrors;
		}
		catch (OutOfMemoryError m) {	// ABORTS PROCESS
			// Out-of-memory is caught separately so it is reported as RUN_OUTOFMEMORY instead of
			// the generic error.
			report.setRunError(ReportWrapperBean.RunError.RUN_OUTOFMEMORY);
			logger.error("Error running report: "+m, m);
			m.printStackTrace();
			ActionErrors actionErrors = new ActionErrors();
			actionErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"));
			return actionErrors;
		}
		catch (Exception e) { // ABORTS PROCESS
			report.setRunError(ReportWrapperBean.RunError.RUN_OTHERERROR);
			logger.error("Error running report: "+e, e);
			e.printStackTrace();
			ActionErrors actionErrors = new ActionErrors();
			actionErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"));
			return actionErrors;
		} finally {
			// Covers every path that leaves with a connection still open. Success paths set the
			// variable to null after disconnecting, so no connection is closed twice.
			try {
				if (action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error("Error: "+e, e);
			}
		}

		logger.debug("runReport() successfully completed");
		return null;
	}

	private void checkConnectionPoolSaturation(DBAction action) throws Exception { // checks if the database target of the report has free connections available
		// A context with a run instance skips this check, and so does every mode other than Report
		// and EditReport.
		if (context.getRunInstance() != null) {
			return;
		}
		RunMode runMode = context.getReportRunMode();
		if ( runMode == null ) {
			return;
		}

		switch (runMode) {
		case Background:
		case Broadcast:
		case Webservice:
		case Layer:
		case CoDisplay:
		case EditReportDummyData:
			return;
		case Report: // normal run... do logic
		case EditReport:
			break;
		}

		OrgCache cache = OrgCache.getInstance();
		// new Boolean(String) is true only for "true" in any case, so a missing parameter leaves
		// the check off. The parameter is read for Const.UNO, not for the client org.
		boolean checkDatabaseBusy = new Boolean(cache.getOrgParm(Const.UNO, "CHECKDATABASEBUSY")).booleanValue();
		if (checkDatabaseBusy) {
			Integer sourceId = reportHeader.getSourceId();
			// Resolves the source the same way as resolveSourceId, but starts from the header's
			// source id. The cached view's source is used first, then the client's own source when
			// the client and primary orgs differ.
			if (compositeView && cacheViewPopulated) {
				ReportViewBean viewBean = ViewCache.getInstance().getCachedView(action, report.getReportView().getViewId());
				if (viewBean != null) {
					sourceId = viewBean.getSourceId();
				}
			}

			if (!context.getIpPrimaryOrg().equals(context.getIpClientOrg())) {
				ReportViewSourceBean sourceBean = MIReportGeneratorProcess.getClientSource(context.getIpClientOrg(), sourceId, action);
				if (sourceBean != null) {
					sourceId = sourceBean.getSourceId();
				}
			}

			DBConnectionManager connMgr = DBConnectionManager.getInstance();
			// A saturated pool only sets RUN_DATABASEBUSY. runReport stops at the error check that
			// follows this stage.
			if (!connMgr.hasConnectionsAvailable(sourceId)) {
				logger.debug("Pool is currently saturated.");
				report.setRunError(ReportWrapperBean.RunError.RUN_DATABASEBUSY);
			}
		}
	}

	private void checkColumnAccess(DBAction action) throws Exception { // Cycles through all report fields for this report.  It ensures that each field is accessible to the user.
		if (olapCubeReport || mdxReport || ssrsReport || thirdPartyReport) {
			return;
		}

		HashSet restrictedFieldIds = new HashSet();

		// Skipped for OLAP, MDX, SSRS and third-party reports. Otherwise any field id added to the
		// set blocks the run with RUN_COLUMNSNOTACCESSIBLE.
		MIViewProcess.listInaccessibleFieldsForReport(action, null, report.getReportDefinition(), restrictedFieldIds, null);

		if (!restrictedFieldIds.isEmpty()) {
			logger.debug("Some columns are restricted for this user");
			report.setRunError(ReportWrapperBean.RunError.RUN_COLUMNSNOTACCESSIBLE);
		}
	}

	private void checkPromptFilters() throws Exception { // collects the prompt and dashboard filters used for this run
		// When the context holds a run instance nothing is collected, and activeFilters stays as
		// the constructor left it.
		if (context.getRunInstance() != null) {
			return;
		}

		// Replaced on every call, so filters from an earlier run on this runner are not kept.
		activeFilters = new ArrayList(); // prompt filters and cached dashboard filters

		// Check for prompt variables
		ReportLevelFilterContext filterContext = new ReportLevelFilterContext(report);
		ReportFilterBean altFilter = null;
		ReportFilterBean filter = null;
		// For Jasper and BIRT the filter map keys are engine parameters. Each needs an alternative
		// prompt filter that is either not a user prompt or is complete. The first one that fails
		// sets RUN_PROMPTFILTERS and returns, leaving activeFilters partly filled.
		if (jasperReport) {
			for (Object fo : report.getFilters().keySet()) {
				altFilter = report.getAltPromptFilter(fo);
				if (altFilter != null && (!altFilter.isUserPrompt(null, filterContext) || !altFilter.isPromptIncomplete(null, filterContext))) {
					activeFilters.add(altFilter);
				} else {
					logger.debug("User prompt filters haven't been set");
					report.setRunError(ReportWrapperBean.RunError.RUN_PROMPTFILTERS);
					return;
				}
			}
		} else if (birtReport) {
			for (Object fo : report.getFilters().keySet()) {
				altFilter = report.getAltPromptFilter(fo);
				if (altFilter != null && (!altFilter.isUserPrompt(null, filterContext) || !altFilter.isPromptIncomplete(null, filterContext))) {
					activeFilters.add(altFilter);
				} else {
					logger.debug("User prompt filters haven't been set");
					report.setRunError(ReportWrapperBean.RunError.RUN_PROMPTFILTERS);
					return;
				}
			}
		} else if (ssrsReport) {
			for (Object fo : report.getFilters().keySet()) {
				altFilter = report.getAltPromptFilter(fo);
				// SSRS also accepts a filter flagged to be ignored, even when its prompt is
				// incomplete.
				if (altFilter != null && (!altFilter.isUserPrompt(null, filterContext) || !altFilter.isPromptIncomplete(null, filterContext) || altFilter.isIgnore())) {
					activeFilters.add(altFilter);
				} else {
					logger.debug("User prompt filters haven't been set");
					report.setRunError(ReportWrapperBean.RunError.RUN_PROMPTFILTERS);
					return;
				}
			}
		} else if (dragDropSqlReport) { // check if all the mandatory filters have been supplied with values
			ReportFieldTemplateBean template = null;
			for (ReportFilterBean mainFilter : (Collection<ReportFilterBean>)report.getFilters().values()) {
				// The field template is looked up for every filter, including access filters, and
				// passed to the prompt checks below.
				template = report.getReportFieldTemplates().get(mainFilter.getFieldTemplateId());
				if (mainFilter.isAccessFilter()) { // ignore automatic access filters
					continue;
				}
				// Values live on the prompt filter with the same filter id, not on the definition
				// filter. A missing prompt filter counts as unset and stops the run.
				filter = report.getPromptFilter(mainFilter.getFilterId());
				if (filter != null && (!filter.isUserPrompt(template, filterContext) || !filter.isPromptIncomplete(template, filterContext))) {
					activeFilters.add(filter);
				} else {
					logger.debug("User prompt filters haven't been set");
					report.setRunError(ReportWrapperBean.RunError.RUN_PROMPTFILTERS);
					return;
				}
			}
		} else {
			// A KPI report with prompt filters in DRAFT status only gets a warning; it still goes
			// through the completeness check below.
			if ("KPI".equals(report.getReportHeader().getRoleCode())) {
				if (report.hasPromptFilters()) {
					if ("DRAFT".equals(report.getReportHeader().getReportStatusCode())) {
						report.addWarning(ReportWrapperBean.RunWarning.WARN_KPIPROMPTFILTERS);
					}
				}
			}

			// Empty optional prompts may be flagged ignore by this check. They are still added to
			// activeFilters below.
			if (!arePromptFiltersComplete()) {
				logger.debug("User prompt filters haven't been set");
				report.setRunError(ReportWrapperBean.RunError.RUN_PROMPTFILTERS);
				return;
			}
			activeFilters.addAll(report.getPromptFilters());
			activeFilters.addAll(report.getParamPromptFilters());
		}

		// Check for dashboard filters (possibly cached)
		ReportFilterBean dFilter = null;
		// Reached only when every prompt passed. Values are set on the result of duplicate(), not
		// on the beans held in the dashboard filter map.
		for (ReportFilterBean dashFilter : report.getDashFilters().values()) {
			dFilter = dashFilter.duplicate();
			// The stored array is read as value one, value two and unit code at indices 0 to 2. A
			// missing entry clears all three, and the filter joins activeFilters only when value
			// one is non-null.
			String[] filterValues = report.getDashFilterValues().get(dFilter.getFilterId());
			if (filterValues == null) {
				dFilter.setValueDataOne(null);
				dFilter.setValueDataTwo(null);
				dFilter.setValueUnitCode(null);
			} else {
				dFilter.setValueDataOne(filterValues[0]);
				dFilter.setValueDataTwo(filterValues[1]);
				dFilter.setValueUnitCode(filterValues[2]);
			}
			if (dFilter.getValueDataOne() != null) {
				activeFilters.add(dFilter);
			}
		}
	}

	// Completeness test for standard reports. It has a side effect: each prompt found empty that
	// does not fail the test is set to ignore on the report's filter.
	private boolean arePromptFiltersComplete() {
		ArrayList<PromptFilter> promptFilters = MIReportProcess.getPromptFilters(report, context.getLanguageInfo());
		ReportLevelFilterContext filterContext = new ReportLevelFilterContext(report);
		for (PromptFilter promptFilter : promptFilters) {
			// A prompt that cannot be omitted is treated as mandatory.
			boolean mandatoryFlag = !promptFilter.canOmit();
			ReportFilterBean filter = report.getPromptFilter(promptFilter.getFilterId());
			boolean emptyFlag = true;
			// Incompleteness comes from the filter itself; emptiness is worked out below for each
			// prompt style.
			boolean isPromptIncomplete = filter.isPromptIncomplete(filterContext);

			// A list prompt counts as non-empty once any element holds non-blank text.
			if (promptFilter.isList()) {
				ArrayList<String> listElements = filter.getListElements();
				for (String selectedValue : listElements) {
					if (selectedValue != null && selectedValue.trim().length() > 0) {
						emptyFlag = false;
						break;
					}
				}
			} else if (promptFilter.isBetween() && promptFilter.getDisplay() != PromptFilter.Display.NUMERIC_RANGE && promptFilter.getDisplay() != PromptFilter.Display.PREDEF_DATE_DROPDOWN) {
				// Text less than more than filter
				boolean emptyFilterOne = (filter.getValueDataOne() == null || filter.getValueDataOne().trim().length() == 0);
				// A half-filled range fails the whole check at once, whether mandatory or not. For
				// example, from "10" with a blank to-value returns false. Both blank counts as
				// empty; both filled counts as non-empty.
				boolean emptyFilterTwo = (filter.getValueDataTwo() == null || filter.getValueDataTwo().trim().length() == 0);
				if (emptyFilterOne && emptyFilterTwo) {
					emptyFlag = true;
				} else if (!emptyFilterOne && !emptyFilterTwo) {
					emptyFlag = false;
				} else { // someone didn't finish the prompt
					return false;
				}
			} else {
				// Regular prompt, could be single value from or free text text field (labels, radio, checkbox)
				emptyFlag = ((filter.getValueDataOne() == null || filter.getValueDataOne().trim().length() == 0) && (filter.getValueDataTwo() == null || filter.getValueDataTwo().trim().length() == 0));
			}

			// An incomplete mandatory prompt fails the check. An incomplete optional prompt that
			// holds some value passes and is not ignored.
			if (isPromptIncomplete && mandatoryFlag) {
				return false;
			} else if (emptyFlag) { // prompt is complete but it is an empty prompt
				filter.setIgnore(true);
			}
		}
		return true;
	}

	private void loadAccessFilters() throws Exception { // loads a list of access filter names to get values for which are auto-added on to the query
		accessFilterMap = new HashMap();

		// Drag-drop reports keep their access filters among the report filters. Value two of each
		// filter gives the name, and all names are filed under the main report id.
		if (dragDropSqlReport) {
			ReportFieldTemplateBean template = null;
			ArrayList accessList = null;
			for (ReportFilterBean mainFilter : (Collection<ReportFilterBean>)report.getFilters().values()) {
				template = report.getReportFieldTemplates().get(mainFilter.getFieldTemplateId());
				if (mainFilter.isAccessFilter()) {
					if (accessList == null) {
						accessList = new ArrayList();
					}
					accessList.add(mainFilter.getValueDataTwo());
				}
			}

			if (accessList != null && accessList.size() > 0) {
				accessFilterMap.put(report.getReportHeader().getReportId(), accessList);
			}
		} else {
			// Other reports read the access filter code from the main header and from each
			// sub-query child's header; blank codes add nothing. Children are found by child
			// report id in the related reports map, which must contain them.
			if (reportHeader.getAccessFilterCode() != null && reportHeader.getAccessFilterCode().trim().length() > 0) {
				ArrayList accessList = new ArrayList();
				accessList.addAll(MIReportProcess.parseAccessFilterList(reportHeader.getAccessFilterCode()));
				accessFilterMap.put(reportHeader.getReportId(), accessList);
			}

			ReportWrapperBean relatedReport = null;
			for (ReportAssociateBean sqRab : report.getSubQueryList()) {
				relatedReport = report.getRelatedReports().get(sqRab.getChildReportId());
				if (relatedReport.getReportHeader().getAccessFilterCode() != null && relatedReport.getReportHeader().getAccessFilterCode().trim().length() > 0) {
					ArrayList accessList = new ArrayList();
					accessList.addAll(MIReportProcess.parseAccessFilterList(relatedReport.getReportHeader().getAccessFilterCode()));
					accessFilterMap.put(relatedReport.getReportHeader().getReportId(), accessList);
				}
			}
		}
	}

	private void loadSourceFilters(DBAction action) throws Exception { // loads the values for the access filters using the set of access filters names
		sourceFilterMap = new HashMap();

		boolean accessFilterExists = (accessFilterMap.size() > 0);
		if (context.isDisableSourceFilters() && !storedProcReport && !dragDropSqlReport) { // always check stored proc and drag/drop
			accessFilterExists = false;
		}

		if (accessFilterExists) {
			// Access filters require a person as requestor. Any other requestor type stops the run
			// with RUN_REQUESTORACCESS.
			if (!"PERSON".equals(context.getRequestorTypeCode())) {
				logger.debug("This Report has an Access Filter and can only be run by system users.");
				report.setRunError(ReportWrapperBean.RunError.RUN_REQUESTORACCESS);
				return;
			}

			ArrayList accessFilterList = accessFilterMap.get(report.getReportHeader().getReportId());
			ArrayList sourceFilterList = null;
			if (accessFilterList != null && accessFilterList.size() > 0 ) {
				// A null list stops loading without filling any later entries. Any run error comes
				// from the called method.
				sourceFilterList = MIReportProcess.getSourceFiltersForReport(action, report, accessFilterList, context.getIpPrimaryOrg(), context.getIpClientOrg(), reportHeader, context.getIpRequestor());
				if (sourceFilterList == null) {
					return;
				}
				sourceFilterMap.put(report.getReportHeader().getReportId(), sourceFilterList);
			}

			ReportWrapperBean relatedReport = null;
			for (ReportAssociateBean sqRab : report.getSubQueryList()) {
				relatedReport = report.getRelatedReports().get(sqRab.getChildReportId());
				accessFilterList = accessFilterMap.get(relatedReport.getReportHeader().getReportId());
				if (accessFilterList != null && accessFilterList.size() > 0 ) {
					sourceFilterList = MIReportProcess.getSourceFiltersForReport(action, relatedReport, accessFilterList, context.getIpPrimaryOrg(), context.getIpClientOrg(), reportHeader, context.getIpRequestor());
					if (sourceFilterList == null) {
						// For a sub-query, the access filter record error is copied from the child
						// to the main report, because runReport only checks the main report's
						// error.
						if (ReportWrapperBean.RunError.RUN_ACCESSFILTERREC.equals(relatedReport.getRunError())) {
							report.setRunError(ReportWrapperBean.RunError.RUN_ACCESSFILTERREC);
						}
						return;
					}
					sourceFilterMap.put(relatedReport.getReportHeader().getReportId(), sourceFilterList);
				}
			}
		}
	}

// --------------------------------------------------------------- source connection after prompt/access variables ------------------------------------------

	private Integer resolveSourceId(DBAction action) throws Exception { // Determines the appropriate sourceId for the requestor... viewSourceId or ClientSource
		// OLAP, MDX, SSRS and third-party reports only apply the client source swap. Other types
		// first take the cached view's source when the view check found a populated cache, then
		// apply the client swap to that id.
		Integer sourceId = report.getSource().getSourceId();
		if (olapCubeReport || mdxReport || ssrsReport || thirdPartyReport) {
			if (!context.getIpPrimaryOrg().equals(context.getIpClientOrg())) {
				ReportViewSourceBean sourceBean = MIReportGeneratorProcess.getClientSource(context.getIpClientOrg(), sourceId, action);
				if (sourceBean != null) {
					sourceId = sourceBean.getSourceId();
				}
			}
		} else {
			if (compositeView && cacheViewPopulated) {
				ReportViewBean reportViewBean = ViewCache.getInstance().getCachedView(action, report.getReportView().getViewId());
				if (reportViewBean != null) {
					sourceId = reportViewBean.getSourceId();
				}
			}
			if (!context.getIpPrimaryOrg().equals(context.getIpClientOrg())) {
				ReportViewSourceBean sourceBean = MIReportGeneratorProcess.getClientSource(context.getIpClientOrg(), sourceId, action);
				if (sourceBean != null) {
					sourceId = sourceBean.getSourceId();
				}
			}
		}
		return sourceId;
	}

	// Opens the source connection used by the Jasper fill. Every failure path sets
	// RUN_CONNECTIONERROR and returns null. OLAP, MDX and SSRS also get null, but with no error
	// set.
	private DBAction createSourceConnection(DBAction action) throws Exception {
		// Create separate connection to the appropriate source with indication of error for any failed sources
		DBAction sourceAction = null;
		if (olapCubeReport || mdxReport || ssrsReport) {
			return null;
		}
		// Same resolution as the pool check: the header source, then the cached view source, then
		// the client source.
		Integer sourceId = reportHeader.getSourceId();
		if (compositeView && cacheViewPopulated) {
			ReportViewBean reportViewBean = ViewCache.getInstance().getCachedView(action, report.getReportView().getViewId());
			if (reportViewBean != null) {
				sourceId = reportViewBean.getSourceId();
			}
		}
		if (!context.getIpPrimaryOrg().equals(context.getIpClientOrg())) {
			ReportViewSourceBean sourceBean = MIReportGeneratorProcess.getClientSource(context.getIpClientOrg(), sourceId, action);
			if (sourceBean != null) {
				sourceId = sourceBean.getSourceId();
			}
		}

		OrgCache cache = OrgCache.getInstance();
		// RETRYDATABASE and its count and wait are read for Const.UNO. A missing or unparsable
		// count or wait keeps the defaults of 10 attempts and 5000 ms.
		boolean retryDatabaseConnection = new Boolean(cache.getOrgParm(Const.UNO, "RETRYDATABASE")).booleanValue();
		boolean runReportInForeground = false;
		RunMode reportRunMode = context.getReportRunMode();
		// Broadcast and Background runs pass true as the foreground argument to DBAction.
		if (reportRunMode == RunMode.Broadcast || reportRunMode == RunMode.Background) {
			runReportInForeground = true;
		}
		if (!retryDatabaseConnection) {
			try {
				// Without retry, one failed attempt ends the run with a connection error.
				sourceAction = new DBAction(action, sourceId, "ReportRunner source connection for report "+reportHeader.getReportId(), runReportInForeground, context.getDbContext());
			} catch (Exception e) {
				report.setRunError(ReportWrapperBean.RunError.RUN_CONNECTIONERROR);
			}
		} else {
			// Loop waiting for the database to become available before continuing
			int retryCount = 10;
			long retryWait = 5000L;

			try {
				retryCount = Integer.parseInt(cache.getOrgParm(Const.UNO, "RETRYDATABASECOUNT"));
			} catch (Exception e) {
				logger.error("Could not parse integer for database connection retry.");
			}

			try {
				retryWait = Long.parseLong(cache.getOrgParm(Const.UNO, "RETRYDATABASEWAIT"));
			} catch (Exception e) {
				logger.error("Could not parse long for database connection retry wait period.");
			}

			int count = 0;
			boolean keepWaiting = true;
			while (keepWaiting) {
				long waitingStartTime = System.currentTimeMillis();
				try {
					sourceAction = new DBAction(action, sourceId, "ReportRunner source connection for report "+reportHeader.getReportId(), runReportInForeground, context.getDbContext()); // may fail to get connection
					// Opening a connection is not enough; the metadata query must also succeed
					// before the loop ends.
					sourceAction.getJdbcConnection().getMetaData().getTables(null,null,null,null); // may fail to get results
					keepWaiting = false;
				} catch (Exception e) {
					e.printStackTrace();
					if (sourceAction != null) {
						sourceAction.disconnect();
					}
					count = count + 1;
					if (count >= retryCount) {
						report.setRunError(ReportWrapperBean.RunError.RUN_CONNECTIONERROR);
						return null;
					}

					// The variable now holds how long the failed attempt took, and the sleep
					// covers the rest of the wait. With a 5000 ms wait and an attempt that took
					// 1200 ms, the pause is 3800 ms. With a count of 10, the tenth failure returns
					// without sleeping.
					waitingStartTime = System.currentTimeMillis() - waitingStartTime;
					logger.warn("**** Waiting for database to become available ****");
					logger.warn(" Waiting on attempt "+count+" of "+retryCount+", for "+(retryWait-waitingStartTime)+" milliseconds.");
					waitMillis(retryWait-waitingStartTime);
				}

			}
		}
		return sourceAction;
	}

	private void waitMillis(long aMillis) throws Exception {
		// An attempt that took longer than the whole wait leaves a negative remainder, so the
		// sleep is skipped and the next attempt starts at once.
		if (aMillis < 0) { return; }
		Thread.sleep(aMillis);
	}


// ------------------------------------------------------------ run query after prompt/access variables and source connection ------------------------------

	private void checkDynamicFilters(DBAction action) throws Exception { // determines if there are dynamic filters for the SQL query or not
		// Only JAVA action family reports can have dynamic filters; OLAP, MDX and stored procedure
		// reports never do.
		if (!"JAVA".equals(reportHeader.getActionFamilyCode())) {
			dynamicFilters = false;
			return;
		} else if (olapCubeReport || mdxReport || storedProcReport) {
			dynamicFilters = false;
			return;
		}

		// Of those, only drag-and-drop views ask the wrapper, and sources with the one database
		// type code named below are excluded.
		if (!"DRAGANDDROP".equals(report.getReportView().getViewTypeCode())) {
			dynamicFilters = false;
		} else {
			if (report.getSource() != null && "BMCACTIONREQUEST".equals(report.getSource().getDatabaseTypeCode())) {
				dynamicFilters = false;
			} else {
				dynamicFilters = report.usesDynamicFilters();
			}
		}
	}

	private void fetchResultSet() throws Exception { // get the result set object (result set, drilldown result set, OLAP statement or Jasper report)
		ReportResultSet reportResultSet = null;

		// Jasper, BIRT and SSRS put the data set on the wrapper themselves and leave
		// reportResultSet null.
		if (olapCubeReport) {
			OlapResultSetGenerator generator = new OlapResultSetGenerator();
			reportResultSet = generator.generateResultSet(context);
		} else if (jasperReport) {
			runJasperReport();
		} else if (birtReport) {
			runBirtReport();
		} else if (storedProcReport) {
			StoredProcResultSetGenerator generator = new StoredProcResultSetGenerator();
			reportResultSet = generator.generateResultSet(context);
			// Kept for the custom run values in cacheResultSet.
			storedProcFilters = generator.getStoredProcFilters();
		} else if (thirdPartyReport) {
			ThirdPartyResultSetGenerator generator = new ThirdPartyResultSetGenerator();
			reportResultSet = generator.generateResultSet(context);
		} else if (ssrsReport) {
			runSsrsReport();
		} else if (mdxReport) {
			MDXResultSetGenerator generator = new MDXResultSetGenerator();
			reportResultSet = generator.generateResultSet(context);
		} else if (reportFromReport) { // Report based on Report Views
			// Reports built on report views get their data through a connection set up for the
			// parent view, using this run's requestor details.
			Integer parentViewId = context.getReport().getReportView().getParentViewId();
			DBAction parentAction  = ReportFromReportProcess.createReportBasedDBAction(context.getReport().getReportView(),parentViewId,context.getIpRequestor(), context.getRequestorTypeCode(), context.getIpPrimaryOrg(),
																						context.getIpClientOrg(), context.getRemoteHost(), context.getReportRunMode(), context.getLocalTimeZoneCode());
			StandardResultSetGenerator generator = new StandardResultSetGenerator();
			reportResultSet = generator.generateResultSet(context,parentAction);
		}
		else {
			StandardResultSetGenerator generator = new StandardResultSetGenerator();
			// The standard path may be served from ReportDataCache under the source id and report
			// id with null custom values, unless the context asks for a refresh.
			if (!context.isForceRefresh()) {
				generator.setCachedData(ReportDataCache.instance().getResult(sourceId, reportHeader.getReportId(), null));
			}
			reportResultSet = generator.generateResultSet(context);
		}

		// The merge runs on every path, even when the result set is null.
		AdvancedSubQueryMergeProcess process = new AdvancedSubQueryMergeProcess(context);
		reportResultSet = process.mergeAdvancedSubQueries(reportResultSet);
		if (!process.isCanCacheResultSet()) {
			canCacheResultSet = false;
		}
		// This run uses up the refresh flag, so the next run on the same context may be served
		// from the cache again.
		context.setForceRefresh(false);

		// Apply refinements and set result set
		if (reportResultSet != null) {
			// Sizes are counted after the modifiers. For example, two sections of 3 and 5 rows
			// give a data set size of 2 and 8 absolute rows.
			reportResultSet = ReportResultSetUtil.applyModifiers(context, reportResultSet);

			// Count the rows over all sections
			report.setDataSetSize(reportResultSet.getSections().size());
			int absoluteRows = 0;
			for(ReportResultSetSection section : reportResultSet.getSections())
			{
				absoluteRows += section.getData().length;
			}

			report.setAbsoluteRows(absoluteRows);
		}
		// Set even when null, so a result set from an earlier run does not remain.
		report.setResultSet(reportResultSet);

		// Runs last because it reads the result set stored just above.
		applyCodisplayFilters();
	}


	// Fills a Jasper report from the JRXML stored as the header's XML document, with prompt values
	// as parameters, over a JDBC connection to the source. Failures in loading, compiling,
	// converting or filling end with RUN_SQLERROR, keeping the design's query as the last SQL.
	private void runJasperReport() throws Exception {
		JasperPrint jasperPrint = null;
		String sql = null;

		report.setDataSet((DataSet)null);
		report.setLastSQLQuery(null);
		report.setLastQueryFilterString(null);
		report.setLastException(null);
		report.setLastRunInstance(null);

		DBAction action = null;
		DBAction sourceAction = null;
		try {
			action = new DBAction();

			JasperDesign jasperDesign = JRXmlLoader.load(new DocumentInputStream(action, report.getReportHeader().getXMLDocumentId()));
			// The design name goes through formatForJavaName before the design is compiled.
			jasperDesign.setName(UtilString.formatForJavaName(jasperDesign.getName()));
			if (jasperDesign.getQuery() != null) {
				sql = jasperDesign.getQuery().getText();
			}
			JasperReport jasperReport = JasperCompileManager.compileReport(jasperDesign);
			Map parameters = new HashMap();

			ReportFilterBean filter = null;
			Object value = null;
			Object filterKey = null;
			JRParameter param = null;
			for (Object key : report.getFilters().keySet()) {
				filterKey = key;
				param = (JRParameter)report.getFilters().get(filterKey);
				filter = report.getAltPromptFilter(filterKey);
				// Each parameter gets value one of its prompt filter, converted to the parameter's
				// class. For example, "42" for an Integer parameter becomes 42; dates and times go
				// through the UtilString parsers. Text that does not parse throws and ends in
				// RUN_SQLERROR.
				if (String.class.equals(param.getValueClass())) {
					value = filter.getValueDataOne();
				} else if (BigDecimal.class.equals(param.getValueClass())) {
					value = new BigDecimal(filter.getValueDataOne());
				} else if (Float.class.equals(param.getValueClass())) {
					value = new Float(filter.getValueDataOne());
				} else if (Double.class.equals(param.getValueClass())) {
					value = new Double(filter.getValueDataOne());
				} else if (Boolean.class.equals(param.getValueClass())) {
					value = new Boolean(filter.getValueDataOne());
				} else if (Integer.class.equals(param.getValueClass())) {
					value = new Integer(filter.getValueDataOne());
				} else if (Long.class.equals(param.getValueClass())) {
					value = new Long(filter.getValueDataOne());
				} else if (Date.class.equals(param.getValueClass())||java.util.Date.class.equals(param.getValueClass())) {
					value = UtilString.dateValueOf(filter.getValueDataOne());
				} else if (Time.class.equals(param.getValueClass())) {
					value = UtilString.timeValueOf(filter.getValueDataOne());
				} else if (Timestamp.class.equals(param.getValueClass())) {
					value = UtilString.timestampValueOf(filter.getValueDataOne());
				}
				parameters.put(param.getName(), value);
			}

			sourceAction = createSourceConnection(action);
			// A null connection means createSourceConnection has already recorded the reason, so
			// the run stops without a data set.
			if (sourceAction == null) {
				return;
			}

			Connection dbConnection = sourceAction.getJdbcConnection();
			// When the pool hands back its i4Connection wrapper, the fill is given the underlying
			// connection.
			if(dbConnection instanceof i4Connection)
			{
				dbConnection = ((i4Connection)dbConnection).getBaseConnection();
			}
			jasperPrint = JasperFillManager.fillReport(jasperReport, parameters, dbConnection);
			action.commit();
		} catch (Exception e) {
			logger.error("Error generating Jasper Report: "+e, e);
			report.setRunError(ReportWrapperBean.RunError.RUN_SQLERROR);
			report.setLastSQLQuery(sql);
			return;
		} finally  {
			// The two connections are closed separately, so a failure closing one still lets the
			// other close.
			try {
				if (sourceAction != null) {
					sourceAction.disconnect();
				}
			} catch (Exception e) {
				logger.error("Error: "+e, e);
			}
			try {
				if (action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error("Error: "+e, e);
			}
		}


		JasperDataSet dataSet = new JasperDataSet(jasperPrint, sql);
		// For Jasper output, the page count is recorded as the row count.
		report.setAbsoluteRows(jasperPrint.getPages().size());
		report.setDataSet(dataSet);
		report.setLastSQLQuery(sql);
	}

	// The BIRT process returns the data set, and its SQL is read through a BirtDataSet cast.
	private void runBirtReport() throws Exception {
		report.setDataSet((DataSet)null);
		report.setLastSQLQuery(null);
		report.setLastQueryFilterString(null);
		report.setLastException(null);
		report.setLastRunInstance(null);

		DataSet dataSet = null;
		String sql = null;
		try {
			dataSet = MIBIRTProcess.runBIRTReport(report);
			if (dataSet != null) {
				sql = ((BirtDataSet)dataSet).getSql();
			}
		} catch (Exception e) {
			logger.error("Error generating BIRT Report: "+e, e);
			e.printStackTrace();
			report.setRunError(ReportWrapperBean.RunError.RUN_SQLERROR);
			report.setLastSQLQuery(sql);
			return;
		}


		report.setDataSet(dataSet);
		report.setLastSQLQuery(sql);
	}

	// SSRS data is fetched with the collected active filters. A failure sets RUN_SQLERROR without
	// keeping any query.
	private void runSsrsReport() throws Exception {
		report.setDataSet((DataSet)null);
		report.setLastSQLQuery(null);
		report.setLastQueryFilterString(null);
		report.setLastException(null);
		report.setLastRunInstance(null);

		SSRSDataSet dataSet = null;

		try {
			dataSet = (SSRSDataSet) MISSRSProcess.getSSRSReportData(context, activeFilters,true);
		} catch (Exception e) {
			logger.error("Error generating SSRS Report: "+e, e);
			e.printStackTrace();
			report.setRunError(ReportWrapperBean.RunError.RUN_SQLERROR);
			return;
		}

		report.setDataSet(dataSet);
	}

// --------------------------------------------------------- create instance and statistics after report ran --------------------------

	private void cacheResultSet() throws Exception {
		// Caching happens only when every gate passes: not BIRT or Jasper, the merge allowed it, a
		// data set exists, the report is OPEN, the role is MI, OPERATIONAL or KPI, the data set
		// allows caching, and the view has a non-zero cache period.
		if (birtReport || jasperReport) {
			return;
		}

		if (!canCacheResultSet) {
			return;
		}

		DataSet dataSet = report.getDataSet();
		if (dataSet == null) {
			return;
		}

		if (!openReport) {
			return;
		}

		if (!("MI".equals(reportHeader.getRoleCode()) || "OPERATIONAL".equals(reportHeader.getRoleCode()) || "KPI".equals(reportHeader.getRoleCode()))) {
			return;
		}

		if (!dataSet.canCacheDataSet()) {
			return;
		}

		String customRunValues = null;
		// Stored procedure results depend on the applied source filters and procedure filters, so
		// these go into custom run values stored with the entry.
		if(storedProcReport)
		{
			ArrayList sourcesApplied = (ArrayList)sourceFilterMap.get(report.getReportHeader().getReportId());
			customRunValues = MIReportGeneratorProcess.getCustomRunValues(report, sourcesApplied, storedProcFilters);
		}

		// Whether caching for this view is off or not
		if (report.getReportView() == null || report.getReportView().getDefaultCachePeriod() == null || Const.ZERO.equals(report.getReportView().getDefaultCachePeriod())) {
			return;
		}
		// The cache period is passed as an int taken from the view's default cache period.
		ReportDataCache.instance().putResult(sourceId, reportHeader.getReportId(), dataSet, customRunValues, report.getReportView().getDefaultCachePeriod().intValue()); // Caching
	}


	// Writes an instance row, plus one filter row per active filter and per source filter, and can
	// save the data as an XML document for version history. A failed gate returns quietly without
	// setting a run error.
	private void createReportInstance(int timeToRun, DBAction action) throws Exception {
		DataSet dataSet = report.getDataSet();

		if (birtReport) {
			return;
		}

		if (!context.isCreateInstance()) {
			return;
		}

		if (!openReport) {
			return;
		}

		// Drill-down, drill-anywhere and dynamic-filter runs write no instance, and neither do
		// data sets other than result set, Jasper or OLAP types.
		if (report.getDrillDownMap().size() > 0) {
			return;
		}

		if (report.getDrillAnywhereObject() != null) {
			return;
		}

		if (dynamicFilters) {
			return;
		}

		if (!(dataSet instanceof ResultSetDataSet || dataSet instanceof JasperDataSet || dataSet instanceof OlapDataSet)) {
			return;
		}
		boolean isKPIvalues = "KPI".equals(report.getReportHeader().getRoleCode());
		boolean createReportInstance = true;
		OrgCache cache = OrgCache.getInstance();
		// CREATEREPORTINSTANCES is read for the primary org, and a missing value means create. KPI
		// reports still get an instance when it is false.
		String orgParm = cache.getOrgParm(context.getIpPrimaryOrg(), "CREATEREPORTINSTANCES");
		if (orgParm != null) {
			createReportInstance = new Boolean(orgParm).booleanValue();
		}
		if (createReportInstance || isKPIvalues) {
			// do create the report instance
		}
		else {
			return;
		}

		ReportInstanceManager instanceMgr = new ReportInstanceManager();
		ReportInstanceFilterManager filterMgr = new ReportInstanceFilterManager();
		// All instance timestamps are taken in GMT.
		GregorianCalendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

		ReportInstanceBean instance = new ReportInstanceBean();
		instance.setReportId(reportHeader.getReportId());

		ArrayList sourceFilterList = sourceFilterMap.get(reportHeader.getReportId());
		if (sourceFilterList == null) {
			sourceFilterList = new ArrayList();
		}

		// A person running with no prompt or source filters is filed under the header's org with
		// type ORGANISATION. Otherwise the person is recorded as the requestor.
		if ("PERSON".equals(context.getRequestorTypeCode())) {
			if (activeFilters.size() == 0 && sourceFilterList.size() == 0) {
				instance.setIpRequestor(reportHeader.getIpOrg());
				instance.setRequestTypeCode("ORGANISATION");
			} else {
				instance.setIpRequestor(context.getIpRequestor());
				instance.setRequestTypeCode("PERSON");
			}
		} else {
			instance.setIpRequestor(context.getIpRequestor());
			instance.setRequestTypeCode(context.getRequestorTypeCode());
		}
		instance.setReportGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(now));
		instance.setReportDate(i4DateTime.getAsSQLDate(now));
		instance.setReportTime(i4DateTime.getTimeInSeconds(now));
		instance.setReportStatusCode("OPEN");
		instance.setReportStatusText(null);

		if (dataSet instanceof ResultSetDataSet) {
			ResultSetDataSet resultSetDataSet = (ResultSetDataSet)dataSet;
			// SQL or MDX text is kept only when under 4096 characters; longer text is left null. A
			// row count is recorded only for result set data.
			if (resultSetDataSet.getSql() != null && resultSetDataSet.getSql().length() < 4096) {
				instance.setSQLText(resultSetDataSet.getSql());
			}

			instance.setRowsProcessed(new Integer(resultSetDataSet.getData().length));
		}
		else if (dataSet instanceof JasperDataSet) {
			JasperDataSet resultSetDataSet = (JasperDataSet)dataSet;
			if (resultSetDataSet.getSql() != null && resultSetDataSet.getSql().length() < 4096) {
				instance.setSQLText(resultSetDataSet.getSql());
			}
		}
		else if (dataSet instanceof OlapDataSet) {
			OlapDataSet olapDataSet = (OlapDataSet)dataSet;
			if (olapDataSet.getMdx() != null && olapDataSet.getMdx().length() < 4096) {
				instance.setSQLText(olapDataSet.getMdx());
			}
		}


		instance.setReportDuration(new Integer(timeToRun));
		// The id is taken from the sequence before the KPI text and filter rows are built, because
		// the filter rows carry it.
		instance.setReportInstanceId(SeqManager.getNextObjectiveId(action));

		if ("KPI".equals(reportHeader.getRoleCode())) {
			Map kpiParams = MIReportGeneratorProcess.getKpiParameters(report, context.getLanguageInfo());
			if (kpiParams == null) {
				logger.warn("Unable to get KPI parameters for report "+reportHeader.getReportId());
			} else {
				// KPI values are stored as pipe-separated key=value pairs in a fixed order, such
				// as actual=120|target=100|..., and a missing value leaves its slot empty.
				StringBuffer sb = new StringBuffer();
				Object value = null;
				sb.append("actual=");
				value = kpiParams.get("ACTUAL");
				if (value != null) {
					sb.append(value.toString());
				}
				sb.append("|");
				sb.append("target=");
				value = kpiParams.get("TARGET");
				if (value != null) {
					sb.append(value.toString());
				}
				sb.append("|");
				sb.append("variance=");
				value = kpiParams.get("VARIANCE");
				if (value != null) {
					sb.append(value.toString());
				}
				sb.append("|");
				sb.append("variancepct=");
				value = kpiParams.get("VARIANCEPCT");
				if (value != null) {
					sb.append(value.toString());
				}
				sb.append("|");
				sb.append("datevalue=");
				value = kpiParams.get("DATEVALUE");
				if (value != null) {
					sb.append(value.toString());
				}
				sb.append("|");
				sb.append("datefield=");
				value = kpiParams.get("DATEFIELD");
				if (value != null) {
					sb.append(value.toString());
				}
				sb.append("|");
				sb.append("prevactual=");
				value = kpiParams.get("PREVACTUAL");
				if (value != null) {
					sb.append(value.toString());
				}
				sb.append("|");
				sb.append("alertmin1=");
				value = kpiParams.get("ALERTMIN1");
				if (value != null) {
					sb.append(value.toString());
				}
				sb.append("|");
				sb.append("alertmax1=");
				value = kpiParams.get("ALERTMAX1");
				if (value != null) {
					sb.append(value.toString());
				}
				sb.append("|");
				sb.append("alertmin2=");
				value = kpiParams.get("ALERTMIN2");
				if (value != null) {
					sb.append(value.toString());
				}
				sb.append("|");
				sb.append("alertmax2=");
				value = kpiParams.get("ALERTMAX2");
				if (value != null) {
					sb.append(value.toString());
				}
				sb.append("|");
				sb.append("alertmin3=");
				value = kpiParams.get("ALERTMIN3");
				if (value != null) {
					sb.append(value.toString());
				}
				sb.append("|");
				sb.append("alertmax3=");
				value = kpiParams.get("ALERTMAX3");
				if (value != null) {
					sb.append(value.toString());
				}
				instance.setReportStatusText(sb.toString());
				instance.setTrendCode((String)kpiParams.get("TREND"));
				instance.setAlertCode((String)kpiParams.get("ALERT"));
				// Text over 8000 characters drops the KPI text, trend and alert, but the instance
				// itself is kept.
				if (instance.getReportStatusText().length() > 8000) {
					logger.warn("ReportStatusText too long.. not saving KPI data");
					instance.setReportStatusText(null);
					instance.setTrendCode(null);
					instance.setAlertCode(null);
				}
			}
		}

		ReportInstanceFilterBean instanceFilter = null;
		ArrayList filterList = new ArrayList();

		for (ReportFilterBean filter : activeFilters) {
			instanceFilter = new ReportInstanceFilterBean();
			instanceFilter.setInstanceId(instance.getReportInstanceId());
			instanceFilter.setFilterId(filter.getFilterId());
			instanceFilter.setValueDataOne(filter.getValueDataOne());
			instanceFilter.setValueDataTwo(filter.getValueDataTwo());
			// A filter value over 8000 characters stops the whole method before anything is
			// inserted.
			if (instanceFilter.getValueDataOne() != null && instanceFilter.getValueDataOne().length() > 8000) {
				logger.warn("ValueDataOne too long.. not creating ReportInstance record");
				return;
			}
			if (instanceFilter.getValueDataTwo() != null && instanceFilter.getValueDataTwo().length() > 8000) {
				logger.warn("ValueDataTwo too long.. not creating ReportInstance record");
				return;
			}
			filterList.add(instanceFilter);
		}

		// Source filter rows carry the internal reference type and id in the value fields, and no
		// filter id.
		for (ReportSourceFilterBean sourceFilterItem : (ArrayList<ReportSourceFilterBean>)sourceFilterList) {
			instanceFilter = new ReportInstanceFilterBean();
			instanceFilter.setInstanceId(instance.getReportInstanceId());
			instanceFilter.setValueDataOne(sourceFilterItem.getInternalRefType());
			instanceFilter.setValueDataTwo(sourceFilterItem.getInternalRefId());
			if (instanceFilter.getValueDataOne() != null && instanceFilter.getValueDataOne().length() > 8000) {
				logger.warn("ValueDataOne too long.. not creating ReportInstance record");
				return;
			}
			if (instanceFilter.getValueDataTwo() != null && instanceFilter.getValueDataTwo().length() > 8000) {
				logger.warn("ValueDataTwo too long.. not creating ReportInstance record");
				return;
			}
			filterList.add(instanceFilter);
		}

		// The instance is inserted before its filter rows.
		instanceMgr.insertReportInstance(action, instance);
		instance.resetEBChangeStat();
		for (ReportInstanceFilterBean filterItem : (ArrayList<ReportInstanceFilterBean>)filterList) {
			filterMgr.insertReportInstanceFilter(action, filterItem);
		}
		report.setLastRunInstance(instance);

		ExecutionQueueUtil.addAttribute(ExecutionQueueUtil.AttributeType.canCreateXML, false);

		// Forced saves skip the role, XML document and cacheability checks
		if ((forceSaveData || (("MI".equals(reportHeader.getRoleCode()) || "KPI".equals(reportHeader.getRoleCode())) && context.isCreateXMLDocument() && dataSet != null && dataSet.canCacheDataSet()))
				&& report.getCmb().getVersionHistoryRequiredFlag() != null && report.getCmb().getVersionHistoryRequiredFlag().booleanValue() == true) {
			String xmlStr = null;
			// Only result set and OLAP data are converted to XML. A Jasper data set ends the
			// method here, with the instance already written.
			if (dataSet instanceof ResultSetDataSet) {
				xmlStr = ((ResultSetDataSet)dataSet).toXml();
			} else if (dataSet instanceof OlapDataSet) {
				xmlStr = ((OlapDataSet)dataSet).toXml();
			} else {
				return;
			}
			// XML longer than the content management maximum size is not stored. The run gets a
			// warning and an XMLTOOBIG event records the sizes; a failure to create that event is
			// only logged.
			if (xmlStr.length() > report.getCmb().getMaxSize().intValue()) {
				report.addWarning(ReportWrapperBean.RunWarning.WARN_XMLTOOBIG);
				EventCreation eventCreator = (EventCreation)BOFinder.getInstance().find(EventCreation.class);
				EventBean event = new EventBean();
				event.setEventTypeCode("REPORT");
				event.setEventCode("XMLTOOBIG");
				event.setIpSource(context.getIpRequestor());
				event.setReferenceId(reportHeader.getReportId());
				event.setUnitId(reportHeader.getIpOrg());
				StringBuffer sb = new StringBuffer();
				sb.append("ContentManagementId=");
				sb.append(report.getCmb().getContentManagementId());
				sb.append(",MaxSize=");
				sb.append(report.getCmb().getMaxSize());
				sb.append(",XMLSize=");
				sb.append(xmlStr.length());
				event.setEventData(sb.toString());
				event.setContentId(reportHeader.getReportId());
				try {
					eventCreator.createEvent(action, event);
				} catch (Exception e) {
					logger.error(e, e);
				}
			} else {
				// Only a PERSON requestor is recorded as creator and modifier; otherwise those
				// stay null.
				Integer ipRequestor = null;
				if ("PERSON".equals(context.getRequestorTypeCode())) {
					ipRequestor = context.getIpRequestor();
				}
				FileUpload fileUpload = (FileUpload)BOFinder.getInstance().find(FileUpload.class);
				DocumentItemBean documentItem = new DocumentItemBean();
				documentItem.setDocumentTypeCode("REPORTXML");
				documentItem.setDocumentCode("XMLWRAPPER");
				documentItem.setMediaTypeCode("REPORTXML");
				documentItem.setStatusCode("OPEN");
				documentItem.setIpOrg(reportHeader.getIpOrg());
				documentItem.setSubjectTypeCode("REPORT");
				documentItem.setSubjectId(reportHeader.getReportId());
				documentItem.setIpCreator(ipRequestor);
				documentItem.setIpLastReviewer(ipRequestor);
				documentItem.setShortDescription(reportHeader.getReportName());
				documentItem.setDescription(reportHeader.getReportDescription());
				documentItem.setLocationCode("INTERNAL");
				documentItem.setSubjectAccessCode("GLOBAL");

				DocumentRevisionBean revision = new DocumentRevisionBean();
				revision.setRevisionStatusCode("OPEN");
				revision.setFileName(reportHeader.getReportName()+".xml");
				revision.setIpLastModifier(ipRequestor);
				revision.setModifyTypeCode("CREATE");
				revision.setPublishFlag(Boolean.TRUE);
				revision.setFileExtention("xml");
				VirtualFormFile formFile = new VirtualFormFile(xmlStr);
				formFile.setContentType("text/xml");
				formFile.setFileName(revision.getFileName());
				try {
					// After upload, the instance is linked to the new document and placed at the
					// front of the wrapper's instance list. An upload failure only adds a warning
					// and keeps the instance.
					fileUpload.uploadDocument(action, documentItem, revision, formFile);
					instance.setDocumentId(documentItem.getDocumentId());
					instanceMgr.updateReportInstance(action, instance);
					instance.resetEBChangeStat();
					report.getMiInstances().add(0, instance);
				} catch (Exception e) {
					logger.warn("Error uploading XML File: "+e, e);
					report.addWarning(ReportWrapperBean.RunWarning.WARN_XMLUPLOADERROR);
				}
			}
		}

	}

	private void updateReportStats2(int timeToRun, DBAction action) throws Exception {  // updates the hit count and run times of the report header
		if (context.getReportRunMode() == null) {
			return;
		}

		// CoDisplay falls through to default, so its runs are counted.
		switch (context.getReportRunMode()) { // do not log report stats for following evaluations
		case Layer:
		case EditReport:
		case EditReportDummyData:
			return;
		case CoDisplay:
		default:
		}

		OrgCache cache = OrgCache.getInstance();
		// DISABLEREPORTSTATS is read for the primary org, and only "true" turns statistics off.
		boolean disableReportStats = new Boolean(cache.getOrgParm(context.getIpPrimaryOrg(), "DISABLEREPORTSTATS")).booleanValue();
		if (disableReportStats) {
			return;
		}

		int hitCount = 0;
		if (reportHeader.getHitCount() != null) {
			hitCount = reportHeader.getHitCount().intValue();
		}
		int averageRunTime = 0;
		if (reportHeader.getAverageRunTime() != null) {
			averageRunTime = reportHeader.getAverageRunTime().intValue();
		}

		// Running mean in whole seconds. With 4 hits averaging 10 s and a 20 s run, the new
		// average is (40 + 20) / 5 = 12. Integer division truncates, so a 13 s run gives 53 / 5 =
		// 10.
		averageRunTime = (averageRunTime * hitCount + timeToRun)/(hitCount+1);
		hitCount = hitCount + 1;

		reportHeader.setHitCount(new Integer(hitCount));
		reportHeader.setAverageRunTime(new Integer(averageRunTime));
		reportHeader.setLastRunTime(new Integer(timeToRun));

		ReportHeaderManager mgr = new ReportHeaderManager();
		mgr.updateReportStats(action, reportHeader.getReportId(), hitCount, averageRunTime);
		// The header bean is updated as well, and its change status reset, so it matches what was
		// written.
		reportHeader.resetEBChangeStat();
	}


	// Writes a RPTRUN event, or DASHRUN in Dashboard mode. It is skipped when events are disabled
	// for the primary org, when the report is a sub-query, or when the mode is Layer, an edit mode
	// or Broadcast.
	private void createReportEvent(int timeToRun, DBAction action) throws Exception {
		OrgCache cache = OrgCache.getInstance();
		boolean disableReportEvents = new Boolean(cache.getOrgParm(context.getIpPrimaryOrg(), "DISABLEREPORTEVENTS")).booleanValue();
		if (disableReportEvents) {
			return;
		}

		if ("SUBQUERY".equals(report.getReportHeader().getRoleCode())) {
			return;
		}

		switch (context.getReportRunMode()) { // do not log report events for following evaluations
		case Layer:
		case EditReport:
		case EditReportDummyData:
		case Broadcast:
			return;
		case Report:
		case Dashboard:
		default:
		}

		// Record a report run event
		DataSet dataSet = report.getDataSet();

		Integer ipRequestor = null;
		if ("PERSON".equals(context.getRequestorTypeCode())) {
			ipRequestor = context.getIpRequestor();
		}
		Map parmMap = new HashMap();

		// The requestor id is sent even for non-person requestors. Run time in seconds and the row
		// count are stored as text.
		parmMap.put("requestortype", context.getRequestorTypeCode());
		parmMap.put("requestor", context.getIpRequestor());
		parmMap.put("timetorun", String.valueOf(timeToRun));
		parmMap.put("numrows", String.valueOf(countRows(dataSet)));
		parmMap.put("report", reportHeader.getReportId());

		String eventCode = "RPTRUN";
		if (context.getReportRunMode() == RunMode.Dashboard) {
			eventCode = "DASHRUN";
		}

        // The instance id is the context's run instance id when there is one; otherwise the last
        // bookmark id when set and non-zero; otherwise null.
        Integer instanceId = null;
        if (context.getRunInstance() != null) {
            instanceId = context.getRunInstance().getReportInstanceId();
        } else if (report.getLastRunBookmarkId() != null && !Const.ZERO.equals(report.getLastRunBookmarkId())) {
            instanceId = report.getLastRunBookmarkId();
        }

		MIReportProcess.createEvent(action, "REPORT", eventCode, parmMap, ipRequestor, instanceId, reportHeader.getIpOrg(), context.getRemoteHost(), reportHeader.getReportId());
	}

	// Counts rows only for result set data, unwrapping XML document and cache wrappers to their
	// original data set. A negative count, or any other type, gives 0.
	private int countRows(DataSet dataSet) {
		if (dataSet == null) { return 0; }
		if (dataSet instanceof ResultSetDataSet) {
			int numRows = ((ResultSetDataSet)dataSet).getNumRows();
			if (numRows < 0) {
				numRows = 0;
			}
			return numRows;
		}
		if (dataSet instanceof XmlDocDataSet) {
			return countRows(((XmlDocDataSet)dataSet).getOriginal());
		}
		if (dataSet instanceof CacheDataSet) {
			return countRows(((CacheDataSet)dataSet).getOriginal());
		}
		return 0;
	}

	private void runGisLayers() throws Exception { // determines if there are any layers on the collection of maps in the given report
		// Cleared first so layers from an earlier run never remain.
		report.setGisLayers(null);

		if (jasperReport || birtReport) {
			return;
		}

		// REPORT templates skip layers. Otherwise only GISMAP, GISBUBBLEMAP and GISHEATMAP charts
		// are collected.
		if ("REPORT".equals(report.getReportHeader().getReportTemplateCode())) {
			return;
		}

		boolean hasGisMap = false;
		List gisChartIds = new ArrayList();
		for (ChartObject chartObj : report.getReportDefinition().getChartObjects().values()) {
			if ("GISMAP".equals(chartObj.getChart().getChartType())) {
				hasGisMap = true;
				gisChartIds.add(chartObj.getChart().getChartId());
			} else if ("GISBUBBLEMAP".equals(chartObj.getChart().getChartType())) {
				hasGisMap = true;
				gisChartIds.add(chartObj.getChart().getChartId());
			} else if ("GISHEATMAP".equals(chartObj.getChart().getChartType())) {
				hasGisMap = true;
				gisChartIds.add(chartObj.getChart().getChartId());
			}
		}
		if (!hasGisMap) { // no map
			return;
		} else if (!runLayers) { // layers already run or not wanted
			return;
		}
		// Cleared before any work, so this runner runs layers at most once, even if an error ends
		// this method.
		runLayers = false;

		DBAction action = null;


		try {
			action = new DBAction("ReportRunner running GIS layers for report "+reportHeader.getReportId());
			ReportRunner childRunner = null;
			Integer gisChartId = null;
			int count = 0;
			ReportFormatBean formatBean = null;
			ReportFormatBean activeLayerBean = null;
			ReportFormatBean gisLayerBean = null;
			ArrayList childReports = new ArrayList();
			ReportImageItemBean gisImage = null;
			for (Object gisChartOb : gisChartIds) {
				gisChartId = (Integer)gisChartOb;
				// Layer slots are numbered from 1 for each chart and read until the first missing
				// GISLAYER format; a null or zero layer id only skips its own slot. For example,
				// with GISLAYER1 set to zero, GISLAYER2 set and GISLAYER3 absent, only slot 2 is
				// processed.
				count = 1;
				while (true) {
					formatBean = report.getReportFormat("CHART", null, "GISLAYER"+count, null, gisChartId);
					if (formatBean == null) { // no layer for this swap point
						break;
					}
					Integer layerId = formatBean.getFormatValue();
					if (layerId == null || Const.ZERO.equals(layerId)) { // layer disabled
						count++;
						continue;
					}
					// Check if it is a GIS WMS Layer
					activeLayerBean = report.getReportFormat("CHART", null, "GISWMSLAYER"+count, null, gisChartId);
					// A GISWMSLAYER format whose code parses as true makes the slot an image layer
					// from ImageCache. Otherwise the layer id names a report to load now and run
					// later.
					if (activeLayerBean == null || !Boolean.valueOf(activeLayerBean.getFormatCode()).booleanValue()) {
						ReportWrapperBean layerReportBean = new ReportWrapperBean();
						// A non-null result from loadReport is treated as an error, and the layer
						// is skipped with a warning.
						if (MIReportProcess.loadReport(action, layerId, layerReportBean) != null) {
							logger.warn("Error loading report");
						} else {
							childReports.add(layerReportBean);
							if ("GISMAP".equals(layerReportBean.getChartType(null))) {
								report.getGisLayers(gisChartId).add(new GISLayer(layerReportBean, GISLayer.LayerType.REPORTLAYER));
							} else if ("GISBUBBLEMAP".equals(layerReportBean.getChartType(null))) {
								report.getGisLayers(gisChartId).add(new GISLayer(layerReportBean, GISLayer.LayerType.REPORTBUBBLELAYER));
							} else if ("GISHEATMAP".equals(layerReportBean.getChartType(null))) {
								report.getGisLayers(gisChartId).add(new GISLayer(layerReportBean, GISLayer.LayerType.REPORTHEATLAYER));
							}

							// If this layer is not in our active layers list (and hence not clicked on by the user) check to see if it is on by default
							if (report.getDisplayLayers().get(layerReportBean.getReportHeader().getReportId()) == null) {
								// The GISSELECTDEFAULT format of the slot sets default visibility,
								// and only DESELECTED hides the layer.
								gisLayerBean = report.getReportFormat("CHART", null, "GISSELECTDEFAULT"+count, null, gisChartId);
								if (gisLayerBean == null || !"DESELECTED".equals(gisLayerBean.getFormatCode())) {
									report.getDisplayLayers().put(layerReportBean.getReportHeader().getReportId(), Boolean.TRUE);
								}
								else {
									report.getDisplayLayers().put(layerReportBean.getReportHeader().getReportId(), Boolean.FALSE);
								}
							}
						}
					} else {
						gisImage = ImageCache.getInstance().getImage(null, layerId);
						if (gisImage != null) {
							report.getGisLayers(gisChartId).add(new GISLayer(gisImage));

							// If this layer is not in our active layers list (and hence not clicked on by the user) check to see if it is on by default
							if (report.getDisplayLayers().get(layerId) == null) {
								gisLayerBean = report.getReportFormat("CHART", null, "GISSELECTDEFAULT"+count, null, gisChartId);
								if (gisLayerBean == null || !"DESELECTED".equals(gisLayerBean.getFormatCode())) {
									report.getDisplayLayers().put(gisImage.getImageId(), Boolean.TRUE);
								}
								else {
									report.getDisplayLayers().put(gisImage.getImageId(), Boolean.FALSE);
								}
							}
						}
					}

					count++;
				}
			}

			// The connection is committed and released before the child runs, which open their
			// own.
			action.commit();
			action.disconnect();
			action = null;

			for (Object childObj : childReports) {
				// Each layer report runs in Layer mode, with a context derived from this one and
				// runLayers false. Its result and any run error stay on its own wrapper.
				ReportContext childContext = new ReportContextNonSessionImpl(context, (ReportWrapperBean)childObj, RunMode.Layer);
				childRunner = new ReportRunner(childContext);
				childRunner.setRunLayers(false);
				childRunner.runReport();
			}
		} catch (Exception e) {
			logger.error("Error adding GIS layers"+e, e);
			e.printStackTrace();
			// Any exception while loading or running layers becomes RUN_SQLERROR on the main
			// report.
			report.setRunError(ReportWrapperBean.RunError.RUN_SQLERROR);
			return;
		} finally {
			try {
				if (action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error("Error: "+e, e);
			}
		}
	}


// ---------------------------------------------------------------- load annotations -----------------------------------------------------------------------

	private void loadDateAnnotations(DBAction action, ReportWrapperBean report) {
		// Annotations need the request registry's current session bean. Without one nothing is
		// loaded and no error is set.
		SessionBean sessionBean = i4RequestRegistry.getInstance().getCurrentSessionBean();
		if (sessionBean == null) {
			return; // no session to load date annotations for
		}
		MIReportProcess.loadDateAnnotations(action, report, sessionBean);
	}

	// ---------------------------------------------------------------- composite view cache and intersect process -----------------------------------------------------------------------
	private void checkCompositeView(DBAction action) throws Exception { // cache view related criteria check;  determines whether runtime warning or error should be logged based on the cache status
		ReportViewBean reportView = report.getReportView();
		if (reportView == null) {
			return;
		}
		// A view that is not COMPOSITE matters here only when ViewCache holds it. The cached
		// definition is then used and compositeView becomes true, while a COMPOSITE view leaves
		// compositeView false.
		if (!"COMPOSITE".equals(reportView.getViewTypeCode())) {
			ViewCache viewCache = ViewCache.getInstance();
			if (!viewCache.isViewCached(action, reportView.getViewId())) {
				return;
			}
			reportView = viewCache.getCachedView(action, reportView.getViewId());
			compositeView = true;
		}
		TaskScheduleManager taskMgr = new TaskScheduleManager();
		// Only the first COMPOSITEVIEW task schedule for the view id is used. When there is none,
		// nothing more is checked and cacheViewPopulated stays false.
		ArrayList eList = taskMgr.selectTaskSchedules(action, "COMPOSITEVIEW", "VIEWID", reportView.getViewId());
		if (eList.size() == 0) {
			return; // view is not set up to auto cache
		}
		TaskScheduleBean taskSchedule = (TaskScheduleBean)eList.get(0);
		TaskScheduler scheduler = TaskScheduler.getInstance();
		// With the scheduler disabled, cacheViewPopulated stays false, so source resolution keeps
		// the report's own source.
		if (scheduler.isDisabled()) {
			return; // scheduler for this server disabled
		}
		cacheViewPopulated = MIViewProcess.isCacheViewPopulated(report.getReportView().getViewId().intValue(), action);
		// An INTERSECT sub-query cannot be combined with a populated cached view, so the run stops
		// with RUN_INMEMORYINTERSECT.
		if (compositeView && cacheViewPopulated) {
			ArrayList subQueryList = report.getSubQueryList();
			ReportAssociateBean reportAssociate = null;
			for (int i = 0; i < subQueryList.size(); i++) {
				reportAssociate = (ReportAssociateBean)subQueryList.get(i);
				if ("INTERSECT".equals(reportAssociate.getPlacementCode())) {
					report.setRunError(ReportWrapperBean.RunError.RUN_INMEMORYINTERSECT);
					return;
				}
			}
		}
		// Population warnings are added only while compositeView is false, which means only for
		// COMPOSITE views. One is added while the task runs or is queued; another when the task
		// has never run, shown by a null or zero last run time.
		if (scheduler.isTaskRunning(taskSchedule) || scheduler.isTaskQueued(taskSchedule)) {
			if (!compositeView) {
				report.addWarning(ReportWrapperBean.RunWarning.WARN_VIEW_POPULATING);
			}
		} else {
			if (taskSchedule.getLastRunGMTDateTime() == null || taskSchedule.getLastRunGMTDateTime().compareTo(Const.BDZERO) == 0) {
				if (!compositeView) {
					report.addWarning(ReportWrapperBean.RunWarning.WARN_VIEW_NOT_POPULATED);
				}
			}
		}
	}

	// Hands out the context's connection context.
	public ConnectionContext getDbContext() {
		return context.getDbContext();
	}

	// Pushes parent data into co-displayed and tabbed child reports. For each field link, the
	// unique values of the parent column decide whether the child runs and with what filter value.
	private void applyCodisplayFilters() {

		ReportResultSet resultSet = report.getResultSet();
		// Jasper, BIRT and SSRS runs leave no result set, so nothing is pushed for them.
		if(null == resultSet) return;
		Object[][] data = resultSet.getRawData();

		SimpleValueMatcher matcher = new SimpleValueMatcher();

		for (ReportAssociateBean rab : report.getRabList()) {
			if ("CODISPLAY".equals(rab.getRltshpTypeCode()) || "TABBED".equals(rab.getRltshpTypeCode())) {
				for (ReportAssociateFieldBean rfb : rab.getReportAssociateFields()) {
					ReportWrapperBean childReport = report.getRelatedReports().get(rab.getChildReportId());
					// Links whose child report is not loaded, or whose parent field has no column
					// in the result, are skipped.
					if(null == childReport) continue;
					ReportFilterBean filter = childReport.getPromptFilter(rfb.getChildFilterId());

					int index = resultSet.getColumnForField(rfb.getParentFieldId());
					if(index < 0) continue;
					// For example, a parent column holding A, A, A yields the single unique value
					// A.
					List values = ResultUtil.getUniqueValues(data, index, matcher, true);

					if (values == null || values.isEmpty()) {
						// No parent values: stop the child run and ignore the filter unless it is mandatory
						childReport.setCodisplayStopRun(true);
						childReport.setDataSet((DataSet)null);
						// With a positive parent field id, a mandatory child filter blocks display
						// with RUN_NODISPLAY; otherwise the child filter is set to ignore.
						if (rfb.getParentFieldId() != null && rfb.getParentFieldId().intValue() > 0) {
							if (filter != null && filter.isMandatory(childReport.getFilterContext())) {
								logger.warn("Error checking parent data uniqueness for field "+rfb.getParentFieldId());
								childReport.setRunError(ReportWrapperBean.RunError.RUN_NODISPLAY);
								childReport.setDataSet((DataSet)null);
							} else if (filter != null) {
								filter.setIgnore(true);
							}
						} else if (filter != null) {
							filter.setIgnore(true);
						}
					} else if (values.size() != 1) { // parent values not unique, the child report is not displayed
						// When there is more than one value, the uniqueness warning is added once
						// for the parent. The child is stopped with RUN_NODISPLAY and its filter
						// ignored.
						logger.warn("Parent data not unique...   UniqueCount for "+rfb.getParentFieldId()+": "+values.size());
						if (values.size() > 1) {
							if (!report.hasWarning(ReportWrapperBean.RunWarning.WARN_CODISPLAY_UNIQUENESS)) {
								report.addWarning(ReportWrapperBean.RunWarning.WARN_CODISPLAY_UNIQUENESS);
							}
						}
						childReport.setRunError(ReportWrapperBean.RunError.RUN_NODISPLAY);
						childReport.setDataSet((DataSet)null);
						childReport.setCodisplayStopRun(true);
						if (filter != null) {
							filter.setIgnore(true);
						}
					} else {
						// With exactly one value, that value becomes the child filter's value one,
						// the child's error is cleared and the child may run. A null value or a
						// missing filter leaves the child unchanged.
						Object value = values.get(0);
						if (value != null && filter != null) {
							childReport.setCodisplayStopRun(false);
							childReport.setRunError(null);
							filter.setValueDataOne(value.toString());
							filter.setIgnore(false);
						}
					}
				}
			}
		}

	}
}
