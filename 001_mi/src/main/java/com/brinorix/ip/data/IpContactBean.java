package com.brinorix.ip.data;

import com.brinorix.data.EntityBean;

import java.io.Serializable;

/**
 * One row of IpContact: a contact (an email address) of a person or organisation (IpId).
 */
public class IpContactBean implements Serializable, EntityBean {

	private static final long serialVersionUID = 1L;

	private Integer IpId;
	private String ContactTypeCode;
	private String ContactFormatCode;
	private String ContactCode;
	private String EmailAddress;
	private Boolean PreferredContact;

	/** change status of this bean, one of the EBC_ values of EntityBean */
	private byte IpContactChangeStat = EBC_INSERT;

	public IpContactBean() {
	}

	/**
	 * @return the change status of this bean as defined by the EBC_ values of EntityBean
	 */
	public byte getEBChangeStat() {
		return IpContactChangeStat;
	}

	/**
	 * Forces the change status, e.g. to EBC_DELETE before a save, or back to EBC_INSERT for a copy.
	 */
	public void setEBChangeStat(byte changeStat) {
		this.IpContactChangeStat = changeStat;
	}

	/**
	 * Marks the bean as unchanged, normally right after it was loaded. From then on a setter that
	 * really changes a value marks it EBC_UPDATE.
	 */
	public void resetEBChangeStat() {
		this.IpContactChangeStat = EBC_UNCHANGED;
	}

	public Integer getIpId() {
		return IpId;
	}

	public void setIpId(Integer IpId) {
		if (this.IpContactChangeStat != EBC_UNCHANGED) {
			this.IpId = IpId;
		} else if ((this.IpId == null) ? (IpId != null) : !this.IpId.equals(IpId)) {
			this.IpId = IpId;
			this.IpContactChangeStat = EBC_UPDATE;
		}
	}

	public String getContactTypeCode() {
		return ContactTypeCode;
	}

	public void setContactTypeCode(String ContactTypeCode) {
		if (this.IpContactChangeStat != EBC_UNCHANGED) {
			this.ContactTypeCode = ContactTypeCode;
		} else if ((this.ContactTypeCode == null) ? (ContactTypeCode != null) : !this.ContactTypeCode.equals(ContactTypeCode)) {
			this.ContactTypeCode = ContactTypeCode;
			this.IpContactChangeStat = EBC_UPDATE;
		}
	}

	public String getContactFormatCode() {
		return ContactFormatCode;
	}

	public void setContactFormatCode(String ContactFormatCode) {
		if (this.IpContactChangeStat != EBC_UNCHANGED) {
			this.ContactFormatCode = ContactFormatCode;
		} else if ((this.ContactFormatCode == null) ? (ContactFormatCode != null) : !this.ContactFormatCode.equals(ContactFormatCode)) {
			this.ContactFormatCode = ContactFormatCode;
			this.IpContactChangeStat = EBC_UPDATE;
		}
	}

	public String getContactCode() {
		return ContactCode;
	}

	public void setContactCode(String ContactCode) {
		if (this.IpContactChangeStat != EBC_UNCHANGED) {
			this.ContactCode = ContactCode;
		} else if ((this.ContactCode == null) ? (ContactCode != null) : !this.ContactCode.equals(ContactCode)) {
			this.ContactCode = ContactCode;
			this.IpContactChangeStat = EBC_UPDATE;
		}
	}

	public String getEmailAddress() {
		return EmailAddress;
	}

	public void setEmailAddress(String EmailAddress) {
		if (this.IpContactChangeStat != EBC_UNCHANGED) {
			this.EmailAddress = EmailAddress;
		} else if ((this.EmailAddress == null) ? (EmailAddress != null) : !this.EmailAddress.equals(EmailAddress)) {
			this.EmailAddress = EmailAddress;
			this.IpContactChangeStat = EBC_UPDATE;
		}
	}

	public Boolean getPreferredContact() {
		return PreferredContact;
	}

	public void setPreferredContact(Boolean PreferredContact) {
		if (this.IpContactChangeStat != EBC_UNCHANGED) {
			this.PreferredContact = PreferredContact;
		} else if ((this.PreferredContact == null) ? (PreferredContact != null) : !this.PreferredContact.equals(PreferredContact)) {
			this.PreferredContact = PreferredContact;
			this.IpContactChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer(256);
		s.append("IpContactBean[");
		s.append("IpId=").append(IpId);
		s.append(", ContactTypeCode=").append(ContactTypeCode);
		s.append(", ContactFormatCode=").append(ContactFormatCode);
		s.append(", ContactCode=").append(ContactCode);
		s.append(", EmailAddress=").append(EmailAddress);
		s.append(", PreferredContact=").append(PreferredContact);
		s.append(", changeStat=").append(IpContactChangeStat);
		s.append("]");
		return s.toString();
	}
}
