package com.brinorix.mi.models.report;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportWrapperBean;

/**
 * One filter of a report, read from the report's filter and the view field it is on. It reads as a
 * parameter filter does, but is named as a filter, is on a report field and keeps the access
 * filter of its view field.
 */
public class ReportFieldModelFilterImpl extends ReportFieldModelParameterImpl {

	private ReportWrapperBean filterReport = null;
	private ReportFilterBean filter = null;
	private ReportFieldTemplateBean filterTemplate = null;
	private SessionBean filterSession = null;

	/** Constructor
	 * @param rwb The ReportWrapperBean
	 * @param filterId the id of the filter on the report
	 * @param sb the session
	 */
	public ReportFieldModelFilterImpl(ReportWrapperBean rwb, Integer filterId, SessionBean sb) {
		this(rwb, rwb.getFilterBean(filterId), rwb.getTemplateForFilter(filterId), sb);
	}

	/**
	 * @param rwb the report
	 * @param rfb the filter
	 * @param rftb the view field the filter is on
	 * @param sb the session
	 */
	public ReportFieldModelFilterImpl(ReportWrapperBean rwb, ReportFilterBean rfb, ReportFieldTemplateBean rftb, SessionBean sb) {
		super(rwb, rfb, rftb, sb);
		this.filterReport = rwb;
		this.filter = rfb;
		this.filterTemplate = rftb;
		this.filterSession = sb;
	}

	@Override
	public String getFieldName() {
		return filterReport.getFilterDisplayName(filter.getFilterId(), filterSession);
	}

	@Override
	public Integer getFieldId() {
		return filter.getFieldId();
	}

	@Override
	public String getAccessFilterCode() {
		return filterTemplate.getAccessFilterCode();
	}
}
