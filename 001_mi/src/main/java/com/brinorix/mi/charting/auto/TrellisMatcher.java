/*
 * Picks the concrete chart type for a trellis chart by counting dimension and measure fields in
 * its column and row locations and testing candidate layouts in order, returning the first fit or
 * null. matches turns that answer into a failure result, or into a success result carrying the
 * problems collectProblems finds. Two public helpers report on chart analytic fields: whether they
 * appear in both columns and rows, and how many in one location lack a backing field on the chart.
 * No state is held between calls.
 */
package com.brinorix.mi.charting.auto;

import com.brinorix.mi.charting.ChartType;
import com.brinorix.mi.charting.ChartUtil;
import com.brinorix.mi.data.ChartAnalyticFieldBean;
import com.brinorix.mi.data.ChartFieldBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIReportProcess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TrellisMatcher implements AutoChartMatcher {

  @Override
  public ChartType getChartType() {
    return ChartType.TRELLIS;
  }

  @Override
  public ChartType getChartTypeMatch(ReportWrapperBean reportWrapperBean, Integer chartId) {
    int nColDims = 0;
    int nColMeasures = 0;
    int nRowDims = 0;
    int nRowMeasures = 0;
    // Set from the colour field further down and passed to the group heatmap test.
    boolean hasColourMeasure = false;
    String fieldTypeCode;

    // Calculate the metrics
    fieldTypeCode = null;
    ChartFieldBean chartFieldBean = null;
    String convertedDataType = null;
    // Column fields tied to a chart analytic field or absent from the field map are skipped. A
    // date-typed field counts as a dimension whatever its effective type, and a field that is
    // neither dimension nor measure is not counted.
    for (final ChartFieldBean fieldBean : reportWrapperBean.getChartFields(chartId, "TRELLISCOLUMN")) {
      chartFieldBean = fieldBean;
      if (chartFieldBean.getChartAnalyticFieldUUID() != null) {
        continue;
      }
      final ReportFieldBean reportFieldBean = reportWrapperBean.getFields().get(chartFieldBean.getFieldId());
      if (reportFieldBean == null) {
        continue;
      }
      fieldTypeCode = reportFieldBean.getEffectiveFieldTypeCode(reportWrapperBean.getAnalyticalFunction(reportFieldBean.getFieldId()) != null);
      boolean date = MIReportProcess.isDate(reportFieldBean.getConvertedDataType());
      if ("DIMENSION".equals(fieldTypeCode) || date) {
        nColDims++;
        // Only the last counted column dimension's data type survives, and it alone sets the date
        // flag below.
        convertedDataType = reportFieldBean.getConvertedDataType();
      } else if ("MEASURE".equals(fieldTypeCode)) {
        nColMeasures++;
      }
    }
    boolean date = MIReportProcess.isDate(convertedDataType);

    // Rows are counted differently from columns: any counted field that is not a dimension or a
    // date goes to the measure count, including effective types other than MEASURE.
    for (final ChartFieldBean chartFieldBeanRow : reportWrapperBean.getChartFields(chartId, "TRELLISROW")) {
      chartFieldBean = chartFieldBeanRow;
      if (chartFieldBean.getChartAnalyticFieldUUID() != null) {
        continue;
      }
      final ReportFieldBean reportFieldBean = reportWrapperBean.getFields().get(chartFieldBean.getFieldId());
      if (reportFieldBean == null) {
        continue;
      }
      fieldTypeCode = reportFieldBean.getEffectiveFieldTypeCode(reportWrapperBean.getAnalyticalFunction(reportFieldBean.getFieldId()) != null);
      boolean colorDate = MIReportProcess.isDate(reportFieldBean.getConvertedDataType());
      if ("DIMENSION".equals(fieldTypeCode) || colorDate) {
        nRowDims++;
      } else {
        nRowMeasures++;
      }
    }

    // Check whether the colour field is a measure
    ChartFieldBean chartFieldBeanColour = reportWrapperBean.getChartField(chartId, "TRELLISCOLOUR");
    if (chartFieldBeanColour != null) {
      ReportFieldBean reportFieldBean = reportWrapperBean.getFields().get(chartFieldBeanColour.getFieldId());
      if (reportFieldBean != null) {
        boolean colorDate = MIReportProcess.isDate(reportFieldBean.getConvertedDataType());
        hasColourMeasure = "MEASURE".equals(getFieldTypeCode(reportWrapperBean, chartFieldBeanColour.getFieldId())) && !colorDate;
      }
    }

    // Of the possible combinations, test each one of them
    if (isVerticalBarMatch(nColDims, nColMeasures, nRowDims, nRowMeasures, date)) {
      return ChartType.VERTICALBAR;
    }
    if (isHorizontalBarMatch(nColDims, nColMeasures, nRowDims, nRowMeasures)) {
      return ChartType.HORIZONTALBAR;
    }
    // Scatter needs one or two measures on each side, with up to two dimensions on each. One of
    // everything on both sides fails both bar tests, because each bar requires zero measures on
    // the opposite axis, so it lands here.
    if (isScatterMatch(nColDims, nColMeasures, nRowDims, nRowMeasures)) {
      return ChartType.SCATTER;
    }
    if (isLineMatch(nColDims, nColMeasures, nRowDims, nRowMeasures, date)) {
      return ChartType.LINE;
    }
    if (isGroupHeatmapMatch(nColDims, nColMeasures, nRowDims, nRowMeasures, hasColourMeasure)) {
      return ChartType.GROUPHEATMAP;
    }
    return null;
  }

  /**
   * Returns true only when at least one analytic field sits in TRELLISCOLUMN and at least one in
   * TRELLISROW. Fields without an analytic UUID are ignored.
   */
  public boolean hasHorizontalAndVerticalChartAnalyticFields(ReportWrapperBean reportWrapperBean, Integer chartId) {
    boolean retVal = false;
    boolean hasHorizontalChartAnalyticField = false;
    boolean hasVerticalChartAnalyticField = false;
    for (final ChartFieldBean fieldBean : reportWrapperBean.getChartFields(chartId)) {
      if (fieldBean.getChartAnalyticFieldUUID() == null) {
        continue;
      }
      if ("TRELLISCOLUMN".equals(fieldBean.getLocation())) {
        hasHorizontalChartAnalyticField = true;
      }
      if ("TRELLISROW".equals(fieldBean.getLocation())) {
        hasVerticalChartAnalyticField = true;
      }
    }
    if (hasHorizontalChartAnalyticField && hasVerticalChartAnalyticField) {
      retVal = true;
    }
    return retVal;
  }

  /**
   * Counts analytic fields in the given location whose definition is found on the chart but whose
   * backing field ChartUtil reports as not on the chart. UUIDs with no matching definition are
   * skipped rather than counted. The chart's existing field problems are passed to ChartUtil as a
   * read-only list.
   */
  public int getUnbackedChartAnalyticCount(ReportWrapperBean reportWrapperBean, Integer chartId, String fieldLocation) {
    int retVal = 0;
    for (final ChartFieldBean chartFieldBean : reportWrapperBean.getChartFields(chartId, fieldLocation)) {
      if (chartFieldBean.getChartAnalyticFieldUUID() == null) {
        continue;
      }
      ChartAnalyticFieldBean chartAnalyticFieldBean = reportWrapperBean.getChart(chartId).getAnalyticField(chartFieldBean.getChartAnalyticFieldUUID());
      if (chartAnalyticFieldBean == null) {
        continue;
      }
      if (!ChartUtil.analyticBackingFieldOnChart(chartAnalyticFieldBean, fieldLocation, reportWrapperBean, chartId,
          Collections.unmodifiableList(reportWrapperBean.getChart(chartId).getFieldProblems()))) {
        retVal++;
      }
    }
    return retVal;
  }

  @Override
  public AutoChartMatchResult matches(ReportWrapperBean reportWrapperBean, Integer chartId) {
    ChartType chartType = getChartTypeMatch(reportWrapperBean, chartId);
    if (chartType != null) {
      return buildSuccessResult(reportWrapperBean, chartId, chartType);
    } else {
      return AutoChartMatchResult.createFailureResult(getChartType(), "Data set does not support trellis chart");
    }
  }

  /**
   * Matches a grid of one or two dimensions on each axis with no measures on either.
   */
  private boolean isGroupHeatmapMatch(int nColDims, int nColMeasures, int nRowDims, int nRowMeasures, boolean hasColourMeasure
                                      
  ) {
    return (nColDims >= 1 && nColDims <= 2 && nRowDims >= 1 && nRowDims <= 2 && nColMeasures == 0 && nRowMeasures == 0);
  }

  private boolean isVerticalBarMatch(int nColDims, int nColMeasures, int nRowDims, int nRowMeasures, boolean rowDateCatDim) {
    // Allows one or two column dimensions, at most one row dimension, and one or two row measures,
    // provided the kept column data type is not a date.
    return (nColDims >= 1 && nColDims <= 2 && !rowDateCatDim && nColMeasures == 0 && nRowDims >= 0 && nRowDims <= 1 && (nRowMeasures == 1 || nRowMeasures == 2));
  }

  private boolean isHorizontalBarMatch(int nColDims, int nColMeasures, int nRowDims, int nRowMeasures) {
    // Allows at most one column dimension, one or two column measures, one or two row dimensions,
    // and no row measures.
    return (nColDims >= 0 && nColDims <= 1 && (nColMeasures == 1 || nColMeasures == 2) && nRowDims >= 1 && nRowDims <= 2 && nRowMeasures == 0);
  }

  private boolean isScatterMatch(int nColDims, int nColMeasures, int nRowDims, int nRowMeasures) {
    return (nColDims >= 0 && nColDims <= 2 && (nColMeasures == 1 || nColMeasures == 2) && nRowDims >= 0 && nRowDims <= 2 && ((nRowMeasures == 1 || nRowMeasures == 2)));
  }

  private boolean isLineMatch(int nColDims, int nColMeasures, int nRowDims, int nRowMeasures, boolean rowDateCatDim) {
    // Same counts as the vertical bar, but the kept column data type must be a date.
    return (nColDims >= 1 && nColDims <= 2 && rowDateCatDim && nColMeasures == 0 && nRowDims >= 0 && nRowDims <= 1 && (nRowMeasures == 1 || nRowMeasures == 2));
  }

  /**
   * Problems are gathered in this order: line colour, size, heatmap colour, field limits, and
   * finally the analytic-field checks, which see a read-only view of everything found before them.
   */
  private List<ChartFieldProblem> collectProblems(ReportWrapperBean reportWrapperBean, Integer chartId, ChartType matchedChartType) {
    List<ChartFieldProblem> chartProblems = new ArrayList<ChartFieldProblem>();

    // Check for colour problems
    if (matchedChartType == ChartType.LINE) {
      List<ChartFieldBean> chartFieldBeanList = reportWrapperBean.getChartFields(chartId, "TRELLISCOLOUR");
      if (chartFieldBeanList.size() > 0) {
        ChartFieldBean chartFieldBean = chartFieldBeanList.get(0);
        final String fieldTypeCode = getFieldTypeCode(reportWrapperBean, chartFieldBean.getFieldId());
        if (!"DIMENSION".equals(fieldTypeCode)) {
          chartProblems.add(new ChartFieldProblem(chartFieldBean, ChartFieldProblem.ProblemType.METRICCOLOURNOTAPPLICABLE,
              "error.chart.problem.line.dimension.colour.msg"));
        }
      }
    }

    // Check for size problems
    List<ChartFieldBean> chartFieldBeanList = reportWrapperBean.getChartFields(chartId, "TRELLISSIZE");
    if (chartFieldBeanList.size() > 0) {
      ChartFieldBean chartFieldBean = chartFieldBeanList.get(0);
      // Scatter and group heatmap accept a size field only if it exists in the field map with
      // converted type NUMERIC. Any other matched type reports the size field as not applicable.
      if (matchedChartType == ChartType.SCATTER || matchedChartType == ChartType.GROUPHEATMAP) {
        ReportFieldBean reportFieldBean = reportWrapperBean.getFields().get(chartFieldBean.getFieldId());
        if (reportFieldBean == null || !"NUMERIC".equals(reportFieldBean.getConvertedDataType())) {
          chartProblems.add(new ChartFieldProblem(chartFieldBean, ChartFieldProblem.ProblemType.SIZENOTNUMERIC,
              "error.chart.problem.scatter.numeric.size.msg"));
        }
      } else {
        chartProblems.add(new ChartFieldProblem(chartFieldBean,
            ChartFieldProblem.ProblemType.SIZENOTAPPLICABLE,
            "error.chart.problem.size.msg"));
      }
    }

    // Check for color problems
    List<ChartFieldBean> chartFieldBeanColorList = reportWrapperBean.getChartFields(chartId, "TRELLISCOLOUR");
    // For group heatmap, the first colour field must be a measure, as judged by the field bean
    // itself against the report.
    if (chartFieldBeanColorList.size() > 0 && matchedChartType == ChartType.GROUPHEATMAP) {
      ChartFieldBean chartFieldBean = chartFieldBeanColorList.get(0);
      if (chartFieldBean != null) {
        if (!chartFieldBean.isFieldMeasure(reportWrapperBean)) {
          chartProblems.add(new ChartFieldProblem(chartFieldBean, ChartFieldProblem.ProblemType.COLOURNOTNUMERIC,
              "error.chart.problem.colournotnumeric"));
        }
      }
    }

    // Check for too many fields in each position
    List<ChartFieldBean> rowFields = reportWrapperBean.getChartFields(chartId, "TRELLISROW");
    // Any non-analytic row field with a location order above 2 is flagged as over the limit, with
    // "2" passed as the message argument. For example, a field at order 3 is reported.
    for (final ChartFieldBean chartFieldBean : rowFields) {
      if (chartFieldBean.getLocationOrder() > 2 && chartFieldBean.getChartAnalyticFieldUUID() == null) {
        chartProblems.add(new ChartFieldProblem(chartFieldBean, ChartFieldProblem.ProblemType.LIMITREACHED,
            "error.chart.max.n.fields.chart.type", new String[] { "2" }));
      }
    }
    // The same limit is applied to column fields.
    List<ChartFieldBean> colFields = reportWrapperBean.getChartFields(chartId, "TRELLISCOLUMN");
    for (final ChartFieldBean chartFieldBean : colFields) {
      if (chartFieldBean.getLocationOrder() > 2 && chartFieldBean.getChartAnalyticFieldUUID() == null) {
        chartProblems.add(new ChartFieldProblem(chartFieldBean, ChartFieldProblem.ProblemType.LIMITREACHED,
            "error.chart.max.n.fields.chart.type", new String[] { "2" }));
      }
    }

    // Look for chart analytic field problems
    chartProblems.addAll(ChartUtil.getChartAnalyticFieldProblems(reportWrapperBean, chartId,
        Collections.unmodifiableList(chartProblems)));

    // Return the list of problems
    return chartProblems;
  }

  private MultiChartMatchResult buildSuccessResult(ReportWrapperBean reportWrapperBean, Integer chartId, ChartType matchedChartType) {
    // The flag is set only for LINE, the one trellis layout that requires a date column dimension.
    return MultiChartMatchResult.createSuccessResult(getChartType(), matchedChartType, matchedChartType == ChartType.LINE,
        collectProblems(reportWrapperBean, chartId, matchedChartType));
  }

  /**
   * The field id must be in the report's field map, as the lookup result is used without a check.
   */
  private String getFieldTypeCode(ReportWrapperBean reportWrapperBean, Integer fieldId) {
    boolean hasFunction = reportWrapperBean.getAnalyticalFunction(fieldId) != null;
    ReportFieldBean reportFieldBean = reportWrapperBean.getFields().get(fieldId);
    return reportFieldBean.getEffectiveFieldTypeCode(hasFunction);
  }
}
