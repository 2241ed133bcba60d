/*
 * Builds CSV text that pairs each translatable piece of report, dashboard, view and shared
 * reference text with its current translation in each requested language. Each public export
 * method first gathers its source objects (by loading reports, or by reading with one DBAction
 * that is disconnected in a finally block), then gets one TranslationCache per language code and
 * writes one row per non-empty text item through buildCsvLine. A row holds the owning publish UUID
 * ("-1" for organisation-wide items), a text type code, an item key, the original text, and then
 * one existing translation per language in the order of languageCodes. generateHeadings writes the
 * matching heading line from the same language list, so callers must pass the same list in the
 * same order to both. Each export prefixes a byte order mark only when its text holds characters
 * outside US-ASCII.
 */
package com.brinorix.mi.export;

import com.brinorix.data.ConfigurationBean;
import com.brinorix.data.OrgReferenceCodeDescBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.manager.OrgReferenceCodeDescManager;
import com.brinorix.mi.data.ReportAlertBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportGroupFormatBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.mi.manager.ReportGroupEntityManager;
import com.brinorix.mi.manager.ReportGroupFormatManager;
import com.brinorix.mi.manager.ReportGroupManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.ReportViewSourceManager;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIReportSummaryProcess;
import com.brinorix.mi.reportsummary.ReportSummary;
import com.brinorix.mi.reportsummary.ReportSummaryEntityInterface;
import com.brinorix.mi.reportsummary.ReportSummaryPrimaryMetric;
import com.brinorix.mi.reportsummary.ReportSummarySetting;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.LanguageInfoImpl;
import com.brinorix.util.UtilString;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Creates CSV exports of translation data
 */
public class TranslationCsvExporter 
{
	/**
	 * Only used to record, at debug level, reports that could not be loaded; no other method here
	 * writes to it.
	 */
	private static Category logger = Category.getInstance(TranslationCsvExporter.class.getName());
	
	/**
	 * This method returns a csv of the translation data for the reports specified
	 * @param reportIds Map of report headers to export
	 * @param List<String> languageCodes the codes of the languages to translate into
	 * @return the csv file
	 */
	public String exportReports(Map<String, ReportHeaderBean> reportIds, List<String> languageCodes)
	{
		// Works in three passes: build one translation cache per language, load every requested
		// report into a wrapper, then walk each loaded wrapper section by section (header texts,
		// fields, filters, charts, summary, alerts) and append one row per non-empty item.
		StringBuffer sbCsv = new StringBuffer();
		//load the reports required and create output
		List<ReportWrapperBean> loadedReports = new ArrayList<ReportWrapperBean>();
		// Keyed by language code; each row looks its cache up through languageCodes.get(i), so
		// column i of every row comes from the i-th requested language.
		Map<String,TranslationCache> languageCaches = new HashMap<String,TranslationCache>();
		//preload the translation cache
		for (String languageCode : languageCodes)
		{
			// A language code listed twice replaces the first cache entry with the second
			// instance, and both columns then read from that one cache.
			languageCaches.put(languageCode,TranslationCache.getInstance(new LanguageInfoImpl(languageCode,true)));
		}
		//load the reports
		for (ReportHeaderBean theReport : reportIds.values())
		{
			// A new wrapper per report, so a failed load cannot leave a half-filled wrapper from
			// an earlier report in the output list.
			ReportWrapperBean theWrappedRpt = new ReportWrapperBean();
			try
			{
				// loadReport must run first because the summary load below reads the report id and
				// summary object that this call puts into the wrapper.
				MIReportProcess.loadReport(null, theReport.getReportId(), theWrappedRpt);
				// Any exception from either load drops the whole report, so a report whose summary
				// fails to load produces no rows at all, not even its name.
				MIReportSummaryProcess.loadSummaryEntities(null, theWrappedRpt.getReportId(), theWrappedRpt.getReportSummary());
			}
			catch (Exception e)
			{
				//reports that fail to load are skipped
				theWrappedRpt = null;
			}
			// A wrapper that loaded without error but still has no report id is treated the same
			// as a failed load and left out.
			if (theWrappedRpt == null || theWrappedRpt.getReportId() == null)
			{
				// The id is taken from the requested header, because the wrapper may be null here.
				logger.debug("ReportWrapperBean for report : " + theReport.getReportId() + " could not be loaded");
			}
			else
			{
				// Only reports that reached this point are written; the output order follows the
				// iteration of reportIds.values(), not any sort.
				loadedReports.add(theWrappedRpt);
			}
		}		
		//build the translation output
		for (ReportWrapperBean theRptWrapper : loadedReports)
		{
			// Owner UUID for every report-level row below; only the calculated-field rows use the
			// view UUID instead.
			String reportPublishUUID = theRptWrapper.getReportHeader().getPublishUUID();
			// Stays null when the report has no view, and is then passed as the owner and cache
			// key of the calculated-field rows.
			String viewPublishUUID = null;
			if (theRptWrapper.getReportView() != null)
			{
				viewPublishUUID = theRptWrapper.getReportView().getPublishUUID();
			}
			//report name
			if (theRptWrapper.getReportHeader().getReportName() != null && !theRptWrapper.getReportHeader().getReportName().trim().equals(""))
			{
				// One slot per requested language, filled in list order so it lines up with the
				// heading columns; with an empty language list the array is empty and the row
				// holds only the four fixed columns plus whatever toCSVRecord makes of an empty
				// array.
				String[] thisLangText = new String[languageCodes.size()];
				for (int langCount = 0; langCount < thisLangText.length; langCount++)
				{
					// The "" argument is the value the cache is given for a report with no stored
					// translation.
					thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getReportName(reportPublishUUID, "");
				}
				// Report-level texts have only one instance per report, so the key column is left
				// empty.
				sbCsv.append(buildCsvLine(reportPublishUUID,"REPORTNAME","",theRptWrapper.getReportHeader().getReportName(),thisLangText));
			}
			//report description
			if (theRptWrapper.getReportHeader().getReportDescription() != null && !theRptWrapper.getReportHeader().getReportDescription().trim().equals(""))
			{
				String[] thisLangText = new String[languageCodes.size()];
				for (int langCount = 0; langCount < thisLangText.length; langCount++)
				{
					thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getReportDescription(reportPublishUUID, "");
				}
				sbCsv.append(buildCsvLine(reportPublishUUID,"REPORTDESC","",theRptWrapper.getReportHeader().getReportDescription(),thisLangText));
			}
			//report page header
			if (theRptWrapper.getReportHeader().getPageHeader() != null && !theRptWrapper.getReportHeader().getPageHeader().trim().equals(""))
			{
				String[] thisLangText = new String[languageCodes.size()];
				for (int langCount = 0; langCount < thisLangText.length; langCount++)
				{
					thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getReportPageHeader(reportPublishUUID, "");
				}
				sbCsv.append(buildCsvLine(reportPublishUUID,"REPORTPAGEHEADER","",theRptWrapper.getReportHeader().getPageHeader(),thisLangText));
			}
			//report page footer
			if (theRptWrapper.getReportHeader().getPageFooter() != null && !theRptWrapper.getReportHeader().getPageFooter().trim().equals(""))
			{
				String[] thisLangText = new String[languageCodes.size()];
				for (int langCount = 0; langCount < thisLangText.length; langCount++)
				{
					thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getReportPageFooter(reportPublishUUID, "");
				}
				sbCsv.append(buildCsvLine(reportPublishUUID,"REPORTPAGEFOOTER","",theRptWrapper.getReportHeader().getPageFooter(),thisLangText));
			}
			//report fields and calculated fields
			Map<Integer,ReportFieldBean> theFields = theRptWrapper.getFields();
			// Fields are visited in the key order of the wrapper's field map; the key and the
			// bean's own field id are both used, the map key for lookup and getFieldId for the
			// template and row key.
			for (Integer fieldId : theFields.keySet())
			{
				ReportFieldBean thisField = theFields.get(fieldId);
				// The template decides both whether the field is exported at all and whether its
				// view-level texts are exported too.
				ReportFieldTemplateBean thisTemplate = theRptWrapper.getTemplateForField(thisField.getFieldId());
				//if field doesn't have a template not shown
				if (thisTemplate == null)
				{
					// A field with no template gives neither a heading row nor a calculated-field
					// row.
					continue;
				}
				//field
				if (thisField.getColumnHeading() != null && !thisField.getColumnHeading().trim().equals(""))
				{
					String[] thisLangText = new String[languageCodes.size()];
					for (int langCount = 0; langCount < thisLangText.length; langCount++)
					{
						// Unlike the other lookups, this one receives the whole field bean and two
						// null arguments rather than a key and a "" default.
						thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getReportFieldName(reportPublishUUID, thisField, null, null);
					}
					// The key is the field id as text, for example field 42 gives key "42".
					sbCsv.append(buildCsvLine(reportPublishUUID,"REPORTFIELD",thisField.getFieldId() + "",thisField.getColumnHeading(),thisLangText));
				}
				//calculated field
				if ("CALCFIELDSIMPLE".equals(thisTemplate.getRefRltshpTypeCode())
					|| "CUSTOMFUNCTIONREPORT".equals(thisTemplate.getRefRltshpTypeCode())
					|| "SQLREPORT".equals(thisTemplate.getRefRltshpTypeCode())
				)
				{
					// For the three relationship types tested above, the template's own name and
					// description are also exported, owned by the view UUID; there is no blank
					// check here, so both rows are written even when the short or long description
					// is empty or null.
					String[] thisLangText = new String[languageCodes.size()];
					for (int langCount = 0; langCount < thisLangText.length; langCount++)
					{
						thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getViewFieldName(viewPublishUUID, thisTemplate.getFieldTemplateId(), "");
					}
					String[] thisLangDesc = new String[languageCodes.size()];
					for (int langCount = 0; langCount < thisLangDesc.length; langCount++)
					{
						thisLangDesc[langCount] = languageCaches.get(languageCodes.get(langCount)).getViewFieldDesc(viewPublishUUID, thisTemplate.getFieldTemplateId(), "");
					}
					// These two text types and keys are the same as the view-template rows written
					// by exportViews, so a calculated field can appear in both exports with the
					// same owner and key.
					sbCsv.append(buildCsvLine(viewPublishUUID,"VIEWFIELDNAME",thisTemplate.getFieldTemplateId() + "",thisTemplate.getShortDescription(),thisLangText));									
					sbCsv.append(buildCsvLine(viewPublishUUID,"VIEWFIELDDESC",thisTemplate.getFieldTemplateId() + "",thisTemplate.getLongDescription(),thisLangDesc));									
				}
			}
			//report filters
			Map<Integer,Object> reportFilters = theRptWrapper.getFilters();
			// Filter entries are stored as plain objects, so each one is type checked before use.
			for (Integer filterId : reportFilters.keySet())
			{
				Object filterObject = reportFilters.get(filterId);
				ReportFilterBean theReportFilter = null;
				// Entries of any other type are passed over without a row.
				if (filterObject instanceof ReportFilterBean)
				{
					theReportFilter = (ReportFilterBean)filterObject;
					// The description is read through a language info built with a null code and
					// false flag, whereas the caches use the requested code with true; the trimmed
					// result decides whether a row is written.
					String theFilterDescription = theRptWrapper.getFilterDescription(theReportFilter.getFilterId(), new LanguageInfoImpl(null,false));
					if (theFilterDescription != null && !theFilterDescription.trim().equals(""))
					{
						String[] thisLangText = new String[languageCodes.size()];
						for (int langCount = 0; langCount < thisLangText.length; langCount++)
						{
							thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getReportFilterName(reportPublishUUID, theReportFilter.getFilterId(), "");
						}
						sbCsv.append(buildCsvLine(reportPublishUUID,"FILTERNAME",theReportFilter.getFilterId() + "",theFilterDescription,thisLangText));
					}
				}
			}
			//report charts 
			//as all formats are held in one map we need to get names by chart id
			for (Integer ChartId : theRptWrapper.getReportDefinition().getChartObjects().keySet())
			{
				// All formats share one map in the wrapper, so each chart's texts are found by
				// component type "CHART", component 0, a format key, and the chart id taken from
				// the report definition's chart map.
				ReportFormatBean theFormatBean = theRptWrapper.getReportFormat("CHART", 0, "TITLE", null, ChartId);
				if (theFormatBean != null && theFormatBean.getDescription() != null && !theFormatBean.getDescription().trim().equals(""))
				{
					String[] thisLangText = new String[languageCodes.size()];
					for (int langCount = 0; langCount < thisLangText.length; langCount++)
					{
						thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getChartName(reportPublishUUID, ChartId, "");
					}
					sbCsv.append(buildCsvLine(reportPublishUUID,"CHARTNAME",ChartId + "",theFormatBean.getDescription(),thisLangText));
				}
				// The same variable is reused for the x-axis title; each of the four lookups has
				// its own null and blank check, so a chart may give anywhere from zero to four
				// rows.
				theFormatBean = theRptWrapper.getReportFormat("CHART", 0, "XTITLE", null, ChartId);
				if (theFormatBean != null && theFormatBean.getDescription() != null && !theFormatBean.getDescription().trim().equals(""))
				{
					String[] thisLangText = new String[languageCodes.size()];
					for (int langCount = 0; langCount < thisLangText.length; langCount++)
					{
						thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getChartXAxis(reportPublishUUID, ChartId, "");
					}
					sbCsv.append(buildCsvLine(reportPublishUUID,"CHARTXAXIS",ChartId + "",theFormatBean.getDescription(),thisLangText));
				}
				// Y-axis title, written as CHARTYAXIS with the chart id as key.
				theFormatBean = theRptWrapper.getReportFormat("CHART", 0, "YTITLE", null, ChartId);
				if (theFormatBean != null && theFormatBean.getDescription() != null && !theFormatBean.getDescription().trim().equals(""))
				{
					String[] thisLangText = new String[languageCodes.size()];
					for (int langCount = 0; langCount < thisLangText.length; langCount++)
					{
						thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getChartYAxis(reportPublishUUID, ChartId, "");
					}
					sbCsv.append(buildCsvLine(reportPublishUUID,"CHARTYAXIS",ChartId + "",theFormatBean.getDescription(),thisLangText));
				}
				// Secondary axis title, written as CHARTSECAXIS; the text type code differs from
				// the format key.
				theFormatBean = theRptWrapper.getReportFormat("CHART", 0, "SECONDARYAXISTITLE", null, ChartId);
				if (theFormatBean != null && theFormatBean.getDescription() != null && !theFormatBean.getDescription().trim().equals(""))
				{
					String[] thisLangText = new String[languageCodes.size()];
					for (int langCount = 0; langCount < thisLangText.length; langCount++)
					{
						thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getChartSecondAxis(reportPublishUUID, ChartId, "");
					}
					sbCsv.append(buildCsvLine(reportPublishUUID,"CHARTSECAXIS",ChartId + "",theFormatBean.getDescription(),thisLangText));
				}
			}
			//report summary module
			ReportSummary theReportSummary = theRptWrapper.getReportSummary();
			//report summary dimensions
			for (ReportSummaryEntityInterface thisRptSumEntity : theReportSummary.getDimensions().values())
			{
				// Dimension titles are written without a blank check, so an empty selected title
				// still gives a row; buildCsvLine turns a null title into "".
				String theDimensionName = thisRptSumEntity.getDisplayTitle().getSelectedValue();
				String[] thisLangText = new String[languageCodes.size()];
				for (int langCount = 0; langCount < thisLangText.length; langCount++)
				{
					thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getReportSummaryDimensionTitle(reportPublishUUID, thisRptSumEntity.getEntityId(), "");
				}
				sbCsv.append(buildCsvLine(reportPublishUUID,"REPORTSUMMDIMENSIONDISPLAY",thisRptSumEntity.getEntityId() + "",theDimensionName,thisLangText));
			}
			//report summary primary metric
			ReportSummaryEntityInterface theSummPrimaryMetric = theReportSummary.getPrimaryMetric();
			// A summary may have no primary metric, in which case neither primary row is written.
			if (theSummPrimaryMetric != null)
			{
				String thePrimaryTitle = theSummPrimaryMetric.getDisplayTitle().getSelectedValue();
				String[] thisLangText = new String[languageCodes.size()];
				for (int langCount = 0; langCount < thisLangText.length; langCount++)
				{
					thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getReportSummaryPrimaryTitle(reportPublishUUID, theSummPrimaryMetric.getEntityId(), "");
				}
				sbCsv.append(buildCsvLine(reportPublishUUID,"REPORTSUMMPRIMARYDISPLAY",theSummPrimaryMetric.getEntityId() + "",thePrimaryTitle,thisLangText));
				
				// The primary metric is cast to ReportSummaryPrimaryMetric to reach its target
				// title, so this block requires that concrete type whenever a primary metric is
				// set.
				ReportSummarySetting primaryTarget = ((ReportSummaryPrimaryMetric)theSummPrimaryMetric).getTargetDisplayTitle();
				// The target title row is optional and reuses the title and language array
				// variables from the primary row just written.
				if (primaryTarget != null)
				{
					thePrimaryTitle = primaryTarget.getSelectedValue();
					thisLangText = new String[languageCodes.size()];
					for (int langCount = 0; langCount < thisLangText.length; langCount++)
					{
						thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getReportSummaryPrimaryTargetTitle(reportPublishUUID, theSummPrimaryMetric.getEntityId(), "");
					}
					sbCsv.append(buildCsvLine(reportPublishUUID,"REPORTSUMMPRIMARYTARGETDISPLAY",theSummPrimaryMetric.getEntityId() + "",thePrimaryTitle,thisLangText));
				}
			}
			//report summary secondary metrics
			for (ReportSummaryEntityInterface thisRptSumEntity : theReportSummary.getSecondaryMetrics().values())
			{
				// Secondary metric titles, like dimensions, are written with no blank check.
				String theSecondaryName = thisRptSumEntity.getDisplayTitle().getSelectedValue();
				String[] thisLangText = new String[languageCodes.size()];
				for (int langCount = 0; langCount < thisLangText.length; langCount++)
				{
					thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getReportSummarySecondardyMetricTitle(reportPublishUUID, thisRptSumEntity.getEntityId(), "");
				}
				sbCsv.append(buildCsvLine(reportPublishUUID,"REPORTSUMMSECONDARYDISPLAY",thisRptSumEntity.getEntityId() + "",theSecondaryName,thisLangText));
			}
			//report alerts
			List<ReportAlertBean> allAlerts = theRptWrapper.getAllAlerts();
			// Each alert is one row keyed by its alert id.
			for (ReportAlertBean theAlert : allAlerts)
			{
				String theAlertDescription = theAlert.getAlertDescription();
				// This section tests for empty text with UtilString.isNullOrEmpty rather than the
				// trim comparison used elsewhere.
				if (!UtilString.isNullOrEmpty(theAlertDescription))
				{
					String[] thisLangText = new String[languageCodes.size()];
					for (int langCount = 0; langCount < thisLangText.length; langCount++)
					{
						thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getReportAlertDescription(reportPublishUUID, theAlert.getAlertId(), "");
					}
					sbCsv.append(buildCsvLine(reportPublishUUID,"REPORTALERT",theAlert.getAlertId() + "",theAlertDescription,thisLangText));					
				}
			}
		}
		// toString never returns null, so the null test always passes and only the encoding test
		// decides.
		String csv = sbCsv.toString();
		// A fresh US-ASCII encoder checks the whole text; an empty result or one holding only
		// ASCII characters is returned without the mark.
		if (csv != null && !Charset.forName("US-ASCII").newEncoder().canEncode(csv))
		{
			// Prefixes U+FEFF as a byte order mark so that a reader can tell the text is Unicode
			// once it is saved in a Unicode encoding.
			csv = '\ufeff' + csv;
		}
		return csv; 
	}
	
	/**
	 * This method returns a dashboard/group csv of the translation data for the dashboards specified
	 * @param dashIds Map of dashboard groups to export
	 * @param List<String> languageCodes the codes of the languages to translate into
	 * @return the dash group csv 
	 */
	public String exportDashboards(Map<String, ReportGroupBean> dashIds, List<String> languageCodes)
	{
		// Reads every group's format entries, report UUIDs and sub tabs from the database first,
		// then writes rows only for groups whose reading finished, as collected in dashProps.
		StringBuffer sbCsv = new StringBuffer();
		//preload the translation cache
		Map<String,TranslationCache> languageCaches = new HashMap<String,TranslationCache>();
		for (String languageCode : languageCodes)
		{
			languageCaches.put(languageCode,TranslationCache.getInstance(new LanguageInfoImpl(languageCode,true)));
		}
		// Each manager is created once and shared across all groups in the read loop.
		ReportGroupFormatManager rgfManager = new ReportGroupFormatManager();
		ReportHeaderManager rhManager = new ReportHeaderManager();
		ReportGroupEntityManager rgeManager = new ReportGroupEntityManager();
		ReportGroupManager rgManager = new ReportGroupManager();
		// One connection serves every lookup for every group and is released in the finally block
		// below.
		DBAction dba = null; 
		// Keyed by the group bean itself; a group is added only after all of its lookups succeed,
		// and the output loop visits exactly these groups.
		Map<ReportGroupBean,List<ReportGroupFormatBean>> dashProps = new HashMap<ReportGroupBean,List<ReportGroupFormatBean>>(); 
		// Maps a report id to that report's publish UUID, filled from the REPORT format entries of
		// all groups and read later to build keys of the form "reportUUID|componentId".
		Map<Integer,String> expMap = new HashMap<Integer,String>(); 
		//Holds the sub tab categories of each dashboard
		Map<String,List<ReportGroupBean>> dashSubTabs = new HashMap<String,List<ReportGroupBean>>(); 
		// All groups are read inside one try, so an exception on any group stops the reading of
		// every group after it; the groups already in dashProps are still exported.
		try
		{
			dba = new DBAction();
			//Put the dashboard props in a map for useful access
			for (String groupPublishUUID : dashIds.keySet())
			{
				ReportGroupBean theRptGroup = dashIds.get(groupPublishUUID);
				// The same list is kept in dashProps and walked again in the output pass.
				List<ReportGroupFormatBean> theDashProps = rgfManager.selectReportGroupFormats(dba, theRptGroup.getGroupId());
				//Important Field Bean
				for (ReportGroupFormatBean thisProp : theDashProps)
				{
					//entries with entity id 0 have no report to look up
					if ("REPORT".equals(thisProp.getEntityTypeCode()) && thisProp.getEntityId().equals(0))
					{
						// A REPORT entry with entity id 0 points at no report, so it is not looked
						// up and gets no expMap entry.
						continue;
					}
					else if ("REPORT".equals(thisProp.getEntityTypeCode()))
					{
						// The header is looked up once per format entry; a report named by several
						// entries is read and stored again with the same id and UUID.
						ReportHeaderBean theRptHdr = rhManager.selectReportHeader(dba, thisProp.getEntityId());
						expMap.put(theRptHdr.getReportId(), theRptHdr.getPublishUUID());
					}
				}
				//Sub Tab categories 
				ArrayList<ReportGroupEntityBean> theSubTabs = rgeManager.selectReportGroupEntitys(dba, theRptGroup.getGroupId(), "SUBTAB");
				// Holds the groups behind each SUBTAB entity of this dashboard, in the order the
				// manager returns them.
				List<ReportGroupBean> theSubTabCats = new ArrayList<ReportGroupBean>(); 
				for (ReportGroupEntityBean theSubTabs1 : theSubTabs)
				{
					theSubTabCats.add(rgManager.selectReportGroup(dba, theSubTabs1.getEntityId()));
				}		
				// The sub tab list is stored under the dashIds key before the group is added to
				// dashProps, so every group the output loop reaches has a stored list.
				dashSubTabs.put(groupPublishUUID,theSubTabCats);
				dashProps.put(theRptGroup, theDashProps);
			}
		}
		catch (Exception e)
		{
			// Errors are printed and not rethrown, so the method still returns whatever rows the
			// groups read so far produce.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (dba != null)
				{
					// Disconnecting in finally frees the connection whether the reads succeeded or
					// failed.
					dba.disconnect();
				}
			}
			catch (Exception e2)
			{
				e2.printStackTrace();
			}
		}
		//build the translation output
		for (ReportGroupBean theRptGroup : dashProps.keySet())
		{
			// The owner UUID comes from the group bean, and it is also the key for the sub tab
			// lookup below, so it must equal the dashIds key the lists were stored under.
			String groupPublishUUID = theRptGroup.getPublishUUID();
			List<ReportGroupFormatBean> theDashProps = dashProps.get(theRptGroup);
			
			//dashboard/group title
			if (theRptGroup.getShortDescription() != null && !theRptGroup.getShortDescription().trim().equals(""))
			{
				String[] thisLangText = new String[languageCodes.size()];
				for (int langCount = 0; langCount < thisLangText.length; langCount++)
				{
					thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getDashboardTabName(groupPublishUUID, "");
				}
				sbCsv.append(buildCsvLine(groupPublishUUID,"DASHTABNAME","",theRptGroup.getShortDescription(),thisLangText));
			}
			//dashboard/group description
			if (theRptGroup.getLongDescription() != null && !theRptGroup.getLongDescription().trim().equals(""))
			{
				String[] thisLangText = new String[languageCodes.size()];
				for (int langCount = 0; langCount < thisLangText.length; langCount++)
				{
					thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getDashboardTabDescription(groupPublishUUID, "");
				}
				sbCsv.append(buildCsvLine(groupPublishUUID,"DASHTABDESC","",theRptGroup.getLongDescription(),thisLangText));
			}
			//dashboard/group audience
			if (theRptGroup.getAudience() != null && !theRptGroup.getAudience().trim().equals(""))
			{
				String[] thisLangText = new String[languageCodes.size()];
				for (int langCount = 0; langCount < thisLangText.length; langCount++)
				{
					thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getDashboardTabAudience(groupPublishUUID, "");
				}
				sbCsv.append(buildCsvLine(groupPublishUUID,"DASHTABAUD","",theRptGroup.getAudience(),thisLangText));
			}
			//dashboard/group sub tabs
			List<ReportGroupBean> subTabData = dashSubTabs.get(groupPublishUUID); 
			// One row per sub tab keyed by the sub tab group's id; its short description is
			// written with no blank check.
			for (ReportGroupBean theGroupCat : subTabData)
			{
				String[] thisLangText = new String[languageCodes.size()];
				for (int langCount = 0; langCount < thisLangText.length; langCount++)
				{
					thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getDashboardSubtabName(groupPublishUUID, theGroupCat.getGroupId(), "");
				}
				// Sub tab rows are owned by the parent dashboard's UUID, not by the sub tab
				// group's own UUID.
				sbCsv.append(buildCsvLine(groupPublishUUID,"DASHSUBTABNAME",theGroupCat.getGroupId() + "",theGroupCat.getShortDescription(),thisLangText));
			}
			//dashboard/group properties
			for (ReportGroupFormatBean thisProp : theDashProps)
			{
				//dashboard filter group
				if ("REPORTGROUP".equals(thisProp.getEntityTypeCode())
					&& "FILTERGROUP".equals(thisProp.getComponentTypeCode())
					&& "DESCRIPTION".equals(thisProp.getFormatKey())
				)
				{ 
					// Filter group names belong to the dashboard itself, so the key is only the
					// component id.
					if (thisProp.getFormatValue() != null && !thisProp.getFormatValue().trim().equals(""))
					{
						String[] thisLangText = new String[languageCodes.size()];
						for (int langCount = 0; langCount < thisLangText.length; langCount++)
						{
							thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getDashboardTabGroupFilterName(groupPublishUUID, thisProp.getComponentId(), "");
						}
						sbCsv.append(buildCsvLine(groupPublishUUID,"DASHFILTERGROUP",thisProp.getComponentId() + "",thisProp.getFormatValue(),thisLangText));
					}
				}
				//Important Fields
				else if ("REPORT".equals(thisProp.getEntityTypeCode())
					&& "REPORTFIELD".equals(thisProp.getComponentTypeCode())
					&& "DESCRIPTION".equals(thisProp.getFormatKey())

				)
				{ 
					if (thisProp.getFormatValue() != null && !thisProp.getFormatValue().trim().equals(""))
					{
						String[] thisLangText = new String[languageCodes.size()];
						for (int langCount = 0; langCount < thisLangText.length; langCount++)
						{
							// The cache is given the report UUID found through expMap together
							// with the field component id, since the same field id can occur in
							// several reports on one dashboard.
							thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getDashboardTabFieldName(groupPublishUUID, expMap.get(thisProp.getEntityId()), thisProp.getComponentId(), "");
						}
						// The key joins report UUID and component id with "|", for example report
						// UUID "abc" and component 17 give "abc|17".
						sbCsv.append(buildCsvLine(groupPublishUUID,"DASHFIELD",expMap.get(thisProp.getEntityId()) + "|" + thisProp.getComponentId(),thisProp.getFormatValue(),thisLangText));
					}
				}
				//Important Filters
				else if ("REPORT".equals(thisProp.getEntityTypeCode())
					&& "FILTER".equals(thisProp.getComponentTypeCode())
					&& "DESCRIPTION".equals(thisProp.getFormatKey())
				)
				{ 
					if (thisProp.getFormatValue() != null && !thisProp.getFormatValue().trim().equals(""))
					{
						String[] thisLangText = new String[languageCodes.size()];
						for (int langCount = 0; langCount < thisLangText.length; langCount++)
						{
							// Filter descriptions use the same "reportUUID|componentId" key shape
							// as important fields.
							thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getDashboardTabFilterName(groupPublishUUID, expMap.get(thisProp.getEntityId()), thisProp.getComponentId(), "");
						}
						sbCsv.append(buildCsvLine(groupPublishUUID,"DASHFILTER",expMap.get(thisProp.getEntityId()) + "|" + thisProp.getComponentId(),thisProp.getFormatValue(),thisLangText));
					}
				}
				//Important Parameters
				else if ("REPORT".equals(thisProp.getEntityTypeCode())
					&& "PARAMETER".equals(thisProp.getComponentTypeCode())
					&& "DESCRIPTION".equals(thisProp.getFormatKey())
				)
				{ 
					if (thisProp.getFormatValue() != null && !thisProp.getFormatValue().trim().equals(""))
					{
						String[] thisLangText = new String[languageCodes.size()];
						for (int langCount = 0; langCount < thisLangText.length; langCount++)
						{
							// Parameter descriptions follow the same key shape; format entries
							// matching none of these four combinations give no row.
							thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getDashboardTabParameterName(groupPublishUUID, expMap.get(thisProp.getEntityId()), thisProp.getComponentId(), "");
						}
						sbCsv.append(buildCsvLine(groupPublishUUID,"DASHPARAM",expMap.get(thisProp.getEntityId()) + "|" + thisProp.getComponentId(),thisProp.getFormatValue(),thisLangText));
					}
				}
			}		
		}
		String csv = sbCsv.toString();
		if (csv != null && !Charset.forName("US-ASCII").newEncoder().canEncode(csv))
		{
			csv = '\ufeff' + csv;
		}
		return csv; 
	}
	
	/**
	 * This method returns a views csv of the translation data for the views specified
	 * @param viewIds Map of views to export
	 * @param List<String> languageCodes the codes of the languages to translate into
	 * @return the views csv 
	 */
	public String exportViews(Map<String, ReportViewBean> viewIds, List<String> languageCodes)
	{
		// Reads the field templates of every requested view with one connection, then writes the
		// view's own texts followed by a name and description row for each template.
		StringBuffer sbCsv = new StringBuffer();
		//preload the translation cache
		Map<String,TranslationCache> languageCaches = new HashMap<String,TranslationCache>();
		for (String languageCode : languageCodes)
		{
			languageCaches.put(languageCode,TranslationCache.getInstance(new LanguageInfoImpl(languageCode,true)));
		}
		// Keyed by the view bean; a view enters this map only once its template lookup returns, so
		// views after a failed lookup are not exported.
		Map<ReportViewBean, Map<Integer,ReportFieldTemplateBean>> theViews = new HashMap<ReportViewBean, Map<Integer,ReportFieldTemplateBean>>();
		ReportFieldTemplateManager rftManager = new ReportFieldTemplateManager();
		DBAction dba = null; 
		try
		{
			// A single connection serves all the template lookups.
			dba = new DBAction();
			for (ReportViewBean theRptView : viewIds.values())
			{
				Map<Integer,ReportFieldTemplateBean> theTemplates = rftManager.selectReportFieldTemplates
					(dba, theRptView.getViewId(), null, true);
				// Each view's template map is kept for the output pass; the arguments null and
				// true passed above go unchanged to the manager for every view.
				theViews.put(theRptView, theTemplates);
			}
		}
		catch (Exception e)
		{
			// Errors are printed only; views read before the error are still written out.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (dba != null)
				{
					dba.disconnect();
				}
			}
			catch (Exception e2)
			{
				e2.printStackTrace();
			}
		}
		//build the translation output
		for (ReportViewBean theRptView : theViews.keySet())
		{
			// Owner UUID for every row of this view, including its template rows.
			String viewPublishUUID = theRptView.getPublishUUID();
			
			//view name
			if (theRptView.getViewName() != null && !theRptView.getViewName().trim().equals(""))
			{
				String[] thisLangText = new String[languageCodes.size()];
				for (int langCount = 0; langCount < thisLangText.length; langCount++)
				{
					thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getViewName(viewPublishUUID, "");
				}
				sbCsv.append(buildCsvLine(viewPublishUUID,"VIEWNAME","",theRptView.getViewName(),thisLangText));
			}
			//view description
			if (theRptView.getViewDescription() != null && !theRptView.getViewDescription().trim().equals(""))
			{
				String[] thisLangText = new String[languageCodes.size()];
				for (int langCount = 0; langCount < thisLangText.length; langCount++)
				{
					thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getViewDescription(viewPublishUUID, "");
				}
				sbCsv.append(buildCsvLine(viewPublishUUID,"VIEWDESC","",theRptView.getViewDescription(),thisLangText));
			}
			//view business description
			if (theRptView.getBusinessDescription() != null && !theRptView.getBusinessDescription().trim().equals(""))
			{
				String[] thisLangText = new String[languageCodes.size()];
				for (int langCount = 0; langCount < thisLangText.length; langCount++)
				{
					thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getViewBusinessDesc(viewPublishUUID, "");
				}
				sbCsv.append(buildCsvLine(viewPublishUUID,"VIEWBUSINESSDESC","",theRptView.getBusinessDescription(),thisLangText));
			}
			//view technical description
			if (theRptView.getTechnicalDescription() != null && !theRptView.getTechnicalDescription().trim().equals(""))
			{
				String[] thisLangText = new String[languageCodes.size()];
				for (int langCount = 0; langCount < thisLangText.length; langCount++)
				{
					thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getViewTechnicalDesc(viewPublishUUID, "");
				}
				sbCsv.append(buildCsvLine(viewPublishUUID,"VIEWTECHDESC","",theRptView.getTechnicalDescription(),thisLangText));
			}
			//view templates
			Map<Integer,ReportFieldTemplateBean> theRptTemplates = theViews.get(theRptView); 
			// Templates are visited in the key order of the map the manager returned.
			for (Integer templateId : theRptTemplates.keySet())
			{
				ReportFieldTemplateBean theRptTemplate = theRptTemplates.get(templateId);
				//view template name 
				if (theRptTemplate.getShortDescription() != null && !theRptTemplate.getShortDescription().trim().equals(""))
				{
					String[] thisLangText = new String[languageCodes.size()];
					for (int langCount = 0; langCount < thisLangText.length; langCount++)
					{
						// Same cache method, text type and key as the calculated-field rows of
						// exportReports, so translations made in either export share one entry.
						thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getViewFieldName(viewPublishUUID, theRptTemplate.getFieldTemplateId(), "");
					}
					sbCsv.append(buildCsvLine(viewPublishUUID,"VIEWFIELDNAME",theRptTemplate.getFieldTemplateId() + "",theRptTemplate.getShortDescription(),thisLangText));
				}
				//view template description
				if (theRptTemplate.getLongDescription() != null && !theRptTemplate.getLongDescription().trim().equals(""))
				{
					String[] thisLangText = new String[languageCodes.size()];
					for (int langCount = 0; langCount < thisLangText.length; langCount++)
					{
						thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getViewFieldDesc(viewPublishUUID, theRptTemplate.getFieldTemplateId(), "");
					}
					sbCsv.append(buildCsvLine(viewPublishUUID,"VIEWFIELDDESC",theRptTemplate.getFieldTemplateId() + "",theRptTemplate.getLongDescription(),thisLangText));
				}
			}		
		}
		String csv = sbCsv.toString();
		if (csv != null && !Charset.forName("US-ASCII").newEncoder().canEncode(csv))
		{
			csv = '\ufeff' + csv;
		}
		return csv; 
	}

	/**
	 * This method returns a other csv for anything other than reports,views,dashboards
	 * Includes the following, ReportCategory, ReportSubCategory, FieldCategory, ViewCategory, Datasource(view source), DefaultPageHeader/DefaultPageFooter
	 * @param List<ConfigurationBean> mainConfiguration the configuration entries holding the default page headers/footers
	 * @param List<RefCodeUtilBean> reportCategories the category reference codes to translate
	 * @param List<String> languageCodes the codes of the languages to translate into
	 * @param Integer organisationId the organisation to translate
	 * @return the other csv 
	 */
	public String exportOther(List<ConfigurationBean> mainConfiguration, List<RefCodeUtilBean> reportCategories,
		List<String> languageCodes, Integer organisationId)
	{
		// Collects category codes and data sources under one connection, then writes data source
		// rows, category rows and default header and footer rows, all owned by "-1" since they
		// belong to no single report, view or dashboard.
		StringBuffer sbCsv = new StringBuffer();
		//preload the translation cache
		Map<String,TranslationCache> languageCaches = new HashMap<String,TranslationCache>();
		for (String languageCode : languageCodes)
		{
			languageCaches.put(languageCode,TranslationCache.getInstance(new LanguageInfoImpl(languageCode,true)));
		}
		// One looked-up bean per requested category code, in the order of reportCategories.
		List<OrgReferenceCodeDescBean> catCodeDescList = new ArrayList<OrgReferenceCodeDescBean>();
		// Starts as an empty map so that, if the reads fail before the data sources are fetched,
		// the loop below writes no data source rows instead of reaching a null map.
		Map<Integer, ReportViewSourceBean> tabToCategoryMap = new HashMap<Integer, ReportViewSourceBean>();
		DBAction dba = null; 
		try
		{
			dba = new DBAction();
			OrgReferenceCodeDescManager orcdManager = new OrgReferenceCodeDescManager();
			ReportViewSourceManager rvsManager = new ReportViewSourceManager();
			//lookup the codes and descriptions for each category type
			for (RefCodeUtilBean thisReportCatCode : reportCategories)
			{
				OrgReferenceCodeDescBean orcdBean = new OrgReferenceCodeDescBean();
				// value2 carries the reference code, value1 the reference type code and value5 the
				// organisation id as text; the filled bean is the lookup key and is replaced by
				// the manager's result.
				orcdBean.setRefCode(thisReportCatCode.getValue2());
				orcdBean.setRefTypeCode(thisReportCatCode.getValue1());
				// value5 must be numeric text; otherwise the Integer constructor throws, and the
				// shared catch then ends the reading, leaving later categories and the data
				// sources unread.
				orcdBean.setIpOrg(new Integer(thisReportCatCode.getValue5()));
				orcdBean = orcdManager.selectOrgReferenceCodeDesc(dba, orcdBean);
				catCodeDescList.add(orcdBean);
			}
			//get datasources 
			tabToCategoryMap = rvsManager.selectAllReportViewSources(dba, Const.UNO, organisationId);
		}
		catch (Exception e)
		{
			// Failures are printed only; rows are still built from whatever was read before the
			// error.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (dba != null)
				{
					dba.disconnect();
				}
			}
			catch (Exception e2)
			{
				e2.printStackTrace();
			}
		}
		//build datasource translation
		for (ReportViewSourceBean datasourceBean : tabToCategoryMap.values())
		{
			//name 
			String[] thisLangText = new String[languageCodes.size()];
			// Data source rows have no blank check, so every data source gives both a name row and
			// a description row, keyed by its source id.
			for (int langCount = 0; langCount < thisLangText.length; langCount++)
			{
				thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getDatasourceName(datasourceBean.getSourceId(), "");
			}
			sbCsv.append(buildCsvLine("-1","DATASOURCENAME",datasourceBean.getSourceId() + "",datasourceBean.getSourceName(),thisLangText));			
			//description 
			thisLangText = new String[languageCodes.size()];
			for (int langCount = 0; langCount < thisLangText.length; langCount++)
			{
				thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getDatasourceDescription(datasourceBean.getSourceId(), "");
			}
			sbCsv.append(buildCsvLine("-1","DATASOURCEDESC",datasourceBean.getSourceId() + "",datasourceBean.getSourceDescription(),thisLangText));	
		}
		//build category/subcategory/viewcategory/field translations
		String[] EMPTY_LEFT_MID_RIGHT = new String[]{"","",""};
		// Each category's reference type code picks which cache methods and text types are used;
		// codes of any other type give no rows.
		for (OrgReferenceCodeDescBean thisCatCode : catCodeDescList)
		{
			//Report Category
			if ("RPTCATEGORY".equals(thisCatCode.getRefTypeCode()))
			{
				//category name
				if (thisCatCode.getShortDescription() != null && !thisCatCode.getShortDescription().trim().equals(""))
				{
					String[] thisLangText = new String[languageCodes.size()];
					for (int langCount = 0; langCount < thisLangText.length; langCount++)
					{
						thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getReportCategoryCode(thisCatCode.getRefCode(), thisCatCode.getIpOrg(), "");
					}
					// Category keys join organisation and code with "|", for example organisation
					// 12 and code "FIN" give "12|FIN", because the same code may exist in more
					// than one organisation.
					sbCsv.append(buildCsvLine("-1","REPORTCATCODE",thisCatCode.getIpOrg() + "|" + thisCatCode.getRefCode(),thisCatCode.getShortDescription(),thisLangText));
				}
				//category description 
				if (thisCatCode.getLongDescription() != null && !thisCatCode.getLongDescription().trim().equals(""))
				{
					String[] thisLangText = new String[languageCodes.size()];
					for (int langCount = 0; langCount < thisLangText.length; langCount++)
					{
						thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getReportCategoryCodeDesc(thisCatCode.getRefCode(), thisCatCode.getIpOrg(), "");
					}
					sbCsv.append(buildCsvLine("-1","REPORTCATCODEDESC",thisCatCode.getIpOrg() + "|" + thisCatCode.getRefCode(),thisCatCode.getLongDescription(),thisLangText));
				}
			} 
			//Report Sub Category
			else if ("RPTSUBCATEGORY".equals(thisCatCode.getRefTypeCode()))
			{
				//category name
				if (thisCatCode.getShortDescription() != null && !thisCatCode.getShortDescription().trim().equals(""))
				{
					String[] thisLangText = new String[languageCodes.size()];
					for (int langCount = 0; langCount < thisLangText.length; langCount++)
					{
						thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getReportSubCategoryCode(thisCatCode.getRefCode(), thisCatCode.getIpOrg(), "");
					}
					sbCsv.append(buildCsvLine("-1","REPORTSUBCATCODE",thisCatCode.getIpOrg() + "|" + thisCatCode.getRefCode(),thisCatCode.getShortDescription(),thisLangText));
				}
				//category description 
				if (thisCatCode.getLongDescription() != null && !thisCatCode.getLongDescription().trim().equals(""))
				{
					String[] thisLangText = new String[languageCodes.size()];
					for (int langCount = 0; langCount < thisLangText.length; langCount++)
					{
						thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getReportSubCategoryCodeDesc(thisCatCode.getRefCode(), thisCatCode.getIpOrg(), "");
					}
					sbCsv.append(buildCsvLine("-1","REPORTSUBCATCODEDESC",thisCatCode.getIpOrg() + "|" + thisCatCode.getRefCode(),thisCatCode.getLongDescription(),thisLangText));
				}
			} 
			//Field Category
			else if ("FIELDCATEGORY".equals(thisCatCode.getRefTypeCode()))
			{
				// Field categories export only their short description; no description row is
				// written for them.
				if (thisCatCode.getShortDescription() != null && !thisCatCode.getShortDescription().trim().equals(""))
				{
					String[] thisLangText = new String[languageCodes.size()];
					for (int langCount = 0; langCount < thisLangText.length; langCount++)
					{
						thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getFieldCategoryCode(thisCatCode.getRefCode(), thisCatCode.getIpOrg(), "");
					}
					sbCsv.append(buildCsvLine("-1","FIELDCATCODE",thisCatCode.getIpOrg() + "|" + thisCatCode.getRefCode(),thisCatCode.getShortDescription(),thisLangText));
				}
			}
			//View Category
			else if ("VIEWCATEGORY".equals(thisCatCode.getRefTypeCode()))
			{
				// View categories likewise export only the short description.
				if (thisCatCode.getShortDescription() != null && !thisCatCode.getShortDescription().trim().equals(""))
				{
					String[] thisLangText = new String[languageCodes.size()];
					for (int langCount = 0; langCount < thisLangText.length; langCount++)
					{
						thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getViewCategoryCode(thisCatCode.getRefCode(), thisCatCode.getIpOrg(), "");
					}
					sbCsv.append(buildCsvLine("-1","VIEWCATCODE",thisCatCode.getIpOrg() + "|" + thisCatCode.getRefCode(),thisCatCode.getShortDescription(),thisLangText));
				}
			}
		}
		//build Default Page Header/Footer translations
		for (ConfigurationBean thisConfig : mainConfiguration)
		{
			// Null entries in the configuration list are passed over.
			if (thisConfig == null)
			{
				continue;
			}
			//Left Default Page Header 
			if ("REPORTSTYLEFMTHDRLEFT".equals(thisConfig.getConfigCode()))
			{
				if (thisConfig.getConfigData() != null && !thisConfig.getConfigData().trim().equals(""))
				{
					String[] thisLangText = new String[languageCodes.size()];
					for (int langCount = 0; langCount < thisLangText.length; langCount++)
					{
						// The cache returns the three header parts as an array ordered left,
						// middle, right, with EMPTY_LEFT_MID_RIGHT as its default; index 0 is the
						// left part, and the row key is the configuration's organisation id.
						thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getDefaultPageHeader(thisConfig.getIpOrg(), EMPTY_LEFT_MID_RIGHT)[0];
					}
					sbCsv.append(buildCsvLine("-1","DEFAULTPAGEHEADLEFT",thisConfig.getIpOrg() + "",thisConfig.getConfigData(),thisLangText));
				}
			} //Middle Default Page Header 
			else if ("REPORTSTYLEFMTHDRMID".equals(thisConfig.getConfigCode()))
			{
				if (thisConfig.getConfigData() != null && !thisConfig.getConfigData().trim().equals(""))
				{
					String[] thisLangText = new String[languageCodes.size()];
					for (int langCount = 0; langCount < thisLangText.length; langCount++)
					{
						// Index 1 of the same array holds the middle header text.
						thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getDefaultPageHeader(thisConfig.getIpOrg(), EMPTY_LEFT_MID_RIGHT)[1];
					}
					sbCsv.append(buildCsvLine("-1","DEFAULTPAGEHEADMID",thisConfig.getIpOrg() + "",thisConfig.getConfigData(),thisLangText));
				}
			} //Right Default Page Header 
			else if ("REPORTSTYLEFMTHDRRIGHT".equals(thisConfig.getConfigCode()))
			{
				if (thisConfig.getConfigData() != null && !thisConfig.getConfigData().trim().equals(""))
				{
					String[] thisLangText = new String[languageCodes.size()];
					for (int langCount = 0; langCount < thisLangText.length; langCount++)
					{
						// Index 2 holds the right header text.
						thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getDefaultPageHeader(thisConfig.getIpOrg(), EMPTY_LEFT_MID_RIGHT)[2];
					}
					sbCsv.append(buildCsvLine("-1","DEFAULTPAGEHEADRIGHT",thisConfig.getIpOrg() + "",thisConfig.getConfigData(),thisLangText));
				}
			} //Left Default Page Footer 
			else if ("REPORTSTYLEFMTFTRLEFT".equals(thisConfig.getConfigCode()))
			{
				if (thisConfig.getConfigData() != null && !thisConfig.getConfigData().trim().equals(""))
				{
					String[] thisLangText = new String[languageCodes.size()];
					for (int langCount = 0; langCount < thisLangText.length; langCount++)
					{
						// Footers follow the same three-part left, middle, right layout through
						// their own cache method, index 0 here.
						thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getDefaultPageFooter(thisConfig.getIpOrg(), EMPTY_LEFT_MID_RIGHT)[0];
					}
					sbCsv.append(buildCsvLine("-1","DEFAULTPAGEFOOTLEFT",thisConfig.getIpOrg() + "",thisConfig.getConfigData(),thisLangText));
				}
			} //Middle Default Page Footer 
			else if ("REPORTSTYLEFMTFTRMID".equals(thisConfig.getConfigCode()))
			{
				if (thisConfig.getConfigData() != null && !thisConfig.getConfigData().trim().equals(""))
				{
					String[] thisLangText = new String[languageCodes.size()];
					for (int langCount = 0; langCount < thisLangText.length; langCount++)
					{
						thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getDefaultPageFooter(thisConfig.getIpOrg(), EMPTY_LEFT_MID_RIGHT)[1];
					}
					sbCsv.append(buildCsvLine("-1","DEFAULTPAGEFOOTMID",thisConfig.getIpOrg() + "",thisConfig.getConfigData(),thisLangText));
				}
			} //Right Default Page Footer 
			else if ("REPORTSTYLEFMTFTRRIGHT".equals(thisConfig.getConfigCode()))
			{
				if (thisConfig.getConfigData() != null && !thisConfig.getConfigData().trim().equals(""))
				{
					String[] thisLangText = new String[languageCodes.size()];
					for (int langCount = 0; langCount < thisLangText.length; langCount++)
					{
						thisLangText[langCount] = languageCaches.get(languageCodes.get(langCount)).getDefaultPageFooter(thisConfig.getIpOrg(), EMPTY_LEFT_MID_RIGHT)[2];
					}
					sbCsv.append(buildCsvLine("-1","DEFAULTPAGEFOOTRIGHT",thisConfig.getIpOrg() + "",thisConfig.getConfigData(),thisLangText));
				}
			}
		}
		// Same byte order mark rule as the other exports, applied to this export's text alone.
		String csv = sbCsv.toString();
		if (csv != null && !Charset.forName("US-ASCII").newEncoder().canEncode(csv))
		{
			csv = '\ufeff' + csv;
		}
		return csv; 
	}	

	/**
	 * This method builds a line of the output csv file
	 * @param String publishUUID UUID of the translated item's owner
	 * @param String textType translation type
	 * @param String keyId id of the thing translated
	 * @param String langText original text
	 * @param String[] languages existing translations, one per language
	 * @return the string of the output line
	 */
	private String buildCsvLine(String publishUUID, String textType, String keyId, String langText, String[] languages)
	{
		// Each call builds exactly one row; the caller appends rows one after another and adds no
		// separator of its own between them.
		StringBuffer sbCsv = new StringBuffer();
		// A null original text becomes "" so the original-text column still has a value; the
		// owner, type and key are passed to toCSVField as they are.
		if (langText == null)
		{
			langText = "";
		}
		// The four fixed columns each pass through UtilString.toCSVField and are joined by commas,
		// in the same order as the first four headings of generateHeadings.
		sbCsv.append(UtilString.toCSVField(publishUUID));
		sbCsv.append(",");
		sbCsv.append(UtilString.toCSVField(textType));
		sbCsv.append(",");
		sbCsv.append(UtilString.toCSVField(keyId));
		sbCsv.append(",");
		sbCsv.append(UtilString.toCSVField(langText));
		sbCsv.append(",");
		// The translations are formatted together by UtilString.toCSVRecord, so their number and
		// order follow the array, which the callers fill in languageCodes order.
		sbCsv.append(UtilString.toCSVRecord(languages));
		return sbCsv.toString();
	}
	
	/**
	 * Builds the csv heading line
	 * @param List<String> languages languages to translate into
	 * @return the header line string
	 */
	public String generateHeadings(List<String> languages) 
	{
		// The four fixed titles match the four fixed columns that buildCsvLine writes, and the
		// language columns follow them in list order.
		StringBuffer headerLine = new StringBuffer();
		headerLine.append("UUID");
		headerLine.append(",");
		headerLine.append("Text Type");
		headerLine.append(",");
		headerLine.append("Key");
		headerLine.append(",");
		headerLine.append("Original Text");
		headerLine.append(",");
		// Counts from 1 so that no comma is written after the last language; for example
		// ["fr","de"] gives "UUID,Text Type,Key,Original Text,fr,de" and then a line feed.
		int langCount = 1;
		for (String language : languages)
		{
			headerLine.append(language);
			// With an empty list the loop never runs, so the line ends with the comma written
			// after "Original Text".
			if (langCount < languages.size())
			{
				headerLine.append(",");
			}
			langCount++;
		}
		// The heading line ends with a line feed so that the first data row starts on a new line.
		headerLine.append("\n");
		return headerLine.toString();
	}	
}
