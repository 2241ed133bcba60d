package com.brinorix.mi.models.report;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportWrapperBean;

/**
 * Settings of a field that splits a report into sections: whether sections are tabs or pages and how their titles look. Values are read from the REPORTFIELD formats stored for the section field.
 */
public class SectionFormatModelImpl implements SectionFormatModel {
	private ReportWrapperBean rwb = null;
	private Integer sectionId = null;

	/**
	 * @param rwb the report
	 * @param sb the current session
	 * @param sectionId the section field
	 */
	public SectionFormatModelImpl(ReportWrapperBean rwb, SessionBean sb, Integer sectionId) {
		this.rwb = rwb;
		this.sectionId = sectionId;
	}

	private String format(String code) {
		String value = rwb.getMappedFormat("REPORTFIELD|" + sectionId + "|" + code);
		return value == null || value.length() == 0 ? null : value;
	}

	@Override
	public Integer getReportId() {
		return rwb.getReportId();
	}

	@Override
	public Integer getSectionId() {
		return sectionId;
	}

	@Override
	public String getSectiontab() {
		return format("SECTIONTAB");
	}

	@Override
	public String getSectionpage() {
		return format("SECTIONPAGE");
	}

	@Override
	public String getBreakstyle() {
		return format("BREAKSTYLE");
	}

	@Override
	public String getDatafontfamily() {
		return format("DATAFONTFAMILY");
	}

	@Override
	public String getDatafontsize() {
		return format("DATAFONTSIZE");
	}

	@Override
	public String getDatafontcolour() {
		return format("DATAFONTCOLOUR");
	}

	@Override
	public String getDatafontweight() {
		return format("DATAFONTWEIGHT");
	}

	@Override
	public String getDatafontstyle() {
		return format("DATAFONTSTYLE");
	}

	@Override
	public String getBackgroundcolour() {
		return format("BACKGROUNDCOLOUR");
	}

	@Override
	public String getTextalign() {
		return format("TEXTALIGN");
	}
}
