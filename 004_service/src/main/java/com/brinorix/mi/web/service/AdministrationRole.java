/*
 * Holds one role, with its code, name, description and its functions, as a get/set bean that the
 * stub maps to the Axis type AdministrationRole.
 */
package com.brinorix.mi.web.service;

import java.io.Serializable;

/**
 * A role with its functions as exchanged by the administration web service.
 */
public class AdministrationRole implements Serializable {

	private String roleCode;
	private String roleName;
	private String roleDescription;
	/**
	 * The setter keeps the caller's array itself rather than a copy, so later changes the caller
	 * makes to it show in this role.
	 */
	private AdministrationFunction[] functions;

	public String getRoleCode() {
		return roleCode;
	}

	public void setRoleCode(String roleCode) {
		this.roleCode = roleCode;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public String getRoleDescription() {
		return roleDescription;
	}

	public void setRoleDescription(String roleDescription) {
		this.roleDescription = roleDescription;
	}

	public AdministrationFunction[] getFunctions() {
		return functions;
	}

	public void setFunctions(AdministrationFunction[] functions) {
		this.functions = functions;
	}

}
