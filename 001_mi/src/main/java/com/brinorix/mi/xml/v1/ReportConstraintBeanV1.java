/*
 * Serializable holder for one view constraint of a version 1 export file, naming the constrained
 * entity and its type code, a related entity and its type code, the constraint type, a required
 * marker and the id of the view it belongs to.
 */
package com.brinorix.mi.xml.v1;

import java.io.Serializable;

/**
 * A view constraint in a version 1 export file.
 */
public class ReportConstraintBeanV1 implements Serializable {

	private String constraintEntityCode = null;
	private String constraintEntityTypeCode = null;
	/**
	 * The required marker is a String rather than a Boolean, so the text from the file is kept as
	 * it is, callers must compare that text themselves, and null means no value was given.
	 */
	private String constraintRequired = null;
	private String constraintTypeCode = null;
	private String relatedEntityCode = null;
	private String relatedEntityTypeCode = null;
	private Integer viewId = null;

	public String getConstraintEntityCode() {
		return constraintEntityCode;
	}

	public void setConstraintEntityCode(String constraintEntityCode) {
		this.constraintEntityCode = constraintEntityCode;
	}

	public String getConstraintEntityTypeCode() {
		return constraintEntityTypeCode;
	}

	public void setConstraintEntityTypeCode(String constraintEntityTypeCode) {
		this.constraintEntityTypeCode = constraintEntityTypeCode;
	}

	public String getConstraintRequired() {
		return constraintRequired;
	}

	public void setConstraintRequired(String constraintRequired) {
		this.constraintRequired = constraintRequired;
	}

	public String getConstraintTypeCode() {
		return constraintTypeCode;
	}

	public void setConstraintTypeCode(String constraintTypeCode) {
		this.constraintTypeCode = constraintTypeCode;
	}

	public String getRelatedEntityCode() {
		return relatedEntityCode;
	}

	public void setRelatedEntityCode(String relatedEntityCode) {
		this.relatedEntityCode = relatedEntityCode;
	}

	public String getRelatedEntityTypeCode() {
		return relatedEntityTypeCode;
	}

	public void setRelatedEntityTypeCode(String relatedEntityTypeCode) {
		this.relatedEntityTypeCode = relatedEntityTypeCode;
	}

	public Integer getViewId() {
		return viewId;
	}

	public void setViewId(Integer viewId) {
		this.viewId = viewId;
	}

}
