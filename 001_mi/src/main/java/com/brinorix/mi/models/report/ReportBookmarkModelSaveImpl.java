package com.brinorix.mi.models.report;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * A bookmark posted by the bookmark dialog to be saved, read from JSON.
 */
public class ReportBookmarkModelSaveImpl implements ReportBookmarkModel {
	private Integer reportId;
	private Integer bookmarkId;
	private String bookmarkName;
	private String bookmarkDesc;
	private boolean privateBookmark;
	private List<RecipientModelImpl> users;
	private boolean privateSharingEnabled;

	/**
	 * @param json the bookmark as JSON
	 * @return the bookmark, or null for null or empty input
	 */
	public static ReportBookmarkModel fromJson(String json) {
		return new Gson().fromJson(json, ReportBookmarkModelSaveImpl.class);
	}

	public ReportBookmarkModelSaveImpl() {
	}

	@Override
	public Integer getReportId() {
		return reportId;
	}

	@Override
	public Integer getBookmarkId() {
		return bookmarkId;
	}

	@Override
	public String getBookmarkName() {
		return bookmarkName;
	}

	@Override
	public String getBookmarkDesc() {
		return bookmarkDesc;
	}

	@Override
	public boolean isPrivateBookmark() {
		return privateBookmark;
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
