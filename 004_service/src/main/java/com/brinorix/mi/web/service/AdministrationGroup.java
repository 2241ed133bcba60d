/*
 * Carries one user group's id, name, description, status, internal reference and member list as
 * bean properties. Values pass through each setter and getter unchanged.
 */
package com.brinorix.mi.web.service;

import java.io.Serializable;

/**
 * A user group as exchanged by the administration web service.
 */
public class AdministrationGroup implements Serializable {

	/**
	 * The id is boxed, so it reads null until it is set.
	 */
	private Integer groupId;
	private String groupName;
	private String groupDescription;
	private String groupStatus;
	private String groupInternalReference;
	/**
	 * The member array is stored and returned by reference. A caller that changes the array after
	 * setting it, or changes the array a getter returned, changes this group's members as well.
	 */
	private AdministrationGroupMember[] groupMembers;

	public Integer getGroupId() {
		return groupId;
	}

	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupDescription() {
		return groupDescription;
	}

	public void setGroupDescription(String groupDescription) {
		this.groupDescription = groupDescription;
	}

	public String getGroupStatus() {
		return groupStatus;
	}

	public void setGroupStatus(String groupStatus) {
		this.groupStatus = groupStatus;
	}

	public String getGroupInternalReference() {
		return groupInternalReference;
	}

	public void setGroupInternalReference(String groupInternalReference) {
		this.groupInternalReference = groupInternalReference;
	}

	public AdministrationGroupMember[] getGroupMembers() {
		return groupMembers;
	}

	public void setGroupMembers(AdministrationGroupMember[] groupMembers) {
		this.groupMembers = groupMembers;
	}

}
