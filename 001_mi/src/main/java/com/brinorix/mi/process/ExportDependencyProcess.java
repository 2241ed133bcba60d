/*
 * Works out which resources a chosen report, view, dashboard tab, storyboard, theme or subcategory
 * needs exported with it, and converts between dependency keys and ContentResource objects.
 * Dependencies collect in String maps keyed TYPE|id with value TYPE|id|name, though most REPORT
 * entries use the full string as both key and value. getDependencies splits the requested resource
 * and dispatches to private resolvers that call one another recursively. Most of them copy the map
 * they are given, add to it and return the larger map, or null when a needed source or view is
 * missing. Most lookups read lists held on the form, which populateExportForm loads and partly
 * trims to the form's organisation.
 */
package com.brinorix.mi.process;

import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.GeoPackBean;
import com.brinorix.mi.data.GeoPackFieldRelationshipBean;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportDefinitionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.SlidePropertyBean;
import com.brinorix.mi.data.StoryboardThemeBean;
import com.brinorix.mi.data.StoryboardThemePropertyBean;
import com.brinorix.mi.data.ViewElementWrapperBean;
import com.brinorix.mi.util.DashboardDefinitionCache;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.util.SlideComponentObject;
import com.brinorix.mi.util.SlideObject;
import com.brinorix.mi.util.StoryboardObject;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.web.service.ContentResource;
import com.brinorix.mi.widgetcanvas.WidgetCanvas;
import com.brinorix.mi.widgetcanvas.WidgetCanvasProcess;
import com.brinorix.mi.widgetcanvas.WidgetDataSourceException;
import com.brinorix.mi.xml.v4.CategoryExportBeanV4;
import com.brinorix.mi.xml.v4.DashboardExportBeanV4;
import com.brinorix.mi.xml.v4.ImageExportBeanV4;
import com.brinorix.mi.xml.v4.ReportExportBeanV4;
import com.brinorix.mi.xml.v4.SourceExportBeanV4;
import com.brinorix.mi.xml.v4.SubCategoryExportBeanV4;
import com.brinorix.mi.xml.v4.ViewExportBeanV4;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.OrgCache;
import com.brinorix.util.StringHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * @description Find resources on which export tabs depend.
 */
public class ExportDependencyProcess
{
    /**
     * Logs the failure to obtain the organisation cache in mapRepresentationToContentResource; the
     * other methods print caught exceptions instead.
     */
    private static final Logger logger                = Logger.getLogger(ExportDependencyProcess.class.getName());

    /**
     * Collects IMAGE entries for the theme whose id matches themeId. These are its thumbnail plus
     * any BACKGROUNDIMAGE or QUOTEBACKGROUNDIMAGE property on the theme itself and on the themes
     * from its getThemeBeans, one level deep. The result starts empty rather than as a copy of the
     * incoming map, so callers merge it with putAll. It is never null, and an unknown id yields an
     * empty map. Every image goes through attachImageDependency, so child layers and unparsable
     * ids are dropped silently.
     */
    private Map<String, String> getThemeDependencies(MIForm form, Integer themeId, Map<String, String> dependencies) {

        Map<String, String> dependencyElements = new HashMap<String, String>();

        StoryboardThemeBean theme = null;
        StoryboardThemePropertyBean property = null;
        for (int k = 0; k < form.getThemesForSelection().size(); k++)
        {
            theme = (StoryboardThemeBean) form.getThemesForSelection().get(k);
            // The scan does not stop at the first match, so every theme in the selection list
            // carrying this id contributes its images.
            if (!theme.getThemeId().equals(themeId))
            {
                continue;
            }

            // Attach image reference
            if (theme.getThumbImageId() != null)
            {
                // The thumbnail id is turned into text only because attachImageDependency takes a
                // String, as the property format values below do.
                attachImageDependency(theme.getThumbImageId().toString(), dependencyElements);
            }

            ArrayList<StoryboardThemeBean> themeList = new ArrayList<StoryboardThemeBean>();
            // Get themes
            themeList.add(theme);
            // Nested themes are scanned exactly like the parent, so an image referenced only from
            // a child theme's properties still becomes a dependency.
            themeList.addAll(theme.getThemeBeans());

            for (int i = 0; i < themeList.size(); i++)
            {
                StoryboardThemeBean listedTheme = themeList.get(i);

                for (int j = 0; j < listedTheme.getProperties().size(); j++)
                {
                    property = listedTheme.getProperties().get(j);
                    // Format values here are image ids held as text. attachImageDependency parses
                    // them, so a non-numeric value is skipped rather than failing the whole theme.
                    if ("BACKGROUNDIMAGE".equals(property.getFormatKey()) || "QUOTEBACKGROUNDIMAGE".equals(property.getFormatKey()))
                    {
                        attachImageDependency(property.getFormatValue(), dependencyElements);
                    }
                }
            }
        }

        return dependencyElements;
    } // end of method definition.

    /**
     * True for every action family except MDX, including a null family code, because the
     * constant-first equals never throws.
     */
    private static boolean isNotMdx(ReportHeaderBean rep)
    {
        if ("MDX".equals(rep.getActionFamilyCode())) return false;
        return true;
    }

    /**
     * Adds each eligible report on the tab and, where the tab's ownership allows, that report's
     * own dependencies, followed by the tab's category and subcategory. Non-null errors from
     * loadTabReports are rethrown as ActionErrorsException rather than returned as a partial
     * result. The result is a copy of the incoming map plus new entries and is never null.
     */
    private Map<String, String> getDashboardTabDependencies(MIForm form, Integer tabId, SessionBean person, Map<String, String> dependencies) throws Exception
    {
        Map<String, String> dependencyElements = new HashMap<String, String>(dependencies);

        ActionErrors errors = DashboardProcess.loadTabReports(form, tabId, person);
        if (errors != null)throw new ActionErrorsException(errors);

        // The group is loaded separately because its owner, owner type and category codes drive
        // the filters and the entries added below.
        ReportGroupBean grp = DashboardProcess.loadReportGroup(tabId);

        ReportHeaderBean rep = null;
        Map<String, String> subDependencyElements = null;
        for (int i = 0; i < form.getDashReportList().size(); i++)
        {
            rep = form.getDashReportList().get(i);

            // Only reports that are OPEN, have CORPORATE external access and are not shown as
            // PERSONALDASHBOARD go with the tab; all others are skipped before any lookup.
            if (!"OPEN".equals(rep.getReportStatusCode())) continue;
            if (!"CORPORATE".equals(rep.getExternalAccessCode())) continue;
            if ("PERSONALDASHBOARD".equals(rep.getDisplayMethodCode())) continue;

            // If personal tab being exported then ignore corporate/organisation reports that are open
            if (person.getPersonSearchIpOrg().equals(grp.getIpOwner()) && !grp.getIpOwner().equals(rep.getIpOwner())) continue;

            // This key is the same string mapRepresentation builds for a REPORT resource, so the
            // two can be compared directly.
            String UUIDelement = "REPORT|" + rep.getReportId();
            String element = UUIDelement + "|" + rep.getReportName();

            // If this report has been copied down or declared corporate then there's no point in including this dependency
            if ((rep.getIpOrg().equals(grp.getIpOwner()) || !"ORGANISATION".equals(grp.getOwnerTypeCode())))
            {
                // Attach this reports dependencies
                subDependencyElements = getReportDependencies(form, rep, dependencyElements);

                // Dependencies are resolved when the report's own org is the tab owner, or when
                // the tab is not owned by an ORGANISATION; otherwise only the report entry is
                // added below. A null result skips the report entirely, so neither its
                // dependencies nor its own entry reach the map.
                if (subDependencyElements == null)
                {
                    // The report's dependencies could not be resolved.
                    continue;
                }

                // getReportDependencies copies the running map it was given, so this putAll only
                // contributes entries that were added during that call.
                dependencyElements.putAll(subDependencyElements);
            }

            // The entry is added whether or not the ownership test above resolved dependencies, so
            // such reports still travel with the tab.
            dependencyElements.put(element, element);
        }

        // Tab category and subcategory are added only for non-null, non-empty codes. Descriptions
        // are looked up for the form's organisation.
        OrgCache orgCache = OrgCache.getInstance();
        String catCode = grp.getCategoryCode();
        if (catCode != null && !"".equals(catCode))
        {
            String UUIDelement = "CATEGORY|" + catCode;
            String element = UUIDelement + "|" + orgCache.getOrgRefCodeDesc(form.getIpOrg(), "RPTCATEGORY", catCode);
            dependencyElements.put(UUIDelement, element);
        }

        String subCatCode = grp.getSubCategoryCode();
        if (subCatCode != null && !"".equals(subCatCode))
        {
            String UUIDelement = "SUBCATEGORY|" + subCatCode;
            String element = UUIDelement + "|" + orgCache.getOrgRefCodeDesc(form.getIpOrg(), "RPTSUBCATEGORY", subCatCode);
            dependencyElements.put(UUIDelement, element);
        }

        return dependencyElements;
    } // end of method definition.

    /** Find for a given report, the report components that will be required in order to exact the BIU components */
    private Map<String, String> getReportDependencies(MIForm form, ReportHeaderBean report, Map<String, String> dependencies) throws Exception
    {
        // Resolves one report: its source, category and subcategory, then, except for SSRS, its
        // view, associated components, header and footer images, and widget canvas images. After
        // that come chart images and maps, GIS-linked reports and external subqueries. Recursion
        // into associates and GIS-linked reports checks the REPORT entries already in the map, so
        // a report already added is not entered again. Returns a copy of the incoming map with
        // additions, or null when the report's source is not in the form's source map or its
        // non-composite view cannot be found.
        Map<String, String> dependencyElements = new HashMap<String, String>(dependencies);
        OrgCache orgCache = OrgCache.getInstance();

        ReportViewSourceBean source = null;
        // The data source map is keyed by source id. A missing key makes the report unresolvable,
        // and null is returned before anything is added.
        source = form.getDataSourceList().get(report.getSourceId());

        if (source == null)
        {
            return null;
        }

        if (source.getIpOrg().equals(report.getIpOrg())) //ignore if source from another organisation
        {
            // Only a source in the report's own organisation becomes a SOURCE entry; the same
            // ownership test also gates the view lookup below.
            String UUIDelement = "SOURCE|" + report.getSourceId();
            String element = UUIDelement + "|" + source.getSourceName();
            dependencyElements.put(UUIDelement, element);
        }

        // Category and subcategory entries are added for every report. Because they use the short
        // CATEGORY|code key, a category shared by many reports is stored once.
        String UUIDelement = "CATEGORY|" + report.getCategoryCode();
        String element = UUIDelement + "|" + orgCache.getOrgRefCodeDesc(form.getIpOrg(), "RPTCATEGORY", report.getCategoryCode());
        dependencyElements.put(UUIDelement, element);

        UUIDelement = "SUBCATEGORY|" + report.getSubCategoryCode();
        element = UUIDelement + "|" + orgCache.getOrgRefCodeDesc(form.getIpOrg(), "RPTSUBCATEGORY", report.getSubCategoryCode());
        dependencyElements.put(UUIDelement, element);

        //continue for SSRS
        if ("SSRS".equals(report.getActionFamilyCode())) return dependencyElements;

        // Past the SSRS return above, MDX reports and reports whose source belongs to another
        // organisation skip the view lookup and go straight to the associates.
        if (isNotMdx(report))
        {
            //only copy views that were created or "copied down" or "declared corporate" to this organisation
            if (source.getIpOrg().equals(report.getIpOrg()))
            {
                // Get the view for this report
                ReportViewBean view = null;
                // A null or zero view id means the report has no view, which is not an error; the
                // lookup runs only for a real id.
                if (report.getViewId() != null && !Const.ZERO.equals(report.getViewId()))
                {
                    for (int i = 0; i < form.getReportViewList().size(); i++)
                    {
                        view = form.getReportViewList().get(i);
                        // Display components must not be included in the list of regular views.
                        if (!"COMPOSITE".equals(view.getViewTypeCode()))
                        {
                            if (view.getViewId().equals(report.getViewId()))
                                break;
                        }

                        // Resetting to null on every non-match leaves view null after the loop
                        // unless the break fired; this is how a missing view is detected here and
                        // in the similar loops below.
                        view = null;
                    }

                    // The view could not be found, so the report's dependencies cannot be resolved.
                    if (view == null) return null;

                    // Spreadsheet and Excel report views get no VIEW entry, but
                    // getViewDependencies is still called for them, so their source and geo packs
                    // are collected.
                    if (!view.getViewTypeCode().equals("SPREADSHEET") && !view.getViewTypeCode().equals("EXCELREPORT"))
                    {
                        UUIDelement = "VIEW|" + report.getViewId();
                        element = UUIDelement + "|" + view.getViewDescription();
                        dependencyElements.put(UUIDelement, element);
                    }

                    // Then on this view's dependencies.
                    Map<String, String> subDependencyElements = getViewDependencies(form, view.getViewId(), dependencyElements);
                    // A null from getViewDependencies, such as for a view whose source is missing,
                    // is ignored. The report stays resolvable and keeps any VIEW entry added
                    // above.
                    if (subDependencyElements != null) 
                    {
                        dependencyElements.putAll(subDependencyElements);
                    }
                }
            }
        }

        //Report Components and associates
        ArrayList<ReportAssociateBean> associates = new ArrayList<ReportAssociateBean>();
        // Associates are loaded by report id into the local list, and any load errors abort
        // resolution with an ActionErrorsException.
        ActionErrors errors = MIReportProcess.loadReportAssociates(report.getReportId(), associates);
        if (errors != null)
        {
            throw new ActionErrorsException(errors);
        }

        ReportHeaderBean associate = null;
        Map<String, String> subDependencyElements = null;
        for (ReportAssociateBean assoc : associates)
        {                    
            // This is a recursive model - avoid trapdoor dependencies built within back-reference
            if (assoc.getChildReportId().equals(report.getReportId())) 
                continue;

            // Each associate is looked up in the form's search results by child report id. One
            // missing from that list is skipped without error.
            associate = null;
            for (int i = 0; i < form.getSearchResults().size(); i++)
            {
                associate = (ReportHeaderBean) form.getSearchResults().get(i);
                if (associate.getReportId().equals(assoc.getChildReportId()))
                    break;

                associate = null;
            }

            if (associate == null)
                continue;

            // Avoid recursion into an already visited REPORT.
            UUIDelement = "REPORT|" + associate.getReportId();
            element = UUIDelement + "|" + associate.getReportName();
            // The entry is added before recursing. Within a cycle of associates, a report already
            // on the chain is found here and not resolved again, which ends the recursion.
            if (dependencyElements.containsKey(element))
                continue;

            dependencyElements.put(element, element);

            // Then on this component's dependencies.
            subDependencyElements = getReportDependencies(form, associate, dependencyElements);
            // A component that cannot be resolved is removed again, so it leaves no entry behind.
            if (subDependencyElements == null)
            {
                // The component's dependencies could not be resolved, so drop the component.
                dependencyElements.remove(element);
                continue;
            }

            dependencyElements.putAll(subDependencyElements);
        }

        // Search the header and footer strings for images.
        Matcher m = null;
        // Image tokens look like {IMG::42}; a header such as Logo {IMG::7} page {IMG::9} yields
        // images 7 and 9. A digit run too large for an int makes parseInt throw, and the exception
        // propagates out of this method.
        Pattern imgRegEx = Pattern.compile("\\{IMG::(\\d+)\\}");
        ReportImageItemBean img = null;

        // Headers and footers are scanned together. Each string may hold several tokens, and
        // find() visits them left to right.
        ArrayList<String> headersAndFooters = report.getPageHeaderStrings();
        headersAndFooters.addAll(report.getPageFooterStrings());

        for (Iterator<String> iter = headersAndFooters.iterator(); iter.hasNext();)
        {
            String str = iter.next();

            m = imgRegEx.matcher(str);

            while (m.find())
            {
                img = MIImageProcess.loadImage(null, Integer.parseInt(m.group(1)), true);//include image definition
                // Unknown image ids are ignored. Unlike the chart images below, these are added
                // without checking whether the image is a child layer.
                if (img == null)
                    continue;

                UUIDelement = "IMAGE|" + img.getImageId();
                element = UUIDelement + "|" + img.getImageName();
                dependencyElements.put(UUIDelement, element);
            }
        }

        // Add any widget canvas dependencies.
        dependencyElements.putAll(getWidgetCanvasImageDependencies(report.getReportId()));

        // Get all the format items (editable parms) for this report and put them into a map keyed by a simple String.
        Collection<ReportFormatBean> formats = ReportFormatProcess.loadReportFormats(report.getReportId());
        // formatMap lets a GISLAYER format find its companion CHART||GISWMSLAYER format by report
        // key. A later format with the same key replaces an earlier one.
        Map<String, ReportFormatBean> formatMap = new HashMap<String, ReportFormatBean>();
        for (ReportFormatBean format : formats)
        {
            formatMap.put(format.getReportKey(), format);
        }
        ReportHeaderBean otherReport = null;
        Integer id = null;
        ReportFormatBean innerFormat = null;
        for (ReportFormatBean format : formats)
        {
            // Chart background images should be added.
            if ("CHARTBGIMG".equals(format.getFormatTypeCode())
                || "PLOTBGIMG".equals(format.getFormatTypeCode())
                || "CHARTBASEIMG".equals(format.getFormatTypeCode()))
            {
                // Get the id for the image.
                id = format.getFormatValue();
                // Only standalone images become IMAGE entries; a LAYER with a non-zero parent id
                // belongs to a map and is skipped here.
                img = MIImageProcess.loadImage(null, id, true);//include image definition
                if (img == null) continue;

                // Add an image dependency.
                if (!("LAYER".equals(img.getImageTypeCode()) && img.getParentImageId() != null && !Const.ZERO.equals(img.getParentImageId())))
                {
                    UUIDelement = "IMAGE|" + id;
                    element = UUIDelement + "|" + img.getImageName();
                    dependencyElements.put(UUIDelement, element);
                }
            }
            // Layout images and foreground maps should be added.
            else if ("FOREGROUNDLAYER".equals(format.getFormatTypeCode())
                    || "MAPIMAGE".equals(format.getFormatTypeCode()))
            {
                // Map images are not added.
                if ("MAPIMAGE".equals(format.getFormatTypeCode()))
                {
                    continue;
                }

                // Get the image or map id for the image/map.
                id = format.getFormatValue();
                img = MIImageProcess.loadImage(null, id, true);
                if (img == null) continue;

                // A child layer is swapped for its parent map. A layer whose parent is 12 produces
                // MAP|12 named after map 12, and nothing is added if the parent cannot be loaded.
                if ("LAYER".equals(img.getImageTypeCode()) && img.getParentImageId() != null && !Const.ZERO.equals(img.getParentImageId()))
                {
                    // Use the parent map of the layer.
                    img = MIImageProcess.loadImage(null, img.getParentImageId(), true);
                    if (img == null) continue;
                    // id is reassigned so the key uses the parent map's id rather than the
                    // layer's.
                    id = img.getImageId();
                }

                // Add an image or map dependency.
                UUIDelement = "MAP|" + id;
                element = UUIDelement + "|" + img.getImageName();
                dependencyElements.put(UUIDelement, element);
            }
            // Any GIS maps on the chart should be added.
            else if (format.getFormatTypeCode() != null && format.getFormatTypeCode().startsWith("GISLAYER"))
            {
                // This represents potential wms layers on one of the maps on the chart.
                // We may or may not want to include these maps depending on whether the chart can handle wms.
                try
                {
                    // GISLAYER is eight characters, so substring(8) takes the suffix: GISLAYER3
                    // gives 3. GISLAYER alone or a non-numeric suffix fails to parse and the
                    // format is skipped.
                    id = Integer.parseInt(format.getFormatTypeCode().substring(8));
                }
                catch (Exception e)
                {
                    continue;
                }

                // Then see if the chart can cope and if so map can be added.
                innerFormat = formatMap.get("CHART||GISWMSLAYER" + id);
                // Boolean(String) is true only for true in any letter case. A missing companion
                // format or a null or other code therefore leads to the else branch, which treats
                // the format value as a report id instead of a map id.
                if (innerFormat != null && new Boolean(innerFormat.getFormatCode()).booleanValue())
                {
                    // Add but only parent maps (not layers).
                    id = format.getFormatValue();
                    // Here the format value is an image id. Unlike FOREGROUNDLAYER, a child layer
                    // is skipped rather than replaced by its parent.
                    img = MIImageProcess.loadImage(null, id, true);
                    if (img == null) continue;

                    if ("LAYER".equals(img.getImageTypeCode()) && img.getParentImageId() != null && !Const.ZERO.equals(img.getParentImageId()))
                    {
                        // Skip layers.
                        continue;
                    }

                    // Add a map dependency.
                    UUIDelement = "MAP|" + id;
                    element = UUIDelement + "|" + img.getImageName();
                    dependencyElements.put(UUIDelement, element);
                }
                else
                {
                    // Otherwise add the report referenced by the format value (if it exists)
                    otherReport = null;
                    // The format value is matched against report ids in the search results. The
                    // same add-then-recurse handling as for associates follows, including removal
                    // if resolution fails.
                    for (int i = 0; i < form.getSearchResults().size(); i++)
                    {
                        otherReport = (ReportHeaderBean) form.getSearchResults().get(i);
                        if (otherReport.getReportId().equals(format.getFormatValue()))
                            break;

                        otherReport = null;
                    }

                    if (otherReport == null)
                        continue;

                    UUIDelement = "REPORT|" + otherReport.getReportId();
                    element = UUIDelement + "|" + otherReport.getReportName();

                    if (dependencyElements.containsKey(element))
                        continue;

                    dependencyElements.put(element, element);
                    subDependencyElements = getReportDependencies(form, otherReport, dependencyElements);

                    if (subDependencyElements == null)
                    {
                        // The report's dependencies could not be resolved, so drop the report.
                        dependencyElements.remove(element);
                        continue;
                    }

                    dependencyElements.putAll(subDependencyElements);
                }
            }
        }

        // Find any external sub queries and add their dependencies too.
        ReportHeaderBean subQuery = null;
        ArrayList<ReportHeaderBean> subQueries = new ArrayList<ReportHeaderBean>();

        // External subqueries are loaded by report id; errors abort with ActionErrorsException,
        // like the associate load.
        ActionErrors errs = MIReportProcess.loadSubQueryReportHeaders(report.getReportId(), subQueries);
        if (errs != null)
        {
            throw new ActionErrorsException(errs);
        }

        for (Iterator<ReportHeaderBean> iter = subQueries.iterator(); iter.hasNext();)
        {
            subQuery = iter.next();
            ReportViewSourceBean subQuerySource = null;
            subQuerySource = form.getDataSourceList().get(subQuery.getSourceId());

            // If the subquery's source is not owned by this organisation we can't add dependencies for it.
            if (subQuerySource == null || !report.getIpOwner().equals(subQuerySource.getIpOrg())) continue;

            // Subquery sources are checked against the report's owner rather than its org.
            // getReportViewDependencies adds the subquery's SOURCE and view entries, and a null
            // result is ignored.
            subDependencyElements = getReportViewDependencies(form, subQuery, dependencyElements);
            if (subDependencyElements != null)
            {
                dependencyElements.putAll(subDependencyElements);
            }
        }

        return dependencyElements;
    } // end of method definition.


    /** Find any widget canvas dependencies which will be needed in order to exact the BIU components */
    public Map<String, String> getWidgetCanvasImageDependencies(Integer reportId) throws ActionErrorsException, WidgetDataSourceException
    {
        // Returns a fresh map of IMAGE|id entries for the images listed by the report's widget
        // canvas that load. A report without a canvas gives an empty map. Child layers are not
        // filtered out here.
        Map<String, String> imageDependencyElements = new HashMap<String, String>();

        // Add in any widget / icons for the canvas.
        WidgetCanvas canvas = WidgetCanvasProcess.loadReportCanvas(null, reportId);
        ReportImageItemBean img = null;
        String UUIDelement = null;
        String element = null;
        if (null != canvas)
        {
            // Image ids come from the canvas's image manager; ids that fail to load are skipped
            // without error.
            for (Integer imageId : canvas.getImageManagerIds())
            {
                img = MIImageProcess.loadImage(null, imageId, true);//include image definition
                if (img != null)
                {
                    UUIDelement = "IMAGE|" + img.getImageId();
                    element = UUIDelement + "|" + img.getImageName();
                    imageDependencyElements.put(UUIDelement, element);
                }
            }
        }

        return imageDependencyElements;
    }
    
    /** Find any datasets that will (recursively) be required in order to exact the BIU components */
    private Map<String, String> getReportViewDependencies(MIForm form, ReportHeaderBean reportHeader, Map<String, String> dependencies) throws Exception
    {
        // Resolves a subquery report header to its SOURCE and VIEW entries plus the view's own
        // dependencies. Unlike getReportDependencies, it adds the source without an organisation
        // check and searches all views, composite ones included. Returns null when the source is
        // missing, or when a non-zero view id is not in the form's view list.
        Map<String, String> dependencyElements = new HashMap<String, String>(dependencies);
        ReportViewSourceBean source = null;
        source = form.getDataSourceList().get(reportHeader.getSourceId());

        if (source == null) return null;

        ReportViewBean view = null;
        String UUIDelement = "SOURCE|" + reportHeader.getSourceId();
        String element = UUIDelement + "|" + source.getSourceName();
        dependencyElements.put(UUIDelement, element);

        // A null or zero view id means the subquery contributes only its source.
        if (reportHeader.getViewId() != null && !Const.ZERO.equals(reportHeader.getViewId()))
        {
            for (int i = 0; i < form.getReportViewList().size(); i++)
            {
                view = form.getReportViewList().get(i);
                if (view.getViewId().equals(reportHeader.getViewId()))
                    break;
                view = null;
            }
            if (view == null) return null;
            // Unlike getReportDependencies, a spreadsheet or Excel report view here adds neither a
            // VIEW entry nor the view's own dependencies.
            if (!view.getViewTypeCode().equals("SPREADSHEET") && !view.getViewTypeCode().equals("EXCELREPORT"))
            {
                UUIDelement = "VIEW|" + reportHeader.getViewId();
                element = UUIDelement + "|" + view.getViewDescription();
                dependencyElements.put(UUIDelement, element);

                // Get element's dependencies.
                Map<String, String> subDependencyElements = getViewDependencies(form, reportHeader.getViewId(), dependencies);
                dependencyElements.putAll(subDependencyElements);
            }
        }
        return dependencyElements;
    }
    
    /** Find the set of top level export UUID dependencies for a given resource */
    public Map<String, String> getDependencies(MIForm form, String resource, SessionBean person) throws Exception
    {
        // RESOURCETYPE | INTERNALID | OPTIONALADDITIONALINFO [(NESTED)DEPENDENCYTYPE | INTERNALID | INFO]
        // e.g.  REPORT | 34 | Sales Report
        // e.g.  VIEW | 23 | Sales view [ SOURCE | 102 | Personnel Datasource ]
        
        Map<String, String> dependencyElements = new HashMap<String, String>();

        // The resource has the form TYPE|id|name and is split on the pipe with limit -1, so
        // trailing empty parts are kept; for REPORT|34|Sales Report the type is REPORT and the id
        // 34. The id must parse as an integer for VIEW, THEME, REPORT, DASHBOARDTAB and
        // STORYBOARD, or valueOf throws. The resource itself is not added, only what it depends
        // on. CATEGORY and unknown types give an empty map, and null is returned only for a REPORT
        // id absent from the search results.
        ReportHeaderBean report = null;

        Map<String, String> subDependencyElements = null;

        String[] elementArr = resource.split("\\|", -1);
        if ("VIEW".equals(elementArr[0]))
        {
            // getViewDependencies copies the empty map, so putAll simply takes over its entries. A
            // view missing from the form's list, or one with a missing source, leaves the result
            // empty.
            subDependencyElements = getViewDependencies(form, Integer.valueOf(elementArr[1]), dependencyElements);
            if (subDependencyElements != null)
            {
                dependencyElements.putAll(subDependencyElements);
            }
        }
        else if ("CATEGORY".equals(elementArr[0]))
        {
            // Nothing else to do.
        }
        else if ("SUBCATEGORY".equals(elementArr[0]))
        {
            OrgCache orgCache = OrgCache.getInstance();
            // The parent category code comes from OrgCache.getParent for the form's organisation
            // and is stored under CATEGORY|code with its description.
            String catCode = orgCache.getParent(form.getIpOrg(),
                                            "PRIMARY", 
                                            "RPTCATEGORY",
                                            "RPTSUBCATEGORY",
                                            elementArr[1]);
            String UUIDelement = "CATEGORY|" + catCode;
            String element = UUIDelement + "|" + orgCache.getOrgRefCodeDesc(form.getIpOrg(), "RPTCATEGORY", catCode);
            dependencyElements.put(UUIDelement, element);
        }
        else if ("THEME".equals(elementArr[0]))
        {
            // A theme's dependencies are only its images; the theme itself is not added when it is
            // exported alone.
            subDependencyElements = getThemeDependencies(form, Integer.valueOf(elementArr[1]), dependencyElements);
            if (subDependencyElements != null)
            {
                dependencyElements.putAll(subDependencyElements);
            }
        }
        else if ("REPORT".equals(elementArr[0]))
        {
            Integer id = Integer.valueOf(elementArr[1]);
            // The report must be among the form's search results; if it is not, the method returns
            // null rather than an empty map.
            for (int i = 0; i < form.getSearchResults().size(); i++)
            {
                report = (ReportHeaderBean) form.getSearchResults().get(i);
                if (report.getReportId().equals(id))
                    break;

                report = null;
            }

            if (report == null)
                return null;

            subDependencyElements = getReportDependencies(form, report, dependencyElements);
            if (subDependencyElements != null)
            {
                dependencyElements.putAll(subDependencyElements);
            }
        }
        else if ("DASHBOARDTAB".equals(elementArr[0]))
        {
            // The person is passed on because tab resolution compares their search organisation
            // with the tab owner to handle personal tabs.
            subDependencyElements = getDashboardTabDependencies(form, Integer.valueOf(elementArr[1]), person, dependencyElements);
            if (subDependencyElements != null)
            {
                dependencyElements.putAll(subDependencyElements);
            }
        }
        else if ("STORYBOARD".equals(elementArr[0]))
        {
            subDependencyElements = getStoryboardDependencies(form, Integer.valueOf(elementArr[1]), person, dependencyElements);
            if (subDependencyElements != null)
            {
                dependencyElements.putAll(subDependencyElements);
            }
        }

        return dependencyElements;
    } // end of method definition.

    /** Find any datasets that will (recursively) be required in order to exact the BIU components */
    private Map<String, String> getViewDependencies(MIForm form, Integer parentId, Map<String, String> dependencies) throws Exception
    {
        // Resolves one view by id from the form's view list. A REPORT view adds the report named
        // by its parent view id and that report's dependencies, and a COMPOSITE view adds its
        // child views. Every view adds its SOURCE and any GEOPACK entries from its field
        // templates. Returns null when the view is not in the list or its source is not in the
        // form's source map, even if entries were already gathered.
        Map<String, String> dependencyElements = new HashMap<String, String>(dependencies);
        ReportViewBean view = null;

        // Get the view
        for (int i = 0; i < form.getReportViewList().size(); i++)
        {
            view = form.getReportViewList().get(i);
            if (view.getViewId().equals(parentId))
                break;

            view = null;
        }

        // An id not in the form's view list, for example a view populateExportForm removed because
        // its source was trimmed, makes the view unresolvable.
        if (view == null) return null;

        ReportViewBean child = null;
        String UUIDelement = null;
        String element = null;
        
        ReportViewSourceBean source = null;
        String sourceUUIDElement = null;
        String sourceElement = null;

        ReportFieldTemplateBean templ = null;
        GeoPackFieldRelationshipBean pack = null;
        GeoPackBean geoPack = null;
        Map <Integer, ReportFieldTemplateBean> viewTemplates = new HashMap <Integer, ReportFieldTemplateBean>();

        if ("REPORT".equals(view.getViewTypeCode()))
        {
            // REPORT view is dependent upon an existing Report definition.
            ReportDefinitionBean reportDefinition = ReportDefinitionCache.getInstance().getReportDefinition(view.getParentViewId());
            // The report definition comes from the cache, keyed by the view's parent view id, and
            // a miss adds nothing. This entry uses the short REPORT|id key, not the full string
            // used for report entries elsewhere.
            if (reportDefinition != null)
            {
                UUIDelement = "REPORT|" + reportDefinition.getReportHeader().getReportId();
                element = UUIDelement + "|" + reportDefinition.getReportHeader().getReportName();
                dependencyElements.put(UUIDelement, element);

                // for that report, work out dependencies.
                Map<String, String> subDependencyElements = getReportDependencies(form, reportDefinition.getReportHeader(), dependencies);
                if (subDependencyElements != null)
                {
                    dependencyElements.putAll(subDependencyElements);
                }
            }
        }

        // Are there any composite dependencies?
        if ("COMPOSITE".equals(view.getViewTypeCode()))
        {
            ViewCache vcache = ViewCache.getInstance();
            // Children come from the view cache and are matched to form views by original view id;
            // only children present in the form's list are added. Child views get a VIEW entry
            // only, without their own dependencies.
            Map<String, ViewElementWrapperBean> children = vcache.getChildElements(null, null, view.getViewId());

            for (ViewElementWrapperBean wrapper : children.values())
            {
                child = null;
                for (int i = 0; i < form.getReportViewList().size(); i++)
                {
                    child = form.getReportViewList().get(i);
                    if (child.getViewId().equals(wrapper.getReportView().getOriginalViewId()))
                        break;

                    child = null;
                }

                if (child != null)
                {
                    UUIDelement = "VIEW|" + child.getViewId();
                    element = UUIDelement + "|" + child.getViewDescription();
                    dependencyElements.put(UUIDelement, element);
                }
            }
        }
        
        // Add source dependency.
        source = form.getDataSourceList().get(view.getSourceId());

        // A missing source discards everything gathered above for this view, so callers see the
        // view as unresolvable.
        if (source == null) return null;

        // This is the same SOURCE|id string that mapRepresentation builds from a DATASOURCE
        // resource.
        sourceUUIDElement = "SOURCE|" + view.getSourceId();
        sourceElement = sourceUUIDElement + "|" + source.getSourceName();
        dependencyElements.put(sourceUUIDElement, sourceElement);
        
        // Select GeoPack templates from the view and retrieve their dependencies.
        MIViewProcess.loadViewTemplates(null, view.getViewId(), viewTemplates);
        // loadViewTemplates fills viewTemplates, and only templates with a geo pack relationship
        // UUID go on to the relationship and pack lookups.
        for (Iterator iter = viewTemplates.values().iterator(); iter.hasNext();)
        {
            templ = (ReportFieldTemplateBean) iter.next();
            
            // If the template is attached to a geo pack retrieve the dependency.
            if (templ.getGeoPackFieldRelationshipUUID() == null)
            {
                // Not dependent on a geo pack
                continue;
            }
            
            // The relationship is loaded by the template's field UUID. A missing relationship or
            // pack skips the template quietly.
            pack = GeoPackProcess.loadGeoPackRelationship(null, templ.getFieldUUID());
            
            if (pack == null)
            {
                // No valid geo pack relationship
                continue;
            }
            
            geoPack = GeoPackProcess.getGeoPack(null, pack.getPackId());
            
            if (geoPack == null)
            {
                // No valid geo pack exists
                continue;
            }

            // GEOPACK entries are keyed by the pack's UUID rather than a numeric id.
            // mapRepresentationToContentResource has no GEOPACK branch, so these keys are not
            // turned into content resources there.
            UUIDelement = "GEOPACK|" + geoPack.getPackUUID();
            element = UUIDelement + "|" + geoPack.getPackName();
            dependencyElements.put(UUIDelement, element);                
        }
        return dependencyElements;
    } // end of method definition.

    /** Find the components (and their dependencies) for a STORYBOARD */
    private Map<String, String> getStoryboardDependencies(MIForm form, Integer storyboardId, SessionBean person, Map<String, String> dependencies) throws Exception
    {
        // Adds the storyboard's category, subcategory, its theme and the theme's images, and its
        // thumbnail image. It then adds, for each slide, its REPORT components with their
        // dependencies, its IMAGE components and its background images. The result starts as a
        // copy of the incoming map and is never null.
        StoryboardObject storyboard = null;
        Map<String, String> dependencyElements = new HashMap<String, String>(dependencies);
        // The storyboard is loaded into a fresh StoryboardObject for the person's search
        // organisation, and loadSlideContent runs on every slide before any slide is read below.
        StoryboardProcess process = new StoryboardProcess();
        storyboard = new StoryboardObject();

        process.loadStoryboard(storyboardId, storyboard, person, person.getPersonSearchIpOrg());
        for (SlideObject slideObj : storyboard.getSlides())
        {
            process.loadSlideContent(slideObj, null, person);
        }
         
        // Attach the category
        OrgCache orgCache = OrgCache.getInstance();
        // Storyboard category and subcategory use the same short keys as report categories, so a
        // category shared with a slide's report is stored once.
        String UUIDelement = "CATEGORY|" + storyboard.getStoryboardBean().getCategoryCode();
        String element = UUIDelement + "|" + orgCache.getOrgRefCodeDesc(form.getIpOrg(), "RPTCATEGORY", storyboard.getStoryboardBean().getCategoryCode());
        dependencyElements.put(UUIDelement, element);

        UUIDelement = "SUBCATEGORY|" + storyboard.getStoryboardBean().getSubCategoryCode();
        element = UUIDelement + "|" + orgCache.getOrgRefCodeDesc(form.getIpOrg(), "RPTSUBCATEGORY", storyboard.getStoryboardBean().getSubCategoryCode());
        dependencyElements.put(UUIDelement, element);

        // Attach theme
        StoryboardThemeBean theme = null;
        Map<String, String> subDependencyElements = null;
        // The storyboard's theme is found among the form's themes. Its images are merged first,
        // then a THEME entry keyed by the full THEME|id|name string. If the theme is not in that
        // list, neither is added.
        for (int i = 0; i < form.getThemesForSelection().size(); i++)
        {
            theme = (StoryboardThemeBean) form.getThemesForSelection().get(i);
            if (theme.getThemeId().equals(storyboard.getStoryboardBean().getThemeId()))
            {
            	subDependencyElements = getThemeDependencies(form, theme.getThemeId(), dependencyElements);
            	if (subDependencyElements != null)
            	{
            		dependencyElements.putAll(subDependencyElements);
            	}
                UUIDelement = "THEME|" + theme.getThemeId() + "|" + theme.getThemeName();
                dependencyElements.put(UUIDelement, UUIDelement);
                break;
            }
        }
 
        // Attach image reference
        if (storyboard.getStoryboardBean().getThumbnailImageId() != null)
        {
            // The thumbnail id becomes text for attachImageDependency, which drops it if it does
            // not load or is a child layer.
            attachImageDependency(storyboard.getStoryboardBean().getThumbnailImageId().toString(), dependencyElements);
        }

        SlideObject slide = null;
        ReportHeaderBean report = null;
        Map<String, SlideComponentObject> components = null;
        SlideComponentObject component = null;

        Map<String, SlidePropertyBean> properties = null;
        SlidePropertyBean property = null;
        for (int j = 0; j < storyboard.getSlides().size(); j++)
        {
            slide = storyboard.getSlides().get(j);

            // Component order does not matter because every addition is keyed, so a report or
            // image used on several slides is stored once.
            components = slide.getSlideComponents();

            for (String key : components.keySet())
            {
                component = components.get(key);

                // get on report content only
                if ("REPORT".equals(component.getComponentTypeCode()))
                {
                    report = null;

                    // The scan does not break on a match, so every search result with this
                    // component id is processed. A report's own entry is added only when its
                    // dependencies resolve, and after them.
                    for (int k = 0; k < form.getSearchResults().size(); k++)
                    {
                        report = (ReportHeaderBean) form.getSearchResults().get(k);
                        if (report.getReportId().equals(component.getComponentId()))
                        {
                            UUIDelement = "REPORT|" + report.getReportId();
                            element = UUIDelement + "|" + report.getReportName();

                            subDependencyElements = getReportDependencies(form, report, dependencyElements);
                            if (subDependencyElements != null)
                            {
                                dependencyElements.putAll(subDependencyElements);
                                dependencyElements.put(element, element);
                            }
                        }
                    }
                }

                // Image components carry the image id as the component id; attachImageDependency
                // skips unknown ids and child layers.
                if ("IMAGE".equals(component.getComponentTypeCode()))
                {
                    attachImageDependency(component.getComponentId().toString(), dependencyElements);
                }
            }

            // find slide property images and attach image dependencies
            properties = slide.getSlideProperties();
            // Slide properties are checked only for BACKGROUNDIMAGE, whereas theme properties also
            // include QUOTEBACKGROUNDIMAGE.
            for (String key : properties.keySet())
            {
                property = properties.get(key);

                //look for image reference
                if ("BACKGROUNDIMAGE".equals(property.getFormatKey()))
                {
                    attachImageDependency(property.getFormatValue(), dependencyElements);
                }
            }
        }
        return dependencyElements;
    } // end of method definition.

    /** utility method to attach image dependency */
    public boolean attachImageDependency(String imageId, Map<String, String> elementMap)
    {
        // Adds IMAGE|id to elementMap and returns true only when imageId parses as an integer, the
        // image loads, and it is not a LAYER with a non-zero parent. A null or non-numeric id,
        // like any exception from loading, is caught, printed and reported as false, so callers
        // can pass raw property text.
        ReportImageItemBean img = null;
        try
        {
            // The id is parsed in base ten, so 12 works while 12.0 or a blank string falls to the
            // catch below.
            Integer id = new Integer(imageId);
            img = MIImageProcess.loadImage(null, id, true);//include image definition
            if (img == null) return false;
            if ("LAYER".equals(img.getImageTypeCode()) && img.getParentImageId() != null && !Const.ZERO.equals(img.getParentImageId()))
            {
                return false;
            }
            String UUIDelement = "IMAGE|" + id;
            String element = UUIDelement + "|" + img.getImageName();
            elementMap.put(UUIDelement, element);

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }

    } // end of method definition.

    /** Find the internal ID for a given UUID */
    public Integer findIdForUUID(String UUID, StringHolder resourceType, MIForm form)
    {
        // Searches the form's views, then reports, then corporate tabs for a matching publish UUID
        // and returns the first id found, or null. A holder containing VIEW, REPORT or
        // DASHBOARDTAB limits the search to that list. A null holder, or one holding null,
        // searches all three, and a given holder is set to the type that matched. UUID must be
        // non-null because equals is called on it.
        if (resourceType == null || resourceType.toString() == null || "VIEW".equals(resourceType.toString()))
        {
            ReportViewBean view = null;

            for (int i = 0; i < form.getReportViewList().size(); i++)
            {
                view = form.getReportViewList().get(i);
                if (UUID.equals(view.getPublishUUID()))
                {
                    if (resourceType != null) resourceType.set("VIEW");
                    return view.getViewId();
                }
            }
        }

        if (resourceType == null || resourceType.toString() == null || "REPORT".equals(resourceType.toString()))
        {
            ReportHeaderBean report = null;

            for (int i = 0; i < form.getSearchResults().size(); i++)
            {
                report = (ReportHeaderBean) form.getSearchResults().get(i);
                if (UUID.equals(report.getPublishUUID()))
                {
                    if (resourceType != null) resourceType.set("REPORT");
                    return report.getReportId();
                }
            }
        }

        if (resourceType == null || resourceType.toString() == null || "DASHBOARDTAB".equals(resourceType.toString()))
        {
            ReportGroupBean tab = null;

            for (int i = 0; i < form.getCorpTabList().size(); i++)
            {
                tab = (ReportGroupBean) form.getCorpTabList().get(i);
                if (UUID.equals(tab.getPublishUUID()))
                {
                    if (resourceType != null) resourceType.set("DASHBOARDTAB");
                    return tab.getGroupId();
                }
            }
        }

        return null;
    } // end of method definition.


    /** Return a String map key representation for a content resource */
    public String mapRepresentation(ContentResource resource)
    {
    	// Builds the dependency-map key for a ContentResource, reversing the type names
    	// convertContent assigns: DATASOURCE becomes SOURCE, GROUP becomes DASHBOARDTAB, and
    	// categories use the resource code instead of the id. Reports give the full string, so id
    	// 34 named Sales Report gives REPORT|34|Sales Report. Other types give TYPE|id, and any
    	// unlisted type returns null.
    	String UUIDmapelem = null;
        String mapelem = null;

        if ("REPORT".equals(resource.getResourceType()))
        {
            UUIDmapelem = "REPORT|" + resource.getResourceId();
            mapelem = UUIDmapelem + "|" + resource.getResourceName();
        }
        else if ("VIEW".equals(resource.getResourceType()))
        {
            UUIDmapelem = "VIEW|" + resource.getResourceId();
            mapelem = UUIDmapelem;
        }
        else if ("DATASOURCE".equals(resource.getResourceType()))
        {
            UUIDmapelem = "SOURCE|" + resource.getResourceId();
            mapelem = UUIDmapelem;
        }
        else if ("GROUP".equals(resource.getResourceType()))
        {
            UUIDmapelem = "DASHBOARDTAB|" + resource.getResourceId();
            mapelem = UUIDmapelem;
        }
        else if ("RPTCATEGORY".equals(resource.getResourceType()))
        {
            UUIDmapelem = "CATEGORY|" + resource.getResourceCode();
            mapelem = UUIDmapelem;
        }
        else if ("RPTSUBCATEGORY".equals(resource.getResourceType()))
        {
            UUIDmapelem = "SUBCATEGORY|" + resource.getResourceCode();
            mapelem = UUIDmapelem;
        }
        else if ("IMAGE".equals(resource.getResourceType()))
        {
            UUIDmapelem = "IMAGE|" + resource.getResourceId();
            mapelem = UUIDmapelem;
        }
        else if ("MAP".equals(resource.getResourceType()))
        {
            UUIDmapelem = "MAP|" + resource.getResourceId();
            mapelem = UUIDmapelem;
        }
        else
        {
            return null;
        }

        return mapelem;
    } // end of method definition.

    /** Convert map key representations of dependencies into content resources */
    public HashMap<String, ContentResource> mapRepresentationToContentResource(Collection<String> dependencies, MIForm form) throws ActionErrorsException
    {
        // Turns dependency keys into ContentResource objects keyed by the same string. The id or
        // code is taken from the second pipe-separated part. Views, reports and tabs must be in
        // the form's lists and sources in its source map, otherwise the key is dropped; images and
        // maps are loaded by id. Keys with other prefixes, such as THEME or GEOPACK, match no
        // branch and are left out.
        HashMap<String, ContentResource> mapRepresentationToContentResourceMap = new HashMap<String, ContentResource>();

        String key = null;
        Iterator<String> iter = dependencies.iterator();
        String[] elementArr = null;
        ReportViewSourceBean sourceBean = null;
        ReportViewBean viewBean = null;
        ReportHeaderBean reportBean = null;
        ReportGroupBean tabBean = null;
        ReportImageItemBean imageBean = null;
        // Obtaining the organisation cache up front turns a failure into one logged global
        // error.process ActionErrorsException before any key is converted.
        try
        {
            // Make sure the organisation cache is available.
            OrgCache.getInstance();
        }
        catch (Exception e)
        {
            logger.error("Error: " + e, e);
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process"));
        }

        while (iter.hasNext())
        {
            key = iter.next();

            // For REPORT|34|Sales Report the id is 34. In the branches that parse it, a missing
            // second part or a non-numeric id throws. For CATEGORY and SUBCATEGORY the part is a
            // code passed to findCategory; a code with no match stores null under the key, because
            // convertContent returns null for null input.
            elementArr = key.split("\\|", -1);

            if ("VIEW".equals(elementArr[0]))
            {
                viewBean = null;
                for (int i = 0; i < form.getReportViewList().size(); i++)
                {
                    viewBean = form.getReportViewList().get(i);
                    // The first view in the list with that id wins.
                    if (viewBean.getViewId().equals(Integer.valueOf(elementArr[1])))
                        break;

                    viewBean = null;
                }

                if (viewBean == null) continue;

                mapRepresentationToContentResourceMap.put(key, convertContent(viewBean));
            }
            else if ("SOURCE".equals(elementArr[0]))
            {
                // Sources are looked up by id in the source map, so a source trimmed away as
                // belonging to another organisation is dropped.
                sourceBean = form.getDataSourceList().get(Integer.valueOf(elementArr[1]));

                if (sourceBean == null) continue;

                mapRepresentationToContentResourceMap.put(key, convertContent(sourceBean));
                continue;
            }
            else if ("CATEGORY".equals(elementArr[0]))
            {
                // category for type/code key
                mapRepresentationToContentResourceMap.put(key, convertContent(findCategory(elementArr[1], form)));
            }
            else if ("SUBCATEGORY".equals(elementArr[0]))
            {
                // category for code key
                mapRepresentationToContentResourceMap.put(key, convertContent(findCategory(elementArr[1], form)));
            }
            else if ("REPORT".equals(elementArr[0]))
            {
                reportBean = null;
                for (int i = 0; i < form.getSearchResults().size(); i++)
                {
                    reportBean = (ReportHeaderBean) form.getSearchResults().get(i);
                    if (reportBean.getReportId().equals(Integer.valueOf(elementArr[1])))
                        break;

                    reportBean = null;
                }

                if (reportBean == null) continue;

                mapRepresentationToContentResourceMap.put(key, convertContent(reportBean));
            }
            else if ("IMAGE".equals(elementArr[0]) || "MAP".equals(elementArr[0]))
            {
                // IMAGE and MAP keys share one load. convertContent then picks the type from the
                // image's type code, so a MAP key for an image typed IMAGE becomes an IMAGE
                // resource.
                imageBean = MIImageProcess.loadImage(null, Integer.valueOf(elementArr[1]), true);

                if (imageBean == null) continue;

                mapRepresentationToContentResourceMap.put(key, convertContent(imageBean));
            }
            else if ("DASHBOARDTAB".equals(elementArr[0]))
            {
                tabBean = null;
                // Tabs are looked up in the corporate tab list, which populateExportForm sets to
                // the organisation's own tabs.
                for (int i = 0; i < form.getCorpTabList().size(); i++)
                {
                    tabBean = (ReportGroupBean) form.getCorpTabList().get(i);
                    if (tabBean.getGroupId().equals(Integer.valueOf(elementArr[1])))
                        break;

                    tabBean = null;
                }

                if (tabBean == null)
                {
                    continue;
                }

                mapRepresentationToContentResourceMap.put(key, convertContent(tabBean));
            }
        }
        return mapRepresentationToContentResourceMap;
    } // end of method definition.

    /**
     * Returns the first category bean in the form's list that matches key. A subcategory matches
     * on its content code; a category row has content code INDEX and matches on its content type
     * code. For example, key SALES matches a subcategory coded SALES or the INDEX row typed SALES,
     * whichever comes first. Returns null when nothing matches.
     */
    public ContentManagementBean findCategory(String key, MIForm form)
    {
        for (ContentManagementBean bean : form.getCategories())
        {
            if (bean.getContentCode().equals(key))
            {
                return bean;
            }
            if ("INDEX".equals(bean.getContentCode()) && bean.getContentTypeCode().equals(key))
            {
                return bean;
            }
        }
        return null;
    }

    /**
     * Fills the form for export in a fixed order: data sources, views, corporate tabs, corporate
     * reports, then categories. It returns the first error set it meets, or null on success.
     * Sources, views and tabs are trimmed to the form's organisation. Views are trimmed after
     * sources because the view test reads the trimmed source map.
     */
    public ActionErrors populateExportForm(MIForm form, SessionBean person)
    {
        ActionErrors errors = null;

        // An error loading sources returns before the form is trimmed.
        errors = MIReportProcess.loadDataSources(form, person);
        if (errors != null) return errors;
        // Iterating over a copy of the values lets entries be removed from the source map itself
        // without disturbing the iterator.
        Collection<ReportViewSourceBean> values = new ArrayList<ReportViewSourceBean>(form.getDataSourceList().values());
        ReportViewSourceBean source = null;

        // Only keep the sources owned by this organisation.
        for (Iterator<ReportViewSourceBean> iter = values.iterator(); iter.hasNext();)
        {
            source = iter.next();
            if (!source.getIpOrg().equals(form.getIpOrg()))
            {
                form.getDataSourceList().remove(source.getSourceId());
            }
        }

        // If the associated source has not been allowed for any particular view then the view cannot be allowed.
        ReportViewBean view = null;
        // Walking backwards keeps remove(i) from shifting an unvisited view into the current
        // index, so no view is skipped.
        for (int i = form.getReportViewList().size() - 1; i >= 0; i--)
        {
            view = form.getReportViewList().get(i);
            if (!form.getDataSourceList().containsKey(view.getSourceId()))
            {
                form.getReportViewList().remove(i);
            }
        }

        // Then load the dash tabs.
        ArrayList<ReportGroupBean> tabs = null;

        try
        {
            // Corporate tabs for the form's organisation come from loadCorpTabsAndCheckSecurity. A
            // failure arrives as ActionErrorsException, and its errors are returned like those of
            // the other steps.
            tabs = (DashboardProcess.loadCorpTabsAndCheckSecurity(null, person, form.getIpOrg(), false));

            // Remove the tabs that are not owned by this organisation.
            for (int i = tabs.size() - 1; i >= 0; i--)
            {
                // Tabs owned by other organisations are removed in reverse order, for the same
                // index reason as the views.
                if (!tabs.get(i).getIpOwner().equals(form.getIpOrg()))
                {
                    tabs.remove(i);
                }
            }

            // The trimmed list replaces the form's corporate tab list, which findIdForUUID and the
            // DASHBOARDTAB conversion read.
            form.setCorpTabList(tabs);
        }
        catch (ActionErrorsException e)
        {
            return e.getErrors();
        }

        // Then corporate reports.
        errors = MIReportProcess.loadCorporateReports(form);
        // Corporate reports and categories load last. A failure in either returns its errors, and
        // the earlier trimming stays on the form.
        if (errors != null) return errors;

        // Then categories.
        errors = MIAdminProcess.loadCategories(form, person, person);
        if (errors != null) return errors;

        return null;
    } // end of method definition.

    /**
     * Converts each element with convertContent(Object) and keeps only non-null results, so
     * unsupported objects are dropped rather than stored as nulls. An empty input gives an empty
     * list.
     */
    public ArrayList<ContentResource> convertContent(Collection<?> input)
    {
        ArrayList<ContentResource> output = new ArrayList<ContentResource>();
        ContentResource resource = null;
        for (Object obj : input)
        {
            resource = convertContent(obj);
            
            if (resource != null)
                output.add(resource);
        }

        return output;
    } // end of method definition.

    /**
     * Maps a supported bean to a new ContentResource with id, name, description, UUID, code and a
     * type of DATASOURCE, VIEW, REPORT, GROUP, IMAGE, MAP, RPTCATEGORY or RPTSUBCATEGORY. Live
     * beans and their export counterparts map to the same type. The organisation id is set only
     * for some types, such as live sources, reports and images. Any other object, null included,
     * returns null.
     */
    public ContentResource convertContent(Object obj) {
        ContentResource resource = new ContentResource();

        // Live source beans and source export beans both become DATASOURCE, which
        // mapRepresentation turns back into a SOURCE key.
        if (obj instanceof ReportViewSourceBean)
        {
            ReportViewSourceBean bean = (ReportViewSourceBean) obj;
            resource.setResourceId(bean.getSourceId());
            resource.setResourceName(bean.getSourceName());
            resource.setResourceDescription(bean.getSourceDescription());
            resource.setResourceOrgId(bean.getIpOrg());
            resource.setResourceType("DATASOURCE");
        }
        else if (obj instanceof SourceExportBeanV4) 
        {
        	SourceExportBeanV4 sedb = (SourceExportBeanV4) obj;
        	resource.setResourceId(sedb.getId());
        	resource.setResourceName(sedb.getSourceName());
        	resource.setResourceDescription(sedb.getSourceDescription());
        	resource.setResourceType("DATASOURCE");
		}
        else if (obj instanceof ReportViewBean)
        {
            ReportViewBean bean = (ReportViewBean) obj;
            resource.setResourceId(bean.getViewId());
            resource.setResourceName(bean.getViewDescription());
            resource.setResourceDescription(bean.getBusinessDescription());
            resource.setResourceUUID(bean.getPublishUUID());
            resource.setResourceType("VIEW");
        }
        else if (obj instanceof ViewExportBeanV4) 
        {
        	ViewExportBeanV4 vedb = (ViewExportBeanV4) obj;
        	resource.setResourceId(vedb.getId());
        	resource.setResourceName(vedb.getViewDescription());
        	resource.setResourceDescription(vedb.getBusinessDescription());
        	resource.setResourceUUID(vedb.getPublishUUID());
        	resource.setResourceType("VIEW");
		}
        else if (obj instanceof ReportHeaderBean)
        {
            ReportHeaderBean rHead = (ReportHeaderBean) obj;
            resource.setResourceId(rHead.getReportId());
            resource.setResourceName(rHead.getReportName());
            resource.setResourceDescription(rHead.getReportDescription());
            resource.setResourceUUID(rHead.getPublishUUID());
            resource.setResourceOrgId(rHead.getIpOrg());
            resource.setResourceType("REPORT");
        }
        else if (obj instanceof ReportExportBeanV4)
        {
            ReportExportBeanV4 reb = (ReportExportBeanV4) obj;
            resource.setResourceId(reb.getId());
            resource.setResourceName(reb.getReportName());
            resource.setResourceDescription(reb.getReportDescription());
            resource.setResourceUUID(reb.getPublishUUID());
            resource.setResourceOrgId(null);
            resource.setResourceType("REPORT");
        }        
        else if (obj instanceof ReportGroupBean)
        {
            ReportGroupBean rGroup = (ReportGroupBean) obj;
            resource.setResourceId(rGroup.getGroupId());
            resource.setResourceName(rGroup.getShortDescription());
            resource.setResourceDescription(rGroup.getLongDescription());
            resource.setResourceUUID(rGroup.getPublishUUID());
            // Only organisation-owned groups carry an organisation id; other groups leave it
            // unset.
            if ("ORGANISATION".equals(rGroup.getOwnerTypeCode()))
            {
                resource.setResourceOrgId(rGroup.getIpOwner());
            }
            resource.setResourceType("GROUP");
        }
        else if (obj instanceof ReportImageItemBean)
        {
            ReportImageItemBean img = (ReportImageItemBean) obj;
            resource.setResourceId(img.getImageId());
            resource.setResourceName(img.getImageName());
            resource.setResourceDescription(img.getImageDescription());
            resource.setResourceUUID(img.getImageUUID());
            resource.setResourceOrgId(img.getIpOrg());
            // Any image type code other than IMAGE, null included, is treated as a MAP.
            if ("IMAGE".equals(img.getImageTypeCode()))
                resource.setResourceType("IMAGE");
            else
                resource.setResourceType("MAP");
        }
        else if (obj instanceof DashboardExportBeanV4) {
        	DashboardExportBeanV4 dbId = (DashboardExportBeanV4) obj;
        	resource.setResourceId(dbId.getId());
            resource.setResourceName(dbId.getShortDescription());
            resource.setResourceDescription(dbId.getLongDescription());
            resource.setResourceUUID(dbId.getPublishUUID());            
            resource.setResourceType("GROUP");
		}
        else if (obj instanceof RefCodeUtilBean)
        {
            // Reference-code rows supply their own type and code: value1 becomes the type, value2
            // the code, and value3 both name and description.
            RefCodeUtilBean refUtil = (RefCodeUtilBean) obj;
            resource.setResourceId(null);
            resource.setResourceName(refUtil.getValue3());
            resource.setResourceDescription(refUtil.getValue3());
            // Categories have no UUID
            resource.setResourceUUID(null);
            resource.setResourceCode(refUtil.getValue2());
            resource.setResourceType(refUtil.getValue1());
        }
        else if (obj instanceof CategoryExportBeanV4) 
        {
        	// Category export beans keep their code and UUID, while the subcategory export beans
        	// below carry a UUID but set the code to null.
        	CategoryExportBeanV4 ceb = (CategoryExportBeanV4) obj;
        	resource.setResourceId(null);
            resource.setResourceName(ceb.getShortDescription());
            resource.setResourceDescription(ceb.getLongDescription());
            resource.setResourceUUID(ceb.getCategoryUUID());
            resource.setResourceCode(ceb.getCategoryCode());
            resource.setResourceType("RPTCATEGORY");
		}        
        else if (obj instanceof SubCategoryExportBeanV4) 
        {
        	SubCategoryExportBeanV4 seb = (SubCategoryExportBeanV4) obj;
        	resource.setResourceId(null);
            resource.setResourceName(seb.getShortDescription());
            resource.setResourceDescription(seb.getLongDescription());
            resource.setResourceUUID(seb.getCategoryUUID());
            resource.setResourceCode(null);
            resource.setResourceType("RPTSUBCATEGORY");
		}
        else if (obj instanceof ImageExportBeanV4)
        {
        	ImageExportBeanV4 imageBean = (ImageExportBeanV4) obj;
            resource.setResourceId(null);
            resource.setResourceName(imageBean.getImageName());
            resource.setResourceDescription(imageBean.getImageDescription());
            resource.setResourceUUID(imageBean.getImageUUID());
            resource.setResourceOrgId(imageBean.getIpOrg());
            resource.setResourceCode(imageBean.getImageTypeCode());
            if (imageBean.getImageTypeCode().equals("IMAGE"))
            	resource.setResourceType("IMAGE");
            else 
            	resource.setResourceType("MAP");
		}
        else if (obj instanceof ContentManagementBean)
        {
            ContentManagementBean cBean = (ContentManagementBean) obj;
            resource.setResourceId(cBean.getContentManagementId());
            resource.setResourceUUID(cBean.getContentUUID());
            resource.setResourceOrgId(cBean.getIpOrg());
            // An INDEX content code marks a category row, whose code is its content type code. Any
            // other row is a subcategory coded by its content code, matching how findCategory
            // matches keys.
            if ("INDEX".equals(cBean.getContentCode()))
            {
                resource.setResourceType("RPTCATEGORY");
                // Save code to mappable attribute.
                resource.setResourceCode(cBean.getContentTypeCode());
            }
            else
            {
                resource.setResourceType("RPTSUBCATEGORY");
                // Save code to mappable attribute.
                resource.setResourceCode(cBean.getContentCode());
            }
            // Names and descriptions come from the organisation cache. If it fails, the exception
            // is printed and the resource is still returned with its type and code but no name.
            try
            {
                OrgCache orgCache = OrgCache.getInstance();
                if ("INDEX".equals(cBean.getContentCode()))
                {
                    resource.setResourceName(orgCache.getOrgRefCodeDesc(cBean.getIpOrg(), "RPTCATEGORY", cBean.getContentTypeCode()));
                    resource.setResourceDescription(orgCache.getOrgRefCodeDesc(cBean.getIpOrg(), "RPTCATEGORY", cBean.getContentTypeCode()));
                }
                else
                {
                    resource.setResourceName(orgCache.getOrgRefCodeDesc(cBean.getIpOrg(), "RPTSUBCATEGORY", cBean.getContentCode()));
                    resource.setResourceDescription(orgCache.getOrgRefCodeDesc(cBean.getIpOrg(), "RPTSUBCATEGORY", cBean.getContentCode()));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            return null;
        }

        return resource;
    } // end of method definition.

    /**
     * Resolves a UUID to an id by checking the view, report and dashboard caches first, then
     * loading from the database in the same type order. resourceType is compared ignoring case and
     * uses DASHBOARD, not DASHBOARDTAB, for tabs. Null searches every type, so a UUID cached as a
     * report wins over one held only in the database as a view.
     */
    public static Integer findIDForUUID(String UUID, String resourceType)
    {
        Integer id = null;

        // First look in the caches.

        if (resourceType == null || resourceType.equalsIgnoreCase("VIEW"))
        {
            ViewCache vcache = ViewCache.getInstance();
            // Each cache gives an id or null; only a non-null id ends the search here.
            id = vcache.isUUIDCached(UUID);
            if (id != null)
                return id;
        }

        if (resourceType == null || resourceType.equalsIgnoreCase("REPORT"))
        {
            ReportDefinitionCache rcache = ReportDefinitionCache.getInstance();
            id = rcache.isReportCached(UUID);
            if (id != null)
                return id;
        }

        if (resourceType == null || resourceType.equalsIgnoreCase("DASHBOARD"))
        {
            DashboardDefinitionCache dcache = DashboardDefinitionCache.getInstance();
            // Open tabs are checked before drafts, so an open tab wins when both are cached under
            // the UUID.
            id = dcache.isTabCached(UUID, "OPEN");
            if (id != null)
                return id;

            id = dcache.isTabCached(UUID, "DRAFT");
            if (id != null)
                return id;
        }

        // Then look in the db.

        if (resourceType == null || resourceType.equalsIgnoreCase("VIEW"))
        {
            // Database failures are printed, and the search moves on to the next type instead of
            // throwing.
            try
            {
                ReportViewBean view = MIViewProcess.loadReportView(null, UUID);
                if (view != null) return view.getViewId();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if (resourceType == null || resourceType.equalsIgnoreCase("REPORT"))
        {
            try
            {
                ReportHeaderBean header = ReportHeaderProcess.loadReportHeader(null, UUID);
                if (header != null) return header.getReportId();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        if (resourceType == null || resourceType.equalsIgnoreCase("DASHBOARD"))
        {
            try
            {
                ReportGroupBean tab = DashboardProcess.loadReportGroup(null, UUID);
                // A tab not found, or a failure caught below, ends the search with null, since
                // this is the final step.
                if (tab == null) return null;
                return tab.getGroupId();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }


        return null;
    }

}
