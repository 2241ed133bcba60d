package com.brinorix.mi.models.report;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.util.OrgCache;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A bookmark of a report, loaded for the bookmark dialog.
 */
public class ReportBookmarkModelImpl implements ReportBookmarkModel {
	private static final Logger log = Logger.getLogger(ReportBookmarkModelImpl.class.getName());

	private Integer reportId = null;
	private Integer bookmarkId = null;
	private String bookmarkName = null;
	private String bookmarkDesc = null;
	private boolean privateBookmark = false;
	private List<RecipientModel> users = new ArrayList<RecipientModel>();
	private boolean privateSharingEnabled = false;

	/**
	 * @param rwb the report
	 * @param instance the bookmark; a new one has only its request type set
	 * @param users the people and groups a private bookmark is shared with, or null
	 * @param ipOrg the organisation, whose PRIVATEREPORTSHARE setting decides whether bookmarks can be private
	 */
	public ReportBookmarkModelImpl(ReportWrapperBean rwb, ReportInstanceBean instance, List<PersonSearchBean> users, Integer ipOrg) {
		this.reportId = rwb.getReportId();
		this.bookmarkId = instance.getReportInstanceId();
		this.bookmarkName = instance.getInstanceName();
		this.bookmarkDesc = instance.getInstanceDescription();
		this.privateBookmark = instance.getRequestTypeCode() != null && !"ORGANISATION".equals(instance.getRequestTypeCode());
		if (users != null) {
			for (PersonSearchBean psb : users) {
				this.users.add(new RecipientModelImpl(psb));
			}
		}
		try {
			this.privateSharingEnabled = Boolean.parseBoolean(OrgCache.getInstance().getOrgParm(ipOrg, "PRIVATEREPORTSHARE"));
		} catch (Exception e) {
			log.warn("Could not read PRIVATEREPORTSHARE: " + e);
		}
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
		return users;
	}

	@Override
	public boolean isPrivateSharingEnabled() {
		return privateSharingEnabled;
	}
}
