/*
 * Holds one organisation reference code row (code identity, version, sort position, low and high
 * bounds, colour and image id) and records whether the row needs saving. A new bean starts at
 * EBC_INSERT. resetEBChangeStat() moves it to EBC_UNCHANGED, and after that the first setter given
 * a different value moves it to EBC_UPDATE; setEBChangeStat() can force any status. The status is
 * an ordinary field, so it is serialized with the data and printed by toString().
 */
package com.brinorix.data;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One row of OrgReferenceCode: a reference code (RefTypeCode, RefCode) an organisation uses, with its
 * version and the order it is shown in.
 */
public class OrgReferenceCodeBean implements Serializable, EntityBean {

	/**
	 * The explicit id keeps serialized beans readable after recompiling, as long as the fields
	 * keep compatible types; without it the JVM derives an id from the class shape.
	 */
	private static final long serialVersionUID = 1L;

	private Integer IpOrg;
	private String RefTypeCode;
	private String RefVersion;
	private String RefCode;
	private Integer ScreenSortOrder;
	private BigDecimal RefLowValue;
	private BigDecimal RefHighValue;
	private String Colour;
	private Integer ImageId;

	/** change status of this bean, one of the EBC_ values of EntityBean */
	private byte OrgReferenceCodeChangeStat = EBC_INSERT;

	/**
	 * Leaves every field null with status EBC_INSERT. Setters called on such a bean only assign,
	 * because the status is not EBC_UNCHANGED.
	 */
	public OrgReferenceCodeBean() {
	}

	/**
	 * Assigns every persistent field directly; the bean stays EBC_INSERT until resetEBChangeStat().
	 */
	public OrgReferenceCodeBean(Integer ipOrg, String refTypeCode, String refVersion, String refCode, Integer screenSortOrder, BigDecimal refLowValue, BigDecimal refHighValue, String colour, Integer imageId) {
		// Writing the fields directly skips the setters, which would not have compared values
		// anyway, since the status is still EBC_INSERT here.
		this.IpOrg = ipOrg;
		this.RefTypeCode = refTypeCode;
		this.RefVersion = refVersion;
		this.RefCode = refCode;
		this.ScreenSortOrder = screenSortOrder;
		this.RefLowValue = refLowValue;
		this.RefHighValue = refHighValue;
		this.Colour = colour;
		this.ImageId = imageId;
	}

	/**
	 * @return the change status of this bean as defined by the EBC_ values of EntityBean
	 */
	public byte getEBChangeStat() {
		return OrgReferenceCodeChangeStat;
	}

	/**
	 * Forces the change status, e.g. to EBC_DELETE before a save, or back to EBC_INSERT for a copy.
	 */
	public void setEBChangeStat(byte changeStat) {
		this.OrgReferenceCodeChangeStat = changeStat;
	}

	/**
	 * Marks the bean as unchanged, normally right after it was loaded. From then on a setter that
	 * really changes a value marks it EBC_UPDATE.
	 */
	public void resetEBChangeStat() {
		this.OrgReferenceCodeChangeStat = EBC_UNCHANGED;
	}

	public Integer getIpOrg() {
		return IpOrg;
	}

	public void setIpOrg(Integer IpOrg) {
		// Any status other than EBC_UNCHANGED (insert, update or one forced by setEBChangeStat) is
		// kept, and the value is simply stored; only an unchanged bean is compared. Example: after
		// a reset with IpOrg 5, setIpOrg(5) leaves it EBC_UNCHANGED and setIpOrg(6) makes it
		// EBC_UPDATE. A later setIpOrg(5) keeps EBC_UPDATE even though the value is back to the
		// original.
		if (this.OrgReferenceCodeChangeStat != EBC_UNCHANGED) {
			this.IpOrg = IpOrg;
		} else if ((this.IpOrg == null) ? (IpOrg != null) : !this.IpOrg.equals(IpOrg)) {
			// Reached through a null-safe comparison. Null to null counts as no change. Null to a
			// value, and a value to null, both count as changes; the second because equals(null)
			// is false.
			this.IpOrg = IpOrg;
			this.OrgReferenceCodeChangeStat = EBC_UPDATE;
		}
	}

	public String getRefTypeCode() {
		return RefTypeCode;
	}

	public void setRefTypeCode(String RefTypeCode) {
		if (this.OrgReferenceCodeChangeStat != EBC_UNCHANGED) {
			this.RefTypeCode = RefTypeCode;
		} else if ((this.RefTypeCode == null) ? (RefTypeCode != null) : !this.RefTypeCode.equals(RefTypeCode)) {
			this.RefTypeCode = RefTypeCode;
			this.OrgReferenceCodeChangeStat = EBC_UPDATE;
		}
	}

	public String getRefVersion() {
		return RefVersion;
	}

	public void setRefVersion(String RefVersion) {
		if (this.OrgReferenceCodeChangeStat != EBC_UNCHANGED) {
			this.RefVersion = RefVersion;
		} else if ((this.RefVersion == null) ? (RefVersion != null) : !this.RefVersion.equals(RefVersion)) {
			this.RefVersion = RefVersion;
			this.OrgReferenceCodeChangeStat = EBC_UPDATE;
		}
	}

	public String getRefCode() {
		return RefCode;
	}

	public void setRefCode(String RefCode) {
		if (this.OrgReferenceCodeChangeStat != EBC_UNCHANGED) {
			this.RefCode = RefCode;
		} else if ((this.RefCode == null) ? (RefCode != null) : !this.RefCode.equals(RefCode)) {
			this.RefCode = RefCode;
			this.OrgReferenceCodeChangeStat = EBC_UPDATE;
		}
	}

	public Integer getScreenSortOrder() {
		return ScreenSortOrder;
	}

	public void setScreenSortOrder(Integer ScreenSortOrder) {
		if (this.OrgReferenceCodeChangeStat != EBC_UNCHANGED) {
			this.ScreenSortOrder = ScreenSortOrder;
		} else if ((this.ScreenSortOrder == null) ? (ScreenSortOrder != null) : !this.ScreenSortOrder.equals(ScreenSortOrder)) {
			this.ScreenSortOrder = ScreenSortOrder;
			this.OrgReferenceCodeChangeStat = EBC_UPDATE;
		}
	}

	public BigDecimal getRefLowValue() {
		return RefLowValue;
	}

	/**
	 * BigDecimal.equals also compares scale. On an unchanged bean holding 1.0, setRefLowValue(new
	 * BigDecimal("1.00")) counts as a change and sets EBC_UPDATE, although compareTo would find
	 * the numbers equal.
	 */
	public void setRefLowValue(BigDecimal RefLowValue) {
		if (this.OrgReferenceCodeChangeStat != EBC_UNCHANGED) {
			this.RefLowValue = RefLowValue;
		} else if ((this.RefLowValue == null) ? (RefLowValue != null) : !this.RefLowValue.equals(RefLowValue)) {
			this.RefLowValue = RefLowValue;
			this.OrgReferenceCodeChangeStat = EBC_UPDATE;
		}
	}

	public BigDecimal getRefHighValue() {
		return RefHighValue;
	}

	/**
	 * The same scale rule applies to the high bound. Nothing here checks that it is at least the
	 * low bound.
	 */
	public void setRefHighValue(BigDecimal RefHighValue) {
		if (this.OrgReferenceCodeChangeStat != EBC_UNCHANGED) {
			this.RefHighValue = RefHighValue;
		} else if ((this.RefHighValue == null) ? (RefHighValue != null) : !this.RefHighValue.equals(RefHighValue)) {
			this.RefHighValue = RefHighValue;
			this.OrgReferenceCodeChangeStat = EBC_UPDATE;
		}
	}

	public String getColour() {
		return Colour;
	}

	public void setColour(String Colour) {
		if (this.OrgReferenceCodeChangeStat != EBC_UNCHANGED) {
			this.Colour = Colour;
		} else if ((this.Colour == null) ? (Colour != null) : !this.Colour.equals(Colour)) {
			this.Colour = Colour;
			this.OrgReferenceCodeChangeStat = EBC_UPDATE;
		}
	}

	public Integer getImageId() {
		return ImageId;
	}

	public void setImageId(Integer ImageId) {
		if (this.OrgReferenceCodeChangeStat != EBC_UNCHANGED) {
			this.ImageId = ImageId;
		} else if ((this.ImageId == null) ? (ImageId != null) : !this.ImageId.equals(ImageId)) {
			this.ImageId = ImageId;
			this.OrgReferenceCodeChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {
		// Starts with room for 256 characters and grows if the values need more.
		StringBuffer s = new StringBuffer(256);
		s.append("OrgReferenceCodeBean[");
		s.append("IpOrg=").append(IpOrg);
		s.append(", RefTypeCode=").append(RefTypeCode);
		s.append(", RefVersion=").append(RefVersion);
		s.append(", RefCode=").append(RefCode);
		s.append(", ScreenSortOrder=").append(ScreenSortOrder);
		s.append(", RefLowValue=").append(RefLowValue);
		s.append(", RefHighValue=").append(RefHighValue);
		s.append(", Colour=").append(Colour);
		s.append(", ImageId=").append(ImageId);
		// The status is appended as its byte number, not as a constant name.
		s.append(", changeStat=").append(OrgReferenceCodeChangeStat);
		s.append("]");
		return s.toString();
	}
}
