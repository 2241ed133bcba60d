package com.brinorix.mi.data;

import java.io.Serializable;

/**
 * One field link of a linked report: the field of the source report whose values filter the
 * target, and the target (a filter or a field, by type) of the linked report.
 */
public class LinkedReportDataFieldAssociation implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer sourceFieldId;
	private String targetType;
	private Integer targetId;

	public LinkedReportDataFieldAssociation() {
	}

	public LinkedReportDataFieldAssociation(Integer sourceFieldId, String targetType, Integer targetId) {
		this.sourceFieldId = sourceFieldId;
		this.targetType = targetType;
		this.targetId = targetId;
	}

	public Integer getSourceFieldId() {
		return sourceFieldId;
	}

	public String getTargetType() {
		return targetType;
	}

	public Integer getTargetId() {
		return targetId;
	}

	/**
	 * The link a stored association field describes: parent field, target type (kept in the
	 * SQLWhereClause column) and child filter.
	 */
	public LinkedReportDataFieldAssociation(ReportAssociateFieldBean field) {
		this(field.getParentFieldId(), field.getSQLWhereClause(), field.getChildFilterId());
	}

}
