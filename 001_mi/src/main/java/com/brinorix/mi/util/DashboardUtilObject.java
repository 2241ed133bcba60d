/*
 * Works out, once per construction, how a dashboard tab page is laid out and what the current role
 * may do on it, and then serves those results through getters and a few per-report lookups. The
 * constructor reads role functions and CRUD rights from the SessionBean, organisation parameters
 * from OrgCache, and the tab form. From these it decides where control links, filters, my-reports,
 * associated reports and the search box go, derives the side-column, main-column, table and
 * tab-bar widths, and fills per-report maps of template, title and permitted actions. The order
 * inside the constructor matters: the entity list is built before the per-report loop and the
 * export flags read it, and the side-column flags and widths are set before the available width is
 * computed from them. The remaining helpers compute portlet sizes from the column widths, build
 * JavaScript menu items and linked-data view models, and order report ids so that linked
 * prerequisites come before the reports that depend on them.
 */
package com.brinorix.mi.util;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.LinkedReportDataAssociation;
import com.brinorix.mi.data.LinkedReportDataFieldAssociation;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.reportsummary.ReportSummary;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.web.viewmodels.DashboardLinkedDataTargetViewModel;
import com.brinorix.mi.web.viewmodels.LinkedDataTargetViewModel;
import com.brinorix.mi.widgetcanvas.WidgetCanvasUtils;
import com.brinorix.util.BrowserInfo;
import com.brinorix.util.Const;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilInteger;
import com.brinorix.util.UtilString;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jfree.util.Log;

/**
 * Holds only derived display state; nothing is recomputed after construction except the values
 * that getDashPos and getPagePartialRefresh read from OrgCache on each call.
 */
public class DashboardUtilObject implements Serializable {
	private static final Logger logger = Logger.getLogger(DashboardUtilObject.class);
	private boolean editMode = false;
	private boolean updateAccess = false;
	private boolean kpitab = false;
	private boolean distribute = false;
	private String relURL = null;
	private boolean personalCreateAccess = false;
	private boolean personalReadAccess = false;
	private boolean personalUpdateAccess = false;
	private boolean personalDeleteAccess = false;
	private boolean corporateCreateAccess = false;
	private boolean corporateReadAccess = false;
	private boolean corporateUpdateAccess = false;
	private boolean corporateDeleteAccess = false;
	private boolean allowFavourites = false;
	private boolean stdFooter = false;
	private Integer uid = null;
	private boolean hasGmap = false;
	private String gMapKey = null;
	private boolean parentExists = false;
	private ReportGroupBean parentReportGroup = null; // group bean for parent tab when it exists, may be null
	private boolean allowDrillPopups = false;
	private List<ReportGroupEntityBean> entityList = null;
	private List<DashboardTabForm> visibleTabs = null;
	private boolean controlLinksLeft = false;
	private boolean controlLinksRight = false;
	private boolean dashFiltersLeft = false;
	private boolean dashFiltersRight = false;
	private boolean dashFiltersLeftSideNav = false;
	private boolean dateUnitSelLeftSideNav = false;
	private boolean myReportsLeft = false;
	private boolean myReportsRight = false;
	private boolean myReportsLeftSideNav = false;
	private boolean showLeftSideNav = false;
	/**
	 * Counts portlets that are RESTORED and sit in a non-zero column; filled in by the per-report
	 * loop in the constructor.
	 */
	private Integer dashReportCount = 0;
	private boolean showDashboardTabs = true;
	private boolean showDashboardTabBar = true;
	private Integer tabWidth = null;
	private Integer controlLinksLeftWidth = 0;
	private Integer controlLinksRightWidth = 0;
	private Integer leftColumnWidth = 0;
	private Integer rightColumnWidth = 0;
	private Integer rptListColumnWidth = 0;
	private Integer tblWidth = 0;
	private boolean rptListColumn = false;
	private boolean sidenav = false;
	private boolean leftColumn = false;
	private boolean assocReportsLeft = false;
	private boolean assocReportsRight = false;
	private boolean assocReportsLeftSideNav = false;
	private boolean searchBoxRight = false;
	private boolean rightColumn = false;
	/**
	 * Sum of all main column widths plus the spacers between them; after the column loop it equals
	 * the available width exactly.
	 */
	private Integer total = 0;
	/**
	 * Pixel gap between adjacent main columns, used both when splitting the available width and
	 * when summing it back into total.
	 */
	private Integer spacer = 20;
	/**
	 * Main column widths in pixels, left to right; getOuterWidth indexes this with a 1-based
	 * column number minus one.
	 */
	private int[] columnWidths = null;
	/**
	 * The same widths joined by "|", for example "490|490" for a two-column style.
	 */
	private String colString = null;
	private Integer tabListCount = 0;
	private boolean googleEnabled = true;
	private boolean categoriesAvailable = false;
	private boolean docExportAllowed = false;
	private boolean pdfExportAllowed = false;
	private boolean rtfExportAllowed = false;
	private boolean xlsExportAllowed = false;
	/**
	 * Default refresh interval, replaced only when FORCEPAGEREFRESHTIME holds a parsable number.
	 */
	private Integer forcePageRefreshMinutes = 120;
	private Integer ipOrg = null;
	private boolean customDashboardScrollbars = true;
	private boolean draftTab = false;
	private boolean displayPortletTabImages = false;
	private boolean forcePageRefresh = false;
	/**
	 * These four maps are keyed by report id and are rebuilt from scratch in the constructor
	 * before the per-report loop.
	 */
	private Map<Integer, String> displayTemplates = new HashMap<Integer, String>();
	private Map<Integer, Boolean> changeTemplateMap = new HashMap<Integer, Boolean>();
	private Map<Integer, Boolean> maximiseMap = new HashMap<Integer, Boolean>();
	private Map<Integer, String> portletTitles = new HashMap<Integer, String>();
	
	//value that adjusts available width when dashboard is on the left and in 'automatic width' mode
	private static final Integer leftPosOffset = 39;
	
	/**
	 * The SessionBean and MIForm are read without null checks, so both must be non-null; the tab
	 * form may be null, in which case tab-specific flags stay false and a single full-width column
	 * is used.
	 */
	public DashboardUtilObject(MIForm mi, DashboardTabForm dtf, SessionBean sb) throws Exception {
		logger.debug("Entering DashboardUtilObject");
				
		OrgCache orgCache = OrgCache.getInstance();
		
		// Kept so that getDashPos and getPagePartialRefresh can look up organisation parameters
		// after construction.
		this.ipOrg = sb.getPersonSearchIpOrg();
		
		boolean createAccess = false;
        
		distribute = sb.getCurrRole().hasFunction("DISTRIBUTEREPORT");
		// Personal rights come from the REPORTDASHBOARD area and corporate rights from DASHPUBLIC,
		// each checked for one CRUD letter.
		this.personalCreateAccess = sb.getCurrRole().isCRUD("REPORTDASHBOARD", null, "C");
		this.personalReadAccess = sb.getCurrRole().isCRUD("REPORTDASHBOARD", null, "R");
		this.personalUpdateAccess = sb.getCurrRole().isCRUD("REPORTDASHBOARD", null, "U");
		this.personalDeleteAccess = sb.getCurrRole().isCRUD("REPORTDASHBOARD", null, "D");
		this.corporateCreateAccess = sb.getCurrRole().isCRUD("DASHPUBLIC", null, "C");
		this.corporateReadAccess = sb.getCurrRole().isCRUD("DASHPUBLIC", null, "R");
		this.corporateUpdateAccess = sb.getCurrRole().isCRUD("DASHPUBLIC", null, "U");
		this.corporateDeleteAccess = sb.getCurrRole().isCRUD("DASHPUBLIC", null, "D");
		this.stdFooter = "NONE".equals(orgCache.getOrgParm(Const.UNO, "CUSTOMFOOTERNAV"));

		//Set create/update access, kpitab and generate entity list.
		if (dtf != null) {
			// Create and update access count only on DRAFT tabs; a published tab gives neither,
			// whatever the role allows.
			createAccess = (this.personalCreateAccess || this.corporateCreateAccess) && "DRAFT".equals(dtf.getRgb().getStatusCode());
			this.updateAccess = (this.personalUpdateAccess || this.corporateUpdateAccess) && "DRAFT".equals(dtf.getRgb().getStatusCode());
			this.kpitab = "KPI".equals(dtf.getRgb().getGroupTypeCode());
			// Must run before the per-report loop and updateExportFlags, which both walk
			// entityList; with a null tab form the list stays null and both of those uses skip it.
			this.generateEntityList(dtf);		
		}
		
		if(sb != null) {
			this.allowFavourites = sb.getCurrRole().hasFunction("FAVOURITES");
		}

		// A number from 0 to 99999, since Math.random is below 1; it is random, not guaranteed
		// unique.
		this.uid = (int) Math.floor(Math.random() * 100000);			  
		
		gMapKey = orgCache.getOrgParm(sb.getPersonSearchIpOrg(), "GMAPKEY");
		
		String googlePreference = orgCache.getOrgParm(sb.getPersonSearchIpOrg(), "GOOGLEAPIS");
		// Only the word false, after trimming and ignoring case, disables Google features; a
		// missing parameter or any other value leaves them on.
		if (googlePreference != null && googlePreference.trim().toLowerCase().equals("false")) {
			this.googleEnabled = false;
		}
		
		// we are in edit mode if this is a draft tab that has no child tabs
		boolean isChild = false;
		// Despite its name, isChild becomes true when some tab in the list names this tab as its
		// parent, that is, when this tab has child tabs; a tab with group id zero is never
		// checked.
		if (dtf != null && !Const.ZERO.equals(dtf.getRgb().getGroupId())) {
			for (DashboardTabForm dtfx : mi.getTabList()) {
				if (dtfx.getRgb().getParentGroupId() != null && dtfx.getRgb().getParentGroupId().equals(dtf.getRgb().getGroupId())) {
					isChild = true;
					break;
				}
			}
		}
		
		// does tab have a parent tab
		this.parentExists = false;
		// parentReportGroup stays null when the parent id matches no tab in the list, even if the
		// id is set.
		if (dtf != null && dtf.getRgb().getParentGroupId() != null && !Const.ZERO.equals(dtf.getRgb().getParentGroupId())) {
		for (DashboardTabForm dtfx : mi.getTabList()) {
				if (dtfx.getRgb().getGroupId().equals(dtf.getRgb().getParentGroupId())) {
					this.parentExists = true;
					this.parentReportGroup = dtfx.getRgb();
					break;
				}
			}
		}
		draftTab = dtf != null && "DRAFT".equals(dtf.getRgb().getStatusCode());
		// Edit mode needs a draft tab without child tabs; a draft tab that has children is shown
		// read-only.
		editMode = draftTab && !isChild;
		
		// show portlet tab images?
		this.displayPortletTabImages = "ON".equals(orgCache.getOrgParm(mi.getIpOrg(), "PORTLETTABIMAGES"));
		
		ReportGroupBean rgbx = null;

		// allow drill downs in pop up?
		String suppress = orgCache.getOrgParm(mi.getIpOrg(), "SUPPRESSDRILLPOPUPS");
		// Any value other than true, ignoring case, including a missing parameter, allows
		// drill-down pop-ups.
		if (suppress == null || !"true".equalsIgnoreCase(suppress)) {
			this.allowDrillPopups = true;
		} else {
			this.allowDrillPopups = false;
		}
		
		// Fills visibleTabs and tabListCount from the form's tab list, skipping hidden tabs.
		generateVisibleTabs(mi);
		
		// control links	
		Boolean controlLinks = !sb.getCurrRole().isGuest() 
							&& (personalCreateAccess 
							|| personalUpdateAccess 
							|| personalDeleteAccess
							|| corporateCreateAccess
							|| corporateUpdateAccess
							|| corporateDeleteAccess)
							&& (dtf == null || !Const.ZERO.equals(dtf.getRgb().getGroupId()));
		
		// A missing DASHBOARDTABCONTROL value does not hide the links; it falls through to the
		// right-hand placement below.
		String dashCtrl = orgCache.getOrgParm(mi.getIpOrg(), "DASHBOARDTABCONTROL");
		
		// In edit mode the links always go right, so LEFT in the parameter only applies to
		// read-only tabs.
		if (!"NONE".equals(dashCtrl) && controlLinks) {
			if (editMode) {
				controlLinksRight = true;
			} else {
				if ("LEFT".equals(dashCtrl)) {
					this.controlLinksLeft = true;
				} else {
					this.controlLinksRight = true;
				}
			}
		}
		
		// dashboard filters
		boolean disableAF = "TRUE".equals(orgCache.getOrgParm(Const.UNO, "ANALYTICFILTERSDISABLED"));
		// Filters exist only for ANALYTIC tabs and can be switched off for every organisation
		// through the ANALYTICFILTERSDISABLED parameter on Const.UNO.
		if (dtf != null && "ANALYTIC".equals(dtf.getRgb().getGroupTypeCode()) && !disableAF) {
			if (editMode) {
				dashFiltersRight = true;
			} else {
				// A location stored on the tab's own format map wins; the organisation-wide
				// ANALYTICFILTERS value is used only when that is blank.
				String location = dtf.getMappedFormat("REPORTGROUP|"+dtf.getRgb().getGroupId()+"|||FILTERSLOCATION");
				if (location == null || location.trim().length() == 0) {
					location = orgCache.getOrgParm(mi.getIpOrg(), "ANALYTICFILTERS");
				}
				// Set for Internet Explorer at version 7 or below, compared as a BigDecimal; an
				// unknown version leaves it false.
				boolean ie8 = false;
				BrowserInfo bi = sb.getBrowserInfo();
				if(bi.isMSIE()) {
					BigDecimal version = bi.getVersion();
					if(version != null && version.compareTo(new BigDecimal("7")) <= 0) {
						ie8 = true;
					}
				}
				// For those browsers the side-nav placement falls back to the plain left column.
				if( "LEFTSIDENAV".equals(location) && ie8){
						location = "LEFT";
				}
				// LEFT and the default right placement show filters when there are analytic
				// filters or a time-unit selection, whereas LEFTSIDENAV sets separate flags for
				// the two; a null or unknown location means right.
				if ("LEFT".equals(location)) {
					//left pragamatic
					if (dtf.hasAnalyticFilters() || dtf.getHasTimeUnitSelection()) {
						this.dashFiltersLeft = true;
					}
				} else if ("LEFTSIDENAV".equals(location)){
					//left side nav
					if (dtf.hasAnalyticFilters()) {
						this.dashFiltersLeftSideNav = true;
					}
					if(dtf.displaysTimeUnitSelection()){
						dateUnitSelLeftSideNav = true;
					}
				} else {
					if (dtf.hasAnalyticFilters() || dtf.getHasTimeUnitSelection()) {
						this.dashFiltersRight = true;
					}
				}
			}			
		}
		
		// my reports
		if (!sb.getCurrRole().isGuest()) {
			// Guests never get my-reports; edit mode forces it right, and a missing
			// MYREPORTSLOCATION also means right.
			if (editMode) {
				myReportsRight = true;
			} else {
				String loc = orgCache.getOrgParm(mi.getIpOrg(), "MYREPORTSLOCATION");
				if ("LEFT".equals(loc)) {
					this.myReportsLeft = true;
				} else if("LEFTSIDENAV".equals(loc)) {
					this.myReportsLeftSideNav = true;
				} else if("OFF".equals(loc)) {
					//off; do nothing
				} else 	{
					this.myReportsRight = true;
				}
			}
		}
		
		//associated reports
		if (dtf != null) {
			// In edit mode the associated-reports panel is placed right even if the tab has none,
			// while in view mode it needs at least one associated report.
			if (editMode) {
				this.assocReportsRight = true;
			} else {
				if(dtf.hasAssociatedReports()){
					String loc = orgCache.getOrgParm(mi.getIpOrg(), "ASSOCREPORTLOCATION");
					if ("LEFT".equals(loc)) {
						this.assocReportsLeft = true;
					} else if("LEFTSIDENAV".equals(loc)) {
						this.assocReportsLeftSideNav = true;
					} else if("OFF".equals(loc)) {
						//off
					} 	else {
							this.assocReportsRight = true;
						}
				}
			}
		}
		
		// report search
		if (!sb.getCurrRole().isGuest() && !sb.getCurrRole().hasFunction("REPORTSHIDDEN")) {
			// Only an explicit RIGHT shows the search box, and a DRAFT tab clears it again
			// whatever the parameter says.
			String loc = orgCache.getOrgParm(mi.getIpOrg(), "SEARCHLOCATION");
			if ("RIGHT".equals(loc)) {
				this.searchBoxRight = true;
			}
			if(dtf != null && "DRAFT".equals(dtf.getRgb().getStatusCode())) {
				this.searchBoxRight = false;
			}
		}	
		
		// calculate the display properties
		leftColumn = dashFiltersLeft || myReportsLeft || assocReportsLeft;
		// The report list column needs create or update access, both of which already require a
		// DRAFT tab, and a real group id.
		rptListColumn = dtf != null && !Const.ZERO.equals(dtf.getRgb().getGroupId()) && (createAccess || this.updateAccess);
		rightColumn = searchBoxRight || dashFiltersRight || myReportsRight || assocReportsRight;
		
		// Side columns are fixed at 252 pixels and the report list column at 250; an unused column
		// keeps width 0 so the sums below skip it.
		leftColumnWidth = leftColumn ? 252 : 0;
		rptListColumnWidth = rptListColumn ? 250 : 0;
		if (rightColumn) {
			rightColumnWidth = 252;
		}
		// Control links share the width of the side column they sit in, or take 200 pixels when
		// that column is not shown.
		if (controlLinksLeft) {
			if (leftColumn) {
				controlLinksLeftWidth = leftColumnWidth;
			} else {
				controlLinksLeftWidth = 200;
			}
		}
		if (controlLinksRight) {
			if (rightColumn) {
				controlLinksRightWidth = rightColumnWidth;
			} else {
				controlLinksRightWidth = 200;
			}
		}
		
		//Adjust the available width for the dashboard if done in %age.
		
		int availableWidth = getAvailableWidthForDashboardMainPart(sb);
		
		int cols[];
		if (dtf == null) {
			cols = new int[] { availableWidth };
		} else {
			
			String style = dtf.getRgb().getStyleCode();
			// When the tab has subtabs, the current subtab's style decides the column split
			// instead of the tab's own style.
			if (!dtf.getSubtabMap().isEmpty()) {
				style = dtf.getSubtabMap().get(dtf.getCurrentSubtabId()).getStyleCode();
			}
			
			// Each style splits the width left after spacers with integer division; for example
			// 1000 pixels as TWO gives 980 split into 490 and 490, and as NARROWWIDE gives 326 and
			// 652.
			if ("SINGLE".equals(style)) {
				cols = new int[] { availableWidth };
			} else if ("TWO".equals(style)) {
				//Minus 20 (spacer) because there are 2 columns so need to leave room for the spacer.
				int colSpace = availableWidth - spacer;
				cols = new int[] { colSpace / 2, colSpace / 2 };
			} else if ("THREE".equals(style)) {
				//Minus 40 (spacer) because there are 3 columns so need to leave room for the spacer.
				int colSpace = availableWidth - spacer * 2;
				cols = new int[] { colSpace / 3, colSpace / 3, colSpace / 3 };
			} else if ("NARROWWIDE".equals(style)) {
				//Minus 20 (spacer) because there are 2 columns so need to leave room for the spacer.
				int colSpace = availableWidth - spacer;
				cols = new int[] { colSpace / 3, colSpace / 3 * 2 };
			} else if ("WIDENARROW".equals(style)) {
				//Minus 20 (spacer) because there are 2 columns so need to leave room for the spacer.
				int colSpace = availableWidth - spacer;
				cols = new int[] { colSpace / 3 * 2, colSpace / 3 };
			} else {
				//Unknown style. Default to using a single column.
				cols = new int[] { availableWidth };
			}
		}
		
		// Rebuilds total from the columns plus one spacer per gap and lets the last column absorb
		// any rounding remainder; for NARROWWIDE at 1000, 326 + 20 + 652 = 998, so the last column
		// grows by 2 to 654, total becomes 1000 and colString is "326|654".
		StringBuffer sb1 = new StringBuffer();
		for (int i = 0; i < cols.length; i++) {
			total +=  cols[i]; 			//total is the width of the entire portal area (i.e. usable cols plus spacers)
			if (i > 0) {
				total += this.spacer; 	// The separation between columns is determined by spacer, so add that each time
				sb1.append("|");
			}
			
			if (i + 1 == cols.length) {
				// For THREE at 1001 pixels, colSpace is 961 and each column 320, so total reaches
				// 1000 and the last column becomes 321.
				if (availableWidth != total) {
					//the size of the last column may need adjusting to deal with circumstances when the available width is not
					//an exact multiple of the number of columns.
					int delta = availableWidth - total;
					cols[i] = cols[i] + delta;
					total = total + delta;
				}
			}
			sb1.append(cols[i]);
		}

		columnWidths = cols;
		colString = sb1.toString();
	
		// The table is an outer spacer, the optional left column plus its spacer, the main area,
		// the optional right column plus its spacer, and a closing spacer; with a 252 left column
		// only, that is three spacers plus 252 plus total.
		tblWidth = Const.SPACER_WIDTH + (leftColumnWidth > 0 ? (leftColumnWidth + Const.SPACER_WIDTH) : 0) + total + 
				   (rightColumnWidth > 0 ? (Const.SPACER_WIDTH + rightColumnWidth) : 0) + Const.SPACER_WIDTH;

		// The tab bar gets the table width less both outer spacers and less each control-links
		// block together with its own spacer.
		tabWidth = tblWidth - Const.SPACER_WIDTH;
		if (controlLinksLeftWidth > 0) {
			tabWidth -= (controlLinksLeftWidth + Const.SPACER_WIDTH);
		}
		if (controlLinksRightWidth > 0) {
			tabWidth -= (controlLinksRightWidth + Const.SPACER_WIDTH);
		}
		tabWidth -= Const.SPACER_WIDTH;
		
		/**
		 * Determine which side navigation type is required. The possibilities are NONE, STANDARD or CUSTOM.
		 */
		String sn = null;
		String customURL = null;
		// A session flag that disables the side navigation overrides every organisation setting.
		if (Boolean.TRUE.equals(sb.getYfDisableSideNav())) {
			sn = "NONE";
		} else {
			sn = orgCache.getOrgParm(sb.getPersonSearchIpOrg(), "CUSTOMSIDENAV");
			if ("CUSTOM".equals(sn)) {
				customURL = orgCache.getOrgParm(sb.getPersonSearchIpOrg(), "CUSTOMSIDENAVURL");
			}
			// Any value other than CUSTOM or NONE, including a missing one, becomes STANDARD; when
			// the searched organisation differs from the user's own, the own organisation's
			// parameter is read in its place and may yield another value.
			if (!"CUSTOM".equals(sn) && !"NONE".equals(sn)) {
				sn = "STANDARD";
				if (!sb.getPersonSearchIpOrg().equals(sb.getOrgBean().getIpOrg())) {
					sn = orgCache.getOrgParm(sb.getOrgBean().getIpOrg(), "CUSTOMSIDENAV");
					if ("CUSTOM".equals(sn)) {
						customURL = orgCache.getOrgParm(sb.getOrgBean().getIpOrg(), "CUSTOMSIDENAVURL");
					}
				}
			}
		}
			
		String hideSideNav = orgCache.getOrgParm(Const.UNO, "HIDESIDENAV");

		//if no side navigation type was found OR no custom url specified - NONE
		if ("NONE".equals(sn) || ("CUSTOM".equals(sn) && customURL == null)) {
			sidenav = false;
		} else if ("CUSTOM".equals(sn) && customURL != null) {
			if ("ON".equals(hideSideNav)) {
				sidenav = false;
			} else {
				sidenav = true;
			}
		} else {
			sidenav = true;
		}

		// we have a left hand side nav if the my reports, filters, etc, are on the left
		// or if we are in edit mode to hold the draft creation and publish links
		this.showLeftSideNav = this.myReportsLeftSideNav || this.dashFiltersLeftSideNav 
								|| this.editMode || this.assocReportsLeftSideNav;  
		
		this.relURL = sb.getRelativeURL();
		
		// Fresh maps each time, so a rebuilt object never keeps entries from reports no longer on
		// the tab.
		this.displayTemplates = new HashMap<Integer, String>();
		this.changeTemplateMap = new HashMap<Integer, Boolean>();
		this.maximiseMap = new HashMap<Integer, Boolean>();
		this.portletTitles = new HashMap<Integer, String>();
		
		if (dtf != null) {
			TranslationCache cache = TranslationCache.getInstance(sb);
			
			// Entities without a report wrapper are skipped entirely and get no template, title or
			// action entries.
			for (int i = 0; i < entityList.size(); i++) {
				ReportGroupEntityBean rgeb = entityList.get(i);
				ReportWrapperBean r = dtf.getReportForEntity(rgeb);
				
				if (r != null) {
					// Only restored portlets outside column zero are counted, and a Google map
					// chart marks the page as needing maps only when Google features are enabled.
					if ("RESTORED".equals(rgeb.getPortletStatusCode()) && !Const.ZERO.equals(rgeb.getColumnNumber())) {
						dashReportCount++;
						
						if (this.googleEnabled && ("GMAP".equals(r.getDefaultChartType()) || "GISGMAP".equals(r.getDefaultChartType()))) {
							this.hasGmap = true;
						}
					}

					if (!Const.ZERO.equals(rgeb.getColumnNumber())) {
						//If the report is currently available offer the ability to toggle between the report and chart (if there is a chart)
						if (!r.getReportHeader().isDraft() && "REPORTANDCHART".equals(r.getReportHeader().getReportTemplateCode()) && r.hasUsableChart()) {
							this.changeTemplateMap.put(r.getReportId(), true);
						}
					}
					
					// The template chosen for this tab overrides the report's own; the fallbacks
					// below run in order, so a SUMMARY without a usable summary becomes CHART and
					// then REPORT if there is no usable chart either.
					String template = dtf.getReportTemplateMap().get(r.getReportId());
					if (UtilString.isNullOrEmpty(template)) {
						template = r.getReportHeader().getReportTemplateCode();
					}
					
					if ("REPORTANDCHART".equals(template)) {
						template = "CHART";
					}
					
					// if summary option and should not show summary, show chart
					if ("SUMMARY".equals(template) || "SUMMARYCHART".equals(template)) {
						ReportSummary rs = r.getReportSummary();
						if(rs == null || !rs.isSetup() || !rs.shouldShowSummary(r, r.getDefaultChartId())) {
							template = "CHART";
						}
					}
					// if no chart available show report
					if ("CHART".equals(template) && !r.hasUsableChart()) {
						template = "REPORT";
					}
					
					this.displayTemplates.put(r.getReportId(), template);
					
					// Maximise is offered unless the role has HIDEDASHMAXIMISE or the report
					// itself is a draft.
					if (!sb.getCurrRole().hasFunction("HIDEDASHMAXIMISE") && !"DRAFT".equals(r.getReportHeader().getReportStatusCode())) {
						this.maximiseMap.put(r.getReportId(), true);
					}
					
					String title = null;
					// The translated report name is looked up by publish UUID with the stored name
					// passed alongside it; a missing header or name leaves an empty title.
					if (r.getReportHeader() != null && r.getReportHeader().getReportName() != null) {
						title = cache.getReportName(r.getReportHeader().getPublishUUID(), r.getReportHeader().getReportName());
					}
					if (title == null) {
						title = "";
					}
						
					// Bookmarked instances append their instance name after " - " so several
					// bookmarks of the same report can be told apart.
					if ("BOOKMARK".equals(rgeb.getEntityTypeCode())) {
					ReportInstanceBean inst = dtf.getBookmarkMap().get(rgeb.getEntityId());
						if (inst != null && inst.getInstanceName() != null) {
							title = title + " - " + inst.getInstanceName();
						}
					}
					
					this.portletTitles.put(r.getReportId(), title);
					
				}
			}
		}
		
		if (Boolean.TRUE.equals(sb.getYfDisableDashboardTabs())) {
			this.showDashboardTabs = false;
		}
		
		// is the tab row displayed?
		if (!controlLinksRight && !controlLinksLeft && !showDashboardTabs) {
			this.showDashboardTabBar = false;
		}
		
		String dashScrollBars = orgCache.getOrgParm(mi.getIpOrg(), "CUSTOMDASHBOARDSCROLLBARS");
		// Only the exact value OFF turns custom scrollbars off.
		if (!UtilString.isNullOrEmpty(dashScrollBars) && "OFF".equals(dashScrollBars)) {
			this.customDashboardScrollbars = false;
		}
		
		String dashRefresh = orgCache.getOrgParm(mi.getIpOrg(), "FORCEPAGEREFRESH");
		if (!UtilString.isNullOrEmpty(dashRefresh) && "ON".equals(dashRefresh)) {
			this.forcePageRefresh = true;
		}
		
		// An unparsable refresh time falls back to 120 minutes and a value of 0 is raised to 1.
		dashRefresh = orgCache.getOrgParm(mi.getIpOrg(), "FORCEPAGEREFRESHTIME");
		if (!UtilString.isNullOrEmpty(dashRefresh)) {
			try {
				this.forcePageRefreshMinutes = Integer.parseInt(dashRefresh);
			} catch (Exception e) {
				this.forcePageRefreshMinutes = 120;
			}
			
			if (this.forcePageRefreshMinutes == 0) {
				this.forcePageRefreshMinutes = 1;
			}	
		}
		
		// Runs after the entity list is built, since the export checks walk the restored reports
		// from it.
		this.updateExportFlags(sb, dtf);
		
		// Attempt to get categories - fail if it reports an error or if we don't have both a category and a subcategory
		Map<String, String> cats = new HashMap<String, String>();
		// A null return is taken as success; categories count as available only when both CATEGORY
		// and SUBCATEGORY came back non-empty.
		if (MIReportProcess.getCategorySubCategoryForNew(mi, sb, cats) == null) {
			String category = cats.get("CATEGORY");
			String subcat = cats.get("SUBCATEGORY");
			if (!(UtilString.isNullOrEmpty(category) || UtilString.isNullOrEmpty(subcat))) {
				this.categoriesAvailable = true;
			}
		}
		
		logger.debug("Exiting DashboardUtilObject");
	}
	/**
	 * On a tab with subtabs only the current subtab's entities are used, so all later per-report
	 * work covers that subtab alone.
	 */
	public void generateEntityList(DashboardTabForm dtf) {
		if (dtf.isSubtabs()) {
			this.entityList = dtf.getEntityList(dtf.getCurrentSubtabId());
		} else {
			this.entityList = dtf.getEntityList();
		}
	}
	
	/**
	 * Resets the list and counter first, so tabListCount always equals the size of visibleTabs
	 * after the call.
	 */
	public void generateVisibleTabs(MIForm mi) {
		this.visibleTabs = new ArrayList<DashboardTabForm>();
		tabListCount = 0;
		DashboardTabForm dtf = null;
		for (int i = 0; i < mi.getTabList().size(); i++) {
			dtf = mi.getTabList().get(i);
			if (!dtf.isHidden()) {
				this.visibleTabs.add(dtf);
				tabListCount++;
			}
		}
	}
	
	public boolean isUpdateAccess() {
		return updateAccess;
	}
	
	public boolean isKpitab() {
		return kpitab;
	}
	public boolean isDistribute() {
		return distribute;
	}
	public boolean isHasGmap() {
		return hasGmap;
	}
	
	public String getRelURL() {
		return relURL;
	}

	public boolean isPersonalCreateAccess() {
		return personalCreateAccess;
	}

	public boolean isPersonalReadAccess() {
		return personalReadAccess;
	}

	public boolean isPersonalUpdateAccess() {
		return personalUpdateAccess;
	}

	public boolean isPersonalDeleteAccess() {
		return personalDeleteAccess;
	}

	public boolean isCorporateCreateAccess() {
		return corporateCreateAccess;
	}

	public boolean isCorporateReadAccess() {
		return corporateReadAccess;
	}

	public boolean isCorporateUpdateAccess() {
		return corporateUpdateAccess;
	}

	public boolean isCorporateDeleteAccess() {
		return corporateDeleteAccess;
	}
	
	public boolean isStdFooter() {
		return stdFooter;
	}

	public List<ReportGroupEntityBean> getEntityList() {
		return entityList;
	}

	public boolean isAllowFavourites() {
		return allowFavourites;
	}

	public Integer getUid() {
		return uid;
	}

	public String getgMapKey() {
		return gMapKey;
	}

	public boolean isParentExists() {
		return parentExists;
	}

	/**
	 * Read from OrgCache on every call; whatever getOrgParm returns, including null, is passed
	 * through, and only an exception yields LEFT.
	 */
	public String getDashPos() {
		String dashPos = "";
		
		try {
			OrgCache orgCache = OrgCache.getInstance();
			 dashPos = orgCache.getOrgParm(this.ipOrg, "DASHPOS");			
		} catch (Exception e) {
			logger.error("Error getting dashboard position in DashboardUtilObject");
			dashPos = "LEFT"; //go with the default setting
		}
		return dashPos;
	}

	/**
	 * A missing or empty PAGEREFRESH value and any lookup exception both yield ON.
	 */
	public String getPagePartialRefresh() {
		String pageRefresh = "";
		
		try {
			OrgCache orgCache = OrgCache.getInstance();
			 pageRefresh = orgCache.getOrgParm(this.ipOrg, "PAGEREFRESH");			
			 if(pageRefresh == null || "".equals(pageRefresh)) {
				 return "ON";
			 }
		} catch (Exception e) {
			logger.error("Error getting dashboard page refresh in DashboardUtilObject");
			pageRefresh = "ON"; //go with the default setting
		}
		return pageRefresh;
	}
	
	public boolean isAllowDrillPopups() {
		return allowDrillPopups;
	}

	public List<DashboardTabForm> getVisibleTabs() {
		return visibleTabs;
	}

	public boolean isControlLinksLeft() {
		return controlLinksLeft;
	}

	public boolean isControlLinksRight() {
		return controlLinksRight;
	}

	public boolean isEditMode() {
		return editMode;
	}

	public boolean isDashFiltersLeft() {
		return dashFiltersLeft;
	}

	public boolean isDashFiltersRight() {
		return dashFiltersRight;
	}

	public boolean isDashFiltersLeftSideNav() {
		return dashFiltersLeftSideNav;
	}

	public boolean isDateUnitSelLeftSideNav() {
		return dateUnitSelLeftSideNav;
	}

	public boolean isMyReportsLeft() {
		return myReportsLeft;
	}

	public boolean isMyReportsRight() {
		return myReportsRight;
	}

	public boolean isMyReportsLeftSideNav() {
		return myReportsLeftSideNav;
	}

	public boolean isShowLeftSideNav() {
		return showLeftSideNav;
	}

	public Integer getDashReportCount() {
		return dashReportCount;
	}

	public boolean isShowDashboardTabs() {
		return showDashboardTabs;
	}

	public boolean isShowDashboardTabBar() {
		return showDashboardTabBar;
	}

	public Integer getTabWidth() {
		return tabWidth;
	}

	public Integer getControlLinksLeftWidth() {
		return controlLinksLeftWidth;
	}

	public Integer getControlLinksRightWidth() {
		return controlLinksRightWidth;
	}

	public Integer getLeftColumnWidth() {
		return leftColumnWidth;
	}

	public Integer getRightColumnWidth() {
		return rightColumnWidth;
	}
	
	public Integer getTblWidth() {
		return tblWidth;
	}

	public boolean isRptListColumn() {
		return rptListColumn;
	}

	public boolean isSidenav() {
		return sidenav;
	}

	public boolean isLeftColumn() {
		return leftColumn;
	}

	public boolean isAssocReportsLeft() {
		return assocReportsLeft;
	}

	public boolean isAssocReportsRight() {
		return assocReportsRight;
	}

	public Integer getRptListColumnWidth() {
		return rptListColumnWidth;
	}

	public boolean isSearchBoxRight() {
		return searchBoxRight;
	}

	public Integer getTotal() {
		return total;
	}

	public boolean isRightColumn() {
		return rightColumn;
	}

	public Integer getSpacer() {
		return spacer;
	}

	public String getColString() {
		return colString;
	}

	public Integer getTabListCount() {
		return tabListCount;
	}

	public boolean isAssocReportsLeftSideNav() {
		return assocReportsLeftSideNav;
	}

	/**
	 * Skips hidden tabs and decides on the first visible one: true when that tab is not the
	 * current one; a null tab id is compared as Const.ZERO, and an empty or all-hidden list gives
	 * false.
	 */
	public boolean canMoveLeft(MIForm mi){
		// true when the first visible tab is not the current tab
		Integer id = mi.getTabId();
		if (id == null) {
			id = Const.ZERO;
		}
		
		boolean canMove = false;
		for(DashboardTabForm dtf: mi.getTabList()){
			if(dtf.isHidden()){
				continue;
			} else if(id.equals(dtf.getRgb().getGroupId())) {
				break;
			} else {
				canMove = true;
				break;
			}
		}
		return canMove;
	}
	
	/**
	 * Mirror of canMoveLeft, walking the tab list from the end so the last visible tab decides.
	 */
	public boolean canMoveRight(MIForm mi){
		// true when the last visible tab is not the current tab
		Integer id = mi.getTabId();
		if (id == null) {
			id = Const.ZERO;
		}
		
		DashboardTabForm dtf = null;
		boolean canMove = false;
		for(int i=mi.getTabList().size()-1;i>=0;i--){
			dtf = mi.getTabList().get(i);
			if(dtf.isHidden()){
				continue;
			} else if(id.equals(dtf.getRgb().getGroupId())) {
				break;
			}else{
				canMove = true;
				break;
			}
		}
		
		return canMove;
	}
	
	
	/**
	 * Appends one JavaScript call of the form tabMenu.addItem('label', 'link', 'target', enabled);
	 * with the label looked up as a resource, the link escaped for a JavaScript string, the target
	 * written as given and a null target written as an empty string.
	 */
	public void getMenuItem(StringBuffer sb, final String message, final String link, final String target, final boolean enabled) {
        sb.append("tabMenu.addItem(");
        sb.append("'").append(UtilString.getResourceString(message)).append("', ");
        sb.append("'").append(UtilString.convertToJavaScriptString(link, false)).append("', ");
        sb.append("'");
        if (target != null) {
        	sb.append(target);
        }
        sb.append("', ");
        sb.append(enabled);
        sb.append(");\n");
	}
	
	/**
	 * Gathers the reports that feed this report through linked data or linked sliders and drops
	 * any whose link back would form a cycle; a parent found in both sources appears twice, and
	 * the result cannot be modified.
	 */
	public Collection<Integer> getPrerequisiteRunReports(final DashboardTabForm dtf, final Integer reportId) {
		if (null == dtf) {
			throw new IllegalArgumentException("dtf cannot be null.");
		}
		
		if (null == reportId) {
			throw new IllegalArgumentException("reportId cannot be null.");
		}
		
		Collection<Integer> reportIDs = new ArrayList<Integer>();
		List<ReportWrapperBean> parentReports = new ArrayList<ReportWrapperBean>();
		parentReports.addAll(DashboardLinkReportResultData.getLinkedDataParentReports(dtf, reportId));
		parentReports.addAll(DashboardLinkReportResultData.getLinkedSliderParentReports(dtf, reportId));
		for (ReportWrapperBean report: parentReports) {
			if (DashboardLinkReportResultData.willCreateCircularLink(dtf, 
																	 report.getReportHeader().getReportId(), 
																	 reportId)) {
				Log.warn("Detected circular dependency, ignoring.");
			} else {
				reportIDs.add(report.getReportHeader().getReportId());
			}
		}
		return Collections.unmodifiableCollection(reportIDs);
	}
	
	/**
	 * Builds one target view model per selected source field of the linked report, prefilled with
	 * the target type and target id of any existing link for that field.
	 */
	public static List<LinkedDataTargetViewModel> createLinkedDataTargetViewModels(final SessionBean sb,
																			 final MIForm mi,
																			 final DashboardTabForm dtf,
																			 final ReportWrapperBean linkedReport,
																			 final ReportWrapperBean childReport) {
		List<LinkedDataTargetViewModel> viewModels = new ArrayList<LinkedDataTargetViewModel>();

		List<LinkedReportDataAssociation> existingLinks = DashboardLinkReportResultData.getLinkAssociations(dtf, 
																											linkedReport.getReportHeader().getReportId(), 
																											childReport.getReportHeader().getReportId());
		Map<Integer, LinkedReportDataFieldAssociation> existingLinksByFieldId = new HashMap<Integer, LinkedReportDataFieldAssociation>();
		// Indexed by source field id; when several associations share a source field, the last one
		// read wins.
		for (LinkedReportDataAssociation link: existingLinks) {
			List<LinkedReportDataFieldAssociation> fieldAssociations = link.getFieldAssociations();
			for (LinkedReportDataFieldAssociation fieldAssociation: fieldAssociations) {
				existingLinksByFieldId.put(fieldAssociation.getSourceFieldId(), fieldAssociation);
			}
		}
		
		// Selected entries that do not parse as integers, or that name no field of the linked
		// report, are skipped silently.
		for (String selectedField: mi.getCurrentLinkedDataSetupViewModel().getSelectedFields()) {
			Integer sourceFieldId = UtilInteger.TryParse(selectedField);
			if (null != sourceFieldId) {
				ReportFieldBean rfb = linkedReport.getFields().get(sourceFieldId);
				if (null != rfb) {
					LinkedDataTargetViewModel viewModel = new DashboardLinkedDataTargetViewModel(sb, linkedReport, childReport, rfb);
					
					//find and set the current setting if possible
					LinkedReportDataFieldAssociation currentLink = existingLinksByFieldId.get(viewModel.getSourceFieldId());
					if (null != currentLink) {
						viewModel.setSelectedTargetType(currentLink.getTargetType().toString());
						viewModel.setSelectedTarget(currentLink.getTargetId().toString());
					}
					viewModels.add(viewModel);					
				}
			}
		}
		
		return viewModels;
	}
	/*
	 * Used in jsp to display GMaps if appropriate.
	 */
	public boolean isGoogleEnabled() {
		return googleEnabled;
	}
	
	/**
	 * True when dependentReportId is one of reportId's prerequisites; recomputes the prerequisite
	 * list on every call.
	 */
	private boolean hasPrerequisiteRun(final DashboardTabForm dtf, final Integer reportId, final Integer dependentReportId) {
		return this.getPrerequisiteRunReports(dtf, reportId).contains(dependentReportId);
	}
	
	/**
	 * A report is never counted as depending on itself, so it cannot block its own placement.
	 */
	private boolean hasDependentInList(final DashboardTabForm dtf, final Integer reportId, final List<Integer> dependentReportIDs) {
		for (Integer dependentReportID: dependentReportIDs) {
			if ((!dependentReportID.equals(reportId)) && hasPrerequisiteRun(dtf, reportId, dependentReportID)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Reorders the caller's list in place so prerequisites come first: each pass moves out every
	 * report with no remaining prerequisite in the list. With A feeding B, the first pass keeps B
	 * and takes A, and the second takes B, giving [A, B]; a pass that removes nothing throws, and
	 * the caller's list stays unchanged in that case.
	 */
	public void sortReportListByDepenencies(final DashboardTabForm dtf, final List<Integer> reportIDs) {	
		List<Integer> tmpList = new ArrayList<Integer>(reportIDs);
		List<Integer> newList = new ArrayList<Integer>();
		while (tmpList.size() > 0) {
			final int origSize = tmpList.size();
			for (int i = tmpList.size() - 1; i >= 0; i--) {
				final Integer currentReport = tmpList.get(i);
				if (!hasDependentInList(dtf, currentReport, tmpList)) {
					newList.add(currentReport);
					tmpList.remove(i);
				}
			}

			if (origSize == tmpList.size()) {
				throw new RuntimeException("Unable to reduce tmpList - circular dependencies?");
			}
		}

		reportIDs.clear();
		reportIDs.addAll(newList);
	}

	public int getDashboardUserWidth(SessionBean sb) {		
		return sb.getUserDashWidth();		
	}

	public boolean isCustomDashboardScrollbars() {
		return this.customDashboardScrollbars;
	}

	public boolean isForcePageRefresh() {
		return forcePageRefresh;
	}

	public void setForcePageRefresh(boolean forcePageRefresh) {
		this.forcePageRefresh = forcePageRefresh;
	}

	public Integer getForcePageRefreshMinutes() {
		return forcePageRefreshMinutes;
	}

	public void setForcePageRefreshMinutes(Integer forcePageRefreshMinutes) {
		this.forcePageRefreshMinutes = forcePageRefreshMinutes;
	}

	/*
	 * Returns amount of room actually available for the dashboard, including spacing.
	 * Is adjusted for side columns and 'Dashboard Position Left' if user has chosen to supply width in %age terms
	 */
	public int getAvailableWidthForDashboardMainPart(SessionBean sb) {
		int tempAvailableDashWidth = getDashboardUserWidth(sb);
		
		/*
		 * ACCOMMODATE THE EXTRA WIDTH TAKEN BY THE SIDE TABBING IF USER HAS SET DASHBOARD POSITION LEFT
		 */

		//approx 39 pixels needed for rotated tabbing	
		if ("PERCENTAGE".equals(sb.getUserDashWidthUnit())) {		
			if(this.isLeftColumn()) {
				tempAvailableDashWidth -= this.getLeftColumnWidth();
				tempAvailableDashWidth -= Const.SPACER_WIDTH;
			}
			if(this.isRightColumn()) {
				tempAvailableDashWidth -= this.getRightColumnWidth();
				tempAvailableDashWidth -= Const.SPACER_WIDTH;
			}

			if( "LEFT".equals(this.getDashPos())) {
				tempAvailableDashWidth -= leftPosOffset;
			}
		}
		
		
		//2 x spacers are used on dashboard (before and after main part)
		int totalRoomInside = tempAvailableDashWidth - (Const.SPACER_WIDTH * 2);

		return totalRoomInside;
	}

	/**
	 * Uses the same test as the constructor's report count: a wrapper exists, the portlet is
	 * RESTORED and its column is not zero.
	 */
	private List<ReportWrapperBean> getRestoredReports(DashboardTabForm dtf) {
		List<ReportWrapperBean> wrappers = new ArrayList<ReportWrapperBean>();
		
		if (this.entityList != null) {
			for (ReportGroupEntityBean entityBean: this.entityList) {
				ReportWrapperBean rWrapper = dtf.getReportForEntity(entityBean);
				
				if (rWrapper != null && "RESTORED".equals(entityBean.getPortletStatusCode()) && !Const.ZERO.equals(entityBean.getColumnNumber())) {
					wrappers.add(rWrapper);
				}
			}
		}
		
		return wrappers;
	}
	
	/**
	 * Any restored Jasper or BIRT report returns at once, leaving all four flags false from the
	 * reset above. Otherwise each format needs both the role function and at least one restored
	 * report that supports it, DOC also needs a report not rendered by the widget canvas, and RTF
	 * depends on the role function alone.
	 */
	private void updateExportFlags(SessionBean sb, DashboardTabForm dtf) {
		this.docExportAllowed = false;
		this.pdfExportAllowed = false;
		this.rtfExportAllowed = false;
		this.xlsExportAllowed = false;
		boolean hasNormalReport = false;
		boolean docExportAllowed = false;
		boolean pdfExportAllowed = false;
		boolean xlsExportAllowed = false;

		for (ReportWrapperBean reportWrapper: this.getRestoredReports(dtf)) {
			
			if(reportWrapper.isJasper() || reportWrapper.isBirt()) {
				return;
			}
			
			if(!WidgetCanvasUtils.isReportWidgetCanvasEnabledForReport(reportWrapper)) {
				hasNormalReport = true;
			}
			
			if (reportWrapper.canBeExportedToDoc()) {
				docExportAllowed = true;
			}
			
			if (reportWrapper.canBeExportedToPdf()) {
				pdfExportAllowed = true;
			}
			
			if (reportWrapper.canBeExportedToXls()) {
				xlsExportAllowed = true;
			}
		}
		
		this.docExportAllowed = sb.getCurrRole().hasFunction("EXPORTDOC") && docExportAllowed && hasNormalReport;
		this.pdfExportAllowed = sb.getCurrRole().hasFunction("EXPORTPDF") && pdfExportAllowed;
		this.rtfExportAllowed = sb.getCurrRole().hasFunction("EXPORTRTF");
		this.xlsExportAllowed = sb.getCurrRole().hasFunction("EXPORTEXCEL") && xlsExportAllowed;
	}
	
	public boolean isDocExportAllowed() {
		return docExportAllowed;
	}
	
	public boolean isPdfExportAllowed() {
		return pdfExportAllowed;
	}
	
	public boolean isRtfExportAllowed() {
		return rtfExportAllowed;
	}
	
	public boolean isXlsExportAllowed() {
		return xlsExportAllowed;
	}

	/**
	 * Same as the available-width calculation without any side-column or position adjustment, so
	 * it is the upper bound for any layout.
	 */
	public static int getMaximumPossibleWidthForDashboardMainPart(SessionBean sb) {
		return sb.getUserDashWidth() - (2 * Const.SPACER_WIDTH);
	}
	
	public ReportGroupBean getParentReportGroup() {
		return parentReportGroup;
	}

	public boolean isCategoriesAvailable() {
		return categoriesAvailable;
	}
	
	public int[] getColumnWidths() {
		return columnWidths;
	}

	/**
	 * Reports with no entry in the map, including all skipped entities, give false.
	 */
	public boolean canChangeTemplate(Integer reportId) {
		Boolean map = changeTemplateMap.get(reportId);
		return map != null && map;
	}

	public boolean canMaximiseReport(Integer reportId) {
		Boolean map = maximiseMap.get(reportId);
		return map != null && map;
	}

	public boolean isDraftTab() {
		return draftTab;
	}

	public boolean isDisplayPortletTabImages() {
		return displayPortletTabImages;
	}

	public String getPortletTitle(Integer reportId) {
		return portletTitles.get(reportId);
	}

	public String getDisplayTemplate(Integer reportId) {
		return displayTemplates.get(reportId);
	}
	
	//The getOuterWidth() method may be called to retrieve the total width of the space occupied by a portlet on the dashboard.
	public int getOuterWidth(ReportGroupEntityBean rgeb) {
		int row = rgeb.getRowNumber();
		int result = 0;
		if (kpitab) {
			if (row == 2) {
				return total;
			} else if (row != 1 && row != 3) {
				return 0;
			}
		} else {
			if (row == 1 || row == 3) {
				return total;
			} else if (row != 2) {
				return 0;
			}
		}

		// if we're here, then we're in one of the main central rows of columns

		int col = rgeb.getColumnNumber().intValue() - 1;
		if (col >= 0 && col < columnWidths.length) {
			result = columnWidths[col];
		} else {
			// This will happen if the column number is greater than the size of our columnWidths array.
			result = 0;
		}
		return result;
	}

	public int getOuterHeight(ReportGroupEntityBean rgeb) {
		return rgeb.getPortalHeight();
	}

	// Both the inner width and inner height take into account the size required by the 1-pixel wide border that the content sits inside.
	public int getInnerWidth(ReportGroupEntityBean rgeb) {
		// Removes one pixel of border on each side and never goes below 0, so a zero-width portlet
		// stays at 0.
		return Math.max(getOuterWidth(rgeb) - 2, 0);
	}
	
	public int getInnerHeight(ReportGroupEntityBean rgeb) {
		return Math.max(getOuterHeight(rgeb) - 2, 0);
	}

}
