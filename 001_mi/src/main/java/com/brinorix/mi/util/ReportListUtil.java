/*
 * Builds the rows of the front-page content list from the form's filtered content items, either as
 * a folder tree (categories, subcategories and their reports, dashboards and storyboards, plus two
 * pseudo-categories) or as one flat list of items. The constructor does all of the building. It
 * also works out which columns the user's role allows and which ones the user picked, reading
 * order and widths from the session's user config. Callers then call sortItems, then flattenItems,
 * then read getFlatItems or call updateSelectedList, because only flattenItems rebuilds the flat
 * list. The item classes are non-static, so they share the outer session, form, caches, time zone
 * and formatters when they render cell HTML and sort values. ListItemComparator orders items by
 * any column key.
 */
package com.brinorix.mi.util;

import com.brinorix.data.OrgRoleActionBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.content.ContentItem;
import com.brinorix.mi.content.ContentItemFilter;
import com.brinorix.mi.content.DashboardItem;
import com.brinorix.mi.content.DiscussionGroupItem;
import com.brinorix.mi.content.ReportItem;
import com.brinorix.mi.content.StoryboardItem;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.Const;
import com.brinorix.util.DSTCache;
import com.brinorix.util.OrgCache;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.RefComparator;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilString;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Utility class to create the report list dispalyed on the front page, given a list of ContentItems. This
 * supports both the folder and the flat views of the report list.
 * 
 */
public class ReportListUtil
{
    private static final String revisionTag = "$Id: ReportListUtil.java,v 1.33 2014/12/01 04:56:09 devuser Exp $";
    private static final Logger logger = Logger.getLogger(ReportListUtil.class);

    private MIForm form = null; // The front page form we are reference data for.
    private TimeZone timeZone = null; // For creating date+time columns.
    private SimpleDateFormat dateFormatter = null; // For creating date+time columns.
    private SimpleDateFormat timeFormatter = null; // For creating date+time columns.
    /**
     * Session-scoped reference code lookup, used to turn template, role and run-type codes into
     * descriptions for icon titles and sort values.
     */
    private RefCodeList refCodeList = null;
    /**
     * Shared cache of organisation reference codes. It supplies the folder and subfolder lists
     * while the tree is built, and category and subcategory descriptions when cells are rendered.
     */
    private OrgCache orgCache = null;
    private boolean adminApproveAllowed = false; // True if the user can approve their own or other peoples reports.
    /**
     * Passed to the translation cache and to the content items whenever titles, descriptions and
     * search filters are fetched, so every row is resolved for this session.
     */
    private SessionBean session = null;

    private ArrayList<ListItem> listItems = null; // Top-level list items: categories, subcategories, report dashboards etc.
    private Map<String, String> selectedKeys = null; // Selected report and category/ subcategory keys.

    /**
     * Shared by every instance of this class; the constructor copies these definitions before it
     * applies user widths.
     */
    private static ArrayList<Column> allColumns = new ArrayList<Column>(); // All columns that may appear in the list.
    /**
     * Each column here uses the six-argument constructor, so displayTypes is null and displayFor
     * accepts every display type. The last argument is the key into the JavaScript list model, so
     * NAME maps to title. Icon columns get narrow default widths of 50 or 65 pixels.
     */
    static
    {
        // Note that the column names must match the action codes that are accepted by the admin UI.
        allColumns.add(new Column("NAME", "mi.text.name", null, 200, false, "title"));
        allColumns.add(new Column("DESCRIPTION", "mi.text.description", null, 300, false, "description"));
        allColumns.add(new Column("LASTMODIFIED", "mi.text.last.modified", "right", 150, false, "lastModifiedDate"));
        allColumns.add(new Column("LASTMODIFIEDBY", "mi.text.last.modified.by", null, 200, false, "lastModifierName"));
        allColumns.add(new Column("CREATEDBY", "mi.text.createdby", null, 150, false, "creatorFullName"));
        allColumns.add(new Column("TEMPLATE", "mi.text.type", "center", 50, true, "contentType"));
        allColumns.add(new Column("RUNTYPE", "mi.text.runtype", "center", 50, true, "runType"));
        allColumns.add(new Column("STATUS", "mi.text.status", "center", 50, true, "status"));
        allColumns.add(new Column("RUNTIME", "mi.text.runtime", "center", 65, true, "runTime"));
        allColumns.add(new Column("CATEGORY", "mi.text.folder", null, 100, false, "categoryName"));
        allColumns.add(new Column("SUBCATEGORY", "mi.text.subcategory", null, 100, false, "subCategoryName"));
        allColumns.add(new Column("LINKED", "mi.text.linked", "center", 50, true, "linked"));
        allColumns.add(new Column("BROADCASTS", "mi.text.broadcasts", "center", 50, true, "broadcasts"));
        allColumns.add(new Column("TAGS", "mi.text.tags", "left", 50, true, "tags"));
    }

    /**
     * Returns the static list itself, not a copy, so anything a caller adds or changes here is
     * seen by every later instance and by the column copies the constructor makes.
     */
    public static ArrayList<Column> getAllColumns()
    {
        return allColumns;
    }

    /**
     * The currently available column, ie those the user is allowed to see.
     */
    private ArrayList<Column> availableColumns = null;

    /**
     * The columns chosen by the user. This should always be a subset of availableColumns. It will be the same as
     * available columns if user preferences not set or has been reset to the defaults. Otherwise it will be set
     * according to what the user stored in their prefs.
     */
    private ArrayList<Column> userColumns = null;

    /**
     * Alternative flat representation of the tree of items stored in listItems
     */
    private ArrayList<ListItem> flatItems = null;

    /**
     * @param sessionBean
     *            The current session.
     * @param form
     *            The front page "MIForm" object.
     */
    public ReportListUtil(SessionBean sessionBean, MIForm form) throws Exception
    {
        // Everything is computed in this one pass. It records session state, resolves the time
        // zone and formatters, loads the selection keys, normalises the view, builds the folder
        // tree or flat list, then resolves the available and user columns. Later methods only
        // reorder or flatten the listItems built here.
        this.session = sessionBean;
        this.form = form;
        this.refCodeList = RefCodeList.getInstance(sessionBean);
        this.orgCache = OrgCache.getInstance();
        // The user's local time zone code is mapped to a Java zone ID through DSTCache. Both
        // formatters and the Calendar built for each last-modified cell use this same zone, so the
        // today and yesterday checks agree with the printed times.
        TimeZone userTimeZone = TimeZone.getTimeZone(DSTCache.getJavaTimeZoneID(sessionBean.getUserLocalTimeZoneCode()));
        timeZone = userTimeZone;

        // Prints a time such as 3:07:45 PM for entries from today and yesterday; older entries use
        // dateFormatter instead. The formatter is set to the user's zone rather than the server's.
        timeFormatter = new SimpleDateFormat("h:mm:ss a");
        timeFormatter.setTimeZone(timeZone);

        // Use the session's locale date formatter, but use the user's local time zone.
        dateFormatter = sessionBean.makeDateFormatter("d", "M", "yyyy", "", "/");
        dateFormatter.setTimeZone(timeZone);

        // Lets a report that is pending approval be run from its name link even when the current
        // person is not its approver; see ReportListItem.getHtmlForColumn.
        this.adminApproveAllowed = sessionBean.hasFunction("ADMINAPPROVE");
        listItems = new ArrayList<ListItem>();

        // Create table of selected report and category/ subcategory keys so we
        // can quickly see if an item is selected.
        selectedKeys = new HashMap<String, String>();
        // The map is used as a set, with each key mapped to itself, so each row's selected flag is
        // a constant-time lookup. Keys are content IDs for items and the CATEGORY|... and
        // SUBCATEGORY|... strings built below for folders. Duplicate keys in the select list
        // collapse into one entry.
        for (String key : form.getSelectList())
            selectedKeys.put(key, key);

        // Verify that the report list view is within its allowed values before using it.
        MIForm.ReportListView rlv = form.getReportListView();
        // Any value other than FOLDER or LIST, including null, is replaced by FOLDER. The
        // replacement is written back both to the form and to the REPORTLISTVIEW user config
        // entry, so later reads of that config see FOLDER too.
        if (rlv != MIForm.ReportListView.FOLDER && rlv != MIForm.ReportListView.LIST)
        {
            rlv = MIForm.ReportListView.FOLDER;
            form.setReportListView(rlv);
            sessionBean.getUserConfigMap().put("REPORTLISTVIEW", rlv.toString());
        }

        // Create the hierarchical list of items.
        // Add categories for reports which have them set.
        String currFolderCatGroup = null;
        String currFolderSubCatGroup = null;
        if (rlv == MIForm.ReportListView.FOLDER)
        {
        	// The folder view starts from the RPTCATEGORY reference codes of the primary org. When
        	// the login org differs, its folders are appended and the combined list is re-sorted
        	// with RefComparator, so folders from both orgs merge into one order.
        	ArrayList<RefCodeUtilBean> folders = orgCache.getOrgRefCodes(form.getIpPrimaryOrg(), "RPTCATEGORY");
        	if ( ! form.getIpPrimaryOrg().equals( form.getIpOrg() ) )
        	{
        		// Combine the dashboard folder refcodes from the primary group & login group.
        		folders.addAll( orgCache.getOrgRefCodes(form.getIpOrg(),"RPTCATEGORY") );
        		// Ensure everything is alphabetical order.
        		UtilArray.sortList(folders, new RefComparator() );
        	}
            // For each report or dashboard folder...
            for (RefCodeUtilBean folderRcub : folders)
            {
                // Reset for each folder. It stays null until some subfolder of this folder turns
                // out to hold matching items.
                CategoryItem categoryItem = null;
                // getValue5 of the folder code is parsed as the group ID; a non-numeric value
                // throws NumberFormatException out of the constructor. The folder's open state is
                // read from the toggle map under a key such as folderDiv12|FIN, for group 12 and
                // folder code FIN.
                Integer groupId = Integer.valueOf(folderRcub.getValue5());
                boolean expanded = "OPEN".equals(form.getReportListToggleStatus().get("folderDiv" + groupId + "|" + folderRcub.getValue2()));

                // For each subfolder associated with folderRcub
                ArrayList<RefCodeUtilBean> subFolders = orgCache.getOrgRltshpList(groupId, "PRIMARY", "RPTCATEGORY", folderRcub.getValue2(), "RPTSUBCATEGORY");
                // Subfolders come from the PRIMARY relationship between this folder's RPTCATEGORY
                // code and the RPTSUBCATEGORY codes in the folder's group. Every filtered content
                // item is tested against both the folder and the subfolder with its own search
                // filter, so one item can land in each subfolder whose filter matches.
                for (RefCodeUtilBean subFolderRcub : subFolders)
                {
                	ArrayList<ContentItem> items = new ArrayList<ContentItem>(); // Items resident in this subFolderRcub
                	for ( String contentId : form.getFilteredContentKeys() )
                	{
                		// Each key in the filtered list is looked up in the content map and its
                		// filter is fetched again for every subfolder, so the work grows with
                		// folders times subfolders times items.
                		ContentItem content = form.getContentItems().get( contentId );
                		ContentItemFilter filter = content.getSearchFilter( sessionBean );
                		if ( !filter.itemMatchesCategory(groupId, form.getIpPrimaryOrg(), folderRcub.getValue2()) )
                			continue;
                		if ( !filter.itemMatchesSubCategory(groupId, form.getIpPrimaryOrg(), subFolderRcub.getValue2()) )
                			continue;
                		items.add( content );
                	}
                	// Subfolders with no matching items are skipped entirely. A folder whose
                	// subfolders are all empty never gets a CategoryItem, so empty folders do not
                	// appear in the list.
                	if ( items.size() == 0 )
                		continue;
                    // The CategoryItem is created lazily on the first non-empty subfolder, which
                    // places it in listItems in the order of the sorted folder list. It is created
                    // with shown set to true because categories are top-level rows.
                    if (categoryItem == null)
                    {
                        // Doesn't exist yet? Then create it.
                        String folderKey = "CATEGORY|" + folderRcub.getValue5() + "|" + folderRcub.getValue2();
                        // The selection key has the form CATEGORY|<value5>|<value2>, for example
                        // CATEGORY|12|FIN. updateSelectedList rebuilds the same string, so the two
                        // places must change together.
                        boolean selected = selectedKeys.containsKey(folderKey);
                        categoryItem = new CategoryItem(folderRcub, true, expanded, selected);
                        listItems.add(categoryItem);
                    }

                    // Create a new subcategory, with its items.
                    boolean subExpanded = "OPEN".equals(form.getReportListToggleStatus().get("folderDiv" + subFolderRcub.getValue5() + "|" + folderRcub.getValue2() + "|" + subFolderRcub.getValue2()));
                    // Subfolders use their own value5 in both keys and also include the parent
                    // folder code. For example, the toggle key is folderDiv12|FIN|Q1 and the
                    // selection key is SUBCATEGORY|12|FIN|Q1, so the same subfolder code under two
                    // different folders stays distinct.
                    String subKey = "SUBCATEGORY|" + subFolderRcub.getValue5() + "|" + folderRcub.getValue2() + "|" + subFolderRcub.getValue2();
                    boolean subSelected = selectedKeys.containsKey(subKey);
                    // A subfolder row is shown only when its parent folder is expanded. The folder
                    // code is stored so that updateSelectedList can rebuild this row's key.
                    SubCategoryItem subCategoryItem = new SubCategoryItem(folderRcub.getValue2(),subFolderRcub, expanded, subExpanded, subSelected);
                    categoryItem.addSubCategory(subCategoryItem);

                    // Only reports, dashboards and storyboards are placed in subfolders. Any other
                    // content type that matched the filters is dropped here; discussion groups get
                    // their own pseudo-category below.
                    for (ContentItem item : items)
                    {
                        // Item selection is keyed by content ID, so an item that appears in two
                        // subfolders is either selected in both or in neither.
                        boolean reportSelected = selectedKeys.containsKey(item.getContentId());

                        if (item instanceof ReportItem)
                        {
                            ReportItem reportItem = (ReportItem) item;
                            boolean reportShown = expanded & subExpanded; // For this to show, both folder and subfolder must be expanded.
                            subCategoryItem.addItem(new ReportListItem(reportItem, reportShown, reportSelected));
                        }
                        else if (item instanceof DashboardItem)
                        {
                            DashboardItem dashboardItem = (DashboardItem) item;
                            boolean dashboardShown = expanded & subExpanded; // For this to show, both folder and subfolder must be expanded.
                            subCategoryItem.addItem(new DashboardListItem(dashboardItem, dashboardShown, reportSelected));
                        }
                        else if (item instanceof StoryboardItem)
                        {
                            StoryboardItem storyboardItem = (StoryboardItem) item;
                            boolean storyboardShown = expanded & subExpanded; // For this to show, both folder and subfolder must be expanded.
                            subCategoryItem.addItem(new StoryboardListItem(storyboardItem, storyboardShown, reportSelected));
                        }
                    }
                    // next sub folder...
                }

                // next folder...
            }

            // Add the Dashboards pseudo category if one is necessary because there are dashboards with no
            // folder or no subfolder specified.
            boolean dashboardCatOpen = "OPEN".equals(form.getReportListToggleStatus().get("folderDivDASHBOARDS"));
            // Every filtered dashboard is collected here, whether or not it was already placed in
            // a folder above. The flag records whether at least one of them has a null or empty
            // category or subcategory code.
            ArrayList<ContentItem> dashboardCategoryItems = new ArrayList<ContentItem>();
            boolean isNonExistantCatFolder = false;
            for ( String contentId : form.getFilteredContentKeys() )
            {
            	ContentItem contentItem = form.getContentItems().get(contentId);
                if (contentItem instanceof DashboardItem)
                {
                    dashboardCategoryItems.add(contentItem);
                    DashboardItem dashboardItem = (DashboardItem) contentItem;
                    if ( UtilString.isNullOrEmpty( dashboardItem.getRgb().getCategoryCode() )
                    ||	 UtilString.isNullOrEmpty( dashboardItem.getRgb().getSubCategoryCode() ) )
                    {
                        isNonExistantCatFolder = true;
                    }
                }
            }
            // The pseudo-category is created only when some dashboard lacks a folder or subfolder
            // code. If every dashboard has both codes, no Dashboards row is added, even though the
            // collected list is not empty. Its selection key is the fixed string
            // CATEGORY|DASHBOARDS.
            if ( dashboardCategoryItems.size() > 0 )
            {
                String dashboardCatKey = "CATEGORY|DASHBOARDS";
                boolean selected = selectedKeys.containsKey(dashboardCatKey);
                if (isNonExistantCatFolder)
                {
                    // Create the "Dashboards" pretend category and add all the dashboards that
                    // have no folder or no subfolder.
                    DashboardsCategoryItem dashboardsCategoty = new DashboardsCategoryItem(true, dashboardCatOpen, selected);
                    listItems.add(dashboardsCategoty);

                    // Only the dashboards without a folder or subfolder code are added. Each one's
                    // shown flag is the pseudo-category's open state, because it sits one level
                    // below that row.
                    for (ContentItem contentItem : dashboardCategoryItems)
                    {
                        boolean isItemSelected = selectedKeys.containsKey(contentItem.getContentId());
                        String dashboardCategoryCode = ((DashboardItem) contentItem).getRgb().getCategoryCode();
                        String dashboardSubCategoryCode = ((DashboardItem) contentItem).getRgb().getSubCategoryCode();
                        if ( UtilString.isNullOrEmpty( dashboardCategoryCode )
                        ||	 UtilString.isNullOrEmpty( dashboardSubCategoryCode ) )
                        {
                        	DashboardItem dashboardItem = (DashboardItem) contentItem;
                        	dashboardsCategoty.addItem(new DashboardListItem(dashboardItem, dashboardCatOpen, isItemSelected));
                        }
                    }
                }
            }

            // Add the Discussion Groups pseudo category.
            boolean discussionGroupsCatOpen = "OPEN".equals(form.getReportListToggleStatus().get("folderDivDISCUSSIONGROUPS"));
            // Discussion groups are never placed in folders in this view. They all go under a
            // Discussion Groups pseudo-category, which is added only when at least one filtered
            // item is a discussion group.
            ArrayList<ContentItem> discussionCategoryItems = new ArrayList<ContentItem>();
            for ( String contentId : form.getFilteredContentKeys() )
            {
            	ContentItem contentItem = form.getContentItems().get(contentId);
                if (contentItem instanceof DiscussionGroupItem)
                {
                    discussionCategoryItems.add(contentItem);
                }
            }
            if ( discussionCategoryItems.size() > 0 )
            {
                String discussionGroupCatKey = "CATEGORY|DISCUSSIONGROUPS";
                boolean selected = selectedKeys.containsKey(discussionGroupCatKey);
                DiscussionGroupsCategoryItem discussionGroupsCategory = new DiscussionGroupsCategoryItem(true, discussionGroupsCatOpen, selected);
                listItems.add(discussionGroupsCategory);

                for (ContentItem contentItem : discussionCategoryItems)
                {
                    boolean isItemSelected = selectedKeys.containsKey(contentItem.getContentId());
                    DiscussionGroupItem discussionGroupItem = (DiscussionGroupItem) contentItem;
                    discussionGroupsCategory.addItem(new DiscussionGroupListItem(discussionGroupItem, discussionGroupsCatOpen, isItemSelected));
                }
            }
        }
        else if (rlv == MIForm.ReportListView.LIST)
        {
            // Add each item to the top-level list.
            for ( String contentId : form.getFilteredContentKeys() )
            {
            	// The list view puts every filtered item of the four known types at the top level,
            	// all shown, in filtered-key order and with no category rows. As a result,
            	// sortItems and flattenItems leave the structure flat.
            	ContentItem contentItem = form.getContentItems().get(contentId);
                boolean isItemSelected = selectedKeys.containsKey(contentItem.getContentId());

                if (contentItem instanceof ReportItem)
                {
                    ReportItem reportItem = (ReportItem) contentItem;
                    listItems.add(new ReportListItem(reportItem, true, isItemSelected));
                }
                else if (contentItem instanceof DashboardItem)
                {
                    DashboardItem dashboardItem = (DashboardItem) contentItem;
                    listItems.add(new DashboardListItem(dashboardItem, true, isItemSelected));
                }
                else if (contentItem instanceof StoryboardItem)
                {
                    StoryboardItem storyboardItem = (StoryboardItem) contentItem;
                    listItems.add(new StoryboardListItem(storyboardItem, true, isItemSelected));
                }
                else if (contentItem instanceof DiscussionGroupItem)
                {
                    DiscussionGroupItem discussionGroupItem = (DiscussionGroupItem) contentItem;
                    listItems.add(new DiscussionGroupListItem(discussionGroupItem, true, isItemSelected));
                }
            }
        }

        // Work out the list of columns available for the user to see, and the user's list
        // based on their preferences, if any.
        ///// Available columns for the list.
        HashMap<String, Column> columnMap = new HashMap<String, Column>(); // Maps keys to Column objects.
        // Each static column is copied into a per-instance map, so user widths set below apply
        // only to this instance and the shared definitions keep a zero user width.
        for (Column col : allColumns)
            columnMap.put(col.getKey(), new Column(col.getKey(), col.getLabelKey(), col.getAlign(), col.getDefaultWidth(), col.isIcon(), col.getDisplayTypes(), col.getModelKey()));
        // The role's admin settings list the column action codes, and their order becomes the
        // order of availableColumns. Action codes with no matching column key are skipped. An
        // empty result falls back to every column in the static order.
        ArrayList<OrgRoleActionBean> actions = MIAdminProcess.getRptListColumns(sessionBean.getCurrRole().getIpAccessOrg(), sessionBean.getCurrRole().getRoleCode());
        availableColumns = new ArrayList<Column>();
        for (OrgRoleActionBean b : actions)
        {
            Column col = columnMap.get(b.getActionCode());
            if (col == null)
                continue; // Shouldn't happen.
            availableColumns.add(col);
        }
        if (availableColumns.size() == 0)
            for (Column col : allColumns)
                availableColumns.add(columnMap.get(col.getKey())); // If all columns deleted, revert to defaults.

        ///// User's column preferences for the list.
        HashMap<String, Column> availableColMap = new HashMap<String, Column>(); // Maps keys to Column objects.
        for (Column col : availableColumns)
            availableColMap.put(col.getKey(), col);
        // Widths are stored as key=width pairs joined by |. For example, NAME=250|DESCRIPTION=320
        // gives NAME a user width of 250 and DESCRIPTION a width of 320. A pair naming a column
        // the role cannot see is ignored. A malformed pair such as NAME or NAME=wide fails on the
        // missing or non-numeric value and is skipped by the empty catch.
        String colWidthConfig = sessionBean.getUserConfigMap().get("REPORTLISTCOLWIDTHS");
        if (colWidthConfig != null)
        {
            String[] parts = colWidthConfig.split("\\|"); // Split on | (escaped for the regex).
            for (String part : parts)
            {
                String[] keyVal = part.split("=");
                try
                {
                    Column col = availableColMap.get(keyVal[0]);
                    if (col != null)
                        col.setUserWidth(Integer.parseInt(keyVal[1]));
                }
                catch (Exception e)
                {
                }
            }
        }
        userColumns = new ArrayList<Column>();
        // The chosen columns are stored as a |-separated key list, such as NAME|STATUS|TAGS, and
        // are kept in the stored order. Unknown or unavailable keys are dropped, so the user list
        // stays a subset of availableColumns.
        String colListConfig = sessionBean.getUserConfigMap().get("REPORTLISTCOLS");
        if (colListConfig != null)
        {
            String[] parts = colListConfig.split("\\|"); // Split on | (escaped for the regex).
            for (String part : parts)
            {
                Column col = availableColMap.get(part);
                if (col != null)
                    userColumns.add(col);
            }
        }
        // A missing config, or one whose keys all vanished, leaves the user list empty here, so it
        // becomes the full available list in role order.
        if (userColumns.size() == 0)
            userColumns.addAll(availableColumns); // If all columns deleted, revert to defaults.
    }

    /**
     * Return the list of columns that the user's role allows them to see in the report list.
     */
    public ArrayList<Column> getAvailableColumns()
    {
        // Built in the constructor from the role's column actions, or from all columns when the
        // role lists none. These are the same Column objects that getUserColumns returns.
        return availableColumns;
    }

    /**
     * Return the list of columns that the user has currently chosen to display in the report list.
     */
    public ArrayList<Column> getUserColumns()
    {
        // The order is the user's stored order, otherwise the role order. These columns carry any
        // stored user widths.
        return userColumns;
    }

    /**
     * Sort the list of items into ascending or descending order, based on column "sortKey".
     * 
     * This does not sort the flat representation of the items (flatItems). You must call flattenItem() yourself after
     * calling this method to update the flattened entries.
     * 
     * @param sortKey
     *            Key of the column to sort the report items on.
     * @param sortOrder
     *            "ASC" or "DESC"
     * @throws Exception
     *             If an error occurs.
     */
    public void sortItems(String sortKey, String sortOrder) throws Exception // call flattenItems() after this
    {
        // A single comparator is reused at each level, so top-level rows, subfolders and their
        // items are all ordered by the same column and direction. Rows that return null for the
        // sort column, such as categories for any key except NAME, are ordered by the comparator's
        // null rules.
        ListItemComparator liComp = new ListItemComparator(sortKey, sortOrder);

        // Sort the top-level items, then the contents of the categories/ subcategories.
        UtilArray.sortList(listItems, liComp);
        // Nested lists are reordered for each CategoryItem and its subcategories, and for any
        // top-level SubCategoryItem. Because the tree nests at most category, subcategory and
        // item, two loops reach every level.
        for (ListItem item : listItems)
        {
            if (item instanceof CategoryItem)
            {
                CategoryItem catItem = (CategoryItem) item;
                UtilArray.sortList(catItem.getSubCats(), liComp);
                for (SubCategoryItem subItem : catItem.getSubCats())
                    UtilArray.sortList(subItem.getItems(), liComp);
            }
            else if (item instanceof SubCategoryItem)
                UtilArray.sortList(((SubCategoryItem) item).getItems(), liComp);
        }
    }

    /**
     * Flatten the hierarchical representation of the report items into a top-level 1-D list. The nested ListItem
     * objects are copied from the nested lists to the top-level ordered list. This should be done after sorting the
     * items.
     */
    public void flattenItems()
    {
        // Builds a fresh list on each call, so calling it again after another sortItems replaces
        // the old order. Each parent is emitted before its children, in depth-first order. For
        // example, category A with subfolders S1 {r1, r2} and S2 {r3} becomes A, S1, r1, r2, S2,
        // r3.
        flatItems = new ArrayList<ListItem>();
        for (ListItem item : listItems)
        {
            flatItems.add(item);
            if (item instanceof CategoryItem)
            {
                for (SubCategoryItem sub : ((CategoryItem) item).getSubCats())
                {
                    flatItems.add(sub);
                    for (ListItem nested : sub.getItems())
                        flatItems.add(nested);
                }
            }
            else if (item instanceof DashboardsCategoryItem)
            {
                for (ListItem nested : ((DashboardsCategoryItem) item).getItems())
                    flatItems.add(nested);
            }
            else if (item instanceof DiscussionGroupsCategoryItem)
            {
                for (ListItem nested : ((DiscussionGroupsCategoryItem) item).getItems())
                    flatItems.add(nested);
            }
            else if (item instanceof SubCategoryItem)
            {
                for (ListItem nested : ((SubCategoryItem) item).getItems())
                    flatItems.add(nested);
            }
        }
    }

    /**
     * Return the flattened list of items created with flattenItems().
     */
    public ArrayList<ListItem> getFlatItems()
    {
        // Null until flattenItems has run. The list holds the same ListItem objects as the tree.
        return flatItems;
    }

    /**
     * Update the selectedList field in the form bean with any currently selected items. This will allow us
     * to preserve the set of selected items in between requests.
     */
    public void updateSelectedList()
    {
        // Rebuilds the form's select list from the rows in the flat list. A key is kept only if it
        // was selected when this object was built and a row carrying it is still present, so
        // selections of items no longer listed are dropped. If flatItems is still null, the form
        // gets an empty list.
        ArrayList<String> selectedList = new ArrayList<String>();
        String key = null;
        if (flatItems != null)
        {
            for (ListItem item : flatItems)
            {
                if (item instanceof CategoryItem)
                {
                    CategoryItem catItem = (CategoryItem) item;
                    // Make sure this is the same type of key used to add the item to selectedKeys in the constructor.
                    key = "CATEGORY|" + catItem.getRcub().getValue5() + "|" + catItem.getRcub().getValue2();
                }
                else if (item instanceof SubCategoryItem)
                {
                    SubCategoryItem subItem = (SubCategoryItem) item;
                    // Make sure this is the same type of key used to add the item to selectedKeys in the constructor.
                    key = "SUBCATEGORY|" + subItem.getRcub().getValue5() + "|" + subItem.getCategoryCode() + "|" + subItem.getRcub().getValue2();
                }
                else if (item instanceof ReportListItem)
                {
                    ReportListItem reportItem = (ReportListItem) item;
                    key = reportItem.getReportItem().getContentId();
                }
                else if (item instanceof DashboardListItem)
                {
                    DashboardListItem dashboardItem = (DashboardListItem) item;
                    key = dashboardItem.getDashboardItem().getContentId();
                }
                else if (item instanceof DiscussionGroupListItem)
                {
                    DiscussionGroupListItem discussionGroupItem = (DiscussionGroupListItem) item;
                    key = discussionGroupItem.getDiscussionGroupItem().getContentId();
                }
                else if (item instanceof StoryboardListItem)
                {
                    StoryboardListItem reportItem = (StoryboardListItem) item;
                    key = reportItem.getStoryboardItem().getContentId();
                }

                // Keys are added once per matching row, so an item shown in two subfolders adds
                // its content ID twice.
                if (selectedKeys.containsKey(key))
                    selectedList.add(key);
            }
        }
        form.setSelectList(selectedList);
    }

    /** A top-level or nested item in the report list. */
    public interface ListItem
    {
        /** Returns whether this item is shown (visible) or not. */
        public boolean isShown();

        /** Returns whether this item is expanded or not. */
        public boolean isExpanded();

        /** Returns whether this item is currently selected. */
        public boolean isSelected();

        /** Returns the HTML to display in the cell for the given column key. */
        public String getHtmlForColumn(String colKey);

        /**
         * Returns the data for the given column key. This is used to sort the items on a column before displaying them
         * as HTML. It may be null.
         */
        public Comparable<?> getSortValueForColumn(String colKey);
    }

    /** Definition of a column available for the user to see. */
    public static class Column
    {
        private String key; // column key
        private String labelKey; // resource lookup key for the column heading
        private String align; // alignment attribute for cells in this column (left, right, center)
        private int defaultWidth; // default initial column width in pixels
        private boolean icon; // flag indicating whether the column contains an icon image
        private String[] displayTypes; // List of types of display this column is relevant for.
        private String modelKey; // corresponding key in the column array of the JS report list model.
        /**
         * Stays 0 unless a stored width is applied. getWidth treats 0 as unset and falls back to
         * defaultWidth.
         */
        private int userWidth; // user width; overrides default

        /** Construct a column that is displayed for all display types. */
        public Column(String key, String labelKey, String align, int defaultWidth, boolean icon, String modelKey)
        {
            // Passing null display types means the column shows for every display type, because
            // displayFor returns true when displayTypes is null.
            this(key, labelKey, align, defaultWidth, icon, (String[]) null, modelKey);
        }

        /** Construct a column that is displayed for only one display type. */
        public Column(String key, String labelKey, String align, int defaultWidth, boolean icon, String displayType, String modelKey)
        {
            // Wraps the single type in a one-element array, so displayFor matches only that exact
            // string.
            this(key, labelKey, align, defaultWidth, icon, new String[] { displayType }, modelKey);
        }

        /**
         * Construct a column that is displayed for multiple display types.
         * 
         * @param displayTypes
         *            List of display types; null or empty means all.
         */
        public Column(String key, String labelKey, String align, int defaultWidth, boolean icon, String[] displayTypes, String modelKey)
        {
            this.key = key;
            this.labelKey = labelKey;
            this.align = align;
            this.defaultWidth = defaultWidth;
            this.icon = icon;
            this.displayTypes = displayTypes;
            this.modelKey = modelKey;
        }

        public String getKey()
        {
            return key;
        }

        public String getLabelKey()
        {
            return labelKey;
        }

        public String getAlign()
        {
            return align;
        }

        public int getDefaultWidth()
        {
            return defaultWidth;
        }

        public boolean isIcon()
        {
            return icon;
        }

        public String[] getDisplayTypes()
        {
            return displayTypes;
        }

        public boolean displayFor(String displayType)
        {
            // Matching uses equals, so it is exact and case-sensitive. A null displayType matches
            // only when the list is null or empty.
            if (displayTypes == null || displayTypes.length == 0)
                return true; // If no list of display types, then display for all.
            for (String test : displayTypes)
            {
                if (test.equals(displayType))
                    return true;
            }
            return false;
        }

        public void setUserWidth(int userWidth)
        {
            this.userWidth = userWidth;
        }

        public int getUserWidth()
        {
            return userWidth;
        }

        public int getWidth()
        {
            // For example, NAME has a default width of 200. With no stored width this returns 200;
            // after NAME=250 is applied it returns 250.
            return userWidth != 0 ? userWidth : defaultWidth;
        }

        /**
         * Returns the key for this column in the column array of the JS report list model.
         */
        public String getModelKey()
        {
            return modelKey;
        }

        public void setModelKey(String modelKey)
        {
            this.modelKey = modelKey;
        }
    } 

    /**
     * Category item (a container for subcategories).
     */
    public class CategoryItem implements ListItem
    {
        /**
         * The folder reference code row. Its getValue2 and getValue5 build the selection key, and
         * getValue2, getValue5 and getValue3 drive the translated name.
         */
        private RefCodeUtilBean categoryBean = null;
        private boolean shown = false;
        private boolean expanded = false;
        private ArrayList<SubCategoryItem> subCats = null;
        private boolean selected = false;

        public CategoryItem(RefCodeUtilBean categoryBean, boolean shown, boolean expanded, boolean selected)
        {
            this.categoryBean = categoryBean;
            this.shown = shown;
            this.expanded = expanded;
            this.subCats = new ArrayList<SubCategoryItem>();
            this.selected = selected;
        }

        public RefCodeUtilBean getRcub()
        {
            return categoryBean;
        }

        public boolean isShown()
        {
            return shown;
        }

        public boolean isExpanded()
        {
            return expanded;
        }

        public void addSubCategory(SubCategoryItem subCat)
        {
            subCats.add(subCat);
        }

        public ArrayList<SubCategoryItem> getSubCats()
        {
            return subCats;
        }

        /**
         * Counts items across all subcategories, so an item placed in two subfolders is counted
         * twice.
         */
        public int getItemCount()
        {
            int count = 0;
            for (SubCategoryItem subItem : subCats)
                count += subItem.getItems().size();
            return count;
        }

        public boolean isSelected()
        {
            return selected;
        }

        public String getHtmlForColumn(String colKey)
        {
            if ("NAME".equals(colKey))
            {
                // The name is looked up in the translation cache by folder code and group
                // (getValue5 parsed as an int), with getValue3 passed along. The result is escaped
                // as HTML text; a non-numeric getValue5 throws here.
                String name = TranslationCache.getInstance(session).getReportCategoryCode(categoryBean.getValue2(), Integer.parseInt(categoryBean.getValue5()), categoryBean.getValue3());
                return UtilString.xmlEscape(name, false);
            }
            return "";
        }

        public Comparable<?> getSortValueForColumn(String colKey)
        {
            // The sort value is the same translated name, unescaped, so sorting by NAME orders
            // folders as they are displayed. Every other column gives null.
            return "NAME".equals(colKey) ? TranslationCache.getInstance(session).getReportCategoryCode(categoryBean.getValue2(), Integer.parseInt(categoryBean.getValue5()), categoryBean.getValue3()) : null;
        }
    } 

    /**
     * Pseudo - category item (Dashboards). This item is effectively a category for the dashboards, so that they can be
     * fitted into the same hierarchy of items that will be displayed as lists, folders and subfolders.
     */
    public class DashboardsCategoryItem implements ListItem
    {
        private boolean shown = false;
        private boolean expanded = false;
        private ArrayList<ListItem> items = null;
        private boolean selected = false;

        /**
         * The constructor of the outer class always passes shown as true, since this is a
         * top-level row. The expanded flag comes from the folderDivDASHBOARDS toggle.
         */
        public DashboardsCategoryItem(boolean shown, boolean expanded, boolean selected)
        {
            this.shown = shown;
            this.expanded = expanded;
            this.items = new ArrayList<ListItem>();
            this.selected = selected;
        }

        public boolean isShown()
        {
            return shown;
        }

        public boolean isExpanded()
        {
            return expanded;
        }

        public void addItem(ListItem item)
        {
            items.add(item);
        }

        public ArrayList<ListItem> getItems()
        {
            return items;
        }

        public boolean isSelected()
        {
            return selected;
        }

        public String getHtmlForColumn(String colKey)
        {
            if ("NAME".equals(colKey))
            {
                // The label is a fixed resource string, so under NAME this row sorts by that label
                // like any other name.
                String name = UtilString.getResourceString("mi.text.dashboards");
                return UtilString.xmlEscape(name, false);
            }
            return "";
        }

        public Comparable<?> getSortValueForColumn(String colKey)
        {
            return "NAME".equals(colKey) ? UtilString.getResourceString("mi.text.dashboards") : null;
        }
    } 

    /**
     * Pseudo - category item (Discussion Groups). This item is effectively a category for the discussion groups, so
     * that they can be fitted into the same hierarchy of items that will be displayed as lists, folders and subfolders.
     */
    public class DiscussionGroupsCategoryItem implements ListItem
    {
        private boolean shown = false;
        private boolean expanded = false;
        private ArrayList<ListItem> items = null;
        private boolean selected = false;

        public DiscussionGroupsCategoryItem(boolean shown, boolean expanded, boolean selected)
        {
            this.shown = shown;
            this.expanded = expanded;
            this.items = new ArrayList<ListItem>();
            this.selected = selected;
        }

        public boolean isShown()
        {
            return shown;
        }

        public boolean isExpanded()
        {
            return expanded;
        }

        public void addItem(ListItem item)
        {
            items.add(item);
        }

        public ArrayList<ListItem> getItems()
        {
            return items;
        }

        public boolean isSelected()
        {
            return selected;
        }

        public String getHtmlForColumn(String colKey)
        {
            if ("NAME".equals(colKey))
            {
                // A fixed resource label, escaped as HTML text, in the same way as the Dashboards
                // pseudo-category.
                String name = UtilString.getResourceString("mi.text.discussion.groups");
                return UtilString.xmlEscape(name, false);
            }
            return "";
        }

        public Comparable<?> getSortValueForColumn(String colKey)
        {
            return "NAME".equals(colKey) ? UtilString.getResourceString("mi.text.discussion.groups") : null;
        }
    } 

    /**
     * Subcategory item (eg, a container for reports in the same category).
     */
    public class SubCategoryItem implements ListItem
    {
        private String categoryCode = null; // the category containing this subcategory
        private RefCodeUtilBean refCodeBean = null;
        private boolean shown = false;
        private boolean expanded = false;
        private ArrayList<ListItem> items = null;
        private boolean selected = false;

        public SubCategoryItem(String categoryCode, RefCodeUtilBean refCodeBean, boolean shown, boolean expanded, boolean selected)
        {
            this.categoryCode = categoryCode;
            this.refCodeBean = refCodeBean;
            this.shown = shown;
            this.expanded = expanded;
            this.items = new ArrayList<ListItem>();
            this.selected = selected;
        }

        public String getCategoryCode()
        {
            return categoryCode;
        }

        public RefCodeUtilBean getRcub()
        {
            return refCodeBean;
        }

        public boolean isShown()
        {
            return shown;
        }

        public boolean isExpanded()
        {
            return expanded;
        }

        public void addItem(ListItem item)
        {
            items.add(item);
        }

        public ArrayList<ListItem> getItems()
        {
            return items;
        }

        public boolean isSelected()
        {
            return selected;
        }

        public String getHtmlForColumn(String colKey)
        {
            if ("NAME".equals(colKey))
            {
                // The same lookup as the category row, but through getReportSubCategoryCode and
                // using this subfolder's own getValue5 as the group. A non-numeric value throws
                // when the name is rendered or sorted.
                String name = TranslationCache.getInstance(session).getReportSubCategoryCode(refCodeBean.getValue2(), Integer.parseInt(refCodeBean.getValue5()), refCodeBean.getValue3());
                return UtilString.xmlEscape(name, false);
            }
            return "";
        }

        public Comparable<?> getSortValueForColumn(String colKey)
        {
            return "NAME".equals(colKey) ? TranslationCache.getInstance(session).getReportSubCategoryCode(refCodeBean.getValue2(), Integer.parseInt(refCodeBean.getValue5()), refCodeBean.getValue3()) : null;
        }
    } 

    /**
     * An item in the list representing a single report.
     */
    public class ReportListItem implements ListItem
    {
        private ReportItem reportItem = null;
        private boolean shown = false;
        private boolean selected = false;

        public ReportListItem(ReportItem reportItem, boolean shown, boolean selected)
        {
            this.reportItem = reportItem;
            this.shown = shown;
            this.selected = selected;
        }

        public ReportItem getReportItem()
        {
            return reportItem;
        }

        public boolean isShown()
        {
            return shown;
        }

        public boolean isExpanded()
        {
            return false;
        }

        public boolean isSelected()
        {
            return selected;
        }

        public String getHtmlForColumn(String colKey)
        {
            if ("NAME".equals(colKey))
            {
                String url = null;
                ReportHeaderBean rhb = reportItem.getRhb();
                // The name links to RunReport when the report is OPEN, or when it is pending and
                // the current person is its approver or holds ADMINAPPROVE. Otherwise a draft
                // links to EditReport, and any other state renders as plain escaped text with no
                // link. The URL is attribute-escaped before it goes into href.
                if ("OPEN".equals(rhb.getReportStatusCode())
                || (rhb.isPending() && (rhb.getIpApprover().equals(form.getIpPerson()) || adminApproveAllowed)))
                    url = "javascript:RunReport(" + rhb.getReportId() + ");";
                else if (rhb.isDraft())
                    url = "javascript:EditReport(" + rhb.getReportId() + ");";
                String name = reportItem.getTitle(session);
                if (url == null)
                    return UtilString.xmlEscape(name, false);
                return "<a href=\"" + UtilString.xmlEscape(url, true) + "\">" + UtilString.xmlEscape(name, false) + "</a>";
            }
            else if ("DESCRIPTION".equals(colKey))
            {
                String desc = reportItem.getDescription(session);
                if (desc == null)
                    desc = "";
                return UtilString.xmlEscape(desc, false);
            }
            else if ("LASTMODIFIED".equals(colKey))
            {
                // Format as "Today, <time>", or "Yesterday, <time>", otherwise date.
                if (reportItem.getModificationDate() == null)
                    return "";

                // The Calendar is built in the user's zone, so the day comparisons below use the
                // user's local date rather than the server's.
                Calendar modDate = new GregorianCalendar(timeZone);
                modDate.setTime(reportItem.getModificationDate());

                // Produces the resource text for today followed by a time such as ", 3:07:45 PM".
                // The yesterday check runs only when the today check fails, and anything older
                // falls back to the date-only format.
                if (isToday(modDate))
                    return UtilString.getResourceString("mi.text.today") + ", " + timeFormatter.format(modDate.getTime());
                if (isYesterday(modDate))
                    return UtilString.getResourceString("mi.text.yesterday") + ", " + timeFormatter.format(modDate.getTime());
                return dateFormatter.format(modDate.getTime());
            }
            else if ("LASTMODIFIEDBY".equals(colKey))
            {
                // A missing modifier name shows as empty text rather than the word null.
                String name = reportItem.getLastModifierFullName();
                if (name == null)
                    name = "";
                return UtilString.xmlEscape(name, false);
            }
            else if ("CREATEDBY".equals(colKey))
            {
                String name = reportItem.getCreatorFullName();
                if (name == null)
                    name = "";
                return UtilString.xmlEscape(name, false);
            }
            else if ("TEMPLATE".equals(colKey))
            {
                // Only these three template codes get an icon, titled with the code's
                // REPORTTEMPLATE description. Any other code falls through to the final empty
                // string.
                if ("REPORT".equals(reportItem.getRhb().getReportTemplateCode()))
                    return imageTag("images/column.gif", refCodeList.getRefCodeDesc("REPORTTEMPLATE", reportItem.getRhb().getReportTemplateCode()));
                
                if ("CHART".equals(reportItem.getRhb().getReportTemplateCode()))
                    return imageTag("images/chart.gif", refCodeList.getRefCodeDesc("REPORTTEMPLATE", reportItem.getRhb().getReportTemplateCode()));

				if ("REPORTANDCHART".equals(reportItem.getRhb().getReportTemplateCode()))
					return imageTag("images/tablechart.gif",refCodeList.getRefCodeDesc("REPORTTEMPLATE", reportItem.getRhb().getReportTemplateCode()));
            }
            else if ("ROLE".equals(colKey))
            {
                // ROLE has no entry in allColumns, so this branch is reached only when a caller
                // asks for that key directly.
                return refCodeList.getRefCodeDesc("REPORTROLE", reportItem.getRhb().getRoleCode());
            }
            else if ("RUNTYPE".equals(colKey))
            {
                // Each run-type family code selects an icon, and three report-engine codes share
                // one icon. Codes not listed here fall through to an empty cell. The title comes
                // from the RUNTYPE reference description.
                if ("SQL".equals(reportItem.getRhb().getActionFamilyCode()))
                    return imageTag("images/rpt_sqlview.gif", refCodeList.getRefCodeDesc("RUNTYPE", reportItem.getRhb().getActionFamilyCode()));
				else if ("JASPER".equals(reportItem.getRhb().getActionFamilyCode()) || "BIRT".equals(reportItem.getRhb().getActionFamilyCode()) || "SSRS".equals(reportItem.getRhb().getActionFamilyCode()))
					return imageTag("images/rpt_special12.gif", refCodeList.getRefCodeDesc("RUNTYPE", reportItem.getRhb().getActionFamilyCode()));
                else if ("JAVA".equals(reportItem.getRhb().getActionFamilyCode()))
                	return imageTag("images/rpt_dbview.gif", refCodeList.getRefCodeDesc("RUNTYPE", reportItem.getRhb().getActionFamilyCode()));
				else if ("EXCEL".equals(reportItem.getRhb().getActionFamilyCode()))
					return imageTag("images/csv_view.png", refCodeList.getRefCodeDesc("RUNTYPE", reportItem.getRhb().getActionFamilyCode()));
				else if ("MDX".equals(reportItem.getRhb().getActionFamilyCode()))
					return imageTag("images/rpt_olap.png", refCodeList.getRefCodeDesc("RUNTYPE", reportItem.getRhb().getActionFamilyCode()));
            }
            else if ("STATUS".equals(colKey))
            {
                ReportHeaderBean rhb = reportItem.getRhb();
                // Checks run in a fixed priority. A corporate draft last changed by someone other
                // than the current person shows the corporate icon; after that come any draft,
                // pending, corporate and personal. A report matching none of these gets an empty
                // cell. getSortValueForColumn follows the same order, so sorting groups rows by
                // the icon they show.
                if (rhb.isDraft() && "CORPORATE".equals(rhb.getExternalAccessCode()) && !rhb.getIpLastModifier().equals(form.getIpPerson()))
                    return imageTag("images/icon_corp_draft.gif", UtilString.getResourceString("mi.text.corpreport"));
                if (rhb.isDraft())
                    return imageTag("images/icon_draft.gif", UtilString.getResourceString("mi.text.draftreport"));
                if (rhb.isPending())
                    return imageTag("images/pending.gif", UtilString.getResourceString("mi.text.pending"));
                if ("CORPORATE".equals(rhb.getExternalAccessCode()))
                    return imageTag("images/rpt_corp_small.gif", UtilString.getResourceString("mi.text.corpreport"));
                if ("PERSONAL".equals(rhb.getExternalAccessCode()))
                    return imageTag("images/rpt_pers_small.gif", UtilString.getResourceString("mi.text.personalreport"));
            }
            else if ("RUNTIME".equals(colKey))
            {
                ReportHeaderBean rhb = reportItem.getRhb();
                // The average run time is bucketed by its integer part: 0.8 truncates to 0 and
                // shows as fast, 4.9 truncates to 4 and shows as medium, and 5 or more shows as
                // slow. A null average leaves the cell empty.
                if (rhb.getAverageRunTime() != null)
                {
                    if (rhb.getAverageRunTime().intValue() < 1)
                        return imageTag("images/icon_fast_speed.png", UtilString.getResourceString("mi.text.fastrun"));
                    else if (rhb.getAverageRunTime().intValue() < 5)
                        return imageTag("images/icon_med_speed.png", UtilString.getResourceString("mi.text.medrun"));
                    else
                        return imageTag("images/icon_slow_speed.png", UtilString.getResourceString("mi.text.slow"));
                }
            }
            else if ("CATEGORY".equals(colKey))
            {
                TranslationCache trans = TranslationCache.getInstance(session);
                // The description comes from the report org's RPTCATEGORY codes. It is then passed
                // to the translation cache together with the code and the org, which returns the
                // text to show, and that text is escaped as HTML.
                String category = orgCache.getOrgRefCodeDesc(reportItem.getRhb().getIpOrg(), "RPTCATEGORY", reportItem.getRhb().getCategoryCode());
                return UtilString.xmlEscape(trans.getReportCategoryCode(reportItem.getRhb().getCategoryCode(), reportItem.getRhb().getIpOrg(), category), false);
            }
            else if ("SUBCATEGORY".equals(colKey))
            {
                TranslationCache trans = TranslationCache.getInstance(session);
                // The same two-step lookup as the category column, using the RPTSUBCATEGORY codes
                // and the subcategory code.
                String subCategory = orgCache.getOrgRefCodeDesc(reportItem.getRhb().getIpOrg(), "RPTSUBCATEGORY", reportItem.getRhb().getSubCategoryCode());
                return UtilString.xmlEscape(trans.getReportSubCategoryCode(reportItem.getRhb().getSubCategoryCode(), reportItem.getRhb().getIpOrg(), subCategory), false);
            }
            else if ("LINKED".equals(colKey))
            {
                // The linked and broadcast columns show an icon only when the flag is set; false
                // reaches the final empty return.
                if (reportItem.isLinked())
                    return imageTag("images/linked.png", UtilString.getResourceString("mi.text.report.linked"));
            }
            else if ("BROADCASTS".equals(colKey))
            {
                if (reportItem.hasBroadcasts())
                    return imageTag("images/schedulereport.png", UtilString.getResourceString("mi.text.report.has.broadcasts"));
            }
            else if ("TAGS".equals(colKey))
            {
                // Sorted alphabetically.
                ArrayList<RefCodeUtilBean> tags = new ArrayList<RefCodeUtilBean>(reportItem.getRhb().getTags().values());
                // Tags are copied out of the header's map into a list and sorted with
                // RefComparator, so the map's own order does not affect the display. Each tag
                // becomes a link that submits a tagSearch with getValue5|getValue2 as its
                // argument, labelled with escaped getValue3, and links are separated by ", ". With
                // no tags the cell is an empty string.
                Collections.sort(tags, new RefComparator());
                StringBuffer sb = new StringBuffer();
                boolean first = true;
                for (RefCodeUtilBean tag : tags)
                {
                    if (!first)
                        sb.append(", ");
                    String url = "javascript:on_submit('tagSearch', '" + tag.getValue5() + "|" + tag.getValue2() + "');";
                    sb.append("<a href=\"").append(UtilString.xmlEscape(url, true)).append("\">");
                    sb.append(UtilString.xmlEscape(tag.getValue3(), false)); // desc
                    sb.append("</a>");
                    first = false;
                }
                return sb.toString();
            }
            return "";
        }

        public Comparable<?> getSortValueForColumn(String colKey)
        {
            // Sort values mirror the cells but return raw data: strings for text, the Date for
            // LASTMODIFIED, Booleans for LINKED and BROADCASTS, a tag count for TAGS and a 1-3
            // bucket for RUNTIME. This way, items compared on one column normally hand the
            // comparator values of the same type.
            ReportHeaderBean rhb = reportItem.getRhb();
            if ("NAME".equals(colKey))
                return reportItem.getTitle(session);
            else if ("DESCRIPTION".equals(colKey))
                return reportItem.getDescription(session);
            else if ("LASTMODIFIED".equals(colKey))
                return reportItem.getModificationDate();
            else if ("LASTMODIFIEDBY".equals(colKey))
                return reportItem.getLastModifierFullName();
            else if ("CREATEDBY".equals(colKey))
                return reportItem.getCreatorFullName();
            else if ("TEMPLATE".equals(colKey))
                return refCodeList.getRefCodeDesc("REPORTTEMPLATE", rhb.getReportTemplateCode());
            else if ("ROLE".equals(colKey))
                return refCodeList.getRefCodeDesc("REPORTROLE", rhb.getRoleCode());
            else if ("RUNTYPE".equals(colKey))
                return refCodeList.getRefCodeDesc("RUNTYPE", rhb.getActionFamilyCode());
            else if ("STATUS".equals(colKey))
            {
                // The same priority order as the STATUS cell, returning each icon's title text in
                // place of the image.
                if (rhb.isDraft() && "CORPORATE".equals(rhb.getExternalAccessCode()) && !rhb.getIpLastModifier().equals(form.getIpPerson()))
                    return UtilString.getResourceString("mi.text.corpreport");
                if (rhb.isDraft())
                    return UtilString.getResourceString("mi.text.draftreport");
                if (rhb.isPending())
                    return UtilString.getResourceString("mi.text.pending");
                if ("CORPORATE".equals(rhb.getExternalAccessCode()))
                    return UtilString.getResourceString("mi.text.corpreport");
                if ("PERSONAL".equals(rhb.getExternalAccessCode()))
                    return UtilString.getResourceString("mi.text.personalreport");
            }
            else if ("RUNTIME".equals(colKey))
            {
                if (rhb.getAverageRunTime() != null)
                {
                    // The values 1, 2 and 3 stand for fast, medium and slow, matching the icon
                    // buckets, so an ascending sort puts the fastest reports first. A null average
                    // returns null, which the comparator replaces with Const.ZERO when the other
                    // side is an Integer.
                    if (rhb.getAverageRunTime().intValue() < 1)
                        return new Integer(1);
                    else if (rhb.getAverageRunTime().intValue() < 5)
                        return new Integer(2);
                    else
                        return new Integer(3);
                }
            }
            else if ("CATEGORY".equals(colKey))
            {
                TranslationCache trans = TranslationCache.getInstance(session);
                String category = orgCache.getOrgRefCodeDesc(reportItem.getRhb().getIpOrg(), "RPTCATEGORY", reportItem.getRhb().getCategoryCode());
                return trans.getReportCategoryCode(reportItem.getRhb().getCategoryCode(), reportItem.getRhb().getIpOrg(), category);
            }
            else if ("SUBCATEGORY".equals(colKey))
            {
                TranslationCache trans = TranslationCache.getInstance(session);
                String subCategory = orgCache.getOrgRefCodeDesc(reportItem.getRhb().getIpOrg(), "RPTSUBCATEGORY", reportItem.getRhb().getSubCategoryCode());
                return trans.getReportSubCategoryCode(reportItem.getRhb().getSubCategoryCode(), reportItem.getRhb().getIpOrg(), subCategory);
            }
            else if ("LINKED".equals(colKey))
            {
                return Boolean.valueOf(reportItem.isLinked());
            }
            else if ("BROADCASTS".equals(colKey))
            {
                return Boolean.valueOf(reportItem.hasBroadcasts());
            }
            else if ("TAGS".equals(colKey))
            {
                // Sorting on TAGS orders reports by how many tags they have, not by the tag names.
                return rhb.getTags().size();
            }
            return null;
        }
    } 

    /**
     * An item in the list representing a single dashboard.
     */
    public class DashboardListItem implements ListItem
    {
        private DashboardItem dashboardItem = null;
        private boolean shown = false;
        private boolean selected = false;

        public DashboardListItem(DashboardItem dashboardItem, boolean shown, boolean selected)
        {
            this.dashboardItem = dashboardItem;
            this.shown = shown;
            this.selected = selected;
        }

        public DashboardItem getDashboardItem()
        {
            return dashboardItem;
        }

        public boolean isShown()
        {
            return shown;
        }

        public boolean isExpanded()
        {
            return false;
        }

        public boolean isSelected()
        {
            return selected;
        }

        public String getHtmlForColumn(String colKey)
        {
            if ("NAME".equals(colKey))
            {
                // A dashboard always renders as a link that opens it by group ID. A null title
                // still produces a link, with empty text.
                String url = "javascript:openDashboard(" + dashboardItem.getRgb().getGroupId() + ");";
                String name = dashboardItem.getTitle(session);
                if (name == null)
                    name = "";
                return "<a href=\"" + UtilString.xmlEscape(url, true) + "\">" + UtilString.xmlEscape(name, false) + "</a>";
            }
            else if ("DESCRIPTION".equals(colKey))
            {
                String desc = dashboardItem.getDescription(session);
                if (desc == null)
                    desc = "";
                return UtilString.xmlEscape(desc, false);
            }
            else if ("LASTMODIFIED".equals(colKey))
            {
                // Format as "Today, <time>", or "Yesterday, <time>", otherwise date.
                if (dashboardItem.getModificationDate() == null)
                    return "";

                // The same today, yesterday or date formatting as reports, in the user's zone.
                Calendar modDate = new GregorianCalendar(timeZone);
                modDate.setTime(dashboardItem.getModificationDate());

                if (isToday(modDate))
                    return UtilString.getResourceString("mi.text.today") + ", " + timeFormatter.format(modDate.getTime());
                if (isYesterday(modDate))
                    return UtilString.getResourceString("mi.text.yesterday") + ", " + timeFormatter.format(modDate.getTime());
                return dateFormatter.format(modDate.getTime());
            }
            else if ("LASTMODIFIEDBY".equals(colKey))
            {
                String name = dashboardItem.getLastModifierFullName();
                if (name == null)
                    name = "";
                return UtilString.xmlEscape(name, false);
            }
            else if ("CREATEDBY".equals(colKey))
            {
                String name = dashboardItem.getCreatorFullName();
                if (name == null)
                    name = "";
                return UtilString.xmlEscape(name, false);
            }
            else if ("TEMPLATE".equals(colKey))
            {
                // Dashboards have no template or run type of their own, so TEMPLATE shows a fixed
                // dashboard icon and RUNTYPE shows the escaped dashboard label.
                return imageTag("images/icon_dashboard_med.gif", UtilString.getResourceString("mi.text.dashboard"));
            }
            else if ("ROLE".equals(colKey))
            {
                return "";
            }
            else if ("RUNTYPE".equals(colKey))
            {
                return UtilString.xmlEscape(UtilString.getResourceString("mi.text.dashboard"), false);
            }
            else if ("STATUS".equals(colKey))
            {
                ReportGroupBean rgb = dashboardItem.getRgb();
                // Draft takes priority over owner type. PERSON owners show the personal icon and
                // ORGANISATION owners the corporate one; any other owner type gives an empty cell.
                if (dashboardItem.isDraft())
                   return imageTag("images/icon_draft.gif", UtilString.getResourceString("mi.text.draft.dashboard"));
                if ("PERSON".equals(rgb.getOwnerTypeCode()))
                   return imageTag("images/rpt_pers_small.gif", UtilString.getResourceString("mi.text.private.dashboard"));
                if ("ORGANISATION".equals(rgb.getOwnerTypeCode()))
                   return imageTag("images/rpt_corp_small.gif", UtilString.getResourceString("mi.text.corporate.dashboard.tab"));
            }
            else if ("RUNTIME".equals(colKey))
            {
                return "";
            }
            else if ("CATEGORY".equals(colKey))
			{
				// Only organisation-owned dashboards have an owner org in which to look up codes.
				// A personal dashboard, or one with a null or empty category code, falls through
				// to an empty cell.
				String categoryCode = dashboardItem.getRgb().getCategoryCode();
				Integer ipOwner		= null;
				if ( "ORGANISATION".equals( dashboardItem.getRgb().getOwnerTypeCode() ) )
					ipOwner = dashboardItem.getRgb().getIpOwner();
				if ( ! UtilString.isNullOrEmpty(categoryCode) && ipOwner != null )
				{
					TranslationCache trans = TranslationCache.getInstance(session);
					String category 	   = orgCache.getOrgRefCodeDesc(ipOwner, "RPTCATEGORY", categoryCode );
					category = trans.getReportCategoryCode(categoryCode, ipOwner, category);
					return UtilString.xmlEscape(category, false);
				}
            }
            else if ("SUBCATEGORY".equals(colKey))
			{
				String subCategoryCode = dashboardItem.getRgb().getSubCategoryCode();
				Integer ipOwner		   = null;
				if ( "ORGANISATION".equals( dashboardItem.getRgb().getOwnerTypeCode() ) )
					ipOwner = dashboardItem.getRgb().getIpOwner();
				if ( subCategoryCode != null && ipOwner != null )
				{
					TranslationCache trans = TranslationCache.getInstance(session);
					String subCategory 	   = orgCache.getOrgRefCodeDesc(ipOwner, "RPTSUBCATEGORY", subCategoryCode );
					subCategory = trans.getReportSubCategoryCode(subCategoryCode, ipOwner, subCategory);
					return UtilString.xmlEscape(subCategory, false);
				}
            }
            else if ("LINKED".equals(colKey))
            {
                return "";
            }
            else if ("BROADCASTS".equals(colKey))
            {
                return "";
            }
            else if ("TAGS".equals(colKey))
            {
                // Sorted alphabetically.
                List<RefCodeUtilBean> tags = dashboardItem.getTags();
                // The list from getTags is sorted in place with RefComparator before rendering. A
                // null list gives an empty cell, and each link uses the same format as the report
                // tags column.
                StringBuffer sb = new StringBuffer();
                if ( tags != null )
                {
	                Collections.sort(tags, new RefComparator());
	                boolean first = true;
	                for (RefCodeUtilBean tag : tags)
	                {
	                    if (!first)
	                        sb.append(", ");
	                    String url = "javascript:on_submit('tagSearch', '" + tag.getValue5() + "|" + tag.getValue2() + "');";
	                    sb.append("<a href=\"").append(UtilString.xmlEscape(url, true)).append("\">");
	                    sb.append(UtilString.xmlEscape(tag.getValue3(), false)); // desc
	                    sb.append("</a>");
	                    first = false;
	                }
                }
                return sb.toString();
            }
            return "";
        }

        public Comparable<?> getSortValueForColumn(String colKey)
        {
            // Columns with no dashboard data return null. ListItemComparator orders null before a
            // non-null Date or Boolean, and substitutes an empty string or a Const zero when the
            // other value is a String, BigDecimal or Integer.
            ReportGroupBean rgb = dashboardItem.getRgb();
            if ("NAME".equals(colKey))
                return dashboardItem.getTitle(session);
            else if ("DESCRIPTION".equals(colKey))
                return dashboardItem.getDescription(session);
            else if ("LASTMODIFIED".equals(colKey))
                return dashboardItem.getModificationDate();
            else if ("LASTMODIFIEDBY".equals(colKey))
                return dashboardItem.getLastModifierFullName();
            else if ("CREATEDBY".equals(colKey))
                return dashboardItem.getCreatorFullName();
            else if ("TEMPLATE".equals(colKey))
                return UtilString.getResourceString("mi.text.dashboard");
            else if ("ROLE".equals(colKey))
                return null;
            else if ("RUNTYPE".equals(colKey))
                return UtilString.getResourceString("mi.text.dashboard");
            else if ("STATUS".equals(colKey))
            {
                // The same draft-then-owner order as the STATUS cell; any other owner type returns
                // null.
                if (dashboardItem.isDraft())
                   return UtilString.getResourceString("mi.text.draft.dashboard");
                else if ("PERSON".equals(rgb.getOwnerTypeCode()))
                   return UtilString.getResourceString("mi.text.private.dashboard");
                else if ("ORGANISATION".equals(rgb.getOwnerTypeCode()))
                   return UtilString.getResourceString("mi.text.corporate.dashboard.tab");
            }
            else if ("RUNTIME".equals(colKey))
            {
                return null;
            }
            else if ("CATEGORY".equals(colKey))
                return null;
            else if ("SUBCATEGORY".equals(colKey))
                return null;
            else if ("LINKED".equals(colKey))
                return null;
            else if ("BROADCASTS".equals(colKey))
                return null;
            else if ("TAGS".equals(colKey))
                return dashboardItem.getTags()==null ? 0 : dashboardItem.getTags().size();
            return null;
        }
    } 

    /**
     * An item in the list representing a single discussion group.
     */
    public class DiscussionGroupListItem implements ListItem
    {
        private DiscussionGroupItem discussionGroupItem = null;
        private boolean shown = false;
        private boolean selected = false;

        public DiscussionGroupListItem(DiscussionGroupItem discussionGroupItem, boolean shown, boolean selected)
        {
            this.discussionGroupItem = discussionGroupItem;
            this.shown = shown;
            this.selected = selected;
        }

        public DiscussionGroupItem getDiscussionGroupItem()
        {
            return discussionGroupItem;
        }

        public boolean isShown()
        {
            return shown;
        }

        public boolean isExpanded()
        {
            return false;
        }

        public boolean isSelected()
        {
            return selected;
        }

        public String getHtmlForColumn(String colKey)
        {
            if ("NAME".equals(colKey))
            {
                // The link opens the group by the ID of its nested group bean. A null title
                // renders as empty link text.
                String url = "javascript:openDiscussionGroup(" + discussionGroupItem.getGroup().getDgb().getGroupId() + ");";
                String name = discussionGroupItem.getTitle(session);
                if (name == null)
                    name = "";
                return "<a href=\"" + UtilString.xmlEscape(url, true) + "\">" + UtilString.xmlEscape(name, false) + "</a>";
            }
            else if ("DESCRIPTION".equals(colKey))
            {
                String desc = discussionGroupItem.getDescription(session);
                if (desc == null)
                    desc = "";
                return UtilString.xmlEscape(desc, false);
            }
            else if ("LASTMODIFIED".equals(colKey))
            {
                // Format as "Today, <time>", or "Yesterday, <time>", otherwise date.
                if (discussionGroupItem.getModificationDate() == null)
                    return "";

                Calendar modDate = new GregorianCalendar(timeZone);
                modDate.setTime(discussionGroupItem.getModificationDate());

                if (isToday(modDate))
                    return UtilString.getResourceString("mi.text.today") + ", " + timeFormatter.format(modDate.getTime());
                if (isYesterday(modDate))
                    return UtilString.getResourceString("mi.text.yesterday") + ", " + timeFormatter.format(modDate.getTime());
                return dateFormatter.format(modDate.getTime());
            }
            else if ("LASTMODIFIEDBY".equals(colKey))
            {
                String name = discussionGroupItem.getLastModifierFullName();
                if (name == null)
                    name = "";
                return UtilString.xmlEscape(name, false);
            }
            else if ("CREATEDBY".equals(colKey))
            {
                String name = discussionGroupItem.getCreatorFullName();
                if (name == null)
                    name = "";
                return UtilString.xmlEscape(name, false);
            }
            else if ("TEMPLATE".equals(colKey))
            {
                return "";
            }
            else if ("ROLE".equals(colKey))
            {
                return "";
            }
            else if ("RUNTYPE".equals(colKey))
            {
                return UtilString.xmlEscape(UtilString.getResourceString("mi.text.discussion.group"), false);
            }
            else if ("STATUS".equals(colKey))
            {
               // Draft wins. An OPEN group status shows the active icon, and any other status
               // gives an empty cell.
               if (discussionGroupItem.isDraft())
                  return imageTag("images/icon_draft.gif", UtilString.getResourceString("mi.text.draft.discussiongroup"));
               if ("OPEN".equals(discussionGroupItem.getGroup().getDgb().getStatusCode()))
                  return imageTag("images/rpt_corp_small.gif", UtilString.getResourceString("mi.text.active.discussiongroup"));
            }
            else if ("RUNTIME".equals(colKey))
            {
                return "";
            }
            else if ("CATEGORY".equals(colKey))
            {
				// These rows carry no folder codes in this class, so both category columns render
				// as empty.
				return "";
            }
            else if ("SUBCATEGORY".equals(colKey))
            {
				return "";
            }
            else if ("LINKED".equals(colKey))
            {
                return "";
            }
            else if ("BROADCASTS".equals(colKey))
            {
                return "";
            }
            else if ("TAGS".equals(colKey))
            {
                // Sorted alphabetically.
                List<RefCodeUtilBean> tags = discussionGroupItem.getTags();
                // A null tag list gives an empty cell; otherwise the list is sorted in place and
                // rendered as comma-separated tag links in the same format used for reports.
                StringBuffer sb = new StringBuffer();
                if ( tags != null )
                {
	                Collections.sort(tags, new RefComparator());
	                boolean first = true;
	                for (RefCodeUtilBean tag : tags)
	                {
	                    if (!first)
	                        sb.append(", ");
	                    String url = "javascript:on_submit('tagSearch', '" + tag.getValue5() + "|" + tag.getValue2() + "');";
	                    sb.append("<a href=\"").append(UtilString.xmlEscape(url, true)).append("\">");
	                    sb.append(UtilString.xmlEscape(tag.getValue3(), false)); // desc
	                    sb.append("</a>");
	                    first = false;
	                }
                }
                return sb.toString();
            }
            return "";
        }

        public Comparable<?> getSortValueForColumn(String colKey)
        {
            // TEMPLATE and RUNTYPE both sort on one fixed label, so all discussion groups tie on
            // those columns.
            if ("NAME".equals(colKey))
                return discussionGroupItem.getTitle(session);
            else if ("DESCRIPTION".equals(colKey))
                return discussionGroupItem.getDescription(session);
            else if ("LASTMODIFIED".equals(colKey))
                return discussionGroupItem.getModificationDate();
            else if ("LASTMODIFIEDBY".equals(colKey))
                return discussionGroupItem.getLastModifierFullName();
            else if ("CREATEDBY".equals(colKey))
                return discussionGroupItem.getCreatorFullName();
            else if ("TEMPLATE".equals(colKey))
                return UtilString.getResourceString("mi.text.discussion.group");
            else if ("ROLE".equals(colKey))
                return null;
            else if ("RUNTYPE".equals(colKey))
                return UtilString.getResourceString("mi.text.discussion.group");
            else if ("STATUS".equals(colKey))
            {
                if (discussionGroupItem.isDraft())
                   return UtilString.getResourceString("mi.text.draft.discussiongroup");
                else if ("OPEN".equals(discussionGroupItem.getGroup().getDgb().getStatusCode()))
                  return UtilString.getResourceString("mi.text.active.discussiongroup");
            }
            else if ("RUNTIME".equals(colKey))
            {
                return null;
            }
            else if ("CATEGORY".equals(colKey))
                return null;
            else if ("SUBCATEGORY".equals(colKey))
                return null;
            else if ("LINKED".equals(colKey))
                return null;
            else if ("BROADCASTS".equals(colKey))
                return null;
            else if ("TAGS".equals(colKey))
                return discussionGroupItem.getTags()==null ? 0 : discussionGroupItem.getTags().size();
            return null;
        }
    } 

    /**
     * An item in the list representing a single storybaord.
     */
    public class StoryboardListItem implements ListItem
    {
        private StoryboardItem storyboardItem = null;
        private boolean shown = false;
        private boolean selected = false;

        public StoryboardListItem(StoryboardItem storyboardItem, boolean shown, boolean selected)
        {
            this.storyboardItem = storyboardItem;
            this.shown = shown;
            this.selected = selected;
        }

        public StoryboardItem getStoryboardItem()
        {
            return storyboardItem;
        }

        public boolean isShown()
        {
            return shown;
        }

        public boolean isExpanded()
        {
            return false;
        }

        public boolean isSelected()
        {
            return selected;
        }

        public String getHtmlForColumn(String colKey)
        {
			// Fetched up front for every column, although only the category and subcategory
			// branches use it.
			TranslationCache trans = TranslationCache.getInstance(session);
            if ("NAME".equals(colKey))
			{
				// A storyboard opens by the version ID of its bean, and the escaped title is the
				// link text.
				String url 	 = "javascript:openStoryboard(" + storyboardItem.getSb().getVersionId() + ");";
				String name  = storyboardItem.getTitle(session);
				return "<a href=\"" + UtilString.xmlEscape(url,true) + "\">" + UtilString.xmlEscape(name, false) + "</a>";
            }
            else if ("DESCRIPTION".equals(colKey))
            {
                String desc = storyboardItem.getDescription(session);
                if (desc == null)
                    desc = "";
                return UtilString.xmlEscape(desc, false);
            }
            else if ("LASTMODIFIED".equals(colKey))
            {
                // Format as "Today, <time>", or "Yesterday, <time>", otherwise date.
                if (storyboardItem.getModificationDate() == null)
                    return "";

                Calendar modDate = new GregorianCalendar(timeZone);
                modDate.setTime(storyboardItem.getModificationDate());

                if (isToday(modDate))
                    return UtilString.getResourceString("mi.text.today") + ", " + timeFormatter.format(modDate.getTime());
                if (isYesterday(modDate))
                    return UtilString.getResourceString("mi.text.yesterday") + ", " + timeFormatter.format(modDate.getTime());
                return dateFormatter.format(modDate.getTime());
            }
            else if ("LASTMODIFIEDBY".equals(colKey))
            {
                String name = storyboardItem.getLastModifierFullName();
                if (name == null)
                    name = "";
                return UtilString.xmlEscape(name, false);
            }
            else if ("CREATEDBY".equals(colKey))
            {
                String name = storyboardItem.getCreatorFullName();
                if (name == null)
                    name = "";
                return UtilString.xmlEscape(name, false);
            }
            else if ("TEMPLATE".equals(colKey))
            {
                // TEMPLATE and RUNTYPE both show the same storyboard icon and title.
                return imageTag("images/icon_storyboard_med.gif", UtilString.getResourceString("mi.text.storyboard"));
            }
            else if ("ROLE".equals(colKey))
            {
                return "";
            }
            else if ("RUNTYPE".equals(colKey))
			{
                return imageTag("images/icon_storyboard_med.gif", UtilString.getResourceString("mi.text.storyboard"));
            }
            else if ("STATUS".equals(colKey))
            {
				StoryboardBean sb = storyboardItem.getSb();
                // Draft takes priority, then PERSON and ORGANISATION owner types; any other owner
                // type gives an empty cell.
                if ( storyboardItem.isDraft() )
                   return imageTag("images/icon_draft.gif", UtilString.getResourceString("mi.text.draft.storyboard"));
                if ( "PERSON".equals( sb.getOwnerTypeCode() ) )
                   return imageTag("images/rpt_pers_small.gif", UtilString.getResourceString("mi.text.private.storyboard"));
                if ( "ORGANISATION".equals( sb.getOwnerTypeCode() ) )
                   return imageTag("images/rpt_corp_small.gif", UtilString.getResourceString("mi.text.corporate.storyboard"));
            }
            else if ("RUNTIME".equals(colKey))
            {
                return "";
            }
            else if ("CATEGORY".equals(colKey))
            {
				// The category text comes from the storyboard's own org. Its RPTCATEGORY
				// description is fetched and passed with the code to the translation cache, and
				// the result is escaped as HTML.
				String categoryCode = trans.getReportCategoryCode( storyboardItem.getSb().getCategoryCode(), 
																   storyboardItem.getSb().getIpOrg(), 
																   orgCache.getOrgRefCodeDesc( storyboardItem.getSb().getIpOrg(), "RPTCATEGORY", storyboardItem.getSb().getCategoryCode() ) );
				return UtilString.xmlEscape( categoryCode, false );
            }
            else if ("SUBCATEGORY".equals(colKey))
            {
				String subCategoryCode = trans.getReportSubCategoryCode( storyboardItem.getSb().getSubCategoryCode(), 
                                                                         storyboardItem.getSb().getIpOrg(), 
                                                                         orgCache.getOrgRefCodeDesc( storyboardItem.getSb().getIpOrg(), "RPTSUBCATEGORY", storyboardItem.getSb().getSubCategoryCode() ) );
				return UtilString.xmlEscape( subCategoryCode, false );
            }
            else if ("LINKED".equals(colKey))
            {
                return "";
            }
            else if ("BROADCASTS".equals(colKey))
            {
                return "";
            }
            else if ("TAGS".equals(colKey))
            {
                // Sorted alphabetically.
                List<RefCodeUtilBean> tags = storyboardItem.getTags();
                // A null tag list gives an empty cell; otherwise the list is sorted in place and
                // rendered as comma-separated tag links.
                StringBuffer sb = new StringBuffer();
                if ( tags != null )
                {
	                Collections.sort(tags, new RefComparator());
	                boolean first = true;
	                for (RefCodeUtilBean tag : tags)
	                {
	                    if (!first)
	                        sb.append(", ");
	                    String url = "javascript:on_submit('tagSearch', '" + tag.getValue5() + "|" + tag.getValue2() + "');";
	                    sb.append("<a href=\"").append(UtilString.xmlEscape(url, true)).append("\">");
	                    sb.append(UtilString.xmlEscape(tag.getValue3(), false)); // desc
	                    sb.append("</a>");
	                    first = false;
	                }
                }
                return sb.toString();
            }
            return "";
        }

        public Comparable<?> getSortValueForColumn(String colKey)
        {
            if ("NAME".equals(colKey))
                return storyboardItem.getTitle(session);
            else if ("DESCRIPTION".equals(colKey))
                return storyboardItem.getDescription(session);
            else if ("LASTMODIFIED".equals(colKey))
                return storyboardItem.getModificationDate();
            else if ("LASTMODIFIEDBY".equals(colKey))
                return storyboardItem.getLastModifierFullName();
            else if ("CREATEDBY".equals(colKey))
                return storyboardItem.getCreatorFullName();
            else if ("TEMPLATE".equals(colKey))
                return UtilString.getResourceString("mi.text.storyboard");
            else if ("ROLE".equals(colKey))
                return null;
            else if ("RUNTYPE".equals(colKey))
                return UtilString.getResourceString("mi.text.storyboard");
            else if ("STATUS".equals(colKey))
			{
				StoryboardBean sb = storyboardItem.getSb();
                if ( storyboardItem.isDraft() )
                   return UtilString.getResourceString("mi.text.draft.storyboard");
                if ( "PERSON".equals( sb.getOwnerTypeCode() ) )
                   return UtilString.getResourceString("mi.text.private.storyboard");
                if ( "ORGANISATION".equals( sb.getOwnerTypeCode() ) )
                   return UtilString.getResourceString("mi.text.corporate.storyboard");
            }
            else if ("RUNTIME".equals(colKey))
            {
                return null;
            }
            else if ("CATEGORY".equals(colKey))
			{
				// Returns the same translated name shown in the cell, unescaped, so storyboards
				// sort by folder name in the same way as reports.
				TranslationCache trans = TranslationCache.getInstance(session);
				return trans.getReportCategoryCode( storyboardItem.getSb().getCategoryCode(), 
												    storyboardItem.getSb().getIpOrg(), 
													orgCache.getOrgRefCodeDesc( storyboardItem.getSb().getIpOrg(), "RPTCATEGORY", storyboardItem.getSb().getCategoryCode() ) );
            }
            else if ("SUBCATEGORY".equals(colKey))
			{
				TranslationCache trans = TranslationCache.getInstance(session);
                return trans.getReportSubCategoryCode( storyboardItem.getSb().getSubCategoryCode(), 
                                                       storyboardItem.getSb().getIpOrg(), 
                                                       orgCache.getOrgRefCodeDesc( storyboardItem.getSb().getIpOrg(), "RPTSUBCATEGORY", storyboardItem.getSb().getSubCategoryCode() ) );
            }
            else if ("LINKED".equals(colKey))
            {
                return null;
            }
            else if ("BROADCASTS".equals(colKey))
            {
                return null;
            }
            else if ("TAGS".equals(colKey))
            {
                // TAGS sorts by the size of getTagList, or by zero when that list is null.
                return storyboardItem.getTagList()==null ? 0 : storyboardItem.getTagList().size();
            }
            return null;
        }
    } 

    /**
     * Comparator used to sort the list of items by a column key. The desc/asc order is automatically applied.
     * Strings are case insensitive.
     */
    public class ListItemComparator implements Comparator<ListItem>
    {
        private String sortKey = null;
        private boolean asc = true;
        private RefCodeList refCodeList = null;

        public ListItemComparator(String sortKey, String sortOrder) throws Exception
        {
            this.sortKey = sortKey;
            // Any order other than exactly ASC, including null or a lowercase asc, sorts
            // descending.
            this.asc = "ASC".equals(sortOrder);
            this.refCodeList = RefCodeList.getInstance();
        }

        /**
         * Orders strings case-insensitively, treating null as empty; compare applies the same rule
         * inline.
         */
        private int compareStrings(String s1, String s2)
        {
            if (s1 == null)
                s1 = "";
            if (s2 == null)
                s2 = "";
            return s1.compareToIgnoreCase(s2);
        }

        /**
         * Orders decimals, treating null as zero.
         */
        private int compareDecimals(BigDecimal d1, BigDecimal d2)
        {
            if (d1 == null)
                d1 = Const.BDZERO;
            if (d2 == null)
                d2 = Const.BDZERO;
            return d1.compareTo(d2);
        }

        public int compare(ListItem item1, ListItem item2)
        {
            int order = 0;
            // Raw Comparable is used because value types differ from column to column. Both items
            // return values for the same column, so they normally share a type.
            Comparable s1 = item1.getSortValueForColumn(sortKey);
            Comparable s2 = item2.getSortValueForColumn(sortKey);

            // When both values are null the order stays 0 and the items tie. For example, sorting
            // NAME ascending with a null title against "Sales" turns the null into "", which sorts
            // first.
            if (s1 != null || s2 != null)
            {
                // Check if only one of them is null; this is an error, but we want to substitute
                // a valid default value that matches the type of the non-null value, because we can't
                // compare objects of different types and conversions will cause CCE exceptions.
                if (s1 == null)
                {
                    if (s2 instanceof String)
                        s1 = "";
                    else if (s2 instanceof BigDecimal)
                        s1 = Const.BDZERO;
                    else if (s2 instanceof Integer)
                        s1 = Const.ZERO;
                }
                if (s2 == null)
                {
                    if (s1 instanceof String)
                        s2 = "";
                    else if (s1 instanceof BigDecimal)
                        s2 = Const.BDZERO;
                    else if (s1 instanceof Integer)
                        s2 = Const.ZERO;
                }

                // Now compare, treating nulls as lower than all other value (and two nulls as equals).
                if (s1 == null)
                    order = -1;
                else if (s2 == null)
                    order = 1;
                else if (s1 instanceof String && s2 instanceof String)
                    order = ((String) s1).compareToIgnoreCase((String) s2); // case-insensitive, unlike compareTo()
                else
                    order = s1.compareTo(s2);
            }

            // Descending simply negates the result, so nulls and empty values move to the end; for
            // example, -1 for a null against a Date becomes 1.
            return asc ? order : -order;
        }
    } 

    /**
     * Return true if the given calendar date is today.
     */
    private boolean isToday(Calendar date)
    {
        // A fresh calendar holds the current instant. Switching it to the row's zone recomputes
        // its fields, so year, month and day are compared in the user's zone, and all three must
        // match.
        Calendar today = new GregorianCalendar();
        today.setTimeZone(date.getTimeZone());
        return date.get(Calendar.YEAR) == today.get(Calendar.YEAR) && date.get(Calendar.MONTH) == today.get(Calendar.MONTH) && date.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Return true if the given calendar date is yesterday.
     */
    private boolean isYesterday(Calendar date)
    {
        // Stepping DAY_OF_YEAR back by one from now gives yesterday in that zone, across month and
        // year boundaries. The first day of a month steps to the last day of the previous month,
        // and the first day of a year to the last day of the previous year.
        Calendar yesterday = new GregorianCalendar();
        yesterday.setTimeZone(date.getTimeZone());
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        return date.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) && date.get(Calendar.MONTH) == yesterday.get(Calendar.MONTH) && date.get(Calendar.DAY_OF_MONTH) == yesterday.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Build an img tag for the supplied image.
     */
    private String imageTag(String src, String title)
    {
        // Only the title is escaped for the attribute; the callers pass fixed image paths as src.
        // alt is left empty, so the title is the only text attached to the icon.
        return "<img src=\"" + src + "\" alt=\"\" border=\"0\" align=\"absmiddle\" title=\"" + UtilString.xmlEscape(title, true) + "\" />";
    }
}
