package com.brinorix.mi.process;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import com.brinorix.mi.data.CachedFilterBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.interfaces.ssrs.ReportServicesReportFilter;
import com.brinorix.mi.interfaces.ssrs.ReportServicesReportResult;
import com.brinorix.mi.interfaces.ssrs.SSRSAction;
import com.brinorix.mi.util.DataSet;
import com.brinorix.mi.util.FilterHolder;
import com.brinorix.report.ReportContext;
import com.brinorix.util.DBAction;

/**
 * Reports of a reporting services source: the reports the source offers, their parameters
 * (the filters of the report on them), the values a parameter takes, and running them.
 */
public class MISSRSProcess {

	private static final Logger logger = Logger.getLogger(MISSRSProcess.class);

	private static void close(SSRSAction action) {
		if (action == null) return;
		try {
			action.disconnect();
		} catch (Exception e) {
			logger.debug(e);
		}
	}

	/**
	 * The paths of the reports a reporting services source offers.
	 */
	public static ArrayList<String> getSSRSReports(DBAction action, Integer sourceId) {
		SSRSAction ssrs = null;
		try {
			ssrs = new SSRSAction(sourceId);
			return new ArrayList<String>(ssrs.getReportPaths());
		} catch (Exception e) {
			logger.error("Reports of source " + sourceId + " not read: " + e, e);
			return new ArrayList<String>();
		} finally {
			close(ssrs);
		}
	}

	/**
	 * The reports a reporting services source (as entered) offers: maps of TABLE_NAME (the
	 * report's path) and REPORT_NAME (the last part of the path).
	 */
	public static List<Map<String, String>> listReports(ReportViewSourceBean source) throws Exception {
		SSRSAction ssrs = null;
		try {
			ssrs = new SSRSAction(source);
			List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
			for (String path : ssrs.getReportPaths()) {
				Map<String, String> report = new HashMap<String, String>();
				report.put("TABLE_NAME", path);
				report.put("REPORT_NAME", path.substring(path.lastIndexOf('/') + 1));
				reports.add(report);
			}
			return reports;
		} finally {
			close(ssrs);
		}
	}

	/**
	 * The parameters (filters) of a report of the source of a report header.
	 *
	 * @param reportPath the report's path (the header's execution object when empty)
	 * @param cacheView whether the values of cached parameters are kept (they are read with the
	 *            definition)
	 */
	public static ArrayList<ReportServicesReportFilter> loadSSRSReportFilters(ReportHeaderBean header, String reportPath, boolean cacheView) {
		String path = (reportPath == null || reportPath.length() == 0) ? header.getExecutionObjectName() : reportPath;
		SSRSAction ssrs = null;
		try {
			ssrs = new SSRSAction(header.getSourceId());
			ReportServicesReportResult definition = ssrs.getReportDefinition(path, cacheView);
			return (definition == null || definition.getFilters() == null) ? new ArrayList<ReportServicesReportFilter>() : definition.getFilters();
		} catch (Exception e) {
			logger.error("Parameters of report " + path + " not read: " + e, e);
			return new ArrayList<ReportServicesReportFilter>();
		} finally {
			close(ssrs);
		}
	}

	/**
	 * The values a parameter of the report of a cached filter takes, given the values of the
	 * parameters before it.
	 *
	 * @param parameterName the parameter (column) whose values are wanted
	 * @param values the values of the other parameters, by parameter name
	 */
	public static ArrayList<String> getCachedFilterRows(SSRSAction action, CachedFilterBean filter, String parameterName, Map<String, FilterHolder> values)
			throws Exception {
		ReportHeaderBean header = MIReportProcess.loadReportHeader(null, filter.getReportId());
		Map<String, String> parameters = new HashMap<String, String>();
		if (values != null) {
			for (Map.Entry<String, FilterHolder> entry : values.entrySet()) {
				parameters.put(entry.getKey(), entry.getValue().getFilterValue());
			}
		}
		return action.getValidValues(header.getExecutionObjectName(), parameterName, parameters);
	}

	/**
	 * Runs the report of a context on its reporting services source with the values of its
	 * active filters as the report's parameters.
	 *
	 * @param withImages whether the images (charts) of the report are fetched too
	 */
	public static DataSet getSSRSReportData(ReportContext context, ArrayList<ReportFilterBean> activeFilters, boolean withImages) throws Exception {
		ReportWrapperBean report = context.getReport();
		Map<String, String> parameters = new HashMap<String, String>();
		for (ReportFilterBean filter : activeFilters) {
			if (filter.isIgnore()) continue;
			ReportFieldTemplateBean template = report.getTemplateForFilter(filter.getFilterId());
			if (template == null) continue;
			parameters.put(template.getColumnName(), filter.getValueDataOne());
		}
		SSRSAction ssrs = null;
		try {
			ssrs = new SSRSAction(report.getReportHeader().getSourceId());
			return ssrs.runReport(report.getReportHeader().getExecutionObjectName(), parameters, withImages);
		} finally {
			close(ssrs);
		}
	}
}
