/*
 * Builds the navigation and selection data that a web service returns with a rendered report:
 * breadcrumb trails for drill-down, drill-through and drill-anywhere paths, chart series pickers
 * with optional sparkline thumbnails, time-aggregation options, section tabs, page ranges, time
 * sliders and sortable columns. Every public method reads the current report from the
 * ReportContext, and most links come from RenderOptions.getLinkURL given a command word and its
 * arguments. Chart-scoped lists first resolve chart IDs through getReportChartIds and then
 * concatenate the per-chart results in that order. The class keeps no state besides its logger,
 * and every public list method returns a new list that is empty rather than null when nothing
 * applies.
 */
package com.brinorix.mi.util;

import com.brinorix.mi.charting.ChartUtil;
import com.brinorix.mi.charting.DateSliderInfo;
import com.brinorix.mi.charting.GranularDatasetCreator;
import com.brinorix.mi.charting.SeriesSelectionPreviewGenerator;
import com.brinorix.mi.custom.format.NumericFormatter;
import com.brinorix.mi.data.ChartFieldBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportSeriesSelection;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.SeriesSelectionInfo;
import com.brinorix.mi.data.TimeUnit;
import com.brinorix.mi.models.report.ReportAggregationSelectionViewModel;
import com.brinorix.mi.web.service.BreadCrumb;
import com.brinorix.mi.web.service.ReportPageSelection;
import com.brinorix.mi.web.service.ReportTabSelection;
import com.brinorix.mi.web.service.SeriesSelection;
import com.brinorix.mi.web.service.SortableTableColumn;
import com.brinorix.mi.web.service.TimeAggregationSelection;
import com.brinorix.mi.web.service.TimeSliderSelection;
import com.brinorix.mi.widgetcanvas.ReportChartWidget;
import com.brinorix.mi.widgetcanvas.WidgetCanvas;
import com.brinorix.mi.widgetcanvas.WidgetCanvasUtils;
import com.brinorix.mi.widgetcanvas.WidgetItem;
import com.brinorix.report.ReportContext;
import com.brinorix.report.render.options.RenderOptions;
import com.brinorix.report.render.options.ReportSizeInfo;
import com.brinorix.report.result.ReportDataValue;
import com.brinorix.report.result.ReportResultSet;
import com.brinorix.report.result.ReportResultSetSection;
import com.brinorix.report.result.ResultUtil;
import com.brinorix.report.result.SimpleValueMatcher;
import com.brinorix.util.Const;
import com.brinorix.util.UtilString;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

public class WebServiceReportUtil {
	/**
	 * Used only to log failures while encoding sparkline thumbnails as PNG.
	 */
	private static final Logger logger = Logger.getLogger(WebServiceReportUtil.class.getName());


	/**
	 * Concatenates the three trails in a fixed order: drill-down, then drill-through, then
	 * drill-anywhere. Drill-down and drill-anywhere each return empty unless the header's drill
	 * code matches their own, so at most one of them contributes, while drill-through depends only
	 * on the parent chain.
	 */
	public static List<BreadCrumb> getReportBreadcrumbs(ReportContext rc, RenderOptions ro) {
		List<BreadCrumb> result = new ArrayList<>();
		result.addAll(getReportDrillDownBreadcrumbs(rc, ro));
		result.addAll(getReportDrillThroughBreadcrumbs(rc, ro));
		result.addAll(getReportDrillAnywhereBreadcrumbs(rc, ro));
		return result;
	}

	/**
	 * For each field whose template has a child template and whose own template ID is a key in the
	 * drill-down map, emits a root crumb with order 0, then one crumb per level walked down the
	 * child chain while each child is also drilled. Orders restart at 0 for each such field.
	 */
	public static List<BreadCrumb> getReportDrillDownBreadcrumbs(ReportContext rc, RenderOptions ro) {
		List<BreadCrumb> result = new ArrayList<>();

		ReportWrapperBean reportWrapperBean = rc.getReport();

		if(!"DRILLDOWN".equals(reportWrapperBean.getReportHeader().getDrillCode())) {
			return result;
		}

		if(reportWrapperBean.getDrillDownMap().isEmpty()) {
			return result;
		}

		TranslationCache translationCache = TranslationCache.getInstance(rc.getLanguageInfo());
		String reportPublishUUID = reportWrapperBean.getReportHeader().getPublishUUID();
		String viewPublishUUID = reportWrapperBean.getReportView().getPublishUUID();

		ReportFieldTemplateBean rootRFT = null;
		ReportFieldBean rootRF = null;
		ReportFieldBean f = null;

		// Shared by the formatters built for levels below the first, which have no report-field
		// formatter of their own.
		ReportLevelFilterContext filterContext = new ReportLevelFilterContext(reportWrapperBean);
		for(ReportFieldBean rfmb : reportWrapperBean.getFields().values()) {
			int level = 0;
			ReportFieldTemplateBean rftb = reportWrapperBean.getTemplateForField(rfmb.getFieldId());
			// Skips fields with no child template, whether null or the Const.ZERO marker, and
			// fields whose template is not currently drilled.
			if(rftb.getChildFieldTemplateId() == null)
				continue;
			if(Const.ZERO.equals(rftb.getChildFieldTemplateId()))
				continue;
			if(!reportWrapperBean.getDrillDownMap().containsKey(rftb.getFieldTemplateId()))
				continue;

			BreadCrumb bc2 = new BreadCrumb();
			bc2.setReportId(reportWrapperBean.getReportHeader().getReportId());
			bc2.setEntityId(rfmb.getFieldId());
			bc2.setFieldTemplateId(rfmb.getFieldTemplateId());
			bc2.setOrderId(0);
			bc2.setTypeCode("DRILLDOWN");
			// The root crumb has no description or value; its link is a DRILLUP to the field's own
			// template.
			bc2.setHyperLink(ro.getLinkURL(new String[]{"DRILLUP",rftb.getFieldTemplateId().toString()} ));
			result.add(bc2);
			// Each pass describes rftb, whose drilled value is keyed by its own ID, but records
			// the child's template ID on the crumb; level is pre-incremented, so the first pass
			// yields order 1.
			do {
				BreadCrumb bc = new BreadCrumb();
				bc.setReportId(reportWrapperBean.getReportHeader().getReportId());
				bc.setEntityId(rfmb.getFieldId());
				bc.setFieldTemplateId(rftb.getChildFieldTemplateId());
				bc.setOrderId(++level);
				bc.setTypeCode("DRILLDOWN");
				// A link is set only when the child is drilled too, so the deepest crumb of a
				// chain has no link.
				if(rftb.getChildFieldTemplateId() != null 
						&& reportWrapperBean.getDrillDownMap().containsKey(rftb.getChildFieldTemplateId())) {
					bc.setHyperLink(ro.getLinkURL(new String[]{"DRILLUP",rftb.getChildFieldTemplateId().toString()} ));
				}

				// The first level uses the report-specific field name (report field plus
				// template); deeper levels use the view-level name of the template.
				if(level == 1){
					String drillUpFieldName = translationCache.getReportFieldName(reportPublishUUID, rfmb, rftb, viewPublishUUID);
					bc.setEntityDescription(UtilString.makeHtmlSafe(drillUpFieldName));
				}
				else {
					bc.setEntityDescription(UtilString.makeHtmlSafe(
							translationCache.getViewFieldName(reportWrapperBean.getReportView().getPublishUUID(), rftb.getFieldTemplateId(), rftb.getShortDescription())));
				}

				DataFormatter dataFormatter;
				// The first level reuses the context's formatter for the report field; deeper
				// levels get a new DataFormatter built from the template alone.
				if (level == 1){
					dataFormatter = rc.getFormatter(rfmb.getFieldId());
				}else{
					dataFormatter = new DataFormatter(filterContext, rftb, null, false, null, rc.getIpClientOrg());
				}

				// Map values are either a String[] whose element 1 holds the value, or a plain
				// String.
				if(reportWrapperBean.getDrillDownMap().get(rftb.getFieldTemplateId()) instanceof String[]){
					String[] ddValues = (String[]) reportWrapperBean.getDrillDownMap().get(rftb.getFieldTemplateId());
					bc.setEntityValue(dataFormatter.formatStringValue(ddValues[1], 2));
				}else{
					bc.setEntityValue(dataFormatter.formatStringValue((String) reportWrapperBean.getDrillDownMap().get(rftb.getFieldTemplateId()), 2));
				}
				result.add(bc);

			
				// Worked chain A→B→C with A and B drilled: root crumb links to A; level 1
				// describes A and links to B; level 2 describes B, and since C is not in the map
				// it gets no link and rftb becomes null, ending the loop. The continue jumps to
				// the while test, which keeps looping while the looked-up child template is
				// non-null.
				if((rftb.getChildFieldTemplateId() == null) || (!reportWrapperBean.getDrillDownMap().containsKey(rftb.getChildFieldTemplateId()))) {
					rftb = null;
				} else {
					rftb = reportWrapperBean.getReportFieldTemplates().get(rftb.getChildFieldTemplateId());
					continue;
				}
				if(rftb == null)
					break;
			} while(rftb != null);
		}
		return result;
	}
	

	/**
	 * Ancestors are inserted at index 0 while walking getParent, so the list runs from the root to
	 * the immediate parent. Each ancestor gets a RESETDRILLTHROUGH link and order i, and the
	 * current report is appended without a link. Example: grandparent G and parent P give G order
	 * 0, P order 1, and the current report order 2.
	 */
	public static List<BreadCrumb> getReportDrillThroughBreadcrumbs(ReportContext rc, RenderOptions ro) {
		List<BreadCrumb> result = new ArrayList<>();

		ReportWrapperBean reportWrapperBean = rc.getReport();

		TranslationCache translationCache = TranslationCache.getInstance(rc.getLanguageInfo());

		int level=0;
		ReportWrapperBean rwb = reportWrapperBean.getParent();
		ArrayList<ReportWrapperBean> allParents = new ArrayList<ReportWrapperBean>();
		while(rwb != null){
			allParents.add(0, rwb);
			rwb = rwb.getParent();
		}

		for(int i = 0; i < allParents.size(); ++i){
			rwb = allParents.get(i);
			BreadCrumb bc2 = new BreadCrumb();
			bc2.setTypeCode("DRILLTHROUGH");
			// ReportId is always the current report; EntityId identifies the ancestor the crumb
			// stands for.
			bc2.setReportId(reportWrapperBean.getReportHeader().getReportId());
			bc2.setEntityId(rwb.getReportHeader().getReportId());
			bc2.setOrderId(i);
			bc2.setHyperLink(ro.getLinkURL(new String[]{"RESETDRILLTHROUGH",rwb.getReportId().toString()} ));
			bc2.setEntityDescription(translationCache.getReportName(rwb.getReportHeader().getPublishUUID(), rwb.getReportHeader().getReportName()));
			result.add(bc2);
			level = i + 1;
		}
		// Added only when a parent exists, so a report reached without drill-through produces an
		// empty trail.
		if(reportWrapperBean.getParent() != null){
			// Add the current one
			BreadCrumb bc2 = new BreadCrumb();
			bc2.setTypeCode("DRILLTHROUGH");
			bc2.setReportId(reportWrapperBean.getReportHeader().getReportId());
			bc2.setEntityId(reportWrapperBean.getReportHeader().getReportId());
			bc2.setOrderId(level); //one step further
			bc2.setHyperLink(null);
			bc2.setEntityDescription(translationCache.getReportName(reportWrapperBean.getReportHeader().getPublishUUID(), reportWrapperBean.getReportHeader().getReportName()));
			result.add(bc2);
		}
		return result;
	}

	/**
	 * Walks the linked DrillAnywhereObject chain from the report, preceded by a leading crumb with
	 * order -1 that has no entity or description and links CHANGEDRILL with argument -1.
	 */
	public static List<BreadCrumb> getReportDrillAnywhereBreadcrumbs(ReportContext rc, RenderOptions ro) {
		List<BreadCrumb> result = new ArrayList<>();

		ReportWrapperBean reportWrapperBean = rc.getReport();


		if(!"DRILLANYWHERE".equals(reportWrapperBean.getReportHeader().getDrillCode()))
			return result;
		TranslationCache translationCache = TranslationCache.getInstance(rc.getLanguageInfo());


		DrillAnywhereObject rootDrillAnywhereObject = reportWrapperBean.getDrillAnywhereObject();
		if(null == rootDrillAnywhereObject)
			return result;

		BreadCrumb bc = new BreadCrumb();
		bc.setTypeCode("DRILLANYWHERE");
		bc.setReportId(reportWrapperBean.getReportId());

		String hyperlink = ro.getLinkURL(new String[]{"CHANGEDRILL",(-1)+""} );
		bc.setHyperLink(hyperlink);
		bc.setOrderId(-1);
		result.add(bc);

		ReportLevelFilterContext filterContext = new ReportLevelFilterContext(reportWrapperBean);

		// idx counts links issued: each non-final object links CHANGEDRILL with the current idx
		// and then increments it, and the order is set afterwards. With three objects the links
		// are 0, 1 and none, and the orders are 1, 2 and 2.
		int idx = 0;
		while(rootDrillAnywhereObject != null){
			bc = new BreadCrumb();
			bc.setTypeCode("DRILLANYWHERE");
			bc.setReportId(reportWrapperBean.getReportId());
			bc.setEntityId(rootDrillAnywhereObject.getFieldTemplateId());

			if(rootDrillAnywhereObject.getNextDrillAnywhere() == null)
				bc.setHyperLink(null);
			else
				bc.setHyperLink(ro.getLinkURL(new String[]{"CHANGEDRILL",(idx++)+""} ));

			ReportFieldTemplateBean filteredFieldTemplate = reportWrapperBean.findFieldTemplateById(rootDrillAnywhereObject.getFieldTemplateId());
			String fieldTemplateS = filteredFieldTemplate.getShortDescription();
			bc.setEntityDescription(translationCache.getViewFieldName(reportWrapperBean.getReportView().getPublishUUID(), filteredFieldTemplate.getFieldTemplateId(), fieldTemplateS));
			// build a formatter for the field template
			DataFormatter dataFormatter = new DataFormatter(filterContext, filteredFieldTemplate, null, false, null, rc.getIpClientOrg());
			// The stored drill value is a string converted to the template's data type; when
			// conversion yields null, the raw string is formatted instead.
			Object val = UtilString.convertToObject(rootDrillAnywhereObject.getDrillFieldValue(), filteredFieldTemplate.getDataTypeCode());
			if (val==null) {
				val = rootDrillAnywhereObject.getDrillFieldValue();
			}
			bc.setEntityValue(dataFormatter.formatValue(val, 2));
			bc.setOrderId(idx);
			result.add(bc);

			rootDrillAnywhereObject = rootDrillAnywhereObject.getNextDrillAnywhere();
		}

		return result;
	}

	/**
	 * Concatenates the series selections of every resolved chart, in chart-ID order.
	 */
	public static List<SeriesSelection> getReportSeriesSelection(ReportContext rc, RenderOptions ro) {
		List<SeriesSelection> result = new ArrayList<>();
		for (Integer id : getReportChartIds(rc, ro)) {
			result.addAll(getChartSeriesSelection(rc, ro, id));
		}
		return result;
	}

	/**
	 * Returns the list of chart IDs based on context and option settings.
	 * 
	 * <p>
	 * IMPORTANT: Always use this method to get the chart IDs as it will
	 * ensure that we are consistent in scanning for chart IDs.
	 * </p>
	 * 
	 * @param rc - The report context.
	 * @param ro - The render options.
	 * @return The chart IDs of the report.
	 */
	private static List<Integer> getReportChartIds(ReportContext rc, RenderOptions ro) {
		List<Integer> result = new ArrayList<>();
		ReportWrapperBean report = rc.getReport();

		// A chart ID in the render options takes priority. The widget canvas is consulted only
		// when there is none and the canvas is enabled; then chart widgets contribute their IDs in
		// widget order, and a null canvas yields an empty list. Otherwise the list holds the
		// single override or the report's default chart ID.
		Integer chartIdOverride = ro.getChartId(); //get the chart ID from renderer options as a double layer override
		if (chartIdOverride == null && WidgetCanvasUtils.isReportWidgetCanvasEnabledForReport(report)) {
			WidgetCanvas wc = report.getWidgetCanvas();
			
			if (wc != null) {
				for (WidgetItem w : wc.getWidgets()) {
					if (w.getType() == WidgetItem.WidgetType.CHART) {
						result.add(((ReportChartWidget) w).getChartId());
					}
				}
			}
		} else {
			Integer id = chartIdOverride;
			if (id == null) id = rc.getReport().getDefaultChartId();
			result.add(id);
		}
		
		return result;
	}
	
	/**
	 * Returns one SeriesSelection per visible series option of the chart, or an empty list when
	 * there is no selection info, no visible options, or a selection type without a link command.
	 */
	public static List<SeriesSelection> getChartSeriesSelection(ReportContext context, RenderOptions ro, Integer chartId) {
		List<SeriesSelection> result = new ArrayList<>();
		ReportWrapperBean reportWrapperBean = context.getReport();

		SeriesSelectionInfo seriesSelectionInfo = ReportSeriesSelection.getSeriesSelectionInfo(reportWrapperBean, chartId);
		if(seriesSelectionInfo == null || seriesSelectionInfo.getVisibleOptions() == null)
			return result;

		String hrefCmd = null;
		boolean hasSparklines = false;
		// Each selection type maps to a link command. TOPPANEL and LEFTPANEL also turn on
		// sparklines, and any type not listed leaves hrefCmd null.
		switch (seriesSelectionInfo.getType()){
		case MULTIPLE:
			hrefCmd = "MULTISELECTED";
			break;
		case SINGLECAT:
			hrefCmd = "CATEGORYCHARTMETRIC";
			break;
		case TOPPANEL:
		case LEFTPANEL:
			hrefCmd = "CATEGORYCHARTMETRIC";
			hasSparklines = true;
			break;
		case SINGLEPIE:
			hrefCmd = "CHARTMETRIC";
			break;

		}
		
		if(null==hrefCmd) return result;
		
		TranslationCache translationCache = TranslationCache.getInstance(context.getLanguageInfo());

		String rcPublishUUID = reportWrapperBean.getReportHeader().getPublishUUID();
		String rvPublishUUID = reportWrapperBean.getReportView().getPublishUUID();

		GranularDatasetCreator[] seriesDatasets = null;
		DecimalFormat[] dfs = null;
		// Both arrays are built once per chart and indexed by visible-option position j, so they
		// line up with the loop below.
		if (hasSparklines) {
			seriesDatasets = createSeriesDatasetCreators(context, seriesSelectionInfo, chartId);
			dfs = createSeriesDecimalFormats(context, seriesSelectionInfo);
		}
		
		int seriesPosition=1;
		for(int j = 0; j < seriesSelectionInfo.getVisibleOptions().size(); ++j){
			SeriesSelectionInfo.SeriesOption seriesOption = seriesSelectionInfo.getVisibleOptions().get(j);
			SeriesSelection selection = new SeriesSelection();
			selection.setFieldId(seriesOption.getRfb().getFieldId());
			selection.setReportId(seriesOption.getRfb().getReportId());
			selection.setSelected(seriesOption.isSelected());
			selection.setTypeCode(seriesSelectionInfo.getType().name());

			ReportFieldTemplateBean filteredFieldTemplate = reportWrapperBean.getTemplateForField(seriesOption.getRfb().getFieldId());
			String description =  translationCache.getReportFieldName(rcPublishUUID, seriesOption.getRfb(), filteredFieldTemplate, rvPublishUUID);
			selection.setDescription(description);

			// For MULTIPLE, the command is chosen per option from its current selected state,
			// replacing the value set by the switch.
			if(SeriesSelectionInfo.SeriesSelectionType.MULTIPLE == seriesSelectionInfo.getType()){
				hrefCmd = seriesOption.isSelected() ? "MULTISELECTED" : "MULTINOTSELECTED";
			}
			// The link carries the command and the option's field ID.
			String hyperlink = ro.getLinkURL(new String[]{hrefCmd, seriesOption.getRfb().getFieldId().toString()});

			selection.setHyperlink(hyperlink);
			
			// Set the sparklines if available 
			ReportFormatBean trendReverse = reportWrapperBean.getReportFormat(
					"CHART", null, "SERIESTREND" + (j + 1), null, chartId);
			// The per-series format key SERIESTREND uses a 1-based index. A format code of DOWN
			// means falling values count as improvement; a missing format or code means rising
			// values do.
			boolean improved_upIsGood = trendReverse == null || trendReverse.getFormatCode() == null ? true : !trendReverse.getFormatCode().equals("DOWN");
			// createSeriesDatasetCreators may return null, and the index check guards against a
			// shorter array.
			if (hasSparklines && seriesDatasets != null && j < seriesDatasets.length) {
				GranularDatasetCreator currentCreator = seriesDatasets[j];
				if (null != currentCreator && currentCreator.getValArray().length > 0) {
					// set thumbnail
					BufferedImage th = SeriesSelectionPreviewGenerator.generateSparklines(currentCreator,600, 200, 
							new Color(0x00, 0x00, 0x00, 0), null);
					// The sparkline is rendered at 600x200 on a fully transparent background and
					// stored as PNG bytes. On an IOException the error is logged and the selection
					// has no thumbnail, though the trend and totals below are still set.
					if (null != th) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						try {
							ImageIO.write(th, "png", baos);
							baos.flush();
							byte[] bytes = baos.toByteArray();
							if (null != bytes)
								selection.setSeriesThumb(bytes);
						} catch (IOException e) {
							logger.error(e, e);
						}
					}
					
					// get trend and set styles
					switch (SeriesSelectionPreviewGenerator.getTrend(currentCreator,improved_upIsGood)) {
					// Goals reached map to BLUE, no change to ORANGE, and failed goals to RED; any
					// other outcome leaves the trend code unset.
					case DesiredUpReached:
					case DesiredDownReached:
						selection.setTrendCode("BLUE");
						break;
					case NoChange:
						selection.setTrendCode("ORANGE");
						break;
					case DesiredUpFailed:
					case DesiredDownFailed:
						selection.setTrendCode("RED");
						break;
					default:
						break;
					}
					
					// now set total and percent change
					Double totalVal = SeriesSelectionPreviewGenerator.computeTotalValue(currentCreator);
					// Uses the field's DecimalFormat when one exists for this index, otherwise
					// Double.toString.
					String tmp = null != dfs[j] ? dfs[j].format(totalVal) : totalVal.toString();
					selection.setTotalValue(tmp);
					
					selection.setPctChange(SeriesSelectionPreviewGenerator.getPctChange(currentCreator));
				
				}
			}

			
			result.add(selection);
		}
		return result;
	}
	
	/**
	 * Maps each field ID to its position in getFieldArr, and those positions serve as column
	 * indexes into the raw result data. Returns null when no field matches the chart's X field or
	 * there are no visible options; otherwise it returns one GranularDatasetCreator per visible
	 * option, in the same order.
	 */
	private static GranularDatasetCreator[] createSeriesDatasetCreators(ReportContext rc, 
			SeriesSelectionInfo selInfo, Integer chartId) {
		ArrayList<Integer> valuePos = new ArrayList<Integer>();
		int xPos = -1;
		ReportWrapperBean rwb = rc.getReport();
		ReportFieldBean[] rfbArr = rwb.getFieldArr();
		Map<Integer, Integer> rfb2fldPos = new HashMap<Integer, Integer>();
		for (int a = 0; a < rfbArr.length; a++)
			rfb2fldPos.put(rfbArr[a].getFieldId(), a);
		for (int a = 0; a < selInfo.getVisibleOptions().size(); a++) {
			Integer fieldId = selInfo.getVisibleOptions().get(a).getRfb().getFieldId();
			Integer pos = rfb2fldPos.get(fieldId);
			valuePos.add(pos);
		}
		
		// The X-axis field supplies the column each dataset is grouped along.
		ChartFieldBean xFB = rwb.getChartField(chartId, "X");

		for (int a = 0; a < rfbArr.length; a++) {
			if (rfbArr[a].getFieldId().equals(xFB.getFieldId())) {
				xPos = a;
				break;
			}
		}
		if (xPos == -1 || valuePos.size() == 0)
			return null;

		GranularDatasetCreator[] result = new GranularDatasetCreator[valuePos.size()];
		
		// The user's unit selection is used only when the chart's UNITSELECTION format is YES and
		// the stored selection is non-empty; otherwise the chart's own granularity applies.
		ReportFormatBean f = rwb.getReportFormat("CHART", null, "UNITSELECTION", null, chartId);
		String granularity = "";
		if(f != null && "YES".equals(f.getFormatCode())){		
			granularity = rwb.getUserUnitSelection(chartId);
		}
		if(UtilString.isNullOrEmpty(granularity))
			granularity = ChartUtil.getChartGranularity(rwb, chartId);

		// Every creator shares the same raw data and X column, and each aggregates its value
		// column with the field's group function.
		Object[][] data = rwb.getResultSet().getRawData();
		for (int a = 0; a < valuePos.size(); a++) {
			ReportFieldBean rfb = rfbArr[valuePos.get(a)];
			result[a] = new GranularDatasetCreator(data,  xPos, valuePos.get(a),
					granularity, rfb.getGroupFunctionCode(), rwb);
		}
		return result;
	}
	
	/**
	 * Return an array of decimal formats to format the fields in the
	 * series selection.
	 * 
	 * @param rc The report context.
	 * @param selInfo The selection info object.
	 * @return An array of decimal formats for display.
	 */
	private static DecimalFormat[] createSeriesDecimalFormats(ReportContext rc, SeriesSelectionInfo selInfo) {
		// Produces one format per visible option in the same order, so dfs[j] matches
		// seriesDatasets[j].
		ArrayList<DecimalFormat> result = new ArrayList<DecimalFormat>();
		for (SeriesSelectionInfo.SeriesOption opt : selInfo.getVisibleOptions()) {
			Integer fieldId = opt.getRfb().getFieldId();
			result.add(createFieldDecimalFormat(fieldId, rc.getReport()));
		}
		return result.toArray(new DecimalFormat[0]);
	}
		
	/**
	 * Starts from a default DecimalFormat and overrides it with the field's merged
	 * NumericFormatter parameters; each missing parameter leaves the default. Example, in a locale
	 * with a dot decimal separator: DECIMALPLACES "2" and PREFIX "$" format -3 as "$-3.00".
	 */
	private static DecimalFormat createFieldDecimalFormat(Integer fieldId, ReportWrapperBean reportWrapperBean) {
		DecimalFormat result = new DecimalFormat();
		ReportFieldParameterBean rfpb = reportWrapperBean.
				getMergedFieldParameters(fieldId, NumericFormatter.class.getName()).get("DECIMALPLACES");
		if (rfpb != null && rfpb.getParameterValue() != null) {
			try {
				result.setMaximumFractionDigits(Integer.parseInt(rfpb.getParameterValue()));
				result.setMinimumFractionDigits(Integer.parseInt(rfpb.getParameterValue()));
			} catch (NumberFormatException e) {
				// not a number: keep the default fraction digits
			}
		}

		// The negative prefix places the minus sign after the configured prefix.
		rfpb = reportWrapperBean.
				getMergedFieldParameters(fieldId, NumericFormatter.class.getName()).get("PREFIX");
		if (rfpb != null && rfpb.getParameterValue() != null) {
			result.setPositivePrefix(rfpb.getParameterValue());
			result.setNegativePrefix(rfpb.getParameterValue() + "-");
		}

		rfpb = reportWrapperBean.
				getMergedFieldParameters(fieldId, NumericFormatter.class.getName()).get("SUFFIX");
		// The suffix is the same for both signs.
		if (rfpb != null && rfpb.getParameterValue() != null) {
			result.setPositiveSuffix(rfpb.getParameterValue());
			result.setNegativeSuffix(rfpb.getParameterValue());
		}
		rfpb = reportWrapperBean.
				getMergedFieldParameters(fieldId, NumericFormatter.class.getName()).get("THOUSANDSEPARATOR");
		if (rfpb != null && rfpb.getParameterValue() != null) {
			// Only the exact string "false" turns grouping off; any other value turns it on.
			if (rfpb.getParameterValue().equals("false"))
				result.setGroupingUsed(false);
			else
				result.setGroupingUsed(true);
		}
		
		return result;
	}

	/**
	 * Concatenates the aggregation options of every resolved chart.
	 */
	public static List<TimeAggregationSelection> getReportTimeAggregations(ReportContext rc, RenderOptions ro) {
		List<TimeAggregationSelection> result = new ArrayList<>();
		for (Integer id : getReportChartIds(rc, ro)) {
			result.addAll(getChartTimeAggregations(rc, id));
		}
		return result;
	}

	public static List<TimeAggregationSelection> getChartTimeAggregations(ReportContext rc, Integer chartId) {
		List<TimeAggregationSelection> result = new ArrayList<>();

		ReportWrapperBean reportWrapperBean = rc.getReport();

		ReportAggregationSelectionViewModel vm = 
				new ReportAggregationSelectionViewModel(reportWrapperBean, chartId.intValue());
		
		// Options exist only when the view model reports an aggregation selection for this chart.
		// The selected flag compares each unit's string form with the view model's selected key.
		if(vm.getReportHasAggregationSelection()){
			String selectedKey = vm.getSelectedKey();
			for(TimeUnit tu : vm.getSelectionOptions()){
				TimeAggregationSelection selection = new TimeAggregationSelection();
				selection.setReportId(reportWrapperBean.getReportId());
				// Built as a pipe-separated command string directly rather than through
				// RenderOptions.
				selection.setHyperLink("REPORTCMD_UNITSELECTION|"+reportWrapperBean.getReportId() + "|" + tu.toString() );
				selection.setSelected(tu.toString().equals(selectedKey));
				selection.setGranularityString(tu.toString());
				selection.setGranularityStringKey(tu.getKey());
				result.add(selection);
			}
		}
		return result;
	}
	
	/**
	 * Produces one tab per unique value of the tabbed section field, or an empty list when the
	 * report has no such field.
	 */
	public static List<ReportTabSelection> getReportSectionTabs(ReportContext rc, RenderOptions ro) {
		List<ReportTabSelection> result = new ArrayList<>();

		ReportWrapperBean reportWrapperBean = rc.getReport();

		ReportFieldBean tabbed = reportWrapperBean.getTabbedSectionField();

		if(tabbed == null)
			return result;

		ReportResultSet rs = reportWrapperBean.getResultSet();
		
		SimpleValueMatcher matcher = new SimpleValueMatcher();

        int idx = 0;

        List<Object> tabValues = new ArrayList<Object>();
        // Reads the tab field from the first row of each section, so every section must hold at
        // least one row.
        int offset = rs.getColumnForField(tabbed.getFieldId());

        for(ReportResultSetSection rrss : rs.getSections()){
        	Object[][] data = rrss.getData();
        	tabValues.add( data[0][offset]);
		}

        // Duplicate values across sections collapse here, so the number of tabs can be smaller
        // than the number of sections.
        List<ReportDataValue> sections = ResultUtil.getUniqueValues(tabValues, matcher, true);

        for(ReportDataValue section : sections){
        	ReportTabSelection tabSelection = new ReportTabSelection();
        	tabSelection.setReportId(reportWrapperBean.getReportId());
        	tabSelection.setTabTitle(section.getFormattedValue());
			// The tab index is both the TAB link argument and, when it equals the report's display
			// offset, the selected marker.
			String hyperlink = ro.getLinkURL(new String[]{"TAB", idx+""});
			tabSelection.setHyperLink(hyperlink);
			tabSelection.setSelected(idx == reportWrapperBean.getReportDisplayOffset());
			tabSelection.setIndex(idx);
			idx++;
			result.add(tabSelection);
        }
		
		return result;
	}
	
	/**
	 * Builds page choices: none for a chart template, one per unique section value for
	 * section-paginated reports, and row ranges for COLUMN output.
	 */
	public static List<ReportPageSelection> getReportPages(ReportContext rc, RenderOptions ro) {
		List<ReportPageSelection> result = new ArrayList<>();

		ReportWrapperBean reportWrapperBean = rc.getReport();

		// A display template in the render options overrides the report header's template.
		String reportTemplate = ro.getReportDisplayTemplate();
		if(reportTemplate == null) {
			reportTemplate = reportWrapperBean.getReportHeader().getReportTemplateCode();
		}

		final int CHART = 0; // chart template: no page selection
		final int PAGED = 1; // section or row pages
		int outputCode = PAGED;


		// Every path other than CHART ends up PAGED; the section and COLUMN distinction is made
		// again inside the PAGED case.
		if("CHART".equals(reportTemplate)) {
			outputCode = CHART;
		} else if(reportWrapperBean.isSectionPagenated()) {
			outputCode = PAGED;
		} else if("COLUMN".equals(reportWrapperBean.getReportHeader().getDataOutputCode()))
			outputCode = PAGED;
		
		
		switch(outputCode){
		case CHART:
			return result;
		case PAGED:

			if(reportWrapperBean.isSectionPagenated()){
				ReportFieldBean multiPageSection = reportWrapperBean.getMultipageSectionField();
				ReportResultSet rs = reportWrapperBean.getResultSet();

				// get the resultset for the given report
				if (rs == null)
					return result;

		        List<Object> uniqueValues = new ArrayList<Object>();
		        int offset = rs.getColumnForField(multiPageSection.getFieldId());

		        // As with tabs, each section's first row supplies the page value, and duplicates
		        // collapse into one page.
		        for(ReportResultSetSection rrss : rs.getSections()){
		        	Object[][] dataArr = rrss.getData();
		        	uniqueValues.add(dataArr[0][offset]);
				}

		        List<ReportDataValue> groups = ResultUtil.getUniqueValues(uniqueValues, new SimpleValueMatcher(), true);

				for(int i=0;i<groups.size();i++){
					ReportPageSelection reportPageSelection = new ReportPageSelection();
					reportPageSelection.setReportId(reportWrapperBean.getReportId());
					reportPageSelection.setPageTitle(groups.get(i).getFormattedValue());
					// The ABS argument is the page index, which also decides the selected flag
					// against the display offset.
					String hyperlink = ro.getLinkURL(new String[]{"PAGE", "ABS", i+""});
					reportPageSelection.setHyperLink(hyperlink);
					reportPageSelection.setSelected(i == reportWrapperBean.getReportDisplayOffset());
					result.add(reportPageSelection);
				}
			} else {
				// assume Column
				if(!"COLUMN".equals(reportWrapperBean.getReportHeader().getDataOutputCode()))
					return result;

				int maxRows = 0;

				ReportResultSet rs = reportWrapperBean.getResultSet();
				if (rs != null && rs.getRawData() != null)
					maxRows = rs.getRawData().length;


				// Defaults to 100 rows per page unless the TABLE PERPAGE format is positive.
				int rowsPerPage = 100; // default value

				ReportFormatBean rfb = reportWrapperBean.getReportFormat("TABLE", null, "PERPAGE"); 

				if(rfb != null && rfb.getFormatValue() > 0)
					rowsPerPage = rfb.getFormatValue(); // user config

				// Example: 250 rows at 100 per page yields "1 - 100", "101 - 200" and "201 - 250"
				// with offsets 0, 100 and 200; a page is selected when its row offset equals the
				// display offset.
				for(int pg = 0;pg < maxRows && pg <= maxRows;pg+=rowsPerPage){
					ReportPageSelection reportPageSelection = new ReportPageSelection();
					reportPageSelection.setReportId(reportWrapperBean.getReportId());
					reportPageSelection.setPageTitle((pg + 1) + " - " + Math.min(pg + rowsPerPage, maxRows));

					String hyperlink = ro.getLinkURL(new String[]{"PAGE", "ABS", pg+""});
					reportPageSelection.setHyperLink(hyperlink);
					reportPageSelection.setSelected(pg == reportWrapperBean.getReportDisplayOffset());
					result.add(reportPageSelection);
				}

				if(result.size() == 1) //dont show one single page
					result.clear();

			}
		}
		return result;
	}
	
	/**
	 * Collects one slider per resolved chart, skipping charts for which no slider can be built.
	 */
	public static List<TimeSliderSelection> getTimeSliderSelection(ReportContext rc, RenderOptions ro) {
		List<TimeSliderSelection> result = new ArrayList<>();
		for (Integer id : getReportChartIds(rc, ro)) {
			TimeSliderSelection s = getChartTimeSliderSelection(rc, ro, id);
			if (s != null) result.add(s);
		}
		return result;
	}
		
	/**
	 * Return the time slider for the given chart of the current report.
	 * 
	 * @param rc The report context
	 * @param ro The rendering options
	 * @param chartId The chart ID
	 * @return The time slider selection or <code>null</code> if no date slider is available.
	 */
	public static TimeSliderSelection getChartTimeSliderSelection(ReportContext rc, RenderOptions ro, Integer chartId) {
		ReportWrapperBean reportWrapperBean = rc.getReport();

		// The chart's WIDTH format is used only when the size info honours chart format sizes; a
		// missing or non-positive width falls back to the default chart width in pixels.
		int width = 0;
		ReportSizeInfo sizeInfo = ro.getReportSizeInfo();
		if (sizeInfo.isHonourChartFormatSize()) {
			ReportFormatBean rfb = reportWrapperBean.getReportFormat("CHART", null, "WIDTH", null, chartId);
			if(rfb != null)
				width = rfb.getFormatValue();
		}
		
		if (width <= 0) {
			width = sizeInfo.getDefaultChartWidth().getPixelValue();
		}

		// Returns null when DateSliderInfo cannot be created for this chart.
		DateSliderInfo dsi = DateSliderInfo.create(rc, chartId, width, true);
		if (dsi == null) return null;
		
		// The bounds are taken from the first and last entries, so the date list is treated as
		// sorted and non-empty.
		List<Long> selDates = dsi.getDateValues();
		long minDate = selDates.get(0);
		long maxDate = selDates.get(selDates.size() - 1);
		long minVal = minDate;
		long maxVal = maxDate;

		// The selected range narrows to the stored start and end indexes only when both are set;
		// otherwise it spans all dates.
		if (dsi.isStartIndexSet() && dsi.isEndIndexSet()) {
			minVal = selDates.get(dsi.getStartIndex());
			maxVal = selDates.get(dsi.getEndIndex());
		}

		return new TimeSliderSelection(reportWrapperBean.getReportId(), 
				minDate, maxDate, minVal, maxVal, (byte[]) dsi.getPreviewImg().getBinaryData());
	}
	
	/**
	 * Lists one sortable column per non-BREAK field, but only for COLUMN or ROW output and only
	 * when a result set exists.
	 */
	public static List<SortableTableColumn> getSortableTableColumns(ReportContext rc) {
		List<SortableTableColumn> result = new ArrayList<>();

		ReportWrapperBean reportWrapperBean = rc.getReport();
		
		if(!"COLUMN".equals(reportWrapperBean.getReportHeader().getDataOutputCode()) && !"ROW".equals(reportWrapperBean.getReportHeader().getDataOutputCode()))
			return result;

		TranslationCache translationCache = TranslationCache.getInstance(rc.getLanguageInfo());

		ReportResultSet rsw = reportWrapperBean.getResultSet();
		if(rsw == null)
			return result;
		
		for(ReportFieldBean rfmb : reportWrapperBean.getFields().values()){
			if("BREAK".equals(rfmb.getOutputLocationCode()))
				continue;

			// The column index is the field's position in the result set, paired with the
			// translated field name.
			int columnForField1 = rsw.getColumnForField(rfmb.getFieldId());
			ReportFieldTemplateBean rft = reportWrapperBean.getTemplateForField(rfmb.getFieldId());
			String translatedName = translationCache.getReportFieldName(reportWrapperBean.getReportHeader().getPublishUUID(), rfmb, rft,
					reportWrapperBean.getReportView().getPublishUUID());
			SortableTableColumn stc = new SortableTableColumn(reportWrapperBean.getReportId(), columnForField1, translatedName);
			
			result.add(stc);
		}
		return result;
	}
}
