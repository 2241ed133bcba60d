/*
 * Holds one ContentManagement row and tracks whether it must be inserted, updated or left alone
 * when saved. A new bean starts at EBC_INSERT; resetEBChangeStat sets EBC_UNCHANGED, and from then
 * every setter compares the new value with the old one and moves to EBC_UPDATE only on a real
 * difference. Under any other status, setters just store values and keep the status. duplicate and
 * toString read the fields directly and never change the status.
 */
package com.brinorix.content.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

/**
 * One row of ContentManagement: a content category (or an index entry of one) of an organisation, with
 * the access, approval, expert and size rules that apply to the content filed under it.
 */
public class ContentManagementBean implements Serializable, EntityBean {

	/**
	 * A fixed id keeps serialized beans readable across builds as long as the fields stay
	 * compatible; changing it makes earlier serialized forms fail to load.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The row key is tracked like every other field, so giving a loaded bean a new id marks it
	 * EBC_UPDATE.
	 */
	private Integer ContentManagementId;
	private Integer IpOrg;
	private String ContentTypeCode;
	private String ContentCode;
	private String ContentEntityCode;
	private String ContentUUID;
	private String StatusCode;
	private String LoginAccessCode;
	private String AccessLevelCode;
	/**
	 * Flags are Boolean objects, so each can be null as well as true or false.
	 */
	private Boolean ApprovalFlag;
	private String ExpertTypeCode;
	private Integer ExpertId;
	private Boolean VersionHistoryRequiredFlag;
	private Integer MaxSize;
	private Integer MaxDisplayCount;
	/**
	 * Each period is a count with a separate unit code; the two are tracked independently, so
	 * changing only the unit still marks the bean updated.
	 */
	private Integer DeletePeriodUnit;
	private String DeletePeriodUnitCode;
	private Integer ArchivePeriodUnit;
	private String ArchivePeriodUnitCode;
	private Integer ReviewPeriodUnit;
	private String ReviewPeriodUnitCode;
	private String SortOrderCode;
	private Boolean AcknowledgeChangeFlag;

	/** change status of this bean, one of the EBC_ values of EntityBean */
	private byte ContentManagementChangeStat = EBC_INSERT;

	/**
	 * The field initializer leaves a new bean at EBC_INSERT, so the setters used to fill it never
	 * switch it to EBC_UPDATE.
	 */
	public ContentManagementBean() {
	}

	/**
	 * @return the change status of this bean as defined by the EBC_ values of EntityBean
	 */
	public byte getEBChangeStat() {
		return ContentManagementChangeStat;
	}

	/**
	 * Forces the change status, e.g. to EBC_DELETE before a save, or back to EBC_INSERT for a copy.
	 */
	public void setEBChangeStat(byte changeStat) {
		// No check is made; a value other than EBC_UNCHANGED makes every later setter store
		// without comparing.
		this.ContentManagementChangeStat = changeStat;
	}

	/**
	 * Marks the bean as unchanged, normally right after it was loaded. From then on a setter that
	 * really changes a value marks it EBC_UPDATE.
	 */
	public void resetEBChangeStat() {
		// Call this after all fields are loaded. Resetting first and then filling would mark the
		// bean EBC_UPDATE as soon as a setter stores a value that differs from null.
		this.ContentManagementChangeStat = EBC_UNCHANGED;
	}

	public Integer getContentManagementId() {
		return ContentManagementId;
	}

	public void setContentManagementId(Integer ContentManagementId) {
		// Under EBC_INSERT, EBC_UPDATE or any status other than EBC_UNCHANGED, the value is just
		// stored, so a bean marked EBC_DELETE stays marked for deletion whatever is set.
		if (this.ContentManagementChangeStat != EBC_UNCHANGED) {
			this.ContentManagementId = ContentManagementId;
		} else if ((this.ContentManagementId == null) ? (ContentManagementId != null) : !this.ContentManagementId.equals(ContentManagementId)) {
			this.ContentManagementId = ContentManagementId;
			this.ContentManagementChangeStat = EBC_UPDATE;
		}
	}

	public Integer getIpOrg() {
		return IpOrg;
	}

	public void setIpOrg(Integer IpOrg) {
		if (this.ContentManagementChangeStat != EBC_UNCHANGED) {
			this.IpOrg = IpOrg;
		} else if ((this.IpOrg == null) ? (IpOrg != null) : !this.IpOrg.equals(IpOrg)) {
			this.IpOrg = IpOrg;
			this.ContentManagementChangeStat = EBC_UPDATE;
		}
	}

	public String getContentTypeCode() {
		return ContentTypeCode;
	}

	public void setContentTypeCode(String ContentTypeCode) {
		if (this.ContentManagementChangeStat != EBC_UNCHANGED) {
			this.ContentTypeCode = ContentTypeCode;
		} else if ((this.ContentTypeCode == null) ? (ContentTypeCode != null) : !this.ContentTypeCode.equals(ContentTypeCode)) {
			this.ContentTypeCode = ContentTypeCode;
			this.ContentManagementChangeStat = EBC_UPDATE;
		}
	}

	public String getContentCode() {
		return ContentCode;
	}

	public void setContentCode(String ContentCode) {
		if (this.ContentManagementChangeStat != EBC_UNCHANGED) {
			this.ContentCode = ContentCode;
		} else if ((this.ContentCode == null) ? (ContentCode != null) : !this.ContentCode.equals(ContentCode)) {
			this.ContentCode = ContentCode;
			this.ContentManagementChangeStat = EBC_UPDATE;
		}
	}

	public String getContentEntityCode() {
		return ContentEntityCode;
	}

	public void setContentEntityCode(String ContentEntityCode) {
		if (this.ContentManagementChangeStat != EBC_UNCHANGED) {
			this.ContentEntityCode = ContentEntityCode;
		} else if ((this.ContentEntityCode == null) ? (ContentEntityCode != null) : !this.ContentEntityCode.equals(ContentEntityCode)) {
			this.ContentEntityCode = ContentEntityCode;
			this.ContentManagementChangeStat = EBC_UPDATE;
		}
	}

	public String getContentUUID() {
		return ContentUUID;
	}

	public void setContentUUID(String ContentUUID) {
		if (this.ContentManagementChangeStat != EBC_UNCHANGED) {
			this.ContentUUID = ContentUUID;
		} else if ((this.ContentUUID == null) ? (ContentUUID != null) : !this.ContentUUID.equals(ContentUUID)) {
			this.ContentUUID = ContentUUID;
			this.ContentManagementChangeStat = EBC_UPDATE;
		}
	}

	public String getStatusCode() {
		return StatusCode;
	}

	public void setStatusCode(String StatusCode) {
		if (this.ContentManagementChangeStat != EBC_UNCHANGED) {
			this.StatusCode = StatusCode;
		} else if ((this.StatusCode == null) ? (StatusCode != null) : !this.StatusCode.equals(StatusCode)) {
			this.StatusCode = StatusCode;
			this.ContentManagementChangeStat = EBC_UPDATE;
		}
	}

	public String getLoginAccessCode() {
		return LoginAccessCode;
	}

	public void setLoginAccessCode(String LoginAccessCode) {
		if (this.ContentManagementChangeStat != EBC_UNCHANGED) {
			this.LoginAccessCode = LoginAccessCode;
		} else if ((this.LoginAccessCode == null) ? (LoginAccessCode != null) : !this.LoginAccessCode.equals(LoginAccessCode)) {
			this.LoginAccessCode = LoginAccessCode;
			this.ContentManagementChangeStat = EBC_UPDATE;
		}
	}

	public String getAccessLevelCode() {
		return AccessLevelCode;
	}

	public void setAccessLevelCode(String AccessLevelCode) {
		if (this.ContentManagementChangeStat != EBC_UNCHANGED) {
			this.AccessLevelCode = AccessLevelCode;
		} else if ((this.AccessLevelCode == null) ? (AccessLevelCode != null) : !this.AccessLevelCode.equals(AccessLevelCode)) {
			this.AccessLevelCode = AccessLevelCode;
			this.ContentManagementChangeStat = EBC_UPDATE;
		}
	}

	public Boolean getApprovalFlag() {
		return ApprovalFlag;
	}

	public void setApprovalFlag(Boolean ApprovalFlag) {
		if (this.ContentManagementChangeStat != EBC_UNCHANGED) {
			this.ApprovalFlag = ApprovalFlag;
		} else if ((this.ApprovalFlag == null) ? (ApprovalFlag != null) : !this.ApprovalFlag.equals(ApprovalFlag)) {
			this.ApprovalFlag = ApprovalFlag;
			this.ContentManagementChangeStat = EBC_UPDATE;
		}
	}

	public String getExpertTypeCode() {
		return ExpertTypeCode;
	}

	public void setExpertTypeCode(String ExpertTypeCode) {
		if (this.ContentManagementChangeStat != EBC_UNCHANGED) {
			this.ExpertTypeCode = ExpertTypeCode;
		} else if ((this.ExpertTypeCode == null) ? (ExpertTypeCode != null) : !this.ExpertTypeCode.equals(ExpertTypeCode)) {
			this.ExpertTypeCode = ExpertTypeCode;
			this.ContentManagementChangeStat = EBC_UPDATE;
		}
	}

	public Integer getExpertId() {
		return ExpertId;
	}

	public void setExpertId(Integer ExpertId) {
		if (this.ContentManagementChangeStat != EBC_UNCHANGED) {
			this.ExpertId = ExpertId;
		} else if ((this.ExpertId == null) ? (ExpertId != null) : !this.ExpertId.equals(ExpertId)) {
			this.ExpertId = ExpertId;
			this.ContentManagementChangeStat = EBC_UPDATE;
		}
	}

	public Boolean getVersionHistoryRequiredFlag() {
		return VersionHistoryRequiredFlag;
	}

	public void setVersionHistoryRequiredFlag(Boolean VersionHistoryRequiredFlag) {
		if (this.ContentManagementChangeStat != EBC_UNCHANGED) {
			this.VersionHistoryRequiredFlag = VersionHistoryRequiredFlag;
		} else if ((this.VersionHistoryRequiredFlag == null) ? (VersionHistoryRequiredFlag != null) : !this.VersionHistoryRequiredFlag.equals(VersionHistoryRequiredFlag)) {
			this.VersionHistoryRequiredFlag = VersionHistoryRequiredFlag;
			this.ContentManagementChangeStat = EBC_UPDATE;
		}
	}

	public Integer getMaxSize() {
		return MaxSize;
	}

	public void setMaxSize(Integer MaxSize) {
		if (this.ContentManagementChangeStat != EBC_UNCHANGED) {
			this.MaxSize = MaxSize;
		} else if ((this.MaxSize == null) ? (MaxSize != null) : !this.MaxSize.equals(MaxSize)) {
			this.MaxSize = MaxSize;
			this.ContentManagementChangeStat = EBC_UPDATE;
		}
	}

	public Integer getMaxDisplayCount() {
		return MaxDisplayCount;
	}

	public void setMaxDisplayCount(Integer MaxDisplayCount) {
		if (this.ContentManagementChangeStat != EBC_UNCHANGED) {
			// Zero and null are different values: a loaded MaxDisplayCount of null set to 0 marks
			// the bean updated.
			this.MaxDisplayCount = MaxDisplayCount;
		} else if ((this.MaxDisplayCount == null) ? (MaxDisplayCount != null) : !this.MaxDisplayCount.equals(MaxDisplayCount)) {
			this.MaxDisplayCount = MaxDisplayCount;
			this.ContentManagementChangeStat = EBC_UPDATE;
		}
	}

	public Integer getDeletePeriodUnit() {
		return DeletePeriodUnit;
	}

	public void setDeletePeriodUnit(Integer DeletePeriodUnit) {
		if (this.ContentManagementChangeStat != EBC_UNCHANGED) {
			this.DeletePeriodUnit = DeletePeriodUnit;
		} else if ((this.DeletePeriodUnit == null) ? (DeletePeriodUnit != null) : !this.DeletePeriodUnit.equals(DeletePeriodUnit)) {
			this.DeletePeriodUnit = DeletePeriodUnit;
			this.ContentManagementChangeStat = EBC_UPDATE;
		}
	}

	public String getDeletePeriodUnitCode() {
		return DeletePeriodUnitCode;
	}

	public void setDeletePeriodUnitCode(String DeletePeriodUnitCode) {
		if (this.ContentManagementChangeStat != EBC_UNCHANGED) {
			this.DeletePeriodUnitCode = DeletePeriodUnitCode;
		} else if ((this.DeletePeriodUnitCode == null) ? (DeletePeriodUnitCode != null) : !this.DeletePeriodUnitCode.equals(DeletePeriodUnitCode)) {
			this.DeletePeriodUnitCode = DeletePeriodUnitCode;
			this.ContentManagementChangeStat = EBC_UPDATE;
		}
	}

	public Integer getArchivePeriodUnit() {
		return ArchivePeriodUnit;
	}

	public void setArchivePeriodUnit(Integer ArchivePeriodUnit) {
		if (this.ContentManagementChangeStat != EBC_UNCHANGED) {
			this.ArchivePeriodUnit = ArchivePeriodUnit;
		} else if ((this.ArchivePeriodUnit == null) ? (ArchivePeriodUnit != null) : !this.ArchivePeriodUnit.equals(ArchivePeriodUnit)) {
			this.ArchivePeriodUnit = ArchivePeriodUnit;
			this.ContentManagementChangeStat = EBC_UPDATE;
		}
	}

	public String getArchivePeriodUnitCode() {
		return ArchivePeriodUnitCode;
	}

	public void setArchivePeriodUnitCode(String ArchivePeriodUnitCode) {
		if (this.ContentManagementChangeStat != EBC_UNCHANGED) {
			this.ArchivePeriodUnitCode = ArchivePeriodUnitCode;
		} else if ((this.ArchivePeriodUnitCode == null) ? (ArchivePeriodUnitCode != null) : !this.ArchivePeriodUnitCode.equals(ArchivePeriodUnitCode)) {
			this.ArchivePeriodUnitCode = ArchivePeriodUnitCode;
			this.ContentManagementChangeStat = EBC_UPDATE;
		}
	}

	public Integer getReviewPeriodUnit() {
		return ReviewPeriodUnit;
	}

	public void setReviewPeriodUnit(Integer ReviewPeriodUnit) {
		if (this.ContentManagementChangeStat != EBC_UNCHANGED) {
			this.ReviewPeriodUnit = ReviewPeriodUnit;
		} else if ((this.ReviewPeriodUnit == null) ? (ReviewPeriodUnit != null) : !this.ReviewPeriodUnit.equals(ReviewPeriodUnit)) {
			this.ReviewPeriodUnit = ReviewPeriodUnit;
			this.ContentManagementChangeStat = EBC_UPDATE;
		}
	}

	public String getReviewPeriodUnitCode() {
		return ReviewPeriodUnitCode;
	}

	public void setReviewPeriodUnitCode(String ReviewPeriodUnitCode) {
		if (this.ContentManagementChangeStat != EBC_UNCHANGED) {
			this.ReviewPeriodUnitCode = ReviewPeriodUnitCode;
		} else if ((this.ReviewPeriodUnitCode == null) ? (ReviewPeriodUnitCode != null) : !this.ReviewPeriodUnitCode.equals(ReviewPeriodUnitCode)) {
			this.ReviewPeriodUnitCode = ReviewPeriodUnitCode;
			this.ContentManagementChangeStat = EBC_UPDATE;
		}
	}

	public String getSortOrderCode() {
		return SortOrderCode;
	}

	public void setSortOrderCode(String SortOrderCode) {
		if (this.ContentManagementChangeStat != EBC_UNCHANGED) {
			this.SortOrderCode = SortOrderCode;
		} else if ((this.SortOrderCode == null) ? (SortOrderCode != null) : !this.SortOrderCode.equals(SortOrderCode)) {
			this.SortOrderCode = SortOrderCode;
			this.ContentManagementChangeStat = EBC_UPDATE;
		}
	}

	public Boolean getAcknowledgeChangeFlag() {
		return AcknowledgeChangeFlag;
	}

	public void setAcknowledgeChangeFlag(Boolean AcknowledgeChangeFlag) {
		// Adding a field needs a setter following this pattern plus matching lines in duplicate
		// and toString; otherwise copies and log output leave the field out.
		if (this.ContentManagementChangeStat != EBC_UNCHANGED) {
			this.AcknowledgeChangeFlag = AcknowledgeChangeFlag;
		} else if ((this.AcknowledgeChangeFlag == null) ? (AcknowledgeChangeFlag != null) : !this.AcknowledgeChangeFlag.equals(AcknowledgeChangeFlag)) {
			this.AcknowledgeChangeFlag = AcknowledgeChangeFlag;
			this.ContentManagementChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * @return true when content filed here is approved by an expert, that is when approval is
	 *         required and an expert person or group is named
	 */
	public boolean requiresExpert() {
		// A null ApprovalFlag counts as false. Example: ApprovalFlag TRUE with ExpertTypeCode set
		// but ExpertId null gives false.
		return Boolean.TRUE.equals(ApprovalFlag) && ExpertTypeCode != null && ExpertId != null;
	}

	/**
	 * @return a copy of this bean with the same values and the same change status
	 */
	public ContentManagementBean duplicate() {
		// Fields are copied directly rather than through setters, so the copy keeps the source's
		// status. Every field is an Integer, String or Boolean, which cannot be changed in place,
		// so later setter calls on either bean leave the other as it was. Set the copy to
		// EBC_INSERT to save it as a new row.
		ContentManagementBean copy = new ContentManagementBean();
		copy.ContentManagementId = this.ContentManagementId;
		copy.IpOrg = this.IpOrg;
		copy.ContentTypeCode = this.ContentTypeCode;
		copy.ContentCode = this.ContentCode;
		copy.ContentEntityCode = this.ContentEntityCode;
		copy.ContentUUID = this.ContentUUID;
		copy.StatusCode = this.StatusCode;
		copy.LoginAccessCode = this.LoginAccessCode;
		copy.AccessLevelCode = this.AccessLevelCode;
		copy.ApprovalFlag = this.ApprovalFlag;
		copy.ExpertTypeCode = this.ExpertTypeCode;
		copy.ExpertId = this.ExpertId;
		copy.VersionHistoryRequiredFlag = this.VersionHistoryRequiredFlag;
		copy.MaxSize = this.MaxSize;
		copy.MaxDisplayCount = this.MaxDisplayCount;
		copy.DeletePeriodUnit = this.DeletePeriodUnit;
		copy.DeletePeriodUnitCode = this.DeletePeriodUnitCode;
		copy.ArchivePeriodUnit = this.ArchivePeriodUnit;
		copy.ArchivePeriodUnitCode = this.ArchivePeriodUnitCode;
		copy.ReviewPeriodUnit = this.ReviewPeriodUnit;
		copy.ReviewPeriodUnitCode = this.ReviewPeriodUnitCode;
		copy.SortOrderCode = this.SortOrderCode;
		copy.AcknowledgeChangeFlag = this.AcknowledgeChangeFlag;
		copy.ContentManagementChangeStat = this.ContentManagementChangeStat;
		return copy;
	}

	@Override
	public String toString() {
		// Every field is listed in declaration order, with null fields printed as null.
		StringBuffer s = new StringBuffer(256);
		s.append("ContentManagementBean[");
		s.append("ContentManagementId=").append(ContentManagementId);
		s.append(", IpOrg=").append(IpOrg);
		s.append(", ContentTypeCode=").append(ContentTypeCode);
		s.append(", ContentCode=").append(ContentCode);
		s.append(", ContentEntityCode=").append(ContentEntityCode);
		s.append(", ContentUUID=").append(ContentUUID);
		s.append(", StatusCode=").append(StatusCode);
		s.append(", LoginAccessCode=").append(LoginAccessCode);
		s.append(", AccessLevelCode=").append(AccessLevelCode);
		s.append(", ApprovalFlag=").append(ApprovalFlag);
		s.append(", ExpertTypeCode=").append(ExpertTypeCode);
		s.append(", ExpertId=").append(ExpertId);
		s.append(", VersionHistoryRequiredFlag=").append(VersionHistoryRequiredFlag);
		s.append(", MaxSize=").append(MaxSize);
		s.append(", MaxDisplayCount=").append(MaxDisplayCount);
		s.append(", DeletePeriodUnit=").append(DeletePeriodUnit);
		s.append(", DeletePeriodUnitCode=").append(DeletePeriodUnitCode);
		s.append(", ArchivePeriodUnit=").append(ArchivePeriodUnit);
		s.append(", ArchivePeriodUnitCode=").append(ArchivePeriodUnitCode);
		s.append(", ReviewPeriodUnit=").append(ReviewPeriodUnit);
		s.append(", ReviewPeriodUnitCode=").append(ReviewPeriodUnitCode);
		s.append(", SortOrderCode=").append(SortOrderCode);
		s.append(", AcknowledgeChangeFlag=").append(AcknowledgeChangeFlag);
		// The status prints as its byte value, not as a name.
		s.append(", changeStat=").append(ContentManagementChangeStat);
		s.append("]");
		return s.toString();
	}
}
