/*
 * Carries one client organisation's id, reference, name, time zone code and default flag as bean
 * properties, with no checks or conversions.
 */
package com.brinorix.mi.web.service;

import java.io.Serializable;

/**
 * A client organisation as exchanged by the administration web service.
 */
public class AdministrationClientOrg implements Serializable {

	/**
	 * The id is boxed and may be null. defaultOrg is a primitive and reads false until it is set.
	 */
	private Integer clientId;
	private String clientReferenceId;
	private String clientName;
	private String timeZoneCode;
	private boolean defaultOrg;

	public Integer getClientId() {
		return clientId;
	}

	public void setClientId(Integer clientId) {
		this.clientId = clientId;
	}

	public String getClientReferenceId() {
		return clientReferenceId;
	}

	public void setClientReferenceId(String clientReferenceId) {
		this.clientReferenceId = clientReferenceId;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public String getTimeZoneCode() {
		return timeZoneCode;
	}

	public void setTimeZoneCode(String timeZoneCode) {
		this.timeZoneCode = timeZoneCode;
	}

	public boolean isDefaultOrg() {
		return defaultOrg;
	}

	public void setDefaultOrg(boolean defaultOrg) {
		this.defaultOrg = defaultOrg;
	}

}
