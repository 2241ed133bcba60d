/*
 * Reads the MDX from the report header's SQL text. When it is blank, marks a report error and
 * returns null without connecting. Otherwise opens the cube and runs the query through
 * OlapResultSetGenerator's static helpers, disconnecting in a finally block.
 */
package com.brinorix.report.result;

import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.olap.XMLAAction;
import com.brinorix.report.ReportContext;
import com.brinorix.util.DBAction;

/**
 * Runs a report written directly in MDX (its header holds the query) on the report's XMLA
 * source.
 */
public class MDXResultSetGenerator {

	public MDXResultSetGenerator() {
	}

	public ReportResultSet generateResultSet(ReportContext context) throws Exception {
		ReportWrapperBean report = context.getReport();
		String mdx = report.getReportHeader().getSQLText();
		if (mdx == null || mdx.trim().length() == 0) {
			report.setRunError(ReportWrapperBean.RunError.RUN_REPORTERROR);
			return null;
		}
		DBAction action = null;
		XMLAAction xmla = null;
		try {
			action = new DBAction();
			xmla = OlapResultSetGenerator.openCube(context, action);
			return OlapResultSetGenerator.runMdx(context, xmla, mdx);
		} finally {
			OlapResultSetGenerator.close(xmla, action);
		}
	}
}
