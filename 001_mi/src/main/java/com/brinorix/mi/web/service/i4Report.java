package com.brinorix.mi.web.service;

import com.brinorix.util.Base64;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * This class represents a report, which can be configured via webservices.
 */
public class i4Report implements Serializable {
	
	/**
	 *  Specify organisation one as default
	 */
	private static final Integer PRIMARY_ORG = new Integer(1);

	/** Sorting is done in an ascending order*/
	public static final int SORT_ASCENDING = 0;
	/** Sorting is done in a descending order*/
	public static final int SORT_DESCENDING = 1;
	
	/**
	 * Name of the execution object for the report
	 */
	private String executionObject = null;
	/**
	 * Current sessionID
	 */
	private String sessionID = null;
	/**
	 * Flag for whether the report request returned an error
	 */
	boolean errors = false;

	/**
	 * Webservice user name/password
	 */
	private String webServiceUserId = null;
	private String webServiceUserPassword = null;
	private String webServiceUserClientReferenceId = null;
	
	/**
	 * Report user name/password for running the 
	 * report context into
	 */
	private String reportUserId = null;
	private String reportUserPassword = null;
	private String reportClientReferenceId = null;

	private String reportName = null;
	private String reportDescription = null;
	private Integer reportId = null;
	private String authoringMode = null;
	private String reportTemplate = null;
	private String dataOutput = null;
	private boolean dashboardEnabled = false;
	private String contentType = null;
	private String lastRunStatus = null;
	private BigDecimal lastRunTime = null;
	private Integer lastRunDuration = null;
	private String formatCode = null;
	private String reportStyle = null;
	private String requestStatus = null;
	private String[] messages = null;
	private ReportSchema[] columns = null;
	/**
	 * Set only by the schema constructors; a report built from a response alone has no client.
	 */
	private ReportServiceClient rsc = null;
	private ReportComment[] comments = null;
	private BreadCrumb[] breadcrumbs = null;
	private SeriesSelection[] seriesSelection = null;
	private TimeAggregationSelection[] timeAggregationSelection = null;
	private ReportTabSelection[] reportTabSelection = null;
	private ReportPageSelection[] reportPageSelection = null;
	private TimeSliderSelection[] timeSliderSelection = null;
	private SortableTableColumn[] sortableColumns = null;
	private GISMap [] gisMap = null;
    private GMap[] googleMaps = null;
	private RelatedReports relatedReports = null;
	/**
	 * Holds Base64 text as received; it is decoded only by render() and renderBinary().
	 */
	private String binaryData = null;
	/**
	 * Keyed by chart report index. Null until a response carries at least one chart.
	 */
	private HashMap charts = null;
	/**
	 * Keyed by binary object key. Null until a response carries at least one binary object.
	 */
	private HashMap blobs = null;
	
	/**
	 * Defaults are set by the schema constructor after the report id is known. They stay null for
	 * a report built from a response alone.
	 */
	private String imageURL = null;
	private String linkURL = null;
	private String binaryURL = null;
	
	private boolean showTitle = true;
	private boolean showLinks = true;
	private boolean showAlerts = true;
	private boolean showAlertImages = false;
	private boolean showAlertLegendTable = false;

	private boolean showCharts = true;
	private boolean showSort = true;
	private boolean singlePage = false;
	private boolean showDrillDownStack = true;
	private boolean showDrillThroughStack = true;
	private boolean showSeriesSelection = true;
	private boolean showTabs = true;
	private boolean showPageSelection = true;
	private boolean showTimeSlider = false;
	private boolean showTimeUnitSelection = true;
	private boolean showCoDisplay = true;
	private boolean gisNavigation = true;
	
	private boolean activeCharts = false; /// This property is set to true when active-charts are being run
	private boolean multiCharts = false; /// This property is set to true when batch running a list of reports as charts
	private String multiReportTag = null; // This is used when we want to render a list of reports in a single block
	private String linkFormatterClass = null; // This allows us to set the class used to format links
	
	private String dataFormatterType = null;; // This allows us to set the type used to format data
	
	private String languageCode = null;

	private int visibleColumns = 0;
	
	private String preReportRunFilter = null;
	
	/**
	 * Maps filter id to ReportFilter. Entries exist only for prompt filters found in the schema,
	 * and run() sends only those with a non-null value.
	 */
	private HashMap filters = new HashMap();
	private String imageType = null;
	private String subCategory = null;
	private String category = null;
	private String author = null;
	private Integer averageRunTime = null;
	private String tags = null;
	private String datasource = null;
	private String viewName = null;
	private String lastModifiedDate = null;
	/**
	 * Null means no sort has been reported. The getters turn it into -1.
	 */
	private Integer selectedSortColumn = null;
	private Integer selectedSortType = null;
	/**
	 * Starts at zero and is overwritten by each constructor from its response.
	 */
	private Integer reportUsage = new Integer(0);
	
	private String drillCode = null;
	
	private Boolean canDrill = Boolean.FALSE;
	private Boolean isPrivate = Boolean.FALSE;
	
	private boolean canUserSubscribe = false;
	
	private ScheduleRecord subscriptionSchedule;
	
	private Integer chartWidth = null;
	private Integer chartHeight = null;
	private Integer chartScale = null;
	private Boolean fitTableWidth = Boolean.FALSE;
	private Integer absoluteTableWidth = null;
	private String chartPlacementCode = null;
	
	/**
	 * This constructor is used to initialise a call to the webservice.
	 * 
	 * @param executionOb The String name of the execution object for this report or a 
	 * reportId can also be specified as a Integer
	 * @param rs The ReportServiceClient used to do the webservice request
	 * @param infoAdigeUserId The webservice user ID
	 * @param infoAdigeUserPassword The webservice user password
	 * @param localClientReferenceId the client reference of the webservice user
	 * @param reportUserId the user id to run the report context as; if null the webservice user is used
	 * @param reportUserPassword the password for the report user
	 * @param reportClientReferenceId the client reference of the report user
	 * @throws WebserviceException if an error occurs
	 */
	i4Report(Object executionOb, ReportServiceClient rs, String infoAdigeUserId, String infoAdigeUserPassword, String localClientReferenceId, String reportUserId, String reportUserPassword, String reportClientReferenceId) throws WebserviceException {
		// Passes no option, so no report options are sent with the schema request.
		this(executionOb,rs,infoAdigeUserId,infoAdigeUserPassword,localClientReferenceId,reportUserId,reportUserPassword,reportClientReferenceId,null);
	}
	
	/**
	 * This constructor is used to initialise a call to the webservice using the
	 * username and client reference of the ReportServiceClient.
	 * 
	 * @param executionOb The String name of the execution object for this report
	 * @param rs The ReportServiceClient used to do the webservice request
	 * @param password The password of the ReportServiceClient user
	 * @throws WebserviceException if an error occurs
	 */
	i4Report(String executionOb, ReportServiceClient rs, String password) throws WebserviceException {
		// The client's own user name and client reference are used. With no report user, the
		// report runs under those same credentials.
		this(executionOb,rs,rs.getUsername(),password,rs.getClientReferenceId(),null,null,null);
	}
	
	
	/**
	 * This constructor is used to initialise a call to the webservice.
	 * 
	 * @param executionOb The String name of the execution object for this report or a 
	 * reportId can also be specified as a Integer
	 * @param rs The ReportServiceClient used to do the webservice request
	 * @param infoAdigeUserId The webservice user ID
	 * @param infoAdigeUserPassword The webservice user password
	 * @param localClientReferenceId the client reference of the webservice user
	 * @param reportUserId the user id to run the report context as; if null the webservice user is used
	 * @param reportUserPassword the password for the report user
	 * @param reportClientReferenceId the client reference of the report user
	 * @param option The option can be "INCLUDEDELETED"
	 * @throws WebserviceException if an error occurs
	 */
	i4Report(Object executionOb, ReportServiceClient rs, String infoAdigeUserId, String infoAdigeUserPassword, String localClientReferenceId, String reportUserId, String reportUserPassword, String reportClientReferenceId, String option) throws WebserviceException {
		// Building the object sends a SCHEMA request at once, so construction needs a working
		// client and can fail with a WebserviceException.
		this.rsc = rs; 

		// A String selects the report by execution object name and an Integer selects it by report
		// id. Any other type, or null, leaves both unset, so the schema request carries neither.
		if(executionOb instanceof String){
			this.executionObject = (String)executionOb;
			this.reportId = null;
		}else if(executionOb instanceof Integer){
			this.executionObject = null;
			this.reportId = (Integer)executionOb;
		}

		this.webServiceUserId = infoAdigeUserId;
		this.webServiceUserPassword = infoAdigeUserPassword;
		this.webServiceUserClientReferenceId = localClientReferenceId;

		// If the reportUserId is null re-direct the object to use the webserver user
		if(reportUserId == null){
			// use webserver credentials
			this.reportUserId      = infoAdigeUserId;
			// With no report user id, all three report credentials come from the webservice user.
			// A report password or client reference passed with a null report user id is ignored.
			this.reportUserPassword = infoAdigeUserPassword;
			this.reportClientReferenceId = localClientReferenceId;
		}else{
			// use the specific report account details
			this.reportUserId      = reportUserId;
			this.reportUserPassword = reportUserPassword;
			this.reportClientReferenceId = reportClientReferenceId;
		}
		
		// This defaults the languageCode from the client's current response
		this.languageCode = rs.getRsr().getLanguageCode();

		// The language code taken from the client's current response is set on this object before
		// the request is built, so the schema request carries it.
		ReportServiceRequest request = new ReportServiceRequest();
		ReportServiceResponse response = new ReportServiceResponse();
		request.setLoginId(this.webServiceUserId);
		request.setPassword(this.webServiceUserPassword);
		request.setOrgId(PRIMARY_ORG);
		request.setReportRequest("SCHEMA");
		request.setObjectName(executionObject);
		request.setReportId(reportId);
		request.setOrgRef(this.webServiceUserClientReferenceId);
		request.setReportUserId(this.reportUserId);
		request.setReportUserPassword(this.reportUserPassword);
		request.setReportClientReferenceId(this.reportClientReferenceId);
		// sessionID is still null here, so the schema request is sent without a session. The
		// session id taken from its response further down is the one every later request on this
		// object sends.
		request.setSessionId(this.sessionID);
		request.setLanguageCode(this.languageCode);
		
		// Only the exact text "INCLUDEDELETED" is forwarded as a report option. Any other option
		// value is dropped without an error.
		if(option!=null){
			if("INCLUDEDELETED".equals(option)){
				// Include deleted objects
				String [] options = new String[1];
				options[0] = option; 
				request.setReportOptions(options);
			}
		}

		response = this.rsc.doWebServicesRequest(request);

		// A non-zero error code aborts construction with that code before any schema field is
		// read, so no half-filled object is returned.
		if(response.getErrorCode() != null && response.getErrorCode().intValue() != 0){
			// Trigger an error because this webservice request has generated an error code
			throw new WebserviceException(response.getErrorCode().intValue());
		}else{
			// The visible column count restarts at zero. It counts only columns whose hidden flag
			// is present and false, so a column with no hidden flag is not counted.
			this.columns = response.getColumns();
			this.visibleColumns = 0;
			if(this.columns.length > 0){
				for(int i = 0; i < this.columns.length; i++){
					ReportSchema rsch = this.columns[i];
					if(rsch.getHidden()!=null){
						if(!rsch.getHidden().booleanValue()){
							this.visibleColumns++;
						}
					}
					
					// Only columns that carry a filter id and are marked as prompts get an entry
					// in the filter map, keyed by filter id and with a null value. setFilterById
					// and setFilterOmittedById look up these entries, so a filter id not
					// registered here can never be set. If two prompt columns share a filter id,
					// the later column's entry replaces the earlier one.
					if(rsch.getFilterId()!=null){
						if(rsch.getPrompt()){
							ReportFilter rf = new ReportFilter();
							rf.setFilterId(rsch.getFilterId()); 
							rf.setDataValue(null);
							filters.put(rsch.getFilterId(),rf);
						}
					}

				}
			}

			this.reportName = response.getReportName();
			// The report id is overwritten with the id the server returns. An object built from an
			// execution object name therefore sends the numeric id on every later request, while
			// executionObject keeps the name.
			this.reportId = response.getReportId();
			this.contentType = response.getContentType();
			this.lastRunStatus = response.getLastRunStatus();
			this.lastRunTime = response.getLastRunTime();
			this.lastRunDuration = response.getLastRunDuration();
			this.formatCode = response.getFormatCode();
			this.requestStatus = response.getStatusCode();
			this.sessionID = response.getSessionId();
			this.averageRunTime = response.getAverageRunTime();
			this.author = response.getAuthor();
			this.category = response.getCategory();
			this.subCategory = response.getSubCategory();
			this.reportDescription = response.getReportDescription();
			this.breadcrumbs = response.getBreadcrumbs();
			this.seriesSelection = response.getSeriesSelection();
			this.timeAggregationSelection = response.getTimeAggregationSelection();
			this.reportTabSelection = response.getReportTabSelection();
			this.reportPageSelection = response.getReportPageSelection();
			this.timeSliderSelection = response.getTimeSliderSelection();
			this.sortableColumns = response.getSortableColumns();
			this.relatedReports = response.getRelatedReports();
			this.authoringMode = response.getAuthoringMode();
			this.dashboardEnabled = response.isDashboardEnabled();
			this.dataOutput = response.getDataOutput();
			this.reportTemplate = response.getReportTemplate();
			this.preReportRunFilter = response.getPreRunFilterString();
			this.subscriptionSchedule = response.getSchedule();

			// Set the default image, binary and link properties
			this.imageURL = "image.jsp?Id="+this.reportId+"##";
			this.binaryURL = "binary.jsp?Id=##";
			this.linkURL = "javascript:postCommand('##');";   

			this.messages = response.getMessages();
			this.tags = response.getTags();
			this.datasource = response.getDatasource();
			this.viewName = response.getViewName();
			this.lastModifiedDate = response.getLastModifiedDate();

			this.reportUsage = response.getReportUsage();
			
			this.drillCode = response.getDrillCode();
			this.canDrill = response.getCanDrill();
			
			this.isPrivate = response.isPrivate();

			this.canUserSubscribe = response.getCanSubscribeToReport();
			
		}

	}
	
	
	/**
	 * This constructor is used to create a report object from the results of a webservice 
	 * request. 
	 * 
	 * @param rs The ReportServiceResponse instance returned from a call to doWebServicesRequest
	 * @param hm This method uses the data in the ReportServiceResponse to populate a HashMap of ReportChart and
	 * ReportBinaryObject objects depending on the data in the response
	 */
	public i4Report(ReportServiceResponse rs, HashMap hm) throws WebserviceException {
		// We want to ensure that the hashmap is not null
		if(hm == null) throw new WebserviceException(-2);

		// A missing error code counts as success here. A non-zero one throws before any field is
		// copied, and a null map has already been refused with code -2.
		if(rs.getErrorCode()!= null){
			if(rs.getErrorCode().intValue() != 0){
				// Trigger an error because this webservice request has generated an error code
				throw new WebserviceException(rs.getErrorCode().intValue());
			}
		}

		// This object gets no client, credentials, columns or filters, only the response data.
		// Methods that send requests or walk the columns depend on fields that only the schema
		// constructor sets.
		this.reportName = rs.getReportName();
		this.reportId = rs.getReportId();

		this.contentType = rs.getContentType();
		this.lastRunStatus = rs.getLastRunStatus();
		this.lastRunTime = rs.getLastRunTime();
		this.lastRunDuration = rs.getLastRunDuration();
		this.formatCode = rs.getFormatCode();
		this.requestStatus = rs.getStatusCode();
		this.sessionID = rs.getSessionId();
		this.averageRunTime = rs.getAverageRunTime();
		this.author = rs.getAuthor();
		this.category = rs.getCategory();
		this.subCategory = rs.getSubCategory();
		this.reportDescription = rs.getReportDescription();
		this.breadcrumbs = rs.getBreadcrumbs();
		this.seriesSelection = rs.getSeriesSelection();
		this.timeAggregationSelection = rs.getTimeAggregationSelection();
		this.reportTabSelection = rs.getReportTabSelection();
		this.reportPageSelection = rs.getReportPageSelection();
		this.timeSliderSelection = rs.getTimeSliderSelection();
		this.sortableColumns = rs.getSortableColumns();
		this.relatedReports = rs.getRelatedReports();
		this.authoringMode = rs.getAuthoringMode();
		this.dashboardEnabled = rs.isDashboardEnabled();
		this.dataOutput = rs.getDataOutput();
		this.reportTemplate = rs.getReportTemplate();
		this.preReportRunFilter = rs.getPreRunFilterString();
		this.subscriptionSchedule = rs.getSchedule();
		
		this.contentType = rs.getContentType();
		this.lastRunStatus = rs.getLastRunStatus();
		this.lastRunTime = rs.getLastRunTime();
		this.lastRunDuration = rs.getLastRunDuration();
		this.formatCode = rs.getFormatCode();
		this.requestStatus = rs.getStatusCode();

		this.reportUsage = rs.getReportUsage();
		
		this.gisMap  = rs.getGisMap();
		this.googleMaps = rs.getGoogleMaps();
		
		this.canUserSubscribe = rs.getCanSubscribeToReport(); 

		// The binary data is kept as Base64 text. render() and renderBinary() decode it only when
		// asked.
		this.binaryData = rs.getBinaryData();

		// return the charts as a hashmap
		if(rs.getCharts()!=null){
			// Charts and blobs go into both this object's maps and the caller's map, keyed by
			// report index and by key. This object's maps stay null when the response carries
			// none.
			if(rs.getCharts().length > 0){
				this.charts = new HashMap();
				for(int i = 0; i < rs.getCharts().length; i++){
					ReportChart rc = rs.getCharts()[i];
					this.charts.put(rc.getReportIndex(),rc);
					if(hm!=null) hm.put(rc.getReportIndex(), rc);
				}
			}

		}
		
		// return any binary objects as a hashmap
		if(rs.getBinaryObjects()!=null){
			if(rs.getBinaryObjects().length>0){ 
				this.blobs = new HashMap();
				for(int i = 0; i < rs.getBinaryObjects().length; i++){
					ReportBinaryObject rbo = rs.getBinaryObjects()[i];
					this.blobs.put(rbo.getKey(),rbo);
					if(hm!=null) hm.put(rbo.getKey(), rbo);
				}
			}
		}

		this.reportStyle = rs.getReportStyle();
	}
	
	

	/**
	 * This method can be used to sort a table.
	 * @param columnIndex The column Index to sort by
	 * @param order The sorting order 
	 * @throws WebserviceException if an error occurs
	 */
	public void sortBy(int columnIndex,int order) throws WebserviceException {
		// Only a column index below the schema's column count sends a command. A larger index is
		// ignored without an error, and order is passed on unchecked. For report 42, column 2 and
		// SORT_DESCENDING the command is "SORT|42|2|1".
		if(columnIndex<this.columns.length){
			String command = "SORT|"+this.reportId+"|"+columnIndex+"|"+order;
			runCommand(command);
		}
	}
	

	/**
	 * This method is used to send an alteration command for this report,
	 * with its parts separated by | characters
	 * @param command the alteration command to run
	 * @throws WebserviceException if an error occurs
	 */
	public void runCommand(String command) throws WebserviceException {
		// Only the webservice user's credentials go with a command, and the report user fields are
		// not sent. The response is discarded, so a server error code is not raised here, and this
		// object's report data stays as it is until the next run().
		ReportServiceRequest newrequest = new ReportServiceRequest();
		newrequest.setLoginId(this.webServiceUserId);
		newrequest.setPassword(this.webServiceUserPassword);
		newrequest.setOrgRef(this.webServiceUserClientReferenceId);
		newrequest.setOrgId(PRIMARY_ORG);
		newrequest.setReportRequest("COMMAND");
		newrequest.setAlterationCommand(command);
		newrequest.setReportId(this.reportId);
		newrequest.setSessionId(this.sessionID);
		newrequest.setLanguageCode(languageCode);
		this.rsc.doWebServicesRequest(newrequest);
	}

	
	/**
	 * This method is used to retrieve the reportid of the report currently displayed by the user
	 * @throws WebserviceException if an error occurs
	 */
	public Integer getDisplayedReportId() throws WebserviceException {
		// The displayed report id is read from the response without checking its error code.
		// Report user credentials and the language code are not sent.
		ReportServiceRequest newrequest = new ReportServiceRequest();
		newrequest.setLoginId(this.webServiceUserId);
		newrequest.setPassword(this.webServiceUserPassword);
		newrequest.setOrgRef(this.webServiceUserClientReferenceId);
		newrequest.setOrgId(PRIMARY_ORG);
		newrequest.setReportRequest("GETDISPLAYEDREPORTID");
		newrequest.setReportId(this.reportId);
		newrequest.setSessionId(this.sessionID);
		ReportServiceResponse rsr = this.rsc.doWebServicesRequest(newrequest);
		
		return rsr.getDisplayedReportId();
	}

	
	/**
	 * This method run the report by creating a ReportServiceRequest and calling
	 * the report via webservices.  The response is then used 
	 * to populate the report object.
	 * @throws WebserviceException
	 */
	public void run() throws WebserviceException {
		// Runs with no caller map, as an "HTML" request, using this object's multiCharts flag.
		run(null);
	}
	/**
	 * This method run the report by creating a ReportServiceRequest and calling
	 * the report via webservices.  The response is then used 
	 * to populate the report object.
	 * @param hm a Hashmap which will be populated with the charts that are returned
	 * from the webservices
	 * @throws WebserviceException
	 */
	public void run(HashMap hm) throws WebserviceException {
		// Defaults the request type to "HTML".
		run(hm,"HTML");
	}
	
	/**
	 * This method run the report by creating a ReportServiceRequest and calling
	 * the report via webservices.  The response is then used 
	 * to populate the report object.
	 * @param hm a Hashmap which will be populated with the charts that are returned
	 * from the webservices
	 * @param requestType The type of request, e.g. HTML
	 *
	 * @throws WebserviceException
	 */
	public void run(HashMap hm, String requestType) throws WebserviceException {
		// The multi chart setting comes from the object's multiCharts flag unless the caller
		// passes one explicitly.
		run(hm, requestType, this.isMultiCharts());
	}
	
	/**
	 * This method run the report by creating a ReportServiceRequest and calling
	 * the report via webservices.  The response is then used 
	 * to populate the report object.
	 * @param hm a Hashmap which will be populated with the charts that are returned
	 * from the webservices
	 * @param requestType The type of request, e.g. HTML
	 * @param multiChartEnabled specifies whether multiple chart requests are allowed for the report
	 *
	 * @throws WebserviceException
	 */
	public void run(HashMap hm, String requestType, boolean multiChartEnabled) throws WebserviceException {

		// Every display setting currently held by this object is copied into the request, so
		// setters take effect only on the next call to this method.
		ReportServiceRequest newrequest = new ReportServiceRequest();
		ReportServiceResponse rs = new ReportServiceResponse();
		newrequest.setLoginId(this.webServiceUserId);
		newrequest.setPassword(this.webServiceUserPassword);
		newrequest.setOrgRef(this.webServiceUserClientReferenceId);	    
		newrequest.setReportUserId(this.reportUserId);
		newrequest.setReportUserPassword(this.reportUserPassword);
		newrequest.setReportClientReferenceId(this.reportClientReferenceId);	    
		newrequest.setSessionId(this.sessionID);
		newrequest.setMultiChartEnabled(multiChartEnabled);
		newrequest.setOrgId(PRIMARY_ORG);
		newrequest.setReportRequest(requestType);
		newrequest.setReportId(this.reportId);
		newrequest.setImageURL(this.imageURL);
		newrequest.setBinaryURL(this.binaryURL);

		newrequest.setShowTitle(this.showTitle);
		newrequest.setShowCharts(this.showCharts);
		newrequest.setShowLinks(this.showLinks);
		newrequest.setShowAlerts(this.showAlerts);
		newrequest.setShowAlertImages(this.showAlertImages);
		newrequest.setShowAlertLegendTable(showAlertLegendTable);
		newrequest.setShowSort(this.showSort);
		newrequest.setLinkURL(this.linkURL);
		newrequest.setImageType(this.imageType);
		newrequest.setSinglePage(this.singlePage);
		newrequest.setShowDrillDownStack(this.showDrillDownStack);
		newrequest.setShowDrillThroughStack(this.showDrillThroughStack);
		newrequest.setShowSeriesSelection(this.showSeriesSelection);
		newrequest.setShowTabs(this.showTabs);
		newrequest.setShowPageSelection(this.showPageSelection);
		newrequest.setShowTimeSlider(this.showTimeSlider);
		newrequest.setShowTimeUnitSelection(this.showTimeUnitSelection);
		newrequest.setShowCoDisplay(showCoDisplay);
		newrequest.setGisNavigation(this.gisNavigation);
		newrequest.setChartPlacementCode(this.chartPlacementCode);
		newrequest.setChartWidth(this.chartWidth);
		newrequest.setChartHeight(this.chartHeight);
		newrequest.setChartScale(this.chartScale);
		newrequest.setFitTableWidth(this.fitTableWidth);
		newrequest.setAbsoluteTableWidth(this.absoluteTableWidth);
		newrequest.setActiveCharts(this.activeCharts);
		newrequest.setMultiReportTag(this.multiReportTag);
		newrequest.setLinkFormatterClass(this.linkFormatterClass);
		newrequest.setLanguageCode(this.languageCode);
		newrequest.setDataFormattingOptionsType(this.dataFormatterType);
		
		Iterator it = this.filters.values().iterator();
		ArrayList list = new ArrayList();
		while(it.hasNext()){
			ReportFilter rf = (ReportFilter)it.next(); 
			// Only set a filter if it is not null 
			// null value filters have just been added by the schema routine in the constructor
			if(rf.getDataValue()!=null){
				list.add(rf);
			}
		}
		// When no filter has a value, setFilters is never called, which leaves the request's
		// filters unset rather than sending an empty array.
		if(list.size()>0){
			// This local array shadows the filters field; the filter map itself is not changed.
			ReportFilter [] filters = new ReportFilter[list.size()];
			list.toArray(filters);
			newrequest.setFilters(filters);
		}
		
		rs = this.rsc.doWebServicesRequest(newrequest);

		// A missing error code is treated like zero, as success. Any other code throws with that
		// value before any field of this object is updated.
		if(rs.getErrorCode()!= null){
			if(rs.getErrorCode().intValue() == 0){
			}else		
				throw new WebserviceException(rs.getErrorCode().intValue());
		}

		// Only run-related fields are refreshed from the response. Report name, columns, messages,
		// report id and session id keep their construction values, so every later request reuses
		// the session id from the schema request.
		this.contentType = rs.getContentType();    
		this.lastRunStatus = rs.getLastRunStatus();
		this.lastRunTime = rs.getLastRunTime();
		this.lastRunDuration = rs.getLastRunDuration();
		this.formatCode = rs.getFormatCode();
		this.requestStatus = rs.getStatusCode();

		this.breadcrumbs = rs.getBreadcrumbs();
		this.seriesSelection = rs.getSeriesSelection();
		this.timeAggregationSelection = rs.getTimeAggregationSelection();
		this.reportTabSelection = rs.getReportTabSelection();
		this.reportPageSelection = rs.getReportPageSelection();
		this.timeSliderSelection = rs.getTimeSliderSelection();
		this.sortableColumns = rs.getSortableColumns();
		this.selectedSortColumn = rs.getSelectedSortColumn();
		this.selectedSortType = rs.getSelectedSortOrder();
		this.relatedReports = rs.getRelatedReports();
		this.drillCode = rs.getDrillCode();
		this.canDrill = rs.getCanDrill();
		this.binaryData = rs.getBinaryData();

		this.gisMap  = rs.getGisMap();
		this.googleMaps = rs.getGoogleMaps();

        this.isPrivate = rs.isPrivate();


		// return the charts as a hashmap
		if(rs.getCharts()!=null){
			// The chart map is replaced only when the response holds at least one chart, so a run
			// that returns none leaves the previous run's charts in place. The caller's map is
			// never cleared. Across runs it keeps gathering entries, and a chart with the same
			// report index overwrites the earlier one.
			if(rs.getCharts().length > 0){
				this.charts = new HashMap();
				for(int i = 0; i < rs.getCharts().length; i++){
					ReportChart rc = rs.getCharts()[i];
					this.charts.put(rc.getReportIndex(),rc);
					if(hm!=null) hm.put(rc.getReportIndex(), rc);
				}
			}

		}
		// return any binary objects as a hashmap
		if(rs.getBinaryObjects()!=null){
			// Binary objects follow the same rule as charts. Blobs are written to the caller's map
			// after the charts, so a blob key equal to a chart's report index replaces that chart
			// there. this.charts and this.blobs keep the two apart.
			if(rs.getBinaryObjects().length > 0){
				this.blobs = new HashMap();
				for(int i = 0; i < rs.getBinaryObjects().length; i++){
					ReportBinaryObject rbo = rs.getBinaryObjects()[i];
					this.blobs.put(rbo.getKey(),rbo);
					if(hm!=null) hm.put(rbo.getKey(), rbo);
				}
			}
		}
        this.reportStyle = rs.getReportStyle();
        
	}

	
	/** This method retrieves all the comments associated with a report
	 * @return a boolean to indicate whether the request succeeded
	 */
	public boolean populateComments(){
		// Any exception, including one from the client call, is caught and reported only as false,
		// and the current comments are kept. The response's error code is not checked, so a
		// response without an exception counts as success.
		try{
			ReportServiceRequest newrequest = new ReportServiceRequest();
			ReportServiceResponse rs = new ReportServiceResponse();
			newrequest.setLoginId(this.webServiceUserId);
			newrequest.setPassword(this.webServiceUserPassword);
			newrequest.setOrgRef(this.webServiceUserClientReferenceId);
			newrequest.setReportUserId(this.reportUserId);
			newrequest.setReportUserPassword(this.reportUserPassword);
			newrequest.setReportClientReferenceId(this.reportClientReferenceId);	    
			newrequest.setSessionId(this.sessionID);
			newrequest.setOrgId(PRIMARY_ORG);
			newrequest.setReportRequest("GETCOMMENTS");
			newrequest.setReportId(this.reportId);
			rs = this.rsc.doWebServicesRequest(newrequest);
			this.comments = rs.getComments();
			return true;
		}catch(Exception we){
			return false;
		}
	}

	
	/** This method posts a comment for the report evaluated in this object
	 *
	 * @param parentCommentId The original parent comment Id (could be the root comment)
	 * @param commentText The comment text
	 * @return A boolean representing whether the request succeeded.
	 */
	public boolean postComment(Integer parentCommentId,String commentText){
		return postComment(parentCommentId,commentText,null);
	}
	
	
	/** This method posts a comment for the report evaluated in this object
	 *
	 * @param parentCommentId The original parent comment Id (could be the root comment)
	 * @param commentText The comment text
	 * @param authorId The author Id for the comment, only set if not null
	 * @return A boolean representing whether the request succeeded.
	 */
	public boolean postComment(Integer parentCommentId,String commentText, Integer authorId){
		try{
			ReportServiceRequest newrequest = new ReportServiceRequest();
			ReportServiceResponse rs = new ReportServiceResponse();
			newrequest.setLoginId(this.webServiceUserId);
			newrequest.setPassword(this.webServiceUserPassword);
			newrequest.setOrgRef(this.webServiceUserClientReferenceId);
			newrequest.setReportUserId(this.reportUserId);
			newrequest.setReportUserPassword(this.reportUserPassword);
			newrequest.setReportClientReferenceId(this.reportClientReferenceId);	    
			newrequest.setSessionId(this.sessionID);
			newrequest.setOrgId(PRIMARY_ORG);
			newrequest.setReportRequest("LEAVECOMMENT");
			newrequest.setReportId(this.reportId);

			ReportComment comment = new ReportComment();
			// The parent comment id is passed as given, and the author id is set only when one is
			// supplied.
			comment.setParentCommentId(parentCommentId);
			comment.setReportId(this.reportId);
			comment.setComment(commentText);
			if(authorId!=null){
				comment.setAuthorId(authorId);
			}
			newrequest.setReportComment(comment);
			rs = this.rsc.doWebServicesRequest(newrequest);
			// The cached comments are replaced with whatever the response carries.
			this.comments = rs.getComments();
			return true;
		}catch(Exception we){
			return false;
		}
	}

	
	/** This method retrieves the subscription schedule associated with a report
	 *
	 * @return a boolean to indicate whether the request succeeded
	 */
	public boolean populateSubscription(){
		// The response's error code is not checked. On an exception false is returned and the
		// cached schedule is kept.
		try{
			ReportServiceRequest newrequest = new ReportServiceRequest();
			ReportServiceResponse rs = new ReportServiceResponse();
			newrequest.setLoginId(this.webServiceUserId);
			newrequest.setPassword(this.webServiceUserPassword);
			newrequest.setOrgRef(this.webServiceUserClientReferenceId);
			newrequest.setReportUserId(this.reportUserId);
			newrequest.setReportUserPassword(this.reportUserPassword);
			newrequest.setReportClientReferenceId(this.reportClientReferenceId);	    
			newrequest.setSessionId(this.sessionID);
			newrequest.setOrgId(PRIMARY_ORG);
			newrequest.setReportRequest("SUBSCRIBEDETAILS");
			newrequest.setReportId(this.reportId);
			rs = this.rsc.doWebServicesRequest(newrequest);
			// The cached schedule is replaced with the one in the response, even when that is
			// null.
			this.subscriptionSchedule = rs.getSchedule();
			return true;
		}catch(Exception we){
			return false;
		}
	}


	/** This method removes a single comment.
	 * @param commentId The id of the comment to remove
	 * @return A boolean representing whether the underlying webservice raised an excepion.
	 */
	public boolean deleteComment(Integer commentId){
		try{
			ReportServiceRequest newrequest = new ReportServiceRequest();
			newrequest.setLoginId(this.webServiceUserId);
			newrequest.setPassword(this.webServiceUserPassword);
			newrequest.setOrgRef(this.webServiceUserClientReferenceId);
			newrequest.setReportUserId(this.reportUserId);
			newrequest.setReportUserPassword(this.reportUserPassword);
			newrequest.setReportClientReferenceId(this.reportClientReferenceId);	    
			newrequest.setSessionId(this.sessionID);
			newrequest.setOrgId(PRIMARY_ORG);
			newrequest.setReportRequest("DELETECOMMENT");
			newrequest.setReportId(this.reportId);

			// Only the comment id is set on the comment sent. The cached comments are not
			// refreshed; populateComments reloads them.
			ReportComment comment = new ReportComment();
			comment.setCommentId(commentId);
			newrequest.setReportComment(comment);
			this.rsc.doWebServicesRequest(newrequest);
			return true;
		}catch(Exception we){
			return false;
		}
	}
	

	/** This method will retrieve the values associated with a particular filter
	 * for this particular report.
	 * @param filterId The filterId to retrieve filter values for
	 * @return an ArrayList containing the values for the specified filterId
	 * or null if the method fails.
	 */
	public ArrayList retrieveFilterPromptValues(Integer filterId){
		// A null filterId, a failing call or a response without results all end in the catch
		// block, which returns null. A result array with no entries returns an empty list.
		ArrayList list = new ArrayList();
		try{
			ReportServiceRequest newrequest = new ReportServiceRequest();
			ReportServiceResponse rs = new ReportServiceResponse();
			newrequest.setLoginId(this.webServiceUserId);
			newrequest.setPassword(this.webServiceUserPassword);
			newrequest.setOrgRef(this.webServiceUserClientReferenceId);
			newrequest.setReportUserId(this.reportUserId);
			newrequest.setReportUserPassword(this.reportUserPassword);
			newrequest.setReportClientReferenceId(this.reportClientReferenceId);	    
			newrequest.setSessionId(this.sessionID);
			newrequest.setOrgId(PRIMARY_ORG);
			// The filter id travels as text in the object name field, so filter 7 is sent as "7".
			newrequest.setObjectName(filterId.toString());
			newrequest.setReportRequest("FILTEROPTIONS");
			newrequest.setReportId(this.reportId);
			newrequest.setLanguageCode(languageCode);	

			// Filters that already have a value go with the request, selected the same way as in
			// run().
			Iterator it = this.filters.values().iterator();
			ArrayList list1 = new ArrayList();
			while(it.hasNext()){
				ReportFilter rf = (ReportFilter)it.next(); 
				// Only set a filter if it is not null 
				// null value filters have just been added by the schema routine in the constructor
				if(rf.getDataValue()!=null){
					list1.add(rf);
				}
			}
			if(list1.size()>0){
				ReportFilter [] filters = new ReportFilter[list1.size()];
				list1.toArray(filters);
				newrequest.setFilters(filters);
			}
			rs = this.rsc.doWebServicesRequest(newrequest);

			// Values are returned in the order the response lists them, one per result.
			for(int i=0; i < rs.getResults().length; i++){
				list.add(rs.getResults()[i].getDataValue());
			}

		}catch(Exception we){
			we.printStackTrace();
			return null;
		}
		return list;
	}


	/**
	 * This utility method tells you whether the filter has any dependant child filters
	 * @param filterId the filterId of the filter
	 * @return a boolean to indicate whether the filter has any dependant children
	 */
	public boolean filterHasDependantChildren(Integer filterId){
		// A null or zero filter id never has children.
		if(filterId == null || filterId.intValue() == 0)
			return false;
		
		ReportSchema [] schemaList = null;
		// Only filters registered from prompt columns are searched, because getFilterSchema covers
		// only those.
		schemaList = this.getFilterSchema();
		if(schemaList == null){
			// we don't have any schema for filters, so by definition there are no child dependant filters
			return false;
		}else{
			// go through all the schema objects looking for a filter which has the current filterId as the parent filter
			for(int i = 0; i < schemaList.length; i++){
				if(filterId.equals(schemaList[i].getParentFilterId())){
					return true;
				}
			}
		}
		return false;
	}


	/** This method retrieves all the comments associated with a report and
	 * stores the response in the client
	 *
	 * @return a boolean to indicate whether the request succeeded
	 */
	public boolean populateDetails(){
		// Sends the same GETCOMMENTS request as populateComments. The full response is also handed
		// to the client with setRs, and failures are turned into false in the same way.
		try{
			ReportServiceRequest newrequest = new ReportServiceRequest();
			ReportServiceResponse rs = new ReportServiceResponse();
			newrequest.setLoginId(this.webServiceUserId);
			newrequest.setPassword(this.webServiceUserPassword);
			newrequest.setOrgRef(this.webServiceUserClientReferenceId);
			newrequest.setReportUserId(this.reportUserId);
			newrequest.setReportUserPassword(this.reportUserPassword);
			newrequest.setReportClientReferenceId(this.reportClientReferenceId);	    
			newrequest.setSessionId(this.sessionID);
			newrequest.setOrgId(PRIMARY_ORG);
			newrequest.setReportRequest("GETCOMMENTS");
			newrequest.setReportId(this.reportId);
			rs = this.rsc.doWebServicesRequest(newrequest);
			this.rsc.setRs(rs);
			this.comments = rs.getComments();
			return true;
		}catch(Exception we){
			return false;
		}
	}

	
	/**
	 * Subscribe to the report using the supplied schedules
	 * @param params the schedule parameters to use
	 * @return whether the subscription succeeded
	 */
    public boolean subscribeToReport(ScheduleRecord params){
        // The schedule is only sent; the cached subscriptionSchedule is not updated, so
        // populateSubscription reloads it. Any exception is turned into false.
        try{
	        ReportServiceRequest newrequest = new ReportServiceRequest();
	        newrequest.setLoginId(webServiceUserId);
	        newrequest.setPassword(webServiceUserPassword);
	        newrequest.setOrgRef(webServiceUserClientReferenceId);
	        newrequest.setReportUserId(reportUserId);
	        newrequest.setReportUserPassword(reportUserPassword);
	        newrequest.setReportClientReferenceId(reportClientReferenceId);	    
	        newrequest.setSessionId(sessionID);
	        newrequest.setReportRequest("SUBSCRIBE");
	        newrequest.setOrgId(PRIMARY_ORG);
	        newrequest.setReportId(reportId);
	        newrequest.setSchedule(params);
	        this.rsc.doWebServicesRequest(newrequest);
	        return true;
        }catch(Exception we){
            return false;
        }
	}
    
    
    /**
     * Unsubscribe a user from the report 
     * @return a boolean indicating whether the webservices request was a success or not.
     */
    public boolean unsubscribe(){	
        // Any exception is turned into false. The cached subscriptionSchedule is left as it was.
        try{
	        ReportServiceRequest newrequest = new ReportServiceRequest();
	        newrequest.setLoginId(webServiceUserId);
	        newrequest.setPassword(webServiceUserPassword);
	        newrequest.setOrgRef(webServiceUserClientReferenceId);
	        newrequest.setReportUserId(reportUserId);
	        newrequest.setReportUserPassword(reportUserPassword);
	        newrequest.setReportClientReferenceId(reportClientReferenceId);	    
	        newrequest.setSessionId(sessionID);
	        newrequest.setReportRequest("UNSUBSCRIBE");
	        newrequest.setOrgId(PRIMARY_ORG);
	        newrequest.setReportId(reportId);
	        this.rsc.doWebServicesRequest(newrequest);
	        return true;
        }catch(Exception we){
            return false;
        }
    }


	/**
	 * Distribute the report using the current format/filters to the list of distribution targets 
	 * provided
	 * @param distributionList The list of distribution targets
	 * @return a boolean indicating whether the service request returned succesfully
	 */
	public boolean distributeReport(String [] distributionList) throws WebserviceException {
		// Distribution goes through broadcastReport with no subject, no content, no alteration
		// command and the DISTRIBUTEINBOX request type.
		return broadcastReport(null,null,distributionList,null,"DISTRIBUTEINBOX");
	}


	/**
	 * Distribute the report using the current format/filters to the list of distribution targets 
	 * provided
	 * @param distributionList The list of distribution targets
	 * @param distributionText The distribution text
	 * @return a boolean indicating whether the service request returned succesfully
	 */
	public boolean distributeReport(String [] distributionList, String distributionText) throws WebserviceException {
		// The distribution text is passed as the broadcast content, which broadcastReport also
		// sends as the distribution text.
		return broadcastReport(null,distributionText,distributionList,null,"DISTRIBUTEINBOX");
	}





	
	/**
 	* This method triggers a email report broadcast to the webserver.
	* @param subject The e-mail subject line
	* @param content The e-mail content
	* @param distributionList The list of distribution targets
	* @param allowAnonymous sent as the alteration command of the request
	* @return a boolean indicating whether the service request returned succesfully
	* @throws WebserviceException
 	*/
	public boolean broadcastReport(String subject, String content, String [] distributionList, String allowAnonymous) throws WebserviceException {
		// E-mail broadcasts use the SENDTOEMAIL request type.
		return broadcastReport(subject,content,distributionList,allowAnonymous,"SENDTOEMAIL");
	}
	
	
	/**
 	* This method triggers a report broadcast of the given request type to the webserver.
	* @param subject The e-mail subject line
	* @param content The e-mail content
	* @param distributionList The list of distribution targets
	* @param allowAnonymous sent as the alteration command of the request
	* @param type The report request type
	* @return a boolean indicating whether the service request returned succesfully
	* @throws WebserviceException
 	*/
	public boolean broadcastReport(String subject, String content, String [] distributionList, String allowAnonymous, String type) throws WebserviceException {
		// Although the method declares WebserviceException, every exception is caught and turned
		// into false. True only means the call returned, and the response's error code is not
		// read.
		try{
			// Send the broadcast request
	        ReportServiceRequest newrequest = new ReportServiceRequest();
	        newrequest.setLoginId(webServiceUserId);
	        newrequest.setPassword(webServiceUserPassword);
	        newrequest.setOrgRef(webServiceUserClientReferenceId);
	        newrequest.setReportUserId(reportUserId);
	        newrequest.setReportUserPassword(reportUserPassword);
	        newrequest.setReportClientReferenceId(reportClientReferenceId);	    
	        newrequest.setSessionId(sessionID);
	        newrequest.setReportRequest(type);
	        newrequest.setOrgId(PRIMARY_ORG);
	        // allowAnonymous travels in the alteration command field.
	        newrequest.setAlterationCommand(allowAnonymous);
	        newrequest.setReportId(reportId);
	        newrequest.setReportBroadcastSubject(subject);
	        newrequest.setReportBroadcastContent(content);
	        newrequest.setDistributionText(content); // also used by DISTRIBUTEINBOX requests
	        // The distribution targets travel as the request's report options.
	        newrequest.setReportOptions(distributionList);
			newrequest.setLanguageCode(this.languageCode);
	        this.rsc.doWebServicesRequest(newrequest);
	        return true; // no errors were raised
		}catch(Exception we){
			return false;
		}
	}

	
    /**
     * This method returns the binary data assosiated with the latest response as a byte array
     * @return the binary data associated with the latest response as a Byte array.
     */
    public byte[] renderBinary(){
        // Returns null when no binary data has been received; otherwise the Base64 text is decoded
        // to bytes.
        if(binaryData!=null){
            byte [] bytes = Base64.decode(this.binaryData);
            return bytes;
        }else{
            return null;
        }
    }

	
    /**
     * This method returns the binary data from the latest request - this is
     * typically used for rendering the data after the report has been run.
     * @return the binary data associated with the report decoded as a UTF-8 String
     */
    public String render(){
    	// Unlike renderBinary, this returns a fixed text rather than null when no binary data has
    	// been received.
    	if(binaryData!=null){
    		return Base64.decodeToUTF8String(this.binaryData);
    	}else{
    		return "Report has not been run";
    	}
    }

	
    /**
     * This method returns the reportName associated with the report Object
     * @return the reportName associated with the report object from the report schema
     */
    public String getReportName() {
    	return reportName;
    }

    
    /**
     * This sets the reportName associated with the report object programatticly
     * @param string The name that the report should be labelled
     */
    public void setReportName(String string) {
        reportName = string;
    }

    
    /**
     * This method returns the reports content Type.
     * @return
     */
    public String getContentType() {
        return contentType;
    }

    
    /**
     * This method returns the execution object associated with this report
     * @return
     */
    public String getExecutionObject() {
        return executionObject;
    }

    
    /**
     * This method returns the formatCode associated with this report
     * @return
     */
    public String getFormatCode() {
        return formatCode;
    }

    
    /**
     * This method returns the last run duration of this report
     * @return
     */
    public Integer getLastRunDuration() {
        return lastRunDuration;
    }

    
    /**
     * This method returns the last run status of this report.
     * @return
     */
    public String getLastRunStatus() {
        return lastRunStatus;
    }

    
    /**
     * This method returns the time that the report was lastrun. 
     * @return
     */
    public BigDecimal getLastRunTime() {
        return lastRunTime;
    }

    
    /**
     * This method returns the port that this report is run against.
     * @return
     */
    public int getPort() {
        // The port comes from the client, so a report built from a response alone has none to
        // give.
        return this.rsc.getPort();
    }

    
    /**
     * This method returns the reportid of this report
     * @return
     */
    public Integer getReportId() {
        return reportId;
    }
    
    
    /**
     * This method returns the request status of the last webservices request associated with this report.
     * @return
     */
    public String getRequestStatus() {
        return requestStatus;
    }
    
    
    /**
     * This method returns the userId/username assosiated with this report instance.
     * @return
     */
    public String getUsername() {
        // Returns the client's user name. This can differ from the webservice or report user given
        // to the constructor.
        return this.rsc.getUsername();
    }

    
    /**
     * This method returns the webservices host used by this report instance to run the report.
     * @return
     */
    public String getWebServicesURL() {
        // The host comes from the client this report was built with.
        return this.rsc.getWebServicesHost();
    }
    
    /**
     * This method returns the messages if any triggered during any request to the report.
     * @return
     */
    public String[] getMessages() {
        return this.messages;
        }
    
    /**
     * This returns all the charts generated by this report for the last run. 
     * @return
     */
    public HashMap getCharts(){
        return this.charts;
    }
    

    /**
     * This returns all the binary blobs generated by this report for the last run. 
     * @return
     */
    public HashMap getBlobs(){
        return this.blobs;
    }

    
    public void setCharts(HashMap charts){
        // A later run that returns charts replaces this map, and a run without charts keeps it.
        this.charts = charts;
    }


    /**
     * Set the report Filter to value using the column name
     * @param columnDisplayName The Column name to set the filter for
     * @param value The data value to set the filter to
     * @return Return boolean to indicate whether the operation was successful
     */
    public boolean setFilter(String columnDisplayName, String value){
    	// Column names match exactly, including case. The first column with that name and a filter
    	// id decides the result. The method returns false if there is no such column or if its
    	// filter id was not registered as a prompt.
    	ReportFilter rf = null;
    	for(int i = 0; i < this.columns.length; i++){
    		ReportSchema c = this.columns[i];
    		if(columnDisplayName.equals(c.getColumnName())){
    			if(c.getFilterId()!=null){
    				return setFilterById(c.getFilterId(),value);
    			}
    		}
    	}
    	return false; // return false to indicate that the method did not succeed
    }

    
    /**
     * Set the report Filter to value using it's filter id 
     * @param filterId a valid filterId for your report
     * @param value The value to set the filter to
     * @return a boolean indicating whether the filter can be set
     */
    public boolean setFilterById(Integer filterId, String value){
    	// Only filter ids registered from prompt columns can be set. Setting a value clears the
    	// omitted flag, and a null value makes run() skip the filter again.
    	if(this.filters.containsKey(filterId)){
    		ReportFilter rf = (ReportFilter)this.filters.get(filterId);
			// if a value is set, we effectively are no longer omitting
			rf.setIsOmitted(Boolean.FALSE);
    		rf.setDataValue(value);
    		return true;
    	}else{
    		return false;
    	}
    }
    
    /**
     * Set the report Filter to omitted using it's filter id 
     * @param filterId a valid filterId for your report
     * @return a boolean indicating whether the filter can be set
     */
    public boolean setFilterOmittedById(Integer filterId){
    	if(this.filters.containsKey(filterId)){
    		ReportFilter rf = (ReportFilter)this.filters.get(filterId);
    		// An omitted filter gets an empty string rather than null because run() and
    		// retrieveFilterPromptValues() skip only filters whose value is null. The empty value
    		// keeps the filter in the next request, now with its omitted flag set.
    		rf.setDataValue("");
    		rf.setIsOmitted(Boolean.TRUE);
    		return true;
    	}else{
    		return false;
    	}
    }
    
    
    
	/**
	 * To return a filter value using the column name
	 * @param columnName The column name to retrieve the filter for
	 * @param value Not used
	 * @return The current filter value, or null if no filter is found
	 */
    public String getFilterValue(String columnName, String value){
    	// The value parameter is ignored. Null is returned both when the column has no filter and
    	// when its filter has no value yet.
    	ReportFilter rf = null;
    	ReportSchema c = null;
    	for(int i = 0; i < this.columns.length; i++){
    		c = this.columns[i];
			if(columnName.equals(c.getColumnName())){
    			if(c.getFilterId()!=null){
    				return this.getFilterValueById(c.getFilterId());
    			}
			}
    	}
    	return null; // return null to indicate that the method finds no filter
    }

    
    /**
     * This method returns a filter value using the filterId of the 
     * filter in question
     * @param filterId a valid filterId for the reports filter
     * @return A String indicating the current filter value or null if no 
     * filter has been specified.
     */
    public String getFilterValueById(Integer filterId){
    	// Null is returned both for an unknown filter id and for a registered filter whose value
    	// is still unset.
    	if(this.filters.containsKey(filterId)){
    		ReportFilter rf = (ReportFilter)this.filters.get(filterId);
    		return rf.getDataValue();
    	}else{
    		return null;
    	}
    }

    
    /**
     * This method returns the report column with the associated filterId
     * @param filterId
     * @return
     */
    public ReportSchema getFilterColumn(Integer filterId){
    	// filterId must not be null. The first column carrying that filter id is returned, or null
    	// if none does.
    	ReportSchema rfc = null;
    	for(int i = 0; i < this.columns.length; i++){
    		ReportSchema c = this.columns[i];
			if(filterId.equals(c.getFilterId())){
				rfc = c;
				break;
			}
    	}
    	return rfc;
    }
    
    
    /**
     * This method will return a list of filtered columns within this report.
     * @return an array of column names which this report has filters on
     */
    public String[] getFilterColumns(){
    	// Names follow the sorted order of getFilterSchema and cover only prompt filters.
    	ReportSchema [] filtCols = this.getFilterSchema();
    	String [] colNames = new String[filtCols.length];
    	for(int i = 0; i < filtCols.length; i++){
    		colNames[i] = filtCols[i].getColumnName();
    	}
    	return colNames;
    }

    
    /**
     * This method will return a list of filtered columns which apply
     * to the current report, this method can be used to 
     * parse the filters and set them to different values.
     * @return an array of filterid's which this report has filters
     */
    public Integer[] getFilterIds(){
    	// The ids come in HashMap key order, which is unspecified and may differ from the order of
    	// getFilterColumns.
    	Integer [] filtIds = new Integer[this.filters.size()];
    	this.filters.keySet().toArray(filtIds);
    	return filtIds;
    }
    
    
    /**
     * This method will return a list of filtered columns which apply to 
     * the current  report, this method can be used to parse the filters 
     * and set them to different values.
     * @return an array of filter schemas which apply to this report
     */
    public ReportSchema [] getFilterSchema(){
    	// Never returns null, only a possibly empty array. Filter ids with no matching column are
    	// skipped. Arrays.sort on objects uses their natural ordering, so ReportSchema must
    	// implement Comparable or sorting two or more entries throws ClassCastException.
    	ReportSchema [] filtSchema = null;
    	ReportSchema c = null;
   	
    	ArrayList al = new ArrayList();
        Integer i = null;
    	Set s = this.filters.keySet();
    	Iterator it = s.iterator();
    	while(it.hasNext()){
    		i = (Integer)it.next();
    		c = this.getFilterColumn(i);
    		if(c == null) continue;
    		al.add(c);
    	}
    	filtSchema = new ReportSchema[al.size()];
    	al.toArray(filtSchema);
    	Arrays.sort(filtSchema);
    	return filtSchema;
    }
    
    /**
     * This method will return the data type of a column in 
     * the current  report, this method can be used during
     * exports for example to determine how to display a specific column. 
     * @return the datatype for the specified column.
     */
    public String getColumnType(String  columnName){
    	// Names match case-insensitively by upper-casing both sides, so columnName must not be
    	// null. Null is returned when no column matches.
    	ReportSchema c = null;
    	for(int i = 0; i < this.columns.length; i++){
    		c = this.columns[i];
    		if(c.getColumnName().toUpperCase().equals(columnName.toUpperCase())){
    			return c.getDataType();
    		}
    	}
    	return null;
    }
    

    /**
     * This method will return the type of filter on the given column
     * of the current report.
     * @return the filter type, or null if the column has no filter
     */
    public String getFilterType(String  columnName){
    	ReportFilter rf = null;
    	ReportSchema c = null;
    	// Names match exactly, including case, unlike getColumnType and getColumnDisplayName.
    	for(int i = 0; i < this.columns.length; i++){
    		c = this.columns[i];
			if(columnName.equals(c.getColumnName())){
    			if(c.getFilterId()!=null){
    				return c.getFilterType();
    			}
			}
    	}
    	return null; // return null to indicate that the method finds no filter
    }
    
    
    /**
     * This method will return the type of the filter with the given
     * filter id in the current report.
     * @return the filter type, or null if there is no such filter
     */
    public String getFilterTypeById(Integer  filterId){
    	ReportSchema c = this.getFilterColumn(filterId);
    	if(c == null) return null; // return null to indicate that we dont have any filter for the specified filter id
    	return c.getFilterType();
    }

    
    /** This method will retrieve the display name for a particular column
     * @param columnName the columnName to return the display name for
     * @return the displayName of the column or null if the columnName is invalid.
     */
    public String getColumnDisplayName(String columnName){
    	// Names match ignoring case. The first matching column wins.
    	for(int i = 0; i < columns.length; i++){
    		if(columns[i].getColumnName().equalsIgnoreCase(columnName)){
    			return columns[i].getDisplayName();
    		}
    	}
    	return null;
    }
    
    
    /**
     * This method outputs the report object as a string
     * @return A String representing the Report Object 
     */
    public String toString(){
    	// 2000 is only the initial capacity, and the buffer grows as needed.
    	StringBuffer buf = new StringBuffer(2000);
    	buf.append("Report Name: ");
    	buf.append(this.reportName);
    	buf.append("\nReport Id: ");
    	buf.append(this.reportId);
    	buf.append("\nReport Format: ");
    	buf.append(this.formatCode);
    	buf.append("\nReport Content-Type: ");
    	buf.append(this.contentType);
    	buf.append("\nReport Execution Object Name: ");
    	buf.append(this.executionObject);
    	if(messages!=null){
    		for(int i = 0; i < messages.length; i++){
    			buf.append("\nMessage ");
    			buf.append(i);
    			buf.append(": ");
    			buf.append(messages[i]);
    		}
    	}
    	if(columns!=null){
    		for(int i = 0; i < columns.length; i++){
    			buf.append("\nColumn ");
    			buf.append(i);
    			buf.append(": ");
    			buf.append(columns[i].toString());
    		}
    	}
    	buf.append( "\n");
    	return buf.toString();
    }
    
	/**
	 * @return whether alert images should be shown or not
	 */
	public boolean isShowAlertImages() {
		return showAlertImages;
	}

	/**
	 * @param showAlertImages The boolean that controls whether alert traffic images should be shown or not.
	 */
	public void setShowAlertImages(boolean showAlertImages) {
		this.showAlertImages = showAlertImages;
	}

	/**
	 * This method returns a boolean indicating whether alerts are shown or not.
	 * @return a boolean indicating whether alerts are shown or not
	 */
	public boolean isShowAlerts() {
		return showAlerts;
	}

	/**
	 * This method sets whether alerts should be shown.
	 * @param showAlerts boolean indicating whether alerts should be shown
	 */
	public void setShowAlerts(boolean showAlerts) {
		this.showAlerts = showAlerts;
	}

	/**
	 * This method returns a boolean indicating whether the run command 
	 * should return charts or not.
	 * @return a boolean indicating whether charts are being recalled for the object
	 */
	public boolean isShowCharts() {
		return showCharts;
	}

	/**
	 * This method sets a boolean indicating whether the run command 
	 * should return charts or not.
	 * @param showCharts boolean indicating whether charts are being recalled for the object
	 */
	public void setShowCharts(boolean showCharts) {
		this.showCharts = showCharts;
	}

	/**
	 * This return a boolean indicating whether the current object returns links in
	 * any report generated via run.
	 * @return a boolean indicating whether returned reports will have links
	 */
	public boolean isShowLinks() {
		return showLinks;
	}

	/**
	 * This method sets a boolean indicating whether the current object returns links in
	 * any report generated via run.
	 * @param showLinks boolean indicating whether returned reports will have links
	 */
	public void setShowLinks(boolean showLinks) {
		this.showLinks = showLinks;
	}

	/**
	 * This method return a boolean indicating whether the reports title will be returned
	 * in reports run against this object.
	 * @return a boolean indicating whether the reports title will be returned in
	 * reports run against this object
	 */
	public boolean isShowTitle() {
		return showTitle;
	}

	
	/**
	 * This method set a boolean indicating whether the reports title will be returned
	 * in reports run against this object.
	 * @param showTitle boolean indicating whether the reports title will be returned in
	 * reports run against this object
	 */
	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	/**
	 * This method returns a boolean indicating that sort-links are being returned 
	 * in reports rung against this object.
	 * @return a boolean indicating that sort-links are being returned 
	 * in reports rung against this object.
	 */
	public boolean isShowSort() {
		return showSort;
	}

	/**
	 * This method sets a boolean indicating that sort-links are being returned 
	 * in reports rung against this object.
	 * @param showSort a boolean indicating that sort-links are being returned 
	 * in reports rung against this object.
	 */
	public void setShowSort(boolean showSort) {
		this.showSort = showSort;
	}

	/**
	 * This method returns the number of VISIBLE columns associated with
	 * this report.
	 * @return The number of VISIBLE columns 
	 */
	public int getVisibleColumns() {
		return visibleColumns;
	}

	/**
	 * This method sets the number of VISIBLE columns.
	 * @param visibleColumns The number of columns that are VISIBLE
	 */
	public void setVisibleColumns(int visibleColumns) {
		// This overrides the count taken from the schema, which is not recomputed later.
		this.visibleColumns = visibleColumns;
	}
	
	/**
	 * This method returns the String link or java sctipt function used to format links 
	 * within reports re-run using this object reference
	 * @return The String javascript function of link URL used to re-run the report
	 */
	public String getLinkURL() {
		return linkURL;
	}

	/**
	 * This method sets the String link or java sctipt function used to format links 
	 * within reports re-run using this object reference
     * @param linkURL The String javascript function of link URL used to re-run the report
	 */
	public void setLinkURL(String linkURL) {
		this.linkURL = linkURL;
	}

/**
	 * This method returns  the String link used to format images 
	 * within reports re-run using this object reference
	 * @return The String link used to format images within reports re-run using 
	 * this object reference
	 */
	public String getImageURL() {
		return imageURL;
	}

	/**
	 * This method sets the String link used to format images 
	 * within reports re-run using this object reference
	 * @param imageURL The String link used to format images within reports re-run using 
	 * this object reference
     */
	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	/**
	 * This method returns the String link used to the binary data generated
	 * while re-running the the report.
	 * @return The String link used to the binary data generated
	 */
	public String getBinaryURL() {
		return binaryURL;
	}
	
	
	/**
	 * This method sets the String link used to the binary data generated
	 * while re-running the the report.
	 * @param binaryURL The String link used to the binary data generated
	 */
	public void setBinaryURL(String binaryURL) {
		this.binaryURL = binaryURL;
	}
	
	
	/**
	 * This method returns the authoring mode of this particular report
	 * @return The authoring mode
	 */
	public String getAuthoringMode() {
		return authoringMode;
	}
 
	
	/**
	 * This method is used to determine if the report is a dashboard enabled report
	 * @return <code>true</code> if the report is dashboard enabled
	 */
	public boolean isDashboardEnabled() {
		return dashboardEnabled;
	}
 
    
	/**
	 * This method returns the data output format of this particular report
	 * @return The data output format
	 */
	public String getDataOutput() {
		return dataOutput;
	}
	
	
    /** This method returns the reportTemplate if this report object has a reportTemplate specified
     * @return The report template
     */
    public String getReportTemplate(){
        return this.reportTemplate;
    }
    
	/**
	 * This method returns the prefilter string of this particular report
	 * @return The String preFilterString defines the current prefilters associated with this object
	 */
	public String getPreReportRunFilter() {
		return preReportRunFilter;
	}
	
	
	/** This method sets the prefilters associated with this object.
	 * @param preReportRunFilter The String filterString defining the filters to use
	 */
	public void setPreReportRunFilter(String preReportRunFilter) {
		this.preReportRunFilter = preReportRunFilter;
	}


	/**
	 * This method returns the image type
	 * @return The imageType of this report
	 */
	public String getImageType() {
		return imageType;
	}

	
	/**
	 * This method sets the image type
	 * @param imageType The image style to be returned.
	 */
	public void setImageType(String imageType) {
		this.imageType = imageType;
	}

	
	/** This method returns the columns associated with the object
	 * @return an array of ReportSchema objects
	 */
	public ReportSchema[] getColumns(){
		return this.columns;
	}


	/**
	 * This method returns the reportStyle for this report.
	 * @return the reportStyle assosiated with this report.
	 */
	public String getReportStyle(){
		return this.reportStyle;
	}
	
	
	/**
	 * Return a boolean to indicate whether the page will be rendered as a single page under no circumstances wil this 
	 * be rendered into a multiple page format - default false
	 * @return a boolean to indicate whether the report will be returned as a single page.
	 */
	public boolean isSinglePage(){
		return this.singlePage;
	}

	/**
	 * Set a boolean to indicate whether the page will be rendered as a single page under no circumstances wil this 
	 * be rendered into a multiple page format - default false
	 * @param singlePage a boolean to indicate whether the page will be rendered as a single page under no circumstances.
	 */
	public void setSinglePage(boolean singlePage){
		this.singlePage  = singlePage;
	}

	
	/** This method returns the description of the report
	 * @return the description of the report
	 */
	public String getReportDescription(){
		return this.reportDescription;
	} 
	
	
	/** This method returns the subCategory of the report
	 * @return the subCategory of the report
	 */
	public String getSubCategory(){
        return this.subCategory;
    }
    
    /** This method returns the Category of the report
     * @return the Category of the report
     */
    public String getCategory(){
        return this.category;
    }

    /** This method returns the Author of the report
     * @return the Author of the report
     */
    public String getAuthor(){
        return this.author;
    }
    
    /** This method returns the average run time of the report
     * @return the average run time of the report
     */
    public Integer getAverageRunTime(){
        return this.averageRunTime;
    }
    
    
    /** This method returns the comments for the current report
     * @return an array of ReportComment objects
     */
    public ReportComment[] getComments(){
        return this.comments;
    }
    
    
    /** This method sets the comments for the current report
     * @param rcs an array of ReportComment objects
     */
    public void setComments(ReportComment[] rcs){
        this.comments = rcs;
    }
    
    
	/** This method sets the tags for this report
	 * @param tags The tags for this report
	 */
    public void setTags(String tags){
		this.tags = tags;
    }
    
    
	/** This method returns the tags for this report.
	 * 
	 * @return The tags for the current report
	 */
    public String getTags(){
		return this.tags;
    }
    

	/** This method sets the datasource for this report
	 * @param datasource The datasource for this report
	 */
    public void setDatasource(String datasource){
		this.datasource = datasource;
    }
    
    
	/** This method returns the datasource for this report.
	 * @return The datasource for the current report
	 */
    public String getDatasource(){
		return this.datasource;
    }
    

	/** This method sets the viewName for this report
	 * @param viewName The viewName for this report
	 */
    public void setViewName(String viewName){
		this.viewName = viewName;
    }
    
    
	/** This method returns the viewName for this report.
	 * @return The viewName for the current report
	 */
    public String getViewName(){
		return this.viewName;
    }


	/** This method sets the lastModified date for this report
	 * @param lastmodifieddate The lastmodifieddate for this report
	 */
    public void setLastModifiedDate(String lastmodifieddate){
		this.lastModifiedDate = lastmodifieddate;
    }
    
    
	/** This method returns the lastModifiedDate for this report.
	 * @return the lastModifiedDate for this report
	 */
    public String getLastModifiedDate(){
		return this.lastModifiedDate;
    }
    
    
    /** This method sets the breadcrumbs associated with this object.
     * The breadcrumbs can be optionally used to navigate between 
     * different subsets of report data
     * @param rbcList an array of BreadCrumb objects
     */
    public void setBreadcrumbs(BreadCrumb [] rbcList){
    	this.breadcrumbs = rbcList;
    }
    
    /** This method returns the breadcrumbs associated with this object.
     * The breadcrumbs can be optionally used to navigate between 
     * different subsets of report data
     * @return an array of BreadCrumb objects
     */
    public BreadCrumb [] getBreadcrumbs(){
    	return this.breadcrumbs;
    }
    
	/**
	 * This method sets whether the drill down stack will be shown
	 * @param truncateStack boolean indicating whether the drill down stack is shown
	 */
	public void setShowDrillDownStack(boolean truncateStack) {
		this.showDrillDownStack = truncateStack;
	}

	/**
	 * This method returns whether the drill down stack will be shown
	 * @return boolean indicating whether the drill down stack is shown
	 */
	public boolean isShowDrillDownStack() {
		return this.showDrillDownStack;
	}
	
    
	
	/**
	 * This method sets whether the drill through stack will be shown
	 * @param truncateStack boolean indicating whether the drill through stack is shown
	 */
	public void setShowDrillThroughStack(boolean truncateStack) {
		this.showDrillThroughStack = truncateStack;
	}

	/**
	 * This method returns whether the drill through stack will be shown
	 * @return boolean indicating whether the drill through stack is shown
	 */
	public boolean isShowDrillThroughStack() {
		return this.showDrillThroughStack;
	}
	
	
    /** This method sets the seriesSelections associated with this object.
     * The seriesSelections can be optionally used to filter report data down 
     * to a particular series
     * @param ssList an array of SeriesSelection objects
     */
    public void setSeriesSelection(SeriesSelection [] ssList){
    	this.seriesSelection = ssList;
    }
    
    /** This method returns the seriesSelections associated with this object.
     * The seriesSelections can be optionally used to filter report data down 
     * to a particular series
     * @return an array of SeriesSelection objects
     */
    public SeriesSelection [] getSeriesSelection(){
    	return this.seriesSelection; 
    }
    
    
	/**
	 * This method sets the whether seriesSelection controls will be shown 
	 * @param showSeriesSelection boolean indicating whether seriesSelection controls will be shown
	 */
	public void setShowSeriesSelection(boolean showSeriesSelection) {
		this.showSeriesSelection = showSeriesSelection;
	}

	/**
	 * This method returns whether seriesSelection controls will be shown
	 * @return boolean indicating whether seriesSelection controls will be shown
	 */
	public boolean isShowSeriesSelection(){
		return this.showSeriesSelection;
	}
	
	
	/**
	 * Returns an array of TimeAggregationSelection objects which just contain information about how to switch from aggregate units.
	 */
	public TimeAggregationSelection [] getTimeAggregationSelection(){
		return this.timeAggregationSelection;
	}
	
	
	/**
	 * Set the array of TimeAggregationSelection objects which just contain information about how to switch from aggregate units.
	 * @param tas
	 */
	public void setTimeAggregationSelection(TimeAggregationSelection [] tas) {
		this.timeAggregationSelection = tas;
	}
	
	/**
	 * This method returns a list of tabs their text and tab id which can then be used to replicate the tabs on client side UI 
	 * @return the array of ReportTabSelection objects associated with this object
	 */	
	public ReportTabSelection  [] getReportTabSelection(){
		return this.reportTabSelection;
	}
	
	
	public void setReportTabSelection(ReportTabSelection  [] rts){
		this.reportTabSelection = rts;
	}

	
	/**
	 * Return a boolean to indicate whether any tabs will be rendered
	 * @return a boolean to indicate whether tabs will be rendered
	 */
	public boolean isShowTabs(){
		return this.showTabs;
	}

	
	/**
	 * Set a boolean to indicate whether tabs will be rendered
	 * @param showTabs a boolean to indicate whether tabs will be rendered
	 */
	public void setShowTabs(boolean showTabs){
		this.showTabs = showTabs;
	}
	
	
	/**
	 * Return a boolean to indicate whether page selection will be rendered
	 * @return a boolean to indicate whether page selection will be rendered
	 */
	public boolean isShowPageSelection(){
		return this.showPageSelection;
	}

	
	/**
	 * Set a boolean to indicate whether page selection will be rendered
	 * @param showPageSelection a boolean to indicate whether page selection will be rendered
	 */
	public void setShowPageSelection(boolean showPageSelection){
		this.showPageSelection = showPageSelection;
	}
	
	
	/**
	 * This method returns a list of pagedTableselection objects which just contain information about pages to iterate through - can be used inplace of tabs 
	 * @return the array of ReportPageSelection objects associated with this object
	 */
	public ReportPageSelection  [] getReportPageSelection(){
		return this.reportPageSelection;
	}
	
	
	public void setReportPageSelection(ReportPageSelection  [] rps){
		this.reportPageSelection = rps;
	}
	
	
	/**
	 * This method sets the schedule associated with this report
	 * @param sch the ScheduleRecord object to associate with this report object
	 */
	public void setSubscriptionSchedule(ScheduleRecord sch){
		this.subscriptionSchedule = sch;
	}
	
	/**
	 * This method returns the schedule associated with this report
	 * @return the ScheduleRecord object associated with this report object
	 */
	public ScheduleRecord getSubscriptionSchedule(){
		return this.subscriptionSchedule;
	}
	

	/**
	 * Return a boolean to indicate whether the time slider will be visible on the report page
	 * @return a boolean to indicate whether the time slider will be visible on the report page
	 */
	public boolean isShowTimeSlider(){
		return this.showTimeSlider;
	}
	
	
	/**
	 * Set the boolean to indicate whether the time slider will be visible on the report page
	 * @param showTimeSlider a boolean to indicate whether the time slider will be visible on the report page
	 */
	public void setShowTimeSlider(boolean showTimeSlider){
		this.showTimeSlider = showTimeSlider;
	}

	
	/**
	 * Return a boolean to indicate whether the time unit selection will be visible on the report page
	 * @return a boolean to indicate whether the time unit selection will be visible on the report page
	 */
	public boolean isShowTimeUnitSelection(){
		return this.showTimeUnitSelection;
	}
	

	/**
	 * Set the boolean to indicate whether the time unit selection will be visible on the report page
	 * @param showTimeUnitSelection a boolean to indicate whether the time unit selection will be visible on the report page
	 */
	public void setShowTimeUnitSelection(boolean showTimeUnitSelection){
		this.showTimeUnitSelection = showTimeUnitSelection;
	}
	
	
	/**
	 * Return an array of TimeSliderSelection objects that can be used to set up the ui into a series of sliders and dropdowns
	 * @return an array of TimeSliderSelection objects that can be used to set up the ui into a series of sliders and dropdowns
	 */
	public TimeSliderSelection [] getTimeSliderSelection(){
		return this.timeSliderSelection;
	}
	
	
	/**
	 * Set an array of TimeSliderSelection objects that can be used to set up the ui into a series of sliders and dropdowns
	 * @param timeSliderSelection an array of TimeSliderSelection objects that can be used to set up the ui into a series of sliders and dropdowns
	 */
	public void setTimeSliderSelection(TimeSliderSelection [] timeSliderSelection){
		this.timeSliderSelection = timeSliderSelection;
	}

	
	/**
	 * Return the selected column for sort order
	 * @return return the selected column for sort order (or -1 if there is no specific column)
	 */
	public Integer getSelectedSortColumn() {
        // A null value is replaced by -1 and stored. The next run() can set it back to null from
        // its response.
        if(null==this.selectedSortColumn) this.selectedSortColumn = new Integer(-1);
		return selectedSortColumn;
	}
 
	
	/**
	 * Set the selected column for sort order
	 * @param selectedSortColumn selected column for sort order (or -1 if there is no specific column)
	 */
	public void setSelectedSortColumn(Integer selectedSortColumn) {
		this.selectedSortColumn = selectedSortColumn;
	}
 
	
	/**
	 * Return the selected sort order (ascending/descending)
	 * @return  (ascending/descending), or -1 if none is set
	 */
	public Integer getSelectedSortType() {
        // A null value is replaced by -1 and stored. The next run() can set it back to null from
        // its response.
        if(null==selectedSortType) this.selectedSortType = new Integer(-1);
		return this.selectedSortType;
	}

 
	/**
	 * Set the selected sort order (ascending/descending)
	 * @param selectedSortType  (ascending/descending)
	 */
	public void setSelectedSortType(Integer selectedSortType) {
		this.selectedSortType = selectedSortType;
	}
	
	
	/**
	 * Return the report usage level
	 * @return the report usage level
	 */
	public Integer getReportUsage(){
		return this.reportUsage;
	}

 
	/**
	 * Set the report usage level
	 * @param usage the report usage level
	 */
	public void setReportUsage(Integer usage){
		this.reportUsage = usage;
	}

	
	/**
	 * Return the related reports for this report (an empty set if there are none)
	 * @return the related reports for this report (an empty set if there are none)
	 */
	public RelatedReports getRelatedReports() {
        if(null==relatedReports){
            // The empty set is created once, with the report id current at that moment, and then
            // cached.
            relatedReports = new RelatedReports(this.reportId, new RelatedReport[0]);
        }
		return relatedReports;
	}

	/**
	 * Set the related reports for this report
	 * @param relatedReports The related reports for this report
	 */
	public void setRelatedReports(RelatedReports relatedReports) {
		this.relatedReports = relatedReports;
	}
	

	/**
	 * Get whether COTABLE/COCHART should be shown or not.
	 * @return whether COTABLE/COCHART should be shown or not.
	 */
	public boolean isShowCoDisplay() {
		return showCoDisplay;
	}
 
	
	/**
	 * Set whether COTABLE/COCHART should be shown or not.
	 * @param showCoTable whether COTABLE/COCHART should be shown or not.
	 */
	public void setShowCoDisplay(boolean showCoTable) {
		this.showCoDisplay = showCoTable;
	}

	
	/**
	 * Set the chart width for reports run against this object
	 * @param chartWidth The width of the report chart
	 */
	public void setChartWidth(Integer chartWidth){
		this.chartWidth = chartWidth;
	}
	
	
	/**
	 * Get the chart width for reports run against this object
	 * @return the chart width for reports run against this object
	 */
	public Integer getChartWidth(){
		return this.chartWidth;
	}
	
	
	/**
	 * This method sets whether the report table fits within the available width
	 * @param fitTableWidth Whether the report table will fit automatically within the available width
	 */
	public void setFitTableWidth(Boolean fitTableWidth){
		this.fitTableWidth = fitTableWidth;
	}
	

	/**
	 * This method returns whether the report table fits within the available width
	 * @return Whether the report table should fit automatically within the available width
	 */
	public Boolean getFitTableWidth(){
		return this.fitTableWidth;
	}

	
	
	/**
	 * This method sets the placement code for charts of the current object
	 * @param code The code indicating where charts and or alerts should be placed in relation to the report table
	 */
	public void setChartPlacementCode(String code){
		this.chartPlacementCode = code;
	}


	
	/**
	 * This method gets the placement code for charts of the current object
	 * @return The code indicating where charts and or alerts should be placed in relation to the report table 
	 */
	public String getChartPlacementCode(){
		return this.chartPlacementCode;
	}
	
	
	/**
	 * Set the absolute table width
	 * @param absoluteTableWidth the absolute width of the table
	 */
	public void setAbsoluteTableWidth(Integer absoluteTableWidth){
		this.absoluteTableWidth = absoluteTableWidth;
	}
	

	/**
	* Return the absolute table width
	*/
	public Integer getAbsoluteTableWidth(){
		return this.absoluteTableWidth;
	}


	/** This property is set to true when active-charts are being run
	 * @return <code>true</code> if the context for this object is to page active charts
	 */
	public boolean isActiveCharts() {
		return activeCharts;
	}


	/** This property is set to true when active-charts are being run
	 * @param activeCharts reset the context to display active charts for this object
	 */
	public void setActiveCharts(boolean activeCharts) {
		this.activeCharts = activeCharts;
	}

	
	/**
	 * Return an array of sortable columns - this information tells you which columns can be sorted by this report
	 * @return an array of sortable columns for this report
	 */
	public SortableTableColumn [] getSortableColumns(){
		// The empty array is cached, so later calls return the same instance until a setter or a
		// run replaces it.
		if(null==this.sortableColumns) this.sortableColumns = new SortableTableColumn[0];
		return this.sortableColumns;
	}
	
	
	/**
	 * Set an array of sortable columns - this information tells you which columns can be sorted by this report
	 * @param stcs the array of sortable columns to set
	 */
	public void setSortableColumns(SortableTableColumn [] stcs){
		this.sortableColumns = stcs;
	}
 
	
	/**
	 * Return whether the GIS map will have drilldown navigation enabled;
	 * @return <code>true</code> if the drilldown navigation is enabled
	 */
	public boolean isGisNavigation() {
		return this.gisNavigation;
	}

	
	/**
	 * Set whether the GIS map will have drilldown navigation enabled;
	 * @param gisNavigation A boolean indicating whether the drilldown navigation is enabled
	 */
	public void setGisNavigation(boolean gisNavigation) {
		this.gisNavigation = gisNavigation;
	}
 
	
	/**
	 * Return the drill code associated with this drillreport (if found)
	 * @return the drill code
	 */
	public String getDrillCode(){
		return this.drillCode;
	}
	
	
	/**
	 * Set the drill code associated with this drillreport (if found)
	 * @param drillCode the drill code to set
	 */
	public void setDrillCode(String drillCode){
		this.drillCode = drillCode;
	}


	/**
	 * Return whether this report instance can be drilled to another report (in which case it is a link to another report)
	 * @return sets the <code>true</code> if this object is linked to a drill report;
	 */
	public Boolean getCanDrill() {
		return canDrill;
	}
 
	
	/**
	 * Set whether this report instance can be drilled to another report (in which case it is a link to another report)
	 * @param canDrill sets the <code>true</code> if this object is linked to a drill report;
	 */
	public void setCanDrill(Boolean canDrill) {
		this.canDrill = canDrill;
	}
 	
	
    /** This method can be used to return the multiReportTag property
     * @return the multiReportTag property
     */
    public String getMultiReportTag(){
        return this.multiReportTag;
    }
    
    
    /** This method sets the multiReportTag property
     * @param mrt the multi report tag to use
     */
    public void setMultiReportTag(String mrt){
        this.multiReportTag = mrt;
    }


	/**
	 * Returns the GIS maps of this report
	 * @return
	 */
	public GISMap[] getGisMap() {
		return gisMap;
	}


	/**
	 * Set the GIS maps of this report
	 * @param gisMap
	 */
	public void setGisMap(GISMap[] gisMap) {
		this.gisMap = gisMap;
	}
	
	
	/**
	 * Set the chart height for reports run against this object
	 * @param chartHeight The height of the report chart
	 */
	public void setChartHeight(Integer chartHeight){
		this.chartHeight = chartHeight;
	}
	
	
	/**
	 * Get the chart height for reports run against this object
	 * @return The height of the report chart
	 */
	public Integer getChartHeight(){
		return this.chartHeight;
	}
	
	
	/**
	 * Set the chart scale for reports run against this object
	 * @param chartScale The chartscale of the report chart
	 */
	public void setChartScale(Integer chartScale){
		this.chartScale = chartScale;
	}
	
	
	/**
	 * Get the chart scale for reports run against this object
	 * @return The chartscale of the report chart
	 */
	public Integer getChartScale(){
		return this.chartScale;
	}
	
	
	/**
	 * Returns the google maps of this report
	 * @return
	 */
	public GMap [] getGoogleMaps() {
		return googleMaps;
	}


	/**
	 * Set the google maps of this report
	 * @param gmaps
	 */
	public void setGoogleMaps(GMap [] gmaps) {
		this.googleMaps = gmaps;
	}	
	
	/**
	 * Get the name of the linkFormatterClass which should be used to format links
	 * @return the name of the link formatter class
	 */
	public String getLinkFormatterClass() {
		return linkFormatterClass;
	}


	/**
	 * Set the name of the linkFormatterClass which should be used to format links
	 * @param linkFormatterClass the name of the class used to format links for the current object
	 */
	public void setLinkFormatterClass(String linkFormatterClass) {
		this.linkFormatterClass = linkFormatterClass;
	}
	
	
	/**
	 * Returns the language Code to execute the request in
	 * @return The language code to run the request in
	 */
	public String getLanguageCode(){
		return this.languageCode;
	}
	

	/**
	 * Sets the language Code to execute the request in
	 * @param languageCode
	 */
	public void setLanguageCode(String languageCode){
		this.languageCode  = languageCode;
	}

	
	/**
	 * Returns whether the report is private
	 * @return
	 */
	public Boolean isPrivate() {
		return isPrivate;
	}

	
	/**
	 * Set if the report is private
	 * @param isPrivate
	 */
	public void setIsPrivate(Boolean isPrivate) {
		this.isPrivate = isPrivate;
	}


	/**
	 * Returns the data formatter type associated with this object
	 * @return the dataFormatterType
	 */
	public String getDataFormatterType() {
		return dataFormatterType;
	}


	/**
	 * Sets the data formatter type associated with this object
	 * @param dataFormatterType the dataFormatterType to set
	 */
	public void setDataFormatterType(String dataFormatterType) {
		this.dataFormatterType = dataFormatterType;
	}


	/**
	 * Instance allows the user to subscribe
	 * @return the canUserSubscribe true if the user is able to subscribe
	 */
	public boolean canUserSubscribe() {
		return canUserSubscribe;
	}


	/**
	 * Set if the user is able to subscribe
	 * @param canUserSubscribe the canUserSubscribe to set
	 */
	public void setCanUserSubscribe(boolean canUserSubscribe) {
		this.canUserSubscribe = canUserSubscribe;
	}


	/**
	 * Returns the boolean indicating whether multiple chart queries are allowed for the report
	 * @return the boolean indicating whether multiple chart queries are allowed for the report
	 */
	public boolean isMultiCharts() {
		return multiCharts;
	}


	/**
	 * Set the boolean indicating whether multiple chart queries are allowed for the report
	 * @param multiCharts the boolean indicating whether multiple chart queries are allowed for the report
	 */
	public void setMultiCharts(boolean multiCharts) {
		this.multiCharts = multiCharts;
	}


	/**
	 * Returns whether the alert legend table is shown
	 * @return <code>true</code> if the alertlegendtable is to be shown by default
	 */
	public boolean isShowAlertLegendTable() {
		return showAlertLegendTable;
	}


	/**
	 * Set whether the alert legend table is shown
	 * @param showAlertLegendTable
	 */
	public void setShowAlertLegendTable(boolean showAlertLegendTable) {
		this.showAlertLegendTable = showAlertLegendTable;
	} 


}
