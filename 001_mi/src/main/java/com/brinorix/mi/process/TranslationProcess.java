package com.brinorix.mi.process;

import com.brinorix.data.ConfigurationBean;
import com.brinorix.data.EntityBean;
import com.brinorix.data.PDFBean;
import com.brinorix.data.PersonBean;
import com.brinorix.data.PersonConfigurationBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.manager.PersonConfigurationManager;
import com.brinorix.mi.data.ChartBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.TranslationBean;
import com.brinorix.mi.export.TranslationCsvExporter;
import com.brinorix.mi.manager.ChartManager;
import com.brinorix.mi.manager.ReportFieldManager;
import com.brinorix.mi.manager.ReportFilterManager;
import com.brinorix.mi.manager.ReportGroupManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.manager.TranslationManager;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.xml.v4.TranslationExportBeanV4;
import com.brinorix.process.PersonProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.CSVDecoder;
import com.brinorix.util.DBAction;
import com.brinorix.util.DSTCache;
import com.brinorix.util.LanguageInfoImpl;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;

import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Process for handling the importing and exporting of translations
 *
 */
public class TranslationProcess {
	private static Logger logger = Logger.getLogger(TranslationProcess.class);
	
	/**
	 * Loads the translations held in the database for a particular UUID and
	 * language and stores them as a list of translation beans
	 * 
	 * @param UUID					UUID of the object to load the translations
	 * 									for
	 * @param languageCode			The language of the translation to return
	 * @param translations			The list to store the translations in
	 * @return						Errors returned when loading
	 */
	public static ActionErrors loadTranslations(String UUID, String languageCode, List<TranslationBean> translations) {
		// Returns null on success. A database failure is logged and reported as a single global
		// error.
		ActionErrors errors = null;
		TranslationManager tm = new TranslationManager();
		DBAction action = null;
		try {
			action = new DBAction();

			List<TranslationBean> tbList = tm.selectTranslations(action, UUID, languageCode);
			
			// Results are appended, so the caller must pass an empty list to get only this UUID's
			// rows.
			translations.addAll(tbList);
		} catch(Exception e) {
			logger.error("Error: "+e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		} finally {
			// The connection is always released. A failure to disconnect is logged and does not
			// change the result.
			try {
				if(action != null)
					action.disconnect();
			} catch(Exception e) {
				logger.error(e);
			}	
		}

		return errors;
	}

	/**
	 * Loads the translations for the report and all parts of the report and
	 * stores them in the specified map
	 * 
	 * @param UUID						The UUID of the report to load the
	 * 										translations for
	 * @param languageCode				The language of the translations to
	 * 										load
	 * @param reportTranslations		The map to store the translations in
	 * @return							Errors from loading the translations and
	 * 										parts of the translations
	 */
	public static ActionErrors loadReportTranslations(String UUID, String languageCode, Map<String, String> reportTranslations) {
		logger.debug("Entering loadReportTranslations()");
		List<TranslationBean> translations = new ArrayList<TranslationBean>();

		ActionErrors errors = TranslationProcess.loadTranslations(UUID, languageCode, translations);

		if(errors != null)
			return errors;
		
		if(translations != null && translations.size() > 0) {
			/*
			 * Need a text type in the map so that the translation can be
			 * retrieved from another source (if it hasn't been found in the
			 * translation tables) when being displayed
			 */
			for(TranslationBean tb : translations) {
				// Keys combine the text type with the part's ID. For example, a REPORTFIELD
				// translation for field 12 is stored under "REPORTFIELD12". Whole-report texts use
				// the bare type. A later bean with the same key overwrites an earlier one, and
				// unrecognised types are ignored.
				if("REPORTNAME".equals(tb.getTextType()))
					reportTranslations.put("REPORTNAME", tb.getTranslatedText());
				else if("REPORTDESC".equals(tb.getTextType()))
					reportTranslations.put("REPORTDESC", tb.getTranslatedText());
				else if("REPORTPAGEHEADER".equals(tb.getTextType()))
					reportTranslations.put("REPORTPAGEHEADER", tb.getTranslatedText());
				else if("REPORTPAGEFOOTER".equals(tb.getTextType()))
					reportTranslations.put("REPORTPAGEFOOTER", tb.getTranslatedText());
				else if("REPORTFIELD".equals(tb.getTextType()))
					reportTranslations.put("REPORTFIELD" + tb.getFieldId(), tb.getTranslatedText());
				else if("FILTERNAME".equals(tb.getTextType()))
					reportTranslations.put("FILTERNAME" + tb.getFilterId(), tb.getTranslatedText());
				else if("CHARTNAME".equals(tb.getTextType()))
					reportTranslations.put("CHARTNAME" + tb.getGroupNumber(), tb.getTranslatedText());
				else if("CHARTXAXIS".equals(tb.getTextType()))
					reportTranslations.put("CHARTXAXIS" + tb.getGroupNumber(), tb.getTranslatedText());
				else if("CHARTYAXIS".equals(tb.getTextType()))
					reportTranslations.put("CHARTYAXIS" + tb.getGroupNumber(), tb.getTranslatedText());
				else if("CHARTSECAXIS".equals(tb.getTextType()))
					reportTranslations.put("CHARTSECAXIS" + tb.getGroupNumber(), tb.getTranslatedText());
				else if("REPORTSUMMDIMENSIONDISPLAY".equals(tb.getTextType())
						|| "REPORTSUMMPRIMARYDISPLAY".equals(tb.getTextType())
						|| "REPORTSUMMPRIMARYTARGETDISPLAY".equals(tb.getTextType())
						|| "REPORTSUMMSECONDARYDISPLAY".equals(tb.getTextType()))
					reportTranslations.put(tb.getTextType() + tb.getParameterId(), tb.getTranslatedText());
				else if("REPORTALERT".equals(tb.getTextType()))
					reportTranslations.put("REPORTALERT" + tb.getFieldId(), tb.getTranslatedText());
			}
		}

		logger.debug("loadReportTranslations() completed successfully");
		return errors;
	}
	
	/**
	 * Loads the translations for the dashboard and all parts of the dashboard
	 * and stores them in the specified map
	 * 
	 * @param UUID						The UUID of the dashboard to load the
	 * 										translations for
	 * @param languageCode				The language of the translations to
	 * 										load
	 * @param dashboardTranslations		The map to store the translations in
	 * @return							Errors from loading the translations and
	 * 										parts of the translations
	 */
	public static ActionErrors loadDashboardTranslations(String UUID, String languageCode, Map<String, String> dashboardTranslations) {
		logger.debug("Entering loadDashboardTranslations()");
		List<TranslationBean> translations = new ArrayList<TranslationBean>();

		ActionErrors errors = TranslationProcess.loadTranslations(UUID, languageCode, translations);

		if(errors != null)
			return errors;
		
		if(translations != null && translations.size() > 0) {
			/*
			 * Need a text type in the map so that the translation can be
			 * retrieved from another source (if it hasn't been found in the
			 * translation tables) when being displayed
			 */
			for(TranslationBean tb : translations) {
				if("DASHTABNAME".equals(tb.getTextType()))
					dashboardTranslations.put("DASHTABNAME", tb.getTranslatedText());
				else if("DASHTABDESC".equals(tb.getTextType()))
					dashboardTranslations.put("DASHTABDESC", tb.getTranslatedText());
				else if("DASHTABAUD".equals(tb.getTextType()))
					dashboardTranslations.put("DASHTABAUD", tb.getTranslatedText());
				else if("DASHFILTERGROUP".equals(tb.getTextType()))
					dashboardTranslations.put("DASHFILTERGROUP" + tb.getGroupNumber(), tb.getTranslatedText());
				else if("DASHFILTER".equals(tb.getTextType()))
					dashboardTranslations.put("DASHFILTER" + tb.getReportUUID() + tb.getFilterId(), tb.getTranslatedText());
				else if("DASHPARAM".equals(tb.getTextType()))
					dashboardTranslations.put("DASHPARAM" + tb.getReportUUID() + tb.getParameterId(), tb.getTranslatedText());
				else if("DASHFIELD".equals(tb.getTextType()))
					dashboardTranslations.put("DASHFIELD" + tb.getReportUUID() + tb.getFieldId(), tb.getTranslatedText());
				else if("DASHSUBTABNAME".equals(tb.getTextType()))
					dashboardTranslations.put("DASHSUBTABNAME" + tb.getGroupNumber(), tb.getTranslatedText());
			}
		}

		logger.debug("loadReportTranslations() completed successfully");
		return errors;
	}
	
	/**
	 * Loads the translations for the view and all parts of the view and
	 * stores them in the specified map
	 * 
	 * @param UUID					The UUID of the view to load the
	 * 									translations for
	 * @param languageCode			The language of the translations to load
	 * @param viewTranslations		The map to store the translations in
	 * @return						Errors from loading the translations and
	 * 									parts of the translations
	 */
	public static ActionErrors loadViewTranslations(String UUID, String languageCode, Map<String, String> viewTranslations) {
		logger.debug("Entering loadViewTranslations()");
		List<TranslationBean> translations = new ArrayList<TranslationBean>();

		ActionErrors errors = TranslationProcess.loadTranslations(UUID, languageCode, translations);

		if(errors != null)
			return errors;
		
		if(translations != null && translations.size() > 0) {
			/*
			 * Need a text type in the map so that the translation can be retrieved from another source
			 * (if it hasn't been found in the translation tables) when being displayed
			 */
			for(TranslationBean tb : translations) {
				if("VIEWNAME".equals(tb.getTextType()))
					viewTranslations.put("VIEWNAME", tb.getTranslatedText());
				else if("VIEWBUSINESSDESC".equals(tb.getTextType()))
					viewTranslations.put("VIEWBUSINESSDESC", tb.getTranslatedText());
				else if("VIEWTECHDESC".equals(tb.getTextType()))
					viewTranslations.put("VIEWTECHDESC", tb.getTranslatedText());
				else if("VIEWAUDIENCE".equals(tb.getTextType()))
					viewTranslations.put("VIEWAUDIENCE", tb.getTranslatedText());
				else if("VIEWFIELDNAME".equals(tb.getTextType()))
					viewTranslations.put("VIEWFIELDNAME" + tb.getFieldTemplateId(), tb.getTranslatedText());
				else if("VIEWFIELDDESC".equals(tb.getTextType()))
					viewTranslations.put("VIEWFIELDDESC" + tb.getFieldTemplateId(), tb.getTranslatedText());
				else if("VIEWDESC".equals(tb.getTextType()))
					viewTranslations.put("VIEWDESC", tb.getTranslatedText());
			}
		}

		logger.debug("loadViewTranslations() completed successfully");
		return errors;
	}

	/**
	 * Loads the translations for the default headers and footers, category and
	 * subcategory codes and stores them in the specified map
	 * 
	 * @param UUID					UUID used to retrieve the translations
	 * @param languageCode			The language of the translations to load
	 * @param otherTranslations		The map to store the translations in
	 * @return						Errors from loading the translations and
	 * 									parts of the translations
	 */
	public static ActionErrors loadOtherTranslations(String UUID, String languageCode, Map<String, String> otherTranslations) {
		logger.debug("Entering loadOtherTranslations()");
		List<TranslationBean> translations = new ArrayList<TranslationBean>();

		ActionErrors errors = TranslationProcess.loadTranslations(UUID, languageCode, translations);

		if(errors != null)
			return errors;
		
		if(translations != null && translations.size() > 0) {
			/*
			 * Need a text type in the map so that the translation can be retrieved from another source
			 * (if it hasn't been found in the translation tables) when being displayed
			 */
			for(TranslationBean tb : translations) {
				if("DEFAULTPAGEHEADLEFT".equals(tb.getTextType()))
					otherTranslations.put("DEFAULTPAGEHEADLEFT"+tb.getIpOrg(), tb.getTranslatedText());
				else if("DEFAULTPAGEHEADMID".equals(tb.getTextType()))
					otherTranslations.put("DEFAULTPAGEHEADMID"+tb.getIpOrg(), tb.getTranslatedText());
				else if("DEFAULTPAGEHEADRIGHT".equals(tb.getTextType()))
					otherTranslations.put("DEFAULTPAGEHEADRIGHT"+tb.getIpOrg(), tb.getTranslatedText());
				else if("DEFAULTPAGEFOOTLEFT".equals(tb.getTextType()))
					otherTranslations.put("DEFAULTPAGEFOOTLEFT"+tb.getIpOrg(), tb.getTranslatedText());
				else if("DEFAULTPAGEFOOTMID".equals(tb.getTextType()))
					otherTranslations.put("DEFAULTPAGEFOOTMID"+tb.getIpOrg(), tb.getTranslatedText());
				else if("DEFAULTPAGEFOOTRIGHT".equals(tb.getTextType()))
					otherTranslations.put("DEFAULTPAGEFOOTRIGHT"+tb.getIpOrg(), tb.getTranslatedText());
				else if("REPORTCATCODE".equals(tb.getTextType()))
					otherTranslations.put("REPORTCATCODE"+tb.getIpOrg()+tb.getCategoryCode(), tb.getTranslatedText());
				else if("REPORTCATCODEDESC".equals(tb.getTextType()))
					otherTranslations.put("REPORTCATCODEDESC"+tb.getIpOrg()+tb.getCategoryCode(), tb.getTranslatedText());
				else if("REPORTSUBCATCODE".equals(tb.getTextType()))
					otherTranslations.put("REPORTSUBCATCODE"+tb.getIpOrg()+ tb.getSubCategoryCode(), tb.getTranslatedText());
				else if("REPORTSUBCATCODEDESC".equals(tb.getTextType()))
					otherTranslations.put("REPORTSUBCATCODEDESC"+tb.getIpOrg()+tb.getSubCategoryCode(), tb.getTranslatedText());
				else if("FIELDCATCODE".equals(tb.getTextType()))
					otherTranslations.put("FIELDCATCODE"+tb.getIpOrg()+tb.getCategoryCode(), tb.getTranslatedText());
				else if("VIEWCATCODE".equals(tb.getTextType()))
					otherTranslations.put("VIEWCATCODE"+tb.getIpOrg()+tb.getCategoryCode(), tb.getTranslatedText());
				else if("DATASOURCEDESC".equals(tb.getTextType()))
					otherTranslations.put("DATASOURCEDESC"+tb.getGroupNumber(), tb.getTranslatedText());
				else if("DATASOURCENAME".equals(tb.getTextType()))
					otherTranslations.put("DATASOURCENAME"+tb.getGroupNumber(), tb.getTranslatedText());
			}
		}

		logger.debug("loadOtherTranslations() completed successfully");
		return errors;
	}

	/**
	 * Loads all the parts of objects to be included in the translations export
	 * file
	 * 
	 * @param form				Form used for rendering on the page
	 * @param sessionBean		Gets the org and person of the current user
	 * @return					Errors from loading all the corporate dashboards
	 * 								and reports
	 */
	public ActionErrors loadInformationForExport(MIForm form, SessionBean sessionBean) {
		return loadInformationForExport(form, sessionBean.getOrgBean().getIpOrg(), sessionBean.getPersonSearchIpOrg());
	}

	/**
	 * Loads all the parts of objects to be included in the translations export
	 * file
	 * 
	 * @param form			Form used for rendering on the page
	 * @param ipOrg			Org of the current user
	 * @param ipOrgSearch	Org that the user is searching objects for
	 * @return				Errors from loading all the corporate dashboards
	 * 							and reports
	 */
	public ActionErrors loadInformationForExport(MIForm form, Integer ipOrg, Integer ipOrgSearch) {
		ActionErrors errors = null;
		DBAction action = null;
		ArrayList<ConfigurationBean> configurationList = new ArrayList<>();
		ReportViewManager vm = null;
		ArrayList<RefCodeUtilBean> otherValueList = null;
		Map<String, TranslationCache> cacheMap = new HashMap<String, TranslationCache>();
		
		//Get the corporate reports
		form.setSearchList(null);
		errors = MIReportProcess.loadCorporateReports(form);
		if(errors != null) {
			return errors;
		}
		List<ReportHeaderBean> reports = form.getSearchResults();
		
		//Get the corporate dashboards
		List<ReportGroupBean> dashboards = null;
		try {
			dashboards = DashboardProcess.loadCorpTabs(null, ipOrg, ipOrgSearch);
		} catch(ActionErrorsException aee) {
			return aee.getErrors();
		}
		// oc and views are assigned only inside the try. The catch returns, so both are set once
		// execution passes it.
		OrgCache oc;
		List<ReportViewBean> views;
		try {
			oc = OrgCache.getInstance();
			action = new DBAction();

			vm = new ReportViewManager();
			views = vm.selectReportViewsForTranslations(action, ipOrg, ipOrgSearch);
			// The views are read back from the form after being set, so later steps use whatever
			// list the form holds.
			form.setReportViewList(views);
			views = form.getReportViewList();
			
			// Configuration values are read for the searched org, while the reference codes below
			// are read for form.getIpOrg().
			configurationList.add(new ConfigurationBean(ipOrgSearch, "SYSTEM", "REPORTSTYLEFMTHDRLEFT", oc.getOrgParm(ipOrgSearch, "REPORTSTYLEFMTHDRLEFT")));
			configurationList.add(new ConfigurationBean(ipOrgSearch, "SYSTEM", "REPORTSTYLEFMTHDRMID", oc.getOrgParm(ipOrgSearch, "REPORTSTYLEFMTHDRMID")));
			configurationList.add(new ConfigurationBean(ipOrgSearch, "SYSTEM", "REPORTSTYLEFMTHDRRIGHT", oc.getOrgParm(ipOrgSearch, "REPORTSTYLEFMTHDRRIGHT")));
			configurationList.add(new ConfigurationBean(ipOrgSearch, "SYSTEM", "REPORTSTYLEFMTFTRLEFT", oc.getOrgParm(ipOrgSearch, "REPORTSTYLEFMTFTRLEFT")));
			configurationList.add(new ConfigurationBean(ipOrgSearch, "SYSTEM", "REPORTSTYLEFMTFTRMID", oc.getOrgParm(ipOrgSearch, "REPORTSTYLEFMTFTRMID")));
			configurationList.add(new ConfigurationBean(ipOrgSearch, "SYSTEM", "REPORTSTYLEFMTFTRRIGHT", oc.getOrgParm(ipOrgSearch, "REPORTSTYLEFMTFTRRIGHT")));
			
		} catch(Exception e) {
			logger.error("Error: "+e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			return errors;
		} finally {
			try {
				if(action != null)
					action.disconnect();
			} catch(Exception e) {
				logger.error(e);
			}
		}
		
		//Create lists for all the dashboards, dashboards not translated and dashboards changed
		Map<String, List<?>> tabsList = new HashMap<>();
		tabsList.put("ALL", new ArrayList<ReportGroupBean>());
		tabsList.put("CHANGED", new ArrayList<ReportGroupBean>());
		tabsList.put("NONE", new ArrayList<ReportGroupBean>());
		
		//Create a map of translation caches for each language, used to check translations
		List<String> languages = form.getSelectList();
		// There is one cache per selected language code. With no language selected, nothing is
		// placed in any NONE list.
		for(String language : languages)
			cacheMap.put(language, TranslationCache.getInstance(new LanguageInfoImpl(language, true)));

		//Check whether any of the languages has no translation for each dashboard
		for(ReportGroupBean rgBean : dashboards) {
			// Every dashboard goes into ALL. It goes into NONE once if any selected language lacks
			// a tab name; the break prevents duplicates. It goes into CHANGED when its status code
			// says so, so one dashboard can appear in all three lists.
			List<ReportGroupBean> allList = (List<ReportGroupBean>)tabsList.get("ALL");
			allList.add(rgBean);
			for(String language : languages) {
				TranslationCache tc = cacheMap.get(language);
				String translation = tc.getDashboardTabName(rgBean.getPublishUUID(), null);
				if(translation == null) {
					List<ReportGroupBean> noneList = (List<ReportGroupBean>)tabsList.get("NONE");
					noneList.add(rgBean);
					break;
				}
			}
			if("CHANGED".equals(rgBean.getTranslationStatusCode())) {
				List<ReportGroupBean> changedList = (List<ReportGroupBean>)tabsList.get("CHANGED");
				changedList.add(rgBean);
			}
		}
		form.setTranslationTabs(tabsList);

		//Create lists for all the views, views not translated and views changed
		Map<String, List<?>> viewsList = new HashMap<>();
		viewsList.put("ALL", new ArrayList<ReportViewBean>());
		viewsList.put("CHANGED", new ArrayList<ReportViewBean>());
		viewsList.put("NONE", new ArrayList<ReportViewBean>());
		
		//Sort the views into translated and non translated for each language selected
		for(ReportViewBean rvBean : views) {
			List<ReportViewBean> allList = (List<ReportViewBean>)viewsList.get("ALL");
			allList.add(rvBean);
			for(String language : languages) {
				TranslationCache tc = cacheMap.get(language);
				// A view counts as untranslated for a language only when both its name and
				// description are missing.
				if(tc.getViewName(rvBean.getPublishUUID(), null) == null
						&& tc.getViewDescription(rvBean.getPublishUUID(), null) == null) {
					List<ReportViewBean> noneList = (List<ReportViewBean>)viewsList.get("NONE");
					noneList.add(rvBean);
					break;
				}
			}
			if("CHANGED".equals(rvBean.getTranslationStatusCode())) {
				List<ReportViewBean> changedList = (List<ReportViewBean>)viewsList.get("CHANGED");
				changedList.add(rvBean);
			}
		}
		form.setTranslationView(viewsList);

		//Create lists for all the reports, reports not translated and reports changed
		Map<String, List<?>> reportsList = new HashMap<>();
		reportsList.put("ALL", new ArrayList<ReportHeaderBean>());
		reportsList.put("CHANGED", new ArrayList<ReportHeaderBean>());
		reportsList.put("NONE", new ArrayList<ReportHeaderBean>());

		//Sort the reports into translated and non translated for each language selected
		for(ReportHeaderBean rhBean : reports) {
			List<ReportHeaderBean> allList = (List<ReportHeaderBean>)reportsList.get("ALL");
			allList.add(rhBean);
			
			for(String language : languages) {
				TranslationCache tc = cacheMap.get(language);
				String translation = tc.getReportName(rhBean.getPublishUUID(), null);
				if(translation == null) {
					List<ReportHeaderBean> noneList = (List<ReportHeaderBean>)reportsList.get("NONE");
					noneList.add(rhBean);
					break;
				}
			}
			if("CHANGED".equals(rhBean.getTranslationStatusCode())) {
				List<ReportHeaderBean> changedList = (List<ReportHeaderBean>)reportsList.get("CHANGED");
				changedList.add(rhBean);
			}
		}
		form.setTranslationReports(reportsList);
		
		//Reference codes
		Map<String, List<?>> refcodesList = new HashMap<>();
		refcodesList.put("ALL", new ArrayList<RefCodeUtilBean>());
		refcodesList.put("NONE", new ArrayList<RefCodeUtilBean>());
		otherValueList = oc.getOrgRefCodes(form.getIpOrg(), "RPTCATEGORY");
		for(RefCodeUtilBean refCode : otherValueList) {
			List<RefCodeUtilBean> allList = (List<RefCodeUtilBean>)refcodesList.get("ALL");
			allList.add(refCode);
			for(String language : languages) {
				TranslationCache tc = cacheMap.get(language);
				// value2 is the code and value5 the owning org as an integer. A non-numeric value5
				// throws NumberFormatException, which is not caught here.
				String translation = tc.getReportCategoryCode(refCode.getValue2(), Integer.parseInt(refCode.getValue5()), null);
				if(translation == null) {
					List<RefCodeUtilBean> noneList = (List<RefCodeUtilBean>)refcodesList.get("NONE");
					noneList.add(refCode);
					break;
				}
			}
		}
		otherValueList = oc.getOrgRefCodes(form.getIpOrg(), "RPTSUBCATEGORY");
		for(RefCodeUtilBean refCode : otherValueList) {
			List<RefCodeUtilBean> allList = (List<RefCodeUtilBean>)refcodesList.get("ALL");
			allList.add(refCode);
			for(String language : languages) {
				TranslationCache tc = cacheMap.get(language);
				String translation = tc.getReportSubCategoryCode(refCode.getValue2(), Integer.parseInt(refCode.getValue5()), null);
				if(translation == null) {
					List<RefCodeUtilBean> noneList = (List<RefCodeUtilBean>)refcodesList.get("NONE");
					noneList.add(refCode);
					break;
				}
			}
		}
		otherValueList = oc.getOrgRefCodes(form.getIpOrg(), "FIELDCATEGORY");
		for(RefCodeUtilBean refCode : otherValueList) {
			List<RefCodeUtilBean> allList = (List<RefCodeUtilBean>)refcodesList.get("ALL");
			allList.add(refCode);
			for(String language : languages) {
				TranslationCache tc = cacheMap.get(language);
				String translation = tc.getFieldCategoryCode(refCode.getValue2(), Integer.parseInt(refCode.getValue5()), null);
				if(translation == null) {
					List<RefCodeUtilBean> noneList = (List<RefCodeUtilBean>)refcodesList.get("NONE");
					noneList.add(refCode);
					break;
				}
			}
		}
		otherValueList = oc.getOrgRefCodes(form.getIpOrg(), "VIEWCATEGORY");
		for(RefCodeUtilBean refCode : otherValueList) {
			List<RefCodeUtilBean> allList = (List<RefCodeUtilBean>)refcodesList.get("ALL");
			allList.add(refCode);
			for(String language : languages) {
				TranslationCache tc = cacheMap.get(language);
				String translation = tc.getViewCategoryCode(refCode.getValue2(), Integer.parseInt(refCode.getValue5()), null);
				if(translation == null) {
					List<RefCodeUtilBean> noneList = (List<RefCodeUtilBean>)refcodesList.get("NONE");
					noneList.add(refCode);
					break;
				}
			}
		}
		form.setTranslationRefCode(refcodesList);
		
		//Configuration Values
		Map<String, List<?>> configList = new HashMap<>();
		configList.put("ALL", new ArrayList<ConfigurationBean>());
		configList.put("NONE", new ArrayList<ConfigurationBean>());
		for(ConfigurationBean cfBean : configurationList) {
			if(cfBean == null) {
				continue;
			}
			
			// Configuration values that are unset or empty are left out of every list, so they are
			// never exported.
			if(cfBean.getConfigData() == null || "".equals(cfBean.getConfigData())) {
				continue;
			}
			
			List<ConfigurationBean> allList = (List<ConfigurationBean>)configList.get("ALL");
			allList.add(cfBean);
			
			for(String language : languages) {
				TranslationCache tc = cacheMap.get(language);
				String translation = null;
				if("REPORTSTYLEFMTHDRLEFT".equals(cfBean.getConfigCode())) {
					translation = tc.getDefaultPageHeaderPosition(ipOrgSearch, "LEFT", null);
					if(translation == null) {
						List<ConfigurationBean> noneList = (List<ConfigurationBean>)configList.get("NONE");
						noneList.add(cfBean);
						break;
					}
				} else if("REPORTSTYLEFMTHDRMID".equals(cfBean.getConfigCode())) {
					translation = tc.getDefaultPageHeaderPosition(ipOrgSearch, "MID", null);
					if(translation == null) {
						List<ConfigurationBean> noneList = (List<ConfigurationBean>)configList.get("NONE");
						noneList.add(cfBean);
						break;
					}
				} else if("REPORTSTYLEFMTHDRRIGHT".equals(cfBean.getConfigCode())) {
					translation = tc.getDefaultPageHeaderPosition(ipOrgSearch, "RIGHT", null);
					if(translation == null) {
						List<ConfigurationBean> noneList = (List<ConfigurationBean>)configList.get("NONE");
						noneList.add(cfBean);
						break;
					}
				} else if("REPORTSTYLEFMTFTRLEFT".equals(cfBean.getConfigCode())) {
					translation = tc.getDefaultPageFooterPosition(ipOrgSearch, "LEFT", null);
					if(translation == null) {
						List<ConfigurationBean> noneList = (List<ConfigurationBean>)configList.get("NONE");
						noneList.add(cfBean);
						break;
					}
				} else if("REPORTSTYLEFMTFTRMID".equals(cfBean.getConfigCode())) {
					translation = tc.getDefaultPageFooterPosition(ipOrgSearch, "MID", null);
					if(translation == null) {
						List<ConfigurationBean> noneList = (List<ConfigurationBean>)configList.get("NONE");
						noneList.add(cfBean);
						break;
					}
				} else if("REPORTSTYLEFMTFTRRIGHT".equals(cfBean.getConfigCode())) {
					translation = tc.getDefaultPageFooterPosition(ipOrgSearch, "RIGHT", null);
					if(translation == null) {
						List<ConfigurationBean> noneList = (List<ConfigurationBean>)configList.get("NONE");
						noneList.add(cfBean);
						break;
					}
				}
			}
		}
		form.setTranslationConfig(configList);
			
		return errors;
	}

	/**
	 * Loads the list of languages available for use with this organisation
	 * 
	 * @param form		Form used for rendering on the page
	 * @param ipOrg		Organisation for retrieving the languages
	 * @return			Errors from loading the languages
	 */
	public ActionErrors loadLanguages(MIForm form, Integer ipOrg) {
		ActionErrors errors = null;

		try {
			OrgCache cache = OrgCache.getInstance();
			
			String languageString = cache.getOrgParm(ipOrg, "ISOLANGUAGE");
			// ISOLANGUAGE holds pipe-separated codes; for example, "en|fr" gives two entries. When
			// it is unset or empty, the form's list is left as it was.
			if(languageString != null && !languageString.equals("")) {	//if there are languages specified for this org
				form.setTranslationLanguages(null);
				// split takes a regular expression, so the pipe must be escaped.
				String[] languages = languageString.split("\\|");	//split the string
				for(int i = 0 ; i < languages.length ; i++)
					form.getTranslationLanguages().add(languages[i]);	//put the language in the list
			}
		} catch(Exception e) {
			logger.error("Error: "+e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
			return errors;
		}
		
		return errors;
	}

	/**
	 * Loads the list of languages for the organisation
	 * 
	 * @param languages		List to add the languages to
	 * @param ipOrg			Organisation for retrieving the languages
	 * @return				Errors from loading the languages
	 */
	public ActionErrors loadLanguages(List<String> languages, Integer ipOrg) {
		MIForm form = new MIForm();
		ActionErrors errors = loadLanguages(form, ipOrg);
		// A throwaway form is used so that the org's codes are appended to the given list.
		languages.addAll(form.getTranslationLanguages());
		return errors;
	}
	
	/**
	 * Process which saves the list of translation beans in the database.
	 * Each translation bean will either be inserted or updated. If a bean
	 * could not be updated, an error naming that bean is returned.
	 * 
	 * @param action		DBAction parameter
	 * @param translations	Translation beans to save in the DB
	 * 
	 * @return errors		Errors added to ActionErrors if there was a problem
	 * 						saving the translations
	 */
	public ActionErrors saveImportTranslations(DBAction action, List<TranslationBean> translations) {
		logger.debug("Entering saveImportTranslations()");
		
		// A null or empty list does nothing and returns no errors. No connection is opened and the
		// cache is not touched.
		if(translations == null || translations.isEmpty()) {
			return null;
		}
		
		TranslationManager tm = new TranslationManager();
		ReportHeaderManager rhm = new ReportHeaderManager();
		ReportGroupManager rgm = new ReportGroupManager();
		ReportViewManager rvm = new ReportViewManager();
		ActionErrors errors = null;
		// A DBAction supplied by the caller stays under the caller's control for commit and
		// disconnect. Without one, this method opens, commits and disconnects its own.
		boolean actionGiven = false;
		if(action != null) {
			actionGiven = true;
		}
		Date date = new Date();
		// Every object updated in this call gets the same timestamp.
		Timestamp relDate = new Timestamp(date.getTime());
		
		try {
			if(actionGiven == false) {
				action = new DBAction();
			}
			for(TranslationBean bean : translations) {
				//Change status 1 marks an update, 2 an insert
				if(tm.checkTranslationExists(action, bean)) {
					bean.setEBChangeStat(EntityBean.EBC_UPDATE);
				} else {
					bean.setEBChangeStat(EntityBean.EBC_INSERT);
				}
				
				if(2 == bean.getEBChangeStat())
					tm.insertTranslation(action, bean);
				else if(1 == bean.getEBChangeStat()) {
					int count = tm.updateTranslation(action, bean);
					// If an update touches anything other than exactly one row, the save stops at
					// this bean. When this method owns the connection, it returns before the
					// commit below is reached.
					if(count != 1) {
						//If the translation was not updated, return error
						errors = new ActionErrors();
						errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.translation.saving", bean.getErrorString()));
						
						return errors;
					}
				}
			}
			
			//Update the relevant object for each translation
			Map<String, String> dataSourceMap = new HashMap<String, String>();
			for(TranslationBean bean : translations) {
				if(!dataSourceMap.containsKey(bean.getUUID())) {
					if("REPORT".equals(bean.getType()))
						rhm.updateTranslationTimestampStatus(action, bean.getUUID(), relDate, "TRANSLATED");
					else if("VIEW".equals(bean.getType()))
						rvm.updateTranslationTimestampStatus(action, bean.getUUID(), relDate, "TRANSLATED");
					else if("DASHBOARD".equals(bean.getType()))
						rgm.updateTranslationTimestampStatus(action, bean.getUUID(), relDate, "TRANSLATED");
					dataSourceMap.put(bean.getUUID(), bean.getUUID());
				}
			}
			//Commit the translation changes to the DB if the action was not passed into this process
			if(actionGiven == false)
				action.commit();
			
			//Clear the translation cache
			int cacheSize = TranslationCache.getCacheSize();
			long maxAge = TranslationCache.getMaxAge();
			TranslationCache.destroyInstance();
			TranslationCache.initialise(cacheSize, maxAge);
		} catch(Exception e) {
			logger.error("Error: "+e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			
			return errors;
		} finally {
			try {
				if(action != null && actionGiven == false)
					action.disconnect();
			} catch(Exception e) {
				logger.error(e);
			}
		}
		
		logger.debug("saveImportTranslations() completed successfully");
		return errors;
	}
	
	/**
	 * Returns the person's preferred language
	 * 
	 * @param action	DBAction to run this query in
	 * @param ipPerson	The person's ID
	 * @return			Person's preferred language
	 */
	public static String getPreferredLanguage(DBAction action, Integer ipPerson) {
		try {
			// The action may be null and is passed on as given. Returns null for a missing person
			// or a load failure.
			PersonBean pBean = PersonProcess.loadPerson(action, ipPerson);
			
			if(pBean == null)
				return null;
			
			return pBean.getPreferredLanguageCode();
		} catch(ActionErrorsException aee) {
			logger.error("Error: "+aee);
		}
		
		return null;
	}

	public static String getPreferredLanguage(Integer ipPerson) {
		return getPreferredLanguage(null, ipPerson);
	}
	
	/**
	 * Find out whether the org has multi-language enabled
	 * 
	 * @param ipOrg		Org ID to check
	 * @return			Whether the org has multi language enabled
	 */
	public static boolean getMultiLanguage(Integer ipOrg) {
		try {
			OrgCache cache = OrgCache.getInstance();
			
			String multiParm = cache.getOrgParm(ipOrg, "MULTILANGUAGE");
			
			boolean multiLanguage = false;
			// Only a case-insensitive "true" enables multi-language. A missing parameter or any
			// exception gives false.
			if(multiParm != null && multiParm.equalsIgnoreCase("true")) {
				multiLanguage = true;
			}
			
			return multiLanguage;
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Reads in the data for a row of the translation CSV upload file and
	 * populates a list of translation beans ready for importing
	 *
	 * @param translations	List to store the translation beans generated
	 * @param textLine		Data from a row of the CSV file
	 * @param langCodes		Header values of each column in the CSV which
	 * 							represent language codes for each translation
	 */
	public void readInData(List<TranslationBean> translations, String[] textLine, String[] langCodes) {
		TranslationBean tb = null;
		String text = null;
		String type = null;
		
		for(int col = 0 ; col < langCodes.length ; col++) {
			// The cache is looked up per language column because the insert or update choice
			// depends on that language's existing translation.
			TranslationCache tc = TranslationCache.getInstance(new LanguageInfoImpl(langCodes[col], true));
			// Each row holds four fixed columns (UUID, text type, key, original text) and then one
			// column per language, so language column col is at index 4 + col. With two language
			// codes, columns 4 and 5 hold the two translations.
			text = textLine[4+col];
			String uuid = textLine[0];
			
			//If the text or uuid is empty, there is no translation in the row for this language but there may be for another
			if(text == null || "".equals(text))
				continue;
			
			if(uuid == null || "".equals(uuid))
				continue;

			tb = new TranslationBean();
			
			type = textLine[1];

			//Change status 1 marks an update, 2 an insert
			tb.setUUID(uuid);
			tb.setTextType(type);
			tb.setTranslatedText(text);
			tb.setLanguageCode(langCodes[col]);
			// Every bean starts as an insert. It becomes an update only when this language's cache
			// already holds a value for the same key.
			tb.setEBChangeStat(EntityBean.EBC_INSERT);

			// A non-empty key names a part of the object, and its format depends on the text type.
			// Fields, filters, chart groups, summary parameters and data sources use a plain
			// integer. Dashboard filters, parameters and fields use "reportUUID|id". Category
			// codes use "ipOrg|code". A key that does not fit its format makes Integer.parseInt or
			// the array index throw, and nothing here catches it.
			if(!"".equals(textLine[2])) {
				if("REPORTFIELD".equals(type)) {
					tb.setFieldId(Integer.parseInt(textLine[2]));
					
					String nameTranslation = tc.getReportFieldNameForTranslationProcess(tb.getUUID(), tb.getFieldId(), langCodes[col]);
					if(nameTranslation != null)
						tb.setEBChangeStat(EntityBean.EBC_UPDATE);
				} else if("FILTERNAME".equals(type)) {
					tb.setFilterId(Integer.parseInt(textLine[2]));
					
					String filterTranslation = tc.getReportFilterName(tb.getUUID(), tb.getFilterId(), null);
					if(filterTranslation != null)
						tb.setEBChangeStat(EntityBean.EBC_UPDATE);
				} else if("DASHFILTERGROUP".equals(type)) {
					tb.setGroupNumber(Integer.parseInt(textLine[2]));
					String filterGroupTranslation = tc.getDashboardTabGroupFilterName(tb.getUUID(), tb.getGroupNumber(), null);
					if(filterGroupTranslation != null)
						tb.setEBChangeStat(EntityBean.EBC_UPDATE);
				} else if("DASHFILTER".equals(type)) {
					String[] values = textLine[2].split("\\|");
					tb.setReportUUID(values[0]);
					tb.setFilterId(Integer.parseInt(values[1]));
					
					String filterTranslation = tc.getDashboardTabFilterName(tb.getUUID(), tb.getReportUUID(), tb.getFilterId(), null);
					if(filterTranslation != null)
						tb.setEBChangeStat(EntityBean.EBC_UPDATE);
				} else if("DASHPARAM".equals(type)) {
					String[] values = textLine[2].split("\\|");
					tb.setReportUUID(values[0]);
					tb.setParameterId(Integer.parseInt(values[1]));
					
					String paramTranslation = tc.getDashboardTabParameterName(tb.getUUID(), tb.getReportUUID(), tb.getParameterId(), null);
					if(paramTranslation != null)
						tb.setEBChangeStat(EntityBean.EBC_UPDATE);
				} else if("DASHFIELD".equals(type)) {
					String[] values = textLine[2].split("\\|");
					tb.setReportUUID(values[0]);
					tb.setFieldId(Integer.parseInt(values[1]));
					
					String fieldTranslation = tc.getDashboardTabFieldName(tb.getUUID(), tb.getReportUUID(), tb.getFieldId(), null);
					if(fieldTranslation != null)
						tb.setEBChangeStat(EntityBean.EBC_UPDATE);
				} else if("VIEWFIELDNAME".equals(type) || "VIEWFIELDDESC".equals(type)) {
					tb.setFieldTemplateId(Integer.parseInt(textLine[2]));
					
					if("VIEWFIELDNAME".equals(type)) {
						String nameTranslation = tc.getViewFieldName(tb.getUUID(), tb.getFieldTemplateId(), null);
						if(nameTranslation != null)
							tb.setEBChangeStat(EntityBean.EBC_UPDATE);
					} else {
						String descTranslation = tc.getViewFieldDesc(tb.getUUID(), tb.getFieldTemplateId(), null);
						if(descTranslation != null)
							tb.setEBChangeStat(EntityBean.EBC_UPDATE);
					}
				} else if("DEFAULTPAGEHEADLEFT".equals(type) || "DEFAULTPAGEHEADMID".equals(type)
						|| "DEFAULTPAGEHEADRIGHT".equals(type) || "DEFAULTPAGEFOOTLEFT".equals(type)
						|| "DEFAULTPAGEFOOTMID".equals(type) || "DEFAULTPAGEFOOTRIGHT".equals(type)) {
					tb.setIpOrg(Integer.parseInt(textLine[2]));
					
					// Empty defaults are passed in. A non-empty entry at index 0, 1 or 2 (left,
					// middle, right) therefore means the cache already holds a translation for
					// that position.
					String[] defaults = new String[]{"","",""};
					if("DEFAULTPAGEHEADLEFT".equals(type) || "DEFAULTPAGEHEADMID".equals(type)
							|| "DEFAULTPAGEHEADRIGHT".equals(type)) {
						defaults = tc.getDefaultPageHeader(tb.getIpOrg(), defaults);
						if("DEFAULTPAGEHEADLEFT".equals(type)){
							if(!"".equals(defaults[0]))
								tb.setEBChangeStat(EntityBean.EBC_UPDATE);
						} else if("DEFAULTPAGEHEADMID".equals(type)) {
							if(!"".equals(defaults[1]))
								tb.setEBChangeStat(EntityBean.EBC_UPDATE);
						} else if("DEFAULTPAGEHEADRIGHT".equals(type)) {
							if(!"".equals(defaults[2]))
								tb.setEBChangeStat(EntityBean.EBC_UPDATE);
						}
					} else {
						defaults = tc.getDefaultPageFooter(tb.getIpOrg(), defaults);
						if("DEFAULTPAGEFOOTLEFT".equals(type)){
							if(!"".equals(defaults[0]))
								tb.setEBChangeStat(EntityBean.EBC_UPDATE);
						} else if("DEFAULTPAGEFOOTMID".equals(type)) {
							if(!"".equals(defaults[1]))
								tb.setEBChangeStat(EntityBean.EBC_UPDATE);
						} else if("DEFAULTPAGEFOOTRIGHT".equals(type)) {
							if(!"".equals(defaults[2]))
								tb.setEBChangeStat(EntityBean.EBC_UPDATE);
						}
					}
				} else if("REPORTCATCODE".equals(type) || "REPORTCATCODEDESC".equals(type)) {
					String[] values = textLine[2].split("\\|");
					tb.setIpOrg(Integer.parseInt(values[0]));
					tb.setCategoryCode(values[1]);
					
					if("REPORTCATCODE".equals(type)) {
						String catCodeTranslation = tc.getReportCategoryCode(tb.getCategoryCode(), tb.getIpOrg(), null);
						if(catCodeTranslation != null)
							tb.setEBChangeStat(EntityBean.EBC_UPDATE);
					} else {
						String catCodeDescTranslation = tc.getReportCategoryCodeDesc(tb.getCategoryCode(), tb.getIpOrg(), null);
						if(catCodeDescTranslation != null)
							tb.setEBChangeStat(EntityBean.EBC_UPDATE);
					}
				} else if("REPORTSUBCATCODE".equals(type) || "REPORTSUBCATCODEDESC".equals(type)) {
					String[] values = textLine[2].split("\\|");
					tb.setIpOrg(Integer.parseInt(values[0]));
					tb.setSubCategoryCode(values[1]);
					
					if("REPORTSUBCATCODE".equals(type)) {
						String subCatCodeTranslation = tc.getReportSubCategoryCode(tb.getSubCategoryCode(), tb.getIpOrg(), null);
						if(subCatCodeTranslation != null)
							tb.setEBChangeStat(EntityBean.EBC_UPDATE);
					} else {
						String subCatCodeDescTranslation = tc.getReportSubCategoryCodeDesc(tb.getSubCategoryCode(), tb.getIpOrg(), null);
						if(subCatCodeDescTranslation != null)
							tb.setEBChangeStat(EntityBean.EBC_UPDATE);
					}
				} else if("FIELDCATCODE".equals(type) || "VIEWCATCODE".equals(type)) {
					String[] values = textLine[2].split("\\|");
					tb.setIpOrg(Integer.parseInt(values[0]));
					tb.setCategoryCode(values[1]);
					
					if("FIELDCATCODE".equals(type)) {
						String catCodeTranslation = tc.getFieldCategoryCode(tb.getCategoryCode(), tb.getIpOrg(), null);
						if(catCodeTranslation != null)
							tb.setEBChangeStat(EntityBean.EBC_UPDATE);
					} else {
						String catCodeTranslation = tc.getViewCategoryCode(tb.getCategoryCode(), tb.getIpOrg(), null);
						if(catCodeTranslation != null)
							tb.setEBChangeStat(EntityBean.EBC_UPDATE);
					}
				} else if("DASHSUBTABNAME".equals(type)) {
					tb.setGroupNumber(Integer.parseInt(textLine[2]));
					
					String name = tc.getDashboardSubtabName(tb.getUUID(), tb.getGroupNumber(), null);
					if(name != null)
						tb.setEBChangeStat(EntityBean.EBC_UPDATE);
				} else if("REPORTSUMMDIMENSIONDISPLAY".equals(type) || "REPORTSUMMPRIMARYDISPLAY".equals(type)
						|| "REPORTSUMMPRIMARYTARGETDISPLAY".equals(type) || "REPORTSUMMSECONDARYDISPLAY".equals(type)) {
					tb.setParameterId(Integer.parseInt(textLine[2]));

					if("REPORTSUMMDIMENSIONDISPLAY".equals(type)) {
						String name = tc.getReportSummaryDimensionTitle(tb.getReportUUID(), tb.getParameterId(), null);
						if(name != null)
							tb.setEBChangeStat(EntityBean.EBC_UPDATE);
					} else if("REPORTSUMMPRIMARYDISPLAY".equals(type)) {
						String name = tc.getReportSummaryPrimaryTitle(tb.getReportUUID(), tb.getParameterId(), null);
						if(name != null)
							tb.setEBChangeStat(EntityBean.EBC_UPDATE);
					} else if("REPORTSUMMPRIMARYTARGETDISPLAY".equals(type)) {
						String name = tc.getReportSummaryPrimaryTargetTitle(tb.getReportUUID(), tb.getParameterId(), null);
						if(name != null)
							tb.setEBChangeStat(EntityBean.EBC_UPDATE);
					} else {
						String name = tc.getReportSummarySecondardyMetricTitle(tb.getReportUUID(), tb.getParameterId(), null);
						if(name != null)
							tb.setEBChangeStat(EntityBean.EBC_UPDATE);
					}
				} else if("DATASOURCENAME".equals(type) || "DATASOURCEDESC".equals(type)) {
					tb.setGroupNumber(Integer.parseInt(textLine[2]));
					
					if("DATASOURCENAME".equals(type)) {
						String name = tc.getDatasourceName(tb.getGroupNumber(), null);
						if(name != null)
							tb.setEBChangeStat(EntityBean.EBC_UPDATE);
					} else {
						String name = tc.getDatasourceDescription(tb.getGroupNumber(), null);
						if(name != null)
							tb.setEBChangeStat(EntityBean.EBC_UPDATE);
					}
				} else if("CHARTNAME".equals(type) || "CHARTXAXIS".equals(type)
						|| "CHARTYAXIS".equals(type) || "CHARTSECAXIS".equals(type)) {
					tb.setGroupNumber(Integer.parseInt(textLine[2]));
					
					if("CHARTNAME".equals(type)) {
						String name = tc.getChartName(tb.getUUID(), tb.getGroupNumber(), null);
						if(name != null)
							tb.setEBChangeStat(EntityBean.EBC_UPDATE);
					} else if("CHARTXAXIS".equals(type)) {
						String name = tc.getChartXAxis(tb.getUUID(), tb.getGroupNumber(), null);
						if(name != null)
							tb.setEBChangeStat(EntityBean.EBC_UPDATE);
					} else if("CHARTYAXIS".equals(type)) {
						String name = tc.getChartYAxis(tb.getUUID(), tb.getGroupNumber(), null);
						if(name != null)
							tb.setEBChangeStat(EntityBean.EBC_UPDATE);
					} else if("CHARTSECAXIS".equals(type)) {
						String name = tc.getChartSecondAxis(tb.getUUID(), tb.getGroupNumber(), null);
						if(name != null)
							tb.setEBChangeStat(EntityBean.EBC_UPDATE);
					}
				} else if("REPORTALERT".equals(type)) {
					tb.setFieldId(Integer.parseInt(textLine[2]));
					
					String name = tc.getReportFieldNameForTranslationProcess(tb.getUUID(), tb.getFieldId(), langCodes[col]);
					if(name != null)
						tb.setEBChangeStat(EntityBean.EBC_UPDATE);
				}
			} else if("DASHTABNAME".equals(type)) {
				String name = tc.getDashboardTabName(tb.getUUID(), null);
				if(name != null)
					tb.setEBChangeStat(EntityBean.EBC_UPDATE);
			} else if("DASHTABDESC".equals(type)) {
				String desc = tc.getDashboardTabDescription(tb.getUUID(), null);
				if(desc != null)
					tb.setEBChangeStat(EntityBean.EBC_UPDATE);
			} else if("DASHTABAUD".equals(type)) {
				String aud = tc.getDashboardTabAudience(tb.getUUID(), null);
				if(aud != null)
					tb.setEBChangeStat(EntityBean.EBC_UPDATE);					
			} else if("REPORTNAME".equals(type)) {
				String reportName = tc.getReportName(tb.getUUID(), null);
				if(reportName != null)
					tb.setEBChangeStat(EntityBean.EBC_UPDATE);
			} else if("REPORTDESC".equals(type)) {
				String reportDesc = tc.getReportDescription(tb.getUUID(), null);
				if(reportDesc != null)
					tb.setEBChangeStat(EntityBean.EBC_UPDATE);
			} else if("REPORTPAGEHEADER".equals(type)) {
				String pageHeader = tc.getReportPageHeader(tb.getUUID(), null);
				if(pageHeader != null)
					tb.setEBChangeStat(EntityBean.EBC_UPDATE);
			} else if("REPORTPAGEFOOTER".equals(type)) {
				String pageFooter = tc.getReportPageFooter(tb.getUUID(), null);
				if(pageFooter != null)
					tb.setEBChangeStat(EntityBean.EBC_UPDATE);
			} else if("VIEWNAME".equals(type)) {
				String viewName = tc.getViewName(tb.getUUID(), null);
				if(viewName != null)
					tb.setEBChangeStat(EntityBean.EBC_UPDATE);
			} else if("VIEWDESC".equals(type)) {
				String viewDesc = tc.getViewDescription(tb.getUUID(), null);
				if(viewDesc != null)
					tb.setEBChangeStat(EntityBean.EBC_UPDATE);
			} else if("VIEWBUSINESSDESC".equals(type)) {
				String businessDesc = tc.getViewBusinessDesc(tb.getUUID(), null);
				if(businessDesc != null)
					tb.setEBChangeStat(EntityBean.EBC_UPDATE);
			} else if("VIEWTECHDESC".equals(type)) {
				String techDesc = tc.getViewTechnicalDesc(tb.getUUID(), null);
				if(techDesc != null)
					tb.setEBChangeStat(EntityBean.EBC_UPDATE);
			} else if("VIEWAUDIENCE".equals(type)) {
				String viewAudience = tc.getViewAudience(tb.getUUID(), null);
				if(viewAudience != null)
					tb.setEBChangeStat(EntityBean.EBC_UPDATE);
			}
			
			// A row whose text type matches no branch is still added, as an insert.
			translations.add(tb);
		}
	}

	/**
	 * Method to create the CSV file, to add all the objects to and to create
	 * the bean which stores all the details of the file
	 *
	 * @param languages		List of languages to include in export
	 * @param reportsMap	Corporate reports to export, keyed by UUID
	 * @param viewsMap		Corporate views to export, keyed by UUID
	 * @param dashboardsMap	Corporate dashboards to export, keyed by UUID
	 * @param configList	List of configuration values included in export
	 * @param otherList		List of reference codes included in export
	 * @param sessionBean	Used to work out the filename to use for the file
	 * @param ipOrg			Org of current user exporting the file
	 * @return				Export file in a PDF Bean
	 * @throws				UnsupportedEncodingException
	 */
	public PDFBean createCSVFile(List<String> languages, Map<String, ReportHeaderBean> reportsMap,
			Map<String, ReportViewBean> viewsMap, Map<String, ReportGroupBean> dashboardsMap,
			List<ConfigurationBean> configList, List<RefCodeUtilBean> otherList, SessionBean sessionBean, Integer ipOrg)
			throws UnsupportedEncodingException {
		StringBuffer StringBuf = new StringBuffer();
		TranslationCsvExporter exporter = new TranslationCsvExporter();
		
		//Export headings for languages
		StringBuf.append(exporter.generateHeadings(languages));
		
		//Export the dashboards
		if(dashboardsMap != null && dashboardsMap.size() > 0) {
			StringBuf.append(exporter.exportDashboards(dashboardsMap, languages));
		}

		//Export the reports
		if(reportsMap != null && reportsMap.size() > 0) {
			StringBuf.append(exporter.exportReports(reportsMap, languages));
		}

		//Export the views
		if(viewsMap != null && viewsMap.size() > 0) {
			StringBuf.append(exporter.exportViews(viewsMap, languages));
		}

		//Export the rest
		if(configList == null) {
			configList = new ArrayList<ConfigurationBean>();
		}
		if(otherList == null) {
			otherList = new ArrayList<RefCodeUtilBean>();
		}
		if(otherList.size() > 0 || configList.size() > 0) {
			StringBuf.append(exporter.exportOther(configList, otherList, languages, ipOrg));
		}
		
		
		String fileString = StringBuf.toString();
		//Remove any characters in the range U+FEFF to U+FFFF
		fileString = fileString.replaceAll("[\ufeff-\uffff]","");

		byte[] csvImportbytes = (StringBuf == null ? null : fileString.getBytes("UTF-8"));

		SimpleDateFormat format = sessionBean.makeDateFormatter("d", "MMM", "yyyy", "", " ");
		// The date in the filename uses the user's local time zone.
		GregorianCalendar gc_now = new GregorianCalendar(TimeZone.getTimeZone(DSTCache.getJavaTimeZoneID(sessionBean.getUserLocalTimeZoneCode())));
        format.setTimeZone(gc_now.getTimeZone());

		//Create the filename and store the export file on a PDF bean
		String filename = "Translations - "+format.format(gc_now.getTime())+".csv";
		PDFBean pdf = new PDFBean(filename, csvImportbytes);
		pdf.setContentType("text/comma-separated-values");
		// Both names are formatted from the same instant, so they always match.
		pdf.setSafeFilename("Translations - "+format.format(gc_now.getTime())+".csv");
		
		//Add export event
		Map<String, Object> eventParams = new HashMap<String, Object>();
		eventParams.put("exporttype", "csv");
		eventParams.put("filename", pdf.getFilename());
		// The recorded size is the UTF-8 byte count, not the character count.
		eventParams.put("filesize", csvImportbytes == null ? "0" : String.valueOf(csvImportbytes.length));
		MIReportProcess.createEvent(null, "EXPORT", "EXPORTTRANSLATIONS", eventParams, sessionBean.getPrsnBean().getIpPerson(), null, sessionBean.getOrgBean().getIpOrg(), sessionBean.getRemoteHost(), Integer.valueOf(0));
		
		return pdf;
	}

	/**
	 * Uploads a CSV file and extracts the details from it.
	 * 
	 * @param form		Form used for rendering on the page, uploads the file
	 * @param ipOrg		Org of current user uploading the file
	 * @return			Errors from uploading the file
	 */
	public ActionErrors uploadFile(MIForm form, Integer ipOrg) {
		return uploadFile(form, ipOrg, null);
	}

	/**
	 * Uploads a CSV file and extracts the details from it.
	 * 
	 * @param form		Form used for rendering on the page, uploads the file
	 * @param ipOrg		Org of current user uploading the file
	 * @param decoder	If non-null, use the given pre-parsed content instead
	 *                  of parsing the upload file
	 * @return			Errors from uploading the file
	 */
	public ActionErrors uploadFile(MIForm form, Integer ipOrg, CSVDecoder decoder) {
		CSVDecoder decoder2;
		String[] langCodes;
		List<TranslationBean> translations = new ArrayList<TranslationBean>();
		ActionErrors errors = null;
		String[] next = null;
		
		//Load all the data from the uploaded CSV file
		if(decoder != null) {
			// A pre-parsed decoder skips the upload checks, but its first row must still be the
			// header.
			decoder2 = decoder;
		} else {
			//Check the file is not length zero before we attempt to parse it
			if(form.getUpload() == null || form.getUpload().getFileName() == null || form.getUpload().getFileName().length() == 0) {
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.file.zerolength"));
				return errors;
			}
	
			try {
				// Any exception while building the decoder is reported as a parse error.
				decoder2 = new CSVDecoder(form.getUpload(), true, true);
			} catch(Exception e) {
				e.printStackTrace();
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.translation.parse"));
				return errors;
			}
		}

		//If there is no CSV Header i.e. no languages return error
		next = (String[]) decoder2.next();
		// The header needs the four fixed columns plus at least one language column, hence the
		// minimum of five.
		if(next == null || next.length < 5) {
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.translation.parse"));
			return errors;
		}

		//Get the language codes from the header
		langCodes = new String[next.length - 4];
		for(int col = 0 ; col < next.length - 4 ; col++) {
			langCodes[col] = next[4 + col];
		}
		
		TranslationProcess tp = new TranslationProcess();
		tp.loadLanguages(form, ipOrg);
		List<String> languages = form.getTranslationLanguages();	//Languages supported by the org
		
		//Check each of the languages from the CSV header exist for the org
		for(String languageCode : langCodes) {
			// If the file contains any language the org does not list, the whole upload is
			// rejected before any data row is read.
			if(!languages.contains(languageCode)) {
				errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.translation.unsupported.lang", languageCode));
	
				return errors;
			}
		}

		//Check the format of the CSV
		String csvUUIDHeader = UtilString.removeWhitespaceExceptSpace(next[0]);
		String csvTextTypeHeader = UtilString.removeWhitespaceExceptSpace(next[1]);
		String csvKeyHeader = UtilString.removeWhitespaceExceptSpace(next[2]);
		String csvOriginalHeader = UtilString.removeWhitespaceExceptSpace(next[3]);
		if(!"UUID".equals(csvUUIDHeader) || !"Text Type".equals(csvTextTypeHeader)
				|| !"Key".equals(csvKeyHeader) || !"Original Text".equals(csvOriginalHeader)) {	//If the headers of the uploaded file do not match
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.translation.incorrect.format"));

			return errors;
		}

		// The loop reads a row before testing hasNext, so the first data row is always requested.
		// A null row is skipped.
		do {
			next = (String[]) decoder2.next();
			
			if(next != null) {
				readInData(translations, next, langCodes);
			}
		} while(decoder2.hasNext());

		// No DBAction is passed, so every row from the file is written and committed on one
		// connection opened by saveImportTranslations.
		errors = saveImportTranslations(null, translations);
		if(errors != null)
			return errors;
		
		return errors;
	}

	/**
	 * Returns a user's preferred font based on the font they have set in their
	 * user configuration
	 *
	 * @param ipPerson		Person to get the font for
	 * @param action		DBAction to use, a new one is created if null
	 * @return				User's preferred font
	 */
	public static String getPreferredFont(Integer ipPerson, DBAction action) {
		PersonConfigurationManager pcm = new PersonConfigurationManager();
		String fontName = null;

		// An action supplied by the caller is left connected.
		boolean isActionGiven = false;
		try {
			if(action == null) {
				action = new DBAction();
			} else {
				isActionGiven = true;
			}

			PersonConfigurationBean pcBean = new PersonConfigurationBean();
			pcBean.setIpPerson(ipPerson);
			pcBean.setConfigCode("USERPREFERREDFONT");
			pcBean.setConfigTypeCode("USERCONFIG");
			
			pcBean = pcm.selectPersonConfiguration(action, pcBean);
			
			if(pcBean != null) {
				fontName = pcBean.getConfigData();
				
				// A stored value of "none", in any case, means no preferred font.
				if("none".equalsIgnoreCase(fontName)) {
					fontName = null;
				}
			}
		} catch(Exception e) {
			logger.error("Error: "+e);
			e.printStackTrace();
		} finally {
			try {
				if(!isActionGiven && action != null) {
					action.disconnect();
				}
			} catch(Exception e) {
				logger.error(e);
				// A failure to disconnect also discards the font that was read.
				fontName = null;
			}
		}
		return fontName;
	}

	/**
	 * Returns Locale for user with specified person ID
	 * 
	 * @param ipOrg			Org of current user
	 * @param ipPerson		Person ID to fetch Locale for
	 * @return				Locale for the specified person
	 */
	public static Locale getLocaleForUser(DBAction action, Integer ipOrg, Integer ipPerson) {
		Locale locale = null;
		
		// Returns null unless the org has multi-language enabled. In that case the locale comes
		// from the person's preferred language.
		if(TranslationProcess.getMultiLanguage(ipOrg)) {
			locale = UtilString.generateLocaleFromString(TranslationProcess.getPreferredLanguage(action, ipPerson));
		}
		
		return locale;
	}

	public static Locale getLocaleForUser(Integer ipOrg, Integer ipPerson) {
		return getLocaleForUser(null, ipOrg, ipPerson);
	}

	/**
	 * Returns whether the Report Field header should be saved or not
	 * 
	 * @param newHeading	New heading from the form
	 * @param orgHeading	Heading currently on the report field bean
	 * @param fieldTemplate	Field template bean for the report field
	 * @param field			Report Field bean that the header value is stored on
	 * @param locale		Locale for checking aggregate
	 * @param definitionType			SQL or EASY or DWM
	 * @return				Whether the value should be saved or not
	 */
	public static boolean isSaveReportFieldHeading(String newHeading, String orgHeading, ReportFieldTemplateBean fieldTemplate, ReportFieldBean field, Locale locale, String definitionType) {
		
		// Decisions are made in this order. An unchanged or empty heading with an aggregate
		// selected is saved. SQL definitions are always saved. Otherwise an unchanged heading is
		// skipped, and a changed one is saved only if it does not already contain the aggregate
		// name from the template's short description.
		boolean isAggr = UtilString.checkColumnHeadingIncludesAggregate(fieldTemplate.getShortDescription(), newHeading, locale);
		// orgHeading and fieldTemplate must not be null, since methods are called on both.
		boolean isDiff = !orgHeading.equals(newHeading);
		// An empty new heading counts as unchanged.
		boolean wasEmpty = "".equals(newHeading);
		if(wasEmpty) {
			isDiff = false;
		}

		boolean hasAggregateSelected = (field.getGroupFunctionCode() != null && !field.getGroupFunctionCode().equals(""));
		
		if(!isDiff && hasAggregateSelected) {	//If the heading is the same as the original, or no heading, but an aggregate is selected
			return true;	
		}
		if("SQL".equals(definitionType)) {	//SQL aggregate not used by report definition type
			if(wasEmpty) {
				field.setColumnHeading(orgHeading);	//This might be overwritten if, if aggregate is used, but that's fine
			}
			return true;	//Always save if SQL
		}
		if(!isDiff) {	//No aggregate name or heading set. Not worth saving.
			return false;
		}
		if(isAggr) {	//If aggregate name already in heading, don't save as we want to append aggregate names
			return false;
		} else {
			return true;	//Preform a straight save
		}
	}
	
	/**
	 * Copies report translations from one report to another, using the UUID of
	 * an existing report to get the translations from. A specified UUID can
	 * also be used as the UUID for the newly copied translations.
	 * 
	 * @param ipOrg			Current user's org
	 * @param groupNumberMap	Old chart group numbers to new chart group
	 * 							numbers
	 * @param oldUUID		UUID to load translation from
	 * @param newUUID		UUID to add to translations, can be null if the
	 * 							UUID in the translation bean should be used
	 * @param action		DBAction for the data
	 * @param filterMap		Map of old report filter IDs to new report filter
	 * 							beans
	 * @param alertMap		Alert id map between old and new id to copy alert translation
	 */
	public void copyReportTranslations(Integer ipOrg, Map<Integer, Integer> groupNumberMap, String oldUUID, String newUUID, DBAction action, Map<Integer, ReportFilterBean> filterMap, Map<Integer, Integer> alertMap) {
		copyReportTranslations(ipOrg, groupNumberMap, oldUUID, newUUID, action, filterMap, false, alertMap);
	}
	
	/**
	 * Copies report translations from one report to another, using the UUID of
	 * an existing report to get the translations from. A specified UUID can
	 * also be used as the UUID for the newly copied translations.
	 * 
	 * @param ipOrg			Current user's org
	 * @param groupNumberMap	Old chart group numbers to new chart group
	 * 							numbers
	 * @param oldUUID		UUID to load translation from
	 * @param newUUID		UUID to add to translations, can be null if the
	 * 							UUID in the translation bean should be used
	 * @param action		DBAction for the data
	 * @param filterMap		Map of old report filter IDs to new report filter
	 * 							beans
	 * @param appendSuffix	Whether to append the copy suffix to the report name
	 * 							translation
	 * @param alertMap		Alert id map between old and new id to copy alert translation
	 */
	public void copyReportTranslations(Integer ipOrg, Map<Integer, Integer> groupNumberMap, String oldUUID, String newUUID, DBAction action, Map<Integer, ReportFilterBean> filterMap, boolean appendSuffix, Map<Integer, Integer> alertMap) {
		List<TranslationBean> copiedTranslations = new ArrayList<TranslationBean>();
		List<String> languages = new ArrayList<String>();
		// Only languages listed for the org are copied.
		loadLanguages(languages, ipOrg);
		
		for(String language : languages) {
			List<TranslationBean> translations = new ArrayList<TranslationBean>();
			// Translations are loaded over a separate connection, not the given action. A load
			// error leaves that language's list empty and is otherwise ignored.
			TranslationProcess.loadTranslations(oldUUID, language, translations);
			
			for(TranslationBean tb : translations) {
				//Copy translations for charts, change old chart's group number to new
				if(groupNumberMap != null && ("CHARTNAME".equals(tb.getTextType())
						|| "CHARTXAXIS".equals(tb.getTextType()) || "CHARTYAXIS".equals(tb.getTextType())
						|| "CHARTSECAXIS".equals(tb.getTextType()))) {
					// A chart text whose group number has no mapping keeps its old number.
					for(Iterator<Integer> iterator = groupNumberMap.keySet().iterator(); iterator.hasNext();) {
						Integer oldID = iterator.next();
						if(oldID.equals(tb.getGroupNumber())) {
							Integer newID = groupNumberMap.get(oldID);
							tb.setGroupNumber(newID);
							break;
						}
					}
				} else if(filterMap != null && "FILTERNAME".equals(tb.getTextType())) {	//Update filter Ids with new Ids

					// The map holds the new filter beans, so the new ID is read from the bean. A
					// filter with no entry keeps its old ID.
					ReportFilterBean rfBean = filterMap.get(tb.getFilterId());
					if(rfBean != null)
						tb.setFilterId(rfBean.getFilterId());
				}

				if(newUUID != null)
					tb.setUUID(newUUID);

				if("REPORTNAME".equals(tb.getTextType()) && appendSuffix) {
					String appendedText = UtilString.getResourceString(UtilString.generateLocaleFromString(tb.getLanguageCode()), "mi.text.report.copy.suffix");
					// For example, a name "Sales" becomes "Sales", a space, and the copy suffix
					// from that language's resources.
					tb.setTranslatedText(tb.getTranslatedText() + " " + appendedText);
				}
				
				// Alert translations carry the alert ID in the field ID, which is remapped the
				// same way as chart group numbers.
				if("REPORTALERT".equals(tb.getTextType()) && alertMap != null) {
					for(Iterator<Integer> iterator = alertMap.keySet().iterator(); iterator.hasNext();) {
						Integer oldID = iterator.next();
						if(oldID.equals(tb.getFieldId())) {
							Integer newID = alertMap.get(oldID);
							tb.setFieldId(newID);
							break;
						}
					}
				}

				copiedTranslations.add(tb);
			}
		}
		
		// The save runs on the caller's action, so the caller commits. Any returned errors are not
		// checked here.
		saveImportTranslations(action, copiedTranslations);
	}

	/**
	 * Checks whether any chart, filter or field translations of the report
	 * refer to parts which are no longer used in the report.
	 * If so, the translations will be deleted.
	 * 
	 * @param reportUUID		UUID of the report to update the translations
	 * 								for
	 * @param ipReport			ID of the report to update the translations
	 * 								for
	 * @return					Errors from updating the translations
	 */
	public ActionErrors updateReportTranslations(String reportUUID, Integer ipReport) {
		ActionErrors errors = null;
		DBAction action = null;
		ChartManager cm = new ChartManager();
		TranslationManager tm = new TranslationManager();
		ReportFilterManager rfm = new ReportFilterManager();
		ReportFieldManager rffm = new ReportFieldManager();
		
		try {
			action = new DBAction();
			List<ChartBean> charts = cm.selectChartsForReport(action, ipReport);
			Map<Integer, ReportFieldBean> rfMap = rffm.selectReportFieldsMap(action, ipReport);
			Map<Integer, ReportFilterBean> rfilterMap = rfm.selectFilterMap(action, ipReport);
			List<TranslationBean> tbList = tm.selectTranslations(action, reportUUID, null);

			// Only chart, filter and report field texts are checked; other text types are never
			// deleted here.
			for(TranslationBean tb : tbList) {
				if("CHARTNAME".equals(tb.getTextType())
						|| "CHARTXAXIS".equals(tb.getTextType()) || "CHARTYAXIS".equals(tb.getTextType())
						|| "CHARTSECAXIS".equals(tb.getTextType())) {
					boolean foundChart = false;
					for(ChartBean cb : charts) {
						// A chart translation is kept when its group number matches the ID of any
						// chart in the report.
						if(tb.getGroupNumber().equals(cb.getChartId())) {
							foundChart = true;
						}
					}
					if(!foundChart) {	//If the chart no longer exists, delete the translations
						tm.deleteTranslation(action, tb);
					}
				} else if("FILTERNAME".equals(tb.getTextType())) {
					if(rfilterMap.get(tb.getFilterId()) == null)
						tm.deleteTranslation(action, tb);
				} else if("REPORTFIELD".equals(tb.getTextType())) {
					if(rfMap.get(tb.getFieldId()) == null)
						tm.deleteTranslation(action, tb);
				}
			}
			
			// All deletions are committed together before the cache is cleared.
			action.commit();
			TranslationCache.clear();
		} catch(Exception e) {
			logger.error("Error: "+e);
			e.printStackTrace();
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			
			return errors;
		} finally {
			try {
				if(action != null)
					action.disconnect();
			} catch(Exception e) {
				logger.error(e);
			}
		}
		
		return errors;
	}

	/**
	 * Method to call when copying a view or a copy of a copied view, which 'copies' its translations
	 * 
	 * @param action				The DBAction to save the translations via
	 * @param UUID					The UUID of the new view to copy the translations over to
	 * @param fieldTemplateMap		Map with old fieldtemplate IDs as the key and new fieldtemplate IDs as the value
	 * @param translationList		The list of TranslationExportBeanV4s to copy into translations
	 * @param appendSuffix			Whether to append the copy suffix to the view description translation
	 */
	public static void copyViewTranslations(DBAction action, String UUID, Map<Integer, Integer> fieldTemplateMap, List<TranslationExportBeanV4> translationList, boolean appendSuffix) throws Exception {
		List<TranslationBean> tbList = new ArrayList<TranslationBean>();
		TranslationProcess tp = new TranslationProcess();
		
		for(TranslationExportBeanV4 exTransBean : translationList) {
			TranslationBean tBean = new TranslationBean(exTransBean);
			
			// Every copied translation is moved to the new view's UUID.
			tBean.setUUID(UUID);
			
			//Only add if a new ID is found (or if it's not a field template text)
			if("VIEWFIELDNAME".equals(tBean.getTextType()) || "VIEWFIELDDESC".equals(tBean.getTextType())) {
				// fieldTemplateMap must not be null when field template texts are present.
				Integer newID = fieldTemplateMap.get(tBean.getFieldTemplateId());
				
				if(newID != null) {
					tBean.setFieldTemplateId(newID);
					tbList.add(tBean);
				}
			} else {
				if("VIEWDESC".equals(tBean.getTextType()) && appendSuffix) {
					String appendedText = UtilString.getResourceString(UtilString.generateLocaleFromString(tBean.getLanguageCode()), "mi.text.view.copy.suffix");
					tBean.setTranslatedText(tBean.getTranslatedText() + " " + appendedText);
				}
				
				tbList.add(tBean);
			}
		}

		// saveImportTranslations returns errors instead of throwing, and they are not checked
		// here. The cache is cleared either way.
		tp.saveImportTranslations(action, tbList);
		TranslationCache.clear();
	}

	/**
	 * Exports translations to a CSV file, using the filters specified in the
	 * form and the status of the objects (all, changed or not translated)
	 * 
	 * @param form			Form with lists of the reports, views, dashboards
	 * 							and refcodes to export translations for
	 * @param objectType	Status of the objects to export, all, changed or
	 * 							not translated
	 * @param sessionBean	Used to create the CSV file
	 * @param ipOrg			Org of current user exporting the file
	 * @return				The CSV file made of a PDF bean
	 * @throws UnsupportedEncodingException
	 */
	public PDFBean exportTranslation(MIForm form, String objectType, SessionBean sessionBean, Integer ipOrg)
			throws UnsupportedEncodingException {
		ArrayList<String> languages = form.getSelectList();
		// The form's selected list is sorted in place. The CSV language columns then follow code
		// order, and the form keeps the sorted order.
		Collections.sort(languages);
		
		Map<String, ReportGroupBean> tabs = new HashMap<String, ReportGroupBean>();
		Map<String, ReportHeaderBean> reports = new HashMap<String, ReportHeaderBean>();
		Map<String, ReportViewBean> views = new HashMap<String, ReportViewBean>();
		ArrayList<ConfigurationBean> configList = new ArrayList<ConfigurationBean>();
		ArrayList<RefCodeUtilBean> refcodeList = new ArrayList<RefCodeUtilBean>();

		// Objects are keyed by publish UUID, so a duplicate UUID appears once and an object
		// without one is left out of the export.
		for(ReportGroupBean rgBean : (List<ReportGroupBean>)form.getTranslationTabs().get(objectType)) {
			if(rgBean.getPublishUUID() != null) {
				tabs.put(rgBean.getPublishUUID(), rgBean);
			}
		}
		for(ReportHeaderBean rhBean : (List<ReportHeaderBean>)form.getTranslationReports().get(objectType)) {
			if(rhBean.getPublishUUID() != null) {
				reports.put(rhBean.getPublishUUID(), rhBean);
			}
		}
		for(ReportViewBean rvBean : (List<ReportViewBean>)form.getTranslationView().get(objectType)) {
			if(rvBean.getPublishUUID() != null) {
				views.put(rvBean.getPublishUUID(), rvBean);
			}
		}
		// The configuration and reference-code maps may lack the requested status, CHANGED in
		// particular, so a missing list is treated as empty.
		List<ConfigurationBean> tempList = (List<ConfigurationBean>)form.getTranslationConfig().get(objectType);
		if(tempList == null)
			tempList = new ArrayList<ConfigurationBean>();
		configList.addAll(tempList);
		List<RefCodeUtilBean> tempList2 = (List<RefCodeUtilBean>)form.getTranslationRefCode().get(objectType);
		if(tempList2 == null)
			tempList2 = new ArrayList<RefCodeUtilBean>();
		refcodeList.addAll(tempList2);

		PDFBean pdf = createCSVFile(languages, reports, views, tabs, configList, refcodeList, sessionBean, ipOrg);
		
		return pdf;
	}
}
