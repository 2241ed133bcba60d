package com.brinorix.mi.web.form;

import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.content.data.DocumentItemBean;
import com.brinorix.content.data.DocumentItemDisplayBean;
import com.brinorix.content.data.DocumentRevisionBean;
import com.brinorix.data.AccessClassListBean;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.OrgFunctionBean;
import com.brinorix.data.OrgReferenceCodeBean;
import com.brinorix.data.OrgReferenceCodeComboBean;
import com.brinorix.data.OrgReferenceCodeDescBean;
import com.brinorix.data.OrgRoleActionBean;
import com.brinorix.data.OrgRoleBean;
import com.brinorix.data.OrganisationDisplayBean;
import com.brinorix.data.PersonBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.ReferenceCodeDescBean;
import com.brinorix.data.ScheduleWrapperBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.ip.data.AccessGroupBean;
import com.brinorix.ip.data.AccessGroupFlatBean;
import com.brinorix.ip.data.AccessGroupMembersBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.mi.content.ContentItem;
import com.brinorix.mi.content.model.BrowseSearchModel;
import com.brinorix.mi.data.BroadcastWrapperBean;
import com.brinorix.mi.data.DashboardTabCollection;
import com.brinorix.mi.data.GeoPackBean;
import com.brinorix.mi.data.GeoPackFieldRelationshipBean;
import com.brinorix.mi.data.RefCodeUsageBean;
import com.brinorix.mi.data.ReportAlertBean;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportBroadcastRecipientBean;
import com.brinorix.mi.data.ReportConstraintBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldConverterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportSourceFilterBean;
import com.brinorix.mi.data.ReportTaskBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewRltshpBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.data.StoryboardThemeBean;
import com.brinorix.mi.data.ViewElementWrapperBean;
import com.brinorix.mi.data.ViewLevelFilterCollection;
import com.brinorix.mi.data.ViewLevelFilterTemplateBean;
import com.brinorix.mi.data.ViewLevelFilterTemplateCollection;
import com.brinorix.mi.data.ViewSearchBean;
import com.brinorix.mi.email.EmailTemplate;
import com.brinorix.mi.geopack.GeoPackBinaryReader;
import com.brinorix.mi.interfaces.birt.BirtReport;
import com.brinorix.mi.models.BinaryLoaderModel;
import com.brinorix.mi.process.CSVParseProcess.CSVParseOptions;
import com.brinorix.mi.process.ViewLevelFiltersProcess;
import com.brinorix.mi.thirdparty.interfaces.ColumnMetaData;
import com.brinorix.mi.thirdparty.interfaces.FilterData;
import com.brinorix.mi.util.BroadcastProcessResult;
import com.brinorix.mi.util.ImportUtil;
import com.brinorix.mi.util.StoryboardObject;
import com.brinorix.mi.util.background.QueueListener;
import com.brinorix.mi.web.viewmodels.AdvancedAnalyticalFunctionViewModel;
import com.brinorix.mi.web.viewmodels.LinkedDataSetupViewModel;
import com.brinorix.mi.web.viewmodels.LinkedDataTargetViewModel;
import com.brinorix.pool.JDBCMetaData;
import com.brinorix.report.ReportContext;
import com.brinorix.sources.SourcePlatform;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.DateStr;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.OrgCache;
import com.brinorix.util.TimeStr;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.servlet.http.HttpServletRequest;
import net.sf.jasperreports.engine.design.JasperDesign;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.upload.FormFile;

/**
 * The form bean of the application's pages, held in the session under "MIForm". It carries what
 * the actions and processes read and set while a user works: the report, view, dashboard and
 * storyboard being edited, search and list state, administration screens and upload data.
 */
public class MIForm extends ActionForm
{
	/**
	 * Fixed serialisation version: ActionForm is Serializable and this form lives in the HTTP
	 * session, so the value it is written with must stay the one it is read back with.
	 */
	private static final long serialVersionUID = 1L;

	private ArrayList<ReferenceCodeDescBean> accessDescs;
	private Integer accessIpPerson;
	/**
	 * Collection fields start as empty instances; their lazy getters only have to rebuild one
	 * after the field has come to hold null, for example through a setter given null.
	 */
	private List<AccessLevelBean> accessLevelList = new ArrayList<>();
	private HashMap<Integer, PersonSearchBean> accessMap = new HashMap<>();
	private String accessName;
	private ArrayList<AccessClassListBean> aclList = new ArrayList<>();
	private String action;
	private String additiveRadio;
	private List adhocMlCodes = new ArrayList();
	private AdminNotificationViewModel adminNotifViewModel;
	private AdvancedAnalyticalFunctionViewModel advAnalyticalFunctionViewModel;
	private String advanced;
	private String afClassName;
	private AccessGroupBean agb;
	private AccessGroupMembersBean agmb;
	private String ajaxMessage;
	private AccessLevelBean alb;
	private AccessLevelBean alb2;
	private ReportAlertBean alert;
	private Integer alertFieldId;
	private ArrayList alertList = new ArrayList();
	private List<OrgReferenceCodeComboBean> allMlCodes = new ArrayList<>();
	private boolean allowBulkFormat;
	private boolean allowUserPrompt;
	private List<PersonSearchBean> alternativeRecipients = new ArrayList<>();
	private Map<Integer, ReportFieldConverterBean> analyticalFields = new HashMap<>();
	private String analyticalGroup;
	private Map<String, Object> analyticalParams = new HashMap<>();
	private DateStr annoEnd;
	private String annoFilterLink;
	private ArrayList<String> annoFilterPossibleVal;
	private String annoFilterVal;
	private String annoLevel;
	private Map<String, String> annoLevelDisplay = new HashMap<>();
	private DateStr annoStart;
	private Map<String, Map<String, String>> annoTagDisplay = new HashMap<>();
	private List<PersonBean> annoVisTo = new ArrayList<>();
	private List<AccessGroupBean> annoVisToGroups = new ArrayList<>();
	private String argColName;
	private DateStr argDate;
	private int argIndex;
	private String argSysDateOff;
	private String argSysDateOp;
	private String argSysDatePeriod;
	private String argType;
	private String argValue;
	private HashMap<Integer, String> argValues = new HashMap<>();
	private int associationCount;
	private boolean assocReportSearch;
	private boolean autoUpdateEnabled;
	private TaskScheduleBean autoUpdateSchedule;
	private String availability;
	private ArrayList<ReportFieldTemplateBean> availableFields = new ArrayList<>();
	private Map<String, Map<String, Object>> availableTables = new HashMap<>();
	private List<StoryboardThemeBean> availableThemes = new ArrayList<>();
	/**
	 * The background queue listener of the current item; listeners for items run on its behalf are
	 * kept separately in backgroundSubListeners.
	 */
	private QueueListener backgroundListener;
	/**
	 * Keyed by each listener's UUID as text, the form addBackgroundSubListener stores and
	 * removeBackgroundListener expects, so the same listener added twice takes one entry.
	 */
	private Map<String, QueueListener> backgroundSubListeners = new HashMap<>();
	private Map bcMap = new HashMap();
	private ScheduleWrapperBean bcSchedule;
	private HashMap<String, FormFile> binaryLoaderGroupFiles = new HashMap<>();
	private BinaryLoaderModel binaryLoaderModel;
	private DocumentItemDisplayBean birtDoc;
	private boolean birtMissingImages;
	private BirtReport birtReport;
	private List<PersonFavouriteBean> bookmarkFavList = new ArrayList<>();
	private ArrayList<PersonSearchBean> bookmarkPrivacyList = new ArrayList<>();
	private Map<Integer, ArrayList<ReportBroadcastRecipientBean>> brMap = new HashMap<>();
	private ReportBroadcastBean broadcast;
	private ReportInstanceBean broadcastBookmark;
	private BroadcastProcessResult broadcastResult;
	private String browseAction;
	private BrowseSearchModel browseSearchModel;
	private BroadcastWrapperBean bwb;
	private ScheduleWrapperBean cacheSchedule;
	private ReportViewBean cacheView;
	private String cacheViewKey;
	private ArrayList<ContentManagementBean> categories = new ArrayList<>();
	private String category;
	private String categoryCode;
	private Map<String, String> categoryToggle = new HashMap<>();
	private Map<String, String> checkToggleStatus = new HashMap<>();
	/**
	 * Values of the check boxes ticked on the last page posted, or null when none were sent; reset
	 * nulls it before each direct request, and the filter prompt replaces it with the request's
	 * chk values, positions in the filter value list.
	 */
	private String[] chk;
	/**
	 * A set kept apart from chk: neither reset nor either setChk method touches it.
	 */
	private Set<String> chkSet = new HashSet<>();
	private OrganisationDisplayBean clientOrg;
	private List<OrganisationDisplayBean> clientOrgList = new ArrayList<>();
	private String clientReferenceId;
	private List<ReportViewSourceBean> clientSourceList = new ArrayList<>();
	private ArrayList<ReportViewSourceBean> clientSources;
	private ReportHeaderBean cloneRhb;
	private ContentManagementBean cmb;
	private List codes = new ArrayList();
	private Map<String, String> codesHash = new HashMap<>();
	private List colAccessList = new ArrayList();
	private ArrayList<Map<String, Object>> colGroups = new ArrayList<>();
	private String columnKey;
	private String[] columnKeys;
	private String comment;
	private boolean commentRespond;
	private Map configMap = new HashMap();
	private JDBCMetaData connectionMetaData;
	private List<ReportConstraintBean> constraintList = new ArrayList<>();
	private Map<String, String> constraintMap = new HashMap<>();
	private List contentFavouriteList = new ArrayList();
	/**
	 * A LinkedHashMap, so content items come back in the order they were first put; the lazy
	 * getter rebuilds a LinkedHashMap too, keeping that order.
	 */
	private Map<String, ContentItem> contentItems = new LinkedHashMap<>();
	private String contentLevel;
	private String contentMaxSize;
	private String contentParent;
	private Integer copyReportId;
	private List corpTabList = new ArrayList();
	/**
	 * One of the three uploaded files reset nulls on a direct multipart post, so a file from an
	 * earlier upload is not taken for the one the new post left empty.
	 */
	private FormFile createSourcePopupUpload;
	private List<Object[]> csvData = new ArrayList<>();
	private char csvDecimalSeparator;
	private int csvDisplayRows;
	/**
	 * Which page started the current CSV import; its enum value names the forwards that finish and
	 * close the import.
	 */
	private CSVEditEntry csvEntry;
	private String csvFieldSeparator;
	private String csvFileCharset;
	private CSVParseOptions csvParseOptions;
	private List<Object[]> csvPreviewData = new ArrayList<>();
	private byte[] csvRawData;
	private ReportViewBean csvRvb;
	private List<ReportFieldTemplateBean> csvSubTemplates = new ArrayList<>();
	private List<ReportFieldTemplateBean> csvTemplates = new ArrayList<>();
	private CSVUpdateType csvUpdateType;
	private FormFile csvUpload;
	private LinkedDataSetupViewModel currentLinkedDataSetupViewModel;
	private String currentOpen;
	/**
	 * Report wrapper the suggestion builder uses instead of rwb when displayReportId names a
	 * report other than rwb's own.
	 */
	private ReportWrapperBean currentRwb;
	private Integer currentSlideId;
	private boolean currUserPrivateReportEdit;
	private Map<String, String> customConfigMap = new HashMap<>();
	private HashMap dashChildDrillMap = new HashMap();
	private HashMap dashDrillMap = new HashMap();
	private ArrayList<ReportHeaderBean> dashReportList = new ArrayList<>();
	private byte[] data;
	private String dataLoadPooling;
	private Map<Integer, ReportViewSourceBean> dataSourceList = new HashMap<>();
	private String dateRangeType;
	private String dayOfWeek;
	private Integer defaultCache;
	private Integer defaultViewId;
	private List<ReportFilterBean> deliveryRules = new ArrayList<>();
	private boolean discussionWarning;
	private String display;
	/**
	 * Id of the report shown; compared with rwb's report id to choose between rwb and currentRwb
	 * for filter suggestions.
	 */
	private Integer displayReportId;
	private boolean displayText;
	private String displayType;
	private String distributeText;
	private String distributeType;
	private ReportViewSourceBean dlrvsb;
	private boolean draftStorage;
	private boolean drillRadio;
	private String drillReportArgs;
	private Integer drillReportId;
	private int edit;
	private boolean editAlerts;
	private Map<String, Object> editColGroup = new HashMap<>();
	private ReportFilterBean editFilter;
	private boolean editingFilter;
	private RefCodeUtilBean editingReferenceType;
	private StoryboardThemeBean editingTheme;
	private StoryboardThemeBean editingThemeSection;
	private String editKey;
	private String editRefCode;
	private String editRefTypeCode;
	private ReportHeaderBean editRhb;
	/**
	 * Report whose filter format the prompt saves with its selections; saveFilterFormat also puts
	 * the form's filter back into this report's filters under its id.
	 */
	private ReportWrapperBean editRwb;
	private boolean editSql;
	private String editType;
	/**
	 * Backs both the email and the electronicmailaddress properties, so setting either changes
	 * what both getters return.
	 */
	private String email;
	private String email2;
	private boolean emailOption;
	private ReportBroadcastBean emailRbb;
	private EmailTemplate emailTemplate;
	private DateStr end;
	private Integer entityId;
	private boolean entry;
	private String entryPoint;
	private boolean entryStatusEd;
	private Map<String, ReportFieldTemplateBean> errorFields = new HashMap<>();
	private int examineDepth;
	private ArrayList existingFilters = new ArrayList();
	private Map existingPacks = new HashMap();
	private String existingViewIndex;
	private boolean expert;
	private String expertName;
	private Integer expertPrsn;
	/**
	 * Items to export as TYPE|ID|NAME strings; setExportChoice replaces the whole list from the
	 * ticked items.
	 */
	private List<String> exportItems = new ArrayList<>();
	private ArrayList exportPromptList = new ArrayList();
	private String exportType;
	/**
	 * Second list getReport searches, and the one isReportFavourite uses.
	 */
	private List<ReportHeaderBean> favouriteList = new ArrayList<>();
	private ArrayList<ReportFieldConverterBean> fieldConverterList = new ArrayList<>();
	private Map fieldParameterMap = new HashMap();
	/**
	 * The filter being prompted for or edited; the prompt reads its id and first value, and the
	 * suggestion builder falls back to its id when the request names none.
	 */
	private ReportFilterBean filter;
	private String filterAccessCode;
	private String filterCategory;
	private List<String> filteredContentKeys = new ArrayList<>();
	private Boolean filterGIS;
	private String[] filterGroupSourceFilter;
	private HashMap filterInfo = new HashMap();
	private Map<String, Object> filterParameters = new HashMap<>();
	private String filterSql;
	private String filterState;
	private String filterSubCategory;
	private ArrayList filterValueList = new ArrayList();
	private boolean filterViewTables;
	private String fixFieldColumnName;
	private int fixFieldId;
	private String fixFieldName;
	private Set<String> fixFieldReplacements;
	private Map fixOLAPCategoryReplacements = new HashMap();
	private List fixOLAPFieldCategoryReplacements = new ArrayList();
	private List fixOLAPFieldReplacements = new ArrayList();
	private String fixTableId;
	private String fnName;
	private ArrayList formatBgImages;
	private Integer formatFieldId;
	/**
	 * Filter or field format settings; saveFilterFormat loads them for the edited filter, sets
	 * USERPROMPT to "true" or "false" and saves the map.
	 */
	private Map<String, String> formatMap = new HashMap<>();
	private Map<String, String> formatParameterMap = new HashMap<>();
	private ArrayList<ReportHeaderBean> freehandMdxList = new ArrayList<>();
	private ArrayList<ReportHeaderBean> freehandSqlList = new ArrayList<>();
	private List<OrgFunctionBean> functionList = new ArrayList<>();
	private GeoPackBean gpb;
	private GeoPackFieldRelationshipBean gpfrb;
	private ArrayList<String> groupAvailable;
	private ArrayList<AccessGroupBean> groupList = new ArrayList<>();
	private Map<Integer, Integer> groupMembers = new HashMap<>();
	private ReportGroupBean groupMetaTab;
	private ArrayList<AccessGroupBean> groups = new ArrayList<>();
	private ArrayList<ReportGroupEntityBean> groupTabList = new ArrayList<>();
	private Map<Integer, Integer> headerCountMap;
	private String imageManagerPurpose;
	private String impCat;
	private int importIndex;
	private ImportUtil importUtil;
	private String impSubCat;
	private HashSet inaccessibleFields;
	private ArrayList inboxFavouritesObj = new ArrayList();
	private Map inboxFavouritesRGB = new HashMap();
	private Map inboxFavouritesRHB = new HashMap();
	private Map inboxFavouriteStoryboard = new HashMap();
	private String incrementalKeyCol;
	private boolean inEdit;
	private String initialSlideSubTitle;
	/**
	 * Copied from the session's person search organisation on each dashboard run, the same value
	 * the run dashboard action checks a clientOrg parameter against.
	 */
	private Integer ipOrg;
	/**
	 * Copied from the session's person on each dashboard run.
	 */
	private Integer ipPerson;
	/**
	 * Copied from the session's organisation on each dashboard run, the value a primaryOrg
	 * parameter must equal.
	 */
	private Integer ipPrimaryOrg;
	private HashMap<Integer, String> isolationLevels = new HashMap<>();
	private JasperDesign jasperDesign;
	private DocumentItemDisplayBean jasperDoc;
	private Map jasperMap = new HashMap();
	private boolean jasperMissingImages;
	private List joinList = new ArrayList();
	private String language;
	private String ldapCode;
	private ArrayList<RefCodeUtilBean> ldapGroups = new ArrayList<>();
	private Map<String, DateOffset> linkDates = new HashMap<>();
	private List<LinkedDataTargetViewModel> linkedDataTargets = new ArrayList<>();
	private Map linkedDataViewModels = new HashMap();
	private Map<String, SubqueryLinkedFilter> linkedFiltersOperators = new HashMap<>();
	private List linkedReports = new ArrayList();
	private String listType;
	private Integer loginAttempts;
	private Map longConfigCodes = new HashMap();
	private ArrayList manualFilterList = new ArrayList();
	private ArrayList<ReportImageItemBean> mapImages = new ArrayList<>();
	private ArrayList<ReportImageItemBean> mapItems = new ArrayList<>();
	private ArrayList<AccessGroupMembersBean> memberList = new ArrayList<>();
	private ArrayList<AccessGroupFlatBean> memberPeopleFlat;
	private ArrayList memberPeopleFlatPersons = new ArrayList();
	private Integer menuFieldId;
	private Integer menuFilterId;
	private int minutes;
	private List mlCodes = new ArrayList();
	private Map<String, String> mlCodesHash = new HashMap<>();
	private boolean multiEdit;
	private boolean multiEditSameType;
	/**
	 * Person id to name, read and written through getName and setName.
	 */
	private Map<Integer, String> nameMap = new HashMap<>();
	private String navigationContentFilter;
	private String navigationCurrentItem;
	private String navigationCurrentPage;
	private String navigationSearchType;
	private boolean newFieldAnalytic;
	private String newPackUUID;
	private String nextAction;
	private ArrayList olapCatalogs = new ArrayList();
	private ArrayList olapDataSources = new ArrayList();
	private ArrayList<String> olapFieldValues;
	private boolean OLAPViewBuilderErrorState;
	private OrgRoleBean orb;
	private String[] orcChk;
	private OrgReferenceCodeComboBean orcub;
	private List<OrgReferenceCodeBean> orgReferenceCodeList = new ArrayList<>();
	private ArrayList<OrgRoleActionBean> orgRoleActionList = new ArrayList<>();
	/**
	 * All roles of the organisation; getOrgRoleList(restricted, canAssign) builds a filtered copy
	 * from it.
	 */
	private ArrayList<OrgRoleBean> orgRoleList = new ArrayList<>();
	private Map<String, String> originToggle = new HashMap<>();
	private GeoPackBinaryReader packBinaryConverter;
	private boolean packSubmitted;
	private int page;
	/**
	 * Rows per page of a paged list; a new form starts at 20 until a page sets another size.
	 */
	private int pageSize = 20;
	private int pageStart;
	private String[] paramChk;
	private List<OrgCache.ConfigurationParameter> parameterList = new ArrayList<>();
	private boolean parameterWarning;
	private ArrayList paramFilterList = new ArrayList();
	private Map paramFormatMap = new HashMap();
	private ReportHeaderBean parent;
	private Map parentFieldMap = new HashMap();
	private ReportViewBean parentView;
	private String password;
	private String password2;
	private PersonBean pb;
	private List personList;
	private ReportWrapperBean popupRwb;
	private Map<String, String> preferenceMap = new HashMap<>();
	private Integer prevTabId;
	private boolean privateWhenLoad;
	private TreeMap procedureColumns = new TreeMap();
	private ArrayList<Map<String, Object>> procedureMeta = new ArrayList<>();
	private Map procedureParameters = new HashMap();
	/**
	 * When it is "both", the filter prompt also takes the reportChk values from the request, for a
	 * filter whose two values are both picked.
	 */
	private String promptField;
	private int promptFilterId;
	private Integer promptTemplateId;
	private ReportAssociateBean rab;
	private ArrayList<OrgReferenceCodeComboBean> RCCategories = new ArrayList<>();
	private ReferenceCodeDescBean rcdb;
	private ArrayList<OrgReferenceCodeComboBean> RCDynamicFilters = new ArrayList<>();
	private ArrayList<OrgReferenceCodeComboBean> RCFilterRefTypes = new ArrayList<>();
	private ArrayList<OrgReferenceCodeComboBean> RCReportRefTypes = new ArrayList<>();
	private ArrayList<OrgReferenceCodeComboBean> RCSubCategories = new ArrayList<>();
	private ArrayList<OrgReferenceCodeComboBean> RCViewCategories = new ArrayList<>();
	private boolean reactivate;
	private ReportViewBean realView;
	/**
	 * Third and last list getReport searches.
	 */
	private ArrayList<ReportHeaderBean> recentReports = new ArrayList<>();
	private ReportBroadcastRecipientBean recipient;
	private ReportWrapperBean recipientReport;
	private List<PersonSearchBean> recipients = new ArrayList<>();
	private String refCode;
	private Map refCodeComboMap = new HashMap();
	private Map<OrgReferenceCodeBean, List<OrgReferenceCodeDescBean>> refCodeList = new HashMap<>();
	private String refCodeName;
	private List<OrgReferenceCodeDescBean> refCodeNames = new ArrayList<>();
	private List<OrgReferenceCodeDescBean> refCodeTranslationList = new ArrayList<>();
	private String refCodeType;
	private List<RefCodeUsageBean> refCodeUsage;
	private String refCodeVersion;
	private Map<Integer, ReportFieldTemplateBean> refFieldTemplates = new HashMap<>();
	private String refLongDesc;
	private int refscrolly;
	private String refShortDesc;
	private int refSortOrder;
	private String refTab;
	private String refTypeRadio;
	private Map<Integer, ReportViewBean> refView = new HashMap<>();
	private String region;
	private String[] relatedApplyConditions;
	private Map relatedReports = new HashMap();
	private ReportWrapperBean relatedReportsRwb;
	private boolean reloadAnalyticFilters;
	/**
	 * True makes the run dashboard action load the user's tabs and report groups before selecting
	 * a dashboard, after which it sets this false; that action sets it true on a form it creates.
	 */
	private boolean reloadDashboard;
	/**
	 * Set true, with reloadReports and reloadDashboard, by the run dashboard action on a form it
	 * creates.
	 */
	private boolean reloadFavourites;
	private boolean reloadReportOnSave;
	private boolean reloadReports;
	private boolean reloadStoryboards;
	private boolean reminderTaskEnabled;
	private TaskScheduleBean reminderTaskSchedule;
	private Boolean replace;
	private String replaceViewIndex;
	/**
	 * Second value selections of a filter prompt, taken from the request only when promptField is
	 * "both"; otherwise the previous array stays.
	 */
	private String[] reportChk;
	private List<TextEntityBean> reportComments;
	/**
	 * Report contexts by key; removeCachedReports drops an entry whose key spells a report id or
	 * whose context's report has that id.
	 */
	private Map<String, ReportContext> reportContextMap = new HashMap<>();
	private Integer reportId;
	private List<TextEntityBean> reportInstanceComments;
	/**
	 * First list getReport searches.
	 */
	private List<ReportHeaderBean> reportList = new ArrayList<>();
	private Map<String, String> reportListToggleStatus = new HashMap<>();
	private ReportListView reportListView;
	private String[] reportSearchTags;
	private List<ReportHeaderBean> reportsWithAccessFilterLoadEnabled = new ArrayList<>();
	private Integer reportTab;
	private List<ReportViewBean> reportViewList = new ArrayList<>();
	private List<TaskScheduleBean> reportViewSchedules = new ArrayList<>();
	private Map resultMap = new HashMap();
	private String returnAction;
	private EntryPoint returnToEntry;
	private ReportFieldBean rfb;
	private ReportFieldConverterBean rfcb;
	private ReportFieldTemplateBean rftb;
	private ReportGroupBean rgb;
	private ReportGroupEntityBean rgeb;
	private String roleCode;
	private ArrayList roleCodeDescs = new ArrayList();
	private Integer rowLimit;
	private ReportTaskBean rtb;
	private Map<String, String> rtbParameters = new HashMap<>();
	private ReportViewBean rvb;
	private ReportViewRltshpBean rvrb;
	private ReportViewSourceBean rvsb;
	private ReportWrapperBean rwb;
	private String sampleViewSQL;
	private List<ReportFilterBean> saveDeliveryRules = new ArrayList<>();
	private Integer savedFieldId;
	private TaskScheduleBean schedule;
	private Map<Integer, TaskScheduleBean> scheduleMap = new HashMap<>();
	private ArrayList schemaList = new ArrayList();
	private boolean searchAdvanced;
	private List<PersonSearchBean> searchBoxResults = new ArrayList<>();
	private String searchContentFilter;
	private boolean searchHidden;
	private ArrayList<PersonSearchBean> searchList = new ArrayList<>();
	private List searchResults = new ArrayList();
	private String searchRole;
	private String searchSecurity;
	private Integer searchSourceId;
	private String searchStatus;
	private String searchString;
	private String searchTemplate;
	private String searchText;
	private String searchType;
	private Integer searchViewId;
	private boolean secure;
	private String selectedElement;
	private ReportImageItemBean selectedLayer;
	private ReportImageItemBean selectedMap;
	private String selectedMeasure;
	private ArrayList<String> selectList = new ArrayList<>();
	private HashMap<String, String> seriesMap = new HashMap<>();
	private String seriesSelDefault;
	private String seriesSelMaster;
	private Integer seriesSelReport;
	private boolean showAccess;
	private boolean showAllSources;
	private boolean showingTableData;
	private String sortCode;
	private String sortCol;
	private boolean sortDir;
	private boolean sourceFilter;
	private List sourceFilters = new ArrayList();
	private ArrayList sourceFiltersList = new ArrayList();
	/**
	 * Holds ReportSourceFilterBean entries; getSourceFilterValues(String) casts each element to
	 * that type.
	 */
	private ArrayList sourceFilterValues = new ArrayList();
	private Integer sourceId;
	private SourcePlatform sourcePlatform;
	private String sql;
	private boolean sqlError;
	private StoryboardObject sso;
	private ArrayList<String> ssrsReports;
	private DateStr start;
	private TimeStr startTime;
	private Integer storyboardId;
	private List<StoryboardBean> storyboards = new ArrayList<>();
	private String subAction;
	private String subCategory;
	private String subCategoryCode;
	private DateStr subEnd;
	private boolean subOngoing;
	private Map subQueryMap = new HashMap();
	private ReportBroadcastBean subRbb;
	private ReportBroadcastRecipientBean subRbrb;
	private ScheduleWrapperBean subSchedule;
	private List<PersonFavouriteBean> subscribeComments = new ArrayList<>();
	private DateStr subStart;
	private ScheduleWrapperBean swb;
	private String tab;
	private boolean tabEditable;
	private int tabHelpIndex;
	private List tabHelpItems = new ArrayList();
	/**
	 * Id of the dashboard tab shown; the run dashboard action sets it to the report group id of
	 * the dashboard it runs, and getCurrentTab finds the tab with this id.
	 */
	private Integer tabId;
	private int tablesDisplayed;
	private int tablesIndex;
	private int tablesTopBound;
	/**
	 * The user's dashboard tabs; the run dashboard action adds a tab for a dashboard not yet among
	 * them, and removeCachedReports asks each tab to drop report contexts.
	 */
	private DashboardTabCollection tabList = new DashboardTabCollection();
	private String tabType;
	private List tagList = new ArrayList();
	private Map<String, RefCodeUtilBean> tags = new HashMap<>();
	private List<PersonSearchBean> tempAccessList = new ArrayList<>();
	private Map<String, String> tempAnnoTagDisplay = new HashMap<>();
	private String tempCatCode;
	private DocumentItemBean tempDocumentItem;
	private DocumentRevisionBean tempDocumentRevision;
	private ReportImageItemBean tempImageItem;
	private ArrayList<ReferenceCodeDescBean> templateDescs;
	private String[] templateFields;
	private Map<String, ArrayList<List<ReportFieldTemplateBean>>> templateHierarchies = new HashMap<>();
	private Map<Integer, ReportFieldTemplateBean> templateMap = new HashMap<>();
	private Map<String, ReportFieldTemplateBean> templateNameMap = new HashMap<>();
	private OrgReferenceCodeComboBean tempOrcub;
	private OrgReferenceCodeComboBean tempOrcubML;
	private ReportImageItemBean tempUserAvatarThumbnailImage;
	private int textEdit;
	private Map textMap = new HashMap();
	private boolean themeAutomaticSave;
	private Map<String, String> themePropertyMap = new HashMap<>();
	private Map<String, String> themeSectionPropertyMap = new HashMap<>();
	private Map<String, String> themeSettingMap = new HashMap<>();
	private List themesForSelection = new ArrayList();
	private HashMap<String, ColumnMetaData> thirdPartyDatasetColumns = new HashMap<>();
	private HashMap<String, FilterData> thirdPartyDatasetFilters = new HashMap<>();
	private Map<String, String> toggleStatus = new HashMap<>();
	private String translationChangedStatus;
	private Map<String, List<?>> translationConfig = new HashMap<>();
	private List<String> translationLanguages = new ArrayList<>();
	private Map<String, List<?>> translationRefCode = new HashMap<>();
	private Map<String, List<?>> translationReports = new HashMap<>();
	private Map<String, List<?>> translationTabs = new HashMap<>();
	private Map<String, List<?>> translationView = new HashMap<>();
	private TaskScheduleBean tsb;
	/**
	 * General uploaded file, nulled by reset on each direct multipart post along with the CSV and
	 * source popup uploads.
	 */
	private FormFile upload;
	private String userAccessEntityDescription;
	private String userAccessEntityId;
	private String userAccessEntityType;
	private List userClientList;
	private HashMap<String, String> userConfigMap = new HashMap<>();
	private AccessLevelBean userCSVAccessLevelBean;
	private List<Integer> userGroups = new ArrayList<>();
	private String userid;
	private List userList = new ArrayList();
	private PersonSearchBean userPsb;
	private List usersWithEditAccess = new ArrayList();
	private boolean viewBuilderErrorState;
	private Map viewCatDescs = new HashMap();
	/**
	 * Created with the form, so a view's filter state is present from the first request; its
	 * getter rebuilds it if set to null.
	 */
	private ViewEditData viewEditData = new ViewEditData();
	private Map<String, ViewElementWrapperBean> viewElements = new HashMap<>();
	private Map<Integer, Map<String, Object>> viewFieldChanges = new HashMap<>();
	private Map<Integer, ReportFieldTemplateBean> viewFieldMissing = new HashMap<>();
	private List<ViewSearchBean> viewList;
	private Map<Integer, ReportViewBean> viewMap = new HashMap<>();
	private String viewSQL;
	private String virtualSQL;
	private String virtualTableName;
	private Integer virtualTableSource;
	private Map warningMap = new HashMap();
	private SessionBean webserviceSession;
	private int wmsLayerCount;
	private ArrayList<ReportImageItemBean> wmsLayerList;
	private List wmsLayers = new ArrayList();
	private String[] wmsLayerSel;
	private String wmsParent;
	private boolean wmsSearch;
	private String wmsServer;
	private String wmsSRS;
	private String wmsVersion;
	private String zoneDrill;

	public void setAccessDescs(ArrayList<ReferenceCodeDescBean> accessDescs)
	{
		this.accessDescs = accessDescs;
	}

	public Integer getAccessIpPerson()
	{
		return accessIpPerson;
	}

	public void setAccessIpPerson(Integer accessIpPerson)
	{
		this.accessIpPerson = accessIpPerson;
	}

	/**
	 * Creates an empty list when the field holds null, so this never returns null and callers can
	 * add to the returned list, which is the form's own, not a copy.
	 */
	public List<AccessLevelBean> getAccessLevelList()
	{
		if (accessLevelList == null)
			accessLevelList = new ArrayList<>();
		return accessLevelList;
	}

	public void setAccessLevelList(List<AccessLevelBean> accessLevelList)
	{
		this.accessLevelList = accessLevelList;
	}

	/**
	 * Recreates an empty map when the field holds null; entries put into the returned map go
	 * straight into the form.
	 */
	public HashMap<Integer, PersonSearchBean> getAccessMap()
	{
		if (accessMap == null)
			accessMap = new HashMap<>();
		return accessMap;
	}

	public void setAccessMap(HashMap<Integer, PersonSearchBean> accessMap)
	{
		this.accessMap = accessMap;
	}

	public String getAccessName()
	{
		return accessName;
	}

	public void setAccessName(String accessName)
	{
		this.accessName = accessName;
	}

	/**
	 * Never returns null: a null field is replaced by a new empty list that stays on the form.
	 */
	public ArrayList<AccessClassListBean> getAclList()
	{
		if (aclList == null)
			aclList = new ArrayList<>();
		return aclList;
	}

	public void setAclList(ArrayList<AccessClassListBean> aclList)
	{
		this.aclList = aclList;
	}

	public String getAction()
	{
		return action;
	}

	public void setAction(String action)
	{
		this.action = action;
	}

	public String getAdditiveRadio()
	{
		return additiveRadio;
	}

	public void setAdditiveRadio(String additiveRadio)
	{
		this.additiveRadio = additiveRadio;
	}

	/**
	 * Raw list, recreated empty when null; the element type is not checked here.
	 */
	public List getAdhocMlCodes()
	{
		if (adhocMlCodes == null)
			adhocMlCodes = new ArrayList();
		return adhocMlCodes;
	}

	public void setAdhocMlCodes(List adhocMlCodes)
	{
		this.adhocMlCodes = adhocMlCodes;
	}

	public AdminNotificationViewModel getAdminNotifViewModel()
	{
		return adminNotifViewModel;
	}

	public AdvancedAnalyticalFunctionViewModel getAdvAnalyticalFunctionViewModel()
	{
		return advAnalyticalFunctionViewModel;
	}

	public void setAdvAnalyticalFunctionViewModel(AdvancedAnalyticalFunctionViewModel advAnalyticalFunctionViewModel)
	{
		this.advAnalyticalFunctionViewModel = advAnalyticalFunctionViewModel;
	}

	public String getAdvanced()
	{
		return advanced;
	}

	public void setAdvanced(String advanced)
	{
		this.advanced = advanced;
	}

	public String getAfClassName()
	{
		return afClassName;
	}

	public void setAfClassName(String afClassName)
	{
		this.afClassName = afClassName;
	}

	/**
	 * Creates and keeps a blank AccessGroupBean when none is held, so a nested property path
	 * through this getter never meets null.
	 */
	public AccessGroupBean getAgb()
	{
		if (agb == null)
			agb = new AccessGroupBean();
		return agb;
	}

	public void setAgb(AccessGroupBean agb)
	{
		this.agb = agb;
	}

	/**
	 * Creates and keeps a blank members bean when none is held; a later setAgmb(null) makes the
	 * next call create another.
	 */
	public AccessGroupMembersBean getAgmb()
	{
		if (agmb == null)
			agmb = new AccessGroupMembersBean();
		return agmb;
	}

	public void setAgmb(AccessGroupMembersBean agmb)
	{
		this.agmb = agmb;
	}

	public String getAjaxMessage()
	{
		return ajaxMessage;
	}

	public void setAjaxMessage(String ajaxMessage)
	{
		this.ajaxMessage = ajaxMessage;
	}

	/**
	 * Creates and keeps a blank access level bean when none is held, so callers and nested
	 * properties can use it at once.
	 */
	public AccessLevelBean getAlb()
	{
		if (alb == null)
			alb = new AccessLevelBean();
		return alb;
	}

	public void setAlb(AccessLevelBean alb)
	{
		this.alb = alb;
	}

	/**
	 * Same lazy creation as getAlb, on a separate bean, so the two access levels never share one
	 * instance.
	 */
	public AccessLevelBean getAlb2()
	{
		if (alb2 == null)
			alb2 = new AccessLevelBean();
		return alb2;
	}

	public void setAlb2(AccessLevelBean alb2)
	{
		this.alb2 = alb2;
	}

	/**
	 * Creates and keeps a blank alert when none is held; callers get the form's own bean.
	 */
	public ReportAlertBean getAlert()
	{
		if (alert == null)
			alert = new ReportAlertBean();
		return alert;
	}

	public void setAlert(ReportAlertBean alert)
	{
		this.alert = alert;
	}

	public Integer getAlertFieldId()
	{
		return alertFieldId;
	}

	public void setAlertFieldId(Integer alertFieldId)
	{
		this.alertFieldId = alertFieldId;
	}

	/**
	 * Raw list recreated empty when null, so callers can add alerts without a null test.
	 */
	public ArrayList getAlertList()
	{
		if (alertList == null)
			alertList = new ArrayList();
		return alertList;
	}

	public void setAlertList(ArrayList alertList)
	{
		this.alertList = alertList;
	}

	/**
	 * Never null: recreated as an empty list when the field holds null.
	 */
	public List<OrgReferenceCodeComboBean> getAllMlCodes()
	{
		if (allMlCodes == null)
			allMlCodes = new ArrayList<>();
		return allMlCodes;
	}

	public void setAllMlCodes(List<OrgReferenceCodeComboBean> allMlCodes)
	{
		this.allMlCodes = allMlCodes;
	}

	public boolean isAllowBulkFormat()
	{
		return allowBulkFormat;
	}

	public void setAllowBulkFormat(boolean allowBulkFormat)
	{
		this.allowBulkFormat = allowBulkFormat;
	}

	public boolean isAllowUserPrompt()
	{
		return allowUserPrompt;
	}

	public void setAllowUserPrompt(boolean allowUserPrompt)
	{
		this.allowUserPrompt = allowUserPrompt;
	}

	/**
	 * Recreated empty when null; additions to the returned list change the form's recipients
	 * directly.
	 */
	public List<PersonSearchBean> getAlternativeRecipients()
	{
		if (alternativeRecipients == null)
			alternativeRecipients = new ArrayList<>();
		return alternativeRecipients;
	}

	public void setAlternativeRecipients(List<PersonSearchBean> alternativeRecipients)
	{
		this.alternativeRecipients = alternativeRecipients;
	}

	/**
	 * Map of converters by Integer key, recreated empty when null; callers fill it through the
	 * returned map.
	 */
	public Map<Integer, ReportFieldConverterBean> getAnalyticalFields()
	{
		if (analyticalFields == null)
			analyticalFields = new HashMap<>();
		return analyticalFields;
	}

	public String getAnalyticalGroup()
	{
		return analyticalGroup;
	}

	public void setAnalyticalGroup(String analyticalGroup)
	{
		this.analyticalGroup = analyticalGroup;
	}

	/**
	 * Recreated empty when null; values are untyped Objects, so readers cast them.
	 */
	public Map<String, Object> getAnalyticalParams()
	{
		if (analyticalParams == null)
			analyticalParams = new HashMap<>();
		return analyticalParams;
	}

	public void setAnalyticalParams(Map<String, Object> analyticalParams)
	{
		this.analyticalParams = analyticalParams;
	}

	public void setAnnoEnd(DateStr annoEnd)
	{
		this.annoEnd = annoEnd;
	}

	public String getAnnoFilterLink()
	{
		return annoFilterLink;
	}

	public void setAnnoFilterLink(String annoFilterLink)
	{
		this.annoFilterLink = annoFilterLink;
	}

	/**
	 * Unlike the lazily filled lists, this may return null until a list is set.
	 */
	public ArrayList<String> getAnnoFilterPossibleVal()
	{
		return annoFilterPossibleVal;
	}

	public void setAnnoFilterPossibleVal(ArrayList<String> annoFilterPossibleVal)
	{
		this.annoFilterPossibleVal = annoFilterPossibleVal;
	}

	public String getAnnoFilterVal()
	{
		return annoFilterVal;
	}

	public void setAnnoFilterVal(String annoFilterVal)
	{
		this.annoFilterVal = annoFilterVal;
	}

	public String getAnnoLevel()
	{
		return annoLevel;
	}

	public void setAnnoLevel(String annoLevel)
	{
		this.annoLevel = annoLevel;
	}

	/**
	 * Recreated empty when null, so display lookups through it return null rather than fail.
	 */
	public Map<String, String> getAnnoLevelDisplay()
	{
		if (annoLevelDisplay == null)
			annoLevelDisplay = new HashMap<>();
		return annoLevelDisplay;
	}

	public void setAnnoStart(DateStr annoStart)
	{
		this.annoStart = annoStart;
	}

	/**
	 * Map of maps: only the outer map is created here; inner maps must be put by the caller.
	 */
	public Map<String, Map<String, String>> getAnnoTagDisplay()
	{
		if (annoTagDisplay == null)
			annoTagDisplay = new HashMap<>();
		return annoTagDisplay;
	}

	/**
	 * Recreated empty when null; callers fill the list through the returned reference.
	 */
	public List<PersonBean> getAnnoVisTo()
	{
		if (annoVisTo == null)
			annoVisTo = new ArrayList<>();
		return annoVisTo;
	}

	/**
	 * Recreated empty when null, kept separate from the person list of getAnnoVisTo.
	 */
	public List<AccessGroupBean> getAnnoVisToGroups()
	{
		if (annoVisToGroups == null)
			annoVisToGroups = new ArrayList<>();
		return annoVisToGroups;
	}

	public String getArgColName()
	{
		return argColName;
	}

	public void setArgColName(String argColName)
	{
		this.argColName = argColName;
	}

	public DateStr getArgDate()
	{
		return argDate;
	}

	public void setArgDate(DateStr argDate)
	{
		this.argDate = argDate;
	}

	public int getArgIndex()
	{
		return argIndex;
	}

	public void setArgIndex(int argIndex)
	{
		this.argIndex = argIndex;
	}

	public String getArgSysDateOff()
	{
		return argSysDateOff;
	}

	public void setArgSysDateOff(String argSysDateOff)
	{
		this.argSysDateOff = argSysDateOff;
	}

	public String getArgSysDateOp()
	{
		return argSysDateOp;
	}

	public void setArgSysDateOp(String argSysDateOp)
	{
		this.argSysDateOp = argSysDateOp;
	}

	public String getArgSysDatePeriod()
	{
		return argSysDatePeriod;
	}

	public void setArgSysDatePeriod(String argSysDatePeriod)
	{
		this.argSysDatePeriod = argSysDatePeriod;
	}

	public String getArgType()
	{
		return argType;
	}

	public void setArgType(String argType)
	{
		this.argType = argType;
	}

	public String getArgValue()
	{
		return argValue;
	}

	public void setArgValue(String argValue)
	{
		this.argValue = argValue;
	}

	/**
	 * Recreated empty when null; keyed by Integer, so a String key never matches.
	 */
	public HashMap<Integer, String> getArgValues()
	{
		if (argValues == null)
			argValues = new HashMap<>();
		return argValues;
	}

	public void setArgValues(HashMap<Integer, String> argValues)
	{
		this.argValues = argValues;
	}

	public void setAssociationCount(int associationCount)
	{
		this.associationCount = associationCount;
	}

	public boolean isAssocReportSearch()
	{
		return assocReportSearch;
	}

	public void setAssocReportSearch(boolean assocReportSearch)
	{
		this.assocReportSearch = assocReportSearch;
	}

	public boolean isAutoUpdateEnabled()
	{
		return autoUpdateEnabled;
	}

	public void setAutoUpdateEnabled(boolean autoUpdateEnabled)
	{
		this.autoUpdateEnabled = autoUpdateEnabled;
	}

	public TaskScheduleBean getAutoUpdateSchedule()
	{
		return autoUpdateSchedule;
	}

	public void setAutoUpdateSchedule(TaskScheduleBean autoUpdateSchedule)
	{
		this.autoUpdateSchedule = autoUpdateSchedule;
	}

	public String getAvailability()
	{
		return availability;
	}

	public void setAvailability(String availability)
	{
		this.availability = availability;
	}

	/**
	 * Recreated empty when null; the returned list is the form's own.
	 */
	public ArrayList<ReportFieldTemplateBean> getAvailableFields()
	{
		if (availableFields == null)
			availableFields = new ArrayList<>();
		return availableFields;
	}

	public void setAvailableFields(ArrayList<ReportFieldTemplateBean> availableFields)
	{
		this.availableFields = availableFields;
	}

	/**
	 * Only the outer map is created when null; each inner map must be put by the caller.
	 */
	public Map<String, Map<String, Object>> getAvailableTables()
	{
		if (availableTables == null)
			availableTables = new HashMap<>();
		return availableTables;
	}

	public void setAvailableTables(Map<String, Map<String, Object>> availableTables)
	{
		this.availableTables = availableTables;
	}

	/**
	 * Recreated empty when null, so a page can list no themes instead of failing.
	 */
	public List<StoryboardThemeBean> getAvailableThemes()
	{
		if (availableThemes == null)
			availableThemes = new ArrayList<>();
		return availableThemes;
	}

	public void setAvailableThemes(List<StoryboardThemeBean> availableThemes)
	{
		this.availableThemes = availableThemes;
	}

	public QueueListener getBackgroundListener()
	{
		return backgroundListener;
	}

	public void setBackgroundListener(QueueListener backgroundListener)
	{
		this.backgroundListener = backgroundListener;
	}

	/**
	 * Recreated empty when null; addBackgroundSubListener and removeBackgroundListener work
	 * through this getter.
	 */
	public Map<String, QueueListener> getBackgroundSubListeners()
	{
		if (backgroundSubListeners == null)
			backgroundSubListeners = new HashMap<>();
		return backgroundSubListeners;
	}

	/**
	 * Raw map recreated empty when null.
	 */
	public Map getBcMap()
	{
		if (bcMap == null)
			bcMap = new HashMap();
		return bcMap;
	}

	public void setBcMap(Map bcMap)
	{
		this.bcMap = bcMap;
	}

	public ScheduleWrapperBean getBcSchedule()
	{
		return bcSchedule;
	}

	/**
	 * Uploaded files by name, recreated empty when null; reset does not clear these files.
	 */
	public HashMap<String, FormFile> getBinaryLoaderGroupFiles()
	{
		if (binaryLoaderGroupFiles == null)
			binaryLoaderGroupFiles = new HashMap<>();
		return binaryLoaderGroupFiles;
	}

	public void setBinaryLoaderModel(BinaryLoaderModel binaryLoaderModel)
	{
		this.binaryLoaderModel = binaryLoaderModel;
	}

	public DocumentItemDisplayBean getBirtDoc()
	{
		return birtDoc;
	}

	public void setBirtDoc(DocumentItemDisplayBean birtDoc)
	{
		this.birtDoc = birtDoc;
	}

	public boolean isBirtMissingImages()
	{
		return birtMissingImages;
	}

	public void setBirtMissingImages(boolean birtMissingImages)
	{
		this.birtMissingImages = birtMissingImages;
	}

	public BirtReport getBirtReport()
	{
		return birtReport;
	}

	public void setBirtReport(BirtReport birtReport)
	{
		this.birtReport = birtReport;
	}

	/**
	 * Recreated empty when null.
	 */
	public List<PersonFavouriteBean> getBookmarkFavList()
	{
		if (bookmarkFavList == null)
			bookmarkFavList = new ArrayList<>();
		return bookmarkFavList;
	}

	/**
	 * Recreated empty when null; setBookmarkPrivacyList may replace the whole list.
	 */
	public ArrayList<PersonSearchBean> getBookmarkPrivacyList()
	{
		if (bookmarkPrivacyList == null)
			bookmarkPrivacyList = new ArrayList<>();
		return bookmarkPrivacyList;
	}

	public void setBookmarkPrivacyList(ArrayList<PersonSearchBean> bookmarkPrivacyList)
	{
		this.bookmarkPrivacyList = bookmarkPrivacyList;
	}

	/**
	 * Recreated empty when null; each value is a list the caller must create.
	 */
	public Map<Integer, ArrayList<ReportBroadcastRecipientBean>> getBrMap()
	{
		if (brMap == null)
			brMap = new HashMap<>();
		return brMap;
	}

	public void setBrMap(Map<Integer, ArrayList<ReportBroadcastRecipientBean>> brMap)
	{
		this.brMap = brMap;
	}

	public ReportBroadcastBean getBroadcast()
	{
		return broadcast;
	}

	public void setBroadcast(ReportBroadcastBean broadcast)
	{
		this.broadcast = broadcast;
	}

	public void setBroadcastBookmark(ReportInstanceBean broadcastBookmark)
	{
		this.broadcastBookmark = broadcastBookmark;
	}

	public BroadcastProcessResult getBroadcastResult()
	{
		return broadcastResult;
	}

	public void setBroadcastResult(BroadcastProcessResult broadcastResult)
	{
		this.broadcastResult = broadcastResult;
	}

	public String getBrowseAction()
	{
		return browseAction;
	}

	public void setBrowseAction(String browseAction)
	{
		this.browseAction = browseAction;
	}

	public BrowseSearchModel getBrowseSearchModel()
	{
		return browseSearchModel;
	}

	public void setBrowseSearchModel(BrowseSearchModel browseSearchModel)
	{
		this.browseSearchModel = browseSearchModel;
	}

	public BroadcastWrapperBean getBwb()
	{
		return bwb;
	}

	public void setBwb(BroadcastWrapperBean bwb)
	{
		this.bwb = bwb;
	}

	/**
	 * Creates and keeps a blank schedule wrapper when none is held.
	 */
	public ScheduleWrapperBean getCacheSchedule()
	{
		if (cacheSchedule == null)
			cacheSchedule = new ScheduleWrapperBean();
		return cacheSchedule;
	}

	public void setCacheSchedule(ScheduleWrapperBean cacheSchedule)
	{
		this.cacheSchedule = cacheSchedule;
	}

	public ReportViewBean getCacheView()
	{
		return cacheView;
	}

	public void setCacheView(ReportViewBean cacheView)
	{
		this.cacheView = cacheView;
	}

	public String getCacheViewKey()
	{
		return cacheViewKey;
	}

	public void setCacheViewKey(String cacheViewKey)
	{
		this.cacheViewKey = cacheViewKey;
	}

	/**
	 * Recreated empty when null.
	 */
	public ArrayList<ContentManagementBean> getCategories()
	{
		if (categories == null)
			categories = new ArrayList<>();
		return categories;
	}

	public void setCategories(ArrayList<ContentManagementBean> categories)
	{
		this.categories = categories;
	}

	public String getCategory()
	{
		return category;
	}

	public void setCategory(String category)
	{
		this.category = category;
	}

	public String getCategoryCode()
	{
		return categoryCode;
	}

	public void setCategoryCode(String categoryCode)
	{
		this.categoryCode = categoryCode;
	}

	/**
	 * Toggle states by key, recreated empty when null.
	 */
	public Map<String, String> getCategoryToggle()
	{
		if (categoryToggle == null)
			categoryToggle = new HashMap<>();
		return categoryToggle;
	}

	/**
	 * Recreated empty when null.
	 */
	public Map<String, String> getCheckToggleStatus()
	{
		if (checkToggleStatus == null)
			checkToggleStatus = new HashMap<>();
		return checkToggleStatus;
	}

	/**
	 * May return null: reset nulls the array before each direct request, and no box ticked leaves
	 * it so.
	 */
	public String[] getChk()
	{
		return chk;
	}

	/**
	 * Stores the array as given, not a copy, so later changes to the caller's array show here.
	 */
	public void setChk(String[] chk)
	{
		this.chk = chk;
	}

	/**
	 * Before a request of a page fills the form: check boxes left unticked and, on a page that sends
	 * files, file fields left empty arrive empty. An action forwarded to keeps what the first one left.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request)
	{
		// The servlet container sets this attribute on a request it forwards, so a forwarded
		// request leaves the selections and files the first action saw.
		if (request.getAttribute("javax.servlet.forward.request_uri") != null)
			return;
		// Browsers send nothing for an unticked box; without this, the ticks of an earlier request
		// would stay on the session form.
		chk = null;
		// A GET has no content type, so files are only cleared when a new multipart post is about
		// to set them; other requests keep an earlier upload.
		if (request.getContentType() != null && request.getContentType().startsWith("multipart/form-data")) {
			upload = null;
			csvUpload = null;
			createSourcePopupUpload = null;
		}
	}

	/**
	 * Recreated empty when null; reset does not clear this set.
	 */
	public Set<String> getChkSet()
	{
		if (chkSet == null)
			chkSet = new HashSet<>();
		return chkSet;
	}

	/**
	 * Creates and keeps a blank organisation display bean when none is held.
	 */
	public OrganisationDisplayBean getClientOrg()
	{
		if (clientOrg == null)
			clientOrg = new OrganisationDisplayBean();
		return clientOrg;
	}

	public void setClientOrg(OrganisationDisplayBean clientOrg)
	{
		this.clientOrg = clientOrg;
	}

	/**
	 * Recreated empty when null.
	 */
	public List<OrganisationDisplayBean> getClientOrgList()
	{
		if (clientOrgList == null)
			clientOrgList = new ArrayList<>();
		return clientOrgList;
	}

	public void setClientOrgList(List<OrganisationDisplayBean> clientOrgList)
	{
		this.clientOrgList = clientOrgList;
	}

	public String getClientReferenceId()
	{
		return clientReferenceId;
	}

	public void setClientReferenceId(String clientReferenceId)
	{
		this.clientReferenceId = clientReferenceId;
	}

	/**
	 * Recreated empty when null; separate from getClientSources, which is not filled lazily.
	 */
	public List<ReportViewSourceBean> getClientSourceList()
	{
		if (clientSourceList == null)
			clientSourceList = new ArrayList<>();
		return clientSourceList;
	}

	public void setClientSourceList(List<ReportViewSourceBean> clientSourceList)
	{
		this.clientSourceList = clientSourceList;
	}

	/**
	 * May return null: this list is not created lazily.
	 */
	public ArrayList<ReportViewSourceBean> getClientSources()
	{
		return clientSources;
	}

	public void setClientSources(ArrayList<ReportViewSourceBean> clientSources)
	{
		this.clientSources = clientSources;
	}

	public ReportHeaderBean getCloneRhb()
	{
		return cloneRhb;
	}

	public void setCloneRhb(ReportHeaderBean cloneRhb)
	{
		this.cloneRhb = cloneRhb;
	}

	/**
	 * Creates and keeps a blank content management bean when none is held.
	 */
	public ContentManagementBean getCmb()
	{
		if (cmb == null)
			cmb = new ContentManagementBean();
		return cmb;
	}

	public void setCmb(ContentManagementBean cmb)
	{
		this.cmb = cmb;
	}

	/**
	 * Raw list recreated empty when null.
	 */
	public List getCodes()
	{
		if (codes == null)
			codes = new ArrayList();
		return codes;
	}

	public void setCodes(List codes)
	{
		this.codes = codes;
	}

	/**
	 * Recreated empty when null.
	 */
	public Map<String, String> getCodesHash()
	{
		if (codesHash == null)
			codesHash = new HashMap<>();
		return codesHash;
	}

	/**
	 * Raw list recreated empty when null.
	 */
	public List getColAccessList()
	{
		if (colAccessList == null)
			colAccessList = new ArrayList();
		return colAccessList;
	}

	public void setColAccessList(List colAccessList)
	{
		this.colAccessList = colAccessList;
	}

	/**
	 * Recreated empty when null; each group is a map of untyped values.
	 */
	public ArrayList<Map<String, Object>> getColGroups()
	{
		if (colGroups == null)
			colGroups = new ArrayList<>();
		return colGroups;
	}

	public void setColGroups(ArrayList<Map<String, Object>> colGroups)
	{
		this.colGroups = colGroups;
	}

	public String getColumnKey()
	{
		return columnKey;
	}

	public void setColumnKey(String columnKey)
	{
		this.columnKey = columnKey;
	}

	/**
	 * May return null until an array is set.
	 */
	public String[] getColumnKeys()
	{
		return columnKeys;
	}

	public void setColumnKeys(String[] columnKeys)
	{
		this.columnKeys = columnKeys;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public boolean isCommentRespond()
	{
		return commentRespond;
	}

	public void setCommentRespond(boolean commentRespond)
	{
		this.commentRespond = commentRespond;
	}

	/**
	 * Raw map recreated empty when null.
	 */
	public Map getConfigMap()
	{
		if (configMap == null)
			configMap = new HashMap();
		return configMap;
	}

	public void setConfigMap(Map configMap)
	{
		this.configMap = configMap;
	}

	public JDBCMetaData getConnectionMetaData()
	{
		return connectionMetaData;
	}

	public void setConnectionMetaData(JDBCMetaData connectionMetaData)
	{
		this.connectionMetaData = connectionMetaData;
	}

	/**
	 * Recreated empty when null.
	 */
	public List<ReportConstraintBean> getConstraintList()
	{
		if (constraintList == null)
			constraintList = new ArrayList<>();
		return constraintList;
	}

	public void setConstraintList(List<ReportConstraintBean> constraintList)
	{
		this.constraintList = constraintList;
	}

	/**
	 * Recreated empty when null.
	 */
	public Map<String, String> getConstraintMap()
	{
		if (constraintMap == null)
			constraintMap = new HashMap<>();
		return constraintMap;
	}

	public void setConstraintMap(Map<String, String> constraintMap)
	{
		this.constraintMap = constraintMap;
	}

	/**
	 * Raw list recreated empty when null.
	 */
	public List getContentFavouriteList()
	{
		if (contentFavouriteList == null)
			contentFavouriteList = new ArrayList();
		return contentFavouriteList;
	}

	public void setContentFavouriteList(List contentFavouriteList)
	{
		this.contentFavouriteList = contentFavouriteList;
	}

	/**
	 * Rebuilds a LinkedHashMap, not a HashMap, so insertion order survives the recreation.
	 */
	public Map<String, ContentItem> getContentItems()
	{
		if (contentItems == null)
			contentItems = new LinkedHashMap<>();
		return contentItems;
	}

	public void setContentItems(Map<String, ContentItem> contentItems)
	{
		this.contentItems = contentItems;
	}

	public String getContentLevel()
	{
		return contentLevel;
	}

	public void setContentLevel(String contentLevel)
	{
		this.contentLevel = contentLevel;
	}

	public String getContentMaxSize()
	{
		return contentMaxSize;
	}

	public void setContentMaxSize(String contentMaxSize)
	{
		this.contentMaxSize = contentMaxSize;
	}

	public String getContentParent()
	{
		return contentParent;
	}

	public void setContentParent(String contentParent)
	{
		this.contentParent = contentParent;
	}

	public Integer getCopyReportId()
	{
		return copyReportId;
	}

	public void setCopyReportId(Integer copyReportId)
	{
		this.copyReportId = copyReportId;
	}

	/**
	 * Raw list recreated empty when null.
	 */
	public List getCorpTabList()
	{
		if (corpTabList == null)
			corpTabList = new ArrayList();
		return corpTabList;
	}

	public void setCorpTabList(List corpTabList)
	{
		this.corpTabList = corpTabList;
	}

	public FormFile getCreateSourcePopupUpload()
	{
		return createSourcePopupUpload;
	}

	public void setCreateSourcePopupUpload(FormFile createSourcePopupUpload)
	{
		this.createSourcePopupUpload = createSourcePopupUpload;
	}

	/**
	 * Recreated empty when null; each row is an Object array.
	 */
	public List<Object[]> getCsvData()
	{
		if (csvData == null)
			csvData = new ArrayList<>();
		return csvData;
	}

	public void setCsvData(List<Object[]> csvData)
	{
		this.csvData = csvData;
	}

	public char getCsvDecimalSeparator()
	{
		return csvDecimalSeparator;
	}

	public void setCsvDecimalSeparator(char csvDecimalSeparator)
	{
		this.csvDecimalSeparator = csvDecimalSeparator;
	}

	public int getCsvDisplayRows()
	{
		return csvDisplayRows;
	}

	public void setCsvDisplayRows(int csvDisplayRows)
	{
		this.csvDisplayRows = csvDisplayRows;
	}

	public CSVEditEntry getCsvEntry()
	{
		return csvEntry;
	}

	public void setCsvEntry(CSVEditEntry csvEntry)
	{
		this.csvEntry = csvEntry;
	}

	public String getCsvFieldSeparator()
	{
		return csvFieldSeparator;
	}

	public void setCsvFieldSeparator(String csvFieldSeparator)
	{
		this.csvFieldSeparator = csvFieldSeparator;
	}

	public String getCsvFileCharset()
	{
		return csvFileCharset;
	}

	public void setCsvFileCharset(String csvFileCharset)
	{
		this.csvFileCharset = csvFileCharset;
	}

	public CSVParseOptions getCsvParseOptions()
	{
		return csvParseOptions;
	}

	public void setCsvParseOptions(CSVParseOptions csvParseOptions)
	{
		this.csvParseOptions = csvParseOptions;
	}

	/**
	 * Recreated empty when null, kept apart from the full csvData rows.
	 */
	public List<Object[]> getCsvPreviewData()
	{
		if (csvPreviewData == null)
			csvPreviewData = new ArrayList<>();
		return csvPreviewData;
	}

	public void setCsvPreviewData(List<Object[]> csvPreviewData)
	{
		this.csvPreviewData = csvPreviewData;
	}

	public byte[] getCsvRawData()
	{
		return csvRawData;
	}

	public void setCsvRawData(byte[] csvRawData)
	{
		this.csvRawData = csvRawData;
	}

	public ReportViewBean getCsvRvb()
	{
		return csvRvb;
	}

	public void setCsvRvb(ReportViewBean csvRvb)
	{
		this.csvRvb = csvRvb;
	}

	/**
	 * Recreated empty when null.
	 */
	public List<ReportFieldTemplateBean> getCsvSubTemplates()
	{
		if (csvSubTemplates == null)
			csvSubTemplates = new ArrayList<>();
		return csvSubTemplates;
	}

	public void setCsvSubTemplates(List<ReportFieldTemplateBean> csvSubTemplates)
	{
		this.csvSubTemplates = csvSubTemplates;
	}

	/**
	 * Recreated empty when null.
	 */
	public List<ReportFieldTemplateBean> getCsvTemplates()
	{
		if (csvTemplates == null)
			csvTemplates = new ArrayList<>();
		return csvTemplates;
	}

	public void setCsvTemplates(List<ReportFieldTemplateBean> csvTemplates)
	{
		this.csvTemplates = csvTemplates;
	}

	public CSVUpdateType getCsvUpdateType()
	{
		return csvUpdateType;
	}

	public void setCsvUpdateType(CSVUpdateType csvUpdateType)
	{
		this.csvUpdateType = csvUpdateType;
	}

	public FormFile getCsvUpload()
	{
		return csvUpload;
	}

	public void setCsvUpload(FormFile csvUpload)
	{
		this.csvUpload = csvUpload;
	}

	public LinkedDataSetupViewModel getCurrentLinkedDataSetupViewModel()
	{
		return currentLinkedDataSetupViewModel;
	}

	public String getCurrentOpen()
	{
		return currentOpen;
	}

	public void setCurrentOpen(String currentOpen)
	{
		this.currentOpen = currentOpen;
	}

	/**
	 * May be null; the suggestion builder only switches to it when it is set and displayReportId
	 * differs from rwb's report id.
	 */
	public ReportWrapperBean getCurrentRwb()
	{
		return currentRwb;
	}

	public void setCurrentRwb(ReportWrapperBean currentRwb)
	{
		this.currentRwb = currentRwb;
	}

	public Integer getCurrentSlideId()
	{
		return currentSlideId;
	}

	public void setCurrentSlideId(Integer currentSlideId)
	{
		this.currentSlideId = currentSlideId;
	}

	/**
	 * @return the loaded dashboard tab of the id tabId, or null
	 */
	public DashboardTabForm getCurrentTab()
	{
		// getTabList creates an empty collection if needed, so this returns null rather than
		// failing when no tabs are loaded; when several tabs share the id, the first wins.
		DashboardTabCollection tabs = getTabList().filterByTabId(tabId);
		return tabs.isEmpty() ? null : tabs.get(0);
	}

	public void setCurrUserPrivateReportEdit(boolean currUserPrivateReportEdit)
	{
		this.currUserPrivateReportEdit = currUserPrivateReportEdit;
	}

	/**
	 * Recreated empty when null.
	 */
	public Map<String, String> getCustomConfigMap()
	{
		if (customConfigMap == null)
			customConfigMap = new HashMap<>();
		return customConfigMap;
	}

	public void setCustomConfigMap(Map<String, String> customConfigMap)
	{
		this.customConfigMap = customConfigMap;
	}

	/**
	 * Raw HashMap recreated empty when null.
	 */
	public HashMap getDashChildDrillMap()
	{
		if (dashChildDrillMap == null)
			dashChildDrillMap = new HashMap();
		return dashChildDrillMap;
	}

	public void setDashChildDrillMap(HashMap dashChildDrillMap)
	{
		this.dashChildDrillMap = dashChildDrillMap;
	}

	/**
	 * Raw HashMap recreated empty when null.
	 */
	public HashMap getDashDrillMap()
	{
		if (dashDrillMap == null)
			dashDrillMap = new HashMap();
		return dashDrillMap;
	}

	public void setDashDrillMap(HashMap dashDrillMap)
	{
		this.dashDrillMap = dashDrillMap;
	}

	/**
	 * Recreated empty when null.
	 */
	public ArrayList<ReportHeaderBean> getDashReportList()
	{
		if (dashReportList == null)
			dashReportList = new ArrayList<>();
		return dashReportList;
	}

	public void setDashReportList(ArrayList<ReportHeaderBean> dashReportList)
	{
		this.dashReportList = dashReportList;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public String getDataLoadPooling()
	{
		return dataLoadPooling;
	}

	public void setDataLoadPooling(String dataLoadPooling)
	{
		this.dataLoadPooling = dataLoadPooling;
	}

	/**
	 * Sources by Integer id, recreated empty when null.
	 */
	public Map<Integer, ReportViewSourceBean> getDataSourceList()
	{
		if (dataSourceList == null)
			dataSourceList = new HashMap<>();
		return dataSourceList;
	}

	public void setDataSourceList(Map<Integer, ReportViewSourceBean> dataSourceList)
	{
		this.dataSourceList = dataSourceList;
	}

	public String getDateRangeType()
	{
		return dateRangeType;
	}

	public void setDateRangeType(String dateRangeType)
	{
		this.dateRangeType = dateRangeType;
	}

	public void setDayOfWeek(String dayOfWeek)
	{
		this.dayOfWeek = dayOfWeek;
	}

	public Integer getDefaultCache()
	{
		return defaultCache;
	}

	public void setDefaultCache(Integer defaultCache)
	{
		this.defaultCache = defaultCache;
	}

	public Integer getDefaultViewId()
	{
		return defaultViewId;
	}

	public void setDefaultViewId(Integer defaultViewId)
	{
		this.defaultViewId = defaultViewId;
	}

	/**
	 * Recreated empty when null; saveDeliveryRules is a separate list.
	 */
	public List<ReportFilterBean> getDeliveryRules()
	{
		if (deliveryRules == null)
			deliveryRules = new ArrayList<>();
		return deliveryRules;
	}

	public void setDeliveryRules(List<ReportFilterBean> deliveryRules)
	{
		this.deliveryRules = deliveryRules;
	}

	public boolean isDiscussionWarning()
	{
		return discussionWarning;
	}

	public void setDiscussionWarning(boolean discussionWarning)
	{
		this.discussionWarning = discussionWarning;
	}

	public String getDisplay()
	{
		return display;
	}

	public void setDisplay(String display)
	{
		this.display = display;
	}

	/**
	 * Compared with rwb's report id by the suggestion builder; when null, rwb is used as is.
	 */
	public Integer getDisplayReportId()
	{
		return displayReportId;
	}

	public void setDisplayReportId(Integer displayReportId)
	{
		this.displayReportId = displayReportId;
	}

	public void setDisplayText(boolean displayText)
	{
		this.displayText = displayText;
	}

	public String getDisplayType()
	{
		return displayType;
	}

	public void setDisplayType(String displayType)
	{
		this.displayType = displayType;
	}

	public String getDistributeText()
	{
		return distributeText;
	}

	public void setDistributeText(String distributeText)
	{
		this.distributeText = distributeText;
	}

	public String getDistributeType()
	{
		return distributeType;
	}

	public void setDistributeType(String distributeType)
	{
		this.distributeType = distributeType;
	}

	/**
	 * Creates and keeps a blank source bean when none is held.
	 */
	public ReportViewSourceBean getDlrvsb()
	{
		if (dlrvsb == null)
			dlrvsb = new ReportViewSourceBean();
		return dlrvsb;
	}

	public boolean isDraftStorage()
	{
		return draftStorage;
	}

	public void setDraftStorage(boolean draftStorage)
	{
		this.draftStorage = draftStorage;
	}

	public boolean isDrillRadio()
	{
		return drillRadio;
	}

	public void setDrillRadio(boolean drillRadio)
	{
		this.drillRadio = drillRadio;
	}

	public String getDrillReportArgs()
	{
		return drillReportArgs;
	}

	public void setDrillReportArgs(String drillReportArgs)
	{
		this.drillReportArgs = drillReportArgs;
	}

	public Integer getDrillReportId()
	{
		return drillReportId;
	}

	public void setDrillReportId(Integer drillReportId)
	{
		this.drillReportId = drillReportId;
	}

	public int getEdit()
	{
		return edit;
	}

	public void setEdit(int edit)
	{
		this.edit = edit;
	}

	public void setEditAlerts(boolean editAlerts)
	{
		this.editAlerts = editAlerts;
	}

	/**
	 * Recreated empty when null.
	 */
	public Map<String, Object> getEditColGroup()
	{
		if (editColGroup == null)
			editColGroup = new HashMap<>();
		return editColGroup;
	}

	public void setEditColGroup(Map<String, Object> editColGroup)
	{
		this.editColGroup = editColGroup;
	}

	public ReportFilterBean getEditFilter()
	{
		return editFilter;
	}

	public void setEditFilter(ReportFilterBean editFilter)
	{
		this.editFilter = editFilter;
	}

	public boolean isEditingFilter()
	{
		return editingFilter;
	}

	public void setEditingFilter(boolean editingFilter)
	{
		this.editingFilter = editingFilter;
	}

	public RefCodeUtilBean getEditingReferenceType()
	{
		return editingReferenceType;
	}

	public void setEditingReferenceType(RefCodeUtilBean editingReferenceType)
	{
		this.editingReferenceType = editingReferenceType;
	}

	public StoryboardThemeBean getEditingTheme()
	{
		return editingTheme;
	}

	public void setEditingTheme(StoryboardThemeBean editingTheme)
	{
		this.editingTheme = editingTheme;
	}

	public StoryboardThemeBean getEditingThemeSection()
	{
		return editingThemeSection;
	}

	public void setEditingThemeSection(StoryboardThemeBean editingThemeSection)
	{
		this.editingThemeSection = editingThemeSection;
	}

	public String getEditKey()
	{
		return editKey;
	}

	public void setEditKey(String editKey)
	{
		this.editKey = editKey;
	}

	public String getEditRefCode()
	{
		return editRefCode;
	}

	public void setEditRefCode(String editRefCode)
	{
		this.editRefCode = editRefCode;
	}

	public String getEditRefTypeCode()
	{
		return editRefTypeCode;
	}

	public void setEditRefTypeCode(String editRefTypeCode)
	{
		this.editRefTypeCode = editRefTypeCode;
	}

	public ReportHeaderBean getEditRhb()
	{
		return editRhb;
	}

	public void setEditRhb(ReportHeaderBean editRhb)
	{
		this.editRhb = editRhb;
	}

	/**
	 * The prompt's saveFilterFormat reads this report and writes the filter into its filters, so
	 * it must be set before a POST that saves the format.
	 */
	public ReportWrapperBean getEditRwb()
	{
		return editRwb;
	}

	public void setEditRwb(ReportWrapperBean editRwb)
	{
		this.editRwb = editRwb;
	}

	public boolean isEditSql()
	{
		return editSql;
	}

	public void setEditSql(boolean editSql)
	{
		this.editSql = editSql;
	}

	public String getEditType()
	{
		return editType;
	}

	public void setEditType(String editType)
	{
		this.editType = editType;
	}

	/** The email address of the user being edited: the same value as {@link #getEmail()}. */
	public String getElectronicmailaddress()
	{
		// Reads the same field as getEmail, so a value posted under either name is returned by
		// both getters.
		return email;
	}

	public void setElectronicmailaddress(String electronicmailaddress)
	{
		this.email = electronicmailaddress;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getEmail2()
	{
		return email2;
	}

	public void setEmail2(String email2)
	{
		this.email2 = email2;
	}

	public boolean isEmailOption()
	{
		return emailOption;
	}

	public void setEmailOption(boolean emailOption)
	{
		this.emailOption = emailOption;
	}

	public ReportBroadcastBean getEmailRbb()
	{
		return emailRbb;
	}

	public void setEmailRbb(ReportBroadcastBean emailRbb)
	{
		this.emailRbb = emailRbb;
	}

	public EmailTemplate getEmailTemplate()
	{
		return emailTemplate;
	}

	public void setEmailTemplate(EmailTemplate emailTemplate)
	{
		this.emailTemplate = emailTemplate;
	}

	public DateStr getEnd()
	{
		return end;
	}

	public void setEnd(DateStr end)
	{
		this.end = end;
	}

	public Integer getEntityId()
	{
		return entityId;
	}

	public void setEntityId(Integer entityId)
	{
		this.entityId = entityId;
	}

	public void setEntry(boolean entry)
	{
		this.entry = entry;
	}

	public String getEntryPoint()
	{
		return entryPoint;
	}

	public void setEntryPoint(String entryPoint)
	{
		this.entryPoint = entryPoint;
	}

	public void setEntryStatusEd(boolean entryStatusEd)
	{
		this.entryStatusEd = entryStatusEd;
	}

	/**
	 * Recreated empty when null.
	 */
	public Map<String, ReportFieldTemplateBean> getErrorFields()
	{
		if (errorFields == null)
			errorFields = new HashMap<>();
		return errorFields;
	}

	public void setErrorFields(Map<String, ReportFieldTemplateBean> errorFields)
	{
		this.errorFields = errorFields;
	}

	public int getExamineDepth()
	{
		return examineDepth;
	}

	public void setExamineDepth(int examineDepth)
	{
		this.examineDepth = examineDepth;
	}

	/**
	 * Raw list recreated empty when null.
	 */
	public ArrayList getExistingFilters()
	{
		if (existingFilters == null)
			existingFilters = new ArrayList();
		return existingFilters;
	}

	public void setExistingFilters(ArrayList existingFilters)
	{
		this.existingFilters = existingFilters;
	}

	/**
	 * Raw map recreated empty when null.
	 */
	public Map getExistingPacks()
	{
		if (existingPacks == null)
			existingPacks = new HashMap();
		return existingPacks;
	}

	public String getExistingViewIndex()
	{
		return existingViewIndex;
	}

	public void setExistingViewIndex(String existingViewIndex)
	{
		this.existingViewIndex = existingViewIndex;
	}

	public void setExpert(boolean expert)
	{
		this.expert = expert;
	}

	public String getExpertName()
	{
		return expertName;
	}

	public void setExpertName(String expertName)
	{
		this.expertName = expertName;
	}

	public Integer getExpertPrsn()
	{
		return expertPrsn;
	}

	public void setExpertPrsn(Integer expertPrsn)
	{
		this.expertPrsn = expertPrsn;
	}

	/**
	 * Recreated empty when null, including after setExportChoice(null).
	 */
	public List<String> getExportItems()
	{
		if (exportItems == null)
			exportItems = new ArrayList<>();
		return exportItems;
	}

	public void setExportItems(List<String> exportItems)
	{
		this.exportItems = exportItems;
	}

	/** The items ticked on the export page (TYPE|ID|NAME each), which become the items to export. */
	public void setExportChoice(String[] items)
	{
		// Copies the array into a new ArrayList, which can grow, unlike the fixed list
		// Arrays.asList returns; for example ["REPORT|12|Sales"] gives a one-item list, and null
		// leaves the field null until getExportItems recreates it.
		this.exportItems = items == null ? null : new ArrayList<String>(java.util.Arrays.asList(items));
	}

	/**
	 * Raw list recreated empty when null.
	 */
	public ArrayList getExportPromptList()
	{
		if (exportPromptList == null)
			exportPromptList = new ArrayList();
		return exportPromptList;
	}

	public void setExportPromptList(ArrayList exportPromptList)
	{
		this.exportPromptList = exportPromptList;
	}

	public String getExportType()
	{
		return exportType;
	}

	public void setExportType(String exportType)
	{
		this.exportType = exportType;
	}

	/**
	 * Recreated empty when null; getReport and isReportFavourite read the field directly and treat
	 * null as no favourites.
	 */
	public List<ReportHeaderBean> getFavouriteList()
	{
		if (favouriteList == null)
			favouriteList = new ArrayList<>();
		return favouriteList;
	}

	public void setFavouriteList(List<ReportHeaderBean> favouriteList)
	{
		this.favouriteList = favouriteList;
	}

	/**
	 * Recreated empty when null.
	 */
	public ArrayList<ReportFieldConverterBean> getFieldConverterList()
	{
		if (fieldConverterList == null)
			fieldConverterList = new ArrayList<>();
		return fieldConverterList;
	}

	public void setFieldConverterList(ArrayList<ReportFieldConverterBean> fieldConverterList)
	{
		this.fieldConverterList = fieldConverterList;
	}

	/**
	 * Raw map recreated empty when null; getFieldParameter and setFieldParameter go through it.
	 */
	public Map getFieldParameterMap()
	{
		if (fieldParameterMap == null)
			fieldParameterMap = new HashMap();
		return fieldParameterMap;
	}

	public void setFieldParameterMap(Map fieldParameterMap)
	{
		this.fieldParameterMap = fieldParameterMap;
	}

	/** A converter parameter of a view field by its key "class|parameter key", as a page posts it. */
	public String getFieldParameter(String key)
	{
		// Returns null for a key never set; the cast expects String values, which
		// setFieldParameter stores.
		return (String) getFieldParameterMap().get(key);
	}

	/**
	 * Replaces any value already held under the key.
	 */
	public void setFieldParameter(String key, String value)
	{
		getFieldParameterMap().put(key, value);
	}

	/**
	 * Creates and keeps a blank filter when none is held, so this never returns null and a
	 * caller's null test on it always passes.
	 */
	public ReportFilterBean getFilter()
	{
		if (filter == null)
			filter = new ReportFilterBean();
		return filter;
	}

	public void setFilter(ReportFilterBean filter)
	{
		this.filter = filter;
	}

	public void setFilterAccessCode(String filterAccessCode)
	{
		this.filterAccessCode = filterAccessCode;
	}

	public String getFilterCategory()
	{
		return filterCategory;
	}

	public void setFilterCategory(String filterCategory)
	{
		this.filterCategory = filterCategory;
	}

	/**
	 * Recreated empty when null.
	 */
	public List<String> getFilteredContentKeys()
	{
		if (filteredContentKeys == null)
			filteredContentKeys = new ArrayList<>();
		return filteredContentKeys;
	}

	public void setFilteredContentKeys(List<String> filteredContentKeys)
	{
		this.filteredContentKeys = filteredContentKeys;
	}

	public Boolean getFilterGIS()
	{
		return filterGIS;
	}

	public void setFilterGIS(Boolean filterGIS)
	{
		this.filterGIS = filterGIS;
	}

	public String[] getFilterGroupSourceFilter()
	{
		return filterGroupSourceFilter;
	}

	public void setFilterGroupSourceFilter(String[] filterGroupSourceFilter)
	{
		this.filterGroupSourceFilter = filterGroupSourceFilter;
	}

	/**
	 * Raw HashMap recreated empty when null.
	 */
	public HashMap getFilterInfo()
	{
		if (filterInfo == null)
			filterInfo = new HashMap();
		return filterInfo;
	}

	public void setFilterInfo(HashMap filterInfo)
	{
		this.filterInfo = filterInfo;
	}

	/**
	 * Recreated empty when null.
	 */
	public Map<String, Object> getFilterParameters()
	{
		if (filterParameters == null)
			filterParameters = new HashMap<>();
		return filterParameters;
	}

	public void setFilterParameters(Map<String, Object> filterParameters)
	{
		this.filterParameters = filterParameters;
	}

	public String getFilterSql()
	{
		return filterSql;
	}

	public void setFilterSql(String filterSql)
	{
		this.filterSql = filterSql;
	}

	public String getFilterState()
	{
		return filterState;
	}

	public void setFilterState(String filterState)
	{
		this.filterState = filterState;
	}

	public String getFilterSubCategory()
	{
		return filterSubCategory;
	}

	public void setFilterSubCategory(String filterSubCategory)
	{
		this.filterSubCategory = filterSubCategory;
	}

	/**
	 * Raw list recreated empty when null; the prompt's chk values are positions in this list.
	 */
	public ArrayList getFilterValueList()
	{
		if (filterValueList == null)
			filterValueList = new ArrayList();
		return filterValueList;
	}

	public void setFilterValueList(ArrayList filterValueList)
	{
		this.filterValueList = filterValueList;
	}

	public boolean isFilterViewTables()
	{
		return filterViewTables;
	}

	public void setFilterViewTables(boolean filterViewTables)
	{
		this.filterViewTables = filterViewTables;
	}

	public String getFixFieldColumnName()
	{
		return fixFieldColumnName;
	}

	public void setFixFieldColumnName(String fixFieldColumnName)
	{
		this.fixFieldColumnName = fixFieldColumnName;
	}

	public int getFixFieldId()
	{
		return fixFieldId;
	}

	public void setFixFieldId(int fixFieldId)
	{
		this.fixFieldId = fixFieldId;
	}

	public String getFixFieldName()
	{
		return fixFieldName;
	}

	public void setFixFieldName(String fixFieldName)
	{
		this.fixFieldName = fixFieldName;
	}

	/**
	 * May return null until a set is given.
	 */
	public Set<String> getFixFieldReplacements()
	{
		return fixFieldReplacements;
	}

	public void setFixFieldReplacements(Set<String> fixFieldReplacements)
	{
		this.fixFieldReplacements = fixFieldReplacements;
	}

	/**
	 * Raw map recreated empty when null.
	 */
	public Map getFixOLAPCategoryReplacements()
	{
		if (fixOLAPCategoryReplacements == null)
			fixOLAPCategoryReplacements = new HashMap();
		return fixOLAPCategoryReplacements;
	}

	public void setFixOLAPCategoryReplacements(Map fixOLAPCategoryReplacements)
	{
		this.fixOLAPCategoryReplacements = fixOLAPCategoryReplacements;
	}

	/**
	 * Raw list recreated empty when null.
	 */
	public List getFixOLAPFieldCategoryReplacements()
	{
		if (fixOLAPFieldCategoryReplacements == null)
			fixOLAPFieldCategoryReplacements = new ArrayList();
		return fixOLAPFieldCategoryReplacements;
	}

	public void setFixOLAPFieldCategoryReplacements(List fixOLAPFieldCategoryReplacements)
	{
		this.fixOLAPFieldCategoryReplacements = fixOLAPFieldCategoryReplacements;
	}

	/**
	 * Raw list recreated empty when null.
	 */
	public List getFixOLAPFieldReplacements()
	{
		if (fixOLAPFieldReplacements == null)
			fixOLAPFieldReplacements = new ArrayList();
		return fixOLAPFieldReplacements;
	}

	public void setFixOLAPFieldReplacements(List fixOLAPFieldReplacements)
	{
		this.fixOLAPFieldReplacements = fixOLAPFieldReplacements;
	}

	public String getFixTableId()
	{
		return fixTableId;
	}

	public void setFixTableId(String fixTableId)
	{
		this.fixTableId = fixTableId;
	}

	public String getFnName()
	{
		return fnName;
	}

	public void setFnName(String fnName)
	{
		this.fnName = fnName;
	}

	/**
	 * May return null until a list is set.
	 */
	public ArrayList getFormatBgImages()
	{
		return formatBgImages;
	}

	public void setFormatBgImages(ArrayList formatBgImages)
	{
		this.formatBgImages = formatBgImages;
	}

	public Integer getFormatFieldId()
	{
		return formatFieldId;
	}

	public void setFormatFieldId(Integer formatFieldId)
	{
		this.formatFieldId = formatFieldId;
	}

	/**
	 * Recreated empty when null, so saveFilterFormat can put USERPROMPT into whatever setFormatMap
	 * left, even null.
	 */
	public Map<String, String> getFormatMap()
	{
		if (formatMap == null)
			formatMap = new HashMap<>();
		return formatMap;
	}

	/**
	 * Stores the map given; saveFilterFormat calls this with a freshly loaded map before writing
	 * USERPROMPT into it.
	 */
	public void setFormatMap(Map<String, String> formatMap)
	{
		this.formatMap = formatMap;
	}

	/**
	 * Recreated empty when null; getFormatParameter and setFormatParameter go through it.
	 */
	public Map<String, String> getFormatParameterMap()
	{
		if (formatParameterMap == null)
			formatParameterMap = new HashMap<>();
		return formatParameterMap;
	}

	public void setFormatParameterMap(Map<String, String> formatParameterMap)
	{
		this.formatParameterMap = formatParameterMap;
	}

	/** A formatter parameter by its key "class|parameter key", as a page posts it. */
	public String getFormatParameter(String key)
	{
		// Returns null for a key never set.
		return getFormatParameterMap().get(key);
	}

	/**
	 * Replaces any value already held under the key.
	 */
	public void setFormatParameter(String key, String value)
	{
		getFormatParameterMap().put(key, value);
	}

	/**
	 * Recreated empty when null.
	 */
	public ArrayList<ReportHeaderBean> getFreehandMdxList()
	{
		if (freehandMdxList == null)
			freehandMdxList = new ArrayList<>();
		return freehandMdxList;
	}

	/**
	 * Recreated empty when null.
	 */
	public ArrayList<ReportHeaderBean> getFreehandSqlList()
	{
		if (freehandSqlList == null)
			freehandSqlList = new ArrayList<>();
		return freehandSqlList;
	}

	/**
	 * Recreated empty when null.
	 */
	public List<OrgFunctionBean> getFunctionList()
	{
		if (functionList == null)
			functionList = new ArrayList<>();
		return functionList;
	}

	public void setFunctionList(List<OrgFunctionBean> functionList)
	{
		this.functionList = functionList;
	}

	public GeoPackBean getGpb()
	{
		return gpb;
	}

	public void setGpb(GeoPackBean gpb)
	{
		this.gpb = gpb;
	}

	public GeoPackFieldRelationshipBean getGpfrb()
	{
		return gpfrb;
	}

	public void setGpfrb(GeoPackFieldRelationshipBean gpfrb)
	{
		this.gpfrb = gpfrb;
	}

	/**
	 * May return null until a list is set.
	 */
	public ArrayList<String> getGroupAvailable()
	{
		return groupAvailable;
	}

	public void setGroupAvailable(ArrayList<String> groupAvailable)
	{
		this.groupAvailable = groupAvailable;
	}

	/**
	 * Recreated empty when null.
	 */
	public ArrayList<AccessGroupBean> getGroupList()
	{
		if (groupList == null)
			groupList = new ArrayList<>();
		return groupList;
	}

	/**
	 * Recreated empty when null.
	 */
	public Map<Integer, Integer> getGroupMembers()
	{
		if (groupMembers == null)
			groupMembers = new HashMap<>();
		return groupMembers;
	}

	public void setGroupMembers(Map<Integer, Integer> groupMembers)
	{
		this.groupMembers = groupMembers;
	}

	public ReportGroupBean getGroupMetaTab()
	{
		return groupMetaTab;
	}

	public void setGroupMetaTab(ReportGroupBean groupMetaTab)
	{
		this.groupMetaTab = groupMetaTab;
	}

	/**
	 * Recreated empty when null.
	 */
	public ArrayList<AccessGroupBean> getGroups()
	{
		if (groups == null)
			groups = new ArrayList<>();
		return groups;
	}

	public void setGroups(ArrayList<AccessGroupBean> groups)
	{
		this.groups = groups;
	}

	/**
	 * Recreated empty when null.
	 */
	public ArrayList<ReportGroupEntityBean> getGroupTabList()
	{
		if (groupTabList == null)
			groupTabList = new ArrayList<>();
		return groupTabList;
	}

	public void setGroupTabList(ArrayList<ReportGroupEntityBean> groupTabList)
	{
		this.groupTabList = groupTabList;
	}

	public void setHeaderCountMap(Map<Integer, Integer> headerCountMap)
	{
		this.headerCountMap = headerCountMap;
	}

	public String getImageManagerPurpose()
	{
		return imageManagerPurpose;
	}

	public void setImageManagerPurpose(String imageManagerPurpose)
	{
		this.imageManagerPurpose = imageManagerPurpose;
	}

	public String getImpCat()
	{
		return impCat;
	}

	public void setImpCat(String impCat)
	{
		this.impCat = impCat;
	}

	public int getImportIndex()
	{
		return importIndex;
	}

	public void setImportIndex(int importIndex)
	{
		this.importIndex = importIndex;
	}

	public ImportUtil getImportUtil()
	{
		return importUtil;
	}

	public void setImportUtil(ImportUtil importUtil)
	{
		this.importUtil = importUtil;
	}

	public String getImpSubCat()
	{
		return impSubCat;
	}

	public void setImpSubCat(String impSubCat)
	{
		this.impSubCat = impSubCat;
	}

	/**
	 * May return null until a set is given.
	 */
	public HashSet getInaccessibleFields()
	{
		return inaccessibleFields;
	}

	public void setInaccessibleFields(HashSet inaccessibleFields)
	{
		this.inaccessibleFields = inaccessibleFields;
	}

	/**
	 * Raw list recreated empty when null.
	 */
	public ArrayList getInboxFavouritesObj()
	{
		if (inboxFavouritesObj == null)
			inboxFavouritesObj = new ArrayList();
		return inboxFavouritesObj;
	}

	/**
	 * Raw map recreated empty when null.
	 */
	public Map getInboxFavouritesRGB()
	{
		if (inboxFavouritesRGB == null)
			inboxFavouritesRGB = new HashMap();
		return inboxFavouritesRGB;
	}

	/**
	 * Raw map recreated empty when null.
	 */
	public Map getInboxFavouritesRHB()
	{
		if (inboxFavouritesRHB == null)
			inboxFavouritesRHB = new HashMap();
		return inboxFavouritesRHB;
	}

	/**
	 * Raw map recreated empty when null.
	 */
	public Map getInboxFavouriteStoryboard()
	{
		if (inboxFavouriteStoryboard == null)
			inboxFavouriteStoryboard = new HashMap();
		return inboxFavouriteStoryboard;
	}

	public String getIncrementalKeyCol()
	{
		return incrementalKeyCol;
	}

	public void setIncrementalKeyCol(String incrementalKeyCol)
	{
		this.incrementalKeyCol = incrementalKeyCol;
	}

	public boolean isInEdit()
	{
		return inEdit;
	}

	public void setInEdit(boolean inEdit)
	{
		this.inEdit = inEdit;
	}

	public String getInitialSlideSubTitle()
	{
		return initialSlideSubTitle;
	}

	public void setInitialSlideSubTitle(String initialSlideSubTitle)
	{
		this.initialSlideSubTitle = initialSlideSubTitle;
	}

	/**
	 * Set from the session on every dashboard run, so a value a page posts here is replaced on the
	 * next run.
	 */
	public Integer getIpOrg()
	{
		return ipOrg;
	}

	public void setIpOrg(Integer ipOrg)
	{
		this.ipOrg = ipOrg;
	}

	public Integer getIpPerson()
	{
		return ipPerson;
	}

	public void setIpPerson(Integer ipPerson)
	{
		this.ipPerson = ipPerson;
	}

	public Integer getIpPrimaryOrg()
	{
		return ipPrimaryOrg;
	}

	public void setIpPrimaryOrg(Integer ipPrimaryOrg)
	{
		this.ipPrimaryOrg = ipPrimaryOrg;
	}

	/**
	 * Recreated empty when null.
	 */
	public HashMap<Integer, String> getIsolationLevels()
	{
		if (isolationLevels == null)
			isolationLevels = new HashMap<>();
		return isolationLevels;
	}

	public void setIsolationLevels(HashMap<Integer, String> isolationLevels)
	{
		this.isolationLevels = isolationLevels;
	}

	public JasperDesign getJasperDesign()
	{
		return jasperDesign;
	}

	public void setJasperDesign(JasperDesign jasperDesign)
	{
		this.jasperDesign = jasperDesign;
	}

	public DocumentItemDisplayBean getJasperDoc()
	{
		return jasperDoc;
	}

	public void setJasperDoc(DocumentItemDisplayBean jasperDoc)
	{
		this.jasperDoc = jasperDoc;
	}

	/**
	 * Raw map recreated empty when null.
	 */
	public Map getJasperMap()
	{
		if (jasperMap == null)
			jasperMap = new HashMap();
		return jasperMap;
	}

	public void setJasperMap(Map jasperMap)
	{
		this.jasperMap = jasperMap;
	}

	public boolean isJasperMissingImages()
	{
		return jasperMissingImages;
	}

	public void setJasperMissingImages(boolean jasperMissingImages)
	{
		this.jasperMissingImages = jasperMissingImages;
	}

	/**
	 * Raw list recreated empty when null.
	 */
	public List getJoinList()
	{
		if (joinList == null)
			joinList = new ArrayList();
		return joinList;
	}

	public void setJoinList(List joinList)
	{
		this.joinList = joinList;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public String getLdapCode()
	{
		return ldapCode;
	}

	public void setLdapCode(String ldapCode)
	{
		this.ldapCode = ldapCode;
	}

	/**
	 * Recreated empty when null.
	 */
	public ArrayList<RefCodeUtilBean> getLdapGroups()
	{
		if (ldapGroups == null)
			ldapGroups = new ArrayList<>();
		return ldapGroups;
	}

	public void setLdapGroups(ArrayList<RefCodeUtilBean> ldapGroups)
	{
		this.ldapGroups = ldapGroups;
	}

	/**
	 * Date offsets by key, recreated empty when null.
	 */
	public Map<String, DateOffset> getLinkDates()
	{
		if (linkDates == null)
			linkDates = new HashMap<>();
		return linkDates;
	}

	/**
	 * Recreated empty when null.
	 */
	public List<LinkedDataTargetViewModel> getLinkedDataTargets()
	{
		if (linkedDataTargets == null)
			linkedDataTargets = new ArrayList<>();
		return linkedDataTargets;
	}

	/**
	 * Raw map recreated empty when null; clearLinkedDataSetupViewModels empties the map this
	 * returns.
	 */
	public Map getLinkedDataViewModels()
	{
		if (linkedDataViewModels == null)
			linkedDataViewModels = new HashMap();
		return linkedDataViewModels;
	}

	/**
	 * Recreated empty when null.
	 */
	public Map<String, SubqueryLinkedFilter> getLinkedFiltersOperators()
	{
		if (linkedFiltersOperators == null)
			linkedFiltersOperators = new HashMap<>();
		return linkedFiltersOperators;
	}

	/**
	 * Raw list recreated empty when null.
	 */
	public List getLinkedReports()
	{
		if (linkedReports == null)
			linkedReports = new ArrayList();
		return linkedReports;
	}

	public String getListType()
	{
		return listType;
	}

	public void setListType(String listType)
	{
		this.listType = listType;
	}

	public Integer getLoginAttempts()
	{
		return loginAttempts;
	}

	public void setLoginAttempts(Integer loginAttempts)
	{
		this.loginAttempts = loginAttempts;
	}

	/**
	 * Raw map recreated empty when null.
	 */
	public Map getLongConfigCodes()
	{
		if (longConfigCodes == null)
			longConfigCodes = new HashMap();
		return longConfigCodes;
	}

	/**
	 * Raw list recreated empty when null.
	 */
	public ArrayList getManualFilterList()
	{
		if (manualFilterList == null)
			manualFilterList = new ArrayList();
		return manualFilterList;
	}

	public void setManualFilterList(ArrayList manualFilterList)
	{
		this.manualFilterList = manualFilterList;
	}

	/**
	 * Recreated empty when null.
	 */
	public ArrayList<ReportImageItemBean> getMapImages()
	{
		if (mapImages == null)
			mapImages = new ArrayList<>();
		return mapImages;
	}

	/**
	 * Recreated empty when null.
	 */
	public ArrayList<ReportImageItemBean> getMapItems()
	{
		if (mapItems == null)
			mapItems = new ArrayList<>();
		return mapItems;
	}

	public void setMapItems(ArrayList<ReportImageItemBean> mapItems)
	{
		this.mapItems = mapItems;
	}

	/**
	 * Recreated empty when null.
	 */
	public ArrayList<AccessGroupMembersBean> getMemberList()
	{
		if (memberList == null)
			memberList = new ArrayList<>();
		return memberList;
	}

	public void setMemberList(ArrayList<AccessGroupMembersBean> memberList)
	{
		this.memberList = memberList;
	}

	public void setMemberPeopleFlat(ArrayList<AccessGroupFlatBean> memberPeopleFlat)
	{
		this.memberPeopleFlat = memberPeopleFlat;
	}

	public void setMemberPeopleFlatPersons(ArrayList memberPeopleFlatPersons)
	{
		this.memberPeopleFlatPersons = memberPeopleFlatPersons;
	}

	public Integer getMenuFieldId()
	{
		return menuFieldId;
	}

	public void setMenuFieldId(Integer menuFieldId)
	{
		this.menuFieldId = menuFieldId;
	}

	public Integer getMenuFilterId()
	{
		return menuFilterId;
	}

	public void setMenuFilterId(Integer menuFilterId)
	{
		this.menuFilterId = menuFilterId;
	}

	public void setMinutes(int minutes)
	{
		this.minutes = minutes;
	}

	/**
	 * Raw list recreated empty when null.
	 */
	public List getMlCodes()
	{
		if (mlCodes == null)
			mlCodes = new ArrayList();
		return mlCodes;
	}

	public void setMlCodes(List mlCodes)
	{
		this.mlCodes = mlCodes;
	}

	/**
	 * Recreated empty when null.
	 */
	public Map<String, String> getMlCodesHash()
	{
		if (mlCodesHash == null)
			mlCodesHash = new HashMap<>();
		return mlCodesHash;
	}

	public boolean isMultiEdit()
	{
		return multiEdit;
	}

	public void setMultiEdit(boolean multiEdit)
	{
		this.multiEdit = multiEdit;
	}

	public boolean isMultiEditSameType()
	{
		return multiEditSameType;
	}

	public void setMultiEditSameType(boolean multiEditSameType)
	{
		this.multiEditSameType = multiEditSameType;
	}

	/**
	 * Recreated empty when null; getName and setName go through it.
	 */
	public Map<Integer, String> getNameMap()
	{
		if (nameMap == null)
			nameMap = new HashMap<>();
		return nameMap;
	}

	public void setNameMap(Map<Integer, String> nameMap)
	{
		this.nameMap = nameMap;
	}

	public String getNavigationContentFilter()
	{
		return navigationContentFilter;
	}

	public void setNavigationContentFilter(String navigationContentFilter)
	{
		this.navigationContentFilter = navigationContentFilter;
	}

	public String getNavigationCurrentItem()
	{
		return navigationCurrentItem;
	}

	public void setNavigationCurrentItem(String navigationCurrentItem)
	{
		this.navigationCurrentItem = navigationCurrentItem;
	}

	public String getNavigationCurrentPage()
	{
		return navigationCurrentPage;
	}

	public void setNavigationCurrentPage(String navigationCurrentPage)
	{
		this.navigationCurrentPage = navigationCurrentPage;
	}

	public String getNavigationSearchType()
	{
		return navigationSearchType;
	}

	public void setNavigationSearchType(String navigationSearchType)
	{
		this.navigationSearchType = navigationSearchType;
	}

	public boolean isNewFieldAnalytic()
	{
		return newFieldAnalytic;
	}

	public void setNewFieldAnalytic(boolean newFieldAnalytic)
	{
		this.newFieldAnalytic = newFieldAnalytic;
	}

	public void setNewPackUUID(String newPackUUID)
	{
		this.newPackUUID = newPackUUID;
	}

	public String getNextAction()
	{
		return nextAction;
	}

	public void setNextAction(String nextAction)
	{
		this.nextAction = nextAction;
	}

	/**
	 * Raw list recreated empty when null.
	 */
	public ArrayList getOlapCatalogs()
	{
		if (olapCatalogs == null)
			olapCatalogs = new ArrayList();
		return olapCatalogs;
	}

	public void setOlapCatalogs(ArrayList olapCatalogs)
	{
		this.olapCatalogs = olapCatalogs;
	}

	/**
	 * Raw list recreated empty when null.
	 */
	public ArrayList getOlapDataSources()
	{
		if (olapDataSources == null)
			olapDataSources = new ArrayList();
		return olapDataSources;
	}

	public void setOlapDataSources(ArrayList olapDataSources)
	{
		this.olapDataSources = olapDataSources;
	}

	/**
	 * May return null until a list is set.
	 */
	public ArrayList<String> getOlapFieldValues()
	{
		return olapFieldValues;
	}

	public void setOlapFieldValues(ArrayList<String> olapFieldValues)
	{
		this.olapFieldValues = olapFieldValues;
	}

	public boolean isOLAPViewBuilderErrorState()
	{
		return OLAPViewBuilderErrorState;
	}

	public void setOLAPViewBuilderErrorState(boolean OLAPViewBuilderErrorState)
	{
		this.OLAPViewBuilderErrorState = OLAPViewBuilderErrorState;
	}

	public OrgRoleBean getOrb()
	{
		return orb;
	}

	public void setOrb(OrgRoleBean orb)
	{
		this.orb = orb;
	}

	public String[] getOrcChk()
	{
		return orcChk;
	}

	public void setOrcChk(String[] orcChk)
	{
		this.orcChk = orcChk;
	}

	public OrgReferenceCodeComboBean getOrcub()
	{
		return orcub;
	}

	public void setOrcub(OrgReferenceCodeComboBean orcub)
	{
		this.orcub = orcub;
	}

	/**
	 * Recreated empty when null.
	 */
	public List<OrgReferenceCodeBean> getOrgReferenceCodeList()
	{
		if (orgReferenceCodeList == null)
			orgReferenceCodeList = new ArrayList<>();
		return orgReferenceCodeList;
	}

	public void setOrgReferenceCodeList(List<OrgReferenceCodeBean> orgReferenceCodeList)
	{
		this.orgReferenceCodeList = orgReferenceCodeList;
	}

	/**
	 * Recreated empty when null.
	 */
	public ArrayList<OrgRoleActionBean> getOrgRoleActionList()
	{
		if (orgRoleActionList == null)
			orgRoleActionList = new ArrayList<>();
		return orgRoleActionList;
	}

	public void setOrgRoleActionList(ArrayList<OrgRoleActionBean> orgRoleActionList)
	{
		this.orgRoleActionList = orgRoleActionList;
	}

	/**
	 * Recreated empty when null; the role list with restricted roles taken out comes from the
	 * two-argument getOrgRoleList.
	 */
	public ArrayList<OrgRoleBean> getOrgRoleList()
	{
		if (orgRoleList == null)
			orgRoleList = new ArrayList<>();
		return orgRoleList;
	}

	public void setOrgRoleList(ArrayList<OrgRoleBean> orgRoleList)
	{
		this.orgRoleList = orgRoleList;
	}

	/**
	 * Recreated empty when null.
	 */
	public Map<String, String> getOriginToggle()
	{
		if (originToggle == null)
			originToggle = new HashMap<>();
		return originToggle;
	}

	public GeoPackBinaryReader getPackBinaryConverter()
	{
		return packBinaryConverter;
	}

	public void setPackBinaryConverter(GeoPackBinaryReader packBinaryConverter)
	{
		this.packBinaryConverter = packBinaryConverter;
	}

	public void setPackSubmitted(boolean packSubmitted)
	{
		this.packSubmitted = packSubmitted;
	}

	public int getPage()
	{
		return page;
	}

	public void setPage(int page)
	{
		this.page = page;
	}

	/**
	 * 20 on a new form; stays at whatever a page last set, since reset does not restore it.
	 */
	public int getPageSize()
	{
		return pageSize;
	}

	public void setPageSize(int pageSize)
	{
		this.pageSize = pageSize;
	}

	public int getPageStart()
	{
		return pageStart;
	}

	public void setPageStart(int pageStart)
	{
		this.pageStart = pageStart;
	}

	public String[] getParamChk()
	{
		return paramChk;
	}

	public void setParamChk(String[] paramChk)
	{
		this.paramChk = paramChk;
	}

	/**
	 * Recreated empty when null.
	 */
	public List<OrgCache.ConfigurationParameter> getParameterList()
	{
		if (parameterList == null)
			parameterList = new ArrayList<>();
		return parameterList;
	}

	public void setParameterList(List<OrgCache.ConfigurationParameter> parameterList)
	{
		this.parameterList = parameterList;
	}

	public boolean isParameterWarning()
	{
		return parameterWarning;
	}

	public void setParameterWarning(boolean parameterWarning)
	{
		this.parameterWarning = parameterWarning;
	}

	/**
	 * Raw list recreated empty when null.
	 */
	public ArrayList getParamFilterList()
	{
		if (paramFilterList == null)
			paramFilterList = new ArrayList();
		return paramFilterList;
	}

	public void setParamFilterList(ArrayList paramFilterList)
	{
		this.paramFilterList = paramFilterList;
	}

	/**
	 * Raw map recreated empty when null.
	 */
	public Map getParamFormatMap()
	{
		if (paramFormatMap == null)
			paramFormatMap = new HashMap();
		return paramFormatMap;
	}

	public void setParamFormatMap(Map paramFormatMap)
	{
		this.paramFormatMap = paramFormatMap;
	}

	public ReportHeaderBean getParent()
	{
		return parent;
	}

	public void setParent(ReportHeaderBean parent)
	{
		this.parent = parent;
	}

	/**
	 * Raw map recreated empty when null.
	 */
	public Map getParentFieldMap()
	{
		if (parentFieldMap == null)
			parentFieldMap = new HashMap();
		return parentFieldMap;
	}

	public void setParentFieldMap(Map parentFieldMap)
	{
		this.parentFieldMap = parentFieldMap;
	}

	public ReportViewBean getParentView()
	{
		return parentView;
	}

	public void setParentView(ReportViewBean parentView)
	{
		this.parentView = parentView;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getPassword2()
	{
		return password2;
	}

	public void setPassword2(String password2)
	{
		this.password2 = password2;
	}

	/**
	 * Creates and keeps a blank person bean when none is held.
	 */
	public PersonBean getPb()
	{
		if (pb == null)
			pb = new PersonBean();
		return pb;
	}

	public void setPb(PersonBean pb)
	{
		this.pb = pb;
	}

	public void setPersonList(List personList)
	{
		this.personList = personList;
	}

	public ReportWrapperBean getPopupRwb()
	{
		return popupRwb;
	}

	public void setPopupRwb(ReportWrapperBean popupRwb)
	{
		this.popupRwb = popupRwb;
	}

	/**
	 * Recreated empty when null.
	 */
	public Map<String, String> getPreferenceMap()
	{
		if (preferenceMap == null)
			preferenceMap = new HashMap<>();
		return preferenceMap;
	}

	public void setPreferenceMap(Map<String, String> preferenceMap)
	{
		this.preferenceMap = preferenceMap;
	}

	public Integer getPrevTabId()
	{
		return prevTabId;
	}

	public void setPrevTabId(Integer prevTabId)
	{
		this.prevTabId = prevTabId;
	}

	public void setPrivateWhenLoad(boolean privateWhenLoad)
	{
		this.privateWhenLoad = privateWhenLoad;
	}

	/**
	 * A TreeMap, so columns come back sorted by key; the lazy getter keeps that by rebuilding a
	 * TreeMap.
	 */
	public TreeMap getProcedureColumns()
	{
		if (procedureColumns == null)
			procedureColumns = new TreeMap();
		return procedureColumns;
	}

	public void setProcedureColumns(TreeMap procedureColumns)
	{
		this.procedureColumns = procedureColumns;
	}

	/**
	 * Recreated empty when null.
	 */
	public ArrayList<Map<String, Object>> getProcedureMeta()
	{
		if (procedureMeta == null)
			procedureMeta = new ArrayList<>();
		return procedureMeta;
	}

	public void setProcedureMeta(ArrayList<Map<String, Object>> procedureMeta)
	{
		this.procedureMeta = procedureMeta;
	}

	/**
	 * Raw map recreated empty when null.
	 */
	public Map getProcedureParameters()
	{
		if (procedureParameters == null)
			procedureParameters = new HashMap();
		return procedureParameters;
	}

	public void setProcedureParameters(Map procedureParameters)
	{
		this.procedureParameters = procedureParameters;
	}

	/**
	 * The filter prompt compares this with "both" to decide whether reportChk is taken from the
	 * request.
	 */
	public String getPromptField()
	{
		return promptField;
	}

	public void setPromptField(String promptField)
	{
		this.promptField = promptField;
	}

	public int getPromptFilterId()
	{
		return promptFilterId;
	}

	public void setPromptFilterId(int promptFilterId)
	{
		this.promptFilterId = promptFilterId;
	}

	public Integer getPromptTemplateId()
	{
		return promptTemplateId;
	}

	public void setPromptTemplateId(Integer promptTemplateId)
	{
		this.promptTemplateId = promptTemplateId;
	}

	public ReportAssociateBean getRab()
	{
		return rab;
	}

	public void setRab(ReportAssociateBean rab)
	{
		this.rab = rab;
	}

	/**
	 * Recreated empty when null.
	 */
	public ArrayList<OrgReferenceCodeComboBean> getRCCategories()
	{
		if (RCCategories == null)
			RCCategories = new ArrayList<>();
		return RCCategories;
	}

	/**
	 * Creates and keeps a blank reference code description when none is held.
	 */
	public ReferenceCodeDescBean getRcdb()
	{
		if (rcdb == null)
			rcdb = new ReferenceCodeDescBean();
		return rcdb;
	}

	public void setRcdb(ReferenceCodeDescBean rcdb)
	{
		this.rcdb = rcdb;
	}

	/**
	 * Recreated empty when null.
	 */
	public ArrayList<OrgReferenceCodeComboBean> getRCDynamicFilters()
	{
		if (RCDynamicFilters == null)
			RCDynamicFilters = new ArrayList<>();
		return RCDynamicFilters;
	}

	/**
	 * Recreated empty when null.
	 */
	public ArrayList<OrgReferenceCodeComboBean> getRCFilterRefTypes()
	{
		if (RCFilterRefTypes == null)
			RCFilterRefTypes = new ArrayList<>();
		return RCFilterRefTypes;
	}

	/**
	 * Recreated empty when null.
	 */
	public ArrayList<OrgReferenceCodeComboBean> getRCReportRefTypes()
	{
		if (RCReportRefTypes == null)
			RCReportRefTypes = new ArrayList<>();
		return RCReportRefTypes;
	}

	/**
	 * Recreated empty when null.
	 */
	public ArrayList<OrgReferenceCodeComboBean> getRCSubCategories()
	{
		if (RCSubCategories == null)
			RCSubCategories = new ArrayList<>();
		return RCSubCategories;
	}

	/**
	 * Recreated empty when null.
	 */
	public ArrayList<OrgReferenceCodeComboBean> getRCViewCategories()
	{
		if (RCViewCategories == null)
			RCViewCategories = new ArrayList<>();
		return RCViewCategories;
	}

	public boolean getReactivate()
	{
		return reactivate;
	}

	public void setReactivate(boolean reactivate)
	{
		this.reactivate = reactivate;
	}

	public ReportViewBean getRealView()
	{
		return realView;
	}

	public void setRealView(ReportViewBean realView)
	{
		this.realView = realView;
	}

	/**
	 * Recreated empty when null.
	 */
	public ArrayList<ReportHeaderBean> getRecentReports()
	{
		if (recentReports == null)
			recentReports = new ArrayList<>();
		return recentReports;
	}

	public void setRecentReports(ArrayList<ReportHeaderBean> recentReports)
	{
		this.recentReports = recentReports;
	}

	public void setRecipient(ReportBroadcastRecipientBean recipient)
	{
		this.recipient = recipient;
	}

	public void setRecipientReport(ReportWrapperBean recipientReport)
	{
		this.recipientReport = recipientReport;
	}

	/**
	 * Recreated empty when null.
	 */
	public List<PersonSearchBean> getRecipients()
	{
		if (recipients == null)
			recipients = new ArrayList<>();
		return recipients;
	}

	public void setRecipients(List<PersonSearchBean> recipients)
	{
		this.recipients = recipients;
	}

	public String getRefCode()
	{
		return refCode;
	}

	public void setRefCode(String refCode)
	{
		this.refCode = refCode;
	}

	/**
	 * Raw map recreated empty when null.
	 */
	public Map getRefCodeComboMap()
	{
		if (refCodeComboMap == null)
			refCodeComboMap = new HashMap();
		return refCodeComboMap;
	}

	public void setRefCodeComboMap(Map refCodeComboMap)
	{
		this.refCodeComboMap = refCodeComboMap;
	}

	/**
	 * Recreated empty when null; keys are beans, so lookups depend on how OrgReferenceCodeBean
	 * defines equality and hash codes.
	 */
	public Map<OrgReferenceCodeBean, List<OrgReferenceCodeDescBean>> getRefCodeList()
	{
		if (refCodeList == null)
			refCodeList = new HashMap<>();
		return refCodeList;
	}

	public void setRefCodeList(Map<OrgReferenceCodeBean, List<OrgReferenceCodeDescBean>> refCodeList)
	{
		this.refCodeList = refCodeList;
	}

	public String getRefCodeName()
	{
		return refCodeName;
	}

	public void setRefCodeName(String refCodeName)
	{
		this.refCodeName = refCodeName;
	}

	/**
	 * Recreated empty when null.
	 */
	public List<OrgReferenceCodeDescBean> getRefCodeNames()
	{
		if (refCodeNames == null)
			refCodeNames = new ArrayList<>();
		return refCodeNames;
	}

	public void setRefCodeNames(List<OrgReferenceCodeDescBean> refCodeNames)
	{
		this.refCodeNames = refCodeNames;
	}

	/**
	 * Recreated empty when null.
	 */
	public List<OrgReferenceCodeDescBean> getRefCodeTranslationList()
	{
		if (refCodeTranslationList == null)
			refCodeTranslationList = new ArrayList<>();
		return refCodeTranslationList;
	}

	public void setRefCodeTranslationList(List<OrgReferenceCodeDescBean> refCodeTranslationList)
	{
		this.refCodeTranslationList = refCodeTranslationList;
	}

	public String getRefCodeType()
	{
		return refCodeType;
	}

	public void setRefCodeType(String refCodeType)
	{
		this.refCodeType = refCodeType;
	}

	public void setRefCodeUsage(List<RefCodeUsageBean> refCodeUsage)
	{
		this.refCodeUsage = refCodeUsage;
	}

	public String getRefCodeVersion()
	{
		return refCodeVersion;
	}

	public void setRefCodeVersion(String refCodeVersion)
	{
		this.refCodeVersion = refCodeVersion;
	}

	public void setRefFieldTemplates(Map<Integer, ReportFieldTemplateBean> refFieldTemplates)
	{
		this.refFieldTemplates = refFieldTemplates;
	}

	public String getRefLongDesc()
	{
		return refLongDesc;
	}

	public void setRefLongDesc(String refLongDesc)
	{
		this.refLongDesc = refLongDesc;
	}

	public void setRefscrolly(int refscrolly)
	{
		this.refscrolly = refscrolly;
	}

	public String getRefShortDesc()
	{
		return refShortDesc;
	}

	public void setRefShortDesc(String refShortDesc)
	{
		this.refShortDesc = refShortDesc;
	}

	public int getRefSortOrder()
	{
		return refSortOrder;
	}

	public void setRefSortOrder(int refSortOrder)
	{
		this.refSortOrder = refSortOrder;
	}

	public String getRefTab()
	{
		return refTab;
	}

	public void setRefTab(String refTab)
	{
		this.refTab = refTab;
	}

	public String getRefTypeRadio()
	{
		return refTypeRadio;
	}

	public void setRefTypeRadio(String refTypeRadio)
	{
		this.refTypeRadio = refTypeRadio;
	}

	public void setRefView(Map<Integer, ReportViewBean> refView)
	{
		this.refView = refView;
	}

	public String getRegion()
	{
		return region;
	}

	public void setRegion(String region)
	{
		this.region = region;
	}

	public String[] getRelatedApplyConditions()
	{
		return relatedApplyConditions;
	}

	public void setRelatedApplyConditions(String[] relatedApplyConditions)
	{
		this.relatedApplyConditions = relatedApplyConditions;
	}

	public void setRelatedReports(Map relatedReports)
	{
		this.relatedReports = relatedReports;
	}

	public ReportWrapperBean getRelatedReportsRwb()
	{
		return relatedReportsRwb;
	}

	public void setRelatedReportsRwb(ReportWrapperBean relatedReportsRwb)
	{
		this.relatedReportsRwb = relatedReportsRwb;
	}

	public void setReloadAnalyticFilters(boolean reloadAnalyticFilters)
	{
		this.reloadAnalyticFilters = reloadAnalyticFilters;
	}

	/**
	 * Read by the run dashboard action to decide whether tabs and report groups are loaded before
	 * a dashboard is selected.
	 */
	public boolean isReloadDashboard()
	{
		return reloadDashboard;
	}

	public void setReloadDashboard(boolean reloadDashboard)
	{
		this.reloadDashboard = reloadDashboard;
	}

	public boolean isReloadFavourites()
	{
		return reloadFavourites;
	}

	public void setReloadFavourites(boolean reloadFavourites)
	{
		this.reloadFavourites = reloadFavourites;
	}

	public boolean getReloadReportOnSave()
	{
		return reloadReportOnSave;
	}

	public void setReloadReportOnSave(boolean reloadReportOnSave)
	{
		this.reloadReportOnSave = reloadReportOnSave;
	}

	public boolean isReloadReports()
	{
		return reloadReports;
	}

	public void setReloadReports(boolean reloadReports)
	{
		this.reloadReports = reloadReports;
	}

	public boolean isReloadStoryboards()
	{
		return reloadStoryboards;
	}

	public void setReloadStoryboards(boolean reloadStoryboards)
	{
		this.reloadStoryboards = reloadStoryboards;
	}

	public boolean isReminderTaskEnabled()
	{
		return reminderTaskEnabled;
	}

	public void setReminderTaskEnabled(boolean reminderTaskEnabled)
	{
		this.reminderTaskEnabled = reminderTaskEnabled;
	}

	public TaskScheduleBean getReminderTaskSchedule()
	{
		return reminderTaskSchedule;
	}

	public void setReminderTaskSchedule(TaskScheduleBean reminderTaskSchedule)
	{
		this.reminderTaskSchedule = reminderTaskSchedule;
	}

	public void setReplace(Boolean replace)
	{
		this.replace = replace;
	}

	public String getReplaceViewIndex()
	{
		return replaceViewIndex;
	}

	public void setReplaceViewIndex(String replaceViewIndex)
	{
		this.replaceViewIndex = replaceViewIndex;
	}

	/**
	 * May return null; only set from the request when promptField is "both".
	 */
	public String[] getReportChk()
	{
		return reportChk;
	}

	public void setReportChk(String[] reportChk)
	{
		this.reportChk = reportChk;
	}

	public void setReportComments(List<TextEntityBean> reportComments)
	{
		this.reportComments = reportComments;
	}

	/**
	 * Recreated empty when null; removeCachedReports reads the field directly and skips a null
	 * map.
	 */
	public Map<String, ReportContext> getReportContextMap()
	{
		if (reportContextMap == null)
			reportContextMap = new HashMap<>();
		return reportContextMap;
	}

	public void setReportContextMap(Map<String, ReportContext> reportContextMap)
	{
		this.reportContextMap = reportContextMap;
	}

	public Integer getReportId()
	{
		return reportId;
	}

	public void setReportId(Integer reportId)
	{
		this.reportId = reportId;
	}

	public void setReportInstanceComments(List<TextEntityBean> reportInstanceComments)
	{
		this.reportInstanceComments = reportInstanceComments;
	}

	/**
	 * Recreated empty when null; getReport reads the field directly.
	 */
	public List<ReportHeaderBean> getReportList()
	{
		if (reportList == null)
			reportList = new ArrayList<>();
		return reportList;
	}

	public void setReportList(List<ReportHeaderBean> reportList)
	{
		this.reportList = reportList;
	}

	/**
	 * Recreated empty when null.
	 */
	public Map<String, String> getReportListToggleStatus()
	{
		if (reportListToggleStatus == null)
			reportListToggleStatus = new HashMap<>();
		return reportListToggleStatus;
	}

	public ReportListView getReportListView()
	{
		return reportListView;
	}

	public void setReportListView(ReportListView reportListView)
	{
		this.reportListView = reportListView;
	}

	public String[] getReportSearchTags()
	{
		return reportSearchTags;
	}

	public void setReportSearchTags(String[] reportSearchTags)
	{
		this.reportSearchTags = reportSearchTags;
	}

	public void setReportsWithAccessFilterLoadEnabled(List<ReportHeaderBean> reportsWithAccessFilterLoadEnabled)
	{
		this.reportsWithAccessFilterLoadEnabled = reportsWithAccessFilterLoadEnabled;
	}

	public Integer getReportTab()
	{
		return reportTab;
	}

	public void setReportTab(Integer reportTab)
	{
		this.reportTab = reportTab;
	}

	/**
	 * Recreated empty when null.
	 */
	public List<ReportViewBean> getReportViewList()
	{
		if (reportViewList == null)
			reportViewList = new ArrayList<>();
		return reportViewList;
	}

	public void setReportViewList(List<ReportViewBean> reportViewList)
	{
		this.reportViewList = reportViewList;
	}

	/**
	 * Recreated empty when null.
	 */
	public List<TaskScheduleBean> getReportViewSchedules()
	{
		if (reportViewSchedules == null)
			reportViewSchedules = new ArrayList<>();
		return reportViewSchedules;
	}

	public void setReportViewSchedules(List<TaskScheduleBean> reportViewSchedules)
	{
		this.reportViewSchedules = reportViewSchedules;
	}

	/**
	 * Raw map recreated empty when null.
	 */
	public Map getResultMap()
	{
		if (resultMap == null)
			resultMap = new HashMap();
		return resultMap;
	}

	public void setResultMap(Map resultMap)
	{
		this.resultMap = resultMap;
	}

	public String getReturnAction()
	{
		return returnAction;
	}

	public void setReturnAction(String returnAction)
	{
		this.returnAction = returnAction;
	}

	public EntryPoint getReturnToEntry()
	{
		return returnToEntry;
	}

	public void setReturnToEntry(EntryPoint returnToEntry)
	{
		this.returnToEntry = returnToEntry;
	}

	public ReportFieldBean getRfb()
	{
		return rfb;
	}

	public void setRfb(ReportFieldBean rfb)
	{
		this.rfb = rfb;
	}

	/**
	 * Creates and keeps a blank converter bean when none is held.
	 */
	public ReportFieldConverterBean getRfcb()
	{
		if (rfcb == null)
			rfcb = new ReportFieldConverterBean();
		return rfcb;
	}

	public void setRfcb(ReportFieldConverterBean rfcb)
	{
		this.rfcb = rfcb;
	}

	/**
	 * Creates and keeps a blank field template when none is held.
	 */
	public ReportFieldTemplateBean getRftb()
	{
		if (rftb == null)
			rftb = new ReportFieldTemplateBean();
		return rftb;
	}

	public void setRftb(ReportFieldTemplateBean rftb)
	{
		this.rftb = rftb;
	}

	public ReportGroupBean getRgb()
	{
		return rgb;
	}

	public void setRgb(ReportGroupBean rgb)
	{
		this.rgb = rgb;
	}

	public ReportGroupEntityBean getRgeb()
	{
		return rgeb;
	}

	public String getRoleCode()
	{
		return roleCode;
	}

	public void setRoleCode(String roleCode)
	{
		this.roleCode = roleCode;
	}

	public void setRoleCodeDescs(ArrayList roleCodeDescs)
	{
		this.roleCodeDescs = roleCodeDescs;
	}

	public Integer getRowLimit()
	{
		return rowLimit;
	}

	public void setRowLimit(Integer rowLimit)
	{
		this.rowLimit = rowLimit;
	}

	public ReportTaskBean getRtb()
	{
		return rtb;
	}

	public void setRtb(ReportTaskBean rtb)
	{
		this.rtb = rtb;
	}

	/**
	 * Recreated empty when null.
	 */
	public Map<String, String> getRtbParameters()
	{
		if (rtbParameters == null)
			rtbParameters = new HashMap<>();
		return rtbParameters;
	}

	public void setRtbParameters(Map<String, String> rtbParameters)
	{
		this.rtbParameters = rtbParameters;
	}

	/**
	 * Creates and keeps a blank view bean when none is held.
	 */
	public ReportViewBean getRvb()
	{
		if (rvb == null)
			rvb = new ReportViewBean();
		return rvb;
	}

	public void setRvb(ReportViewBean rvb)
	{
		this.rvb = rvb;
	}

	/**
	 * Creates and keeps a blank relationship bean when none is held.
	 */
	public ReportViewRltshpBean getRvrb()
	{
		if (rvrb == null)
			rvrb = new ReportViewRltshpBean();
		return rvrb;
	}

	public void setRvrb(ReportViewRltshpBean rvrb)
	{
		this.rvrb = rvrb;
	}

	/**
	 * Creates and keeps a blank source bean when none is held.
	 */
	public ReportViewSourceBean getRvsb()
	{
		if (rvsb == null)
			rvsb = new ReportViewSourceBean();
		return rvsb;
	}

	public void setRvsb(ReportViewSourceBean rvsb)
	{
		this.rvsb = rvsb;
	}

	/**
	 * May be null; the suggestion builder then gets no filter and answers with an empty suggestion
	 * list.
	 */
	public ReportWrapperBean getRwb()
	{
		return rwb;
	}

	public void setRwb(ReportWrapperBean rwb)
	{
		this.rwb = rwb;
	}

	public void setSampleViewSQL(String sampleViewSQL)
	{
		this.sampleViewSQL = sampleViewSQL;
	}

	/**
	 * Recreated empty when null.
	 */
	public List<ReportFilterBean> getSaveDeliveryRules()
	{
		if (saveDeliveryRules == null)
			saveDeliveryRules = new ArrayList<>();
		return saveDeliveryRules;
	}

	public void setSaveDeliveryRules(List<ReportFilterBean> saveDeliveryRules)
	{
		this.saveDeliveryRules = saveDeliveryRules;
	}

	public Integer getSavedFieldId()
	{
		return savedFieldId;
	}

	public void setSavedFieldId(Integer savedFieldId)
	{
		this.savedFieldId = savedFieldId;
	}

	public TaskScheduleBean getSchedule()
	{
		return schedule;
	}

	public void setSchedule(TaskScheduleBean schedule)
	{
		this.schedule = schedule;
	}

	/**
	 * Recreated empty when null.
	 */
	public Map<Integer, TaskScheduleBean> getScheduleMap()
	{
		if (scheduleMap == null)
			scheduleMap = new HashMap<>();
		return scheduleMap;
	}

	/**
	 * Raw list recreated empty when null.
	 */
	public ArrayList getSchemaList()
	{
		if (schemaList == null)
			schemaList = new ArrayList();
		return schemaList;
	}

	public void setSchemaList(ArrayList schemaList)
	{
		this.schemaList = schemaList;
	}

	public boolean isSearchAdvanced()
	{
		return searchAdvanced;
	}

	public void setSearchAdvanced(boolean searchAdvanced)
	{
		this.searchAdvanced = searchAdvanced;
	}

	/**
	 * Recreated empty when null.
	 */
	public List<PersonSearchBean> getSearchBoxResults()
	{
		if (searchBoxResults == null)
			searchBoxResults = new ArrayList<>();
		return searchBoxResults;
	}

	public void setSearchBoxResults(List<PersonSearchBean> searchBoxResults)
	{
		this.searchBoxResults = searchBoxResults;
	}

	public String getSearchContentFilter()
	{
		return searchContentFilter;
	}

	public void setSearchContentFilter(String searchContentFilter)
	{
		this.searchContentFilter = searchContentFilter;
	}

	public boolean isSearchHidden()
	{
		return searchHidden;
	}

	public void setSearchHidden(boolean searchHidden)
	{
		this.searchHidden = searchHidden;
	}

	/**
	 * Recreated empty when null.
	 */
	public ArrayList<PersonSearchBean> getSearchList()
	{
		if (searchList == null)
			searchList = new ArrayList<>();
		return searchList;
	}

	public void setSearchList(ArrayList<PersonSearchBean> searchList)
	{
		this.searchList = searchList;
	}

	/**
	 * Raw list recreated empty when null.
	 */
	public List getSearchResults()
	{
		if (searchResults == null)
			searchResults = new ArrayList();
		return searchResults;
	}

	public void setSearchResults(List searchResults)
	{
		this.searchResults = searchResults;
	}

	public String getSearchRole()
	{
		return searchRole;
	}

	public void setSearchRole(String searchRole)
	{
		this.searchRole = searchRole;
	}

	public String getSearchSecurity()
	{
		return searchSecurity;
	}

	public void setSearchSecurity(String searchSecurity)
	{
		this.searchSecurity = searchSecurity;
	}

	public Integer getSearchSourceId()
	{
		return searchSourceId;
	}

	public void setSearchSourceId(Integer searchSourceId)
	{
		this.searchSourceId = searchSourceId;
	}

	public String getSearchStatus()
	{
		return searchStatus;
	}

	public void setSearchStatus(String searchStatus)
	{
		this.searchStatus = searchStatus;
	}

	public String getSearchString()
	{
		return searchString;
	}

	public void setSearchString(String searchString)
	{
		this.searchString = searchString;
	}

	public String getSearchTemplate()
	{
		return searchTemplate;
	}

	public void setSearchTemplate(String searchTemplate)
	{
		this.searchTemplate = searchTemplate;
	}

	public String getSearchText()
	{
		return searchText;
	}

	public void setSearchText(String searchText)
	{
		this.searchText = searchText;
	}

	public String getSearchType()
	{
		return searchType;
	}

	public void setSearchType(String searchType)
	{
		this.searchType = searchType;
	}

	public Integer getSearchViewId()
	{
		return searchViewId;
	}

	public void setSearchViewId(Integer searchViewId)
	{
		this.searchViewId = searchViewId;
	}

	public void setSecure(boolean secure)
	{
		this.secure = secure;
	}

	public String getSelectedElement()
	{
		return selectedElement;
	}

	public void setSelectedElement(String selectedElement)
	{
		this.selectedElement = selectedElement;
	}

	public ReportImageItemBean getSelectedLayer()
	{
		return selectedLayer;
	}

	public void setSelectedLayer(ReportImageItemBean selectedLayer)
	{
		this.selectedLayer = selectedLayer;
	}

	/**
	 * Creates and keeps a blank image item when none is held.
	 */
	public ReportImageItemBean getSelectedMap()
	{
		if (selectedMap == null)
			selectedMap = new ReportImageItemBean();
		return selectedMap;
	}

	public void setSelectedMap(ReportImageItemBean selectedMap)
	{
		this.selectedMap = selectedMap;
	}

	public String getSelectedMeasure()
	{
		return selectedMeasure;
	}

	public void setSelectedMeasure(String selectedMeasure)
	{
		this.selectedMeasure = selectedMeasure;
	}

	/**
	 * Recreated empty when null.
	 */
	public ArrayList<String> getSelectList()
	{
		if (selectList == null)
			selectList = new ArrayList<>();
		return selectList;
	}

	public void setSelectList(ArrayList<String> selectList)
	{
		this.selectList = selectList;
	}

	/**
	 * Recreated empty when null.
	 */
	public HashMap<String, String> getSeriesMap()
	{
		if (seriesMap == null)
			seriesMap = new HashMap<>();
		return seriesMap;
	}

	public String getSeriesSelDefault()
	{
		return seriesSelDefault;
	}

	public void setSeriesSelDefault(String seriesSelDefault)
	{
		this.seriesSelDefault = seriesSelDefault;
	}

	public String getSeriesSelMaster()
	{
		return seriesSelMaster;
	}

	public void setSeriesSelMaster(String seriesSelMaster)
	{
		this.seriesSelMaster = seriesSelMaster;
	}

	public Integer getSeriesSelReport()
	{
		return seriesSelReport;
	}

	public void setSeriesSelReport(Integer seriesSelReport)
	{
		this.seriesSelReport = seriesSelReport;
	}

	public boolean isShowAccess()
	{
		return showAccess;
	}

	public void setShowAccess(boolean showAccess)
	{
		this.showAccess = showAccess;
	}

	public boolean isShowAllSources()
	{
		return showAllSources;
	}

	public void setShowAllSources(boolean showAllSources)
	{
		this.showAllSources = showAllSources;
	}

	public boolean isShowingTableData()
	{
		return showingTableData;
	}

	public void setShowingTableData(boolean showingTableData)
	{
		this.showingTableData = showingTableData;
	}

	public String getSortCode()
	{
		return sortCode;
	}

	public void setSortCode(String sortCode)
	{
		this.sortCode = sortCode;
	}

	public String getSortCol()
	{
		return sortCol;
	}

	public void setSortCol(String sortCol)
	{
		this.sortCol = sortCol;
	}

	public boolean isSortDir()
	{
		return sortDir;
	}

	public void setSortDir(boolean sortDir)
	{
		this.sortDir = sortDir;
	}

	public boolean isSourceFilter()
	{
		return sourceFilter;
	}

	public void setSourceFilter(boolean sourceFilter)
	{
		this.sourceFilter = sourceFilter;
	}

	/**
	 * Raw list recreated empty when null.
	 */
	public List getSourceFilters()
	{
		if (sourceFilters == null)
			sourceFilters = new ArrayList();
		return sourceFilters;
	}

	public void setSourceFiltersList(ArrayList sourceFiltersList)
	{
		this.sourceFiltersList = sourceFiltersList;
	}

	/**
	 * Raw list recreated empty when null; getSourceFilterValues(String) reads the field directly.
	 */
	public ArrayList getSourceFilterValues()
	{
		if (sourceFilterValues == null)
			sourceFilterValues = new ArrayList();
		return sourceFilterValues;
	}

	public void setSourceFilterValues(ArrayList sourceFilterValues)
	{
		this.sourceFilterValues = sourceFilterValues;
	}

	public Integer getSourceId()
	{
		return sourceId;
	}

	public void setSourceId(Integer sourceId)
	{
		this.sourceId = sourceId;
	}

	public SourcePlatform getSourcePlatform()
	{
		return sourcePlatform;
	}

	public void setSourcePlatform(SourcePlatform sourcePlatform)
	{
		this.sourcePlatform = sourcePlatform;
	}

	public String getSql()
	{
		return sql;
	}

	public void setSql(String sql)
	{
		this.sql = sql;
	}

	public boolean isSqlError()
	{
		return sqlError;
	}

	public void setSqlError(boolean sqlError)
	{
		this.sqlError = sqlError;
	}

	/**
	 * Creates and keeps a blank storyboard object when none is held.
	 */
	public StoryboardObject getSso()
	{
		if (sso == null)
			sso = new StoryboardObject();
		return sso;
	}

	public void setSso(StoryboardObject sso)
	{
		this.sso = sso;
	}

	public void setSsrsReports(ArrayList<String> ssrsReports)
	{
		this.ssrsReports = ssrsReports;
	}

	/**
	 * Creates and keeps a blank date when none is held; getEnd and getSubStart are not filled this
	 * way and may return null.
	 */
	public DateStr getStart()
	{
		if (start == null)
			start = new DateStr();
		return start;
	}

	public void setStart(DateStr start)
	{
		this.start = start;
	}

	public void setStartTime(TimeStr startTime)
	{
		this.startTime = startTime;
	}

	public Integer getStoryboardId()
	{
		return storyboardId;
	}

	public void setStoryboardId(Integer storyboardId)
	{
		this.storyboardId = storyboardId;
	}

	/**
	 * Recreated empty when null.
	 */
	public List<StoryboardBean> getStoryboards()
	{
		if (storyboards == null)
			storyboards = new ArrayList<>();
		return storyboards;
	}

	public void setStoryboards(List<StoryboardBean> storyboards)
	{
		this.storyboards = storyboards;
	}

	public String getSubAction()
	{
		return subAction;
	}

	public void setSubAction(String subAction)
	{
		this.subAction = subAction;
	}

	public String getSubCategory()
	{
		return subCategory;
	}

	public void setSubCategory(String subCategory)
	{
		this.subCategory = subCategory;
	}

	public String getSubCategoryCode()
	{
		return subCategoryCode;
	}

	public void setSubCategoryCode(String subCategoryCode)
	{
		this.subCategoryCode = subCategoryCode;
	}

	public DateStr getSubEnd()
	{
		return subEnd;
	}

	public void setSubEnd(DateStr subEnd)
	{
		this.subEnd = subEnd;
	}

	public boolean isSubOngoing()
	{
		return subOngoing;
	}

	public void setSubOngoing(boolean subOngoing)
	{
		this.subOngoing = subOngoing;
	}

	/**
	 * Raw map recreated empty when null.
	 */
	public Map getSubQueryMap()
	{
		if (subQueryMap == null)
			subQueryMap = new HashMap();
		return subQueryMap;
	}

	public ReportBroadcastBean getSubRbb()
	{
		return subRbb;
	}

	public void setSubRbb(ReportBroadcastBean subRbb)
	{
		this.subRbb = subRbb;
	}

	public ReportBroadcastRecipientBean getSubRbrb()
	{
		return subRbrb;
	}

	public void setSubRbrb(ReportBroadcastRecipientBean subRbrb)
	{
		this.subRbrb = subRbrb;
	}

	public ScheduleWrapperBean getSubSchedule()
	{
		return subSchedule;
	}

	public void setSubSchedule(ScheduleWrapperBean subSchedule)
	{
		this.subSchedule = subSchedule;
	}

	/**
	 * Recreated empty when null.
	 */
	public List<PersonFavouriteBean> getSubscribeComments()
	{
		if (subscribeComments == null)
			subscribeComments = new ArrayList<>();
		return subscribeComments;
	}

	public DateStr getSubStart()
	{
		return subStart;
	}

	public void setSubStart(DateStr subStart)
	{
		this.subStart = subStart;
	}

	/**
	 * Creates and keeps a blank schedule wrapper when none is held.
	 */
	public ScheduleWrapperBean getSwb()
	{
		if (swb == null)
			swb = new ScheduleWrapperBean();
		return swb;
	}

	public void setSwb(ScheduleWrapperBean swb)
	{
		this.swb = swb;
	}

	public String getTab()
	{
		return tab;
	}

	public void setTab(String tab)
	{
		this.tab = tab;
	}

	public boolean isTabEditable()
	{
		return tabEditable;
	}

	public void setTabEditable(boolean tabEditable)
	{
		this.tabEditable = tabEditable;
	}

	public int getTabHelpIndex()
	{
		return tabHelpIndex;
	}

	public void setTabHelpIndex(int tabHelpIndex)
	{
		this.tabHelpIndex = tabHelpIndex;
	}

	/**
	 * Raw list recreated empty when null.
	 */
	public List getTabHelpItems()
	{
		if (tabHelpItems == null)
			tabHelpItems = new ArrayList();
		return tabHelpItems;
	}

	public void setTabHelpItems(List tabHelpItems)
	{
		this.tabHelpItems = tabHelpItems;
	}

	/**
	 * May be null before any dashboard has been selected.
	 */
	public Integer getTabId()
	{
		return tabId;
	}

	/**
	 * getCurrentTab looks this id up in the tab list, so setting an id with no loaded tab makes
	 * getCurrentTab return null.
	 */
	public void setTabId(Integer tabId)
	{
		this.tabId = tabId;
	}

	public int getTablesDisplayed()
	{
		return tablesDisplayed;
	}

	public void setTablesDisplayed(int tablesDisplayed)
	{
		this.tablesDisplayed = tablesDisplayed;
	}

	public int getTablesIndex()
	{
		return tablesIndex;
	}

	public void setTablesIndex(int tablesIndex)
	{
		this.tablesIndex = tablesIndex;
	}

	public int getTablesTopBound()
	{
		return tablesTopBound;
	}

	public void setTablesTopBound(int tablesTopBound)
	{
		this.tablesTopBound = tablesTopBound;
	}

	/**
	 * Recreated empty when null; the run dashboard action adds tabs to the collection returned
	 * here.
	 */
	public DashboardTabCollection getTabList()
	{
		if (tabList == null)
			tabList = new DashboardTabCollection();
		return tabList;
	}

	/**
	 * Replaces every tab at once; getCurrentTab and removeCachedReports then work on the new
	 * collection.
	 */
	public void setTabList(DashboardTabCollection tabList)
	{
		this.tabList = tabList;
	}

	public String getTabType()
	{
		return tabType;
	}

	public void setTabType(String tabType)
	{
		this.tabType = tabType;
	}

	/**
	 * Raw list recreated empty when null.
	 */
	public List getTagList()
	{
		if (tagList == null)
			tagList = new ArrayList();
		return tagList;
	}

	public void setTagList(List tagList)
	{
		this.tagList = tagList;
	}

	/**
	 * Recreated empty when null.
	 */
	public Map<String, RefCodeUtilBean> getTags()
	{
		if (tags == null)
			tags = new HashMap<>();
		return tags;
	}

	public void setTags(Map<String, RefCodeUtilBean> tags)
	{
		this.tags = tags;
	}

	/**
	 * Recreated empty when null.
	 */
	public List<PersonSearchBean> getTempAccessList()
	{
		if (tempAccessList == null)
			tempAccessList = new ArrayList<>();
		return tempAccessList;
	}

	/**
	 * Recreated empty when null.
	 */
	public Map<String, String> getTempAnnoTagDisplay()
	{
		if (tempAnnoTagDisplay == null)
			tempAnnoTagDisplay = new HashMap<>();
		return tempAnnoTagDisplay;
	}

	public String getTempCatCode()
	{
		return tempCatCode;
	}

	public void setTempCatCode(String tempCatCode)
	{
		this.tempCatCode = tempCatCode;
	}

	public DocumentItemBean getTempDocumentItem()
	{
		return tempDocumentItem;
	}

	public void setTempDocumentItem(DocumentItemBean tempDocumentItem)
	{
		this.tempDocumentItem = tempDocumentItem;
	}

	public DocumentRevisionBean getTempDocumentRevision()
	{
		return tempDocumentRevision;
	}

	public void setTempDocumentRevision(DocumentRevisionBean tempDocumentRevision)
	{
		this.tempDocumentRevision = tempDocumentRevision;
	}

	public ReportImageItemBean getTempImageItem()
	{
		return tempImageItem;
	}

	public void setTempImageItem(ReportImageItemBean tempImageItem)
	{
		this.tempImageItem = tempImageItem;
	}

	public void setTemplateDescs(ArrayList<ReferenceCodeDescBean> templateDescs)
	{
		this.templateDescs = templateDescs;
	}

	public String[] getTemplateFields()
	{
		return templateFields;
	}

	public void setTemplateFields(String[] templateFields)
	{
		this.templateFields = templateFields;
	}

	/**
	 * Recreated empty when null; inner lists must be created by the caller.
	 */
	public Map<String, ArrayList<List<ReportFieldTemplateBean>>> getTemplateHierarchies()
	{
		if (templateHierarchies == null)
			templateHierarchies = new HashMap<>();
		return templateHierarchies;
	}

	/**
	 * Recreated empty when null.
	 */
	public Map<Integer, ReportFieldTemplateBean> getTemplateMap()
	{
		if (templateMap == null)
			templateMap = new HashMap<>();
		return templateMap;
	}

	public void setTemplateMap(Map<Integer, ReportFieldTemplateBean> templateMap)
	{
		this.templateMap = templateMap;
	}

	public void setTemplateNameMap(Map<String, ReportFieldTemplateBean> templateNameMap)
	{
		this.templateNameMap = templateNameMap;
	}

	public OrgReferenceCodeComboBean getTempOrcub()
	{
		return tempOrcub;
	}

	public void setTempOrcub(OrgReferenceCodeComboBean tempOrcub)
	{
		this.tempOrcub = tempOrcub;
	}

	public OrgReferenceCodeComboBean getTempOrcubML()
	{
		return tempOrcubML;
	}

	public void setTempOrcubML(OrgReferenceCodeComboBean tempOrcubML)
	{
		this.tempOrcubML = tempOrcubML;
	}

	public void setTempUserAvatarThumbnailImage(ReportImageItemBean tempUserAvatarThumbnailImage)
	{
		this.tempUserAvatarThumbnailImage = tempUserAvatarThumbnailImage;
	}

	public int getTextEdit()
	{
		return textEdit;
	}

	public void setTextEdit(int textEdit)
	{
		this.textEdit = textEdit;
	}

	/**
	 * Raw map recreated empty when null.
	 */
	public Map getTextMap()
	{
		if (textMap == null)
			textMap = new HashMap();
		return textMap;
	}

	public boolean isThemeAutomaticSave()
	{
		return themeAutomaticSave;
	}

	public void setThemeAutomaticSave(boolean themeAutomaticSave)
	{
		this.themeAutomaticSave = themeAutomaticSave;
	}

	/**
	 * Recreated empty when null.
	 */
	public Map<String, String> getThemePropertyMap()
	{
		if (themePropertyMap == null)
			themePropertyMap = new HashMap<>();
		return themePropertyMap;
	}

	public void setThemePropertyMap(Map<String, String> themePropertyMap)
	{
		this.themePropertyMap = themePropertyMap;
	}

	/**
	 * Recreated empty when null.
	 */
	public Map<String, String> getThemeSectionPropertyMap()
	{
		if (themeSectionPropertyMap == null)
			themeSectionPropertyMap = new HashMap<>();
		return themeSectionPropertyMap;
	}

	public void setThemeSectionPropertyMap(Map<String, String> themeSectionPropertyMap)
	{
		this.themeSectionPropertyMap = themeSectionPropertyMap;
	}

	/**
	 * Recreated empty when null.
	 */
	public Map<String, String> getThemeSettingMap()
	{
		if (themeSettingMap == null)
			themeSettingMap = new HashMap<>();
		return themeSettingMap;
	}

	public void setThemeSettingMap(Map<String, String> themeSettingMap)
	{
		this.themeSettingMap = themeSettingMap;
	}

	/**
	 * Raw list recreated empty when null.
	 */
	public List getThemesForSelection()
	{
		if (themesForSelection == null)
			themesForSelection = new ArrayList();
		return themesForSelection;
	}

	/**
	 * Recreated empty when null.
	 */
	public HashMap<String, ColumnMetaData> getThirdPartyDatasetColumns()
	{
		if (thirdPartyDatasetColumns == null)
			thirdPartyDatasetColumns = new HashMap<>();
		return thirdPartyDatasetColumns;
	}

	public void setThirdPartyDatasetColumns(HashMap<String, ColumnMetaData> thirdPartyDatasetColumns)
	{
		this.thirdPartyDatasetColumns = thirdPartyDatasetColumns;
	}

	/**
	 * Recreated empty when null.
	 */
	public HashMap<String, FilterData> getThirdPartyDatasetFilters()
	{
		if (thirdPartyDatasetFilters == null)
			thirdPartyDatasetFilters = new HashMap<>();
		return thirdPartyDatasetFilters;
	}

	public void setThirdPartyDatasetFilters(HashMap<String, FilterData> thirdPartyDatasetFilters)
	{
		this.thirdPartyDatasetFilters = thirdPartyDatasetFilters;
	}

	/**
	 * Recreated empty when null.
	 */
	public Map<String, String> getToggleStatus()
	{
		if (toggleStatus == null)
			toggleStatus = new HashMap<>();
		return toggleStatus;
	}

	public void setToggleStatus(Map<String, String> toggleStatus)
	{
		this.toggleStatus = toggleStatus;
	}

	public String getTranslationChangedStatus()
	{
		return translationChangedStatus;
	}

	public void setTranslationChangedStatus(String translationChangedStatus)
	{
		this.translationChangedStatus = translationChangedStatus;
	}

	/**
	 * Recreated empty when null.
	 */
	public Map<String, List<?>> getTranslationConfig()
	{
		if (translationConfig == null)
			translationConfig = new HashMap<>();
		return translationConfig;
	}

	public void setTranslationConfig(Map<String, List<?>> translationConfig)
	{
		this.translationConfig = translationConfig;
	}

	/**
	 * Recreated empty when null.
	 */
	public List<String> getTranslationLanguages()
	{
		if (translationLanguages == null)
			translationLanguages = new ArrayList<>();
		return translationLanguages;
	}

	public void setTranslationLanguages(List<String> translationLanguages)
	{
		this.translationLanguages = translationLanguages;
	}

	/**
	 * Recreated empty when null.
	 */
	public Map<String, List<?>> getTranslationRefCode()
	{
		if (translationRefCode == null)
			translationRefCode = new HashMap<>();
		return translationRefCode;
	}

	public void setTranslationRefCode(Map<String, List<?>> translationRefCode)
	{
		this.translationRefCode = translationRefCode;
	}

	/**
	 * Recreated empty when null.
	 */
	public Map<String, List<?>> getTranslationReports()
	{
		if (translationReports == null)
			translationReports = new HashMap<>();
		return translationReports;
	}

	public void setTranslationReports(Map<String, List<?>> translationReports)
	{
		this.translationReports = translationReports;
	}

	/**
	 * Recreated empty when null.
	 */
	public Map<String, List<?>> getTranslationTabs()
	{
		if (translationTabs == null)
			translationTabs = new HashMap<>();
		return translationTabs;
	}

	public void setTranslationTabs(Map<String, List<?>> translationTabs)
	{
		this.translationTabs = translationTabs;
	}

	/**
	 * Recreated empty when null.
	 */
	public Map<String, List<?>> getTranslationView()
	{
		if (translationView == null)
			translationView = new HashMap<>();
		return translationView;
	}

	public void setTranslationView(Map<String, List<?>> translationView)
	{
		this.translationView = translationView;
	}

	public TaskScheduleBean getTsb()
	{
		return tsb;
	}

	public void setTsb(TaskScheduleBean tsb)
	{
		this.tsb = tsb;
	}

	public FormFile getUpload()
	{
		return upload;
	}

	public void setUpload(FormFile upload)
	{
		this.upload = upload;
	}

	public String getUserAccessEntityDescription()
	{
		return userAccessEntityDescription;
	}

	public void setUserAccessEntityDescription(String userAccessEntityDescription)
	{
		this.userAccessEntityDescription = userAccessEntityDescription;
	}

	public String getUserAccessEntityId()
	{
		return userAccessEntityId;
	}

	public void setUserAccessEntityId(String userAccessEntityId)
	{
		this.userAccessEntityId = userAccessEntityId;
	}

	public String getUserAccessEntityType()
	{
		return userAccessEntityType;
	}

	public void setUserAccessEntityType(String userAccessEntityType)
	{
		this.userAccessEntityType = userAccessEntityType;
	}

	/**
	 * May return null: this list is not created lazily.
	 */
	public List getUserClientList()
	{
		return userClientList;
	}

	public void setUserClientList(List userClientList)
	{
		this.userClientList = userClientList;
	}

	/**
	 * Recreated empty when null.
	 */
	public HashMap<String, String> getUserConfigMap()
	{
		if (userConfigMap == null)
			userConfigMap = new HashMap<>();
		return userConfigMap;
	}

	public void setUserConfigMap(HashMap<String, String> userConfigMap)
	{
		this.userConfigMap = userConfigMap;
	}

	public AccessLevelBean getUserCSVAccessLevelBean()
	{
		return userCSVAccessLevelBean;
	}

	public void setUserCSVAccessLevelBean(AccessLevelBean userCSVAccessLevelBean)
	{
		this.userCSVAccessLevelBean = userCSVAccessLevelBean;
	}

	/**
	 * Recreated empty when null.
	 */
	public List<Integer> getUserGroups()
	{
		if (userGroups == null)
			userGroups = new ArrayList<>();
		return userGroups;
	}

	public String getUserid()
	{
		return userid;
	}

	public void setUserid(String userid)
	{
		this.userid = userid;
	}

	/**
	 * Raw list recreated empty when null.
	 */
	public List getUserList()
	{
		if (userList == null)
			userList = new ArrayList();
		return userList;
	}

	public void setUserList(List userList)
	{
		this.userList = userList;
	}

	public PersonSearchBean getUserPsb()
	{
		return userPsb;
	}

	public void setUserPsb(PersonSearchBean userPsb)
	{
		this.userPsb = userPsb;
	}

	/**
	 * Raw list recreated empty when null.
	 */
	public List getUsersWithEditAccess()
	{
		if (usersWithEditAccess == null)
			usersWithEditAccess = new ArrayList();
		return usersWithEditAccess;
	}

	public boolean isViewBuilderErrorState()
	{
		return viewBuilderErrorState;
	}

	public void setViewBuilderErrorState(boolean viewBuilderErrorState)
	{
		this.viewBuilderErrorState = viewBuilderErrorState;
	}

	/**
	 * Raw map recreated empty when null.
	 */
	public Map getViewCatDescs()
	{
		if (viewCatDescs == null)
			viewCatDescs = new HashMap();
		return viewCatDescs;
	}

	public void setViewCatDescs(Map viewCatDescs)
	{
		this.viewCatDescs = viewCatDescs;
	}

	/**
	 * Rebuilds an empty ViewEditData when null, which also drops any filters loaded into the old
	 * one.
	 */
	public ViewEditData getViewEditData()
	{
		if (viewEditData == null)
			viewEditData = new ViewEditData();
		return viewEditData;
	}

	/**
	 * Recreated empty when null.
	 */
	public Map<String, ViewElementWrapperBean> getViewElements()
	{
		if (viewElements == null)
			viewElements = new HashMap<>();
		return viewElements;
	}

	public void setViewElements(Map<String, ViewElementWrapperBean> viewElements)
	{
		this.viewElements = viewElements;
	}

	/**
	 * Recreated empty when null.
	 */
	public Map<Integer, Map<String, Object>> getViewFieldChanges()
	{
		if (viewFieldChanges == null)
			viewFieldChanges = new HashMap<>();
		return viewFieldChanges;
	}

	public void setViewFieldChanges(Map<Integer, Map<String, Object>> viewFieldChanges)
	{
		this.viewFieldChanges = viewFieldChanges;
	}

	/**
	 * Recreated empty when null.
	 */
	public Map<Integer, ReportFieldTemplateBean> getViewFieldMissing()
	{
		if (viewFieldMissing == null)
			viewFieldMissing = new HashMap<>();
		return viewFieldMissing;
	}

	public void setViewFieldMissing(Map<Integer, ReportFieldTemplateBean> viewFieldMissing)
	{
		this.viewFieldMissing = viewFieldMissing;
	}

	public void setViewList(List<ViewSearchBean> viewList)
	{
		this.viewList = viewList;
	}

	/**
	 * Recreated empty when null.
	 */
	public Map<Integer, ReportViewBean> getViewMap()
	{
		if (viewMap == null)
			viewMap = new HashMap<>();
		return viewMap;
	}

	public void setViewMap(Map<Integer, ReportViewBean> viewMap)
	{
		this.viewMap = viewMap;
	}

	public String getViewSQL()
	{
		return viewSQL;
	}

	public void setViewSQL(String viewSQL)
	{
		this.viewSQL = viewSQL;
	}

	public String getVirtualSQL()
	{
		return virtualSQL;
	}

	public void setVirtualSQL(String virtualSQL)
	{
		this.virtualSQL = virtualSQL;
	}

	public String getVirtualTableName()
	{
		return virtualTableName;
	}

	public void setVirtualTableName(String virtualTableName)
	{
		this.virtualTableName = virtualTableName;
	}

	public Integer getVirtualTableSource()
	{
		return virtualTableSource;
	}

	public void setVirtualTableSource(Integer virtualTableSource)
	{
		this.virtualTableSource = virtualTableSource;
	}

	/**
	 * Raw map recreated empty when null.
	 */
	public Map getWarningMap()
	{
		if (warningMap == null)
			warningMap = new HashMap();
		return warningMap;
	}

	public void setWarningMap(Map warningMap)
	{
		this.warningMap = warningMap;
	}

	public SessionBean getWebserviceSession()
	{
		return webserviceSession;
	}

	public void setWebserviceSession(SessionBean webserviceSession)
	{
		this.webserviceSession = webserviceSession;
	}

	public int getWmsLayerCount()
	{
		return wmsLayerCount;
	}

	public void setWmsLayerCount(int wmsLayerCount)
	{
		this.wmsLayerCount = wmsLayerCount;
	}

	public void setWmsLayerList(ArrayList<ReportImageItemBean> wmsLayerList)
	{
		this.wmsLayerList = wmsLayerList;
	}

	/**
	 * Raw list recreated empty when null.
	 */
	public List getWmsLayers()
	{
		if (wmsLayers == null)
			wmsLayers = new ArrayList();
		return wmsLayers;
	}

	public void setWmsLayers(List wmsLayers)
	{
		this.wmsLayers = wmsLayers;
	}

	public String[] getWmsLayerSel()
	{
		return wmsLayerSel;
	}

	public void setWmsLayerSel(String[] wmsLayerSel)
	{
		this.wmsLayerSel = wmsLayerSel;
	}

	public String getWmsParent()
	{
		return wmsParent;
	}

	public void setWmsParent(String wmsParent)
	{
		this.wmsParent = wmsParent;
	}

	public boolean isWmsSearch()
	{
		return wmsSearch;
	}

	public void setWmsSearch(boolean wmsSearch)
	{
		this.wmsSearch = wmsSearch;
	}

	public String getWmsServer()
	{
		return wmsServer;
	}

	public void setWmsServer(String wmsServer)
	{
		this.wmsServer = wmsServer;
	}

	public String getWmsSRS()
	{
		return wmsSRS;
	}

	public void setWmsSRS(String wmsSRS)
	{
		this.wmsSRS = wmsSRS;
	}

	public String getWmsVersion()
	{
		return wmsVersion;
	}

	public void setWmsVersion(String wmsVersion)
	{
		this.wmsVersion = wmsVersion;
	}

	public String getZoneDrill()
	{
		return zoneDrill;
	}

	public void setZoneDrill(String zoneDrill)
	{
		this.zoneDrill = zoneDrill;
	}

	/**
	 * Looks up a person's name in the name map, as loaded by the processes that fill it.
	 *
	 * @param ipPerson the person id
	 * @return the name, or null when the person has not been loaded
	 */
	public String getName(Integer ipPerson)
	{
		// A null id returns null without touching the map, so it cannot be told apart from a
		// person with no name loaded.
		if (ipPerson == null)
			return null;
		return getNameMap().get(ipPerson);
	}

	/**
	 * Stores a person's name in the name map.
	 */
	public void setName(Integer ipPerson, String name)
	{
		// A null id is ignored; a null name is stored, and getName then returns null just as for a
		// person never stored.
		if (ipPerson != null)
			getNameMap().put(ipPerson, name);
	}

	/**
	 * Finds a report header in the report list, the favourites or the recently viewed reports.
	 *
	 * @param reportId the report id
	 * @return the header, or null when none of the lists holds it
	 */
	public ReportHeaderBean getReport(Integer reportId)
	{
		// Null returns at once: findReport calls equals on the id and would fail on null.
		if (reportId == null)
			return null;
		// Lists are searched in order and the first match wins, so a header in reportList hides
		// one with the same id in the favourites or recent reports.
		ReportHeaderBean rhb = findReport(reportList, reportId);
		if (rhb == null)
			rhb = findReport(favouriteList, reportId);
		if (rhb == null)
			rhb = findReport(recentReports, reportId);
		return rhb;
	}

	/**
	 * Reads the fields directly, not the lazy getters, so a null list is treated as empty without
	 * being recreated; null entries are skipped.
	 */
	private static ReportHeaderBean findReport(List<ReportHeaderBean> list, Integer reportId)
	{
		if (list == null)
			return null;
		for (ReportHeaderBean rhb : list)
		{
			if (rhb != null && reportId.equals(rhb.getReportId()))
				return rhb;
		}
		return null;
	}

	/**
	 * Adds an id to, or removes it from, the checked ids.
	 */
	public void setChk(String id, boolean checked)
	{
		// Rebuilds the selection rather than editing chk; for example chk ["3","5","3"] with
		// setChk("3", true) gives ["5","3"], every copy of the id dropped and one added at the
		// end.
		List<String> ids = new ArrayList<String>();
		if (chk != null)
		{
			for (String c : chk)
			{
				// Null entries and every copy of the id are left out; with setChk("5", false) on
				// ["3","5","3"] the result is ["3","3"], other duplicates kept.
				if (c != null && !c.equals(id))
					ids.add(c);
			}
		}
		if (checked && id != null)
			ids.add(id);
		// Always leaves a non-null array, empty when nothing remains, unlike reset, which leaves
		// chk null.
		chk = ids.toArray(new String[ids.size()]);
	}

	/**
	 * Whether a report is among the user's favourites.
	 */
	public boolean isReportFavourite(Integer reportId)
	{
		// Reads favouriteList directly, so a null list counts as no favourites.
		return reportId != null && findReport(favouriteList, reportId) != null;
	}

	/**
	 * Drops the report contexts held for a report, in the form and in every dashboard tab.
	 */
	public void removeCachedReport(Integer reportId)
	{
		// A null id does nothing; otherwise the single id goes through the same path as a set of
		// ids.
		if (reportId == null)
			return;
		Set<Integer> ids = new HashSet<Integer>();
		ids.add(reportId);
		removeCachedReports(ids);
	}

	/**
	 * Drops the report contexts held for the given reports, in the form and in every dashboard tab.
	 */
	public void removeCachedReports(Set<Integer> reportIds)
	{
		// Null or empty input returns before anything is touched.
		if (reportIds == null || reportIds.isEmpty())
			return;
		// Reads the field directly, so a null map is skipped rather than created.
		if (reportContextMap != null)
		{
			// Entries are removed through the iterator, which a HashMap allows while iterating;
			// removing through the map would throw ConcurrentModificationException.
			for (Iterator it = reportContextMap.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry entry = (Map.Entry) it.next();
				ReportContext context = (ReportContext) entry.getValue();
				boolean matches = false;
				for (Integer id : reportIds)
				{
					// Keys are compared as text, so id 42 matches a key "42" as well as an Integer
					// key 42; the loop goes on over every id even after a match.
					if (id.toString().equals(String.valueOf(entry.getKey())))
						matches = true;
				}
				// A key that does not spell the id still matches when the context holds a report
				// with one of the ids.
				if (!matches && context != null && context.getReport() != null)
					matches = reportIds.contains(context.getReport().getReportId());
				if (matches)
					it.remove();
			}
		}
		// Reads the field directly, so a null tab list is skipped rather than created.
		if (tabList != null)
		{
			for (DashboardTabForm tab : tabList)
			{
				// Each tab is asked once for every id, whether or not it holds a context for it.
				for (Integer id : reportIds)
					tab.removeReportContext(id);
			}
		}
	}

	/**
	 * Registers a listener for a background item run on behalf of the current listener.
	 */
	public void addBackgroundSubListener(QueueListener listener)
	{
		// A null listener is ignored; one with a UUID already held replaces the earlier listener.
		if (listener != null)
			getBackgroundSubListeners().put(listener.getUUID().toString(), listener);
	}

	/**
	 * Removes a background sub-listener by its id.
	 */
	public void removeBackgroundListener(String uuid)
	{
		// Takes the UUID text addBackgroundSubListener used as key; a null or unknown id changes
		// nothing.
		if (uuid != null)
			getBackgroundSubListeners().remove(uuid);
	}

	/**
	 * The roles of the organisation that may be offered. Roles named in the restricted list are left
	 * out unless restricted roles may be assigned.
	 */
	public List<OrgRoleBean> getOrgRoleList(List<String> restrictedRoles, boolean canAssignRestrictedRoles)
	{
		// Always a new list, so changes by the caller do not reach orgRoleList; a null field gives
		// an empty list without creating one.
		List<OrgRoleBean> roles = new ArrayList<OrgRoleBean>();
		if (orgRoleList == null)
			return roles;
		for (OrgRoleBean role : orgRoleList)
		{
			// With canAssignRestrictedRoles true or restrictedRoles null, every role is kept;
			// otherwise, for example, with restricted ["ADMIN"] an ADMIN role is dropped and the
			// others keep their order.
			if (!canAssignRestrictedRoles && restrictedRoles != null && restrictedRoles.contains(role.getRoleCode()))
				continue;
			roles.add(role);
		}
		return roles;
	}

	/**
	 * The source filter values of the user whose internal reference type is the given access
	 * filter code.
	 */
	public ArrayList getSourceFilterValues(String accessFilterCode)
	{
		// Always a new list in the order of sourceFilterValues; a null code matches nothing and
		// gives an empty list.
		ArrayList values = new ArrayList();
		if (sourceFilterValues == null)
			return values;
		for (Iterator it = sourceFilterValues.iterator(); it.hasNext();)
		{
			// Each element is cast to ReportSourceFilterBean, the type this list is expected to
			// hold.
			ReportSourceFilterBean bean = (ReportSourceFilterBean) it.next();
			if (accessFilterCode != null && accessFilterCode.equals(bean.getInternalRefType()))
				values.add(bean);
		}
		return values;
	}

	/**
	 * Forgets the linked data set-ups being edited.
	 */
	public void clearLinkedDataSetupViewModels()
	{
		// Empties the map in place, so any holder of the same map sees it empty too, and forgets
		// the set-up being edited.
		getLinkedDataViewModels().clear();
		currentLinkedDataSetupViewModel = null;
	}

	/**
	 * Where a CSV import was started from, with the forwards that finish and close it.
	 */
	public static enum CSVEditEntry
	{
		/**
		 * VIEW finishes at "MIViewDrag" but closes to "MIViewSummary", and CREATEREPORT finishes
		 * at "reportfields" but closes to "reportentry"; every other entry uses one forward for
		 * both.
		 */
		VIEW("MIViewDrag", "MIViewSummary"),
		CSVVIEWFIELDS("MIViewFields", "MIViewFields"),
		CSVVIEWSECURITY("MIViewSecurity", "MIViewSecurity"),
		CREATEREPORT("reportfields", "reportentry"),
		REPORTLIST("MIREPORT", "MIREPORT"),
		REPORTPREVIEW("reportpreview", "reportpreview"),
		REPORTDATA("reportfields", "reportfields"),
		REPORTDRILL("reportdrill", "reportdrill"),
		CHARTBUILDER("MIChartBuilder", "MIChartBuilder");

		private final String finishForward;
		private final String closeForward;

		/**
		 * Takes the finish forward first, then the close forward.
		 */
		private CSVEditEntry(String finishForward, String closeForward)
		{
			this.finishForward = finishForward;
			this.closeForward = closeForward;
		}

		public String getFinishForward()
		{
			return finishForward;
		}

		public String getCloseForward()
		{
			return closeForward;
		}
	}

	/**
	 * How a CSV import treats the view it loads into.
	 */
	public static enum CSVUpdateType
	{
		/**
		 * Kept on the form in csvUpdateType between the pages of an import.
		 */
		NEW, EXISTING, APPEND, OVERWRITE
	}

	/**
	 * How the report list is shown.
	 */
	public static enum ReportListView
	{
		/**
		 * Kept on the form in reportListView; getOrgDefault picks the view an organisation sets.
		 */
		FOLDER, LIST, THUMBNAILS;

		/**
		 * The report list view an organisation sets as its default (system parameter
		 * REPORTLISTVIEW), the client organisation's before the primary one's; FOLDER when
		 * neither sets a known view.
		 */
		public static ReportListView getOrgDefault(Integer ipOrg, Integer clientOrg)
		{
			// The client organisation's parameter is read first; the primary one is read only when
			// the client returns none.
			OrgCache cache = OrgCache.getInstance();
			String code = null;
			if (clientOrg != null)
				code = cache.getOrgParm(clientOrg, "REPORTLISTVIEW");
			// Only a null code falls back, so an unknown value set for the client, such as "GRID",
			// is not replaced by the primary organisation's value and ends in FOLDER.
			if (code == null)
				code = cache.getOrgParm(ipOrg, "REPORTLISTVIEW");
			if (code != null)
			{
				for (ReportListView view : values())
				{
					// Trimmed and compared without case, so " thumbnails " gives THUMBNAILS.
					if (view.name().equalsIgnoreCase(code.trim()))
						return view;
				}
			}
			return FOLDER;
		}
	}

	/**
	 * The page a user returns to.
	 */
	public static enum EntryPoint
	{
		/**
		 * Kept on the form in returnToEntry.
		 */
		DASHBOARD, DASHDRILL, REPORTLIST, TIMELINE, ADMIN
	}

	/**
	 * A date offset applied to a linked date filter.
	 */
	public static class DateOffset implements Serializable
	{
		/**
		 * Public fields, readable directly and through the accessors; a new offset has value 0 and
		 * no operator or unit.
		 */
		public Integer	value		= Integer.valueOf(0);
		public String	operator	= null;
		public String	unit		= null;

		public Integer getValue()
		{
			return value;
		}

		public void setValue(Integer value)
		{
			this.value = value;
		}

		public String getOperator()
		{
			return operator;
		}

		public void setOperator(String operator)
		{
			this.operator = operator;
		}

		public String getUnit()
		{
			return unit;
		}

		public void setUnit(String unit)
		{
			this.unit = unit;
		}
	}

	/**
	 * The operator linking a filter to a sub query.
	 */
	public static class SubqueryLinkedFilter implements Serializable
	{
		/**
		 * Held in linkedFiltersOperators by key; null until an operator is set.
		 */
		private String	operator	= null;

		public String getOperator()
		{
			return operator;
		}

		public void setOperator(String operator)
		{
			this.operator = operator;
		}
	}

	/**
	 * The notification settings of the administration page.
	 */
	public static class AdminNotificationViewModel implements Serializable
	{
		/**
		 * Both settings are null until set.
		 */
		private String	notify			= null;
		private String	emailAddress	= null;

		public String getNotify()
		{
			return notify;
		}

		public void setNotify(String notify)
		{
			this.notify = notify;
		}

		public String getEmailAddress()
		{
			return emailAddress;
		}

		public void setEmailAddress(String emailAddress)
		{
			this.emailAddress = emailAddress;
		}
	}

	/**
	 * The view level filters of the view being edited: the stored templates and filters, and the
	 * working copies that the editor changes until the view is saved.
	 */
	public static class ViewEditData implements Serializable
	{
		/**
		 * The held templates decide which filter groups load loads; the working templates are
		 * where beginEditField looks a field up.
		 */
		private ViewLevelFilterTemplateCollection	filterFieldTemplates		= new ViewLevelFilterTemplateCollection();
		private ViewLevelFilterTemplateCollection	workingFilterFieldTemplates	= new ViewLevelFilterTemplateCollection();
		/**
		 * The stored filters and the working copy the editor changes; save writes the working copy
		 * over the stored one.
		 */
		private ViewLevelFilterCollection			filters						= new ViewLevelFilterCollection();
		private ViewLevelFilterCollection			workingFilters				= new ViewLevelFilterCollection();
		/**
		 * The filter of the field being edited; set by beginEditField and cleared by endEditField,
		 * load and save.
		 */
		private ReportFilterBean					userPromptFilter			= null;

		public ViewLevelFilterTemplateCollection getFilterFieldTemplates()
		{
			return filterFieldTemplates;
		}

		public ViewLevelFilterTemplateCollection getWorkingFilterFieldTemplates()
		{
			return workingFilterFieldTemplates;
		}

		public ViewLevelFilterCollection getFilters()
		{
			return filters;
		}

		public ViewLevelFilterCollection getWorkingFilters()
		{
			return workingFilters;
		}

		/**
		 * Null when no field is being edited or the field is not a view level filter.
		 */
		public ReportFilterBean getUserPromptFilter()
		{
			return userPromptFilter;
		}

		/**
		 * Loads the filters of the filter groups whose templates are held, once as stored and once
		 * as the working copy.
		 */
		public void load(DBAction dba, LanguageInfo languageInfo, MIForm form, Map templateMap) throws Exception
		{
			// Group ids come from the held templates, not the working ones, and a set keeps each
			// group once however many templates share it.
			Set<Integer> groupIds = new HashSet<Integer>();
			for (Iterator it = filterFieldTemplates.flatten().iterator(); it.hasNext();)
			{
				ViewLevelFilterTemplateBean template = (ViewLevelFilterTemplateBean) it.next();
				groupIds.add(template.getGroupId());
			}
			// Both collections are replaced and the prompt filter cleared before the early return,
			// so with no templates held both end empty.
			filters = new ViewLevelFilterCollection();
			workingFilters = new ViewLevelFilterCollection();
			userPromptFilter = null;
			if (groupIds.isEmpty())
				return;
			// A fresh template collection is passed on each call, so the held templates are not
			// given to the load.
			ActionErrors errors = ViewLevelFiltersProcess.loadFiltersAndTemplates(dba, groupIds, filters,
					new ViewLevelFilterTemplateCollection(), languageInfo);
			// The working copy is loaded by a second, separate call, and only when the first
			// returned no errors.
			if (errors == null)
				errors = ViewLevelFiltersProcess.loadFiltersAndTemplates(dba, groupIds, workingFilters,
						new ViewLevelFilterTemplateCollection(), languageInfo);
			// Errors of either load are thrown as one ActionErrorsException; the collections are
			// left as loaded so far.
			if (errors != null)
				throw new ActionErrorsException(errors);
		}

		/**
		 * Writes the working filters over the stored ones, then loads both anew.
		 */
		public void save(DBAction dba, MIForm form) throws Exception
		{
			// Writes the working filters over the stored ones, given as the stored and working
			// collections.
			ViewLevelFiltersProcess.saveFilters(dba, filters, workingFilters);
			// Reloading replaces both collections and clears the prompt filter, so filter objects
			// taken from them before the save no longer belong to the form.
			load(dba, null, form, null);
		}

		/**
		 * Starts editing a field: when it is a view level filter, its working filter becomes the
		 * prompt filter, created with the template's defaults when it has none yet.
		 */
		public void beginEditField(MIForm form, ReportFieldTemplateBean field) throws Exception
		{
			// Cleared first, so every early return leaves no prompt filter.
			userPromptFilter = null;
			if (field == null)
				return;
			// The field is found among the working templates by its field template id; a field
			// with none is not a view level filter.
			ViewLevelFilterTemplateBean template = workingFilterFieldTemplates.getField(field.getFieldTemplateId());
			if (template == null)
				return;
			ReportFilterBean filter = workingFilters.getFilterForField(template);
			if (filter == null)
			{
				// With no working filter yet, one is created from the template and added, then
				// looked up again so the prompt filter is the one held in workingFilters.
				ViewLevelFiltersProcess.createAndAddFilterForTemplate(null, template, workingFilters);
				filter = workingFilters.getFilterForField(template);
			}
			userPromptFilter = filter;
		}

		/**
		 * Ends editing a field.
		 */
		public void endEditField(MIForm form)
		{
			// Only clears the prompt filter; changes made to it stay in workingFilters until save
			// or load.
			userPromptFilter = null;
		}
	}
}
