package com.brinorix.mi.data;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.mi.charting.ChartType;
import com.brinorix.mi.charting.ChartUtil;
import com.brinorix.mi.process.CSVViewProcess;
import com.brinorix.mi.process.MIReportGeneratorProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.util.ChartObject;
import com.brinorix.mi.util.ReportFieldTemplateComparator;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.widgetcanvas.ReportChartWidget;
import com.brinorix.mi.widgetcanvas.WidgetCanvas;
import com.brinorix.mi.widgetcanvas.WidgetItem;
import com.brinorix.process.TextProcess;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Category;

public class ReportWrapperBean implements Serializable
{
	/**
	 * <p>A class for wrapping the complete DW report information into a
	 * single serialisable object.
	 * 
	 * <p>It holds all 3 report beans: ReportHeaderBean, ReportViewBean and
	 * ReportDefinitionBean. Through those, it provides access to all other 
	 * report entities (e.g. via associations).
	 */
	
	// constants ...
	static Category log = Category.getInstance(ReportWrapperBean.class.getName());

	// member vars ...
	private WidgetCanvas widgetCanvas = null;
	private List<AccessLevelBean> privateReportAccessList = null;
	/**
	 * Lazily resolved on first get. Null means not yet resolved.
	 */
	private String alertTitle = null;
	private String alertDesc = null;
	
	// Methods -->
	/**
	 * Gets a chart's category
	 */
	public String getChartCategory(Integer chartId)
	{
		return getChartCategory(chartId, false);
	}
	
	/**
	 * Gets a chart's category
	 */
	public String getChartCategory(Integer chartId, boolean detectAuto)
	{
		String chartType = getChartType(chartId);
		ChartType type = null;
		try
		{
			// A null or unknown chart type string throws here and leaves type null, so the method
			// returns null unless detectAuto resolves it.
			type = ChartType.valueOf(chartType);
		} catch (Exception ex)
		{}
		// Resolution runs only with detectAuto. AUTO is resolved first, so an AUTO chart that
		// becomes TRELLIS is then narrowed to its sub-chart type. Any other type that is not an
		// enum constant yields null.
		if((null==type || (ChartType.TRELLIS == type)) && detectAuto)
		{
			if("AUTO".equals(chartType))
				type = ChartUtil.getAutoChartType(this, chartId);
			
			if(ChartType.TRELLIS == type)
				type = ChartUtil.getAutoSubChartType(this, chartId);
		}
		
		if(null!=type)
			return ChartUtil.getChartCategory(type);
		return null;
	}
	
	/**
	 * Gets a chart's orientation (if applicable)
	 */
	public String getChartOrientation(Integer chartId)
	{
		String chartType = getChartType(chartId);
		
		// determine orientation depending on chart-type
		String orientation = "NONE";
		// Any type not listed, including null, gives "NONE". For example, "PIE" returns "NONE" and
		// "XY" returns "VERTICAL".
		if ("AREA".equals(chartType) || "STACKEDAREA".equals(chartType) || "AREAXY".equals(chartType) ||
			"LAYEREDBAR".equals(chartType) || "CYLINDER".equals(chartType) || "LINE".equals(chartType) ||
			"LINE3D".equals(chartType) || "TIMESERIES".equals(chartType) || "SCATTER".equals(chartType) ||
			"STACKEDVERTICALBAR".equals(chartType) || "STACKEDVERTICALBAR3D".equals(chartType) ||
			"WATERFALL".equals(chartType) || "STEPPED".equals(chartType) || "VERTICALBAR".equals(chartType) ||
			"VERTICALBAR3D".equals(chartType) || "XY".equals(chartType)
		)
			orientation = "VERTICAL";
		else if ("BOXANDWHISKER".equals(chartType) || "STACKEDHORIZONTALBAR".equals(chartType) ||
			"HORIZONTALBAR".equals(chartType) || "HORIZONTALBAR3D".equals(chartType) ||
			"HORIZONTALCYLINDER".equals(chartType) || "LAYEREDHORIZONTALBAR".equals(chartType)
		)
			orientation = "HORIZONTAL";
		
		return orientation;
	}

	/**
	 * @return the widgetCanvas
	 */
	public WidgetCanvas getWidgetCanvas() {
		return widgetCanvas;
	}

	/**
	 * @param widgetCanvas the widgetCanvas to set
	 */
	public void setWidgetCanvas(WidgetCanvas widgetCanvas) {
		this.widgetCanvas = widgetCanvas;
	}

	/**
	 * @return the privateReportAccessList
	 */
	public List<AccessLevelBean> getPrivateReportAccessList() {
		return privateReportAccessList;
	}

	/**
	 * @param privateReportAccessList the privateReportAccessList to set
	 */
	public void setPrivateReportAccessList(
			List<AccessLevelBean> privateReportAccessList) {
		this.privateReportAccessList = privateReportAccessList;
	}
	
	/**
	 * Gets the title for the alert/action manage window
	 */
	public String getAlertListTitle(Locale locale)
	{
		// lazy init
		if(null==alertTitle)
		{
			int resourceId = 0;
			// The override is read as a text resource ID when it parses as an integer, and is used
			// verbatim otherwise. A null, empty or "0" override falls through to the locale
			// resource default.
			String titleOverride = getMappedFormat("TITLE||ALERTTITLE");
			try
			{
				resourceId = Integer.parseInt(titleOverride);
			} catch (Exception ex)
			{
				// we got a non-int value there
				if(!UtilString.isNullOrEmpty(titleOverride))
				{
					alertTitle = titleOverride;
					return alertTitle;
				}
			}
			// A numeric override loads stored text, but it is used only when the text entity was
			// found (non-null text ID). For example, "1234" yields text 1234 if it exists, else
			// the default title.
			if(0!=resourceId)
			{
				TextEntityBean text = new TextEntityBean();
				TextProcess.loadText(text, resourceId);
				if(null!=text.getTextId())
					alertTitle = text.getText();
			}
			if(UtilString.isNullOrEmpty(alertTitle))
				alertTitle = UtilString.getResourceString(locale, "mi.text.conditional.format.list");
		}
		// Once resolved, the title is cached and returned for later calls whatever locale is
		// passed. Only setting it back to null makes it resolve again.
		return alertTitle;
	}
	public void setAlertListTitle(String title)
	{
		alertTitle = title;
	}
	
	/**
	 * Gets the description for the alert/action manage window
	 */
	public String getAlertListDesc()
	{
		// lazy init
		if(null==alertDesc)
		{
			int resourceId = 0;
			String descOverride = getMappedFormat("TITLE||ALERTDESC");
			try
			{
				resourceId = Integer.parseInt(descOverride);
			} catch (Exception ex)
			{
				// we got a non-int value there
				if(!UtilString.isNullOrEmpty(descOverride))
				{
					alertDesc = descOverride;
					return alertDesc;
				}
			}
			if(0!=resourceId)
			{
				TextEntityBean text = new TextEntityBean();
				TextProcess.loadText(text, resourceId);
				if(null!=text.getTextId())
					alertDesc = text.getText();
			}
			// An empty string is stored instead of null so the lookup is not repeated on every
			// call.
			if(UtilString.isNullOrEmpty(alertDesc))
				alertDesc = "";
		}
		return alertDesc;
	}
	public void setAlertListDesc(String desc)
	{
		alertDesc = desc;
	}
	
	/**
	 * Determines whether this report is multi-chart or not, by counting all
	 * charts of the report and checking whether there are 2 or more (report
	 * layers and geo pack layers do not count here).
	 */
	public boolean isMultiChart()
	{
		int numberOfCharts = 0;
		for(ChartObject chart : getReportDefinition().getChartObjects().values())
		{
			if(!isReportLayer(chart.getChart().getChartId()) && !isGeoPackLayer(chart.getChart().getChartId()))
				numberOfCharts++;
		}
		// Report layers and geo pack layers are not counted. For example, three charts with one
		// report layer count as 2, so the report is multi-chart.
		return 1<numberOfCharts;
	}
	
	/**
	 * Determines whether this chart is an AdHoc report layer chart or not.
	 */
	public boolean isReportLayer(Integer forChartId)
	{
		// The layer kind is taken from the chart's SUBCHARTTYPE format code. A chart without that
		// format is never a layer.
		ReportFormatBean chartTypeFormat = getReportFormat("CHART", null, "SUBCHARTTYPE", null, forChartId);
		if((null!=chartTypeFormat) && "reportLayer".equals(chartTypeFormat.getFormatCode()))
			return true;
		return false;
	}
	
	/**
	 * Determines whether this chart is a geo pack layer chart or not.
	 */
	public boolean isGeoPackLayer(Integer forChartId)
	{
		ReportFormatBean chartTypeFormat = getReportFormat("CHART", null, "SUBCHARTTYPE", null, forChartId);
		if((null!=chartTypeFormat) && "packLayer".equals(chartTypeFormat.getFormatCode()))
			return true;
		return false;
	}

	/**
	 * Returns the UUID of the geo pack the given chart is based on (if any).
	 */
	public String getUUIDForPackLayer(Integer forChartId)
	{
		// The pack UUID is stored as the SUBCHARTBASEDON format code of the chart.
		ReportFormatBean packUUIDFormat = getReportFormat("CHART", null, "SUBCHARTBASEDON", null, forChartId);
		if(null!=packUUIDFormat)
			return packUUIDFormat.getFormatCode();
		return null;
	}
	
	/**
	 * Returns the identifier of the google map chart (if any).<br>
	 * <br>
	 * The flag allows to search all charts shown on the widget canvas of a
	 * multi-chart report instead of just the default chart.
	 */
	public Integer getGoogleMapChartId(boolean checkAllChartsInMultiChartMode)
	{
		// The first matching chart in getUsedChartObjects order wins.
		for(ChartObject chart : getUsedChartObjects(checkAllChartsInMultiChartMode))
		{
			if(chart.isGoogleMap())
				return chart.getChart().getChartId();
		}
		return null;
	}
	
	/**
	 * Returns the identifier of the google GIS map chart (if any).
	 */
	public Integer getGoogleGISMapChartId(boolean checkAllChartsInMultiChartMode)
	{
		for(ChartObject chart : getUsedChartObjects(checkAllChartsInMultiChartMode))
		{
			if("GISGMAP".equals(chart.getChart().getChartType()))
				return chart.getChart().getChartId();
		}
		return null;
	}
	
	/**
	 * Returns the identifier of the GIS map chart (if any).<br>
	 * <br>
	 * The flag allows to search all charts shown on the widget canvas of a
	 * multi-chart report instead of just the default chart. Automatic GIS
	 * map charts (i.e. charts that have a geometry field assigned as
	 * dimension, and therefore will become GIS maps in "AUTO" chart type
	 * mode) are considered as well.
	 */
	public Integer getGISMapChartId(boolean checkAllChartsInMultiChartMode)
	{
		for(ChartObject chart : getUsedChartObjects(checkAllChartsInMultiChartMode))
		{
			// An AUTO chart with a geometry dimension counts as a GIS map even though its stored
			// type is not a GIS type.
			if(chart.isGISMap() || isChartAutoGIS(chart.getChart().getChartId()))
				return chart.getChart().getChartId();
		}
		return null;
	}

	/**
	 * Determines whether this chart has the automatic chart type (i.e. "AUTO")
	 * set and has a geometry field on the 
	 * <emp>dimension (trellis column or row)</emp>, so will actually become a
	 * GIS map.
	 * 
	 * @param forChartId - optional, will use the default chart if null.
	 * 					   Only this particular chart is checked.
	 */
	public boolean isChartAutoGIS(Integer forChartId)
	{
		// A null ID falls back to the default chart before the type check.
		if(null==forChartId)
			forChartId = getDefaultChartId();
		
		ChartObject chart = getChart(forChartId);
		String chartType = getChartType(forChartId);
		
		if(!"AUTO".equals(chartType))
			return false;
		
		for(ChartFieldBean chartField : chart.getAllChartFieldsIdMap().values()) // report fields on the chart
		{
			// Chart fields with no matching report field are skipped. Only trellis column and row
			// placements count as dimension here.
			ReportFieldBean reportField = getFields().get(chartField.getFieldId());
			if(null!=reportField)
			{
				if("TRELLISCOLUMN".equals(chartField.getLocation()) || "TRELLISROW".equals(chartField.getLocation())) // as-is that translates to dimension
				{
					if(MIReportProcess.isGeometry(reportField.getConvertedDataType()))
						return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Gets the chart objects used for a report: the default chart only, or,
	 * for a multi-chart report with a widget canvas, all charts shown on the
	 * canvas.
	 * 
	 * @param allChartsForWidget - whether to collect the charts of the
	 * 							   widget canvas in multi-chart mode. 
	 */
	public Collection<ChartObject> getUsedChartObjects(boolean allChartsForWidget)
	{
		Collection<ChartObject> usedCharts = new ArrayList<ChartObject>();
		// The default chart alone is used unless all three hold: the flag is set, the report is
		// multi-chart, and a widget canvas exists. It may still return an empty collection when
		// the default chart is missing.
		if((!allChartsForWidget) || (!isMultiChart()) || (null==getWidgetCanvas()))
		{
			ChartObject defaultChart = getReportDefinition().getChartObjects().get(getDefaultChartId());
			if(null!=defaultChart)
				usedCharts.add(defaultChart);
		}
		else // multi-chart widget
		{
			// Only chart widgets are considered, in canvas order. A chart shown by two widgets is
			// added twice, and widget chart IDs with no chart object are skipped.
			for(WidgetItem widget : getWidgetCanvas().getWidgets())
			{
				if(widget instanceof ReportChartWidget )
				{
					ReportChartWidget chartWidget = (ReportChartWidget
							) widget;
					Integer chartId = chartWidget.getChartId();
					ChartObject chart = getReportDefinition().getChartObjects().get(chartId);
					if(null!=chart)
						usedCharts.add(chart);
				}
			}
		}
		return usedCharts;
	}
	
	/**
	 * Toggles table display for the reporting canvas, switching the report
	 * template between chart only and report and chart.
	 */
	public void toggleTableDisplay()
	{
		// Any template other than "CHART", for example "REPORT", is switched to "CHART". Only
		// "CHART" becomes "REPORTANDCHART".
		if("CHART".equals(getReportHeader().getReportTemplateCode()))
			getReportHeader().setReportTemplateCode("REPORTANDCHART");
		else
			getReportHeader().setReportTemplateCode("CHART");
	}
	
	/**
	 * <p>Determines whether this report relates to draft-status.
	 * 
	 * @return True, if the report status is draft.
	 */
	public boolean isDraftStatus()
	{
		if("DRAFT".equals(getReportHeader().getReportStatusCode()))
			return true;
		return false;
	}
	
	/**
	 * <p>Determines which fields are available for calculation purposes
	 * (adhoc calculations as well as calculated fields).
	 * 
	 * <p>First entry per group is always a label (indicated by isGroupLabel
	 * on map) with disabled set to true, the others are suitable calculation
	 * values. Geo pack related fields are left out.
	 * 
	 * <p>fieldSection separates the report fields from the view fields and
	 * calculated fields.
	 */
	public List<Map<String, Object>> getFieldsAvailableForCalculatedField(Integer excludeFieldTemplateId, SessionBean session)
	{
		List<Map<String, Object>> fields = new ArrayList<Map<String, Object>>();
		// groupKey rises by one after every emitted label group, so each group label and its
		// fields share one number. For example, with a master query and one append query holding
		// fields, the table-fields header is group 0, the master query is group 1 and the append
		// query is group 2.
		Integer groupKey = 0;
		// sectionKey is 0 for the report (table) fields and becomes 1 for view and calc fields
		// only when append sub-queries exist. Without them, view fields also use section 0.
		Integer sectionKey = 0;
		TranslationCache translationCache = TranslationCache.getInstance(session);
		
		// fields of append sub-queries
		if(hasAppendSubQueries())
		{
			String title = null;
			ReportWrapperBean report = null;
			Map<Integer, List<ReportFieldBean>> fieldsPerAppendReport = new HashMap<Integer, List<ReportFieldBean>>();
			List<ReportFieldBean> fieldsList = null;
			
			// add all available fields to our report per append query ID (master query fields go under the report's own ID)
			for(ReportFieldBean field : getFields().values())
			{
				// validate condition, and consider restriction as well
				ReportFieldTemplateBean template = getTemplateForField(field.getFieldId());
				// A restricted template is offered only when the session has column access to its
				// view. A field without a template is always skipped.
				if((null!=template) && (!"RESTRICTED".equals(template.getAccessCode()) || session.hasRVColAccess(template.getViewId())))
				{
					// add the field per report
					Integer appendReportId = getAppendChildReportId(field.getFieldId());
					// Fields not tied to an append child query are bucketed under this report's
					// own ID, which is emitted first as the master query.
					if(null==appendReportId)
						appendReportId = getReportId();
					fieldsList = fieldsPerAppendReport.get(appendReportId);
					if(null==fieldsList)
					{
						fieldsList = new ArrayList<ReportFieldBean>();
						fieldsPerAppendReport.put(appendReportId, fieldsList);
					}
					fieldsList.add(field);
				}
			}
			
			// add all fields to our available fields collection, and do so per append query
			List<Integer> reportIDs = new ArrayList<Integer>();
			reportIDs.add(getReportId()); // master query first
			for(ReportAssociateBean assoc : getSubQueryList())
				reportIDs.add(assoc.getChildReportId());
			
			// we also categorise our fields here, starting with the section-header.
			Map<String, Object> map = null;

			map = new HashMap<String, Object>();
			title = " - "+((String)(UtilString.getResourceString("mi.text.table.fields")))+" - ";
			map.put("disabled", true);
			map.put("isGroupLabel", true);
			map.put("fieldName", title);
			map.put("fieldCategoryGroup", groupKey);
			map.put("fieldSection",sectionKey);
			fields.add(map);
			groupKey++;
			map = null;
			// Only IDs in reportIDs are emitted, in that order. A bucket whose ID is neither this
			// report nor a listed sub-query child is never output, and an empty bucket gets no
			// label and no groupKey step.
			for(Integer appendReportID : reportIDs)
			{
				fieldsList = fieldsPerAppendReport.get(appendReportID);
				if((null!=fieldsList) && (fieldsList.size() != 0))
				{
					// first per query, we add a label with the name of the query
					if(appendReportID.equals(getReportId()))
					{
						title = UtilString.getResourceString("mi.text.master.query");
						report = this;
					}
					else
					{
						// The child report is expected in the related-reports map. Its name comes
						// from the translation cache using its publish UUID and stored name.
						report = getRelatedReports().get(appendReportID);
						title = translationCache.getReportName(report.getReportHeader().getPublishUUID(), report.getReportHeader().getReportName());
					}
					map = new HashMap<String, Object>();
					map.put("disabled", true);
					title = " - "+title+" - ";
					map.put("fieldName", title);
					map.put("isGroupLabel", true);
					map.put("fieldCategoryGroup", groupKey);
					map.put("fieldSection", sectionKey);
					fields.add(map);
					
					// then for all it's fields, we do the following
					for(ReportFieldBean field : fieldsList)
					{
						// validate condition, and do it only if not geo-pack related (i.e. without field relation)
						ReportFieldTemplateBean template = getTemplateForField(field.getFieldId());
						
						// simple calculated fields of the master query are left out
						if((null!=template) && (template.getGeoPackFieldRelationshipUUID()==null) &&
						   ((!"CALCFIELDSIMPLE".equals(template.getRefRltshpTypeCode())) || (!report.equals(this))) &&
						   ((null==template.getRefRltshpTypeCode()) || (template.getRefRltshpTypeCode().trim().length()==0) || 
							("FIELDPARAMETER".equals(template.getRefRltshpTypeCode())) ||
							("CALCFIELD".equals(template.getRefRltshpTypeCode())) ||
							("CALCFIELDSIMPLE".equals(template.getRefRltshpTypeCode())) ||
							("CUSTOMFUNCTION".equals(template.getRefRltshpTypeCode())) ||
						    ("SQL".equals(template.getRefRltshpTypeCode())) ||
						    ("MDXFIELD".equals(template.getRefRltshpTypeCode())) ||
						    (CSVViewProcess.isConversionField(template))
									
						)
						)
						{
							String name = translationCache.getReportFieldName(getReportHeader().getPublishUUID(), field, template, getReportView().getPublishUUID());
							map = new HashMap<String, Object>();
							map.put("fieldId", field.getFieldId());
							map.put("fieldName", name);
							map.put("nativeType", field.getConvertedDataType());
							map.put("type", "FIELDID");
							map.put("fieldTypeCode", field.getFieldTypeCode());
							map.put("fieldCategoryGroup", groupKey);
							map.put("fieldSection", sectionKey);
							fields.add(map);
						}
						map = null;
					}
					groupKey++;
				}
			}
			sectionKey++;
		}
		
		// view fields are not offered for stored procedures, drag&drop SQL, free-hand MDX and third party sources
		if(!isStoredProcedure() && !isDragDropSql() && !isFreehandMDX() && !isThirdParty())
		{
			// group per category
			Map<String, List<ReportFieldTemplateBean>> fieldGroups = new HashMap<String, List<ReportFieldTemplateBean>>();
			List<ReportFieldTemplateBean> fieldList = null;
			List<ReportFieldTemplateBean> calcFields = new ArrayList<ReportFieldTemplateBean>();
			Map<String, Object> map = null;
			
			for(ReportFieldTemplateBean fieldTemplate : getReportFieldTemplates().values())
			{
				// validate condition
				if (((null == fieldTemplate.getGeoPackFieldRelationshipUUID()) && ((null == excludeFieldTemplateId) || (!fieldTemplate.getFieldTemplateId().equals(excludeFieldTemplateId))))
						&& (!"RESTRICTED".equals(fieldTemplate.getAccessCode()) || session.hasRVColAccess(fieldTemplate.getViewId())) )
				{
					// Calculated fields without a group code go to a separate trailing list, and
					// only for non-OLAP sources. A calculated field with a group code takes the
					// else branch and must pass the calculation-permitted checks.
					if((null==fieldTemplate.getGroupCode()) && (fieldTemplate.isCalculatedField()))
					{
						if(!isOlapSource())
						{
							// A simple calc field is kept only when the scan finds no FIELDID
							// references, i.e. it is built from view fields alone.
							if(!"CALCFIELDSIMPLE".equals(fieldTemplate.getRefRltshpTypeCode()) || MIReportGeneratorProcess.scanCalcField(fieldTemplate, "FIELDID").size()<=0) // simple calc-fields referencing report fields are left out
								calcFields.add(fieldTemplate);
						}
					}
					else if(fieldTemplate.getCalculationPermitted()!=null && fieldTemplate.getCalculationPermitted() && 
							((null==fieldTemplate.getRefRltshpTypeCode()) || (fieldTemplate.getRefRltshpTypeCode().trim().length()==0) || 
							("FIELDPARAMETER".equals(fieldTemplate.getRefRltshpTypeCode())) ||
							("CALCFIELD".equals(fieldTemplate.getRefRltshpTypeCode())) ||
							("CUSTOMFUNCTION".equals(fieldTemplate.getRefRltshpTypeCode())) ||
						    ("SQL".equals(fieldTemplate.getRefRltshpTypeCode())) ||
						    (CSVViewProcess.isConversionField(fieldTemplate))
							)
						)
					{
						fieldList = fieldGroups.get(fieldTemplate.getGroupCode());
						if(null==fieldList)
						{
							fieldList = new ArrayList<ReportFieldTemplateBean>();
							fieldGroups.put(fieldTemplate.getGroupCode(), fieldList);
						}
						fieldList.add(fieldTemplate);
					}
				}
			}
			
			// will need organisation cache
			OrgCache orgCache = null;
			try
			{
				orgCache = OrgCache.getInstance();
			} catch (Exception ex)
			{
				log.error("Error: "+ex, ex);
				return null;
			}
			// If the organisation cache cannot be obtained, the whole method returns null rather
			// than a partial list, even when append-query fields were already collected, so
			// callers must handle a null result.
			List<RefCodeUtilBean> refCodes = orgCache.getOrgRefCodes(getSource().getIpOrg(), "FIELDCATEGORY");
			ReportFieldTemplateComparator comparator = new ReportFieldTemplateComparator();
			String fieldCategoryDesc = null;
			
			// with append sub-queries we need to create a label for the view fields (like for the fields above)
			if(hasAppendSubQueries())
			{
				map = new HashMap<String, Object>();
				map.put("disabled", true);
				fieldCategoryDesc = (String)UtilString.getResourceString("mi.text.view.field");
				fieldCategoryDesc = " - "+fieldCategoryDesc+" - ";
				map.put("fieldName", fieldCategoryDesc);
				map.put("isGroupLabel", true);
				map.put("fieldCategoryGroup", groupKey);
				map.put("fieldSection", sectionKey);
				fields.add(map);
				map = null;
				groupKey++;
			}
			
			// now we add all the fields in each group in the order of the field categories,
			// with field names translated via the translation cache
			String fieldName;
			// Output order follows the ref code order, and only groups whose code matches a ref
			// code value2 are emitted. Templates with a group code that has no matching ref code,
			// and templates with a null group code, never appear.
			for(RefCodeUtilBean refCode : refCodes)
			{
				fieldList = fieldGroups.get(refCode.getValue2());
				if((null!=fieldList) && (fieldList.size() != 0))
				{
					// Fields within a category are sorted by the comparator. The calc-field list
					// below is left in the template map's iteration order.
					Collections.sort(fieldList, comparator);
					// The translated category name is keyed on value2, and value5 is parsed as an
					// integer, so a non-numeric value5 on a field category ref code throws here.
					fieldCategoryDesc = translationCache.getFieldCategoryCode(refCode.getValue2(), Integer.valueOf(refCode.getValue5()), refCode.getValue3());
					
					map = new HashMap<String, Object>();
					map.put("fieldName", " - "+fieldCategoryDesc+" - ");
					map.put("disabled", true);
					map.put("fieldCategoryGroup", groupKey);
					map.put("isGroupLabel", true);
					map.put("fieldSection", sectionKey);
					fields.add(map);
					
					for(ReportFieldTemplateBean fieldTemplate : fieldList)
					{
						fieldName = translationCache.getViewFieldName(getReportView().getPublishUUID(), fieldTemplate.getFieldTemplateId(), fieldTemplate.getShortDescription());

						map = new HashMap<String, Object>();
						map.put("fieldTemplateId", fieldTemplate.getFieldTemplateId());
						map.put("fieldName", fieldName);
						map.put("nativeType", fieldTemplate.getConvertedDataType());
						map.put("type", "FIELD");
						map.put("fieldTypeCode", fieldTemplate.getFieldTypeCode());
						map.put("fieldCategoryGroup", groupKey);
						map.put("fieldSection", sectionKey);
						fields.add(map);
					}
					groupKey++;
				}
			}
			
			// The calc-field label is the last group, so groupKey is not advanced after it.
			if(calcFields.size() > 0)
			{
				// add label for calc fields
				map = new HashMap<String, Object>();
				fieldCategoryDesc = (String)UtilString.getResourceString("mi.text.calcfields");
				map.put("fieldName", " - "+fieldCategoryDesc+" - ");
				map.put("disabled", true);
				map.put("isGroupLabel", true);
				map.put("fieldCategoryGroup", groupKey);
				map.put("fieldSection", sectionKey);
				fields.add(map);
				
				for(ReportFieldTemplateBean fieldTemplate : calcFields)
				{
					fieldName = translationCache.getViewFieldName(getReportView().getPublishUUID(), fieldTemplate.getFieldTemplateId(), fieldTemplate.getShortDescription());

					map = new HashMap<String, Object>();
					map.put("fieldTemplateId", fieldTemplate.getFieldTemplateId());
					map.put("fieldName", fieldName);
					map.put("nativeType", fieldTemplate.getConvertedDataType());
					map.put("type", "FIELD");
					map.put("fieldTypeCode", fieldTemplate.getFieldTypeCode());
					map.put("fieldCategoryGroup", groupKey);
					map.put("fieldSection", sectionKey);
					fields.add(map);
				}
			}
		}
		return fields;
	}
}
