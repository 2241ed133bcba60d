package com.brinorix.mi.data;

import com.brinorix.data.TaskScheduleBean;
import com.brinorix.mi.manager.ReportFieldTemplateManager;
import com.brinorix.util.DBAction;

/**
 * The schedules that refresh the cached values of a view level filter group: subject FILTERREFRESH,
 * unit FILTERGROUPID, the unit id being the group id (the id of the group template).
 */
public final class ViewLevelFilterRefreshTaskSchedule {

	private ViewLevelFilterRefreshTaskSchedule() {
	}

	/** True when the schedule refreshes a view level filter group. */
	public static boolean isViewLevelFilterRefreshTaskSchedule(TaskScheduleBean schedule) {
		return schedule != null
			&& "FILTERREFRESH".equals(schedule.getScheduleSubjectCode())
			&& "FILTERGROUPID".equals(schedule.getScheduleUnitCode());
	}

	/**
	 * True while the group the schedule refreshes still exists: its template is there, is a view
	 * level filter group and is not deleted.
	 */
	public static boolean isValid(DBAction dba, TaskScheduleBean schedule) throws Exception {
		if (!isViewLevelFilterRefreshTaskSchedule(schedule) || schedule.getScheduleUnitId() == null) {
			return false;
		}
		ReportFieldTemplateBean template = new ReportFieldTemplateManager().selectReportFieldTemplate(dba, schedule.getScheduleUnitId());
		return ViewLevelFilterGroupBean.isViewLevelFilterGroupTemplate(template)
			&& !"DELETED".equals(template.getStatusCode());
	}
}
