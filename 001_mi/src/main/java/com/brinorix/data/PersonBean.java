/*
 * Holds one Person row and tracks whether it must be inserted, updated or left alone when saved. A
 * new bean starts as EBC_INSERT, and resetEBChangeStat moves it to EBC_UNCHANGED. After that, a
 * setter compares the old and new values and switches the bean to EBC_UPDATE only when the value
 * really differs. The order of calls matters: fill the values first, then reset. Resetting first
 * would make the loading itself mark the bean EBC_UPDATE. The class also derives a display name
 * and an active flag from the stored values.
 */
package com.brinorix.data;

import java.io.Serializable;

/**
 * One row of Person: a user (or other person) of the system. Status is one of the USER_STATUS keys.
 * The logon of the person is held in IpClass, the email address in IpContact, the roles in
 * StaffMemberRole.
 */
public class PersonBean implements Serializable, EntityBean {

	private static final long serialVersionUID = 1L;

	private Integer IpPerson;
	private String FirstName;
	private String MiddleInitial;
	private String LastName;
	private String FullName;
	private String PreferredName;
	private String SalutationCode;
	private String Soundex;
	private String Status;
	private String LocalTimeZoneCode;
	private String PreferredLanguageCode;
	private String PreferredContactMethodCode;
	private String PrivacyLevelCode;
	private String ExposureLevelCode;
	private String PrivateKeyId;

	/** change status of this bean, one of the EBC_ values of EntityBean */
	private byte PersonChangeStat = EBC_INSERT;

	/**
	 * The field initializer leaves a new bean at EBC_INSERT, so setters called on it assign values
	 * without any change tracking.
	 */
	public PersonBean() {
	}

	/**
	 * @return the change status of this bean as defined by the EBC_ values of EntityBean
	 */
	public byte getEBChangeStat() {
		return PersonChangeStat;
	}

	/**
	 * Forces the change status, e.g. to EBC_DELETE before a save, or back to EBC_INSERT for a copy.
	 */
	public void setEBChangeStat(byte changeStat) {
		// The value is not checked, so passing EBC_UNCHANGED here has the same effect as
		// resetEBChangeStat.
		this.PersonChangeStat = changeStat;
	}

	/**
	 * Marks the bean as unchanged, normally right after it was loaded. From then on a setter that
	 * really changes a value marks it EBC_UPDATE.
	 */
	public void resetEBChangeStat() {
		// Only from this state can a setter move the bean to EBC_UPDATE, so call it after all
		// loaded values are in place.
		this.PersonChangeStat = EBC_UNCHANGED;
	}

	public Integer getIpPerson() {
		return IpPerson;
	}

	public void setIpPerson(Integer IpPerson) {
		// In any status other than EBC_UNCHANGED the value is stored without comparison and the
		// status is kept, so an EBC_INSERT or EBC_DELETE bean stays as it is. The same pattern is
		// repeated in every setter below.
		if (this.PersonChangeStat != EBC_UNCHANGED) {
			this.IpPerson = IpPerson;
		} else if ((this.IpPerson == null) ? (IpPerson != null) : !this.IpPerson.equals(IpPerson)) {
			// Reached only when the bean was unchanged and the values differ. Going from null to
			// 5, from 5 to null or from 5 to 6 all land here. Setting 5 over an equal 5, or null
			// over null, leaves both value and status as they were.
			this.IpPerson = IpPerson;
			this.PersonChangeStat = EBC_UPDATE;
		}
	}

	public String getFirstName() {
		return FirstName;
	}

	public void setFirstName(String FirstName) {
		// Strings are compared by content, so setting "Ann" again over "Ann" keeps the bean
		// EBC_UNCHANGED, while "ann" over "Ann" marks it EBC_UPDATE.
		if (this.PersonChangeStat != EBC_UNCHANGED) {
			this.FirstName = FirstName;
		} else if ((this.FirstName == null) ? (FirstName != null) : !this.FirstName.equals(FirstName)) {
			this.FirstName = FirstName;
			this.PersonChangeStat = EBC_UPDATE;
		}
	}

	public String getMiddleInitial() {
		return MiddleInitial;
	}

	public void setMiddleInitial(String MiddleInitial) {
		if (this.PersonChangeStat != EBC_UNCHANGED) {
			this.MiddleInitial = MiddleInitial;
		} else if ((this.MiddleInitial == null) ? (MiddleInitial != null) : !this.MiddleInitial.equals(MiddleInitial)) {
			this.MiddleInitial = MiddleInitial;
			this.PersonChangeStat = EBC_UPDATE;
		}
	}

	public String getLastName() {
		return LastName;
	}

	public void setLastName(String LastName) {
		if (this.PersonChangeStat != EBC_UNCHANGED) {
			this.LastName = LastName;
		} else if ((this.LastName == null) ? (LastName != null) : !this.LastName.equals(LastName)) {
			this.LastName = LastName;
			this.PersonChangeStat = EBC_UPDATE;
		}
	}

	public String getFullName() {
		return FullName;
	}

	/**
	 * Setting FullName overrides the name that getFormattedFullName would otherwise build from the
	 * three name parts, as long as it is not blank.
	 */
	public void setFullName(String FullName) {
		if (this.PersonChangeStat != EBC_UNCHANGED) {
			this.FullName = FullName;
		} else if ((this.FullName == null) ? (FullName != null) : !this.FullName.equals(FullName)) {
			this.FullName = FullName;
			this.PersonChangeStat = EBC_UPDATE;
		}
	}

	public String getPreferredName() {
		return PreferredName;
	}

	public void setPreferredName(String PreferredName) {
		if (this.PersonChangeStat != EBC_UNCHANGED) {
			this.PreferredName = PreferredName;
		} else if ((this.PreferredName == null) ? (PreferredName != null) : !this.PreferredName.equals(PreferredName)) {
			this.PreferredName = PreferredName;
			this.PersonChangeStat = EBC_UPDATE;
		}
	}

	public String getSalutationCode() {
		return SalutationCode;
	}

	public void setSalutationCode(String SalutationCode) {
		if (this.PersonChangeStat != EBC_UNCHANGED) {
			this.SalutationCode = SalutationCode;
		} else if ((this.SalutationCode == null) ? (SalutationCode != null) : !this.SalutationCode.equals(SalutationCode)) {
			this.SalutationCode = SalutationCode;
			this.PersonChangeStat = EBC_UPDATE;
		}
	}

	public String getSoundex() {
		return Soundex;
	}

	public void setSoundex(String Soundex) {
		// The value is stored as given; nothing in this class computes it from the names.
		if (this.PersonChangeStat != EBC_UNCHANGED) {
			this.Soundex = Soundex;
		} else if ((this.Soundex == null) ? (Soundex != null) : !this.Soundex.equals(Soundex)) {
			this.Soundex = Soundex;
			this.PersonChangeStat = EBC_UPDATE;
		}
	}

	public String getStatus() {
		return Status;
	}

	/**
	 * Any string is accepted and none is checked against USER_STATUS; only the exact key "ACTIVE"
	 * makes isActive true.
	 */
	public void setStatus(String Status) {
		if (this.PersonChangeStat != EBC_UNCHANGED) {
			this.Status = Status;
		} else if ((this.Status == null) ? (Status != null) : !this.Status.equals(Status)) {
			this.Status = Status;
			this.PersonChangeStat = EBC_UPDATE;
		}
	}

	public String getLocalTimeZoneCode() {
		return LocalTimeZoneCode;
	}

	public void setLocalTimeZoneCode(String LocalTimeZoneCode) {
		if (this.PersonChangeStat != EBC_UNCHANGED) {
			this.LocalTimeZoneCode = LocalTimeZoneCode;
		} else if ((this.LocalTimeZoneCode == null) ? (LocalTimeZoneCode != null) : !this.LocalTimeZoneCode.equals(LocalTimeZoneCode)) {
			this.LocalTimeZoneCode = LocalTimeZoneCode;
			this.PersonChangeStat = EBC_UPDATE;
		}
	}

	public String getPreferredLanguageCode() {
		return PreferredLanguageCode;
	}

	public void setPreferredLanguageCode(String PreferredLanguageCode) {
		if (this.PersonChangeStat != EBC_UNCHANGED) {
			this.PreferredLanguageCode = PreferredLanguageCode;
		} else if ((this.PreferredLanguageCode == null) ? (PreferredLanguageCode != null) : !this.PreferredLanguageCode.equals(PreferredLanguageCode)) {
			this.PreferredLanguageCode = PreferredLanguageCode;
			this.PersonChangeStat = EBC_UPDATE;
		}
	}

	public String getPreferredContactMethodCode() {
		return PreferredContactMethodCode;
	}

	public void setPreferredContactMethodCode(String PreferredContactMethodCode) {
		if (this.PersonChangeStat != EBC_UNCHANGED) {
			this.PreferredContactMethodCode = PreferredContactMethodCode;
		} else if ((this.PreferredContactMethodCode == null) ? (PreferredContactMethodCode != null) : !this.PreferredContactMethodCode.equals(PreferredContactMethodCode)) {
			this.PreferredContactMethodCode = PreferredContactMethodCode;
			this.PersonChangeStat = EBC_UPDATE;
		}
	}

	public String getPrivacyLevelCode() {
		return PrivacyLevelCode;
	}

	public void setPrivacyLevelCode(String PrivacyLevelCode) {
		if (this.PersonChangeStat != EBC_UNCHANGED) {
			this.PrivacyLevelCode = PrivacyLevelCode;
		} else if ((this.PrivacyLevelCode == null) ? (PrivacyLevelCode != null) : !this.PrivacyLevelCode.equals(PrivacyLevelCode)) {
			this.PrivacyLevelCode = PrivacyLevelCode;
			this.PersonChangeStat = EBC_UPDATE;
		}
	}

	public String getExposureLevelCode() {
		return ExposureLevelCode;
	}

	public void setExposureLevelCode(String ExposureLevelCode) {
		if (this.PersonChangeStat != EBC_UNCHANGED) {
			this.ExposureLevelCode = ExposureLevelCode;
		} else if ((this.ExposureLevelCode == null) ? (ExposureLevelCode != null) : !this.ExposureLevelCode.equals(ExposureLevelCode)) {
			this.ExposureLevelCode = ExposureLevelCode;
			this.PersonChangeStat = EBC_UPDATE;
		}
	}

	public String getPrivateKeyId() {
		return PrivateKeyId;
	}

	public void setPrivateKeyId(String PrivateKeyId) {
		if (this.PersonChangeStat != EBC_UNCHANGED) {
			this.PrivateKeyId = PrivateKeyId;
		} else if ((this.PrivateKeyId == null) ? (PrivateKeyId != null) : !this.PrivateKeyId.equals(PrivateKeyId)) {
			this.PrivateKeyId = PrivateKeyId;
			this.PersonChangeStat = EBC_UPDATE;
		}
	}

	/**
	 * The statuses a user can have. Only ACTIVE users may log on; INACTIVEWITHEMAIL users cannot log
	 * on but still receive broadcast emails.
	 */
	public static enum USER_STATUS {
		/**
		 * Each key equals its constant name, and the description is the text for display.
		 */
		ACTIVE("ACTIVE", "Active"),
		INACTIVE("INACTIVE", "Inactive"),
		INACTIVEWITHEMAIL("INACTIVEWITHEMAIL", "Inactive with email");

		private final String key;
		private final String description;

		private USER_STATUS(String key, String description) {
			this.key = key;
			this.description = description;
		}

		/**
		 * @return the value stored in Person.Status
		 */
		public String getKey() {
			// Status holds this key rather than the enum itself, so compare it with
			// getKey().equals and never with ==.
			return key;
		}

		public String getDescription() {
			return description;
		}
	}

	/**
	 * @return the full name as stored, or first, middle initial and last name joined by spaces when
	 *         no full name is stored
	 */
	public String getFormattedFullName() {
		// A FullName made only of spaces counts as missing. A FullName with content is returned as
		// stored, surrounding spaces included.
		if (FullName != null && FullName.trim().length() > 0) {
			return FullName;
		}
		// Each part is trimmed and skipped when empty. For example, FirstName " Ann ",
		// MiddleInitial null and LastName "Lee" give "Ann Lee". When all parts are missing, the
		// result is the empty string, never null.
		StringBuffer name = new StringBuffer();
		if (FirstName != null && FirstName.trim().length() > 0) {
			name.append(FirstName.trim());
		}
		if (MiddleInitial != null && MiddleInitial.trim().length() > 0) {
			// The space goes in only when something is already there, so a missing first name
			// gives "J Lee" with no leading space.
			if (name.length() > 0) name.append(' ');
			name.append(MiddleInitial.trim());
		}
		if (LastName != null && LastName.trim().length() > 0) {
			if (name.length() > 0) name.append(' ');
			name.append(LastName.trim());
		}
		return name.toString();
	}

	/**
	 * @return true when the status of the person is ACTIVE
	 */
	public boolean isActive() {
		// The constant key comes first, so a null Status yields false instead of throwing. The
		// comparison is case-sensitive, so "active" is not active.
		return USER_STATUS.ACTIVE.getKey().equals(Status);
	}

	@Override
	public String toString() {
		// Null fields print as "null", which keeps the output the same shape for beans that are
		// partly filled.
		StringBuffer s = new StringBuffer(256);
		s.append("PersonBean[");
		s.append("IpPerson=").append(IpPerson);
		s.append(", FirstName=").append(FirstName);
		s.append(", MiddleInitial=").append(MiddleInitial);
		s.append(", LastName=").append(LastName);
		s.append(", FullName=").append(FullName);
		s.append(", PreferredName=").append(PreferredName);
		s.append(", SalutationCode=").append(SalutationCode);
		s.append(", Soundex=").append(Soundex);
		s.append(", Status=").append(Status);
		s.append(", LocalTimeZoneCode=").append(LocalTimeZoneCode);
		s.append(", PreferredLanguageCode=").append(PreferredLanguageCode);
		s.append(", PreferredContactMethodCode=").append(PreferredContactMethodCode);
		s.append(", PrivacyLevelCode=").append(PrivacyLevelCode);
		s.append(", ExposureLevelCode=").append(ExposureLevelCode);
		s.append(", PrivateKeyId=").append(PrivateKeyId);
		// The change status appears as its numeric byte value, not as the name of an EBC_
		// constant.
		s.append(", changeStat=").append(PersonChangeStat);
		s.append("]");
		return s.toString();
	}
}
