/*
 * Holds one BinaryClassGroup row and tracks in one byte field whether a save should insert, update
 * or delete it, or leave it alone. The bean starts as EBC_INSERT, and in that status, or any
 * status but EBC_UNCHANGED, its setters store values without looking at them. After
 * resetEBChangeStat(), each setter compares old and new values null-safely and marks EBC_UPDATE on
 * the first real change; after that the comparisons stop. toString() lists the nine columns and
 * the status for logging.
 */
package com.brinorix.data;

import java.io.Serializable;

/**
 * One row of BinaryClassGroup: a group of uploaded class libraries (plug-ins) and what they provide.
 */
public class BinaryClassGroupBean implements Serializable, EntityBean {

	/**
	 * Kept at 1L so serialized instances stay readable across compatible class edits; a different
	 * value makes older serialized copies fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	private Integer BinaryId;
	private String BinaryUUID;
	private String BinaryGroupName;
	private String BinaryGroupDescription;
	private String BinaryGroupStatus;
	private String BinaryGroupTypeCode;
	private String OwnerTypeCode;
	private Integer IpOwner;
	private Integer IpCreator;

	/** change status of this bean, one of the EBC_ values of EntityBean */
	private byte BinaryClassGroupChangeStat = EBC_INSERT;

	/**
	 * Creates an empty bean in EBC_INSERT state with every column null.
	 */
	public BinaryClassGroupBean() {
	}

	/**
	 * @return the change status of this bean as defined by the EBC_ values of EntityBean
	 */
	public byte getEBChangeStat() {
		return BinaryClassGroupChangeStat;
	}

	/**
	 * Forces the change status, e.g. to EBC_DELETE before a save, or back to EBC_INSERT for a copy.
	 */
	public void setEBChangeStat(byte changeStat) {
		this.BinaryClassGroupChangeStat = changeStat;
	}

	/**
	 * Marks the bean as unchanged, normally right after it was loaded. From then on a setter that
	 * really changes a value marks it EBC_UPDATE.
	 */
	public void resetEBChangeStat() {
		this.BinaryClassGroupChangeStat = EBC_UNCHANGED;
	}

	public Integer getBinaryId() {
		return BinaryId;
	}

	public void setBinaryId(Integer BinaryId) {
		// Outside the EBC_UNCHANGED state no comparison is made. Setting the same BinaryId twice
		// on a new bean leaves it EBC_INSERT, and a bean marked EBC_DELETE stays so.
		if (this.BinaryClassGroupChangeStat != EBC_UNCHANGED) {
			this.BinaryId = BinaryId;
		} else if ((this.BinaryId == null) ? (BinaryId != null) : !this.BinaryId.equals(BinaryId)) {
			// Only a real difference gets here. For a loaded bean with BinaryId 40,
			// setBinaryId(40) changes nothing, while setBinaryId(41) or setBinaryId(null) stores
			// the value and marks EBC_UPDATE; two nulls count as equal.
			this.BinaryId = BinaryId;
			this.BinaryClassGroupChangeStat = EBC_UPDATE;
		}
	}

	public String getBinaryUUID() {
		return BinaryUUID;
	}

	public void setBinaryUUID(String BinaryUUID) {
		if (this.BinaryClassGroupChangeStat != EBC_UNCHANGED) {
			this.BinaryUUID = BinaryUUID;
		} else if ((this.BinaryUUID == null) ? (BinaryUUID != null) : !this.BinaryUUID.equals(BinaryUUID)) {
			// UUIDs are compared as exact text with String.equals, so the same identifier written
			// in different letter case counts as a change.
			this.BinaryUUID = BinaryUUID;
			this.BinaryClassGroupChangeStat = EBC_UPDATE;
		}
	}

	public String getBinaryGroupName() {
		return BinaryGroupName;
	}

	public void setBinaryGroupName(String BinaryGroupName) {
		if (this.BinaryClassGroupChangeStat != EBC_UNCHANGED) {
			this.BinaryGroupName = BinaryGroupName;
		} else if ((this.BinaryGroupName == null) ? (BinaryGroupName != null) : !this.BinaryGroupName.equals(BinaryGroupName)) {
			this.BinaryGroupName = BinaryGroupName;
			this.BinaryClassGroupChangeStat = EBC_UPDATE;
		}
	}

	public String getBinaryGroupDescription() {
		return BinaryGroupDescription;
	}

	public void setBinaryGroupDescription(String BinaryGroupDescription) {
		if (this.BinaryClassGroupChangeStat != EBC_UNCHANGED) {
			this.BinaryGroupDescription = BinaryGroupDescription;
		} else if ((this.BinaryGroupDescription == null) ? (BinaryGroupDescription != null) : !this.BinaryGroupDescription.equals(BinaryGroupDescription)) {
			this.BinaryGroupDescription = BinaryGroupDescription;
			this.BinaryClassGroupChangeStat = EBC_UPDATE;
		}
	}

	public String getBinaryGroupStatus() {
		return BinaryGroupStatus;
	}

	public void setBinaryGroupStatus(String BinaryGroupStatus) {
		// BinaryGroupStatus is stored as given; no allowed values are checked here, so any string,
		// including null, is accepted.
		if (this.BinaryClassGroupChangeStat != EBC_UNCHANGED) {
			this.BinaryGroupStatus = BinaryGroupStatus;
		} else if ((this.BinaryGroupStatus == null) ? (BinaryGroupStatus != null) : !this.BinaryGroupStatus.equals(BinaryGroupStatus)) {
			this.BinaryGroupStatus = BinaryGroupStatus;
			this.BinaryClassGroupChangeStat = EBC_UPDATE;
		}
	}

	public String getBinaryGroupTypeCode() {
		return BinaryGroupTypeCode;
	}

	public void setBinaryGroupTypeCode(String BinaryGroupTypeCode) {
		if (this.BinaryClassGroupChangeStat != EBC_UNCHANGED) {
			this.BinaryGroupTypeCode = BinaryGroupTypeCode;
		} else if ((this.BinaryGroupTypeCode == null) ? (BinaryGroupTypeCode != null) : !this.BinaryGroupTypeCode.equals(BinaryGroupTypeCode)) {
			this.BinaryGroupTypeCode = BinaryGroupTypeCode;
			this.BinaryClassGroupChangeStat = EBC_UPDATE;
		}
	}

	public String getOwnerTypeCode() {
		return OwnerTypeCode;
	}

	public void setOwnerTypeCode(String OwnerTypeCode) {
		if (this.BinaryClassGroupChangeStat != EBC_UNCHANGED) {
			this.OwnerTypeCode = OwnerTypeCode;
		} else if ((this.OwnerTypeCode == null) ? (OwnerTypeCode != null) : !this.OwnerTypeCode.equals(OwnerTypeCode)) {
			this.OwnerTypeCode = OwnerTypeCode;
			this.BinaryClassGroupChangeStat = EBC_UPDATE;
		}
	}

	public Integer getIpOwner() {
		return IpOwner;
	}

	public void setIpOwner(Integer IpOwner) {
		// Same rule for owner ids: an equal Integer value, even in a different Integer object,
		// keeps a loaded bean EBC_UNCHANGED.
		if (this.BinaryClassGroupChangeStat != EBC_UNCHANGED) {
			this.IpOwner = IpOwner;
		} else if ((this.IpOwner == null) ? (IpOwner != null) : !this.IpOwner.equals(IpOwner)) {
			this.IpOwner = IpOwner;
			this.BinaryClassGroupChangeStat = EBC_UPDATE;
		}
	}

	public Integer getIpCreator() {
		return IpCreator;
	}

	public void setIpCreator(Integer IpCreator) {
		// Once EBC_UPDATE is set, this branch runs on every later call, so restoring IpCreator to
		// its loaded value does not undo the update mark.
		if (this.BinaryClassGroupChangeStat != EBC_UNCHANGED) {
			this.IpCreator = IpCreator;
		} else if ((this.IpCreator == null) ? (IpCreator != null) : !this.IpCreator.equals(IpCreator)) {
			this.IpCreator = IpCreator;
			this.BinaryClassGroupChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {
		// The 256-character buffer is only an initial capacity; long names or descriptions make it
		// grow, and null columns print as "null".
		StringBuffer s = new StringBuffer(256);
		s.append("BinaryClassGroupBean[");
		s.append("BinaryId=").append(BinaryId);
		s.append(", BinaryUUID=").append(BinaryUUID);
		s.append(", BinaryGroupName=").append(BinaryGroupName);
		s.append(", BinaryGroupDescription=").append(BinaryGroupDescription);
		s.append(", BinaryGroupStatus=").append(BinaryGroupStatus);
		s.append(", BinaryGroupTypeCode=").append(BinaryGroupTypeCode);
		s.append(", OwnerTypeCode=").append(OwnerTypeCode);
		s.append(", IpOwner=").append(IpOwner);
		s.append(", IpCreator=").append(IpCreator);
		s.append(", changeStat=").append(BinaryClassGroupChangeStat);
		s.append("]");
		return s.toString();
	}
}
