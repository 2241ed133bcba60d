/*
 * Holds a saved report run as plain values, with each getter returning its field unchanged.
 * Nothing here derives, formats or checks a value.
 */
package com.brinorix.mi.models.report;

/**
 * A saved run of a report as the report definition JSON carries it.
 */
public class ReportInstanceModelImpl implements ReportInstanceModel {
	private Integer instanceId;
	private Integer reportId;
	private String instanceType;
	private String name;
	private String description;
	private boolean publicInstance;
	private Integer creatorId;
	private String creatorName;
	/**
	 * Kept as an already formatted string; nothing here parses or converts it.
	 */
	private String creationDate;
	private String statusCode;
	private Integer rowsProcessed;
	/**
	 * Read from the stored flag, unlike the history model, which always answers false.
	 */
	private boolean canDelete;

	/**
	 * A newly built instance answers null from every object getter and false from both flags.
	 */
	public ReportInstanceModelImpl() {
	}

	@Override
	public Integer getInstanceId() {
		return instanceId;
	}

	@Override
	public Integer getReportId() {
		return reportId;
	}

	@Override
	public String getInstanceType() {
		return instanceType;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public boolean isPublicInstance() {
		return publicInstance;
	}

	@Override
	public Integer getCreatorId() {
		return creatorId;
	}

	@Override
	public String getCreatorName() {
		return creatorName;
	}

	@Override
	public String getCreationDate() {
		return creationDate;
	}

	@Override
	public String getStatusCode() {
		return statusCode;
	}

	@Override
	public Integer getRowsProcessed() {
		return rowsProcessed;
	}

	@Override
	public boolean isCanDelete() {
		return canDelete;
	}
}
