/*
 * Holds one BinaryClassGroupItem row and keeps one byte of change status for the save. New beans
 * are EBC_INSERT and take any value unchecked. After resetEBChangeStat(), the setters compare each
 * new value with the old one and move the bean to EBC_UPDATE only when one really differs. The
 * status is shared by all eight setters, so the first real change to any column decides it.
 * toString() shows every column with the status.
 */
package com.brinorix.data;

import java.io.Serializable;

/**
 * One row of BinaryClassGroupItem: a class that an uploaded class library group provides, with the
 * interface it implements.
 */
public class BinaryClassGroupItemBean implements Serializable, EntityBean {

	/**
	 * Fixed serial version, so serialized beans written before a compatible edit of the class
	 * still deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private Integer MemberItemId;
	private Integer BinaryId;
	private Integer BinaryMemberId;
	private String MemberItemUUID;
	private String ItemClassName;
	private String ItemInterfaceName;
	private String MemberItemType;
	private String MemberItemStatus;

	/** change status of this bean, one of the EBC_ values of EntityBean */
	private byte BinaryClassGroupItemChangeStat = EBC_INSERT;

	/**
	 * Every column starts null and the status starts as EBC_INSERT.
	 */
	public BinaryClassGroupItemBean() {
	}

	/**
	 * @return the change status of this bean as defined by the EBC_ values of EntityBean
	 */
	public byte getEBChangeStat() {
		return BinaryClassGroupItemChangeStat;
	}

	/**
	 * Forces the change status, e.g. to EBC_DELETE before a save, or back to EBC_INSERT for a copy.
	 */
	public void setEBChangeStat(byte changeStat) {
		this.BinaryClassGroupItemChangeStat = changeStat;
	}

	/**
	 * Marks the bean as unchanged, normally right after it was loaded. From then on a setter that
	 * really changes a value marks it EBC_UPDATE.
	 */
	public void resetEBChangeStat() {
		this.BinaryClassGroupItemChangeStat = EBC_UNCHANGED;
	}

	public Integer getMemberItemId() {
		return MemberItemId;
	}

	public void setMemberItemId(Integer MemberItemId) {
		// A new, updated or deleted bean takes the value as is and keeps its status; only an
		// EBC_UNCHANGED bean goes on to the null-safe comparison.
		if (this.BinaryClassGroupItemChangeStat != EBC_UNCHANGED) {
			this.MemberItemId = MemberItemId;
		} else if ((this.MemberItemId == null) ? (MemberItemId != null) : !this.MemberItemId.equals(MemberItemId)) {
			// Reached only on a real difference. A loaded bean with MemberItemId 5 stays
			// EBC_UNCHANGED on setMemberItemId(5) and comes here on setMemberItemId(6) or on null;
			// starting from null, any non-null value counts as a change.
			this.MemberItemId = MemberItemId;
			this.BinaryClassGroupItemChangeStat = EBC_UPDATE;
		}
	}

	public Integer getBinaryId() {
		return BinaryId;
	}

	public void setBinaryId(Integer BinaryId) {
		if (this.BinaryClassGroupItemChangeStat != EBC_UNCHANGED) {
			this.BinaryId = BinaryId;
		} else if ((this.BinaryId == null) ? (BinaryId != null) : !this.BinaryId.equals(BinaryId)) {
			this.BinaryId = BinaryId;
			this.BinaryClassGroupItemChangeStat = EBC_UPDATE;
		}
	}

	public Integer getBinaryMemberId() {
		return BinaryMemberId;
	}

	public void setBinaryMemberId(Integer BinaryMemberId) {
		if (this.BinaryClassGroupItemChangeStat != EBC_UNCHANGED) {
			this.BinaryMemberId = BinaryMemberId;
		} else if ((this.BinaryMemberId == null) ? (BinaryMemberId != null) : !this.BinaryMemberId.equals(BinaryMemberId)) {
			this.BinaryMemberId = BinaryMemberId;
			this.BinaryClassGroupItemChangeStat = EBC_UPDATE;
		}
	}

	public String getMemberItemUUID() {
		return MemberItemUUID;
	}

	public void setMemberItemUUID(String MemberItemUUID) {
		if (this.BinaryClassGroupItemChangeStat != EBC_UNCHANGED) {
			this.MemberItemUUID = MemberItemUUID;
		} else if ((this.MemberItemUUID == null) ? (MemberItemUUID != null) : !this.MemberItemUUID.equals(MemberItemUUID)) {
			this.MemberItemUUID = MemberItemUUID;
			this.BinaryClassGroupItemChangeStat = EBC_UPDATE;
		}
	}

	public String getItemClassName() {
		return ItemClassName;
	}

	public void setItemClassName(String ItemClassName) {
		if (this.BinaryClassGroupItemChangeStat != EBC_UNCHANGED) {
			this.ItemClassName = ItemClassName;
		} else if ((this.ItemClassName == null) ? (ItemClassName != null) : !this.ItemClassName.equals(ItemClassName)) {
			// Class names compare as exact text, so a name that differs only in letter case or by
			// surrounding spaces marks a loaded bean EBC_UPDATE.
			this.ItemClassName = ItemClassName;
			this.BinaryClassGroupItemChangeStat = EBC_UPDATE;
		}
	}

	public String getItemInterfaceName() {
		return ItemInterfaceName;
	}

	public void setItemInterfaceName(String ItemInterfaceName) {
		if (this.BinaryClassGroupItemChangeStat != EBC_UNCHANGED) {
			this.ItemInterfaceName = ItemInterfaceName;
		} else if ((this.ItemInterfaceName == null) ? (ItemInterfaceName != null) : !this.ItemInterfaceName.equals(ItemInterfaceName)) {
			this.ItemInterfaceName = ItemInterfaceName;
			this.BinaryClassGroupItemChangeStat = EBC_UPDATE;
		}
	}

	public String getMemberItemType() {
		return MemberItemType;
	}

	public void setMemberItemType(String MemberItemType) {
		// Type and status codes are stored as given; this bean checks no set of allowed values, so
		// null is also accepted.
		if (this.BinaryClassGroupItemChangeStat != EBC_UNCHANGED) {
			this.MemberItemType = MemberItemType;
		} else if ((this.MemberItemType == null) ? (MemberItemType != null) : !this.MemberItemType.equals(MemberItemType)) {
			this.MemberItemType = MemberItemType;
			this.BinaryClassGroupItemChangeStat = EBC_UPDATE;
		}
	}

	public String getMemberItemStatus() {
		return MemberItemStatus;
	}

	public void setMemberItemStatus(String MemberItemStatus) {
		// After any setter has marked EBC_UPDATE this first branch is taken, so later calls never
		// compare and never reset the status.
		if (this.BinaryClassGroupItemChangeStat != EBC_UNCHANGED) {
			this.MemberItemStatus = MemberItemStatus;
		} else if ((this.MemberItemStatus == null) ? (MemberItemStatus != null) : !this.MemberItemStatus.equals(MemberItemStatus)) {
			this.MemberItemStatus = MemberItemStatus;
			this.BinaryClassGroupItemChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {
		// Starts with room for 256 characters and grows as needed; null columns print as "null"
		// and the status prints as its byte value.
		StringBuffer s = new StringBuffer(256);
		s.append("BinaryClassGroupItemBean[");
		s.append("MemberItemId=").append(MemberItemId);
		s.append(", BinaryId=").append(BinaryId);
		s.append(", BinaryMemberId=").append(BinaryMemberId);
		s.append(", MemberItemUUID=").append(MemberItemUUID);
		s.append(", ItemClassName=").append(ItemClassName);
		s.append(", ItemInterfaceName=").append(ItemInterfaceName);
		s.append(", MemberItemType=").append(MemberItemType);
		s.append(", MemberItemStatus=").append(MemberItemStatus);
		s.append(", changeStat=").append(BinaryClassGroupItemChangeStat);
		s.append("]");
		return s.toString();
	}
}
