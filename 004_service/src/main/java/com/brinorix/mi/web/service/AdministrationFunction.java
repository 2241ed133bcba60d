/*
 * Carries the code, name, description, type code and access level code of one function as string
 * bean properties. Each getter returns what its setter stored, or null if it was never set.
 */
package com.brinorix.mi.web.service;

import java.io.Serializable;

/**
 * A role function (security function) as exchanged by the administration web service.
 */
public class AdministrationFunction implements Serializable {

	/**
	 * All five fields are plain strings, and this class does not check that a code is a known
	 * value.
	 */
	private String functionCode;
	private String functionName;
	private String functionDescription;
	private String functionTypeCode;
	private String accessLevelCode;

	public String getFunctionCode() {
		return functionCode;
	}

	public void setFunctionCode(String functionCode) {
		this.functionCode = functionCode;
	}

	public String getFunctionName() {
		return functionName;
	}

	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}

	public String getFunctionDescription() {
		return functionDescription;
	}

	public void setFunctionDescription(String functionDescription) {
		this.functionDescription = functionDescription;
	}

	public String getFunctionTypeCode() {
		return functionTypeCode;
	}

	public void setFunctionTypeCode(String functionTypeCode) {
		this.functionTypeCode = functionTypeCode;
	}

	public String getAccessLevelCode() {
		return accessLevelCode;
	}

	public void setAccessLevelCode(String accessLevelCode) {
		this.accessLevelCode = accessLevelCode;
	}

}
