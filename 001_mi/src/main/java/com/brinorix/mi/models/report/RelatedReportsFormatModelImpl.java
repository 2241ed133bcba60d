package com.brinorix.mi.models.report;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportWrapperBean;

/**
 * Settings of a column that links to related reports: how the link is shown and where the related report opens. Values are read from the REPORTFIELD formats stored for the column.
 */
public class RelatedReportsFormatModelImpl implements RelatedReportsFormatModel {
	private ReportWrapperBean rwb = null;
	private Integer columnId = null;

	/**
	 * @param rwb the report
	 * @param sb the current session
	 * @param columnId the column (report field)
	 */
	public RelatedReportsFormatModelImpl(ReportWrapperBean rwb, SessionBean sb, Integer columnId) {
		this.rwb = rwb;
		this.columnId = columnId;
	}

	private String format(String code) {
		String value = rwb.getMappedFormat("REPORTFIELD|" + columnId + "|" + code);
		return value == null || value.length() == 0 ? null : value;
	}

	@Override
	public Integer getReportId() {
		return rwb.getReportId();
	}

	@Override
	public Integer getColumnId() {
		return columnId;
	}

	@Override
	public String getLinkstyle() {
		return format("LINKSTYLE");
	}

	@Override
	public String getLinktarget() {
		return format("LINKTARGET");
	}

	@Override
	public String getDisplaycolumn() {
		return format("DISPLAYCOLUMN");
	}

	@Override
	public String getTextalign() {
		return format("TEXTALIGN");
	}

	@Override
	public String getDatafontcolour() {
		return format("DATAFONTCOLOUR");
	}
}
