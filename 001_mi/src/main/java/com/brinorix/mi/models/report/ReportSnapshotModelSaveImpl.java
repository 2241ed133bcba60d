package com.brinorix.mi.models.report;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * A snapshot posted by the snapshot dialog to be saved, read from JSON.
 */
public class ReportSnapshotModelSaveImpl implements ReportSnapshotModel {
	private Integer reportId;
	private Integer snapshotId;
	private String snapshotName;
	private String snapshotDesc;
	private boolean privateSnapshot;
	private List<RecipientModelImpl> users;
	private boolean privateSharingEnabled;

	/**
	 * @param json the snapshot as JSON
	 * @return the snapshot, or null for null or empty input
	 */
	public static ReportSnapshotModel fromJson(String json) {
		return new Gson().fromJson(json, ReportSnapshotModelSaveImpl.class);
	}

	public ReportSnapshotModelSaveImpl() {
	}

	@Override
	public Integer getReportId() {
		return reportId;
	}

	@Override
	public Integer getSnapshotId() {
		return snapshotId;
	}

	@Override
	public String getSnapshotName() {
		return snapshotName;
	}

	@Override
	public String getSnapshotDesc() {
		return snapshotDesc;
	}

	@Override
	public boolean isPrivateSnapshot() {
		return privateSnapshot;
	}

	@Override
	public List<RecipientModel> getUsers() {
		return users == null ? new ArrayList<RecipientModel>() : new ArrayList<RecipientModel>(users);
	}

	@Override
	public boolean isPrivateSharingEnabled() {
		return privateSharingEnabled;
	}
}
