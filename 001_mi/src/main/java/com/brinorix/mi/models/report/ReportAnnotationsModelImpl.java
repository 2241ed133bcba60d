/*
 * Turns the annotations held on a report wrapper into plain maps for display, and reads the
 * report-level SHOWCHARTANNOS format. Each call to getAnnotations builds a fresh list from the
 * report's current annotations, so nothing is cached between calls.
 */
package com.brinorix.mi.models.report;

import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.PersonCache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The annotations loaded with a report, and its SHOWCHARTANNOS setting.
 */
public class ReportAnnotationsModelImpl implements ReportAnnotationsModel {

	private final ReportWrapperBean rwb;

	/**
	 * @param rwb the report
	 * @param sb the current session
	 * @param form the user's form
	 */
	public ReportAnnotationsModelImpl(ReportWrapperBean rwb, SessionBean sb, MIForm form) {
		this.rwb = rwb;
	}

	@Override
	public Integer getReportId() {
		return rwb.getReportId();
	}

	@Override
	public List<Map<String, Object>> getAnnotations() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		// A report without loaded annotations yields an empty list rather than null, so callers
		// can iterate at once.
		if (rwb.getAnnotations() == null) {
			return list;
		}
		for (Map.Entry<String, TextEntityBean> entry : rwb.getAnnotations().entrySet()) {
			TextEntityBean text = entry.getValue();
			Map<String, Object> annotation = new LinkedHashMap<String, Object>();
			annotation.put("key", entry.getKey());
			annotation.put("textId", text.getTextId());
			annotation.put("text", text.getText());
			annotation.put("authorId", text.getIpPerson());
			// The author name is looked up only when the text has an author id; otherwise
			// authorName stays null beside a null authorId.
			annotation.put("authorName", text.getIpPerson() == null ? null : PersonCache.getFullName(null, text.getIpPerson()));
			list.add(annotation);
		}
		return list;
	}

	@Override
	public boolean isShowChartAnnotations() {
		ReportFormatBean format = rwb.getReportFormat("REPORT", null, "SHOWCHARTANNOS");
		// Any letter case of TRUE turns chart annotations on; a missing format or any other code
		// leaves them off.
		return format != null && "TRUE".equalsIgnoreCase(format.getFormatCode());
	}
}
