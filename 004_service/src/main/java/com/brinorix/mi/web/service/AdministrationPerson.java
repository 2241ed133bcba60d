/*
 * Carries one user's details as bean properties: internal id, login id, password, names,
 * salutation, role, e-mail, language, time zone and status. Each setter stores its argument
 * unchanged and each getter returns it, or null if it was never set.
 */
package com.brinorix.mi.web.service;

import java.io.Serializable;

/**
 * A user as exchanged by the administration web service.
 */
public class AdministrationPerson implements Serializable {

	/**
	 * ipId is the only numeric field, and it is boxed, so it may be null.
	 */
	private Integer ipId;
	private String userId;
	/**
	 * The password is held here as an ordinary string field. It is not transient, so it is part of
	 * the serialized form like every other field.
	 */
	private String password;
	private String firstName;
	private String lastName;
	private String initial;
	private String salutationCode;
	/**
	 * The salutation, role, language and time zone codes and the status are free strings here.
	 * This class does not check their values.
	 */
	private String roleCode;
	private String emailAddress;
	private String languageCode;
	private String timeZoneCode;
	private String status;

	public Integer getIpId() {
		return ipId;
	}

	public void setIpId(Integer ipId) {
		this.ipId = ipId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getInitial() {
		return initial;
	}

	public void setInitial(String initial) {
		this.initial = initial;
	}

	public String getSalutationCode() {
		return salutationCode;
	}

	public void setSalutationCode(String salutationCode) {
		this.salutationCode = salutationCode;
	}

	public String getRoleCode() {
		return roleCode;
	}

	public void setRoleCode(String roleCode) {
		this.roleCode = roleCode;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	public String getTimeZoneCode() {
		return timeZoneCode;
	}

	public void setTimeZoneCode(String timeZoneCode) {
		this.timeZoneCode = timeZoneCode;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
