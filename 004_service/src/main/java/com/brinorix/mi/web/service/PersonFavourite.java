/*
 * Holds one favourite of a person as a get/set bean: whose it is, its favourite and content types,
 * the content and text entity ids, who created it and when, and a subject, message and width code.
 * The stub maps it to the Axis type PersonFavourite; the request carries one in its favourite
 * field, and the response a list in personfavourites.
 */
package com.brinorix.mi.web.service;

import java.io.Serializable;

/**
 * A favourite of a person as exchanged by the administration web service.
 */
public class PersonFavourite implements Serializable {

	private Integer personId;
	private String favouriteType;
	private String contentType;
	private Integer contentId;
	private Integer textEntityId;
	private String creationCode;
	/**
	 * A java.util.Date, which the Axis bean mapping sends as an xsd:dateTime; the setter keeps the
	 * given Date object itself, so later changes to it show through.
	 */
	private java.util.Date creationDate;
	private Integer creatorId;
	private String subject;
	private String message;
	private String widthCode;

	public Integer getPersonId() {
		return personId;
	}

	public void setPersonId(Integer personId) {
		this.personId = personId;
	}

	public String getFavouriteType() {
		return favouriteType;
	}

	public void setFavouriteType(String favouriteType) {
		this.favouriteType = favouriteType;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public Integer getContentId() {
		return contentId;
	}

	public void setContentId(Integer contentId) {
		this.contentId = contentId;
	}

	public Integer getTextEntityId() {
		return textEntityId;
	}

	public void setTextEntityId(Integer textEntityId) {
		this.textEntityId = textEntityId;
	}

	public String getCreationCode() {
		return creationCode;
	}

	public void setCreationCode(String creationCode) {
		this.creationCode = creationCode;
	}

	public java.util.Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(java.util.Date creationDate) {
		this.creationDate = creationDate;
	}

	public Integer getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(Integer creatorId) {
		this.creatorId = creatorId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getWidthCode() {
		return widthCode;
	}

	public void setWidthCode(String widthCode) {
		this.widthCode = widthCode;
	}

}
