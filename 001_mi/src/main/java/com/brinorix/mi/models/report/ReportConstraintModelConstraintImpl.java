/*
 * Exposes a stored constraint record as a ReportConstraintModel by passing each getter straight to
 * the wrapped record, keeping no values of its own.
 */
package com.brinorix.mi.models.report;

import com.brinorix.mi.data.ReportConstraintBean;

/**
 * View constraint read from its stored record.
 */
public class ReportConstraintModelConstraintImpl implements ReportConstraintModel {
	/**
	 * Every getter reads from this record at call time, so later changes to the record show
	 * through. With a null record, each getter throws NullPointerException.
	 */
	private ReportConstraintBean rcb = null;

	/**
	 * @param rcb the stored constraint
	 */
	public ReportConstraintModelConstraintImpl(ReportConstraintBean rcb) {
		this.rcb = rcb;
	}

	@Override
	public String getConstraintTypeCode() {
		return rcb.getConstraintTypeCode();
	}

	@Override
	public String getConstraintRequired() {
		return rcb.getConstraintRequired();
	}

	@Override
	public String getConstraintEntityCode() {
		return rcb.getConstraintEntityCode();
	}

	@Override
	public Integer getConstraintEntityId() {
		return rcb.getConstraintEntityId();
	}

	@Override
	public String getConstraintEntityTypeCode() {
		return rcb.getConstraintEntityTypeCode();
	}

	@Override
	public String getRelatedEntityCode() {
		return rcb.getRelatedEntityCode();
	}

	@Override
	public Integer getRelatedEntityId() {
		return rcb.getRelatedEntityId();
	}

	@Override
	public String getRelatedEntityTypeCode() {
		return rcb.getRelatedEntityTypeCode();
	}

	@Override
	public Integer getViewId() {
		return rcb.getViewId();
	}
}
