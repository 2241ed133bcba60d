package com.brinorix.ip.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;
import java.sql.Date;

/**
 * One row of AccessGroupMembers: a member of a user group. SubjectTypeCode tells what the member is
 * (PERSON, GROUP, ROLE, LDAP, ...), SubjectId or SubjectCode which one; ExcludeFlag marks a member
 * that is taken out of the group rather than added.
 */
public class AccessGroupMembersBean implements Serializable, EntityBean {

	private static final long serialVersionUID = 1L;

	private Integer AccessGroupId;
	private String SubjectTypeCode;
	private Integer SubjectId;
	private String SubjectCode;
	private Boolean ExcludeFlag;
	private Date StartDate;
	private Date EndDate;
	private String InternalReferenceId;
	private String SubjectDescription;

	/** change status of this bean, one of the EBC_ values of EntityBean */
	private byte AccessGroupMembersChangeStat = EBC_INSERT;

	public AccessGroupMembersBean() {
	}

	/**
	 * @return the change status of this bean as defined by the EBC_ values of EntityBean
	 */
	public byte getEBChangeStat() {
		return AccessGroupMembersChangeStat;
	}

	/**
	 * Forces the change status, e.g. to EBC_DELETE before a save, or back to EBC_INSERT for a copy.
	 */
	public void setEBChangeStat(byte changeStat) {
		this.AccessGroupMembersChangeStat = changeStat;
	}

	/**
	 * Marks the bean as unchanged, normally right after it was loaded. From then on a setter that
	 * really changes a value marks it EBC_UPDATE.
	 */
	public void resetEBChangeStat() {
		this.AccessGroupMembersChangeStat = EBC_UNCHANGED;
	}

	public Integer getAccessGroupId() {
		return AccessGroupId;
	}

	public void setAccessGroupId(Integer AccessGroupId) {
		if (this.AccessGroupMembersChangeStat != EBC_UNCHANGED) {
			this.AccessGroupId = AccessGroupId;
		} else if ((this.AccessGroupId == null) ? (AccessGroupId != null) : !this.AccessGroupId.equals(AccessGroupId)) {
			this.AccessGroupId = AccessGroupId;
			this.AccessGroupMembersChangeStat = EBC_UPDATE;
		}
	}

	public String getSubjectTypeCode() {
		return SubjectTypeCode;
	}

	public void setSubjectTypeCode(String SubjectTypeCode) {
		if (this.AccessGroupMembersChangeStat != EBC_UNCHANGED) {
			this.SubjectTypeCode = SubjectTypeCode;
		} else if ((this.SubjectTypeCode == null) ? (SubjectTypeCode != null) : !this.SubjectTypeCode.equals(SubjectTypeCode)) {
			this.SubjectTypeCode = SubjectTypeCode;
			this.AccessGroupMembersChangeStat = EBC_UPDATE;
		}
	}

	public Integer getSubjectId() {
		return SubjectId;
	}

	public void setSubjectId(Integer SubjectId) {
		if (this.AccessGroupMembersChangeStat != EBC_UNCHANGED) {
			this.SubjectId = SubjectId;
		} else if ((this.SubjectId == null) ? (SubjectId != null) : !this.SubjectId.equals(SubjectId)) {
			this.SubjectId = SubjectId;
			this.AccessGroupMembersChangeStat = EBC_UPDATE;
		}
	}

	public String getSubjectCode() {
		return SubjectCode;
	}

	public void setSubjectCode(String SubjectCode) {
		if (this.AccessGroupMembersChangeStat != EBC_UNCHANGED) {
			this.SubjectCode = SubjectCode;
		} else if ((this.SubjectCode == null) ? (SubjectCode != null) : !this.SubjectCode.equals(SubjectCode)) {
			this.SubjectCode = SubjectCode;
			this.AccessGroupMembersChangeStat = EBC_UPDATE;
		}
	}

	public Boolean getExcludeFlag() {
		return ExcludeFlag;
	}

	public void setExcludeFlag(Boolean ExcludeFlag) {
		if (this.AccessGroupMembersChangeStat != EBC_UNCHANGED) {
			this.ExcludeFlag = ExcludeFlag;
		} else if ((this.ExcludeFlag == null) ? (ExcludeFlag != null) : !this.ExcludeFlag.equals(ExcludeFlag)) {
			this.ExcludeFlag = ExcludeFlag;
			this.AccessGroupMembersChangeStat = EBC_UPDATE;
		}
	}

	public Date getStartDate() {
		return StartDate;
	}

	public void setStartDate(Date StartDate) {
		if (this.AccessGroupMembersChangeStat != EBC_UNCHANGED) {
			this.StartDate = StartDate;
		} else if ((this.StartDate == null) ? (StartDate != null) : !this.StartDate.equals(StartDate)) {
			this.StartDate = StartDate;
			this.AccessGroupMembersChangeStat = EBC_UPDATE;
		}
	}

	public Date getEndDate() {
		return EndDate;
	}

	public void setEndDate(Date EndDate) {
		if (this.AccessGroupMembersChangeStat != EBC_UNCHANGED) {
			this.EndDate = EndDate;
		} else if ((this.EndDate == null) ? (EndDate != null) : !this.EndDate.equals(EndDate)) {
			this.EndDate = EndDate;
			this.AccessGroupMembersChangeStat = EBC_UPDATE;
		}
	}

	public String getInternalReferenceId() {
		return InternalReferenceId;
	}

	public void setInternalReferenceId(String InternalReferenceId) {
		if (this.AccessGroupMembersChangeStat != EBC_UNCHANGED) {
			this.InternalReferenceId = InternalReferenceId;
		} else if ((this.InternalReferenceId == null) ? (InternalReferenceId != null) : !this.InternalReferenceId.equals(InternalReferenceId)) {
			this.InternalReferenceId = InternalReferenceId;
			this.AccessGroupMembersChangeStat = EBC_UPDATE;
		}
	}

	public String getSubjectDescription() {
		return SubjectDescription;
	}

	public void setSubjectDescription(String SubjectDescription) {
		this.SubjectDescription = SubjectDescription;
	}

	/**
	 * Assigns the persistent fields directly; the bean stays EBC_INSERT until resetEBChangeStat().
	 */
	public AccessGroupMembersBean(Integer accessGroupId, String subjectTypeCode, Integer subjectId, Date startDate, Date endDate, Boolean excludeFlag, String subjectCode,
			String internalReferenceId) {
		this.AccessGroupId = accessGroupId;
		this.SubjectTypeCode = subjectTypeCode;
		this.SubjectId = subjectId;
		this.StartDate = startDate;
		this.EndDate = endDate;
		this.ExcludeFlag = excludeFlag;
		this.SubjectCode = subjectCode;
		this.InternalReferenceId = internalReferenceId;
	}

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer(256);
		s.append("AccessGroupMembersBean[");
		s.append("AccessGroupId=").append(AccessGroupId);
		s.append(", SubjectTypeCode=").append(SubjectTypeCode);
		s.append(", SubjectId=").append(SubjectId);
		s.append(", SubjectCode=").append(SubjectCode);
		s.append(", ExcludeFlag=").append(ExcludeFlag);
		s.append(", StartDate=").append(StartDate);
		s.append(", EndDate=").append(EndDate);
		s.append(", InternalReferenceId=").append(InternalReferenceId);
		s.append(", changeStat=").append(AccessGroupMembersChangeStat);
		s.append("]");
		return s.toString();
	}
}
