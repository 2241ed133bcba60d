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
