package com.brinorix.data;

import com.brinorix.util.StringHolder;

import java.io.Serializable;

/**
 * A person, group or other subject as found by a search or listed for sharing, distribution and
 * access: the subject (SubjectType and IpPerson, which holds the group id for a group), the names and
 * logon id, the email address and the access level it is given in the list at hand.
 */
public class PersonSearchBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer IpPerson;
	private Integer IpOrg;
	private String SubjectType;
	private String FullName;
	private String FirstName;
	private String MiddleInitial;
	private String LastName;
	private String EmailAddress;
	private String Username;
	private String Password;
	private String RoleCode;
	private String AccessLevel;
	private String JobTitle;
	private String LanguageCode;
	private String TimezoneCode;
	private String UserStatus;
	private String OrgRelationship;
	private int Weighting;
	private boolean CanViewTimeline;
	private PersonSearchBean ParentPsb;

	public PersonSearchBean() {
	}

	public Integer getIpPerson() {
		return IpPerson;
	}

	public void setIpPerson(Integer IpPerson) {
		this.IpPerson = IpPerson;
	}

	public Integer getIpOrg() {
		return IpOrg;
	}

	public void setIpOrg(Integer IpOrg) {
		this.IpOrg = IpOrg;
	}

	public String getSubjectType() {
		return SubjectType;
	}

	public void setSubjectType(String SubjectType) {
		this.SubjectType = SubjectType;
	}

	public String getFullName() {
		return FullName;
	}

	public void setFullName(String FullName) {
		this.FullName = FullName;
	}

	public String getFirstName() {
		return FirstName;
	}

	public void setFirstName(String FirstName) {
		this.FirstName = FirstName;
	}

	public String getMiddleInitial() {
		return MiddleInitial;
	}

	public void setMiddleInitial(String MiddleInitial) {
		this.MiddleInitial = MiddleInitial;
	}

	public String getLastName() {
		return LastName;
	}

	public void setLastName(String LastName) {
		this.LastName = LastName;
	}

	public String getEmailAddress() {
		return EmailAddress;
	}

	public void setEmailAddress(String EmailAddress) {
		this.EmailAddress = EmailAddress;
	}

	public String getUsername() {
		return Username;
	}

	public void setUsername(String Username) {
		this.Username = Username;
	}

	public String getPassword() {
		return Password;
	}

	public void setPassword(String Password) {
		this.Password = Password;
	}

	public String getRoleCode() {
		return RoleCode;
	}

	public void setRoleCode(String RoleCode) {
		this.RoleCode = RoleCode;
	}

	public String getAccessLevel() {
		return AccessLevel;
	}

	public void setAccessLevel(String AccessLevel) {
		this.AccessLevel = AccessLevel;
	}

	public String getJobTitle() {
		return JobTitle;
	}

	public void setJobTitle(String JobTitle) {
		this.JobTitle = JobTitle;
	}

	public String getLanguageCode() {
		return LanguageCode;
	}

	public void setLanguageCode(String LanguageCode) {
		this.LanguageCode = LanguageCode;
	}

	public String getTimezoneCode() {
		return TimezoneCode;
	}

	public String getUserStatus() {
		return UserStatus;
	}

	public void setUserStatus(String UserStatus) {
		this.UserStatus = UserStatus;
	}

	public void setOrgRelationship(String OrgRelationship) {
		this.OrgRelationship = OrgRelationship;
	}

	public void setWeighting(int Weighting) {
		this.Weighting = Weighting;
	}

	public boolean isCanViewTimeline() {
		return CanViewTimeline;
	}

	public void setCanViewTimeline(boolean CanViewTimeline) {
		this.CanViewTimeline = CanViewTimeline;
	}

	public void setParentPsb(PersonSearchBean ParentPsb) {
		this.ParentPsb = ParentPsb;
	}

	/**
	 * A person subject holding the values of a person.
	 */
	public PersonSearchBean(PersonBean person) {
		this.SubjectType = "PERSON";
		if (person != null) {
			this.IpPerson = person.getIpPerson();
			this.FirstName = person.getFirstName();
			this.MiddleInitial = person.getMiddleInitial();
			this.LastName = person.getLastName();
			this.FullName = person.getFormattedFullName();
			this.UserStatus = person.getStatus();
			this.LanguageCode = person.getPreferredLanguageCode();
			this.TimezoneCode = person.getLocalTimeZoneCode();
		}
	}

	/**
	 * @param id the person or group id (or other subject id)
	 * @param fullName the name shown for the subject
	 * @param subjectType PERSON, GROUP, ...
	 */
	public PersonSearchBean(Integer id, String fullName, String subjectType) {
		this.IpPerson = id;
		this.FullName = fullName;
		this.SubjectType = subjectType;
	}

	/**
	 * @param entityId the id chosen, as text
	 * @return a subject for the id, type and description chosen on an access screen, or null when
	 *         no id or type was chosen
	 * @throws NumberFormatException when the id is not a number
	 */
	public static PersonSearchBean newPersonSearchBean(String entityId, String entityType, String description) {
		if (entityId == null || entityId.trim().length() == 0 || entityType == null || entityType.trim().length() == 0) {
			return null;
		}
		return new PersonSearchBean(Integer.valueOf(entityId.trim()), description, entityType);
	}

	/**
	 * Takes the email address from a holder as filled by an address lookup.
	 */
	public void setEmailAddress(StringHolder emailAddress) {
		this.EmailAddress = (emailAddress == null) ? null : emailAddress.toString();
	}

	/**
	 * @return true when the subject is a person whose status is ACTIVE
	 */
	public boolean isActive() {
		return PersonBean.USER_STATUS.ACTIVE.getKey().equals(UserStatus);
	}

	/**
	 * @return true when the person may log on or still receives email (status ACTIVE or
	 *         INACTIVEWITHEMAIL)
	 */
	public boolean isActiveOrEmailEnabled() {
		return isActive() || PersonBean.USER_STATUS.INACTIVEWITHEMAIL.getKey().equals(UserStatus);
	}

	/**
	 * @return true when the person was deleted (status DELETED)
	 */
	public boolean isDeleted() {
		return "DELETED".equals(UserStatus);
	}

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer(256);
		s.append("PersonSearchBean[");
		s.append("]");
		return s.toString();
	}
}
