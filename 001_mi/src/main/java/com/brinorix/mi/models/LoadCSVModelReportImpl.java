package com.brinorix.mi.models;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.models.report.InitReportModelSessionImpl;
import com.brinorix.mi.web.form.MIForm;

import java.util.List;
import java.util.Map;

/**
 * CSV load for a new report, as held on the user's form: the data source chosen for the report.
 */
public class LoadCSVModelReportImpl implements LoadCSVModel {

	protected final MIForm form;
	protected final SessionBean sb;

	/**
	 * @param form the user's form
	 * @param sb the current session
	 */
	public LoadCSVModelReportImpl(MIForm form, SessionBean sb) {
		this.form = form;
		this.sb = sb;
	}

	@Override
	public Integer getSourceId() {
		return form.getRwb() == null ? null : form.getRwb().getReportHeader().getSourceId();
	}

	/**
	 * The view is named after the report being started.
	 */
	@Override
	public String getViewName() {
		return form.getRwb() == null ? null : form.getRwb().getReportHeader().getReportName();
	}

	@Override
	public String getViewDescription() {
		return form.getRwb() == null ? null : form.getRwb().getReportHeader().getReportDescription();
	}

	@Override
	public String getViewCategory() {
		return form.getRwb() == null ? null : form.getRwb().getReportHeader().getCategoryCode();
	}

	@Override
	public String getViewSubCategory() {
		return form.getRwb() == null ? null : form.getRwb().getReportHeader().getSubCategoryCode();
	}

	/**
	 * A new load reads comma separated values with a header row.
	 */
	@Override
	public String getDelimiter() {
		return ",";
	}

	@Override
	public String getTextQualifier() {
		return "\"";
	}

	@Override
	public boolean isFirstRowHeader() {
		return true;
	}

	@Override
	public String getFileName() {
		return form.getUpload() == null ? null : form.getUpload().getFileName();
	}

	/**
	 * @return the data sources the user may write a CSV file to
	 */
	@Override
	public List<Map<String, Object>> getDataSources() {
		return InitReportModelSessionImpl.writableDataSources(form, sb);
	}
}
