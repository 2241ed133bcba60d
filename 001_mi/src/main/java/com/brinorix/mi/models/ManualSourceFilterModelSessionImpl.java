/*
 * Answers a manual source filter's questions from the user's form on each call, caching nothing:
 * the filter code comes from the form's parameter map, the reminder flag and schedule from the
 * form, and the filter codes and assignee from inherited helpers.
 */
package com.brinorix.mi.models;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.models.report.CustomValue;
import com.brinorix.mi.models.report.RecipientModel;
import com.brinorix.mi.web.form.MIForm;

import java.util.List;

/**
 * Manual source filter being edited, as held on the user's form.
 */
public class ManualSourceFilterModelSessionImpl extends SourceFilterModelSessionImpl implements ManualSourceFilterModel {

	public ManualSourceFilterModelSessionImpl(SessionBean sessionBean, MIForm form) {
		super(sessionBean, form);
	}

	@Override
	public String getFilterCode() {
		// Null both when the form has no parameter map and when the map lacks this key.
		return form.getRtbParameters() == null ? null : form.getRtbParameters().get("SOURCEFILTER_MANUAL_FILTERCODE");
	}

	@Override
	public List<CustomValue<String>> getAvailableFilterCodes() {
		return loadFilterCodes();
	}

	@Override
	public boolean isReminderTaskEnabled() {
		return form.isReminderTaskEnabled();
	}

	@Override
	public FrequencyScheduleModel getReminderTaskFrequencySchedule() {
		return new FrequencyScheduleModel(form.getReminderTaskSchedule());
	}

	@Override
	public RecipientModel getReminderTaskAssignee() {
		return loadRecipient("SOURCEFILTER_REMINDER_TASK_ASSIGNEE");
	}
}
