package com.brinorix.mi.models;

import java.io.Serializable;

/**
 * Access of one person or group, as loaded from the access level records or posted by a page.
 */
public class AccessLevelModelImpl implements AccessLevelModel, Serializable {
	private String accessLevel;
	private String accessLevelDescription;
	private Integer subjectId;
	private String subjectType;
	private String subjectName;

	public AccessLevelModelImpl() {
	}

	/**
	 * @param accessLevel the access level code, such as READ, UPDATE or DELETE
	 * @param accessLevelDescription the access level as shown, or null
	 * @param subjectId the person or group
	 * @param subjectType PERSON or GROUP
	 * @param subjectName the name of the person or group
	 */
	public AccessLevelModelImpl(String accessLevel, String accessLevelDescription, Integer subjectId, String subjectType, String subjectName) {
		this.accessLevel = accessLevel;
		this.accessLevelDescription = accessLevelDescription;
		this.subjectId = subjectId;
		this.subjectType = subjectType;
		this.subjectName = subjectName;
	}

	@Override
	public String getAccessLevel() {
		return accessLevel;
	}

	@Override
	public String getAccessLevelDescription() {
		return accessLevelDescription;
	}

	@Override
	public Integer getSubjectId() {
		return subjectId;
	}

	@Override
	public String getSubjectType() {
		return subjectType;
	}

	@Override
	public String getSubjectName() {
		return subjectName;
	}
}
