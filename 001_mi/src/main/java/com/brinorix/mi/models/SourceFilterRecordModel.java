package com.brinorix.mi.models;

/**
 * One value of a source filter: the person it applies to and the reference (type and id) they
 * may see.
 */
public interface SourceFilterRecordModel {

	public Integer getIpPerson();

	public String getPersonName();

	public String getReferenceType();

	public String getReferenceId();
}
