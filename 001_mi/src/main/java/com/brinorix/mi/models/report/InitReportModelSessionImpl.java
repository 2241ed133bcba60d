package com.brinorix.mi.models.report;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.web.form.MIForm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The new report being started, as held on the user's form, with the data sources the user may
 * read.
 */
public class InitReportModelSessionImpl implements InitReportModel {

	private final MIForm form;
	private final SessionBean sb;

	/**
	 * @param form the user's form
	 * @param sb the current session
	 */
	public InitReportModelSessionImpl(MIForm form, SessionBean sb) {
		this.form = form;
		this.sb = sb;
	}

	private ReportHeaderBean header() {
		return form.getRwb() == null ? null : form.getRwb().getReportHeader();
	}

	/**
	 * @return true when the report is a personal (ADHOC role code) one
	 */
	@Override
	public boolean isAdhoc() {
		return header() != null && "ADHOC".equals(header().getRoleCode());
	}

	@Override
	public String getReportType() {
		return header() == null ? null : header().getActionFamilyCode();
	}

	@Override
	public Integer getViewId() {
		return header() == null ? null : header().getViewId();
	}

	@Override
	public Integer getSourceId() {
		return header() == null ? null : header().getSourceId();
	}

	@Override
	public Integer getDefaultViewId() {
		return form.getDefaultViewId();
	}

	/**
	 * A report being started has no uploaded file yet.
	 */
	@Override
	public String getFileComment() {
		return null;
	}

	/**
	 * @return one entry per data source the user may read: sourceId, name, description,
	 *         writable and selected
	 */
	@Override
	public List<Map<String, Object>> getDataSources() {
		return dataSources(form, sb, "READ", false);
	}

	/**
	 * @return one entry per data source the user may write an uploaded file to
	 */
	public static List<Map<String, Object>> writableDataSources(MIForm form, SessionBean sb) {
		return dataSources(form, sb, "UPDATE", true);
	}

	/**
	 * Data sources of the user's form the user has the given access to.
	 * @param writableOnly only sources whose database can be written to
	 */
	static List<Map<String, Object>> dataSources(MIForm form, SessionBean sb, String access, boolean writableOnly) {
		List<Map<String, Object>> sources = new ArrayList<Map<String, Object>>();
		if (form.getDataSourceList() == null) {
			return sources;
		}
		Integer selected = form.getRwb() == null ? null : form.getRwb().getReportHeader().getSourceId();
		for (ReportViewSourceBean source : form.getDataSourceList().values()) {
			if (!sb.checkSourceAccess(source.getSourceId(), access)) {
				continue;
			}
			boolean writable = MIAdminProcess.canWriteToDataSourceDB(source, null);
			if (writableOnly && !writable) {
				continue;
			}
			Map<String, Object> entry = new LinkedHashMap<String, Object>();
			entry.put("sourceId", source.getSourceId());
			entry.put("name", source.getSourceName());
			entry.put("description", source.getSourceDescription());
			entry.put("writable", Boolean.valueOf(writable));
			entry.put("selected", Boolean.valueOf(source.getSourceId().equals(selected)));
			sources.add(entry);
		}
		return sources;
	}
}
