/*
 * Serializable holder for one access grant of an exported item, filled through its setters and
 * read back through its getters, with no behaviour or checks of its own.
 */
package com.brinorix.mi.xml.v1;

import java.io.Serializable;

/**
 * An access level of an exported item (the group or person it is granted to) in a version 1 export file.
 */
public class AccessExportBeanV1 implements Serializable {

	/**
	 * Every field starts as null, so a value the export file does not supply reads back as null
	 * rather than as an empty string.
	 */
	private String accessLevelCode = null;
	private String accessSubjectCode = null;
	private String internalReferenceId = null;
	private String longDescription = null;
	private String subjectName = null;

	public String getAccessLevelCode() {
		return accessLevelCode;
	}

	public void setAccessLevelCode(String accessLevelCode) {
		this.accessLevelCode = accessLevelCode;
	}

	public String getAccessSubjectCode() {
		return accessSubjectCode;
	}

	public void setAccessSubjectCode(String accessSubjectCode) {
		this.accessSubjectCode = accessSubjectCode;
	}

	public String getInternalReferenceId() {
		return internalReferenceId;
	}

	public void setInternalReferenceId(String internalReferenceId) {
		this.internalReferenceId = internalReferenceId;
	}

	public String getLongDescription() {
		return longDescription;
	}

	public void setLongDescription(String longDescription) {
		this.longDescription = longDescription;
	}

	public String getSubjectName() {
		return subjectName;
	}

	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}

}
