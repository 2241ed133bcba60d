package com.brinorix.mi.models;

import com.brinorix.data.PersonSearchBean;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * A distribution posted by the share dialog: the content, how it is shared (EMAIL or DISTRIBUTE), which version (the current one, or BOOKMARK| or SNAPSHOT| and an id), the recipients and the message, read from JSON.
 */
public class DistributeContentModelImpl {
	private Integer contentId;
	private String contentType;
	private String shareMethod;
	private String shareVersionSelection;
	private ArrayList<PersonSearchBean> recipients;
	private PersonSearchBean sender;
	private String distributeAccessLevel;
	private String subjectText;
	private String bodyText;
	private String contentEmailFormat;
	private String message;

	/**
	 * @param json the distribution as JSON
	 * @return the model, or null for null or empty input
	 */
	public static DistributeContentModelImpl fromJson(String json) {
		return new Gson().fromJson(json, DistributeContentModelImpl.class);
	}

	public DistributeContentModelImpl() {
	}

	public Integer getContentId() {
		return contentId;
	}

	public String getContentType() {
		return contentType;
	}

	public String getShareMethod() {
		return shareMethod;
	}

	public String getShareVersionSelection() {
		return shareVersionSelection;
	}

	public ArrayList<PersonSearchBean> getRecipients() {
		if (recipients == null) {
			recipients = new ArrayList<PersonSearchBean>();
		}
		return recipients;
	}

	/**
	 * @param recipients the people the content goes to, once groups and addresses are resolved
	 */
	public void setRecipients(ArrayList<PersonSearchBean> recipients) {
		this.recipients = recipients;
	}

	/**
	 * @return the person the content is sent by, set when the distribution is queued
	 */
	public PersonSearchBean getSender() {
		return sender;
	}

	public void setSender(PersonSearchBean sender) {
		this.sender = sender;
	}

	public String getDistributeAccessLevel() {
		return distributeAccessLevel;
	}

	public String getSubjectText() {
		return subjectText;
	}

	public String getBodyText() {
		return bodyText;
	}

	public String getContentEmailFormat() {
		return contentEmailFormat;
	}

	public String getMessage() {
		return message;
	}
}
