package com.brinorix.mi.models;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.web.form.MIForm;

/**
 * Report source filter being edited, as held on the user's form; the filter task's text id is the
 * report.
 */
public class ReportSourceFilterModelSessionImpl extends SourceFilterModelSessionImpl implements ReportSourceFilterModel {

	public ReportSourceFilterModelSessionImpl(SessionBean sessionBean, MIForm form) {
		super(sessionBean, form);
	}

	@Override
	public Integer getReportId() {
		return task() == null ? null : task().getTextId();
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
