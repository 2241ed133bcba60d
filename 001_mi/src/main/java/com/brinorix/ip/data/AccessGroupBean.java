/*
 * Holds one AccessGroup row in memory and tracks whether saving it means an insert, an update or
 * nothing. A new bean is EBC_INSERT; after a load, resetEBChangeStat() sets EBC_UNCHANGED, and
 * from then on each setter compares its argument null-safely with the held value and switches to
 * EBC_UPDATE only on a real change. In any other status the setters assign without comparing, so
 * an EBC_INSERT, EBC_UPDATE or forced EBC_DELETE bean keeps that status. duplicate() copies the
 * values together with the status, and toString() prints both.
 */
package com.brinorix.ip.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

/**
 * One row of AccessGroup: a user group of an organisation. Its members are held in AccessGroupMembers
 * and the people it resolves to in AccessGroupFlat.
 */
public class AccessGroupBean implements Serializable, EntityBean {

	/**
	 * Fixed, so the serialized form does not rely on an id computed from the shape of the class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Persistent columns of the row; a new column needs the same guarded setter as these and
	 * entries in duplicate() and toString() to be tracked, copied and printed like the rest.
	 */
	private Integer AccessGroupId;
	private Integer IpOrg;
	private String ShortDescription;
	private String LongDescription;
	private String GroupTypeCode;
	private String StatusCode;
	private Integer IpManager;
	private Boolean PublicGroupFlag;
	private Boolean SubscribeFlag;
	private String InternalReferenceId;

	/** change status of this bean, one of the EBC_ values of EntityBean */
	private byte AccessGroupChangeStat = EBC_INSERT;

	/**
	 * Leaves every field null and the status at EBC_INSERT, so a freshly built bean is saved as a
	 * new row unless its status is reset or forced first.
	 */
	public AccessGroupBean() {
	}

	/**
	 * @return the change status of this bean as defined by the EBC_ values of EntityBean
	 */
	public byte getEBChangeStat() {
		return AccessGroupChangeStat;
	}

	/**
	 * Forces the change status, e.g. to EBC_DELETE before a save, or back to EBC_INSERT for a copy.
	 */
	public void setEBChangeStat(byte changeStat) {
		this.AccessGroupChangeStat = changeStat;
	}

	/**
	 * Marks the bean as unchanged, normally right after it was loaded. From then on a setter that
	 * really changes a value marks it EBC_UPDATE.
	 */
	public void resetEBChangeStat() {
		this.AccessGroupChangeStat = EBC_UNCHANGED;
	}

	public Integer getAccessGroupId() {
		return AccessGroupId;
	}

	public void setAccessGroupId(Integer AccessGroupId) {
		// Not tracking (insert, update already noted, or delete): the value is stored without a
		// comparison and the status is left untouched.
		if (this.AccessGroupChangeStat != EBC_UNCHANGED) {
			this.AccessGroupId = AccessGroupId;
		} else if ((this.AccessGroupId == null) ? (AccessGroupId != null) : !this.AccessGroupId.equals(AccessGroupId)) {
			// Reached only while EBC_UNCHANGED and the values differ: stored 5 and new 5 keeps
			// EBC_UNCHANGED; stored 5 and new 7 or null, or stored null and new 7, sets
			// EBC_UPDATE; null over null counts as no change.
			this.AccessGroupId = AccessGroupId;
			this.AccessGroupChangeStat = EBC_UPDATE;
		}
	}

	public Integer getIpOrg() {
		return IpOrg;
	}

	public void setIpOrg(Integer IpOrg) {
		if (this.AccessGroupChangeStat != EBC_UNCHANGED) {
			this.IpOrg = IpOrg;
		} else if ((this.IpOrg == null) ? (IpOrg != null) : !this.IpOrg.equals(IpOrg)) {
			this.IpOrg = IpOrg;
			this.AccessGroupChangeStat = EBC_UPDATE;
		}
	}

	public String getShortDescription() {
		return ShortDescription;
	}

	public void setShortDescription(String ShortDescription) {
		if (this.AccessGroupChangeStat != EBC_UNCHANGED) {
			this.ShortDescription = ShortDescription;
		} else if ((this.ShortDescription == null) ? (ShortDescription != null) : !this.ShortDescription.equals(ShortDescription)) {
			this.ShortDescription = ShortDescription;
			this.AccessGroupChangeStat = EBC_UPDATE;
		}
	}

	public String getLongDescription() {
		return LongDescription;
	}

	public void setLongDescription(String LongDescription) {
		if (this.AccessGroupChangeStat != EBC_UNCHANGED) {
			this.LongDescription = LongDescription;
		} else if ((this.LongDescription == null) ? (LongDescription != null) : !this.LongDescription.equals(LongDescription)) {
			this.LongDescription = LongDescription;
			this.AccessGroupChangeStat = EBC_UPDATE;
		}
	}

	public String getGroupTypeCode() {
		return GroupTypeCode;
	}

	public void setGroupTypeCode(String GroupTypeCode) {
		if (this.AccessGroupChangeStat != EBC_UNCHANGED) {
			this.GroupTypeCode = GroupTypeCode;
		} else if ((this.GroupTypeCode == null) ? (GroupTypeCode != null) : !this.GroupTypeCode.equals(GroupTypeCode)) {
			this.GroupTypeCode = GroupTypeCode;
			this.AccessGroupChangeStat = EBC_UPDATE;
		}
	}

	public String getStatusCode() {
		return StatusCode;
	}

	public void setStatusCode(String StatusCode) {
		if (this.AccessGroupChangeStat != EBC_UNCHANGED) {
			this.StatusCode = StatusCode;
		} else if ((this.StatusCode == null) ? (StatusCode != null) : !this.StatusCode.equals(StatusCode)) {
			this.StatusCode = StatusCode;
			this.AccessGroupChangeStat = EBC_UPDATE;
		}
	}

	public Integer getIpManager() {
		return IpManager;
	}

	public void setIpManager(Integer IpManager) {
		if (this.AccessGroupChangeStat != EBC_UNCHANGED) {
			this.IpManager = IpManager;
		} else if ((this.IpManager == null) ? (IpManager != null) : !this.IpManager.equals(IpManager)) {
			this.IpManager = IpManager;
			this.AccessGroupChangeStat = EBC_UPDATE;
		}
	}

	public Boolean getPublicGroupFlag() {
		return PublicGroupFlag;
	}

	public void setPublicGroupFlag(Boolean PublicGroupFlag) {
		if (this.AccessGroupChangeStat != EBC_UNCHANGED) {
			this.PublicGroupFlag = PublicGroupFlag;
		} else if ((this.PublicGroupFlag == null) ? (PublicGroupFlag != null) : !this.PublicGroupFlag.equals(PublicGroupFlag)) {
			// Boolean.equals compares the wrapped values, so passing true over a loaded true is
			// not a change and does not reach this branch.
			this.PublicGroupFlag = PublicGroupFlag;
			this.AccessGroupChangeStat = EBC_UPDATE;
		}
	}

	public Boolean getSubscribeFlag() {
		return SubscribeFlag;
	}

	public void setSubscribeFlag(Boolean SubscribeFlag) {
		if (this.AccessGroupChangeStat != EBC_UNCHANGED) {
			this.SubscribeFlag = SubscribeFlag;
		} else if ((this.SubscribeFlag == null) ? (SubscribeFlag != null) : !this.SubscribeFlag.equals(SubscribeFlag)) {
			this.SubscribeFlag = SubscribeFlag;
			this.AccessGroupChangeStat = EBC_UPDATE;
		}
	}

	public String getInternalReferenceId() {
		return InternalReferenceId;
	}

	public void setInternalReferenceId(String InternalReferenceId) {
		if (this.AccessGroupChangeStat != EBC_UNCHANGED) {
			this.InternalReferenceId = InternalReferenceId;
		} else if ((this.InternalReferenceId == null) ? (InternalReferenceId != null) : !this.InternalReferenceId.equals(InternalReferenceId)) {
			this.InternalReferenceId = InternalReferenceId;
			this.AccessGroupChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * @return a copy of this bean with the same values and the same change status
	 */
	public AccessGroupBean duplicate() {
		// Fields are assigned directly rather than through the setters, so copying cannot move the
		// copy's status; only the status assignment at the end decides it.
		AccessGroupBean copy = new AccessGroupBean();
		copy.AccessGroupId = this.AccessGroupId;
		copy.IpOrg = this.IpOrg;
		copy.ShortDescription = this.ShortDescription;
		copy.LongDescription = this.LongDescription;
		copy.GroupTypeCode = this.GroupTypeCode;
		copy.StatusCode = this.StatusCode;
		copy.IpManager = this.IpManager;
		copy.PublicGroupFlag = this.PublicGroupFlag;
		copy.SubscribeFlag = this.SubscribeFlag;
		copy.InternalReferenceId = this.InternalReferenceId;
		// A copy of an EBC_UNCHANGED bean is therefore not saved as a new row unless
		// setEBChangeStat(EBC_INSERT) is called on it. Every field holds an Integer, String or
		// Boolean, which cannot be changed in place, so later setter calls on one bean never reach
		// the other.
		copy.AccessGroupChangeStat = this.AccessGroupChangeStat;
		return copy;
	}

	@Override
	public String toString() {
		// 256 is only the starting capacity; the buffer grows when long descriptions make the text
		// longer.
		StringBuffer s = new StringBuffer(256);
		s.append("AccessGroupBean[");
		s.append("AccessGroupId=").append(AccessGroupId);
		s.append(", IpOrg=").append(IpOrg);
		s.append(", ShortDescription=").append(ShortDescription);
		s.append(", LongDescription=").append(LongDescription);
		s.append(", GroupTypeCode=").append(GroupTypeCode);
		s.append(", StatusCode=").append(StatusCode);
		s.append(", IpManager=").append(IpManager);
		s.append(", PublicGroupFlag=").append(PublicGroupFlag);
		s.append(", SubscribeFlag=").append(SubscribeFlag);
		s.append(", InternalReferenceId=").append(InternalReferenceId);
		// The status appears as its raw byte value, not as a constant name.
		s.append(", changeStat=").append(AccessGroupChangeStat);
		s.append("]");
		return s.toString();
	}
}
