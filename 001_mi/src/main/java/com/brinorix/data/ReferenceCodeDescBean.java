package com.brinorix.data;

import java.io.Serializable;

/**
 * The description of a reference code in one language, as held for a reference code being created or
 * translated.
 */
public class ReferenceCodeDescBean implements Serializable, EntityBean {

	private static final long serialVersionUID = 1L;

	private Integer IpOrg;
	private String RefTypeCode;
	private String RefCode;
	private String LanguageCode;
	private String ShortDescription;
	private String LongDescription;
	private Integer ScreenSortOrder;

	/** change status of this bean, one of the EBC_ values of EntityBean */
	private byte ReferenceCodeDescChangeStat = EBC_INSERT;

	public ReferenceCodeDescBean() {
	}

	/**
	 * @return the change status of this bean as defined by the EBC_ values of EntityBean
	 */
	public byte getEBChangeStat() {
		return ReferenceCodeDescChangeStat;
	}

	/**
	 * Forces the change status, e.g. to EBC_DELETE before a save, or back to EBC_INSERT for a copy.
	 */
	public void setEBChangeStat(byte changeStat) {
		this.ReferenceCodeDescChangeStat = changeStat;
	}

	/**
	 * Marks the bean as unchanged, normally right after it was loaded. From then on a setter that
	 * really changes a value marks it EBC_UPDATE.
	 */
	public void resetEBChangeStat() {
		this.ReferenceCodeDescChangeStat = EBC_UNCHANGED;
	}

	public Integer getIpOrg() {
		return IpOrg;
	}

	public void setIpOrg(Integer IpOrg) {
		if (this.ReferenceCodeDescChangeStat != EBC_UNCHANGED) {
			this.IpOrg = IpOrg;
		} else if ((this.IpOrg == null) ? (IpOrg != null) : !this.IpOrg.equals(IpOrg)) {
			this.IpOrg = IpOrg;
			this.ReferenceCodeDescChangeStat = EBC_UPDATE;
		}
	}

	public String getRefTypeCode() {
		return RefTypeCode;
	}

	public void setRefTypeCode(String RefTypeCode) {
		if (this.ReferenceCodeDescChangeStat != EBC_UNCHANGED) {
			this.RefTypeCode = RefTypeCode;
		} else if ((this.RefTypeCode == null) ? (RefTypeCode != null) : !this.RefTypeCode.equals(RefTypeCode)) {
			this.RefTypeCode = RefTypeCode;
			this.ReferenceCodeDescChangeStat = EBC_UPDATE;
		}
	}

	public String getRefCode() {
		return RefCode;
	}

	public void setRefCode(String RefCode) {
		if (this.ReferenceCodeDescChangeStat != EBC_UNCHANGED) {
			this.RefCode = RefCode;
		} else if ((this.RefCode == null) ? (RefCode != null) : !this.RefCode.equals(RefCode)) {
			this.RefCode = RefCode;
			this.ReferenceCodeDescChangeStat = EBC_UPDATE;
		}
	}

	public String getLanguageCode() {
		return LanguageCode;
	}

	public void setLanguageCode(String LanguageCode) {
		if (this.ReferenceCodeDescChangeStat != EBC_UNCHANGED) {
			this.LanguageCode = LanguageCode;
		} else if ((this.LanguageCode == null) ? (LanguageCode != null) : !this.LanguageCode.equals(LanguageCode)) {
			this.LanguageCode = LanguageCode;
			this.ReferenceCodeDescChangeStat = EBC_UPDATE;
		}
	}

	public String getShortDescription() {
		return ShortDescription;
	}

	public void setShortDescription(String ShortDescription) {
		if (this.ReferenceCodeDescChangeStat != EBC_UNCHANGED) {
			this.ShortDescription = ShortDescription;
		} else if ((this.ShortDescription == null) ? (ShortDescription != null) : !this.ShortDescription.equals(ShortDescription)) {
			this.ShortDescription = ShortDescription;
			this.ReferenceCodeDescChangeStat = EBC_UPDATE;
		}
	}

	public String getLongDescription() {
		return LongDescription;
	}

	public void setLongDescription(String LongDescription) {
		if (this.ReferenceCodeDescChangeStat != EBC_UNCHANGED) {
			this.LongDescription = LongDescription;
		} else if ((this.LongDescription == null) ? (LongDescription != null) : !this.LongDescription.equals(LongDescription)) {
			this.LongDescription = LongDescription;
			this.ReferenceCodeDescChangeStat = EBC_UPDATE;
		}
	}

	public Integer getScreenSortOrder() {
		return ScreenSortOrder;
	}

	public void setScreenSortOrder(Integer ScreenSortOrder) {
		if (this.ReferenceCodeDescChangeStat != EBC_UNCHANGED) {
			this.ScreenSortOrder = ScreenSortOrder;
		} else if ((this.ScreenSortOrder == null) ? (ScreenSortOrder != null) : !this.ScreenSortOrder.equals(ScreenSortOrder)) {
			this.ScreenSortOrder = ScreenSortOrder;
			this.ReferenceCodeDescChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * @return a copy of this bean with the same values and the same change status
	 */
	public ReferenceCodeDescBean duplicate() {
		ReferenceCodeDescBean copy = new ReferenceCodeDescBean();
		copy.IpOrg = this.IpOrg;
		copy.RefTypeCode = this.RefTypeCode;
		copy.RefCode = this.RefCode;
		copy.LanguageCode = this.LanguageCode;
		copy.ShortDescription = this.ShortDescription;
		copy.LongDescription = this.LongDescription;
		copy.ScreenSortOrder = this.ScreenSortOrder;
		copy.ReferenceCodeDescChangeStat = this.ReferenceCodeDescChangeStat;
		return copy;
	}

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer(256);
		s.append("ReferenceCodeDescBean[");
		s.append("IpOrg=").append(IpOrg);
		s.append(", RefTypeCode=").append(RefTypeCode);
		s.append(", RefCode=").append(RefCode);
		s.append(", LanguageCode=").append(LanguageCode);
		s.append(", ShortDescription=").append(ShortDescription);
		s.append(", LongDescription=").append(LongDescription);
		s.append(", ScreenSortOrder=").append(ScreenSortOrder);
		s.append(", changeStat=").append(ReferenceCodeDescChangeStat);
		s.append("]");
		return s.toString();
	}
}
