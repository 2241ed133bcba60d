package com.brinorix.mi.models.filter;

import com.brinorix.mi.data.ReportWrapperBean;

/**
 * The prompt filters of one report, with where the report shows them and whether its last run
 * failed.
 */
public class ReportFiltersModelImpl extends ReportFiltersModel {

	private final transient ReportWrapperBean rwb;

	/**
	 * @param dataSource the source of the report's filters
	 * @param rwb the report
	 */
	public ReportFiltersModelImpl(ReportFilterDataSource dataSource, ReportWrapperBean rwb) {
		super(dataSource);
		this.rwb = rwb;
	}

	/**
	 * @return where the report shows its filters, for its organisation
	 */
	public String getFilterLocation() {
		return rwb.getPromptFilterLocation(rwb.getReportHeader().getIpOrg());
	}

	public boolean isRunError() {
		return rwb.getRunError() != ReportWrapperBean.RunError.RUN_NOERROR;
	}
}
