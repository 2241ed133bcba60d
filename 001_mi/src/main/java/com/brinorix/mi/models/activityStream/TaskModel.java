package com.brinorix.mi.models.activityStream;

import com.brinorix.mi.models.report.RecipientModel;

/**
 * A task raised in a discussion or activity stream: its type, priority and status, who asked for
 * it and who it is assigned to.
 */
public interface TaskModel {

	public enum TaskType {
		GENERAL,
		NEWCONTENT,
		CHANGEREQUEST,
		DELETECONTENT,
		NEWUSER,
		DATAQUALITY,
		REPORTAPPROVAL
	}

	public enum TaskStatus {
		UNASSIGNED,
		ASSIGNED,
		INPROGRESS,
		REVIEW,
		CLOSED,
		APPROVED,
		REJECTED
	}

	public enum TaskPriority {
		LOW,
		MEDIUM,
		HIGH
	}

	/**
	 * Kind of content a new content task asks for.
	 */
	public enum TaskContentType {
		REPORT,
		DASHBOARD,
		STORYBOARD,
		VIEW,
		DATASOURCE
	}

	public String getTaskType();

	public String getTaskContentType();

	public String getTaskPriority();

	public String getTaskStatus();

	public RecipientModel getTaskAssignedRecipient();

	public void setTaskAssignedRecipient(RecipientModel taskAssignedRecipient);

	public RecipientModel getTaskCreator();
}
