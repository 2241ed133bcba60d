package com.brinorix.data;

import java.io.Serializable;
import java.sql.Date;

/**
 * One row of IpClass: a logon of a person (IpId). The user id is kept split at the at sign into
 * EmailLeft and EmailRight; Password holds the stored password hash and CRC a check sum over id, user
 * id and password.
 */
public class IpClassBean implements Serializable, EntityBean {

	private static final long serialVersionUID = 1L;

	/** surrogate key of the row */
	private Integer IpClassId;
	private Integer IpId;
	private String EmailLeft;
	private String EmailRight;
	private String Password;
	private String CRC;
	private Date StartDate;
	private Date EndDate;
	private Integer PasswordAccessAttempts;
	private Boolean PasswordExpired;

	/** change status of this bean, one of the EBC_ values of EntityBean */
	private byte IpClassChangeStat = EBC_INSERT;

	public IpClassBean() {
	}

	/**
	 * @return the change status of this bean as defined by the EBC_ values of EntityBean
	 */
	public byte getEBChangeStat() {
		return IpClassChangeStat;
	}

	/**
	 * Forces the change status, e.g. to EBC_DELETE before a save, or back to EBC_INSERT for a copy.
	 */
	public void setEBChangeStat(byte changeStat) {
		this.IpClassChangeStat = changeStat;
	}

	/**
	 * Marks the bean as unchanged, normally right after it was loaded. From then on a setter that
	 * really changes a value marks it EBC_UPDATE.
	 */
	public void resetEBChangeStat() {
		this.IpClassChangeStat = EBC_UNCHANGED;
	}

	public Integer getIpClassId() {
		return IpClassId;
	}

	public void setIpClassId(Integer IpClassId) {
		if (this.IpClassChangeStat != EBC_UNCHANGED) {
			this.IpClassId = IpClassId;
		} else if ((this.IpClassId == null) ? (IpClassId != null) : !this.IpClassId.equals(IpClassId)) {
			this.IpClassId = IpClassId;
			this.IpClassChangeStat = EBC_UPDATE;
		}
	}

	public Integer getIpId() {
		return IpId;
	}

	public void setIpId(Integer IpId) {
		if (this.IpClassChangeStat != EBC_UNCHANGED) {
			this.IpId = IpId;
		} else if ((this.IpId == null) ? (IpId != null) : !this.IpId.equals(IpId)) {
			this.IpId = IpId;
			this.IpClassChangeStat = EBC_UPDATE;
		}
	}

	public String getEmailLeft() {
		return EmailLeft;
	}

	public void setEmailLeft(String EmailLeft) {
		if (this.IpClassChangeStat != EBC_UNCHANGED) {
			this.EmailLeft = EmailLeft;
		} else if ((this.EmailLeft == null) ? (EmailLeft != null) : !this.EmailLeft.equals(EmailLeft)) {
			this.EmailLeft = EmailLeft;
			this.IpClassChangeStat = EBC_UPDATE;
		}
	}

	public String getEmailRight() {
		return EmailRight;
	}

	public void setEmailRight(String EmailRight) {
		if (this.IpClassChangeStat != EBC_UNCHANGED) {
			this.EmailRight = EmailRight;
		} else if ((this.EmailRight == null) ? (EmailRight != null) : !this.EmailRight.equals(EmailRight)) {
			this.EmailRight = EmailRight;
			this.IpClassChangeStat = EBC_UPDATE;
		}
	}

	public String getPassword() {
		return Password;
	}

	public void setPassword(String Password) {
		if (this.IpClassChangeStat != EBC_UNCHANGED) {
			this.Password = Password;
		} else if ((this.Password == null) ? (Password != null) : !this.Password.equals(Password)) {
			this.Password = Password;
			this.IpClassChangeStat = EBC_UPDATE;
		}
	}

	public String getCRC() {
		return CRC;
	}

	public void setCRC(String CRC) {
		if (this.IpClassChangeStat != EBC_UNCHANGED) {
			this.CRC = CRC;
		} else if ((this.CRC == null) ? (CRC != null) : !this.CRC.equals(CRC)) {
			this.CRC = CRC;
			this.IpClassChangeStat = EBC_UPDATE;
		}
	}

	public Date getStartDate() {
		return StartDate;
	}

	public void setStartDate(Date StartDate) {
		if (this.IpClassChangeStat != EBC_UNCHANGED) {
			this.StartDate = StartDate;
		} else if ((this.StartDate == null) ? (StartDate != null) : !this.StartDate.equals(StartDate)) {
			this.StartDate = StartDate;
			this.IpClassChangeStat = EBC_UPDATE;
		}
	}

	public Date getEndDate() {
		return EndDate;
	}

	public void setEndDate(Date EndDate) {
		if (this.IpClassChangeStat != EBC_UNCHANGED) {
			this.EndDate = EndDate;
		} else if ((this.EndDate == null) ? (EndDate != null) : !this.EndDate.equals(EndDate)) {
			this.EndDate = EndDate;
			this.IpClassChangeStat = EBC_UPDATE;
		}
	}

	public Integer getPasswordAccessAttempts() {
		return PasswordAccessAttempts;
	}

	public void setPasswordAccessAttempts(Integer PasswordAccessAttempts) {
		if (this.IpClassChangeStat != EBC_UNCHANGED) {
			this.PasswordAccessAttempts = PasswordAccessAttempts;
		} else if ((this.PasswordAccessAttempts == null) ? (PasswordAccessAttempts != null) : !this.PasswordAccessAttempts.equals(PasswordAccessAttempts)) {
			this.PasswordAccessAttempts = PasswordAccessAttempts;
			this.IpClassChangeStat = EBC_UPDATE;
		}
	}

	public Boolean getPasswordExpired() {
		return PasswordExpired;
	}

	public void setPasswordExpired(Boolean PasswordExpired) {
		if (this.IpClassChangeStat != EBC_UNCHANGED) {
			this.PasswordExpired = PasswordExpired;
		} else if ((this.PasswordExpired == null) ? (PasswordExpired != null) : !this.PasswordExpired.equals(PasswordExpired)) {
			this.PasswordExpired = PasswordExpired;
			this.IpClassChangeStat = EBC_UPDATE;
		}
	}

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer(256);
		s.append("IpClassBean[");
		s.append("IpClassId=").append(IpClassId);
		s.append(", IpId=").append(IpId);
		s.append(", EmailLeft=").append(EmailLeft);
		s.append(", EmailRight=").append(EmailRight);
		s.append(", Password=").append(Password);
		s.append(", CRC=").append(CRC);
		s.append(", StartDate=").append(StartDate);
		s.append(", EndDate=").append(EndDate);
		s.append(", PasswordAccessAttempts=").append(PasswordAccessAttempts);
		s.append(", PasswordExpired=").append(PasswordExpired);
		s.append(", changeStat=").append(IpClassChangeStat);
		s.append("]");
		return s.toString();
	}
}
