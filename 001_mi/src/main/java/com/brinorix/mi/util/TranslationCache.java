package com.brinorix.mi.util;

import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.TranslationBean;
import com.brinorix.mi.manager.TranslationManager;
import com.brinorix.util.DBAction;
import com.brinorix.util.LanguageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Translated texts of reports, views, dashboards and organisation settings, one cache for each
 * language. The translations of an object (by its publish UUID, or "-1" for the texts of an
 * organisation) are read from TranslationText on first use and kept for a while; the least
 * recently used objects are dropped when the cache is full.
 * <p>
 * Each getter returns the translation, or the default it is given when there is none or when the
 * user works in a single language.
 */
public class TranslationCache
{
	private static final Logger							log					= Logger.getLogger(TranslationCache.class);

	/** The UUID under which the texts of an organisation are stored. */
	public static final String							ORG_UUID			= "-1";

	public static final int								DEFAULT_CACHE_SIZE	= 500;
	public static final long							DEFAULT_MAX_AGE		= 60L * 60L * 1000L;

	private static int									cacheSize			= DEFAULT_CACHE_SIZE;
	private static long									maxAge				= DEFAULT_MAX_AGE;
	private static final Map<String, TranslationCache>	instances			= new HashMap<String, TranslationCache>();
	private static final TranslationCache				NO_TRANSLATION		= new TranslationCache(null);

	private final String								languageCode;
	private final LinkedHashMap<String, Entry>			entries;

	private static class Entry
	{
		final long					loaded	= System.currentTimeMillis();
		final Map<String, String>	texts;

		Entry(Map<String, String> texts)
		{
			this.texts = texts;
		}
	}

	private TranslationCache(String languageCode)
	{
		this.languageCode = languageCode;
		this.entries = new LinkedHashMap<String, Entry>(16, 0.75f, true)
		{
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest)
			{
				return size() > cacheSize;
			}
		};
	}

	/**
	 * Sets the number of objects kept in each language's cache and how long, in milliseconds, they
	 * are kept.
	 */
	public static synchronized void initialise(int size, long age)
	{
		cacheSize = size > 0 ? size : DEFAULT_CACHE_SIZE;
		maxAge = age > 0 ? age : DEFAULT_MAX_AGE;
	}

	public static synchronized int getCacheSize()
	{
		return cacheSize;
	}

	public static synchronized long getMaxAge()
	{
		return maxAge;
	}

	/**
	 * Drops the caches of every language.
	 */
	public static synchronized void destroyInstance()
	{
		instances.clear();
	}

	/**
	 * Forgets every translation read so far, so they are read again on next use.
	 */
	public static synchronized void clear()
	{
		for (TranslationCache cache : instances.values())
		{
			synchronized (cache)
			{
				cache.entries.clear();
			}
		}
	}

	/**
	 * The cache of the user's preferred language. A user who does not work in several languages
	 * gets a cache that only returns defaults.
	 */
	public static synchronized TranslationCache getInstance(LanguageInfo info)
	{
		if (info == null || !info.isMultiLanguage() || info.getPreferredLanguage() == null)
			return NO_TRANSLATION;
		String code = info.getPreferredLanguage().toLowerCase();
		TranslationCache cache = instances.get(code);
		if (cache == null)
		{
			cache = new TranslationCache(code);
			instances.put(code, cache);
		}
		return cache;
	}


	private synchronized Map<String, String> texts(String uuid)
	{
		if (languageCode == null || uuid == null)
			return new HashMap<String, String>();
		Entry entry = entries.get(uuid);
		if (entry != null && System.currentTimeMillis() - entry.loaded <= maxAge)
			return entry.texts;

		Map<String, String> texts = new HashMap<String, String>();
		DBAction dba = null;
		try
		{
			dba = new DBAction();
			List<TranslationBean> beans = new TranslationManager().selectTranslations(dba, uuid, languageCode);
			for (TranslationBean tb : beans)
			{
				if (tb.getTranslatedText() != null && tb.getTranslatedText().trim().length() > 0)
					texts.put(key(tb), tb.getTranslatedText());
			}
		}
		catch (Exception e)
		{
			log.error("Translations of " + uuid + " could not be loaded: " + e, e);
			return texts;
		}
		finally
		{
			if (dba != null)
				dba.disconnect();
		}
		entries.put(uuid, new Entry(texts));
		return texts;
	}

	/**
	 * The key a stored translation is found under: its text type and the part of the object it
	 * belongs to.
	 */
	private static String key(TranslationBean tb)
	{
		String type = tb.getTextType();
		if ("REPORTFIELD".equals(type) || "REPORTALERT".equals(type))
			return key(type, tb.getFieldId());
		if ("FILTERNAME".equals(type))
			return key(type, tb.getFilterId());
		if (type != null && (type.startsWith("CHART") || type.startsWith("DATASOURCE") || "DASHFILTERGROUP".equals(type) || "DASHSUBTABNAME".equals(type)))
			return key(type, tb.getGroupNumber());
		if ("DASHFILTER".equals(type))
			return key(type, tb.getReportUUID() + "|" + tb.getFilterId());
		if ("DASHPARAM".equals(type))
			return key(type, tb.getReportUUID() + "|" + tb.getParameterId());
		if ("DASHFIELD".equals(type))
			return key(type, tb.getReportUUID() + "|" + tb.getFieldId());
		if ("VIEWFIELDNAME".equals(type) || "VIEWFIELDDESC".equals(type))
			return key(type, tb.getFieldTemplateId());
		if (type != null && type.startsWith("DEFAULTPAGE"))
			return key(type, tb.getIpOrg());
		if (type != null && (type.startsWith("REPORTSUBCATCODE")))
			return key(type, tb.getIpOrg() + "|" + tb.getSubCategoryCode());
		if (type != null && (type.startsWith("REPORTCATCODE") || "FIELDCATCODE".equals(type) || "VIEWCATCODE".equals(type)))
			return key(type, tb.getIpOrg() + "|" + tb.getCategoryCode());
		if (type != null && type.startsWith("REPORTSUMM"))
			return key(type, tb.getParameterId());
		return key(type, null);
	}

	private static String key(String type, Object part)
	{
		return part == null ? type : type + "|" + part;
	}

	private String text(String uuid, String type, Object part, String defaultText)
	{
		String text = texts(uuid).get(key(type, part));
		return text != null ? text : defaultText;
	}

	// Reports

	public String getReportName(String reportUUID, String defaultText)
	{
		return text(reportUUID, "REPORTNAME", null, defaultText);
	}

	public String getReportDescription(String reportUUID, String defaultText)
	{
		return text(reportUUID, "REPORTDESC", null, defaultText);
	}

	public String getReportPageHeader(String reportUUID, String defaultText)
	{
		return text(reportUUID, "REPORTPAGEHEADER", null, defaultText);
	}

	public String getReportPageFooter(String reportUUID, String defaultText)
	{
		return text(reportUUID, "REPORTPAGEFOOTER", null, defaultText);
	}

	public String getReportFilterName(String reportUUID, Integer filterId, String defaultText)
	{
		return text(reportUUID, "FILTERNAME", filterId, defaultText);
	}

	public String getReportAlertDescription(String reportUUID, Integer alertId, String defaultText)
	{
		return text(reportUUID, "REPORTALERT", alertId, defaultText);
	}

	/**
	 * The name of a report field: its translation in the report, else the translation of its
	 * template in the view, else its column heading (a heading left blank by the save: the
	 * template's name). Without a template and view only the report's translation is looked up.
	 */
	public String getReportFieldName(String reportUUID, ReportFieldBean field, ReportFieldTemplateBean template, String viewUUID)
	{
		if (field == null)
			return null;
		String text = text(reportUUID, "REPORTFIELD", field.getFieldId(), null);
		if (text != null)
			return text;
		if (template == null && viewUUID == null)
			return null;
		Integer templateId = template != null ? template.getFieldTemplateId() : field.getFieldTemplateId();
		text = text(viewUUID, "VIEWFIELDNAME", templateId, null);
		if (text == null && template != null && (field.getColumnHeading() == null || field.getColumnHeading().length() == 0))
			return template.getShortDescription();
		return text != null ? text : field.getColumnHeading();
	}

	/**
	 * The translation of a report field in the given language, or null when it has none.
	 */
	public String getReportFieldNameForTranslationProcess(String reportUUID, Integer fieldId, String language)
	{
		if (language != null && !language.equalsIgnoreCase(languageCode))
			return forLanguage(language).text(reportUUID, "REPORTFIELD", fieldId, null);
		return text(reportUUID, "REPORTFIELD", fieldId, null);
	}

	private static synchronized TranslationCache forLanguage(String language)
	{
		String code = language.toLowerCase();
		TranslationCache cache = instances.get(code);
		if (cache == null)
		{
			cache = new TranslationCache(code);
			instances.put(code, cache);
		}
		return cache;
	}

	public String getChartName(String reportUUID, Integer chartId, String defaultText)
	{
		return text(reportUUID, "CHARTNAME", chartId, defaultText);
	}

	public String getChartXAxis(String reportUUID, Integer chartId, String defaultText)
	{
		return text(reportUUID, "CHARTXAXIS", chartId, defaultText);
	}

	public String getChartYAxis(String reportUUID, Integer chartId, String defaultText)
	{
		return text(reportUUID, "CHARTYAXIS", chartId, defaultText);
	}

	public String getChartSecondAxis(String reportUUID, Integer chartId, String defaultText)
	{
		return text(reportUUID, "CHARTSECAXIS", chartId, defaultText);
	}

	public String getReportSummaryDimensionTitle(String reportUUID, Integer entityId, String defaultText)
	{
		return text(reportUUID, "REPORTSUMMDIMENSIONDISPLAY", entityId, defaultText);
	}

	public String getReportSummaryPrimaryTitle(String reportUUID, Integer entityId, String defaultText)
	{
		return text(reportUUID, "REPORTSUMMPRIMARYDISPLAY", entityId, defaultText);
	}

	public String getReportSummaryPrimaryTargetTitle(String reportUUID, Integer entityId, String defaultText)
	{
		return text(reportUUID, "REPORTSUMMPRIMARYTARGETDISPLAY", entityId, defaultText);
	}

	public String getReportSummarySecondardyMetricTitle(String reportUUID, Integer entityId, String defaultText)
	{
		return text(reportUUID, "REPORTSUMMSECONDARYDISPLAY", entityId, defaultText);
	}

	// Views

	public String getViewName(String viewUUID, String defaultText)
	{
		return text(viewUUID, "VIEWNAME", null, defaultText);
	}

	public String getViewDescription(String viewUUID, String defaultText)
	{
		return text(viewUUID, "VIEWDESC", null, defaultText);
	}

	public String getViewBusinessDesc(String viewUUID, String defaultText)
	{
		return text(viewUUID, "VIEWBUSINESSDESC", null, defaultText);
	}

	public String getViewTechnicalDesc(String viewUUID, String defaultText)
	{
		return text(viewUUID, "VIEWTECHDESC", null, defaultText);
	}

	public String getViewAudience(String viewUUID, String defaultText)
	{
		return text(viewUUID, "VIEWAUDIENCE", null, defaultText);
	}

	public String getViewFieldName(String viewUUID, Integer fieldTemplateId, String defaultText)
	{
		return text(viewUUID, "VIEWFIELDNAME", fieldTemplateId, defaultText);
	}

	public String getViewFieldDesc(String viewUUID, Integer fieldTemplateId, String defaultText)
	{
		return text(viewUUID, "VIEWFIELDDESC", fieldTemplateId, defaultText);
	}

	// Dashboards

	public String getDashboardTabName(String tabUUID, String defaultText)
	{
		return text(tabUUID, "DASHTABNAME", null, defaultText);
	}

	public String getDashboardTabDescription(String tabUUID, String defaultText)
	{
		return text(tabUUID, "DASHTABDESC", null, defaultText);
	}

	public String getDashboardTabAudience(String tabUUID, String defaultText)
	{
		return text(tabUUID, "DASHTABAUD", null, defaultText);
	}

	public String getDashboardSubtabName(String tabUUID, Integer subtabId, String defaultText)
	{
		return text(tabUUID, "DASHSUBTABNAME", subtabId, defaultText);
	}

	public String getDashboardTabGroupFilterName(String tabUUID, Integer filterGroupId, String defaultText)
	{
		return text(tabUUID, "DASHFILTERGROUP", filterGroupId, defaultText);
	}

	public String getDashboardTabFilterName(String tabUUID, String reportUUID, Integer filterId, String defaultText)
	{
		return text(tabUUID, "DASHFILTER", reportUUID + "|" + filterId, defaultText);
	}

	public String getDashboardTabParameterName(String tabUUID, String reportUUID, Integer parameterId, String defaultText)
	{
		return text(tabUUID, "DASHPARAM", reportUUID + "|" + parameterId, defaultText);
	}

	public String getDashboardTabFieldName(String tabUUID, String reportUUID, Integer fieldId, String defaultText)
	{
		return text(tabUUID, "DASHFIELD", reportUUID + "|" + fieldId, defaultText);
	}

	// Organisation texts

	public String getDatasourceName(Integer sourceId, String defaultText)
	{
		return text(ORG_UUID, "DATASOURCENAME", sourceId, defaultText);
	}

	public String getDatasourceDescription(Integer sourceId, String defaultText)
	{
		return text(ORG_UUID, "DATASOURCEDESC", sourceId, defaultText);
	}

	public String getReportCategoryCode(String categoryCode, Integer ipOrg, String defaultText)
	{
		return text(ORG_UUID, "REPORTCATCODE", ipOrg + "|" + categoryCode, defaultText);
	}

	public String getReportCategoryCodeDesc(String categoryCode, Integer ipOrg, String defaultText)
	{
		return text(ORG_UUID, "REPORTCATCODEDESC", ipOrg + "|" + categoryCode, defaultText);
	}

	public String getReportSubCategoryCode(String subCategoryCode, Integer ipOrg, String defaultText)
	{
		return text(ORG_UUID, "REPORTSUBCATCODE", ipOrg + "|" + subCategoryCode, defaultText);
	}

	public String getReportSubCategoryCodeDesc(String subCategoryCode, Integer ipOrg, String defaultText)
	{
		return text(ORG_UUID, "REPORTSUBCATCODEDESC", ipOrg + "|" + subCategoryCode, defaultText);
	}

	public String getFieldCategoryCode(String categoryCode, Integer ipOrg, String defaultText)
	{
		return text(ORG_UUID, "FIELDCATCODE", ipOrg + "|" + categoryCode, defaultText);
	}

	public String getViewCategoryCode(String categoryCode, Integer ipOrg, String defaultText)
	{
		return text(ORG_UUID, "VIEWCATCODE", ipOrg + "|" + categoryCode, defaultText);
	}

	/**
	 * The default page header of an organisation: left, middle and right.
	 */
	public String[] getDefaultPageHeader(Integer ipOrg, String[] defaults)
	{
		return positions(ipOrg, "DEFAULTPAGEHEAD", defaults);
	}

	/**
	 * The default page footer of an organisation: left, middle and right.
	 */
	public String[] getDefaultPageFooter(Integer ipOrg, String[] defaults)
	{
		return positions(ipOrg, "DEFAULTPAGEFOOT", defaults);
	}

	/**
	 * One part (LEFT, MID or RIGHT) of the default page header of an organisation.
	 */
	public String getDefaultPageHeaderPosition(Integer ipOrg, String position, String defaultText)
	{
		return text(ORG_UUID, "DEFAULTPAGEHEAD" + position, ipOrg, defaultText);
	}

	/**
	 * One part (LEFT, MID or RIGHT) of the default page footer of an organisation.
	 */
	public String getDefaultPageFooterPosition(Integer ipOrg, String position, String defaultText)
	{
		return text(ORG_UUID, "DEFAULTPAGEFOOT" + position, ipOrg, defaultText);
	}

	private String[] positions(Integer ipOrg, String type, String[] defaults)
	{
		String[] names = { "LEFT", "MID", "RIGHT" };
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < names.length; i++)
			result.add(text(ORG_UUID, type + names[i], ipOrg, defaults != null && defaults.length > i ? defaults[i] : null));
		return result.toArray(new String[names.length]);
	}
}
