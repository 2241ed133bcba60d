/*
 * Holds a view constraint as plain values: it is built empty, filled through the setters, and read
 * through the ReportConstraintModel getters. It has no link to a stored record, so it can stand in
 * wherever the record-backed version is used, for example in a constraint list.
 */
package com.brinorix.mi.models.report;

/**
 * View constraint held as plain values, read from the report definition JSON.
 */
public class ReportConstraintModelImpl implements ReportConstraintModel {
	/**
	 * All fields start null and each setter stores its value as given, unchecked. A constraint
	 * with only some values set still reads back, and its unset getters return null. The boxed
	 * Integer ids keep an absent id null rather than zero.
	 */
	private String constraintTypeCode;
	private String constraintRequired;
	private String constraintEntityCode;
	private Integer constraintEntityId;
	private String constraintEntityTypeCode;
	private String relatedEntityCode;
	private Integer relatedEntityId;
	private String relatedEntityTypeCode;
	private Integer viewId;

	public ReportConstraintModelImpl() {
	}

	@Override
	public String getConstraintTypeCode() {
		return constraintTypeCode;
	}

	public void setConstraintTypeCode(String constraintTypeCode) {
		this.constraintTypeCode = constraintTypeCode;
	}

	@Override
	public String getConstraintRequired() {
		return constraintRequired;
	}

	public void setConstraintRequired(String constraintRequired) {
		this.constraintRequired = constraintRequired;
	}

	@Override
	public String getConstraintEntityCode() {
		return constraintEntityCode;
	}

	public void setConstraintEntityCode(String constraintEntityCode) {
		this.constraintEntityCode = constraintEntityCode;
	}

	@Override
	public Integer getConstraintEntityId() {
		return constraintEntityId;
	}

	public void setConstraintEntityId(Integer constraintEntityId) {
		this.constraintEntityId = constraintEntityId;
	}

	@Override
	public String getConstraintEntityTypeCode() {
		return constraintEntityTypeCode;
	}

	public void setConstraintEntityTypeCode(String constraintEntityTypeCode) {
		this.constraintEntityTypeCode = constraintEntityTypeCode;
	}

	@Override
	public String getRelatedEntityCode() {
		return relatedEntityCode;
	}

	public void setRelatedEntityCode(String relatedEntityCode) {
		this.relatedEntityCode = relatedEntityCode;
	}

	@Override
	public Integer getRelatedEntityId() {
		return relatedEntityId;
	}

	public void setRelatedEntityId(Integer relatedEntityId) {
		this.relatedEntityId = relatedEntityId;
	}

	@Override
	public String getRelatedEntityTypeCode() {
		return relatedEntityTypeCode;
	}

	public void setRelatedEntityTypeCode(String relatedEntityTypeCode) {
		this.relatedEntityTypeCode = relatedEntityTypeCode;
	}

	@Override
	public Integer getViewId() {
		return viewId;
	}

	public void setViewId(Integer viewId) {
		this.viewId = viewId;
	}
}
