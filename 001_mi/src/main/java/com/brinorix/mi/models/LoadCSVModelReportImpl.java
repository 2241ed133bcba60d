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
	 * @return the field separator set on the form for the upload
	 */
	@Override
	public String getDelimiter() {
		return form.getCsvFieldSeparator();
	}

	@Override
	public String getTextQualifier() {
		return "\"";
	}

	/**
	 * @return whether the first row holds the column titles: as the form's CSV view is set (query
	 *         sequence 1); a new load, with no CSV view yet, reads its first row as titles
	 */
	@Override
	public boolean isFirstRowHeader() {
		return form.getCsvRvb() == null || form.getCsvRvb().getQuerySequence() == null || form.getCsvRvb().getQuerySequence().intValue() == 1;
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
