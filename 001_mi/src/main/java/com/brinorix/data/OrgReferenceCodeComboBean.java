/*
 * Carries one organisation reference code together with its description in a single language, as
 * one flat serializable entity bean filled field by field. Change tracking matches the other
 * beans: EBC_INSERT at creation, EBC_UNCHANGED after resetEBChangeStat(), then EBC_UPDATE once a
 * setter stores a differing value. duplicate() builds a separate bean with the same values and the
 * same status. Edits made through the copy's setters mark only the copy.
 */
package com.brinorix.data;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * An organisation reference code joined with its description in one language, as listed on the
 * reference code screens.
 */
public class OrgReferenceCodeComboBean implements Serializable, EntityBean {

	private static final long serialVersionUID = 1L;

	private Integer IpOrg;
	private String RefTypeCode;
	private String RefCode;
	private String RefVersion;
	private Integer ScreenSortOrder;
	private BigDecimal RefLowValue;
	private BigDecimal RefHighValue;
	private String Colour;
	private Integer ImageId;
	/**
	 * LanguageCode and the two descriptions sit in the same bean as the code columns. A change to
	 * any of them moves the whole bean to EBC_UPDATE, and the bean keeps no record of which field
	 * changed.
	 */
	private String LanguageCode;
	private String ShortDescription;
	private String LongDescription;

	/** change status of this bean, one of the EBC_ values of EntityBean */
	private byte OrgReferenceCodeComboChangeStat = EBC_INSERT;

	/**
	 * Only this no-argument constructor exists, so a new bean is filled through setters. These
	 * store values without touching the EBC_INSERT status.
	 */
	public OrgReferenceCodeComboBean() {
	}

	/**
	 * @return the change status of this bean as defined by the EBC_ values of EntityBean
	 */
	public byte getEBChangeStat() {
		return OrgReferenceCodeComboChangeStat;
	}

	/**
	 * Forces the change status, e.g. to EBC_DELETE before a save, or back to EBC_INSERT for a copy.
	 */
	public void setEBChangeStat(byte changeStat) {
		// Passing EBC_UNCHANGED has the same effect as resetEBChangeStat(). Any other value makes
		// the setters store values without comparing them.
		this.OrgReferenceCodeComboChangeStat = changeStat;
	}

	/**
	 * Marks the bean as unchanged, normally right after it was loaded. From then on a setter that
	 * really changes a value marks it EBC_UPDATE.
	 */
	public void resetEBChangeStat() {
		this.OrgReferenceCodeComboChangeStat = EBC_UNCHANGED;
	}

	public Integer getIpOrg() {
		return IpOrg;
	}

	public void setIpOrg(Integer IpOrg) {
		// Example: after resetEBChangeStat() with IpOrg 7, setIpOrg(7) keeps EBC_UNCHANGED and
		// setIpOrg(8) sets EBC_UPDATE. From then on, further calls just assign.
		if (this.OrgReferenceCodeComboChangeStat != EBC_UNCHANGED) {
			this.IpOrg = IpOrg;
		} else if ((this.IpOrg == null) ? (IpOrg != null) : !this.IpOrg.equals(IpOrg)) {
			this.IpOrg = IpOrg;
			this.OrgReferenceCodeComboChangeStat = EBC_UPDATE;
		}
	}

	public String getRefTypeCode() {
		return RefTypeCode;
	}

	public void setRefTypeCode(String RefTypeCode) {
		if (this.OrgReferenceCodeComboChangeStat != EBC_UNCHANGED) {
			this.RefTypeCode = RefTypeCode;
		} else if ((this.RefTypeCode == null) ? (RefTypeCode != null) : !this.RefTypeCode.equals(RefTypeCode)) {
			this.RefTypeCode = RefTypeCode;
			this.OrgReferenceCodeComboChangeStat = EBC_UPDATE;
		}
	}

	public String getRefCode() {
		return RefCode;
	}

	public void setRefCode(String RefCode) {
		if (this.OrgReferenceCodeComboChangeStat != EBC_UNCHANGED) {
			this.RefCode = RefCode;
		} else if ((this.RefCode == null) ? (RefCode != null) : !this.RefCode.equals(RefCode)) {
			this.RefCode = RefCode;
			this.OrgReferenceCodeComboChangeStat = EBC_UPDATE;
		}
	}

	public String getRefVersion() {
		return RefVersion;
	}

	public void setRefVersion(String RefVersion) {
		if (this.OrgReferenceCodeComboChangeStat != EBC_UNCHANGED) {
			this.RefVersion = RefVersion;
		} else if ((this.RefVersion == null) ? (RefVersion != null) : !this.RefVersion.equals(RefVersion)) {
			this.RefVersion = RefVersion;
			this.OrgReferenceCodeComboChangeStat = EBC_UPDATE;
		}
	}

	public Integer getScreenSortOrder() {
		return ScreenSortOrder;
	}

	public void setScreenSortOrder(Integer ScreenSortOrder) {
		if (this.OrgReferenceCodeComboChangeStat != EBC_UNCHANGED) {
			this.ScreenSortOrder = ScreenSortOrder;
		} else if ((this.ScreenSortOrder == null) ? (ScreenSortOrder != null) : !this.ScreenSortOrder.equals(ScreenSortOrder)) {
			this.ScreenSortOrder = ScreenSortOrder;
			this.OrgReferenceCodeComboChangeStat = EBC_UPDATE;
		}
	}

	public BigDecimal getRefLowValue() {
		return RefLowValue;
	}

	/**
	 * BigDecimal.equals compares scale as well as value. Changing 2.5 to 2.50 on an unchanged bean
	 * therefore sets EBC_UPDATE.
	 */
	public void setRefLowValue(BigDecimal RefLowValue) {
		if (this.OrgReferenceCodeComboChangeStat != EBC_UNCHANGED) {
			this.RefLowValue = RefLowValue;
		} else if ((this.RefLowValue == null) ? (RefLowValue != null) : !this.RefLowValue.equals(RefLowValue)) {
			this.RefLowValue = RefLowValue;
			this.OrgReferenceCodeComboChangeStat = EBC_UPDATE;
		}
	}

	public BigDecimal getRefHighValue() {
		return RefHighValue;
	}

	public void setRefHighValue(BigDecimal RefHighValue) {
		if (this.OrgReferenceCodeComboChangeStat != EBC_UNCHANGED) {
			this.RefHighValue = RefHighValue;
		} else if ((this.RefHighValue == null) ? (RefHighValue != null) : !this.RefHighValue.equals(RefHighValue)) {
			this.RefHighValue = RefHighValue;
			this.OrgReferenceCodeComboChangeStat = EBC_UPDATE;
		}
	}

	public String getColour() {
		return Colour;
	}

	/**
	 * String.equals is case-sensitive. Changing "Red" to "red" on an unchanged bean sets
	 * EBC_UPDATE.
	 */
	public void setColour(String Colour) {
		if (this.OrgReferenceCodeComboChangeStat != EBC_UNCHANGED) {
			this.Colour = Colour;
		} else if ((this.Colour == null) ? (Colour != null) : !this.Colour.equals(Colour)) {
			this.Colour = Colour;
			this.OrgReferenceCodeComboChangeStat = EBC_UPDATE;
		}
	}

	public Integer getImageId() {
		return ImageId;
	}

	public void setImageId(Integer ImageId) {
		if (this.OrgReferenceCodeComboChangeStat != EBC_UNCHANGED) {
			this.ImageId = ImageId;
		} else if ((this.ImageId == null) ? (ImageId != null) : !this.ImageId.equals(ImageId)) {
			this.ImageId = ImageId;
			this.OrgReferenceCodeComboChangeStat = EBC_UPDATE;
		}
	}

	public String getLanguageCode() {
		return LanguageCode;
	}

	/**
	 * Switching the language, for example "en" to "fr", marks the bean EBC_UPDATE exactly like
	 * changing the code would.
	 */
	public void setLanguageCode(String LanguageCode) {
		if (this.OrgReferenceCodeComboChangeStat != EBC_UNCHANGED) {
			this.LanguageCode = LanguageCode;
		} else if ((this.LanguageCode == null) ? (LanguageCode != null) : !this.LanguageCode.equals(LanguageCode)) {
			this.LanguageCode = LanguageCode;
			this.OrgReferenceCodeComboChangeStat = EBC_UPDATE;
		}
	}

	public String getShortDescription() {
		return ShortDescription;
	}

	public void setShortDescription(String ShortDescription) {
		if (this.OrgReferenceCodeComboChangeStat != EBC_UNCHANGED) {
			this.ShortDescription = ShortDescription;
		} else if ((this.ShortDescription == null) ? (ShortDescription != null) : !this.ShortDescription.equals(ShortDescription)) {
			this.ShortDescription = ShortDescription;
			this.OrgReferenceCodeComboChangeStat = EBC_UPDATE;
		}
	}

	public String getLongDescription() {
		return LongDescription;
	}

	/**
	 * A null long description replacing stored text counts as a change, because equals(null) is
	 * false. Replacing null with null does not.
	 */
	public void setLongDescription(String LongDescription) {
		if (this.OrgReferenceCodeComboChangeStat != EBC_UNCHANGED) {
			this.LongDescription = LongDescription;
		} else if ((this.LongDescription == null) ? (LongDescription != null) : !this.LongDescription.equals(LongDescription)) {
			this.LongDescription = LongDescription;
			this.OrgReferenceCodeComboChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * @return a copy of this bean with the same values and the same change status
	 */
	public OrgReferenceCodeComboBean duplicate() {
		// The copy comes from the no-argument constructor. Its fields are then assigned directly,
		// bypassing the setters, so nothing compares values or changes the status while copying.
		OrgReferenceCodeComboBean copy = new OrgReferenceCodeComboBean();
		// References are copied, not cloned. Integer, String and BigDecimal are immutable, so a
		// later setter on either bean replaces only that bean's reference.
		copy.IpOrg = this.IpOrg;
		copy.RefTypeCode = this.RefTypeCode;
		copy.RefCode = this.RefCode;
		copy.RefVersion = this.RefVersion;
		copy.ScreenSortOrder = this.ScreenSortOrder;
		copy.RefLowValue = this.RefLowValue;
		copy.RefHighValue = this.RefHighValue;
		copy.Colour = this.Colour;
		copy.ImageId = this.ImageId;
		copy.LanguageCode = this.LanguageCode;
		copy.ShortDescription = this.ShortDescription;
		copy.LongDescription = this.LongDescription;
		// Copied last, over the EBC_INSERT default from the constructor. Example: duplicating an
		// EBC_UNCHANGED bean gives an EBC_UNCHANGED copy. Calling setShortDescription with new
		// text on the copy then marks only the copy EBC_UPDATE, and the original stays
		// EBC_UNCHANGED.
		copy.OrgReferenceCodeComboChangeStat = this.OrgReferenceCodeComboChangeStat;
		return copy;
	}

	@Override
	public String toString() {
		// Prints the fields in this class's own order, RefCode before RefVersion, then the
		// language, both descriptions and the status as a byte number.
		StringBuffer s = new StringBuffer(256);
		s.append("OrgReferenceCodeComboBean[");
		s.append("IpOrg=").append(IpOrg);
		s.append(", RefTypeCode=").append(RefTypeCode);
		s.append(", RefCode=").append(RefCode);
		s.append(", RefVersion=").append(RefVersion);
		s.append(", ScreenSortOrder=").append(ScreenSortOrder);
		s.append(", RefLowValue=").append(RefLowValue);
		s.append(", RefHighValue=").append(RefHighValue);
		s.append(", Colour=").append(Colour);
		s.append(", ImageId=").append(ImageId);
		s.append(", LanguageCode=").append(LanguageCode);
		s.append(", ShortDescription=").append(ShortDescription);
		s.append(", LongDescription=").append(LongDescription);
		s.append(", changeStat=").append(OrgReferenceCodeComboChangeStat);
		s.append("]");
		return s.toString();
	}
}
