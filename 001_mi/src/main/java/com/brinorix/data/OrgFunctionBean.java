package com.brinorix.data;

import java.io.Serializable;

/**
 * One row of OrgFunction: a function (a permission that a role can hold, e.g. MIREPORT) an
 * organisation offers, its type and whether it is a menu function (granted with create, update and
 * delete letters). The descriptions are filled in from the function reference codes for display.
 */
public class OrgFunctionBean implements Serializable, EntityBean {

	private static final long serialVersionUID = 1L;

	private Integer IpOrg;
	private String FunctionCode;
	private String FunctionTypeCode;
	private Boolean MenuFlag;
	private String LanguageCode;
	private String ShortDescription;
	private String LongDescription;

	/** change status of this bean, one of the EBC_ values of EntityBean */
	private byte OrgFunctionChangeStat = EBC_INSERT;

	public OrgFunctionBean() {
	}

	/**
	 * @return the change status of this bean as defined by the EBC_ values of EntityBean
	 */
	public byte getEBChangeStat() {
		return OrgFunctionChangeStat;
	}

	/**
	 * Forces the change status, e.g. to EBC_DELETE before a save, or back to EBC_INSERT for a copy.
	 */
	public void setEBChangeStat(byte changeStat) {
		this.OrgFunctionChangeStat = changeStat;
	}

	/**
	 * Marks the bean as unchanged, normally right after it was loaded. From then on a setter that
	 * really changes a value marks it EBC_UPDATE.
	 */
	public void resetEBChangeStat() {
		this.OrgFunctionChangeStat = EBC_UNCHANGED;
	}

	public Integer getIpOrg() {
		return IpOrg;
	}

	public void setIpOrg(Integer IpOrg) {
		if (this.OrgFunctionChangeStat != EBC_UNCHANGED) {
			this.IpOrg = IpOrg;
		} else if ((this.IpOrg == null) ? (IpOrg != null) : !this.IpOrg.equals(IpOrg)) {
			this.IpOrg = IpOrg;
			this.OrgFunctionChangeStat = EBC_UPDATE;
		}
	}

	public String getFunctionCode() {
		return FunctionCode;
	}

	public void setFunctionCode(String FunctionCode) {
		if (this.OrgFunctionChangeStat != EBC_UNCHANGED) {
			this.FunctionCode = FunctionCode;
		} else if ((this.FunctionCode == null) ? (FunctionCode != null) : !this.FunctionCode.equals(FunctionCode)) {
			this.FunctionCode = FunctionCode;
			this.OrgFunctionChangeStat = EBC_UPDATE;
		}
	}

	public String getFunctionTypeCode() {
		return FunctionTypeCode;
	}

	public void setFunctionTypeCode(String FunctionTypeCode) {
		if (this.OrgFunctionChangeStat != EBC_UNCHANGED) {
			this.FunctionTypeCode = FunctionTypeCode;
		} else if ((this.FunctionTypeCode == null) ? (FunctionTypeCode != null) : !this.FunctionTypeCode.equals(FunctionTypeCode)) {
			this.FunctionTypeCode = FunctionTypeCode;
			this.OrgFunctionChangeStat = EBC_UPDATE;
		}
	}

	public Boolean getMenuFlag() {
		return MenuFlag;
	}

	public void setMenuFlag(Boolean MenuFlag) {
		if (this.OrgFunctionChangeStat != EBC_UNCHANGED) {
			this.MenuFlag = MenuFlag;
		} else if ((this.MenuFlag == null) ? (MenuFlag != null) : !this.MenuFlag.equals(MenuFlag)) {
			this.MenuFlag = MenuFlag;
			this.OrgFunctionChangeStat = EBC_UPDATE;
		}
	}

	public String getLanguageCode() {
		return LanguageCode;
	}

	public void setLanguageCode(String LanguageCode) {
		this.LanguageCode = LanguageCode;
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

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer(256);
		s.append("OrgFunctionBean[");
		s.append("IpOrg=").append(IpOrg);
		s.append(", FunctionCode=").append(FunctionCode);
		s.append(", FunctionTypeCode=").append(FunctionTypeCode);
		s.append(", MenuFlag=").append(MenuFlag);
		s.append(", changeStat=").append(OrgFunctionChangeStat);
		s.append("]");
		return s.toString();
	}
}
