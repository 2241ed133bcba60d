package com.brinorix.mi.models;

import com.brinorix.mi.models.report.CustomValue;
import com.brinorix.mi.models.report.RecipientModel;

import java.util.List;

/**
 * A source filter whose values are entered by hand, with an optional task reminding someone to
 * keep them up to date.
 */
public interface ManualSourceFilterModel extends SourceFilterModel {

	public String getFilterCode();

	/**
	 * @return the filter type codes of the organisation, with their descriptions
	 */
	public List<CustomValue<String>> getAvailableFilterCodes();

	public boolean isReminderTaskEnabled();

	public FrequencyScheduleModel getReminderTaskFrequencySchedule();

	public RecipientModel getReminderTaskAssignee();
}
