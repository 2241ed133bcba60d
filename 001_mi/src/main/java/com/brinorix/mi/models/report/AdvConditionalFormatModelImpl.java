/*
 * Exposes a stored alert as an AdvConditionalFormatModel. Every scalar getter reads the alert bean
 * directly on each call. Only the logic filters are turned into models, each bound to the report
 * and session held here.
 */
package com.brinorix.mi.models.report;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportAlertBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportWrapperBean;

import java.util.ArrayList;
import java.util.List;

/**
 * An advanced conditional format of a report column, read from its stored alert.
 */
public class AdvConditionalFormatModelImpl implements AdvConditionalFormatModel {

	private final ReportAlertBean ralb;
	private final ReportWrapperBean rwb;
	/**
	 * Used only to build the filter logic models.
	 */
	private final SessionBean sb;

	/**
	 * @param ralb the alert
	 * @param rwb the report
	 * @param sb the current session
	 */
	public AdvConditionalFormatModelImpl(ReportAlertBean ralb, ReportWrapperBean rwb, SessionBean sb) {
		this.ralb = ralb;
		this.rwb = rwb;
		this.sb = sb;
	}

	@Override
	public Integer getAlertId() {
		return ralb.getAlertId();
	}

	@Override
	public Integer getReportId() {
		return ralb.getReportId();
	}

	@Override
	public Integer getFieldId() {
		return ralb.getFieldId();
	}

	@Override
	public String getAlertDescription() {
		return ralb.getAlertDescription();
	}

	@Override
	public String getColourCode() {
		return ralb.getColourCode();
	}

	@Override
	public String getDisplayType() {
		return ralb.getDisplayType();
	}

	@Override
	public String getFormatCode() {
		return ralb.getFormatCode();
	}

	@Override
	public String getValueTypeCode() {
		return ralb.getValueTypeCode();
	}

	@Override
	public Integer getSortOrder() {
		return ralb.getSortOrder();
	}

	/**
	 * @return the alert's filter logic, in order
	 */
	@Override
	public List<FilterLogicModel> getLogicFilters() {
		List<FilterLogicModel> list = new ArrayList<FilterLogicModel>();
		List<ReportFilterBean> filters = ralb.getLogicFilters();
		if (filters != null) {
			for (ReportFilterBean rfb : filters) {
				// Each model is built from the report, its own filter id, the session and the
				// alert's whole filter list, in the list's order; a null list gives an empty
				// result rather than null.
				list.add(new FilterLogicModelFilterImpl(rwb, rfb.getFilterId(), sb, filters));
			}
		}
		return list;
	}
}
