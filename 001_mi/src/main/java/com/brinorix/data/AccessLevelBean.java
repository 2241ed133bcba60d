package com.brinorix.data;

import java.io.Serializable;

/**
 * One row of AccessLevel: the access (AccessLevelCode) a subject (a person, a group or everyone, see
 * AccessSubjectCode) has to an entity such as a report, dashboard or view.
 */
public class AccessLevelBean implements Serializable, EntityBean {

	private static final long serialVersionUID = 1L;

	private String EntityTypeCode;
	private Integer EntityId;
	private String AccessSubjectCode;
	private Integer AccessGroupId;
	private String AccessLevelCode;
	/** name of the subject (person or group) for display */
	private String EntityDescription;

	/** change status of this bean, one of the EBC_ values of EntityBean */
	private byte AccessLevelChangeStat = EBC_INSERT;

	public AccessLevelBean() {
	}

	/**
	 * @return the change status of this bean as defined by the EBC_ values of EntityBean
	 */
	public byte getEBChangeStat() {
		return AccessLevelChangeStat;
	}

	/**
	 * Forces the change status, e.g. to EBC_DELETE before a save, or back to EBC_INSERT for a copy.
	 */
	public void setEBChangeStat(byte changeStat) {
		this.AccessLevelChangeStat = changeStat;
	}

	/**
	 * Marks the bean as unchanged, normally right after it was loaded. From then on a setter that
	 * really changes a value marks it EBC_UPDATE.
	 */
	public void resetEBChangeStat() {
		this.AccessLevelChangeStat = EBC_UNCHANGED;
	}

	public String getEntityTypeCode() {
		return EntityTypeCode;
	}

	public void setEntityTypeCode(String EntityTypeCode) {
		if (this.AccessLevelChangeStat != EBC_UNCHANGED) {
			this.EntityTypeCode = EntityTypeCode;
		} else if ((this.EntityTypeCode == null) ? (EntityTypeCode != null) : !this.EntityTypeCode.equals(EntityTypeCode)) {
			this.EntityTypeCode = EntityTypeCode;
			this.AccessLevelChangeStat = EBC_UPDATE;
		}
	}

	public Integer getEntityId() {
		return EntityId;
	}

	public void setEntityId(Integer EntityId) {
		if (this.AccessLevelChangeStat != EBC_UNCHANGED) {
			this.EntityId = EntityId;
		} else if ((this.EntityId == null) ? (EntityId != null) : !this.EntityId.equals(EntityId)) {
			this.EntityId = EntityId;
			this.AccessLevelChangeStat = EBC_UPDATE;
		}
	}

	public String getAccessSubjectCode() {
		return AccessSubjectCode;
	}

	public void setAccessSubjectCode(String AccessSubjectCode) {
		if (this.AccessLevelChangeStat != EBC_UNCHANGED) {
			this.AccessSubjectCode = AccessSubjectCode;
		} else if ((this.AccessSubjectCode == null) ? (AccessSubjectCode != null) : !this.AccessSubjectCode.equals(AccessSubjectCode)) {
			this.AccessSubjectCode = AccessSubjectCode;
			this.AccessLevelChangeStat = EBC_UPDATE;
		}
	}

	public Integer getAccessGroupId() {
		return AccessGroupId;
	}

	public void setAccessGroupId(Integer AccessGroupId) {
		if (this.AccessLevelChangeStat != EBC_UNCHANGED) {
			this.AccessGroupId = AccessGroupId;
		} else if ((this.AccessGroupId == null) ? (AccessGroupId != null) : !this.AccessGroupId.equals(AccessGroupId)) {
			this.AccessGroupId = AccessGroupId;
			this.AccessLevelChangeStat = EBC_UPDATE;
		}
	}

	public String getAccessLevelCode() {
		return AccessLevelCode;
	}

	public void setAccessLevelCode(String AccessLevelCode) {
		if (this.AccessLevelChangeStat != EBC_UNCHANGED) {
			this.AccessLevelCode = AccessLevelCode;
		} else if ((this.AccessLevelCode == null) ? (AccessLevelCode != null) : !this.AccessLevelCode.equals(AccessLevelCode)) {
			this.AccessLevelCode = AccessLevelCode;
			this.AccessLevelChangeStat = EBC_UPDATE;
		}
	}

	public String getEntityDescription() {
		return EntityDescription;
	}

	public void setEntityDescription(String EntityDescription) {
		this.EntityDescription = EntityDescription;
	}

	/**
	 * Assigns the persistent fields directly; the bean stays EBC_INSERT until resetEBChangeStat().
	 */
	public AccessLevelBean(Integer entityId, String entityTypeCode, String accessLevelCode, String accessSubjectCode, Integer accessGroupId) {
		this.EntityId = entityId;
		this.EntityTypeCode = entityTypeCode;
		this.AccessLevelCode = accessLevelCode;
		this.AccessSubjectCode = accessSubjectCode;
		this.AccessGroupId = accessGroupId;
	}

	/**
	 * @return a copy of this bean with the same values and the same change status
	 */
	public AccessLevelBean duplicate() {
		AccessLevelBean copy = new AccessLevelBean();
		copy.EntityTypeCode = this.EntityTypeCode;
		copy.EntityId = this.EntityId;
		copy.AccessSubjectCode = this.AccessSubjectCode;
		copy.AccessGroupId = this.AccessGroupId;
		copy.AccessLevelCode = this.AccessLevelCode;
		copy.EntityDescription = this.EntityDescription;
		copy.AccessLevelChangeStat = this.AccessLevelChangeStat;
		return copy;
	}

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer(256);
		s.append("AccessLevelBean[");
		s.append("EntityTypeCode=").append(EntityTypeCode);
		s.append(", EntityId=").append(EntityId);
		s.append(", AccessSubjectCode=").append(AccessSubjectCode);
		s.append(", AccessGroupId=").append(AccessGroupId);
		s.append(", AccessLevelCode=").append(AccessLevelCode);
		s.append(", changeStat=").append(AccessLevelChangeStat);
		s.append("]");
		return s.toString();
	}
}
