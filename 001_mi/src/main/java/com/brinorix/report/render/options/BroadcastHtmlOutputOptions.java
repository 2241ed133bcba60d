package com.brinorix.report.render.options;

import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.report.ReportContext;

/**
 * HTML of a broadcast report. Mailed reports refer to their images as mail resources; reports
 * written to a server refer to files written next to the report.
 */
public class BroadcastHtmlOutputOptions extends HtmlOutputOptions {

	private static final long serialVersionUID = 1L;

	public BroadcastHtmlOutputOptions(ReportContext context, ReportBroadcastBean broadcast) {
		super(String.valueOf(context.getReport().getReportId()),
				"FTP".equals(broadcast.getBroadcastTypeCode()) ? "image_{0}" : "http://localhost/{0}",
				"FTP".equals(broadcast.getBroadcastTypeCode()) ? "binary_{0}" : "http://localhost/{0}");
		this.inlineStyles = true;
	}
}
