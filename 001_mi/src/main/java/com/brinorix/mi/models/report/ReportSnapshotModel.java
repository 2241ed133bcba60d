package com.brinorix.mi.models.report;

import java.util.List;

/**
 * A snapshot of a report as the snapshot dialog shows and posts it: its name and description, and whether it is private and to whom.
 */
public interface ReportSnapshotModel {
	public Integer getReportId();

	public Integer getSnapshotId();

	public String getSnapshotName();

	public String getSnapshotDesc();

	public boolean isPrivateSnapshot();

	public List<RecipientModel> getUsers();

	public boolean isPrivateSharingEnabled();
}
