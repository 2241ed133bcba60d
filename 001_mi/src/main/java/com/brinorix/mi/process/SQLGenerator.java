/*
 * Builds the query text for one report without running it. generateSQL sorts the report into a
 * family: BIRT, Jasper, SSRS, OLAP cube, MDX, stored procedure, third party or drag-drop SQL. It
 * then checks prompt filters, gathers access and source filters, opens the source connection that
 * family needs, picks a report instance and asks the matching generator for the text. Each step
 * reports failure by setting a RunError on the wrapper rather than throwing, and generateSQL
 * checks that error after every step and stops early. The private helpers read the family flags,
 * header and filter maps that earlier steps left in fields, so they only work in the order
 * generateSQL calls them.
 */
package com.brinorix.mi.process;

import com.brinorix.data.IpRltshpBean;
import com.brinorix.data.SessionBean;
import com.brinorix.manager.IpRltshpManager;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportSourceFilterBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.interfaces.ssrs.SSRSAction;
import com.brinorix.mi.olap.XMLAAction;
import com.brinorix.mi.process.ReportRunner.RunMode;
import com.brinorix.mi.util.PromptFilter;
import com.brinorix.mi.util.ReportLevelFilterContext;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.DocumentInputStream;
import com.brinorix.util.OrgCache;
import com.brinorix.util.ThirdPartyAction;
import com.brinorix.util.UtilString;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Holds the state of one run in its fields. One instance serves one generateSQL call at a time,
 * and values written by a call, such as reportInstance, stay in place for the next call.
 */
public class SQLGenerator {

    private static final Logger log = Logger.getLogger(SQLGenerator.class);
    
    /**
     * Identity of the requester. It is used as the partner for generated SQL only when personType
     * is "PERSON", and is also passed to source-filter lookups.
     */
    private Integer ipPerson = null;
    /**
     * Only "PERSON" may run reports that carry access filters; loadSourceFilters sets
     * RUN_REQUESTORACCESS for any other value.
     */
    private String personType = null;
    /**
     * When this differs from personSearchIpOrg, each connection branch translates the report's
     * source into the client's source through getClientSource. Both must be non-null, because they
     * are compared with equals.
     */
    private Integer ipOrg = null;
    private Integer personSearchIpOrg = null;
    /**
     * Resolved once in the constructor; it stays null if that lookup throws.
     */
    private String clientReferenceId = null;
    private boolean createInstance = true;
    private boolean createXMLDocument = true;
    private boolean forceRefresh = false;
    /**
     * When set, loadSourceFilters skips source filters, except for stored-procedure and drag-drop
     * SQL reports, which still get them.
     */
    private boolean disableSourceFilters = false;
    private boolean runLayers = true;

    private ReportWrapperBean reportWrapper = null;
    private ReportHeaderBean  reportHeader = null;
    /**
     * Id of the source actually connected. It can differ from the header's source id after client
     * or cached-view translation.
     */
    private Integer connectionSourceId = null;
    /**
     * Typed as Object because it holds a DBAction, XMLAAction, SSRSAction or ThirdPartyAction,
     * depending on the family flags. disconnectSource closes it on success, and the finally block
     * of generateSQL closes it on early exit.
     */
    private Object sourceConnection = null;
    
    /**
     * Chosen by findReportInstance and passed to the SQL and procedure generators; it may be null.
     */
    private ReportInstanceBean reportInstance = null;
    
    /**
     * Set at the start of each generateSQL call. generateReportSql tests them in a fixed order:
     * OLAP, Jasper, stored procedure, SSRS or BIRT, third party, MDX, then plain SQL. A report
     * with several flags takes the first match.
     */
    private boolean birtReport = false;
    private boolean jasperReport = false;
    private boolean ssrsReport = false;
    private boolean olapCubeReport = false;
    private boolean mdxReport = false;
private boolean storedProcedure = false;
private boolean thirdPartyReport = false;
private boolean dragDropSql = false;
    
    /**
     * Maps a report id, for the main report or a subquery, to its source filters.
     * loadSourceFilters always replaces it, so it is an empty map rather than null when no access
     * filters apply.
     */
    private java.util.Map<Integer, ArrayList<ReportSourceFilterBean>> sourceFiltersByReport = null;
    /**
     * Broadcast and Background modes open the source connection as a background connection.
     */
    private RunMode runMode = null;
    private String preferredLanguage = null;
    private boolean multiLanguage = false;

    /**
     * Both this and cacheViews must be true before initSourceConnection switches to the source id
     * of the cached view.
     */
    private boolean useCachedView = false;
    private boolean cacheViews = false;

    /**
     * Maps a report id to its parsed access-filter codes. loadAccessFilters must build it before
     * loadSourceFilters reads its size, or that call fails on null.
     */
    private java.util.Map<Integer, ArrayList<String>> accessFiltersByReport = null;

    // Collected Filters.
    private List<ReportFilterBean> resolvedFilters = null;

    //session for filter charts
    private SessionBean session = null;
    
    
    /**
     * Takes the person, organisation, search organisation and remote host from the session, with
     * personType fixed to "PERSON". Only this constructor keeps the session, which
     * arePromptFiltersComplete hands to getPromptFilters; the other constructor leaves it null.
     */
    public SQLGenerator(ReportWrapperBean reportWrapper, SessionBean session, RunMode runMode) {
        this(reportWrapper, session.getPrsnBean().getIpPerson(), "PERSON", session.getOrgBean().getIpOrg(), session.getPersonSearchIpOrg(), session.getRemoteHost(), runMode);
        this.session = session;
    }
    
    /**
     * A failure to resolve the client reference id is only logged, so construction always
     * completes.
     */
    public SQLGenerator(ReportWrapperBean reportWrapper, Integer ipPerson, String personType, Integer ipOrg, Integer personSearchIpOrg, String remoteHost, RunMode runMode) {
        
        this.reportWrapper = reportWrapper;
        this.ipPerson = ipPerson;
        this.personType = personType;
        this.ipOrg = ipOrg;
        this.personSearchIpOrg = personSearchIpOrg;
        try {
            this.clientReferenceId = MIReportProcess.getClientReferenceId(ipOrg, personSearchIpOrg);
        }
        catch (ActionErrorsException e) {
            log.error(e, e);
        }
        this.runMode = runMode;
    }
    
    public boolean isCreateInstance() {
        return createInstance;
    }
    
    public void setCreateInstance(boolean createInstance) {
        this.createInstance = createInstance;
    }
    
    public boolean isCreateXMLDocument() {
        return createXMLDocument;
    }
    
    public void setCreateXMLDocument(boolean createXMLDocument) {
        this.createXMLDocument = createXMLDocument;
    }
    
    public boolean isForceRefresh() {
        return forceRefresh;
    }
    
    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }
    
    
    public boolean isDisableSourceFilters() {
		return disableSourceFilters;
	}

	public void setDisableSourceFilters(boolean disableSourceFilters) {
		this.disableSourceFilters = disableSourceFilters;
	}

	public boolean isRunLayers() {
        return runLayers;
    }
    
    public void setRunLayers(boolean runLayers) {
        this.runLayers = runLayers;
    }
    

    /**
     * Returns the query text, or null when any step fails, in which case the caller reads
     * getRunError for the reason. For example, an incomplete required prompt sets
     * RUN_PROMPTFILTERS and returns null before any source connection is opened. SSRS and BIRT
     * reports also return null, but leave RUN_NOERROR. The argument replaces the wrapper given to
     * the constructor.
     */
    public String generateSQL(ReportWrapperBean reportWrapper) {
    	log.debug("Entering runReport()");
    	
        DBAction action = null;
        String sql = null;
        try {
            // Assigned first because every private helper reads the field, not the argument.
            this.reportWrapper = reportWrapper;

            // Shortcuts to save typing...
            reportHeader = reportWrapper.getReportHeader();

            boolean reviewMode = false;
            if ("OPEN".equals(reportHeader.getReportStatusCode())) {
                reviewMode = false;
            }
            // BIRT, Jasper, SSRS and MDX come from the action family code; the other flags come
            // from the wrapper itself.
            birtReport = "BIRT".equals(reportHeader.getActionFamilyCode());
            jasperReport = "JASPER".equals(reportHeader.getActionFamilyCode());
            ssrsReport = "SSRS".equals(reportHeader.getActionFamilyCode());
            mdxReport = "MDX".equals(reportHeader.getActionFamilyCode());
            olapCubeReport = reportWrapper.isOlapCubeReport();
            storedProcedure = reportWrapper.isStoredProcedure();
            dragDropSql = reportWrapper.isDragDropSql();
            thirdPartyReport = reportWrapper.isThirdParty();
            boolean useCache = reportWrapper.isDragDropSql();
            
            // Start with no error; the checks below may set an error condition.
            reportWrapper.setRunError(ReportWrapperBean.RunError.RUN_NOERROR);
            
            // Check for Google Mapping compatibility.
            if ("GMAP".equals(reportWrapper.getDefaultChartType()) || "GISGMAP".equals(reportWrapper.getDefaultChartType())) {
                // Only an organisation parameter that reads "false" after trimming, in any letter
                // case, blocks Google map charts; a null or any other value lets the run continue.
                // For example, " FALSE " sets RUN_GOOGLEDISABLED.
                String googleApis = OrgCache.getInstance().getOrgParm(personSearchIpOrg, "GOOGLEAPIS");
                if (googleApis != null && googleApis.trim().toLowerCase().equals("false")) {
                    reportWrapper.setRunError(ReportWrapperBean.RunError.RUN_GOOGLEDISABLED);
                    return sql;
                }
            }
            
            // Connection used for filter lookups and instance selection. It is also the parent
            // passed when a source connection is built.
            action = new DBAction();
 
            // Check that all prompt filters have been set.
            // No Point continuing if these checks have failed...
            log.debug("Checking Prompt Filters");
            // Prompt checks come first, so an incomplete prompt stops the run before any filter
            // lookup or connection is attempted.
            collectPromptFilters();
            if (reportWrapper.getRunError() != ReportWrapperBean.RunError.RUN_NOERROR)
                return sql;

            // Check for source filters. If present these must be set.
            log.debug("Checking Required Source Filters");
            // Must run before loadSourceFilters, which decides from this map whether to load
            // source filters at all.
            loadAccessFilters();
            if (reportWrapper.getRunError() != ReportWrapperBean.RunError.RUN_NOERROR)
                return sql;

            // Load source filters if all prompt filters have been set.
            log.debug("Loading Required Source Filters");
            loadSourceFilters(action);
            if (reportWrapper.getRunError() != ReportWrapperBean.RunError.RUN_NOERROR)
                return sql;
                
            // Get data source
            log.debug("Initialise Source Connection");
            // Opened after the filter checks so that a report failing them never opens a source
            // connection.
            initSourceConnection(action);
            if (reportWrapper.getRunError() != ReportWrapperBean.RunError.RUN_NOERROR)
                return sql;
            
            // Select ReportInstance.
            log.debug("Finding ReportInstance record");
            // Can throw ActionErrorsException when bookmark setup reports errors; the catch below
            // maps that to a run error.
            findReportInstance(action);
            if (reportWrapper.getRunError() != ReportWrapperBean.RunError.RUN_NOERROR)
                return sql;
            
            // Closed and nulled before generation so that the finally block does not close it
            // again; generateReportSql opens its own DBAction.
            action.disconnect();
            action = null;

            // Generate SQL
            sql = generateReportSql();
            
            // Reached only when no step failed. disconnectSource nulls sourceConnection, so the
            // finally block finds nothing left to close.
            disconnectSource();
        }
        catch (ActionErrorsException e) {
            // Keeps any more specific error already set, such as RUN_CONNECTIONERROR, and only
            // fills in RUN_OTHERERROR when none was set.
            if (reportWrapper.getRunError() == ReportWrapperBean.RunError.RUN_NOERROR)
                reportWrapper.setRunError(ReportWrapperBean.RunError.RUN_OTHERERROR);
            return null;
        }
        catch (OutOfMemoryError e) {
            // Caught on its own because OutOfMemoryError is an Error and would pass the Exception
            // handler below.
            reportWrapper.setRunError(ReportWrapperBean.RunError.RUN_OUTOFMEMORY);
            log.error("Error running report: " + e, e);
            e.printStackTrace();
            
            ActionErrors ae = new ActionErrors();
            ActionError err = new ActionError("error.process");
            ae.add(ActionErrors.GLOBAL_MESSAGE, err);
            return null;
        }
        catch (Exception e) {
            reportWrapper.setRunError(ReportWrapperBean.RunError.RUN_OTHERERROR);
            log.error("Error running report: " + e, e);
            e.printStackTrace();
            
            ActionErrors ae = new ActionErrors();
            ActionError err = new ActionError("error.process");
            ae.add(ActionErrors.GLOBAL_MESSAGE, err);
            return null;
        }
        finally {
            try {
                if (sourceConnection != null) {
                    // A source connection that is the same object as action is skipped so it is
                    // not closed twice. DBAction, XMLAAction, SSRSAction and ThirdPartyAction
                    // connections are closed here.
                    if ( sourceConnection instanceof DBAction && sourceConnection != action) {
                            ((DBAction)sourceConnection).disconnect();
                    }else if (sourceConnection instanceof XMLAAction) {
                            ((XMLAAction) sourceConnection).disconnect();
                    }else if (sourceConnection instanceof SSRSAction) {
                            ((SSRSAction) sourceConnection).disconnect();
                    }else if (sourceConnection instanceof ThirdPartyAction) {
                            ((ThirdPartyAction) sourceConnection).disconnect();
                    }
                }
            }
            catch (Exception e) {
                log.error("Error: " + e, e);
            }
            
            // On an early return the metadata connection is still open, so it is closed here.
            try {
                if (action != null)
                    action.disconnect();
            }
            catch (Exception e) {
                log.error("Error: " + e, e);
            }
        }
        
        log.debug("generateSQL() successfully completed");
        return sql;
    }
    
    
    /**
     * Sets sourceConnection and connectionSourceId for the report family, or sets
     * RUN_CONNECTIONERROR and leaves sourceConnection null. The OLAP/MDX, SSRS and third-party
     * branches first try the client's source when ipOrg and personSearchIpOrg differ, then fall
     * back to the wrapper's source.
     */
    private void initSourceConnection(DBAction action) throws Exception {
    	ReportViewSourceBean source = null;
        if (olapCubeReport || mdxReport) {   
            if (!ipOrg.equals(personSearchIpOrg)) {
                source = MIReportGeneratorProcess.getClientSource(personSearchIpOrg, reportHeader.getSourceId(), action);
            }
            
            if (source == null)
                source = reportWrapper.getSource();
                // The XMLAAction is built from the resolved source id, so a client source takes
                // effect here.
                sourceConnection = new XMLAAction(action, source.getSourceId(), "ReportRunner source connection for report " + reportHeader.getReportId());
                connectionSourceId = source.getSourceId();
        }
        else if (ssrsReport) {
            if (!ipOrg.equals(personSearchIpOrg)) {
                source = MIReportGeneratorProcess.getClientSource(personSearchIpOrg, reportHeader.getSourceId(), action);
            }
            
            if (source == null)
                source = reportWrapper.getSource();
            // Built from the header's source id, while connectionSourceId records the resolved
            // source's id.
            sourceConnection = new SSRSAction(reportHeader.getSourceId());
            connectionSourceId = source.getSourceId();
    	
        }
        else if (this.thirdPartyReport) {
            if (!ipOrg.equals(personSearchIpOrg)) {
                source = MIReportGeneratorProcess.getClientSource(personSearchIpOrg, reportHeader.getSourceId(), action);
            }
            
            if (source == null)
                source = reportWrapper.getSource();
            sourceConnection = new ThirdPartyAction(action, source.getSourceId(), "Get Source Connection", null);
            connectionSourceId = source.getSourceId();
        }
        else {
            // Plain SQL, stored-procedure and drag-drop reports start from the header's source and
            // may have it replaced by a cached-view source and then a client source.
            Integer sourceId = reportHeader.getSourceId();
            
            DBAction dbAction = null;
            
            if (useCachedView && cacheViews) {
                // Use the cached data source if necessary.
                ReportViewBean cachedView = ViewCache.getInstance().getCachedView(action, reportWrapper.getReportView().getViewId());
                if (cachedView != null)
                    sourceId = cachedView.getSourceId();
            }
            
            // Translate the current source to the client source.
            if (!ipOrg.equals(personSearchIpOrg)) {
                source = MIReportGeneratorProcess.getClientSource(personSearchIpOrg, sourceId, action);
                if (source != null)
                    sourceId = source.getSourceId();
            }
            OrgCache orgCache = OrgCache.getInstance();
            // Boolean.parseBoolean yields false for null, so an unset RETRYDATABASE means a single
            // attempt with no retry.
            boolean retryDatabase = Boolean.parseBoolean(orgCache.getOrgParm(Const.UNO, "RETRYDATABASE"));
            boolean background = false;
            
            // Broadcast and Background runs get a background connection; interactive modes do not.
            if (runMode == ReportRunner.RunMode.Broadcast || runMode == ReportRunner.RunMode.Background) {
                background = true;
            }
            
            // Report-from-report runs never use the retry loop; they always take the
            // single-attempt branch below.
            if (retryDatabase && !reportWrapper.isReportFromReport()) {
                // These defaults stay when a parameter is missing or unparsable; parsing null
                // throws, and that is caught and logged.
                int retryCount = 10;
                long retryWait = 5000;
                try {
                    retryCount = Integer.parseInt(orgCache.getOrgParm(Const.UNO, "RETRYDATABASECOUNT"));
                }
                catch (Exception e) {
                    log.error("Could not parse integer for database connection retry.");
                }
                try {
                    retryWait = Long.parseLong(orgCache.getOrgParm(Const.UNO, "RETRYDATABASEWAIT"));
                }
                catch (Exception e) {
                    log.error("Could not parse long for database connection retry wait period.");
                }
                
                boolean success = false;
                int attempts = 0;
                // Each pass opens a connection and tests it. A failure closes it, counts the
                // attempt and waits out the rest of the retry period. For example, with count 3
                // and wait 5000, an attempt that fails after 1200 ms sleeps 3800 ms, and the third
                // failure returns RUN_CONNECTIONERROR without sleeping. A count of zero or less
                // gives up after the first failure.
                while (!success) {
                    long start = System.currentTimeMillis();
                    
                    try {
                        dbAction = new DBAction(action, sourceId, "ReportRunner source connection for report " 
                                + reportHeader.getReportId(), background);
                        // Perform a simple test on the database connection.
                        dbAction.getJdbcConnection().getMetaData().getTables(null, null, null, null);
                        success = true;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        // Disconnect the database connection.
                        if (dbAction != null)
                            dbAction.disconnect();
                        attempts++;
                        
                        if (attempts >= retryCount) {
                            reportWrapper.setRunError(ReportWrapperBean.RunError.RUN_CONNECTIONERROR);
                            return;
                        }

                        // Wait for the rest of the retry period, less the time this attempt took.
                        long timetaken = System.currentTimeMillis() - start;
                        log.warn("**** Waiting for database to become available ****");
                        log.warn(" Waiting on attempt " + attempts + " of " + retryCount + ", for " + (retryWait - timetaken) + " milliseconds.");
                        // When an attempt took longer than retryWait the remainder is negative,
                        // and sleepMillis returns at once.
                        sleepMillis(retryWait - timetaken);
                    }
                }   
            }
            else {
                // Single attempt. A report-from-report run builds its connection from the parent
                // view; any failure sets RUN_CONNECTIONERROR and leaves dbAction null.
                try {
                    if (reportWrapper.isReportFromReport()) {
                        dbAction = ReportFromReportProcess.createReportBasedDBAction(reportWrapper.getReportView(), reportWrapper.getReportView().getParentViewId(), ipPerson, "PERSON", ipOrg, personSearchIpOrg, null, runMode, null);
                    }
                    else {
                        dbAction = new DBAction(action, sourceId, "ReportRunner source connection for report " 
                                + reportHeader.getReportId(), background);
                    }
                }
                catch (Exception e) {
                    reportWrapper.setRunError(ReportWrapperBean.RunError.RUN_CONNECTIONERROR);
                }
            }
            
            sourceConnection = dbAction;
            connectionSourceId = sourceId;
        }
    }
    
    /**
     * Thread.sleep throws IllegalArgumentException for negative values, so a negative remainder
     * returns without sleeping; zero sleeps for no time.
     */
    private void sleepMillis(long millis) throws Exception {
        if (millis < 0)
            return;
        Thread.sleep(millis);
    }
    
    
    
    /**
     * Dispatches on the family flags in a fixed order, using its own DBAction that the finally
     * block always closes, with errors swallowed. In the plain SQL branch a NumberFormatException
     * becomes RUN_FILTERDATA and any other failure RUN_SQLERROR. Failures in the other branches
     * become RUN_OTHERERROR. Either way the method returns whatever text was set before the
     * failure, usually null.
     */
    private String generateReportSql() throws Exception{
        String sql = null;
        DBAction dbAction = null;
        try {
            dbAction = new DBAction();

            if (olapCubeReport) {
                
                // The cast holds because initSourceConnection builds an XMLAAction whenever
                // olapCubeReport is set. The source filters come from the main report's entry and
                // are null when it has none.
                ReportMDXGenerator generator = new ReportMDXGenerator((XMLAAction)sourceConnection, reportWrapper, sourceFiltersByReport.get(reportWrapper.getReportHeader().getReportId()), ipOrg, ipPerson, clientReferenceId);
                sql = generator.generateReportQuery();
                
            }else if (jasperReport) {
                // Loads the Jasper design stored under the header's document id and returns the
                // query embedded in it, or null when the design has no query.
                InputStream in = new DocumentInputStream(dbAction, reportWrapper.getReportHeader().getXMLDocumentId());
                JasperDesign des = JRXmlLoader.load(in);
                des.setName(UtilString.formatForJavaName(des.getName()));
                if (des.getQuery() != null)
                    sql = des.getQuery().getText();
            }else if (storedProcedure) {
                // Stored procedures reach this branch only outside the OLAP, MDX, SSRS and
                // third-party families, so sourceConnection is a DBAction here.
                DBAction jdbc = (DBAction)sourceConnection;
                java.util.ArrayList<String> code = new java.util.ArrayList<String>();
                sql = MIReportGeneratorProcess.generateSqlProcedure(reportWrapper, dbAction, jdbc, code, reportInstance);
            }
            else if (ssrsReport || birtReport) {
                // SSRS and BIRT produce no query text, and no run error is set for them.
                sql = null;
            }else if (this.thirdPartyReport) {
                sql = MIReportGeneratorProcess.generateThirdPartySql(reportWrapper);
            }else if (mdxReport) {
                //get sql
                sql = reportWrapper.getReportHeader().getSQLText();
            }
            else {
                // Only a person requester becomes the partner passed to the SQL generator;
                // otherwise it stays null.
                Integer ipPartner = null;
                if ("PERSON".equals(personType))
                    ipPartner = ipPerson;
                
                java.util.ArrayList<String> code = new java.util.ArrayList<String>();
                DBAction jdbc = (DBAction) sourceConnection;
                
                try {
                    sql = MIReportGeneratorProcess.generateSql(ipOrg, this.clientReferenceId, ipPartner, reportWrapper, reportInstance, dbAction, jdbc, sourceFiltersByReport, code, runMode).getSql();
                }
                catch (NumberFormatException e) {
                    log.error("Error generating SQL for report: " + e, e);
                    reportWrapper.setRunError(ReportWrapperBean.RunError.RUN_FILTERDATA);
                }
                catch (Exception e) {
                    log.error("Error generating SQL for report: " + e, e);
                    reportWrapper.setRunError(ReportWrapperBean.RunError.RUN_SQLERROR);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            reportWrapper.setRunError(ReportWrapperBean.RunError.RUN_OTHERERROR);
        }
        finally {
            try {
                if (dbAction != null)
                    dbAction.disconnect();
            }
            catch (Exception e) {
            }
        }
        return sql;
        
    }

    
    /**
     * Chooses the cast from the same flags initSourceConnection used, so it matches the object
     * that was created. It expects sourceConnection to be non-null and sets it to null afterwards
     * so that the finally block in generateSQL skips it.
     */
    private void disconnectSource() throws Exception {
        if (olapCubeReport || mdxReport) {
            ((XMLAAction)sourceConnection).disconnect();
        }
        else if(ssrsReport) {
            ((SSRSAction)sourceConnection).disconnect();
        }
        else if(this.thirdPartyReport) {
            ((ThirdPartyAction)sourceConnection).disconnect();
        }
        else {
            ((DBAction)sourceConnection).disconnect();
        }
        sourceConnection = null;
    }
    
    public RunMode getRunMode() {
        return runMode;
    }

    public void setRunMode(RunMode runMode) {
        this.runMode = runMode;
    }

    public String getPreferredLanguage() {
        return preferredLanguage;
    }

    public void setPreferredLanguage(String preferredLanguage) {
        this.preferredLanguage = preferredLanguage;
    }

    public boolean isMultiLanguage() {
        return multiLanguage;
    }

    public void setMultiLanguage(boolean multiLanguage) {
        this.multiLanguage = multiLanguage;
    }

    /**
     * Loads source filters for the main report and each subquery that has access-filter codes. It
     * runs only when at least one report has access filters and source filters are not disabled;
     * the disable flag is ignored for stored-procedure and drag-drop SQL reports. A null result
     * from getSourceFiltersForReport ends loading without setting a run error here, and later
     * subqueries are then left without filters.
     */
    private void loadSourceFilters(DBAction action) throws Exception{
        sourceFiltersByReport = new java.util.HashMap<Integer, ArrayList<ReportSourceFilterBean>>();
        boolean doit = false;
        if (accessFiltersByReport.size() > 0) {
            doit = true;
        }

        if (this.disableSourceFilters && !this.storedProcedure && !this.dragDropSql) {
            doit = false;
        }

        if (doit) {
            if (!"PERSON".equals(personType)) {
                log.debug("This Report has an Access Filter and can only be run by system users.");
                reportWrapper.setRunError(ReportWrapperBean.RunError.RUN_REQUESTORACCESS);
                return;
            }
            
            {

                ArrayList<String> accessList = accessFiltersByReport.get(reportWrapper.getReportHeader().getReportId());
                ArrayList<ReportSourceFilterBean> sourceFilters = null;
                if (accessList != null && accessList.size() > 0) {
                    sourceFilters = MIReportProcess.getSourceFiltersForReport(action, reportWrapper, accessList, ipOrg, personSearchIpOrg, reportHeader, ipPerson);
                    if (sourceFilters == null) {//source not found
                        return;
                    }
                    else {
                        sourceFiltersByReport.put(reportWrapper.getReportHeader().getReportId(), sourceFilters);
                    }
                }
            }
            
            //get subqueries
            for (Iterator<ReportAssociateBean> iter = reportWrapper.getSubQueryList().iterator(); iter.hasNext();) {
                ReportAssociateBean association = iter.next();
                ReportWrapperBean reportWrapper = this.reportWrapper.getRelatedReports().get(association.getChildReportId());
                ArrayList<String> accessList = accessFiltersByReport.get(reportWrapper.getReportHeader().getReportId());
                ArrayList<ReportSourceFilterBean> sourceFilters;
                if (accessList != null && accessList.size() > 0) {
                    sourceFilters = MIReportProcess.getSourceFiltersForReport(action, reportWrapper, accessList, ipOrg, personSearchIpOrg, reportHeader, ipPerson);
                    if (sourceFilters == null)
                        return;
                    sourceFiltersByReport.put(reportWrapper.getReportHeader().getReportId(), sourceFilters);
                }
            }
        }
    }
    
    /**
     * Drag-drop SQL reports take the second value of every filter that has one that is not blank
     * as their access codes. For example, two filters with values "A" and "" give the list ["A"].
     * Other reports parse the AccessFilterCode of the main header and of each subquery header.
     * Reports with no codes get no entry, so later lookups return null for them.
     */
    private void loadAccessFilters() throws Exception{

        accessFiltersByReport = new java.util.HashMap<Integer,ArrayList<String>> ();

        if (this.dragDropSql) {
            List<String> filters = new ArrayList<String>();
            for (Iterator<ReportFilterBean> iter = reportWrapper.getFilters().values().iterator(); iter.hasNext();) {
                ReportFilterBean filter = iter.next();
                ReportFieldTemplateBean template = reportWrapper.getReportFieldTemplates().get(filter.getFieldTemplateId());
                if (filter.getValueDataTwo() != null && filter.getValueDataTwo().trim().length() > 0) {
                    filters.add(filter.getValueDataTwo());
                }
            }
            if (filters.size() > 0) {
                // The cast holds because filters was created as an ArrayList.
                accessFiltersByReport.put(reportWrapper.getReportHeader().getReportId(), (ArrayList<String>)filters);
            }
        } else {
            ReportWrapperBean wrapper = null;
            
            
            if (reportHeader.getAccessFilterCode() != null && reportHeader.getAccessFilterCode().trim().length() > 0) {  
               ArrayList<String> a = new ArrayList<String> ();
                java.util.List<String> strings = MIReportProcess.parseAccessFilterList(reportHeader.getAccessFilterCode());
                a.addAll(strings);
                accessFiltersByReport.put(reportHeader.getReportId(), a);
            }
            
            for (Iterator<ReportAssociateBean> iter = reportWrapper.getSubQueryList().iterator(); iter.hasNext();) {
                ReportAssociateBean association = iter.next();
                wrapper = reportWrapper.getRelatedReports().get(association.getChildReportId());

                if (wrapper.getReportHeader().getAccessFilterCode() != null && wrapper.getReportHeader().getAccessFilterCode().trim().length() > 0) {
                    ArrayList<String> a = new ArrayList<String> ();
                    java.util.List<String> strings = MIReportProcess.parseAccessFilterList(wrapper.getReportHeader().getAccessFilterCode());
                    a.addAll(strings);
                    accessFiltersByReport.put(wrapper.getReportHeader().getReportId(), a);
                }
            }
        }
    }
    
    
    
    /**
     * Builds a one-element CLIENTREFID source filter from the current relationship between ipOrg
     * as parent and personSearchIpOrg as child. The relationship type is ORGHIRCHY when the two
     * are equal and CUSTOMER otherwise. A null id or no relationship gives an empty list, and when
     * several relationships exist only the first is used.
     */
    private ArrayList<ReportSourceFilterBean> buildClientSourceFilters(DBAction action) throws Exception{
        if (ipOrg == null || personSearchIpOrg == null)
            return new ArrayList<ReportSourceFilterBean>();
        
        IpRltshpManager ipr = new IpRltshpManager();
        IpRltshpBean rltshp = new IpRltshpBean();
        rltshp.setIpParent(ipOrg);
        rltshp.setIpChild(personSearchIpOrg);
        if (ipOrg.equals(personSearchIpOrg)) {
            rltshp.setRltshpTypeCode("ORGHIRCHY");
        }else {
            rltshp.setRltshpTypeCode("CUSTOMER");
        }
        ArrayList<IpRltshpBean> list = ipr.selectCurrentIpRltshps(action, rltshp, true);
        
        if (list.size() == 0)
            return new ArrayList<ReportSourceFilterBean>();

        IpRltshpBean client = list.get(0);
        ReportSourceFilterBean filter = new ReportSourceFilterBean();
        filter.setInternalRefType("CLIENTREFID");
        filter.setInternalRefId(client.getInternalReferenceId());
        ArrayList<ReportSourceFilterBean> filters = new ArrayList<ReportSourceFilterBean>();
        filters.add(filter);
        return filters;
    }

    /**
     * A nextRunInstance that is non-null and not equal to Const.ZERO is first matched against the
     * wrapper's snapshots, which also sets up the bookmark. Otherwise it is loaded by id and
     * accepted only if it is a SNAPSHOT of this same report. Failing both, a report with no prompt
     * filters of either kind takes the matching MI instance or else the first one. A report with
     * prompt filters keeps whatever reportInstance already held.
     */
    private void findReportInstance(DBAction action) throws ActionErrorsException {

    	Integer nextSnapshot = reportWrapper.getNextRunInstance();

		if (nextSnapshot != null && !Const.ZERO.equals(nextSnapshot)) {
			
			for (ReportInstanceBean snapshot : reportWrapper.getSnapshots()) {
				if (nextSnapshot.equals(snapshot.getReportInstanceId())) {
					ActionErrors ae = BookmarkProcess.setupReportForBookmark(action, reportWrapper, nextSnapshot);
					if (ae != null) {
						// Bookmark setup errors are thrown instead of being set as a run error;
						// the catch in generateSQL turns them into RUN_OTHERERROR unless an error
						// is already set.
						throw new ActionErrorsException(ae);
					}
					reportInstance = snapshot;
					return;
				}
			}

			ReportInstanceBean snapshot = BookmarkProcess.loadBookmarkById(action, nextSnapshot);
			
			if (snapshot != null && "SNAPSHOT".equals(snapshot.getReportStatusCode()) 
					&& snapshot.getReportId().equals(reportWrapper.getReportHeader().getReportId())) {
				reportInstance = snapshot;
				return;
			}
		}

		if(!reportWrapper.hasPromptFilters() && !reportWrapper.hasParamPromptFilters()){	
			
			ReportInstanceBean instance = null;
			if (reportWrapper.getMiInstances().size() > 0) {

				// A nextSnapshot equal to Const.ZERO still reaches this search, and only a null
				// one skips it.
				if (nextSnapshot != null) {
					for (Iterator<ReportInstanceBean> iter = reportWrapper.getMiInstances().iterator(); iter.hasNext();) {
						ReportInstanceBean inst = iter.next();
						if (nextSnapshot.equals(inst.getReportInstanceId())) {
							instance = inst;
							break;
						}
					}
				}
						
				if (instance == null) {
					instance = reportWrapper.getMiInstances().get(0);
				}
			}

			reportInstance = instance;
		}
    }
    
    /**
     * Rebuilds resolvedFilters and sets RUN_PROMPTFILTERS at the first prompt that cannot be
     * resolved. Jasper, BIRT and SSRS reports check each filter's alternate prompt. Drag-drop SQL
     * checks each filter that is not an access filter against its field template. All other
     * reports defer to arePromptFiltersComplete and then take every prompt and parameter prompt
     * filter. Dashboard filters with a first value are appended in every case.
     */
    private void collectPromptFilters() throws Exception {
        resolvedFilters = new ArrayList<ReportFilterBean>();
        ReportLevelFilterContext context = new ReportLevelFilterContext(reportWrapper);

        //Check specified filters
        //get original ones saved against report
        java.util.Collection<String> filterIds = null;
        if (jasperReport) {
            filterIds = reportWrapper.getFilters().keySet(); 
            for(Iterator<String> iter = filterIds.iterator(); iter.hasNext();){
                String filterId = iter.next();
                ReportFilterBean filter = reportWrapper.getAltPromptFilter(filterId);
                // && binds tighter than ||, so a filter is accepted when it is non-null and either
                // not a user prompt or not incomplete. A null filter, or an incomplete user
                // prompt, stops the run.
                if (filter != null && !filter.isUserPrompt(null, context) || filter != null && !filter.isPromptIncomplete(null, context)) {
                    resolvedFilters.add(filter);
                }
                else {
                    log.debug("User prompt filters haven't been set");
                    reportWrapper.setRunError(ReportWrapperBean.RunError.RUN_PROMPTFILTERS);
                    return;
                }
            }
        }else if (birtReport) {
            filterIds = reportWrapper.getFilters().keySet(); 
            for(Iterator<String> iter = filterIds.iterator(); iter.hasNext();){
                String filterId = iter.next();
                ReportFilterBean filter = reportWrapper.getAltPromptFilter(filterId);
                if (filter != null && !filter.isUserPrompt(null, context) || filter != null && !filter.isPromptIncomplete(null, context)) {
                    resolvedFilters.add(filter);
                }
                else {
                    log.debug("User prompt filters haven't been set");
                    reportWrapper.setRunError(ReportWrapperBean.RunError.RUN_PROMPTFILTERS);
                    return;
                }
            }
        }else if (ssrsReport) {
            filterIds = reportWrapper.getFilters().keySet(); 
            for(Iterator<String> iter = filterIds.iterator(); iter.hasNext();){
                String filterId = iter.next();
                ReportFilterBean filter = reportWrapper.getAltPromptFilter(filterId);
                // SSRS also accepts a filter marked ignore, even when it is an incomplete user
                // prompt.
                if (filter != null && (!filter.isUserPrompt(null, context) || !filter.isPromptIncomplete(null, context)
                    || filter.isIgnore())) {
                    resolvedFilters.add(filter);
                }
                else {
                    log.debug("User prompt filters haven't been set");
                    reportWrapper.setRunError(ReportWrapperBean.RunError.RUN_PROMPTFILTERS);
                    return;
                }
            }
        } else if (this.dragDropSql) {
            ReportFilterBean filter = null;
            ReportFieldTemplateBean field = null;
            for (Iterator<ReportFilterBean> iter = reportWrapper.getFilters().values().iterator(); iter.hasNext();) {
                filter = iter.next();
                field = reportWrapper.getReportFieldTemplates().get(filter.getFieldTemplateId());
                if (!filter.isAccessFilter()) {
                    ReportFilterBean promptFilter = reportWrapper.getPromptFilter(filter.getFilterId());
                    if (promptFilter != null && !promptFilter.isUserPrompt(field, context) || promptFilter != null && !promptFilter.isPromptIncomplete(field, context)) {
                        resolvedFilters.add(promptFilter);
                    }
                    else {
                        log.debug("User prompt filters haven't been set");
                        reportWrapper.setRunError(ReportWrapperBean.RunError.RUN_PROMPTFILTERS);
                        return;
                    }
                }
            }   	
        } else {

            // A draft KPI report with prompt filters only gets a warning; the completeness check
            // below still decides whether it can run.
            if ("KPI".equals(reportWrapper.getReportHeader().getRoleCode()) 
            		&& reportWrapper.hasPromptFilters() 
            		&& "DRAFT".equals(reportWrapper.getReportHeader().getReportStatusCode())) {
            	
            	reportWrapper.addWarning(ReportWrapperBean.RunWarning.WARN_KPIPROMPTFILTERS);
            }
        	
            if (!arePromptFiltersComplete()) {
                log.debug("User prompt filters haven't been set");
                reportWrapper.setRunError(ReportWrapperBean.RunError.RUN_PROMPTFILTERS);
                return;
            }
            
            resolvedFilters.addAll(reportWrapper.getPromptFilters());
            resolvedFilters.addAll(reportWrapper.getParamPromptFilters());
        }

        // Each dashboard value array is read as first value, second value and unit code at
        // positions 0, 1 and 2, so it needs at least three elements. A filter with no entry, or
        // with a null first value, is left out; for example, no entry sets all three to null and
        // the filter is skipped.
        for(Iterator<ReportFilterBean> iter2 = reportWrapper.getDashFilters().values().iterator(); iter2.hasNext();){
            ReportFilterBean filtereditem = iter2.next().duplicate();

            String[] vals = reportWrapper.getDashFilterValues().get(filtereditem.getFilterId());
            if(vals==null){

                filtereditem.setValueDataOne(null);
                filtereditem.setValueDataTwo(null);
                filtereditem.setValueUnitCode(null);
            }
            else{
                filtereditem.setValueDataOne(vals[0]);
                filtereditem.setValueDataTwo(vals[1]);
                filtereditem.setValueUnitCode(vals[2]);
            }

            if(filtereditem.getValueDataOne() == null)
                continue;

            resolvedFilters.add(filtereditem);
        }
    }
    
    /**
     * Returns false as soon as a required prompt is incomplete, or a range prompt has exactly one
     * bound. Prompts left blank are marked ignore on the wrapper's filter, and that happens during
     * the loop, so filters seen before a failing one stay marked.
     */
    private boolean arePromptFiltersComplete() {
        List<PromptFilter> promptFilters = MIReportProcess.getPromptFilters(reportWrapper, session);
        ReportLevelFilterContext context = new ReportLevelFilterContext(reportWrapper);

        for (final PromptFilter promptFilter : promptFilters) {
            boolean required = (!promptFilter.canOmit());
            
            // Every prompt returned by getPromptFilters must have a matching filter here, since
            // the result is used without a null check.
            ReportFilterBean filter = reportWrapper.getPromptFilter(promptFilter.getFilterId());
            boolean promptIncomplete = filter.isPromptIncomplete(context);
            
            boolean ignorePrompt = true;
            // A list prompt counts as blank only when every element is null or whitespace; one
            // non-blank element keeps it.
            if (promptFilter.isList()) {
                String val;
                for (Iterator<String> i = filter.getListElements().iterator(); i.hasNext();) {
                    val = i.next();
                    if (val != null && val.trim().length() > 0) {
                        ignorePrompt = false;
                        break;
                    }
                }
            }
            else if (promptFilter.isBetween() && promptFilter.getDisplay() != PromptFilter.Display.NUMERIC_RANGE 
                && promptFilter.getDisplay() != PromptFilter.Display.PREDEF_DATE_DROPDOWN) {
                // For a between prompt, other than numeric range and predefined date dropdown,
                // both bounds blank means ignore, and exactly one blank fails. For example, "10"
                // with an empty second value returns false.
                boolean dataOneEmpty = (filter.getValueDataOne() == null || filter.getValueDataOne().trim().length() == 0);
                boolean dataTwoEmpty = (filter.getValueDataTwo() == null || filter.getValueDataTwo().trim().length() == 0);
                ignorePrompt = (dataOneEmpty && dataTwoEmpty);
                if (!ignorePrompt && (dataOneEmpty || dataTwoEmpty))
                    return false;
            }
            else {
                ignorePrompt = ((filter.getValueDataOne() == null || filter.getValueDataOne().trim().length() == 0)
                    && (filter.getValueDataTwo() == null || filter.getValueDataTwo().trim().length() == 0));
            }
            
            // Marking a prompt ignore is only reached when it is optional or complete, so a
            // required prompt that is still incomplete is never marked ignore.
            if (promptIncomplete && required)  {
                return false;
            }
            else if (ignorePrompt) {
                filter.setIgnore(true);
            }
        }
        
        return true;
    }
}
