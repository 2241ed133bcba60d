package com.brinorix.mi.models;

import com.brinorix.mi.models.report.RecipientModel;

/**
 * A source filter loaded from an uploaded CSV file, with an optional task reminding someone to
 * upload a new file.
 */
public interface CsvSourceFilterModel extends SourceFilterModel {

	public boolean isReminderTaskEnabled();

	public FrequencyScheduleModel getReminderTaskFrequencySchedule();

	public RecipientModel getReminderTaskAssignee();

	/**
	 * @return the name of the file uploaded for this filter, or null when none was uploaded
	 */
	public String getUploadedFileName();
}
