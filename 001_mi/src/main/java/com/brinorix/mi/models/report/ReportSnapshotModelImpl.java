package com.brinorix.mi.models.report;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.util.OrgCache;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A snapshot of a report, loaded for the snapshot dialog.
 */
public class ReportSnapshotModelImpl implements ReportSnapshotModel {
	private static final Logger log = Logger.getLogger(ReportSnapshotModelImpl.class.getName());

	private Integer reportId = null;
	private Integer snapshotId = null;
	private String snapshotName = null;
	private String snapshotDesc = null;
	private boolean privateSnapshot = false;
	private List<RecipientModel> users = new ArrayList<RecipientModel>();
	private boolean privateSharingEnabled = false;

	/**
	 * @param rwb the report
	 * @param instance the snapshot; a new one has only its request type set
	 * @param users the people and groups a private snapshot is shared with, or null
	 * @param ipOrg the organisation, whose PRIVATEREPORTSHARE setting decides whether snapshots can be private
	 */
	public ReportSnapshotModelImpl(ReportWrapperBean rwb, ReportInstanceBean instance, List<PersonSearchBean> users, Integer ipOrg) {
		this.reportId = rwb.getReportId();
		this.snapshotId = instance.getReportInstanceId();
		this.snapshotName = instance.getInstanceName();
		this.snapshotDesc = instance.getInstanceDescription();
		this.privateSnapshot = instance.getRequestTypeCode() != null && !"ORGANISATION".equals(instance.getRequestTypeCode());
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
		return users;
	}

	@Override
	public boolean isPrivateSharingEnabled() {
		return privateSharingEnabled;
	}
}
