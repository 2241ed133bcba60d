package com.brinorix.report.render.options;

import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.report.ReportContext;

/**
 * Options of a report shown beside another (co-display) in a PDF document. A co-displayed report
 * shown on the right of its base report gets half the chart width.
 */
public class PdfCoDisplayRenderOptions extends PdfRenderOptions {

	private static final long serialVersionUID = 1L;

	public PdfCoDisplayRenderOptions(ReportContext context, ReportWrapperBean baseReport) {
		super();
		Integer reportId = context.getReport().getReportId();
		for (ReportAssociateBean rab : baseReport.getRabList()) {
			if (reportId.equals(rab.getChildReportId()) && "RIGHT".equals(rab.getPlacementCode())) {
				ReportSizeInfo size = ReportSizeInfo.DEFAULT;
				this.reportSizeInfo = new ReportSizeInfo(new ReportSizeInfo.Size(size.getDefaultChartWidth().getPixelValue() / 2),
						size.getDefaultChartHeight(), false);
			}
		}
	}
}
