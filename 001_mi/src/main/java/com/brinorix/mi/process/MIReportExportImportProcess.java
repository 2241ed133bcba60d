package com.brinorix.mi.process;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.manager.ReportViewSourceManager;
import com.brinorix.mi.util.ImportUtil;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.xml.v4.ImportUtilV4;
import com.brinorix.mi.xml.v4.TranslationExportBeanV4;
import com.brinorix.mi.xml.v4.ViewExportBeanV4;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.XMLUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.upload.FormFile;
import org.w3c.dom.Element;

/**
 * Export and import of content as files: the checks and reading of an import file of either
 * version (1: the beans of the first format; 4: the export beans of V4ExportProcess), the import
 * of its items, and the copying and moving of views, which go through the version 4 export and
 * import.
 */
public class MIReportExportImportProcess {

	private static final Logger logger = Logger.getLogger(MIReportExportImportProcess.class);

	/** Root element of a version 1 export file (java.beans.XMLEncoder). */
	private static final String VERSION1_ROOT_ELEMENT = "java";

	/**
	 * What an import file is, against what this server reads.
	 */
	public enum ImportVersionCheck {
		/** A file this server reads as it is. */
		VERSION_OK,
		/** Not an export file (or not readable). */
		VERSION_UNKNOWN,
		/** A file of a later major format version. */
		VERSION_MAJOR_FUTURE,
		/** A file of a later minor format version. */
		VERSION_MINOR_FUTURE,
		/** A file written by an earlier release of the application. */
		APPVERSION_PAST,
		/** A file written by a later release of the application. */
		APPVERSION_FUTURE
	}

	/**
	 * Checks the format version and the application release an import file was written with.
	 */
	public static ImportVersionCheck checkImportVersion(FormFile file) {
		try {
			Element root = readRoot(file);
			if (VERSION1_ROOT_ELEMENT.equals(root.getTagName())) {
				return ImportVersionCheck.VERSION_OK;
			}
			if (!V4ExportProcess.ROOT_ELEMENT.equals(root.getTagName())) {
				return ImportVersionCheck.VERSION_UNKNOWN;
			}
			int version = Integer.parseInt(root.getAttribute("version").trim());
			if (version > V4ExportProcess.EXPORT_VERSION) {
				return ImportVersionCheck.VERSION_MAJOR_FUTURE;
			}
			if (version != V4ExportProcess.EXPORT_VERSION) {
				return ImportVersionCheck.VERSION_UNKNOWN;
			}
			String subVersion = root.getAttribute("subVersion").trim();
			if (subVersion.length() > 0 && Integer.parseInt(subVersion) > ImportUtilV4.IMPORT_FILE_SUB_VERSION.intValue()) {
				return ImportVersionCheck.VERSION_MINOR_FUTURE;
			}
			String appVersion = root.getAttribute("appVersion").trim();
			if (appVersion.length() > 0) {
				int compared = compareVersions(appVersion, V4ExportProcess.APP_VERSION);
				if (compared < 0) {
					return ImportVersionCheck.APPVERSION_PAST;
				} else if (compared > 0) {
					return ImportVersionCheck.APPVERSION_FUTURE;
				}
			}
			return ImportVersionCheck.VERSION_OK;
		} catch (Exception e) {
			logger.warn("Import file not readable: " + e);
			return ImportVersionCheck.VERSION_UNKNOWN;
		}
	}

	/**
	 * Compares two dotted release numbers part by part ("7.2" &lt; "7.10").
	 */
	private static int compareVersions(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int va = i < pa.length ? Integer.parseInt(pa[i].trim()) : 0;
			int vb = i < pb.length ? Integer.parseInt(pb[i].trim()) : 0;
			if (va != vb) {
				return va < vb ? -1 : 1;
			}
		}
		return 0;
	}

	private static Element readRoot(FormFile file) throws Exception {
		InputStream in = file.getInputStream();
		try {
			return XMLUtil.readDocument(in, "UTF-8").getDocumentElement();
		} finally {
			in.close();
		}
	}

	/**
	 * Reads an import file into the ImportUtil of its version, with the default options of every
	 * item set.
	 */
	public static ImportUtil parseImportFile(FormFile file) throws ActionErrorsException {
		Element root = null;
		try {
			root = readRoot(file);
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.import.xmlformat"), e);
		}
		ImportUtil importUtil = null;
		if (VERSION1_ROOT_ELEMENT.equals(root.getTagName())) {
			importUtil = V1ImportProcess.parseImportFile(root);
		} else if (V4ExportProcess.ROOT_ELEMENT.equals(root.getTagName())) {
			importUtil = V4ImportProcess.parseImportFile(root);
		} else {
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.import.xmlformat"));
		}
		importUtil.initialiseOptions();
		return importUtil;
	}

	/**
	 * Imports the items of the import file held by the form, by its version.
	 *
	 * @return null when done, else the errors
	 */
	public static ActionErrors importAdminItems(DBAction action, MIForm form, SessionBean sb, Locale locale) {
		ImportUtil importUtil = form.getImportUtil();
		if (importUtil != null && importUtil.getImportVersion() == 1) {
			return V1ImportProcess.importAdminItems(action, form, sb, locale);
		} else if (importUtil != null && importUtil.getImportVersion() == 4) {
			return V4ImportProcess.importAdminItems(action, form, sb, locale);
		}
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.import.xmlversion"));
		return errors;
	}

	/**
	 * Copies a view, with its elements, fields, relationships, settings, access and view-level
	 * filters, and loads the copy into the form. The description of the copy gets the suffix.
	 *
	 * @param newVersion true for a new (draft) version of the view to edit, which keeps the
	 *            view's identity (publish UUID, field ids) and has the view as its parent; false
	 *            for a separate copy with its own identity and translations
	 * @return null when done, else the errors
	 */
	public static ActionErrors cloneView(DBAction action, Integer viewId, MIForm form, SessionBean sb, boolean newVersion, String suffix) {
		boolean ownAction = action == null;
		ReportViewBean lock = null;
		logger.debug("Entering cloneView()");
		try {
			if (ownAction) {
				action = new DBAction();
			}
			ReportViewManager rvm = new ReportViewManager();
			if (newVersion) {
				if (MIViewProcess.isViewLockedForCloning(null, viewId)) {
					return errors("error.reports.view.noaccess.clone");
				}
				ReportViewBean parent = rvm.selectReportView(action, viewId);
				lock = MIViewProcess.lockViewForCloning(null, parent, sb.getPrsnBean().getIpPerson());
			}
			ViewExportBeanV4 ev = V4ExportProcess.exportView(action, sb.getPersonSearchIpOrg(), viewId, sb, true, true);
			ev.getView().setViewDescription(ev.getView().getViewDescription() + (suffix == null ? "" : suffix));
			// A new version shares the translations of the view; a copy gets its own.
			List<TranslationExportBeanV4> translations = ev.getTranslations();
			ev.setTranslations(new ArrayList<TranslationExportBeanV4>());

			Map<Integer, Integer> templateIds = new HashMap<Integer, Integer>();
			ReportViewBean copy = V4ImportProcess.importView(action, ev, sb, false, templateIds, newVersion);
			if (newVersion) {
				copy.setParentViewId(viewId);
				rvm.updateReportView(action, copy);
			} else if (!translations.isEmpty()) {
				TranslationProcess.copyViewTranslations(action, copy.getPublishUUID(), templateIds, translations, true);
			}
			if (lock != null) {
				MIViewProcess.unlockViewForCloning(action, lock);
				lock = null;
			}
			if (ownAction) {
				action.commit();
			}
			ActionErrors errors = MIViewProcess.loadView(action, null, form, copy.getViewId());
			if (errors != null) {
				return errors;
			}
		} catch (ActionErrorsException e) {
			return e.getErrors();
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			return errors("error.process.save");
		} finally {
			if (ownAction) {
				DBAction.safeDisconnect(action, logger);
			}
			if (lock != null) {
				releaseLock(lock);
			}
		}
		logger.debug("cloneView() completed successfully");
		return null;
	}

	/**
	 * Removes the cloning lock of a view after a clone that failed.
	 */
	private static void releaseLock(ReportViewBean lock) {
		DBAction action = null;
		try {
			action = new DBAction();
			MIViewProcess.unlockViewForCloning(action, lock);
			action.commit();
		} catch (Exception e) {
			logger.error("Error: " + e, e);
		} finally {
			DBAction.safeDisconnect(action, logger);
		}
	}

	/**
	 * Checks that a view can be moved to another data source: the source is there, belongs to the
	 * organisation, connects, and has the tables and columns the view's elements (or the view
	 * itself for a table or view) read.
	 *
	 * @return null when it can, else the errors
	 */
	public static ActionErrors validateDataSourceForSwap(Integer sourceId, Integer ipPrimaryOrg, Integer viewId, SessionBean sb, MIForm form) {
		DBAction action = null;
		DBAction sourceAction = null;
		logger.debug("Entering validateDataSourceForSwap()");
		try {
			if (sourceId == null) {
				return errors("error.missing.field");
			}
			action = new DBAction();
			ReportViewSourceBean source = new ReportViewSourceManager().selectReportViewSource(action, sourceId);
			if (source == null || (ipPrimaryOrg != null && !ipPrimaryOrg.equals(source.getIpOrg()) && !sb.getPersonSearchIpOrg().equals(source.getIpOrg()))) {
				return errors("error.reports.source.noaccess.edit");
			}
			ActionErrors errors = MIAdminProcess.testSourceConnection(sourceId);
			if (errors != null) {
				return errors;
			}
			ReportViewManager rvm = new ReportViewManager();
			ReportViewBean view = rvm.selectReportView(action, viewId);
			List<ReportViewBean> tables = new ArrayList<ReportViewBean>(rvm.selectChildViews(action, viewId, "CHILDELEMENT"));
			if (tables.isEmpty() && ("TABLE".equals(view.getViewTypeCode()) || "VIEW".equals(view.getViewTypeCode()))) {
				tables.add(view);
			}
			sourceAction = new DBAction(action, sourceId, "Validate data source swap", false);
			ReportFieldTemplateManager rftm = new ReportFieldTemplateManager();
			errors = new ActionErrors();
			for (ReportViewBean table : tables) {
				ReportViewBean.ViewDefinition vd = table.parseViewName();
				if (!MIViewProcess.tableExists2(sourceAction, vd.SchemaName, vd.ViewName)) {
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.viewimport.tableDoesntExist", vd.ViewName));
					continue;
				}
				Map<String, String> columns = MIViewProcess.getColumnNameMap(sourceAction, vd.CatalogName, vd.SchemaName, vd.ViewName);
				for (ReportFieldTemplateBean template : rftm.selectReportFieldTemplates(action, table.getViewId(), null, false).values()) {
					// Calculated fields read no column of the table.
					if (template.getRefRltshpTypeCode() != null || template.getColumnName() == null) {
						continue;
					}
					if (!columns.containsKey(template.getColumnName().toUpperCase())) {
						errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.viewimport.columnDoesntExist", vd.ViewName + "." + template.getColumnName()));
					}
				}
			}
			if (!errors.isEmpty()) {
				return errors;
			}
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			return errors("error.process");
		} finally {
			DBAction.safeDisconnect(sourceAction, logger);
			DBAction.safeDisconnect(action, logger);
		}
		logger.debug("validateDataSourceForSwap() completed successfully");
		return null;
	}

	/**
	 * Moves a view, its elements and the reports on it to another data source.
	 *
	 * @return null when done, else the errors
	 */
	public static ActionErrors moveView(DBAction action, Integer sourceId, Integer viewId, MIForm form) {
		boolean ownAction = action == null;
		logger.debug("Entering moveView()");
		try {
			if (ownAction) {
				action = new DBAction();
			}
			ReportViewManager rvm = new ReportViewManager();
			rvm.updateReportViewSourceId(action, viewId, sourceId);
			List<ReportViewBean> elements = rvm.selectChildViews(action, viewId, "CHILDELEMENT");
			elements.addAll(rvm.selectChildViews(action, viewId, "VIRTUAL"));
			for (ReportViewBean element : elements) {
				rvm.updateReportViewSourceId(action, element.getViewId(), sourceId);
			}
			ReportHeaderManager rhm = new ReportHeaderManager();
			rhm.updateReportHeaderSourceId(action, viewId, sourceId);
			if (ownAction) {
				action.commit();
			}
			ViewCache.getInstance().removeView(viewId);
			List<Integer> viewIds = new ArrayList<Integer>();
			viewIds.add(viewId);
			List<ReportHeaderBean> reports = rhm.selectReportHeaders(action, viewIds).get(viewId);
			if (reports != null) {
				for (ReportHeaderBean report : reports) {
					ReportDefinitionCache.getInstance().removeReportDefinition(report.getReportId());
					form.removeCachedReport(report.getReportId());
				}
			}
			if (form.getRvb() != null && viewId.equals(form.getRvb().getViewId())) {
				form.getRvb().setSourceId(sourceId);
			}
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			return errors("error.process.save");
		} finally {
			if (ownAction) {
				DBAction.safeDisconnect(action, logger);
			}
		}
		logger.debug("moveView() completed successfully");
		return null;
	}

	private static ActionErrors errors(String key) {
		ActionErrors errors = new ActionErrors();
		errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(key));
		return errors;
	}
}
