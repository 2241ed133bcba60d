package com.brinorix.mi.models;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.UtilString;

/**
 * SQL source filter being edited: as held on the user's form, or with the query and source being
 * tried out on the page.
 */
public class SqlSourceFilterModelSessionImpl extends SourceFilterModelSessionImpl implements SqlSourceFilterModel {

	private final Integer sqlQuerySource;
	private final String sqlQuery;
	private final boolean refreshOnUserCreationEnabled;

	/**
	 * Filter as held on the form.
	 */
	public SqlSourceFilterModelSessionImpl(SessionBean sessionBean, MIForm form) {
		super(sessionBean, form);
		String source = form.getRtbParameters() == null ? null : form.getRtbParameters().get("SOURCEFILTER_SQL_SOURCEID");
		this.sqlQuerySource = UtilString.isNullOrEmpty(source) ? null : Integer.valueOf(source.trim());
		this.sqlQuery = form.getFilterSql();
		this.refreshOnUserCreationEnabled = form.getRtb() != null && "USERREFRESH".equals(form.getRtb().getPriorityCode());
	}

	/**
	 * Filter with the given query and source in place of those on the form.
	 */
	public SqlSourceFilterModelSessionImpl(SessionBean sessionBean, MIForm form, Integer sqlQuerySource, String sqlQuery,
			boolean refreshOnUserCreationEnabled) {
		super(sessionBean, form);
		this.sqlQuerySource = sqlQuerySource;
		this.sqlQuery = sqlQuery;
		this.refreshOnUserCreationEnabled = refreshOnUserCreationEnabled;
	}

	@Override
	public String getSqlQuery() {
		return sqlQuery;
	}

	@Override
	public Integer getSqlQuerySource() {
		return sqlQuerySource;
	}

	@Override
	public boolean isRefreshOnUserCreationEnabled() {
		return refreshOnUserCreationEnabled;
	}

	@Override
	public boolean isAutoUpdateEnabled() {
		return form.isAutoUpdateEnabled();
	}

	@Override
	public FrequencyScheduleModel getAutoUpdateFrequencySchedule() {
		return new FrequencyScheduleModel(form.getTsb());
	}
}
