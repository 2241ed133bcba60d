package com.brinorix.mi.models;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.models.report.InitReportModelSessionImpl;
import com.brinorix.mi.web.form.MIForm;

import java.util.List;
import java.util.Map;

/**
 * CSV load into the view being edited, as held on the user's form.
 */
public class LoadCSVModelViewImpl implements LoadCSVModel {

	protected final MIForm form;
	protected final SessionBean sb;

	/**
	 * @param form the user's form
	 * @param sb the current session
	 */
	public LoadCSVModelViewImpl(MIForm form, SessionBean sb) {
		this.form = form;
		this.sb = sb;
	}

	@Override
	public Integer getSourceId() {
		return form.getRvb() == null ? null : form.getRvb().getSourceId();
	}

	@Override
	public String getViewName() {
		return form.getRvb() == null ? null : form.getRvb().getViewName();
	}

	@Override
	public String getViewDescription() {
		return form.getRvb() == null ? null : form.getRvb().getViewDescription();
	}

	@Override
	public String getViewCategory() {
		return form.getRvb() == null ? null : form.getRvb().getCategoryCode();
	}

	/**
	 * Views are filed in a folder only.
	 */
	@Override
	public String getViewSubCategory() {
		return null;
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
