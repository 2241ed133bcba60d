package com.brinorix.mi.models.source;

import java.util.List;
import java.util.Map;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.models.report.InitReportModelSessionImpl;
import com.brinorix.mi.web.form.MIForm;

/**
 * The data sources for a new report, read from the user's form once it has been set up for a new
 * report.
 */
public class SelectSimpleSourceModelSessionImpl implements SelectSimpleSourceModel {

	private final MIForm form;
	private final SessionBean sb;

	/**
	 * @param form the user's form, set up for a new report
	 * @param sb the current user
	 */
	public SelectSimpleSourceModelSessionImpl(MIForm form, SessionBean sb) {
		this.form = form;
		this.sb = sb;
	}

	@Override
	public List<Map<String, Object>> getDataSources() {
		return new InitReportModelSessionImpl(form, sb).getDataSources();
	}

	/**
	 * @return true when the user's role may create data sources
	 */
	@Override
	public boolean isUserCanCreateDataSource() {
		return sb.getCurrRole().isCRUD("DATASOURCE", "C") || sb.getCurrRole().isCRUD("DATASOURCEADMIN", "C");
	}
}
