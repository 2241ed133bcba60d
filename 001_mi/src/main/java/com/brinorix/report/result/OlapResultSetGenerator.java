/*
 * Opens an XMLA connection for the report's cube, optionally limits access with source filters,
 * generates MDX from the report and runs it. The static helpers openCube, runMdx and close are
 * shared with MDXResultSetGenerator. runMdx reports failures through the report's run error and a
 * null result rather than an exception.
 */
package com.brinorix.report.result;

import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportSourceFilterBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.olap.OlapStandardReportResult;
import com.brinorix.mi.olap.XMLAAction;
import com.brinorix.mi.process.MIReportGeneratorProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportMDXGenerator;
import com.brinorix.mi.util.OlapDataSet;
import com.brinorix.report.ReportContext;
import com.brinorix.util.DBAction;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.olap4j.CellSet;

/**
 * Runs a report over an OLAP cube: the report's MDX is generated from its fields and filters and
 * run on the cube's XMLA source.
 */
public class OlapResultSetGenerator {

	private static final Logger logger = Logger.getLogger(OlapResultSetGenerator.class);

	public OlapResultSetGenerator() {
	}

	public ReportResultSet generateResultSet(ReportContext context) throws Exception {
		ReportWrapperBean report = context.getReport();
		DBAction action = null;
		XMLAAction xmla = null;
		try {
			action = new DBAction();
			xmla = openCube(context, action);
			ArrayList<ReportSourceFilterBean> sourceFilters = null;
			ReportHeaderBean header = report.getReportHeader();
			List<String> accessFilters = MIReportProcess.parseAccessFilterList(header.getAccessFilterCode());
			// Source filters apply only when the header names access filters and the context has
			// not disabled them; a null list from the lookup ends the run with RUN_ACCESSFILTERREC
			// and no result.
			if (accessFilters.size() > 0 && !context.isDisableSourceFilters()) {
				sourceFilters = MIReportProcess.getSourceFiltersForReport(action, report, new ArrayList<String>(accessFilters), context.getIpPrimaryOrg(),
						context.getIpClientOrg(), header, context.getIpRequestor());
				if (sourceFilters == null) {
					report.setRunError(ReportWrapperBean.RunError.RUN_ACCESSFILTERREC);
					return null;
				}
			}
			String mdx = new ReportMDXGenerator(xmla, report, sourceFilters, context.getIpPrimaryOrg(), context.getIpRequestor(),
					MIReportProcess.getClientReferenceId(context.getIpPrimaryOrg(), context.getIpClientOrg())).generateReportQuery();
			return runMdx(context, xmla, mdx);
		} finally {
			close(xmla, action);
		}
	}

	/**
	 * Connects to the report's cube source, or to the client organisation's copy of it.
	 */
	static XMLAAction openCube(ReportContext context, DBAction action) throws Exception {
		ReportWrapperBean report = context.getReport();
		Integer sourceId = report.getReportHeader().getSourceId();
		// When the primary and client organisations differ, the client's source replaces the
		// header's if one exists; with a null primary organisation the header's source is kept.
		if (context.getIpPrimaryOrg() != null && !context.getIpPrimaryOrg().equals(context.getIpClientOrg())) {
			ReportViewSourceBean client = MIReportGeneratorProcess.getClientSource(context.getIpClientOrg(), sourceId, action);
			if (client != null) {
				sourceId = client.getSourceId();
			}
		}
		return new XMLAAction(action, sourceId, "Report run for report " + report.getReportId(), context.getDbContext());
	}

	/**
	 * Runs an MDX query and turns its cell set into the report's result.
	 */
	static ReportResultSet runMdx(ReportContext context, XMLAAction xmla, String mdx) throws Exception {
		ReportWrapperBean report = context.getReport();
		// The query is stored on the report before it runs, so it is still recorded when execution
		// fails.
		report.setLastSQLQuery(mdx);
		CellSet cellSet = null;
		try {
			cellSet = xmla.executeQuery(mdx);
			OlapStandardReportResult result = new OlapStandardReportResult(cellSet, report);
			report.setDataSet(new OlapDataSet(result));
			Integer[] fieldIds = result.getFieldIds();
			String[] labels = new String[fieldIds.length];
			for (int i = 0; i < fieldIds.length; i++) {
				// Field ids from the cell set that are not among the report's fields keep a null
				// label.
				if (report.getFields().get(fieldIds[i]) != null) {
					labels[i] = report.getFields().get(fieldIds[i]).getColumnHeading();
				}
			}
			String filterText = StandardResultSetGenerator.buildFilterText(context);
			report.setLastQueryFilterString(filterText);
			return new ReportResultSet(fieldIds, labels, result.getAllData(), mdx, filterText);
		} catch (Exception e) {
			logger.error("Error running MDX: " + e + "\n" + mdx, e);
			report.setRunError(ReportWrapperBean.RunError.RUN_SQLERROR);
			report.setLastException(e);
			return null;
		} finally {
			// The cell set is closed even after a failure; the connection itself is left to
			// close().
			if (cellSet != null) {
				xmla.closeCellSet(cellSet);
			}
		}
	}

	/**
	 * Disconnects XMLA first, then the database action, each in its own try so that a failure in
	 * one still lets the other disconnect; errors are only logged.
	 */
	static void close(XMLAAction xmla, DBAction action) {
		try {
			if (xmla != null) {
				xmla.disconnect();
			}
		} catch (Exception e) {
			logger.error("Error: " + e, e);
		}
		try {
			if (action != null) {
				action.disconnect();
			}
		} catch (Exception e) {
			logger.error("Error: " + e, e);
		}
	}
}
