package com.brinorix.mi.models;

/**
 * The access one person or group has to a piece of content.
 */
public interface AccessLevelModel {
	public String getAccessLevel();

	public String getAccessLevelDescription();

	public Integer getSubjectId();

	public String getSubjectType();

	public String getSubjectName();
}
