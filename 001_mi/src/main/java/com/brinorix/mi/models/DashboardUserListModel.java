package com.brinorix.mi.models;

import com.brinorix.data.PersonSearchBean;

import java.io.Serializable;

/**
 * One person or group in a dashboard's access and subscriber list, with what the page changed:
 * the access level status and the subscription status are unchanged, added, updated or deleted.
 */
public class DashboardUserListModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer ipPerson = null;
	private String personType = null;
	private String personName = null;
	private String personTitle = null;
	private String accessLevel = null;
	private String accessLevelStatus = "unchanged";
	private boolean subscribed = false;
	private String subscriptionStatus = "unchanged";
	private boolean read = false;

	public DashboardUserListModel() {
	}

	/**
	 * @param psb the person or group
	 * @param accessLevel the access level the person has on the dashboard, or null
	 * @param subscribed whether the person subscribes to the dashboard
	 * @param read whether the person has viewed the dashboard lately
	 */
	public DashboardUserListModel(PersonSearchBean psb, String accessLevel, boolean subscribed, boolean read) {
		this.ipPerson = psb.getIpPerson();
		this.personType = psb.getSubjectType() == null ? "PERSON" : psb.getSubjectType();
		this.personName = psb.getFullName();
		this.personTitle = psb.getJobTitle();
		this.accessLevel = accessLevel;
		this.subscribed = subscribed;
		this.read = read;
	}

	public Integer getIpPerson() {
		return ipPerson;
	}

	public String getPersonType() {
		return personType;
	}

	public String getPersonName() {
		return personName;
	}

	public String getPersonTitle() {
		return personTitle;
	}

	public String getAccessLevel() {
		return accessLevel;
	}

	public String getAccessLevelStatus() {
		return accessLevelStatus;
	}

	public boolean isSubscribed() {
		return subscribed;
	}

	public String getSubscriptionStatus() {
		return subscriptionStatus;
	}

	public boolean isRead() {
		return read;
	}
}
