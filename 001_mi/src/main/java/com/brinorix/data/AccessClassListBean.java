/*
 * Carries one AccessClassList row and records in a single byte field how a save should treat it. A
 * new bean starts as EBC_INSERT, so while it is filled through the setters no values are compared.
 * Once resetEBChangeStat() has marked it EBC_UNCHANGED, each setter compares the new value with
 * the stored one and switches the status to EBC_UPDATE only on a real difference. Values set
 * before that reset therefore never count as changes. toString() reports all nine columns plus the
 * status for logs.
 */
package com.brinorix.data;

import java.io.Serializable;

/**
 * One row of AccessClassList: a function of a role as listed on the role screens, with the access
 * level granted and the order of the list.
 */
public class AccessClassListBean implements Serializable, EntityBean {

	/**
	 * Fixed version id: serialized beans still read back after compatible edits to the class,
	 * while a different value makes earlier serialized copies fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private Integer IpOrg;
	private String RoleCode;
	private Integer ACLSeqNbr;
	private String FunctionTypeCode;
	private String FunctionName;
	private String FunctionDescription;
	private String LongDescription;
	private String AccessLevelCode;
	private Integer SortOrder;

	/** change status of this bean, one of the EBC_ values of EntityBean */
	private byte AccessClassListChangeStat = EBC_INSERT;

	/**
	 * Leaves all fields null and the status at EBC_INSERT from its field initializer.
	 */
	public AccessClassListBean() {
	}

	/**
	 * @return the change status of this bean as defined by the EBC_ values of EntityBean
	 */
	public byte getEBChangeStat() {
		return AccessClassListChangeStat;
	}

	/**
	 * Forces the change status, e.g. to EBC_DELETE before a save, or back to EBC_INSERT for a copy.
	 */
	public void setEBChangeStat(byte changeStat) {
		this.AccessClassListChangeStat = changeStat;
	}

	/**
	 * Marks the bean as unchanged, normally right after it was loaded. From then on a setter that
	 * really changes a value marks it EBC_UPDATE.
	 */
	public void resetEBChangeStat() {
		this.AccessClassListChangeStat = EBC_UNCHANGED;
	}

	public Integer getIpOrg() {
		return IpOrg;
	}

	public void setIpOrg(Integer IpOrg) {
		// Any status other than EBC_UNCHANGED stores the value without comparing and keeps the
		// status, so a bean marked EBC_DELETE stays EBC_DELETE after setIpOrg(7).
		if (this.AccessClassListChangeStat != EBC_UNCHANGED) {
			this.IpOrg = IpOrg;
		} else if ((this.IpOrg == null) ? (IpOrg != null) : !this.IpOrg.equals(IpOrg)) {
			// Reached only when the null-safe comparison found a difference. For a loaded bean
			// holding 12, setIpOrg(12) leaves it EBC_UNCHANGED, while setIpOrg(13) or
			// setIpOrg(null) lands here and marks EBC_UPDATE. Integer.equals compares values, so
			// another Integer object holding 12 still counts as equal.
			this.IpOrg = IpOrg;
			this.AccessClassListChangeStat = EBC_UPDATE;
		}
	}

	public String getRoleCode() {
		return RoleCode;
	}

	public void setRoleCode(String RoleCode) {
		if (this.AccessClassListChangeStat != EBC_UNCHANGED) {
			this.RoleCode = RoleCode;
		} else if ((this.RoleCode == null) ? (RoleCode != null) : !this.RoleCode.equals(RoleCode)) {
			// String.equals is case sensitive, so on a loaded bean replacing "adm" with "ADM"
			// counts as a change, as does replacing null with any string.
			this.RoleCode = RoleCode;
			this.AccessClassListChangeStat = EBC_UPDATE;
		}
	}

	public Integer getACLSeqNbr() {
		return ACLSeqNbr;
	}

	public void setACLSeqNbr(Integer ACLSeqNbr) {
		if (this.AccessClassListChangeStat != EBC_UNCHANGED) {
			this.ACLSeqNbr = ACLSeqNbr;
		} else if ((this.ACLSeqNbr == null) ? (ACLSeqNbr != null) : !this.ACLSeqNbr.equals(ACLSeqNbr)) {
			this.ACLSeqNbr = ACLSeqNbr;
			this.AccessClassListChangeStat = EBC_UPDATE;
		}
	}

	public String getFunctionTypeCode() {
		return FunctionTypeCode;
	}

	public void setFunctionTypeCode(String FunctionTypeCode) {
		if (this.AccessClassListChangeStat != EBC_UNCHANGED) {
			this.FunctionTypeCode = FunctionTypeCode;
		} else if ((this.FunctionTypeCode == null) ? (FunctionTypeCode != null) : !this.FunctionTypeCode.equals(FunctionTypeCode)) {
			this.FunctionTypeCode = FunctionTypeCode;
			this.AccessClassListChangeStat = EBC_UPDATE;
		}
	}

	public String getFunctionName() {
		return FunctionName;
	}

	public void setFunctionName(String FunctionName) {
		if (this.AccessClassListChangeStat != EBC_UNCHANGED) {
			this.FunctionName = FunctionName;
		} else if ((this.FunctionName == null) ? (FunctionName != null) : !this.FunctionName.equals(FunctionName)) {
			this.FunctionName = FunctionName;
			this.AccessClassListChangeStat = EBC_UPDATE;
		}
	}

	public String getFunctionDescription() {
		return FunctionDescription;
	}

	public void setFunctionDescription(String FunctionDescription) {
		if (this.AccessClassListChangeStat != EBC_UNCHANGED) {
			this.FunctionDescription = FunctionDescription;
		} else if ((this.FunctionDescription == null) ? (FunctionDescription != null) : !this.FunctionDescription.equals(FunctionDescription)) {
			this.FunctionDescription = FunctionDescription;
			this.AccessClassListChangeStat = EBC_UPDATE;
		}
	}

	public String getLongDescription() {
		return LongDescription;
	}

	public void setLongDescription(String LongDescription) {
		if (this.AccessClassListChangeStat != EBC_UNCHANGED) {
			this.LongDescription = LongDescription;
		} else if ((this.LongDescription == null) ? (LongDescription != null) : !this.LongDescription.equals(LongDescription)) {
			this.LongDescription = LongDescription;
			this.AccessClassListChangeStat = EBC_UPDATE;
		}
	}

	public String getAccessLevelCode() {
		return AccessLevelCode;
	}

	public void setAccessLevelCode(String AccessLevelCode) {
		if (this.AccessClassListChangeStat != EBC_UNCHANGED) {
			this.AccessLevelCode = AccessLevelCode;
		} else if ((this.AccessLevelCode == null) ? (AccessLevelCode != null) : !this.AccessLevelCode.equals(AccessLevelCode)) {
			this.AccessLevelCode = AccessLevelCode;
			this.AccessClassListChangeStat = EBC_UPDATE;
		}
	}

	public Integer getSortOrder() {
		return SortOrder;
	}

	public void setSortOrder(Integer SortOrder) {
		// Once any setter has set EBC_UPDATE, later setters skip the comparison, so putting
		// SortOrder back to its loaded value does not return the bean to EBC_UNCHANGED.
		if (this.AccessClassListChangeStat != EBC_UNCHANGED) {
			this.SortOrder = SortOrder;
		} else if ((this.SortOrder == null) ? (SortOrder != null) : !this.SortOrder.equals(SortOrder)) {
			this.SortOrder = SortOrder;
			this.AccessClassListChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {
		// 256 is only the starting capacity and the buffer grows when the descriptions are long;
		// null fields print as "null" and the status prints as its byte number.
		StringBuffer s = new StringBuffer(256);
		s.append("AccessClassListBean[");
		s.append("IpOrg=").append(IpOrg);
		s.append(", RoleCode=").append(RoleCode);
		s.append(", ACLSeqNbr=").append(ACLSeqNbr);
		s.append(", FunctionTypeCode=").append(FunctionTypeCode);
		s.append(", FunctionName=").append(FunctionName);
		s.append(", FunctionDescription=").append(FunctionDescription);
		s.append(", LongDescription=").append(LongDescription);
		s.append(", AccessLevelCode=").append(AccessLevelCode);
		s.append(", SortOrder=").append(SortOrder);
		s.append(", changeStat=").append(AccessClassListChangeStat);
		s.append("]");
		return s.toString();
	}
}
