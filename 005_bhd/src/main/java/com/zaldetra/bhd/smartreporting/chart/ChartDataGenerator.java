/*
 * Turns the chart rows that SRDao returns for a report into Chart objects, each with the set of
 * ChartField entries that belong to it. Each row yields one Chart and one ChartField.
 * addChartIntoMap groups the fields under the Chart key, so rows merge only when Chart's own
 * equals and hashCode match. The grouped charts are then sorted by their order value into a
 * LinkedHashSet, with chartMap as the state shared by both methods.
 */
package com.zaldetra.bhd.smartreporting.chart;

import com.zaldetra.bhd.smartreporting.SRDao;
import com.zaldetra.bhd.smartreporting.dto.Chart;
import com.zaldetra.bhd.smartreporting.dto.ChartField;
import com.brinorix.mi.web.service.ReportRow;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Chart metadata generator.
 */
public class ChartDataGenerator {

	private static Logger LOGGER = LogManager.getLogger(ChartDataGenerator.class);

	/**
	 * This map lives as long as the instance and is cleared at the start of each call, so a call
	 * returns only the charts of its own report.
	 */
	Map<Chart, Set<ChartField>> chartMap = new HashMap<>();

	/**
	 * Creates Chart metadata for given report.
	 */
	public Set<Chart> getChartDataForReport(int reportId, String reportName) throws Exception {

		SRDao dao = new SRDao();
		chartMap.clear();

		LOGGER.info("Generating chart data for report " + reportId + " - " + reportName);

		ReportRow[] rows = dao.getChartData(reportId);
		// An empty result returns a new empty set before any grouping, with the map already
		// cleared.
		if (rows.length == 0) {
			LOGGER.info("Report does not contains any chart. Skipping the chart metadata generation.");
			return new HashSet<>();
		}
		LOGGER.info("Report contains charts. Generating metadata of charts.");
		for (ReportRow row : rows) {

			String[] columnData = row.getDataValue();
			Chart chart = new Chart();
			chart.setId(columnData[2]);
			chart.setType(columnData[3]);
			// A non-numeric order column makes parseInt throw NumberFormatException, which leaves
			// the method and skips the remaining rows.
			chart.setOrder(Integer.parseInt(columnData[4]));

			ChartField chartField = new ChartField();
			chartField.setColumnHeading(columnData[5]);
			chartField.setDatatype(columnData[6]);
			chartField.setOutputLocation(columnData[7]);
			chartField.setFieldType(columnData[8]);
			chartField.setAxisLcation(columnData[10]);
			// When index 9 holds a value it wraps the other text; for example X at 9, Y at 11 and
			// Z at 12 give the description X(Y) and the column name X(Z).
			if (columnData[9] != null) {
				chartField.setShortDescription(columnData[9] + "(" + columnData[11] + ")");
				chartField.setColumnName(columnData[9] + "(" + columnData[12] + ")");
			} else {
				chartField.setShortDescription(columnData[11]);
				chartField.setColumnName(columnData[12]);
			}
			addChartIntoMap(chart, chartField);
		}

		// Charts are added in getOrder sequence; charts sharing an order value are all kept.
		Set<Chart> chartSet = new LinkedHashSet<>();

		// The sort is stable, but charts with equal order values come out in HashMap iteration
		// order, which is not fixed.
		chartMap.entrySet().stream().sorted((e1, e2) -> Integer.compare(e1.getKey().getOrder(), e2.getKey().getOrder())).forEachOrdered(e -> 
		{
			Chart chart = e.getKey();
			// The key is the Chart built from the first matching row, because HashMap keeps the
			// original key object when a later equal key is put.
			chart.setChartFields(e.getValue());
			chartSet.add(chart);
		});
		
		LOGGER.info("Total chart count " + chartSet.size());
		LOGGER.info("Chart Data for report " + reportId + " - " + reportName + " - "+ chartSet);
		return chartSet;
	}

	private void addChartIntoMap(Chart chart, ChartField chartField) {

		if (chartMap.containsKey(chart)) {

			LOGGER.info("Found related chart data in the map. Updating same object : " + chart.getId() + " - " + chart.getType());

			Set<ChartField> chartfields = chartMap.get(chart);
			chartfields.add(chartField);
			chartMap.put(chart, chartfields);
		} else {
			LOGGER.info("Adding new chart data in the map : " + chart.getId() + " - " + chart.getType());

			Set<ChartField> chartfields = new HashSet<>();
			chartfields.add(chartField);
			chartMap.put(chart, chartfields);
		}
	}

}
