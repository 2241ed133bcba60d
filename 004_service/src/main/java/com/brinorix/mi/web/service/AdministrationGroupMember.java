package com.brinorix.mi.web.service;

import java.io.Serializable;

/**
 * A member of a user group as exchanged by the administration web service.
 */
public class AdministrationGroupMember implements Serializable {

	private String loginId;
	private Integer internalId;

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public Integer getInternalId() {
		return internalId;
	}

	public void setInternalId(Integer internalId) {
		this.internalId = internalId;
	}

}
