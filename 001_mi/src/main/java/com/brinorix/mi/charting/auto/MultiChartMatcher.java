/*
 * Decides which concrete chart type a multi chart should render as, from how many dimension and
 * measure fields sit in its trellis column and row locations. getChartTypeMatch counts those
 * fields, tries each candidate layout in a fixed order and returns the first that fits, or null.
 * matches wraps that answer: null gives a failure result, otherwise buildSuccessResult attaches
 * the colour, size and chart analytic problems that collectProblems finds. No state is held
 * between calls, and each call reads the report wrapper afresh.
 */
package com.brinorix.mi.charting.auto;

import com.brinorix.mi.charting.ChartType;
import com.brinorix.mi.charting.ChartUtil;
import com.brinorix.mi.data.ChartFieldBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIReportProcess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MultiChartMatcher implements AutoChartMatcher {

  @Override
  public ChartType getChartType() {
    return ChartType.MULTI;
  }

  @Override
  public ChartType getChartTypeMatch(ReportWrapperBean reportWrapperBean, Integer chartId) {
    int nColDims = 0;
    int nColMeasures = 0;
    int nRowDims = 0;
    int nRowMeasures = 0;
    String fieldTypeCode;

    // Calculate the metrics
    fieldTypeCode = null;
    String convertedDataType = null;
    // A column field counts as a dimension when its effective type is DIMENSION or its converted
    // data type is a date, so a date-typed measure still counts as a dimension. Fields missing
    // from the field map are skipped, and a field that is neither type is not counted.
    for (final ChartFieldBean chartFieldBean : reportWrapperBean.getChartFields(chartId, "TRELLISCOLUMN")) {
      final ReportFieldBean reportFieldBean = reportWrapperBean.getFields().get(chartFieldBean.getFieldId());
      if (reportFieldBean == null) {
        continue;
      }
      // The effective type depends on whether an analytical function is set for the field.
      fieldTypeCode = reportFieldBean.getEffectiveFieldTypeCode(reportWrapperBean.getAnalyticalFunction(reportFieldBean.getFieldId()) != null);
      boolean date = MIReportProcess.isDate(reportFieldBean.getConvertedDataType());
      if ("DIMENSION".equals(fieldTypeCode) || date) {
        nColDims++;
        // Only the last counted column dimension's data type is kept, so the date flag below
        // reflects that one field alone.
        convertedDataType = reportFieldBean.getConvertedDataType();
      } else if ("MEASURE".equals(fieldTypeCode)) {
        nColMeasures++;
      }
    }

    // Example: columns Region (text) then OrderDate (date) give true, and the same two in the
    // opposite order give false. With no column dimension the flag is computed from null.
    boolean date = MIReportProcess.isDate(convertedDataType);

    for (final ChartFieldBean chartFieldBean : reportWrapperBean.getChartFields(chartId, "TRELLISROW")) {
      // Row fields that reference a chart analytic field are skipped and never counted.
      if (chartFieldBean.getChartAnalyticFieldUUID() != null) {
        reportWrapperBean.getChart(chartId).getAnalyticField(chartFieldBean.getChartAnalyticFieldUUID());
        continue;
      }
      final ReportFieldBean reportFieldBean = reportWrapperBean.getFields().get(chartFieldBean.getFieldId());
      if (reportFieldBean == null) {
        continue;
      }
      fieldTypeCode = getFieldTypeCode(reportWrapperBean, chartFieldBean.getFieldId());
      boolean colorDate = MIReportProcess.isDate(reportFieldBean.getConvertedDataType());
      if ("DIMENSION".equals(fieldTypeCode) || colorDate) {
        nRowDims++;
      } else if ("MEASURE".equals(fieldTypeCode)) {
        nRowMeasures++;
      }
    }

    // Of the possible combinations, test each one of them
    if (isVerticalBarMatch(nColDims, nColMeasures, nRowDims, nRowMeasures, date)) {
      return ChartType.VERTICALBAR;
    }
    if (isHorizontalBarMatch(nColDims, nColMeasures, nRowDims, nRowMeasures)) {
      return ChartType.HORIZONTALBAR;
    }
    if (isCombinedRangeCategoryVerticalMatch(nColDims, nColMeasures, nRowDims, nRowMeasures, date)) {
      return ChartType.COMBINEDRANGECATEGORYVERTICAL;
    }
    if (isCombinedRangeCategoryHorizontalMatch(nColDims, nColMeasures, nRowDims, nRowMeasures)) {
      return ChartType.COMBINEDRANGECATEGORYHORIZONTAL;
    }
    // Example: two column measures and one row measure, with no dimensions, is a scatter. Two
    // measures on each side is not, because one side must hold exactly one.
    if (isScatterMatch(nColDims, nColMeasures, nRowDims, nRowMeasures)) {
      return ChartType.SCATTER;
    }
    if (isLineMatch(nColDims, nColMeasures, nRowDims, nRowMeasures, date)) {
      return ChartType.LINE;
    }
    if (isCombinedRangeXyMatch(nColDims, nColMeasures, nRowDims, nRowMeasures, date)) {
      return ChartType.COMBINEDRANGEXY;
    }
    // Null means no supported layout, and matches turns it into a failure result.
    return null;
  }

  @Override
  public AutoChartMatchResult matches(ReportWrapperBean reportWrapperBean, Integer chartId) {
    ChartType chartType = getChartTypeMatch(reportWrapperBean, chartId);
    if (chartType != null) {
      return buildSuccessResult(reportWrapperBean, chartId, chartType);
    } else {
      return AutoChartMatchResult.createFailureResult(getChartType(), "Data set does not support multi chart");
    }
  }

  /**
   * Columns hold exactly one non-date category dimension, and rows hold only measures, at least
   * two of them.
   */
  private boolean isVerticalBarMatch(int nColDims, int nColMeasures, int nRowDims, int nRowMeasures, boolean rowDateCatDim
                                     
  ) {
    return (nColDims == 1 && nColMeasures == 0 && nRowDims == 0 && !rowDateCatDim && nRowMeasures >= 2);
  }

  private boolean isCombinedRangeCategoryVerticalMatch(int nColDims, int nColMeasures, int nRowDims, int nRowMeasures, boolean rowDateCatDim) {
    return (nColDims == 2 && !rowDateCatDim && nColMeasures == 0 && nRowDims == 0 && nRowMeasures >= 2);
  }

  /**
   * Mirror of the vertical bar, with measures across the columns and a single dimension down the
   * rows.
   */
  private boolean isHorizontalBarMatch(int nColDims, int nColMeasures, int nRowDims, int nRowMeasures) {
    return (nColDims == 0 && nColMeasures >= 2 && nRowDims == 1 && nRowMeasures == 0);
  }

  private boolean isCombinedRangeCategoryHorizontalMatch(int nColDims, int nColMeasures, int nRowDims, int nRowMeasures) {
    return (nColDims == 0 && nColMeasures >= 2 && nRowDims == 2 && nRowMeasures == 0);
  }

  private boolean isScatterMatch(int nColDims, int nColMeasures, int nRowDims, int nRowMeasures) {
    return (nColDims == 0 && nRowDims == 0 && ((nColMeasures >= 2 && nRowMeasures == 1) || (nColMeasures == 1 && nRowMeasures >= 2)));
  }

  private boolean isLineMatch(int nColDims, int nColMeasures, int nRowDims, int nRowMeasures, boolean rowDateCatDim) {
    return (nColDims == 1 && rowDateCatDim && nColMeasures == 0 && nRowDims == 0 && nRowMeasures >= 2);
  }

  private boolean isCombinedRangeXyMatch(int nColDims, int nColMeasures, int nRowDims, int nRowMeasures, boolean rowDateCatDim) {
    return (nColDims >= 1 && nColDims <= 2 && rowDateCatDim && nColMeasures == 0 && nRowDims == 0 && nRowMeasures >= 2);
  }

  /**
   * The flag is set only for LINE and COMBINEDRANGEXY, the two layouts that require a date column
   * dimension.
   */
  private MultiChartMatchResult buildSuccessResult(ReportWrapperBean reportWrapperBean, Integer chartId, ChartType matchedChartType) {
    return MultiChartMatchResult.createSuccessResult(getChartType(), matchedChartType, matchedChartType == ChartType.LINE
        || matchedChartType == ChartType.COMBINEDRANGEXY, collectProblems(reportWrapperBean, chartId, matchedChartType));
  }

  /**
   * Problems are gathered in a fixed order. The analytic-field check runs last so it receives a
   * read-only view of every colour and size problem already found.
   */
  private List<ChartFieldProblem> collectProblems(ReportWrapperBean reportWrapperBean, Integer chartId, ChartType matchedChartType) {
    List<ChartFieldProblem> chartProblems = new ArrayList<ChartFieldProblem>();

    // Check for colour problems
    if (ChartType.LINE == matchedChartType || ChartType.COMBINEDRANGEXY == matchedChartType) {
      // Only the first colour field is examined, and a non-dimension colour is reported for these
      // date-based layouts.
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
      // Scatter accepts a size field only when it is in the field map and its converted type is
      // NUMERIC. For every other matched type, any size field is reported as not applicable.
      if (matchedChartType == ChartType.SCATTER) {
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

    // Look for chart analytic field problems
    chartProblems.addAll(ChartUtil.getChartAnalyticFieldProblems(reportWrapperBean, chartId,
        Collections.unmodifiableList(chartProblems)));

    // Return the list of problems
    return chartProblems;
  }

  /**
   * Resolves the effective type the same way as the column loop. The field id must be in the
   * report's field map, since the lookup result is used without a check.
   */
  private String getFieldTypeCode(ReportWrapperBean reportWrapperBean, Integer fieldId) {
    boolean hasFunction = reportWrapperBean.getAnalyticalFunction(fieldId) != null;
    ReportFieldBean reportFieldBean = reportWrapperBean.getFields().get(fieldId);
    return reportFieldBean.getEffectiveFieldTypeCode(hasFunction);
  }
}
