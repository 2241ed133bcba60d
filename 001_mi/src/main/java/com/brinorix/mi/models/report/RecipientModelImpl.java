package com.brinorix.mi.models.report;

import com.brinorix.data.PersonSearchBean;

import java.io.Serializable;

/**
 * Recipient held as plain values, built from a person search result or from its parts, or read
 * from JSON.
 */
public class RecipientModelImpl implements RecipientModel, Serializable {
	private static final long serialVersionUID = 1L;

	private Integer recipientId = null;
	private String subjectType = null;
	private String name = null;
	private String emailAddress = null;

	public RecipientModelImpl() {
	}

	/**
	 * Recipient for a person or group found by a person search.
	 */
	public RecipientModelImpl(PersonSearchBean psb) {
		this.recipientId = psb.getIpPerson();
		this.subjectType = psb.getSubjectType();
		this.name = psb.getFullName();
		this.emailAddress = psb.getEmailAddress();
	}

	/**
	 * @param recipientId person or group id
	 * @param subjectType PERSON or GROUP
	 * @param name name shown for the recipient
	 */
	public RecipientModelImpl(Integer recipientId, String subjectType, String name) {
		this.recipientId = recipientId;
		this.subjectType = subjectType;
		this.name = name;
	}

	@Override
	public Integer getRecipientId() {
		return recipientId;
	}

	public void setRecipientId(Integer recipientId) {
		this.recipientId = recipientId;
	}

	@Override
	public String getSubjectType() {
		return subjectType;
	}

	public void setSubjectType(String subjectType) {
		this.subjectType = subjectType;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}
}
