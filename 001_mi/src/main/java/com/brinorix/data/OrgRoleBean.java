package com.brinorix.data;

import java.io.Serializable;

/**
 * One row of OrgRole: a role of an organisation, which users are given; its functions are held in
 * AccessClassList and its properties in OrgRoleAction. The descriptions are those of the ROLE
 * reference code of the role.
 */
public class OrgRoleBean implements Serializable, EntityBean {

	private static final long serialVersionUID = 1L;

	private Integer IpOrg;
	private String RoleCode;
	private Integer IpOwner;
	private Boolean DefaultFlag;
	private Boolean GuestFlag;
	private Boolean MandatoryFlag;
	private String ShortDescription;
	private String LongDescription;

	/** change status of this bean, one of the EBC_ values of EntityBean */
	private byte OrgRoleChangeStat = EBC_INSERT;

	public OrgRoleBean() {
	}

	/**
	 * @return the change status of this bean as defined by the EBC_ values of EntityBean
	 */
	public byte getEBChangeStat() {
		return OrgRoleChangeStat;
	}

	/**
	 * Forces the change status, e.g. to EBC_DELETE before a save, or back to EBC_INSERT for a copy.
	 */
	public void setEBChangeStat(byte changeStat) {
		this.OrgRoleChangeStat = changeStat;
	}

	/**
	 * Marks the bean as unchanged, normally right after it was loaded. From then on a setter that
	 * really changes a value marks it EBC_UPDATE.
	 */
	public void resetEBChangeStat() {
		this.OrgRoleChangeStat = EBC_UNCHANGED;
	}

	public Integer getIpOrg() {
		return IpOrg;
	}

	public void setIpOrg(Integer IpOrg) {
		if (this.OrgRoleChangeStat != EBC_UNCHANGED) {
			this.IpOrg = IpOrg;
		} else if ((this.IpOrg == null) ? (IpOrg != null) : !this.IpOrg.equals(IpOrg)) {
			this.IpOrg = IpOrg;
			this.OrgRoleChangeStat = EBC_UPDATE;
		}
	}

	public String getRoleCode() {
		return RoleCode;
	}

	public void setRoleCode(String RoleCode) {
		if (this.OrgRoleChangeStat != EBC_UNCHANGED) {
			this.RoleCode = RoleCode;
		} else if ((this.RoleCode == null) ? (RoleCode != null) : !this.RoleCode.equals(RoleCode)) {
			this.RoleCode = RoleCode;
			this.OrgRoleChangeStat = EBC_UPDATE;
		}
	}

	public Integer getIpOwner() {
		return IpOwner;
	}

	public void setIpOwner(Integer IpOwner) {
		if (this.OrgRoleChangeStat != EBC_UNCHANGED) {
			this.IpOwner = IpOwner;
		} else if ((this.IpOwner == null) ? (IpOwner != null) : !this.IpOwner.equals(IpOwner)) {
			this.IpOwner = IpOwner;
			this.OrgRoleChangeStat = EBC_UPDATE;
		}
	}

	public Boolean getDefaultFlag() {
		return DefaultFlag;
	}

	public void setDefaultFlag(Boolean DefaultFlag) {
		if (this.OrgRoleChangeStat != EBC_UNCHANGED) {
			this.DefaultFlag = DefaultFlag;
		} else if ((this.DefaultFlag == null) ? (DefaultFlag != null) : !this.DefaultFlag.equals(DefaultFlag)) {
			this.DefaultFlag = DefaultFlag;
			this.OrgRoleChangeStat = EBC_UPDATE;
		}
	}

	public Boolean getGuestFlag() {
		return GuestFlag;
	}

	public void setGuestFlag(Boolean GuestFlag) {
		if (this.OrgRoleChangeStat != EBC_UNCHANGED) {
			this.GuestFlag = GuestFlag;
		} else if ((this.GuestFlag == null) ? (GuestFlag != null) : !this.GuestFlag.equals(GuestFlag)) {
			this.GuestFlag = GuestFlag;
			this.OrgRoleChangeStat = EBC_UPDATE;
		}
	}

	public Boolean getMandatoryFlag() {
		return MandatoryFlag;
	}

	public void setMandatoryFlag(Boolean MandatoryFlag) {
		if (this.OrgRoleChangeStat != EBC_UNCHANGED) {
			this.MandatoryFlag = MandatoryFlag;
		} else if ((this.MandatoryFlag == null) ? (MandatoryFlag != null) : !this.MandatoryFlag.equals(MandatoryFlag)) {
			this.MandatoryFlag = MandatoryFlag;
			this.OrgRoleChangeStat = EBC_UPDATE;
		}
	}

	public String getShortDescription() {
		return ShortDescription;
	}

	public void setShortDescription(String ShortDescription) {
		this.ShortDescription = ShortDescription;
	}

	public String getLongDescription() {
		return LongDescription;
	}

	public void setLongDescription(String LongDescription) {
		this.LongDescription = LongDescription;
	}

	/**
	 * @return a copy of this bean with the same values and the same change status
	 */
	public OrgRoleBean duplicate() {
		OrgRoleBean copy = new OrgRoleBean();
		copy.IpOrg = this.IpOrg;
		copy.RoleCode = this.RoleCode;
		copy.IpOwner = this.IpOwner;
		copy.DefaultFlag = this.DefaultFlag;
		copy.GuestFlag = this.GuestFlag;
		copy.MandatoryFlag = this.MandatoryFlag;
		copy.ShortDescription = this.ShortDescription;
		copy.LongDescription = this.LongDescription;
		copy.OrgRoleChangeStat = this.OrgRoleChangeStat;
		return copy;
	}

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer(256);
		s.append("OrgRoleBean[");
		s.append("IpOrg=").append(IpOrg);
		s.append(", RoleCode=").append(RoleCode);
		s.append(", IpOwner=").append(IpOwner);
		s.append(", DefaultFlag=").append(DefaultFlag);
		s.append(", GuestFlag=").append(GuestFlag);
		s.append(", MandatoryFlag=").append(MandatoryFlag);
		s.append(", changeStat=").append(OrgRoleChangeStat);
		s.append("]");
		return s.toString();
	}
}
