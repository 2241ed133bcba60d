package com.brinorix.data;

import java.io.Serializable;

/**
 * One row of OrgRoleAction: a function (ActionCode) held by a role, with the access (AccessId, CRUD
 * flags as bits) to it.
 */
public class OrgRoleActionBean implements Serializable, EntityBean {

	private static final long serialVersionUID = 1L;

	private Integer IpOrg;
	private String RoleCode;
	private String ActionTypeCode;
	private String ActionCode;
	private Integer AccessId;

	/** change status of this bean, one of the EBC_ values of EntityBean */
	private byte OrgRoleActionChangeStat = EBC_INSERT;

	public OrgRoleActionBean() {
	}

	/**
	 * @return the change status of this bean as defined by the EBC_ values of EntityBean
	 */
	public byte getEBChangeStat() {
		return OrgRoleActionChangeStat;
	}

	/**
	 * Forces the change status, e.g. to EBC_DELETE before a save, or back to EBC_INSERT for a copy.
	 */
	public void setEBChangeStat(byte changeStat) {
		this.OrgRoleActionChangeStat = changeStat;
	}

	/**
	 * Marks the bean as unchanged, normally right after it was loaded. From then on a setter that
	 * really changes a value marks it EBC_UPDATE.
	 */
	public void resetEBChangeStat() {
		this.OrgRoleActionChangeStat = EBC_UNCHANGED;
	}

	public Integer getIpOrg() {
		return IpOrg;
	}

	public void setIpOrg(Integer IpOrg) {
		if (this.OrgRoleActionChangeStat != EBC_UNCHANGED) {
			this.IpOrg = IpOrg;
		} else if ((this.IpOrg == null) ? (IpOrg != null) : !this.IpOrg.equals(IpOrg)) {
			this.IpOrg = IpOrg;
			this.OrgRoleActionChangeStat = EBC_UPDATE;
		}
	}

	public String getRoleCode() {
		return RoleCode;
	}

	public void setRoleCode(String RoleCode) {
		if (this.OrgRoleActionChangeStat != EBC_UNCHANGED) {
			this.RoleCode = RoleCode;
		} else if ((this.RoleCode == null) ? (RoleCode != null) : !this.RoleCode.equals(RoleCode)) {
			this.RoleCode = RoleCode;
			this.OrgRoleActionChangeStat = EBC_UPDATE;
		}
	}

	public String getActionTypeCode() {
		return ActionTypeCode;
	}

	public void setActionTypeCode(String ActionTypeCode) {
		if (this.OrgRoleActionChangeStat != EBC_UNCHANGED) {
			this.ActionTypeCode = ActionTypeCode;
		} else if ((this.ActionTypeCode == null) ? (ActionTypeCode != null) : !this.ActionTypeCode.equals(ActionTypeCode)) {
			this.ActionTypeCode = ActionTypeCode;
			this.OrgRoleActionChangeStat = EBC_UPDATE;
		}
	}

	public String getActionCode() {
		return ActionCode;
	}

	public void setActionCode(String ActionCode) {
		if (this.OrgRoleActionChangeStat != EBC_UNCHANGED) {
			this.ActionCode = ActionCode;
		} else if ((this.ActionCode == null) ? (ActionCode != null) : !this.ActionCode.equals(ActionCode)) {
			this.ActionCode = ActionCode;
			this.OrgRoleActionChangeStat = EBC_UPDATE;
		}
	}

	public Integer getAccessId() {
		return AccessId;
	}

	public void setAccessId(Integer AccessId) {
		if (this.OrgRoleActionChangeStat != EBC_UNCHANGED) {
			this.AccessId = AccessId;
		} else if ((this.AccessId == null) ? (AccessId != null) : !this.AccessId.equals(AccessId)) {
			this.AccessId = AccessId;
			this.OrgRoleActionChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer(256);
		s.append("OrgRoleActionBean[");
		s.append("IpOrg=").append(IpOrg);
		s.append(", RoleCode=").append(RoleCode);
		s.append(", ActionTypeCode=").append(ActionTypeCode);
		s.append(", ActionCode=").append(ActionCode);
		s.append(", AccessId=").append(AccessId);
		s.append(", changeStat=").append(OrgRoleActionChangeStat);
		s.append("]");
		return s.toString();
	}
}
