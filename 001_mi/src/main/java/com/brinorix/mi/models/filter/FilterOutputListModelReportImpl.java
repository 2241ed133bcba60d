package com.brinorix.mi.models.filter;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportWrapperBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The prompt filters and prompted parameters of a report, as its filter panel shows them.
 */
public class FilterOutputListModelReportImpl implements FilterOutputListModel {

	private final ReportWrapperBean rwb;
	private final SessionBean sb;

	/**
	 * @param rwb the report
	 * @param sb the current session
	 */
	public FilterOutputListModelReportImpl(ReportWrapperBean rwb, SessionBean sb) {
		this.rwb = rwb;
		this.sb = sb;
	}

	@Override
	public Integer getReportId() {
		return rwb.getReportId();
	}

	@Override
	public List<FilterOutputModel> getFilterModels() {
		List<FilterOutputModel> models = new ArrayList<FilterOutputModel>();
		rwb.ensurePromptFilters();
		for (ReportFilterBean rfb : rwb.getPromptFilters()) {
			models.add(new FilterOutputModelImpl(rfb, rwb, sb));
		}
		for (ReportFilterBean rfb : rwb.getParamPromptFilters()) {
			models.add(new FilterOutputModelImpl(rfb, rwb, sb));
		}
		return models;
	}

	@Override
	public String getFilterLocation() {
		return rwb.getPromptFilterLocation(rwb.getReportHeader().getIpOrg());
	}
}
