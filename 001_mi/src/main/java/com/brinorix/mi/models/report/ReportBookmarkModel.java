package com.brinorix.mi.models.report;

import java.util.List;

/**
 * A bookmark of a report as the bookmark dialog shows and posts it: its name and description, and whether it is private and to whom.
 */
public interface ReportBookmarkModel {
	public Integer getReportId();

	public Integer getBookmarkId();

	public String getBookmarkName();

	public String getBookmarkDesc();

	public boolean isPrivateBookmark();

	public List<RecipientModel> getUsers();

	public boolean isPrivateSharingEnabled();
}
