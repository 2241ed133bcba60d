package com.brinorix.mi.models.report;

/**
 * A saved run of a report: a bookmark, a snapshot or a history entry, with its name, who made it and when.
 */
public interface ReportInstanceModel {
	public Integer getInstanceId();

	public Integer getReportId();

	public String getInstanceType();

	public String getName();

	public String getDescription();

	public boolean isPublicInstance();

	public Integer getCreatorId();

	public String getCreatorName();

	public String getCreationDate();

	public String getStatusCode();

	public Integer getRowsProcessed();

	public boolean isCanDelete();
}
