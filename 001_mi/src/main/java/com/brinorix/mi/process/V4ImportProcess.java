/*
 * Imports the items of a version 4 export file into the database as new or replacing rows, in
 * three stages. parseImportFile reads the XML into an ordered list held by an ImportUtilV4.
 * validateImport checks that list against the chosen options. importAdminItems then writes each
 * item. ImportUtilV4 carries the shared state: one map per kind of content (source, view,
 * category, field template, filter, report, chart, chart field, image, theme, dashboard,
 * storyboard) from exported id to new id. Each importer fills its map and later importers read it,
 * so items must be imported in the order parseImportFile sorts them into. Links between reports
 * and report formats can point at any report, so they wait for a second pass once every report has
 * its id.
 */
package com.brinorix.mi.process;

import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.content.data.DocumentItemBean;
import com.brinorix.content.data.DocumentRevisionBean;
import com.brinorix.content.manager.ContentManagementManager;
import com.brinorix.content.manager.DocumentDataManager;
import com.brinorix.content.manager.DocumentItemManager;
import com.brinorix.content.manager.DocumentRevisionManager;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.EntityBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.ip.process.LogonProcess;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.SeqManager;
import com.brinorix.manager.TaskScheduleManager;
import com.brinorix.mi.data.ChartBean;
import com.brinorix.mi.data.ChartFieldBean;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportAssociateFieldBean;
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
import com.brinorix.mi.data.ReportTextLayoutBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewRltshpBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportViewSourceParameterBean;
import com.brinorix.mi.data.SlideBean;
import com.brinorix.mi.data.SlideComponentBean;
import com.brinorix.mi.data.SlidePropertyBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.data.StoryboardThemeBean;
import com.brinorix.mi.data.StoryboardThemePropertyBean;
import com.brinorix.mi.geopack.GeoPackBinaryReader;
import com.brinorix.mi.interfaces.UserInputParameters;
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
import com.brinorix.mi.util.ContentManagementCache;
import com.brinorix.mi.util.ImportUtil;
import com.brinorix.mi.util.ViewCache;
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
import com.brinorix.mi.xml.v4.StoryboardExportBeanV4;
import com.brinorix.mi.xml.v4.SubCategoryExportBeanV4;
import com.brinorix.mi.xml.v4.SubReportExportBeanV4;
import com.brinorix.mi.xml.v4.ThemeExportBeanV4;
import com.brinorix.mi.xml.v4.ViewExportBeanV4;
import com.brinorix.pool.DBType;
import com.brinorix.pool.JDBCMetaData;
import com.brinorix.process.OrgRefCodeProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Base64;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.ObjectByReference;
import com.brinorix.util.OrgCache;
import com.brinorix.util.XMLUtil;
import com.brinorix.util.i4DateTime;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomReader;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a version 4 export file and imports its items. Each item is imported with the options
 * chosen for it on the ImportUtilV4 (skip, add, replace or match an existing item, the source,
 * view and categories it goes into); every row gets a new id, and the maps of the ImportUtilV4
 * record the exported ids against the new ones so that later items are linked to the imported
 * content. Option values that name existing content: SOURCE "SOURCE&lt;id&gt;", VIEW
 * "VIEW&lt;id&gt;", CATEGORY the category code, SUBCATEGORY "CAT&lt;code&gt;"; "IMP&lt;n&gt;" names
 * the item at position n of the import.
 */
public class V4ImportProcess {

	private static final Logger logger = Logger.getLogger(V4ImportProcess.class);

	/** Copies exported rows (see copy); set up on first use. */
	private static XStream copier = null;

	/** Image references in page headers and footers, e.g. {IMG::12}. */
	private static final Pattern IMAGE_TOKEN = Pattern.compile("\\{IMG::(\\d+)\\}");

	/** Format types whose value is the id of an image or map. */
	private static final String[] IMAGE_FORMAT_TYPES = { "CHARTBGIMG", "PLOTBGIMG", "CHARTBASEIMG", "FOREGROUNDLAYER", "MAPIMAGE" };

	/**
	 * Order in which the kinds of item are imported: what an item refers to comes before it. The
	 * kinds the content resources of the web service describe come first, so that an item's
	 * position is also its position among those resources.
	 */
	private static final Class<?>[] IMPORT_ORDER = { SourceExportBeanV4.class, ViewExportBeanV4.class, CategoryExportBeanV4.class,
			SubCategoryExportBeanV4.class, ImageExportBeanV4.class, ReportExportBeanV4.class, DashboardExportBeanV4.class, ThemeExportBeanV4.class,
			BinaryGeoPackExportBean.class, StoryboardExportBeanV4.class };

	// ------------------------------------------------------------------------------------------
	// Reading the file
	// ------------------------------------------------------------------------------------------

	/**
	 * Reads the items under the root element of a version 4 export file, in import order (sources,
	 * views, categories, sub-categories, images, reports, dashboards, themes, geo packs,
	 * storyboards; the file order within each kind).
	 */
	public static ImportUtilV4 parseImportFile(Element root) throws ActionErrorsException {
		try {
			// The XStream built by V4ExportProcess unmarshals each child element. An element it
			// cannot turn into an object throws, and the catch below reports that as the single
			// xmlformat error.
			XStream xs = V4ExportProcess.createXStream();
			ArrayList<Object> objects = new ArrayList<Object>();
			// Only element children are read; text and whitespace between elements are passed
			// over.
			for (Node node : XMLUtil.getChildren(root, Node.ELEMENT_NODE, null)) {
				objects.add(xs.unmarshal(new DomReader((Element) node)));
			}
			// A stable sort, so items of one kind keep the order of the file.
			Collections.sort(objects, new Comparator<Object>() {
				@Override
				public int compare(Object o1, Object o2) {
					return importRank(o1) - importRank(o2);
				}
			});
			ImportUtilV4 importUtil = new ImportUtilV4();
			importUtil.setImportObjects(objects);
			// A missing or non-numeric version attribute gives 0 through parseVersion rather than
			// failing the read.
			importUtil.setImportFileVersion(parseVersion(root.getAttribute("version")));
			importUtil.setImportFileSubVersion(parseVersion(root.getAttribute("subVersion")));
			return importUtil;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.import.xmlformat"), e);
		}
	}

	/**
	 * Linear scan that returns the first matching position. Example: a ViewExportBeanV4 gives 1
	 * and a StoryboardExportBeanV4 gives 9. An object of no listed class gives
	 * IMPORT_ORDER.length, so it sorts last.
	 */
	private static int importRank(Object o) {
		for (int i = 0; i < IMPORT_ORDER.length; i++) {
			if (IMPORT_ORDER[i].isInstance(o)) {
				return i;
			}
		}
		return IMPORT_ORDER.length;
	}

	/**
	 * Trims, then parses. Example: " 4 " gives 4. A null value (NullPointerException) or text such
	 * as "4a" is caught and gives 0.
	 */
	private static int parseVersion(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	// ------------------------------------------------------------------------------------------
	// Validation
	// ------------------------------------------------------------------------------------------

	/**
	 * Checks each item that is not skipped against its options: the connection of a source that
	 * is added (unless data source validation is switched off), and that the source, view,
	 * categories and reports an item refers to can be found. The errors, keyed "IMPORT" plus the
	 * item's position, go into returnData under ACTIONERRORS.
	 */
	public static void validateImport(DBAction dba, ImportUtilV4 importUtil, Map<String, Object> returnData) throws ActionErrorsException {
		logger.debug("Entering validateImport()");
		try {
			ActionErrors errors = new ActionErrors();
			for (int i = 0; i < importUtil.getImportObjects().size(); i++) {
				// Skipped items are not checked at all, so a skipped item never produces an error
				// even if its references are broken.
				if ("true".equals(importUtil.getOption(i, "SKIP"))) {
					continue;
				}
				Object obj = importUtil.getImportObject(i);
				// The same "IMPORT"+position key is used by the exceptions the import methods
				// throw. Example: the item at position 3 reports under "IMPORT3", so the form can
				// show the error beside that item.
				String key = "IMPORT" + i;
				if (obj instanceof SourceExportBeanV4) {
					// Only sources that will be written get a connection test: any source not
					// matched to, or replacing, an existing one named by EXISTING. Matched and
					// replaced sources keep the connection already on the server for validation
					// purposes.
					if (!importUtil.isSkipDataSourceValidation() && !isExistingChosen(importUtil, i)) {
						ReportViewSourceBean rvsb = new ReportViewSourceBean();
						ObjectByReference<JDBCMetaData> metaData = new ObjectByReference<JDBCMetaData>();
						// Parameters are not initialised here, so validation leaves the
						// SOURCEPARAMETER_ options as the user set them.
						populateSourceAndMetaData(importUtil, i, rvsb, metaData, false);
						Map<String, Object> result = new HashMap<String, Object>();
						// The test counts as failed when it returns errors or when it puts an
						// ERROR entry into the result map. Either case gives one connection error
						// for the item.
						ActionErrors testErrors = MIAdminProcess.testConnection(rvsb, metaData.value(), result, null, null, null, null);
						if (testErrors != null || result.get("ERROR") != null) {
							errors.add(key, new ActionError("error.reports.connection"));
						}
					}
				} else if (obj instanceof ViewExportBeanV4) {
					ViewExportBeanV4 ebv = (ViewExportBeanV4) obj;
					// A view matched or replaced by an existing one needs no source check.
					// Otherwise its SOURCE option must name an existing source ("SOURCE<id>"), or
					// the option or exported source id must lead to a source of the import that is
					// not skipped.
					if (!isExistingChosen(importUtil, i) && !canResolveSource(importUtil, importUtil.getOption(i, "SOURCE"), ebv.getSourceId())) {
						errors.add(key, new ActionError("error.reports.missing.field", ebv.getSourceName()));
					}
				} else if (obj instanceof SubCategoryExportBeanV4) {
					SubCategoryExportBeanV4 ebc = (SubCategoryExportBeanV4) obj;
					// A sub-category passes when it is matched or replaced, when a CATEGORY option
					// names the parent, or when its parent category is imported in this run.
					if (!isExistingChosen(importUtil, i) && importUtil.getOption(i, "CATEGORY") == null
							&& findImported(importUtil, CategoryExportBeanV4.class, ebc.getParentId()) < 0) {
						errors.add(key, new ActionError("error.reports.nocategory"));
					}
				} else if (obj instanceof ReportExportBeanV4) {
					validateReport(importUtil, i, (ReportExportBeanV4) obj, key, errors);
				} else if (obj instanceof DashboardExportBeanV4) {
					DashboardExportBeanV4 ebd = (DashboardExportBeanV4) obj;
					// Each dashboard entry must end on a report. An entry is fine when its ENTITY
					// sub-option skips it or names an EXISTING report; otherwise the report it was
					// exported with must be in the import and not skipped. Each missing report
					// adds one error naming it.
					for (int n = 0; n < ebd.getEntityList().size(); n++) {
						DashboardReportExportBeanV4 entity = ebd.getEntityList().get(n);
						if (!"true".equals(importUtil.getSubOption(i, "ENTITY", n, "SKIP")) && importUtil.getSubOption(i, "ENTITY", n, "EXISTING") == null
								&& findImported(importUtil, ReportExportBeanV4.class, entity.getReportId()) < 0) {
							errors.add(key, new ActionError("error.reports.missing.field", entity.getReportName()));
						}
					}
				}
			}
			if (!errors.isEmpty()) {
				returnData.put("ACTIONERRORS", errors);
			}
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"), e);
		}
		logger.debug("validateImport() completed successfully");
	}

	private static void validateReport(ImportUtilV4 importUtil, int i, ReportExportBeanV4 ebr, String key, ActionErrors errors) {
		// An exported source id of 0 marks a report with no source, so it is not checked.
		if (ebr.getSourceId() != 0 && !canResolveSource(importUtil, importUtil.getOption(i, "SOURCE"), ebr.getSourceId())) {
			errors.add(key, new ActionError("error.reports.missing.field", ebr.getSourceName()));
		}
		// A report that carries its own embedded view brings the view with it, so only reports on
		// a separate view need that view resolved.
		if (ebr.getViewId() != 0 && ebr.getEmbeddedView() == null && !canResolveView(importUtil, importUtil.getOption(i, "VIEW"), ebr.getViewId())) {
			errors.add(key, new ActionError("error.reports.missing.field", ebr.getViewDescription()));
		}
		// The category and the sub-category are checked separately. Each needs an option or an
		// imported, non-skipped category of that kind with the exported id. A report lacking both
		// gets the nocategory error twice.
		if (importUtil.getOption(i, "CATEGORY") == null && findImported(importUtil, CategoryExportBeanV4.class, ebr.getCategoryId()) < 0) {
			errors.add(key, new ActionError("error.reports.nocategory"));
		}
		if (importUtil.getOption(i, "SUBCATEGORY") == null && findImported(importUtil, SubCategoryExportBeanV4.class, ebr.getSubCategoryId()) < 0) {
			errors.add(key, new ActionError("error.reports.nocategory"));
		}
		for (int n = 0; n < ebr.getSubQueryList().size(); n++) {
			SubReportExportBeanV4 sub = ebr.getSubQueryList().get(n);
			String sourceOption = importUtil.getSubOption(i, "SUBQUERY", n, "SOURCE");
			// A sub-query on the report's own source, with no SOURCE sub-option of its own,
			// inherits the report's resolved source, which was already checked above.
			if (sourceOption == null && sub.getSourceId() == ebr.getSourceId()) {
				continue;
			}
			if (sub.getSourceId() != 0 && !canResolveSource(importUtil, sourceOption, sub.getSourceId())) {
				errors.add(key, new ActionError("error.reports.missing.field", sub.getSourceName()));
			}
		}
	}

	/**
	 * @return whether the item is matched to (or replaces) existing content named by its EXISTING
	 *         option
	 */
	private static boolean isExistingChosen(ImportUtil importUtil, int i) {
		// Both choices need an EXISTING option. Example: OPTION REPLACE with no EXISTING returns
		// false, and the importers then add the item as new.
		String option = importUtil.getOption(i, "OPTION");
		return ("MATCHED".equals(option) || "REPLACE".equals(option)) && importUtil.getOption(i, "EXISTING") != null;
	}

	/**
	 * @return the position of the item of the given kind with the exported id that is imported
	 *         (not skipped), or -1
	 */
	private static int findImported(ImportUtil importUtil, Class<?> type, int id) {
		// Returns the first position found. A skipped item with a matching id does not count, so
		// references to skipped content fail validation. Categories and sub-categories are
		// separate kinds, so a category and a sub-category may share an exported id without being
		// confused here.
		for (int n = 0; n < importUtil.getImportObjects().size(); n++) {
			Object obj = importUtil.getImportObject(n);
			if (type.isInstance(obj) && exportedId(obj) == id && !"true".equals(importUtil.getOption(n, "SKIP"))) {
				return n;
			}
		}
		return -1;
	}

	/**
	 * Only these five kinds are looked up by exported id. Images, themes, dashboards and the rest
	 * give -1, so findImported never matches them.
	 */
	private static int exportedId(Object obj) {
		if (obj instanceof SourceExportBeanV4) {
			return ((SourceExportBeanV4) obj).getId();
		} else if (obj instanceof ViewExportBeanV4) {
			return ((ViewExportBeanV4) obj).getId();
		} else if (obj instanceof CategoryExportBeanV4) {
			return ((CategoryExportBeanV4) obj).getId();
		} else if (obj instanceof SubCategoryExportBeanV4) {
			return ((SubCategoryExportBeanV4) obj).getId();
		} else if (obj instanceof ReportExportBeanV4) {
			return ((ReportExportBeanV4) obj).getId();
		}
		return -1;
	}

	/**
	 * Any option starting with "SOURCE" counts as resolvable without a look-up. Otherwise an
	 * "IMP<n>" option is turned into the exported id of item n before the search. Example: "IMP0",
	 * where item 0 is a source exported with id 7, needs a non-skipped source with id 7.
	 */
	private static boolean canResolveSource(ImportUtilV4 importUtil, String option, int exportedId) {
		return (option != null && option.startsWith("SOURCE")) || findImported(importUtil, SourceExportBeanV4.class, importedId(importUtil, option, exportedId)) >= 0;
	}

	/**
	 * Same rule as canResolveSource with the "VIEW" prefix and the view kind.
	 */
	private static boolean canResolveView(ImportUtilV4 importUtil, String option, int exportedId) {
		return (option != null && option.startsWith("VIEW")) || findImported(importUtil, ViewExportBeanV4.class, importedId(importUtil, option, exportedId)) >= 0;
	}

	/**
	 * @return the exported id of the item an "IMP&lt;n&gt;" option names, else the given one
	 */
	private static int importedId(ImportUtil importUtil, String option, int exportedId) {
		// Example: "IMP12" parses 12 and reads item 12 of the import. Text after IMP that is not a
		// number throws NumberFormatException to the caller.
		if (option != null && option.startsWith("IMP")) {
			Object obj = importUtil.getImportObject(Integer.parseInt(option.substring(3)));
			if (obj != null) {
				return exportedId(obj);
			}
		}
		return exportedId;
	}

	/**
	 * The new id of a source: the existing source its option names, else the imported source.
	 *
	 * @return null when neither is there
	 */
	private static Integer resolveSourceId(ImportUtilV4 importUtil, String option, int exportedId) {
		// Example: "SOURCE42" gives 42, since the prefix is six characters. Otherwise the source
		// map filled by importSource is consulted. Sources sort first, so the map is complete by
		// the time views and reports ask; a skipped source leaves no entry, so null comes back.
		if (option != null && option.startsWith("SOURCE")) {
			return Integer.valueOf(option.substring(6));
		}
		return importUtil.getSourceMap().get(importedId(importUtil, option, exportedId));
	}

	/**
	 * The new id of a view: the existing view its option names, else the imported view.
	 *
	 * @return null when neither is there
	 */
	private static Integer resolveViewId(ImportUtilV4 importUtil, String option, int exportedId) {
		// Example: "VIEW15" gives 15, the prefix being four characters. Otherwise the view map,
		// filled by importViewItem and by embedded views of earlier reports, decides.
		if (option != null && option.startsWith("VIEW")) {
			return Integer.valueOf(option.substring(4));
		}
		return importUtil.getViewMap().get(importedId(importUtil, option, exportedId));
	}

	/**
	 * The category and sub-category codes of an item: those of the imported categories with the
	 * exported ids, else those its CATEGORY and SUBCATEGORY options name, else the exported codes.
	 */
	private static String[] resolveCategoryCodes(ImportUtilV4 importUtil, String categoryOption, String subCategoryOption, int categoryId,
			int subCategoryId, String exportedCategory, String exportedSubCategory) {
		// An imported category takes precedence over the CATEGORY option, and the option over the
		// exported code.
		String category = exportedCategory;
		String subCategory = exportedSubCategory;
		ContentManagementBean cmb = importUtil.getCategoryMap().get(categoryId);
		// The category map holds categories and sub-categories under their exported ids.
		// findImported confirms that an imported, non-skipped item of this exact kind has the id,
		// so a sub-category's entry is not taken for a category.
		if (cmb != null && findImported(importUtil, CategoryExportBeanV4.class, categoryId) >= 0) {
			category = cmb.getContentTypeCode();
		} else if (categoryOption != null) {
			category = categoryOption;
		}
		cmb = importUtil.getCategoryMap().get(subCategoryId);
		// An imported sub-category sets both codes, overwriting the category chosen above with the
		// sub-category's own parent. Example: a sub-category imported as type "X1" and code "Y2"
		// returns {"X1", "Y2"} whatever the category step found.
		if (cmb != null && findImported(importUtil, SubCategoryExportBeanV4.class, subCategoryId) >= 0) {
			category = cmb.getContentTypeCode();
			subCategory = cmb.getContentCode();
		} else if (subCategoryOption != null) {
			// The option may carry a "CAT" prefix. Example: "CATSALES" gives "SALES", while
			// "SALES" is taken as it is.
			subCategory = subCategoryOption.startsWith("CAT") ? subCategoryOption.substring(3) : subCategoryOption;
		}
		return new String[] { category, subCategory };
	}

	/**
	 * The category and sub-category codes of content that carries only the exported codes
	 * (dashboards, storyboards): the codes of the imported categories made from them, else the
	 * exported codes.
	 */
	private static String[] resolveCategoryCodes(ImportUtilV4 importUtil, String exportedCategory, String exportedSubCategory) {
		// Matching is by exported codes because these items carry no category ids. Every imported
		// category and sub-category is visited, so when several match, the last in import order
		// wins.
		String category = exportedCategory;
		String subCategory = exportedSubCategory;
		for (int n = 0; n < importUtil.getImportObjects().size(); n++) {
			Object obj = importUtil.getImportObject(n);
			ContentManagementBean exported = null;
			int id = -1;
			if (obj instanceof CategoryExportBeanV4) {
				exported = ((CategoryExportBeanV4) obj).getContentManagement();
				id = ((CategoryExportBeanV4) obj).getId();
			} else if (obj instanceof SubCategoryExportBeanV4) {
				exported = ((SubCategoryExportBeanV4) obj).getContentManagement();
				id = ((SubCategoryExportBeanV4) obj).getId();
			}
			// Other kinds leave exported null, so they are passed over whatever the map returns
			// for id -1.
			ContentManagementBean imported = importUtil.getCategoryMap().get(id);
			if (exported == null || imported == null) {
				continue;
			}
			// Category rows are written with content code INDEX, so an INDEX row is matched on its
			// type code against the exported category. Any other row is a sub-category, matched on
			// its content code, and then sets both codes.
			if ("INDEX".equals(exported.getContentCode())) {
				if (exported.getContentTypeCode() != null && exported.getContentTypeCode().equals(exportedCategory)) {
					category = imported.getContentTypeCode();
				}
			} else if (exported.getContentCode() != null && exported.getContentCode().equals(exportedSubCategory)) {
				category = imported.getContentTypeCode();
				subCategory = imported.getContentCode();
			}
		}
		return new String[] { category, subCategory };
	}

	// ------------------------------------------------------------------------------------------
	// Sources
	// ------------------------------------------------------------------------------------------

	/**
	 * Fills the connection settings of the source at position index from its options
	 * (CONNECTIONMETHOD, DATABASETYPECODE, DRIVER, URL, DATASOURCE, CATALOG, DOMAIN, USERNAME,
	 * PASSWORDENC and the SOURCEPARAMETER_ options) and, for JDBC and third-party sources, builds
	 * the connection meta data of its database type from the parameters; the driver and
	 * connection string are then the ones the meta data makes.
	 *
	 * @param metaData receives the meta data (null when the source has none)
	 * @param initialiseParameters whether parameters with no option take their defaults (and the
	 *            options are set to them)
	 */
	public static void populateSourceAndMetaData(ImportUtil importUtil, int index, ReportViewSourceBean rvsb, ObjectByReference metaData,
			boolean initialiseParameters) {
		// The CONNECTIONMETHOD option wins over the exported method, and decides which of the
		// other options are read below.
		String method = importUtil.getOption(index, "CONNECTIONMETHOD");
		SourceExportBeanV4 ebs = (SourceExportBeanV4) importUtil.getImportObject(index);
		if (method == null) {
			method = ebs.getConnectionMethodCode();
		}
		rvsb.setConnectionMethodCode(method);
		// URL, user name and password come from the options for every method. For JDBC and
		// third-party sources the URL may still be replaced by the connection string the meta data
		// builds.
		rvsb.setDatabaseURL(importUtil.getOption(index, "URL"));
		rvsb.setUserName(importUtil.getOption(index, "USERNAME"));
		rvsb.setPassword(importUtil.getOption(index, "PASSWORDENC"));
		JDBCMetaData md = null;
		if ("JDBC".equals(method) || "JNDI".equals(method) || "THIRDPARTY".equals(method)) {
			String typeCode = importUtil.getOption(index, "DATABASETYPECODE");
			rvsb.setDatabaseTypeCode(typeCode != null ? typeCode : ebs.getDatabaseTypeCode());
			rvsb.setConnectionDriver(importUtil.getOption(index, "DRIVER"));
			// JNDI gets a type code and driver but no meta data, so it has no parameters and keeps
			// the URL option as it is.
			if (!"JNDI".equals(method)) {
				md = DBType.getMetaDataClassForCode(rvsb.getDatabaseTypeCode());
			}
		} else if ("XMLAOLAP".equals(method)) {
			rvsb.setConnectionDriver(importUtil.getOption(index, "DATASOURCE"));
			rvsb.setDatabasePath(importUtil.getOption(index, "CATALOG"));
		} else if ("SSRS".equals(method)) {
			rvsb.setConnectionDriver(importUtil.getOption(index, "DOMAIN"));
		}

		// Options are applied first, then parameters without values are initialised, then every
		// parameter's final value is collected. In that order a chosen option is never overwritten
		// by a default.
		if (md != null && md.getParameters() != null) {
			List<ReportViewSourceParameterBean> parameters = new ArrayList<ReportViewSourceParameterBean>();
			for (UserInputParameters.Parameter p : (List<UserInputParameters.Parameter>) (List<?>) md.getParameters()) {
				String value = importUtil.getOption(index, "SOURCEPARAMETER_" + p.getUniqueKey());
				if (value != null) {
					md.setParameterValue(p.getUniqueKey(), value);
				}
			}
			if (initialiseParameters) {
				md.parameterInitialisation();
			}
			for (UserInputParameters.Parameter p : (List<UserInputParameters.Parameter>) (List<?>) md.getParameters()) {
				Object value = md.getParameterValue(p.getUniqueKey());
				// When initialising, the chosen or default value is written back into the options,
				// so afterwards the options hold the value of every parameter.
				if (initialiseParameters && value != null) {
					importUtil.setOption(index, "SOURCEPARAMETER_" + p.getUniqueKey(), value.toString());
				}
				ReportViewSourceParameterBean parameter = new ReportViewSourceParameterBean();
				parameter.setParameterKey(p.getUniqueKey());
				// Every parameter of the meta data gets a row, even one with no value, whose value
				// is then null.
				parameter.setParameterValue(value == null ? null : value.toString());
				parameters.add(parameter);
			}
			rvsb.setParameterList(parameters);
			// A null connection string or driver from the meta data leaves the URL or driver set
			// from the options above.
			String url = md.buildConnectionString();
			if (url != null) {
				rvsb.setDatabaseURL(url);
			}
			if (md.getConnectingDriver() != null) {
				rvsb.setConnectionDriver(md.getConnectingDriver());
			}
		}
		// The meta data is always set on the bean, null included, and is passed out only when the
		// caller gives a holder.
		rvsb.setConnectionMetaData(md);
		if (metaData != null) {
			metaData.set(md);
		}
	}

	private static void importSource(DBAction action, ImportUtilV4 importUtil, int i, SourceExportBeanV4 ebs, SessionBean sb) throws Exception {
		String option = importUtil.getOption(i, "OPTION");
		String existing = importUtil.getOption(i, "EXISTING");
		// MATCHED writes no rows: the existing source id only goes into the source map, so views
		// and reports of the import attach to it.
		if ("MATCHED".equals(option) && existing != null) {
			importUtil.getSourceMap().put(ebs.getId(), Integer.valueOf(existing));
			return;
		}
		ReportViewSourceManager rvsm = new ReportViewSourceManager();
		ReportViewSourceParameterManager rvspm = new ReportViewSourceParameterManager();

		// Starting from a duplicate of the exported source keeps its other settings. The name and
		// description come from the export bean, and the connection comes from the options.
		ReportViewSourceBean rvsb = ebs.getSource() != null ? ebs.getSource().duplicate() : new ReportViewSourceBean();
		rvsb.setSourceName(ebs.getSourceName());
		rvsb.setSourceDescription(ebs.getSourceDescription());
		populateSourceAndMetaData(importUtil, i, rvsb, null, true);
		// Meta data is cleared once it has filled the URL, driver and parameters, so the bean that
		// is written carries none.
		rvsb.setConnectionMetaData(null);
		rvsb.setIpOrg(importUtil.getIpOrg());

		// Parameters keep the index and type they were exported with; their values are the ones
		// chosen for the import.
		Map<String, ReportViewSourceParameterBean> exported = new HashMap<String, ReportViewSourceParameterBean>();
		if (ebs.getSource() != null && ebs.getSource().getParameterList() != null) {
			for (ReportViewSourceParameterBean parameter : ebs.getSource().getParameterList()) {
				exported.put(parameter.getParameterKey(), parameter);
			}
		}
		// Merges the exported parameters with those built from the options, keyed by parameter
		// key. Example: exported {HOST, PORT} and built {HOST, SSL} give HOST with the exported
		// index and type but the new value, PORT unchanged, and SSL as built.
		Map<String, ReportViewSourceParameterBean> parameters = new HashMap<String, ReportViewSourceParameterBean>(exported);
		if (rvsb.getParameterList() != null) {
			for (ReportViewSourceParameterBean parameter : rvsb.getParameterList()) {
				ReportViewSourceParameterBean known = exported.get(parameter.getParameterKey());
				if (known != null) {
					known = known.duplicate();
					known.setParameterValue(parameter.getParameterValue());
					parameter = known;
				}
				parameters.put(parameter.getParameterKey(), parameter);
			}
		}

		Integer sourceId;
		// REPLACE writes over the existing row under its own id and deletes all its parameters.
		// Adding takes a new id from the objective sequence. Both paths then insert the merged
		// parameter set below.
		if ("REPLACE".equals(option) && existing != null) {
			sourceId = Integer.valueOf(existing);
			rvsb.setSourceId(sourceId);
			rvsm.updateReportViewSource(action, rvsb);
			for (ReportViewSourceParameterBean parameter : rvspm.selectReportViewSourceParameters(action, sourceId)) {
				rvspm.deleteReportViewSourceParameter(action, parameter);
			}
		} else {
			sourceId = SeqManager.getNextObjectiveId(action);
			rvsb.setSourceId(sourceId);
			rvsm.insertReportViewSource(action, rvsb);
		}
		for (ReportViewSourceParameterBean parameter : parameters.values()) {
			parameter.setSourceId(sourceId);
			rvspm.insertReportViewSourceParameter(action, parameter);
		}
		// The map entry is what later views and reports resolve this source through.
		importUtil.getSourceMap().put(ebs.getId(), sourceId);

		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("SourceId", sourceId);
		dataMap.put("SourceName", rvsb.getSourceName());
		MIReportProcess.createEvent(action, "IMPORT", "IMPORTSOURCE", dataMap, sb.getPrsnBean().getIpPerson(), sourceId, sb.getOrgBean().getIpOrg(),
				sb.getRemoteHost(), sourceId);
	}

	// ------------------------------------------------------------------------------------------
	// Views
	// ------------------------------------------------------------------------------------------

	/**
	 * Imports a view as a new one on the source the export bean names (its source id), for the
	 * user's organisation.
	 *
	 * @param publish whether the view is imported OPEN, else DRAFT
	 * @param templateIdMap receives the exported field template ids against the new ones
	 * @param newVersion whether the view is a new version of the exported one, keeping its
	 *            publish UUID, field template ids and field UUIDs; else it gets new ones
	 * @return the imported view
	 */
	public static ReportViewBean importView(DBAction action, ViewExportBeanV4 ev, SessionBean sb, boolean publish, Map<Integer, Integer> templateIdMap,
			boolean newVersion) throws Exception {
		// For a new version each template maps to its own id, so importView reuses the exported
		// template ids. Otherwise the empty map makes every template get a fresh id.
		Map<Integer, Integer> reuseIds = new HashMap<Integer, Integer>();
		if (newVersion) {
			for (ReportFieldTemplateBean template : ev.getFieldTemplates()) {
				reuseIds.put(template.getFieldTemplateId(), template.getFieldTemplateId());
			}
		}
		// Filter ids recorded by this import go into a throwaway map, since nothing here reads
		// them afterwards.
		return importView(action, ev, Integer.valueOf(ev.getSourceId()), sb.getPersonSearchIpOrg(), sb, publish, templateIdMap, reuseIds, newVersion,
				new HashMap<Integer, Integer>());
	}

	/**
	 * Imports a view: the view, its elements and their SQL, field templates (new ids except those
	 * in reuseIds), relationships, field parameters and converters, access rows, view-level
	 * filters with their formats and translations.
	 */
	private static ReportViewBean importView(DBAction action, ViewExportBeanV4 ev, Integer sourceId, Integer ipOrg, SessionBean sb, boolean publish,
			Map<Integer, Integer> templateIdMap, Map<Integer, Integer> reuseIds, boolean keepUUIDs, Map<Integer, Integer> filterIdMap) throws Exception {
		ReportViewManager rvm = new ReportViewManager();
		ReportFieldTemplateManager rftm = new ReportFieldTemplateManager();
		ReportViewRltshpManager rvrm = new ReportViewRltshpManager();
		Integer ipPerson = sb.getPrsnBean().getIpPerson();
		// A single GMT calendar stamps the creation and modification fields, so they all carry the
		// same instant.
		GregorianCalendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

		// Maps the exported ids of the view and its elements to their new ids. Templates and
		// relationships are remapped through it below.
		Map<Integer, Integer> viewIds = new HashMap<Integer, Integer>();
		ReportViewBean rvb = ev.getView().duplicate();
		Integer newViewId = SeqManager.getNextObjectiveId(action);
		// The exported id has to be recorded before setViewId overwrites it on the copy.
		viewIds.put(rvb.getViewId(), newViewId);
		rvb.setViewId(newViewId);
		rvb.setSourceId(sourceId);
		rvb.setViewStatusCode(publish ? "OPEN" : "DRAFT");
		rvb.setParentViewId(null);
		rvb.setIpCreator(ipPerson);
		rvb.setIpLastModifier(ipPerson);
		rvb.setCreationDate(i4DateTime.getAsSQLDate(now));
		rvb.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(now));
		rvb.setLastModifiedDate(i4DateTime.getAsSQLDate(now));
		rvb.setLastModifiedTime(i4DateTime.getTimeInSeconds(now));
		// A new publish UUID is made unless UUIDs are kept, and also when the export carries none.
		if (!keepUUIDs || rvb.getPublishUUID() == null) {
			rvb.setPublishUUID(UUID.randomUUID().toString());
		}
		// When the export carries SQL text, the exported document id is dropped. saveSQL then
		// passes the text to MIViewProcess.saveViewSQL for the new view.
		if (ev.getViewSQL() != null) {
			rvb.setSQLDocumentId(null);
		}
		rvm.insertReportView(action, rvb);
		rvb.resetEBChangeStat();
		saveSQL(action, rvb, sb, ev.getViewSQL());

		for (ReportViewBean element : ev.getElements()) {
			ReportViewBean copy = element.duplicate();
			Integer elementId = SeqManager.getNextObjectiveId(action);
			viewIds.put(copy.getViewId(), elementId);
			// The element's SQL is keyed by its exported view id, so it is read before the id is
			// replaced.
			String sql = ev.getElementSQL().get(copy.getViewId());
			copy.setViewId(elementId);
			copy.setParentViewId(newViewId);
			copy.setSourceId(sourceId);
			copy.setIpCreator(ipPerson);
			copy.setIpLastModifier(ipPerson);
			if (sql != null) {
				copy.setSQLDocumentId(null);
			}
			rvm.insertReportView(action, copy);
			copy.resetEBChangeStat();
			saveSQL(action, copy, sb, sql);
		}

		// Every template has its new id before any is written, since templates refer to each
		// other (sub-view, child and calculated fields).
		for (ReportFieldTemplateBean template : ev.getFieldTemplates()) {
			// reuseIds supplies ids to keep: the exported id itself for a new version, or the
			// matched existing template's id when replacing. Every template without an entry gets
			// a fresh id.
			Integer id = reuseIds.get(template.getFieldTemplateId());
			templateIdMap.put(template.getFieldTemplateId(), id != null ? id : MIViewProcess.getNextFieldTemplateId(action));
		}
		for (ReportFieldTemplateBean template : ev.getFieldTemplates()) {
			ReportFieldTemplateBean copy = template.duplicate();
			copy.setFieldTemplateId(templateIdMap.get(template.getFieldTemplateId()));
			// A template on neither the view nor an element falls back to the new view id. A
			// sub-view id that is not mapped keeps its exported value, since it points at a view
			// outside this export.
			copy.setViewId(mapped(viewIds, copy.getViewId(), newViewId));
			copy.setSubViewId(mapped(viewIds, copy.getSubViewId(), copy.getSubViewId()));
			copy.setChildFieldTemplateId(mapped(templateIdMap, copy.getChildFieldTemplateId(), copy.getChildFieldTemplateId()));
			copy.setSubViewFieldTemplateId(mapped(templateIdMap, copy.getSubViewFieldTemplateId(), copy.getSubViewFieldTemplateId()));
			copy.setOriginalFieldTemplateId(mapped(templateIdMap, copy.getOriginalFieldTemplateId(), copy.getOriginalFieldTemplateId()));
			if (!keepUUIDs || copy.getFieldUUID() == null) {
				copy.setFieldUUID(UUID.randomUUID().toString());
			}
			// Formulas are rewritten only now, when every template of the view has its new id,
			// because a formula may refer to a template listed after it.
			remapFormula(copy, templateIdMap);
			rftm.insertReportFieldTemplate(action, copy);
		}

		// Rows of one relationship (a join over several column pairs) share their id.
		Map<Integer, Integer> relationshipIds = new HashMap<Integer, Integer>();
		for (ReportViewRltshpBean relationship : ev.getRelationships()) {
			ReportViewRltshpBean copy = relationship.duplicate();
			// Example: two exported rows with relationship id 50 both get the one new id drawn
			// when the first of them is met.
			Integer id = relationshipIds.get(copy.getReportViewRltshpId());
			if (id == null) {
				id = SeqManager.getNextObjectiveId(action);
				relationshipIds.put(copy.getReportViewRltshpId(), id);
			}
			copy.setReportViewRltshpId(id);
			copy.setParentViewId(mapped(viewIds, copy.getParentViewId(), newViewId));
			copy.setChildViewId(mapped(viewIds, copy.getChildViewId(), copy.getChildViewId()));
			rvrm.insertReportViewRltshp(action, copy);
		}

		// No report id here: these settings belong to the view. A report passes its id when it
		// inserts its own settings.
		insertFieldSettings(action, ev.getFieldParameters(), ev.getFieldConverters(), newViewId, null, templateIdMap);

		AccessLevelManager alm = new AccessLevelManager();
		for (AccessLevelBean level : ev.getAccessLevels()) {
			// Access level rows have no duplicate(), so they are deep-copied through XStream
			// before the entity id is changed.
			AccessLevelBean copy = (AccessLevelBean) copy(level);
			copy.setEntityId(newViewId);
			alm.insertAccessLevel(action, copy);
		}

		ReportFilterManager rfm = new ReportFilterManager();
		ReportFormatManager rffm = new ReportFormatManager();
		for (ReportFilterExportBeanV4 fb : ev.getViewLevelFilters()) {
			ReportFilterBean filter = fb.getFilter().duplicate();
			Integer filterId = SeqManager.getNextObjectiveId(action);
			// The filter map lets report filters and formats later point at these view-level
			// filters under their new ids.
			filterIdMap.put(fb.getId(), filterId);
			filter.setFilterId(filterId);
			filter.setFieldTemplateId(mapped(templateIdMap, filter.getFieldTemplateId(), filter.getFieldTemplateId()));
			filter.setCompareTemplateId(mapped(templateIdMap, filter.getCompareTemplateId(), filter.getCompareTemplateId()));
			// The cached filter group id is mapped through the template map, like the other
			// template references of the filter. The cache document is dropped, so the cache
			// starts empty.
			filter.setViewLevelCachedFilterGroupId(mapped(templateIdMap, filter.getViewLevelCachedFilterGroupId(), filter.getViewLevelCachedFilterGroupId()));
			filter.setCacheDocumentId(null);
			if (!keepUUIDs) {
				filter.setFilterUUID(UUID.randomUUID().toString());
			}
			rfm.insertReportFilter(action, filter);
			for (ReportFormatBean format : fb.getFormats()) {
				ReportFormatBean copy = format.duplicate();
				copy.setEntityId(filterId);
				rffm.insertReportFormat(action, copy);
			}
		}

		if (!ev.getTranslations().isEmpty()) {
			// Translations are stored under the view's publish UUID and its template ids, which is
			// why they are copied only after both are final.
			TranslationProcess.copyViewTranslations(action, rvb.getPublishUUID(), templateIdMap, ev.getTranslations(), false);
		}
		// Drops any cached copy held for the new id, so the next read loads it from the database.
		ViewCache.getInstance().removeView(newViewId);
		return rvb;
	}

	/**
	 * A null SQL text means the view keeps no SQL of its own. Errors from saving are thrown, and
	 * importAdminItems turns them into the result of the whole import.
	 */
	private static void saveSQL(DBAction action, ReportViewBean view, SessionBean sb, String sql) throws ActionErrorsException {
		if (sql == null) {
			return;
		}
		ActionErrors errors = MIViewProcess.saveViewSQL(action, view, sb, sql);
		if (errors != null) {
			throw new ActionErrorsException(errors);
		}
	}

	/**
	 * Rewrites the template ids a calculated field's formula refers to.
	 */
	private static void remapFormula(ReportFieldTemplateBean template, Map<Integer, Integer> templateIdMap) {
		// The formula text is held in the validation function name. Only the two calculated kinds
		// carry template ids there; any other template is left as it is.
		if ("CALCFIELDSIMPLE".equals(template.getRefRltshpTypeCode())) {
			template.setValidationFunctionName(MIReportProcess.remapSimpleCalculation(template.getValidationFunctionName(), templateIdMap));
		} else if ("CUSTOMFUNCTIONREPORT".equals(template.getRefRltshpTypeCode())) {
			template.setValidationFunctionName(MIReportProcess.remapCustomFunction(template.getValidationFunctionName(), templateIdMap));
		}
	}

	/**
	 * Inserts field parameters and converters under the new view (and report); those of a field
	 * template follow its new id.
	 */
	private static void insertFieldSettings(DBAction action, List<ReportFieldParameterBean> parameters, List<ReportFieldConverterBean> converters,
			Integer viewId, Integer reportId, Map<Integer, Integer> templateIdMap) throws Exception {
		ReportFieldParameterManager rfpm = new ReportFieldParameterManager();
		for (ReportFieldParameterBean parameter : parameters) {
			ReportFieldParameterBean copy = parameter.duplicate();
			copy.setViewId(viewId);
			if (reportId != null) {
				copy.setReportId(reportId);
			}
			// REPORTFIELD entries refer to report fields, not field templates, so their entity id
			// is kept. A template id with no mapping is kept as exported.
			if (!"REPORTFIELD".equals(copy.getEntityTypeCode())) {
				copy.setEntityId(mapped(templateIdMap, copy.getEntityId(), copy.getEntityId()));
			}
			rfpm.insertReportFieldParameter(action, copy);
		}
		ReportFieldConverterManager rfcm = new ReportFieldConverterManager();
		for (ReportFieldConverterBean converter : converters) {
			ReportFieldConverterBean copy = converter.duplicate();
			copy.setViewId(viewId);
			if (reportId != null) {
				copy.setReportId(reportId);
			}
			if (!"REPORTFIELD".equals(copy.getEntityTypeCode())) {
				copy.setEntityId(mapped(templateIdMap, copy.getEntityId(), copy.getEntityId()));
			}
			rfcm.insertReportFieldConverter(action, copy);
		}
	}

	/**
	 * Example: with map {5→105}, mapped(map, 5, 5) gives 105 and mapped(map, 6, 6) gives 6. A null
	 * id gives the fallback. insertFormats passes a null fallback, which clears ids that are not
	 * in the map.
	 */
	private static Integer mapped(Map<Integer, Integer> map, Integer id, Integer otherwise) {
		if (id == null) {
			return otherwise;
		}
		Integer value = map.get(id);
		return value != null ? value : otherwise;
	}

	private static void importViewItem(DBAction action, ImportUtilV4 importUtil, int i, ViewExportBeanV4 ev, SessionBean sb) throws Exception {
		String option = importUtil.getOption(i, "OPTION");
		String existing = importUtil.getOption(i, "EXISTING");
		// MATCHED only records the existing view, so reports of the import go onto it.
		if ("MATCHED".equals(option) && existing != null) {
			importUtil.getViewMap().put(ev.getId(), Integer.valueOf(existing));
			return;
		}
		// The source is resolved again at import time. A failure throws an error keyed to the
		// item, which ends the import.
		Integer sourceId = resolveSourceId(importUtil, importUtil.getOption(i, "SOURCE"), ev.getSourceId());
		if (sourceId == null) {
			throw new ActionErrorsException("IMPORT" + i, new ActionError("error.reports.missing.field", ev.getSourceName()));
		}
		ReportViewManager rvm = new ReportViewManager();
		boolean replace = "REPLACE".equals(option) && existing != null;
		// REPLACE needs the existing view to be there; if it is gone, the item fails instead of
		// adding a view.
		ReportViewBean old = replace ? rvm.selectReportView(action, Integer.valueOf(existing)) : null;
		if (replace && old == null) {
			throw new ActionErrorsException("IMPORT" + i, new ActionError("error.reports.missing.field", ev.getViewDescription()));
		}
		Map<Integer, Integer> reuseIds = new HashMap<Integer, Integer>();
		// && binds tighter than ||. UUIDs are kept when the export has no publish UUID, or when no
		// active view and no view at all carry it. Example: a view already on the server with that
		// UUID gives false, so the copy gets new UUIDs.
		boolean keepUUIDs = ev.getPublishUUID() == null
				|| rvm.selectActiveViewId(action, ev.getPublishUUID()) == null && rvm.selectReportViews(action, ev.getPublishUUID()).isEmpty();
		if (replace) {
			// The imported view becomes the new version of the existing one: its fields keep the
			// ids of the fields of the existing view they match, so the reports stay linked.
			reuseIds = matchTemplates(action, Integer.valueOf(existing), ev.getFieldTemplates(), templateLevels(ev));
			keepUUIDs = false;
		}
		// The view is imported as OPEN. The shared field template and filter maps receive its ids,
		// so reports imported later attach to these templates and filters.
		ReportViewBean rvb = importView(action, ev, sourceId, importUtil.getIpOrg(), sb, true, importUtil.getFieldTemplateMap(), reuseIds, keepUUIDs,
				importUtil.getFilterMap());
		if (replace) {
			// Once written, the new view is made a child of the old one and takes over the old
			// publish UUID.
			rvb.setParentViewId(old.getViewId());
			rvb.setPublishUUID(old.getPublishUUID());
			rvm.updateReportView(action, rvb);
			// importView copied the translations under the UUID it drew itself. They are copied
			// again under the old publish UUID the view now carries.
			if (!ev.getTranslations().isEmpty()) {
				TranslationProcess.copyViewTranslations(action, rvb.getPublishUUID(), importUtil.getFieldTemplateMap(), ev.getTranslations(), false);
			}
			// The REPLACED status is passed for the old view. Errors from replacing the active
			// view abandon the whole import.
			ActionErrors errors = MIReportProcess.replaceActiveView(action, rvb.getViewId(), old.getViewId(), sb, "REPLACED");
			if (errors != null) {
				throw new ActionErrorsException(errors);
			}
		}
		importUtil.getViewMap().put(ev.getId(), rvb.getViewId());

		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("ViewId", rvb.getViewId());
		dataMap.put("ViewDescription", rvb.getViewDescription());
		MIReportProcess.createEvent(action, "IMPORT", "IMPORTVIEW", dataMap, sb.getPrsnBean().getIpPerson(), rvb.getViewId(), sb.getOrgBean().getIpOrg(),
				sb.getRemoteHost(), rvb.getViewId());
	}

	/**
	 * Matches exported field templates to those of an existing view, on the same level (the view
	 * itself, or the element of the same table): by field UUID, else by column name and
	 * description, else by description.
	 *
	 * @param levels the level of each exported template (its element's table name, "" for the
	 *            view itself); a template with none matches on any level
	 * @return exported template id against the id of the matching template
	 */
	private static Map<Integer, Integer> matchTemplates(DBAction action, Integer viewId, List<ReportFieldTemplateBean> exported, Map<Integer, String> levels)
			throws Exception {
		Map<Integer, Integer> matches = new HashMap<Integer, Integer>();
		// Insertion order is kept, so the view's own templates are tried before those of its
		// elements. Within each, the order is the one the selects return, and the first fitting
		// candidate wins.
		Map<ReportFieldTemplateBean, String> existing = new LinkedHashMap<ReportFieldTemplateBean, String>();
		ReportFieldTemplateManager rftm = new ReportFieldTemplateManager();
		for (ReportFieldTemplateBean template : rftm.selectReportFieldTemplates(action, viewId, null, false).values()) {
			existing.put(template, "");
		}
		for (ReportViewBean element : new ReportViewManager().selectChildViews(action, viewId, "CHILDELEMENT")) {
			for (ReportFieldTemplateBean template : rftm.selectReportFieldTemplates(action, element.getViewId(), null, false).values()) {
				existing.put(template, element.getViewName());
			}
		}
		for (ReportFieldTemplateBean template : exported) {
			String level = levels.get(template.getFieldTemplateId());
			ReportFieldTemplateBean match = null;
			// Each pass runs over every candidate, and a later, looser pass runs only when the
			// earlier ones found nothing. Example: an exported template with no UUID, column AMT
			// and description Amount misses pass 0 and matches in pass 1 a candidate with the same
			// column and description, case ignored.
			for (int pass = 0; pass < 3 && match == null; pass++) {
				for (Map.Entry<ReportFieldTemplateBean, String> entry : existing.entrySet()) {
					ReportFieldTemplateBean candidate = entry.getKey();
					// A candidate on another level is skipped, and so is one already matched to an
					// earlier template, so each existing template is matched at most once.
					if (level != null && !level.equalsIgnoreCase(String.valueOf(entry.getValue())) || matches.containsValue(candidate.getFieldTemplateId())) {
						continue;
					}
					if (pass == 0 && template.getFieldUUID() != null && template.getFieldUUID().equals(candidate.getFieldUUID())
							|| pass == 1 && equalsIgnoreCase(template.getColumnName(), candidate.getColumnName())
									&& equalsIgnoreCase(template.getShortDescription(), candidate.getShortDescription())
							|| pass == 2 && equalsIgnoreCase(template.getShortDescription(), candidate.getShortDescription())) {
						match = candidate;
						break;
					}
				}
			}
			if (match != null) {
				matches.put(template.getFieldTemplateId(), match.getFieldTemplateId());
			}
		}
		return matches;
	}

	/**
	 * @return the level of each template of an exported view: "" for the view itself, the table
	 *         name for an element
	 */
	private static Map<Integer, String> templateLevels(ViewExportBeanV4 ev) {
		// A template whose view is neither the view nor one of its elements gets no level (null).
		// matchTemplates then matches it on any level.
		Map<Integer, String> names = new HashMap<Integer, String>();
		names.put(ev.getView().getViewId(), "");
		for (ReportViewBean element : ev.getElements()) {
			names.put(element.getViewId(), element.getViewName());
		}
		Map<Integer, String> levels = new HashMap<Integer, String>();
		for (ReportFieldTemplateBean template : ev.getFieldTemplates()) {
			levels.put(template.getFieldTemplateId(), names.get(template.getViewId()));
		}
		return levels;
	}

	/**
	 * A null first value never matches, so two templates with no column name do not count as equal
	 * in pass 1.
	 */
	private static boolean equalsIgnoreCase(String a, String b) {
		return a != null && a.equalsIgnoreCase(b);
	}

	// ------------------------------------------------------------------------------------------
	// Categories
	// ------------------------------------------------------------------------------------------

	private static void importCategory(DBAction action, ImportUtilV4 importUtil, int i, CategoryExportBeanV4 ec, SessionBean sb) throws Exception {
		// The content row of a category uses content code INDEX. Its entry in the category map,
		// under the exported id, is what reports, sub-categories and dashboards look up.
		String code = importCategoryCode(action, importUtil, i, "RPTCATEGORY", ec.getShortDescription(), ec.getLongDescription());
		ContentManagementBean cmb = saveCategoryContent(action, importUtil, i, ec.getContentManagement(), code, "INDEX");
		importUtil.getCategoryMap().put(ec.getId(), cmb);
		categoryEvent(action, cmb, ec.getShortDescription(), sb);
	}

	private static void importSubCategory(DBAction action, ImportUtilV4 importUtil, int i, SubCategoryExportBeanV4 ec, SessionBean sb) throws Exception {
		String parent = null;
		// The parent's type code comes from the imported parent category when there is one, else
		// from the CATEGORY option. With neither, the item fails.
		ContentManagementBean parentContent = importUtil.getCategoryMap().get(ec.getParentId());
		if (parentContent != null && findImported(importUtil, CategoryExportBeanV4.class, ec.getParentId()) >= 0) {
			parent = parentContent.getContentTypeCode();
		} else {
			parent = importUtil.getOption(i, "CATEGORY");
		}
		if (parent == null) {
			throw new ActionErrorsException("IMPORT" + i, new ActionError("error.reports.nocategory"));
		}
		boolean added = !isExistingChosen(importUtil, i);
		String code = importCategoryCode(action, importUtil, i, "RPTSUBCATEGORY", ec.getShortDescription(), ec.getLongDescription());
		// The PRIMARY relationship to the parent category is made only for a sub-category that is
		// added. A matched or replaced one keeps the links it has.
		if (added) {
			OrgRefCodeProcess.createOrgRltshp(action, importUtil.getIpOrg(), "PRIMARY", "RPTCATEGORY", parent, "RPTSUBCATEGORY", code);
		}
		// A sub-category's row is filed under the parent's code as type, with its own code as
		// content code.
		ContentManagementBean cmb = saveCategoryContent(action, importUtil, i, ec.getContentManagement(), parent, code);
		importUtil.getCategoryMap().put(ec.getId(), cmb);
		categoryEvent(action, cmb, ec.getShortDescription(), sb);
	}

	/**
	 * @return the code of the category: a new one (ADD), or the existing one its EXISTING option
	 *         names, whose description is updated (REPLACE) or kept (MATCHED)
	 */
	private static String importCategoryCode(DBAction action, ImportUtilV4 importUtil, int i, String refTypeCode, String shortDescription,
			String longDescription) throws Exception {
		// The existing code is returned as it is for MATCHED. REPLACE first overwrites its English
		// descriptions. Anything else creates a new code for the organisation, and that code is
		// returned.
		String option = importUtil.getOption(i, "OPTION");
		String existing = importUtil.getOption(i, "EXISTING");
		if (isExistingChosen(importUtil, i)) {
			if ("REPLACE".equals(option)) {
				ActionErrors errors = OrgRefCodeProcess.updateOrgRefCodeDesc(action, importUtil.getIpOrg(), refTypeCode, existing, "EN", shortDescription,
						longDescription, true);
				if (errors != null) {
					throw new ActionErrorsException(errors);
				}
			}
			return existing;
		}
		return OrgRefCodeProcess.createOrgRefCode(action, importUtil.getIpOrg(), null, refTypeCode, shortDescription, longDescription);
	}

	/**
	 * Writes the content row of a category (contentCode INDEX) or sub-category; an existing
	 * category keeps its row when it has one.
	 */
	private static ContentManagementBean saveCategoryContent(DBAction action, ImportUtilV4 importUtil, int i, ContentManagementBean exported,
			String typeCode, String contentCode) throws Exception {
		ContentManagementManager cmm = new ContentManagementManager();
		Integer ipOrg = importUtil.getIpOrg();
		// Looks for the organisation's REPORT row with these type and content codes.
		ContentManagementBean current = cmm.selectContentManagement(action, ipOrg, "REPORT", typeCode, contentCode);
		// A matched or replaced category that already has a row keeps it unchanged. Without one, a
		// row is built from the export as for a new category.
		if (current != null && isExistingChosen(importUtil, i)) {
			return current;
		}
		ContentManagementBean cmb = exported != null ? exported.duplicate() : new ContentManagementBean();
		cmb.setIpOrg(ipOrg);
		cmb.setContentEntityCode("REPORT");
		cmb.setContentTypeCode(typeCode);
		cmb.setContentCode(contentCode);
		if (cmb.getStatusCode() == null) {
			cmb.setStatusCode("OPEN");
		}
		// Access lists are not carried by the export, so restricted content is open to those who
		// log on.
		if ("ACCESSLEVEL".equals(cmb.getAccessLevelCode())) {
			cmb.setAccessLevelCode("LOGIN");
		}
		if ("ACCESSLEVEL".equals(cmb.getLoginAccessCode())) {
			cmb.setLoginAccessCode("LOGIN");
		}
		// An existing row is overwritten under its own id and UUID; otherwise the row gets a new
		// id and a random UUID.
		if (current != null) {
			cmb.setContentManagementId(current.getContentManagementId());
			cmb.setContentUUID(current.getContentUUID());
			cmm.updateContentManagement(action, cmb);
		} else {
			cmb.setContentManagementId(SeqManager.getNextObjectiveId(action));
			cmb.setContentUUID(UUID.randomUUID().toString());
			cmm.insertContentManagement(action, cmb);
		}
		// Removes the cached entry, so readers see the row just written.
		ContentManagementCache.getInstance().remove(cmb);
		return cmb;
	}

	private static void categoryEvent(DBAction action, ContentManagementBean cmb, String shortDescription, SessionBean sb) {
		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("Category", cmb.getContentTypeCode());
		dataMap.put("SubCategory", cmb.getContentCode());
		dataMap.put("ShortDescription", shortDescription);
		MIReportProcess.createEvent(action, "IMPORT", "IMPORTCATEGORY", dataMap, sb.getPrsnBean().getIpPerson(), cmb.getContentManagementId(),
				sb.getOrgBean().getIpOrg(), sb.getRemoteHost(), cmb.getContentManagementId());
	}

	// ------------------------------------------------------------------------------------------
	// Images, themes and geo packs
	// ------------------------------------------------------------------------------------------

	private static void importImage(DBAction action, ImportUtilV4 importUtil, int i, ImageExportBeanV4 ei) throws Exception {
		// The IMAGE sub-option is keyed by the exported image id rather than by a position.
		// MATCHED with an IMAGEID records that image and writes nothing.
		String matched = importUtil.getSubOption(i, "IMAGE", ei.getId(), "IMAGEID");
		if ("MATCHED".equals(importUtil.getOption(i, "OPTION")) && matched != null) {
			importUtil.getImageMap().put(ei.getId(), Integer.valueOf(matched));
			return;
		}
		ReportImageItemBean image = (ReportImageItemBean) copy(ei.getImage());
		// The image and each layer are flagged as inserts for their organisation, with thumbnails
		// cleared. The map below takes the id the image holds after saveImage.
		image.setEBChangeStat(EntityBean.EBC_INSERT);
		image.setIpOrg(importUtil.getIpOrg());
		image.setThumbnails(null);
		for (ReportImageItemBean layer : image.getImageLayers()) {
			layer.setEBChangeStat(EntityBean.EBC_INSERT);
			layer.setIpOrg(importUtil.getIpOrg());
			layer.setThumbnails(null);
		}
		ActionErrors errors = MIImageProcess.saveImage(action, image, true);
		if (errors != null) {
			throw new ActionErrorsException(errors);
		}
		importUtil.getImageMap().put(ei.getId(), image.getImageId());
	}

	/**
	 * Imports a storyboard theme with its properties and sections for the user's organisation.
	 *
	 * @param createNew whether a new theme is made even when the organisation has a theme of the
	 *            same name (else that theme is used)
	 * @return the id of the imported (or matching) theme
	 */
	public static Integer importTheme(DBAction action, ThemeExportBeanV4 bean, SessionBean sb, boolean createNew) throws Exception {
		// A fresh, empty image map means image ids in the theme's properties stay as exported.
		return importTheme(action, bean, sb.getPersonSearchIpOrg(), sb.getPrsnBean().getIpPerson(), createNew, new HashMap<Integer, Integer>());
	}

	private static Integer importTheme(DBAction action, ThemeExportBeanV4 bean, Integer ipOrg, Integer ipPerson, boolean createNew,
			Map<Integer, Integer> imageMap) throws Exception {
		StoryboardThemeManager stm = new StoryboardThemeManager();
		// When no new theme is required, the first theme of the organisation whose name matches,
		// case ignored, is returned, and nothing is written.
		if (!createNew) {
			for (StoryboardThemeBean theme : stm.selectThemes(action, ipOrg)) {
				if (theme.getThemeName() != null && theme.getThemeName().equalsIgnoreCase(bean.getThemeName())) {
					return theme.getThemeId();
				}
			}
		}
		Integer themeId = insertTheme(action, bean, null, ipOrg, ipPerson, imageMap);
		// Each section becomes a theme of its own, with the new theme as its parent.
		for (ThemeExportBeanV4 section : bean.getSections()) {
			insertTheme(action, section, themeId, ipOrg, ipPerson, imageMap);
		}
		return themeId;
	}

	private static Integer insertTheme(DBAction action, ThemeExportBeanV4 bean, Integer parentThemeId, Integer ipOrg, Integer ipPerson,
			Map<Integer, Integer> imageMap) throws Exception {
		StoryboardThemeBean theme = bean.getTheme().duplicate();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		Integer themeId = SeqManager.getNextObjectiveId(action);
		theme.setThemeId(themeId);
		theme.setThemeName(bean.getThemeName());
		theme.setIpOrg(ipOrg);
		theme.setIpAuthor(ipPerson);
		theme.setIpLastModifier(ipPerson);
		theme.setCreationDate(now);
		theme.setLastModifiedDate(now);
		// An imported theme is never the default theme.
		theme.setDefaultTheme(false);
		theme.setParentThemeId(parentThemeId);
		theme.setThumbImageId(mapped(imageMap, theme.getThumbImageId(), theme.getThumbImageId()));
		new StoryboardThemeManager().insertTheme(action, theme);

		ArrayList<StoryboardThemePropertyBean> properties = new ArrayList<StoryboardThemePropertyBean>();
		for (StoryboardThemePropertyBean property : bean.getProperties()) {
			StoryboardThemePropertyBean copy = (StoryboardThemePropertyBean) copy(property);
			copy.setThemeId(themeId);
			// These two property keys hold an image id as text, so they go through mappedValue.
			// Other properties are copied unchanged.
			if ("BACKGROUNDIMAGE".equals(copy.getFormatKey()) || "QUOTEBACKGROUNDIMAGE".equals(copy.getFormatKey())) {
				copy.setFormatValue(mappedValue(imageMap, copy.getFormatValue()));
			}
			properties.add(copy);
		}
		new StoryboardThemePropertyManager().insertThemeProperties(action, properties);
		return themeId;
	}

	/**
	 * @return the new id of an id held as text, or the text when it is not mapped
	 */
	private static String mappedValue(Map<Integer, Integer> map, String value) {
		// Example: with map {12→340}, " 12" gives "340", "13" gives "13", and "abc" fails to parse
		// and comes back unchanged. A null value throws NullPointerException, which is caught, so
		// null is returned.
		try {
			Integer id = map.get(Integer.valueOf(value.trim()));
			return id != null ? id.toString() : value;
		} catch (Exception e) {
			return value;
		}
	}

	private static void importThemeItem(DBAction action, ImportUtilV4 importUtil, int i, ThemeExportBeanV4 bean) throws Exception {
		String existing = importUtil.getOption(i, "EXISTING");
		Integer themeId;
		// A matched or replaced theme is used as it is. Otherwise a same-named theme of the
		// organisation is reused, or a new one is inserted with image ids from this import. The
		// theme map feeds storyboards.
		if (isExistingChosen(importUtil, i)) {
			themeId = Integer.valueOf(existing);
		} else {
			themeId = importTheme(action, bean, importUtil.getIpOrg(), importUtil.getIpPerson(), false, importUtil.getImageMap());
		}
		importUtil.getThemeMap().put(bean.getId(), themeId);
	}

	/**
	 * Loads a geo pack the server does not have yet from its binary form.
	 */
	private static void importGeoPack(MIForm form, BinaryGeoPackExportBean bean) throws Exception {
		// Nothing is written when the form already lists the pack's UUID or the server holds a
		// pack with it. Otherwise the Base64 data is decoded and read as a binary pack.
		if (form.getExistingPacks().containsKey(bean.getPackUUID()) || GeoPackProcess.getGeoPack(null, bean.getPackUUID()) != null) {
			return;
		}
		ActionErrors errors = GeoPackProcess.saveGeoPackFromBinaryConverter(new GeoPackBinaryReader(Base64.decode(bean.getData())));
		if (errors != null) {
			throw new ActionErrorsException(errors);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Reports
	// ------------------------------------------------------------------------------------------

	private static Integer importReport(DBAction action, ImportUtilV4 importUtil, int i, ReportExportBeanV4 er, SessionBean sb) throws Exception {
		ReportHeaderManager rhm = new ReportHeaderManager();
		String option = importUtil.getOption(i, "OPTION");
		String existing = importUtil.getOption(i, "EXISTING");
		boolean replace = "REPLACE".equals(option) && existing != null;
		Integer ipOrg = importUtil.getIpOrg();
		// REPLACE needs the existing report header, else the item fails with an error naming the
		// report.
		ReportHeaderBean old = replace ? rhm.selectReportHeader(action, Integer.valueOf(existing)) : null;
		if (replace && old == null) {
			throw new ActionErrorsException("IMPORT" + i, new ActionError("error.reports.missing.field", er.getReportName()));
		}

		ReportHeaderBean rhb = er.getReportHeader().duplicate();
		Integer reportId = SeqManager.getNextObjectiveId(action);
		// The new id goes into the report map at once. Dashboards, storyboards and the link pass
		// read the map to reach this report.
		importUtil.getReportMap().put(er.getId(), reportId);

		Integer sourceId = resolveSourceId(importUtil, importUtil.getOption(i, "SOURCE"), er.getSourceId());
		// A report exported without a source (id 0) may go on with none. The header then keeps its
		// exported source id.
		if (sourceId == null && er.getSourceId() != 0) {
			throw new ActionErrorsException("IMPORT" + i, new ActionError("error.reports.missing.field", er.getSourceName()));
		}
		// Report-local template ids, from guesses and calculated fields, are built in a copy of
		// the shared map and merged back afterwards.
		Map<Integer, Integer> templateIdMap = new HashMap<Integer, Integer>(importUtil.getFieldTemplateMap());
		Integer viewId = Const.ZERO;
		// An embedded view is imported as DRAFT with new UUIDs, then given back the status it was
		// exported with and updated.
		if (er.getEmbeddedView() != null) {
			ReportViewBean view = importView(action, er.getEmbeddedView(), sourceId, ipOrg, sb, false, templateIdMap, new HashMap<Integer, Integer>(), false,
					importUtil.getFilterMap());
			view.setViewStatusCode(er.getEmbeddedView().getView().getViewStatusCode());
			new ReportViewManager().updateReportView(action, view);
			importUtil.getViewMap().put(er.getEmbeddedView().getId(), view.getViewId());
			viewId = view.getViewId();
		} else if (er.getViewId() != 0) {
			viewId = resolveViewId(importUtil, importUtil.getOption(i, "VIEW"), er.getViewId());
			if (viewId == null) {
				throw new ActionErrorsException("IMPORT" + i, new ActionError("error.reports.missing.field", er.getViewDescription()));
			}
			// Guessing applies only when the view was not imported in this run; a view imported
			// here already put its templates into the map.
			if (!importUtil.getViewMap().containsValue(viewId)) {
				guessTemplates(action, importUtil, reportId, viewId, er.getViewId(), er.getViewFieldTemplates(), templateIdMap);
			}
		}
		importUtil.getFieldTemplateMap().putAll(templateIdMap);

		String[] categories = resolveCategoryCodes(importUtil, importUtil.getOption(i, "CATEGORY"), importUtil.getOption(i, "SUBCATEGORY"),
				er.getCategoryId(), er.getSubCategoryId(), rhb.getCategoryCode(), rhb.getSubCategoryCode());
		GregorianCalendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		Integer ipPerson = importUtil.getIpPerson();
		rhb.setReportId(reportId);
		rhb.setSourceId(sourceId != null ? sourceId : rhb.getSourceId());
		rhb.setViewId(viewId);
		rhb.setIpOrg(ipOrg);
		rhb.setCategoryCode(categories[0]);
		rhb.setSubCategoryCode(categories[1]);
		rhb.setIpCreator(ipPerson);
		// A CORPORATE report is owned by the organisation, any other by the importing person.
		rhb.setIpOwner("CORPORATE".equals(rhb.getExternalAccessCode()) ? ipOrg : ipPerson);
		rhb.setIpLastModifier(ipPerson);
		rhb.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(now));
		rhb.setLastModifiedDate(i4DateTime.getAsSQLDate(now));
		rhb.setLastModifiedTime(i4DateTime.getTimeInSeconds(now));
		rhb.setHitCount(Const.ZERO);
		rhb.setAverageRunTime(Const.ZERO);
		rhb.setParentReportId(null);
		rhb.setPageHeader(remapImageTokens(rhb.getPageHeader(), importUtil.getImageMap()));
		rhb.setPageFooter(remapImageTokens(rhb.getPageFooter(), importUtil.getImageMap()));
		// A replacing report keeps the old publish UUID. Otherwise a new UUID is drawn when the
		// export has none or a header of the organisation already uses it.
		if (replace) {
			rhb.setPublishUUID(old.getPublishUUID());
		} else if (rhb.getPublishUUID() == null || !rhm.selectReportHeaders(action, ipOrg, rhb.getPublishUUID()).isEmpty()) {
			rhb.setPublishUUID(UUID.randomUUID().toString());
		}
		rhb.setXMLDocumentId(er.getXmlDocument() != null ? importDocument(action, er.getXmlDocument(), ipOrg, ipPerson) : null);
		rhm.insertReportHeader(action, rhb);

		// Parts are written after the header, under the new report id and the view resolved above.
		importReportParts(action, importUtil, reportId, viewId, er.getFieldTemplates(), er.getFields(), er.getFilterList(), templateIdMap);

		ChartManager cm = new ChartManager();
		for (ChartBean chart : er.getCharts()) {
			ChartBean copy = chart.duplicate();
			Integer chartId = SeqManager.getNextObjectiveId(action);
			// The chart id map is shared across the import. Chart fields below and chart formats
			// in the link pass map through it.
			importUtil.getChartIdMap().put(chart.getChartId(), chartId);
			copy.setChartId(chartId);
			copy.setReportId(reportId);
			cm.insertChart(action, copy);
		}
		ChartFieldManager cfm = new ChartFieldManager();
		for (ChartFieldBean field : er.getChartFields()) {
			ChartFieldBean copy = field.duplicate();
			Integer chartFieldId = SeqManager.getNextObjectiveId(action);
			importUtil.getChartFieldMap().put(field.getChartFieldId(), chartFieldId);
			copy.setChartFieldId(chartFieldId);
			copy.setChartId(mapped(importUtil.getChartIdMap(), copy.getChartId(), copy.getChartId()));
			copy.setReportId(reportId);
			cfm.insertChartField(action, copy);
		}
		ReportTextLayoutManager rtlm = new ReportTextLayoutManager();
		for (ReportTextLayoutBean text : er.getTextLayouts()) {
			ReportTextLayoutBean copy = text.duplicate();
			copy.setReportId(reportId);
			rtlm.insertReportTextLayout(action, copy);
		}
		insertFieldSettings(action, er.getFieldParameters(), er.getFieldConverters(), viewId, reportId, templateIdMap);

		// Sub-queries follow the parent header because each one copies the parent's ids, owner and
		// categories.
		for (int n = 0; n < er.getSubQueryList().size(); n++) {
			importSubQuery(action, importUtil, i, n, er, rhb, templateIdMap);
		}

		if (replace) {
			// The imported report takes the place of the existing one on dashboards.
			new ReportGroupEntityManager().updateReportEntities(action, old.getReportId(), reportId);
			// After dashboards have been moved to the new report, the old header is archived.
			rhm.archiveReportHeader(action, old.getReportId());
		}

		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("ReportId", reportId);
		dataMap.put("ReportName", rhb.getReportName());
		MIReportProcess.createEvent(action, "IMPORT", "IMPORTREPORT", dataMap, sb.getPrsnBean().getIpPerson(), reportId, sb.getOrgBean().getIpOrg(),
				sb.getRemoteHost(), reportId);
		return reportId;
	}

	/**
	 * For a report going onto an existing view, finds the fields of that view that match the view
	 * fields the report used, and records the guesses on the import.
	 */
	private static void guessTemplates(DBAction action, ImportUtilV4 importUtil, Integer reportId, Integer viewId, int exportedViewId,
			List<ReportFieldTemplateBean> used, Map<Integer, Integer> templateIdMap) throws Exception {
		// Only templates on the exported main view are tied to the view's own level (""). Any
		// other template gets no level and may match on any level of the existing view.
		Map<Integer, String> levels = new HashMap<Integer, String>();
		for (ReportFieldTemplateBean template : used) {
			if (template.getViewId() != null && template.getViewId().intValue() == exportedViewId) {
				levels.put(template.getFieldTemplateId(), "");
			}
		}
		Map<Integer, Integer> matches = matchTemplates(action, viewId, used, levels);
		for (Map.Entry<Integer, Integer> match : matches.entrySet()) {
			// The value read back, not the match just found, goes into the map, so whatever guess
			// the import holds for this report and template is the one used.
			importUtil.setReportFieldTemplateGuess(reportId, match.getKey(), match.getValue());
			Integer guess = importUtil.getReportFieldTemplateGuess(reportId, match.getKey());
			if (guess != null) {
				templateIdMap.put(match.getKey(), guess);
			}
		}
	}

	private static String remapImageTokens(String text, Map<Integer, Integer> imageMap) {
		if (text == null) {
			return null;
		}
		// Example: "{IMG::12}" with map {12→340} becomes "{IMG::340}", and an id that is not
		// mapped stays. The replacement holds only braces and digits, so it needs no escaping for
		// appendReplacement.
		Matcher m = IMAGE_TOKEN.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, "{IMG::" + mappedValue(imageMap, m.group(1)) + "}");
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static Integer importDocument(DBAction action, DocumentExportBeanV4 doc, Integer ipOrg, Integer ipPerson) throws Exception {
		DocumentItemBean item = new DocumentItemBean();
		// The document and its revision both draw ids from the document sequence.
		item.setDocumentId(SeqManager.getNextDocumentId(action));
		item.setIpOrg(ipOrg);
		item.setDocumentTypeCode(doc.getMimeTypeCode());
		item.setStatusCode("OPEN");
		item.setShortDescription(doc.getFileName());
		item.setIpCreator(ipPerson);
		new DocumentItemManager().insertDocumentItem(action, item);

		DocumentRevisionBean revision = new DocumentRevisionBean();
		revision.setDocumentId(item.getDocumentId());
		revision.setRevisionId(SeqManager.getNextDocumentId(action));
		revision.setFileName(doc.getFileName());
		// The extension is the text after the last dot. Example: "plan.v2.xml" gives "xml"; a name
		// without a dot sets none.
		if (doc.getFileName() != null && doc.getFileName().lastIndexOf('.') >= 0) {
			revision.setFileExtention(doc.getFileName().substring(doc.getFileName().lastIndexOf('.') + 1));
		}
		revision.setRevisionStatusCode("OPEN");
		revision.setComments(doc.getRevisionComments());
		revision.setIpLastModifier(ipPerson);
		new DocumentRevisionManager().insertDocumentRevision(action, revision);
		// The decoded bytes are stored under the revision id; the report refers to the document
		// id.
		new DocumentDataManager().insertDocumentData(action, revision.getRevisionId(), Base64.decode(doc.getBase64data()));
		return item.getDocumentId();
	}

	/**
	 * Inserts the calculated fields, fields and filters of a report or sub-query. Linked filters
	 * point at other filters, so every filter has its new id before any is written.
	 */
	private static void importReportParts(DBAction action, ImportUtilV4 importUtil, Integer reportId, Integer viewId, List<ReportFieldTemplateBean> calcFields,
			List<ReportFieldBean> fields, List<ReportFilterExportBeanV4> filters, Map<Integer, Integer> templateIdMap) throws Exception {
		ReportFieldTemplateManager rftm = new ReportFieldTemplateManager();
		List<ReportFieldTemplateBean> templates = new ArrayList<ReportFieldTemplateBean>();
		// All calculated fields get new ids and new UUIDs, and are tied to the report and its
		// view, before any formula is rewritten, because a formula may refer to a calculated field
		// listed after it.
		for (ReportFieldTemplateBean template : calcFields) {
			ReportFieldTemplateBean copy = template.duplicate();
			Integer id = MIViewProcess.getNextFieldTemplateId(action);
			templateIdMap.put(template.getFieldTemplateId(), id);
			copy.setFieldTemplateId(id);
			copy.setViewId(viewId);
			copy.setAssociatedReportId(reportId);
			copy.setFieldUUID(UUID.randomUUID().toString());
			templates.add(copy);
		}
		for (ReportFieldTemplateBean template : templates) {
			remapFormula(template, templateIdMap);
			rftm.insertReportFieldTemplate(action, template);
		}
		// Shared map updated here, so sub-queries and later reports can reach these calculated
		// fields.
		importUtil.getFieldTemplateMap().putAll(templateIdMap);

		ReportFieldManager rfm = new ReportFieldManager();
		for (ReportFieldBean field : fields) {
			ReportFieldBean copy = field.duplicate();
			copy.setReportId(reportId);
			// A field whose template id has no mapping keeps the exported id.
			copy.setFieldTemplateId(mapped(templateIdMap, copy.getFieldTemplateId(), copy.getFieldTemplateId()));
			rfm.insertReportField(action, copy);
		}

		ReportFilterManager rfim = new ReportFilterManager();
		List<ReportFilterBean> copies = new ArrayList<ReportFilterBean>();
		for (ReportFilterExportBeanV4 fb : filters) {
			ReportFilterBean copy = fb.getFilter().duplicate();
			Integer filterId = SeqManager.getNextObjectiveId(action);
			// The filter map is shared. It holds this report's filters and those of earlier
			// reports and views, and the link pass and insertFormats read it.
			importUtil.getFilterMap().put(fb.getId(), filterId);
			copy.setFilterId(filterId);
			copy.setReportId(reportId);
			copy.setFieldTemplateId(mapped(templateIdMap, copy.getFieldTemplateId(), copy.getFieldTemplateId()));
			copy.setCompareTemplateId(mapped(templateIdMap, copy.getCompareTemplateId(), copy.getCompareTemplateId()));
			copy.setViewLevelCachedFilterGroupId(mapped(templateIdMap, copy.getViewLevelCachedFilterGroupId(), copy.getViewLevelCachedFilterGroupId()));
			copy.setCacheDocumentId(null);
			// A filter UUID that is missing or already used by any filter is replaced with a
			// random one.
			if (copy.getFilterUUID() == null || rfim.filterExistsWithUUID(action, copy.getFilterUUID())) {
				copy.setFilterUUID(UUID.randomUUID().toString());
			}
			copies.add(copy);
		}
		for (ReportFilterBean copy : copies) {
			// A LINKFILTER keeps the id of another filter in its compare field id, which is mapped
			// through the filter map.
			if ("LINKFILTER".equals(copy.getColumnOperator())) {
				copy.setCompareFieldId(mapped(importUtil.getFilterMap(), copy.getCompareFieldId(), copy.getCompareFieldId()));
			}
			rfim.insertReportFilter(action, copy);
		}
	}

	/**
	 * Imports sub-query n of a report under the imported report: on the report's source and view
	 * unless its SUBQUERY options (or the imported source and view) name others.
	 */
	private static void importSubQuery(DBAction action, ImportUtilV4 importUtil, int i, int n, ReportExportBeanV4 er, ReportHeaderBean parent,
			Map<Integer, Integer> parentTemplateIds) throws Exception {
		SubReportExportBeanV4 sub = er.getSubQueryList().get(n);
		ReportHeaderBean rhb = sub.getReportHeader().duplicate();
		Integer subId = SeqManager.getNextObjectiveId(action);
		// Keyed by the sub-query's exported report id, the key importLinksAndFormats uses to place
		// the sub-query's formats.
		importUtil.getReportMap().put(rhb.getReportId(), subId);

		Integer sourceId = parent.getSourceId();
		Integer viewId = parent.getViewId();
		Map<Integer, Integer> templateIdMap = new HashMap<Integer, Integer>(parentTemplateIds);
		// A sub-query on the report's own source and view inherits the parent's resolved ids.
		// Otherwise the source is resolved only when a SOURCE sub-option is given or the source
		// differs. Example: same source, other view keeps the parent's source and resolves just
		// the view.
		if (sub.getSourceId() != er.getSourceId() || sub.getViewId() != er.getViewId()) {
			String sourceOption = importUtil.getSubOption(i, "SUBQUERY", n, "SOURCE");
			if (sourceOption != null || sub.getSourceId() != er.getSourceId()) {
				sourceId = resolveSourceId(importUtil, sourceOption, sub.getSourceId());
			}
			if (sourceId == null) {
				throw new ActionErrorsException("IMPORT" + i, new ActionError("error.reports.missing.field", sub.getSourceName()));
			}
			// The view starts from 0 (none) and is resolved only when the sub-query was exported
			// with a view.
			viewId = Const.ZERO;
			if (sub.getViewId() != 0) {
				viewId = resolveViewId(importUtil, importUtil.getSubOption(i, "SUBQUERY", n, "VIEW"), sub.getViewId());
				if (viewId == null) {
					throw new ActionErrorsException("IMPORT" + i, new ActionError("error.reports.missing.field", sub.getViewDescription()));
				}
				if (!importUtil.getViewMap().containsValue(viewId)) {
					// Guesses use the parent report's exported view field templates, with the
					// sub-query's exported view as the view level.
					guessTemplates(action, importUtil, subId, viewId, sub.getViewId(), er.getViewFieldTemplates(), templateIdMap);
				}
			}
		}
		// Ownership, categories and display method come from the parent header. The sub-query
		// always gets a new publish UUID and no XML document.
		rhb.setReportId(subId);
		rhb.setParentReportId(parent.getReportId());
		rhb.setSourceId(sourceId);
		rhb.setViewId(viewId);
		rhb.setIpOrg(parent.getIpOrg());
		rhb.setIpOwner(parent.getIpOwner());
		rhb.setIpCreator(parent.getIpCreator());
		rhb.setIpLastModifier(parent.getIpLastModifier());
		rhb.setCategoryCode(parent.getCategoryCode());
		rhb.setSubCategoryCode(parent.getSubCategoryCode());
		rhb.setDisplayMethodCode(parent.getDisplayMethodCode());
		rhb.setHitCount(Const.ZERO);
		rhb.setAverageRunTime(Const.ZERO);
		rhb.setPublishUUID(UUID.randomUUID().toString());
		rhb.setXMLDocumentId(null);
		new ReportHeaderManager().insertReportHeader(action, rhb);
		importReportParts(action, importUtil, subId, viewId, sub.getFieldTemplates(), sub.getFields(), sub.getFilterList(), templateIdMap);
	}

	/**
	 * Second step of a report's import, once every report of the import has its new id: its
	 * links to other reports (related reports, drill-through, sub-queries) and then the formats
	 * of the report and its sub-queries, which refer to filters, charts, links and images.
	 */
	private static void importLinksAndFormats(DBAction action, ImportUtilV4 importUtil, ReportExportBeanV4 er) throws Exception {
		ReportAssociateManager ram = new ReportAssociateManager();
		ReportAssociateFieldManager rafm = new ReportAssociateFieldManager();
		Map<Integer, Integer> associationIds = new HashMap<Integer, Integer>();
		for (ReportAssociateBean associate : er.getAssociates()) {
			Integer parentId = importUtil.getReportMap().get(associate.getParentReportId());
			Integer childId = importUtil.getReportMap().get(associate.getChildReportId());
			// Links to reports that are not part of the import are left out.
			if (parentId == null || childId == null) {
				continue;
			}
			ReportAssociateBean copy = associate.duplicate();
			Integer associationId = SeqManager.getNextObjectiveId(action);
			// Association ids are kept per report, since only this report's drill-through formats
			// refer to them.
			associationIds.put(associate.getAssociationId(), associationId);
			copy.setAssociationId(associationId);
			copy.setParentReportId(parentId);
			copy.setChildReportId(childId);
			// Dashboards are imported after reports, but this pass runs after every item, so the
			// dashboard map is filled here.
			copy.setReportGroupId(mapped(importUtil.getDashMap(), copy.getReportGroupId(), copy.getReportGroupId()));
			ram.insertReportAssociate(action, copy);
			for (ReportAssociateFieldBean field : associate.getReportAssociateFields()) {
				ReportAssociateFieldBean fieldCopy = (ReportAssociateFieldBean) copy(field);
				fieldCopy.setAssociationId(associationId);
				// For CODISPLAYFILTER the parent field id holds a filter id and is mapped; for
				// other kinds it is kept. The child filter id is always mapped.
				if ("CODISPLAYFILTER".equals(associate.getRltshpTypeCode())) {
					fieldCopy.setParentFieldId(mapped(importUtil.getFilterMap(), fieldCopy.getParentFieldId(), fieldCopy.getParentFieldId()));
				}
				fieldCopy.setChildFilterId(mapped(importUtil.getFilterMap(), fieldCopy.getChildFilterId(), fieldCopy.getChildFilterId()));
				rafm.insertReportAssociateField(action, fieldCopy);
			}
		}
		String dataOutput = er.getReportHeader().getDataOutputCode();
		// The parent report's data output code governs the formats of the report and of its
		// sub-queries alike.
		insertFormats(action, importUtil, er.getFormats(), importUtil.getReportMap().get(er.getId()), dataOutput, associationIds);
		for (SubReportExportBeanV4 sub : er.getSubQueryList()) {
			insertFormats(action, importUtil, sub.getFormats(), importUtil.getReportMap().get(sub.getReportHeader().getReportId()), dataOutput, associationIds);
		}
	}

	private static void insertFormats(DBAction action, ImportUtilV4 importUtil, List<ReportFormatBean> formats, Integer reportId, String dataOutput,
			Map<Integer, Integer> associationIds) throws Exception {
		ReportFormatManager rffm = new ReportFormatManager();
		for (ReportFormatBean format : formats) {
			ReportFormatBean copy = format.duplicate();
			copy.setReportId(reportId);
			// A FILTER format follows its filter's new id. A PARENTFILTER format also follows its
			// parent filter; when either filter is missing from the map, the format is dropped.
			if ("FILTER".equals(copy.getEntityCode())) {
				Integer filterId = importUtil.getFilterMap().get(copy.getEntityId());
				// Formats of filters that were not imported are left out.
				if (filterId == null) {
					continue;
				}
				copy.setEntityId(filterId);
				if ("PARENTFILTER".equals(copy.getFormatTypeCode())) {
					Integer parentFilterId = importUtil.getFilterMap().get(copy.getFormatValue());
					if (parentFilterId == null) {
						continue;
					}
					copy.setFormatValue(parentFilterId);
				}
			} else if ("CHART".equals(copy.getEntityCode())) {
				copy.setChartId(mapped(importUtil.getChartIdMap(), copy.getChartId(), copy.getChartId()));
				// A non-zero series id outside PIVOT output is mapped to its new chart field, and
				// becomes null when not in the map. PIVOT and zero series ids stay as exported.
				if (copy.getSeriesId() != null && copy.getSeriesId().intValue() != 0 && !"PIVOT".equals(dataOutput)) {
					copy.setSeriesId(mapped(importUtil.getChartFieldMap(), copy.getSeriesId(), null));
				}
				if ("SERIESSORTTARGET".equals(copy.getFormatTypeCode())) {
					copy.setFormatValue(mapped(importUtil.getChartFieldMap(), copy.getFormatValue(), copy.getFormatValue()));
				}
			}
			// The format code holds the association id as text. Example: "77" with associations
			// {77→901} becomes "901". A non-numeric code is logged and the format dropped, as is a
			// code whose link was left out.
			if ("DRILLTHROUGHLINK".equals(copy.getFormatTypeCode())) {
				// The link of a drill-through to a report that is not part of the import is gone.
				Integer associationId = null;
				try {
					associationId = associationIds.get(Integer.valueOf(copy.getFormatCode().trim()));
				} catch (Exception e) {
					logger.warn("Drill-through link format without a link id: " + copy.getFormatCode());
				}
				if (associationId == null) {
					continue;
				}
				copy.setFormatCode(associationId.toString());
			}
			for (String type : IMAGE_FORMAT_TYPES) {
				if (type.equals(copy.getFormatTypeCode())) {
					copy.setFormatValue(mapped(importUtil.getImageMap(), copy.getFormatValue(), copy.getFormatValue()));
				}
			}
			rffm.insertReportFormat(action, copy);
		}
	}

	// ------------------------------------------------------------------------------------------
	// Dashboards and storyboards
	// ------------------------------------------------------------------------------------------

	private static void importDashboard(DBAction action, ImportUtilV4 importUtil, int i, DashboardExportBeanV4 ed) throws Exception {
		ReportGroupManager rgm = new ReportGroupManager();
		ReportGroupEntityManager rgem = new ReportGroupEntityManager();
		String existing = importUtil.getOption(i, "EXISTING");
		boolean replace = "REPLACE".equals(importUtil.getOption(i, "OPTION")) && existing != null;
		Integer ipOrg = importUtil.getIpOrg();

		ReportGroupBean group = ed.getReportGroup().duplicate();
		// Categories are matched by the exported codes, since a dashboard carries no category ids.
		String[] categories = resolveCategoryCodes(importUtil, group.getCategoryCode(), group.getSubCategoryCode());
		group.setCategoryCode(categories[0]);
		group.setSubCategoryCode(categories[1]);
		if ("ORGANISATION".equals(group.getOwnerTypeCode())) {
			group.setIpOwner(ipOrg);
		} else {
			group.setIpOwner(importUtil.getIpPerson());
		}
		Integer groupId;
		// REPLACE keeps the existing group's id, publish UUID and owner, overriding the owner set
		// above. It removes all its entries, which the loop below writes again.
		if (replace) {
			groupId = Integer.valueOf(existing);
			ReportGroupBean old = rgm.selectReportGroup(action, groupId);
			if (old == null) {
				throw new ActionErrorsException("IMPORT" + i, new ActionError("error.reports.missing.field", ed.getShortDescription()));
			}
			group.setGroupId(groupId);
			group.setPublishUUID(old.getPublishUUID());
			group.setOwnerTypeCode(old.getOwnerTypeCode());
			group.setIpOwner(old.getIpOwner());
			rgm.updateReportGroup(action, group);
			rgem.deleteReportGroupEntities(action, groupId);
		} else {
			groupId = SeqManager.getNextObjectiveId(action);
			group.setGroupId(groupId);
			// A new publish UUID is drawn when the export has none or an active or draft group
			// already uses it.
			if (group.getPublishUUID() == null || rgm.selectActiveReportGroup(action, group.getPublishUUID()) != null
					|| rgm.selectDraftReportGroup(action, group.getPublishUUID()) != null) {
				group.setPublishUUID(UUID.randomUUID().toString());
			}
			rgm.insertReportGroup(action, group);
		}
		// The dashboard and group maps both get the same new group id.
		importUtil.getDashMap().put(ed.getId(), groupId);
		importUtil.getGroupMap().put(ed.getId(), groupId);

		for (int n = 0; n < ed.getEntityList().size(); n++) {
			if ("true".equals(importUtil.getSubOption(i, "ENTITY", n, "SKIP"))) {
				continue;
			}
			DashboardReportExportBeanV4 rb = ed.getEntityList().get(n);
			String existingReport = importUtil.getSubOption(i, "ENTITY", n, "EXISTING");
			// An entry's EXISTING sub-option names a report id directly. Otherwise the imported
			// report is used, and an entry with neither, or with no entity row, is left out.
			Integer reportId = existingReport != null ? Integer.valueOf(existingReport) : importUtil.getReportMap().get(rb.getReportId());
			if (reportId == null || rb.getEntity() == null) {
				continue;
			}
			ReportGroupEntityBean entity = rb.getEntity().duplicate();
			entity.setGroupId(groupId);
			entity.setEntityId(reportId);
			rgem.insertReportGroupEntity(action, entity);
		}
	}

	private static void importStoryboard(DBAction action, ImportUtilV4 importUtil, StoryboardExportBeanV4 es) throws Exception {
		StoryboardManager sbm = new StoryboardManager();
		StoryboardBean storyboard = es.getStoryboard().duplicate();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Two ids: the storyboard row takes storyboardId, while slides and properties are filed
		// under versionId. The storyboard map records storyboardId.
		Integer storyboardId = SeqManager.getNextObjectiveId(action);
		Integer versionId = SeqManager.getNextObjectiveId(action);
		String[] categories = resolveCategoryCodes(importUtil, storyboard.getCategoryCode(), storyboard.getSubCategoryCode());
		storyboard.setStoryboardId(storyboardId);
		storyboard.setVersionId(versionId);
		storyboard.setStoryboardUUID(UUID.randomUUID().toString());
		storyboard.setParentStoryboardUUID(null);
		storyboard.setIpOrg(importUtil.getIpOrg());
		storyboard.setIpOwner(importUtil.getIpPerson());
		storyboard.setIpAuthor(importUtil.getIpPerson());
		storyboard.setIpLastModifier(importUtil.getIpPerson());
		storyboard.setCreationDate(now);
		storyboard.setLastModifiedTimestamp(now);
		storyboard.setHitCount(Const.ZERO);
		storyboard.setCategoryCode(categories[0]);
		storyboard.setSubCategoryCode(categories[1]);
		storyboard.setThemeId(mapped(importUtil.getThemeMap(), storyboard.getThemeId(), storyboard.getThemeId()));
		storyboard.setThumbnailImageId(mapped(importUtil.getImageMap(), storyboard.getThumbnailImageId(), storyboard.getThumbnailImageId()));
		sbm.insertStoryboard(action, storyboard);
		importUtil.getStoryboardMap().put(es.getId(), storyboardId);

		Map<Integer, Integer> slideIds = new HashMap<Integer, Integer>();
		// Zero maps to itself, for slides with no parent or section.
		slideIds.put(Const.ZERO, Const.ZERO);
		// Every slide has its new id before any is written, since slides refer to their parent and
		// section slides.
		for (SlideBean slide : es.getSlides()) {
			slideIds.put(slide.getSlideId(), SeqManager.getNextObjectiveId(action));
		}
		SlideManager sm = new SlideManager();
		for (SlideBean slide : es.getSlides()) {
			SlideBean copy = slide.duplicate();
			copy.setSlideId(slideIds.get(slide.getSlideId()));
			copy.setStoryboardId(versionId);
			copy.setParentSlideId(mapped(slideIds, copy.getParentSlideId(), copy.getParentSlideId()));
			copy.setSectionId(mapped(slideIds, copy.getSectionId(), copy.getSectionId()));
			copy.setSlideUUID(UUID.randomUUID().toString());
			copy.setIpAuthor(importUtil.getIpPerson());
			copy.setIpLastModifier(importUtil.getIpPerson());
			sm.insertSlide(action, copy);
		}
		SlideComponentManager scm = new SlideComponentManager();
		for (SlideComponentBean component : es.getComponents()) {
			SlideComponentBean copy = (SlideComponentBean) copy(component);
			copy.setSlideId(mapped(slideIds, copy.getSlideId(), copy.getSlideId()));
			// The component id is mapped through the report or image map according to its type
			// code.
			copy.setComponentId(componentId(importUtil, copy.getComponentTypeCode(), copy.getComponentId()));
			scm.insertSlideComponent(action, copy);
		}
		SlidePropertyManager spm = new SlidePropertyManager();
		for (SlidePropertyBean property : es.getProperties()) {
			SlidePropertyBean copy = (SlidePropertyBean) copy(property);
			copy.setStoryboardId(versionId);
			copy.setSlideId(mapped(slideIds, copy.getSlideId(), copy.getSlideId()));
			// SLIDE and SECTION levels point at slides. Any other level type is treated as a
			// component type and mapped as such.
			if ("SLIDE".equals(copy.getFormatLevelType()) || "SECTION".equals(copy.getFormatLevelType())) {
				copy.setFormatLevelId(mapped(slideIds, copy.getFormatLevelId(), copy.getFormatLevelId()));
			} else {
				copy.setFormatLevelId(componentId(importUtil, copy.getFormatLevelType(), copy.getFormatLevelId()));
			}
			if ("BACKGROUNDIMAGE".equals(copy.getFormatKey()) && copy.getFormatValue() != null) {
				copy.setFormatValue(mappedValue(importUtil.getImageMap(), copy.getFormatValue()));
			}
			spm.insertSlideProperty(action, copy);
		}
	}

	/**
	 * @return the new id of the content a slide component shows (reports and images of the
	 *         import), else the id as exported
	 */
	private static Integer componentId(ImportUtilV4 importUtil, String typeCode, Integer id) {
		// Other component types keep the id as exported.
		if ("REPORT".equals(typeCode)) {
			return mapped(importUtil.getReportMap(), id, id);
		} else if ("IMAGE".equals(typeCode)) {
			return mapped(importUtil.getImageMap(), id, id);
		}
		return id;
	}

	// ------------------------------------------------------------------------------------------
	// Import
	// ------------------------------------------------------------------------------------------

	/**
	 * Imports every item of the version 4 import held by the form that is not skipped, in import
	 * order, then the links and formats of the reports, then runs the import's post-import jobs.
	 * A connection of the caller is left for the caller to commit; one opened here is committed.
	 *
	 * @return null when done, else the errors
	 */
	public static ActionErrors importAdminItems(DBAction action, MIForm form, SessionBean sb, Locale locale) {
		// A null connection means this method opens, commits and closes its own.
		boolean ownAction = action == null;
		logger.debug("Entering importAdminItems()");
		try {
			if (ownAction) {
				action = new DBAction();
			}
			ImportUtilV4 importUtil = (ImportUtilV4) form.getImportUtil();
			// The import's maps are set up on the first run only; a later run on the same form
			// keeps them.
			if (importUtil.getSourceMap() == null) {
				importUtil.initialiseImport(form);
			}
			// One pass in the sorted order. Each item's references, such as sources for views or
			// categories for reports, are already in the maps when it is imported.
			for (int i = 0; i < importUtil.getImportObjects().size(); i++) {
				if ("true".equals(importUtil.getOption(i, "SKIP"))) {
					continue;
				}
				Object obj = importUtil.getImportObject(i);
				if (obj instanceof SourceExportBeanV4) {
					importSource(action, importUtil, i, (SourceExportBeanV4) obj, sb);
				} else if (obj instanceof ViewExportBeanV4) {
					importViewItem(action, importUtil, i, (ViewExportBeanV4) obj, sb);
				} else if (obj instanceof CategoryExportBeanV4) {
					importCategory(action, importUtil, i, (CategoryExportBeanV4) obj, sb);
				} else if (obj instanceof SubCategoryExportBeanV4) {
					importSubCategory(action, importUtil, i, (SubCategoryExportBeanV4) obj, sb);
				} else if (obj instanceof ImageExportBeanV4) {
					importImage(action, importUtil, i, (ImageExportBeanV4) obj);
				} else if (obj instanceof ThemeExportBeanV4) {
					importThemeItem(action, importUtil, i, (ThemeExportBeanV4) obj);
				} else if (obj instanceof BinaryGeoPackExportBean) {
					importGeoPack(form, (BinaryGeoPackExportBean) obj);
				} else if (obj instanceof ReportExportBeanV4) {
					// The new report's cached entry is removed from the form.
					form.removeCachedReport(importReport(action, importUtil, i, (ReportExportBeanV4) obj, sb));
				} else if (obj instanceof DashboardExportBeanV4) {
					importDashboard(action, importUtil, i, (DashboardExportBeanV4) obj);
					form.setReloadDashboard(true);
				} else if (obj instanceof StoryboardExportBeanV4) {
					importStoryboard(action, importUtil, (StoryboardExportBeanV4) obj);
				}
			}
			// Second pass, run once every report has its id, so links and drill-throughs can point
			// at reports imported after the one that holds them.
			for (int i = 0; i < importUtil.getImportObjects().size(); i++) {
				if (!"true".equals(importUtil.getOption(i, "SKIP")) && importUtil.getImportObject(i) instanceof ReportExportBeanV4) {
					importLinksAndFormats(action, importUtil, (ReportExportBeanV4) importUtil.getImportObject(i));
				}
			}
			// Post-import jobs run after both passes, with the maps complete.
			for (ImportUtilV4.PostImportJob job : importUtil.getPostImportTasks()) {
				job.doJob(action, importUtil);
			}
			// Only a connection opened here is committed.
			if (ownAction) {
				action.commit();
			}
			// Reference codes (new category codes among them) and parameters are reloaded, then
			// the user's access is refreshed. Errors from the refresh are returned.
			ArrayList<OrgCache.CacheType> types = new ArrayList<OrgCache.CacheType>();
			types.add(OrgCache.CacheType.REFCODE);
			types.add(OrgCache.CacheType.PARAMETER);
			OrgCache.getInstance().refreshCaches(action, types);
			ActionErrors errors = LogonProcess.refreshUserAccess(action, sb);
			if (errors != null) {
				return errors;
			}
		} catch (ActionErrorsException e) {
			return e.getErrors();
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		} finally {
			// Only a connection opened here is closed.
			if (ownAction) {
				DBAction.safeDisconnect(action, logger);
			}
		}
		logger.debug("importAdminItems() completed successfully");
		return null;
	}

	/**
	 * Records the result of a refresh of cached filters on the refresh schedules of the unit
	 * (FILTERREFRESH schedules of, for example, a view-level filter group): the time, SUCCESS or
	 * FAILURE and the error text (cut to 120 characters).
	 *
	 * @param message null when the refresh succeeded, else what went wrong
	 */
	public static void recordRefreshResult(DBAction action, String scheduleUnitCode, Integer scheduleUnitId, String message) throws Exception {
		TaskScheduleManager tsm = new TaskScheduleManager();
		GregorianCalendar now = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		// Each schedule that matches is updated. Example: a 150-character message is stored as its
		// first 120 characters with status FAILURE; a null message gives SUCCESS and no error
		// text.
		for (TaskScheduleBean schedule : tsm.selectTaskSchedules(action, "FILTERREFRESH", scheduleUnitCode, scheduleUnitId)) {
			schedule.setLastRunGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(now));
			schedule.setLastRunDate(i4DateTime.getAsSQLDate(now));
			schedule.setLastRunTime(i4DateTime.getTimeInSeconds(now));
			schedule.setLastRunStatus(message == null ? "SUCCESS" : "FAILURE");
			schedule.setLastRunErrorDesc(message != null && message.length() > 120 ? message.substring(0, 120) : message);
			tsm.updateTaskSchedule(action, schedule);
		}
	}

	/**
	 * A copy of an exported row that has no duplicate() of its own, so that an import that fails
	 * and is run again starts from the rows as they were read.
	 */
	private static Object copy(Object bean) {
		// The shared XStream is created once, under the class lock. Writing the bean to XML and
		// reading it back gives a deep copy that is independent of the exported row.
		synchronized (V4ImportProcess.class) {
			if (copier == null) {
				copier = V4ExportProcess.createXStream();
			}
		}
		return copier.fromXML(copier.toXML(bean));
	}
}
