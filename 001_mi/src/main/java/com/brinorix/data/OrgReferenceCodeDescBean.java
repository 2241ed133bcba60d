/*
 * Holds one description row of an organisation reference code: a short and a long text in one
 * language, plus a sort position, stored with the organisation, type code, version, language and
 * code it belongs to. Change tracking matches the other beans. It is EBC_INSERT at creation and
 * EBC_UNCHANGED after resetEBChangeStat(). It becomes EBC_UPDATE once a setter stores a differing
 * value, and setEBChangeStat() can force any status.
 */
package com.brinorix.data;

import java.io.Serializable;

/**
 * One row of OrgReferenceCodeDesc: the short and long description of an organisation reference code in
 * one language.
 */
public class OrgReferenceCodeDescBean implements Serializable, EntityBean {

	private static final long serialVersionUID = 1L;

	private Integer IpOrg;
	private String RefTypeCode;
	private String RefVersion;
	private String LanguageCode;
	private String RefCode;
	private String ShortDescription;
	private String LongDescription;
	/**
	 * This ScreenSortOrder is a field of its own. Nothing in this class keeps it in step with the
	 * sort order held by OrgReferenceCodeBean.
	 */
	private Integer ScreenSortOrder;

	/** change status of this bean, one of the EBC_ values of EntityBean */
	private byte OrgReferenceCodeDescChangeStat = EBC_INSERT;

	/**
	 * A bean made here has null fields and status EBC_INSERT. Setters fill it without comparing
	 * values.
	 */
	public OrgReferenceCodeDescBean() {
	}

	/**
	 * Assigns every persistent field directly; the bean stays EBC_INSERT until resetEBChangeStat().
	 */
	public OrgReferenceCodeDescBean(Integer ipOrg, String refTypeCode, String refVersion, String languageCode, String refCode, String shortDescription, String longDescription, Integer screenSortOrder) {
		// Argument order is ipOrg, refTypeCode, refVersion, languageCode, refCode, which differs
		// from the OrgReferenceCodeBean constructor, where refCode follows refVersion. Swapping
		// two String arguments still compiles.
		this.IpOrg = ipOrg;
		this.RefTypeCode = refTypeCode;
		this.RefVersion = refVersion;
		this.LanguageCode = languageCode;
		this.RefCode = refCode;
		this.ShortDescription = shortDescription;
		this.LongDescription = longDescription;
		this.ScreenSortOrder = screenSortOrder;
	}

	/**
	 * @return the change status of this bean as defined by the EBC_ values of EntityBean
	 */
	public byte getEBChangeStat() {
		return OrgReferenceCodeDescChangeStat;
	}

	/**
	 * Forces the change status, e.g. to EBC_DELETE before a save, or back to EBC_INSERT for a copy.
	 */
	public void setEBChangeStat(byte changeStat) {
		// Forcing EBC_UPDATE or EBC_DELETE also makes later setters store values without
		// comparing, because they compare only while the status is EBC_UNCHANGED.
		this.OrgReferenceCodeDescChangeStat = changeStat;
	}

	/**
	 * Marks the bean as unchanged, normally right after it was loaded. From then on a setter that
	 * really changes a value marks it EBC_UPDATE.
	 */
	public void resetEBChangeStat() {
		this.OrgReferenceCodeDescChangeStat = EBC_UNCHANGED;
	}

	public Integer getIpOrg() {
		return IpOrg;
	}

	public void setIpOrg(Integer IpOrg) {
		// Example: after resetEBChangeStat() with IpOrg 3, setIpOrg(3) keeps EBC_UNCHANGED, while
		// setIpOrg(4) stores 4 and sets EBC_UPDATE.
		if (this.OrgReferenceCodeDescChangeStat != EBC_UNCHANGED) {
			this.IpOrg = IpOrg;
		} else if ((this.IpOrg == null) ? (IpOrg != null) : !this.IpOrg.equals(IpOrg)) {
			this.IpOrg = IpOrg;
			this.OrgReferenceCodeDescChangeStat = EBC_UPDATE;
		}
	}

	public String getRefTypeCode() {
		return RefTypeCode;
	}

	public void setRefTypeCode(String RefTypeCode) {
		if (this.OrgReferenceCodeDescChangeStat != EBC_UNCHANGED) {
			this.RefTypeCode = RefTypeCode;
		} else if ((this.RefTypeCode == null) ? (RefTypeCode != null) : !this.RefTypeCode.equals(RefTypeCode)) {
			this.RefTypeCode = RefTypeCode;
			this.OrgReferenceCodeDescChangeStat = EBC_UPDATE;
		}
	}

	public String getRefVersion() {
		return RefVersion;
	}

	public void setRefVersion(String RefVersion) {
		if (this.OrgReferenceCodeDescChangeStat != EBC_UNCHANGED) {
			this.RefVersion = RefVersion;
		} else if ((this.RefVersion == null) ? (RefVersion != null) : !this.RefVersion.equals(RefVersion)) {
			this.RefVersion = RefVersion;
			this.OrgReferenceCodeDescChangeStat = EBC_UPDATE;
		}
	}

	public String getLanguageCode() {
		return LanguageCode;
	}

	public void setLanguageCode(String LanguageCode) {
		// String.equals is case-sensitive, so "en" to "EN" on an unchanged bean counts as a change
		// and sets EBC_UPDATE.
		if (this.OrgReferenceCodeDescChangeStat != EBC_UNCHANGED) {
			this.LanguageCode = LanguageCode;
		} else if ((this.LanguageCode == null) ? (LanguageCode != null) : !this.LanguageCode.equals(LanguageCode)) {
			this.LanguageCode = LanguageCode;
			this.OrgReferenceCodeDescChangeStat = EBC_UPDATE;
		}
	}

	public String getRefCode() {
		return RefCode;
	}

	public void setRefCode(String RefCode) {
		if (this.OrgReferenceCodeDescChangeStat != EBC_UNCHANGED) {
			this.RefCode = RefCode;
		} else if ((this.RefCode == null) ? (RefCode != null) : !this.RefCode.equals(RefCode)) {
			this.RefCode = RefCode;
			this.OrgReferenceCodeDescChangeStat = EBC_UPDATE;
		}
	}

	public String getShortDescription() {
		return ShortDescription;
	}

	/**
	 * On an unchanged bean, setting the same short text again keeps EBC_UNCHANGED, so re-applying
	 * identical values does not mark the row for update.
	 */
	public void setShortDescription(String ShortDescription) {
		if (this.OrgReferenceCodeDescChangeStat != EBC_UNCHANGED) {
			this.ShortDescription = ShortDescription;
		} else if ((this.ShortDescription == null) ? (ShortDescription != null) : !this.ShortDescription.equals(ShortDescription)) {
			this.ShortDescription = ShortDescription;
			this.OrgReferenceCodeDescChangeStat = EBC_UPDATE;
		}
	}

	public String getLongDescription() {
		return LongDescription;
	}

	/**
	 * A null long description replacing stored text counts as a change, because equals(null) is
	 * false. Null replacing null does not.
	 */
	public void setLongDescription(String LongDescription) {
		if (this.OrgReferenceCodeDescChangeStat != EBC_UNCHANGED) {
			this.LongDescription = LongDescription;
		} else if ((this.LongDescription == null) ? (LongDescription != null) : !this.LongDescription.equals(LongDescription)) {
			this.LongDescription = LongDescription;
			this.OrgReferenceCodeDescChangeStat = EBC_UPDATE;
		}
	}

	public Integer getScreenSortOrder() {
		return ScreenSortOrder;
	}

	public void setScreenSortOrder(Integer ScreenSortOrder) {
		if (this.OrgReferenceCodeDescChangeStat != EBC_UNCHANGED) {
			this.ScreenSortOrder = ScreenSortOrder;
		} else if ((this.ScreenSortOrder == null) ? (ScreenSortOrder != null) : !this.ScreenSortOrder.equals(ScreenSortOrder)) {
			this.ScreenSortOrder = ScreenSortOrder;
			this.OrgReferenceCodeDescChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {
		// Prints the fields in declaration order, language before code, then the status as a byte
		// number.
		StringBuffer s = new StringBuffer(256);
		s.append("OrgReferenceCodeDescBean[");
		s.append("IpOrg=").append(IpOrg);
		s.append(", RefTypeCode=").append(RefTypeCode);
		s.append(", RefVersion=").append(RefVersion);
		s.append(", LanguageCode=").append(LanguageCode);
		s.append(", RefCode=").append(RefCode);
		s.append(", ShortDescription=").append(ShortDescription);
		s.append(", LongDescription=").append(LongDescription);
		s.append(", ScreenSortOrder=").append(ScreenSortOrder);
		s.append(", changeStat=").append(OrgReferenceCodeDescChangeStat);
		s.append("]");
		return s.toString();
	}
}
