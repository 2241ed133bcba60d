package com.brinorix.mi.models.report;

/**
 * A constraint of a report view: a rule that an entity (a field, for example) needs or excludes another when used in a report.
 */
public interface ReportConstraintModel {
	public String getConstraintTypeCode();

	public String getConstraintRequired();

	public String getConstraintEntityCode();

	public Integer getConstraintEntityId();

	public String getConstraintEntityTypeCode();

	public String getRelatedEntityCode();

	public Integer getRelatedEntityId();

	public String getRelatedEntityTypeCode();

	public Integer getViewId();
}
