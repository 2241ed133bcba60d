package com.brinorix.mi.process;

import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.charting.ChartUtil;
import com.brinorix.mi.charting.DataSetType;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ReportGroupManager;
import com.brinorix.mi.util.DashboardHelpItem;
import com.brinorix.mi.util.DashboardHelpItem.ArrowPosition;
import com.brinorix.mi.util.DashboardHelpItem.ItemType;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.PersonProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.apache.log4j.Category;
import org.apache.log4j.Logger;

/**
 * DashboardProcess - processing for the dashboard tab UI
 */
public class DashboardProcess {

    private static Category logger = Logger.getLogger(DashboardProcess.class.getName());

    /**
     * Finds the category matching the tab's category and subcategory, loads it,
     * then fills the access map for any access levels not already in it
     */
    public static void loadSelectedCategory(MIForm miForm, DashboardTabForm tabForm) {

        boolean secure = false;
        ContentManagementBean selectedCmb = null;

        // Every matching category replaces selectedCmb and the form's cmb, so the last match wins.
        // The exception is a match with ACCESSLEVEL login access, which stops the search early. If
        // nothing matches, the form keeps its previous cmb and secure stays false.
        for (int i = 0; i < miForm.getCategories().size(); i++) {
            ContentManagementBean cmb = (ContentManagementBean) miForm.getCategories().get(i);
            if (cmb.getContentTypeCode().equals(tabForm.getRgb().getCategoryCode()) && cmb.getContentCode().equals(tabForm.getRgb().getSubCategoryCode())) {
                selectedCmb = cmb;
                miForm.setCmb(selectedCmb);
                if ("ACCESSLEVEL".equals(cmb.getLoginAccessCode())) {
                    secure = true;
                    break;
                }
            }
        }

        // The secure flag and cmb are stored on the form before loadCategory runs. loadCategory
        // receives only miForm.
        miForm.setSecure(secure);
        // Once we know which Category to look at, load it
        MIAdminProcess.loadCategory(miForm);

        // Populate the access beans that aren't in the access map yet
        ArrayList<Integer> personIds = new ArrayList<Integer>();
        for (int i = 0; i < miForm.getAccessLevelList().size(); i++) {
            AccessLevelBean alb = (AccessLevelBean) miForm.getAccessLevelList().get(i);

            // Only access groups missing from the map are loaded, and existing entries are never
            // refreshed. The map is not updated for persons until after the loop. A person ID
            // listed twice is therefore added to personIds twice.
            if (!miForm.getAccessMap().containsKey(alb.getAccessGroupId())) {
                if ("PERSON".equals(alb.getAccessSubjectCode())) {
                    personIds.add(alb.getAccessGroupId());
                }

                if ("GROUP".equals(alb.getAccessSubjectCode())) {
                    PersonSearchBean psb = new PersonSearchBean();
                    psb.setIpPerson(alb.getAccessGroupId());
                    psb.setSubjectType("GROUP");
                    try {
                        psb.setFullName(MIGroupProcess.loadGroupName(null, alb.getAccessGroupId()));
                    } catch (Exception e) {
                        // Ignore
                    }
                    // The group bean is stored even when the name lookup failed, in which case its
                    // full name is left unset.
                    miForm.getAccessMap().put(alb.getAccessGroupId(), psb);
                }
            }
        }

        // All person IDs go in one batch call, which is skipped when there are none. If it fails,
        // the error is logged and those persons stay missing from the map.
        if (personIds.size() > 0) {
            try {
                Map moreBeans = PersonProcess.loadPersonSearchBeans(null, personIds);
                miForm.getAccessMap().putAll(moreBeans);
            } catch (ActionErrorsException e) {
                logger.error("Error: " + e);
                e.printStackTrace();
            }
        }

    }

    /**
     * Calculate the help items for this dashboard tab and set whether the dashboard help is shown on the
     * DashboardTabForm.
     *
     * @param tabForm    TabForm
     * @param sessionBean SessionBean
     * @param miForm     MIForm
     */
    public static List<DashboardHelpItem> getHelpItems(DashboardTabForm tabForm, SessionBean sessionBean, MIForm miForm, boolean includeMainHelpItem) {
        // Seen help checks are honoured.
        return getHelpItems(tabForm, sessionBean, miForm, includeMainHelpItem, false);
    }

    /**
     * Calculate the help items for this dashboard tab and set whether the dashboard help is shown on the
     * DashboardTabForm.
     * <br>
     * If overrideSeen is true, then most of the seen help checks will be ignored.
     *
     * @param tabForm    TabForm
     * @param sessionBean SessionBean
     * @param miForm     MIForm
     */
    public static List<DashboardHelpItem> getHelpItems(DashboardTabForm tabForm, SessionBean sessionBean, MIForm miForm,
                                                       boolean includeMainHelpItem, boolean overrideSeen) {

        // With dashboard help off, nothing else is computed and the caller gets an empty list.
        if (!tabForm.isDashboardHelpOn()) {
            tabForm.setShowDashHelp(false);
            return new ArrayList<DashboardHelpItem>();
        }

        // Applied to the maximise, report menu and chart/table items only.
        int offsetX = -30; // Horizontal offset of the help arrow

        ArrayList<DashboardHelpItem> helpItems = new ArrayList<DashboardHelpItem>();

        new ReportGroupManager();
        TranslationCache tc = TranslationCache.getInstance(sessionBean);

        // showHelp gates only the main dashboard item and each report's own item. The final
        // showDashHelp value is decided from the list at the end.
        boolean showHelp = shouldShowHelp(tabForm, sessionBean, overrideSeen);
        tabForm.setShowDashHelp(showHelp);

        if (showHelp && includeMainHelpItem) {

            PersonSearchBean creatorPsb = null;

            // If we're on a subtab, need to find the top-level tab definition
            ReportGroupBean rootTabRgb = tabForm.getRgb();

            // Climb tree to find the root
            try {
                // A null or 0 parent marks the root. Any failure while climbing, including a null
                // definition, falls back to the tab itself.
                while (rootTabRgb.getParentGroupId() != null && rootTabRgb.getParentGroupId().intValue() != 0) {
                    // Read on up
                    rootTabRgb = loadTabDefinition(null, rootTabRgb.getParentGroupId());
                }
            } catch (Exception e) {
                rootTabRgb = tabForm.getRgb();
            }

            try {
                // If the creator lookup fails, it is logged and the item carries no creator.
                if (rootTabRgb != null && rootTabRgb.getIpCreator() != null) {
                    creatorPsb = PersonProcess.loadPersonSearchBean(null, rootTabRgb.getIpCreator());
                }
            } catch (Exception e) {
                logger.error("Error: " + e);
                e.printStackTrace();
            }

            String additionalText = "";

            // See if there's an audience to display here
            if (tabForm.getRgb().getAudience() != null && tabForm.getRgb().getAudience().length() > 0) {
                // The audience is user text, so it is HTML-escaped before being appended after the
                // separator.
                additionalText += "<hr class=\"helpSeparator\" />" + UtilString.makeHtmlSafe(tabForm.getRgb().getAudience());
            }

            DashboardHelpItem dhi = new DashboardHelpItem(tabForm.getRgb().getShortDescription(), tabForm.getRgb().getLongDescription(),
                    ItemType.DASHBOARD, "tabDiv" + tabForm.getRgb().getGroupId(), null,
                    ArrowPosition.LEFT, additionalText);
            // favourites, creator
            loadDashboardFavourites(null, miForm, tabForm.getRgb().getGroupId(),
                    sessionBean.getPrsnBean().getIpPerson(), false, true);

            dhi.setCreator(creatorPsb);
            dhi.setUsers(miForm.getContentFavouriteList());
            dhi.setLastModifiedDate(tabForm.getRgb().getPublishTimestamp());

            helpItems.add(dhi);
        }

        // We'll need the current filter help item if there's one to show
        DashboardHelpItem tabFilterHelpItem = getFilterHelp(tabForm, sessionBean, overrideSeen);
        if (tabFilterHelpItem != null) {
            helpItems.add(tabFilterHelpItem);
        }

        // We'll also need a help item for the current selected time units, if there is one
        DashboardHelpItem timeUnitHelpItem = getTimeUnitHelp(tabForm, sessionBean, overrideSeen);
        if (timeUnitHelpItem != null) {
            helpItems.add(timeUnitHelpItem);
        }

        // What about subtabs?
        if (tabForm.isSubtabs()) {
            // Check the user's seeninfo
            if (!sessionBean.getSeenHelps().contains("SUBTABS") || overrideSeen) {
                // Show the help for subtabs.
                helpItems.add(new DashboardHelpItem(UtilString.getResourceString("mi.text.dashhelp.subtabs"), UtilString.getResourceString("mi.text.dashhelp.subtabsdesc"), ItemType.GENERIC, "subtabMenuDiv", "SUBTABS", ArrowPosition.LEFT));
            }
        }

        /*
           * Report info
           */

        // order the entities on the rgb by row, column and sequence
        Comparator<ReportGroupEntityBean> groupEntityComparator = new Comparator<ReportGroupEntityBean>() {
            // Row, then column, then sequence number, all ascending. Two entities with equal
            // values in all three compare as 0, so the TreeMap keeps only one key for that slot. A
            // null row, column or sequence number throws here.
            public int compare(ReportGroupEntityBean g1, ReportGroupEntityBean g2) {
                if (g1.getRowNumber().intValue() < g2.getRowNumber().intValue()) return -1;
                if (g1.getRowNumber().intValue() > g2.getRowNumber().intValue()) return 1;

                if (g1.getColumnNumber().intValue() < g2.getColumnNumber().intValue()) return -1;
                if (g1.getColumnNumber().intValue() > g2.getColumnNumber().intValue()) return 1;

                if (g1.getSequenceNumber().intValue() < g2.getSequenceNumber().intValue()) return -1;
                if (g1.getSequenceNumber().intValue() > g2.getSequenceNumber().intValue()) return 1;

                return 0;
            }
        };

        TreeMap<ReportGroupEntityBean, DashboardHelpItem> orderedEntities = new TreeMap<ReportGroupEntityBean, DashboardHelpItem>(groupEntityComparator);

        for (ReportGroupEntityBean rgeb : tabForm.getEntityList()) {

            // Only REPORT entities get help items.
            if (!"REPORT".equals(rgeb.getEntityTypeCode())) {
                continue;
            }

            ReportWrapperBean rwb;
            // On a tab with subtabs, only entities belonging to the current subtab are considered.
            if (!tabForm.isSubtabs() || rgeb.getGroupId().equals(tabForm.getCurrentSubtabId())) {
                // Entities at row 0 and column 0 are skipped.
                if (rgeb.getColumnNumber().intValue() != 0 || rgeb.getRowNumber().intValue() != 0) {

                    rwb = tabForm.getReportForEntity(rgeb);
                    // An entity with no loaded report is skipped. Because of this, every key in
                    // orderedEntities has a report.
                    if (rwb == null) {
                        continue;
                    }

                    String message = "";

                    // Need the title and caption
                    String reportName = tc.getReportName(rwb.getReportHeader().getPublishUUID(), rwb.getReportHeader().getReportName());
                    String description = tc.getReportDescription(rwb.getReportHeader().getPublishUUID(), rwb.getReportHeader().getReportDescription());
                    String linkText = UtilString.getResourceString("mi.text.moredetails");
                    // Escape the name for use inside a quoted script string within the href attribute
                    String scriptReportName = reportName == null ? null : reportName.replace("\\", "\\\\").replace("'", "\\'")
                            .replace("\"", "\\x22").replace("&", "\\x26").replace("<", "\\x3C").replace(">", "\\x3E")
                            .replace("%", "\\x25");
                    // The name has its backslashes doubled before the other replacements, so the
                    // backslashes those replacements add are not doubled again. For example,
                    // O'Brien becomes O\'Brien. A null name ends up as the text null inside the
                    // script call.
                    message += "" +
                            "<br /><br />" +
                            "<span class=\"helpMoreDetails\">" +
                            "<a href=\"javascript:show_Info(" + rwb.getReportHeader().getReportId() + ", '" + scriptReportName + "');\">" +
                            linkText + "" +
                            "</a>" +
                            "</span>";

                    DashboardHelpItem dhi = new DashboardHelpItem(
                            reportName, description, ItemType.REPORT, "rpt" + rwb.getReportHeader().getReportId() + "TitleCol", null, ArrowPosition.LEFT, message);
                    // Vertical offset of the help arrow for report items.
                    dhi.setOffsetY(10);

                    PersonSearchBean creatorPsb = null;
                    // favourites, creator
                    if (rwb.getReportHeader().getIpCreator() != null) {
                        try {
                            creatorPsb = PersonProcess.loadPersonSearchBean(null, rwb.getReportHeader().getIpCreator());
                        } catch (Exception e) {
                            // carry on
                            logger.error("Error: " + e);
                            e.printStackTrace();
                        }
                    }

                    // This refills miForm's content favourite list for this report before setUsers
                    // reads it.
                    MIReportProcess.loadReportFavourites(null, miForm, rwb.getReportHeader().getReportId(),
                            sessionBean.getPrsnBean().getIpPerson(), false);

                    dhi.setCreator(creatorPsb);
                    dhi.setUsers(miForm.getContentFavouriteList());
                    dhi.setLastModifiedDate(rwb.getReportHeader().getLastModifiedDate());

                    // When another entity already holds the same row, column and sequence, this
                    // replaces that entity's help item and keeps the earlier key.
                    orderedEntities.put(rgeb, dhi);
                }
            }
        }

        // Help items for the top-ranked report; the org parm decides whether the report help toggling script is attached
        boolean isMenuButton = true;
        try {
            // The toggle scripts are attached only when the org parm is OFF. If the lookup fails,
            // isMenuButton stays true.
            isMenuButton = "OFF".equals(OrgCache.getInstance().getOrgParm(miForm.getIpOrg(), "PORTLETACTIONBUTTONS"));
        } catch (Exception e) {
            // Just carry on
        }

        // Work out which report is going to be top-ranked
        if (orderedEntities.size() != 0) {
            // The first key is the entity with the lowest row, column and sequence. The maximise
            // and report menu items point at its report.
            if (orderedEntities.firstKey() != null) {
                ReportWrapperBean topRC = tabForm.getReportForEntity(orderedEntities.firstKey());

                String onShow = "";
                String onHide = "";
                if (isMenuButton) {
                    onShow = "toggleReportHelp(" + topRC.getReportId() + ", true);";
                    onHide = "toggleReportHelp(" + topRC.getReportId() + ", false);";
                }
                if (!sessionBean.getSeenHelps().contains("MAXIMISEDASH") || overrideSeen) {
                    // Maximise the currently shown report
                    DashboardHelpItem dhi = new DashboardHelpItem(UtilString.getResourceString("mi.text.dashhelp.maximisereport"), UtilString.getResourceString("mi.text.dashhelp.maximisereportdesc"), ItemType.GENERIC, "maxDash" + topRC.getReportHeader().getReportId(), "MAXIMISEDASH", ArrowPosition.LEFT);
                    dhi.setJsOnShow(onShow);
                    dhi.setJsOnHide(onHide);
                    dhi.setOffsetX(offsetX);
                    helpItems.add(dhi);
                }
                if (!sessionBean.getSeenHelps().contains("DASHREPORTMENU") || overrideSeen) {
                    // Context-sensitive menu on reports
                    DashboardHelpItem dhi = new DashboardHelpItem(UtilString.getResourceString("mi.text.dashhelp.reportmenu"), UtilString.getResourceString("mi.text.dashhelp.reportmenudesc"), ItemType.GENERIC, "rptMenuImg" + topRC.getReportHeader().getReportId(), "DASHREPORTMENU", ArrowPosition.LEFT);
                    dhi.setJsOnShow(onShow);
                    dhi.setJsOnHide(onHide);
                    dhi.setOffsetX(offsetX);
                    helpItems.add(dhi);
                }
            }
        }

        // Which chart/table button? First report and chart whose help hasn't been seen
        for (ReportGroupEntityBean rgeb : orderedEntities.keySet()) {
            ReportWrapperBean rc = tabForm.getReportForEntity(rgeb);

            if (rc.getReportHeader().getReportTemplateCode().equals("REPORTANDCHART")) {
                // Unlike the other items, this check ignores overrideSeen. Only the first
                // REPORTANDCHART report gets the item.
                if (!sessionBean.getSeenHelps().contains("CHARTTABLEBUTTON")) {
                    // Chart/table toggle button
                    String onShow = "";
                    String onHide = "";
                    if (isMenuButton) {
                        onShow = "toggleReportHelp(" + rc.getReportId() + ", true);";
                        onHide = "toggleReportHelp(" + rc.getReportId() + ", false);";
                    }

                    DashboardHelpItem dhi = new DashboardHelpItem(UtilString.getResourceString("mi.text.dashhelp.charttable"), UtilString.getResourceString("mi.text.dashhelp.charttabledesc"), ItemType.GENERIC, "rptTplImg" + rc.getReportHeader().getReportId(), "CHARTTABLEBUTTON", ArrowPosition.LEFT);
                    dhi.setJsOnShow(onShow);
                    dhi.setJsOnHide(onHide);
                    dhi.setOffsetX(offsetX);
                    helpItems.add(dhi);
                    break;
                }
            }
        }

        boolean seriesShown = false;
        boolean sliderShown = false;
        boolean drillThroughShown = false;
        boolean drillDownShown = false;
        boolean drillAnywhereShown = false;
        boolean animationShown = false;
        boolean gisHelpShown = false;

        // Each generic item below is added at most once, for the first report in row, column and
        // sequence order that qualifies. Its flag blocks the later reports.
        for (ReportGroupEntityBean rgeb : orderedEntities.keySet()) {
            DashboardHelpItem dhi = orderedEntities.get(rgeb);
            ReportWrapperBean rc = tabForm.getReportForEntity(rgeb);

            // The report's own item is added in order, before that report's generic items.
            if (showHelp) {
                helpItems.add(dhi);
            }

            // Series selection- first the help for the panel
            if (!seriesShown) {

                // Is the visible series selection turned on for the default chart?
                ReportFormatBean rowStyle = rc.getReportFormat("CHART", null, "SHOWVISSERIES", null, rc.getDefaultChartId());

                // The series help is added only when the default chart's SHOWVISSERIES format is
                // YES.
                if (rowStyle != null && "YES".equals(rowStyle.getFormatCode())) {
                    if (!sessionBean.getSeenHelps().contains("DASHSERIESSEL") || overrideSeen) {
                        rowStyle = rc.getReportFormat("CHART", null, "SELECTIONSTYLE", null, rc.getDefaultChartId());

                        // A time series chart with a left or top selection panel is pointed at the
                        // outer slider panel. Any other chart is pointed at the plain panel.
                        if (rc.hasTimeSeriesChart(rc.getDefaultChartId()) && rowStyle != null && ("LEFTPANEL".equals(rowStyle.getFormatCode()) || "TOPPANEL".equals(rowStyle.getFormatCode()))) {
                            // Yup - this chart has a series selection slider, either on top or at the side
                            String css = "r" + rc.getReportId() + "Div div.rptChartContainer[chartid=" + rc.getDefaultChartId() + "] div.seriesSelOuterPanel";
                            dhi = new DashboardHelpItem(UtilString.getResourceString("mi.text.dashhelp.seriesselection"), UtilString.getResourceString("mi.text.dashhelp.seriesselectiondesc"), ItemType.GENERIC, css, "DASHSERIESSEL", ArrowPosition.LEFT);
                        } else {
                            // Otherwise point at the plain series selection panel
                            String css = "r" + rc.getReportId() + "Div div.rptChartContainer[chartid=" + rc.getDefaultChartId() + "] div.seriesSelPanel";
                            dhi = new DashboardHelpItem(UtilString.getResourceString("mi.text.dashhelp.seriesselection"), UtilString.getResourceString("mi.text.dashhelp.seriesselectiondesc"), ItemType.GENERIC, css, "DASHSERIESSEL", ArrowPosition.LEFT);
                        }
                        helpItems.add(dhi);
                        seriesShown = true;
                    }
                }
            }

            // Date slider
            if (!sliderShown) {
                if (!sessionBean.getSeenHelps().contains("DASHDATESLIDER") || overrideSeen) {

                    ReportFormatBean rowStyle = rc.getReportFormat("CHART", null, "SHOWDATESLIDER", null, rc.getDefaultChartId());

                    // This needs both a time series default chart and SHOWDATESLIDER set to YES.
                    if (rc.hasTimeSeriesChart(rc.getDefaultChartId()) && rowStyle != null && "YES".equals(rowStyle.getFormatCode())) {
                        // This report has a date slider - show the help
                        String css = "r" + rc.getReportId() + "Div div.rptChartContainer[chartid=" + rc.getDefaultChartId() + "] div.dateSliderWindow";
                        dhi = new DashboardHelpItem(UtilString.getResourceString("mi.text.dashhelp.dateslider"), UtilString.getResourceString("mi.text.dashhelp.datesliderdesc"), ItemType.GENERIC, css, "DASHDATESLIDER", ArrowPosition.LEFT);

                        helpItems.add(dhi);
                        sliderShown = true;
                    }
                }
            }

            // Drilldown reports
            if ("DRILLDOWN".equals(rc.getReportHeader().getDrillCode())) {
                if (!drillDownShown) {
                    if (!sessionBean.getSeenHelps().contains("DASHDRILLDOWN") || overrideSeen) {
                        // Drill down here...
                        dhi = new DashboardHelpItem(UtilString.getResourceString("mi.text.dashhelp.drilldown"), UtilString.getResourceString("mi.text.dashhelp.drilldowndesc"), ItemType.GENERIC, "r" + rc.getReportHeader().getReportId() + "Div", "DASHDRILLDOWN", ArrowPosition.LEFT);

                        helpItems.add(dhi);
                        drillDownShown = true;
                    }
                }

                // dhi may have been replaced by a generic help item above, so it is reset to this
                // report's own item before adding the drill text. That item is already in
                // helpItems when showHelp is true, so the change shows in the returned list. The
                // drill text is added whatever the seen state.
                dhi = orderedEntities.get(rgeb);
                if (dhi.getAdditionalText() == null) {
                    dhi.setAdditionalText("<hr class=\"helpSeparator\" />" + UtilString.getResourceString("mi.text.dashhelp.interaction.drilldown"));
                } else {
                    // The drill text goes in front of the existing text. For example, an existing
                    // "more details" link ends up after the separator and the drill down text.
                    dhi.setAdditionalText("<hr class=\"helpSeparator\" />" + UtilString.getResourceString("mi.text.dashhelp.interaction.drilldown") + dhi.getAdditionalText());
                }
            }

            // Drillthrough reports
            if ("DRILLTHROUGH".equals(rc.getReportHeader().getDrillCode())) {
                if (!drillThroughShown) {
                    if (!sessionBean.getSeenHelps().contains("DASHDRILLTHROUGH") || overrideSeen) {
                        // Drill through here...
                        dhi = new DashboardHelpItem(UtilString.getResourceString("mi.text.dashhelp.drillthrough"), UtilString.getResourceString("mi.text.dashhelp.drillthroughdesc"), ItemType.GENERIC, "r" + rc.getReportHeader().getReportId() + "Div", "DASHDRILLTHROUGH", ArrowPosition.LEFT);

                        helpItems.add(dhi);
                        drillThroughShown = true;
                    }
                }

                dhi = orderedEntities.get(rgeb);
                if (dhi.getAdditionalText() == null) {
                    dhi.setAdditionalText("<hr class=\"helpSeparator\" />" + UtilString.getResourceString("mi.text.dashhelp.interaction.drillthrough"));
                } else {
                    dhi.setAdditionalText("<hr class=\"helpSeparator\" />" + UtilString.getResourceString("mi.text.dashhelp.interaction.drillthrough") + dhi.getAdditionalText());
                }
            }

            // Drillanywhere reports
            if ("DRILLANYWHERE".equals(rc.getReportHeader().getDrillCode())) {
                if (!drillAnywhereShown) {
                    if (!sessionBean.getSeenHelps().contains("DASHDRILLANYWHERE") || overrideSeen) {
                        // Drill anywhere here...
                        dhi = new DashboardHelpItem(UtilString.getResourceString("mi.text.dashhelp.drillanywhere"), UtilString.getResourceString("mi.text.dashhelp.drillanywheredesc"), ItemType.GENERIC, "r" + rc.getReportHeader().getReportId() + "Div", "DASHDRILLANYWHERE", ArrowPosition.LEFT);
                        helpItems.add(dhi);
                        drillAnywhereShown = true;
                    }
                }
                dhi = orderedEntities.get(rgeb);
                if (dhi.getAdditionalText() == null) {
                    dhi.setAdditionalText("<hr class=\"helpSeparator\" />" + UtilString.getResourceString("mi.text.dashhelp.interaction.drillanywhere"));
                } else {
                    dhi.setAdditionalText("<hr class=\"helpSeparator\" />" + UtilString.getResourceString("mi.text.dashhelp.interaction.drillanywhere") + dhi.getAdditionalText());
                }
            }

            // Does this report have an animation turned on?
            if (!animationShown) {
                if (!sessionBean.getSeenHelps().contains("DASHANIMATION") || overrideSeen) {

                    boolean doAnimation = ReportChartProcess.hasAnimation(rc, rc.getDefaultChartId());
                    rc.getFields().values();

                    // Only show the help if the default chart is animated
                    if (doAnimation) {
                        String css = "r" + rc.getReportId() + "Div div.rptChartContainer[chartid=" + rc.getDefaultChartId() + "] table.reportChartAnimationControls";
                        dhi = new DashboardHelpItem(UtilString.getResourceString("mi.text.dashhelp.timeseriesanimation"), UtilString.getResourceString("mi.text.dashhelp.timeseriesanimationdesc"), ItemType.GENERIC, css, "DASHANIMATION", ArrowPosition.LEFT);
                        helpItems.add(dhi);
                        animationShown = true;
                    }
                }
            }

            // Show GIS navigation help if we're looking at a GIS map
            if (!gisHelpShown) {
                if (!sessionBean.getSeenHelps().contains("DASHGISNAV") || overrideSeen) {

                    DataSetType dst = null;

                    // If the chart type cannot be read, dst stays null and no GIS help is added
                    // for this report.
                    try {
                        dst = ChartUtil.getChartType(rc, rc.getDefaultChartId()).getDataSetType();
                    } catch (Exception e) {
                        // Carry on without showing the error
                    }

                    if (dst == DataSetType.GISMAP) {

                        // Does this report have map navigation turned on?
                        ReportFormatBean rowStyle = rc.getReportFormat("CHART", null, "GISBOTTOMNAVIGATION", null, rc.getDefaultChartId());
                        // Bottom navigation takes precedence over hover navigation. The continue
                        // skips the hover check, and since this is the last block in the loop
                        // nothing else is skipped.
                        if (rowStyle != null && "ON".equals(rowStyle.getFormatCode())) {
                            String css = "r" + rc.getReportId() + "Div div.rptChartContainer[chartid=" + rc.getDefaultChartId() + "] td.i4zoomBox";
                            dhi = new DashboardHelpItem(UtilString.getResourceString("mi.text.dashhelp.giscontrols"), UtilString.getResourceString("mi.text.dashhelp.giscontrolsdesc"), ItemType.GENERIC, css, "DASHGISNAV", ArrowPosition.LEFT);
                            helpItems.add(dhi);
                            gisHelpShown = true;
                            continue;
                        }

                        // If not, check if we have hover navigation
                        rowStyle = rc.getReportFormat("CHART", null, "GISHOVERNAVIGATION", null, rc.getDefaultChartId());
                        if (rowStyle != null && "ON".equals(rowStyle.getFormatCode())) {
                            String css = "r" + rc.getReportId() + "Div div.rptChartContainer[chartid=" + rc.getDefaultChartId() + "] div.reportGISHoverNav";
                            dhi = new DashboardHelpItem(UtilString.getResourceString("mi.text.dashhelp.giscontrols"), UtilString.getResourceString("mi.text.dashhelp.giscontrolsdesc"), ItemType.GENERIC, css, "DASHGISNAV", ArrowPosition.LEFT);
                            helpItems.add(dhi);
                            gisHelpShown = true;
                        }
                    }
                }
            }
        }

        // Show the dashboard help only if there is something to show
        if (helpItems.size() > 0) {
            // This overwrites the flag set from shouldShowHelp. Unseen filter, time unit, subtab,
            // maximise, menu or slider items can turn the help on even when shouldShowHelp
            // returned false.
            tabForm.setShowDashHelp(true);
        } else {
            tabForm.setShowDashHelp(false);
        }

        return helpItems;
    }

}
