/*
 * Describes one content item by several keys at once, a numeric id, a UUID and a code, plus a
 * name, description, type and org id, as a get/set bean that the stub maps to the Axis type
 * ContentResource.
 */
package com.brinorix.mi.web.service;

import java.io.Serializable;

/**
 * A content item named in an export or import.
 */
public class ContentResource implements Serializable {

	/**
	 * No key is required or checked against the others; a resource may arrive with only some of
	 * id, UUID and code set, and a reader must decide which one to use.
	 */
	private Integer resourceId;
	private String resourceName;
	private String resourceDescription;
	private String resourceType;
	private String resourceUUID;
	private Integer resourceOrgId;
	private String resourceCode;

	public Integer getResourceId() {
		return resourceId;
	}

	public void setResourceId(Integer resourceId) {
		this.resourceId = resourceId;
	}

	public String getResourceName() {
		return resourceName;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public String getResourceDescription() {
		return resourceDescription;
	}

	public void setResourceDescription(String resourceDescription) {
		this.resourceDescription = resourceDescription;
	}

	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	public String getResourceUUID() {
		return resourceUUID;
	}

	public void setResourceUUID(String resourceUUID) {
		this.resourceUUID = resourceUUID;
	}

	public Integer getResourceOrgId() {
		return resourceOrgId;
	}

	public void setResourceOrgId(Integer resourceOrgId) {
		this.resourceOrgId = resourceOrgId;
	}

	public String getResourceCode() {
		return resourceCode;
	}

	public void setResourceCode(String resourceCode) {
		this.resourceCode = resourceCode;
	}

}
