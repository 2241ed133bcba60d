/*
 * Builds a version 4 content export as XML text in a buffer the caller supplies. exportAdminItems
 * parses each chosen item key, drops repeats and dispatches by type to a method that reads the
 * rows through the managers into an export bean. writeExportFile then writes all the beans with
 * one XStream from createXStream, under a root element stamped with the format and application
 * versions. A report brings along its sub-queries, its document and, for SQL and MDX reports, its
 * own view. Geo packs are packed into a length-prefixed binary stream and carried as Base64.
 * exportAdminItems, exportView and exportTheme open and close their own connection when given
 * none; the other methods need the caller's.
 */
package com.brinorix.mi.process;

import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.content.data.DocumentItemDisplayBean;
import com.brinorix.content.manager.ContentManagementManager;
import com.brinorix.content.process.DocDetailsProcess;
import com.brinorix.data.EntityBean;
import com.brinorix.data.SessionBean;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.mi.data.ChartBean;
import com.brinorix.mi.data.GeoPackBean;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldConverterBean;
import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportViewSourceParameterBean;
import com.brinorix.mi.data.SlideBean;
import com.brinorix.mi.data.SlideComponentBean;
import com.brinorix.mi.data.SlidePropertyBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.data.StoryboardThemeBean;
import com.brinorix.mi.data.TranslationBean;
import com.brinorix.mi.data.ViewLevelFilterGroupBean;
import com.brinorix.mi.geopack.GeoPackBinaryReader;
import com.brinorix.mi.manager.ChartFieldManager;
import com.brinorix.mi.manager.ChartManager;
import com.brinorix.mi.manager.ReportAssociateFieldManager;
import com.brinorix.mi.manager.ReportAssociateManager;
import com.brinorix.mi.manager.ReportFieldConverterManager;
import com.brinorix.mi.manager.ReportFieldManager;
import com.brinorix.mi.manager.ReportFieldParameterManager;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportFilterManager;
import com.brinorix.mi.manager.ReportFormatManager;
import com.brinorix.mi.manager.ReportGroupEntityManager;
import com.brinorix.mi.manager.ReportGroupManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.ReportTextLayoutManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.manager.ReportViewRltshpManager;
import com.brinorix.mi.manager.ReportViewSourceManager;
import com.brinorix.mi.manager.ReportViewSourceParameterManager;
import com.brinorix.mi.manager.SlideComponentManager;
import com.brinorix.mi.manager.SlideManager;
import com.brinorix.mi.manager.SlidePropertyManager;
import com.brinorix.mi.manager.StoryboardManager;
import com.brinorix.mi.manager.StoryboardThemeManager;
import com.brinorix.mi.manager.StoryboardThemePropertyManager;
import com.brinorix.mi.manager.TranslationManager;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.xml.v4.BinaryGeoPackExportBean;
import com.brinorix.mi.xml.v4.CategoryExportBeanV4;
import com.brinorix.mi.xml.v4.DashboardExportBeanV4;
import com.brinorix.mi.xml.v4.DashboardReportExportBeanV4;
import com.brinorix.mi.xml.v4.DocumentExportBeanV4;
import com.brinorix.mi.xml.v4.ImageExportBeanV4;
import com.brinorix.mi.xml.v4.ImportUtilV4;
import com.brinorix.mi.xml.v4.ReportExportBeanV4;
import com.brinorix.mi.xml.v4.ReportFilterExportBeanV4;
import com.brinorix.mi.xml.v4.SourceExportBeanV4;
import com.brinorix.mi.xml.v4.SourceParameterExportBeanV4;
import com.brinorix.mi.xml.v4.StoryboardExportBeanV4;
import com.brinorix.mi.xml.v4.SubCategoryExportBeanV4;
import com.brinorix.mi.xml.v4.SubReportExportBeanV4;
import com.brinorix.mi.xml.v4.ThemeExportBeanV4;
import com.brinorix.mi.xml.v4.TranslationExportBeanV4;
import com.brinorix.mi.xml.v4.ViewExportBeanV4;
import com.brinorix.mi.xml.v4.geopack.GeoPackDemographicExportBean;
import com.brinorix.mi.xml.v4.geopack.GeoPackDemographicTranslationExportBean;
import com.brinorix.mi.xml.v4.geopack.GeoPackDemographicValueExportBean;
import com.brinorix.mi.xml.v4.geopack.GeoPackEntityAliasExportBean;
import com.brinorix.mi.xml.v4.geopack.GeoPackExportBean;
import com.brinorix.mi.xml.v4.geopack.GeoPackLevelEntityAliasCodeExportBean;
import com.brinorix.mi.xml.v4.geopack.GeoPackLevelEntityExportBean;
import com.brinorix.mi.xml.v4.geopack.GeoPackLevelEntityGeometryExportBean;
import com.brinorix.mi.xml.v4.geopack.GeoPackLevelExportBean;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Base64;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Writes content to a version 4 export file: each item chosen for export (source, view, category,
 * sub-category, report, dashboard, storyboard, theme, image or map, geo pack) is read through the
 * managers into its export bean, and the beans are written as XML (XStream) under one root
 * element that carries the version of the file format and of the application.
 */
public class V4ExportProcess {

	private static final Logger logger = Logger.getLogger(V4ExportProcess.class);

	/** Name of the root element of a version 4 export file. */
	public static final String ROOT_ELEMENT = "ContentExport";

	/** Major version of the export file format written here. */
	public static final int EXPORT_VERSION = 4;

	/** Release of the application the export files of this server are written by. */
	public static final String APP_VERSION = "7.2";

	/** Relationship rows a view and its elements are made of (joins, filters, keys, procedure parameters). */
	static final String[] RELATIONSHIP_TYPES = { "INNERJOIN", "OUTERJOIN", "CROSSJOIN", "FILTER", "DYNAMICFILTER", "INCREMENTKEY",
			"PARAMETER_BOOLEAN", "PARAMETER_DATE", "PARAMETER_INTEGER", "PARAMETER_NUMERIC", "PARAMETER_TEXT", "PARAMETER_TIMESTAMP", "RETURN" };

	/** Filters that belong to a report definition (broadcast filters and alerts are left out). */
	static final String[] REPORT_FILTER_CODES = { "FILTER", "GROUP", "PARAMETERFILTER", "DASHBOARD", "MINUSFILTER", "INTERSECTFILTER" };

	/**
	 * The XStream set up for the export beans: one alias per kind of item, and every type of the
	 * application's own packages allowed when reading.
	 */
	static XStream createXStream() {
		XStream xs = new XStream();
		// The allow-list governs only XML that this XStream reads back; writing does not consult
		// it.
		xs.allowTypesByWildcard(new String[] { "com.brinorix.**" });
		// Each alias names an item's element; for example, a SourceExportBeanV4 is written as
		// <Source>. Types without an alias are written under their full class names.
		xs.alias("Source", SourceExportBeanV4.class);
		xs.alias("View", ViewExportBeanV4.class);
		xs.alias("Category", CategoryExportBeanV4.class);
		xs.alias("SubCategory", SubCategoryExportBeanV4.class);
		xs.alias("Report", ReportExportBeanV4.class);
		xs.alias("Dashboard", DashboardExportBeanV4.class);
		xs.alias("Storyboard", StoryboardExportBeanV4.class);
		xs.alias("Theme", ThemeExportBeanV4.class);
		xs.alias("Image", ImageExportBeanV4.class);
		xs.alias("BinaryGeoPack", BinaryGeoPackExportBean.class);
		return xs;
	}

	/**
	 * Builds the export file of the items chosen on the form (form.getExportItems(), each
	 * "TYPE|id|..." as the export wizard and the web service name them) into the buffer.
	 *
	 * @return null when done, else the errors
	 */
	public static ActionErrors exportAdminItems(DBAction action, MIForm form, StringBuffer buffer, SessionBean sb) {
		boolean ownAction = action == null;
		logger.debug("Entering exportAdminItems()");
		try {
			if (ownAction) {
				action = new DBAction();
			}
			// The organisation on the form wins; without one, the session's person search
			// organisation is used.
			Integer ipOrg = form.getIpOrg() != null ? form.getIpOrg() : sb.getPersonSearchIpOrg();
			ArrayList<Object> items = new ArrayList<Object>();
			Set<String> exported = new HashSet<String>();
			for (String exportItem : form.getExportItems()) {
				if (exportItem == null) {
					continue;
				}
				// The -1 limit keeps trailing empty parts, so "REPORT|42|" splits into three
				// parts. Only the first two parts are used.
				String[] parts = exportItem.split("\\|", -1);
				// An item is exported once, however often it was chosen.
				if (parts.length < 2 || !exported.add(parts[0] + "|" + parts[1])) {
					continue;
				}
				// A key that is not a number, for a type that needs one, throws
				// NumberFormatException. The generic catch turns it into error.process and the
				// whole export fails.
				Object bean = exportItem(action, ipOrg, parts[0], parts[1], sb);
				if (bean != null) {
					items.add(bean);
				} else {
					// Unknown types and items no longer present only log a warning; the export
					// goes on.
					logger.warn("Nothing to export for " + exportItem);
				}
			}
			// Writing happens only after every item is read, so a failure part way leaves the
			// buffer untouched.
			writeExportFile(items, buffer);
		} catch (ActionErrorsException e) {
			// Errors raised by an exporter, such as a view or theme that fails to load, are
			// returned as they are. Any other exception becomes error.process.
			return e.getErrors();
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
			return errors;
		} finally {
			if (ownAction) {
				DBAction.safeDisconnect(action, logger);
			}
		}
		logger.debug("exportAdminItems() completed successfully");
		return null;
	}

	/**
	 * @return the export bean of one item, or null when the type is unknown or the item is gone
	 */
	private static Object exportItem(DBAction action, Integer ipOrg, String type, String key, SessionBean sb) throws Exception {
		if ("SOURCE".equals(type)) {
			return exportSource(action, Integer.valueOf(key));
		} else if ("VIEW".equals(type)) {
			// exportView throws on a missing view. Checking first makes a deleted view a skipped
			// item instead of a failed export.
			if (new ReportViewManager().selectReportView(action, Integer.valueOf(key)) == null) {
				return null;
			}
			// A chosen view goes without its access rows but with its view-level filters.
			return exportView(action, ipOrg, Integer.valueOf(key), sb, false, true);
		} else if ("CATEGORY".equals(type)) {
			// Category and sub-category keys are codes, not ids.
			return exportCategory(action, ipOrg, key);
		} else if ("SUBCATEGORY".equals(type)) {
			return exportSubCategory(action, ipOrg, key);
		} else if ("REPORT".equals(type)) {
			return exportReport(action, ipOrg, Integer.valueOf(key), sb);
		} else if ("DASHBOARDTAB".equals(type)) {
			// The key of a DASHBOARDTAB is a report group id.
			return exportDashboard(action, Integer.valueOf(key));
		} else if ("STORYBOARD".equals(type)) {
			return exportStoryboard(action, ipOrg, Integer.valueOf(key));
		} else if ("THEME".equals(type)) {
			return exportTheme(action, Integer.valueOf(key), sb);
		} else if ("IMAGE".equals(type) || "MAP".equals(type)) {
			// Images and maps share one exporter and one bean type.
			return exportImage(action, Integer.valueOf(key));
		} else if ("GEOPACK".equals(type)) {
			// The key of a geo pack is its UUID.
			return exportGeoPack(action, key);
		}
		return null;
	}

	/**
	 * Writes the export file: the XML declaration, the root element with the format version
	 * (version, subVersion) and the application release (appVersion), and one element per item.
	 */
	static void writeExportFile(List<Object> items, StringBuffer buffer) {
		XStream xs = createXStream();
		buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		buffer.append('<').append(ROOT_ELEMENT);
		// For example, the root reads <ContentExport version="4" subVersion="…" appVersion="7.2">.
		// The sub-version comes from ImportUtilV4.
		buffer.append(" version=\"").append(EXPORT_VERSION).append('"');
		buffer.append(" subVersion=\"").append(ImportUtilV4.IMPORT_FILE_SUB_VERSION).append('"');
		buffer.append(" appVersion=\"").append(APP_VERSION).append('"');
		buffer.append(">\n");
		for (Object item : items) {
			// Each bean is serialised on its own. XStream adds no XML declaration, so the single
			// one above stays the only one.
			buffer.append(xs.toXML(item)).append('\n');
		}
		buffer.append("</").append(ROOT_ELEMENT).append(">\n");
	}

	/**
	 * A data source with its parameters; the password is exported as stored (encrypted).
	 */
	static SourceExportBeanV4 exportSource(DBAction action, Integer sourceId) throws Exception {
		ReportViewSourceBean rvsb = new ReportViewSourceManager().selectReportViewSource(action, sourceId);
		if (rvsb == null) {
			return null;
		}
		SourceExportBeanV4 bean = new SourceExportBeanV4();
		bean.setId(sourceId.intValue());
		bean.setSourceName(rvsb.getSourceName());
		bean.setSourceDescription(rvsb.getSourceDescription());
		bean.setConnectionMethodCode(rvsb.getConnectionMethodCode());
		bean.setConnectionDriver(rvsb.getConnectionDriver());
		bean.setDatabasePath(rvsb.getDatabasePath());
		bean.setDatabaseTypeCode(rvsb.getDatabaseTypeCode());
		bean.setDatabaseURL(rvsb.getDatabaseURL());
		bean.setUserName(rvsb.getUserName());
		bean.setPassword(rvsb.getPassword());

		// The parameters are written twice: as key and value pairs in the export bean, and as the
		// parameter list of the source bean itself.
		ArrayList<ReportViewSourceParameterBean> parameters = new ReportViewSourceParameterManager().selectReportViewSourceParameters(action, sourceId);
		for (ReportViewSourceParameterBean parameter : parameters) {
			SourceParameterExportBeanV4 pb = new SourceParameterExportBeanV4();
			pb.setParameterKey(parameter.getParameterKey());
			pb.setParameterValue(parameter.getParameterValue());
			bean.getSourceParameterList().add(pb);
		}
		rvsb.setParameterList(parameters);
		// Connection metadata is cleared so it is not serialised with the source bean.
		rvsb.setConnectionMetaData(null);
		bean.setSource(rvsb);
		return bean;
	}

	/**
	 * A view with its elements (tables and virtual tables), their SQL, field templates,
	 * relationships, the field parameters and converters and the translations of the view.
	 *
	 * @param includeAccess whether the access rows of the view (REPORTVIEW) go with it
	 * @param includeViewLevelFilters whether the filters of the view-level filter groups go with it
	 */
	public static ViewExportBeanV4 exportView(DBAction action, Integer ipOrg, Integer viewId, SessionBean sb, boolean includeAccess,
			boolean includeViewLevelFilters) throws Exception {
		boolean ownAction = action == null;
		try {
			if (ownAction) {
				action = new DBAction();
			}
			ReportViewManager rvm = new ReportViewManager();
			ReportViewRltshpManager rvrm = new ReportViewRltshpManager();
			ReportFieldTemplateManager rftm = new ReportFieldTemplateManager();

			ReportViewBean view = rvm.selectReportView(action, viewId);
			if (view == null) {
				// Unlike most exporters here, a missing view is an error, not a null bean.
				throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
			}
			ViewExportBeanV4 bean = new ViewExportBeanV4();
			bean.setId(viewId.intValue());
			bean.setView(view);
			bean.setViewDescription(view.getViewDescription());
			bean.setBusinessDescription(view.getBusinessDescription());
			bean.setPublishUUID(view.getPublishUUID());
			// The source's id is written, with its name when the source still exists.
			if (view.getSourceId() != null) {
				bean.setSourceId(view.getSourceId().intValue());
				ReportViewSourceBean source = new ReportViewSourceManager().selectReportViewSource(action, view.getSourceId());
				if (source != null) {
					bean.setSourceName(source.getSourceName());
				}
			}
			// True when the view has at least one CACHED child view.
			bean.setCached(!rvm.selectChildViews(action, viewId, "CACHED").isEmpty());
			if (hasSQLDocument(view)) {
				// SQL is read only for views with an SQL document id other than null or
				// Const.ZERO.
				bean.setViewSQL(MIViewProcess.loadViewSQL(action, view));
			}

			ArrayList<Integer> viewIds = new ArrayList<Integer>();
			viewIds.add(viewId);
			// The elements are the CHILDELEMENT and VIRTUAL children. Their ids join viewIds, so
			// templates and relationships are read for the view and every element.
			ArrayList<ReportViewBean> elements = rvm.selectChildViews(action, viewId, "CHILDELEMENT");
			elements.addAll(rvm.selectChildViews(action, viewId, "VIRTUAL"));
			for (ReportViewBean element : elements) {
				bean.getElements().add(element);
				viewIds.add(element.getViewId());
				if (hasSQLDocument(element)) {
					bean.getElementSQL().put(element.getViewId(), MIViewProcess.loadViewSQL(action, element));
				}
			}

			// Ids of templates that head view-level filter groups, whose filters are read below.
			Set<Integer> groupIds = new HashSet<Integer>();
			for (Integer id : viewIds) {
				for (ReportFieldTemplateBean template : rftm.selectReportFieldTemplates(action, id, null, false).values()) {
					// Calculated fields of reports travel with their reports.
					if (template.getAssociatedReportId() != null && !Const.ZERO.equals(template.getAssociatedReportId())) {
						continue;
					}
					bean.getFieldTemplates().add(template);
					// Only templates the export keeps are tested, so a report-owned template never
					// adds a group.
					if (ViewLevelFilterGroupBean.isViewLevelFilterGroupTemplate(template)) {
						groupIds.add(template.getFieldTemplateId());
					}
				}
				// Only the relationship types in RELATIONSHIP_TYPES are written.
				bean.getRelationships().addAll(rvrm.selectReportViewRltshps(action, id, RELATIONSHIP_TYPES));
			}

			for (ReportFieldParameterBean parameter : new ReportFieldParameterManager().selectReportFieldParameters(action, viewId)) {
				// Parameters and converters are read by view, and only those bound to no report
				// (null or Const.ZERO report id) stay here. The ones bound to a report go with
				// exportReport.
				if (parameter.getReportId() == null || Const.ZERO.equals(parameter.getReportId())) {
					bean.getFieldParameters().add(parameter);
				}
			}
			for (ReportFieldConverterBean converter : new ReportFieldConverterManager().selectReportFieldConverters(action, viewId)) {
				if (converter.getReportId() == null || Const.ZERO.equals(converter.getReportId())) {
					bean.getFieldConverters().add(converter);
				}
			}
			if (includeAccess) {
				bean.getAccessLevels().addAll(new AccessLevelManager().selectAccessLevels(action, viewId, "REPORTVIEW"));
			}
			if (view.getPublishUUID() != null) {
				// Each translation of the view's publish UUID is copied field by field into its
				// own export bean.
				for (TranslationBean translation : new TranslationManager().selectTranslations(action, view.getPublishUUID(), null)) {
					TranslationExportBeanV4 tb = new TranslationExportBeanV4();
					tb.setTextType(translation.getTextType());
					tb.setUUID(translation.getUUID());
					tb.setReportUUID(translation.getReportUUID());
					tb.setLanguageCode(translation.getLanguageCode());
					tb.setGroupNumber(translation.getGroupNumber());
					tb.setFilterId(translation.getFilterId());
					tb.setParameterId(translation.getParameterId());
					tb.setFieldId(translation.getFieldId());
					tb.setFieldTemplateId(translation.getFieldTemplateId());
					tb.setCategoryCode(translation.getCategoryCode());
					tb.setSubCategoryCode(translation.getSubCategoryCode());
					tb.setIpOrg(translation.getIpOrg());
					tb.setTranslatedText(translation.getTranslatedText());
					bean.getTranslations().add(tb);
				}
			}
			// Skipped when the caller excludes view-level filters or the view has no filter-group
			// template.
			if (includeViewLevelFilters && !groupIds.isEmpty()) {
				Map<Integer, ReportFilterBean> filters = new ReportFilterManager().selectViewLevelFilterTemplates(action, groupIds);
				// The formats of all group filters are read in one call, keyed by filter id. A
				// filter with no entry in that map is written without formats.
				Map<Integer, List<ReportFormatBean>> formats = new ReportFormatManager().selectFilterFormats(action, new ArrayList<Integer>(filters.keySet()));
				for (ReportFilterBean filter : filters.values()) {
					ReportFilterExportBeanV4 fb = new ReportFilterExportBeanV4();
					fb.setId(filter.getFilterId().intValue());
					fb.setFilter(filter);
					if (formats.get(filter.getFilterId()) != null) {
						fb.getFormats().addAll(formats.get(filter.getFilterId()));
					}
					bean.getViewLevelFilters().add(fb);
				}
			}
			return bean;
		} finally {
			// Closed only when this call opened it, so a caller's connection stays open.
			if (ownAction) {
				DBAction.safeDisconnect(action, logger);
			}
		}
	}

	private static boolean hasSQLDocument(ReportViewBean view) {
		return view.getSQLDocumentId() != null && !Const.ZERO.equals(view.getSQLDocumentId());
	}

	/**
	 * A report category (its INDEX content row and description).
	 */
	static CategoryExportBeanV4 exportCategory(DBAction action, Integer ipOrg, String categoryCode) throws Exception {
		// Only the INDEX row, which is the category's own content row, is read.
		ContentManagementBean cmb = new ContentManagementManager().selectContentManagement(action, ipOrg, "REPORT", categoryCode, "INDEX");
		CategoryExportBeanV4 bean = new CategoryExportBeanV4();
		// The id is 0 when the category has no content row.
		bean.setId(categoryId(cmb));
		bean.setCategoryCode(categoryCode);
		bean.setCategoryUUID(cmb != null ? cmb.getContentUUID() : null);
		// Both descriptions come from the organisation's RPTCATEGORY reference codes, so the long
		// description equals the short one.
		bean.setShortDescription(OrgCache.getInstance().getOrgRefCodeDesc(ipOrg, "RPTCATEGORY", categoryCode));
		bean.setLongDescription(bean.getShortDescription());
		if (cmb == null) {
			// The content row carries the codes the import maps by.
			cmb = new ContentManagementBean();
			cmb.setContentEntityCode("REPORT");
			cmb.setContentTypeCode(categoryCode);
			cmb.setContentCode("INDEX");
		}
		bean.setContentManagement(cmb);
		return bean;
	}

	/**
	 * A report sub-category, with the description of its parent category.
	 */
	static SubCategoryExportBeanV4 exportSubCategory(DBAction action, Integer ipOrg, String subCategoryCode) throws Exception {
		OrgCache oc = OrgCache.getInstance();
		// The parent category is found through the PRIMARY hierarchy from RPTSUBCATEGORY up to
		// RPTCATEGORY.
		String categoryCode = oc.getParent(ipOrg, "PRIMARY", "RPTCATEGORY", "RPTSUBCATEGORY", subCategoryCode);
		ContentManagementManager cmm = new ContentManagementManager();
		ContentManagementBean cmb = cmm.selectContentManagement(action, ipOrg, "REPORT", categoryCode, subCategoryCode);
		SubCategoryExportBeanV4 bean = new SubCategoryExportBeanV4();
		bean.setId(categoryId(cmb));
		bean.setCategoryUUID(cmb != null ? cmb.getContentUUID() : null);
		bean.setShortDescription(oc.getOrgRefCodeDesc(ipOrg, "RPTSUBCATEGORY", subCategoryCode));
		bean.setLongDescription(bean.getShortDescription());
		// The parent id is the id of the parent category's INDEX row, or 0 when it has none.
		bean.setParentId(categoryId(cmm.selectContentManagement(action, ipOrg, "REPORT", categoryCode, "INDEX")));
		bean.setParentDescription(oc.getOrgRefCodeDesc(ipOrg, "RPTCATEGORY", categoryCode));
		if (cmb == null) {
			// The content row carries the codes the import maps by.
			cmb = new ContentManagementBean();
			cmb.setContentEntityCode("REPORT");
			cmb.setContentTypeCode(categoryCode);
			cmb.setContentCode(subCategoryCode);
		}
		bean.setContentManagement(cmb);
		return bean;
	}

	private static int categoryId(ContentManagementBean cmb) {
		// 0 stands for no row. A null bean, or a row with a null id, both give 0.
		return cmb != null && cmb.getContentManagementId() != null ? cmb.getContentManagementId().intValue() : 0;
	}

	/**
	 * A report with its definition, the names of the source, view and categories it uses, its
	 * sub-queries, its document and, for SQL and MDX reports, the view it owns.
	 */
	static ReportExportBeanV4 exportReport(DBAction action, Integer ipOrg, Integer reportId, SessionBean sb) throws Exception {
		ReportHeaderBean rhb = new ReportHeaderManager().selectReportHeader(action, reportId);
		if (rhb == null) {
			return null;
		}
		ReportExportBeanV4 bean = new ReportExportBeanV4();
		bean.setId(reportId.intValue());
		bean.setReportName(rhb.getReportName());
		bean.setReportDescription(rhb.getReportDescription());
		bean.setPublishUUID(rhb.getPublishUUID());
		// Empty rather than null, since XStream writes no element for a null field.
		bean.setActionFamilyCode(rhb.getActionFamilyCode() == null ? "" : rhb.getActionFamilyCode());
		// Also sets the bean's view id, 0 when the report has none, which the embedded-view test
		// below reads.
		describeSourceAndView(action, rhb, bean, null);

		ContentManagementManager cmm = new ContentManagementManager();
		OrgCache oc = OrgCache.getInstance();
		// Looked up in the report's own organisation, not in ipOrg.
		bean.setCategoryId(categoryId(cmm.selectContentManagement(action, rhb.getIpOrg(), "REPORT", rhb.getCategoryCode(), "INDEX")));
		bean.setCategoryDescription(oc.getOrgRefCodeDesc(rhb.getIpOrg(), "RPTCATEGORY", rhb.getCategoryCode()));
		bean.setSubCategoryId(categoryId(cmm.selectContentManagement(action, rhb.getIpOrg(), "REPORT", rhb.getCategoryCode(), rhb.getSubCategoryCode())));
		bean.setSubCategoryDescription(oc.getOrgRefCodeDesc(rhb.getIpOrg(), "RPTSUBCATEGORY", rhb.getSubCategoryCode()));

		// Content tags are not carried by the export.
		rhb.setTags(null);
		bean.setReportHeader(rhb);
		if (("SQL".equals(rhb.getActionFamilyCode()) || "MDX".equals(rhb.getActionFamilyCode())) && bean.getViewId() != 0) {
			// The owned view goes without access rows or view-level filters.
			bean.setEmbeddedView(exportView(action, ipOrg, rhb.getViewId(), sb, false, false));
		}

		// The report's own templates within its view.
		bean.getFieldTemplates().addAll(new ReportFieldTemplateManager().selectReportFieldTemplates(action, reportId, rhb.getViewId()).values());
		bean.getFields().addAll(new ReportFieldManager().selectReportFields(action, reportId));
		bean.getFilterList().addAll(exportFilters(action, reportId));
		bean.getFormats().addAll(exportFormats(action, reportId));
		// View templates the report refers to but does not own.
		bean.getViewFieldTemplates().addAll(usedViewTemplates(action, bean.getFieldTemplates(), bean.getFields(), bean.getFilterList()));

		ChartFieldManager cfm = new ChartFieldManager();
		for (ChartBean chart : new ChartManager().selectChartsForReport(action, reportId)) {
			bean.getCharts().add(chart);
			bean.getChartFields().addAll(cfm.selectChartFieldsForChart(action, chart.getChartId()));
		}
		bean.getTextLayouts().addAll(new ReportTextLayoutManager().selectReportTextLayouts(action, reportId));

		ReportAssociateFieldManager rafm = new ReportAssociateFieldManager();
		for (ReportAssociateBean associate : new ReportAssociateManager().selectReportAssociates(action, reportId)) {
			// Broadcast links belong to the broadcasts, which are not exported.
			if (associate.getBroadcastId() != null && !Const.ZERO.equals(associate.getBroadcastId())) {
				continue;
			}
			// Each associate carries its field links inside it.
			associate.setReportAssociateFields(rafm.selectFieldsByAssociation(action, associate.getAssociationId()));
			bean.getAssociates().add(associate);
		}

		// Read by view and report, but only the rows bound to this report are kept.
		for (ReportFieldParameterBean parameter : new ReportFieldParameterManager().selectReportFieldParameters(action, rhb.getViewId(), reportId)) {
			if (reportId.equals(parameter.getReportId())) {
				bean.getFieldParameters().add(parameter);
			}
		}
		for (ReportFieldConverterBean converter : new ReportFieldConverterManager().selectReportFieldConverters(action, rhb.getViewId(), reportId)) {
			if (reportId.equals(converter.getReportId())) {
				bean.getFieldConverters().add(converter);
			}
		}

		// The sub-queries are the reports linked as SUBQUERY; they go with the report.
		Set<Integer> subQueryIds = new LinkedHashSet<Integer>();
		for (ReportAssociateBean associate : bean.getAssociates()) {
			if ("SUBQUERY".equals(associate.getRltshpTypeCode())) {
				subQueryIds.add(associate.getChildReportId());
			}
		}
		for (Integer subQueryId : subQueryIds) {
			ReportHeaderBean subQuery = new ReportHeaderManager().selectReportHeader(action, subQueryId);
			// A sub-query that is gone is skipped.
			if (subQuery == null) {
				continue;
			}
			SubReportExportBeanV4 sub = new SubReportExportBeanV4();
			// A sub-query gets its header, templates, fields, filters and formats. It gets no
			// charts, associates or document.
			describeSourceAndView(action, subQuery, null, sub);
			subQuery.setTags(null);
			sub.setReportHeader(subQuery);
			sub.getFieldTemplates().addAll(new ReportFieldTemplateManager().selectReportFieldTemplates(action, subQuery.getReportId(), subQuery.getViewId()).values());
			sub.getFields().addAll(new ReportFieldManager().selectReportFields(action, subQuery.getReportId()));
			sub.getFilterList().addAll(exportFilters(action, subQuery.getReportId()));
			sub.getFormats().addAll(exportFormats(action, subQuery.getReportId()));
			// The sub-query's view templates are added to the parent report's list, not to the
			// sub-query bean.
			bean.getViewFieldTemplates().addAll(usedViewTemplates(action, sub.getFieldTemplates(), sub.getFields(), sub.getFilterList()));
			bean.getSubQueryList().add(sub);
		}

		if (rhb.getXMLDocumentId() != null && !Const.ZERO.equals(rhb.getXMLDocumentId())) {
			// exportDocument gives null for a document that is missing or has no data.
			bean.setXmlDocument(exportDocument(action, rhb.getXMLDocumentId()));
		}
		return bean;
	}

	/**
	 * Fills the source and view names and ids of a report or of a sub-query (one of the two beans
	 * is given).
	 */
	private static void describeSourceAndView(DBAction action, ReportHeaderBean rhb, ReportExportBeanV4 report, SubReportExportBeanV4 sub)
			throws Exception {
		// A null id becomes 0. A name stays null when its id is 0 or its row is gone.
		int sourceId = rhb.getSourceId() == null ? 0 : rhb.getSourceId().intValue();
		int viewId = rhb.getViewId() == null ? 0 : rhb.getViewId().intValue();
		String sourceName = null;
		String viewDescription = null;
		if (sourceId != 0) {
			ReportViewSourceBean source = new ReportViewSourceManager().selectReportViewSource(action, rhb.getSourceId());
			sourceName = source != null ? source.getSourceName() : null;
		}
		if (viewId != 0) {
			ReportViewBean view = new ReportViewManager().selectReportView(action, rhb.getViewId());
			viewDescription = view != null ? view.getViewDescription() : null;
		}
		// With no report bean, sub must be non-null.
		if (report != null) {
			report.setSourceId(sourceId);
			report.setSourceName(sourceName);
			report.setViewId(viewId);
			report.setViewDescription(viewDescription);
		} else {
			sub.setSourceId(sourceId);
			sub.setSourceName(sourceName);
			sub.setViewId(viewId);
			sub.setViewDescription(viewDescription);
		}
	}

	private static ArrayList<ReportFilterExportBeanV4> exportFilters(DBAction action, Integer reportId) throws Exception {
		ArrayList<ReportFilterExportBeanV4> list = new ArrayList<ReportFilterExportBeanV4>();
		// Only filters whose codes are in REPORT_FILTER_CODES are exported.
		for (ReportFilterBean filter : new ReportFilterManager().selectFilterMap(action, reportId, REPORT_FILTER_CODES).values()) {
			ReportFilterExportBeanV4 fb = new ReportFilterExportBeanV4();
			fb.setId(filter.getFilterId().intValue());
			fb.setFilter(filter);
			list.add(fb);
		}
		return list;
	}

	private static ArrayList<ReportFormatBean> exportFormats(DBAction action, Integer reportId) throws Exception {
		ArrayList<ReportFormatBean> list = new ArrayList<ReportFormatBean>();
		for (ReportFormatBean format : new ReportFormatManager().selectReportFormats(action, reportId)) {
			// Only stored formats: the defaults the manager adds (still to be inserted) are left out.
			if (!format.isTransientBean() && format.getEBChangeStat() != EntityBean.EBC_INSERT) {
				list.add(format);
			}
		}
		return list;
	}

	/**
	 * The view field templates the fields and filters of a report refer to, so that an import
	 * onto another copy of the view can find the same fields there.
	 */
	private static List<ReportFieldTemplateBean> usedViewTemplates(DBAction action, List<ReportFieldTemplateBean> own, List<ReportFieldBean> fields,
			List<ReportFilterExportBeanV4> filters) throws Exception {
		// For example: fields on templates 10 and 11, a filter comparing 11 with 12, and 12 owned
		// by the report leave 10 and 11 to read.
		Set<Integer> ids = new HashSet<Integer>();
		for (ReportFieldBean field : fields) {
			ids.add(field.getFieldTemplateId());
		}
		for (ReportFilterExportBeanV4 filter : filters) {
			// Both sides of a filter count: the template it filters and the template it compares
			// against.
			ids.add(filter.getFilter().getFieldTemplateId());
			ids.add(filter.getFilter().getCompareTemplateId());
		}
		for (ReportFieldTemplateBean template : own) {
			ids.remove(template.getFieldTemplateId());
		}
		// Null and Const.ZERO mean no template and are never read.
		ids.remove(null);
		ids.remove(Const.ZERO);
		ArrayList<ReportFieldTemplateBean> used = new ArrayList<ReportFieldTemplateBean>();
		ReportFieldTemplateManager rftm = new ReportFieldTemplateManager();
		for (Integer id : ids) {
			ReportFieldTemplateBean template = rftm.selectReportFieldTemplate(action, id);
			// Ids with no stored template are dropped.
			if (template != null) {
				used.add(template);
			}
		}
		return used;
	}

	private static DocumentExportBeanV4 exportDocument(DBAction action, Integer documentId) {
		// Loaded with its data. A missing document, or one without Base64 data, gives no bean.
		DocumentItemDisplayBean document = DocDetailsProcess.loadDocument(action, documentId, true);
		if (document == null || document.getDocumentBase64Data() == null) {
			return null;
		}
		DocumentExportBeanV4 bean = new DocumentExportBeanV4();
		bean.setId(documentId.intValue());
		bean.setFileName(document.getFileName());
		bean.setMimeTypeCode(document.getMimeTypeCode());
		bean.setRevisionComments(document.getRevisionComments());
		bean.setBase64data(document.getDocumentBase64Data().toString());
		return bean;
	}

	/**
	 * A dashboard with the reports placed on it.
	 */
	static DashboardExportBeanV4 exportDashboard(DBAction action, Integer groupId) throws Exception {
		ReportGroupBean group = new ReportGroupManager().selectReportGroup(action, groupId);
		if (group == null) {
			return null;
		}
		DashboardExportBeanV4 bean = new DashboardExportBeanV4();
		bean.setId(groupId.intValue());
		bean.setShortDescription(group.getShortDescription());
		bean.setLongDescription(group.getLongDescription());
		bean.setPublishUUID(group.getPublishUUID());
		bean.setReportGroup(group);
		ReportHeaderManager rhm = new ReportHeaderManager();
		for (ReportGroupEntityBean entity : new ReportGroupEntityManager().selectReportGroupEntitys(action, groupId)) {
			// Only REPORT entries are exported, and reports that are gone are skipped.
			if (!"REPORT".equals(entity.getEntityTypeCode())) {
				continue;
			}
			ReportHeaderBean rhb = rhm.selectReportHeader(action, entity.getEntityId());
			if (rhb == null) {
				continue;
			}
			DashboardReportExportBeanV4 rb = new DashboardReportExportBeanV4();
			rb.setReportId(entity.getEntityId().intValue());
			rb.setReportName(rhb.getReportName());
			rb.setEntity(entity);
			bean.getEntityList().add(rb);
		}
		return bean;
	}

	/**
	 * A storyboard (its open version, else its draft) with its slides, their components and
	 * properties.
	 */
	static StoryboardExportBeanV4 exportStoryboard(DBAction action, Integer ipOrg, Integer storyboardId) throws Exception {
		StoryboardManager sbm = new StoryboardManager();
		// The OPEN version is preferred; the DRAFT version is used only when there is no OPEN one.
		StoryboardBean storyboard = sbm.selectStoryboardLatestInternal(action, storyboardId, ipOrg, "OPEN");
		if (storyboard == null) {
			storyboard = sbm.selectStoryboardLatestInternal(action, storyboardId, ipOrg, "DRAFT");
		}
		if (storyboard == null) {
			return null;
		}
		StoryboardExportBeanV4 bean = new StoryboardExportBeanV4();
		bean.setId(storyboardId.intValue());
		bean.setStoryboard(storyboard);

		SlideComponentManager scm = new SlideComponentManager();
		SlidePropertyManager spm = new SlidePropertyManager();
		// All slides and properties are read for the version chosen above.
		Integer versionId = storyboard.getVersionId();
		// Properties are read by level (slide, section, component, linked filter); a row read
		// twice is kept once.
		Map<String, SlidePropertyBean> properties = new LinkedHashMap<String, SlidePropertyBean>();
		for (SlideBean slide : new SlideManager().selectSlides(action, versionId)) {
			bean.getSlides().add(slide);
			addProperties(properties, spm.selectSlidePropertiesSlide(action, versionId, slide.getSlideId(), null));
			addProperties(properties, spm.selectSlidePropertiesSection(action, versionId, slide.getSlideId(), null));
			for (SlideComponentBean component : scm.selectSlideComponents(action, slide.getSlideId(), false, null)) {
				bean.getComponents().add(component);
				addProperties(properties, spm.selectSlidePropertiesComponent(action, versionId, slide.getSlideId(), component.getComponentTypeCode(),
						component.getComponentId(), null));
			}
		}
		// Link properties are read once for the whole version, after the slides.
		addProperties(properties, spm.selectSlidePropertiesLink(action, versionId, null));
		bean.getProperties().addAll(properties.values());
		return bean;
	}

	private static void addProperties(Map<String, SlidePropertyBean> properties, List<SlidePropertyBean> list) {
		for (SlidePropertyBean property : list) {
			// The key is slide, level type, level id and format key. A repeat replaces the stored
			// value but keeps the first position, since LinkedHashMap keeps insertion order when a
			// key is put again.
			properties.put(property.getSlideId() + "|" + property.getFormatLevelType() + "|" + property.getFormatLevelId() + "|" + property.getFormatKey(),
					property);
		}
	}

	/**
	 * A storyboard theme with its properties and its sections (each with its properties).
	 */
	public static ThemeExportBeanV4 exportTheme(DBAction action, Integer themeId, SessionBean sb) throws Exception {
		boolean ownAction = action == null;
		try {
			if (ownAction) {
				action = new DBAction();
			}
			StoryboardThemeManager stm = new StoryboardThemeManager();
			StoryboardThemeBean theme = stm.selectTheme(action, themeId);
			if (theme == null) {
				// A missing theme is an error, not a null bean.
				throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
			}
			ThemeExportBeanV4 bean = themeBean(action, theme);
			for (StoryboardThemeBean section : stm.selectSectionsForThemeId(action, themeId)) {
				// Each section is exported the same way as the theme, with its own properties.
				bean.getSections().add(themeBean(action, section));
			}
			return bean;
		} finally {
			if (ownAction) {
				DBAction.safeDisconnect(action, logger);
			}
		}
	}

	private static ThemeExportBeanV4 themeBean(DBAction action, StoryboardThemeBean theme) throws Exception {
		ThemeExportBeanV4 bean = new ThemeExportBeanV4();
		bean.setId(theme.getThemeId().intValue());
		bean.setThemeName(theme.getThemeName());
		bean.getProperties().addAll(new StoryboardThemePropertyManager().loadPropertiesForTheme(action, theme.getThemeId()));
		// Properties travel in the export bean's list. Clearing them and the nested theme beans
		// keeps the theme element from carrying them as well.
		theme.setProperties(null);
		theme.setThemeBeans(null);
		bean.setTheme(theme);
		return bean;
	}

	/**
	 * An image or map with its data and layers; thumbnails are made again on import.
	 */
	static ImageExportBeanV4 exportImage(DBAction action, Integer imageId) throws Exception {
		ReportImageItemBean image = MIImageProcess.loadImage(action, imageId, true);
		if (image == null) {
			return null;
		}
		// Thumbnails are cleared on the image and on each of its layers.
		image.setThumbnails(null);
		for (ReportImageItemBean layer : image.getImageLayers()) {
			layer.setThumbnails(null);
		}
		ImageExportBeanV4 bean = new ImageExportBeanV4();
		bean.setId(imageId.intValue());
		bean.setImageName(image.getImageName());
		bean.setImageDescription(image.getImageDescription());
		bean.setImageTypeCode(image.getImageTypeCode());
		bean.setImageUUID(image.getImageUUID());
		bean.setIpOrg(image.getIpOrg());
		bean.setImage(image);
		return bean;
	}

	/**
	 * A geo pack in the binary pack format: the pack, then each level followed by its entities
	 * and aliases, then each demographic with its values and translations.
	 */
	static BinaryGeoPackExportBean exportGeoPack(DBAction action, String packUUID) throws Exception {
		GeoPackBean packBean = GeoPackProcess.getGeoPack(action, packUUID);
		// The export is built only when the pack exists, so packBean is non-null whenever pack is.
		GeoPackExportBean pack = packBean == null ? null : GeoPackProcess.constructPackExport(action, packUUID);
		if (pack == null) {
			return null;
		}
		// A separate XStream, with aliases for the geo pack types only.
		XStream xs = new XStream();
		xs.alias("EntityAlias", GeoPackEntityAliasExportBean.class);
		xs.alias("GeoPack", GeoPackExportBean.class);
		xs.alias("LevelEntityAliasCode", GeoPackLevelEntityAliasCodeExportBean.class);
		xs.alias("LevelEntity", GeoPackLevelEntityExportBean.class);
		xs.alias("LevelEntityGeometry", GeoPackLevelEntityGeometryExportBean.class);
		xs.alias("Level", GeoPackLevelExportBean.class);
		xs.alias("Demographic", GeoPackDemographicExportBean.class);
		xs.alias("DemographicValue", GeoPackDemographicValueExportBean.class);
		xs.alias("DemographicTranslation", GeoPackDemographicTranslationExportBean.class);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		List<GeoPackLevelExportBean> levels = pack.getLevels();
		List<GeoPackDemographicExportBean> demographics = pack.getDemographics();
		// The lists are detached so the pack entry holds only the pack's own fields. Levels and
		// demographics follow as entries of their own.
		pack.setLevels(new ArrayList<GeoPackLevelExportBean>());
		pack.setDemographics(new ArrayList<GeoPackDemographicExportBean>());
		writeEntry(out, xs, GeoPackBinaryReader.ReadType.GEOPACK, pack);
		for (GeoPackLevelExportBean level : levels) {
			List<GeoPackLevelEntityExportBean> entities = level.getEntities();
			List<GeoPackEntityAliasExportBean> aliases = level.getAliases();
			// Each level is written without its entities and aliases, which follow it as separate
			// entries in that order.
			level.setEntities(new ArrayList<GeoPackLevelEntityExportBean>());
			level.setAliases(new ArrayList<GeoPackEntityAliasExportBean>());
			writeEntry(out, xs, GeoPackBinaryReader.ReadType.GEOPACKLEVEL, level);
			for (GeoPackLevelEntityExportBean entity : entities) {
				writeEntry(out, xs, GeoPackBinaryReader.ReadType.GEOPACKLEVELENTITY, entity);
			}
			for (GeoPackEntityAliasExportBean alias : aliases) {
				writeEntry(out, xs, GeoPackBinaryReader.ReadType.GEOPACKENTITYALIAS, alias);
			}
		}
		for (GeoPackDemographicExportBean demographic : demographics) {
			writeEntry(out, xs, GeoPackBinaryReader.ReadType.GEOPACKDEMOGRAPHIC, demographic);
		}

		BinaryGeoPackExportBean bean = new BinaryGeoPackExportBean();
		bean.setPackUUID(packUUID);
		bean.setPackName(packBean.getPackName());
		// The whole binary stream is carried in the XML as one Base64 string.
		bean.setData(Base64.encodeBytes(out.toByteArray()));
		return bean;
	}

	/**
	 * One entry of a binary pack: the type byte, the length of the content (four bytes,
	 * big-endian) and the content, the entry as UTF-8 XML.
	 */
	private static void writeEntry(ByteArrayOutputStream out, XStream xs, GeoPackBinaryReader.ReadType type, Object entity) throws Exception {
		byte[] content = xs.toXML(entity).getBytes("UTF-8");
		// Only the low eight bits of the type code are written.
		out.write(type.getCode());
		// The four bytes run from most significant to least. For example, 300 bytes of content
		// give 0x00 0x00 0x01 0x2C.
		out.write((content.length >>> 24) & 0xFF);
		out.write((content.length >>> 16) & 0xFF);
		out.write((content.length >>> 8) & 0xFF);
		out.write(content.length & 0xFF);
		out.write(content);
	}
}
