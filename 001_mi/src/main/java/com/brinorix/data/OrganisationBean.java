/*
 * Holds one organisation row: its names, type, member and authorisation codes, local time zone
 * code and a Soundex string, with the shared change tracking. A new bean is EBC_INSERT. After
 * resetEBChangeStat(), a setter that stores a value differing under null-safe equals marks it
 * EBC_UPDATE. Any other status lets setters store values without comparing.
 */
package com.brinorix.data;

import java.io.Serializable;

/**
 * One row of Organisation: the primary organisation or a client organisation.
 */
public class OrganisationBean implements Serializable, EntityBean {

	private static final long serialVersionUID = 1L;

	private Integer IpOrg;
	private String OrgName;
	private String TradingName;
	private String OrgTypeCode;
	private String MemberTypeCode;
	private String AuthorisationTypeCode;
	private String LocalTimeZoneCode;
	/**
	 * Stored exactly as given. Nothing in this class computes it, and setOrgName and
	 * setTradingName do not update it.
	 */
	private String Soundex;

	/** change status of this bean, one of the EBC_ values of EntityBean */
	private byte OrganisationChangeStat = EBC_INSERT;

	/**
	 * The only constructor. A new bean has null fields and status EBC_INSERT until
	 * resetEBChangeStat() or setEBChangeStat().
	 */
	public OrganisationBean() {
	}

	/**
	 * @return the change status of this bean as defined by the EBC_ values of EntityBean
	 */
	public byte getEBChangeStat() {
		return OrganisationChangeStat;
	}

	/**
	 * Forces the change status, e.g. to EBC_DELETE before a save, or back to EBC_INSERT for a copy.
	 */
	public void setEBChangeStat(byte changeStat) {
		// Forcing a status other than EBC_UNCHANGED also stops the setters from comparing values.
		this.OrganisationChangeStat = changeStat;
	}

	/**
	 * Marks the bean as unchanged, normally right after it was loaded. From then on a setter that
	 * really changes a value marks it EBC_UPDATE.
	 */
	public void resetEBChangeStat() {
		this.OrganisationChangeStat = EBC_UNCHANGED;
	}

	public Integer getIpOrg() {
		return IpOrg;
	}

	public void setIpOrg(Integer IpOrg) {
		// Example: after resetEBChangeStat() with IpOrg 10, setIpOrg(10) keeps EBC_UNCHANGED and
		// setIpOrg(11) sets EBC_UPDATE. A later setIpOrg(10) keeps EBC_UPDATE.
		if (this.OrganisationChangeStat != EBC_UNCHANGED) {
			this.IpOrg = IpOrg;
		} else if ((this.IpOrg == null) ? (IpOrg != null) : !this.IpOrg.equals(IpOrg)) {
			this.IpOrg = IpOrg;
			this.OrganisationChangeStat = EBC_UPDATE;
		}
	}

	public String getOrgName() {
		return OrgName;
	}

	public void setOrgName(String OrgName) {
		// String.equals is case-sensitive, so changing "abc" to "ABC" on an unchanged bean sets
		// EBC_UPDATE. A null name replacing a stored one also counts as a change.
		if (this.OrganisationChangeStat != EBC_UNCHANGED) {
			this.OrgName = OrgName;
		} else if ((this.OrgName == null) ? (OrgName != null) : !this.OrgName.equals(OrgName)) {
			this.OrgName = OrgName;
			this.OrganisationChangeStat = EBC_UPDATE;
		}
	}

	public String getTradingName() {
		return TradingName;
	}

	public void setTradingName(String TradingName) {
		if (this.OrganisationChangeStat != EBC_UNCHANGED) {
			this.TradingName = TradingName;
		} else if ((this.TradingName == null) ? (TradingName != null) : !this.TradingName.equals(TradingName)) {
			this.TradingName = TradingName;
			this.OrganisationChangeStat = EBC_UPDATE;
		}
	}

	public String getOrgTypeCode() {
		return OrgTypeCode;
	}

	public void setOrgTypeCode(String OrgTypeCode) {
		if (this.OrganisationChangeStat != EBC_UNCHANGED) {
			this.OrgTypeCode = OrgTypeCode;
		} else if ((this.OrgTypeCode == null) ? (OrgTypeCode != null) : !this.OrgTypeCode.equals(OrgTypeCode)) {
			this.OrgTypeCode = OrgTypeCode;
			this.OrganisationChangeStat = EBC_UPDATE;
		}
	}

	public String getMemberTypeCode() {
		return MemberTypeCode;
	}

	public void setMemberTypeCode(String MemberTypeCode) {
		if (this.OrganisationChangeStat != EBC_UNCHANGED) {
			this.MemberTypeCode = MemberTypeCode;
		} else if ((this.MemberTypeCode == null) ? (MemberTypeCode != null) : !this.MemberTypeCode.equals(MemberTypeCode)) {
			this.MemberTypeCode = MemberTypeCode;
			this.OrganisationChangeStat = EBC_UPDATE;
		}
	}

	public String getAuthorisationTypeCode() {
		return AuthorisationTypeCode;
	}

	public void setAuthorisationTypeCode(String AuthorisationTypeCode) {
		if (this.OrganisationChangeStat != EBC_UNCHANGED) {
			this.AuthorisationTypeCode = AuthorisationTypeCode;
		} else if ((this.AuthorisationTypeCode == null) ? (AuthorisationTypeCode != null) : !this.AuthorisationTypeCode.equals(AuthorisationTypeCode)) {
			this.AuthorisationTypeCode = AuthorisationTypeCode;
			this.OrganisationChangeStat = EBC_UPDATE;
		}
	}

	public String getLocalTimeZoneCode() {
		return LocalTimeZoneCode;
	}

	public void setLocalTimeZoneCode(String LocalTimeZoneCode) {
		// Only equality is checked. Any string, including null, is stored, and a differing one
		// marks an unchanged bean EBC_UPDATE.
		if (this.OrganisationChangeStat != EBC_UNCHANGED) {
			this.LocalTimeZoneCode = LocalTimeZoneCode;
		} else if ((this.LocalTimeZoneCode == null) ? (LocalTimeZoneCode != null) : !this.LocalTimeZoneCode.equals(LocalTimeZoneCode)) {
			this.LocalTimeZoneCode = LocalTimeZoneCode;
			this.OrganisationChangeStat = EBC_UPDATE;
		}
	}

	public String getSoundex() {
		return Soundex;
	}

	public void setSoundex(String Soundex) {
		if (this.OrganisationChangeStat != EBC_UNCHANGED) {
			this.Soundex = Soundex;
		} else if ((this.Soundex == null) ? (Soundex != null) : !this.Soundex.equals(Soundex)) {
			this.Soundex = Soundex;
			this.OrganisationChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {
		// Prints the fields in declaration order, then the status as a byte number. The buffer
		// starts at 256 characters and grows if needed.
		StringBuffer s = new StringBuffer(256);
		s.append("OrganisationBean[");
		s.append("IpOrg=").append(IpOrg);
		s.append(", OrgName=").append(OrgName);
		s.append(", TradingName=").append(TradingName);
		s.append(", OrgTypeCode=").append(OrgTypeCode);
		s.append(", MemberTypeCode=").append(MemberTypeCode);
		s.append(", AuthorisationTypeCode=").append(AuthorisationTypeCode);
		s.append(", LocalTimeZoneCode=").append(LocalTimeZoneCode);
		s.append(", Soundex=").append(Soundex);
		s.append(", changeStat=").append(OrganisationChangeStat);
		s.append("]");
		return s.toString();
	}
}
