package com.brinorix.report.render.options;

import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportWrapperBean;

import javax.servlet.http.HttpSession;

/**
 * Options of a report co-displayed with the report on the output page. Reports placed on the
 * right get half width charts.
 */
public class CoDisplayRenderOptions extends RenderOptions {

	private static final long serialVersionUID = 1L;

	public CoDisplayRenderOptions(HttpSession session, ReportWrapperBean displayReport, ReportWrapperBean coDisplayReport) {
		this.reportDisplayTemplate = coDisplayReport.getReportHeader().getReportTemplateCode();
		if (displayReport != null && displayReport.getRabList() != null) {
			for (ReportAssociateBean rab : displayReport.getRabList()) {
				if (coDisplayReport.getReportId().equals(rab.getChildReportId()) && "RIGHT".equals(rab.getPlacementCode())) {
					this.reportSizeInfo = new ReportSizeInfo(new ReportSizeInfo.Size(ReportSizeInfo.DEFAULT.getDefaultChartWidth().getPixelValue() / 2),
							ReportSizeInfo.DEFAULT.getDefaultChartHeight(), false);
				}
			}
		}
	}
}
